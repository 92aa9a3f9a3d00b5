/*
 * Applies the subtitle kind and language chosen in the dialog that LanguageClickListener opens:
 * both are stored in the shared DisplayDefaults, and the flag and label views are updated. The
 * flag is hidden for UNDEFINED, shows the language's flag for LANGUAGE and shows a generic
 * drawable for every other kind.
 */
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
        // Both values are written before the views change, so the next click on
        // LanguageClickListener reopens the dialog on this choice.
        clickListener.defaults.subtitleType = mediaKind;
        clickListener.defaults.language = language;
        if (clickListener.defaults.subtitleType == SubtitleType.UNDEFINED) {
            clickListener.flagView.setVisibility(View.GONE);
        } else {
            clickListener.flagView.setVisibility(View.VISIBLE);
            // flagResId is read only for LANGUAGE, so language needs a value only in that case.
            clickListener.flagView.setImageResource(clickListener.defaults.subtitleType==SubtitleType.LANGUAGE ? clickListener.defaults.language.flagResId :  R.drawable.other);                
        }
        // For LANGUAGE the label is the language's display name; for any other kind it is the
        // kind's own label resource, so language is only read when the kind is LANGUAGE.
        clickListener.labelView.setText(clickListener.defaults.subtitleType == SubtitleType.LANGUAGE ? 
                Language.getDisplayName(clickListener.fragment.getActivity(), clickListener.defaults.language) :
                    clickListener.fragment.getString(mediaKind.labelResId));
    }
}
