package com.facebook.share.model;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's app invite content; it travels as the invite activity's extras.
 */
public class AppInviteContent {
    private final Bundle mExtras;

    private AppInviteContent(Bundle extras) {
        mExtras = extras;
    }

    /**
     * The SDK's class has no getExtras; the dialogs here read the content through it.
     */
    public Bundle getExtras() {
        return mExtras;
    }

    public static class Builder {
        private final Bundle mExtras = new Bundle();

        public Builder setApplinkUrl(String url) {
            mExtras.putString("app_link_url", url);
            return this;
        }

        public Builder setPreviewImageUrl(String url) {
            mExtras.putString("preview_image_url", url);
            return this;
        }

        public AppInviteContent build() {
            return new AppInviteContent(mExtras);
        }
    }
}
