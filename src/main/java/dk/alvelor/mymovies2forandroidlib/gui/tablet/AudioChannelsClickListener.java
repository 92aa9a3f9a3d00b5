/*
 * Opens a single-choice list of the audio channel layouts that the current audio format allows,
 * and hands the pick to AudioChannelsSelectedCallback, which writes it into the shared
 * MediaProperties. The list is rebuilt on each click, so changing the format changes what is
 * offered.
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
 * <p>A listener for the audio channels lookup; it offers the channels of the selected codec.</p>
 */
class AudioChannelsClickListener implements View.OnClickListener {
    final ContributeFragment fragment;
    final MediaProperties    props;
    final TextView channelsView;
    
    AudioChannelsClickListener(ContributeFragment parent, MediaProperties contribution, TextView channelView) {
        fragment = parent; 
        props = contribution;
        channelsView = channelView;
    }
 
    @Override
    public void onClick(View v) {
        ArrayList<DialogHelper.StringItem> channels = new ArrayList<DialogHelper.StringItem>();
        // props.audioFormat and its channels are read with no null check, so a format must be set
        // before this click.
        for (MovieDatabase.AudioChannels item : props.audioFormat.channels) {
            // UNDEFINED is never offered, and each remaining entry uses its label as both key and
            // shown text.
            if (item == MovieDatabase.AudioChannels.UNDEFINED)
                continue;
            channels.add(new DialogHelper.StringItem(item.label, item.label));
        }
        DialogHelper.showStringListDialog(fragment.getActivity(), fragment.getString(R.string.audiochannels), props.audioChannels.label, channels.toArray(new DialogHelper.StringItem[0]), new AudioChannelsSelectedCallback(this));
    }
}
