/*
 * Applies the audio format picked from CodecClickListener's list: it stores the format in the
 * shared MediaProperties, clears the channel layout and refreshes the codec and channels views.
 * The codec text repeats the display strings built for the list, so the two must be changed
 * together.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.AudioChannels;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.AudioFormat;
import dk.alvelor.mymoviesforandroidfree.R;

class CodecSelectedCallback implements DialogHelper.StringPickListener {
    final CodecClickListener clickListener;
    
    CodecSelectedCallback(CodecClickListener parent) {
        clickListener = parent;
    }
    
    @Override
    public void onStringPicked(String label) {
        clickListener.props.audioFormat = MovieDatabase.AudioFormat.fromLabel(label);
        // Channels are cleared because AudioChannelsClickListener offers only the new format's
        // channels, and the old layout may not be among them.
        clickListener.props.audioChannels = MovieDatabase.AudioChannels.UNDEFINED;
        // UNDEFINED is not offered by the list but is still given the not-specified text here.
        if (clickListener.props.audioFormat == AudioFormat.OTHER)
            clickListener.codecView.setText(R.string.Other);
        else if (clickListener.props.audioFormat == AudioFormat.UNDEFINED)
            clickListener.codecView.setText(R.string.not_specified);
        else if (clickListener.props.audioFormat == AudioFormat.PCM_UNCOMPRESSED )
            clickListener.codecView.setText(String.format("%s (%s)", AudioFormat.PCM_UNCOMPRESSED.label, clickListener.fragment.getString(R.string.uncompressed)));
        else if (clickListener.props.audioFormat == AudioFormat.MPEG_AUDIO )
            clickListener.codecView.setText(String.format("%s %s", "MPEG", clickListener.fragment.getString(R.string.audio)));
        else 
            clickListener.codecView.setText(clickListener.props.audioFormat.label);
        // After the reset above, audioChannels is always UNDEFINED here, so this line always shows "not
        // specified".
        clickListener.channelsView.setText(clickListener.props.audioChannels == AudioChannels.UNDEFINED ? clickListener.fragment.getString(R.string.not_specified) : clickListener.props.audioChannels.label);        
    }
}
