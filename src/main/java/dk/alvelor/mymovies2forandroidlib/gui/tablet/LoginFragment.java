/*
 * Shows a login form for a second account and checks its credentials with the server before
 * handing them back to the hosting activity. A tap on the login button compares the typed username
 * with the "username" stored in the app preferences and refuses with a dialog when they match.
 * Otherwise `checkCollectionSyncDate` sends the credentials in the background while a wait dialog
 * is shown. On success the credentials are stored in `loginArguments` and the activity is asked to
 * handle going back from this fragment. `createArguments` then returns that bundle.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingHintEditText;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class LoginFragment extends BaseFragment{

    /**
     * Stays null until a server check succeeds, so `createArguments` returns null if the user
     * leaves without a successful login.
     */
    private Bundle loginArguments = null;

    /**
     * Runs the check off the UI thread. The wait dialog opens in `onPreExecute`, and
     * `onPostExecute` closes it and either shows the error or stores the credentials and navigates
     * back.
     */
    private void checkCollectionSyncDate(final String username, final String password) {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {                

                // `sendForMap` appends any failure text here and its returned map is ignored, so
                // this buffer alone decides success or failure.
                StringBuffer errorMessage = new StringBuffer();
                ServerResponseHandler serverResponseHandler = new ServerResponseHandler();
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("username", username);
                parameters.put("password", password);
                parameters.put("client", MyMoviesApp.productVersion);
                parameters.put("client_version", MyMoviesApp.versionName);
                serverResponseHandler.sendForMap(ServerResponseHandler.ServerCommand.CommandCheckCollectionSyncDate,
                        parameters, false, errorMessage);
                

                // An empty string means the request succeeded, and `onPostExecute` relies on that.
                return errorMessage.toString();
            }

            @Override
            protected void onPreExecute() {
                // Runs on the UI thread before `doInBackground`, so the wait dialog is up before
                // the request starts.
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }
            
            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // The fragment may have been detached while the request ran, and then there is no
                // activity whose dialog could be hidden.
                if(getActivity()==null) return;
                ((MainBaseActivity) getActivity()).hideProgressDialog();
                // On failure the form stays open with its fields intact so the user can retry.
                if(!TextUtils.isEmpty(result)){
                    new ErrorDialog(getActivity(), result);
                }
                else{
                    // The bundle is filled before `handleFragmentBack`, so it is already set if
                    // the activity reads `createArguments` while handling the back step.
                    loginArguments = new Bundle();
                    loginArguments.putString("username", username);
                    loginArguments.putString("password", password);
                    ((MainBaseActivity)getActivity()).handleFragmentBack(LoginFragment.this);
                }
            }
        }.execute();
    }
    
    @Override
    public Bundle createArguments() {
        return loginArguments;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.LOGIN;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.SETTINGS_ITEM;
    }
    
    @Override
    public int getTitleResId() {
        return titleResId;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Activity activity = getActivity();
        // Keeps the soft keyboard hidden when the screen first appears, until the user taps a
        // field.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so `onPrepareOptionsMenu` is called. That method clears the menu, so this screen
        // shows no menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View top = inflater.inflate(R.layout.login_fragment, container, false);
        bindViews(top);
        return top;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if(getActivity()==null) return;
        menu.clear();
    }
    
    private void bindViews(final View root){
        TextView lostAccountView = (TextView)root.findViewById(R.id.lost_account);
        // The appended "?" and the underline flag make the text look like a link. A click opens
        // the lost-account screen with no arguments.
        lostAccountView.setText(getString(R.string.lost_account) + "?");
        lostAccountView.setPaintFlags(lostAccountView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        lostAccountView.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.LOST_ACCOUNT, null);
            }
        });
        Button loginButton = (Button)root.findViewById(R.id.log_in);
        loginButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // Fields are read at click time, so the latest typed values are sent.
                String username = ((FloatingHintEditText)root.findViewById(R.id.username)).getText().toString();
                // The lookup defaults to "", so when no username is stored, an empty username
                // field also counts as a match and gets the refusal dialog.
                SharedPreferences prefs = AppSettings.getInstance().getAppPreferences();
                // Copying from the account that is already logged in is not allowed
                if(username.equals(prefs.getString("username", ""))){
                    new AlertDialog.Builder(getActivity()).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).
                    setMessage(getString(R.string.dialog_copy_collection_same_user))
                    .create().show();
                }
                else{
                    // The password is only read once the username passed the check.
                    String password = ((FloatingHintEditText)root.findViewById(R.id.password)).getText().toString();
                    checkCollectionSyncDate(username, password);
                }
            }
        });
        
    }
}
