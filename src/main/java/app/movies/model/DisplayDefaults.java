package app.movies.model;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

/**
 * A subtitle track of a title: its kind, its language (when the kind is LANGUAGE) and its place
 * in the list. UNDEFINED and a priority of -1 mean not chosen.
 */
public class DisplayDefaults {

    public MovieDatabase.SubtitleType subtitleType = MovieDatabase.SubtitleType.UNDEFINED;
    public MovieDatabase.Language language = MovieDatabase.Language.UNDEFINED;
    public int priority = -1;

}
