/*
 * Screen for entering a new personal title by hand, attaching optional front and back cover
 * photos, and uploading it to the server. onCreateView binds the views, builds the four drop-down
 * pickers, fills defaults and then restores saved state; each picked value is kept as the tag of
 * its label view, and those tags are the values that get saved and submitted. Pressing Create
 * validates the input, shows a wait dialog, sets waitingForUpload and asks MovieDatabase to
 * refresh. The upload only starts later, when the database listener callback onFlags arrives:
 * buildTitleData turns the form into a MovieInfo, and submitTitle runs saveTitleToServer off the
 * UI thread. Cover pictures come from the camera or the photo library through numbered activity
 * and permission request codes, with the local file paths and server file names held in fields
 * between calls.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import dk.alvelor.mymovies2forandroidlib.clientserver.HttpClientFactory;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerConfig;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest;
import dk.alvelor.mymovies2forandroidlib.clientserver.ParsedCommandRequest.RequestCommand;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.GetMovieImdbActivity;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DialogHelper;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.Country;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.DisplayOptions;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ImportFlags;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.MovieDatabaseListener;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.MovieGroup;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.DropDownMenu;
import dk.alvelor.mymoviesforandroidfree.R;

import app.movies.model.MovieInfo;
import app.movies.model.ViewState;
import app.util.AppUtils;
import app.util.BarcodeChecksum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.xmlpull.v1.XmlSerializer;

/**
 * Serves as the click listener for every container view wired in bindViews, and as a MovieDatabase
 * listener from onCreate until onDestroy, which is how it learns that the refresh started by
 * Create has reached onFlags.
 */
public class CreateTitleFragment extends BaseFragment
		implements OnClickListener, MovieDatabaseListener
{

	/**
	 * Pixel size each cover is resized to before upload: 1523.62… rounds to 1524 and 2173.22…
	 * rounds to 2173. showFrontCover and showBackCover declare locals with the same names, which
	 * hide these constants inside those methods.
	 */
	private static final int	coverWidth	= (int) Math.round(1523.6220472440943);
	private static final int	coverHeight	= (int) Math.round(2173.2283464566926);

	/**
	 * Shared by setReleaseDate, which writes the picked day into it, and by buildTitleData, which
	 * reads the hour, minute and second from it when it builds the release timestamp.
	 */
	private final Calendar		calendar	= Calendar.getInstance();
	private DateFormat			dateFormat	= DateFormat.getDateInstance(DateFormat.LONG);

	/**
	 * Month is zero-based, as Calendar and DatePickerDialog use it. onCreate sets all three to
	 * today's date, so the date picker opens on today until the user picks another day.
	 */
	private int					releaseYear	= 0;
	private int					releaseMonth	= 0;
	private int					releaseDay	= 0;

	private RelativeLayout		coverContainer	= null;
	private RelativeLayout		coverBackContainer	= null;
	private ImageView			coverImage	= null;
	private ImageView			coverBackImage	= null;
	private TextView			coverLabel	= null;
	private TextView			coverBackLabel	= null;
	private LinearLayout		coverRemove	= null;
	private LinearLayout		coverBackRemove	= null;
	/**
	 * Names are the server-side file names, which are random UUIDs assigned when a cover source is
	 * chosen. Paths are the local image files. Clearing a cover empties only the path, so the
	 * upload step decides whether a cover exists by its path.
	 */
	private String				frontCoverName		= "";
	private String				backCoverName		= "";
	private String				frontCoverPath		= "";
	private String				backCoverPath		= "";
	private EditText			collectionNumberEdit	= null;
	private ImageView			groupImage	= null;
	private TextView			groupLabel	= null;
	private RelativeLayout		groupContainer	= null;
	private EditText			titleEdit	= null;
	private EditText			originalTitleEdit	= null;
	private EditText			sortTitleEdit	= null;
	private EditText			barcodeEdit	= null;
	private ImageView			countryFlag	= null;
	private TextView			countryLabel	= null;
	private RelativeLayout		countryContainer	= null;
	private TextView			discTypeLabel	= null;
	private RelativeLayout		typeContainer	= null;
	private EditText			runningTimeEdit	= null;
	private EditText			productionYearEdit	= null;
	private TextView			releaseDateLabel	= null;
	private RelativeLayout		releaseDateContainer	= null;
	private TextView			aspectRatioLabel	= null;
	private RelativeLayout		aspectRatioContainer	= null;
	private TextView			videoStdLabel	= null;
	private RelativeLayout		videoStdContainer	= null;
	private TextView			parentalRatingLabel	= null;
	private RelativeLayout		parentalRatingContainer	= null;
	private EditText			discEdit	= null;
	private EditText			imdbEdit	= null;
	private RelativeLayout		descriptionContainer = null;
	private TextView			descriptionLabel	= null;
	private RelativeLayout		extraFeaturesContainer	= null;
	private TextView			extraFeaturesLabel	= null;

	/**
	 * Recreated by bindViews and again on every onResume. Each drop-down's adapter reads the
	 * matching list field below, so replacing a list field changes what the adapter reports.
	 */
	private DropDownMenu		groupDropDown	= null;
	private DropDownMenu		aspectRatioDropDown	= null;
	private DropDownMenu		videoStdDropDown	= null;
	private DropDownMenu		parentalRatingDropDown	= null;

	/**
	 * Despite the field name, DiscTypeAdapter shows these entries as the choices for the type
	 * field. The first loaded entry is removed in setupGroupDropDown.
	 */
	private ArrayList<String>	groupNames		= null;
	private ArrayList<String>	aspectRatios		= null;
	private ArrayList<String>	videoStandards		= null;
	private ArrayList<String>	parentalRatings		= null;

	/**
	 * The picker delivers a zero-based month, which setReleaseDate stores unchanged.
	 */
	private DatePickerDialog.OnDateSetListener	dateSetListener = new DatePickerDialog.OnDateSetListener()
	{
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day)
		{
			setReleaseDate(year, month, day);
		}
	};
	private Bundle				savedState	= null;
	/**
	 * Set when Create starts a database refresh and cleared by the first onFlags call that goes on
	 * to build and submit the title. This makes sure that later refresh callbacks cannot upload
	 * the same title a second time.
	 */
	private boolean				waitingForUpload = false;
	/**
	 * Kept only in memory and not saved in onSaveInstanceState, so the warning appears on the
	 * first onResume of each new fragment instance.
	 */
	private boolean				warningShown = false;

	/**
	 * Non-cancelable, so the user must press OK. The flag is set straight after show() without
	 * waiting for that press.
	 */
	private void showCreateTitleWarning()
	{
		new AlertDialog.Builder(getActivity())
			.setTitle(R.string.create_title)
			.setMessage(R.string.create_title_warning)
			.setCancelable(false)
			.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.dismiss();
				}
			})
			.create().show();
		warningShown = true;
	}

	/**
	 * The country label's tag holds Country.name. A tag that maps to UNDEFINED, as before any
	 * country is set, opens the picker on AppSettings.defaultCountry instead.
	 */
	private void showCountryPicker()
	{
		Country country = Country.fromName((String) countryLabel.getTag());
		if (country == Country.UNDEFINED)
		{
			country = AppSettings.defaultCountry;
		}
		DialogHelper.showCountryDropDown(getActivity(), country, false, new DialogHelper.CountryListener()
		{
			@Override
			public void onCountrySelected(Country country)
			{
				setCountry(country);
			}
		});
	}

	/**
	 * The group label's tag holds MovieGroup.label. An unknown tag falls back to OWNED_FOR_KEEPS.
	 * Cancelling does nothing, so the current group stays.
	 */
	private void showGroupPicker()
	{
		MovieGroup group = MovieGroup.fromLabel((String) groupLabel.getTag());
		if (group == MovieGroup.UNDEFINED)
		{
			group = MovieGroup.OWNED_FOR_KEEPS;
		}
		DialogHelper.showGroupDialog(getActivity(), group, false, false, new DialogHelper.GroupListener()
		{
			@Override
			public void onGroupSelected(MovieGroup group)
			{
				setGroup(group);
			}

			@Override
			public void onCancel()
			{
			}
		});
	}

	/**
	 * Only fields that are non-empty are checked, so blank IMDb and barcode fields pass. The IMDb
	 * field is checked first, so when both are invalid only the IMDb error is shown. Returns false
	 * after showing the first error dialog.
	 */
	private boolean validateInput()
	{
		if (imdbEdit.length() > 0) {
			if (!isValidImdbId(imdbEdit.getText().toString())) {
				new ErrorDialog(getActivity(), getString(R.string.wrong_imdb_promt), getString(R.string.wrong_imdb_title));
				return false;
			}
		}
		if (barcodeEdit.length() > 0) {
			if (!BarcodeChecksum.isValidBarcode(barcodeEdit.getText().toString())) {
				new ErrorDialog(getActivity(), getString(R.string.input_barcode), getString(R.string.wrong_barcode_title));
				return false;
			}
		}

		return true;
	}

	/**
	 * Loads the names from the database, drops the entry at index 0, and attaches DiscTypeAdapter
	 * to the list inside the shared drop-down layout. refreshFields relies on this having run
	 * first, because it reads groupNames.get(0) as its default type.
	 */
	@SuppressLint("InflateParams")
	private void setupGroupDropDown()
	{
		groupNames = MovieDatabase.getInstance().loadGroupNames(getActivity());
		// After this removal, the entry that was second becomes index 0. That entry is the default
		// type that refreshFields shows.
		groupNames.remove(0);
		LinearLayout dropDownLayout = null;
		groupDropDown = new DropDownMenu(getActivity());
		dropDownLayout = (LinearLayout) groupDropDown.inflateContent(R.layout.drop_down_menu_create_title_common, null);
		ListView countriesList = (ListView) dropDownLayout.findViewById(R.id.items_list);
		countriesList.setAdapter(new DiscTypeAdapter());
		groupDropDown.setPopupWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		groupDropDown.setSnappedWidth((int) getResources().getDimension(R.dimen.drop_down_menu_item_width));
	}

	@SuppressLint("InflateParams")
	private void setupParentalRatingDropDown()
	{
		// Built from the list for an empty country name, which falls back to the UnitedStates
		// rating strings wherever a lookup key is missing. onClick replaces this list with the
		// selected country's ratings just before the drop-down opens.
		parentalRatings = loadParentalRatings("");
		LinearLayout dropDownLayout = null;
		parentalRatingDropDown = new DropDownMenu(getActivity());
		dropDownLayout = (LinearLayout) parentalRatingDropDown.inflateContent(R.layout.drop_down_menu_create_title_common, null);
		ListView parentalRatingList = (ListView) dropDownLayout.findViewById(R.id.items_list);
		parentalRatingList.setAdapter(new ParentalRatingAdapter());
		parentalRatingDropDown.setPopupWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		parentalRatingDropDown.setSnappedWidth((int) getResources().getDimension(R.dimen.drop_down_menu_item_width));
	}

	@SuppressLint("InflateParams")
	private void setupVideoStandardDropDown()
	{
		String[] videoStdArray = getResources().getStringArray(R.array.video_standart_array);
		videoStandards = new ArrayList<String>(Arrays.asList(videoStdArray));
		LinearLayout dropDownLayout = null;
		videoStdDropDown = new DropDownMenu(getActivity());
		dropDownLayout = (LinearLayout) videoStdDropDown.inflateContent(R.layout.drop_down_menu_create_title_common, null);
		ListView videoStandardsList = (ListView) dropDownLayout.findViewById(R.id.items_list);
		videoStandardsList.setAdapter(new VideoStandardAdapter());
		videoStdDropDown.setPopupWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		videoStdDropDown.setSnappedWidth((int) getResources().getDimension(R.dimen.drop_down_menu_item_width));
	}

	/**
	 * Returns the back cover slot to its empty look. coverBackRemove being GONE is the state that
	 * onClick tests to decide between opening the source dialog and clearing. backCoverName is
	 * left untouched.
	 */
	private void clearBackCover()
	{
		backCoverPath = "";
		CoverBitmaps.recycleViewBitmap(coverBackImage);
		coverBackLabel.setVisibility(View.VISIBLE);
		coverBackRemove.setVisibility(View.GONE);
	}

	/**
	 * Front-cover counterpart of clearBackCover, with the same visibility contract for onClick.
	 */
	private void clearFrontCover()
	{
		frontCoverPath = "";
		CoverBitmaps.recycleViewBitmap(coverImage);
		coverLabel.setVisibility(View.VISIBLE);
		coverRemove.setVisibility(View.GONE);
	}

	/**
	 * Fills the defaults for a fresh form. The collection number is the database's next free
	 * number, the group is OWNED_FOR_KEEPS, the country comes from the device locale, and the type
	 * is the first remaining entry in groupNames. It is called only from bindViews, before
	 * restoreFields overwrites the defaults with any saved values.
	 */
	private void refreshFields()
	{
		int collectionNumber = MovieDatabase.getInstance().getNextCollectionNumber();
        collectionNumberEdit.setText(String.valueOf(collectionNumber));
		final int groupIconResId;
		// The WHITE theme uses the light-white variant of the group icon, and every other theme
		// uses the light icon. setGroup makes the same choice.
		switch (AppSettings.getInstance().getTheme())
		{
			case WHITE:
				groupIconResId = MovieGroup.OWNED_FOR_KEEPS.lightWhiteIconResId;
			break;
			default:
				groupIconResId = MovieGroup.OWNED_FOR_KEEPS.lightIconResId;
			break;
		}
		groupImage.setVisibility(View.VISIBLE);
		groupImage.setImageResource(groupIconResId);
		groupLabel.setText(getString(MovieGroup.OWNED_FOR_KEEPS.titleResId));
		groupLabel.setTag(MovieGroup.OWNED_FOR_KEEPS.label);
		groupLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

		// The country is matched by its English display name: a device locale for Denmark gives
		// "Denmark", which Country.fromName looks up. A locale with no country, or a name not in
		// the enum, yields UNDEFINED and falls back to UNITED_STATES.
		String localCountry = Locale.getDefault().getDisplayCountry(Locale.US);
		Country country = Country.fromName(localCountry);
		if (country == Country.UNDEFINED)
			country = Country.UNITED_STATES;
		countryFlag.setVisibility(View.VISIBLE);
		countryFlag.setImageResource(country.flagResId);
		countryLabel.setText(getString(country.nameResId));
		countryLabel.setTag(country.name);
		countryLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));

		String discType = groupNames.get(0);
		discTypeLabel.setText(discType);
		discTypeLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		discTypeLabel.setTag(discType);

		// Closes the type drop-down in case it is open while the fields are reset.
		groupDropDown.dismiss();
	}

	/**
	 * Opened whenever the IMDb field gains focus. Yes launches GetMovieImdbActivity with request
	 * code 1010, and onActivityResult copies the returned id into the field.
	 */
	private void showImdbDialog()
	{
		new AlertDialog.Builder(getActivity()).setMessage(R.string.dialog_can_you_locate_movie_in_imdb).setCancelable(true).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				Intent intent = new Intent(getActivity(), GetMovieImdbActivity.class);
				intent.setAction("GET_MOVIE_IMDB_ID");
				startActivityForResult(intent, 1010);
				dialog.cancel();
			}
		}).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
				dialog.cancel();
			}
		}).create().show();
	}

	/**
	 * Request codes: 10 and 11 are the front and back camera captures, 12 and 13 are the front and
	 * back library picks, and 1010 is the IMDb lookup. The library branch shares code for 12 and
	 * 13, then splits on the code to pick which cover to show.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode)
		{
			case 13:
			case 12:
				if (resultCode == Activity.RESULT_OK)
				{
					Uri imageUri = data.getData();
					// The picked content URI is resolved to a file path through the MediaStore
					// DATA column, because the cover display and the later resize and upload all
					// work on file paths.
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
					Cursor cursor = getActivity().getContentResolver().query(imageUri,
							filePathColumn, null, null, null);
					// Assumes the query returned a cursor with at least one row, and that data is
					// non-null whenever the result is RESULT_OK.
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();


					switch (requestCode)
				    {
						case 12:
							showFrontCover(filePath);
						break;
						case 13:
							showBackCover(filePath);
						break;
					}
				}
			break;
			// For a camera capture the intent carries no data. The photo is read from the path
			// that capturePhoto stored before launching the camera, and only when the capture
			// succeeded. Otherwise the cover is cleared.
			case 10:
				if (resultCode == Activity.RESULT_OK)
					showFrontCover(frontCoverPath);
				else
					clearFrontCover();
			break;
			case 11:
				if (resultCode == Activity.RESULT_OK)
					showBackCover(backCoverPath);
				else
					clearBackCover();
			break;
			// With no data, for example when the user backs out of the lookup, the field keeps its
			// text. An empty id is ignored as well.
			case 1010:
				if (data != null) {
					String imdbId = data.getStringExtra("MOVIE_IMDB_ID");
					if(!TextUtils.isEmpty(imdbId) && imdbEdit != null) {
						imdbEdit.setText(imdbId);
					}
				} else {
					return;
				}
			break;
		}
	}

	/**
	 * One handler for all registered containers. Each branch either opens a picker, dialog or
	 * drop-down, or, for the cover slots, clears an existing cover.
	 */
	@Override
	public void onClick(View view)
	{
		if (view == coverContainer)
		{
			// coverRemove is visible exactly when a front cover is shown, so a tap either asks for
			// a new image source or removes the current cover.
			if (coverRemove.getVisibility() == View.GONE)
			{
				showCoverSourceDialog(false);
			}
			else
			{
				clearFrontCover();
			}
		}
		else if (view == coverBackContainer)
		{
			if (coverBackRemove.getVisibility() == View.GONE)
			{
				showCoverSourceDialog(true);
			}
			else
			{
				clearBackCover();
			}
		}
		else if (view == groupContainer)
		{
			showGroupPicker();
		}
		else if (view == countryContainer)
		{
			showCountryPicker();
		}
		else if (view == typeContainer)
		{
			// The type container opens the drop-down named groupDropDown, whose list is backed by
			// DiscTypeAdapter.
			groupDropDown.showAtLocation(Gravity.CENTER, 0, 0);
		}
		else if (view == aspectRatioContainer)
		{
			aspectRatioDropDown.showAtLocation(Gravity.CENTER, 0, 0);
		}
		else if (view == videoStdContainer)
		{
			videoStdDropDown.showAtLocation(Gravity.CENTER, 0, 0);
		}
		else if (view == parentalRatingContainer)
		{
			// Reloads the ratings for the country now in the country tag. A country change since
			// setup therefore shows that country's rating names, not the list built for the empty
			// name.
			parentalRatings = loadParentalRatings((String) countryLabel.getTag());
			parentalRatingDropDown.showAtLocation(Gravity.CENTER, 0, 0);
		}
		else if (view == releaseDateContainer)
		{
			// releaseMonth is zero-based, which is what DatePickerDialog expects.
			new DatePickerDialog(getActivity(), dateSetListener, releaseYear,
					releaseMonth, releaseDay).show();
		} else if (view == descriptionContainer) {
			// The text is edited on a separate screen. The helper tag travels with the arguments
			// and comes back through consumePendingArguments in onResume, where restoreFromHelper
			// uses it to tell description from extra features.
			Bundle args = new Bundle();
			args.putString("MyMoviesFragmentHelper_tag", "CreateTitleFragment_get_description");
			// The placeholder text shown for an empty field is passed on as an empty string, so
			// the editor does not open with the placeholder as content.
			args.putString("text", descriptionLabel.getText().equals(getString(R.string.not_required)) ? "" : descriptionLabel.getText().toString());
			args.putInt("type", 0);
			((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT, args);
		} else if (view == extraFeaturesContainer) {
			Bundle args = new Bundle();
			args.putString("MyMoviesFragmentHelper_tag", "CreateTitleFragment_get_extra_features");
			args.putString("text", extraFeaturesLabel.getText().equals(getString(R.string.not_required)) ? "" : extraFeaturesLabel.getText().toString());
			args.putInt("type", 1);
			((MainBaseActivity) getActivity()).showScreen(Screens.ScreenType.MOVIE_DETAILS_EDITTEXT, args);
		}
	}

	/**
	 * Release date fields start at today here, before any view exists. restoreFields may later
	 * replace them with saved values.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Needed so that onPrepareOptionsMenu is called and the Create action is added.
		setHasOptionsMenu(true);

		// Registered here and removed in onDestroy, so onFlags and onSyncCheckFailed can arrive
		// for as long as the fragment exists, including while it has no activity. Those callbacks
		// check getActivity() for that reason.
		MovieDatabase.getInstance().addListener(this);

		releaseYear = calendar.get(Calendar.YEAR);
		releaseMonth = calendar.get(Calendar.MONTH);
		releaseDay = calendar.get(Calendar.DAY_OF_MONTH);
	}

	/**
	 * bindViews must run before restoreFields. It assigns the view fields and fills defaults
	 * through refreshFields, and restoreFields then overwrites those defaults with saved values.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater
				.inflate(R.layout.create_title, container, false);

		bindViews(view);
		restoreFields(savedInstanceState);

		return view;
	}

	@Override
	public void onDestroy()
	{
		MovieDatabase.getInstance().removeListener(this);
		super.onDestroy();
	}

	/**
	 * Rebuilt from scratch on each call, so clearing first prevents a duplicate Create item.
	 * Without an attached activity the menu is left empty.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu)
	{
		menu.clear();
		if (getActivity() == null)
			return;
		menu.add(0, R.id.action_bar_btn_done, 0,
				getActivity().getString(R.string.create))
		.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable))
		.setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener()
				{
					@Override
					public boolean onMenuItemClick(MenuItem item)
					{
						// Both the collection number and the title are required. If either is
						// empty the press does nothing visible, but it still returns true to
						// consume the click.
						if (!TextUtils
								.isEmpty(collectionNumberEdit.getText())
								&& !TextUtils.isEmpty(titleEdit.getText()))
						{
                            // Validation failures show their own dialog, and the press is consumed
                            // without starting anything.
                            if (!validateInput())
                            {
                                return true;
                            }

							// When canSync returns true, the limit-reached error dialog is shown
							// and neither the refresh nor the upload starts.
							if (MovieDatabase.getInstance().canSync(getActivity()))
							{
								new ErrorDialog(
									getActivity(),
									getString(R.string.limit_reached_prompt),
									getString(R.string.limit_reached_title));
							}
							else
							{
								((MainBaseActivity) getActivity()).showWaitDialog();
								// Must be set before refresh, because the refresh callbacks check
								// it in onFlags to decide whether to build and submit the title.
								waitingForUpload = true;
								// Options for the refresh that runs before the upload. Covers are
								// shown, ratings are not, updates are checked, and non-compact
								// mode is used.
								DisplayOptions options = new DisplayOptions();
								options.showCovers = true;
								options.showRatings = false;
								options.checkForUpdates = true;
								options.compact = false;
								MovieDatabase.getInstance().refresh(getActivity(), options);
							}
						}

						// Returning true marks the menu click as handled in every branch.
						return true;
					}
				}).setShowAsAction(
				MenuItem.SHOW_AS_ACTION_IF_ROOM);

		menu.findItem(R.id.action_bar_btn_done).setVisible(true);
	}

	/**
	 * Permission request codes: 1 is the camera for the back cover, 2 the camera for the front, 3
	 * storage for the back-cover library pick, and 4 storage for the front. On a grant the action
	 * the user originally chose is resumed. A denial shows an error and changes nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					// The returned camera file path is stored now, because the capture result for
					// code 11 carries no data and onActivityResult reads the path from this field.
					backCoverPath = capturePhoto(true);
				}
				else
				{
					new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					frontCoverPath = capturePhoto(false);
				}
				else
				{
					new ErrorDialog(getActivity(), getString(R.string.dialog_camera_permission_denied));
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					pickFromLibrary(true);
				}
				else
				{
					new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
				}
				break;
			case 4:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					pickFromLibrary(false);
				}
				else
				{
					new ErrorDialog(getActivity(), getString(R.string.dialog_storage_permission_denied));
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
	}

	/**
	 * Results from the description or extra-features editor arrive here as pending arguments and
	 * are applied before anything else. The four drop-downs are then rebuilt, so their lists and
	 * adapters reflect current resources and database names.
	 */
	@Override
    public void onResume()
    {
    	if (getActivity() != null) {
			Bundle args = ((MainBaseActivity) getActivity()).consumePendingArguments();
			if (args != null) {
				restoreFromHelper(args);
			}
		}
		if (!warningShown) {
            showCreateTitleWarning();
        }
		setupGroupDropDown();
		loadAspectRatios();
		setupVideoStandardDropDown();
		setupParentalRatingDropDown();
		super.onResume();
	}

	/**
	 * Saves the label tags, the release date parts, the cover paths and names, and the label texts
	 * of description and extra features. restoreFields reads these same keys, so both methods must
	 * change together.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("group_inner_name", (String) groupLabel.getTag());
		outState.putString("country_inner_name", (String) countryLabel.getTag());
		outState.putString("disc_type", (String) discTypeLabel.getTag());
		outState.putString("cover_back_path", backCoverPath);
		outState.putString("cover_front_path", frontCoverPath);
		outState.putString("cover_back_name", backCoverName);
		outState.putString("cover_front_name", frontCoverName);
		outState.putInt("release_date_year", releaseYear);
		outState.putInt("release_date_month", releaseMonth);
		outState.putInt("release_date_day", releaseDay);
		outState.putString("aspect_ratio", (String) aspectRatioLabel.getTag());
		outState.putString("video_std", (String) videoStdLabel.getTag());
		outState.putString("parental_rating", (String) parentalRatingLabel.getTag());
		outState.putString("description", descriptionLabel.getText().toString());
		// Stores the label text as shown, so the placeholder is saved when the field is empty.
		// setExtraFeatures maps non-empty text back onto the label as is.
		outState.putString("extra_features", extraFeaturesLabel.getText().toString());
		super.onSaveInstanceState(outState);
	}

	/**
	 * Feeds aspectRatios to the aspect ratio drop-down. Each row is a TextView whose tag holds its
	 * value, and the row highlights itself when its value equals the aspect ratio label's tag.
	 */
	private class AspectRatioAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return aspectRatios.size();
		}

		@Override
		public Object getItem(int position)
		{
			return aspectRatios.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			// Rows report as disabled, so ListView item clicks are not used. Selection is handled
			// by the click listener set on each row view.
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			TextView aspectRatioName = null;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(
						R.layout.drop_down_menu_trailers_list_countries_item,
						parent, false);
				aspectRatioName = (TextView) v;
				// Attached only when a row is first inflated. It reads the value from the view's
				// tag, which is reset below on every bind, so a recycled row always reports the
				// value it currently shows.
				aspectRatioName.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						String aspectRatio = (String) view.getTag();
						setAspectRatio(aspectRatio);
						aspectRatioDropDown.dismiss();
					}
				});
			}
			else
			{
				aspectRatioName = (TextView) v;
			}
			String aspectRatio = aspectRatios.get(position);
			aspectRatioName.setText(aspectRatio);
			aspectRatioName.setTag(aspectRatio);
			// Highlights the current selection. Nothing matches until a value has been set,
			// because the label's tag starts null.
			if (aspectRatio.equals(aspectRatioLabel.getTag()))
				aspectRatioName
						.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
			else
				aspectRatioName.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			return v;
		}
	}

	/**
	 * Same row pattern as AspectRatioAdapter, over groupNames. A picked row goes to setDiscType,
	 * which sets the type label.
	 */
	private class DiscTypeAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return groupNames.size();
		}

		@Override
		public Object getItem(int position)
		{
			return groupNames.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			TextView discTypeName = null;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(
						R.layout.drop_down_menu_trailers_list_countries_item,
						parent, false);
				discTypeName = (TextView) v;
				discTypeName.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						String group = (String) view.getTag();
						setDiscType(group);
						groupDropDown.dismiss();
					}
				});
			}
			else
			{
				discTypeName = (TextView) v;
			}
			String group = groupNames.get(position);
			discTypeName.setText(group);
			discTypeName.setTag(group);
			if (group.equals(discTypeLabel.getTag()))
				discTypeName
						.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
			else
				discTypeName.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			return v;
		}
	}

	/**
	 * Same row pattern over parentalRatings, which onClick replaces with the current country's
	 * list before the drop-down opens.
	 */
	private class ParentalRatingAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return parentalRatings.size();
		}

		@Override
		public Object getItem(int position)
		{
			return parentalRatings.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			TextView parentalRatingName = null;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(
						R.layout.drop_down_menu_trailers_list_countries_item,
						parent, false);
				parentalRatingName = (TextView) v;
				parentalRatingName.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						String group = (String) view.getTag();
						setParentalRating(group);
						parentalRatingDropDown.dismiss();
					}
				});
			}
			else
			{
				parentalRatingName = (TextView) v;
			}
			String parentalRating = parentalRatings.get(position);
			parentalRatingName.setText(parentalRating);
			parentalRatingName.setTag(parentalRating);
			if (parentalRating.equals(parentalRatingLabel.getTag()))
				parentalRatingName
						.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
			else
				parentalRatingName.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			return v;
		}
	}

	/**
	 * Same row pattern over the video standard strings loaded from resources.
	 */
	private class VideoStandardAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return videoStandards.size();
		}

		@Override
		public Object getItem(int position)
		{
			return videoStandards.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return false;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			TextView videoStandardName = null;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getActivity()
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(
						R.layout.drop_down_menu_trailers_list_countries_item,
						parent, false);
				videoStandardName = (TextView) v;
				videoStandardName.setOnClickListener(new OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						String group = (String) view.getTag();
						setVideoStandard(group);
						videoStdDropDown.dismiss();
					}
				});
			}
			else
			{
				videoStandardName = (TextView) v;
			}
			String videoStandard = videoStandards.get(position);
			videoStandardName.setText(videoStandard);
			videoStandardName.setTag(videoStandard);
			if (videoStandard.equals(videoStdLabel.getTag()))
				videoStandardName
						.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.blue_selectedColor));
			else
				videoStandardName.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
			return v;
		}
	}

	/**
	 * Looks up every view of the create_title layout and registers this fragment as the click
	 * listener of each container. It then builds the drop-downs and fills defaults. refreshFields
	 * must come last because it reads groupNames and dismisses groupDropDown, and both are created
	 * by the setup calls just before it.
	 */
	private void bindViews(View view)
	{
		coverContainer = (RelativeLayout) view.findViewById(R.id.cover_container);
		coverBackContainer = (RelativeLayout) view.findViewById(R.id.cover_back_container);
		coverImage = (ImageView) view.findViewById(R.id.cover);
		coverBackImage = (ImageView) view.findViewById(R.id.cover_back);
		coverLabel = (TextView) view.findViewById(R.id.cover_label);
		coverBackLabel = (TextView) view.findViewById(R.id.cover_back_label);
		coverRemove = (LinearLayout) view.findViewById(R.id.cover_remove);
		coverBackRemove = (LinearLayout) view.findViewById(R.id.cover_back_remove);
		collectionNumberEdit = (EditText) view.findViewById(R.id.et_col_num);
		groupImage = (ImageView) view.findViewById(R.id.group_img);
		groupLabel = (TextView) view.findViewById(R.id.tv_group);
		groupContainer = (RelativeLayout) view.findViewById(R.id.group_container);
		titleEdit = (EditText) view.findViewById(R.id.et_title);
		originalTitleEdit = (EditText) view.findViewById(R.id.et_originalTitle);
		sortTitleEdit = (EditText) view.findViewById(R.id.et_sortTitle);
		barcodeEdit = (EditText) view.findViewById(R.id.et_barcode);
		countryFlag = (ImageView) view.findViewById(R.id.country_flag);
		countryLabel = (TextView) view.findViewById(R.id.tv_country);
		countryContainer = (RelativeLayout) view.findViewById(R.id.country_container);
		discTypeLabel = (TextView) view.findViewById(R.id.tv_type);
		typeContainer = (RelativeLayout) view.findViewById(R.id.type_container);
		runningTimeEdit = (EditText) view.findViewById(R.id.et_runningTime);
		productionYearEdit = (EditText) view.findViewById(R.id.et_productionYear);
		releaseDateLabel = (TextView) view.findViewById(R.id.tv_releaseDate);
		releaseDateContainer = (RelativeLayout) view.findViewById(R.id.releaseDate_container);
		aspectRatioLabel = (TextView) view.findViewById(R.id.tv_aspectRatio);
		aspectRatioContainer = (RelativeLayout) view.findViewById(R.id.aspectRatio_container);
		videoStdLabel = (TextView) view.findViewById(R.id.tv_videoStd);
		videoStdContainer = (RelativeLayout) view.findViewById(R.id.videoStd_container);
		parentalRatingLabel = (TextView) view.findViewById(R.id.tv_parentalRaiting);
		parentalRatingContainer = (RelativeLayout) view.findViewById(R.id.parentalRaiting_container);
		discEdit = (EditText) view.findViewById(R.id.et_disc);
		imdbEdit = (EditText) view.findViewById(R.id.et_IMDB);
		// Focus, not click, opens the IMDb dialog, so it also opens when focus moves into the
		// field from the keyboard.
		imdbEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showImdbDialog();
				}
			}
		});
		descriptionContainer = (RelativeLayout) view.findViewById(R.id.description_container);
		descriptionLabel = (TextView) view.findViewById(R.id.tv_description);
		extraFeaturesContainer = (RelativeLayout) view.findViewById(R.id.extraFeatures_container);
		extraFeaturesLabel = (TextView) view.findViewById(R.id.tv_extraFeatures);

		coverContainer.setOnClickListener(this);
		coverBackContainer.setOnClickListener(this);
		groupContainer.setOnClickListener(this);
		countryContainer.setOnClickListener(this);
		typeContainer.setOnClickListener(this);
		aspectRatioContainer.setOnClickListener(this);
		videoStdContainer.setOnClickListener(this);
		parentalRatingContainer.setOnClickListener(this);
		releaseDateContainer.setOnClickListener(this);
		descriptionContainer.setOnClickListener(this);
		extraFeaturesContainer.setOnClickListener(this);

		setupGroupDropDown();
		loadAspectRatios();
		setupVideoStandardDropDown();
		setupParentalRatingDropDown();

		refreshFields();
	}

	/**
	 * Maps a displayed rating string back to its number from 1 to 8, using the same resource keys
	 * as loadParentalRatings with the UnitedStates fallback. Returns 0 when nothing matches, as
	 * happens while the label shows the placeholder text.
	 */
	private int parentalRatingIndex(String value) {
		String countryShortName = (String) countryLabel.getTag();
		// Counts down, so when one string exists under several numbers the highest number wins.
		// For example, if entries 2 and 5 hold the same text, the result is 5.
		for (int i = 8; i > 0; i--)
		{
			int resId = getResources().getIdentifier("parent_rating_" + countryShortName + i, "string", getActivity().getPackageName());
			if (resId == 0)
				resId = getResources().getIdentifier("parent_rating_UnitedStates" + i, "string", getActivity().getPackageName());
			String ratingFull = getString(resId);
			if (value.equals(ratingFull))
			{
				return i;
			}
		}
		return 0;
	}

	/**
	 * Runs on the AsyncTask's background thread. Each step returns a non-empty error report that
	 * stops the sequence, and an empty string means every step succeeded.
	 */
	private String saveTitleToServer(final MovieInfo movieInfo)
	{
		// Upload the title XML, register the title, then upload any covers and attach them to it
		String filename = UUID.randomUUID().toString();
		// The UUID is used for both the local XML file name (adding .xml) and the server file
		// name. UploadPersonalTitleData then refers to the upload by that same name.
		String report = writeTitleXml(filename, movieInfo);
		if (!TextUtils.isEmpty(report))
		{
			return report;
		}
		report = uploadFile(filename,
			AppSettings.getInstance().getTempPath() + File.separator + filename + ".xml");
		if (!TextUtils.isEmpty(report))
		{
			return report;
		}
		// Out-parameters filled by uploadTitleData. The title id is needed later to attach the
		// covers and to verify the title is in the collection.
		StringBuffer titleIdBuf = new StringBuffer();
		StringBuffer syncDate = new StringBuffer();
		report = uploadTitleData(filename, titleIdBuf, syncDate);
		if (!TextUtils.isEmpty(report))
		{
			return report;
		}
		// The server's sync date is stored only when the response carried one.
		if (!TextUtils.isEmpty(syncDate.toString()))
		    AppSettings.getInstance().setSynchronizedDate(syncDate.toString());

		if(!TextUtils.isEmpty(frontCoverPath)) {
			// The cover file is resized to 1524 by 2173 before upload. A resize error stops the
			// whole save.
			report = CoverBitmaps.resizeImageFile(frontCoverPath, coverWidth, coverHeight);
			if (!TextUtils.isEmpty(report))
			{
				return report;
			}
			// The cover is uploaded under the UUID name chosen when its source was picked, and
			// UploadPersonalTitleCovers then links that name to the title.
			uploadFile(frontCoverName, frontCoverPath);
		}
		if(!TextUtils.isEmpty(backCoverPath)) {
			report = CoverBitmaps.resizeImageFile(backCoverPath, coverWidth, coverHeight);
			if (!TextUtils.isEmpty(report))
			{
				return report;
			}
			uploadFile(backCoverName, backCoverPath);
		}

		// Runs when at least one cover path is set. Both names are always sent, including the name
		// of a side that has no cover.
		if (!TextUtils.isEmpty(frontCoverPath) || !TextUtils.isEmpty(backCoverPath)) {
			report = uploadCovers(titleIdBuf.toString(), frontCoverName, backCoverName);
            if (!TextUtils.isEmpty(report))
            {
                return report;
            }
		}

		// Final check that the newly created title id is now present in the local collection. Its
		// report becomes the result shown to the user.
		report = MovieDatabase.getInstance().verifyInCollection(titleIdBuf.toString());
		if (!TextUtils.isEmpty(report))
		{
			return report;
		}
		return "";
	}

	/**
	 * Serialises the MovieInfo built by buildTitleData into a Title element and writes it to the
	 * temp folder as filename.xml. Each element reads the getter that buildTitleData filled from
	 * the matching form field: for example, Barcode reads getActorsText, which holds the barcode
	 * text. Any exception becomes a report string instead of propagating.
	 */
	private String writeTitleXml(String filename, MovieInfo movieInfo)
	{
		XmlSerializer xmlSerializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try
		{
			xmlSerializer.setOutput(writer);
			xmlSerializer.startDocument("UTF-8", true);

			xmlSerializer.startTag("", "Title");

			xmlSerializer.startTag("", "Barcode");
			xmlSerializer.text(movieInfo.getActorsText());
			xmlSerializer.endTag("", "Barcode");

			xmlSerializer.startTag("", "CollectionNumber");
			xmlSerializer.text(String.valueOf(movieInfo.getRuntime()));
			xmlSerializer.endTag("", "CollectionNumber");

			xmlSerializer.startTag("", "Group");
			xmlSerializer.text(movieInfo.getStudio());
			xmlSerializer.endTag("", "Group");

			xmlSerializer.startTag("", "Type");
			xmlSerializer.text(movieInfo.getDirector());
			xmlSerializer.endTag("", "Type");

			xmlSerializer.startTag("", "Country");
			xmlSerializer.text(movieInfo.getShortName());
			xmlSerializer.endTag("", "Country");

			xmlSerializer.startTag("", "LocalTitle");
			xmlSerializer.text(movieInfo.getUrl());
			xmlSerializer.endTag("", "LocalTitle");

			xmlSerializer.startTag("", "OriginalTitle");
			String originalTitle = movieInfo.getCode();
			// An empty original title falls back to the local title, so the element always carries
			// a title.
			xmlSerializer.text("".equals(originalTitle) ? movieInfo.getUrl() : originalTitle);
			xmlSerializer.endTag("", "OriginalTitle");

			xmlSerializer.startTag("", "SortTitle");
			xmlSerializer.text(movieInfo.getName());
			xmlSerializer.endTag("", "SortTitle");

			xmlSerializer.startTag("", "Edition");
			xmlSerializer.text(String.valueOf(movieInfo.getSequence()));
			xmlSerializer.endTag("", "Edition");

			xmlSerializer.startTag("", "AspectRatio");
			xmlSerializer.text(movieInfo.getSourceUrl());
			xmlSerializer.endTag("", "AspectRatio");

			xmlSerializer.startTag("", "VideoStandard");
			xmlSerializer.text(movieInfo.getCopyright());
			xmlSerializer.endTag("", "VideoStandard");

			xmlSerializer.startTag("", "ProductionYear");
			xmlSerializer.text(String.valueOf(movieInfo.getSequence()));
			xmlSerializer.endTag("", "ProductionYear");

			xmlSerializer.startTag("", "ReleaseDate");
			// Zero means no release date was set, and then an empty element is written. Otherwise
			// the value is a millisecond timestamp.
			long releaseDate = movieInfo.getFileSize();
			if (releaseDate != 0)
			{
				// Month and day have no leading zeros and minutes are unpadded, on a 12-hour clock
				// with a US AM/PM marker. For example, 14:07:09 is written as 2:7:09 PM.
				SimpleDateFormat formatter = new SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US);
				xmlSerializer.text(formatter.format(releaseDate));
			}
			else
				xmlSerializer.text("");
			xmlSerializer.endTag("", "ReleaseDate");

			xmlSerializer.startTag("", "RunningTime");
			xmlSerializer.text(String.valueOf(movieInfo.getDuration()));
			xmlSerializer.endTag("", "RunningTime");

			xmlSerializer.startTag("", "Description");
			// Description and extra features go in CDATA sections, so free text with markup
			// characters stays intact. A null value becomes an empty section.
			xmlSerializer.cdsect(movieInfo.getDescription() != null ? movieInfo.getDescription() : "");
			xmlSerializer.endTag("", "Description");

			xmlSerializer.startTag("", "ExtraFeatures");
			xmlSerializer.cdsect(movieInfo.getSummaryShort() != null ? movieInfo.getSummaryShort() : "");
			xmlSerializer.endTag("", "ExtraFeatures");

			xmlSerializer.startTag("", "ParentalRating");
			xmlSerializer.startTag("", "Value");
			// The rating number from parentalRatingIndex, 0 to 8, not the rating text.
			xmlSerializer.text(String.valueOf(movieInfo.getEpisodeCount()));
			xmlSerializer.endTag("", "Value");
			xmlSerializer.endTag("", "ParentalRating");

			xmlSerializer.startTag("", "IMDB");
			xmlSerializer.text(movieInfo.getAuthor());
			xmlSerializer.endTag("", "IMDB");

			xmlSerializer.startTag("", "Discs");
			// One Disc element per entry in the list buildTitleData built from the disc count. For
			// example, a count of 3 writes Disc 1, Disc 2 and Disc 3. An empty list writes an
			// empty Discs element.
			for (int i = 1; i <= movieInfo.getActors().size(); i++)
			{
				xmlSerializer.startTag("", "Disc");

					xmlSerializer.startTag("", "Name");
					xmlSerializer.text("Disc " + i);
					xmlSerializer.endTag("", "Name");

				xmlSerializer.endTag("", "Disc");
			}
			xmlSerializer.endTag("", "Discs");

			xmlSerializer.endTag("", "Title");
			xmlSerializer.endDocument();

			// An existing file with the same name is truncated and overwritten by the
			// FileOutputStream.
			File file = new File(AppSettings.getInstance().getTempPath() + File.separator + filename + ".xml");
		    if (!file.exists())
		    {
		    	file.createNewFile();
			}
			FileOutputStream fos = new FileOutputStream(file);
			fos.write(writer.toString().getBytes());
			fos.close();
		}
		catch (Exception e)
		{
			return String.format(
				"Failed to generate xml file with title details, error: \"%s\".",
				e.getMessage());
		}
		return "";
	}

	/**
	 * POSTs the raw file bytes to the upload URL for the given server-side name. Any status other
	 * than 200, or any exception, including a missing file, is returned as a report naming both
	 * the server name and the local path.
	 */
	private String uploadFile(String fileNameOnServer, String filePath)
	{
		HttpClient httpClient = (new HttpClientFactory()).createHttpClient();
		HttpEntityEnclosingRequestBase request = new HttpPost(ServerConfig.getUploadUrl(fileNameOnServer));

		try
		{
			File file = new File(filePath);

			FileEntity entity = new FileEntity(file, "binary/octet-stream");

			request.setEntity(entity);

			HttpResponse response = httpClient.execute(request);

			if (response.getStatusLine().getStatusCode() != 200) {
				return String.format(
						"Failed to upload file, response status code is not 200. File name: \"%1$s\", file path: \"%2$s\".",
						fileNameOnServer, filePath);
			}
		}
		catch (Exception e)
		{
			return String.format(
					"Failed to upload file, error: \"%1$s\". File name: \"%2$s\", file path: \"%3$s\".",
					e.getMessage(), fileNameOnServer, filePath);
		}
		return "";
	}

	private String uploadTitleData(String filename, StringBuffer titleId, StringBuffer syncDate)
	{
		// execute() performs the request. titleId and SynchronizedDate are then read from the
		// handshake parameters, and a key the server did not send is appended as the text of a
		// null lookup result.
		ParsedCommandRequest request = new ParsedCommandRequest(RequestCommand.UploadPersonalTitleData);
		request.addParameter("filename", filename);
		request.execute();

		if (!request.isSuccessful())
		{
			// On failure the message comes from getErrorText and is passed up as the report.
			return request.getErrorText();
		}
		titleId.append(request.getResult().get("titleId"));
		syncDate.append(request.getResult().get("SynchronizedDate"));
		return "";
	}

	/**
	 * Links the already uploaded cover files to the new title by their server names and the title
	 * id. A failed request returns the command's error text.
	 */
	private String uploadCovers(String titleId, String frontFilename, String backFilename)
	{
		ParsedCommandRequest request = new ParsedCommandRequest(RequestCommand.UploadPersonalTitleCovers);
		request.addParameter("frontcoverfile", frontFilename);
		request.addParameter("backcoverfile", backFilename);
		request.addParameter("titleid", titleId);
		request.execute();

		if (!request.isSuccessful())
		{
			return request.getErrorText();
		}

		return "";
	}

	/**
	 * A null bundle means a fresh screen, which keeps the defaults from refreshFields and leaves
	 * both cover names empty until a cover source is chosen. Each value is applied only when
	 * present and non-empty.
	 */
	private void restoreFields(Bundle savedInstanceState)
	{
		if (savedInstanceState == null) {
			return;
		}
		final String groupName = savedInstanceState.getString("group_inner_name");
		final String countryName = savedInstanceState.getString("country_inner_name");
		final String discType = savedInstanceState.getString("disc_type");
		final String backCoverPath = savedInstanceState.getString("cover_back_path");
		final String frontCoverPath = savedInstanceState.getString("cover_front_path");
		final int releaseDateY = savedInstanceState.getInt("release_date_year", -1);
		final int releaseDateM = savedInstanceState.getInt("release_date_month", -1);
		final int releaseDateD = savedInstanceState.getInt("release_date_day", -1);
		final String aspectRatio = savedInstanceState.getString("aspect_ratio");
		final String videoStd = savedInstanceState.getString("video_std");
		final String parentalRating = savedInstanceState.getString("parental_rating");
		final String description = savedInstanceState.getString("description");
		final String extraFeatures = savedInstanceState.getString("extra_features");

		if (!TextUtils.isEmpty(groupName)) {
			setGroup(MovieGroup.fromLabel(groupName));
		}
		// Must run before the parental rating is restored, because setCountry resets the rating
		// label to the placeholder. Restoring in the other order would lose the saved rating.
		if (!TextUtils.isEmpty(countryName)) {
			setCountry(Country.fromName(countryName));
		}
		if (!TextUtils.isEmpty(discType)) {
			setDiscType(discType);
		}
		if (!TextUtils.isEmpty(backCoverPath)) {
			showBackCover(backCoverPath);
		}
		if (!TextUtils.isEmpty(frontCoverPath)) {
			showFrontCover(frontCoverPath);
		}
		// -1 is the default returned for a missing key, so a date is applied only when all three
		// parts were saved.
		if (!(releaseDateY == -1 || releaseDateM == -1 || releaseDateD == -1)) {
			setReleaseDate(releaseDateY, releaseDateM, releaseDateD);
		}
		if (!TextUtils.isEmpty(aspectRatio)) {
			setAspectRatio(aspectRatio);
		}
		if (!TextUtils.isEmpty(videoStd)) {
			setVideoStandard(videoStd);
		}
		if (!TextUtils.isEmpty(parentalRating)) {
			setParentalRating(parentalRating);
		}
		if (!TextUtils.isEmpty(description)) {
			setDescription(description);
		}
		if (!TextUtils.isEmpty(extraFeatures)) {
			setExtraFeatures(extraFeatures);
		}
		// Older saved states without these keys get fresh random names.
		backCoverName = savedInstanceState.getString("cover_back_name", UUID.randomUUID().toString());
		frontCoverName = savedInstanceState.getString("cover_front_name", UUID.randomUUID().toString());
	}

	/**
	 * Applies the result of the MOVIE_DETAILS_EDITTEXT screen. The tag set in onClick decides
	 * whether the returned output text becomes the description or the extra features. Any other
	 * screen type is ignored.
	 */
	private void restoreFromHelper(Bundle args) {
		Screens.ScreenType screenType = Screens.ScreenType.fromOrdinal(args.getInt("MyMoviesFragmentHelper_fragment_type"));
		String helperTag = args.getString("MyMoviesFragmentHelper_tag");
		switch (screenType) {
			case MOVIE_DETAILS_EDITTEXT: {
				if ("CreateTitleFragment_get_description".equals(helperTag)) {
					setDescription(args.getString("output text"));
				} else if ("CreateTitleFragment_get_extra_features".equals(helperTag)) {
					setExtraFeatures(args.getString("output text"));
				}
			}
			break;
			default:
				break;
		}
	}

	/**
	 * Like the three setters below, this sets the visible text, switches to the normal text colour
	 * used for a chosen value, and stores the value as the tag that save, restore and the
	 * drop-down highlight read.
	 */
	private void setAspectRatio(String aspectRatio) {
		aspectRatioLabel.setText(aspectRatio);
		aspectRatioLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		aspectRatioLabel.setTag(aspectRatio);
	}

	private void setDiscType(String discType) {
		discTypeLabel.setText(discType);
		discTypeLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		discTypeLabel.setTag(discType);
	}

	private void setParentalRating(String parentalLabel) {
		parentalRatingLabel.setText(parentalLabel);
		parentalRatingLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		parentalRatingLabel.setTag(parentalLabel);
	}

	private void setVideoStandard(String videoStandard) {
		videoStdLabel.setText(videoStandard);
		videoStdLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		videoStdLabel.setTag(videoStandard);
	}

	/**
	 * The whole string must be "tt" followed by exactly seven digits. "tt0111161" passes, while
	 * "tt12345678" (eight digits) or "0111161" fails.
	 */
	private boolean isValidImdbId(String imdbId) {
		return imdbId.matches("tt[0-9]{7}");
	}

	/**
	 * The save runs in doInBackground, off the UI thread. The result is handled on the UI thread,
	 * where an empty report means success.
	 */
	private void submitTitle(final MovieInfo movieInfo) {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				return saveTitleToServer(movieInfo);
			}

			@Override
			protected void onPostExecute(final String report) {
				super.onPostExecute(report);
				// The fragment may have been detached while the upload ran. Without an activity
				// there is nowhere to show a dialog, so the result is dropped.
				if (getActivity() == null) {
					return;
				}
				((MainBaseActivity) getActivity()).hideProgressDialog();
				if (TextUtils.isEmpty(report)) {
					// On success, auto sync is turned on, and the confirmation names the title
					// from getUrl, which buildTitleData fills from the title field.
					AppSettings.getInstance().enableAutoSync();
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(String.format(getString(R.string.title_was_created_successfully), movieInfo.getUrl()))
							.setCancelable(false)
							.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
										dialog.dismiss();
										// OK leaves this screen through the activity's back
										// handling, but only if the fragment is still attached.
										if (getActivity() != null)
											((MainBaseActivity) getActivity()).handleFragmentBack(CreateTitleFragment.this);
									}
							});
					builder.create().show();
				} else {
					new ErrorDialog(getActivity(), report);
				}
			}
		}.execute();
	}

	/**
	 * Same icon choice by theme as refreshFields. The tag stores MovieGroup.label, which
	 * showGroupPicker and onSaveInstanceState read back.
	 */
	private void setGroup(MovieGroup group) {
		final int groupIconResId;
		switch (AppSettings.getInstance().getTheme())
		{
			case WHITE:
				groupIconResId = group.lightWhiteIconResId;
			break;
			default:
				groupIconResId = group.lightIconResId;
			break;
		}
		groupImage.setVisibility(View.VISIBLE);
		groupImage.setImageResource(groupIconResId);
		groupLabel.setText(getString(group.titleResId));
		groupLabel.setTag(group.label);
		groupLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
	}

	/**
	 * Changing the country invalidates the chosen rating, because rating names are looked up per
	 * country. The rating label is reset to the placeholder with an empty tag and the dimmed text
	 * colour.
	 */
	private void setCountry(Country country) {
		countryFlag.setVisibility(View.VISIBLE);
		countryFlag.setImageResource(country.flagResId);
		countryLabel.setText(getString(country.nameResId));
		countryLabel.setTag(country.name);
		countryLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
		parentalRatingLabel.setText(getString(R.string.not_required));
		parentalRatingLabel.setTag("");
		parentalRatingLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_3Color));
	}

	/**
	 * Keeps the three fields, the shared calendar and the label in step. The label uses the device
	 * locale's long date format, while the fields keep the numeric parts for buildTitleData and
	 * the picker.
	 */
	private void setReleaseDate(int year, int month, int day) {
		calendar.set(year, month, day);
		releaseYear = year;
		releaseMonth = month;
		releaseDay = day;
		String date = dateFormat.format(calendar.getTime());
		releaseDateLabel.setText(date);
		releaseDateLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), R.attr.text_1Color));
	}

	/**
	 * An empty or null value shows the placeholder in the dimmed colour. buildTitleData and
	 * onClick map that placeholder back to an empty string.
	 */
	private void setDescription(String description) {
		descriptionLabel.setText(TextUtils.isEmpty(description) ? getString(R.string.not_required) : description);
		descriptionLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), TextUtils.isEmpty(description) ? R.attr.text_3Color : R.attr.text_1Color));
	}

	private void setExtraFeatures(String extraFeatures) {
		extraFeaturesLabel.setText(TextUtils.isEmpty(extraFeatures) ? getString(R.string.not_required) : extraFeatures);
		extraFeaturesLabel.setTextColor(ThemeAttributes.getThemeColor(getActivity(), TextUtils.isEmpty(extraFeatures) ? R.attr.text_3Color : R.attr.text_1Color));
	}

	/**
	 * Stores the path first so that later saves and the upload use it. The preview is scaled to
	 * the layout's cover size, and the old bitmap is recycled before it is replaced. Then the
	 * label is hidden and the remove control shown, which switches onClick to clearing.
	 */
	private void showBackCover(String path) {
		backCoverPath = path;
		// These locals hide the upload-size constants. The preview uses the layout dimensions, not
		// 1524 by 2173.
		float coverWidth = getResources().getDimension(R.dimen.create_title_cover_width);
		float coverHeight = getResources().getDimension(R.dimen.create_title_cover_height);
		CoverBitmaps.recycleViewBitmap(coverBackImage);
		Bitmap b = AppUtils.loadScaledBitmap(backCoverPath, (int) coverWidth, (int) coverHeight);
		coverBackImage.setImageBitmap(b);
		coverBackLabel.setVisibility(View.GONE);
		coverBackRemove.setVisibility(View.VISIBLE);
	}

	private void showFrontCover(String path) {
		frontCoverPath = path;
		float coverWidth = getResources().getDimension(R.dimen.create_title_cover_width);
		float coverHeight = getResources().getDimension(R.dimen.create_title_cover_height);
		CoverBitmaps.recycleViewBitmap(coverImage);
		Bitmap b = AppUtils.loadScaledBitmap(frontCoverPath, (int) coverWidth, (int) coverHeight);
		coverImage.setImageBitmap(b);
		coverLabel.setVisibility(View.GONE);
		coverRemove.setVisibility(View.VISIBLE);
	}

	/**
	 * Reads every form view into a new MovieInfo, which writeTitleXml later serialises.
	 * Placeholder texts become empty strings, optional numbers are set only when their field has
	 * text, and the disc count becomes a list of that many empty ViewState entries.
	 */
	private MovieInfo buildTitleData() {
		MovieInfo movieInfo = new MovieInfo();
		movieInfo.setPath(UUID.randomUUID().toString());
		// Parsed with Integer.parseInt, so the field must hold only digits. The menu handler has
		// already made sure it is not empty.
		movieInfo.setRuntime(Integer.parseInt(collectionNumberEdit.getText().toString()));
		movieInfo.setUrl(titleEdit.getText().toString());
		movieInfo.setCode(originalTitleEdit.getText().toString());
		movieInfo.setName(sortTitleEdit.getText().toString());
		movieInfo.setActorsText(barcodeEdit.getText().toString());
		movieInfo.setShortName((String) countryLabel.getTag());
		movieInfo.setDirector(discTypeLabel.getText().toString());
		// Only the first space-separated token is parsed, so "120 min" gives 120. Empty text and
		// "-" leave the duration unset.
		if (!runningTimeEdit.getText().toString().equals("") && !runningTimeEdit.getText().toString().equals("-"))
			movieInfo.setDuration(Integer.parseInt(runningTimeEdit.getText().toString().split(" ")[0]));
		// The Date constructor counts years from 1900 and takes a zero-based month, which is why
		// 1900 is subtracted and the month is passed as stored. The time of day comes from the
		// shared calendar.
		if (releaseDateLabel.getText().length() > 0)
			movieInfo.setFileSize(new Date(
							releaseYear - 1900,
							releaseMonth,
							releaseDay,
							calendar.get(Calendar.HOUR),
							calendar.get(Calendar.MINUTE),
							calendar.get(Calendar.SECOND)).getTime());
		if (!productionYearEdit.getText().toString().equals(""))
			movieInfo.setSequence(Integer.parseInt(productionYearEdit.getText()
					.toString()));
		movieInfo.setSourceUrl(TextUtils.isEmpty(aspectRatioLabel.getText()) || aspectRatioLabel.getText().equals(getString(R.string.not_required)) ? "" : aspectRatioLabel.getText().toString());
		movieInfo.setCopyright(TextUtils.isEmpty(videoStdLabel.getText()) || videoStdLabel.getText().equals(getString(R.string.not_required)) ? "" : videoStdLabel.getText().toString());
		// Stores the rating's number, from parentalRatingIndex, rather than its text.
		movieInfo.setEpisodeCount(parentalRatingIndex(parentalRatingLabel.getText().toString()));
		movieInfo.setAuthor(imdbEdit.getText().toString());
		movieInfo.setDescription(TextUtils.isEmpty(descriptionLabel.getText()) || descriptionLabel.getText().equals(getString(R.string.not_required)) ? "" : descriptionLabel.getText().toString());
		movieInfo.setSummaryShort(TextUtils.isEmpty(extraFeaturesLabel.getText()) || extraFeaturesLabel.getText().equals(getString(R.string.not_required)) ? "" : extraFeaturesLabel.getText().toString());

        // The tag is a String once any group has been set, and this branch also covers a missing
        // tag.
        if(groupLabel.getTag() instanceof String) {
            movieInfo.setStudio((String) groupLabel.getTag());
        } else {
            movieInfo.setStudio("");
        }

		ArrayList<ViewState> discList = new ArrayList<>();
		// A disc count of 3 adds three entries. Empty text adds none, and text that is not a
		// number makes parseInt throw.
		if(!TextUtils.isEmpty(discEdit.getText().toString())) {
			int discNumber = Integer.parseInt(discEdit.getText().toString());
			for(int i = 0; i < discNumber; i++) {
				discList.add(new ViewState());
			}
		}
		movieInfo.setActors(discList);

		return movieInfo;
	}

	/**
	 * Builds the aspect ratio drop-down in the same way as the other setup methods, from the
	 * aspect_ratio_array resource, with AspectRatioAdapter reading the aspectRatios field.
	 */
	@SuppressLint("InflateParams")
	private void loadAspectRatios() {
		String[] aspectRatioArray = getResources().getStringArray(R.array.aspect_ratio_array);
		aspectRatios = new ArrayList<>(Arrays.asList(aspectRatioArray));
		LinearLayout dropDownLayout = null;
		aspectRatioDropDown = new DropDownMenu(
				getActivity());
		dropDownLayout = (LinearLayout) aspectRatioDropDown
				.inflateContent(
						R.layout.drop_down_menu_create_title_common,
						null);
		ListView aspectRatioList = (ListView) dropDownLayout
				.findViewById(R.id.items_list);
		aspectRatioList.setAdapter(new AspectRatioAdapter());
		aspectRatioDropDown
				.setPopupWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		aspectRatioDropDown.setSnappedWidth((int) getResources().getDimension(R.dimen.drop_down_menu_item_width));
	}

	@Override
	public void onProgress(int numMoviesProcessed, int numMoviesTotal, boolean willContinue) {
		//Ignore
	}

	/**
	 * Hides the wait dialog shown by Create, posting to the UI thread and checking again inside
	 * the Runnable in case the fragment detached in between.
	 */
	@Override
	public void onSyncCheckFailed(String message, boolean showObtainDataMsg, boolean showDBUpdateStatus) {
		if (getActivity() == null) {
			return;
		}
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (getActivity() != null)
					((MainBaseActivity) getActivity()).hideProgressDialog();
			}
		});
	}

	/**
	 * The step that turns the refresh started by Create into an upload. It submits only when the
	 * fragment is attached, the flags report no collection change, and an upload is pending.
	 */
	@Override
	public void onFlags(ImportFlags flags) {
		if (getActivity() == null)
			return;
		// This returns before the pending flag is cleared, so a later flags callback without a
		// collection change can still start the upload.
		if (flags.collectionChanged) {
			return;
		}
		if (!waitingForUpload) {
			return;
		}
		// Cleared before the work is posted, so any further onFlags call returns early instead of
		// submitting a second time.
		waitingForUpload = false;
		// buildTitleData reads view state and submitTitle starts an AsyncTask, so both are posted
		// to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				final MovieInfo movieInfo = buildTitleData();
				submitTitle(movieInfo);
			}
		});
	}

	@Override
	public void onFinished(boolean isRefreshCanceled) {
		//Ignore
	}

	@Override
	public int getTitleResId() {
		return R.string.create_title;
	}

	@Override
	public Screens.ScreenType getSettingType() {
		return Screens.ScreenType.CREATE_TITLE;
	}

	@Override
	public Drawer.DrawerItem getDrawerItemType() {
		return Drawer.DrawerItem.COLLECTION_ITEM;
	}

	/**
	 * A new server name is chosen for the chosen side before the picker opens. The picked file's
	 * path arrives in onActivityResult under code 13 for back or 12 for front.
	 */
	private void pickFromLibrary(boolean back) {
		if(back) {
			backCoverName = UUID.randomUUID().toString();
		} else {
			frontCoverName = UUID.randomUUID().toString();
		}

		Intent intent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		startActivityForResult(intent, back ? 13 : 12);
	}

	/**
	 * Returns the path of the file the camera app is asked to write, which the callers store as
	 * that side's cover path before the result comes back. Returns null without launching anything
	 * when the device reports no camera.
	 */
	private String capturePhoto(boolean back) {
	    if(!getActivity().getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) return null;
		String picName = UUID.randomUUID().toString();
	    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    File photo = new File(AppSettings.getInstance().getCameraPath() + File.separator, picName + ".jpg");

	    // The output file is shared with the camera app through a FileProvider content URI under
	    // the app's camera folder.
	    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(), "dk.alvelor.mymoviesforandroidfree.fileprovider", photo));
	    if(back) {
			startActivityForResult(cameraIntent, 11);
			backCoverName = picName;
	    }  else {
			startActivityForResult(cameraIntent, 10);
			frontCoverName = picName;
		}
	    // The file may not exist yet, since the camera writes it only after this returns.
	    // onActivityResult with code 10 or 11 then loads it from the stored path.
	    return photo.getPath();
	}

	/**
	 * The positive button uses the camera and the negative button uses the photo library. Each
	 * asks for the needed permission only when it is missing, with request codes 1 to 4 that
	 * onRequestPermissionsResult maps back to the same action.
	 */
	private void showCoverSourceDialog(boolean back) {
		new AlertDialog.Builder(getActivity())
		.setTitle(R.string.get_cover_from)
		.setMessage(R.string.get_cover_from_prompt)
		.setCancelable(true)
		.setPositiveButton(getString(R.string.camera),
				new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
										@SuppressWarnings("unused") final int id) {
						dialog.cancel();
						if (back) {
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
								// Runtime permission requests exist only from API 23 on. Below
								// that, a missing permission leaves the tap with no effect.
								if (Build.VERSION.SDK_INT >= 23) {
									requestPermissions(new String[]{Manifest.permission.CAMERA}, 1);
								}
							} else {
								backCoverPath = capturePhoto(true);
							}
						} else {
							if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA)
								!= PackageManager.PERMISSION_GRANTED) {
								if (Build.VERSION.SDK_INT >= 23) {
									requestPermissions(new String[]{Manifest.permission.CAMERA}, 2);
								}
							} else {
								frontCoverPath = capturePhoto(false);
							}
						}
					}
				})
				.setNegativeButton(getString(R.string.photo_library),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									@SuppressWarnings("unused") final int id) {
													dialog.cancel();
													if (back) {
														if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
															!= PackageManager.PERMISSION_GRANTED) {
															if (Build.VERSION.SDK_INT >= 23) {
																requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE}, 3);
															}
														} else {
															pickFromLibrary(true);
														}
													} else {
														if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
															!= PackageManager.PERMISSION_GRANTED) {
															if (Build.VERSION.SDK_INT >= 23) {
																requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
																	Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
															}
														} else {
															pickFromLibrary(false);
														}
													}
												}
										}).create().show();
	}

	@Override
	public Bundle createArguments() {
		return savedState;
	}

	/**
	 * Collects the rating strings for numbers 1 to 8 in order. Each number uses the country's
	 * resource key, or the UnitedStates key when that key does not exist.
	 */
	private ArrayList<String> loadParentalRatings(String countryShortName)
	{
		ArrayList<String> parentalRatings = new ArrayList<String>(8);
		for (int i = 1; i < 9; i++)
		{
			int resId = getResources().getIdentifier("parent_rating_" + countryShortName + i, "string", getActivity().getPackageName());
			if (resId == 0)
				resId = getResources().getIdentifier("parent_rating_UnitedStates" + i, "string", getActivity().getPackageName());
			String ratingFull = getString(resId);
			// Duplicate strings are kept once, so the list can hold fewer than eight entries.
			// parentalRatingIndex still maps a shared string back to the highest number that uses
			// it.
			if(!parentalRatings.contains(ratingFull))
				parentalRatings.add(ratingFull);
		}
		return parentalRatings;
	}
}
