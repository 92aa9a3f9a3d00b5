/*
 * Settings hub with four entries for disc, movie, TV series and episode details-page
 * customization, each opening its own screen through MainBaseActivity.showScreen with no
 * arguments. onCreate adds the preference resource and then wires the entries, setting each
 * summary as it goes. When a customization screen returns, onResume checks the activity's pending
 * arguments against each of the four screen types, and the matching check consumes them and
 * refreshes that entry's summary.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

public class DetailsPageCustomizationFragment extends BaseSettingsFragment
{
  /**
   * Each entry's summary is set before its click listener is attached; every click returns true to
   * mark the event as handled.
   */
  private void initPreferenceClicks()
  {
    Preference localPreference1 = findPreference("DiscDetailsPageCustomizationSetting");
    updateDiscSummary();
    localPreference1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        ((MainBaseActivity)DetailsPageCustomizationFragment.this.getActivity()).showScreen(Screens.ScreenType.DISC_DETAILS_PAGE_CUSTOMIZATION_SETTING, null);
        return true;
      }
    });
    Preference localPreference2 = findPreference("MovieDetailsPageCustomizationSetting");
    updateMovieSummary();
    localPreference2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        ((MainBaseActivity)DetailsPageCustomizationFragment.this.getActivity()).showScreen(Screens.ScreenType.MOVIE_DETAILS_PAGE_CUSTOMIZATION_SETTING, null);
        return true;
      }
    });
    Preference localPreference3 = findPreference("TVSeriesDetailsPageCustomizationSetting");
    updateTvSeriesSummary();
    localPreference3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        ((MainBaseActivity)DetailsPageCustomizationFragment.this.getActivity()).showScreen(Screens.ScreenType.TV_SERIES_DETAILS_PAGE_CUSTOMIZATION_SETTING, null);
        return true;
      }
    });
    Preference localPreference4 = findPreference("EpisodeDetailsPageCustomizationSetting");
    updateEpisodeSummary();
    localPreference4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        ((MainBaseActivity)DetailsPageCustomizationFragment.this.getActivity()).showScreen(Screens.ScreenType.EPISODE_DETAILS_PAGE_CUSTOMIZATION_SETTING, null);
        return true;
      }
    });
  }

  /**
   * The pending bundle is taken and its content discarded; only its match on the disc screen type
   * matters, and that match triggers a summary refresh.
   */
  private void checkDiscResult()
  {
    MainBaseActivity localMainBaseActivity = (MainBaseActivity)getActivity();
    if (localMainBaseActivity.matchesPendingArguments(Screens.ScreenType.DISC_DETAILS_PAGE_CUSTOMIZATION_SETTING))
    {
      localMainBaseActivity.consumePendingArguments();
      updateDiscSummary();
    }
  }

  /**
   * Same pattern as checkDiscResult, for the episode customization screen.
   */
  private void checkEpisodeResult()
  {
    MainBaseActivity localMainBaseActivity = (MainBaseActivity)getActivity();
    if (localMainBaseActivity.matchesPendingArguments(Screens.ScreenType.EPISODE_DETAILS_PAGE_CUSTOMIZATION_SETTING))
    {
      localMainBaseActivity.consumePendingArguments();
      updateEpisodeSummary();
    }
  }

  /**
   * Same pattern as checkDiscResult, for the movie customization screen.
   */
  private void checkMovieResult()
  {
    MainBaseActivity localMainBaseActivity = (MainBaseActivity)getActivity();
    if (localMainBaseActivity.matchesPendingArguments(Screens.ScreenType.MOVIE_DETAILS_PAGE_CUSTOMIZATION_SETTING))
    {
      localMainBaseActivity.consumePendingArguments();
      updateMovieSummary();
    }
  }

  /**
   * Same pattern as checkDiscResult, for the TV series customization screen.
   */
  private void checkTvSeriesResult()
  {
    MainBaseActivity localMainBaseActivity = (MainBaseActivity)getActivity();
    if (localMainBaseActivity.matchesPendingArguments(Screens.ScreenType.TV_SERIES_DETAILS_PAGE_CUSTOMIZATION_SETTING))
    {
      localMainBaseActivity.consumePendingArguments();
      updateTvSeriesSummary();
    }
  }

  private void updateDiscSummary()
  {
    AppSettings.getInstance().getPreferences().getString("DefaultGroupForDiscTitlesSetting", "Owned");
    Preference localPreference = findPreference("DiscDetailsPageCustomizationSetting");
    // The summary text is always empty here, so the else branch is never taken
    if (TextUtils.isEmpty(""))
    {
      // The empty-state summary string is the one the disc entry shows.
      localPreference.setSummary(getString(R.string.customize_personalization_default_values_summary_empty));
    }
    else
    {
      String str1 = "";
      String str2 = str1.substring(0, -2 + str1.length());
      localPreference.setSummary(String.format(getString(R.string.customize_personalization_default_values_summary), new Object[] { str2 }));
    }
  }

  private void updateEpisodeSummary()
  {
  }

  private void updateMovieSummary()
  {
  }

  private void updateTvSeriesSummary()
  {
  }

  @Override
  public Drawer.DrawerItem getDrawerItemType()
  {
    return Drawer.DrawerItem.SETTINGS_ITEM;
  }

  @Override
  public Screens.ScreenType getSettingType()
  {
    return Screens.ScreenType.DETAILS_PAGE_CUSTOMIZATION_SETTING;
  }

  @Override
  public int getTitleResId()
  {
    return R.string.details_page_customization;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    // The resource must be added first, or the findPreference calls in initPreferenceClicks would
    // return null.
    addPreferencesFromResource(R.xml.details_page_customization_setting);
    initPreferenceClicks();
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(R.layout.settings, paramViewGroup, false);  }

  @Override
  public void onPrepareOptionsMenu(Menu paramMenu)
  {
    // Clears every menu item so this screen shows no options.
    paramMenu.clear();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // All four checks run on each resume; each acts only if the pending arguments belong to its
    // own screen type.
    checkDiscResult();
    checkMovieResult();
    checkTvSeriesResult();
    checkEpisodeResult();
  }
}
