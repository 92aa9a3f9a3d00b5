/*
 * Picks the next screen from the stored preferences, starts it and finishes, so the splash never
 * stays in the back stack. The checks run in a fixed order: no stored user name leads to
 * LoginActivity, then a pending welcome guide, then the main screen. Subclasses supply the welcome
 * and main intents and may override the two orientation hooks, which run first and do nothing by
 * default.
 */
package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.LoginActivity;

/**
 * Shared splash logic: opens the log-in screen when no account is stored ("username" in the app
 * preferences), else the welcome guide until it has been completed ("ShowWelcome"), else the main
 * screen; subclasses supply the welcome and main intents and the orientation.
 */
public abstract class SplashScreenBaseActivity extends Activity {

    protected void applyOrientation() {
    }

    protected void setLandscape() {
    }

    protected abstract Intent getMainIntent();

    protected abstract Intent getWelcomeIntent();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hooks run before navigation so orientation is set while the splash is still showing.
        applyOrientation();
        setLandscape();

        SharedPreferences settings = getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
        // An empty or missing user name always leads to the log-in screen, whatever ShowWelcome
        // holds.
        if (settings.getString("username", "").length() == 0) {
            startActivity(new Intent(this, LoginActivity.class));
        } else if (settings.getBoolean("ShowWelcome", true)) {
            startActivity(getWelcomeIntent());
        } else {
            startActivity(getMainIntent());
        }
        finish();
    }
}
