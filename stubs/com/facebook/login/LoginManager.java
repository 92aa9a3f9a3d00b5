// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in succeeds
// only with an access token already set through AccessToken.setCurrentAccessToken; otherwise it and
// sharing report an error to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    static final int LOGIN_REQUEST_CODE = 64206;

    private static LoginManager instance;

    private CallbackManager.CallbackManagerImpl callbackManager;
    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        this.callback = callback;
        if (callbackManager instanceof CallbackManager.CallbackManagerImpl) {
            this.callbackManager = (CallbackManager.CallbackManagerImpl) callbackManager;
            this.callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.Callback() {
                @Override
                public boolean onActivityResult(int resultCode, Intent data) {
                    if (resultCode == Activity.RESULT_CANCELED) {
                        callback.onCancel();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /** Signs in with the current access token; without one Facebook cannot be reached and the callback gets an error. */
    public void logInWithReadPermissions(Activity activity, final Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        if (target == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token == null || token.isExpired()) {
                    target.onError(new FacebookException("Facebook cannot be reached: no Facebook app or sign-in page on this device"));
                    return;
                }
                Set<String> granted = new HashSet<>(permissions);
                granted.retainAll(token.getPermissions());
                Set<String> denied = new HashSet<>(permissions);
                denied.removeAll(token.getPermissions());
                target.onSuccess(new LoginResult(token, granted, denied));
            }
        });
    }

    public void logInWithReadPermissions(android.app.Fragment fragment, Collection<String> permissions) {
        logInWithReadPermissions(fragment.getActivity(), permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
