package com.tencent.bugly.crashreport;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Bugly crash reporting, whose server is out of reach: an uncaught exception is logged
 * with the app id, then handed on to the handler that was there before.
 */
public class CrashReport {
    public static final String TAG = "CrashReport";

    public static void initCrashReport(Context context, final String appId, boolean isDebug) {
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "crash in app " + appId + " on thread " + thread.getName(), e);
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            }
        });
        Log.i(TAG, "crash reporting on for app " + appId + (isDebug ? " (debug)" : ""));
    }
}
