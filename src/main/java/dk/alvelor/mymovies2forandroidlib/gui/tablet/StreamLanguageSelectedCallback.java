/*
 * Applies the audio kind and language chosen in the dialog that StreamLanguageClickListener opens
 * and stores both on the shared MediaProperties, so the next click reopens the dialog on them. The
 * flag and label views then show the choice the same way as for subtitles, keyed on AudioType
 * instead.
 */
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
        clickListener.props.audioType = mediaKind;
        clickListener.props.language = format;
        // UNDEFINED hides the flag entirely, LANGUAGE shows the flag of the chosen language, and
        // any other kind shows the generic other drawable.
        if (clickListener.props.audioType == AudioType.UNDEFINED) {
            clickListener.flagView.setVisibility(View.GONE);
        } else {
            clickListener.flagView.setVisibility(View.VISIBLE);
            clickListener.flagView.setImageResource(clickListener.props.audioType==AudioType.LANGUAGE ? clickListener.props.language.flagResId :  R.drawable.other);                
        }
        // Only LANGUAGE shows the language name; otherwise the kind's label resource is shown and
        // language is not read.
        clickListener.labelView.setText(clickListener.props.audioType == AudioType.LANGUAGE ? 
                Language.getDisplayName(clickListener.fragment.getActivity(), clickListener.props.language) :
                    clickListener.fragment.getString(mediaKind.labelResId));
    }
}
