/*
 * Reads the token pair saved under PREF_ACCESS_TOKEN and PREF_ACCESS_TOKEN_SECRET and hands it to
 * TwitterService.updateStatus. Every failure reaches the caller as an IOException, never as a
 * return value.
 */
package dk.alvelor.mymovies2forandroidlib.twitter;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Posts to Twitter with the access token kept in the preferences.
 */
public class TwitterPoster {
    static final String PREF_ACCESS_TOKEN = "TwitterAccessToken";
    static final String PREF_ACCESS_TOKEN_SECRET = "TwitterAccessTokenSecret";

    /** True when an access token from an earlier sign-in is stored. */
    public static boolean isAuthorized(SharedPreferences preferences) {
        // A missing key and an empty string count alike, so both halves must be non-empty.
        return !TextUtils.isEmpty(preferences.getString(PREF_ACCESS_TOKEN, ""))
                && !TextUtils.isEmpty(preferences.getString(PREF_ACCESS_TOKEN_SECRET, ""));
    }

    /** True when the user is signed in and has Twitter switched on in the settings. */
    public static boolean isLoggedIn(SharedPreferences preferences) {
        // post checks only isAuthorized, not this switch.
        return isAuthorized(preferences) && preferences.getBoolean("TwitterSetting", false);
    }

    /**
     * Posts the text, with the image address when given. Throws when the user is not signed in or
     * the service does not accept the post.
     */
    public static void post(SharedPreferences preferences, String text, String imageUrl) throws IOException {
        if (!isAuthorized(preferences))
            throw new IOException("Not signed in to Twitter");
        // A false return from updateStatus becomes the second IOException, so callers handle a
        // single failure type.
        if (!TwitterService.updateStatus(preferences.getString(PREF_ACCESS_TOKEN, ""),
                preferences.getString(PREF_ACCESS_TOKEN_SECRET, ""), text, imageUrl))
            throw new IOException("Twitter did not accept the post");
    }
}
