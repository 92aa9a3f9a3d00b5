package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.view.View;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Language;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.SubtitleType;
import dk.alvelor.mymoviesforandroidfree.R;

class LanguageSelectedCallback implements DialogHelper.LanguageChoiceListener {
    final LanguageClickListener clickListener;
    
    LanguageSelectedCallback(LanguageClickListener parent) {
        clickListener = parent;
    }
    
    @Override
    public void onLanguageChosen(MovieDatabase.SubtitleType mediaKind, Language language) {
        // Both fields are written before the views are refreshed, because every branch below reads
        // them back from defaults rather than from the parameters.
        clickListener.defaults.mediaKind = mediaKind;
        clickListener.defaults.sortMode = language;
        // UNDEFINED hides the flag entirely; only LANGUAGE shows a language flag, and every other
        // kind shows the generic "other" drawable.
        if (clickListener.defaults.mediaKind == SubtitleType.UNDEFINED) {
            clickListener.flagView.setVisibility(View.GONE);
        } else {
            clickListener.flagView.setVisibility(View.VISIBLE);
            clickListener.flagView.setImageResource(clickListener.defaults.mediaKind==SubtitleType.LANGUAGE ? clickListener.defaults.sortMode.flagResId :  R.drawable.other);                
        }
        // For LANGUAGE the label is the language's display name; for any other kind it is the
        // kind's own label resource, so sortMode is only read when the kind is LANGUAGE.
        clickListener.labelView.setText(clickListener.defaults.mediaKind == SubtitleType.LANGUAGE ? 
                Language.getDisplayName(clickListener.fragment.getActivity(), clickListener.defaults.sortMode) :
                    clickListener.fragment.getString(mediaKind.labelResId));
    }
}
