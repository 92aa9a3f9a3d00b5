/*
 * Shows the properties of one server-side item: a movie disc copier, music disc copier, monitoring
 * or video converter entry. onCreate reads the item id and type from the arguments and sends a
 * details request; onResponse takes the first returned record. For the matching item type it turns
 * coded fields such as status and identification into text and bullet icons, and appends one table
 * row per property. Movie, music and monitoring items then send a second request for a thumbnail,
 * which onThumbnail places in the layout. Failures arrive in onResult, and itemId and itemType
 * carry the item's identity from the request step to the display step.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.Command;
import dk.alvelor.mymovies2forandroidlib.clientserver.ServerClient.ConnectionState;
import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;

public class ServerItemPropertiesFragment extends BaseFragment implements ServerClient.ResponseCallback, ServerClient.ThumbnailCallback
{
	/**
	 * Server-side id of the item, taken from the "id" argument and reused for the thumbnail
	 * request.
	 */
	private String itemId = "";
	/**
	 * Chooses both the request command and which detail layout is built; it is UNDEFINED until
	 * onCreate reads the arguments.
	 */
	private Screens.ScreenType itemType = Screens.ScreenType.UNDEFINED;

	
	@Override
	public Screens.ScreenType getSettingType()
	{
		return Screens.ScreenType.SERVER_ITEM_PROPERTIES;
	}
	
	@Override
	public Drawer.DrawerItem getDrawerItemType() 
	{
		return Drawer.DrawerItem.SERVER_ITEM;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		((MainBaseActivity)getActivity()).showWaitDialog();
		
		// Without this, onPrepareOptionsMenu would not be called for this fragment.
		setHasOptionsMenu(true);
		
		// getArguments is used without a null check, so the fragment must be created with "id" and
		// "item_type" arguments.
		itemId = getArguments().getString("id");
		// The "item_type" argument holds an enum ordinal, so reordering ScreenType would change
		// which item type an old argument maps to.
		itemType = Screens.ScreenType.fromOrdinal(getArguments().getInt("item_type"));
		
		// onResponse and onResult each call hideProgressDialog on the activity when the reply
		// arrives.
		requestDetails(itemId);		
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		return inflater.inflate(R.layout.whs_properties, container, false);
	}
	

	@Override
	public void onPrepareOptionsMenu(Menu menu) 
	{
		// Clear any already existing menu items to prevent this method from adding
		// to it multiple times upon rotation
		menu.clear();
		
		Bundle args = getArguments();
		// A missing "report_undefined_disc" argument counts as false, so the report item appears
		// only when the caller set it to true.
		boolean reportUndefinedDisc = args.containsKey("report_undefined_disc") && args.getBoolean("report_undefined_disc");
		
		if (reportUndefinedDisc)
		{
			MenuItem reportUnidentifiedDisc = menu.add(Menu.NONE, R.id.menu_report_unidentified_disc, Menu.NONE, getActivity().getString(R.string.report_unidentified_disc));
			reportUnidentifiedDisc.setIcon(android.R.drawable.ic_menu_edit);
			reportUnidentifiedDisc.setOnMenuItemClickListener(new ReportUnidentifiedClickListener());
			reportUnidentifiedDisc.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
	}
	
	
	private class ReportUnidentifiedClickListener implements MenuItem.OnMenuItemClickListener
	{
		@Override
		public boolean onMenuItemClick(MenuItem item)
		{
			return true;
		}

	};
	

	@Override
	public void onThumbnail(Bitmap bitmap)
	{
		// A null bitmap leaves the thumbnail view untouched, so it keeps whatever visibility the
		// layout gave it.
		if (bitmap == null)
			return;
		
		ImageView imageView = (ImageView) getActivity().findViewById(R.id.whs_properties_thumb);
		imageView.setImageBitmap(bitmap);
		// The thumbnail view is made visible only once an image arrives.
		imageView.setVisibility(View.VISIBLE);
	}
	
	
	@Override
	public void onResponse(Command command, ArrayList<HashMap<String, String>> items, ConnectionState connectionState, String message)
	{
		((MainBaseActivity)getActivity()).hideProgressDialog();

		// An empty reply builds no rows; the dialog has already been hidden above.
		if (items.isEmpty())
			return;

		// Any type without a case here, such as UNDEFINED, gets no rows.
		switch (itemType)
		{
			case MOVIE_DISC_COPIER:
				// Only the first map of the response is shown; an empty list returns early above.
				showMovieDetails((HashMap<String, String>) items.get(0));
				break;

			case MUSIC_DISC_COPIER:
				showMusicDetails((HashMap<String, String>) items.get(0));
				break;
				
			case MONITORING:
				showMonitoringDetails((HashMap<String, String>) items.get(0));
				break;

			case VIDEO_CONVERTER:
				showVideoConverterDetails((HashMap<String, String>) items.get(0));
				break;
				
			default:
				break;
		}
	}


	private void showMovieDetails(HashMap<String, String> details)
	{
		String identificationType = details.get("IdentificationType");
		// Unknown or missing identification codes show "-"; for example, "2" becomes the online id
		// text and "7" becomes "-".
		identificationType = ("-1".equals(identificationType)) ? getString(R.string.not_identified) : 
							("1".equals(identificationType)) ? getString(R.string.original_disc_id) : 
							("2".equals(identificationType)) ? getString(R.string.online_id) : "-";
		String addedType = details.get("AddedType");
		// Unlike the identification field, an unrecognised added type is shown as its raw value.
		addedType = ("1".equals(addedType)) ? getString(R.string.created_new_title) : ("2".equals(addedType)) ? getString(R.string.added_to_existing_title) : addedType;
		String status = details.get("Status");
		// Zero means no icon, so a status code other than -1, 0 or 1 keeps its raw text and gets a
		// row without a bullet.
		int statusImg = 0;
		if ("-1".equals(status)) 
		{ 
			status = getString(R.string.failed);
			statusImg = R.drawable.bullet_red;
		} 
		else if ("0".equals(status)) 
		{
			status = getString(R.string.done); 
			statusImg = R.drawable.bullet_green;
		} 
		else if ("1".equals(status)) 
		{
			status = getString(R.string.copying); 
			statusImg = R.drawable.bullet_gray;
		}
		String progress = details.get("Progress");
		
		TableLayout tableLayout = (TableLayout) getActivity().findViewById(R.id.tl_details);
		
		tableLayout.addView(createRow(R.string.title, details.get("Title")));
		tableLayout.addView(createRow(R.string.type, details.get("Type")));
		tableLayout.addView(createRow(R.string.details_country, details.get("Country")));
		tableLayout.addView(createRow(R.string.details_barcode, details.get("Barcode")));
		tableLayout.addView(createRow(R.string.disc_label, details.get("Label")));
		tableLayout.addView(createRow(R.string.disc_name, details.get("DiscName")));
		tableLayout.addView(createRow(R.string.identification, identificationType));
		tableLayout.addView(createRow(R.string.added, addedType));
		tableLayout.addView(createRow(R.string.started, details.get("Started")));
		tableLayout.addView(createRow(R.string.ended, details.get("Ended")));
		tableLayout.addView(createRowWithIcon(R.string.status, status, statusImg));
		// A finished item at "100" gets no progress row; for example, "42" shows as "42 %".
		if (!"100".equals(progress))
			tableLayout.addView(createRow(R.string.progress, progress+" %"));
		tableLayout.addView(createRow(R.string.path, details.get("Path")));
		tableLayout.addView(createRow(R.string.details, details.get("Details")));
		
		// The thumbnail is fetched as a separate request once the detail rows have been added.
		loadThumbnail(itemId, itemType);		
	}
	
	
	private void showMusicDetails(HashMap<String, String> details)
	{	
		String status = details.get("Status");
		int statusImg = 0;
		// Codes -2 to 5 each map to a text and a bullet colour, with 3 and 4 both reading as
		// waiting; any other code keeps its raw text and gets no icon.
		if ("-2".equals(status))
		{
			status = getString(R.string.cancelled_by_user);
			statusImg = R.drawable.bullet_red;
		}
		else if ("-1".equals(status)) 
		{ 
			status = getString(R.string.failed);
			statusImg = R.drawable.bullet_red;
		} 
		else if ("0".equals(status)) 
		{
			status = getString(R.string.done); 
			statusImg = R.drawable.bullet_green;
		}
		else if ("1".equals(status))
		{
			status = getString(R.string.copying); 
			statusImg = R.drawable.bullet_gray;
		}
		else if ("2".equals(status))
		{
			status = getString(R.string.partly_done); 
			statusImg = R.drawable.bullet_yellow;
		}
		else if ("3".equals(status))
		{
			status = getString(R.string.waiting2); 
			statusImg = R.drawable.bullet_yellow;
		}
		else if ("4".equals(status))
		{
			status = getString(R.string.waiting2); 
			statusImg = R.drawable.bullet_yellow;
		}
		else if ("5".equals(status))
		{
			status = getString(R.string.converting); 
			statusImg = R.drawable.bullet_yellow;
		}

		TableLayout tableLayout = (TableLayout) getActivity().findViewById(R.id.tl_details);
		
		tableLayout.addView(createRow(R.string.artist, details.get("Artist")));
		tableLayout.addView(createRow(R.string.album, details.get("Album")));
		tableLayout.addView(createRow(R.string.tracks, details.get("TotalTracks")));
		tableLayout.addView(createRow(R.string.started, details.get("Started")));
		tableLayout.addView(createRow(R.string.ended, details.get("Ended")));
		tableLayout.addView(createRowWithIcon(R.string.status, status, statusImg));
		tableLayout.addView(createRow(R.string.drive, details.get("SourceDrive")));
		tableLayout.addView(createRow(R.string.path, details.get("Path")));
		tableLayout.addView(createRow(R.string.details, details.get("Details")));
		
		loadThumbnail(itemId, itemType);
	}


	private void showMonitoringDetails(HashMap<String, String> details)
	{
		String identificationType = details.get("IdentificationType");
		// Both -1 and 0 read as not identified, and a missing code or one outside -1 to 6 shows
		// "-".
		identificationType = ("-1".equals(identificationType)) ? getString(R.string.not_identified) : 
							 (("0".equals(identificationType)) ? getString(R.string.not_identified) :
							 (("1".equals(identificationType)) ? getString(R.string.disc_id) :
							 (("2".equals(identificationType)) ? getString(R.string.online_id) : 
							 (("3".equals(identificationType)) ? getString(R.string.folder_name) : 
							 (("4".equals(identificationType)) ? getString(R.string.data_in_folder) : 
							 (("5".equals(identificationType)) ? getString(R.string.without_data) : 
							 (("6".equals(identificationType)) ? getString(R.string.imdb_id) : "-"))))))); 
		String addedType = details.get("AddedType");
		addedType =  ("1".equals(addedType)) ? getString(R.string.created_new_title) : ("2".equals(addedType)) ? getString(R.string.added_to_existing_title) : addedType;
		
		TableLayout tableLayout = (TableLayout) getActivity().findViewById(R.id.tl_details);
		
		tableLayout.addView(createRow(R.string.path, details.get("Path")));
		tableLayout.addView(createRow(R.string.title, details.get("Title")));
		tableLayout.addView(createRow(R.string.details_barcode, details.get("Barcode")));
		tableLayout.addView(createRow(R.string.details_country, details.get("Country")));		
		tableLayout.addView(createRow(R.string.disc_name, details.get("DiscName")));
		tableLayout.addView(createRow(R.string.identification, identificationType));
		tableLayout.addView(createRow(R.string.added, addedType));
		tableLayout.addView(createRow(R.string.date, details.get("Date")));

		// Monitoring items have their own thumbnail command in loadThumbnail.
		loadThumbnail(itemId, itemType);
	}

	
	private void showVideoConverterDetails(HashMap<String, String> details)
	{
		String status = details.get("Status");
		// Gray is the default for the waiting and running codes, which set no icon of their own;
		// only an unknown code clears it to 0 below.
		int statusImg = R.drawable.bullet_gray;
		if ("-1".equals(status)) 
		{ 
			status = getString(R.string.failed);
			statusImg = R.drawable.bullet_red;
		} 
		else if ("0".equals(status))
		{
			status = getString(R.string.waiting2); 
		}
		else if ("1".equals(status))
		{
			status = getString(R.string.running);
		}
		else if ("2".equals(status))
		{
			status = getString(R.string.done); 
			statusImg = R.drawable.bullet_green;
		}
		else if ("3".equals(status))
		{
			status = getString(R.string.cancelled); 
			statusImg = R.drawable.bullet_red;
		}
		else
		{
			// An unknown code keeps its raw text and gets a row without a bullet.
			statusImg = 0;
		}
		String sourceType = details.get("SourceType");
		// Unknown or missing source types show "-".
		String type = "-";
		if ("1".equals(sourceType))
		{
			type = getString(R.string.video_ts_folder);
		}
		else if ("2".equals(sourceType))
		{
			type = getString(R.string.iso_file);
		}
		else if ("3".equals(sourceType))
		{
			type = getString(R.string.bluray_bmdv);
		}
		String ended = details.get("Ended");
		// This fixed date string is blanked, so the row gets the unspecified style and the no-info
		// hint instead of a date.
		ended = ("1/1/0001 12:00:00 AM".equals(ended)) ? "" : ended;
		
		TableLayout tableLayout = (TableLayout) getActivity().findViewById(R.id.tl_details);
		
		tableLayout.addView(createRow(R.string.title, details.get("Title")));
		tableLayout.addView(createRow(R.string.added, details.get("Added")));
		tableLayout.addView(createRow(R.string.priority, details.get("Priority")));
		tableLayout.addView(createRow(R.string.profile, details.get("Profile")));
		tableLayout.addView(createRow(R.string.ended, ended));
		tableLayout.addView(createRowWithIcon(R.string.status, status, statusImg));
		tableLayout.addView(createRow(R.string.source, details.get("Source")));
		tableLayout.addView(createRow(R.string.type, type));
		tableLayout.addView(createRow(R.string.destination, details.get("DestinationPath")));
		// Unlike the other three layouts, this one requests no thumbnail.
		tableLayout.addView(createRow(R.string.details, details.get("Details")));
	}

	
	@Override
	public void onResult(String errorMessage)
	{
		((MainBaseActivity)getActivity()).hideProgressDialog();
		// A failed request reports the server client's message in an error dialog, and the detail
		// table stays empty.
		new ErrorDialog(getActivity(), errorMessage);
	}


	private void requestDetails(String id)
	{
		// The fragment is passed as the response callback, so the reply comes back to its
		// onResponse or onResult.
		ServerClient serverClient = new ServerClient(getActivity(), this);
		
		HashMap<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("id", id);

		Command command;
		switch(itemType)
		{
			case MOVIE_DISC_COPIER:
				command = Command.CommandMovieDiscCopierItemDetails;
				break;
				
			case MUSIC_DISC_COPIER:
				command = Command.CommandMusicDiscCopierItemDetails;
				break;

			case MONITORING:
				command = Command.CommandMonitoringItemDetails;
				break;
				
			case VIDEO_CONVERTER:
				command = Command.CommandVideoConverterItemDetails;
				break;
				
			// Unmatched types fall back to the movie disc copier command, though onResponse builds
			// no rows for them.
			default:
				command = Command.CommandMovieDiscCopierItemDetails;
				break;
		}
		serverClient.startRequest(command, requestParams);
	}
	
	
	private TableRow createRow(int titleResId, String value)
	{
		// An icon id of 0 gives a plain two-cell row with no bullet.
		return createRowWithIcon(titleResId, value, 0);
	}
	
	
	private TableRow createRowWithIcon(int titleResId, String value, int iconResId) 
	{
		// Density turns dp sizes into pixels; at density 2.0 the icon box is 40 by 40 px with 10
		// px of left padding.
		float scale = getResources().getDisplayMetrics().density;
		
		// getDimension returns pixels as a float, which is truncated to int for the paddings
		// below.
		float lineHorizontalPadding = getActivity().getResources().getDimension(R.dimen.lists_divider_padding);
		float lineVerticalPadding = getActivity().getResources().getDimension(R.dimen.lists_divider_vertical_padding);
		
		TableRow row = new TableRow(getActivity());
		row.setPadding(0, (int) lineVerticalPadding, 0, (int) lineVerticalPadding);
		
		TextView keyTextView = new TextView(getActivity());
		keyTextView.setTextAppearance(getActivity(), R.style.ServerItemPropertyText_Key);
		keyTextView.setText(titleResId);
		row.addView(keyTextView);
		
		TextView valueTextView = new TextView(getActivity());
		
		valueTextView.setPadding((int) lineHorizontalPadding, 0, 0, 0);
		// Null or empty values get the unspecified style, and the no_info hint then shows in place
		// of the empty text.
		valueTextView.setTextAppearance(getActivity(), (TextUtils.isEmpty(value)) ? R.style.ServerItemPropertyText_UnspecifiedValue : R.style.ServerItemPropertyText_Value);
		valueTextView.setHint(R.string.no_info);
		valueTextView.setText(value);

		// With an icon, the bullet and the text share a horizontal LinearLayout so that both fill
		// a single table cell.
		if (iconResId == 0)
		{
			row.addView(valueTextView);
		}
		else
		{
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.HORIZONTAL);
			
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (20 * scale), (int) (20 * scale));
			// Centres the 20 dp bullet vertically against the value text.
			lp.gravity = Gravity.CENTER_VERTICAL;
			
			ImageView imageView = new ImageView(getActivity());
			imageView.setLayoutParams(lp);
			imageView.setPadding((int) (5 * scale), 0, 0, 0);
			imageView.setImageResource(iconResId);
			linearLayout.addView(imageView);
			
			linearLayout.addView(valueTextView);
			
			row.addView(linearLayout);
		}
			
		return row;
	}	
	
	
	private void loadThumbnail(String itemId, Screens.ScreenType type)
	{
		// No response callback is given here; the thumbnail comes back through the callback passed
		// to requestThumbnail, which is this fragment's onThumbnail.
		ServerClient serverClient = new ServerClient(getActivity(), null);

		Command command;
		switch(type)
		{
			case MOVIE_DISC_COPIER:
				command = Command.CommandMovieDiscCopierItemThumbnail;
				break;
				
			case MUSIC_DISC_COPIER:
				command = Command.CommandMusicDiscCopierItemThumbnail;
				break;
				
			case MONITORING:
				command = Command.CommandMonitoringItemThumbnail;
				break;

			// Video converter items and any other type fall back to the movie disc copier
			// thumbnail command.
			default:
				command = Command.CommandMovieDiscCopierItemThumbnail;
				break;
		}
		serverClient.requestThumbnail(itemId, command, this);
	}

	
	@Override
	public int getTitleResId()
	{
		return R.string.properties;
	}
}
