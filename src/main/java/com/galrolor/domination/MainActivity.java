/*
 * Game activity that, on creation, sets up crash reporting and posts a device identifier with step
 * "0" to a fixed endpoint on a background thread. It then initializes the NorvofenUnity layer and
 * creates the shared Omniata event buffer. Its public getters report free space on the data
 * partition, a hashed device identifier and a memory summary string, and GetOmniata exposes the
 * buffer. The pause and resume callbacks forward to that buffer, which saves and restores its
 * pending events at those points.
 */
package com.galrolor.domination;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.norvofen.union.GameMainActivity;
import com.norvofen.union.NorvofenUnity;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class MainActivity extends GameMainActivity{
    private ActivityManager activityManager = null;
    private Omniata mOmniate = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched here so getAppMemoryInfo can use it; that method reads this field without a null
        // check, so it depends on onCreate having run.
        activityManager = (ActivityManager) this
                .getSystemService(Context.ACTIVITY_SERVICE);
        //bugly配置
        CrashReport.initCrashReport(this, "YOUR_BUGLY_APP_ID", true);
        // Runs on its own thread, since Android forbids network on the main thread.
        new Thread(this::runPost).start();//通过唯一码给服务器发消息
		    NorvofenUnity.init(this, true, true, "SDKInitCallback");
        // Init returns the one shared instance, but it re-runs InitData each time, which starts a
        // fresh sender thread; onPause and onResume below forward to this field.
        mOmniate = Omniata.Init(this);
    }
    //数据分区的剩余空间，返回为M
    public int getSDAvailableSize(){
        // Integer division truncates to whole megabytes, then the result is cast to int:
        // 5,368,709,120 available bytes / 1024 / 1024 = 5120.
        long availableBytes = getAvailSpace(Environment.getDataDirectory().getAbsolutePath());
        return (int) (availableBytes / 1024 / 1024);
    }

    private long getAvailSpace(final String path) {
        StatFs stat = new StatFs(path);
        // Free bytes are block size times the count of available blocks, e.g. 4096-byte blocks
        // times 262,144 free blocks gives 1,073,741,824 bytes, which getSDAvailableSize reports as
        // 1024.
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }

    private String getUuid() {
        // Returned unchanged when any lookup below throws, since the catch block does nothing.
        String uuid = "00000000-0000-0000-ffff-000000000000";
        try {
            final TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            // Concatenating with "" turns a null result into the text "null", so the hashCode
            // calls below never see null.
            final String tmDevice = "" + tm.getDeviceId();
            final String tmSerial = "" + tm.getSimSerialNumber();
            final String androidId = "" + Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);


            // Only hash codes of the three strings go into the UUID, so the raw identifiers are
            // not part of the result, and the same inputs give the same text each time.
            UUID deviceUuid = new UUID(androidId.hashCode(), tmDevice.hashCode() << 32 | tmSerial.hashCode());
            uuid = deviceUuid.toString();
        } catch (Exception e) {
        }

        return uuid;
    }

    public String getDeviceID(){
        return getUuid();
    }

    /**
     * Returns one line of name=value pairs ending in semicolons. availMem and threshold are byte
     * counts divided by 1048576 to give MB, e.g. 2,147,483,648 becomes 2048.
     */
    public String getAppMemoryInfo() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(mi);
        long systemAvailMem = mi.availMem / 1048576L;
        boolean systemIsLowMem = mi.lowMemory;
        long systemThreshold = mi.threshold / 1048576L;

        Debug.MemoryInfo processMemoryInfo = new Debug.MemoryInfo();
        Debug.getMemoryInfo(processMemoryInfo);
        // getTotalPss reports kilobytes, so dividing by 1024 gives MB; unlike the other figures,
        // this one measures the calling process, not the whole system.
        final long systemTotalPss = processMemoryInfo.getTotalPss() / 1024;

        final StringBuilder systemSb = new StringBuilder(256);
        systemSb.append("[System Memory Info]");
        systemSb.append("TotalPss=");
        systemSb.append(systemTotalPss);
        systemSb.append(";");
        systemSb.append("AwailMem=");
        systemSb.append(systemAvailMem);
        systemSb.append(";");
        systemSb.append("IsLowMem=");
        systemSb.append(systemIsLowMem);
        systemSb.append(";");
        systemSb.append("Threshold=");
        systemSb.append(systemThreshold);
        systemSb.append(";");
        return systemSb.toString();
    }

    /**
     * Sends deviceid and step "0" as a form-encoded body. On a 200 reply only the first line of
     * the body is read, and it is then discarded. Either catch block prints the stack trace and
     * returns, so a network failure does not stop startup.
     */
    public void runPost() {
        HttpClient client = new DefaultHttpClient();
        String url = "http://server.example/snc/v1/systemTool/deviceLoadStep";
        HttpPost httpPost = new HttpPost(url);
        BasicNameValuePair deviceIdParam = new BasicNameValuePair("deviceid",getDeviceID());
        BasicNameValuePair stepParam = new BasicNameValuePair("step","0");
        ArrayList<BasicNameValuePair> params = new ArrayList<>();
        params.add(deviceIdParam);
        params.add(stepParam);
        try {
            HttpEntity entity = new UrlEncodedFormEntity(params);
            httpPost.setEntity(entity);
            try {
                HttpResponse response = client.execute(httpPost);
                if (response.getStatusLine().getStatusCode() == 200) {
                    HttpEntity responseEntity = response.getEntity();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(responseEntity.getContent()));
                    reader.readLine();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    
    public Omniata GetOmniata()
    {
   	 return mOmniate;
    }
    
    @Override
    protected void onPause() {
   	super.onPause();
   	 // Lets the buffer write its unsent events and the sender's queue to storage when the activity
   	 // leaves the foreground.
   	 if(mOmniate != null)
   		mOmniate.onPause();
    }

    @Override
    protected void onResume() {
   	super.onResume();
   	 // The buffer's onResume also fetches the vibrator service, which GetOneAnalysisEvent uses
   	 // once a batch fills.
   	 if(mOmniate != null)
       	 { mOmniate.onResume();}
    }

}
