/*
 * Shows the seasons of a series from a list of string maps, read through the keys SeasonNumber,
 * EpisodesCount, DiscConnected and IsInCollection. Item ids equal list positions, and
 * getSeasonNumber maps an id back to its season. getView chooses border and spacer visibility from
 * the row's place in the list, and text and background colors from the theme depending on
 * collection status.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.alvelor.mymoviesforandroidfree.R;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;

import java.util.ArrayList;
import java.util.HashMap;

public class SeasonListAdapter extends BaseAdapter {

    private Context context = null;
    /**
     * Must be non-null before the list asks for its count, since getCount dereferences it.
     */
    private ArrayList<HashMap<String, String>> items = null;

    public SeasonListAdapter(Context c, ArrayList<HashMap<String, String>> items) {
        context = c;
        this.items = items;
}

    /**
     * Replaces the whole list and refreshes the views; ids then refer to positions in the new
     * list.
     */
    public void setItems( ArrayList<HashMap<String, String>> items ) {
        this.items = items;
        this.notifyDataSetChanged();
    }

    public int getCount() {
        return items.size();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Treats -1 as "no row" and returns null; other ids are cast to an int index into items.
     */
    public String getSeasonNumber( long rowId ){
        if( rowId == -1 ){
            return null;
        }

        HashMap<String,String> item = items.get((int)rowId);
        return item.get("SeasonNumber");
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;

        // Every branch below sets all borders, texts and colors, so a recycled row keeps nothing
        // from its previous item.
        if (convertView == null) {
            row = li.inflate(R.layout.seasons_list_item, parent, false);
        } else {
            row = convertView;
        }

        TextView titleTextView = (TextView) row.findViewById(R.id.title);
        TextView subtitleTextView = (TextView) row.findViewById(R.id.subtitle);
        LinearLayout infoContainer = (LinearLayout)row.findViewById(R.id.info_container);
        View topBorder = row.findViewById( R.id.top_border );
        View bottomBorder = row.findViewById( R.id.bottom_border );
        View bottomShortBorder = row.findViewById( R.id.bottom_short_border );
        View bottomSpace = row.findViewById( R.id.bottom_space);

        HashMap<String,String> item = (HashMap<String,String>)getItem( position );

        String seasonNumber = item.get("SeasonNumber");
        String episodeCount = item.get("EpisodesCount");

        String title;

        // Season "0" is titled with the specials string; any other value, such as "3", becomes the
        // season string followed by "3".
        if( !"0".equals( seasonNumber )){
            title =  context.getString(R.string.season) + " " + seasonNumber;
        }else{
            title = context.getString(R.string.specials);
        }

        titleTextView.setText( title );
        subtitleTextView.setText( episodeCount + " " + context.getString(R.string.episodes).toLowerCase());

        // With three seasons, row 0 gets the top border and the short bottom border, row 1 only
        // the short bottom border, and row 2 the full bottom border plus the bottom space. A
        // single season gets top, full bottom and space.
        if( 0 == position && position == items.size() - 1 ) {
            // there is just one season
            topBorder.setVisibility( View.VISIBLE );
            bottomBorder.setVisibility( View.VISIBLE );
            bottomShortBorder.setVisibility( View.GONE );
            bottomSpace.setVisibility( View.VISIBLE );
        }else if( 0 == position ) {
            // this is first season
            topBorder.setVisibility( View.VISIBLE );
            bottomBorder.setVisibility( View.GONE );
            bottomShortBorder.setVisibility( View.VISIBLE );
            bottomSpace.setVisibility( View.GONE );
        } else if ( position == items.size() - 1 ){
            // this is last season
            topBorder.setVisibility( View.GONE );
            bottomBorder.setVisibility( View.VISIBLE );
            bottomShortBorder.setVisibility( View.GONE );
            bottomSpace.setVisibility( View.VISIBLE );
        }else{
            topBorder.setVisibility( View.GONE );
            bottomBorder.setVisibility( View.GONE );
            bottomShortBorder.setVisibility( View.VISIBLE );
            bottomSpace.setVisibility( View.GONE );
        }

        // Only the exact string "true" counts; a missing key or any other value is treated as not
        // in the collection.
        boolean discConnected = "true".equals( item.get("DiscConnected") );
        boolean inCollection = "true".equals( item.get("IsInCollection") );

        if( discConnected || inCollection ){
            titleTextView.setTextColor( ThemeAttributes.getThemeColor( context, R.attr.season_or_episode_in_collection_title_textColor ) );
            subtitleTextView.setTextColor( ThemeAttributes.getThemeColor( context, R.attr.season_or_episode_in_collection_subtitle_textColor) );
            infoContainer.setBackgroundColor( ThemeAttributes.getThemeColor( context, R.attr.toolbarColor ) );
        }else{
            titleTextView.setTextColor( ThemeAttributes.getThemeColor( context, R.attr.season_or_episode_not_in_collection_title_textColor) );
            subtitleTextView.setTextColor( ThemeAttributes.getThemeColor( context, R.attr.season_or_episode_not_in_collection_subtitle_textColor ) );
            infoContainer.setBackgroundColor( ThemeAttributes.getThemeColor( context, R.attr.backgroundColor ) );
        }

        return row;
    }
}
