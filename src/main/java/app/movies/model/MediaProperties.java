package app.movies.model;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

public class MediaProperties {

    /**
     * -1 marks an unset position; the enum fields start at UNDEFINED rather than null.
     */
    public int position = -1;
    public MovieDatabase.AudioType mediaKind = MovieDatabase.AudioType.UNDEFINED;
    public MovieDatabase.AudioFormat quality = MovieDatabase.AudioFormat.UNDEFINED;
    public MovieDatabase.AudioChannels source = MovieDatabase.AudioChannels.UNDEFINED;

    public MovieDatabase.Language format = MovieDatabase.Language.UNDEFINED;

}
