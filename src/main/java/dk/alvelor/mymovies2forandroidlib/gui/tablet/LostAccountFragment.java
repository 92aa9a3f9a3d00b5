/*
 * Lets the user enter an email address and ask the server to send the account's password there.
 * The action bar's done item calls requestPassword. It sends CommandLostAccount with an "Email"
 * parameter on a background thread and returns whatever text the server handler wrote into its
 * response buffer. Empty text counts as success: a confirmation dialog appears, and its OK button
 * hands the fragment back to the activity through handleFragmentBack. Non-empty text is shown in
 * an ErrorDialog.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingHintEditText;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class LostAccountFragment extends BaseFragment {
    /**
     * Bound in bindViews and read by requestPassword, so requestPassword relies on the view having
     * been created.
     */
    private FloatingHintEditText emailField = null;

    public LostAccountFragment() {
    }

    @Override
    public int getTitleResId() {
        return R.string.lost_account;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.LOST_ACCOUNT;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lost_account_fragment, container, false);

        bindViews(view);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Starts with the soft keyboard hidden, even though the screen has a text field.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The activity is needed for the item title and the themed icon.
        if (getActivity() == null) {
            return;
        }

        // Clears the menu and then adds a single done item.
        menu.clear();

        MenuItem item = menu.add(Menu.NONE, R.id.action_bar_btn_done, Menu.NONE, getActivity().getString(R.string.save))
                .setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        LostAccountFragment.this.requestPassword();
                        return true;
                    }
                });
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    private void requestPassword() {
        // With an empty field nothing is sent and no message appears.
        if (!TextUtils.isEmpty(emailField.getText().toString())) {
            // Read on the UI thread into a final local, so the background thread never touches the
            // view.
            final String email = emailField.getText().toString();
            new AsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... arg0) {
                    // Filled by sendCommand. onPostExecute treats an empty buffer as success and
                    // any text as an error to display.
                    StringBuffer response = new StringBuffer();

                    HashMap<String, String> commandParameters = new HashMap<String, String>();
                    commandParameters.put("Email", email);

                    ServerResponseHandler handler = new ServerResponseHandler();
                    handler.sendCommand(ServerResponseHandler.ServerCommand.CommandLostAccount, commandParameters,
                            response);

                    return response.toString();
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    ((MainBaseActivity) getActivity()).showWaitDialog();
                }

                @Override
                protected void onPostExecute(String result) {
                    super.onPostExecute(result);

                    // When the fragment has been detached, the result is dropped and no dialog is
                    // shown.
                    if (getActivity() == null) {
                        return;
                    }

                    ((MainBaseActivity) getActivity()).hideProgressDialog();

                    if (!TextUtils.isEmpty(result)) {
                        new ErrorDialog(getActivity(), result);
                    } else {
                        // Not cancelable, so the user has to press OK, which also closes this
                        // screen.
                        new AlertDialog.Builder(getActivity())
                                .setCancelable(false)
                                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                        ((MainBaseActivity) getActivity()).handleFragmentBack(LostAccountFragment.this);
                                    }
                                })
                                .setMessage(getString(R.string.sent_password_success)).create().show();
                    }
                }
            }.execute();
        }
    }

    /**
     * Only the email field needs binding. The done action lives in the options menu.
     */
    private void bindViews(View view) {
        emailField = (FloatingHintEditText) view.findViewById(R.id.email);
    }
}
