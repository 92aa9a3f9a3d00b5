/*
 * Shows the profile of the signed-in user, or of a friend when FRIEND_USERNAME is passed in the
 * arguments. Every onResume calls loadProfile, which fills the name fields straight away from the
 * username's prefix. It then fetches the collection counts, full name and avatar from the server
 * in the background. The action-bar item reads Edit, Create account or Delete, and profileLoaded
 * keeps it disabled until a reply arrives without error text. For a friend, the action asks for
 * confirmation and then cancels the friendship on the server. The screen then goes back, and
 * createArguments returns a result bundle.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

public class ProfileFragment extends BaseFragment {
    /**
     * Null until the options menu is first prepared. loadProfile checks it before touching the
     * action views, which may not exist yet.
     */
    private MenuItem menuItem = null;
    private LinearLayout actionContainer = null;
    private TextView actionText = null;
    private ImageView avatarView = null;
    private TextView fullNameView = null;
    private TextView usernameView = null;
    private TextView discTitlesView = null;
    private TextView seriesView = null;
    private TextView moviesView = null;
    /**
     * Pixel size read in onActivityCreated and used as both width and height when fetching the
     * avatar.
     */
    private int avatarSize = 0;
    /**
     * Set on the background thread in loadProfile. The click handler and onResume pass it, with
     * fullName, to the edit-profile screen.
     */
    private String avatarUrl = "";
    private String fullName = "";
    /**
     * Empty means the signed-in user's own profile. It decides the action label, its colour, the
     * click behaviour and which user is loaded.
     */
    private String friendUsername = "";
    private String friendKey = "";
    /**
     * Stays null until a friendship cancellation succeeds, and createArguments returns it as-is.
     */
    private Bundle resultArgs = null;
    /**
     * Keeps the edit screen from opening a second time when onResume runs again on the same
     * fragment instance.
     */
    private boolean goToCreateHandled = false;
    /**
     * Cleared at the start of each loadProfile and set only after an error-free reply.
     * onPrepareOptionsMenu reads it to enable the action.
     */
    private boolean profileLoaded = false;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getDimension returns pixels as a float, and the cast drops the fraction.
        avatarSize = (int) getResources().getDimension(R.dimen.profile_avatar_size);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        if (getArguments() != null) {
            // FRIEND_KEY is read only alongside FRIEND_USERNAME. Without a username the key stays
            // empty and the own profile is shown.
            if (getArguments().containsKey("FRIEND_USERNAME")) {
                friendUsername = getArguments().getString("FRIEND_USERNAME");
                friendKey = getArguments().getString("FRIEND_KEY");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Recycles the avatar bitmap before the view hierarchy is dropped.
        CoverBitmaps.recycleViewBitmap(avatarView);
        super.onDestroyView();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        // The item has an empty title because the custom action view from createActionView
        // supplies what is displayed.
        menuItem = menu.add(0, R.id.menu_item, 0, "");
        LinearLayout actionlayout = createActionView();
        menuItem.setActionView(actionlayout).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menuItem.expandActionView();
        // Disabled and greyed until loadProfile has had a successful server reply.
        actionContainer.setEnabled(profileLoaded);
        // Colours: grey text_2Color while not loaded, text_1Color for the own profile, and red for
        // a friend's delete action.
        actionText.setTextColor(!profileLoaded ? ThemeAttributes.getThemeColor(getActivity(), R.attr.text_2Color) : TextUtils.isEmpty(friendUsername) ? ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color) : getResources().getColor(R.color.red));
    }

    private LinearLayout createActionView() {
        // Rebuilt each time the menu is prepared, so actionContainer and actionText always point
        // to the views currently shown.
        actionContainer = new LinearLayout(getActivity());
        actionContainer.setOrientation(LinearLayout.HORIZONTAL);
        actionContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The own profile opens the edit screen with the avatar URL and full name loaded
                // so far. A friend's profile asks for confirmation instead.
                if (TextUtils.isEmpty(friendUsername)) {
                    Bundle args = new Bundle();
                    args.putString("AVATAR_IMAGE_URL", avatarUrl);
                    args.putString("FULL_NAME", fullName);
                    ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.EDIT_PROFILE, args);
                } else {
                    final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(getString(R.string.are_you_sure));
                    builder.setCancelable(true);
                    builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    // Only the positive button reaches cancelFriendship; the negative button just
                    // dismisses the dialog.
                    builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            cancelFriendship();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                }
            }
        });

        TextView textView = new TextView(getActivity());
        textView.setGravity(Gravity.CENTER);
        textView.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        actionText = textView;
        actionText.setText(TextUtils.isEmpty(friendUsername) ? R.string.edit : R.string.delete);
        actionText.setTextSize(getResources().getDimension(R.dimen.scan_select));

        String username = AppSettings.getInstance().getAppPreferences().getString("username", "");
        // Usernames starting with "tmp-" relabel the own-profile action as create account. The
        // click still opens the same edit screen.
        if (TextUtils.isEmpty(friendUsername) && username.startsWith("tmp-")) {
            actionText.setText(R.string.create_account);
        }

        Space space = new Space(getActivity());
        // The spacer's width comes from a dimension resource and separates the text from the edge
        // of the action view.
        space.setLayoutParams(new LinearLayout.LayoutParams((int) getActivity().getResources().getDimension(R.dimen.collection_item_content_margin), LayoutParams.MATCH_PARENT));

        actionContainer.addView(textView);
        actionContainer.addView(space);

        return actionContainer;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the profile after returning from the edit screen.
        loadProfile();
        // The GO_TO_CREATE_USER_IMMEDIATELY argument opens the edit screen once, guarded by
        // goToCreateHandled. At that point avatarUrl is usually still empty because the load has
        // only just started.
        if (getArguments() != null && getArguments().getBoolean("GO_TO_CREATE_USER_IMMEDIATELY", false)) {
            if (!goToCreateHandled) {
                goToCreateHandled = true;
                Bundle args = new Bundle();
                args.putString("AVATAR_IMAGE_URL", avatarUrl);
                args.putString("FULL_NAME", fullName);
                ((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.EDIT_PROFILE, args);
            }
        }
    }

    private void cancelFriendship() {
        ((MainBaseActivity) getActivity()).showWaitDialog();

        new AsyncTask<Void, Void, Void>() {
            private StringBuffer errorText = new StringBuffer();

            @Override
            protected Void doInBackground(Void... params) {
                ResponseParser responseParser = new ResponseParser();
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("key", friendKey);
                // requestDocument reports failure only through errorText. Empty text after the
                // call is treated as success.
                responseParser.requestDocument(ResponseParser.Command.CommandCancelFriendship, parameters, errorText);
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                super.onPostExecute(v);
                // If the fragment is detached by the time the task ends, the result is dropped
                // without touching any UI.
                if (getActivity() == null) {
                    return;
                }
                if (!TextUtils.isEmpty(errorText.toString())) {
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    new ErrorDialog(getActivity(), errorText.toString());
                } else {
                    // A non-null, empty bundle becomes what createArguments returns once
                    // handleFragmentBack leaves this screen.
                    resultArgs = new Bundle();
                    ((MainBaseActivity) getActivity()).hideProgressDialog();
                    ((MainBaseActivity) getActivity()).handleFragmentBack(ProfileFragment.this);
                }
            }

        }.execute();
    }

    private void loadProfile() {
        final String user;
        // The own profile loads the stored username, with "" when none is stored. A friend's
        // profile loads the passed username.
        if (TextUtils.isEmpty(friendUsername)) {
            user = AppSettings.getInstance().getAppPreferences().getString("username", "");
        } else {
            user = friendUsername;
        }
        // A "facebook-" prefix shows the stored facebook name for the own profile, or the friend's
        // username itself, and hides the username row. A "tmp-" prefix shows the anonymous labels.
        // Any other user shows the username, and the full name arrives later from the server.
        if (user.startsWith("facebook-")) {
            fullName = TextUtils.isEmpty(friendUsername) ? AppSettings.getInstance().getAppPreferences().getString("facebook name", "") : friendUsername;
            fullNameView.setText(fullName);
            usernameView.setVisibility(View.GONE);
        } else if (user.startsWith("tmp-")) {
            fullNameView.setText(getString(R.string.anonymous));
            usernameView.setText(getString(R.string.no_user_account));
            usernameView.setVisibility(View.VISIBLE);
        } else {
            usernameView.setText(user);
            usernameView.setVisibility(View.VISIBLE);
        }
        // The flag is reset and the action greyed before each request, so the action cannot be
        // used while a reload is pending.
        profileLoaded = false;
        if (menuItem != null && actionContainer != null) {
            actionContainer.setEnabled(false);
            actionText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_2Color));
        }
        new AsyncTask<Void, Void, HashMap<String, String>>() {
            private StringBuffer errorText = new StringBuffer();
            private Bitmap avatarBitmap = null;

            @Override
            protected HashMap<String, String> doInBackground(Void... params) {
                ResponseParser responseParser = new ResponseParser();
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put("user", user);
                HashMap<String, String> result = responseParser.requestMap(ResponseParser.Command.CommandCheckUserCollection, parameters, errorText);
                // The avatar is fetched on the background thread only when the reply has a
                // non-empty Avatar value. Otherwise avatarBitmap stays null and the current image
                // is kept.
                if (result != null && result.containsKey("Avatar") && !TextUtils.isEmpty(result.get("Avatar"))) {
                    avatarUrl = result.get("Avatar");
                    avatarBitmap = CoverBitmaps.fetchBitmap(avatarUrl, true, avatarSize, avatarSize);
                }
                return result;
            }

            @Override
            protected void onPostExecute(HashMap<String, String> movieInfo) {
                super.onPostExecute(movieInfo);
                if (getActivity() == null) {
                    return;
                }
                // On error text the full name is hidden, every count shows "-" and the action
                // stays disabled. The early return also skips the avatar update below.
                if (errorText != null && !TextUtils.isEmpty(errorText.toString())) {
                    new ErrorDialog(getActivity(), errorText.toString());
                    if (fullNameView != null) {
                        fullNameView.setVisibility(View.GONE);
                    }
                    if (discTitlesView != null) {
                        discTitlesView.setText("-");
                    }
                    if (seriesView != null) {
                        seriesView.setText("-");
                    }
                    if (moviesView != null) {
                        moviesView.setText("-");
                    }

                    if (menuItem != null && actionContainer != null) {
                        actionContainer.setEnabled(false);
                        actionText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_2Color));
                    }
                    return;
                } else {
                    profileLoaded = true;
                    if (menuItem != null && actionContainer != null) {
                        actionContainer.setEnabled(true);
                        actionText.setTextColor(TextUtils.isEmpty(friendUsername) ? ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color) : getResources().getColor(R.color.red));
                    }

                    // "tmp-" users keep the anonymous label set in loadProfile, whatever Name the
                    // server sends.
                    if (fullNameView != null && !user.startsWith("tmp-")) {
                        if (movieInfo != null && movieInfo.containsKey("Name") && !TextUtils.isEmpty(movieInfo.get("Name"))) {
                            fullNameView.setVisibility(View.VISIBLE);
                            fullName = movieInfo.get("Name");
                            fullNameView.setText(fullName);
                        } else {
                            fullNameView.setVisibility(View.GONE);
                        }
                    }
                    if (discTitlesView != null) {
                        // Each count falls back to "-" when its key is missing or empty. For
                        // example, a reply without TitleCount shows "-" for disc titles.
                        if (movieInfo != null && movieInfo.containsKey("TitleCount") && !TextUtils.isEmpty(movieInfo.get("TitleCount"))) {
                            discTitlesView.setText(movieInfo.get("TitleCount"));
                        } else {
                            discTitlesView.setText("-");
                        }
                    }
                    if (seriesView != null) {
                        if (movieInfo != null && movieInfo.containsKey("SeriesCount") && !TextUtils.isEmpty(movieInfo.get("SeriesCount"))) {
                            seriesView.setText(movieInfo.get("SeriesCount"));
                        } else {
                            seriesView.setText("-");
                        }
                    }
                    if (moviesView != null) {
                        if (movieInfo != null && movieInfo.containsKey("MovieCount") && !TextUtils.isEmpty(movieInfo.get("MovieCount"))) {
                            moviesView.setText(movieInfo.get("MovieCount"));
                        } else {
                            moviesView.setText("-");
                        }
                    }
                }

                if (avatarBitmap != null && avatarView != null) {
                    // The old bitmap is recycled before the new one is set, so the view never
                    // shows a recycled image.
                    CoverBitmaps.recycleViewBitmap(avatarView);
                    avatarView.setImageBitmap(avatarBitmap);
                }
            }

        }.execute();
    }

    @Override
    public Bundle createArguments() {
        // Returns null unless cancelFriendship succeeded during this fragment's life.
        return resultArgs;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.PROFILE;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        // Both the own profile and a friend's profile map to the collection entry in the drawer.
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    private void bindViews(View v) {
        avatarView = (ImageView) v.findViewById(R.id.avatar);
        fullNameView = (TextView) v.findViewById(R.id.fullname);
        usernameView = (TextView) v.findViewById(R.id.username);
        discTitlesView = (TextView) v.findViewById(R.id.disc_titles_value);
        seriesView = (TextView) v.findViewById(R.id.tv_series_value);
        moviesView = (TextView) v.findViewById(R.id.movies_value);
    }

    @Override
    public int getTitleResId() {
        return R.string.profile;
    }

}
