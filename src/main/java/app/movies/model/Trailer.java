/*
 * Holds one trailer's download and clip data as public fields on a MediaItem of kind TRAILER. Clip
 * names, URLs and sizes sit in three lists that start empty; clipCount is a separate int that
 * nothing here derives from them.
 */
package app.movies.model;

import java.util.ArrayList;

import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

public class Trailer extends MediaItem {
    public String clipCountText;
    public String trailerUrl;
    public String trailerPath;
    public String language = "";
    public String quality = "";
    public String format = "";
    public String size = "";
    public ArrayList<String> clipNames = new ArrayList();
    public ArrayList<String> clipUrls = new ArrayList();
    public ArrayList<String> clipSizes = new ArrayList();
    public int clipCount = 0;
    public String countries = "";
    public String productionCompanies = "";
    public String actors = "";

    public Trailer() {
        super("", MovieDatabase.ItemKind.TRAILER);
    }
}
