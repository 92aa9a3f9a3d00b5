// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in goes through
// the stand-in FacebookActivity, which signs in a stand-in user and hands back its access token (the
// web-service stand-in's AuthenticateFacebookUser knows it from its seed); a share is accepted and
// kept in ShareDialog.getSharedContent() for a caller to read.
package com.facebook.share.model;

import android.net.Uri;

public final class ShareLinkContent {
    private final String contentTitle;
    private final String contentDescription;
    private final Uri contentUrl;
    private final Uri imageUrl;

    private ShareLinkContent(Builder builder) {
        this.contentTitle = builder.contentTitle;
        this.contentDescription = builder.contentDescription;
        this.contentUrl = builder.contentUrl;
        this.imageUrl = builder.imageUrl;
    }

    public String getContentTitle() {
        return contentTitle;
    }

    public String getContentDescription() {
        return contentDescription;
    }

    public Uri getContentUrl() {
        return contentUrl;
    }

    public Uri getImageUrl() {
        return imageUrl;
    }

    public static final class Builder {
        private String contentTitle;
        private String contentDescription;
        private Uri contentUrl;
        private Uri imageUrl;

        public Builder setContentTitle(String contentTitle) {
            this.contentTitle = contentTitle;
            return this;
        }

        public Builder setContentDescription(String contentDescription) {
            this.contentDescription = contentDescription;
            return this;
        }

        public Builder setContentUrl(Uri contentUrl) {
            this.contentUrl = contentUrl;
            return this;
        }

        public Builder setImageUrl(Uri imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        public ShareLinkContent build() {
            return new ShareLinkContent(this);
        }
    }
}
