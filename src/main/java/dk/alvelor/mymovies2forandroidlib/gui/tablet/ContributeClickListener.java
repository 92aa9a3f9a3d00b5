/*
 * Handles the contribute button of the message dialog built by ContributeDialogClickListener: it
 * closes the dialog, reads the typed message and sends it through the fragment according to the
 * parent's info field. Covers go through submitContribution, posters and backdrops go through
 * sendContribution with a fixed kind name, and other fields go through submitMissingData.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.EditText;

import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;

/**
 * <p>The OnClickListener for the "Contribute" button in the dataloader contribute button dialog</p>
 */
class ContributeClickListener implements android.content.DialogInterface.OnClickListener {
    final ContributeDialogClickListener   clickListener;
    final EditText                        text;
    
    ContributeClickListener(ContributeDialogClickListener parent, EditText input) {
        clickListener = parent;
        text = input;        
    }

    @Override
    public void onClick(DialogInterface di, int d) {
        // The dialog is dismissed before the message is sent. The EditText can still be read
        // afterward because this listener holds a reference to it.
        di.dismiss();
        String value = text.getText().toString(); 
        if (clickListener.infoField == DataLoader.InfoField.COVERS) {
            clickListener.fragment.submitContribution(value);
        } else if (clickListener.infoField == DataLoader.InfoField.POSTER)
            clickListener.fragment.sendContribution(value, "MoviePoster", clickListener.primaryValue, clickListener.secondaryValue);
        else if (clickListener.infoField == DataLoader.InfoField.BACKDROP)
            clickListener.fragment.sendContribution(value, "MovieBackdrop", clickListener.primaryValue, clickListener.secondaryValue);
        else if (!TextUtils.isEmpty(clickListener.fragment.titleId))
            clickListener.fragment.submitMissingData(clickListener.fragment.titleId, clickListener.fragment.contributionKind.getXmlTag(), clickListener.primaryValue, 
                    clickListener.fragment.contributionKind.getXmlAttribute(), clickListener.secondaryValue, value);
        else if (!TextUtils.isEmpty(clickListener.fragment.alternateId))
            clickListener.fragment.submitMissingData(clickListener.fragment.alternateId, clickListener.fragment.contributionKind.getXmlTag(), clickListener.primaryValue, 
                    clickListener.fragment.contributionKind.getXmlAttribute(), clickListener.secondaryValue, value);                
    }
}
