/*
 * Declares one boolean-returning callback for handling a back press.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

public interface BackPressHandler {
    boolean handleBackPressed();
}
