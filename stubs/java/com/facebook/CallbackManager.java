package com.facebook;

import android.content.Intent;

/**
 * Stand-in for the Facebook SDK's callback manager: the activity hands it every result, and it
 * passes each on to what was registered under that request code.
 */
public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }
}
