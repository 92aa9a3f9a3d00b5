package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.ListFragment;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

/**
 * Base of the list (platform ListFragment) screens shown by MainBaseActivity.
 */
public abstract class BaseListFragment extends ListFragment implements Customizable
{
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
  public Bundle createArguments()
  {
    return null;
  }

  @Override
  public int getDeviceIndex()
  {
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  @Override
  public boolean isCustomizable()
  {
    return false;
  }

  @Override
  public boolean isSupported()
  {
    return false;
  }

  @Override
  public boolean isVisibleInDrawer()
  {
    return false;
  }

  @Override
  public int getLayoutResId()
  {
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  @Override
  public int getTitleResId()
  {
    return titleResId;
  }
}
