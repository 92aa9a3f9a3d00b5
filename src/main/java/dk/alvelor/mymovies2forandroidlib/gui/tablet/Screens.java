/*
 * Lists every screen the app can show and sets up the main activity's chrome when one of them
 * appears. Each ScreenType carries a flag for whether it is a main tab, and derives both its
 * fragment tags and its lookup by number from its position in the enum. applyFragmentSettings
 * takes a Customizable and finds its hosting MainBaseActivity. It then sets the toolbar title,
 * requested orientation, drawer selection, drawer toggle and back button, in that order.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;

import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

public class Screens {

    /**
     * Constant order matters: the tags and fromOrdinal use ordinal(), so inserting, removing or
     * reordering constants changes which screen an existing tag or stored number refers to.
     */
    public enum ScreenType {
        UNDEFINED(false),
        COLLECTION_VIEW(true),
        PERSONS(true),
        RELEASES(true),
        TRAILERS(true),
        REMOTE(true),
        SERVER(true),
        SETTINGS(true),
        PERSON_DETAILS(false),
        ONLINE_COLLECTION_SETTINGS(false),
        INTERFACE_CUSTOMIZATION_SETTINGS(false),
        LIST_CUSTOMIZATION_SETTINGS(false),
        DETAILS_PAGE_CUSTOMIZATION_SETTING(false),
        BOX_SETS_SETTINGS(false),
        PERSONALIZATION_SETTINGS(false),
        CLEAR_COLLECTION_SETTINGS(false),
        PARENTAL_CONTROL_SETTINGS(false),
        NEWS_SELLER_SETTINGS(false),
        REMOTE_SETTINGS(false),
        CREATE_PASSWORD(false),
        SOCIAL_NETWORKS_SETTINGS(false),
        ADD_WMC_PLAYER_SETTINGS(false),
        ADD_DUNE_PLAYER_SETTINGS(false),
        ADD_XBMC_PLAYER_SETTINGS(false),
        ADD_DUNE_BRIDGE_PLAYER_SETTINGS(false),
        COLLECTION_ITEM_DETAILS(false),
        DOWNLOADS(false),
        MOVIE_DISC_COPIER(false),
        MUSIC_DISC_COPIER(false),
        MONITORING(false),
        VIDEO_CONVERTER(false),
        SERVER_ITEM_PROPERTIES(false),
        MOVIE_DETAILS_LOAN_TO(false),
        ADD_TITLE(false),
        CREATE_TITLE(false),
        REPORT_MISSING_DISC_TITLE(false),
        REPORT_MISSING_MOVIE(false),
        REPORT_MISSING_TV_SERIES(false),
        CONTRIBUTE(false),
        MOVIE_DETAILS_PURCHASED(false),
        MOVIE_DETAILS_WATCHED(false),
        MOVIE_DETAILS_CATEGORIES(false),
        MOVIE_DETAILS_EDITTEXT(false),
        REMOTE_MOUSE_AND_KEYBOARD(false),
        REMOTE_MOUSE_AND_KEYBOARD_SETTINGS(false),
        MOVIE_DETAILS_SEASONS_LIST(false),
        MOVIE_DETAILS_EPISODES_LIST(false),
        COVER_SIZE_SETTINGS(false),
        MOVIE_DETAILS_CONNECTED_ITEMS(false),
        BARCODE_SCANNER(false),
        BATCH_SCAN_RESULTS(false),
        COLLECTION_FILTER_LIST(false),
        CREATE_COLLECTION_LIST_FILTER(false),
        COLLECTION_LIST_FILTER_PROPERTY_VALUE(false),
        SHOW_URL(false),
        ADD_WATCHED_EVENT(false),
        BOX_SETS_IMPORT(false),
        FRIENDS(true),
        PROFILE(false),
        EDIT_PROFILE(false),
        SEARCH_FRIENDS(false),
        FRIENDS_BLACK_LIST(false),
        FRIEND_COLLECTION(false),
        IN_FRIENDS_COLLECTIONS(false),
        CONTRIBUTE_PARAMETER(false),
        SELECT_POSTER(false),
        SELECT_BACKDROP(false),
        CUSTOMIZE_PERSONALIZATION_DIALOG_SETTING(false),
        PERSONAL_DATA(false),
        DISC_TITLES_PERSONAL_DATA_DEFAULT_VALUES_SETTING(false),
        MOVIE_PERSONAL_DATA_DEFAULT_VALUES_SETTING(false),
        TV_SERIES_PERSONAL_DATA_DEFAULT_VALUES_SETTING(false),
        ADDING_QUEUE(false),
        PICK_TWO_IMAGES(false),
        DISC_DETAILS_PAGE_CUSTOMIZATION_SETTING(false),
        MOVIE_DETAILS_PAGE_CUSTOMIZATION_SETTING(false),
        TV_SERIES_DETAILS_PAGE_CUSTOMIZATION_SETTING(false),
        EPISODE_DETAILS_PAGE_CUSTOMIZATION_SETTING(false),
        COPY_COLLECTION(false),
        LOGIN(false),
        LOST_ACCOUNT(false),
        EDIT_TITLE(false);

        /**
         * This is true for eight constants, the top-level screens such as COLLECTION_VIEW,
         * SETTINGS and FRIENDS, and is set once by the constructor.
         */
        private boolean mainTab;

        private ScreenType(boolean mainTab) {
            this.mainTab = mainTab;
        }

        public String savedFragmentTag() {
            // Example: COLLECTION_VIEW, at ordinal 1, gives "saved_fragment_1".
            return "saved_fragment_" + this.ordinal();
        }

        public String fragmentTag() {
            // This differs from savedFragmentTag only in its prefix, so the two tags for one
            // screen never collide; COLLECTION_VIEW gives "fragment_1".
            return "fragment_" + this.ordinal();
        }

        public boolean isMainTab() {
            return mainTab;
        }

        /**
         * Scans all constants for a matching ordinal. Any number outside the range, such as -1,
         * returns UNDEFINED instead of throwing as values()[ordinal] would.
         */
        public static ScreenType fromOrdinal(int ordinal) {
            for (ScreenType value : ScreenType.values()) {
                if (value.ordinal() == ordinal) {
                    return value;
                }
            }

            return UNDEFINED;
        }

    }

    public static void applyFragmentSettings(Customizable customizable) {
        // While another screen is current, a customizable fragment leaves the activity untouched.
        // A non-customizable one still goes on to the checks below.
        if (MainBaseActivity.getCurrentScreen() != customizable.getSettingType()) {
            if (customizable.isCustomizable()) {
                return;
            }
        }

        // When isSupported returns true, no settings are applied.
        if (customizable.isSupported()) {
            return;
        }

        // Only the three base fragment types yield an activity. For any other implementation the
        // activity stays null, the instanceof test below fails, and nothing is changed.
        Activity activity = null;
        if (customizable instanceof BaseFragment) {
            activity = ((BaseFragment)customizable).getActivity();
        }
        else if (customizable instanceof BaseListFragment) {
            activity = ((BaseListFragment)customizable).getActivity();
        }
        else if (customizable instanceof BaseSettingsFragment) {
            activity = ((BaseSettingsFragment)customizable).getActivity();
        }

        if (activity instanceof MainBaseActivity) {
            MainBaseActivity mainActivity = (MainBaseActivity)activity;
            // The cast assumes that only CollectionItemDetailsFragment reports
            // COLLECTION_ITEM_DETAILS; any other class reporting it would throw
            // ClassCastException. In split-screen mode the title is left unchanged.
            if (customizable.getSettingType() == ScreenType.COLLECTION_ITEM_DETAILS) {
                if (!((CollectionItemDetailsFragment)customizable).getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false)) {
                    mainActivity.getToolbar().setTitle(customizable.getTitleResId() != 0 ? mainActivity.getString(customizable.getTitleResId()) : "");
                }
            }
            else {
                // A title resource id of 0 means no title, so the toolbar title is set to an empty
                // string.
                mainActivity.getToolbar().setTitle(customizable.getTitleResId() != 0 ? mainActivity.getString(customizable.getTitleResId()) : "");
            }

            // The orientation value comes from getTabletOrientation on tablets and from getPhoneOrientation on
            // other devices.
            if (mainActivity.getResources().getBoolean(R.bool.isTablet)) {
                mainActivity.setRequestedOrientation(customizable.getTabletOrientation());
            }
            else {
                mainActivity.setRequestedOrientation(customizable.getPhoneOrientation());
            }

            Drawer drawer = mainActivity.getDrawer();
            // Clearing every item first leaves exactly one drawer item marked: the one this screen
            // reports.
            drawer.setAllItemsSelected(false);
            drawer.setItemSelected(customizable.getDrawerItemType(), true);

            // The toggle is enabled for customizable screens and for collection item details shown
            // in split-screen mode. It is disabled for every other screen.
            if (customizable.isCustomizable()) {
                mainActivity.setToggleEnabled(true);
            } else if (customizable.getSettingType() == ScreenType.COLLECTION_ITEM_DETAILS) {
                if (((CollectionItemDetailsFragment) customizable).getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false)) {
                    mainActivity.setToggleEnabled(true);
                } else {
                    mainActivity.setToggleEnabled(false);
                }
            } else {
                mainActivity.setToggleEnabled(false);
            }

            boolean isTablet = mainActivity.getResources().getBoolean(R.bool.isTablet);

            // Collection item details gets the details back button only outside split-screen mode,
            // and no toolbar change inside it. On tablets the seasons and episodes lists also get
            // the details back button. Every other screen gets the plain back button.
            if (customizable.getSettingType() == ScreenType.COLLECTION_ITEM_DETAILS) {
                if (!((CollectionItemDetailsFragment)customizable).getArguments().getBoolean("TABLED_SPLIT_SCREEN_MODE", false)) {
                    mainActivity.showToolbarWithDetailsBack();
                }
            } else if (isTablet && (
                            (customizable.getSettingType() == ScreenType.MOVIE_DETAILS_SEASONS_LIST) ||
                            (customizable.getSettingType() == ScreenType.MOVIE_DETAILS_EPISODES_LIST)
            )) {
                mainActivity.showToolbarWithDetailsBack();
            } else {
                mainActivity.showToolbarWithBack();
            }
        }
    }
}
