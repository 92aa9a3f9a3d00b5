/*
 * Gives list screens the same title field and resume-time screen setup as the plain fragment base,
 * on top of ListFragment.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.ListFragment;

/**
 * Base of the list (platform ListFragment) screens shown by MainBaseActivity.
 */
public abstract class BaseListFragment extends ListFragment implements Customizable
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
