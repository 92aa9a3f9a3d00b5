package dk.alvelor.mymovies2forandroidlib.gui.details;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

/**
 * Passes the country picked in the dropdown to the adapter's listener as onMovieCountrySelected. Nothing is
 * sent when no listener is set.
 */
class CountrySelectionCallback implements DialogHelper.CountryListener {

    final CountryClickListener outer;

    CountrySelectionCallback(CountryClickListener listener) {
        this.outer = listener;
    }

    @Override
    public void onCountrySelected(MovieDatabase.Country country) {
        if (outer.adapter.listener != null) {
            outer.adapter.listener.onMovieCountrySelected(outer.movie, country);
        }
    }
}
