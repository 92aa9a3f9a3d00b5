/*
 * Groups a position with audio type, format, channel and language values as public mutable fields;
 * -1 and UNDEFINED mark unset values, and nothing here validates them.
 */
package app.movies.model;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

public class MediaProperties {

    public int position = -1;
    public MovieDatabase.AudioType audioType = MovieDatabase.AudioType.UNDEFINED;
    public MovieDatabase.AudioFormat audioFormat = MovieDatabase.AudioFormat.UNDEFINED;
    public MovieDatabase.AudioChannels audioChannels = MovieDatabase.AudioChannels.UNDEFINED;

    public MovieDatabase.Language language = MovieDatabase.Language.UNDEFINED;

}
