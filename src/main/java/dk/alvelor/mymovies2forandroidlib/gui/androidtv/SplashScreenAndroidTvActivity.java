/*
 * Splash screen for the TV build. The overridden hooks lock it to landscape and send the base
 * splash flow on to the TV main and welcome screens. onCreate runs the base setup first. It then
 * records ANDROID_TV as the device type in the shared AppSettings singleton, so other code can
 * read it.
 */
package dk.alvelor.mymovies2forandroidlib.gui.androidtv;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.base.SplashScreenBaseActivity;

public class SplashScreenAndroidTvActivity extends SplashScreenBaseActivity {

    @Override
    protected void setLandscape() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    @Override
    protected Intent getMainIntent() {
        return new Intent(SplashScreenAndroidTvActivity.this, MainAndroidTvActivity.class);
    }

    @Override
    protected Intent getWelcomeIntent() {
        return new Intent(this, WelcomeAndroidTvActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the right DeviceType
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.setDeviceType(AppSettings.DeviceType.ANDROID_TV);
    }
}
