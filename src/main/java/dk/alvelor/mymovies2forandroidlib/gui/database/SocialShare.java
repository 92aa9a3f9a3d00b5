/*
 * Posts a media item to Facebook, Twitter or both, and reports the outcome in dialogs. A public
 * entry point records the share action and picks the target from saved preferences, from a prompt
 * or directly. It then shows a progress dialog and starts a worker thread, which posts to Facebook
 * first when Facebook is selected. The Facebook callback, or the Twitter post on its own, ends in
 * onShareFinished. That method runs Twitter after Facebook when both are selected, and otherwise
 * posts resultRunnable to the handler to close the progress dialog and show the result. The
 * selection, outcome and target fields are shared by the prompts, the worker thread and the
 * callbacks. The host activity must forward onActivityResult so the Facebook callback fires.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import dk.alvelor.mymoviesforandroidfree.R;

import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.twitter.TwitterPoster;

import java.util.HashMap;

public class SocialShare {
    /**
     * Supplies the item data used to build the post text, the link title and details, and the ids
     * for the image lookup.
     */
    public interface MediaInfo {
        String getLanguageCode();

        String getSeriesLanguageCode();

        String getAirDate();

        String getItemId();

        String getYear();

        String getDescription();

        String getTitle();
        String getType();
    }
    /**
     * Chooses the message template and preference key. WATCHED and ADDED come from
     * shareWithAction; SHARED comes from shareOnFacebook and shareOnTwitter and selects the
     * recommend text.
     */
    public enum ShareAction {
        WATCHED,
        ADDED,
        SHARED,
    }

    /**
     * Set by the worker thread from target; they decide which networks are posted to and which
     * result dialogs appear.
     */
    private boolean facebookSelected;
    private boolean twitterSelected;

    /**
     * Outcome flags written by the Facebook callback and postToTwitter, then read by
     * resultRunnable. A Facebook cancel sets facebookCancelled so no failure dialog is shown.
     */
    private boolean facebookPosted;
    private boolean facebookCancelled;
    private boolean twitterPosted;

    /**
     * One of "Both", "Facebook" or "Twitter". These must match the strings tested in
     * runShareThread.
     */
    private String target;
    /**
     * Name prefixed to the Twitter message for WATCHED shares, unless it equals the watched_by_me
     * text.
     */
    private String sharer;
    private Activity activity = null;
    private MediaInfo mediaInfo = null;
    private ShareAction action;
    private ProgressDialog progressDialog;
    /**
     * Created with the constructor, so it posts to the looper of the thread that built this
     * object; resultRunnable runs there and can touch dialogs.
     */
    private Handler handler = new Handler();

    /**
     * Stays null until postToFacebook runs; onActivityResult forwards to it only once it exists.
     */
    private CallbackManager callbackManager = null;

    /**
     * Final step of every share that reaches onShareFinished: it closes the progress dialog and
     * shows the outcome.
     */
    private Runnable resultRunnable = new Runnable() {
        @Override
        public void run() {
            dismissProgressDialog();

            // When both networks succeed, one combined dialog replaces the two separate ones.
            if (facebookSelected && facebookPosted && twitterSelected && twitterPosted) {
                showMessageDialog(R.string.social, R.string.post_created_facebook_twitter, dismissListener);
            } else {
                if (facebookSelected) {
                    if (facebookPosted) {
                        showMessageDialog(R.string.settings_facebook, R.string.post_created_facebook, dismissListener);
                    } else if (!facebookCancelled) {
                        showMessageDialog(R.string.settings_facebook, R.string.failed_facebook, dismissListener);
                    }
                }

                if (twitterSelected) {
                    if (twitterPosted) {
                        showMessageDialog(R.string.settings_twitter, R.string.post_created_twitter, dismissListener);
                    } else {
                        showMessageDialog(R.string.settings_twitter, R.string.failed_twitter, dismissListener);
                    }
                }
            }
        }
    };

    /**
     * Has an empty body, so pressing OK only closes the message dialog.
     */
    private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
    };

    /**
     * Stores the activity used for dialogs, strings and the package manager, and the item to
     * share.
     */
    public SocialShare(Activity activity, MediaInfo mediaInfo) {
        this.activity = activity;
        this.mediaInfo = mediaInfo;
    }

    /**
     * The three share helpers share one order: show the matching wait message, set target, then
     * start the worker thread that reads target.
     */
    private void shareBoth(final MovieDatabase.ItemKind mediaType) {
        showProgressDialog(R.string.wait_facebook_twitter);
        target = "Both";
        runShareThread(mediaType);
    }

    private void shareFacebook(final MovieDatabase.ItemKind mediaType) {
        showProgressDialog(R.string.wait_facebook);
        target = "Facebook";
        runShareThread(mediaType);
    }

    private void shareTwitter(final MovieDatabase.ItemKind mediaType) {
        showProgressDialog(R.string.wait_twitter);
        target = "Twitter";
        runShareThread(mediaType);
    }

    /**
     * A non-cancelable yes/no prompt. Yes starts a Facebook share; No closes the dialog and
     * nothing is posted.
     */
    private void askFacebook(final MovieDatabase.ItemKind mediaType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_facebook)
                .setMessage(action == ShareAction.WATCHED ? R.string.ask_post_watch_title : R.string.ask_post_add_title)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        shareFacebook(mediaType);
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Can be dismissed without choosing. The positive, neutral and negative buttons map to
     * Facebook, Twitter and both.
     */
    private void askShareTarget(final MovieDatabase.ItemKind mediaType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.social)
                .setMessage(action == ShareAction.WATCHED ? R.string.ask_post_watch_title : R.string.ask_post_add_title)
                .setCancelable(true)
                .setPositiveButton(activity.getString(R.string.settings_facebook), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        shareFacebook(mediaType);
                    }
                })
                .setNeutralButton(activity.getString(R.string.settings_twitter), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        shareTwitter(mediaType);
                    }
                })
                .setNegativeButton(activity.getString(R.string.both), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        shareBoth(mediaType);
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void askTwitter(final MovieDatabase.ItemKind mediaType) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.settings_twitter)
                .setMessage(action == ShareAction.WATCHED ? R.string.ask_post_watch_title : R.string.ask_post_add_title)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        shareTwitter(mediaType);
                    }
                })
                .setNegativeButton(activity.getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Posts to Twitter only when a login is stored. A missing login or any exception leaves
     * twitterPosted false, and every path ends in onShareFinished so the progress dialog is
     * closed.
     */
    private void postToTwitter(MovieDatabase.ItemKind mediaType) {
        boolean bRet = TwitterPoster.isLoggedIn(AppSettings.getInstance().getPreferences());
        if (bRet) {
            try {
                int resId = 0;
                // The message templates are the Facebook ones. resId stays 0 only if action is
                // null.
                switch (action) {
                    case WATCHED:
                        resId = R.string.watched_facebook;
                        break;
                    case ADDED:
                        resId = R.string.added_facebook;
                        break;
                    case SHARED:
                        resId = R.string.recomend_facebook;
                        break;
                }
                // Fills the template with the title and a possessive pronoun. "his" is chosen when
                // the FacebookGender preference is "male" or missing; otherwise "her" is used.
                String message = String.format(activity.getString(resId),
                        mediaInfo.getTitle(), ("male".equals(AppSettings.getInstance().getPreferences().getString("FacebookGender", "male")) ? activity.getString(R.string.his) : activity.getString(R.string.her)));
                String imageUrl;
                // A watched share from someone other than the user puts the sharer's name and a
                // space before the message; both branches use the medium-size image.
                if (action == ShareAction.WATCHED && sharer != null && !sharer.equals(activity.getString(R.string.watched_by_me))) {
                    imageUrl = fetchImageUrl(mediaType, 2);
                    TwitterPoster.post(AppSettings.getInstance().getPreferences(), sharer + " " + message, imageUrl);
                } else {
                    imageUrl = fetchImageUrl(mediaType, 2);
                    TwitterPoster.post(AppSettings.getInstance().getPreferences(), message, imageUrl);
                }
                // Reached only when TwitterPoster.post returned without throwing.
                twitterPosted = true;
                onShareFinished(mediaType, "Twitter");
            } catch (Exception ex) {
                twitterPosted = false;
                onShareFinished(mediaType, "Twitter");
            }
        } else {
            twitterPosted = false;
            onShareFinished(mediaType, "Twitter");
        }
    }

    /**
     * Builds the Facebook link content and opens the share dialog; the registered callback reports
     * the result later through onShareFinished.
     */
    private void postToFacebook(MovieDatabase.ItemKind mediaType) {
        if (mediaInfo == null) {
            return;
        }

        String details, fullTitle, imageUrl, description;

        details = "";
        // Detail text by kind. A movie uses the year. Series and episodes use the aired label plus
        // the air date. Other kinds join the type and year, using whichever is non-empty.
        switch (mediaType) {
            case MOVIE:
                details = mediaInfo.getYear();
                break;
            case TV_SERIES:
            case TV_SERIES_EPISODE:
                details = activity.getString(R.string.aired) + " " + mediaInfo.getAirDate();
                break;
            // Example: type "Blu-ray" and year "1979" give "Blu-ray, 1979". Only "1979" gives
            // "1979". Both empty leave details as "".
            default:
                String str1 = mediaInfo.getType();
                String str2 = mediaInfo.getYear();
                if (!TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)) {
                    details = str1 + ", " + str2;
                } else if (TextUtils.isEmpty(str1) && !TextUtils.isEmpty(str2)) {
                    details = str2;
                } else if (!TextUtils.isEmpty(str1) && TextUtils.isEmpty(str2)) {
                    details = str1;
                }
                break;
        }

        // Example: title "Alien" with details "1979" becomes "Alien (1979)". Empty details add
        // nothing, so no empty parentheses appear.
        if (!TextUtils.isEmpty(details)) {
            details = " (" + details + ")";
        }

        // A null title or description becomes "" so the builder always gets a string.
        fullTitle = mediaInfo.getTitle() == null ? "" : mediaInfo.getTitle();
        fullTitle = fullTitle + details;

        description = mediaInfo.getDescription() != null ? mediaInfo.getDescription() : "";

        // Width code 1 requests the larger thumbnail variant.
        imageUrl = fetchImageUrl(mediaType, 1);

        ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
        builder.setContentTitle(fullTitle);
        builder.setContentDescription(description);
        // The image always becomes the preview image. It is used as the content URL only when the
        // Facebook app is installed.
        if (!TextUtils.isEmpty(imageUrl)) {
            if (isFacebookInstalled()) {
                builder.setContentUrl(Uri.parse(imageUrl));
            }
            builder.setImageUrl(Uri.parse(imageUrl));
        }
        ShareLinkContent content = builder.build();

        final MovieDatabase.ItemKind type = mediaType;

        // A new callback manager is made on each share, replacing any earlier one that
        // onActivityResult would forward to.
        callbackManager = CallbackManager.Factory.create();
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                facebookCancelled = false;
                facebookPosted = true;
                onShareFinished(type, "Facebook");
            }

            @Override
            public void onCancel() {
                // Cancel and error both clear facebookPosted; only cancel sets facebookCancelled,
                // which suppresses the failure dialog.
                facebookCancelled = true;
                facebookPosted = false;
                onShareFinished(type, "Facebook");
            }

            @Override
            public void onError(FacebookException error) {
                facebookCancelled = false;
                facebookPosted = false;
                onShareFinished(type, "Facebook");
            }
        });

        // Results come back through the host activity's onActivityResult, which must call this
        // class's onActivityResult.
        shareDialog.show(content);
    }

    /**
     * Runs the posting off the calling thread, since fetchImageUrl makes server requests and
     * postToTwitter posts before returning.
     */
    private void runShareThread(MovieDatabase.ItemKind mediaType) {
        final MovieDatabase.ItemKind fmediaType = mediaType;

        Thread thread = new Thread() {
            @Override
            public void run() {
                // An unknown target leaves both flags unchanged from the previous share.
                if ("Both".equals(target)) {
                    facebookSelected = true;
                    twitterSelected = true;
                } else if ("Facebook".equals(target)) {
                    facebookSelected = true;
                    twitterSelected = false;
                } else if ("Twitter".equals(target)) {
                    facebookSelected = false;
                    twitterSelected = true;
                }

                // Facebook goes first even when both are selected; Twitter follows from
                // onShareFinished after the Facebook callback.
                if (facebookSelected) {
                    postToFacebook(fmediaType);
                } else if (twitterSelected) {
                    postToTwitter(fmediaType);
                }
            }
        };
        thread.start();
    }

    /**
     * Shares to Twitter at once, skipping the saved social preferences and prompts.
     */
    public void shareOnTwitter(final MovieDatabase.ItemKind mediaType) {
        action = ShareAction.SHARED;
        shareTwitter(mediaType);
    }

    /**
     * Detects the Facebook app by looking up its package name; a NameNotFoundException means it is
     * not installed.
     */
    private boolean isFacebookInstalled() {
        try {
            activity.getPackageManager().getApplicationInfo("com.facebook.katana", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Must be called from the host activity's onActivityResult; without it the Facebook callback
     * never runs and no result dialog appears.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * After Facebook with Twitter selected, Twitter is posted next and the result waits. Every
     * other finish, including Twitter's own, queues resultRunnable on the handler's thread.
     */
    private void onShareFinished(MovieDatabase.ItemKind mediaType, String target) {
        if ("Facebook".equals(target) && twitterSelected) {
            postToTwitter(mediaType);
        } else {
            handler.post(resultRunnable);
        }
    }

    /**
     * Records the sender for the Twitter prefix, then shares as a watched item using the watched
     * preference.
     */
    public boolean shareWithSender(final MovieDatabase.ItemKind mediaType, final String sender) {
        sharer = sender;
        return shareWithAction(mediaType, ShareAction.WATCHED);
    }

    /**
     * Returns false when nothing will be shared. That happens when the preference is "No", or when
     * it is "Ask" and both FacebookSetting and TwitterSetting are off.
     */
    public boolean shareWithAction(final MovieDatabase.ItemKind mediaType, final ShareAction shareAction) {
        action = shareAction;
        // Watched items and every other action read separate preferences, both defaulting to
        // "Ask".
        String prefsKey = shareAction == ShareAction.WATCHED ? "WatchTitleSocialSetting" : "AddTitleSocialSetting";
        String setting = AppSettings.getInstance().getPreferences().getString(prefsKey, "Ask");
        if ("No".equals(setting)) {
            return false;
        }

        // Asks only about the networks switched on. Facebook only gives a Facebook prompt, Twitter
        // only gives a Twitter prompt, and both give the three-way choice.
        if ("Ask".equals(setting)) {
            boolean useFacebook = AppSettings.getInstance().getPreferences().getBoolean("FacebookSetting", false);
            boolean useTwitter = AppSettings.getInstance().getPreferences().getBoolean("TwitterSetting", false);
            if (!useFacebook && !useTwitter) {
                return false;
            } else if (!useTwitter) {
                askFacebook(mediaType);
            } else if (!useFacebook) {
                askTwitter(mediaType);
            } else {
                askShareTarget(mediaType);
            }
        } else if ("Facebook".equals(setting)) {
            shareFacebook(mediaType);
        } else if ("Twitter".equals(setting)) {
            shareTwitter(mediaType);
        } else if ("Both".equals(setting)) {
            shareBoth(mediaType);
        }
        // True here also covers values other than those checked, where no share starts; for
        // prompts it means only that a prompt was shown.
        return true;
    }

    /**
     * Shares to Facebook at once, skipping the saved social preferences and prompts.
     */
    public void shareOnFacebook(final MovieDatabase.ItemKind mediaType) {
        action = ShareAction.SHARED;
        shareFacebook(mediaType);
    }

    /**
     * Requests image data from the server for the item and returns one URL from the result map, or
     * null. Width 1 picks the bigger thumbnail and 2 the medium or full file; any other width
     * yields null except for episodes.
     */
    private String fetchImageUrl(MovieDatabase.ItemKind mediaType, int width) {
        String url = null;
        ParsedCommandRequest request;
        HashMap<String, String> params;
        switch (mediaType) {
            case TV_SERIES_EPISODE:
                request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadEpisodeImage);
                // Episodes always read the "File" entry whatever width is given.
                request.addParameter("episodeid", mediaInfo.getItemId());
                request.execute();
                params = request.getResult();
                if (params != null) {
                    url = params.get("File");
                }
                break;

            case TV_SERIES:
                request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadSeriesPoster);
                request.addParameter("seriesid", mediaInfo.getItemId());
                request.addParameter("languageCode", mediaInfo.getSeriesLanguageCode());
                request.execute();
                params = request.getResult();
                if (params != null) {
                    if (width == 1) {
                        url = params.get("BigThumbFile");
                    } else if (width == 2) {
                        url = params.get("MediumFile");
                    }
                }
                break;

            case MOVIE:
                request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadMoviePoster);
                request.addParameter("movieid", mediaInfo.getItemId());
                request.addParameter("languageCode", mediaInfo.getLanguageCode());
                request.execute();
                params = request.getResult();
                // When the movie poster request returns no result, a second request asks for the
                // inherited cover and its result is used instead.
                if (params == null) {
                    // try other covers if no movie cover exists
                    request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadMovieInheritedCover);
                    request.addParameter("movieid", mediaInfo.getItemId());
                    request.addParameter("languageCode", mediaInfo.getLanguageCode());
                    request.execute();
                    params = request.getResult();
                }

                if (params != null) {
                    if (width == 1) {
                        url = params.get("BigThumbFile");
                    } else if (width == 2) {
                        url = params.get("File");
                    }
                }
                break;

            // Other kinds use the disc title covers, whose keys are "BigThumb" and "Medium".
            default:
                request = new ParsedCommandRequest(ParsedCommandRequest.RequestCommand.LoadDiscTitleCovers);
                request.addParameter("titleid", mediaInfo.getItemId());
                request.execute();
                params = request.getResult();
                if (params != null) {
                    if (width == 1) {
                        url = params.get("BigThumb");
                    } else if (width == 2) {
                        url = params.get("Medium");
                    }
                }
                break;
        }
        return url;
    }

    /**
     * Skipped while the activity is finishing, so no dialog is attached to a closing window. The
     * dialog cannot be dismissed except through its OK button.
     */
    private void showMessageDialog(int title, int message, DialogInterface.OnClickListener dismissListener) {
        if (!activity.isFinishing()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setMessage(message)
                    .setTitle(title)
                    .setCancelable(false)
                    .setPositiveButton(activity.getString(R.string.ok), dismissListener);
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    /**
     * Shows an indeterminate progress dialog that the user can cancel; its reference is kept so
     * resultRunnable can close it.
     */
    private void showProgressDialog(int message) {
        progressDialog = ProgressDialog.show(activity, "", activity.getString(message), true, true);
    }

    /**
     * Exceptions while closing are ignored. The dialog is left alone while the activity is
     * finishing.
     */
    private void dismissProgressDialog() {
        try {
            if (progressDialog != null && !activity.isFinishing()) {
                progressDialog.cancel();
                progressDialog = null;
            }
        } catch (Exception ex) {
        }
    }
}
