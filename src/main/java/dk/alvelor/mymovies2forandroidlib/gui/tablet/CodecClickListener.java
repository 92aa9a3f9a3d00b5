/*
 * Opens a list dialog of every audio format except UNDEFINED and passes the pick to
 * CodecSelectedCallback. That callback stores the format in the shared MediaProperties and updates
 * both the codec view and the channels view. Each entry uses the format's label as its key so
 * fromLabel can map the pick back, while the shown text may be localized.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;
import android.widget.TextView;

import app.movies.model.MediaProperties;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;

/**
 * <p>A listener for the audio codec lookup.</p>
 */
class CodecClickListener implements View.OnClickListener {
    final ContributeFragment fragment;
    final MediaProperties    props;
    final TextView codecView;
    /**
     * Kept so that the callback can reset the channels display, because the channels offered
     * depend on the format.
     */
    final TextView channelsView;
    
    CodecClickListener(ContributeFragment parent, MediaProperties contribution, TextView audioFormatView, TextView channelView) {
        fragment = parent; 
        props = contribution;
        codecView = audioFormatView;
        channelsView = channelView;
    }
 
    @Override
    public void onClick(View v) {
        ArrayList<DialogHelper.StringItem> codecs = new ArrayList<DialogHelper.StringItem>();
        for (MovieDatabase.AudioFormat item : MovieDatabase.AudioFormat.values()) {
            if (item == MovieDatabase.AudioFormat.UNDEFINED)
                continue;
            // Three formats show text that differs from their label: OTHER shows the localized
            // word, PCM_UNCOMPRESSED adds the localized uncompressed note in parentheses, and
            // MPEG_AUDIO shows MPEG followed by the localized audio word.
            if (item == MovieDatabase.AudioFormat.OTHER)
                codecs.add(new DialogHelper.StringItem(item.label, fragment.getString(R.string.Other)));
            else if (item == MovieDatabase.AudioFormat.PCM_UNCOMPRESSED)
                codecs.add(new DialogHelper.StringItem(item.label, String.format("%s (%s)", item.label, fragment.getString(R.string.uncompressed))));
            else if (item == MovieDatabase.AudioFormat.MPEG_AUDIO)
                codecs.add(new DialogHelper.StringItem(item.label, String.format("%s %s", "MPEG", fragment.getString(R.string.audio))));
            else
                codecs.add(new DialogHelper.StringItem(item.label, item.label));
        }
        DialogHelper.showStringListDialog(fragment.getActivity(), fragment.getString(R.string.type), props.audioFormat.label, codecs.toArray(new DialogHelper.StringItem[0]), new CodecSelectedCallback(this));
    }
}
