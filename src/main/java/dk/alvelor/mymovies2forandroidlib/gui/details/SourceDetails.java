/*
 * Builds the details page for a Trailer item. createRows first fills the trailer from
 * params.options when the data comes from the parameters map, then emits a title row and a text
 * row for the description and for the actors. createImage loads the poster from one of two trailer
 * fields, and createThumbnails picks cover bitmaps by data source. fillRows, fillInfo and
 * executeAction do nothing.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.ChangeType;
import dk.alvelor.mymoviesforandroidfree.R;

import app.movies.model.MediaItem;
import app.movies.model.Trailer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Detail loader for a Trailer: the description and cast the feed gives, a poster and cover
 * thumbnails; no personal-data actions.
 */
public class SourceDetails extends ItemDetailsLoader
{
    public SourceDetails(Context context, Trailer item, DetailsListener listener, LoadParams params)
    {
        super(context, item, listener, params);
    }

    /**
     * All rows come from createRows, so this hook adds none.
     */
    @Override
    protected void fillRows(MediaItem item, ArrayList<DetailRow> rows) { }

    @Override
    protected  ArrayList<DetailRow> createRows(Context context, MediaItem item, MovieDatabase.DataSource source, StringBuffer info)
    {
        // The cast throws ClassCastException if the item is not a Trailer.
        Trailer trailer =  (Trailer) item;
        switch (source)
        {
        // For PARAMETERS_MAP, the trailer's fields are filled from params.options before they are
        // read below. Other sources use the item as passed.
        case PARAMETERS_MAP:
            DataLoader.fillShowFromMap(trailer, params.options);
            break;
        default:
            break;
        }

        ArrayList<DetailRow> rows = new ArrayList<>();
        // The description section comes before the cast. An empty text adds no rows, so two empty
        // texts give an empty list, not null.
        addSection(rows, R.string.details_description, trailer.getDescription());
        addSection(rows, R.string.details_cast, trailer.actors);
        return rows;
    }

    /** A section title and its text, as the other details pages show them; nothing for an empty text. */
    private static void addSection(ArrayList<DetailRow> rows, final int titleResId, final String text)
    {
        if (TextUtils.isEmpty(text))
            return;
        // The heading goes in the subtitle and the title stays empty.
        DetailRow row = new DetailRow(RowType.TITLE);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item) { return ""; }
            public String getSubtitle(Context context, MediaItem item) { return context.getString(titleResId); }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);
        row = new DetailRow(RowType.TEXT);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item) { return ""; }
            // The captured text is final, so each row keeps the value it was built with.
            public String getSubtitle(Context context, MediaItem item) { return text; }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);
    }

    @Override
    public void executeAction(Context context, MediaItem item, ChangeType type, DetailRow row) { }

    /**
     * No extra info text is written for a trailer.
     */
    @Override
    protected void fillInfo(MediaItem item, StringBuffer info) { }

    @Override
    protected Bitmap createImage(Context context, MediaItem item, MovieDatabase.DataSource source, int scaledWidth, int scaledHeight, StringBuffer info)
    {
        Bitmap image = null;

        Trailer trailer = (Trailer) item;

        // The size field is used when it is non-empty, and format otherwise. For example, an empty
        // size with a non-empty format loads by format.
        image = DataLoader.loadPosterBitmap(TextUtils.isEmpty(trailer.size) ? trailer.format : trailer.size);

        return image;
    }

    @Override
    protected HashMap<CoverBitmaps.CoverType, Bitmap> createThumbnails(Context context, MediaItem item, MovieDatabase.DataSource source, int scaledWidth, int scaledHeight, StringBuffer info)
    {
        switch (source)
        {
        case DB:
            // Only the DB branch uses scaledWidth and scaledHeight.
            return CoverBitmaps.loadCoverBitmaps(context, item.getBaseName(), MovieDatabase.DiscType.UNDEFINED, scaledWidth, scaledHeight);
        case SERVER:
            return CoverBitmaps.createCoverMap(item.getMediaInfo(), MovieDatabase.DiscType.UNDEFINED);
        }
        // Any other source gets an empty map rather than null.
        return new HashMap<>();
    }
}
