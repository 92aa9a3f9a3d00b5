/*
 * Declares an empty interface with no methods, usable only as a type tag.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

public interface TabletFragmentMarker {
}
