// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in succeeds
// only with an access token already set through AccessToken.setCurrentAccessToken; otherwise it and
// sharing report an error to the registered callback.
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
    public FacebookAuthorizationException(String message) {
        super(message);
    }
}
