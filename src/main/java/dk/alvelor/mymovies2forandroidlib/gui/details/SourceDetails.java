package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;

import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.ChangeType;

import app.movies.model.MediaItem;
import app.movies.model.Trailer;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Detail loader for a Trailer. It builds no rows and no personal-data actions; it only supplies a
 * poster and cover thumbnails.
 */
public class SourceDetails extends ItemDetailsLoader
{
    public SourceDetails(Context context, Trailer item, DetailsListener listener, LoadParams params)
    {
        super(context, item, listener, params);
    }

    @Override
    protected void fillRows(MediaItem item, ArrayList<DetailRow> rows) { }

    @Override
    protected  ArrayList<DetailRow> createRows(Context context, MediaItem item, MovieDatabase.DataSource source, StringBuffer info)
    {
        Trailer trailer =  (Trailer) item;
        // Only a parameter-map source fills the trailer from the load options; every other source
        // leaves it as passed in.
        switch (source)
        {
        case PARAMETERS_MAP:
            DataLoader.fillShowFromMap(trailer, params.options);
            break;
        default:
            break;
        }

        ArrayList<DetailRow> rows = new ArrayList<>();
        return rows;
    }

    @Override
    public void executeAction(Context context, MediaItem item, ChangeType type, DetailRow row) { }

    @Override
    protected void fillInfo(MediaItem item, StringBuffer info) { }

    @Override
    protected Bitmap createImage(Context context, MediaItem item, MovieDatabase.DataSource source, int scaledWidth, int scaledHeight, StringBuffer info)
    {
        Bitmap image = null;

        Trailer trailer = (Trailer) item;

        // Size is used when set and format otherwise.
        image = DataLoader.loadPosterBitmap(TextUtils.isEmpty(trailer.size) ? trailer.format : trailer.size);

        return image;
    }

    @Override
    protected HashMap<CoverBitmaps.CoverType, Bitmap> createThumbnails(Context context, MediaItem item, MovieDatabase.DataSource source, int scaledWidth, int scaledHeight, StringBuffer info)
    {
        // A database source loads stored covers and a server source builds them from media info;
        // any other source gets an empty map.
        switch (source)
        {
        case DB:
            return CoverBitmaps.loadCoverBitmaps(context, item.getBaseName(), MovieDatabase.DiscType.UNDEFINED, scaledWidth, scaledHeight);
        case SERVER:
            return CoverBitmaps.createCoverMap(item.getMediaInfo(), MovieDatabase.DiscType.UNDEFINED);
        }
        return new HashMap<>();
    }
}
