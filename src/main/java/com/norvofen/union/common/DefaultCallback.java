package com.norvofen.union.common;

/**
 * Result of one SDK step. data is null, a String or a JSONObject.
 */
public interface DefaultCallback {
    void onCallback(int code, String msg, Object data);
}
