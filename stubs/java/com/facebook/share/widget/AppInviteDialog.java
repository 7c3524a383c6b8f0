package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.model.AppInviteContent;

/**
 * Stand-in for the Facebook SDK's app invite dialog: it starts the invite activity for result, and
 * the answer comes back through the callback manager.
 */
public class AppInviteDialog {
    public static final int REQUEST_CODE = 64208;
    public static final String ACTION_INVITE = "com.facebook.APP_INVITE";
    private final Activity mActivity;

    public static class Result {
    }

    public AppInviteDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * Always true here, while the SDK's canShow is false when neither the Facebook app nor a web
     * fallback can show the dialog.
     */
    public static boolean canShow() {
        return true;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback,
                new CallbackManagerImpl.SuccessResult<Result>() {
                    @Override
                    public Result fromAnswer(Intent data) {
                        return new Result();
                    }
                });
    }

    public void show(AppInviteContent content) {
        mActivity.startActivityForResult(new Intent(ACTION_INVITE).putExtras(content.getExtras()), REQUEST_CODE);
    }
}
