package dk.alvelor.mymovies2forandroidlib.gui.details;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

/**
 * Passes the language picked in the dropdown to the adapter's listener as onMovieLanguageSelected. Nothing
 * is sent when no listener is set.
 */
class LanguageSelectionCallback implements DialogHelper.LanguageListener {

    final LanguageClickListener outer;

    LanguageSelectionCallback(LanguageClickListener listener) {
        this.outer = listener;
    }

    @Override
    public void onLanguageSelected(MovieDatabase.Language language) {
        if (outer.adapter.listener != null) {
            outer.adapter.listener.onMovieLanguageSelected(outer.movie, language);
        }
    }
}
