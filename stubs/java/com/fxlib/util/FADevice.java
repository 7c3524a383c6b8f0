package com.fxlib.util;

import android.content.Context;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the fxlib device helper.
 */
public class FADevice {
    /** A UUID derived from the device's ANDROID_ID, so it stays the same on one device. */
    public static String getUUID(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return UUID.nameUUIDFromBytes(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8)).toString();
    }
}
