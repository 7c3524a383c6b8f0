package com.facebook.share.widget;

import android.app.Activity;
import android.content.Intent;

import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;

/**
 * Stand-in for the Facebook SDK's share dialog: it starts the share activity for result, and the
 * answer comes back through the callback manager.
 */
public class ShareDialog {
    public static final int REQUEST_CODE = 64207;
    public static final String ACTION_SHARE = "com.facebook.SHARE";
    private final Activity mActivity;

    public ShareDialog(Activity activity) {
        mActivity = activity;
    }

    /**
     * Only the class is checked, whereas the SDK also checks that the Facebook app or a web
     * fallback can show that content.
     */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback,
                new CallbackManagerImpl.SuccessResult<Sharer.Result>() {
                    @Override
                    public Sharer.Result fromAnswer(Intent data) {
                        return new Sharer.Result();
                    }
                });
    }

    public void show(ShareLinkContent content) {
        mActivity.startActivityForResult(new Intent(ACTION_SHARE).putExtras(content.getExtras()), REQUEST_CODE);
    }
}
