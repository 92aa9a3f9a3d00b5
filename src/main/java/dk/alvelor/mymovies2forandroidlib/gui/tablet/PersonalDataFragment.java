/*
 * Shows an editable form of the user's personal data for one collection item (group, collection
 * number, rating, notes, two yes/no flags, purchase and value details) and returns the entries as
 * a Bundle. onCreate reads the item type and title from the arguments, then onCreateView inflates
 * the layout and initViews wires the pickers, hides rows by item type and preferences, and fills
 * in defaults from SharedPreferences. Tapping the done action runs SaveMenuItemClickListener,
 * which builds resultBundle from the views and calls the activity's handleFragmentBack;
 * createArguments then returns that bundle. groupView, groupNames and groupKeys are
 * package-visible so the group picker classes can read and change them.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TableRow;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.lists.CurrencyPickerListener;
import dk.alvelor.mymovies2forandroidlib.gui.lists.DatePickerListener;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class PersonalDataFragment extends BaseFragment {

    /**
     * Stays null until the done action is tapped; each tap replaces it with a fresh bundle.
     */
    private Bundle resultBundle = null;

    /**
     * Replaced in onCreate; every branch in initViews and in saving compares it against fixed type
     * strings.
     */
    private String itemType = "";
    private String title = "";

    /**
     * The group field shows a name from groupNames; saving maps it back to the key at the same
     * index in groupKeys.
     */
    TextView groupView = null;
    ArrayList<String> groupNames = null;
    ArrayList<String> groupKeys = null;

    private EditText collectionNumberEdit = null;
    private RatingBar ratingBar;
    private EditText locationEdit = null;
    private EditText notesEdit = null;
    private TextView invisibleToFriendsView = null;
    private TextView excludeOnlineView = null;

    /**
     * The text holds the date shown to the user, and the tag holds the formatted date that saving
     * reads.
     */
    private TextView purchaseDateView = null;
    private TextView purchaseCurrencyView = null;
    private EditText purchasePriceEdit = null;
    private EditText purchasePlaceEdit = null;

    /**
     * Like the purchase date, saving reads this view's tag, not its text.
     */
    private TextView valuePeriodView = null;
    private TextView valueCurrencyView = null;
    private EditText valuePriceEdit = null;
    private TextView conditionView = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setHasOptionsMenu(true);
        // Needs arguments to be set; a missing ITEM_TYPE falls back to the disc title type, and a
        // missing TITLE to "", which leaves the toolbar title alone in onResume.
        this.itemType = getArguments().getString("ITEM_TYPE", "ITEM_TYPE_DISC_TITLE");
        this.title = getArguments().getString("TITLE", "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery.
        View root = inflater.inflate(R.layout.personal_data_fragment, container, false);
        initViews(root);
        return root;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The cast requires the host activity to be a MainBaseActivity, as in every other call to
        // the activity here.
        if (getActivity() != null)
            ((MainBaseActivity) getActivity()).hideKeyboardForced();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (getActivity() == null) return;
        // Clearing first leaves the done action as the only item, whatever the activity added
        // before.
        menu.clear();

        // The done action is what saves; its listener fills resultBundle and hands the fragment
        // back.
        menu.add(0, R.id.action_bar_btn_done, 0, getString(R.string.done))
                .setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.add_to_collection_enabled_drawable))
                .setOnMenuItemClickListener(new SaveMenuItemClickListener())
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        menu.findItem(R.id.action_bar_btn_done).setVisible(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            ((MainBaseActivity) getActivity()).hideKeyboard();
            // Brings the toolbar back if an earlier screen hid it, so the title set below is
            // visible.
            if (!((MainBaseActivity) getActivity()).isToolbarVisible()){
                ((MainBaseActivity) getActivity()).showToolbar();
            }
            ((MainBaseActivity) getActivity()).dismissProgress(true);
            if (!TextUtils.isEmpty(title)) {
                ((MainBaseActivity) getActivity()).getToolbar().setTitle(title);
            }
        }
    }

    @Override
    public Bundle createArguments() {
        // Returns null if the user left without tapping done.
        return this.resultBundle;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.PERSONAL_DATA;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    private void initViews(View root) {
        // Row visibility and per-type defaults come from the default preferences; the currency
        // below comes from a separate app-named file.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        TableRow groupRow = (TableRow) root.findViewById(R.id.group_row);
        TableRow collectionNumberRow = (TableRow) root.findViewById(R.id.col_num_row);
        TableRow locationRow = (TableRow) root.findViewById(R.id.location_row);
        TableRow notesRow = (TableRow) root.findViewById(R.id.notes_row);
        TableRow invisibleToFriendsRow = (TableRow) root.findViewById(R.id.invisible_to_friends_row);
        TableRow excludeOnlineRow = (TableRow) root.findViewById(R.id.exclude_online_collection_row);
        TableRow ratingRow = (TableRow) root.findViewById(R.id.rating_row);
        TextView purchasedView = (TextView) root.findViewById(R.id.purchased_tb);
        TableRow purchaseDateRow = (TableRow) root.findViewById(R.id.purchase_date_row);
        TableRow purchasePriceRow = (TableRow) root.findViewById(R.id.purchase_price_row);
        TableRow purchaseCurrencyRow = (TableRow) root.findViewById(R.id.purchase_curr_row);
        TableRow purchasePlaceRow = (TableRow) root.findViewById(R.id.purchase_place_row);
        TextView valueView = (TextView) root.findViewById(R.id.value_tb);
        TableRow valuePeriodRow = (TableRow) root.findViewById(R.id.value_period_row);
        TableRow valuePriceRow = (TableRow) root.findViewById(R.id.value_price_row);
        TableRow valueCurrencyRow = (TableRow) root.findViewById(R.id.value_curr_row);
        TableRow valueConditionRow = (TableRow) root.findViewById(R.id.value_condition_row);
        TableRow watchedRow = (TableRow) root.findViewById(R.id.watched_row);

        //
        // Group
        //
        groupView = (TextView) root.findViewById(R.id.group);
        groupKeys = MovieDatabase.getInstance().getGroupKeys();
        // groupNames must be non-empty, as get(0) below throws otherwise.
        groupNames = MovieDatabase.getInstance().loadGroupNamesWithAny(getActivity(), false);
        // First name as a fallback; the type-specific blocks below replace it with the configured
        // default group for the known types.
        groupView.setText(groupNames.get(0));
        groupRow.setOnClickListener(new GroupPickerClickListener(this)); // Set Listener


        //
        // Collection Number
        //
        collectionNumberEdit = (EditText) root.findViewById(R.id.col_num);

        //
        // Location
        //
        locationEdit = (EditText) root.findViewById(R.id.location);

        //
        // Notes
        //
        notesEdit = (EditText) root.findViewById(R.id.notes);

        //
        // Invisible to Friends
        //
        invisibleToFriendsView = (TextView) root.findViewById(R.id.invisible_to_friends);
        // Toggles the invisible-to-friends flag through a yes/no dialog; the flag lives only as
        // the view's text, "yes" meaning set, which saving reads back.
        invisibleToFriendsRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The initial choice is true only when the shown text equals the yes string.
                DialogHelper.showChoiceDialog(getActivity(),
                        new CharSequence[]{},
                        getString(R.string.yes).equals(invisibleToFriendsView.getText().toString()),
                        false,
                        getString(R.string.details_invisible_to_friends),
                        new DialogHelper.BooleanListener() {
                            @Override
                            public void onBooleanSelected(boolean result) {
                                invisibleToFriendsView.setText(result ? getString(R.string.yes) : getString(R.string.no));
                            }
                        },
                        null);
            }
        });

        excludeOnlineView = (TextView) root.findViewById(R.id.exclude_online_collection);
        // Same yes/no toggle as above, for excluding the item from the online collection.
        excludeOnlineRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                DialogHelper.showChoiceDialog(getActivity(),
                        new CharSequence[]{},
                        getString(R.string.yes).equals(excludeOnlineView.getText().toString()),
                        false,
                        getString(R.string.details_exclude_online_collection),
                        new DialogHelper.BooleanListener() {
                            @Override
                            public void onBooleanSelected(boolean result) {
                                excludeOnlineView.setText(result ? getString(R.string.yes) : getString(R.string.no));
                            }
                        },
                        null);
            }
        });

        //
        // Rating
        //
        final TextView ratingText = (TextView) root.findViewById(R.id.rating_text);
        ratingBar = (RatingBar) root.findViewById(R.id.rating_bar);

        ratingRow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The bar holds half the dialog's scale, e.g. a bar at 3.5 stars is passed as 7.
                int rating = (int) (ratingBar.getRating() * 2);
                DialogHelper.showRatingDialog(getActivity(), getString(R.string.rating), rating,
                        new DialogHelper.RatingListener() {

                            @Override
                            public void onRatingSelected(int rating) {
                                // A negative rating means no rating: the text shows instead of the
                                // bar, so saving leaves Rating out; otherwise 7 becomes 3.5 stars.
                                if (rating < 0) {
                                    ratingText.setVisibility(View.VISIBLE);
                                    ratingBar.setVisibility(View.GONE);
                                } else {
                                    ratingText.setVisibility(View.GONE);
                                    ratingBar.setVisibility(View.VISIBLE);
                                    ratingBar.setRating(rating / 2.f);
                                }
                            }
                        });
            }
        });

        //
        // Watched
        //
        final TextView watchedView = (TextView) root.findViewById(R.id.watched);
        // The watched row is hidden in both branches below, so this listener is never reached from
        // the visible form.
        watchedRow.setOnClickListener(new WatchedClickListener(this, watchedView));

        //
        // Purchased
        //
        purchaseDateView = (TextView) root.findViewById(R.id.purchase_date);
        purchaseCurrencyView = (TextView) root.findViewById(R.id.purchase_curr);
        purchasePriceEdit = (EditText) root.findViewById(R.id.purchase_price);
        purchasePlaceEdit = (EditText) root.findViewById(R.id.purchase_place);

        //
        // Value
        //
        valuePeriodView = (TextView) root.findViewById(R.id.value_period);
        valueCurrencyView = (TextView) root.findViewById(R.id.value_curr);
        valuePriceEdit = (EditText) root.findViewById(R.id.value_price);
        conditionView = (TextView) root.findViewById(R.id.value_condition);

        //
        // TV Series (Series Titles)
        //
        if (itemType.equals("ITEM_TYPE_TV_SERIES")) {

            // Location not required for TV Series - hide
            locationRow.setVisibility(View.GONE);

            //
            // Purchases/Value - not used for TV Series - always hide
            //
            purchasedView.setVisibility(View.GONE);
            purchaseDateRow.setVisibility(View.GONE);
            purchasePriceRow.setVisibility(View.GONE);
            purchaseCurrencyRow.setVisibility(View.GONE);
            purchasePlaceRow.setVisibility(View.GONE);
            valueView.setVisibility(View.GONE);
            valuePeriodRow.setVisibility(View.GONE);
            valuePriceRow.setVisibility(View.GONE);
            valueCurrencyRow.setVisibility(View.GONE);
            valueConditionRow.setVisibility(View.GONE);
            watchedRow.setVisibility(View.GONE);
            // The rating starts as the no-rating text, so the bar is only shown after a rating is
            // picked.
            ratingText.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);

            //
            // Hide values according to preferences
            //
            if (!settings.getBoolean("PersonalizationPromptGroupIsVisible", true))
                groupRow.setVisibility(View.GONE);

            // Group, collection number and notes default to visible; rating and the two flags
            // default to hidden when the preference is unset.
            if (!settings.getBoolean("PersonalizationPromptCollectionNumberIsVisible", true))
                collectionNumberRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptRatingIsVisible", false))
                ratingRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptNotesIsVisible", true))
                notesRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptInvisibleToFriendsIsVisible", false))
                invisibleToFriendsRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptExcludeOnlineCollectionIsVisible", false))
                excludeOnlineRow.setVisibility(View.GONE);
            //
            // Set default values
            //
            String defaultGroupKey = settings.getString("DefaultGroupForTVSeriesSetting", "Owned");
            // The preference key must be in groupKeys; indexOf gives -1 otherwise and get(-1)
            // throws.
            groupView.setText(groupNames.get(groupKeys.indexOf(defaultGroupKey)));
        }
        //
        // Movie Title and Disc Title
        //
        else {
            //
            // Set up Pickers
            //
            purchaseDateRow.setOnClickListener(new DatePickerListener(getActivity(), purchaseDateView));
            // The date and currency pickers are only wired here, since TV series hide these rows.
            purchaseCurrencyRow.setOnClickListener(new CurrencyPickerListener(getActivity(), purchaseCurrencyView));
            valuePeriodRow.setOnClickListener(new DatePickerListener(getActivity(), valuePeriodView));
            valueCurrencyRow.setOnClickListener(new CurrencyPickerListener(getActivity(), valueCurrencyView));
            // The condition is picked from a dialog that starts at the current text and writes the
            // chosen string back.
            valueConditionRow.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DialogHelper.showConditionDialog(getActivity(),
                            conditionView.getText().toString(), new DialogHelper.StringSelectListener() {

                                @Override
                                public void onStringSelected(String value) {
                                    conditionView.setText(value);
                                }
                            });
                }
            });

            //
            // Hide values according to preferences
            //
            if (!settings.getBoolean("PersonalizationPromptGroupIsVisible", true))
                groupRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptCollectionNumberIsVisible", true))
                collectionNumberRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptLocationIsVisible", true))
                locationRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptNotesIsVisible", true))
                notesRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptInvisibleToFriendsIsVisible", false))
                invisibleToFriendsRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptExcludeOnlineCollectionIsVisible", false))
                excludeOnlineRow.setVisibility(View.GONE);

            if (!settings.getBoolean("PersonalizationPromptRatingIsVisible", false))
                ratingRow.setVisibility(View.GONE);

            // One preference hides the purchase heading and all four purchase rows together; the
            // value preference below does the same for its section.
            if (!settings.getBoolean("PersonalizationPromptPurchasedIsVisible", true)) {
                purchasedView.setVisibility(View.GONE);
                purchaseDateRow.setVisibility(View.GONE);
                purchasePriceRow.setVisibility(View.GONE);
                purchaseCurrencyRow.setVisibility(View.GONE);
                purchasePlaceRow.setVisibility(View.GONE);
            }

            if (!settings.getBoolean("PersonalizationPromptValueIsVisible", true)) {
                valueView.setVisibility(View.GONE);
                valuePeriodRow.setVisibility(View.GONE);
                valuePriceRow.setVisibility(View.GONE);
                valueCurrencyRow.setVisibility(View.GONE);
                valueConditionRow.setVisibility(View.GONE);
            }

            //
            // Watched is always hidden for Movie Titles and Disc Titles
            //
            watchedRow.setVisibility(View.GONE);
            // As for TV series, the rating starts unset and shown as text.
            ratingText.setVisibility(View.VISIBLE);
            ratingBar.setVisibility(View.GONE);

            //
            // Set default values
            //
            if (itemType.equals("ITEM_TYPE_MOVIE")) {
                // Only movie and disc titles get a configured default group; any other type keeps
                // the first group name. The key must exist in groupKeys, as for TV series.
                String defaultGroupKey = settings.getString("DefaultGroupForMovieTitlesSetting", "Owned");
                groupView.setText(groupNames.get(groupKeys.indexOf(defaultGroupKey)));
            } else if (itemType.equals("ITEM_TYPE_DISC_TITLE")) {
                String defaultGroupKey = settings.getString("DefaultGroupForDiscTitlesSetting", "Owned");
                groupView.setText(groupNames.get(groupKeys.indexOf(defaultGroupKey)));
            }
        }

        //------
        // Set up Details according to Item type...
        //------
        if (itemType.equals("ITEM_TYPE_MOVIE")) {
            // "NextNumber" (also the default) fills in the database's next collection number; any
            // other setting leaves the field empty, which saves as "-1".
            String nextNumberString = settings.getString("MovieCollectionNumberDefaultValue", "NextNumber");
            if ("NextNumber".equals(nextNumberString))
                collectionNumberEdit.setText(String.valueOf(MovieDatabase.getInstance().getNextCollectionNumber()));
            else
                collectionNumberEdit.setText("");

            // The location is only set when a default is configured, so otherwise the layout's own
            // text stays.
            if (!TextUtils.isEmpty(settings.getString("MovieLocationDefaultValue", "")))
                locationEdit.setText(settings.getString("MovieLocationDefaultValue", ""));

            if (!TextUtils.isEmpty(settings.getString("MovieNotesDefaultValue", "")))
                notesEdit.setText(settings.getString("MovieNotesDefaultValue", ""));

            // Only the value "1" shows yes; any other non-empty value, or an empty one, shows no.
            if (!TextUtils.isEmpty(settings.getString("MovieInvisibleToFriendsDefaultValue", "")))
                invisibleToFriendsView.setText("1".equals(settings.getString("MovieInvisibleToFriendsDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no));
            else
                invisibleToFriendsView.setText(getString(R.string.no));
            if (!TextUtils.isEmpty(settings.getString("MovieExcludeOnlineCollectionDefaultValue", "")))
                excludeOnlineView.setText("1".equals(settings.getString("MovieExcludeOnlineCollectionDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no));
            else
                excludeOnlineView.setText(getString(R.string.no));

            // Only "CurrentDate" fills in today, with the long locale date as text and the
            // US-locale formatted date as the saved tag; anything else clears both.
            String purchaseDateString = settings.getString("MoviePurchaseDateDefaultValue", "NotSpecified");
            if ("CurrentDate".equals(purchaseDateString)) {
                SimpleDateFormat sqliteDf = new SimpleDateFormat("", Locale.US);
                DateFormat localDf = DateFormat.getDateInstance(DateFormat.LONG);
                Date now = new GregorianCalendar().getTime();
                purchaseDateView.setText(localDf.format(now));
                purchaseDateView.setTag(sqliteDf.format(now));
            } else {
                purchaseDateView.setText("");
                purchaseDateView.setTag("");
            }

        } else if (itemType.equals("ITEM_TYPE_DISC_TITLE")) {
            // Same defaults as for movies, read from the disc title preference keys.
            String nextNumberString = settings.getString("DiscTitlesCollectionNumberDefaultValue", "NextNumber");
            if ("NextNumber".equals(nextNumberString))
                collectionNumberEdit.setText(String.valueOf(MovieDatabase.getInstance().getNextCollectionNumber()));
            else
                collectionNumberEdit.setText("");

            if (!TextUtils.isEmpty(settings.getString("DiscTitlesLocationDefaultValue", "")))
                locationEdit.setText(settings.getString("DiscTitlesLocationDefaultValue", ""));

            if (!TextUtils.isEmpty(settings.getString("DiscTitlesNotesDefaultValue", "")))
                notesEdit.setText(settings.getString("DiscTitlesNotesDefaultValue", ""));

            if (!TextUtils.isEmpty(settings.getString("DiscTitlesInvisibleToFriendsDefaultValue", "")))
                invisibleToFriendsView.setText("1".equals(settings.getString("DiscTitlesInvisibleToFriendsDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no));
            else
                invisibleToFriendsView.setText(getString(R.string.no));
            if (!TextUtils.isEmpty(settings.getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")))
                excludeOnlineView.setText("1".equals(settings.getString("DiscTitlesExcludeOnlineCollectionDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no));
            else
                excludeOnlineView.setText(getString(R.string.no));

            String purchaseDateString = settings.getString("DiscTitlesPurchaseDateDefaultValue", "NotSpecified");
            if ("CurrentDate".equals(purchaseDateString)) {
                SimpleDateFormat sqliteDf = new SimpleDateFormat("", Locale.US);
                DateFormat localDf = DateFormat.getDateInstance(DateFormat.LONG);
                Date now = new GregorianCalendar().getTime();
                purchaseDateView.setText(localDf.format(now));
                purchaseDateView.setTag(sqliteDf.format(now));
            } else {
                purchaseDateView.setText("");
                purchaseDateView.setTag("");
            }
        } else {
            // Covers TV series and any other type; there is no location or purchase date default
            // here, since those rows are hidden or unused.
            String nextNumberString = settings.getString("TvSeriesCollectionNumberDefaultValue", "NextNumber");
            if ("NextNumber".equals(nextNumberString))
                collectionNumberEdit.setText(String.valueOf(MovieDatabase.getInstance().getNextCollectionNumber()));
            else
                collectionNumberEdit.setText("");

            if (!TextUtils.isEmpty(settings.getString("TvSeriesNotesDefaultValue", "")))
                notesEdit.setText(settings.getString("TvSeriesNotesDefaultValue", ""));

            if (!TextUtils.isEmpty(settings.getString("TvSeriesInvisibleToFriendsDefaultValue", "")))
                invisibleToFriendsView.setText("1".equals(settings.getString("TvSeriesInvisibleToFriendsDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no));
            else
                invisibleToFriendsView.setText(getString(R.string.no));
            if (!TextUtils.isEmpty(settings.getString("TvSeriesExcludeOnlineCollectionDefaultValue", "")))
                excludeOnlineView.setText("1".equals(settings.getString("TvSeriesExcludeOnlineCollectionDefaultValue", "")) ? getString(R.string.yes) : getString(R.string.no));
            else
                excludeOnlineView.setText(getString(R.string.no));
        }

        //
        // Default Currency
        //
        SharedPreferences sp = getActivity().getSharedPreferences(MyMoviesApp.appName, Activity.MODE_PRIVATE);
        // An unset currency gives "", so both currency fields start empty; the same value feeds
        // purchase and value.
        String defaultCurrency = sp.getString("currency", "");
        purchaseCurrencyView.setText(defaultCurrency);
        valueCurrencyView.setText(defaultCurrency);
    }

    /*
     * Collects the entered personal data into the result bundle and hands this fragment back
     * to the activity.
     */
    private class SaveMenuItemClickListener implements MenuItem.OnMenuItemClickListener {

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // A new bundle on every tap, so keys left out this time are not kept from a previous
            // save.
            resultBundle = new Bundle();

            // Store selected group
            int selectedItem = groupNames.indexOf(groupView.getText().toString());
            // The shown name must be in groupNames; otherwise indexOf gives -1 and get throws.
            String groupKey = groupKeys.get(selectedItem);
            resultBundle.putString("Group", groupKey);

            // An empty collection number is saved as "-1".
            String colNum = TextUtils.isEmpty(collectionNumberEdit.getText().toString()) ? "-1" : collectionNumberEdit.getText().toString();
            resultBundle.putString("CollectionNumber", colNum);

            // Rating is only saved once the bar is shown, i.e. after a rating was picked, e.g. 4.5
            // stars saves "9"; otherwise the key is absent.
            if (ratingBar.getVisibility() == View.VISIBLE) {
                // multiply the read value by 2
                int rating = (int) (2 * ratingBar.getRating());
                resultBundle.putString("Rating", String.valueOf(rating));
            }
            resultBundle.putString("Notes", notesEdit.getText().toString());
            // Each flag is saved as "True" when its text is the yes string and "False" otherwise,
            // and is left out when the text equals the no_info string.
            if(!getString(R.string.no_info).equals(invisibleToFriendsView.getText().toString()))
                resultBundle.putString("InvisibleToFriends", getString(R.string.yes).equals(invisibleToFriendsView.getText().toString()) ? "True" : "False");
            if(!getString(R.string.no_info).equals(excludeOnlineView.getText().toString()))
                resultBundle.putString("ExcludeOnline", getString(R.string.yes).equals(excludeOnlineView.getText().toString()) ? "True" : "False");

            // Location, purchase and value are saved only for non-TV types, matching the rows
            // shown; empty prices save as "-1", and dates come from the view tags.
            if (!itemType.equals("ITEM_TYPE_TV_SERIES")) {
                resultBundle.putString("Location", locationEdit.getText().toString());
                resultBundle.putString("PurchasedDate", (String) purchaseDateView.getTag());
                String itemPrice = TextUtils.isEmpty(purchasePriceEdit.getText().toString()) ? "-1" : purchasePriceEdit.getText().toString();
                resultBundle.putString("PurchasePrice", itemPrice);
                resultBundle.putString("PurchaseCurrency", purchaseCurrencyView.getText().toString());
                resultBundle.putString("PurchasePlace", purchasePlaceEdit.getText().toString());
                resultBundle.putString("ValuePerDate", (String) valuePeriodView.getTag());
                String valueAmount = TextUtils.isEmpty(valuePriceEdit.getText().toString()) ? "-1" : valuePriceEdit.getText().toString();
                resultBundle.putString("ValuePerAmount", valueAmount);
                resultBundle.putString("ValuePerCurrency", valueCurrencyView.getText().toString());
                resultBundle.putString("Condition", conditionView.getText().toString());
            }

            // resultBundle is complete before this call, so whatever handles the back step can
            // read it through createArguments.
            if (getActivity() != null) {
                ((MainBaseActivity) getActivity()).handleFragmentBack(PersonalDataFragment.this);
            }

            // Returning true marks the click as handled.
            return true;
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.personal_data;
    }
}
