package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

import com.facebook.AccessToken;

import java.math.BigDecimal;
import java.util.Currency;

/**
 * Stand-in for the Facebook SDK's app events: each event is logged here instead of sent.
 */
public class AppEventsLogger {
    public static final String TAG = "AppEventsLogger";
    private final String mAppId;
    private final AccessToken mAccessToken;

    private AppEventsLogger(String appId, AccessToken accessToken) {
        mAppId = appId;
        mAccessToken = accessToken;
    }

    /**
     * The context is ignored here, so a null applicationId stays null, whereas the SDK then reads
     * the app id from the app's manifest metadata.
     */
    public static AppEventsLogger newLogger(Context context, String applicationId, AccessToken accessToken) {
        return new AppEventsLogger(applicationId, accessToken);
    }

    public void logPurchase(BigDecimal purchaseAmount, Currency currency) {
        Log.i(TAG, "purchase " + purchaseAmount + " " + currency.getCurrencyCode() + " app " + mAppId
                + " user " + (mAccessToken == null ? null : mAccessToken.getUserId()));
    }

    public static void activateApp(Context context, String applicationId) {
        Log.i(TAG, "activateApp " + applicationId);
    }

    public static void deactivateApp(Context context, String applicationId) {
        Log.i(TAG, "deactivateApp " + applicationId);
    }
}
