package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Facebook SDK's login: it starts the login activity for result, and the answer
 * ("user_id" and "access_token" extras) comes back through the callback manager.
 */
public class LoginManager {
    public static final int REQUEST_CODE = 64206;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";
    private static LoginManager sInstance;

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Only logs, whereas the SDK's logOut also clears the current access token and profile.
     */
    public void logOut() {
        Log.d("LoginManager", "logged out");
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<String>(permissions));
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    /**
     * A manager of any other class fails here with a ClassCastException, where the SDK throws a
     * FacebookException.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(REQUEST_CODE, callback,
                new CallbackManagerImpl.SuccessResult<LoginResult>() {
                    @Override
                    public LoginResult fromAnswer(Intent data) {
                        return new LoginResult(new AccessToken(data.getStringExtra("access_token"),
                                data.getStringExtra("user_id")));
                    }
                });
    }
}
