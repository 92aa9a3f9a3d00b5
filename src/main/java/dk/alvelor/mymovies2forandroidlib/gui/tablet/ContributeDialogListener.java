/*
 * Opens a second dialog that asks for a message about a disc when a button in its own dialog is
 * clicked. The text box is built here and shared with ContributeConfirmListener, which reads it
 * along with this listener's fragment and disc fields when the contribute button is pressed. A
 * text watcher keeps the contribute button enabled only while the box holds text.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

import app.movies.model.DiscItem;

import dk.alvelor.mymoviesforandroidfree.R;

class ContributeDialogListener implements DialogInterface.OnClickListener
{
   final CollectionItemDetailsFragment fragment;
   final DiscItem disc;
   
   ContributeDialogListener(CollectionItemDetailsFragment fragment, final DiscItem disc)
   {
      this.fragment = fragment;
      this.disc = disc;
   }
   
   @Override
   public void onClick(DialogInterface dialog, int which)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
      final EditText editText = new EditText(fragment.getActivity());
      editText.setHint(R.string.message);
      
      builder.setView(editText);
      
      builder.setPositiveButton(R.string.contribute, new ContributeConfirmListener(this, editText));
      
      builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
      {
         public void onClick(DialogInterface dialog, int which)
         {
            dialog.dismiss();
         }
      });
      
      // getButton only returns the button once the dialog has been shown, so show() has to come
      // before this lookup.
      final AlertDialog alertDialog = builder.show();
      final Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
      // The contribute button stays disabled until a message is entered
      positiveButton.setEnabled(false);
      editText.addTextChangedListener(new TextWatcher()
      {
         
         // Runs on every edit. If the box becomes empty again, for example after the last
         // character is deleted, the button is disabled once more.
         public void onTextChanged(CharSequence s, int start, int before, int count)
         {
            if (s.length() == 0)
            {
               positiveButton.setEnabled(false);
            } else
            {
               positiveButton.setEnabled(true);
            }
         }
         
         public void beforeTextChanged(CharSequence s, int start, int count, int after)
         {
         }
         
         public void afterTextChanged(Editable s)
         {
         }
      });
   }
}
