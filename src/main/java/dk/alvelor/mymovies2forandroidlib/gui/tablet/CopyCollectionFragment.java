/*
 * Lets the signed-in user copy a collection from another MyMovies account into their own, using
 * either a username and password login screen or Facebook sign-in. Facebook sign-in runs through
 * LoginManager, then validateFacebookAccount checks the token with the server on a background
 * thread and derives the source account's credentials. The login-screen path instead hands
 * credentials back through the activity's pending arguments, which are read in onResume. Both
 * paths end in copyCollection, which sends the transfer request with the invalidate checkbox state
 * and, on success, offers to refresh the local movie database.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler.ServerCommand;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DisplayOptions;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import app.util.Md5Hash;

import java.util.Arrays;
import java.util.HashMap;

public class CopyCollectionFragment extends BaseFragment {
	
	/**
	 * Created anew by each Facebook login attempt and null until then, so onActivityResult
	 * forwards nothing before a login has started.
	 */
	private CallbackManager callbackManager = null;
	/**
	 * Assigned in setupViews and read only when a copy starts, so setupViews must have run before
	 * either login path finishes.
	 */
	private CheckBox invalidateCheckBox = null;
	/**
	 * Kept so the async copy can turn keep-screen-on on and off; the null checks cover the case
	 * where no view was created.
	 */
	private View rootView = null;
	
	public CopyCollectionFragment() {
	}
	
	
	/**
	 * Outcome of validateFacebookAccount: an empty message means success and a non-empty one is
	 * shown as an error. All fields start as empty strings, so callers never see null.
	 */
	private class CopyCollectionResult {
		public String message;
		public String facebookId;
		public String password;
		
		public CopyCollectionResult() {
			this.message = "";
			this.facebookId = "";
			this.password = "";
		}
	}

	
	/**
	 * Makes two blocking server calls, so it runs on a background thread. It first authenticates
	 * the Facebook token; on status "ok" it takes facebookId, refuses the copy if it equals the
	 * stored username, then derives the password and checks the account with a sync-date request.
	 * Only text written into errorMsg counts as failure, because the second response map is never
	 * read.
	 */
	private CopyCollectionResult validateFacebookAccount (String accessToken) {
		final String REG_EX = "facebook-";
		StringBuffer errorMsg = new StringBuffer();
		ServerResponseHandler responseHandler = new ServerResponseHandler();
		CopyCollectionResult result = new CopyCollectionResult();
		HashMap<String, String> params = new HashMap<String, String>();
		HashMap<String, String> data;
		
		params.put("accesstoken", accessToken);
		params.put("client", MyMoviesApp.productVersion);
		params.put("client_version", MyMoviesApp.versionName);
		
		data = responseHandler.sendForMap(ServerCommand.CommandAuthenticateFacebookUser, params, false, errorMsg);
		
		// Error text, a null map, a missing status or any status other than "ok" all fall to the
		// else branch, which returns errorMsg even when it is empty.
		if (errorMsg.length() == 0 && data != null && data.containsKey("status") && data.get("status").equals("ok")) {
			//Validation was successfully - We first check if user tried to copy from himself !!!
			String userid = data.get("facebookId").replaceAll(REG_EX, "");
			// userid has every "facebook-" removed, so "facebook-123" gives "123" for the hash.
			// The stored facebookId keeps the prefix and is what gets sent as the username.
			result.facebookId = data.get("facebookId");
			
			// The comparison uses the full prefixed id. Copying from the same account returns the
			// same-user message and leaves the password empty.
			if (result.facebookId.equals(AppSettings.getInstance().getAppPreferences().getString("username", ""))) {
				result.message = getString(R.string.dialog_copy_collection_same_user);
			} else {
				// The password is the dashed MD5 of a fixed prefix plus userid, so the same
				// Facebook user always gets the same value.
				result.password = Md5Hash.md5Dashed("MyMoviesFacebookValidation" + userid);
				
				//We now verify that the user has a valid MyMovies account
				errorMsg = new StringBuffer();
				// A fresh handler, parameter map and error buffer, so nothing from the first
				// request carries into the second.
				responseHandler = new ServerResponseHandler();
				params = new HashMap<String, String>();
				
				params.put("username", result.facebookId);
				params.put("password", result.password);
				params.put("client", MyMoviesApp.productVersion);
				params.put("client_version", MyMoviesApp.versionName);
				
				responseHandler.sendForMap(ServerCommand.CommandCheckCollectionSyncDate, params, false, errorMsg); 
				
				if (errorMsg.length() != 0) {
					result.message = errorMsg.toString();
				}
			}
		} else {
			result.message = errorMsg.toString();
		}
		
		return result;
	}
	

	/**
	 * Shows the wait dialog, then starts Facebook login with email read permission, and the
	 * registered callback continues the flow. The dialog is closed by the validation result, by a
	 * cancel, or by a non-authorization error.
	 */
	private void logInWithFacebook() {
		((MainBaseActivity)getActivity()).showWaitDialog();
		
		// A new manager is created on each attempt, and onActivityResult forwards to whichever was
		// created last.
		callbackManager = CallbackManager.Factory.create();

		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(final LoginResult result) {
			    new AsyncTask<Void, Void, CopyCollectionResult>() {
					
					@Override
					protected CopyCollectionResult doInBackground(Void... params) {
						// The token string is validated here, off the main thread.
						return validateFacebookAccount(result.getAccessToken().getToken());
					}

					@Override
					protected void onPostExecute(CopyCollectionResult validationResult) {
						super.onPostExecute(validationResult);
						
						//If the activity is no longer available - dont do anything
						if (getActivity() == null){ 
							return;
						}
						
						((MainBaseActivity)getActivity()).hideProgressDialog();
						
						if (!TextUtils.isEmpty(validationResult.message)) {
							new ErrorDialog(getActivity(), validationResult.message);
						} else {
							// The checkbox is read when validation finishes, not when login
							// started.
							boolean invalidate = invalidateCheckBox.isChecked();
							copyCollection(validationResult.facebookId, validationResult.password, invalidate);
						}
					}
					
				}.execute();
			}

			@Override
			public void onCancel() {
				//If the activity is no longer available - dont do anything
				if (getActivity() == null){ 
					return;
				}
				
				((MainBaseActivity)getActivity()).dismissProgress(true);
			}

			@Override
			public void onError(FacebookException exception) {
				// On an authorization error while a token is current, it logs out and restarts
				// login, which registers a new manager and callback. With no current token nothing
				// more happens here.
				if (exception instanceof FacebookAuthorizationException) {
					if (AccessToken.getCurrentAccessToken() != null) {
						LoginManager.getInstance().logOut();
						logInWithFacebook();
					}
				} else {
					//If the activity is no longer available - dont do anything
					if (getActivity() == null){ 
						return;
					}

					((MainBaseActivity)getActivity()).dismissProgress(true);
					new ErrorDialog(getActivity(), exception.getMessage().toString());
				}
			}
		});

		LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList(new String[]{"email"}));

	}
	
	/**
	 * Called on every resume. When the activity holds pending arguments for the LOGIN screen, it
	 * takes them and starts the copy with their "username" and "password"; otherwise it does
	 * nothing.
	 */
	private void copyWithSavedLogin() {
		MainBaseActivity activity = (MainBaseActivity)getActivity();
		
		if (activity.matchesPendingArguments(ScreenType.LOGIN)) {
			Bundle b = activity.consumePendingArguments();
			copyCollection(b.getString("username"), b.getString("password"), invalidateCheckBox.isChecked());
		}
	}
	
	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.SETTINGS_ITEM;
	}
	  
	/**
	 * Facebook's login activity reports back here, and forwarding to callbackManager is what fires
	 * the callback registered in logInWithFacebook.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (callbackManager != null) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Together with onPrepareOptionsMenu, which clears the menu, this leaves the screen with
		// no options items.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.copy_collection_fragment, container, false);
		
		setupViews(rootView);

		return rootView;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (getActivity() == null){ 
			return;
		}
		
		menu.clear();
	}
	
	@Override
	public void onResume() {
		super.onResume();

		copyWithSavedLogin();
	}
	
	/**
	 * Fills the prompt with the stored username and wires the three controls. The log-in button
	 * opens the LOGIN screen, whose result copyWithSavedLogin picks up on a later resume.
	 */
	private void setupViews(final View root) {
		String username = AppSettings.getInstance().getAppPreferences().getString("username", "");

		TextView descriptionTW = (TextView) root.findViewById(R.id.description);
		descriptionTW.setText(String.format(getString(R.string.copy_collection_prompt), username));

		// Tapping the whole row flips the checkbox, so the checkbox alone holds the choice.
		root.findViewById(R.id.invalidate_source_account).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isChecked = ((CheckBox)root.findViewById(com.facebook.R.id.checkbox)).isChecked();
				((CheckBox)root.findViewById(com.facebook.R.id.checkbox)).setChecked(!isChecked);
			}
		});

		root.findViewById(R.id.log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle b = new Bundle();
				b.putInt("FRAGMENT_TITLE_STRING_RES_ID", R.string.copy_collection_log_in);
				((MainBaseActivity)getActivity()).showScreen(ScreenType.LOGIN, b);
			}
		});
		
		root.findViewById(R.id.facebook_log_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logInWithFacebook();
			}
		});
		
		invalidateCheckBox = (CheckBox)root.findViewById(com.facebook.R.id.checkbox);
	}

	@Override
	public int getTitleResId() {
		return R.string.copy_collection;
	}
	
	/**
	 * Sends the transfer on a background thread with only the source credentials and the
	 * invalidate flag. An empty returned string means success; any other text is the error.
	 */
	private void copyCollection(final String username, final String password, final boolean invalidateSource) {
	    new AsyncTask<Void, Void, String>() {
			
			@Override
			protected String doInBackground(Void... params) {
				StringBuffer sb = new StringBuffer();
				ResponseParser rp = new ResponseParser();
				HashMap<String, String> parameters = new HashMap<>();

				parameters.put("sourceusername", username);
				parameters.put("sourcepassword", password);
				// The flag is sent as the literal string "true" or "false".
				parameters.put("invalidatesource", invalidateSource?"true":"false");
				
				//We give this command a timeout of 10 minutes
				rp.setTimeout(600000);
				rp.requestDocument(ResponseParser.Command.CommandTransferCollection, parameters, sb);
				
				// sb collects any error text the request writes, and onPostExecute treats an empty
				// buffer as success.
				return sb.toString();
			}
			
			@Override
			protected void onPreExecute() {
				// Runs on the main thread before doInBackground, so the progress dialog is already
				// up when the request starts.
				super.onPreExecute();
				
				((MainBaseActivity)getActivity()).showProgress(getString(R.string.dialog_wait_copy_process));
				((MainBaseActivity)getActivity()).hideKeyboard();
				
				//Keep the screen on while the collection is copied
				if (rootView != null) {
					rootView.setKeepScreenOn(true);
				}
			}
			
			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				
				//If the activity is no longer available - dont do anything
				if (getActivity() == null){ 
					return;
				}
				
				//Let the screen turn off again
				if (rootView != null) {
					rootView.setKeepScreenOn(false);
				}
				
				((MainBaseActivity)getActivity()).hideProgressDialog();
				
				// Non-empty text from the request is shown as an error, as is. Otherwise the user
				// is asked whether to refresh.
				if (!TextUtils.isEmpty(result)) {
					new ErrorDialog(getActivity(), result);
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
							.setCancelable(false)
							.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Refreshes with covers, ratings, update checks and compact
									// mode all off, then leaves this screen.
									DisplayOptions displayOptions = new DisplayOptions();

									displayOptions.showCovers	  = false;
									displayOptions.showRatings	  = false;
									displayOptions.checkForUpdates = false;
									displayOptions.compact		  = false;

									MovieDatabase.getInstance().refresh(getActivity(), displayOptions);

									dialog.dismiss();

									((MainBaseActivity)getActivity()).handleFragmentBack(CopyCollectionFragment.this);
								}
							})
							.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Declining skips the refresh and only leaves the screen.
									dialog.dismiss();

									((MainBaseActivity)getActivity()).handleFragmentBack(CopyCollectionFragment.this);
								}
							})
							.setMessage(getString(R.string.dialog_collection_copied_successfully))
							.create();

					alertDialog.show();
				}
			}
		}.execute();
	}

	@Override
	public ScreenType getSettingType() {
		return ScreenType.COPY_COLLECTION;
	}

	@Override
	public boolean isVisibleInDrawer() {
		return true;
	}
}
