/*
 * Parental-controls passcode screen with two modes, chosen by the action of the launching intent.
 * A hidden EditText collects the digits, and DigitWatcher mirrors them into a row of four visible
 * boxes. In check mode, four digits are compared with the passcode stored in the app's shared
 * preferences. Otherwise they are entered twice, on flipped pages, and saved only if both entries
 * match. Success sets RESULT_OK and finishes, and tapping any digit box asks for the soft keyboard
 * again.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatEditText;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymoviesforandroidfree.R;

public class PasscodeActivity extends MyMoviesActivity implements View.OnClickListener {
	
	private TextView errorText;
    private AppCompatEditText[] inputFieldsArray;
    private EditText passcodeInput;
    private boolean checkMode;
    private ViewFlipper flipper;
    private String savedPasscode;
    private AppCompatEditText[] confirmInputFieldsArray;
    private String enteredPasscode;
    private boolean confirming;
	
	/**
	 * Drives the whole flow from afterTextChanged, moving through the state held in confirming,
	 * enteredPasscode and the flipper page.
	 */
	private class DigitWatcher implements TextWatcher {

		public void afterTextChanged(Editable s) {
            // The value of confirming decides which row of boxes shows the input; positions past
            // the typed length are blanked, so deleted digits disappear.
            if (!confirming) {
                int i;
                for (i = 0; i < s.length() && i < 4; i++) {
                    inputFieldsArray[i].setText(s.subSequence(i, i + 1));
                }
                while (i < 4) {
                    inputFieldsArray[i].setText("");
                    i++;
                }
            } else {
                int i;
                for (i = 0; i < s.length() && i < 4; i++) {
                    confirmInputFieldsArray[i].setText(s.subSequence(i, i + 1));
                }
                while (i < 4) {
                    confirmInputFieldsArray[i].setText("");
                    i++;
                }
            }
            // Any length of four or more completes an entry, and only the first four characters
            // are used.
            if (s.length() >= 4) {
                if (!confirming) {
                    enteredPasscode = passcodeInput.getText().toString().substring(0, 4);
                    if (checkMode) {
                        verifyPasscode();
                    } else {
                        // Setting mode: the first entry is kept and the flipper advances to the
                        // confirmation row.
                        confirming = ! confirming;
                        flipper.showNext();
                    }
                } else {
                    String cp = passcodeInput.getText().toString().substring(0, 4);
                    // Example: entering 1234 and then 1243 gives a mismatch, so the error text
                    // appears, confirming returns to false and the flipper advances again, so the
                    // next input counts as a new first entry.
                    if (!enteredPasscode.equals(cp)) {
                        errorText.setVisibility(View.VISIBLE);
                        confirming = ! confirming;
                        flipper.showNext();
                    } else {
                        savePasscode();
                        setResult(RESULT_OK);
                        finish();
                    }
                }

                // Clearing re-enters afterTextChanged with an empty string. That call blanks the
                // boxes of whichever row confirming now selects, and does nothing more because the
                // length is below four.
                passcodeInput.setText("");
            }
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			//Do nothing
		}

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			//Do nothing
		}
	}

	private void verifyPasscode() {
		if (savedPasscode.equals(enteredPasscode)) {
			setResult(RESULT_OK);
			finish();
		} else {
			errorText.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(passcodeInput.getWindowToken(), 0);
		}
	}

	private void loadPasscode() {
		// The default passed to getString applies when no passcode has been saved yet.
		savedPasscode = getSharedPreferences(MyMoviesApp.appName, 0).getString(getString(R.string.key_parental_controls_passkey), "0000");
	}

	private void savePasscode() {
		getSharedPreferences(MyMoviesApp.appName, 0).edit().putString(getString(R.string.key_parental_controls_passkey), enteredPasscode).apply();
	}

	/**
	 * Main-thread handler, used only to post the keyboard request.
	 */
	private Handler moreHandler = new Handler();

	private void showKeyboard() {
		// Posting defers the focus and keyboard request until the current main-thread work, such
		// as onResume, has returned.
		moreHandler.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				if (imm != null) {
					passcodeInput.requestFocus();
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
			}
		});
	}

	public void onClick(View v) {
		showKeyboard();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("ApplicationTheme", "Black");
		if(theme.equals("Black"))
		{
			setTheme(R.style.ThemeBlack);
		}
		else if(theme.equals("White"))
		{
			setTheme(R.style.ThemeWhite);
		}
		setContentView(R.layout.passcode);
		setTitle(R.string.parental_controls);
		
		errorText = (TextView) findViewById(R.id.error);
		passcodeInput = (EditText) findViewById(R.id.passcode);
		passcodeInput.addTextChangedListener(new DigitWatcher());
		
	    inputFieldsArray = new AppCompatEditText[4];
	    inputFieldsArray[0] = (AppCompatEditText) findViewById(R.id.digit1);
	    inputFieldsArray[1] = (AppCompatEditText) findViewById(R.id.digit2);
	    inputFieldsArray[2] = (AppCompatEditText) findViewById(R.id.digit3);
	    inputFieldsArray[3] = (AppCompatEditText) findViewById(R.id.digit4);
	    for (int i = 0; i < 4; i++) {
	    	inputFieldsArray[i].setOnClickListener(this);
	    }
	    
	    // Any other action, including none, opens the set-passcode mode; the same error view then
	    // shows a try-again message instead of the wrong-passcode one.
	    checkMode = "check_passcode".equals(getIntent().getAction());
	    if (checkMode) {
	    	loadPasscode();
	    	errorText.setText(getString(R.string.wrong_passcode));
	    } else {
	        // Only setting mode has a confirmation row and a flipper. In check mode they stay
	        // null, and DigitWatcher never touches them because confirming can only become true in
	        // setting mode.
	        confirmInputFieldsArray = new AppCompatEditText[4];
	        confirmInputFieldsArray[0] = (AppCompatEditText) findViewById(R.id.confirm_digit1);
	        confirmInputFieldsArray[1] = (AppCompatEditText) findViewById(R.id.confirm_digit2);
	        confirmInputFieldsArray[2] = (AppCompatEditText) findViewById(R.id.confirm_digit3);
	        confirmInputFieldsArray[3] = (AppCompatEditText) findViewById(R.id.confirm_digit4);
		    for (int i = 0; i < 4; i++) {
		    	confirmInputFieldsArray[i].setOnClickListener(this);
		    }
	        flipper = (ViewFlipper)findViewById(R.id.flipper);
	        Animation animIn = AnimationUtils.loadAnimation(this, R.anim.push_left_in);
	        Animation animOut = AnimationUtils.loadAnimation(this, R.anim.push_left_out);
	        // Both slide animations are set to 700 ms, whatever durations their resources define.
	        animIn.setDuration(700);
	        animOut.setDuration(700);
	        flipper.setInAnimation(animIn);
	        flipper.setOutAnimation(animOut);
            errorText.setText(getString(R.string.try_again));
	    }
	    
	    confirming = false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with showKeyboard in onResume, so the keyboard request follows the screen into and
		// out of the foreground.
		hideKeyboard();
	}

	@Override
	protected void onResume() {
		super.onResume();
		showKeyboard();
	}

	@Override
	public boolean onTrackballEvent(MotionEvent event) {
		return true;
	}
}
