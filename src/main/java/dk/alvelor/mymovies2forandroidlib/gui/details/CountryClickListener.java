/*
 * Opens a country dropdown on click at the movie's stored country; the CountrySelectionCallback it
 * passes reads this listener's adapter and movie fields to report the pick.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.view.View;

import app.movies.model.MovieItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

class CountryClickListener implements View.OnClickListener {

    final MovieItem movie;
    final MovieDetailsAdapter adapter;

    CountryClickListener(MovieDetailsAdapter adapter, MovieItem movie) {
        this.adapter = adapter;
        this.movie = movie;
    }

    @Override
    public void onClick(View v) {
        // Maps the stored name back to a Country for the dropdown's initial choice.
        MovieDatabase.Country country = MovieDatabase.Country.fromName(movie.getSelectedCountry());
        DialogHelper.showCountryDropDown(v.getContext(), country, false, new CountrySelectionCallback(this));
    }
}
