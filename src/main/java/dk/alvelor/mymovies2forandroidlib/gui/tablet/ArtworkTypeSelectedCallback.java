/*
 * Receives the backdrop content type picked in the dropdown that ArtworkTypeClickListener opens,
 * shows its localized label in the type view, stores the plain label as the view's tag and then
 * decides whether the confirm control can be used. BackdropContentType.fromLabel reads that tag
 * when the dropdown is opened again.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.widget.CheckBox;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

class ArtworkTypeSelectedCallback implements DialogHelper.NativeLanguageListener {
    final ArtworkTypeClickListener clickListener;
    
    ArtworkTypeSelectedCallback(ArtworkTypeClickListener parent) {
        clickListener = parent;
    }
    
    @Override
    public void onNativeLanguageSelected(MovieDatabase.BackdropContentType contentType) {
        clickListener.typeView.setText(clickListener.fragment.getString(contentType.getLabelResId()));
        clickListener.typeView.setTag(contentType.getLabel());
        // The check box is looked up in the listener's container view, while the content field
        // comes from the fragment's content layout.
        CheckBox noTextCheckBox = (CheckBox)clickListener.containerView.findViewById(R.id.no_text_artwork_backdrop_confirm);
        TextView noTextField = (TextView)clickListener.fragment.contentLayout.findViewById(R.id.content_value);            
        // Here the content field is passed first and the type view second.
        if (clickListener.fragment.isSubtitleSelectionValid(noTextField, clickListener.typeView, noTextCheckBox)) {
            clickListener.fragment.confirmLayout.setEnabled(true);
            clickListener.fragment.confirmLabel.setTextColor(ThemeAttributes.getThemeColor(clickListener.fragment.getActivity(), R.attr.text_1Color));
        } else {
            clickListener.fragment.confirmLayout.setEnabled(false);
            clickListener.fragment.confirmLabel.setTextColor(ThemeAttributes.getThemeColor(clickListener.fragment.getActivity(), R.attr.text_2Color));
        }
    }
}
