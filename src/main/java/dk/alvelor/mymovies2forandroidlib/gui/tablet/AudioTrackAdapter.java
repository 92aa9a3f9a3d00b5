/*
 * Settings screen for the default values given to TV series personal data: a default group, a
 * collection-number mode, default notes, and two tri-state flags for invisible-to-friends and
 * excluding from the online collection. onCreate binds the preference resource, fills the group
 * list from MovieDatabase and wires each entry, setting its summary at once. Group and collection
 * number are read through the default SharedPreferences held in the preferences field, while notes
 * and both flags go through AppSettings' preferences. Notes are edited on a separate screen whose
 * result is picked up from the activity's pending arguments in onResume, and a shared-preference
 * listener lives only between onResume and onPause.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

public class AudioTrackAdapter extends BaseSettingsFragment
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  /**
   * Default SharedPreferences of the activity, set in onCreate before initPreferences runs; the
   * group and collection-number summaries read through it.
   */
  private SharedPreferences preferences = null;
  /**
   * Group keys and their display titles, filled by loadGroupOptions; ListPreference pairs them by
   * index, so entries[i] is the label shown for entryValues[i].
   */
  private String[] entryValues = null;
  private String[] entries = null;

  private void initPreferences()
  {
    // Uses the arrays loaded by loadGroupOptions, so that call must come first in onCreate.
    ListPreference localListPreference = (ListPreference)findPreference("DefaultGroupForTVSeriesSetting");
    localListPreference.setEntries(this.entries);
    localListPreference.setEntryValues(this.entryValues);

    // With nothing stored yet, selecting index 0 stores the first group key as the value.
    if (localListPreference.getValue() == null)
      localListPreference.setValueIndex(0);

    localListPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
    {
      @Override
      public boolean onPreferenceChange(Preference paramPreference, Object paramObject)
      {
        // This listener runs before the new value is persisted, so the summary still shows the
        // stored one; onSharedPreferenceChanged refreshes it again after the save while the
        // fragment is resumed.
        AudioTrackAdapter.this.updateGroupSummary();
        return true;
      }
    });
    updateGroupSummary();

    findPreference("TvSeriesCollectionNumberDefaultValue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        // Labels and stored codes are paired by position: the first label stores "NextNumber", the
        // second "NotSpecified"; the current code preselects an item and falls back to
        // "NextNumber" when unset, the same default the summary uses.
        DialogHelper.showSingleChoiceDialog(AudioTrackAdapter.this.getActivity(), AudioTrackAdapter.this.getString(R.string.details_columns), new CharSequence[] { AudioTrackAdapter.this.getString(R.string.next_number), AudioTrackAdapter.this.getString(R.string.not_specified) }, new String[] { "NextNumber", "NotSpecified" }, AudioTrackAdapter.this.preferences.getString("TvSeriesCollectionNumberDefaultValue", "NextNumber"), new DialogHelper.SingleChoiceListener()
        {
          @Override
          public void onSingleChoiceSelected(String paramString)
          {
            // commit writes synchronously, then the summary is rebuilt from the stored code.
            AudioTrackAdapter.this.preferences.edit().putString("TvSeriesCollectionNumberDefaultValue", paramString).commit();
            AudioTrackAdapter.this.updateCollectionNumberSummary();
          }
        });
        return true;
      }
    });
    updateCollectionNumberSummary();

    findPreference("TvSeriesNotesDefaultValue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        // The editor screen receives the current notes (empty when unset), a type value and a flag
        // asking for a reset button; its output is not handled here but in applyNotesResult when
        // this fragment resumes.
        Bundle localBundle = new Bundle();
        localBundle.putString("text", AppSettings.getInstance().getPreferences().getString("TvSeriesNotesDefaultValue", ""));
        localBundle.putInt("type", 3);
        localBundle.putBoolean("ADD_RESET_BUTTON", true);
        ((MainBaseActivity)AudioTrackAdapter.this.getActivity()).showScreen(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT, localBundle);
        return true;
      }
    });
    updateNotesSummary();

    findPreference("TvSeriesInvisibleToFriendsDefaultValue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        // The flag is tri-state: "1" yes, "0" no, "" not specified. The dialog gets whether the
        // value is "1" and whether it is unset; for example a stored "0" passes false and false.
        DialogHelper.showChoiceDialog(AudioTrackAdapter.this.getActivity(), new CharSequence[0], "1".equals(AppSettings.getInstance().getPreferences().getString("TvSeriesInvisibleToFriendsDefaultValue", "")), TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("TvSeriesInvisibleToFriendsDefaultValue", "")), AudioTrackAdapter.this.getString(R.string.details_invisible_to_friends), new DialogHelper.BooleanListener()
        {
          @Override
          public void onBooleanSelected(boolean paramBoolean)
          {
            // Choosing in the dialog stores "1" or "0"; only the reset button below returns the
            // flag to "".
            AppSettings.getInstance().getPreferences().edit().putString("TvSeriesInvisibleToFriendsDefaultValue", paramBoolean ? "1" : "0").apply();
            AudioTrackAdapter.this.updateInvisibleSummary();
          }
        }
        , new DialogHelper.ButtonSpec(AudioTrackAdapter.this.getString(R.string.reset), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            // Clearing to an empty string makes updateInvisibleSummary show not specified.
            AppSettings.getInstance().getPreferences().edit().putString("TvSeriesInvisibleToFriendsDefaultValue", "").apply();
            AudioTrackAdapter.this.updateInvisibleSummary();
            paramDialogInterface.dismiss();
          }
        }));
        return true;
      }
    });
    updateInvisibleSummary();

    findPreference("TvSeriesExcludeOnlineCollectionDefaultValue").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
    {
      @Override
      public boolean onPreferenceClick(Preference paramPreference)
      {
        // Same tri-state handling as the invisible-to-friends entry, applied to the
        // exclude-online-collection key.
        DialogHelper.showChoiceDialog(AudioTrackAdapter.this.getActivity(), new CharSequence[0], "1".equals(AppSettings.getInstance().getPreferences().getString("TvSeriesExcludeOnlineCollectionDefaultValue", "")), TextUtils.isEmpty(AppSettings.getInstance().getPreferences().getString("TvSeriesExcludeOnlineCollectionDefaultValue", "")), AudioTrackAdapter.this.getString(R.string.details_exclude_online_collection), new DialogHelper.BooleanListener()
        {
          @Override
          public void onBooleanSelected(boolean paramBoolean)
          {
            AppSettings.getInstance().getPreferences().edit().putString("TvSeriesExcludeOnlineCollectionDefaultValue", paramBoolean ? "1" : "0").apply();
            AudioTrackAdapter.this.updateExcludeOnlineSummary();
          }
        }
        , new DialogHelper.ButtonSpec(AudioTrackAdapter.this.getString(R.string.reset), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface paramDialogInterface, int paramInt)
          {
            AppSettings.getInstance().getPreferences().edit().putString("TvSeriesExcludeOnlineCollectionDefaultValue", "").apply();
            AudioTrackAdapter.this.updateExcludeOnlineSummary();
            paramDialogInterface.dismiss();
          }
        }));
        return true;
      }
    });
    updateExcludeOnlineSummary();
  }

  // Stores the text returned by the notes editor screen, if any
  private void applyNotesResult()
  {
    // Nothing to read when the fragment is not attached to an activity.
    if (getActivity() == null)
      return;

    MainBaseActivity localMainBaseActivity = (MainBaseActivity)getActivity();
    // Only a pending result from the edit-text screen is taken, so results meant for other screens
    // stay in place.
    if (localMainBaseActivity.matchesPendingArguments(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT))
    {
      String str = localMainBaseActivity.consumePendingArguments().getString("output text");
      // A null output text makes putString remove the key, after which the summary reads "" and
      // shows not specified.
      AppSettings.getInstance().getPreferences().edit().putString("TvSeriesNotesDefaultValue", str).apply();
      updateNotesSummary();
    }
  }

  /**
   * Both lists are fetched from MovieDatabase on each call and replace the arrays outright; the
   * order of getGroupKeys must match getMappedTitles for the labels to line up with the keys.
   */
  private void loadGroupOptions()
  {
    ArrayList localArrayList1 = MovieDatabase.getInstance().getGroupKeys();
    this.entryValues = new String[localArrayList1.size()];
    // toArray fills the presized array and returns it; the cast is needed because the list is raw.
    this.entryValues = ((String[])localArrayList1.toArray(this.entryValues));

    ArrayList localArrayList2 = MovieDatabase.getInstance().getMappedTitles(getActivity());
    this.entries = new String[localArrayList2.size()];
    this.entries = ((String[])localArrayList2.toArray(this.entries));
  }

  private void updateCollectionNumberSummary()
  {
    Preference localPreference = findPreference("TvSeriesCollectionNumberDefaultValue");
    // Any stored code other than "NextNumber", including "NotSpecified", shows the not-specified
    // summary; a missing key counts as "NextNumber".
    if ("NextNumber".equals(this.preferences.getString("TvSeriesCollectionNumberDefaultValue", "NextNumber")))
      localPreference.setSummary(getString(R.string.next_number));
    else
      localPreference.setSummary(getString(R.string.not_specified));
  }

  private void updateExcludeOnlineSummary()
  {
    Preference localPreference = findPreference("TvSeriesExcludeOnlineCollectionDefaultValue");
    String str = AppSettings.getInstance().getPreferences().getString("TvSeriesExcludeOnlineCollectionDefaultValue", "");
    // Empty means not specified; otherwise "1" reads yes and every other value no.
    if (TextUtils.isEmpty(str))
      localPreference.setSummary(getString(R.string.not_specified));
    else
      localPreference.setSummary(getString("1".equals(str) ? R.string.yes : R.string.no));
  }

  private void updateGroupSummary()
  {
    ListPreference localListPreference = (ListPreference)findPreference("DefaultGroupForTVSeriesSetting");
    // The stored group key, defaulting to "Owned", is looked up in the group-name mapping to get
    // the displayed title.
    String str = this.preferences.getString("DefaultGroupForTVSeriesSetting", "Owned");
    localListPreference.setSummary((CharSequence)MovieDatabase.getInstance().getGroupNames(getActivity()).get(str));
  }

  private void updateInvisibleSummary()
  {
    Preference localPreference = findPreference("TvSeriesInvisibleToFriendsDefaultValue");
    String str = AppSettings.getInstance().getPreferences().getString("TvSeriesInvisibleToFriendsDefaultValue", "");
    if (TextUtils.isEmpty(str))
      localPreference.setSummary(getString(R.string.not_specified));
    else
      localPreference.setSummary(getString("1".equals(str) ? R.string.yes : R.string.no));
  }

  private void updateNotesSummary()
  {
    Preference localPreference = findPreference("TvSeriesNotesDefaultValue");
    String str = AppSettings.getInstance().getPreferences().getString("TvSeriesNotesDefaultValue", "");
    // Notes longer than 20 characters are cut: a 25-character note shows its first 20 characters
    // plus "...", while a 20-character note is shown whole.
    if (TextUtils.isEmpty(str))
      localPreference.setSummary(getString(R.string.not_specified));
    else
      localPreference.setSummary(str.length() > 20 ? str.substring(0, 20) + "..." : str);
  }

  @Override
  public Bundle createArguments()
  {
    // An empty bundle rather than the interface's default null.
    return new Bundle();
  }

  @Override
  public Drawer.DrawerItem getDrawerItemType()
  {
    return Drawer.DrawerItem.SETTINGS_ITEM;
  }

  @Override
  public Screens.ScreenType getSettingType()
  {
    return Screens.ScreenType.TV_SERIES_PERSONAL_DATA_DEFAULT_VALUES_SETTING;
  }

  @Override
  public int getTitleResId()
  {
    return R.string.tv_series_default_values;
  }

  @Override
  public void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);

    // Order matters: preferences must be set before initPreferences reads it, the resource must be
    // added before any findPreference, and loadGroupOptions must fill the arrays before the list
    // uses them.
    this.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    addPreferencesFromResource(R.xml.tv_series_personal_data_default_values);
    loadGroupOptions();
    initPreferences();
  }

  @Override
  public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
  {
    return paramLayoutInflater.inflate(R.layout.settings, paramViewGroup, false);  }

  @Override
  public void onPause()
  {
    super.onPause();
    // Pairs with the registration in onResume, so changes made while paused do not reach this
    // fragment.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onPrepareOptionsMenu(Menu paramMenu)
  {
    // Removes every menu item so this screen shows no options.
    paramMenu.clear();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    // The notes editor's result is picked up first, since returning from that screen resumes this
    // fragment.
    applyNotesResult();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences paramSharedPreferences, String paramString)
  {
    // findPreference returns null for keys not on this screen, which fails the instanceof test;
    // any key backed by a ListPreference refreshes the group summary.
    Preference localPreference = findPreference(paramString);
    if ((localPreference instanceof ListPreference))
      updateGroupSummary();
  }
}
