/*
 * Handles the confirm button of the contribute dialog. It closes the dialog, reads the typed
 * message and passes it, with the disc held by the listener that built the dialog, to that
 * fragment's contributeDiscTitle.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.content.DialogInterface;
import android.widget.EditText;

class ContributeConfirmListener implements DialogInterface.OnClickListener
{
   final ContributeDialogListener dialogListener;
   final EditText editText;
   
   ContributeConfirmListener(ContributeDialogListener listener, EditText editText)
   {
      this.dialogListener = listener;
      this.editText = editText;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      dialog.dismiss();
      String message = editText.getText().toString();

      dialogListener.fragment.contributeDiscTitle(dialogListener.disc, message);
   }
}
