package com.facebook.share.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's link share content; it travels as the share activity's extras.
 */
public class ShareLinkContent {
    private final Bundle mExtras;

    private ShareLinkContent(Bundle extras) {
        mExtras = extras;
    }

    /**
     * The SDK's class has no getExtras; ShareDialog here sends these extras as the share intent's.
     */
    public Bundle getExtras() {
        return mExtras;
    }

    public static class Builder {
        private final Bundle mExtras = new Bundle();

        public Builder setContentTitle(String title) {
            mExtras.putString("title", title);
            return this;
        }

        public Builder setContentDescription(String description) {
            mExtras.putString("description", description);
            return this;
        }

        public Builder setContentUrl(Uri url) {
            mExtras.putParcelable("link", url);
            return this;
        }

        public Builder setImageUrl(Uri url) {
            mExtras.putParcelable("picture", url);
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(mExtras);
        }
    }
}
