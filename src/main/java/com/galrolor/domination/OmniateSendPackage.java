/*
 * Holds one batch of event strings with its timestamp and converts it to JSON, either for the
 * local save file or for the server post. The file form carries "time" and "message". The post
 * form replaces "time" with the given uid and a "key", which is the MD5 hex digest of the
 * timestamp formatted as text. Deserialize reads the file form back and appends its messages to
 * the queue.
 */
package com.galrolor.domination;

import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OmniateSendPackage {
    public LinkedList<String> messageQueue;
    public long m_Time;

    public OmniateSendPackage() {
        messageQueue = new LinkedList<String>();
    }

    /**
     * Drains the source by polling, so the caller's list ends empty; SetDataWithoutClear copies
     * instead and leaves the source as it was.
     */
    public void SetData(LinkedList<String> list) {
        messageQueue.clear();
        while (list.peek() != null) {
            messageQueue.offer(list.poll());
        }
    }

    public void SetDataWithoutClear(LinkedList<String> list) {
        messageQueue.clear();
        for (String msg : list) {
            messageQueue.offer(msg);
        }
    }

    public void SetTime(long time) {
        this.m_Time = time;
    }

    /**
     * The reverse direction: clears the target list, then moves every message into it, leaving
     * this package empty.
     */
    public void GetData(LinkedList<String> list) {
        list.clear();
        while (messageQueue.peek() != null) {
            list.offer(messageQueue.poll());
        }
    }

    public long GetTime() {
        return this.m_Time;
    }

    public String MDMessage() {
        Date d = new Date(m_Time);
        // SimpleDateFormat uses the device's default time zone, so the same m_Time can give a
        // different key on devices set to different zones.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US);
        String timeText = f.format(d);
        Log.i("CJK_Unity", "orgin=" + timeText);
        String md5 = "";
        try {
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(timeText.getBytes());
            byte[] mb = m.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : mb) {
                // "%02x" keeps leading zeros, so a byte 0x0a becomes "0a" and the 16-byte digest
                // is always 32 hex characters.
                sb.append(String.format("%02x", b));
            }
            md5 = sb.toString();

            Log.i("CJK_Unity", "md5=" + md5);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        // Stays "" if MD5 is unavailable.
        return md5;
    }

    //True代表FILE，False代表服务器POST
    public String Serialize(boolean type, int uid) {

        JSONObject jsonObject = new JSONObject();

        try {
            if (type) {
                jsonObject.put("time", m_Time);
            } else {
                jsonObject.put("uid", uid);
                jsonObject.put("key", MDMessage());
            }
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < messageQueue.size(); i++) {
                jsonArray.put(messageQueue.get(i));
            }
            jsonObject.put("message", jsonArray);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    public void Deserialize(String str) {
        JSONTokener jsonTokener = new JSONTokener(str);
        try {
            JSONObject jsonObject = (JSONObject) jsonTokener.nextValue();
            // optLong yields 0 when "time" is absent.
            m_Time = jsonObject.optLong("time");

            JSONArray jsonArray = (JSONArray) jsonObject.opt("message");
            // Appends without clearing messageQueue; callers pass a freshly created package.
            for (int i = 0; i < jsonArray.length(); i++) {
                messageQueue.offer(jsonArray.optString(i));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
