/*
 * Contract between a screen and the host activity: each screen must name its screen type, drawer
 * item and title resource, while arguments, phone and tablet orientation and the customizable,
 * supported and drawer-visibility flags fall back to null, unspecified and false.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.pm.ActivityInfo;
import android.os.Bundle;

import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;

/**
 * A screen shown by MainBaseActivity; the defaults serve the fragment bases.
 */
public abstract interface Customizable
{
  public default Bundle createArguments()
  {
    return null;
  }

  public default int getPhoneOrientation()
  {
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  public default boolean isCustomizable()
  {
    return false;
  }

  public default boolean isSupported()
  {
    return false;
  }

  public default boolean isVisibleInDrawer()
  {
    return false;
  }

  public abstract Screens.ScreenType getSettingType();

  public default int getTabletOrientation()
  {
    return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  }

  public abstract Drawer.DrawerItem getDrawerItemType();

  public abstract int getTitleResId();
}
