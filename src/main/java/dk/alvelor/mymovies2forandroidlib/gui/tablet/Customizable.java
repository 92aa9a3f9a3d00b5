package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;

import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;

public abstract interface Customizable
{
  public abstract Bundle createArguments();

  public abstract int getDeviceIndex();

  public abstract boolean isCustomizable();

  public abstract boolean isSupported();

  public abstract boolean isVisibleInDrawer();

  public abstract Screens.ScreenType getSettingType();

  public abstract int getLayoutResId();

  public abstract Drawer.DrawerItem getDrawerItemType();

  public abstract int getTitleResId();
}
