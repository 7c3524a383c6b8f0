package com.facebook;

/**
 * Stand-in for the Facebook SDK's access token: the user id and token from a login answer.
 */
public class AccessToken {
    private final String mToken;
    private final String mUserId;

    public AccessToken(String token, String userId) {
        mToken = token;
        mUserId = userId;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    @Override
    public String toString() {
        return "{AccessToken userId:" + mUserId + " token:" + (mToken == null ? "null" : "ACCESS_TOKEN_REMOVED") + "}";
    }
}
