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
        // The codec is looked up again by its label; the channel choice is reset because the
        // allowed channels depend on the codec.
        clickListener.props.quality = MovieDatabase.AudioFormat.fromLabel(label);
        clickListener.props.source = MovieDatabase.AudioChannels.UNDEFINED;
        // The display text repeats the special forms used in the codec list so the chosen entry
        // looks the same here.
        if (clickListener.props.quality == AudioFormat.OTHER)
            clickListener.codecView.setText(R.string.Other);
        else if (clickListener.props.quality == AudioFormat.UNDEFINED)
            clickListener.codecView.setText(R.string.not_specified);
        else if (clickListener.props.quality == AudioFormat.PCM_UNCOMPRESSED )
            clickListener.codecView.setText(String.format("%s (%s)", AudioFormat.PCM_UNCOMPRESSED.label, clickListener.fragment.getString(R.string.uncompressed)));
        else if (clickListener.props.quality == AudioFormat.MPEG_AUDIO )
            clickListener.codecView.setText(String.format("%s %s", "MPEG", clickListener.fragment.getString(R.string.audio)));
        else 
            clickListener.codecView.setText(clickListener.props.quality.label);
        // After the reset above, source is always UNDEFINED here, so this line always shows "not
        // specified".
        clickListener.channelsView.setText(clickListener.props.source == AudioChannels.UNDEFINED ? clickListener.fragment.getString(R.string.not_specified) : clickListener.props.source.label);        
    }
}
