/*
 * Runs TwitterService.authorize off the main thread. When it returns on the main thread, the
 * activity either stores the token pair or turns TwitterSetting off, then sets its result and
 * closes.
 */
package dk.alvelor.mymovies2forandroidlib.twitter;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Signs the user in to Twitter. A completed sign-in stores the access token and switches Twitter
 * on; a sign-in that does not complete, or that the user went back from, switches it off again.
 * Either way the activity closes and the settings screen shows the result.
 */
public class TwitterLoginActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new AsyncTask<Void, Void, String[]>() {
            @Override
            protected String[] doInBackground(Void... params) {
                return TwitterService.authorize();
            }

            @Override
            protected void onPostExecute(String[] accessToken) {
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TwitterLoginActivity.this);
                // Only a two-element array counts, as token then secret. isFinishing drops a
                // sign-in the user left the screen during, even if authorization succeeded.
                if (accessToken != null && accessToken.length == 2 && !isFinishing()) {
                    TwitterConnector.storeAccessToken(preferences, accessToken[0], accessToken[1]);
                    setResult(RESULT_OK);
                } else {
                    // Only the switch is cleared here; a token pair stored earlier stays in the
                    // preferences.
                    preferences.edit().putBoolean("TwitterSetting", false).apply();
                    setResult(RESULT_CANCELED);
                }
                finish();
            }
        }.execute();
    }
}
