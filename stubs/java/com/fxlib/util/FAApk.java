package com.fxlib.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the fxlib app helper.
 */
public class FAApk {
    public static Handler getMainHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
