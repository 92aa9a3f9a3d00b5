// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in goes through
// the stand-in FacebookActivity, which signs in a stand-in user and hands back its access token (the
// web-service stand-in's AuthenticateFacebookUser knows it from its seed); a share is accepted and
// kept in ShareDialog.getSharedContent() for a caller to read.
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /** Hands an activity result to the callback registered for its request code. */
    interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManagerImpl();
        }
    }

    final class CallbackManagerImpl implements CallbackManager {
        private final Map<Integer, Callback> callbacks = new HashMap<>();

        public void registerCallback(int requestCode, Callback callback) {
            callbacks.put(requestCode, callback);
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            Callback callback = callbacks.get(requestCode);
            return callback != null && callback.onActivityResult(resultCode, data);
        }
    }
}
