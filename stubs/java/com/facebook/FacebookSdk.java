package com.facebook;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Facebook SDK's entry point; no Facebook server is reached. Initialising
 * calls back at once.
 */
public class FacebookSdk {
    public interface InitializeCallback {
        void onInitialized();
    }

    public static void sdkInitialize(Context context, InitializeCallback callback) {
        Log.i("FacebookSdk", "initialized for " + context.getPackageName());
        callback.onInitialized();
    }

    public static void addLoggingBehavior(LoggingBehavior behavior) {
        Log.d("FacebookSdk", "logging " + behavior);
    }
}
