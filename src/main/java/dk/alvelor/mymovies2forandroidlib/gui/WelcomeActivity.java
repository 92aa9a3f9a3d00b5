/*
 * Concrete WelcomeBaseActivity with no additions; the splash screen's welcome intent targets it.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import dk.alvelor.mymovies2forandroidlib.gui.base.WelcomeBaseActivity;

public class WelcomeActivity extends WelcomeBaseActivity {
}
