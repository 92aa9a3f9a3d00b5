/*
 * Ties the stored Twitter token pair to the boolean TwitterSetting preference. activate clears the
 * pair whenever the switch reads off, and a missing key counts as off. storeAccessToken writes the
 * pair and turns the switch on in one edit.
 */
package dk.alvelor.mymovies2forandroidlib.twitter;

import android.content.SharedPreferences;

/**
 * Keeps the stored Twitter sign-in in step with the "TwitterSetting" switch.
 */
public class TwitterConnector {

    /**
     * Applies the switch: while it is on, the stored sign-in is kept; when it is switched off,
     * the access token is forgotten, so the next switch-on signs in again.
     */
    public static void activate(SharedPreferences preferences) {
        if (!preferences.getBoolean("TwitterSetting", false)) {
            // Both keys are removed in one apply, so the pair is never left half removed in the
            // preferences.
            preferences.edit()
                    .remove(TwitterPoster.PREF_ACCESS_TOKEN)
                    .remove(TwitterPoster.PREF_ACCESS_TOKEN_SECRET)
                    .apply();
        }
    }

    /** Stores the access token of a completed sign-in and switches Twitter on. */
    static void storeAccessToken(SharedPreferences preferences, String accessToken, String accessTokenSecret) {
        preferences.edit()
                .putString(TwitterPoster.PREF_ACCESS_TOKEN, accessToken)
                .putString(TwitterPoster.PREF_ACCESS_TOKEN_SECRET, accessTokenSecret)
                .putBoolean("TwitterSetting", true)
                .apply();
    }
}
