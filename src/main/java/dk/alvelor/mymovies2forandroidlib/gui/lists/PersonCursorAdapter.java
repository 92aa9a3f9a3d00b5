/*
 * Binds a cursor of people to list rows with first-letter separators and provides SectionIndexer
 * sections for fast scrolling. The sort order and credit filter are read from shared preferences
 * once, at construction. Sectioning uses the string in column 0: buildSections walks the whole
 * cursor, grouping positions under a first-character key with digits merged into "#". bindView
 * caches each row's separator decision in sectionFlags, and notifyDataSetChanged resets both
 * caches and rebuilds the sections. The text shown as the name comes from the "_id" column.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.ItemType;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase.PersonSortOrder;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PersonCursorAdapter extends CursorAdapter implements SectionIndexer {
    /**
     * Set only by buildSections when the cursor has rows; before that it is 0, so column 0 is
     * read.
     */
    private int idColumnIndex;

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        final PersonViewHolder holder = (PersonViewHolder) view.getTag();
        boolean needSeparator = false;

        // change cashed sectionFlags array size, if it is necessary
        if( sectionFlags == null || cursor.getCount() > sectionFlags.length ){
            // Grows the cache when the cursor has more rows than it holds; it never shrinks here.
            sectionFlags = new int[cursor.getCount()];
        }

        // position of current Person
        final int position = cursor.getPosition();

        // if sort Option is by name then calculate if current items is the start of a new section
        if( sortOption == PersonSortOrder.NAME_ASCENDING || sortOption == PersonSortOrder.NAME_DESCENDING ) {
            // Flag values: 0 means not computed yet, 1 means a separator, 2 means none. Caching
            // avoids stepping the cursor back a row on every bind. Separators only appear for name
            // sorts.
            if( sectionFlags[position] == 1 ){
                needSeparator = true;
            }else if( sectionFlags[position] == 2 ){
                needSeparator = false;
            }else {
                needSeparator = isNewSection(cursor);
                if (needSeparator) {
                    sectionFlags[position] = 1;
                } else {
                    sectionFlags[position] = 2;
                }
            }
        }

        bindSectionLabel(cursor, holder.separatorView, needSeparator);
        setDividerVisible(holder.dividerView, needSeparator, position);

        // Copying into the holder's buffer reuses one char array per row instead of allocating a
        // String.
        cursor.copyStringToBuffer(idColumnIndex, holder.titleBuffer);

        holder.nameView.setText(holder.titleBuffer.data, 0,holder.titleBuffer.sizeCopied );

        try{
            // Count text picks the plural string above 1 and the singular string for 0 or 1; for
            // example, 3 with MOVIE_TITLE gives "3 " plus the movie_titles string. A missing
            // stars_in column makes getColumnIndex return -1, so getInt throws and the catch hides
            // the view.
            if( sortOption == PersonSortOrder.FEATURED_IN_ASCENDING || sortOption == PersonSortOrder.FEATURED_IN_DESCENDING ){
                int featuredIn = cursor.getInt( cursor.getColumnIndex("stars_in"));

                switch(creditFilter){
                    case MOVIE_TITLE:
                        holder.starsView.setText(featuredIn > 1 ? featuredIn + " " + context.getString(R.string.movie_titles) : featuredIn + " " + context.getString(R.string.MovieTitle));
                        break;

                    case TV_SERIES:
                        holder.starsView.setText(featuredIn > 1 ? featuredIn + " " + context.getString(R.string.TVSerie) : featuredIn + " "  + context.getString(R.string.tv_serie));
                        break;

                    case DISK_TITLES:
                        holder.starsView.setText(featuredIn > 1 ? featuredIn + " " + context.getString(R.string.disc_titles) : featuredIn + " "  + context.getString(R.string.disc_title));
                        break;

                    case ANY:
                        holder.starsView.setText(featuredIn > 1 ? featuredIn + " " + context.getString(R.string.items) :  featuredIn + " "  + context.getString(R.string.item));
                        break;
                }
            } else {
                holder.starsView.setVisibility( View.GONE);
            }
        }catch(Exception ex){
            holder.starsView.setVisibility( View.GONE);
        }
    }


    /**
     * Preference keys persons_sort_option and persons_credited_in_option default to name ascending
     * and ANY.
     */
    public PersonCursorAdapter(Context context, Cursor c) {
        super( context, c );
        // A null cursor leaves sectionFlags null; bindView allocates the array on first use.
        sectionFlags = c != null ? new int[ c.getCount() ] : null;

        final SharedPreferences userSettings =
                context.getSharedPreferences(MyMoviesApp.appName, 0);
        sortOption =
            PersonSortOrder.fromValue(
                userSettings.getInt(
                    "persons_sort_option",
                    PersonSortOrder.NAME_ASCENDING.getValue()
                )
            );

        creditFilter =
                ItemType.fromValue(
                        userSettings.getInt(
                                "persons_credited_in_option",
                                ItemType.ANY.getValue()
                        )
                );

        buildSections( c );
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View v = inflater.inflate(R.layout.person_row, parent, false);
        final PersonViewHolder holder = new PersonViewHolder();

        holder.separatorView = (TextView) v.findViewById(R.id.separator);
        holder.nameView =  (TextView)v.findViewById(R.id.name);
        holder.starsView = (TextView)v.findViewById(R.id.stars_in);
        holder.dividerView = v.findViewById( R.id.divider );

        v.setTag(holder);
        return v;
    }

    /**
     * Caches the row's views and a reusable name buffer; it is stored as the row's tag in newView.
     */
    private static class PersonViewHolder {
        public TextView separatorView;
        public TextView nameView;
        public TextView starsView;
        public View dividerView;
        public CharArrayBuffer titleBuffer = new CharArrayBuffer(128);
    }

    /**
     * Scratch buffer used only by isNewSection to read the previous row's name.
     */
    private final CharArrayBuffer charBuffer = new CharArrayBuffer(128);
    private PersonSortOrder sortOption = PersonSortOrder.NAME_ASCENDING;
    private int[] sectionFlags;
    private ItemType creditFilter = ItemType.ANY;

    /**
     * Compares the first character of this row's column 0 with the previous row's, moving the
     * cursor back one row and then restoring it. Row 0 is always new. "Baker" after "Adams" is
     * new, "Adams" after "Abel" is not, and "2Pac" after "1917" is not, because both start with
     * digits. An empty name on either side is not new. The comparison is case-sensitive.
     */
    private boolean isNewSection(Cursor cursor) {
        int position = cursor.getPosition();
        boolean result = true;

        if (position != 0) {
            final String value = cursor.getString(0);
            cursor.moveToPosition( position - 1 );
            cursor.copyStringToBuffer(0, charBuffer);

            if (charBuffer.sizeCopied > 0 && value.length() > 0 && value.charAt(0) != charBuffer.data[0]) {
                // all numbers share one section
                if( charBuffer.data[0] >= '0' && charBuffer.data[0] <= '9' && value. charAt(0) >= '0' && value. charAt(0) <= '9'){
                    result = false;
                }
            } else {
                result = false;
            }

            cursor.moveToPosition( position );
        }

        return result;
    }

    /**
     * Example: "Zoe" gives "Z", "7even" gives "#", and a null or empty name gives " ".
     */
    private String getSectionKey(Cursor cursor) {
        final String value = cursor.getString(0);
        if (TextUtils.isEmpty(value)) {
            return " ";
        }

        String key = value.substring(0, 1);
        // group numbers together in the scrubber
        if (key.charAt(0) >= '0' && key.charAt(0) <= '9') {
            key = "#";
        }
        return key;
    }

    private void bindSectionLabel(Cursor cursor, TextView view, boolean needSeparator) {
        if (needSeparator) {
            view.setText(getSectionKey(cursor));
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void setDividerVisible(View view, boolean hasSeparator, int position) {
        if (hasSeparator || (position == 0)) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }
    }

    // Sectioning by the first character of the name

    private HashMap<String, ArrayList<Integer>> sectionPositions = new HashMap<>();
    private ArrayList<String> sectionLabels = new ArrayList<>();

    /**
     * Runs the same isNewSection test for every row, whatever the sort order, and appends each new
     * key to sectionLabels in order. Each position is added to the list of the most recent key.
     * The cursor's position is restored afterwards, because bindView relies on it.
     */
    private void buildSections( Cursor cursor ){

        if( cursor != null && cursor.getCount() > 0 ) {

            idColumnIndex = cursor.getColumnIndex("_id");

            int currentPostion = cursor.getPosition();
            sectionLabels.clear();
            sectionPositions.clear();

            String currentSection = "";

            for (int pos = 0; pos < cursor.getCount(); pos++) {
                cursor.moveToPosition(pos);

                if (isNewSection(cursor)) {

                    currentSection = getSectionKey(cursor);

                    sectionLabels.add(currentSection);
                    sectionPositions.put(currentSection, new ArrayList<>());
                }

                sectionPositions.get(currentSection).add(cursor.getPosition());
            }

            cursor.moveToPosition(currentPostion);
        }
    }

    /**
     * The flags are resized to the new cursor and the sections rebuilt before super notifies
     * observers, so rows rebound by the list see fresh data.
     */
    @Override
    public void notifyDataSetChanged() {
        final Cursor c = getCursor();
        sectionFlags = c != null ? new int[ c.getCount() ] : null;
        sectionLabels.clear();
        sectionPositions.clear();
        buildSections( c );
        super.notifyDataSetChanged();
    }

    /**
     * Returns a section's first position. An index past the end is clamped to the last section;
     * for example, labels [A, B, C] with index 5 gives C's first position.
     */
    @Override
    public int getPositionForSection(int sectionIndex) {

        if( sectionLabels.size() == 0 || sectionPositions.size() == 0 ){
            return 0;
        }

        if( sectionLabels.size() <= sectionIndex ) {
            String section = sectionLabels.get(sectionLabels.size() - 1);
            return sectionPositions.get(section).get(0);
        }

        String section = sectionLabels.get(sectionIndex);
        return sectionPositions.get(section).get(0);
   }

    /**
     * Linear search through every section's position list; a position in no list maps to section
     * 0.
     */
    @Override
    public int getSectionForPosition(int position) {

        if ( sectionLabels.size() == 0 || sectionPositions.size() == 0 ){
            return 0;
        }

        for (Map.Entry<String, ArrayList<Integer>> entry : sectionPositions.entrySet() ) {
            if (entry.getValue().contains(position)){
                return sectionLabels.indexOf(entry.getKey());
            }
        }

        return 0; // can not find section for this position
    }

    @Override
    public Object[] getSections() {
        Object sections[] = sectionLabels.toArray();
        return sections;
    }
}
