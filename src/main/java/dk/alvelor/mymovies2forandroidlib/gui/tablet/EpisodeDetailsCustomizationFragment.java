/*
 * Shows a settings screen that is built from a preference XML resource. When the fragment is
 * created, it writes a summary onto each "prompt is visible" preference, listing the current
 * default values stored in the app settings for disc titles, movies and, for some fields, TV
 * series. Summaries are computed once, in onCreate, from values read at that moment. A change
 * listener is registered in onResume and removed in onPause, but its callback has an empty body.
 * The first four overrides return fixed identifiers that the base settings fragment asks for.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesCheckBoxPreference;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class EpisodeDetailsCustomizationFragment extends BaseSettingsFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
  @Override
  public Bundle createArguments() {
    // A fresh empty bundle, so this screen hands no values on through its arguments.
    return new Bundle();
  }

  @Override
  public Screens.ScreenType getSettingType() {
    return Screens.ScreenType.EPISODE_DETAILS_PAGE_CUSTOMIZATION_SETTING;
  }

  @Override
  public int getTitleResId() {
    return R.string.episode_details_page_customization_setting;
  }

  @Override
  public Drawer.DrawerItem getDrawerItemType() {
    return Drawer.DrawerItem.SETTINGS_ITEM;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The preferences must be inflated before the summaries are applied, because every lookup
    // there uses findPreference, which returns null for keys not yet on the screen, and the
    // following setSummary call would then throw.
    addPreferencesFromResource(R.xml.episode_details_page_customization);
    applyPreferenceSummaries();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    // attachToRoot is false because the fragment framework adds the returned view to the container
    // itself.
    return inflater.inflate(R.layout.settings, container, false);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Unregistering here matches the registration in onResume, so the listener is only attached
    // while the screen is in the foreground.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Clearing the menu removes every item the activity or an earlier fragment added, so this
    // screen shows no action-bar items.
    menu.clear();
  }

  @Override
  public void onResume() {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
  }

  /**
   * Each update reads its own keys and touches only one preference, so the order of these calls
   * does not matter.
   */
  private void applyPreferenceSummaries() {
    updateCollectionNumberSummary();
    updateLocationSummary();
    updateNotesSummary();
    updateInvisibleToFriendsSummary();
    updateExcludeOnlineSummary();
    updateGroupSummary();
    updatePurchaseDateSummary();

    hideRatingPreference();
  }

  private void updateCollectionNumberSummary() {
    Preference collectionNumber = findPreference("PersonalizationPromptCollectionNumberIsVisible");

    // An absent key falls back to "NextNumber", so a fresh install shows the next-number text for
    // all three types.
    String discTitlesValue = AppSettings.getInstance().getPreferences().getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber");
    // Only the exact value "NextNumber" maps to next_number; any other stored value, including an
    // empty string, shows not_specified.
    discTitlesValue = "NextNumber".equals(discTitlesValue) ? getString(R.string.next_number) : getString(R.string.not_specified);

    String movieValue = AppSettings.getInstance().getPreferences().getString("MovieCollectionNumberDefaultValue", "NextNumber");
    movieValue = "NextNumber".equals(movieValue) ? getString(R.string.next_number) : getString(R.string.not_specified);

    String tvSeriesValue = AppSettings.getInstance().getPreferences().getString("TvSeriesCollectionNumberDefaultValue", "NextNumber");
    tvSeriesValue = "NextNumber".equals(tvSeriesValue) ? getString(R.string.next_number) : getString(R.string.not_specified);

    // The three localized values fill the resource string's placeholders in order: disc titles,
    // movie, TV series.
    String summary = String.format(getString(R.string.default_value_disc_titles_movie_tv_series), discTitlesValue, movieValue, tvSeriesValue);
    collectionNumber.setSummary(summary);
  }

  private void updateExcludeOnlineSummary() {
    Preference excludeOnline = findPreference("PersonalizationPromptExcludeOnlineCollectionIsVisible");

    String discTitlesValue = AppSettings.getInstance().getPreferences().getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "");
    // This is a three-way mapping: an empty or absent value gives not_specified, "1" gives yes,
    // and anything else (for example "0") gives no.
    discTitlesValue = TextUtils.isEmpty(discTitlesValue) ? getString(R.string.not_specified) : "1".equals(discTitlesValue) ? getString(R.string.yes) : getString(R.string.no);

    String movieValue = AppSettings.getInstance().getPreferences().getString("MovieExcludeOnlineCollectionDefaultValue", "");
    movieValue = TextUtils.isEmpty(movieValue) ? getString(R.string.not_specified) : "1".equals(movieValue) ? getString(R.string.yes) : getString(R.string.no);

    // Only two values are used here, so the two-slot format string is used instead of the
    // three-slot one.
    String summary = String.format(getString(R.string.default_value_disc_titles_movie), discTitlesValue, movieValue);
    excludeOnline.setSummary(summary);
  }

  private void updateGroupSummary() {
    // The XML must declare this key as a MyMoviesCheckBoxPreference, or the cast throws
    // ClassCastException. groupNames maps the stored group keys to display names.
    MyMoviesCheckBoxPreference groups = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptGroupIsVisible");
    HashMap<String, String> groupNames = MovieDatabase.getInstance().getGroupNames(getActivity());

    // Unset settings default to the key "Owned". A key missing from groupNames yields null, which
    // String.format prints as the text "null".
    String discTitlesValue = groupNames.get(AppSettings.getInstance().getPreferences().getString("DefaultGroupForDiscTitlesSetting", "Owned"));
    String moviesValue = groupNames.get(AppSettings.getInstance().getPreferences().getString("DefaultGroupForMovieTitlesSetting", "Owned"));
    String tvSeriesValue = groupNames.get(AppSettings.getInstance().getPreferences().getString("DefaultGroupForTVSeriesSetting", "Owned"));

    String summary = String.format(getString(R.string.default_value_disc_titles_movie_tv_series), discTitlesValue, moviesValue, tvSeriesValue);
    groups.setSummary(summary);
  }

  private void updateInvisibleToFriendsSummary() {
    Preference invisibleToFriends = findPreference("PersonalizationPromptInvisibleToFriendsIsVisible");

    String discTitlesValue = AppSettings.getInstance().getPreferences().getString("DiscTitlesInvisibleToFriendsDefaultValue", "");
    discTitlesValue = TextUtils.isEmpty(discTitlesValue) ? getString(R.string.not_specified) : "1".equals(discTitlesValue) ? getString(R.string.yes) : getString(R.string.no);

    String movieValue = AppSettings.getInstance().getPreferences().getString("MovieInvisibleToFriendsDefaultValue", "");
    movieValue = TextUtils.isEmpty(movieValue) ? getString(R.string.not_specified) : "1".equals(movieValue) ? getString(R.string.yes) : getString(R.string.no);

    String summary = String.format(getString(R.string.default_value_disc_titles_movie), discTitlesValue, movieValue);
    invisibleToFriends.setSummary(summary);
  }

  private void updateLocationSummary() {
    Preference location = findPreference("PersonalizationPromptLocationIsVisible");

    String discTitlesValue = AppSettings.getInstance().getPreferences().getString("DiscTitlesLocationDefaultValue", "");
    // Location is free text, so a non-empty value is shown verbatim; only an empty one is replaced
    // by not_specified.
    discTitlesValue = TextUtils.isEmpty(discTitlesValue) ? getString(R.string.not_specified) : discTitlesValue;

    String movieValue = AppSettings.getInstance().getPreferences().getString("MovieLocationDefaultValue", "");
    movieValue = TextUtils.isEmpty(movieValue) ? getString(R.string.not_specified) : movieValue;

    String summary = String.format(getString(R.string.default_value_disc_titles_movie), discTitlesValue, movieValue);
    location.setSummary(summary);
  }

  private void updateNotesSummary() {
    Preference notes = findPreference("PersonalizationPromptNotesIsVisible");

    String discTitlesValue = AppSettings.getInstance().getPreferences().getString("DiscTitlesNotesDefaultValue", "");
    discTitlesValue = TextUtils.isEmpty(discTitlesValue) ? getString(R.string.not_specified) : discTitlesValue;

    String movieValue = AppSettings.getInstance().getPreferences().getString("MovieNotesDefaultValue", "");
    movieValue = TextUtils.isEmpty(movieValue) ? getString(R.string.not_specified) : movieValue;

    String summary = String.format(getString(R.string.default_value_disc_titles_movie), discTitlesValue, movieValue);
    notes.setSummary(summary);
  }

  private void updatePurchaseDateSummary() {
    MyMoviesCheckBoxPreference purchaseDate = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptPurchasedIsVisible");

    String discTitlesValue = AppSettings.getInstance().getPreferences().getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified");
    // Only "NotSpecified", which is also the default, maps to not_specified; any other stored
    // value is shown as current_date.
    discTitlesValue = "NotSpecified".equals(discTitlesValue) ? getString(R.string.not_specified) : getString(R.string.current_date);

    String movieValue = AppSettings.getInstance().getPreferences().getString("MoviePurchaseDateDefaultValue", "NotSpecified");
    movieValue = "NotSpecified".equals(movieValue) ? getString(R.string.not_specified) : getString(R.string.current_date);

    // This format string is specific to purchase date, with two slots, for disc titles and then
    // movie.
    String summary = String.format(getString(R.string.purchase_date_default_value_disc_titles_movie), discTitlesValue, movieValue);
    purchaseDate.setSummary(summary);
  }

  private void hideRatingPreference() {
    MyMoviesCheckBoxPreference ratingPreference = (MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptRatingIsVisible");
    // The rating widget of the custom checkbox preference is set to GONE, so only its checkbox and
    // text remain on this screen.
    ratingPreference.setRatingVisibility(View.GONE);
  }
}
