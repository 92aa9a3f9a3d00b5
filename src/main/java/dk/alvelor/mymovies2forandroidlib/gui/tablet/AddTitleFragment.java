/*
 * Runs the add-title search screen. The user picks a disc, movie or series tab, sets filters such
 * as country and type (kept in app preferences), and types a title or barcode; performSearch sends
 * a ResponseHandler request whose answer returns through onTitles or onResult. Result rows become
 * case-insensitive maps, are trimmed by parental rating, and are drawn by the inner
 * SearchResultsAdapter, whose add button queues a QueueItem with AddToQueueManager. boxSetChildren
 * stays index-aligned with the result rows. bindViews must run before onPrepareOptionsMenu, and
 * the queue and sync callbacks registered in onCreate redraw the list on the UI thread until
 * onDestroy unregisters them.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;

import app.util.BarcodeChecksum;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler.ResponseCommand;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler.ResultListener;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseHandler.TitleListener;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser.Command;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.GetMovieImdbActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.ThumbnailAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager.QueueStatus;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DataSource;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemKind;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.SyncListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.MyMoviesEditText;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.TabsSwitcherView;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class AddTitleFragment extends BaseListFragment
        implements ResultListener, TitleListener, OnClickListener, OnItemClickListener,
        QueueListener, SyncListener, BackPressHandler {
    private Button createTitleButton = null;
    private Button reportButton = null;
    private View countryDivider = null;
    private View discTypeDivider = null;
    private View movieTypeDivider = null;
    private View serieTypeDivider = null;
    private MyMoviesEditText searchEditText = null;
    private Button searchButton = null;
    private ListView resultsList = null;
    private ScrollView searchFilters = null;
    private TabsSwitcherView tabsSwitcher = null;
    private DropDownMenu discTypePopup = null;
    private DropDownMenu moviePopup = null;
    private DropDownMenu seriePopup = null;
    private MyMoviesEditText customMovieTypeEdit = null;
    private MyMoviesEditText customSerieTypeEdit = null;
    /**
     * These labels show the current filter choice. movieTypeValue and serieTypeValue also hold the
     * raw chosen type in their tag, and bindCommonFields reads that tag for each row's movieType,
     * so the tag is the value that counts and the text may read None instead.
     */
    private TextView countryValue = null;
    private TextView discTypeValue = null;
    private TextView movieTypeValue = null;
    private TextView serieTypeValue = null;
    /**
     * Option lists for the three drop-downs, filled by the init methods before their adapters are
     * first drawn; the adapters index them directly, so they must be set by then.
     */
    private ArrayList<String> discTypes = null;
    private ArrayList<String> movieTypes = null;
    private ArrayList<String> serieTypes = null;
    private LinearLayout chooseCountry = null;
    private LinearLayout chooseDiscType = null;
    private LinearLayout chooseMovieType = null;
    private LinearLayout chooseSerieType = null;
    /**
     * Active search mode. It picks the request in performSearch, the row binder in the adapter,
     * which filter rows are visible, and the type passed to the details screen and the queue; its
     * ordinal is also persisted as the last used tab.
     */
    private ItemKind searchType = ItemKind.DISC;
    /**
     * Null whenever no results are on screen; hideSearchResults releases and clears it, which is
     * why the callbacks check it before redrawing.
     */
    private SearchResultsAdapter resultsAdapter = null;
    /**
     * Box-set children per result, at the same index as the row they belong to, or null when the
     * response had none. filterByParentalRating removes entries in step with the rows so
     * viewHolder.position keeps pointing at the right children.
     */
    private ArrayList<ArrayList<HashMap<String, String>>> boxSetChildren = null;
    /**
     * True when an empty answer should end the search with a message; false only for a disc search
     * sent with a country filter, which lets onResult retry once without it.
     */
    private boolean countryRetry = false;
    /**
     * Set when a disc search is re-run without the country filter; each search the user starts
     * resets it to false, and it picks the wording of the empty-result dialog.
     */
    private boolean countryIgnored = false;
    /**
     * Text of the last search sent; saved in onSaveInstanceState and put back into the field when
     * the search bar is built again.
     */
    private String searchQuery = "";
    /**
     * Result rows restored in onCreate after recreation, shown once by onResume and then cleared.
     */
    private ArrayList<Map<String, String>> savedItems = null;
    /**
     * Search bar built by createSearchBar during bindViews and installed as the menu item's action
     * view in onPrepareOptionsMenu.
     */
    private View searchActionView = null;

    /**
     * Saved disc type filter; an empty string means any type and is also returned when nothing was
     * saved. The key must match the one in saveDiscType.
     */
    private String getSavedDiscType() {
        return AppSettings.getInstance().getAppPreferences().getString("add_title_disc_title_type", "");
    }

    /**
     * Saved movie type; an empty string means none was chosen. The key must match saveMovieType.
     */
    private String getSavedMovieType() {
        return AppSettings.getInstance().getAppPreferences().getString("add_title_movie_type", "");
    }

    /**
     * Saved series type. This key is upper case unlike the other two and must match saveSerieType
     * exactly, or the saved value is never read back.
     */
    private String getSavedSerieType() {
        return AppSettings.getInstance().getAppPreferences().getString("ADD_TITLE_SERIE_TYPE", "");
    }

    /**
     * Hands the pending arguments of the personal data screen to the queue manager.
     */
    private void refreshPersonalData() {
        if (getActivity() == null) {
            return;
        }

        MainBaseActivity activity = (MainBaseActivity) getActivity();
        // Only arguments queued for the personal data screen are taken here; other pending
        // arguments are left alone.
        if (activity.matchesPendingArguments(Screens.ScreenType.PERSONAL_DATA)) {
            Bundle args = activity.consumePendingArguments();
            // searchEditText is null until bindViews has run, so the keyboard is hidden only once
            // the field exists.
            if (searchEditText != null) {
                ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEditText.getEditText());
            }
            AddToQueueManager.getInstance().applyPersonalData(args);
        }
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.PERSONS;
    }

    @Override
    public int getTitleResId() {
        return R.string.empty_string;
    }

    @SuppressLint("InflateParams")
    private void initDiscTypes() {
        // Group names from the local database become the disc type list. DiscTypeAdapter shows
        // index 0 as the Any entry instead of its own text, so the name at that index is never
        // displayed.
        discTypes = MovieDatabase.getInstance().loadGroupNames(getActivity());
        discTypePopup = new DropDownMenu(getActivity());
        LinearLayout layout = (LinearLayout) discTypePopup.inflateContent(R.layout.drop_down_menu_add_title_disc_types, null);
        ListView listView = (ListView) layout.findViewById(R.id.disc_types_list);
        listView.setAdapter(new DiscTypeAdapter());
        // The height wraps the list; the width is a fixed item-width dimension, unlike the movie
        // and series popups, which span the screen.
        discTypePopup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        discTypePopup.setPopupWidth((int) (getResources().getDimension(R.dimen.drop_down_menu_item_width)));
    }

    @SuppressLint("InflateParams")
    private void initMovieTypes() {
        // Movie types come from a string array resource and are copied into a list the adapter can
        // read.
        String[] entries = getResources().getStringArray(R.array.movie_type_array);
        movieTypes = new ArrayList<String>(Arrays.asList(entries));

        moviePopup = new DropDownMenu(getActivity());
        LinearLayout layout = (LinearLayout) moviePopup.inflateContent(R.layout.drop_down_menu_add_title_movie_types, null);
        ListView listView = (ListView) layout.findViewById(R.id.movie_types_list);
        customMovieTypeEdit = (MyMoviesEditText) layout.findViewById(R.id.custom_movie_type_edit);
        customMovieTypeEdit.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Pressing Done stores the typed text as the movie type. An empty text is saved as empty
        // and shown as None, and the raw text goes into the label's tag so the next result rows
        // pick it up.
        customMovieTypeEdit.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((MainBaseActivity) getActivity()).hideKeyboardFor(customMovieTypeEdit.getEditText());

                    String movieType = customMovieTypeEdit.getText2().toString();
                    saveMovieType(movieType);

                    movieTypeValue.setText("".equals(movieType)
                            ? getString(R.string.none) : movieType);
                    movieTypeValue.setTag(movieType);
                    moviePopup.dismiss();
                    return true;
                }
                return false;
            }
        });
        customMovieTypeEdit.setHint2(getString(R.string.custom_type));
        customMovieTypeEdit.setShapeColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));

        // The button next to the field does the same work as the Done key, so either path commits
        // the custom text and closes the popup.
        Button button = (Button) layout.findViewById(R.id.custom_movie_type_button);
        button.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBaseActivity) getActivity()).hideKeyboardFor(customMovieTypeEdit.getEditText());

                String movieType = customMovieTypeEdit.getText2().toString();
                saveMovieType(movieType);

                movieTypeValue.setText("".equals(movieType)
                        ? getString(R.string.none) : movieType);
                movieTypeValue.setTag(movieType);
                moviePopup.dismiss();
            }
        });

        listView.setAdapter(new MovieTypeAdapter());

        moviePopup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // The width is the screen side that runs horizontally in the current orientation, minus
        // padding on both sides. The padding is cast to int before doubling, so a short side of
        // 800 px with a padding of 16.5 gives 800 - 16 * 2 = 768 px.
        int screenWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? MyMoviesApp.screenShortSide : MyMoviesApp.screenLongSide;
        moviePopup.setPopupWidth(screenWidth - (int) getResources().getDimension(R.dimen.overflow_menu_padding) * 2);
    }

    @SuppressLint("InflateParams")
    private void initSerieTypes() {
        // Same setup as initMovieTypes for series types, with its own popup, list, custom field
        // and preference.
        String[] entries = getResources().getStringArray(R.array.serie_type_array);
        serieTypes = new ArrayList<String>(Arrays.asList(entries));

        seriePopup = new DropDownMenu(getActivity());
        LinearLayout layout = (LinearLayout) seriePopup.inflateContent(R.layout.drop_down_menu_add_title_serie_types, null);
        ListView listView = (ListView) layout.findViewById(R.id.serie_types_list);
        customSerieTypeEdit = (MyMoviesEditText) layout.findViewById(R.id.custom_serie_type_edit);
        customSerieTypeEdit.getEditText().setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done stores the typed series type; empty is saved as empty and shown as None, and the
        // tag keeps the raw value for bindCommonFields.
        customSerieTypeEdit.getEditText().setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((MainBaseActivity) getActivity()).hideKeyboardFor(customSerieTypeEdit.getEditText());

                    String serieType = customSerieTypeEdit.getText2().toString();
                    saveSerieType(serieType);

                    serieTypeValue.setText("".equals(serieType)
                            ? getString(R.string.none) : serieType);
                    serieTypeValue.setTag(serieType);
                    seriePopup.dismiss();
                    return true;
                }
                return false;
            }
        });
        customSerieTypeEdit.setHint2(getString(R.string.custom_type));
        customSerieTypeEdit.setShapeColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));

        Button button = (Button) layout.findViewById(R.id.custom_serie_type_button);
        button.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        // The button repeats the Done handling, so either path commits the typed series type.
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBaseActivity) getActivity()).hideKeyboardFor(customSerieTypeEdit.getEditText());

                String serieType = customSerieTypeEdit.getText2().toString();
                saveSerieType(serieType);

                serieTypeValue.setText("".equals(serieType)
                        ? getString(R.string.none) : serieType);
                serieTypeValue.setTag(serieType);
                seriePopup.dismiss();
            }
        });

        listView.setAdapter(new SerieTypeAdapter());

        seriePopup.setPopupHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Same width rule as the movie popup: the horizontal screen side minus the doubled,
        // truncated padding.
        int screenWidth = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                ? MyMoviesApp.screenShortSide : MyMoviesApp.screenLongSide;
        seriePopup.setPopupWidth(screenWidth - (int) getResources().getDimension(R.dimen.overflow_menu_padding) * 2);
    }

    /**
     * Restores the last search tab from a saved ordinal of ItemKind. Reordering that enum changes
     * which tab a stored value restores, and an ordinal beyond the enum's range would throw. Tab
     * indexes 0, 1 and 2 map to disc, movie and series.
     */
    private void initSearchTabs() {
        int index = AppSettings.getInstance().getAppPreferences().getInt("search_tiem_type", ItemKind.DISC.ordinal());
        searchType = ItemKind.values()[index];

        // Only the tab matching the restored searchType starts selected, so the UI opens on the
        // last mode used.
        TabsSwitcherView.TabItem discTab = new TabsSwitcherView.TabItem();
        discTab.label = getString(R.string.disc_title);
        discTab.selectedByDefault = searchType == ItemKind.DISC;

        TabsSwitcherView.TabItem movieTab = new TabsSwitcherView.TabItem();
        movieTab.label = getString(R.string.Movie);
        movieTab.selectedByDefault = searchType == ItemKind.MOVIE;

        TabsSwitcherView.TabItem serieTab = new TabsSwitcherView.TabItem();
        serieTab.label = getString(R.string.TVSerie);
        serieTab.selectedByDefault = searchType == ItemKind.TV_SERIES;

        TabsSwitcherView.TabItem[] tabs = new TabsSwitcherView.TabItem[]
        {discTab,
            movieTab, serieTab};
        // Tab index 0, 1 and 2 selects disc, movie and series mode; the keyboard is hidden first
        // so the filter rows for the new mode are visible.
        tabsSwitcher.setTabs(getActivity(), tabs, new TabsSwitcherView.TabSelectListener() {
            @Override
            public void onTabChanged(TabsSwitcherView tabsSwitcherView, int index, boolean visible, int tag) {
                ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEditText.getEditText());
                switch (index) {
                    case 0:
                        showDiscSearch();
                        break;
                    case 1:
                        showMovieSearch();
                        break;
                    case 2:
                        showSerieSearch();
                        break;
                }
                // The ordinal is saved after the switch so it records the new mode; an index
                // outside 0 to 2 leaves searchType, and so the stored value, unchanged.
                AppSettings.getInstance().getAppPreferences().edit().putInt("search_tiem_type", searchType.ordinal()).apply();
            }
        });
    }

    /**
     * Disc mode is the only mode that shows the country and disc type rows. The country label
     * falls back to Any when the saved name maps to UNDEFINED, and an empty saved disc type is
     * shown as Any.
     */
    private void showDiscSearch() {
        searchType = ItemKind.DISC;
        searchEditText.setHint2(getString(R.string.title_or_barcode));
        chooseCountry.setVisibility(View.VISIBLE);
        countryDivider.setVisibility(View.VISIBLE);
        chooseDiscType.setVisibility(View.VISIBLE);
        discTypeDivider.setVisibility(View.VISIBLE);
        chooseMovieType.setVisibility(View.GONE);
        movieTypeDivider.setVisibility(View.GONE);
        chooseSerieType.setVisibility(View.GONE);
        serieTypeDivider.setVisibility(View.GONE);

        Country savedCountry = Country.fromName(getCountryForType(searchType));
        Country c = savedCountry != Country.UNDEFINED ? savedCountry : Country.ANY;
        countryValue.setText(getString(c.nameResId));
        discTypeValue.setText("".equals(getSavedDiscType())
                ? getString(R.string.any) : getSavedDiscType());
    }

    /**
     * Movie mode shows only the movie type row. countryValue is still filled from the movie
     * country though its row is hidden. The label, its tag and the custom field are all reset from
     * the saved movie type so they agree after a mode switch.
     */
    private void showMovieSearch() {
        searchType = ItemKind.MOVIE;
        searchEditText.setHint2(getString(R.string.movie_title_name));
        chooseCountry.setVisibility(View.GONE);
        countryDivider.setVisibility(View.GONE);
        chooseDiscType.setVisibility(View.GONE);
        discTypeDivider.setVisibility(View.GONE);
        chooseMovieType.setVisibility(View.VISIBLE);
        movieTypeDivider.setVisibility(View.VISIBLE);
        chooseSerieType.setVisibility(View.GONE);
        serieTypeDivider.setVisibility(View.GONE);

        Country savedCountry = Country.fromName(getCountryForType(searchType));
        Country c = savedCountry != Country.UNDEFINED ? savedCountry : Country.ANY;
        countryValue.setText(getString(c.nameResId));
        movieTypeValue.setText("".equals(getSavedMovieType())
                ? getString(R.string.none) : getSavedMovieType());
        // The tag, not the text, is what bindCommonFields copies into each row's movieType, so an
        // empty tag means no type rather than the word None.
        movieTypeValue.setTag(getSavedMovieType());
        customMovieTypeEdit.setText2(getSavedMovieType());
    }

    /**
     * Series mode mirrors movie mode, using the series type row and the series type preference.
     */
    private void showSerieSearch() {
        searchType = ItemKind.TV_SERIES;
        searchEditText.setHint2(getString(R.string.tv_serie_name));
        chooseCountry.setVisibility(View.GONE);
        countryDivider.setVisibility(View.GONE);
        chooseDiscType.setVisibility(View.GONE);
        discTypeDivider.setVisibility(View.GONE);
        chooseMovieType.setVisibility(View.GONE);
        movieTypeDivider.setVisibility(View.GONE);
        chooseSerieType.setVisibility(View.VISIBLE);
        serieTypeDivider.setVisibility(View.VISIBLE);

        Country savedCountry = Country.fromName(getCountryForType(searchType));
        Country c = savedCountry != Country.UNDEFINED ? savedCountry : Country.ANY;
        countryValue.setText(getString(c.nameResId));
        serieTypeValue.setText("".equals(getSavedSerieType())
                ? getString(R.string.none) : getSavedSerieType());
        serieTypeValue.setTag(getSavedSerieType());
        customSerieTypeEdit.setText2(getSavedSerieType());
    }

    /**
     * Asks whether the user can find the movie on IMDb. Yes starts GetMovieImdbActivity with
     * request code 1010, whose result onActivityResult turns into reportMissingMovie; No opens the
     * missing movie report screen instead.
     */
    private void showMovieReportDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_can_you_locate_movie_in_imdb)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), GetMovieImdbActivity.class);
                        intent.setAction("GET_MOVIE_IMDB_ID");
                        startActivityForResult(intent, 1010);
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainBaseActivity) getActivity())
                                .showScreen(Screens.ScreenType.REPORT_MISSING_MOVIE, null);
                        dialog.cancel();
                    }
                }).create()
                .show();
    }

    /**
     * Series version of showMovieReportDialog, using request code 1011, the series action and the
     * missing series report screen.
     */
    private void showSerieReportDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(R.string.dialog_can_you_locate_tv_series_in_imdb)
                .setCancelable(true)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(getActivity(), GetMovieImdbActivity.class);
                        intent.setAction("GET_TV_SERIES_IMDB_ID");
                        startActivityForResult(intent, 1011);
                        dialog.cancel();
                    }
                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ((MainBaseActivity) getActivity())
                                .showScreen(Screens.ScreenType.REPORT_MISSING_TV_SERIES, null);
                        dialog.cancel();
                    }
                }).create()
                .show();
    }

    /**
     * Lets the user say which kind of title is missing. Each option starts its own flow and then
     * dismisses this dialog, and the hint link opens the help page in the in-app URL screen.
     */
    private void showReportMissingDialog() {
        View dialogView = View.inflate(getActivity(), R.layout.dialog_report_missing_title, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.report_missing_title);
        builder.setView(dialogView);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        // The dialog is created before the option listeners are set, so each listener can dismiss
        // it through the final reference.
        final AlertDialog dialog = builder.create();

        dialogView.findViewById(R.id.report_missing_disc).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBaseActivity)getActivity()).navigateTo(Screens.ScreenType.REPORT_MISSING_DISC_TITLE);
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.report_missing_movie).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showMovieReportDialog();
                dialog.dismiss();
            }
        });
        dialogView.findViewById(R.id.report_missing_tv_series)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showSerieReportDialog();
                        dialog.dismiss();
                    }
                });

        dialogView.findViewById(R.id.hint_link).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle args = new Bundle();
                // The help URL format is filled with the app's locale string resource, and back
                // navigation inside the web view is turned off for that screen.
                args.putString("URL_TO_SHOW", String
                        .format(MyMoviesApp.discTitleHelpUrlFormat, getString(R.string.locale)));
                args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false);
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.SHOW_URL, args);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Leaves the result list and returns to the filters. The adapter's thumbnails are released
     * before it is dropped. The search button returns only when the field still holds text,
     * matching the text watcher's rule.
     */
    private void hideSearchResults() {
        if (resultsAdapter != null) {
            resultsAdapter.recycleItems();
            resultsAdapter = null;
            resultsList.setAdapter(null);
        }
        resultsList.setVisibility(View.GONE);
        searchFilters.setVisibility(View.VISIBLE);
        tabsSwitcher.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(searchEditText.getEditText().getText())) {
            searchButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Switches to the result list: rows open details on tap, and every row still drawn as pressed
     * is reset whenever the scroll state changes. Filters, tabs, search button and keyboard are
     * hidden so the list has the space.
     */
    private void showResultsList() {
        resultsList.setVisibility(View.VISIBLE);
        resultsList.setOnItemClickListener(this);
        resultsList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (resultsAdapter != null) {
                    resultsAdapter.refreshPressedItems();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        searchFilters.setVisibility(View.GONE);
        tabsSwitcher.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEditText.getEditText());
    }

    /**
     * Builds and sends the search request for the current mode. The answer comes back through
     * onTitles or onResult, which may call this method again for a disc search without country.
     * The wait dialog shown here is hidden by whichever callback handles the answer.
     */
    private void performSearch() {
        ItemKind type = searchType;
        searchQuery = String.valueOf(searchEditText.getEditText().getText());
        // The country is read for every mode, but only the disc branch sends it.
        String country = getCountryForType(searchType);
        String discType = getSavedDiscType();

        ((MainBaseActivity) getActivity()).showWaitDialog();
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("strict", "false");
        params.put("includeadult", "false");
        ResponseCommand cmd;
        // The default branch handles disc searches. Each branch sets countryRetry: true means an
        // empty answer ends the search, false lets onResult retry once without the country.
        switch (type) {
            default: {
                // The country is sent only when one is saved and this is not the retry pass.
                // Example: country saved and countryIgnored false, so country is sent and
                // countryRetry becomes false; on the retry countryIgnored is true, the filter is
                // left out and countryRetry becomes true.
                if (!TextUtils.isEmpty(country) && !countryIgnored) {
                    params.put("country", country);
                    countryRetry = false;
                } else {
                    countryRetry = true;
                }

                // A query that passes the barcode checksum is searched as a barcode and anything
                // else as a title, so a digit-only title with a valid checksum goes the barcode
                // route.
                if (isBarcode(searchQuery)) {
                    cmd = ResponseCommand.CommandSearchDiscTitleByBarcode;
                    params.put("barcode", searchQuery);
                } else {
                    cmd = ResponseCommand.CommandSearchDiscTitleByTitle;
                    params.put("title", searchQuery);
                }
                params.put("results", "50");
                params.put("includeenglish", "false");
                // An empty disc type here stands for any type, as chosen by the Any entry of the
                // popup.
                params.put("type", discType);
                break;
            }
            // Movie and series searches never retry, so an empty answer leads straight to the
            // no-results message.
            case MOVIE: {
                countryRetry = true;
                cmd = ResponseCommand.CommandSearchMovies;
                params.put("results", "50");
                params.put("includeenglish", "false");
                params.put("title", searchQuery);
                break;
            }
            case TV_SERIES: {
                countryRetry = true;
                cmd = ResponseCommand.CommandSearchSeries;
                // Series requests use different parameter names and a limit of 25 results instead
                // of 50.
                params.put("maxresults", "25");
                params.put("useenglish", "false");
                params.put("title", searchQuery);
                break;
            }
        }

        // This fragment serves as both the result listener and the title listener of the request.
        ResponseHandler rh = new ResponseHandler(this, this);
        rh.executeAndNotify(cmd, params);
    }

    /**
     * Request codes 1010 and 1011 are the ones sent by the two IMDb dialogs. A missing result
     * intent or an empty id sends no report.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            if (requestCode == 1010) {
                String imdbId = data.getStringExtra("MOVIE_IMDB_ID");
                if (!TextUtils.isEmpty(imdbId)) {
                    reportMissingMovie(imdbId);
                }
            } else if (requestCode == 1011) {
                String imdbId = data.getStringExtra("TV_SERIES_IMDB_ID");
                if (!TextUtils.isEmpty(imdbId)) {
                    reportMissingSerie(imdbId);
                }
            }
        }
    }

    /**
     * Shared handler for the report, create and filter rows. Each filter row hides the keyboard
     * and clears focus from the search field before opening its popup.
     */
    @Override
    public void onClick(View v) {
        final EditText searchEdit = searchEditText.getEditText();
        if (v == reportButton) {
            showReportMissingDialog();
        } else if (v == createTitleButton) {
            ((MainBaseActivity)getActivity()).navigateTo(Screens.ScreenType.CREATE_TITLE);
        } else if (v == chooseCountry) {
            ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEdit);
            // The drop-down opens on the saved disc country; a choice is written to the disc
            // country preference and UNDEFINED is shown as Any.
            Country savedCountry = Country.fromName(getCountryForType(searchType));
            DialogHelper.showCountryDropDown(getActivity(), savedCountry, true,
                    new DialogHelper.CountryListener() {
                        @Override
                        public void onCountrySelected(Country country) {
                            AppSettings.getInstance().getAppPreferences().edit()
                                    .putString("add_title_disc_title_country_inner_name", country.name)
                                    .apply();
                            if (countryValue != null) {
                                Country c = country != Country.UNDEFINED ? country : Country.ANY;
                                countryValue.setText(getString(c.nameResId));
                            }
                        }
                    });
            searchEdit.clearFocus();
        } else if (v == chooseDiscType) {
            ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEdit);
            discTypePopup.showAtLocation(Gravity.CENTER, 0, 0);
            searchEdit.clearFocus();
        } else if (v == chooseMovieType) {
            ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEdit);
            // The custom field is refilled from the saved value each time, so text typed but not
            // committed last time is discarded.
            customMovieTypeEdit.setText2(getSavedMovieType());
            moviePopup.showAtLocation(Gravity.CENTER, 0, 0);
            searchEdit.clearFocus();
        } else if (v == chooseSerieType) {
            ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEdit);
            customSerieTypeEdit.setText2(getSavedSerieType());
            seriePopup.showAtLocation(Gravity.CENTER, 0, 0);
            searchEdit.clearFocus();
        }
    }

    /**
     * Registers for database sync and queue events before any view exists, and after recreation
     * restores the last query and result rows.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setHasOptionsMenu(true);
        MovieDatabase.getInstance().addListener(this);
        AddToQueueManager.getInstance().addListener(this);
        if (icicle != null) {
            searchQuery = icicle.getString("mSearchQuery");
            // The stored rows wait in savedItems until onResume can show them, since the result
            // list is not built yet.
            if (icicle.containsKey("mItemsData")) {
                savedItems =
                        (ArrayList<Map<String, String>>) icicle.getSerializable("mItemsData");
            }
        }
    }

    /**
     * Builds the search bar in code: a field taking the spare width and a Search button shown only
     * while the field has text. Searching from the keyboard or the button both reset
     * countryIgnored before performSearch, so each new search starts with the country filter.
     */
    private View createSearchBar() {
        RelativeLayout root = new RelativeLayout(getActivity());
        LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rootParams.weight = 1;
        rootParams.gravity = Gravity.FILL;
        root.setLayoutParams(rootParams);

        LinearLayout linearLayout = new LinearLayout(getActivity());
        RelativeLayout.LayoutParams linearLayoutParams = new RelativeLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setGravity(Gravity.CENTER_VERTICAL);
        linearLayout.setLayoutParams(linearLayoutParams);
        root.addView(linearLayout);

        searchEditText = new MyMoviesEditText(getActivity());
        LinearLayout.LayoutParams myMoviesEditTextParams = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT);
        myMoviesEditTextParams.weight = 1;
        myMoviesEditTextParams.setMargins(0, 0, (int) (getActivity().getResources()
                .getDimension(R.dimen.lists_divider_vertical_padding)), 0);
        searchEditText.setLayoutParams(myMoviesEditTextParams);
        searchEditText.setShapeColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
        // Tapping the field focuses it, shows the keyboard and goes back from the results to the
        // filters.
        searchEditText.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainBaseActivity) getActivity()).focusAndShowKeyboard(searchEditText.getEditText());
                hideSearchResults();
            }
        });
        searchEditText.getEditText().setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchEditText.getEditText().setOnEditorActionListener(new OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty field does not search; it only makes sure the button is hidden.
                    if (TextUtils.isEmpty(searchEditText.getEditText().getText())) {
                        searchButton.setVisibility(View.GONE);
                    } else {
                        countryIgnored = false;
                        performSearch();
                    }
                    return true;
                }
                return false;
            }
        });
        searchEditText.getEditText().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearchResults();
            }
        });
        // Restores the previous query text; the watcher is attached later, so the button stays
        // hidden until the text changes.
        if (!TextUtils.isEmpty(searchQuery)) {
            searchEditText.getEditText().setText(searchQuery);
        }
        linearLayout.addView(searchEditText);

        searchButton =
                new Button(getActivity(), null, R.style.AddTitleButton);
        LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        buttonParams.setMargins(0, 0, (int) (getActivity().getResources()
                .getDimension(R.dimen.lists_divider_vertical_padding)), 0);
        searchButton.setLayoutParams(buttonParams);
        searchButton.setGravity(Gravity.CENTER);
        searchButton.setVisibility(View.GONE);
        searchButton.setText(R.string.menu_Search);
        searchButton.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(searchEditText.getEditText().getText())) {
                    searchButton.setVisibility(View.GONE);
                } else {
                    countryIgnored = false;
                    performSearch();
                }
            }
        });
        linearLayout.addView(searchButton);

        // Keeps the Search button visible exactly while the field is non-empty.
        searchEditText.setTextWatcher(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                searchButton.setVisibility(s.length() == 0 ? View.GONE : View.VISIBLE);
            }
        });
        return root;
    }

    /**
     * All views are bound here, so everything that touches them, including the menu setup, must
     * run after onCreateView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.add_title, container, false);
        bindViews(rootView);
        return rootView;
    }

    /**
     * Order matters: the search bar must exist before the tabs, whose callback uses
     * searchEditText, and the movie and series popups must exist before any show method, which
     * writes to their custom fields.
     */
    private void bindViews(View rootView) {
        resultsList = (ListView) rootView.findViewById(android.R.id.list);
        searchFilters = (ScrollView) rootView.findViewById(R.id.search_filters);
        tabsSwitcher =
                (TabsSwitcherView) rootView.findViewById(R.id.tabs_switcher);
        chooseCountry = (LinearLayout) rootView.findViewById(R.id.choose_country);
        chooseDiscType = (LinearLayout) rootView.findViewById(R.id.choose_disc_type);
        chooseMovieType = (LinearLayout) rootView.findViewById(R.id.choose_movie_type);
        chooseSerieType = (LinearLayout) rootView.findViewById(R.id.choose_serie_type);
        countryValue = (TextView) rootView.findViewById(R.id.choose_country_value);
        discTypeValue = (TextView) rootView.findViewById(R.id.choose_disc_type_value);
        movieTypeValue = (TextView) rootView.findViewById(R.id.choose_movie_type_value);
        serieTypeValue = (TextView) rootView.findViewById(R.id.choose_serie_type_value);
        discTypeDivider = (View) rootView.findViewById(R.id.choose_disc_type_divider);
        movieTypeDivider = (View) rootView.findViewById(R.id.choose_movies_type_divider);
        serieTypeDivider = (View) rootView.findViewById(R.id.choose_serie_type_divider);
        countryDivider = (View) rootView.findViewById(R.id.choose_country_divider);
        reportButton = (Button) rootView.findViewById(R.id.add_ButtonReport);
        createTitleButton = (Button) rootView.findViewById(R.id.create_title_button);

        chooseCountry.setOnClickListener(this);
        chooseDiscType.setOnClickListener(this);
        chooseMovieType.setOnClickListener(this);
        chooseSerieType.setOnClickListener(this);
        reportButton.setOnClickListener(this);
        createTitleButton.setOnClickListener(this);

        searchActionView = createSearchBar();
        setupInfoHint(rootView);

        initDiscTypes();
        initMovieTypes();
        initSerieTypes();
        initSearchTabs();
    }

    /**
     * Unregisters from both singletons so they stop calling into this fragment once it is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        AddToQueueManager.getInstance().removeListener(this);
        MovieDatabase.getInstance().removeListener(this);
        if (searchEditText != null) {
            searchEditText.clearListeners();
        }
    }

    /**
     * True when the text passes BarcodeChecksum's barcode check.
     */
    private boolean isBarcode(String s) {
        return BarcodeChecksum.isValidBarcode(s);
    }

    /**
     * Opens the details screen for a row. The id comes from the title view's tag set by the row
     * binders: the IMDb id for movies, the series Id, or the disc id. Data is loaded from the
     * local database when the id is known there, else from the server.
     */
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
        SearchResultsAdapter.ViewHolder viewHolder = (SearchResultsAdapter.ViewHolder) arg1.getTag();
        String itemId = viewHolder.titleView.getTag().toString();
        DataSource source =
                MovieDatabase.getInstance().isKnown(itemId) ? DataSource.DB : DataSource.SERVER;
        Bundle args = new Bundle();
        args.putString("item_id", itemId);
        args.putInt("ITEM_DATA_LOCATION", source.ordinal());
        args.putInt("COLLECTION_ITEM_TYPE", searchType.ordinal());
        // Movies and series take language and country from the app preferences, with United States
        // as the default country; discs take the country held by the row and, when present, the
        // box-set children at the row's position.
        if (searchType == ItemKind.TV_SERIES) {
            args.putString("ITEM_LANGUAGE_CODE", AppSettings.getInstance().getAppPreferences().getString("language", ""));
            args.putString("ITEM_COUNTRY_INNER_NAME",
                    AppSettings.getInstance().getAppPreferences().getString("country", "United States"));
        } else if (searchType == ItemKind.MOVIE) {
            args.putString("ITEM_LANGUAGE_CODE", AppSettings.getInstance().getAppPreferences().getString("language", ""));
            args.putString("ITEM_COUNTRY_INNER_NAME",
                    AppSettings.getInstance().getAppPreferences().getString("country", "United States"));
        } else if (searchType == ItemKind.DISC) {
            args.putString("ITEM_COUNTRY_INNER_NAME",
                    viewHolder.country);
            if (boxSetChildren != null && boxSetChildren.size() > viewHolder.position
                    && boxSetChildren.get(viewHolder.position) != null) {
                args.putSerializable("BOX_SET_CHILDREN", boxSetChildren
                        .get(viewHolder.position));
            }
        } else {
            args.putString("ITEM_COUNTRY_INNER_NAME",
                    viewHolder.country);
        }
        ((MainBaseActivity) getActivity())
                .showScreen(Screens.ScreenType.COLLECTION_ITEM_DETAILS, args);
    }

    /**
     * Hides the keyboard when the fragment pauses; searchEditText is null if the view was never
     * built.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (searchEditText != null) {
            ((MainBaseActivity) getActivity()).hideKeyboardFor(searchEditText.getEditText());
        }
    }

    /**
     * Rebuilds the menu as one always-shown item whose action view is the search bar, then
     * reapplies the active mode so the filter rows match searchType. The keyboard opens only while
     * this fragment's screen is the current one.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null) {
            return;
        }

        menu.clear();
        MenuItem item = menu
                .add(Menu.NONE, R.id.action_bar_view_for_add_title_fragment, Menu.NONE,
                        getActivity().getString(R.string.menu_Search));
        item.setActionView(searchActionView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        item.expandActionView();

        // DISC and any other kind fall into the default branch.
        switch (searchType) {
            default: {
                showDiscSearch();
                break;
            }
            case MOVIE: {
                showMovieSearch();
                break;
            }
            case TV_SERIES: {
                showSerieSearch();
                break;
            }
        }

        if (MainBaseActivity.getCurrentScreen() == getSettingType()) {
            searchEditText.getEditText().requestFocus();
            InputMethodManager imm =
                    (InputMethodManager) getActivity()
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Pending personal data is applied on every resume; restored rows are shown once and then
     * dropped so a later resume does not redraw them.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshPersonalData();
        if (savedItems != null) {
            showSearchResultItems(savedItems);
            savedItems = null;
        }
    }

    /**
     * The rows on screen are saved as a serializable list under mItemsData; nothing is saved when
     * no results are showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mSearchQuery", searchQuery);
        if (resultsAdapter != null && resultsAdapter.startLoader() != null) {
            outState.putSerializable("mItemsData", resultsAdapter.startLoader());
        }
    }

    /**
     * Lists disc types in the popup. Rows are disabled for list selection; each row handles its
     * own click by reading the type from its tag, so a recycled row works with the value it was
     * last bound to.
     */
    private class DiscTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return discTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return discTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            TextView item;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(
                        R.layout.drop_down_menu_trailers_list_countries_item, parent, false);
                item = (TextView) row;
                // The listener is set once per inflated row; it saves the type, updates the label
                // and closes the popup.
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String type = (String) v.getTag();
                        saveDiscType(type);
                        discTypeValue.setText("".equals(type) ? getString(R.string.any) : type);
                        discTypePopup.dismiss();
                    }
                });
            } else {
                row = convertView;
                item = (TextView) row;
            }
            // Position 0 stands for Any and is stored as an empty string; other rows store their
            // group name. The row matching the saved type is drawn in the selected color.
            String type = position == 0 ? "" : discTypes.get(position);
            item.setText(position == 0 ? getString(R.string.any) : type);
            item.setTag(type);
            if (type.equals(getSavedDiscType())) {
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            } else {
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }
            return row;
        }

        /**
         * Disabled so the list does no selection of its own; taps still reach each row's click
         * listener.
         */
        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Same pattern as DiscTypeAdapter for movie types, without a special first entry.
     */
    private class MovieTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return movieTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return movieTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            TextView item;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(
                        R.layout.drop_down_menu_trailers_list_countries_item, parent, false);
                item = (TextView) row;
                // Picking a listed type also fills the custom field and the label's tag, so the
                // popup and bindCommonFields see the same value.
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String type = (String) v.getTag();
                        saveMovieType(type);
                        movieTypeValue.setText("".equals(type) ? getString(R.string.none) : type);
                        movieTypeValue.setTag(type);
                        customMovieTypeEdit.setText2(type);
                        moviePopup.dismiss();
                    }
                });
            } else {
                row = convertView;
                item = (TextView) row;
            }
            String type = movieTypes.get(position);
            item.setText(type);
            item.setTag(type);
            if (type.equals(getSavedMovieType())) {
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            } else {
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }
            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Series counterpart of MovieTypeAdapter, backed by serieTypes and the series type preference.
     */
    private class SerieTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return serieTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return serieTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row;
            TextView item;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getActivity()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(
                        R.layout.drop_down_menu_trailers_list_countries_item, parent, false);
                item = (TextView) row;
                // Picking a listed type saves it and syncs the label, its tag and the custom field
                // before closing the popup.
                item.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String type = (String) v.getTag();
                        saveSerieType(type);
                        serieTypeValue.setText("".equals(type) ? getString(R.string.none) : type);
                        serieTypeValue.setTag(type);
                        customSerieTypeEdit.setText2(type);
                        seriePopup.dismiss();
                    }
                });
            } else {
                row = convertView;
                item = (TextView) row;
            }
            String type = serieTypes.get(position);
            item.setText(type);
            item.setTag(type);
            if (type.equals(getSavedSerieType())) {
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
            } else {
                item.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
            }
            return row;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }
    }

    /**
     * Reports a missing movie by IMDb id on a background thread. The background step returns null
     * on success or an error text; the UI step shows a submitted or a not-submitted dialog, and
     * does nothing once the fragment has lost its activity.
     */
    private void reportMissingMovie(final String imdbId) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).hideProgressDialog();
                if (TextUtils.isEmpty(result)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.report_submitted_title)
                            .setMessage(getString(R.string.report_submitted_prompt))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create()
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.report_not_submitted_title)
                            .setMessage(result)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create()
                            .show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("imdbid", imdbId);
                args.put("client", MyMoviesApp.productVersion);
                args.put("client_version", MyMoviesApp.versionName);
                StringBuffer errorMessage = new StringBuffer();
                HashMap<String, String> resp = parser.requestMap(
                        Command.CommandReportMissingMovie, args, errorMessage);
                // Any error text, a null response or a status other than ok counts as failure;
                // with no error text the generic message is returned so the dialog always has
                // something to show.
                if (errorMessage.length() != 0 || resp == null || !resp.get("status").equals("ok")) {
                    return TextUtils.isEmpty(errorMessage.toString()) ? "Error sending request"
                            : errorMessage.toString();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Same as reportMissingMovie, sending the missing series command.
     */
    private void reportMissingSerie(final String imdbId) {
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);

                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).hideProgressDialog();
                if (TextUtils.isEmpty(result)) {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.report_submitted_title)
                            .setMessage(getString(R.string.report_submitted_prompt))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create()
                            .show();
                } else {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.report_not_submitted_title)
                            .setMessage(result)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create()
                            .show();
                }
            }

            @Override
            protected String doInBackground(Void... params) {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("imdbid", imdbId);
                args.put("client", MyMoviesApp.productVersion);
                args.put("client_version", MyMoviesApp.versionName);
                StringBuffer errorMessage = new StringBuffer();
                HashMap<String, String> resp = parser.requestMap(
                        Command.CommandReportMissingTVSeries, args, errorMessage);
                // Same failure rule as the movie report: error text, null response or a status
                // other than ok.
                if (errorMessage.length() != 0 || resp == null || !resp.get("status").equals("ok")) {
                    return TextUtils.isEmpty(errorMessage.toString()) ? "Error sending request"
                            : errorMessage.toString();
                }
                return null;
            }
        };
        task.execute();
    }

    /**
     * Written with apply, so the getters see the new value at once while the disk write happens in
     * the background.
     */
    private void saveDiscType(String type) {
        AppSettings.getInstance().getAppPreferences().edit().putString("add_title_disc_title_type", type).apply();
    }

    private void saveMovieType(String movieType) {
        AppSettings.getInstance().getAppPreferences().edit().putString("add_title_movie_type", movieType).apply();
    }

    private void saveSerieType(String serieType) {
        AppSettings.getInstance().getAppPreferences().edit().putString("ADD_TITLE_SERIE_TYPE", serieType).apply();
    }

    /**
     * Back first leaves the result list; only when the filters already show does the press go on
     * to the activity.
     */
    @Override
    public boolean handleBackPressed() {
        if (resultsList.getVisibility() == View.VISIBLE) {
            hideSearchResults();
            return true;
        }
        return false;
    }

    /**
     * Creates a fresh adapter for the current mode, wires the add buttons, shows the list and
     * hides the wait dialog.
     */
    private void showSearchResultItems(ArrayList<Map<String, String>> items) {
        items.size();
        resultsAdapter = new SearchResultsAdapter(getActivity(), searchType);
        resultsAdapter.addClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view is the row's add button; the row view that holds the ViewHolder
                // tag sits three parents above it, so this depends on the nesting in the
                // search_row layout.
                ViewParent addButtonLayout = v.getParent().getParent();
                ViewParent listRow = addButtonLayout.getParent();
                SearchResultsAdapter.ViewHolder viewHolder =
                        (SearchResultsAdapter.ViewHolder) ((View) listRow).getTag();
                // Rows already in the collection or already queued ignore the tap.
                if (viewHolder.inCollection || viewHolder.queued) {
                    // do nothing
                } else {
                    // When the row has box-set children they travel with the item; otherwise
                    // children is null. Both paths queue a single QueueItem built from the
                    // holder's fields.
                    if (boxSetChildren != null && boxSetChildren.size() > viewHolder.position
                            && boxSetChildren.get(viewHolder.position) != null) {
                        ArrayList<QueueItem> items =
                                new ArrayList<QueueItem>();
                        QueueItem item = new QueueItem();
                        item.id = viewHolder.itemId;
                        item.imdbId = viewHolder.imdbId;
                        item.type = searchType;
                        item.country = viewHolder.country;
                        item.languageCode = viewHolder.languageCode;
                        item.movieType = viewHolder.movieType;
                        item.children = boxSetChildren.get(viewHolder.position);
                        item.originalTitle = viewHolder.originalTitle;
                        item.title = viewHolder.title;
                        item.isBoxSet = viewHolder.isBoxSet;
                        item.year = viewHolder.year;
                        item.localizedCountry = viewHolder.localizedCountry;
                        item.discType = viewHolder.discType;
                        item.thumbImageUrl = viewHolder.thumbUrl;
                        item.bigThumbImageUrl = viewHolder.bigThumbUrl;
                        items.add(item);

                        AddToQueueManager.getInstance().queueItems(getActivity(), items);
                    } else {
                        ArrayList<QueueItem> items =
                                new ArrayList<QueueItem>();
                        QueueItem item = new QueueItem();
                        item.id = viewHolder.itemId;
                        item.imdbId = viewHolder.imdbId;
                        item.type = searchType;
                        item.country = viewHolder.country;
                        item.languageCode = viewHolder.languageCode;
                        item.movieType = viewHolder.movieType;
                        item.children = null;
                        item.originalTitle = viewHolder.originalTitle;
                        item.title = viewHolder.title;
                        item.isBoxSet = viewHolder.isBoxSet;
                        item.year = viewHolder.year;
                        item.localizedCountry = viewHolder.localizedCountry;
                        item.discType = viewHolder.discType;
                        item.thumbImageUrl = viewHolder.thumbUrl;
                        item.bigThumbImageUrl = viewHolder.bigThumbUrl;
                        items.add(item);

                        AddToQueueManager.getInstance().queueItems(getActivity(), items);
                    }
                }
            }
        });
        resultsAdapter.setItems(items);
        resultsList.setAdapter(resultsAdapter);

        showResultsList();
        ((MainBaseActivity) getActivity()).hideProgressDialog();
    }

    /**
     * Shows the info hint until the user dismisses it once; the stored flag keeps it hidden on
     * later visits.
     */
    private void setupInfoHint(View rootView) {
        if (AppSettings.getInstance().getAppPreferences()
                .getBoolean(
                        "NEED_TO_SHOW_UNDERSTAND_DISC_MOVIE_TV_SERIES_HINT", true)) {
            rootView.findViewById(R.id.info_hint).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.info_hint).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("URL_TO_SHOW", String
                            .format(MyMoviesApp.discTitleHelpUrlFormat, getString(R.string.locale)));
                    args.putBoolean("ALLOW_WEBVIEW_BACK_NAVIGATION", false);
                    ((MainBaseActivity) getActivity())
                            .showScreen(Screens.ScreenType.SHOW_URL, args);
                }
            });
            rootView.findViewById(R.id.info_hint_button).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppSettings.getInstance().getAppPreferences()
                            .edit()
                            .putBoolean(
                                    "NEED_TO_SHOW_UNDERSTAND_DISC_MOVIE_TV_SERIES_HINT",
                                    false).apply();
                    rootView.findViewById(R.id.info_hint).setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Sync callbacks may come from another thread, so the work is posted to the UI thread; the
     * list is redrawn so in-collection and queued icons update, and the wait dialog is hidden.
     */
    @Override
    public void onSyncFailed(String error) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultsAdapter != null) {
                    resultsAdapter.notifyDataSetChanged();
                }
                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                }
            }
        });
    }

    /**
     * A finished sync redraws the list so rows now owned show the disabled add icon, and hides the
     * wait dialog.
     */
    @Override
    public void onSyncFinished() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultsAdapter != null) {
                    resultsAdapter.notifyDataSetChanged();
                }
                if (getActivity() != null) {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                }
            }
        });
    }

    /**
     * Error path of a search: hide the wait dialog and show the error text.
     */
    @Override
    public void onResult(String error) {
        if (getActivity() == null) {
            return;
        }

        ((MainBaseActivity) getActivity()).hideProgressDialog();
        new ErrorDialog(getActivity(), error);
    }

    /**
     * Queue events redraw the list so each row's progress spinner or add icon matches the queue.
     */
    @Override
    public void onItemsQueued(ArrayList<QueueItem> items) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultsAdapter != null) {
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Title answers may carry box-set children per item. They are copied into a new list before
     * onResult, so removals in filterByParentalRating do not touch the caller's list.
     */
    @Override
    public void onTitles(ArrayList<HashMap<String, String>> items,
            ArrayList<ArrayList<HashMap<String, String>>> children, ResponseCommand cmd) {
        if (getActivity() == null) {
            return;
        }

        boxSetChildren = children != null
                ? new ArrayList<ArrayList<HashMap<String, String>>>(children) : null;
        onResult(items, cmd);
    }

    /**
     * A change in the queue size redraws the list for the same reason as onItemsQueued.
     */
    @Override
    public void onItemCount(int queuedSize) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultsAdapter != null) {
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Pressed look: show the pressed shadow and top shift and hide the normal shadow;
     * resetPressedState does the reverse.
     */
    private void setPressedState(SearchResultsAdapter.ViewHolder holder) {
        holder.pressedShadow.setVisibility(View.VISIBLE);
        holder.pressedTopShift.setVisibility(View.VISIBLE);
        holder.shadow.setVisibility(View.GONE);
    }

    private void resetPressedState(SearchResultsAdapter.ViewHolder holder) {
        holder.pressedShadow.setVisibility(View.GONE);
        holder.pressedTopShift.setVisibility(View.GONE);
        holder.shadow.setVisibility(View.VISIBLE);
    }

    /**
     * Decides what an answer means. Rows become case-insensitive maps, so later lookups such as
     * parentalRating or isboxsetparent match whatever case the server used, and then rows above
     * the allowed rating are removed.
     */
    @Override
    public void onResult(ArrayList<HashMap<String, String>> items, ResponseCommand cmd) {
        if (getActivity() == null) {
            return;
        }

        ArrayList<Map<String, String>> itemsList = new ArrayList<Map<String, String>>();
        for (HashMap<String, String> map : items) {
            Map<String, String> linkedHashMap = new TreeMap<String, String>(
                    String.CASE_INSENSITIVE_ORDER);
            linkedHashMap.putAll(map);
            itemsList.add(linkedHashMap);
        }
        filterByParentalRating(itemsList);
        ((MainBaseActivity) getActivity()).hideProgressDialog();

        // Empty after a search that may not retry, or a series search: show no-movies-found when
        // the country filter had been dropped, else no-results, and go back to the filters once
        // confirmed.
        if (itemsList.isEmpty() && (countryRetry || cmd == ResponseCommand.CommandSearchSeries)) {
            new AlertDialog.Builder(getActivity())
                    .setMessage(
                            countryIgnored ? R.string.no_movies_found : R.string.no_results)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    hideSearchResults();
                                }
                            }).create()
                    .show();
            return;
        } else if (itemsList.isEmpty() && !countryRetry) {
            countryIgnored = true;
            performSearch();
            return;
        } else if (!itemsList.isEmpty() && countryIgnored) {
            new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.search_again_title)
                    .setMessage(R.string.search_again_prompt)
                    .setCancelable(false)
                    .setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                    showSearchResultItems(itemsList);
                                }
                            }).setNegativeButton(getString(R.string.no),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            }).create()
                    .show();
            return;
        } else if (!itemsList.isEmpty()) {
            showSearchResultItems(itemsList);
        }
    }

    /**
     * Filters items for selected interval of parental rating
     * @param items Array of items
     */
    private void filterByParentalRating(ArrayList<Map<String, String>> items) {
        boolean allowUnrated = AppSettings.getInstance().getAppPreferences()
                .getBoolean("key_parental_controls_allow_unrated", true);
        boolean hasParentalAccess = ((MyMoviesApp) getActivity().getApplicationContext())
                .isContentAllowed();
        boolean isTvSeries = searchType == ItemKind.TV_SERIES;
        int parentalRating = AppSettings.getInstance().getAppPreferences().getInt(
                isTvSeries
                        ? "key_parental_controls_rating_for_series"
                        : "key_parental_controls_rating_for_titles",
                8);
        // Only users without parental access are filtered. A rating that is missing or not a
        // number counts as 0. Rows rated 0 or -1 are removed when unrated titles are not allowed,
        // and rows above the limit are always removed. With the default limit 8, rating 10 goes, 8
        // stays, and 0 stays only if unrated is allowed.
        if (!hasParentalAccess) {
            for (int i = 0; i < items.size(); ) {
                Map<String, String> item = items.get(i);
                int itemRating = 0;
                try {
                    itemRating = Integer.parseInt(item.get("parentalRating"));
                } catch (Exception e) {
                }
                if (((itemRating == 0 || itemRating == -1) && !allowUnrated)
                        || itemRating > parentalRating) {
                    // The index only moves on when a row stays, since a removal shifts the rest
                    // down; boxSetChildren loses the same index so positions stay aligned.
                    items.remove(i);
                    if (boxSetChildren != null && boxSetChildren.size() > i) {
                        boxSetChildren.remove(i);
                    }
                } else {
                    i++;
                }
            }
        }
    }

    /**
     * A starting sync shows the wait dialog; the activity is checked again on the UI thread since
     * the fragment may detach in between.
     */
    @Override
    public void onSyncStarted() {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }

                ((MainBaseActivity) getActivity()).showWaitDialog();
            }
        });
    }

    /**
     * Progress redraws the list and calls dismissProgress(true) on the activity.
     */
    @Override
    public void onProgress(int progress) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultsAdapter != null) {
                    resultsAdapter.notifyDataSetChanged();
                }
                ((MainBaseActivity) getActivity()).dismissProgress(true);
            }
        });
    }

    @Override
    public void onPosterProgress(int posterDownloadProgress, int total) {
    }

    /**
     * Sync progress only redraws the list so row icons follow the database state.
     */
    @Override
    public void onProgress(int syncProgress, int posterDownloadProgress, String msg) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultsAdapter != null) {
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onItemsFailed(ArrayList<QueueItem> items, String error) {
    }

    /**
     * Any queue status change redraws the list.
     */
    @Override
    public void onStatus(QueueStatus status, String title, String error) {
        if (getActivity() == null) {
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (resultsAdapter != null) {
                    resultsAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onIdle() {
    }

    @Override
    public void onHasItems(boolean isSyncing) {
    }

    /**
     * Binds search result rows for one mode, chosen at construction. It keeps every holder it
     * creates so the pressed look can be cleared on scroll, and loads thumbnails through
     * ThumbnailAdapter's getBitmap, released by recycleItems.
     */
    private class SearchResultsAdapter extends ThumbnailAdapter {
        private LayoutInflater inflater = null;
        private HashMap<String, String> languageNames = null;
        private ItemKind itemType = ItemKind.DISC;
        private ArrayList<Map<String, String>> itemsData = null;
        private OnClickListener clickListener = null;
        private ArrayList<ViewHolder> holders = new ArrayList<ViewHolder>();
        /**
         * Shows the pressed look while a finger is down or moving on a row and clears it on any
         * other action; returning false lets the list still handle the tap.
         */
        private OnTouchListener touchListener = new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (v.getTag() != null && v.getTag() instanceof ViewHolder) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    if (holder.pressedShadow == null || holder.shadow == null) {
                        return false;
                    }
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            || event.getAction() == MotionEvent.ACTION_MOVE) {
                        setPressedState(holder);
                    } else {
                        resetPressedState(holder);
                    }
                }
                return false;
            }
        };
        /**
         * Localized disc type names, used to match a row's type string to its icon.
         */
        private final String typeBluRay;
        private final String typeDvd;
        private final String typeHdDvd;
        private final String type4kUltraHd;
        private final boolean preferOriginalTitle;

        SearchResultsAdapter(Activity act, ItemKind type) {
            super(act);
            inflater = LayoutInflater.from(act);
            itemType = type;
            // Language names are only loaded for movie and series rows; bindSerieItem looks them
            // up.
            if (itemType == ItemKind.TV_SERIES || itemType == ItemKind.MOVIE) {
                loadLanguageNames(act);
            }

            typeBluRay = act.getString(R.string.type_blu_ray);
            typeDvd = act.getString(R.string.type_dvd);
            typeHdDvd = act.getString(R.string.type_hd_dvd);
            type4kUltraHd = act.getString(R.string.type_4k_ultra_hd);
            preferOriginalTitle = AppSettings.getInstance().getAppPreferences().getBoolean("PreferOriginalTitleSetting", false);
        }

        /**
         * Keeps the given list itself; getCount requires it to be set before the adapter is
         * attached to the list.
         */
        public void setItems(ArrayList<Map<String, String>> itemsData) {
            this.itemsData = itemsData;
        }

        /**
         * Returns the current rows; onSaveInstanceState stores them for recreation.
         */
        public ArrayList<Map<String, String>> startLoader() {
            return itemsData;
        }

        void recycleItems() {
            super.release();
        }

        void refreshPressedItems() {
            for (ViewHolder holder : holders) {
                resetPressedState(holder);
            }
        }

        @Override
        public int getCount() {
            return itemsData.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        @SuppressLint("InflateParams")
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            View row = convertView;
            // A new row gets a holder, the touch listener and the add click listener current at
            // inflation; a recycled row reuses the holder from its tag.
            if (row == null) {
                row = inflater.inflate(R.layout.search_row, null);
                holder = new ViewHolder();

                holder.thumbView = (ImageView) row.findViewById(R.id.thumb);
                holder.titleView = (TextView) row.findViewById(com.facebook.R.id.title);
                holder.yearView = (TextView) row.findViewById(R.id.year);
                holder.countryView = (TextView) row.findViewById(R.id.country);
                holder.diskTypeView = (ImageView) row.findViewById(R.id.disk_type);
                holder.extraView = (TextView) row.findViewById(R.id.extra);
                holder.addButtonIcon = (ImageView) row.findViewById(R.id.add_item_button_icon);
                holder.addButton = (RelativeLayout) row.findViewById(R.id.add_item_button);
                holder.addButton.setOnClickListener(clickListener);
                holder.progressContainer = (RelativeLayout) row.findViewById(R.id.adding_progress_container);
                holder.shadow = row.findViewById(R.id.item_shadow);
                holder.pressedShadow = row.findViewById(R.id.item_pressed_shadow);
                holder.pressedTopShift = row.findViewById(R.id.item_pressed_top_shift);

                if (!holders.contains(holder)) {
                    holders.add(holder);
                }
                row.setOnTouchListener(touchListener);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // The position is updated on every bind because the add handler uses it to find the
            // row's box-set children. The pressed look is cleared since a recycled row may still
            // show it.
            holder.position = position;
            resetPressedState(holder);
            Map<String, String> data = itemsData.get(position);
            // Common fields first, then the binder for the mode sets the texts and thumbnail.
            bindCommonFields(itemType, data, holder);
            if (itemType == ItemKind.TV_SERIES) {
                bindSerieItem(holder, data);
            } else if (itemType == ItemKind.MOVIE) {
                bindMovieItem(holder, data);
            } else {
                bindDiscItem(holder, data);
            }
            return row;
        }

        /**
         * Movie rows: the IMDb id is the row's id and title tag; the second line shows the
         * also-known-as title and the extra line the year. Years 1900, 0 and empty are shown
         * blank.
         */
        private void bindMovieItem(ViewHolder holder, Map<String, String> data) {
            String title = data.get("Title");
            String imdbId = data.get("ID");
            String alsoKnownAsTitle = data.get("AlsoKnownAsTitle");
            String language = data.get("LanguageCode");
            String imgUrl = data.get("ThumbFile");
            String year = data.get("Year");
            year =
                    year.equals("1900") || year.equals("0") || year.equals("") ? "" : year;
            holder.yearView.setText(TextUtils.isEmpty(alsoKnownAsTitle) ? "" : String.format(
                    getString(R.string.also_known_as), alsoKnownAsTitle));
            holder.titleView.setText(title);
            holder.titleView.setTag(imdbId);
            holder.itemId = imdbId;
            holder.countryView.setText("");
            holder.extraView.setText(year);
            holder.extraView.setTag(language);
            holder.thumbView.setImageBitmap(getBitmap(imgUrl));
        }

        /**
         * Series rows show the localized original country, a details line made of a comma and the
         * original network, and the language name looked up from the language code.
         */
        private void bindSerieItem(ViewHolder holder, Map<String, String> data) {
            String title = data.get("Name");
            String id = data.get("Id");
            String countryName = data.get("OriginalCountry");
            Country savedCountry = Country.fromName(countryName);
            countryName = getString(savedCountry.nameResId);
            String details = (countryName != null ? ", " : "") + data.get("OriginalNetwork");
            String language = data.get("LanguageCode");
            String languageName = languageNames.get(language);
            String imgUrl = data.get("ThumbFile");

            holder.titleView.setText(title);
            holder.titleView.setTag(id);
            holder.itemId = id;
            holder.yearView.setText(details);
            holder.countryView.setText(countryName);
            holder.extraView.setText(languageName);
            holder.extraView.setTag(language);
            holder.thumbView.setImageBitmap(getBitmap(imgUrl));
        }

        public void addClickListener(OnClickListener l) {
            clickListener = l;
        }

        /**
         * Matches the type string against the localized names; an unknown type sets no image, so
         * the view keeps what it showed before.
         */
        private void setTypeIcon(ImageView imageView, String type) {
            if (typeDvd.equals(type)) {
                imageView.setImageResource(R.drawable.collection_item_type_dvd);
            } else if (typeBluRay.equals(type)) {
                imageView.setImageResource(R.drawable.collection_item_type_bluray);
            } else if (typeHdDvd.equals(type)) {
                imageView.setImageResource(R.drawable.collection_item_type_hddvd);
            } else if (type4kUltraHd.equals(type)) {
                imageView.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
            }
        }

        /**
         * Builds a code-to-name map from two parallel string arrays; entry i of the codes pairs
         * with entry i of the names.
         */
        private void loadLanguageNames(Context context) {
            String[] keys = context.getResources().getStringArray(R.array.languages_codes);
            String[] values = context.getResources().getStringArray(R.array.languages);
            languageNames = new HashMap<String, String>(values.length);
            for (int i = 0; i < values.length; i++) {
                languageNames.put(keys[i], values[i]);
            }
        }

        /**
         * Disc rows use the original title when preferred and present, else the title, with a
         * box-set mark. Year 2004 shows as ", 2004" and 1900 as nothing. Higher density screens
         * get the big thumbnail.
         */
        private void bindDiscItem(ViewHolder holder, Map<String, String> data) {
            String originalTitle = preferOriginalTitle ? data.get("originalTitle") : null;
            String title =
                    preferOriginalTitle && originalTitle != null && !"".equals(originalTitle) ? originalTitle
                            : data.get("title");
            if (data.containsKey("IsBoxSetParent")
                    && Boolean.parseBoolean(data.get("IsBoxSetParent"))) {
                title += " (BoxSet)";
            }

            holder.titleView.setText(title);
            holder.titleView.setTag(data.get("id"));
            holder.itemId = data.get("id");
            String year = data.get("year");
            year =
                    year.equals("1900") || year.equals("0") || year.equals("") ? "" : ", " + year;
            holder.yearView.setText(year);

            String countryName = data.get("country");
            Country country = Country.fromName(countryName);
            holder.countryView.setText(getString(country.nameResId));

            setTypeIcon(holder.diskTypeView, data.get("type"));

            if (MyMoviesApp.isHdpi || MyMoviesApp.isXhdpi || MyMoviesApp.isXxhdpi
                    || MyMoviesApp.isXxxhdpi) {
                holder.thumbView.setImageBitmap(getBitmap(data.get("bigthumbnail")));
            } else {
                holder.thumbView.setImageBitmap(getBitmap(data.get("thumbnail")));
            }

            holder.extraView.setText(data.get("edition"));
        }

        /**
         * Fills the holder's state and the add button look. The IMDb id held in UNDEFINED never
         * counts as owned.
         */
        private void bindCommonFields(ItemKind collectionType, Map<String, String> data,
                ViewHolder holder) {
            final String UNDEFINED = "tt0000000";

            if (data.containsKey("imdb")) {
                holder.imdbId = data.get("imdb");
                holder.imdbInCollection = !TextUtils.isEmpty(holder.imdbId) && !UNDEFINED.equalsIgnoreCase(holder.imdbId)
                        && MovieDatabase.getInstance().existsByImdbId(holder.imdbId);
                // For a disc whose IMDb id is in the database, the flag is true only when no disc
                // has that id, so the title is owned but not as a disc; movie rows never set it,
                // and series rows keep the plain exists check.
                if (collectionType == ItemKind.DISC
                        && MovieDatabase.getInstance().existsByImdbId(holder.imdbId)) {
                    holder.imdbInCollection = !UNDEFINED.equalsIgnoreCase(holder.imdbId)
                            && !MovieDatabase.getInstance().hasDiscWithImdbId(holder.imdbId);
                } else if (collectionType == ItemKind.MOVIE) {
                    holder.imdbInCollection = false;
                }
            } else {
                holder.imdbInCollection = false;
            }

            // Movies and series without a country field take the preferred country; a disc row
            // without one keeps the holder's previous value.
            if (data.containsKey("country")) {
                holder.country = data.get("country");
            } else if (collectionType == ItemKind.MOVIE) {
                holder.country = getCountryForType(collectionType);
            } else if (collectionType == ItemKind.TV_SERIES) {
                holder.country = getCountryForType(collectionType);
            }

            if (data.containsKey("language")) {
                holder.languageCode = data.get("language");
            } else if (data.containsKey("languagecode")) {
                holder.languageCode = data.get("languagecode");
            }

            // Movies and series always use the app language, replacing any language from the data.
            if (collectionType == ItemKind.MOVIE
                    || collectionType == ItemKind.TV_SERIES) {
                holder.languageCode = AppSettings.getInstance().getAppPreferences().getString("language", "");
            }

            // The type chosen in the filter popup, kept in the label's tag, becomes the row's
            // movieType.
            if (collectionType == ItemKind.MOVIE) {
                if (movieTypeValue != null && movieTypeValue.getTag() instanceof String) {
                    holder.movieType = (String) movieTypeValue.getTag();
                }
            } else if (collectionType == ItemKind.TV_SERIES) {
                if (serieTypeValue != null && serieTypeValue.getTag() instanceof String) {
                    holder.movieType = (String) serieTypeValue.getTag();
                }
            }

            // Ownership is checked per mode; a movie counts only when it is not only on a disc.
            // Rows without an id are neither owned nor queued.
            if (data.containsKey("id")) {
                String id = data.get("id");
                switch (collectionType) {
                    case MOVIE:
                        holder.inCollection = MovieDatabase.getInstance().isMovie(id)
                                && !MovieDatabase.getInstance().isOnlyOnDisc(id);
                        break;
                    case TV_SERIES:
                        holder.inCollection = MovieDatabase.getInstance().isSerie(id);
                        break;
                    case DISC:
                        holder.inCollection = MovieDatabase.getInstance().hasDisc(id);
                        break;
                    default:
                        holder.inCollection = false;
                        break;
                }
                holder.queued = AddToQueueManager.getInstance().isItemQueued(id);
            } else {
                holder.inCollection = false;
                holder.queued = false;
            }

            // Queued rows show progress in place of the button. Otherwise the icon is disabled
            // when owned, orange when only the IMDb title is owned, and themed for all other rows.
            if (holder.queued) {
                holder.progressContainer.setVisibility(View.VISIBLE);
                holder.addButton.setVisibility(View.GONE);
            } else {
                holder.progressContainer.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.VISIBLE);
                if (holder.inCollection) {
                    holder.addButtonIcon.setImageResource(R.drawable.add_to_collection_disabled);
                } else if (holder.imdbInCollection) {
                    holder.addButtonIcon.setImageResource(R.drawable.add_to_collection_orange);
                } else {
                    holder.addButtonIcon.setImageDrawable(ThemeAttributes.getThemeDrawable(
                            (MyMoviesApp) getActivity().getApplicationContext(),
                            R.attr.add_to_collection_enabled_drawable));
                }
            }

            // The remaining fields are copied for queueing; the lower-case keys work because
            // onResult stores rows in case-insensitive maps.
            if (data.containsKey("originaltitle")) {
                holder.originalTitle = data.get("originaltitle");
            }
            if (data.containsKey("title")) {
                holder.title = data.get("title");
            }
            if (data.containsKey("isboxsetparent")) {
                // isboxsetparent counts as true when it equals true ignoring case.
                holder.isBoxSet = "True".toLowerCase()
                        .equals(data.get("isboxsetparent").toLowerCase());
            }
            if (data.containsKey("year")) {
                holder.year = data.get("year");
            }
            if (data.containsKey("country")) {
                Country savedCountry = Country.fromName(data.get("country"));
                holder.localizedCountry = getString(savedCountry.nameResId);
            }
            if (data.containsKey("type")) {
                holder.discType = data.get("type");
            }
            if (data.containsKey("thumbnail")) {
                holder.thumbUrl = data.get("thumbnail");
            }
            if (data.containsKey("bigthumbnail")) {
                holder.bigThumbUrl = data.get("bigthumbnail");
            }
        }

        /**
         * Views of one row plus the data its add button queues; position links the row to
         * boxSetChildren.
         */
        public class ViewHolder {
            ImageView thumbView = null;
            ImageView diskTypeView = null;
            TextView titleView = null;
            TextView yearView = null;
            TextView countryView = null;
            TextView extraView = null;
            ImageView addButtonIcon = null;
            RelativeLayout addButton = null;
            RelativeLayout progressContainer = null;
            View shadow = null;
            View pressedShadow = null;
            View pressedTopShift = null;
            public int position = -1;
            String itemId = "";
            String imdbId = "";
            String country = "";
            String languageCode = "";
            String movieType = "";
            boolean imdbInCollection = false;
            boolean inCollection = false;
            boolean queued = false;
            String originalTitle = "";
            String title = "";
            boolean isBoxSet = false;
            String year = "";
            String localizedCountry = "";
            String discType = "";
            String thumbUrl = "";
            String bigThumbUrl = "";
        }
    }

    /**
     * Movies and series share the country preference and fall back to the device locale's country
     * name in English, so a de_DE locale gives Germany; discs use their own preference with United
     * States as the default.
     */
    private String getCountryForType(ItemKind type) {
        switch (type) {
            case MOVIE:
            case TV_SERIES: {
                String countryName = AppSettings.getInstance().getAppPreferences().getString("country", "");
                return TextUtils.isEmpty(countryName)
                        ? Locale.getDefault().getDisplayCountry(Locale.US) : countryName;
            }
            default:
                return AppSettings.getInstance().getAppPreferences()
                        .getString("add_title_disc_title_country_inner_name", "United States");
        }
    }
}
