package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;

/**
 * <p>Listener for the backdrop content type button. The current type is read from
 * the tag of the type view.</p>
 */
class ArtworkTypeClickListener implements View.OnClickListener {
    final ContributeFragment  fragment;
    final TextView            typeView;
    final View                containerView;
    
    ArtworkTypeClickListener(ContributeFragment parent, TextView tagView, View view) {
        fragment = parent;    
        typeView = tagView;
        containerView = view;
    }

    @Override
    public void onClick(View v) {
        // The current content type is read from the type view's tag, which the callback keeps as
        // the plain label rather than the localised text.
        DialogHelper.showNativeLanguageDropDown(fragment.getActivity(), MovieDatabase.BackdropContentType.fromLabel((String)typeView.getTag()), new ArtworkTypeSelectedCallback(this));
    }
}
