/*
 * Clicking the bound view opens a single-choice dialog of the currencies string array, with the
 * entry equal to the label's text preselected. Choosing an entry saves it under the "currency" key
 * in the app's private preferences, shows it in the label and closes the dialog.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.Arrays;

public class CurrencyPickerListener implements View.OnClickListener {
	TextView currencyView;
	Context context;
	
	public CurrencyPickerListener(Context context, TextView currencyLabel) {
		this.context = context;
		currencyView = currencyLabel;
	}

	@Override
	public void onClick(View v) {
		showCurrencyDialog();
	}
	
	private void showCurrencyDialog() {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
		final String[] currencies = context.getResources().getStringArray(R.array.currencies);
		// Gives -1 when the label's text matches no entry, so no item starts checked.
		int selectedIndex = new ArrayList<String>(Arrays.asList(currencies)).indexOf(currencyView.getText());
		alertDialogBuilder.setTitle(R.string.currency);
		
		alertDialogBuilder.setSingleChoiceItems(currencies, selectedIndex, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				SharedPreferences prefs = context.getSharedPreferences(MyMoviesApp.appName, Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("currency", currencies[which]);
				// commit writes synchronously, so the choice is stored before the label changes
				// and the dialog closes.
				editor.commit();
				currencyView.setText(currencies[which]);
				dialog.dismiss();
			}
		});
		// Cancel only closes the dialog; the preferences and the label stay as they were.
		alertDialogBuilder.setNegativeButton(context.getString(R.string.cancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = alertDialogBuilder.create();
		alert.show();
	}
	
}
