/*
 * Welcome screen for the TV build; all its behavior comes from the base welcome activity.
 */
package dk.alvelor.mymovies2forandroidlib.gui.androidtv;

import dk.alvelor.mymovies2forandroidlib.gui.base.WelcomeBaseActivity;

public class WelcomeAndroidTvActivity extends WelcomeBaseActivity {
}
