/*
 * Shows search results, each a map of string fields, in search_row rows whose thumbnails come from
 * the base adapter's background loader. In TRAILER mode a row shows the title, a clip count and
 * the "image" thumbnail, and the title view is tagged with the whole map. Other modes show the
 * title, year, country, a disc-type icon and a density-picked thumbnail, and tag the title view
 * with the "id". Both paths parse the release date with a mode-specific pattern. A shared touch
 * listener swaps each row's normal and pressed shadows, and resetShadows restores every row
 * created so far.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.SimpleThumbnailAdapter;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchResultAdapter extends SimpleThumbnailAdapter {
	private LayoutInflater inflater = null;
	private Context context = null;
	private Mode mode = Mode.UNDEFINED;
	/**
	 * Release dates arrive as yyyy-MM-dd for trailers and as MM-dd-yyyy otherwise; both patterns
	 * use the default locale.
	 */
	private SimpleDateFormat parseFormat = null;
	/**
	 * Stays null until setItems is called, and getCount reads its size, so items must be set
	 * before the list asks for rows.
	 */
	private List<HashMap<String, String>> items = null;
	private DateFormat releaseDateFormat = DateFormat.getDateInstance(DateFormat.LONG);
	private View.OnClickListener addClickListener = null;
	/**
	 * Holds one entry per inflated row, so resetShadows can reach rows that are off screen or
	 * recycled.
	 */
	private ArrayList<ViewHolder> holders = new ArrayList<>();
	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			if(v.getTag() != null && v.getTag() instanceof ViewHolder)  {
				ViewHolder holder = (ViewHolder)v.getTag();
				if(holder.pressedShadow != null && holder.shadow != null) {
					// DOWN and MOVE show the pressed look; UP, CANCEL and any other action restore
					// the normal one.
					if(event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE)
						showPressedShadow(holder);
					else
						showNormalShadow(holder);
				}
			}
			// Not consuming the event lets the row's own touch and click handling still run.
			return false;
		}
	};
    /**
     * Read once here, so a changed setting only shows in a newly created adapter.
     */
    private final boolean preferOriginalTitle;
    private final String typeBluRay, typeDvd, typeHdDvd, typeUltraHd, trailerLabel, trailersLabel;

    public static enum Mode {
		UNDEFINED(0),
		RELEASE(1),
		TRAILER(2);

		Mode(int value) {}
	}
	
	public SearchResultAdapter(Activity activity, Mode mode) {
        super(activity);

		context = activity;
		inflater = LayoutInflater.from(activity);
		this.mode = mode;
		if (this.mode == Mode.TRAILER) {
			parseFormat = new SimpleDateFormat("yyyy-MM-dd");
		} else {
			parseFormat = new SimpleDateFormat("MM-dd-yyyy");
		}
		typeBluRay = activity.getString(R.string.type_blu_ray);
		typeDvd = activity.getString(R.string.type_dvd);
		typeHdDvd = activity.getString(R.string.type_hd_dvd);
		typeUltraHd = activity.getString(R.string.type_4k_ultra_hd);
		trailerLabel = activity.getString(R.string.trailer);
		trailersLabel = activity.getString(R.string.trailers);
        preferOriginalTitle = AppSettings.getInstance().getPreferences().getBoolean("PreferOriginalTitleSetting", false);
	}
	
	public void resetShadows() {
		for(ViewHolder vh : holders) {
			showNormalShadow(vh);
		}
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the row's map; the data is reached through items or through
		// the title view's tag.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder {
		public ImageView thumb;
		public ImageView diskType;
		public TextView title;
		public TextView year;
		public TextView country;
		public TextView releaseDate;
		public TextView trailerCount;
		public RelativeLayout addButton;
		public RelativeLayout addingProgress;
		public View shadow = null;
		public View pressedShadow = null;
		public View pressedTopShift = null;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder;
		if (row == null) {
		    // Inflated without a parent, which the InflateParams suppression covers; the inflater
		    // therefore does not apply the root's layout_ attributes.
		    row = inflater.inflate(R.layout.search_row, null);
		    holder = new ViewHolder();
		    holder.thumb = (ImageView)row.findViewById(R.id.thumb);
		    holder.title = (TextView)row.findViewById(R.id.title);
		    holder.year = (TextView)row.findViewById(R.id.year);
		    holder.country = (TextView)row.findViewById(R.id.country);
		    holder.diskType = (ImageView)row.findViewById(R.id.disk_type);
		    holder.releaseDate = (TextView)row.findViewById(R.id.extra);
		    holder.trailerCount = (TextView)row.findViewById(R.id.trailers);
		    ImageView icon = (ImageView)row.findViewById(R.id.add_item_button_icon);
		    holder.addButton = (RelativeLayout)row.findViewById(R.id.add_item_button);
		    holder.addButton.setOnClickListener(addClickListener);
		    holder.addingProgress = (RelativeLayout)row.findViewById(R.id.adding_progress_container);
		    holder.shadow = row.findViewById(R.id.item_shadow);
		    holder.pressedShadow = row.findViewById(R.id.item_pressed_shadow);
		    holder.pressedTopShift = row.findViewById(R.id.item_pressed_top_shift);
		    if(!holders.contains(holder))
		    	holders.add(holder);
		    row.setOnTouchListener(touchListener);
		    row.setTag(holder);
		} else {
			holder = (ViewHolder)row.getTag();
		}
		
		Map<String, String> item = items.get(position);
		// Hidden on every bind so a recycled row never keeps a visible add button or progress
		// indicator from its earlier item.
		holder.addButton.setVisibility(View.GONE);
		holder.addingProgress.setVisibility(View.GONE);
        String titleString = null;
        // Example: with the setting on and originalTitle empty or missing, the "title" field is
        // used; with the setting off, originalTitle is never read.
        if ((preferOriginalTitle)) {
            titleString = item.get("originalTitle");
        }
        //Original title not preferred or empty, use regular title
        if ((preferOriginalTitle == false) || (titleString == null) || ("".equals(titleString))) {
            titleString = item.get("title");
        }
        // parseBoolean ignores case, so "True" also appends the suffix; a missing key skips it.
        if ((item.containsKey("IsBoxSetParent")) && Boolean.parseBoolean(item.get("IsBoxSetParent"))) {
            titleString += " (BoxSet)";
        }
		holder.title.setText(titleString);
		if (mode == Mode.TRAILER) {
			holder.title.setTag(item);
			String cCount = item.get("clipscount");
			if (cCount != null && !"".equalsIgnoreCase(cCount)) {
				// Integer.valueOf throws on non-numeric text. A count of 1 reads "1 " plus the
				// singular label, while 5 reads "3 " plus the plural, because the shown count is
				// capped at 3.
				int count = Integer.valueOf(cCount);
				if (count == 1) {
					holder.trailerCount.setText(count + " " + trailerLabel);
				} else {
					holder.trailerCount.setText(Math.min(count, 3) + " " + trailersLabel);
				}
			}
			Bitmap bitmap = getBitmap(item.get("image"));
			holder.thumb.setImageBitmap(bitmap);
		} else {
			holder.title.setTag(item.get("id"));
			String year = item.get("year");
			String yearLabel = ""; 
			// Years "1900", "0" and empty count as unknown and show nothing; any other value is
			// shown after a comma.
			if (!year.equals("1900") && !year.equals("0") && !year.equals("")) {
				yearLabel = ", " + year;
			}
			holder.year.setText(yearLabel);
			if (context != null) {
				MovieDatabase.Country country = MovieDatabase.Country.fromName(item.get("country"));
				holder.country.setText(context.getString(country.nameResId));
			}
			setDiskTypeIcon(holder.diskType, item.get("type"));
			Bitmap bitmap;
			// Hdpi and denser screens use the "bigthumbnail" URL and others use "thumbnail";
			// either is fetched at the base adapter's density size.
			if(MyMoviesApp.isHdpi ||
                    MyMoviesApp.isXhdpi ||
                    MyMoviesApp.isXxhdpi ||
                    MyMoviesApp.isXxxhdpi
              ) {
				bitmap = getBitmap(item.get("bigthumbnail"));
			} else {
				bitmap = getBitmap(item.get("thumbnail"));
			}
			holder.thumb.setImageBitmap(bitmap);
		}
		try {
			String rDate = item.get("releasedate");
			if (rDate != null) {
				// A non-null date that doesn't fit parseFormat throws ParseException; the trace is
				// printed and the row keeps its previous date text.
				Date parsed = parseFormat.parse(rDate);
				holder.releaseDate.setText(releaseDateFormat.format(parsed));
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}

		return row;
	}
	
	public void setItems(List<HashMap<String, String>> newItems) {
		items = newItems;
	}

	/**
	 * Calls the base release(): the loader stops, cached thumbnails are recycled and the queue is
	 * emptied; the next getBitmap starts a new loader thread.
	 */
	public void startLoader()
	{
		super.release();
	}
	
	/**
	 * Formats are matched against the localized disc-type strings; an unmatched one sets no image,
	 * so the view keeps whatever it showed before.
	 */
	private void setDiskTypeIcon(ImageView diskType, String format) {
		if (typeDvd.equals(format)) {
			diskType.setImageResource(R.drawable.collection_item_type_dvd);
		} else if (typeBluRay.equals(format)) {
			diskType.setImageResource(R.drawable.collection_item_type_bluray);
		} else if (typeHdDvd.equals(format)) {
			diskType.setImageResource(R.drawable.collection_item_type_hddvd);
		} else if (typeUltraHd.equals(format)) {
			diskType.setImageResource(R.drawable.collection_item_type_4k_ultra_hd);
		}
	}

	private void showNormalShadow(ViewHolder holder) {
		holder.pressedShadow.setVisibility(View.GONE);
		holder.pressedTopShift.setVisibility(View.GONE);
		holder.shadow.setVisibility(View.VISIBLE);
	}
	
	private void showPressedShadow(ViewHolder holder) {
		holder.pressedShadow.setVisibility(View.VISIBLE);
		holder.pressedTopShift.setVisibility(View.VISIBLE);
		holder.shadow.setVisibility(View.GONE);
	}
}
