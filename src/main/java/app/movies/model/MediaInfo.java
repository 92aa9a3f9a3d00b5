/*
 * The getter returns the single final list itself, never null, so callers fill it in place.
 */
package app.movies.model;

import java.util.ArrayList;

/**
 * The genre names of a title as the web service lists them.
 */
public class MediaInfo {

    private final ArrayList<String> genreNames = new ArrayList<String>();

    public ArrayList<String> getGenreNames() {
        return genreNames;
    }
}
