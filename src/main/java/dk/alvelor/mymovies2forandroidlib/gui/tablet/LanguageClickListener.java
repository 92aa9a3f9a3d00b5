package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.movies.model.DisplayDefaults;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;

/**
 * <p>Listener for the language button. Opens the language dialog with the current
 * choice and updates the flag and label views with the new one.</p>
 */
class LanguageClickListener implements View.OnClickListener  {
    final ContributeFragment  fragment;
    final DisplayDefaults     defaults;
    final ImageView           flagView;
    final TextView            labelView;
    
    LanguageClickListener(ContributeFragment theFragment, DisplayDefaults theDefaults, 
            ImageView aFlagView, TextView aLabelView) {
        fragment = theFragment;    
        defaults = theDefaults;
        flagView = aFlagView;
        labelView = aLabelView;
    }

    @Override
    public void onClick(View v) {
        // The dialog opens on the values currently held in defaults; the callback writes the
        // chosen pair back into that same object, so the views and defaults stay in step.
        DialogHelper.showSubtitleLanguageDialog(fragment.getActivity(), defaults.subtitleType, defaults.language, new LanguageSelectedCallback(this));
    }
}
