/*
 * Splash screen that locks phones to portrait, while tablets, flagged by the isTablet boolean
 * resource, keep their requested orientation unchanged. It also supplies its base class with
 * intents for MainActivity and WelcomeActivity as the two possible destinations.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.content.Intent;
import android.content.pm.ActivityInfo;

import dk.alvelor.mymovies2forandroidlib.gui.base.SplashScreenBaseActivity;
import dk.alvelor.mymoviesforandroidfree.R;

public class SplashScreenActivity extends SplashScreenBaseActivity {
    @Override
    protected void applyOrientation() {
        if(!getResources().getBoolean(R.bool.isTablet)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
    
    @Override
    protected Intent getMainIntent() {
    	return new Intent(this, MainActivity.class);
    }
    
    @Override
    protected Intent getWelcomeIntent() {
    	return new Intent(this, WelcomeActivity.class);
    }
}
