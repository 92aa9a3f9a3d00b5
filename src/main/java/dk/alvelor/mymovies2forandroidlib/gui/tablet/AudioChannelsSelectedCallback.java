/*
 * Writes the channel layout picked in the list dialog into the shared MediaProperties and shows it
 * in the channels view.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.AudioChannels;
import dk.alvelor.mymoviesforandroidfree.R;

class AudioChannelsSelectedCallback implements DialogHelper.StringPickListener {
    final AudioChannelsClickListener clickListener;
    
    AudioChannelsSelectedCallback(AudioChannelsClickListener parent) {
        clickListener = parent;
    }
    
    @Override
    public void onStringPicked(String label) {
        clickListener.props.audioChannels = MovieDatabase.AudioChannels.fromLabel(label);
        // A label that resolves to UNDEFINED is shown as the localized not-specified text instead
        // of its raw label.
        clickListener.channelsView.setText(clickListener.props.audioChannels == AudioChannels.UNDEFINED ? clickListener.fragment.getString(R.string.not_specified) : clickListener.props.audioChannels.label);        
    }
}
