/*
 * Opens a yes/no dialog for the watched field when its row is tapped, starting from the field's
 * current text. The choice is written back to the same view by a WatchedResultCallback that holds
 * this listener.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymoviesforandroidfree.R;

class WatchedClickListener implements View.OnClickListener {

    final PersonalDataFragment fragment;
    final TextView watchedView;

    WatchedClickListener(PersonalDataFragment fragment, TextView watchedView) {
        this.fragment = fragment;
        this.watchedView = watchedView;
    }

    @Override
    public void onClick(View v) {
        // The initial choice is true only when the shown text equals the fragment's yes string.
        DialogHelper.showChoiceDialog(fragment.getActivity(),
                new CharSequence[]{},
                fragment.getString(R.string.yes).equals(watchedView.getText().toString()),
                false,
                fragment.getString(R.string.watched),
                new WatchedResultCallback(this),
                null);
    }
}
