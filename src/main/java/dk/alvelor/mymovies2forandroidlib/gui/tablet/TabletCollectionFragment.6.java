package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import app.movies.model.DiscItem;
import app.movies.model.MediaItem;
import app.movies.model.MovieItem;
import app.movies.model.SeriesItem;
import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.PasscodeActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemType2;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.SocialShare;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymoviesforandroidfree.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * Tablet collection screen. It listens to database progress, count and finish events,
 * personal-data refreshes, drawer moves, queue changes and floating button clicks, and drives the
 * list, filter strip and per-item action bar.
 */
public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener, MovieDatabase.ProgressListener2,
        MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener, PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener, AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener, CollectionItemDetailsFragment.ContentListener {
    private CollectionData collectionData = null;
    private ListView listView = null;
    private HorizontalListView filterListView = null;
    private HorizontalListView stripView = null;
    private FloatingButtonsGroupView floatingButtons = null;
    private TextView countLabel = null;
    private TextView loanLabel = null;
    private TextView countView = null;
    private Menu optionsMenu = null;
    private LinearLayout actionButtonsBar = null;
    private SocialShare collectionSettings = null;
    private boolean isLoading = false;
    private int columnCount = 3;
    private boolean reloadPending = false;

    /**
     * Holds the cursor of one loaded collection and the lists built from it. The constructor needs
     * a non-null cursor: items and titles are pre-sized to its row count, and sections and
     * indexMap start empty.
     */
    private class CollectionData {
        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;

        public CollectionData(Cursor c) {
            cursor = c;
            items = new ArrayList<CollectionItem>(cursor.getCount());
            titles = new ArrayList<String>(cursor.getCount());
            sections = new ArrayList<String>();
            indexMap = new HashMap<String, ArrayList<Integer>>();
        }
    }

    /**
     * Detaches the list, strip and filter adapters, and when bResetCollection is true also closes
     * the collection cursor. Each adapter is stopped first so cover loading ends before its cursor
     * goes. It is then given a null cursor, then removed from its view. All three views must
     * already exist.
     */
    private void releaseAdapters(boolean bResetCollection) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter != null) {
            if (adapter instanceof CoverLoader.CoverCallback) {
                ((CoverLoader.CoverCallback) adapter).onStop();
            }
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).swapCursor(null);
            }
            listView.setAdapter(null);
        }
        adapter = stripView.getAdapter();
        if (adapter != null) {
            if (adapter instanceof CoverLoader.CoverCallback) {
                ((CoverLoader.CoverCallback) adapter).onStop();
            }
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).swapCursor(null);
            }
            stripView.setAdapter(null);
        }
        adapter = filterListView.getAdapter();
        if (adapter != null) {
            if (adapter instanceof CoverLoader.CoverCallback) {
                ((CoverLoader.CoverCallback) adapter).onStop();
            }
            if (adapter instanceof CursorAdapter) {
                ((CursorAdapter) adapter).swapCursor(null);
            }
            filterListView.setAdapter(null);
        }
        if (bResetCollection) {
            // Nothing is done when no collection was loaded, so calling this twice with a reset is
            // harmless.
            if (collectionData != null) {
                // The cursor may already have been closed elsewhere. Skipping close then avoids
                // working on a closed cursor.
                if (collectionData.cursor != null && !collectionData.cursor.isClosed()) {
                    collectionData.cursor.close();
                }
                // The lists are emptied as well as dropped, so anything else still holding them
                // sees no stale rows.
                collectionData.titles.clear();
                collectionData.indexMap.clear();
                collectionData.sections.clear();
                collectionData.items.clear();
                collectionData = null;
            }
        }
    }

    @Override
    public void onProgress(final int count, final int total) {
        // Database callbacks may arrive on a worker thread after the fragment has been detached.
        // With no activity there is no UI thread to post to.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Visibility is checked again inside the runnable, because the fragment can be
                // hidden between posting and running.
                if (!isVisible()) {
                    return;
                }
                updateProgress(count, total);
            }
        });

    }

    @Override
    public void onFinished(boolean bActivityNotSelected) {
        // Events for an activity that is not the selected one are ignored.
        if (bActivityNotSelected) {
            return;
        }
        if (isUnavailable()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Checked again on the UI thread, since availability can change before the
                // runnable runs.
                if (isUnavailable()) {
                    return;
                }
                updateEmptyState();
            }
        });
    }

    @Override
    public void onCountChanged(final int count) {
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isVisible()) {
                    return;
                }
                updateEmptyState();
            }
        });
    }


    @Override
    public void onProgress(final int count, final int total, boolean bActivityNotSelected) {
        // Same filtering as onFinished: progress for an activity that is not selected is dropped
        // before anything is posted.
        if (bActivityNotSelected) {
            return;
        }
        if (isUnavailable()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isUnavailable()) {
                    return;
                }
                updateProgress(count, total);
            }
        });
    }

    @Override
    public void onFloatingButtonClick(View v) {
        // Any floating button click collapses the group. The button's own action is not handled
        // here.
        if (floatingButtons != null) {
            floatingButtons.collapse();
        }
    }

    @Override
    public void showError(int requestCode) {
        if (getActivity() == null) {
            return;
        }
        // Opens the passcode check. Its result comes back to this fragment under the given
        // requestCode.
        Intent intent = new Intent(getActivity(), PasscodeActivity.class);
        intent.setAction("check_passcode");
        startActivityForResult(intent, requestCode);
    }

    /**
     * Fills the action bar for one item. When there is no item, no bar or no usable fragment, the
     * bar is made invisible and nothing else runs. Click listeners are set again on every call,
     * and they capture this item, so every button acts on the last item passed in.
     */
    private void updateActionButtons(final MediaItem item) {
        if (item == null || actionButtonsBar == null || isUnavailable()) {
            if (actionButtonsBar != null) {
                actionButtonsBar.setVisibility(View.INVISIBLE);
            }
            return;
        }
        boolean isWatched = false;
        boolean isLoaned = false;
        boolean isSeries = false;
        // Each category reads its flags from different accessors. A TV series gets neither flag,
        // and both its watched and loan buttons are hidden below.
        if (item.getCategory() == ItemType2.DISC) {
            DiscItem disc = (DiscItem)item;
            isWatched = disc.hasFiles();
            isLoaned = disc.hasSubtitle();
        } else if (item.getCategory() == ItemType2.MOVIE) {
            MovieItem movie = (MovieItem)item;
            isWatched = movie.hasFiles();
            isLoaned = movie.hasTrailerUrl();
        } else if (item.getCategory() == ItemType2.TV_SERIES) {
            isSeries = true;
        }
        // Show watched
        if (isSeries) {
            RelativeLayout watchedButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.watched_button);
            watchedButton.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout watchedButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.watched_button);
            watchedButton.setVisibility(View.VISIBLE);
            TextView watchedText = (TextView) actionButtonsBar.findViewById(R.id.watched_text);
            // The checked state is shown by toolbar-coloured text on the checked drawable. The
            // unchecked state uses the details-page text colour with no background, so a button
            // reused from an earlier item is reset either way.
            if (isWatched) {
                watchedText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
                watchedText.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.split_screen_toolbar_text_button_checked_drawable));
            } else {
                watchedText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.detailspage_textColor));
                watchedText.setBackground(null);
            }
            watchedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersonalDataManager pdManager = PersonalDataManager.getInstance();
                    if (item.getCategory() == ItemType2.DISC) {
                        DiscItem disc = (DiscItem)item;
                        // The flag read when the button is clicked is passed along, not the one
                        // captured when the bar was built. The year is sent as text.
                        pdManager.startEditWatchedStatus(getActivity(), item.getCategory(), item.getBaseName(), String.valueOf(item.getYear()), disc.hasFiles());
                    } else if (item.getCategory() == ItemType2.MOVIE) {
                        MovieItem movie = (MovieItem)item;
                        pdManager.startEditWatchedStatus(getActivity(), item.getCategory(), item.getBaseName(), String.valueOf(item.getYear()), movie.hasFiles());
                    }
                }
            });
        }

        // Show loan
        if (isSeries) {
            RelativeLayout loanButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.loan_to_button);
            loanButton.setVisibility(View.INVISIBLE);
        } else {
            RelativeLayout loanedButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.loan_to_button);
            loanedButton.setVisibility(View.VISIBLE);
            TextView loanToText = (TextView) actionButtonsBar.findViewById(R.id.loan_to_text);
            if (isLoaned) {
                loanToText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.toolbarColor));
                loanToText.setBackground(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.split_screen_toolbar_text_button_checked_drawable));
            } else {
                loanToText.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.detailspage_textColor));
                loanToText.setBackground(null);
            }
            loanedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PersonalDataManager pdManager = PersonalDataManager.getInstance();
                    // Only discs and movies reach this point, because the loan button is hidden
                    // for series.
                    if (item.getCategory() == ItemType2.DISC) {
                        DiscItem disc = (DiscItem)item;
                        pdManager.startEditLent(getActivity(), item.getCategory(), item.getBaseName(), disc.getDubbing());
                    } else if (item.getCategory() == ItemType2.MOVIE) {
                        MovieItem movie = (MovieItem)item;
                        pdManager.startEditLent(getActivity(), item.getCategory(), item.getBaseName(), movie.getTrailerUrl());
                    }
                }
            });
        }
        // Show share
        RelativeLayout shareButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.share_button);
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SocialShare is made on every click. It is kept in a field so the Facebook
                // and Twitter buttons of the dialog below use the same instance.
                collectionSettings = new SocialShare(getActivity(), new SocialShare.MediaInfo() {
                    @Override
                    public String getTitle() {
                        return item.getOriginalTitle();
                    }

                    @Override
                    public String getType() {
                        return "";
                    }

                    @Override
                    public String getYear() {
                        // A value of -1 means no year was found. It becomes an empty string, so
                        // series and unknown types always give "".
                        int year = -1;
                        if (item instanceof DiscItem) {
                            year = ((DiscItem) item).getYear2();
                        } else if (item instanceof MovieItem) {
                            year = ((MovieItem) item).getAgeRating();
                        } else if (item instanceof SeriesItem) {
                        }
                        if (year == -1) {
                            return "";
                        }
                        return String.valueOf(year);
                    }

                    @Override
                    public String getId2() {
                        return item.getBaseName();
                    }

                    @Override
                    public String getDescription() {
                        return item.getDescription();
                    }

                    @Override
                    public String getLanguageCode() {
                        // Both language code getters always return an empty string, whatever the
                        // item type.
                        String languageCode = "";
                        if (item instanceof DiscItem) {
                        } else if (item instanceof MovieItem) {
                        } else if (item instanceof SeriesItem) {
                        }
                        return languageCode;
                    }

                    @Override
                    public String getSeriesLanguageCode() {
                        String languageCode = "";
                        if (item instanceof DiscItem) {
                        } else if (item instanceof MovieItem) {
                        } else if (item instanceof SeriesItem) {
                        }
                        return languageCode;
                    }

                    @Override
                    public String getAirDate() {
                        // Only positive values are formatted, so zero or negative gives an empty
                        // string. The number is formatted as epoch milliseconds, and
                        // Locale.ENGLISH keeps English month names whatever the device language
                        // is.
                        if (item instanceof SeriesItem && ((SeriesItem) item).hasMp4File() > 0) {
                            SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy", Locale.ENGLISH);

                            return formatter.format(((SeriesItem) item).hasMp4File());
                        }

                        return "";
                    }
                });


                AlertDialog.Builder dialogBuilder;

                // Creates the UI elements of the dialog
                LayoutInflater dialogInflater = getActivity().getLayoutInflater();
                // Inflated with no parent. The dialog sets the layout up when it is attached
                // through setView.
                View dialogView = dialogInflater.inflate(R.layout.dialog_share, null);
                Button facebookButton = (Button) dialogView.findViewById(R.id.share_facebook);
                Button twitterButton = (Button) dialogView.findViewById(R.id.share_twitter);
                dialogBuilder = new AlertDialog.Builder(getActivity());
                dialogBuilder.setTitle(R.string.share);
                dialogBuilder.setView(dialogView);
                dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                });

                // The dialog is created before the share buttons get their listeners, so each
                // listener can dismiss it after sharing.
                final AlertDialog dialog = dialogBuilder.create();
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collectionSettings.shareOnFacebook(item.getCategory());
                        dialog.dismiss();
                    }
                });
                twitterButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        collectionSettings.shareOnTwitter(item.getCategory());
                        dialog.dismiss();
                    }
                });
                dialog.show();

            }
        });
        // Show In Friends Collection
        final RelativeLayout inFriendsButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.in_friends_collection_button);
        final ImageView view = (ImageView) actionButtonsBar.findViewById(R.id.in_friends_collection_icon);
        AsyncTask<Void, Void, Boolean> task = new AsyncTask<Void, Void, Boolean>() {
            private ArrayList<HashMap<String, String>> statuses = null;
            @Override
            protected void onPreExecute() {
                // The icon is set back to inactive before the lookup. The bar is reused between
                // items, so without this the previous item's active icon would stay until the
                // result arrives.
                if (view != null) {
                    view.setImageDrawable(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_in_friends_collections_inactive_drawable));
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Series are never looked up. A missing activity also ends the task with false.
                if (getActivity() == null || item instanceof SeriesItem) {
                    return false;
                }
                // The parser writes any failure text into errorOutput. Any non-empty text counts
                // as failure, even when a result came back.
                StringBuffer errorOutput = new StringBuffer();
                ResponseParser parser = new ResponseParser();
                HashMap<String, ArrayList<HashMap<String, String>>> result = null;
                HashMap<String, String> postData = new HashMap<String, String>();
                if (item instanceof DiscItem) {
                    // Discs and movies use different commands and different post keys, and both
                    // send the item's base name as the id.
                    postData.put("titleid", item.getBaseName());
                    result = parser.queryStatuses(ResponseParser.Command.CommandGetTitleStatusOfFriends, postData, errorOutput);
                } else if (item instanceof MovieItem) {
                    postData.put("movieid", item.getBaseName());
                    result = parser.queryStatuses(ResponseParser.Command.CommandGetMovieStatusOfFriends, postData, errorOutput);
                }
                if (!TextUtils.isEmpty(errorOutput.toString())) {
                    return false;
                }
                // Only a non-empty "statuses" list counts as a hit. That list is kept for the
                // click handler below.
                if (result != null && result.containsKey("statuses") && result.get("statuses").size() > 0) {
                    statuses = result.get("statuses");
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean status) {
                // The fragment may have lost its activity while the request ran. In that case the
                // icon and listener are left untouched.
                if (getActivity() == null) {
                    return;
                }
                if (status) {
                    Drawable drawable = ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_in_friends_collections_active_drawable);
                    view.setImageDrawable(drawable);
                    inFriendsButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (getActivity() == null) {
                                return;
                            }
                            Bundle bundle = new Bundle();
                            // The statuses list is passed to the friends screen in the bundle
                            // under "STATUSES".
                            bundle.putSerializable("STATUSES", statuses);
                            ((MainBaseActivity)getActivity()).showScreen(Screens.ScreenType.IN_FRIENDS_COLLECTIONS, bundle);
                        }
                    });
                }
            }
        };
        // Runs on the thread pool rather than the default serial executor, so this network call
        // does not wait behind other AsyncTasks.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);

        // Show delete
        RelativeLayout deleteButton = (RelativeLayout) actionButtonsBar.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isDisc = item instanceof DiscItem;
                boolean isMovie = item instanceof MovieItem;
                boolean isSeries = item instanceof SeriesItem;
                // Only discs, movies and series can be deleted. Any other type makes the click do
                // nothing.
                if (!isDisc && !isMovie && !isSeries) {
                    return;
                }
                ItemType2 category = ItemType2.UNDEFINED;
                ArrayList<String> containedTitles = new ArrayList<String>();
                String baseName = "";
                String discId = "";
                if (isDisc) {
                    DiscItem disc = (DiscItem) item;
                    category = ItemType2.DISC;
                    // For a disc, the base names of its contained items are sent too. For movies
                    // and series the list is sent empty.
                    for (DiscItem contained : disc.getSubItems()) {
                        containedTitles.add(contained.getBaseName());
                    }
                    baseName = item.getBaseName();
                    // The disc number is sent as text for every category.
                    discId = String.valueOf(item.getDiscNumber());
                } else if (isMovie) {
                    category = ItemType2.MOVIE;
                    baseName = item.getBaseName();
                    discId = String.valueOf(item.getDiscNumber());
                } else if (isSeries) {
                    category = ItemType2.TV_SERIES;
                    baseName = item.getBaseName();
                    discId = String.valueOf(item.getDiscNumber());
                }

                PersonalDataManager pdManager = PersonalDataManager.getInstance();
                pdManager.startEditTitleCollection(getActivity(), category, baseName, discId, containedTitles);
            }
        });
    }
}
