package com.norvofen.union.platform;

/**
 * Stand-in for the Google Play billing helper's purchase: the store's purchase data and signature.
 */
public class Purchase {
    private final String mItemType;
    private final String mOriginalJson;
    private final String mSignature;

    /**
     * Stores the JSON unparsed; the sample's constructor parses it, throwing JSONException.
     */
    public Purchase(String itemType, String originalJson, String signature) {
        mItemType = itemType;
        mOriginalJson = originalJson;
        mSignature = signature;
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
