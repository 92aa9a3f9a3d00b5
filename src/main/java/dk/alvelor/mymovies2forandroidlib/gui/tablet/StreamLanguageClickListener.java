/*
 * Opens the audio language dialog with the stream's current audio kind and language, taken from
 * the shared MediaProperties. It passes a StreamLanguageSelectedCallback that writes the choice
 * back and updates the flag and label views given here.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.movies.model.MediaProperties;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;

class StreamLanguageClickListener implements View.OnClickListener {
    final ContributeFragment  fragment;
    final MediaProperties     props;
    final ImageView           flagView;
    final TextView            labelView;
    
    StreamLanguageClickListener(ContributeFragment theFragment, MediaProperties theDefaults, 
            ImageView aFlagView, TextView aLabelView) {
        fragment = theFragment;    
        props = theDefaults;
        flagView = aFlagView;
        labelView = aLabelView;
    }

    @Override
    public void onClick(View v) {
        DialogHelper.showAudioLanguageDialog(fragment.getActivity(), props.audioType, props.language, new StreamLanguageSelectedCallback(this));
    }
}
