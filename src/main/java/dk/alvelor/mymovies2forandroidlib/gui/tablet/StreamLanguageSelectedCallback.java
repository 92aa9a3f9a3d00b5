package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.AudioType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymoviesforandroidfree.R;

class StreamLanguageSelectedCallback implements DialogHelper.AudioLanguageListener {
    final StreamLanguageClickListener clickListener;
    
    StreamLanguageSelectedCallback(StreamLanguageClickListener parent) {
        clickListener = parent;
    }
    
    @Override
    public void onAudioLanguageChosen(MovieDatabase.AudioType mediaKind, Language format) {
        // Both fields are stored first, because the view updates below read them back from props.
        clickListener.props.mediaKind = mediaKind;
        clickListener.props.format = format;
        // UNDEFINED hides the flag; LANGUAGE shows the language's flag and every other kind shows
        // the generic "other" drawable.
        if (clickListener.props.mediaKind == AudioType.UNDEFINED) {
            clickListener.flagView.setVisibility(View.GONE);
        } else {
            clickListener.flagView.setVisibility(View.VISIBLE);
            clickListener.flagView.setImageResource(clickListener.props.mediaKind==AudioType.LANGUAGE ? clickListener.props.format.flagResId :  R.drawable.other);                
        }
        // Only LANGUAGE shows the language name; otherwise the kind's label resource is shown and
        // format is not read.
        clickListener.labelView.setText(clickListener.props.mediaKind == AudioType.LANGUAGE ? 
                Language.getDisplayName(clickListener.fragment.getActivity(), clickListener.props.format) :
                    clickListener.fragment.getString(mediaKind.labelResId));
    }
}
