/*
 * Shows one of five welcome pages, chosen by an integer index that is set through setPage and kept
 * across fragment recreation through the saved instance state. On creation it works out a country
 * and a language from the app preferences, falling back to the system locale and then to app
 * defaults, and writes the result back. Page 1 lets the user pick country and language, page 3
 * lets the user pick a black or white theme, and page 4 ends the welcome flow and opens the main
 * screen. After inflation, and whenever the host calls applyTheme, the page's views are recoloured
 * from the stored "ApplicationTheme" value.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerApi;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.MainActivity;
import dk.alvelor.mymovies2forandroidlib.gui.androidtv.MainAndroidTvActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.WelcomeBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.SimpleViewPagerIndicator;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.Locale;

/**
 * A page index outside 0 to 4 inflates nothing, so onCreateView returns whatever pageView already
 * holds, which is null on first creation.
 */
public class WelcomePageFragment extends Fragment {

    /**
     * Page index from 0 to 4 that selects the layout, the bindings and the recolouring branch; it
     * defaults to 0.
     */
    private int page;
    /**
     * Root of the inflated page layout; it stays null until onCreateView inflates a page, and
     * applyTheme does nothing while it is null.
     */
    private ViewGroup pageView = null;

    /**
     * Current choices shown on page 1; both start as UNDEFINED and are replaced in onCreate by
     * loadCountry and loadLanguage, then by the dialog callbacks.
     */
    MovieDatabase.Country country = MovieDatabase.Country.UNDEFINED;
    MovieDatabase.Language language = MovieDatabase.Language.UNDEFINED;


    /**
     * Because the framework rebuilds the fragment through this constructor, the page index comes
     * back only through the "page" key written in onSaveInstanceState.
     */
    public WelcomePageFragment() {
        // Required empty public constructor
    }

    /**
     * Shows the current country and language on two text views and opens a dropdown dialog when
     * either is tapped; a selection is saved to the app preferences at once, then stored in the
     * field, then shown on the label.
     */
    private void bindSpinners(final View v) {


        final TextView countrySpinner = (TextView) v.findViewById(R.id.country_spinner);
        countrySpinner.setText(getString(country.nameResId));
        countrySpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showCountryDropDown(getActivity(), country, false, new DialogHelper.CountryListener() {
                    @Override
                    public void onCountrySelected(MovieDatabase.Country value) {
                        // Stores the country by its name, the same key and form that loadCountry
                        // reads back with fromName.
                        AppSettings.getInstance().getAppPreferences().edit().putString("country", value.name).apply();
                        country = value;
                        countrySpinner.setText(getString(country.nameResId));
                    }
                });
            }
        });
        final TextView languageSpinner = (TextView) v.findViewById(R.id.language_spinner);
        // The language label comes from getDisplayName with the activity context rather than from
        // a string resource id, unlike the country label.
        languageSpinner.setText(MovieDatabase.Language.getDisplayName(getActivity(), language));
        languageSpinner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                DialogHelper.showLanguageDropDown(getActivity(), language, false, new DialogHelper.LanguageListener() {
                    @Override
                    public void onLanguageSelected(MovieDatabase.Language value) {
                        // Stores the language by its code, which loadLanguage parses back with
                        // fromCode.
                        AppSettings.getInstance().getAppPreferences().edit().putString("language", value.code).apply();
                        language = value;
                        languageSpinner.setText(MovieDatabase.Language.getDisplayName(getActivity(), language));
                    }
                });
            }
        });




    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Uses the current page as the default, so a bundle without the key leaves the index
            // unchanged; a saved value overrides any earlier setPage call.
            page = savedInstanceState.getInt("page", page);
        }
        // These must run before onCreateView, which the fragment lifecycle guarantees, because
        // bindSpinners reads both fields; each load also writes its resolved value back to
        // preferences.
        loadCountry();
        loadLanguage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the index so a fragment rebuilt with the empty constructor inflates the same page.
        outState.putInt("page", page);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        switch (page) {

            // Pages 0 and 2 are static; pages 1, 3 and 4 get their click handlers bound right
            // after inflation.
            case 0:
                pageView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_page1, container, false);
                break;
            case 1:
                pageView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_page2, container, false);
                bindSpinners(pageView);
                break;
            case 2:
                pageView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_page3, container, false);
                break;
            case 3:
                pageView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_page4, container, false);
                bindThemeButtons(pageView);
                break;
            case 4:
                pageView = (ViewGroup) inflater.inflate(
                        R.layout.welcome_page5, container, false);
                bindGetStartedButton(pageView);
                break;



        }
        // Colours the fresh page to match the stored theme; it is skipped when no page was
        // inflated.
        applyTheme(getActivity());

        return pageView;
    }

    /**
     * Both buttons share one listener that tells them apart by identity: the chosen one gets the
     * selected background, the theme is saved, and the host activity and page indicator are
     * refreshed. The host must be a WelcomeBaseActivity containing a SimpleViewPagerIndicator with
     * id page_indicator, or the casts in the listener throw ClassCastException.
     */
    private void bindThemeButtons(View pageView) {


        final TextView blackButton = (TextView) pageView.findViewById(R.id.black);
        final TextView whiteButton = (TextView) pageView.findViewById(R.id.white);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if ( view == blackButton  ) {
                    blackButton.setBackgroundResource(R.drawable.welcome_button_selected);
                    whiteButton.setBackgroundResource(R.drawable.welcome_button_default_black);
                    blackButton.setTextColor(getResources().getColor(android.R.color.black));
                    whiteButton.setTextColor(getResources().getColor(android.R.color.white));
                    // commit() writes synchronously, so the new theme is already stored before the
                    // host refresh calls that follow.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("ApplicationTheme", "Black").commit();
                }
                else {
                    // In the white state both labels use black text, whereas in the black state
                    // the unselected white button keeps white text.
                    blackButton.setBackgroundResource(R.drawable.welcome_button_default_black);
                    whiteButton.setBackgroundResource(R.drawable.welcome_button_selected);
                    blackButton.setTextColor(getResources().getColor(android.R.color.black));
                    whiteButton.setTextColor(getResources().getColor(android.R.color.black));
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putString("ApplicationTheme", "White").commit();
                }
                ((WelcomeBaseActivity) getActivity()).refreshTextColors();
                ((SimpleViewPagerIndicator) getActivity().findViewById(R.id.page_indicator)).updateTheme();
            }

        };
        blackButton.setOnClickListener(listener);
        whiteButton.setOnClickListener(listener);
        // Restores the initial look from the stored theme, with "Black" as the default; any other
        // stored value leaves both buttons with the layout's own styling.
        String theme = PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("ApplicationTheme", "Black");
        if (theme.equals("Black")) {
            blackButton.setBackgroundResource(R.drawable.welcome_button_selected);
            whiteButton.setBackgroundResource(R.drawable.welcome_button_default_black);
            blackButton.setTextColor(getResources().getColor(android.R.color.black));
            whiteButton.setTextColor(getResources().getColor(android.R.color.white));
        } else if (theme.equals("White")) {
            blackButton.setBackgroundResource(R.drawable.welcome_button_default_black);
            whiteButton.setBackgroundResource(R.drawable.welcome_button_selected);
            blackButton.setTextColor(getResources().getColor(android.R.color.black));
            whiteButton.setTextColor(getResources().getColor(android.R.color.black));
        }


    }


    /**
     * Must be called before the view is created, because onCreateView and applyTheme both branch
     * on this index.
     */
    public void setPage(int page) {
        this.page = page;
    }

    /**
     * Reads "ApplicationTheme" from the default preferences, defaulting to "Black", sets the page
     * background, then recolours the views of the current page by their ids; a theme value other
     * than Black or White changes nothing. Each id used for a page must exist in that page's
     * layout, since findViewById would otherwise return null and the cast call would throw.
     * Example: page 2 with "White" sets background_white, colours text1 and text2 with
     * text_1_white, and swaps the image to wellcome_page_3_white.
     */
    public void applyTheme(Activity activity) {
        if (pageView == null) {
            return;
        }
        String theme = PreferenceManager.getDefaultSharedPreferences(activity).getString("ApplicationTheme", "Black");

        if (theme.equals("Black")) {

            pageView.setBackgroundColor(activity.getResources().getColor(R.color.background_black));

            switch (page) {
                case 0:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text3)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text4)).setTextColor(activity.getResources().getColor(R.color.text_1_black));

                    break;
                // Page 1 colours text3, text4 and both selectors, and also gives the selectors the
                // black button background, which is replaced by the white one in the white branch.
                case 1:
                    ((TextView) pageView.findViewById(R.id.text3)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text4)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.country_spinner)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.language_spinner)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.country_spinner)).setBackground(activity.getResources().getDrawable(R.drawable.welcome_button_black));
                    ((TextView) pageView.findViewById(R.id.language_spinner)).setBackground(activity.getResources().getDrawable(R.drawable.welcome_button_black));
                    break;
                // Page 2 switches its picture instead of a button background, so the image matches
                // the theme.
                case 2:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((ImageView) pageView.findViewById(R.id.image)).setImageResource(R.drawable.wellcome_page_3);
                    break;
                case 3:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text3)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    break;
                case 4:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.get_started)).setTextColor(activity.getResources().getColor(R.color.text_1_black));
                    ((TextView) pageView.findViewById(R.id.get_started)).setBackground(activity.getResources().getDrawable(R.drawable.welcome_button_black));
                    break;
            }

        } else if (theme.equals("White")) {

            // Mirrors the black branch case by case, using the _white colour and drawable
            // resources.
            pageView.setBackgroundColor(activity.getResources().getColor(R.color.background_white));
            switch (page) {
                case 0:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text3)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text4)).setTextColor(activity.getResources().getColor(R.color.text_1_white));

                    break;
                case 1:
                    ((TextView) pageView.findViewById(R.id.text3)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text4)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.country_spinner)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.language_spinner)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.country_spinner)).setBackground(activity.getResources().getDrawable(R.drawable.welcome_button_white));
                    ((TextView) pageView.findViewById(R.id.language_spinner)).setBackground(activity.getResources().getDrawable(R.drawable.welcome_button_white));
                    break;
                case 2:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((ImageView) pageView.findViewById(R.id.image)).setImageResource(R.drawable.wellcome_page_3_white);
                    break;
                case 3:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text3)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    break;
                case 4:
                    ((TextView) pageView.findViewById(R.id.text1)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.text2)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.get_started)).setTextColor(activity.getResources().getColor(R.color.text_1_white));
                    ((TextView) pageView.findViewById(R.id.get_started)).setBackground(activity.getResources().getDrawable(R.drawable.welcome_button_white));
                    break;
            }
        }
    }
    /**
     * Resolves the language in this order: a stored code, else the system locale's language code,
     * and if the result is UNDEFINED or NEUTRAL, AppSettings.defaultLanguage. For example, with
     * nothing stored and a system code that fromCode does not recognise, the default language is
     * used and its code is saved.
     */
    private void loadLanguage() {

        String entry = AppSettings.getInstance().getAppPreferences().getString("language", "");
        if (TextUtils.isEmpty(entry) == true) {
            // None loaded, try setting from the system language
            String lang = Locale.getDefault().getLanguage();
            language = MovieDatabase.Language.fromCode(lang);
            if (language == MovieDatabase.Language.UNDEFINED || language==MovieDatabase.Language.NEUTRAL) {
                language = AppSettings.defaultLanguage;
            }
        }
        else {
            language = MovieDatabase.Language.fromCode(entry);
            if (language == MovieDatabase.Language.UNDEFINED || language==MovieDatabase.Language.NEUTRAL) {
                language = AppSettings.defaultLanguage;
            }
        }
        // Saving the resolved code means later calls take the stored branch and read a non-empty
        // entry.
        AppSettings.getInstance().getAppPreferences().edit().putString("language", language.code).apply();
    }



    /**
     * Only page 4 has this button; tapping it completes the welcome flow under the
     * "GuideCompleted" event name.
     */
    private void bindGetStartedButton(View pageView) {

        View getStartedButton = pageView.findViewById(R.id.get_started);
        getStartedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWelcome("GuideCompleted");
            }

        });
    }
    /**
     * Turns off "ShowWelcome" in the private preferences file named by MyMoviesApp.appName, which
     * is separate from both the default preferences and the AppSettings preferences. It then
     * reports the event, opens the TV or standard main activity depending on the device type, and
     * finishes the host.
     */
    private void finishWelcome(String reportEvent) {
        Context context = getActivity();
        SharedPreferences.Editor ed = context.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE).edit();
        ed.putBoolean("ShowWelcome", false);
        // commit() stores the flag synchronously, before the activity switch begins.
        ed.commit();
        // The cast on null chooses the reportUserEvent overload taking a ResponseCallback; passing
        // null ignores any response.
        ServerApi.reportUserEvent(reportEvent, (ServerResponseHandler.ResponseCallback) null);
        Intent intent = new Intent(context, AppSettings.getInstance().getDeviceType() == AppSettings.DeviceType.ANDROID_TV ? MainAndroidTvActivity.class : MainActivity.class);
        startActivity(intent);
        // Finishing the host removes the welcome screen from the back stack, so Back from the main
        // screen does not return to it.
        getActivity().finish();
    }


    /**
     * Same resolution as loadLanguage but keyed by country name: a stored name, else the system
     * country's display name rendered in English through Locale.US, and if fromName gives
     * UNDEFINED or ANY, AppSettings.defaultCountry.
     */
    private void loadCountry()
    {
        String entry = AppSettings.getInstance().getAppPreferences().getString("country", "");
        if (TextUtils.isEmpty(entry) == true)
        {
            // None loaded, try setting from the system country
            String countryName = Locale.getDefault().getDisplayCountry(Locale.US);
            country = MovieDatabase.Country.fromName(countryName);
            if (country == MovieDatabase.Country.UNDEFINED || country==MovieDatabase.Country.ANY) {
                country = AppSettings.defaultCountry;
            }
        }
        else
        {
            country = MovieDatabase.Country.fromName(entry);
            if (country == MovieDatabase.Country.UNDEFINED || country==MovieDatabase.Country.ANY) {
                country = AppSettings.defaultCountry;
            }
        }
        // Saving the resolved name means the next creation reads a stored value instead of the
        // locale.
        AppSettings.getInstance().getAppPreferences().edit().putString("country", country.name).apply();
    }

}
