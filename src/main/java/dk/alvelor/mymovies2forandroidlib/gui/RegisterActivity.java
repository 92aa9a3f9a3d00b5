/*
 * Account registration screen. The done menu item checks that all six text fields are filled and
 * that password and email each match their confirmation, then sends a create-user command with
 * those values and client details to the server. When the server responds, the same username and
 * password go to the FacebookLogin presenter, whose callbacks drive the progress dialog, error
 * dialogs and the next screen. If the presenter reports onDismissed, LoginActivity opens with the
 * credentials as extras and this screen finishes.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SwitchCompat;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ResponseCallback;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ServerCommand;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.FacebookLogin;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingHintEditText;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class RegisterActivity extends BaseActivity implements ResponseCallback, FacebookLogin.LoginListener {

	private FloatingHintEditText username;
	private FloatingHintEditText password;
	private FloatingHintEditText confirmPassword;
	private FloatingHintEditText fullName;
	private FloatingHintEditText email;
	private FloatingHintEditText confirmEmail;
	private SwitchCompat newsletterSwitch;
	/**
	 * Created together with the activity, before onCreate runs, with this activity passed for both
	 * constructor arguments.
	 */
	private FacebookLogin presenter = new FacebookLogin(this,this);

	private void bindViews() {
		username = findViewById(R.id.username);
		password = findViewById(R.id.password);
		confirmPassword = findViewById(R.id.confirm_password);
		fullName = findViewById(R.id.full_name);
		email = findViewById(R.id.email);
		confirmEmail = findViewById(R.id.confirm_email);
		newsletterSwitch = findViewById(R.id.subscribe_to_newsletter);
	}

	private void submitRegistration() {
		// Runs before validation, so the keyboard closes whether or not the form is accepted.
		hideKeyboard();

		if (username.getText().length() > 0
		&& password.getText().length() > 0
		&& confirmPassword.getText().length() > 0
		&& fullName.getText().length() > 0
		&& email.getText().length() > 0
		&& confirmEmail.getText().length() > 0) {
			// The confirmation checks run in order, so a password mismatch is reported even when
			// the emails also differ.
			if (!password.getText().toString().equals(confirmPassword.getText().toString())) {
				showMessage(R.string.wrong_confirm_password);
			} else if (!email.getText().toString().equals(confirmEmail.getText().toString())) {
				showMessage(R.string.wrong_confirm_email);
			} else {
				// Dismissed later by onResponse or by onResult.
				showProgressDialog();
				HashMap<String, String> parameters = new HashMap<>();
				parameters.put("UserName", username.getText().toString());
				parameters.put("Password", password.getText().toString());
				parameters.put("Name", fullName.getText().toString());
				parameters.put("Email", email.getText().toString());
				parameters.put("client", MyMoviesApp.productVersion);
				parameters.put("client_version", MyMoviesApp.versionName);
				// When the switch is off, no newsletter entry is sent at all, rather than a false
				// value.
				if(newsletterSwitch.isChecked()) {
					parameters.put("newsletter", "true");
				}
				new ServerResponseHandler(this).execute(ServerCommand.CommandCreateUser, parameters);
			}
		} else {
			showMessage(R.string.fill_all_fields);
		}
	}

	private void showMessage(int messageId) {
		showDialog(getString(messageId), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
	}

	@Override
	public void onResponse(ServerCommand command, String response) {
		dismissProgressDialog();
		// The response text is not examined; registration is followed straight away by a session
		// start with the credentials just entered.
		presenter.beginSession(username.getText().toString(), password.getText().toString());
	}

	@Override
	public void onLoggedIn() {}

	@Override
	public void onDismissed() {
		// The credentials go to LoginActivity as bundle extras under the keys username and
		// password.
		Intent i = new Intent(RegisterActivity.this, LoginActivity.class);
		Bundle b = new Bundle();
		b.putString("username", username.getText().toString());
		b.putString("password", password.getText().toString());
		i.putExtras(b);
		startActivity(i);
		finish();
	}

	@Override
	public void showProgress() {
		showProgressDialog();
	}

	@Override
	public void hideProgress() {
		dismissProgressDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String theme = prefs.getString("ApplicationTheme", "Black");
		// Any stored theme other than Black or White leaves the activity's existing theme
		// unchanged.
		if(theme.equals("Black"))
		{
			setTheme(R.style.ThemeBlack);
		}
		else if(theme.equals("White"))
		{
			setTheme(R.style.ThemeWhite);
		}
		setLayout(R.layout.register, true);
		setupBackButton();
		bindViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Any value but White, including unknown ones, gets the black menu, while onCreate reacts
		// only to the two known names.
		String theme = AppSettings.getInstance().getPreferences().getString("ApplicationTheme", "Black");
		if(theme.equals("White")) {
			getMenuInflater().inflate(R.menu.done_white, menu);
		} else {
			getMenuInflater().inflate(R.menu.done_black, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.done) {
			submitRegistration();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResult(String message) {
		dismissProgressDialog();
		// Skips the error dialog once the activity is finishing.
		if (! isFinishing()) {
			new ErrorDialog(this, message);
		}
	}

	@Override
	public void openActivity(Class clazz) {
		startActivityAndFinish(clazz);
	}

	private void showDialog(String message, DialogInterface.OnClickListener clickListener) {
		if (! isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog is not cancelable, so only the positive button, with the caller's
			// listener, closes it.
			builder.setMessage(message).setCancelable(false);
			builder.setPositiveButton(getString(R.string.ok), clickListener);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
}
