/*
 * Gives plain fragment screens a shared title resource field and re-applies their screen settings
 * every time they resume.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Fragment;

/**
 * Base of the plain (platform) fragment screens shown by MainBaseActivity.
 */
public abstract class BaseFragment extends Fragment implements Customizable
{
  /**
   * Stays 0 unless a subclass assigns it; a subclass may instead override getTitleResId.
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
