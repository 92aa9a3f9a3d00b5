package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

/**
 * <p>Listener for the backdrop alignment button. The current alignment is read from
 * the tag of the type view.</p>
 */
class ArtworkSourceClickListener implements View.OnClickListener {
    final ContributeFragment  fragment;
    final TextView            typeView;
    final View                containerView;
    
    ArtworkSourceClickListener(ContributeFragment parent, TextView tagView, View view) {
        fragment = parent;    
        typeView = tagView;
        containerView = view;
    }

    @Override
    public void onClick(View v) {
        // The current alignment is read from the type view's tag, which holds the plain label
        // rather than the localised text.
        DialogHelper.showPeriodDropDown(fragment.getActivity(), MovieDatabase.BackdropAlignment.fromLabel((String)typeView.getTag()),  new ArtworkSourceSelectedCallback(this));
    }
}
