// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in goes through
// the stand-in FacebookActivity, which signs in a stand-in user and hands back its access token (the
// web-service stand-in's AuthenticateFacebookUser knows it from its seed); a share is accepted and
// kept in ShareDialog.getSharedContent() for a caller to read.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    private CallbackManager.CallbackManagerImpl callbackManager;
    private FacebookCallback<LoginResult> callback;
    private Collection<String> requested = new ArrayList<>();

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The sign-in page's result reaches the callback through the host's onActivityResult. */
    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        // Any other CallbackManager is ignored without an error, so the callback never runs. The
        // SDK throws a FacebookException for a CallbackManager it did not create.
        if (callbackManager instanceof CallbackManager.CallbackManagerImpl) {
            this.callbackManager = (CallbackManager.CallbackManagerImpl) callbackManager;
            this.callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
                @Override
                public boolean onActivityResult(int resultCode, Intent data) {
                    AccessToken token = AccessToken.getCurrentAccessToken();
                    // Every failure ends in onCancel: this stub never calls onError, whereas the
                    // SDK reports a failed sign-in through onError.
                    if (resultCode != Activity.RESULT_OK || token == null) {
                        callback.onCancel();
                        return true;
                    }
                    Set<String> granted = new HashSet<>(requested);
                    granted.retainAll(token.getPermissions());
                    Set<String> denied = new HashSet<>(requested);
                    denied.removeAll(token.getPermissions());
                    callback.onSuccess(new LoginResult(token, granted, denied));
                    return true;
                }
            });
        }
    }

    /** Opens the sign-in page (the stand-in FacebookActivity) for a result. */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        requested = new ArrayList<>(permissions);
        activity.startActivityForResult(FacebookActivity.signInIntent(activity, permissions), LOGIN_REQUEST_CODE);
    }

    public void logInWithReadPermissions(android.app.Fragment fragment, Collection<String> permissions) {
        requested = new ArrayList<>(permissions);
        fragment.startActivityForResult(FacebookActivity.signInIntent(fragment.getActivity(), permissions), LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
