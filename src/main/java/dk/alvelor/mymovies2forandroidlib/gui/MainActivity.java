/*
 * Gives MainBaseActivity the main_activity layout by setting its layoutResId field in the
 * constructor, before any lifecycle method runs.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Main screen for phones and tablets, which only supplies its own layout to the base activity.
 */
public class MainActivity extends MainBaseActivity {

    public MainActivity() {
        super();

        layoutResId = R.layout.main_activity;
    }
}
