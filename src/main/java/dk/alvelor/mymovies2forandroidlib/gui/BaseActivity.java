/*
 * Common helpers that the account screens call from their own code. setLayout builds the content
 * view and, on request, wraps it under a Toolbar that becomes the support action bar;
 * setupBackButton and the up handling in onOptionsItemSelected depend on that bar. One progress
 * dialog at a time is tracked in a field. showProgressDialog and dismissProgressDialog pair up,
 * and onDestroy dismisses any dialog still open.
 */
package dk.alvelor.mymovies2forandroidlib.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Base of the account screens outside the main screen (log-in, registration): the layout with an
 * optional toolbar that carries the menu and the back button, one progress dialog, the keyboard.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Non-null only while a dialog opened by showProgressDialog has not yet been dismissed through
     * dismissProgressDialog.
     */
    private ProgressDialog progressDialog = null;

    /** Shows the layout; with a toolbar above it, which becomes the action bar. */
    protected void setLayout(int layoutResId, boolean withToolbar) {
        if (!withToolbar) {
            setContentView(layoutResId);
            return;
        }
        // Vertical stack: the toolbar keeps its wrapped height, and the content gets height 0 with
        // weight 1, so it fills the rest of the screen.
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        // The activity's title is copied at this moment; later title changes go through the action
        // bar set below.
        toolbar.setTitle(getTitle());
        root.addView(toolbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Inflating against root without attaching lets the layout's own attributes resolve as
        // LinearLayout params; addView then applies the fill-remaining params.
        root.addView(LayoutInflater.from(this).inflate(layoutResId, root, false),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        // Must follow setContentView so the toolbar is already in the window when it becomes the
        // action bar.
        setSupportActionBar(toolbar);
    }

    /** The toolbar's up button goes back. */
    protected void setupBackButton() {
        // Does nothing when there is no action bar, for example after setLayout(..., false).
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the toolbar's up button, shown once setupBackButton has run.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideKeyboard() {
        // Needs the focused view for its window token; with nothing focused the keyboard is left
        // as it is.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showProgressDialog() {
        // Skips showing while the activity is finishing, and skips a second dialog while one is
        // showing, so repeated calls never stack dialogs or lose track of an open one.
        if (isFinishing() || (progressDialog != null && progressDialog.isShowing())) {
            return;
        }
        // Indeterminate and not cancellable, with an empty title, so it stays up until
        // dismissProgressDialog is called.
        progressDialog = ProgressDialog.show(this, "", getString(R.string.wait), true, false);
    }

    public void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /** Opens the screen and closes this one. */
    public void startActivityAndFinish(Class<?> activityClass) {
        startActivity(new Intent(this, activityClass));
        finish();
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog's window does not outlive the activity.
        dismissProgressDialog();
        super.onDestroy();
    }
}
