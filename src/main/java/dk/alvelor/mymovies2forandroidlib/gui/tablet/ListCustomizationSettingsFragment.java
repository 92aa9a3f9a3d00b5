/*
 * Shows a settings screen where the user picks which detail appears in each of four slots of a
 * list row, for three row kinds (title, serie and movie), each with a live preview row.
 * onCreateView loads the preferences, stores them in fields with click listeners, then fills the
 * three preview rows from fixed sample arrays. Each sample array is indexed by the position of a
 * chosen value in that kind's values list, so the two must stay in the same order. A
 * shared-preference listener, active between onResume and onPause, refreshes a changed
 * preference's summary and redraws its kind's preview. Clicking a slot narrows its options to
 * values not taken by the other three slots of that kind and reopens its dialog.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listens to its own shared preferences so each stored change updates summaries and previews; the
 * listener is registered in onResume and removed in onPause.
 */
public class ListCustomizationSettingsFragment extends BaseSettingsFragment implements TabletFragmentMarker, SharedPreferences.OnSharedPreferenceChangeListener {

    // = = = = [members] = = = = = = = = = = = = = = = = = = = = = = =

    private ListPreference upperRow1;
    /**
     * Separator preferences pick the text joined between the two slots of a row; they get no click
     * listener, so their option list is never narrowed, and their summary is what getSeparatorText
     * reads.
     */
    private ListPreference separator1;
    private ListPreference upperRow2;
    private ListPreference lowerRow1;
    private ListPreference separator2;
    private ListPreference lowerRow2;

    /**
     * Full option lists for the title slots, copied from resources; click listeners clone them on
     * each click so these stay complete, and a value's index here is also its index into
     * titleExampleValues.
     */
    private ArrayList<String> upperRowEntries;
    private ArrayList<String> upperRowValues;

    /**
     * Same six-preference layout for the serie rows, found by keys with the Serie prefix.
     */
    private ListPreference serieUpperRow1;
    private ListPreference serieSeparator1;
    private ListPreference serieUpperRow2;
    private ListPreference serieLowerRow1;
    private ListPreference serieSeparator2;
    private ListPreference serieLowerRow2;

    /**
     * Full serie options; positions here index the six-entry serieExampleValues.
     */
    private ArrayList<String> serieRowEntries;
    private ArrayList<String> serieRowValues;

    /**
     * Same six-preference layout for the movie rows, found by keys with the Movie prefix.
     */
    private ListPreference movieUpperRow1;
    private ListPreference movieSeparator1;
    private ListPreference movieUpperRow2;
    private ListPreference movieLowerRow1;
    private ListPreference movieSeparator2;
    private ListPreference movieLowerRow2;

    /**
     * Full movie options; positions here index the thirteen-entry movieExampleValues.
     */
    private ArrayList<String> movieRowEntries;
    private ArrayList<String> movieRowValues;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.settings, container, false);
        ListView list = (ListView) v.findViewById(android.R.id.list);
        // Guarded so the preview header is added at most once to this list.
        if (list.getHeaderViewsCount() == 0) {
            list.addHeaderView(inflater.inflate(R.layout.list_customization_header, null));
        }

        // load settings
        if (findPreference("UpperRow1") == null) {
            // Preferences are added only when the key is not yet present, so creating the view
            // again does not add a second copy of the screen.
            addPreferencesFromResource(R.xml.list_customization);
        }
        // Must run before the bind calls below: each ends in an update*ExampleText call, which
        // reads the preference fields and value lists set here.
        loadListPreferences();

        // set example text
        bindTitleExample(v);
        bindSerieExample(v);
        bindMovieExample(v);

        // return view
        return v;
    }

    @Override
    public void onPause() {
        // Stops summary and preview updates while the fragment is paused; onResume registers the
        // listener again.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Removes every item, so this screen shows no options menu entries.
        menu.clear();
    }

    @Override
    public void onResume() {
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        super.onResume();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {
        // A key with no preference on this screen gives null, which fails the instanceof test and
        // is ignored.
        Preference pref = findPreference(s);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            // The summary is set before the preview is redrawn because getSeparatorText reads a
            // separator's summary; a changed separator would otherwise show its old text.
            pref.setSummary(listPref.getEntry());

            // Preferences are matched by identity against the fields filled in
            // loadListPreferences.
            if (pref == upperRow1 || pref == separator1 || pref == upperRow2 || pref == lowerRow1 || pref == separator2 || pref == lowerRow2) {
                updateTitleExampleText();
            } else if (pref == serieUpperRow1 || pref == serieSeparator1 || pref == serieUpperRow2 || pref == serieLowerRow1 || pref == serieSeparator2 || pref == serieLowerRow2) {
                updateSerieExampleText();
            } else {
                updateMovieExampleText();
            }
        }
    }

    /**
     * Finds the movie preview row, grays its thumbnail, hides its out view, keeps its four text
     * views in fields and builds the sample array before drawing the preview once.
     */
    private void bindMovieExample(View v) {
        View movieRow = v.findViewById(R.id.movie_example);

        ImageView movieThumb = (ImageView) movieRow.findViewById(R.id.thumb);
        movieThumb.setBackgroundColor(Color.GRAY);

        TextView title = (TextView) movieRow.findViewById(com.facebook.R.id.title);
        title.setText(R.string.the_movie_example);
        View out = movieRow.findViewById(R.id.out);
        out.setVisibility(View.GONE);

        movieExampleNum = (TextView) movieRow.findViewById(R.id.collection_num);
        movieExampleGroup = (TextView) movieRow.findViewById(R.id.group);
        movieExampleYear = (TextView) movieRow.findViewById(R.id.production_year);
        movieExampleGenres = (TextView) movieRow.findViewById(R.id.genres);

        // make values array
        movieExampleValues = new String[13];
        // Position 0 is empty so that a slot whose value is first in movieRowValues shows nothing;
        // the other positions must follow the order of the movie values resource.
        movieExampleValues[0] = "";
        movieExampleValues[1] = getActivity().getString(R.string.example_notes);
        movieExampleValues[2] = getActivity().getString(R.string.example_lent);
        movieExampleValues[3] = "#123";
        movieExampleValues[4] = getActivity().getString(R.string.UnitedStates);
        movieExampleValues[5] = getActivity().getString(R.string.example_location);
        movieExampleValues[6] = getActivity().getString(R.string.example_tags);
        movieExampleValues[7] = getActivity().getString(R.string.Action) + ", " + getActivity().getString(R.string.Adventure) + ", " + getActivity().getString(R.string.Fantasy);
        movieExampleValues[8] = "1:20";
        movieExampleValues[9] = getActivity().getString(R.string.January) + ", 2011";
        movieExampleValues[10] = getActivity().getString(R.string.collectors_edition);
        movieExampleValues[11] = getActivity().getString(R.string.Owned);
        movieExampleValues[12] = "2011";

        updateMovieExampleText();
    }

    /**
     * Works like bindMovieExample, but on the serie preview row with a six-entry sample array.
     */
    private void bindSerieExample(View v) {
        View serieRow = v.findViewById(R.id.serie_example);

        ImageView serieThumb = (ImageView) serieRow.findViewById(R.id.thumb);
        serieThumb.setBackgroundColor(Color.GRAY);

        TextView title = (TextView) serieRow.findViewById(com.facebook.R.id.title);
        title.setText(R.string.the_serie_example);
        View out = serieRow.findViewById(R.id.out);
        out.setVisibility(View.GONE);

        serieExampleNum = (TextView) serieRow.findViewById(R.id.collection_num);
        serieExampleGroup = (TextView) serieRow.findViewById(R.id.group);
        serieExampleYear = (TextView) serieRow.findViewById(R.id.production_year);
        serieExampleGenres = (TextView) serieRow.findViewById(R.id.genres);

        // make values array
        serieExampleValues = new String[6];
        // Only six samples here, matching the positions a value can have in serieRowValues; index
        // 1 holds the number text that the other two kinds keep at index 3.
        serieExampleValues[0] = "";
        serieExampleValues[1] = "#123";
        serieExampleValues[2] = getActivity().getString(R.string.UnitedStates);
        serieExampleValues[3] = getActivity().getString(R.string.Action) + ", " + getActivity().getString(R.string.Adventure) + ", " + getActivity().getString(R.string.Fantasy);
        serieExampleValues[4] = "1:20";
        serieExampleValues[5] = getActivity().getString(R.string.Owned);

        updateSerieExampleText();
    }

    /**
     * Works like bindMovieExample on the title preview row, with the same thirteen samples.
     */
    private void bindTitleExample(View v) {
        View titleRow = v.findViewById(R.id.title_example);

        ImageView titleThumb = (ImageView) titleRow.findViewById(R.id.thumb);
        titleThumb.setBackgroundColor(Color.GRAY);

        TextView title = (TextView) titleRow.findViewById(com.facebook.R.id.title);
        title.setText(R.string.the_title_example);
        View out = titleRow.findViewById(R.id.out);
        out.setVisibility(View.GONE);

        titleExampleNum = (TextView) titleRow.findViewById(R.id.collection_num);
        titleExampleGroup = (TextView) titleRow.findViewById(R.id.group);
        titleExampleYear = (TextView) titleRow.findViewById(R.id.production_year);
        titleExampleGenres = (TextView) titleRow.findViewById(R.id.genres);

        // make values array
        titleExampleValues = new String[13];
        titleExampleValues[0] = "";
        titleExampleValues[1] = getActivity().getString(R.string.example_notes);
        titleExampleValues[2] = getActivity().getString(R.string.example_lent);
        titleExampleValues[3] = "#123";
        titleExampleValues[4] = getActivity().getString(R.string.UnitedStates);
        titleExampleValues[5] = getActivity().getString(R.string.example_location);
        titleExampleValues[6] = getActivity().getString(R.string.example_tags);
        titleExampleValues[7] = getActivity().getString(R.string.Action) + ", " + getActivity().getString(R.string.Adventure) + ", " + getActivity().getString(R.string.Fantasy);
        titleExampleValues[8] = "1:20";
        titleExampleValues[9] = getActivity().getString(R.string.January) + ", 2011";
        titleExampleValues[10] = getActivity().getString(R.string.collectors_edition);
        titleExampleValues[11] = getActivity().getString(R.string.Owned);
        titleExampleValues[12] = "2011";

        updateTitleExampleText();
    }

    /**
     * Reads the three option lists from resources, keeps ArrayList copies, and finds all eighteen
     * preferences by key. Each of the four slots of a kind gets an upper or lower row title with a
     * number, its current entry as summary and that kind's click listener; separators only get
     * their summary.
     */
    private void loadListPreferences() {
        /* Title */
        String[] entries = getActivity().getResources().getStringArray(R.array.settings_list_customization);
        String[] values = getActivity().getResources().getStringArray(R.array.settings_list_customization_values);

        // clone
        upperRowEntries = new ArrayList<String>(Arrays.asList(entries));
        upperRowValues = new ArrayList<String>(Arrays.asList(values));

        // upper row 1
        upperRow1 = (ListPreference) findPreference("UpperRow1");
        // The title is the upper-row string followed by " 1", so the two upper slots are told
        // apart only by that number.
        upperRow1.setTitle(getActivity().getString(R.string.upper_row) + " 1");
        upperRow1.setSummary(upperRow1.getEntry());
        upperRow1.setOnPreferenceClickListener(upperRowClickListener);

        // separator 1
        separator1 = (ListPreference) findPreference("Separator1");
        separator1.setSummary(separator1.getEntry());

        // upper row 2
        upperRow2 = (ListPreference) findPreference("UpperRow2");
        upperRow2.setTitle(getActivity().getString(R.string.upper_row) + " 2");
        upperRow2.setSummary(upperRow2.getEntry());
        upperRow2.setOnPreferenceClickListener(upperRowClickListener);

        // lower row 1
        lowerRow1 = (ListPreference) findPreference("LowerRow1");
        lowerRow1.setTitle(getActivity().getString(R.string.lower_row) + " 1");
        lowerRow1.setSummary(lowerRow1.getEntry());
        // The lower slots use the same listener as the upper ones because all four slots of a kind
        // share one pool of options.
        lowerRow1.setOnPreferenceClickListener(upperRowClickListener);

        // separator 2
        separator2 = (ListPreference) findPreference("Separator2");
        separator2.setSummary(separator2.getEntry());

        // lower row 2
        lowerRow2 = (ListPreference) findPreference("LowerRow2");
        lowerRow2.setTitle(getActivity().getString(R.string.lower_row) + " 2");
        lowerRow2.setSummary(lowerRow2.getEntry());
        lowerRow2.setOnPreferenceClickListener(upperRowClickListener);

        /* series */
        entries = getActivity().getResources().getStringArray(R.array.settings_serie_list_customization);
        values = getActivity().getResources().getStringArray(R.array.settings_serie_list_customization_values);

        // clone
        serieRowEntries = new ArrayList<String>(Arrays.asList(entries));
        serieRowValues = new ArrayList<String>(Arrays.asList(values));

        // upper row 1
        serieUpperRow1 = (ListPreference) findPreference("SerieUpperRow1");
        serieUpperRow1.setTitle(getActivity().getString(R.string.upper_row) + " 1");
        serieUpperRow1.setSummary(serieUpperRow1.getEntry());
        serieUpperRow1.setOnPreferenceClickListener(serieRowClickListener);

        // separator 1
        serieSeparator1 = (ListPreference) findPreference("SerieSeparator1");
        serieSeparator1.setSummary(serieSeparator1.getEntry());

        // upper row 2
        serieUpperRow2 = (ListPreference) findPreference("SerieUpperRow2");
        serieUpperRow2.setTitle(getActivity().getString(R.string.upper_row) + " 2");
        serieUpperRow2.setSummary(serieUpperRow2.getEntry());
        serieUpperRow2.setOnPreferenceClickListener(serieRowClickListener);

        // lower row 1
        serieLowerRow1 = (ListPreference) findPreference("SerieLowerRow1");
        serieLowerRow1.setTitle(getActivity().getString(R.string.lower_row) + " 1");
        serieLowerRow1.setSummary(serieLowerRow1.getEntry());
        serieLowerRow1.setOnPreferenceClickListener(serieRowClickListener);

        // separator 2
        serieSeparator2 = (ListPreference) findPreference("SerieSeparator2");
        serieSeparator2.setSummary(serieSeparator2.getEntry());

        // lower row 2
        serieLowerRow2 = (ListPreference) findPreference("SerieLowerRow2");
        serieLowerRow2.setTitle(getActivity().getString(R.string.lower_row) + " 2");
        serieLowerRow2.setSummary(serieLowerRow2.getEntry());
        serieLowerRow2.setOnPreferenceClickListener(serieRowClickListener);

        /* movies */
        entries = getActivity().getResources().getStringArray(R.array.settings_movie_list_customization);
        values = getActivity().getResources().getStringArray(R.array.settings_movie_list_customization_values);

        // clone
        movieRowEntries = new ArrayList<String>(Arrays.asList(entries));
        movieRowValues = new ArrayList<String>(Arrays.asList(values));

        // upper row 1
        movieUpperRow1 = (ListPreference) findPreference("MovieUpperRow1");
        movieUpperRow1.setTitle(getActivity().getString(R.string.upper_row) + " 1");
        movieUpperRow1.setSummary(movieUpperRow1.getEntry());
        movieUpperRow1.setOnPreferenceClickListener(movieRowClickListener);

        // separator 1
        movieSeparator1 = (ListPreference) findPreference("MovieSeparator1");
        movieSeparator1.setSummary(movieSeparator1.getEntry());

        // upper row 2
        movieUpperRow2 = (ListPreference) findPreference("MovieUpperRow2");
        movieUpperRow2.setTitle(getActivity().getString(R.string.upper_row) + " 2");
        movieUpperRow2.setSummary(movieUpperRow2.getEntry());
        movieUpperRow2.setOnPreferenceClickListener(movieRowClickListener);

        // lower row 1
        movieLowerRow1 = (ListPreference) findPreference("MovieLowerRow1");
        movieLowerRow1.setTitle(getActivity().getString(R.string.lower_row) + " 1");
        movieLowerRow1.setSummary(movieLowerRow1.getEntry());
        movieLowerRow1.setOnPreferenceClickListener(movieRowClickListener);

        // separator 2
        movieSeparator2 = (ListPreference) findPreference("MovieSeparator2");
        movieSeparator2.setSummary(movieSeparator2.getEntry());

        // lower row 2
        movieLowerRow2 = (ListPreference) findPreference("MovieLowerRow2");
        movieLowerRow2.setTitle(getActivity().getString(R.string.lower_row) + " 2");
        movieLowerRow2.setSummary(movieLowerRow2.getEntry());
        movieLowerRow2.setOnPreferenceClickListener(movieRowClickListener);
    }

    /**
     * Set in bindMovieExample; they stay null until it runs, so updateMovieExampleText must not be
     * called earlier.
     */
    private TextView movieExampleNum;
    private TextView movieExampleGroup;
    private TextView movieExampleYear;
    private TextView movieExampleGenres;
    private String[] movieExampleValues;

    /**
     * Maps each slot's stored value to its index in movieRowValues and shows the sample at that
     * index. The first and third text views also carry a separator, but only when both slots of
     * that row have an index above 0. For example, up1 = 3 and up2 = 7 with a "-" separator give
     * "#123 - " followed by the genres sample in the next view, while up2 = 0 gives just "#123"
     * with no separator.
     */
    private void updateMovieExampleText() {
        int up1 = movieRowValues.indexOf(movieUpperRow1.getValue());
        int up2 = movieRowValues.indexOf(movieUpperRow2.getValue());
        int low1 = movieRowValues.indexOf(movieLowerRow1.getValue());
        int low2 = movieRowValues.indexOf(movieLowerRow2.getValue());

        movieExampleNum.setText(movieExampleValues[up1] + (up1 > 0 && up2 > 0 ? getSeparatorText(movieSeparator1) : ""));
        movieExampleGroup.setText(movieExampleValues[up2]);
        movieExampleYear.setText(movieExampleValues[low1] + (low1 > 0 && low2 > 0 ? getSeparatorText(movieSeparator2) : ""));
        movieExampleGenres.setText(movieExampleValues[low2]);
    }

    private TextView serieExampleNum;
    private TextView serieExampleGroup;
    private TextView serieExampleYear;
    private TextView serieExampleGenres;
    private String[] serieExampleValues;

    /**
     * Same scheme over serieRowValues and the six serie samples; for example, up1 = 1 shows "#123"
     * here.
     */
    private void updateSerieExampleText() {
        int up1 = serieRowValues.indexOf(serieUpperRow1.getValue());
        int up2 = serieRowValues.indexOf(serieUpperRow2.getValue());
        int low1 = serieRowValues.indexOf(serieLowerRow1.getValue());
        int low2 = serieRowValues.indexOf(serieLowerRow2.getValue());

        serieExampleNum.setText(serieExampleValues[up1] + (up1 > 0 && up2 > 0 ? getSeparatorText(serieSeparator1) : ""));
        serieExampleGroup.setText(serieExampleValues[up2]);
        serieExampleYear.setText(serieExampleValues[low1] + (low1 > 0 && low2 > 0 ? getSeparatorText(serieSeparator2) : ""));
        serieExampleGenres.setText(serieExampleValues[low2]);
    }

    private TextView titleExampleNum;
    private TextView titleExampleGroup;
    private TextView titleExampleYear;
    private TextView titleExampleGenres;
    private String[] titleExampleValues;

    /**
     * Same scheme for the title row; upper and lower slots are all looked up in upperRowValues,
     * since they share one option list.
     */
    private void updateTitleExampleText() {
        int up1 = upperRowValues.indexOf(upperRow1.getValue());
        int up2 = upperRowValues.indexOf(upperRow2.getValue());
        int low1 = upperRowValues.indexOf(lowerRow1.getValue());
        int low2 = upperRowValues.indexOf(lowerRow2.getValue());

        titleExampleNum.setText(titleExampleValues[up1] + (up1 > 0 && up2 > 0 ? getSeparatorText(separator1) : ""));
        titleExampleGroup.setText(titleExampleValues[up2]);
        titleExampleYear.setText(titleExampleValues[low1] + (low1 > 0 && low2 > 0 ? getSeparatorText(separator2) : ""));
        titleExampleGenres.setText(titleExampleValues[low2]);
    }

    /**
     * Runs when a title slot is clicked. It builds the slot's options from copies of the full
     * lists minus the values held by the other three slots, stores them on the preference, then
     * replaces the open dialog with one showing the narrowed list.
     */
    private Preference.OnPreferenceClickListener upperRowClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final ListPreference listPref = (ListPreference) preference;
            // Cloned on each click so removals never shrink the full lists that later clicks start
            // from.
            ArrayList<String> entries = (ArrayList<String>) upperRowEntries.clone();
            ArrayList<String> values = (ArrayList<String>) upperRowValues.clone();

            // remove any already selected values, except current
            ListPreference[] allPrefs = new ListPreference[]{upperRow1, upperRow2, lowerRow1, lowerRow2};
            for (int i = 0; i < allPrefs.length; i++) {
                if (preference != allPrefs[i]) {
                    // not this field
                    String value = allPrefs[i].getValue();
                    // "None" is never removed, so any number of slots may stay empty at once.
                    if (!"None".equals(value)) {
                        // and is some valid value 
                        int idx = values.indexOf(value);
                        // When two other slots hold the same value, the first lookup removes it
                        // and the second gives -1 and is skipped. Entries and values are removed
                        // at the same index to keep each label paired with its value.
                        if (idx != -1) {
                            // remove from possible options
                            entries.remove(idx);
                            values.remove(idx);
                        }
                    }
                }
            }

            // For example, if the other slots hold the fourth and eighth values and one holds
            // "None", this list is two shorter than the full one and still holds this slot's own
            // choice.
            listPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            listPref.setEntryValues(values.toArray(new CharSequence[values.size()]));

            // Cleared so the click made inside the runnable does not run this listener again and
            // loop; it is attached again once the dialog has reopened.
            preference.setOnPreferenceClickListener(null);

            // reopen the dialog so the narrowed option list is shown
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The old dialog's dismiss callback arrives only after the new dialog is
                    // shown and would clear it from the preference, so that an item picked in the
                    // new dialog is never stored. The callback is removed before dismissing.
                    ((ListPreference) preference).getDialog().setOnDismissListener(null);
                    ((ListPreference) preference).getDialog().dismiss();
                    // Searches the screen's root adapter, so the index passed on is an adapter
                    // position, not a ListView row that would also count the header added in
                    // onCreateView.
                    ListAdapter listAdapter = getPreferenceScreen().getRootAdapter();
                    int itemsCount = listAdapter.getCount();

                    for (int itemNumber = 0; itemNumber < itemsCount; itemNumber++) {
                        if (listAdapter.getItem(itemNumber).equals(preference)) {
                            getPreferenceScreen().onItemClick(null, null, itemNumber, 0);
                            // Restored only after the preference is found and clicked, so the next
                            // user click narrows the list again.
                            preference.setOnPreferenceClickListener(upperRowClickListener);
                            break;
                        }
                    }

                }
            });
            return true;
        }

    };

    /**
     * Same narrowing and reopening as upperRowClickListener, over the serie option lists and the
     * four serie slots.
     */
    private Preference.OnPreferenceClickListener serieRowClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final ListPreference listPref = (ListPreference) preference;
            ArrayList<String> entries = (ArrayList<String>) serieRowEntries.clone();
            ArrayList<String> values = (ArrayList<String>) serieRowValues.clone();

            // remove any already selected values, except current
            ListPreference[] allPrefs = new ListPreference[]{serieUpperRow1, serieUpperRow2, serieLowerRow1, serieLowerRow2};
            for (int i = 0; i < allPrefs.length; i++) {
                if (preference != allPrefs[i]) {
                    // not this field
                    String value = allPrefs[i].getValue();
                    if (!"None".equals(value)) {
                        // and is some valid value
                        int idx = values.indexOf(value);
                        if (idx != -1) {
                            // remove from possible options
                            entries.remove(idx);
                            values.remove(idx);
                        }
                    }
                }
            }

            listPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            listPref.setEntryValues(values.toArray(new CharSequence[values.size()]));

            preference.setOnPreferenceClickListener(null);

            // reopen the dialog so the narrowed option list is shown
            getActivity().runOnUiThread(new Runnable() {
                // The dismiss listener is removed before dismissing for the reason given in
                // upperRowClickListener; the preference is then clicked again at its adapter
                // position.
                @Override
                public void run() {
                    ((ListPreference) preference).getDialog().setOnDismissListener(null);
                    ((ListPreference) preference).getDialog().dismiss();
                    ListAdapter listAdapter = getPreferenceScreen().getRootAdapter();
                    int itemsCount = listAdapter.getCount();

                    for (int itemNumber = 0; itemNumber < itemsCount; itemNumber++) {
                        if (listAdapter.getItem(itemNumber).equals(preference)) {
                            getPreferenceScreen().onItemClick(null, null, itemNumber, 0);
                            preference.setOnPreferenceClickListener(serieRowClickListener);
                            break;
                        }
                    }

                }
            });
            return true;
        }

    };

    /**
     * Same narrowing and reopening as upperRowClickListener, over the movie option lists and the
     * four movie slots.
     */
    private Preference.OnPreferenceClickListener movieRowClickListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final ListPreference listPref = (ListPreference) preference;
            ArrayList<String> entries = (ArrayList<String>) movieRowEntries.clone();
            ArrayList<String> values = (ArrayList<String>) movieRowValues.clone();

            // remove any already selected values, except current
            ListPreference[] allPrefs = new ListPreference[]{movieUpperRow1, movieUpperRow2, movieLowerRow1, movieLowerRow2};
            for (int i = 0; i < allPrefs.length; i++) {
                if (preference != allPrefs[i]) {
                    // not this field
                    String value = allPrefs[i].getValue();
                    if (!"None".equals(value)) {
                        // and is some valid value
                        int idx = values.indexOf(value);
                        if (idx != -1) {
                            // remove from possible options
                            entries.remove(idx);
                            values.remove(idx);
                        }
                    }
                }
            }

            listPref.setEntries(entries.toArray(new CharSequence[entries.size()]));
            listPref.setEntryValues(values.toArray(new CharSequence[values.size()]));

            preference.setOnPreferenceClickListener(null);

            // reopen the dialog so the narrowed option list is shown
            getActivity().runOnUiThread(new Runnable() {
                // Dismiss handling and the repeated click work as in upperRowClickListener, with
                // movieRowClickListener restored afterwards.
                @Override
                public void run() {
                    ((ListPreference) preference).getDialog().setOnDismissListener(null);
                    ((ListPreference) preference).getDialog().dismiss();
                    ListAdapter listAdapter = getPreferenceScreen().getRootAdapter();
                    int itemsCount = listAdapter.getCount();

                    for (int itemNumber = 0; itemNumber < itemsCount; itemNumber++) {
                        if (listAdapter.getItem(itemNumber).equals(preference)) {
                            getPreferenceScreen().onItemClick(null, null, itemNumber, 0);
                            preference.setOnPreferenceClickListener(movieRowClickListener);
                            break;
                        }
                    }

                }
            });
            return true;
        }

    };

    /**
     * Identifies this screen to the settings host; the two getters below give its drawer entry and
     * its title resource.
     */
    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.LIST_CUSTOMIZATION_SETTINGS;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public int getTitleResId() {
        return R.string.list_customization;
    }

    /**
     * Maps the separator's shown summary to the text inserted between two slots: "-" gives " - ",
     * "," gives ", ", and any other summary, including null, gives a single space.
     */
    private String getSeparatorText(ListPreference separatorPref) {
        CharSequence value = separatorPref.getSummary();
        if ("-".equals(value)) {
            return " - ";
        } else if (",".equals(value)) {
            return ", ";
        } else {
            return " ";
        }
    }
}
