/*
 * Receives the yes/no choice from the watched dialog and writes the matching yes or no string into
 * the listener's watched view.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymoviesforandroidfree.R;

class WatchedResultCallback implements DialogHelper.BooleanListener {

    final WatchedClickListener clickListener;

    WatchedResultCallback(WatchedClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onBooleanSelected(boolean result) {
        clickListener.watchedView.setText(result ? clickListener.fragment.getString(R.string.yes) : clickListener.fragment.getString(R.string.no));
    }
}
