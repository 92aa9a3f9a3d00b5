/*
 * Plain data holder with public mutable fields; every address defaults to the empty string, so
 * readers never meet null unless someone assigns it.
 */
package app.movies.model;

/**
 * The cover image addresses the web service gives for a title: the front in four sizes, the back
 * in three (the service sends no back thumb). Each holds "" until set.
 */
public class ImageUrls {

    public String thumb = "";
    public String bigThumb = "";
    public String medium = "";
    public String zoomable = "";

    public String bigThumbBack = "";
    public String mediumBack = "";
    public String zoomableBack = "";
}
