// Stand-in for the Facebook SDK (com.facebook.android:facebook-android-sdk, which needs the Facebook
// app or site): only the members the app calls. Facebook cannot be reached here: sign-in goes through
// the stand-in FacebookActivity, which signs in a stand-in user and hands back its access token (the
// web-service stand-in's AuthenticateFacebookUser knows it from its seed); a share is accepted and
// kept in ShareDialog.getSharedContent() for a caller to read.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The sign-in page: signs in the stand-in user with the permissions asked for, makes its access
 * token the current one and returns RESULT_OK to the screen that opened it.
 */
public class FacebookActivity extends Activity {
    /** The stand-in user's Facebook id, and the access token its sign-in gets. */
    public static final String STAND_IN_USER_ID = "100000000000001";
    public static final String STAND_IN_ACCESS_TOKEN = "EAAStandIn" + STAND_IN_USER_ID;
    static final String EXTRA_PERMISSIONS = "com.facebook.permissions";

    public static Intent signInIntent(Context context, Collection<String> permissions) {
        return new Intent(context, FacebookActivity.class).putStringArrayListExtra(EXTRA_PERMISSIONS, new ArrayList<>(permissions));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        // No page is shown and nothing can be declined, so every permission asked for is granted,
        // unlike the SDK, where the user may refuse some.
        AccessToken.setCurrentAccessToken(new AccessToken(STAND_IN_ACCESS_TOKEN, getPackageName(), STAND_IN_USER_ID,
                permissions, null, null, null, null, null, null));
        setResult(RESULT_OK);
        finish();
    }
}
