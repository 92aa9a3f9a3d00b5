/*
 * Shows a screen with a password field and a confirmation field and hands the typed password back
 * to the activity. The Save action added in onPrepareOptionsMenu compares the two fields. A
 * mismatch shows an alert and leaves the screen open. A match stores the text in enteredPassword
 * and asks MainBaseActivity to go back. createArguments returns that value under "password", or an
 * empty string if Save never succeeded. onResume focuses the password field and opens the
 * keyboard, and onPause closes it again.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

public class CreatePasswordFragment extends BaseFragment {
    /**
     * Implementation of {@link android.view.MenuItem.OnMenuItemClickListener} for saving the password
     */
    private class SaveMenuItemListener implements MenuItem.OnMenuItemClickListener {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The fields are looked up through the activity, not a stored view, so this only works
            // while the layout inflated in onCreateView is attached to the activity.
            EditText passwordEditText = (EditText) getActivity().findViewById(R.id.password);
            EditText confirmEditText = (EditText) getActivity().findViewById(R.id.confirmation);
            //If confirm and textboxes don't match
            if (!passwordEditText.getText().toString().equals(confirmEditText.getText().toString())) {
                //We alert the user that his passwords don't match up
                showPasswordMismatchDialog();
            } else {
                // Two empty fields also match, so an empty password is accepted and stored as "".
                // The value is set before going back so that a later createArguments call returns
                // it.
                enteredPassword = passwordEditText.getText().toString();
                //Then simply go back
                ((MainBaseActivity) getActivity()).handleFragmentBack(CreatePasswordFragment.this);
            }

            // Returning true marks the click as handled, whether or not the passwords matched.
            return true;
        }
    }

    /**
     * String holding the entered password, if any
     */
    private String enteredPassword = "";

    private void showPasswordMismatchDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.create_password)
                .setMessage(R.string.wrong_confirm_password)
                .setCancelable(true)
                .setNeutralButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Cancelling only closes the alert; both fields keep their text so
                                // the user can correct them.
                                dialogInterface.cancel();
                            }
                        })
                .create()
                .show();
    }

    @Override
    public Bundle createArguments() {
        Bundle bundle = new Bundle();
        //Pass the entered password back
        bundle.putString("password", enteredPassword);
        return bundle;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.CREATE_PASSWORD;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onPrepareOptionsMenu is never invoked and the Save action would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.create_password, container, false);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        //Close the keyboard
        ((MainBaseActivity)getActivity()).hideKeyboardForced();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Clearing first removes items left by other screens, so Save is the only action shown.
        menu.clear();
        MenuItem alwaysVisibleItem = menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.save));
        //We set the appropriate Done drawable depending on theme
        alwaysVisibleItem.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable));
        alwaysVisibleItem.setOnMenuItemClickListener(new SaveMenuItemListener());
        alwaysVisibleItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public void onResume() {
        super.onResume();
        //Focus password text box
        EditText passwordEditText = (EditText) getActivity().findViewById(R.id.password);
        ((MainBaseActivity) getActivity()).focusAndShowKeyboard(passwordEditText);
    }

    @Override
    public int getTitleResId() {
        return R.string.create_password;
    }
}
