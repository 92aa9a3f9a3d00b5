/*
 * Ties the log-in screen's buttons to a FacebookLogin presenter and implements that presenter's
 * LoginListener callbacks. The presenter asks for the BaseActivity progress dialog through
 * showProgress and hideProgress. It names the next screen through openActivity, which opens that
 * screen and closes this one. Activity results are forwarded to the presenter so it can finish a
 * Facebook sign-in started here.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.FacebookLogin;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * The log-in screen the splash opens when no account is stored: user name and password checked
 * through FacebookLogin.beginSession, the Facebook sign-in, and the way to the registration form.
 * RegisterActivity hands over the user name and password it holds as the extras "username" and
 * "password".
 */
public class LoginActivity extends BaseActivity implements FacebookLogin.LoginListener {

    /**
     * Built during field initialisation, before onCreate, with this activity passed for both
     * constructor arguments.
     */
    private final FacebookLogin presenter = new FacebookLogin(this, this);
    private TextView username;
    private TextView password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No toolbar, so this screen has no up button.
        setLayout(R.layout.login_activity, false);
        username = findViewById(R.id.username);
        password = findViewById(R.id.password);
        Bundle extras = getIntent().getExtras();
        // Extras are null when the screen is opened plainly, as the splash screen does; missing
        // keys fill the fields with "".
        if (extras != null) {
            username.setText(extras.getString("username", ""));
            password.setText(extras.getString("password", ""));
        }
        findViewById(R.id.log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden first so it does not cover the progress dialog or any
                // error the presenter shows.
                hideKeyboard();
                presenter.beginSession(username.getText().toString(), password.getText().toString());
            }
        });
        findViewById(R.id.facebook_log_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                presenter.startFacebookLogin(true);
            }
        });
        findViewById(R.id.create_account).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opened without finishing, so going back from registration returns here.
                startActivity(new Intent(LoginActivity.this, RegisterActivity.class));
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result is passed on whatever its request code; the presenter is the one that reads
        // them.
        presenter.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void openActivity(Class<?> activity) {
        // Finishing keeps the log-in screen out of the back stack once the next screen opens.
        startActivityAndFinish(activity);
    }

    /** The error was shown; the user corrects the fields here. */
    @Override
    public void onDismissed() {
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
    public void onLoggedIn() {
    }
}
