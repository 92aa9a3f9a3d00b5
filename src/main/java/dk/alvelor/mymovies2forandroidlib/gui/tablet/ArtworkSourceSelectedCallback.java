/*
 * Receives the backdrop alignment picked in the dropdown that ArtworkSourceClickListener opens,
 * shows it in that listener's type view and then rechecks whether confirming is allowed. The view
 * shows the alignment's localized string, while its tag keeps the label that the click listener
 * parses to preselect the current value the next time.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.widget.CheckBox;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

class ArtworkSourceSelectedCallback implements DialogHelper.PeriodListener {
    final ArtworkSourceClickListener clickListener;
    
    ArtworkSourceSelectedCallback(ArtworkSourceClickListener parent) {
        clickListener = parent;
    }
    
    @Override
    public void onPeriodSelected(MovieDatabase.BackdropAlignment backdropAlignment) {
        clickListener.typeView.setText(clickListener.fragment.getString(backdropAlignment.getResourceId()));
        // The tag must hold the label, not the shown text, because BackdropAlignment.fromLabel
        // reads it back on the next click.
        clickListener.typeView.setTag(backdropAlignment.getLabel());
        CheckBox noTextCheckBox = (CheckBox)clickListener.containerView.findViewById(R.id.no_text_artwork_backdrop_confirm);
        TextView noTextField = (TextView)clickListener.fragment.contentLayout.findViewById(R.id.content_value);
        // Enabled state and text color change together: text_1Color when the fragment judges the
        // selection valid and text_2Color when it does not.
        if (clickListener.fragment.isSubtitleSelectionValid(clickListener.typeView, noTextField, noTextCheckBox)) {
            clickListener.fragment.confirmLayout.setEnabled(true);
            clickListener.fragment.confirmLabel.setTextColor(ThemeAttributes.getThemeColor(clickListener.fragment.getActivity(), R.attr.text_1Color));
        } else {
            clickListener.fragment.confirmLayout.setEnabled(false);
            clickListener.fragment.confirmLabel.setTextColor(ThemeAttributes.getThemeColor(clickListener.fragment.getActivity(), R.attr.text_2Color));
        }
    }
}
