package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import dk.alvelor.mymovies2forandroidlib.general.CrashHandler;
import dk.alvelor.mymovies2forandroidlib.general.ShakeDetector;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AddToQueueManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.FilterManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.FloatingButtonsGroupView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.HorizontalListView;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.OverflowMenuLayout;
import dk.alvelor.mymoviesforandroidfree.R;
import java.util.ArrayList;
import java.util.HashMap;

public class TabletCollectionFragment extends BaseListFragment implements MovieDatabase.CursorKeyListener, ShakeDetector.OnShakeListener, MovieDatabase.ProgressListener2, MovieDatabase.ProgressListener, MovieDatabase.MovieDatabaseListener, PersonalDataManager.RefreshListener, PersonalDataManager.DataChangeListener, DrawerLayout.DrawerListener, AddToQueueManager.QueueListener, FloatingButtonsGroupView.OnFloatingButtonClickListener, CollectionItemDetailsFragment.ContentListener {

    private class CollectionData {
        public Cursor cursor = null;
        public ArrayList<CollectionItem> items = null;
        public ArrayList<String> titles = null;
        public ArrayList<String> sections = null;
        public HashMap<String, ArrayList<Integer>> indexMap = null;

        public CollectionData(Cursor cursor) {
            this.cursor = cursor;
            this.items = new ArrayList<CollectionItem>(cursor.getCount());
            this.titles = new ArrayList<String>(cursor.getCount());
            this.sections = new ArrayList<String>();
            this.indexMap = new HashMap<String, ArrayList<Integer>>();
        }
    }

    public enum WallStyle {
		UNDEFINED("", false),
		FLAT("Flat", false),
		GLASS("Glass", true), 
		GRAY("Gray", true),
		WOODEN("Wooden", true);
        private String label = "";
		private boolean textured = false;

		WallStyle(String label, boolean textured) {
			this.label = label;
			this.textured = textured;
		}

        public String getLabel() {
            return label;
        }

		public boolean isTextured() {
			return textured;
		}

        public static WallStyle fromLabel(String label) {
            for (WallStyle wallStyle : WallStyle.values()) {
                if (TextUtils.equals(wallStyle.getLabel(), label)) {
                    return wallStyle;
                }
            }

            return UNDEFINED;
        }
    }

	public class ItemSelection {
		public boolean selected = false;
		public boolean active = true;
		public boolean visible = true;
		ItemSelection(boolean selected, boolean active, boolean visible) {
			this.selected = selected;
			this.active = active;
			this.visible = visible;
		}
	}

	public enum ViewMode { LIST, WALL, TABLET_BIG_LIST, TABLET_SPLIT_SCREEN }

	private CollectionData collectionData = null;
	private boolean loading = false;
	private ListView listView = null;
	private HorizontalListView stripView = null;
	private PendingAction pendingAction = PendingAction.DO_NOTHING;
	private ItemClickHandler clickHandler = new ItemClickHandler();
	private OverflowMenuLayout overflowMenu = null;
	private TextView countLabel = null;
	private TextView filterLabel = null;
	private TextView lentCountView = null;
	private TextView countLabel2 = null;
	private TextView clearFavoritesItem = null;
	private TextView durationText = null;
	private TextView durationLabel = null;
	private OverflowMenuLayout actionOverflowMenu = null;
	private TextView countWidthLabel = null;
	private TextView addToFavoritesItem = null;
	private TextView loanLabel = null;
	private TextView genreView = null;
	private TextView countView = null;
	private Menu optionsMenu = null;
	private boolean filtersActive = false;
	private HashMap<String, ItemSelection> itemStates = new HashMap<>();

	/**
	 * Marks every loaded title as selected but inactive and hidden, creating a state entry for
	 * titles not yet tracked. Does nothing when no data is loaded or the title list is empty, so
	 * the views are not refreshed in that case.
	 */
	private void applySelectedTitles() {
		if (collectionData == null || collectionData.titles == null || collectionData.titles.size() == 0) {
			return;
		}
		// A title that appears more than once maps to a single state entry, so duplicates share
		// one selection state.
		for (String title : collectionData.titles) {
			if (itemStates.containsKey(title)) {
				itemStates.get(title).selected = true;
				itemStates.get(title).visible = false;
				itemStates.get(title).active = false;
			} else {
				itemStates.put(title, new ItemSelection(true, false /* active */, false /* visible */));
			}
		}
		// Runs after all states are set so the title count and adapters are redrawn once, not per
		// title.
		refreshSelectionViews();
	}

	private void openBarcodeScanner() {
        // Without camera permission the scanner is not opened; the request is only made on API 23
        // and later, where runtime permissions exist, and below that nothing happens.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (Build.VERSION.SDK_INT >= 23) {
                // Request code 10 must match the code checked when the permission result comes
                // back.
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 10);
            }
        } else {
            ((MainBaseActivity) getActivity()).navigateTo(Screens.ScreenType.BARCODE_SCANNER);
        }
	}

	private void showFilterActiveResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_cant_reset_collection_number_because_filter_active))
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showInvisibleGroupResetDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_cant_reset_collection_number_because_invisible_items_from_group))
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}

		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showCollectionClearedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.clear_collection)
				.setMessage(R.string.collection_was_cleared_successfully)
				.setCancelable(true)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}

				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showCrashReportDialog() {
		// Only a CrashHandler installed as the default handler can hold a pending report; any
		// other handler means there is nothing to offer.
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
			return;
		}
		final CrashHandler crashHandler = (CrashHandler)Thread.getDefaultUncaughtExceptionHandler();
		if (crashHandler.hasPendingReport()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
					.setTitle(R.string.crash_detected_title)
					.setMessage(R.string.crash_detected_prompt)
					.setCancelable(false)
					.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AlertDialog.Builder commentDialog = new AlertDialog.Builder(getActivity());
							commentDialog.setTitle(R.string.report_crash_title);
							commentDialog.setMessage(R.string.report_crash_promt);
							final EditText input = new EditText(getActivity());
							input.setHint(R.string.report_crash_hint);
							commentDialog.setView(input);
							commentDialog.setPositiveButton(R.string.send, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int whichButton) {
									String userComment = input.getText().toString();
									((MainBaseActivity) getActivity()).showWaitDialog();
									crashHandler.sendPendingReport(new CrashHandler.CrashReportCallback() {
										@Override
										public void onReportSent() {
											// The report may finish after the fragment has been
											// detached, so the activity is checked before hiding
											// the progress dialog.
											if (getActivity() != null) {
												((MainBaseActivity) getActivity()).hideProgressDialog();
											}
										}
									}, userComment);
								}
							});
							commentDialog.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
							// The positive button exists only after show(), so it is fetched from
							// the shown dialog and disabled until a comment is typed.
							final Button OKButton = commentDialog.show().getButton(AlertDialog.BUTTON_POSITIVE);
							OKButton.setEnabled(false);
							input.addTextChangedListener(new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
									// Keeps Send disabled while the comment is empty, so a report
									// always carries a non-empty comment.
									if (s.length() == 0) {
										OKButton.setEnabled(false);
									} else {
										OKButton.setEnabled(true);
									}
								}
								@Override
								public void afterTextChanged(Editable s) {}
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count,
										int after) {}
							});
						}
					})
					.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Declining deletes the report, so the prompt is not shown again for
							// the same crash.
							crashHandler.deleteCrashReport();
						}

					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private void showResetDoneDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.dialog_reset_collection_number_done))
		.setCancelable(true)
		.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void showPreOwnedWarning() {
		// The warning applies only to Italian builds that have previously-owned items; in every
		// other build the flag is set at once, so the check never runs again.
		boolean isItalian = getActivity().getResources().getBoolean(R.bool.isItalian);
		boolean warnedAboutItalianIssue = AppSettings.getInstance().getAppPreferences().getBoolean("WarnedAboutPreOwnedItalianIssue", false);

		if (isItalian && !warnedAboutItalianIssue) {
			// Assumes countItemsByGroup has an entry for PREVIOUSLY_OWNED; a missing entry would
			// fail when it is unboxed.
			boolean hasPreowned = MovieDatabase.getInstance().countItemsByGroup().get(MovieDatabase.MovieGroup.PREVIOUSLY_OWNED) > 0;
			if (hasPreowned) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.pre_owned_issue_title)
						.setMessage(R.string.pre_owned_issue_message)
						.setCancelable(false)
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The flag is saved only when OK is pressed; the dialog cannot be
								// cancelled, so dismissing it any other way is not possible.
								AppSettings.getInstance().getAppPreferences().edit().putBoolean("WarnedAboutPreOwnedItalianIssue", true).apply();
							}

						})
						.create().show();
			}
		} else {
			AppSettings.getInstance().getAppPreferences().edit().putBoolean("WarnedAboutPreOwnedItalianIssue", true).apply();
		}
	}

	private void confirmResetCollectionNumber() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getActivity().getString(R.string.dialog_sure_reset_collection_number));
		builder.setPositiveButton(getActivity().getString(R.string.yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A reset is refused while any filter is active; the group check is made only when
				// no filter is set.
				if (FilterManager.getInstance().getCurrentFilter().getType() != FilterManager.FilterType.NO_FILTER) {
					showFilterActiveResetDialog();
				} else if (hasVisibleGroups()) {
                    showInvisibleGroupResetDialog();
                } else {
					showLentList();
				}
			}
		});
		builder.setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	private void refreshAdapter() {
		// With no view type stored there is no adapter to refresh.
		ViewMode currentViewMode = AppSettings.getInstance().getCollectionViewType();
		if (currentViewMode == null) {
			return;
		}
		switch (currentViewMode) {
			case WALL:
                // The textured wall styles use a SectionCoverAdapter and flat uses a
                // CoverWallAdapter; the cast must match the style that built the adapter, or a
                // ClassCastException is thrown.
                if (WallStyle.fromLabel(AppSettings.getInstance().getPreferences().getString("WallStyle", AppSettings.defaultGroupMode.getLabel())).isTextured()) {
                    SectionCoverAdapter coverAdapter = (SectionCoverAdapter) listView.getAdapter();
                    if (coverAdapter != null) {
                        coverAdapter.updateSelection();
                    }
                } else {
                    CoverWallAdapter coverWallAdapter = (CoverWallAdapter) listView.getAdapter();
                    if (coverWallAdapter != null) {
                        coverWallAdapter.updateSelection();
                    }
				}
				break;
			case LIST:
			case TABLET_BIG_LIST:
				// List and big-list modes share one cursor adapter type.
				CollectionCursorAdapter adapter = (CollectionCursorAdapter) listView.getAdapter();
				if (adapter != null) {
					adapter.refreshSelectedRows();
				}
				break;
			case TABLET_SPLIT_SCREEN:
				// In split-screen mode the grid adapter is read from the strip view, but no
				// refresh call is made on it.
				CoverGridAdapter coverGridAdapter = (CoverGridAdapter) stripView.getAdapter();
				break;
		}
	}

	private void updateActionBarTitle() {
		// With nothing selected the normal title and drawer toggle come back; any selection shows
		// "N selected" and locks the toggle, so the drawer cannot be opened mid-selection.
		int selectedNum = countSelectedItems();
		if (selectedNum == 0) {
			((MainBaseActivity) getActivity()).getSupportActionBar().setTitle(getString(getTitleResId()));
			((MainBaseActivity)getActivity()).setToggleEnabled(true);
		} else {
			((MainBaseActivity) getActivity()).getSupportActionBar().setTitle(String.valueOf(selectedNum) + " " + getString(R.string.tab_collection_titles_selected));
			((MainBaseActivity)getActivity()).setToggleEnabled(false);
		}
	}

	private void refreshSelectionViews() {
		updateActionBarTitle();
		refreshAdapter();
	}

	private void updateFavoritesLabel() {
		if (AppSettings.getInstance().isFavoritesFilterActive()) {
			// The favourites filter shows as green with the active icon; otherwise the theme
			// colour and drawable are used.
			countLabel2.setTextColor(getResources().getColor(R.color.active_green));
			countLabel2.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_favorites_active),null, null, null);
		} else {
			countLabel2.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			countLabel2.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_favorites_drawable), null, null, null);
		}
	}

	private void updateFilterLabel() {
		final FilterManager.Filter filter = FilterManager.getInstance().getCurrentFilter();
		if (filter.getType() == FilterManager.FilterType.NO_FILTER) {
			// Parental control takes over the label only when no filter is set and tablet or
			// landscape mode is on; it does not count as an active filter.
			if (AppSettings.getInstance().isParentalControlsEnabled() && (AppSettings.getInstance().isTabletModeEnabled() || AppSettings.getInstance().isLandscapeModeEnabled())) {
				filterLabel.setText(R.string.parental_active);
				filterLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.parental_control_activeColor));
				filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.parental_active_lock), null, null, null);
				filtersActive = false;

			} else {
				filterLabel.setText(R.string.filters);
				// With no filter type set, the favourites filter alone still marks filters as
				// active.
				if (AppSettings.getInstance().isFavoritesFilterActive()) {
					filterLabel.setTextColor(getResources().getColor(R.color.active_green));
					filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_filter_active),null, null, null);
					filtersActive = true;
				} else {
					filterLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
					filterLabel.setCompoundDrawablesWithIntrinsicBounds(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_filter_unactive_drawable), null, null, null);
					filtersActive = false;
				}
			}
		} else if (filter.getType() == FilterManager.FilterType.QUICK_FILTER) {
			filterLabel.setText(R.string.filters_active);
			filterLabel.setTextColor(getResources().getColor(R.color.active_green));
			filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_filter_active),null, null, null);
			filtersActive = true;
		} else if (filter.getType() == FilterManager.FilterType.FILTER) {
			// A saved filter with no name falls back to its placeholder text.
			if (TextUtils.isEmpty(filter.name)) {
				filterLabel.setText(filter.placeholder);
			} else {
				filterLabel.setText(filter.name);
			}
			filterLabel.setTextColor(getResources().getColor(R.color.active_green));
			filterLabel.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.ic_filter_active),null, null, null);
			filtersActive = true;
		}
		// filtersActive must be set before this call, because the overflow icon is redrawn from
		// the state just computed.
		updateOverflowIcon();
	}

	private void updateOverflowMenu() {
		// Loan and genre actions are hidden when every selected item is a series; otherwise the
		// loan action switches between returning and lending, depending on whether any selected
		// item is owned.
		if (allSelectedAreSeries()) {
			loanLabel.setVisibility(View.GONE);
			genreView.setVisibility(View.GONE);
		} else {
			loanLabel.setVisibility(View.VISIBLE);
			genreView.setVisibility(View.VISIBLE);

			if (anySelectedItemOwned()) {
				loanLabel.setText(R.string.lent_returned);
			} else {
				loanLabel.setText(R.string.loan_to);
			}
		}

		if (allSelectedItemsOwned()) {
			addToFavoritesItem.setText(R.string.remove_from_favorites);
		} else {
			addToFavoritesItem.setText(R.string.add_to_favorites);
		}

		// Update menu width
		countWidthLabel.measure(0, 0);
		addToFavoritesItem.measure(0, 0);
		loanLabel.measure(0, 0);
		genreView.measure(0, 0);
		countView.measure(0, 0);

		// The menu takes the width of its widest row; for example, rows of 120, 180 and 150 px
		// give 180.
		int width = 0;
		int countViewWidth = countWidthLabel.getMeasuredWidth();
		if (countViewWidth > 0) {
			width = countViewWidth;
		}
		int favItemWidth = addToFavoritesItem.getMeasuredWidth();
		if (favItemWidth > width) {
			width = favItemWidth;
		}
		int loanLabelWidth = loanLabel.getMeasuredWidth();
		if (loanLabelWidth > width) {
			width = loanLabelWidth;
		}
		int genreViewWidth = genreView.getMeasuredWidth();
		if (genreViewWidth > width) {
			width = genreViewWidth;
		}
		int countViewWidth2 = countView.getMeasuredWidth();
		if (countViewWidth2 > width) {
			width = countViewWidth2;
		}

		// The width is applied before the count row is shown or hidden, so a hidden count row
		// still counts toward the width.
		actionOverflowMenu.updateWidth(width);

		// Hide count view if all items are selected
		if (collectionData != null && countSelectedItems() == collectionData.titles.size()) {
			countWidthLabel.setVisibility(View.GONE);
		} else {
			countWidthLabel.setVisibility(View.VISIBLE);
		}
		// The height is recomputed last because the visibility changes above alter the number of
		// rows.
		actionOverflowMenu.updateHeight();
	}
}
