/*
 * Signs a user in through Facebook and turns that into a session with the app's own server.
 * startFacebookLogin opens the Facebook login, and the host activity's onActivityResult feeds the
 * outcome back here. On success, a worker thread trades the Facebook access token for the user's
 * Facebook id, name and email. The result is posted back through the Handler to beginSession,
 * which sets the server credentials and issues a collection sync-date request. That request's
 * reply lands in onCommandResult or onResult, which save the credentials and route the user on, or
 * show an error.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerResponseHandler;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.SplashScreenActivity;
import dk.alvelor.mymovies2forandroidlib.gui.WelcomeActivity;
import dk.alvelor.mymoviesforandroidfree.R;

import app.util.Md5Hash;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Acts as the result listener for the ResponseParser created in beginSession, so the server's
 * reply to the session check comes back through onCommandResult or onResult.
 */
public class FacebookLogin implements ResponseParser.ResultListener {
    private Activity activity = null;
    /**
     * userId and userToken are set only by beginSession and are read again in onCommandResult, so
     * beginSession must run before a command result arrives.
     */
    private String userId = null;
    private String userToken = null;
    private LoginListener listener = null;
    /**
     * A Handler built with no arguments is bound to the looper of the thread that constructs it,
     * so this object should be created on the UI thread, where the posted dialogs and listener
     * calls have to run.
     */
    private Handler handler = new Handler();
    /**
     * Starts at 0, which equals Activity.RESULT_CANCELED; authentication only succeeds once
     * onActivityResult has stored RESULT_OK here.
     */
    private int resultCode = 0;

    /**
     * Created anew by every startFacebookLogin call; until then onActivityResult has nothing to
     * forward to.
     */
    private CallbackManager callbackManager = null;

    public FacebookLogin(Activity activity, LoginListener listener) {
        super();
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * Runs on the worker thread started in onSuccess and blocks on the server call, so nothing
     * that touches the UI runs here directly; every outcome is posted to the handler instead.
     */
    private void authenticateWithAccessToken(String userToken) {
        HashMap<String, String> parameters = new HashMap<String, String>();
        parameters.put("accesstoken", userToken);
        parameters.put("client", MyMoviesApp.productVersion);
        parameters.put("client_version", MyMoviesApp.versionName);

        ServerResponseHandler responseHandler = new ServerResponseHandler();
        StringBuffer errorStringBuffer = new StringBuffer();
        // Errors reported by the server or transport are appended to errorStringBuffer, so an
        // empty buffer together with a non-null map is taken as a usable reply.
        HashMap<String,String> response = responseHandler.sendForMap(ServerResponseHandler.ServerCommand.CommandAuthenticateFacebookUser, parameters, false, errorStringBuffer);

        // A reply is only accepted when the Facebook login activity also returned RESULT_OK;
        // otherwise the else branch shows an error.
        if (resultCode == Activity.RESULT_OK && errorStringBuffer.length() == 0 && response != null) {
            if (response.get("status").equals("ok")) {
                // For example, a facebookId of "facebook-123" gives uid "123" for the hash, while
                // userId below keeps the full "facebook-123".
                final String uid = response.get("facebookId").replaceAll("facebook-", "");
                final String facebookName = response.get("name");
                final String facebookEmail = response.get("email");
                // The name and email are saved here so that onCommandResult can read them back and
                // send them to the server after the session is set up.
                SharedPreferences settings = activity.getSharedPreferences(MyMoviesApp.appName, 0);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("facebook name", facebookName);
                editor.putString("facebook email", facebookEmail);
                editor.commit();
                final String userId = response.get("facebookId");
                // the session token is derived from the Facebook user id
                final String sessionToken = Md5Hash.md5Dashed("MyMoviesFacebookValidation" + uid);
                // beginSession shows progress again and sends a server request, so it is posted to
                // run on the handler's thread after the progress indicator is hidden.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.hideProgress();
                        }
                        beginSession(userId, sessionToken);
                    }
                });
            } else {
                // if this was not OK then we want to display it in a popup but we cannot do it from this thread so we need to post it
                final StringBuffer stringBuffer = new StringBuffer(errorStringBuffer);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.hideProgress();
                        }
                        // Shows the server's own error text when there is any, and the generic
                        // Facebook login failure string otherwise.
                        if (stringBuffer.length() != 0) {
                            ErrorDialog dlg = new ErrorDialog(activity, stringBuffer.toString());
                        } else {
                            ErrorDialog dlg = new ErrorDialog(activity, new StringBuffer(activity.getString(R.string.facebook_login_failed)).toString());
                        }
                    }
                });
            }
        } else {
            // if this was not OK then we want to display it in a popup but we cannot do it from this thread so we need to post it
            final StringBuffer stringBuffer = new StringBuffer(errorStringBuffer);
            // Reached when the login result was not RESULT_OK, the server reported an error, or no
            // map came back.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.hideProgress();
                    }
                    if (stringBuffer.length() != 0) {
                        ErrorDialog dlg = new ErrorDialog(activity, stringBuffer.toString());
                    } else {
                        ErrorDialog dlg = new ErrorDialog(activity, new StringBuffer(activity.getString(R.string.facebook_login_failed)).toString());
                    }
                }
            });
        }
    }

    /**
     * Shows the error from the session request, and tells the listener once the user closes the
     * dialog so the caller can react.
     */
    @Override
    public void onResult(String errorMessage) {
        if (listener != null) {
            listener.hideProgress();
        }

        ErrorDialog errorDialog = new ErrorDialog(activity, errorMessage, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (listener != null) {
                    listener.onDismissed();
                }
            }
        });
    }

    @Override
    public void onCommandResult(HashMap<String, String> responseMap, ResponseParser.Command responseCommand) {
        SharedPreferences settings = activity.getSharedPreferences(MyMoviesApp.appName, 0);
        // Only ids carrying the "facebook-" prefix cause the saved Facebook name and email to be
        // sent as a user information change.
        if (userId.startsWith("facebook-")) {
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("name", settings.getString("facebook name", ""));
            parameters.put("email", settings.getString("facebook email", ""));

            ResponseParser responseParser = new ResponseParser();
            responseParser.request(ResponseParser.Command.CommandChangeUserInformation, parameters);
        }

        // Credentials are saved before the listener is notified, so the next screen opens with
        // them already stored.
        AppSettings.getInstance().saveCredentials(userId, userToken);
        if (listener != null) {
            listener.hideProgress();

            if (listener != null) {
                listener.onLoggedIn();
            }

            Class target;
            // ShowWelcome defaults to true, so a user who has never cleared it goes to the welcome
            // screen rather than the splash screen.
            if (settings.getBoolean("ShowWelcome",true)) {
                target = WelcomeActivity.class;
            } else {
                target = SplashScreenActivity.class;
            }
            listener.openActivity(target);
        }
    }

    /**
     * showProgress is false when this is called again from onError, where progress is already on
     * screen.
     */
    public void startFacebookLogin(boolean showProgress) {
        if (showProgress) {
            if (listener != null) {
                listener.showProgress();
            }
        }
        callbackManager = CallbackManager.Factory.create();
        // The callback only fires after the host activity passes its activity result to
        // onActivityResult.
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        final LoginResult lResult = loginResult;
                        // The token exchange is a blocking network call, so it runs off the
                        // callback's thread.
                        new Thread(new Runnable() {
                            public void run() {
                                authenticateWithAccessToken(lResult.getAccessToken().getToken());
                            }
                        }).start();
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            listener.hideProgress();
                        }
                    }

                    @Override
                    public void onError(FacebookException exception) {
                        // On an authorization failure while a token is still held, logs out and
                        // restarts the login once, without showing progress again.
                        if (exception instanceof FacebookAuthorizationException) {
                            if (AccessToken.getCurrentAccessToken() != null) {
                                LoginManager.getInstance().logOut();
                                startFacebookLogin(false);
                            }
                        } else {
                            if (listener != null) {
                                listener.hideProgress();
                            }
                            ErrorDialog errorDialog = new ErrorDialog(activity, exception.getMessage().toString());
                        }
                    }
                });

        // Asks only for the email read permission; the name and email used later come from the
        // server's reply, not from this result.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
    }

    /**
     * Must be called from the host activity's onActivityResult. The response code is stored before
     * forwarding because authenticateWithAccessToken checks it later.
     */
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        resultCode = responseCode;
        if (listener != null) {
            listener.showProgress();
        }

        if (callbackManager != null)
            callbackManager.onActivityResult(requestCode, responseCode, intent);
    }

    /**
     * Public so that stored credentials can start a session directly; both values must be
     * non-empty, or nothing is sent and no callback ever follows.
     */
    public void beginSession(String userId, String userToken) {
        this.userId = userId;
        this.userToken = userToken;

        if (!TextUtils.isEmpty(this.userId) && !TextUtils.isEmpty(this.userToken)) {
            // Sets the credentials on ServerRequest before the request is made, so the sync-date
            // check goes out as this user.
            ServerRequest.setCredentials(this.userId, this.userToken);
            ResponseParser responseParser = new ResponseParser(this);
            HashMap<String, String> parameters = new HashMap<String, String>();
            parameters.put("client", MyMoviesApp.productVersion);
            parameters.put("client_version", MyMoviesApp.versionName);
            responseParser.request(ResponseParser.Command.CommandCheckCollectionSyncDate, parameters);
            if (listener != null) {
                listener.showProgress();
            }
        }
    }

    public interface LoginListener {
        public void openActivity(Class<?> activity);

        public void onDismissed();

        public void showProgress();

        public void hideProgress();

        public void onLoggedIn();
    }
}
