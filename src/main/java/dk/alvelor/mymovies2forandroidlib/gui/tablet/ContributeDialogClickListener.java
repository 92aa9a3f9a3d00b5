package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * <p>The OnClickListener for a dataloader contribute button.</p>
 * <p>Shows a dialog with a message field and 2 buttons, contribute and cancel.
 * The contribute button is enabled only while the message is not empty.</p>
 */
class ContributeDialogClickListener implements DialogInterface.OnClickListener {
    final ContributeFragment    fragment;
    final DataLoader.InfoField  infoField;
    final String                primaryValue;
    final String                secondaryValue;
    
    ContributeDialogClickListener(ContributeFragment parent, DataLoader.InfoField type, String primary, String secondary) {
        fragment = parent;
        infoField = type;
        primaryValue = primary;
        secondaryValue = secondary;
    }

    /**
     * Opened from another dialog's button: builds a second dialog in which the user types a
     * message before contributing.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
 
        final EditText input = new EditText(fragment.getActivity());
        input.setHint(R.string.message);
        builder.setView(input);
        // The positive listener holds the EditText so it can read the typed message when pressed.
        builder.setPositiveButton(R.string.contribute, new ContributeClickListener(this, input));
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();                    
            }
        });
                   
        // Show the AlertDialog and enable the positive button only when a message is entered
        final AlertDialog alertDialog = builder.show();
        // getButton only returns a button after show(), so disabling it must come after the dialog
        // is shown; it starts disabled because the field starts empty.
        final Button b = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        b.setEnabled(false);
        input.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) { }
            public void beforeTextChanged(CharSequence s, int start,int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before,int count) {
                // Any non-empty text, even only whitespace, enables the contribute button;
                // clearing the field disables it again.
                if (s.length() == 0)
                    b.setEnabled(false);
                else
                    b.setEnabled(true);
            }
        });
    }
}
