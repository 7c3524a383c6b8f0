/*
 * Background loop that checks once per second and posts the oldest queued batch. A batch leaves
 * the queue only after a reply whose JSON has status_code 200, so a failed post is retried on the
 * next tick and later batches wait behind it. Nothing is posted while the owner's UID is -1.
 * onPause saves every queued batch to analysis2.txt as a JSON array of file-form strings. onResume
 * restores them only while the owning Omniata reports a restart, and otherwise deletes the file.
 */
package com.galrolor.domination;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.util.EncodingUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OmniateSendThread extends Thread {

    /**
     * A concurrent queue, because run() reads and polls it on this thread while the other methods
     * are called from other threads.
     */
    private ConcurrentLinkedQueue<OmniateSendPackage> sendPackages;

    private Omniata mOmniata;

    public OmniateSendThread(Omniata omniata) {
        mOmniata = omniata;
        sendPackages = new ConcurrentLinkedQueue<OmniateSendPackage>();
    }

    /**
     * The new package drains the list, leaving it empty.
     */
    public void AddOnepackage(LinkedList<String> list,long time) {
        OmniateSendPackage pack = new OmniateSendPackage();
        pack.SetData(list);
        pack.SetTime(time);
        sendPackages.offer(pack);
    }

    /**
     * Removes the head, which is the package just sent, since run() only peeks.
     */
    public void RemoveCurrentpackage() {
        sendPackages.poll();
    }

    public void run() {
        OmniateSendPackage currentPack;
        while (true) {
            currentPack = sendPackages.peek();
            // peek rather than poll, so the package stays queued until the server confirms it.
            if (currentPack != null && mOmniata.GetUID() != -1) {
                SendAnalysisProtocol(currentPack);
            }
            try {
                sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void SendAnalysisProtocol(OmniateSendPackage currentPack) {
        String message = currentPack.Serialize(false, mOmniata.GetUID());
        String url = mOmniata.GetPrefixURLString() + "snc/v1/clientTool/analyticsLogPost";
        String param = "message=" + message;
        String jsonString = HttpRequest.sendPost(url, param);
        // An empty reply leaves the package at the head, so it is sent again on the next pass.
        if (!jsonString.equals("")) {
            JSONTokener jsonTokener = new JSONTokener(jsonString);
            try {
                JSONObject jsonObject = new JSONObject(jsonTokener);
                if (jsonObject.optInt("status_code") == 200) {
                    this.RemoveCurrentpackage();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    public void onResume(Context context) {
        File dir = context.getExternalFilesDir("Analysis");
        File file = new File(dir, "/analysis2.txt");

        if (!mOmniata.IsAppRestart()) {
            if (file.exists()) {
                file.delete();
            }
        } else {
            try {
                FileInputStream fis = new FileInputStream(file);
                // available() is taken as the whole file length, and a single read fills the
                // buffer.
                int len = fis.available();
                byte[] buffer = new byte[len];
                fis.read(buffer, 0, buffer.length);
                fis.close();
                file.delete();
                JSONTokener jsonTokener = new JSONTokener(EncodingUtils.getString(buffer, "UTF-8"));
                try {
                    // Each element is a string holding one package's file-form JSON, as written by
                    // onPause.
                    JSONArray jsonArray = (JSONArray) jsonTokener.nextValue();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        OmniateSendPackage pack = new OmniateSendPackage();
                        pack.Deserialize(jsonArray.optString(i));
                        sendPackages.offer(pack);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    public void onPause(Context context) {
        JSONArray jsonArray = new JSONArray();
        for (OmniateSendPackage osp : sendPackages) {
            // Iterating does not remove anything, so the packages stay queued; uid and key are
            // rebuilt when each package is sent.
            jsonArray.put(osp.Serialize(true,0));
        }
        File dir = context.getExternalFilesDir("Analysis");
        File file = new File(dir, "/analysis2.txt");
        if (file.exists()) {
            file.delete();
        }
        try {
            FileOutputStream fos = new FileOutputStream(file);
            fos.write(jsonArray.toString().getBytes());
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
