// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in goes through
// the stand-in FacebookActivity, which signs in a stand-in user and hands back its access token (the
// web-service stand-in's AuthenticateFacebookUser knows it from its seed); a share is accepted and
// kept in ShareDialog.getSharedContent() for a caller to read.
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    private final AccessToken accessToken;
    private final Set<String> recentlyGrantedPermissions;
    private final Set<String> recentlyDeniedPermissions;

    public LoginResult(AccessToken accessToken, Set<String> recentlyGrantedPermissions, Set<String> recentlyDeniedPermissions) {
        this.accessToken = accessToken;
        this.recentlyGrantedPermissions = recentlyGrantedPermissions;
        this.recentlyDeniedPermissions = recentlyDeniedPermissions;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return recentlyGrantedPermissions;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return recentlyDeniedPermissions;
    }
}
