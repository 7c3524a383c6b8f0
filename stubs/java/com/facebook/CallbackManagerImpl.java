package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Facebook SDK's callback manager. An answer with RESULT_OK is a success,
 * RESULT_CANCELED a cancel, any other result an error (its "error" extra as the message).
 */
public class CallbackManagerImpl implements CallbackManager {
    /** Builds the success result of a login or dialog from the answer's extras. */
    public interface SuccessResult<RESULT> {
        RESULT fromAnswer(Intent data);
    }

    private final Map<Integer, Registration<?>> mRegistrations = new HashMap<Integer, Registration<?>>();

    public <RESULT> void registerCallback(int requestCode, FacebookCallback<RESULT> callback,
            SuccessResult<RESULT> success) {
        mRegistrations.put(requestCode, new Registration<RESULT>(callback, success));
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Registration<?> registration = mRegistrations.get(requestCode);
        if (registration == null) {
            return false;
        }
        registration.deliver(resultCode, data);
        return true;
    }

    private static class Registration<RESULT> {
        final FacebookCallback<RESULT> callback;
        final SuccessResult<RESULT> success;

        Registration(FacebookCallback<RESULT> callback, SuccessResult<RESULT> success) {
            this.callback = callback;
            this.success = success;
        }

        void deliver(int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK) {
                callback.onSuccess(success.fromAnswer(data == null ? new Intent() : data));
            } else if (resultCode == Activity.RESULT_CANCELED) {
                callback.onCancel();
            } else {
                String error = data == null ? null : data.getStringExtra("error");
                callback.onError(new FacebookException(error == null ? "result " + resultCode : error));
            }
        }
    }
}
