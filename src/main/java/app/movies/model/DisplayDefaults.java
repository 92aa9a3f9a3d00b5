package app.movies.model;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

/**
 * Display settings. UNDEFINED and a position of -1 mean not chosen.
 */
public class DisplayDefaults {

    public MovieDatabase.DisplayMode mode = MovieDatabase.DisplayMode.UNDEFINED;
    public MovieDatabase.DisplayGrouping grouping = MovieDatabase.DisplayGrouping.UNDEFINED;
    public int position = -1;

}
