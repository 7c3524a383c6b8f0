package com.norvofen.union.platform;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Google Play billing helper; no store is reached. Setup succeeds. A purchase is
 * the answer that the store's activity, started for result, gives back: RESULT_OK with purchase
 * data and signature is paid, anything else a failure. Paid purchases stay owned until consumed,
 * and the inventory lists them; nothing else puts one there but a test's own call.
 */
public class IabHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    static final List<Purchase> sOwned = new ArrayList<Purchase>();

    private final String mPublicKey;
    private boolean mDebugLog;
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        log("setup with public key " + mPublicKey);
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    /**
     * Calls back at once on the calling thread, where the Google Play billing sample queries the
     * store on a background thread and answers on the UI thread.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
            QueryInventoryFinishedListener listener) {
        synchronized (sOwned) {
            listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
                    new Inventory(sOwned));
        }
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        Intent intent = new Intent(ACTION_PURCHASE);
        intent.putExtra("sku", sku);
        intent.putExtra("developerPayload", extraData);
        act.startActivityForResult(intent, requestCode);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        String purchaseData = data == null ? null : data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String signature = data == null ? null : data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Unlike the billing sample, the signature is not checked against the public key and the
        // purchase data is not parsed, and a cancelled flow gets IABHELPER_BAD_RESPONSE, not
        // IABHELPER_USER_CANCELLED.
        if (resultCode != Activity.RESULT_OK || purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Purchase failed, result " + resultCode), null);
            return true;
        }
        Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
        synchronized (sOwned) {
            sOwned.add(purchase);
        }
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        return true;
    }

    /**
     * Also answers at once, where the sample consumes through the billing service on a background
     * thread.
     */
    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        synchronized (sOwned) {
            sOwned.remove(purchase);
        }
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku"));
    }

    public void dispose() {
        mPurchaseListener = null;
        Log.d("IabHelper", "disposed");
    }

    private void log(String msg) {
        if (mDebugLog) {
            Log.d("IabHelper", msg);
        }
    }
}
