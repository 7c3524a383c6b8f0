/*
 * Buffers analytics event strings in memory and hands them to an OmniateSendThread in batches of
 * 30, and the thread posts them once a UID is set. Init keeps one static instance, but every call
 * re-runs InitData, which installs an empty buffer and starts a new sender thread. onPause writes
 * the current buffer to analysis1.txt in the app's external Analysis directory and has the sender
 * save its queue. onResume reloads that file only while isRestart is still true, meaning before
 * the first pause after InitData; otherwise it deletes the file. onResume also obtains the
 * vibrator that a full batch uses.
 */
package com.galrolor.domination;

import android.content.Context;
import android.os.Vibrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;

import org.apache.http.util.EncodingUtils;

public class Omniata {
    private static Omniata mInstance = null;
    private LinkedList<String> mStorageList = null;
    private Context mContext = null;
    private static final int MAX_MESSAGE_NUMBER = 30;
    private Vibrator mVibrator = null;
    /**
     * Timestamp of the first event in the current batch; it becomes the batch's time when the
     * batch is sent or saved.
     */
    private long nowTime;
    private OmniateSendThread mSendThread = null;
    private String mPrefixUrl;
    /**
     * -1 means no user id yet; the sender thread posts nothing while it stays -1.
     */
    private int mUid;
    /**
     * True from InitData until the first onPause; it decides whether onResume restores the saved
     * file or discards it.
     */
    private boolean isRestart;
    public static Omniata Init(Context context) {
        if (mInstance == null) {
            mInstance = new Omniata();
        }
        mInstance.InitData(context);
        return mInstance;
    }

    public void InitData(Context context) {
        mContext = context;
        mUid = -1;
        isRestart = true;
        mStorageList = new LinkedList<String>();
        mSendThread = new OmniateSendThread(this);
        mSendThread.start();
    }

    public void SetPrefixURLString(String str) {
        mPrefixUrl = str;
    }

    public String GetPrefixURLString() {
        return mPrefixUrl;
    }

    public void SetUID(int uid) {
        mUid = uid;
    }

    public int GetUID() {
        return mUid;
    }

    public boolean IsAppRestart() {
        return isRestart;
    }

    public void GetOneAnalysisEvent(String strMsg) {
        if (mStorageList.size() == 0) {
            // Set only when the buffer is empty, so a batch's time is the arrival time of its
            // first event.
            nowTime = System.currentTimeMillis();
        }
        mStorageList.offer(strMsg);

        // At 30 events the batch is handed off. SetData polls every entry out of mStorageList, so
        // the buffer ends up empty and the next event starts a new batch with a new nowTime.
        if (mStorageList.size() >= MAX_MESSAGE_NUMBER) {
            //1.震动
            mVibrator.vibrate(500L);

            //2.传输给OmniateSendThread类处理
            mSendThread.AddOnepackage(mStorageList, nowTime);
        }
    }

    public void onPause() {

        // Relies on onResume having assigned mVibrator.
        mVibrator.cancel();
        // After this, later resumes treat the saved file as stale, because the events are still
        // held in memory.
        isRestart = false;
        File dir = mContext.getExternalFilesDir("Analysis");
        File file = new File(dir, "/analysis1.txt");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            OmniateSendPackage mainPack = new OmniateSendPackage();
            // Copies without draining, so mStorageList keeps its events and collection continues
            // after the save.
            mainPack.SetDataWithoutClear(mStorageList);
            mainPack.SetTime(nowTime);
            // Serialize(true, 0) produces the file form: "time" plus the "message" array, with no
            // uid or key.
            fos.write(mainPack.Serialize(true, 0).getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        mSendThread.onPause(mContext);
    }

    public void onResume() {
        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        File dir = mContext.getExternalFilesDir("Analysis");
        
        File file = new File(dir, "/analysis1.txt");
        
        // Outside a restart the in-memory buffer is still current, so the file is only deleted; on
        // a restart its contents are loaded back.
        if (!IsAppRestart()) {
            if (file.exists()) {
                file.delete();
            }
        } else {
            byte[] buffer = new byte[(int) file.length()];
            if (file.exists()) {
                try {
                    FileInputStream fis = new FileInputStream(file);
                    fis.read(buffer, 0, buffer.length);
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                file.delete();
                OmniateSendPackage mainPack = new OmniateSendPackage();
                mainPack.Deserialize(EncodingUtils.getString(buffer, "UTF-8"));
                nowTime = mainPack.GetTime();
                // GetData clears mStorageList and moves the restored messages into it.
                mainPack.GetData(mStorageList);
            }
        }
        // The sender makes the same reload-or-discard choice for the saved packages.
        mSendThread.onResume(mContext);
    }
}
