/*
 * Opens a language dropdown on click at the movie's current language; the
 * LanguageSelectionCallback it passes reads this listener's adapter and movie fields to report the
 * pick.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.text.TextUtils;
import android.view.View;

import app.movies.model.MovieItem;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

class LanguageClickListener implements View.OnClickListener {

    final MovieItem movie;
    final MovieDetailsAdapter adapter;

    LanguageClickListener(MovieDetailsAdapter adapter, MovieItem movie) {
        this.adapter = adapter;
        this.movie = movie;
    }

    @Override
    public void onClick(View v) {
        // A null or empty name falls back to AppSettings.defaultLanguage; any other value is
        // looked up as a language code.
        MovieDatabase.Language language = TextUtils.isEmpty(movie.getLanguageName()) ? AppSettings.defaultLanguage : MovieDatabase.Language.fromCode(movie.getLanguageName());
        DialogHelper.showLanguageDropDown(v.getContext(), language, false, new LanguageSelectionCallback(this));
    }
}
