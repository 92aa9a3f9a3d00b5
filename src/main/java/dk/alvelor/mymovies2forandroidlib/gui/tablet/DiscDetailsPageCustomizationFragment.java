/*
 * Builds the disc-title customization settings screen from a preference XML, then rewrites each
 * checkbox's summary once to show the default value stored in the shared preferences. Summaries
 * are computed only in onCreate, so a default changed elsewhere shows up only when the fragment is
 * created again. Every summary goes through setSummary, which wraps the display text in one format
 * string. The small helpers turn raw stored strings into that display text.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.os.Bundle;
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

/**
 * The disc title counterpart of MovieDetailsCustomizationFragment: the "prompt is visible"
 * checkboxes, each with the default value used for disc titles as its summary.
 */
public class DiscDetailsPageCustomizationFragment extends BaseSettingsFragment {

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.DISC_DETAILS_PAGE_CUSTOMIZATION_SETTING;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.SETTINGS_ITEM;
	}

	@Override
	public int getTitleResId() {
		return R.string.disc_details_page_customization_setting;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.disc_details_page_customization);
		// This must follow addPreferencesFromResource, because updateSummaries finds each checkbox
		// by key and the keys exist only after the XML is loaded.
		updateSummaries();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.settings, container, false);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared so no action items stay on this settings page from an earlier
		// screen.
		menu.clear();
	}

	private void updateSummaries() {
		SharedPreferences preferences = AppSettings.getInstance().getPreferences();
		// Collection number has two states. A stored "NextNumber", which is also the fallback when
		// nothing is stored, shows next number, and any other value shows not specified.
		setSummary("PersonalizationPromptCollectionNumberIsVisible",
				"NextNumber".equals(preferences.getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber")) ? getString(R.string.next_number) : getString(R.string.not_specified));
		setSummary("PersonalizationPromptLocationIsVisible", textOrNotSpecified(preferences.getString("DiscTitlesLocationDefaultValue", "")));
		setSummary("PersonalizationPromptNotesIsVisible", textOrNotSpecified(preferences.getString("DiscTitlesNotesDefaultValue", "")));
		setSummary("PersonalizationPromptInvisibleToFriendsIsVisible", yesNo(preferences.getString("DiscTitlesInvisibleToFriendsDefaultValue", "")));
		setSummary("PersonalizationPromptExcludeOnlineCollectionIsVisible", yesNo(preferences.getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")));
		// The stored group key, "Owned" when unset, is looked up in the group names from the
		// database, so the summary shows the group's display name rather than its key.
		setSummary("PersonalizationPromptGroupIsVisible",
				MovieDatabase.getInstance().getGroupNames(getActivity()).get(preferences.getString("DefaultGroupForDiscTitlesSetting", "Owned")));
		// Purchase date has two states. "NotSpecified", also the fallback, shows not specified,
		// and any other stored value shows current date.
		setSummary("PersonalizationPromptPurchasedIsVisible",
				"NotSpecified".equals(preferences.getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified")) ? getString(R.string.not_specified) : getString(R.string.current_date));
		((MyMoviesCheckBoxPreference) findPreference("PersonalizationPromptRatingIsVisible")).setRatingVisibility(View.GONE);
	}

	private void setSummary(String key, String value) {
		// The format string takes the display text as its one argument. Every key passed here must
		// exist in the loaded XML, since the found preference is used without a check.
		findPreference(key).setSummary(String.format(getString(R.string.default_value_disc_titles), value));
	}

	private String textOrNotSpecified(String value) {
		// Both null and empty give not specified, while any other text such as "Shelf 3" is shown
		// unchanged.
		return TextUtils.isEmpty(value) ? getString(R.string.not_specified) : value;
	}

	// Empty means not specified, "1" yes, anything else no.
	private String yesNo(String value) {
		// Only the exact string "1" means yes, so for example "0" or "true" both show no.
		return TextUtils.isEmpty(value) ? getString(R.string.not_specified) : "1".equals(value) ? getString(R.string.yes) : getString(R.string.no);
	}

	@Override
	public Bundle createArguments() {
		// An empty bundle: this screen hands nothing back.
		return new Bundle();
	}
}
