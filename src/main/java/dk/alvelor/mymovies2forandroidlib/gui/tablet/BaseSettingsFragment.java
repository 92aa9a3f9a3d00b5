/*
 * Gives preference screens the same title field and resume-time screen setup as the other fragment
 * bases, on top of PreferenceFragment.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.preference.PreferenceFragment;

/**
 * Base of the preference (platform PreferenceFragment) screens shown by MainBaseActivity.
 */
public abstract class BaseSettingsFragment extends PreferenceFragment implements Customizable
{
  /**
   * Stays 0 unless a subclass assigns it or overrides getTitleResId.
   */
  protected int titleResId = 0;

  /**
   * Each time the screen comes back, the activity's title, orientation, drawer selection, toggle
   * and toolbar are set for it.
   */
  @Override
  public void onResume()
  {
    super.onResume();
    Screens.applyFragmentSettings(this);
  }

  @Override
  public int getTitleResId()
  {
    return titleResId;
  }
}
