package dk.alvelor.mymovies2forandroidlib.gui.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;

/**
 * Shared splash logic: opens the welcome guide until it has been completed ("ShowWelcome" in the
 * app preferences), else the main screen; subclasses supply both intents and the orientation.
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
        applyOrientation();
        setLandscape();

        SharedPreferences settings = getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
        if (settings.getBoolean("ShowWelcome", true)) {
            startActivity(getWelcomeIntent());
        } else {
            startActivity(getMainIntent());
        }
        finish();
    }
}
