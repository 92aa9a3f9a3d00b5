/*
 * Main screen for the TV build: it reuses the base main activity and only points layoutResId at
 * the TV layout.
 */
package dk.alvelor.mymovies2forandroidlib.gui.androidtv;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidfree.R;

public class MainAndroidTvActivity extends MainBaseActivity {

    public MainAndroidTvActivity() {
        super();

        layoutResId = R.layout.main_android_tv_activity;
    }
}
