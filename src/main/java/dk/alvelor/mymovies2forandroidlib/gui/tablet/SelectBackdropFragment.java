/*
 * Reuses SelectPosterFragment's whole flow, pointed at backdrops by the constructor. It sets the
 * inherited fields that choose the picture type, the response key that holds the image list, the
 * load command, and the info field that a contribution updates.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Lists the backdrops of a movie to pick the user's own, rate them, set their language, report
 * them or contribute a new one: the poster screen working on the movie's backdrops.
 */
public class SelectBackdropFragment extends SelectPosterFragment {

    public SelectBackdropFragment() {
        // The fields are set in the constructor, so they are in place before any lifecycle method
        // of the superclass can read them.
        super();
        pictureType = "Backdrop";
        imagesListKey = "backdrops";
        loadImagesCommand = ResponseParser.Command.CommandLoadMovieBackdrops;
        contributeField = DataLoader.InfoField.BACKDROP;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.SELECT_BACKDROP;
    }

    @Override
    public int getTitleResId() {
        return R.string.select_backdrop;
    }
}
