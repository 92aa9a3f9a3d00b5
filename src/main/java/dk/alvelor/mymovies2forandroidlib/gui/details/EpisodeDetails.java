/*
 * Builds the detail screen for one TV episode: its rows, a backdrop and a front cover, and it
 * refreshes the episode after a personal-data action. createRows first loads the episode from
 * local data and, if it is still not loaded, from the server, then appends the sections in display
 * order. Each row gets an anonymous RowDataSource whose getters mostly read the item passed in
 * when the row is bound, so their text follows the item's current fields. Clicks go to the
 * inherited listener. Watched and rating rows set their clickable flag and call onActionPerformed;
 * executeAction then reloads the episode and clears the flag. createThumbnails may download a
 * cover and record an image hash in MovieDatabase.
 */
package dk.alvelor.mymovies2forandroidlib.gui.details;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import dk.alvelor.mymovies2forandroidlib.gui.database.AppSettings;
import dk.alvelor.mymovies2forandroidlib.gui.database.CoverBitmaps;
import dk.alvelor.mymovies2forandroidlib.gui.database.DataLoader;
import dk.alvelor.mymovies2forandroidlib.gui.database.MovieDatabase;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager;
import dk.alvelor.mymovies2forandroidlib.gui.database.PersonalDataManager.ChangeType;
import dk.alvelor.mymoviesforandroidfree.R;

import app.movies.model.MediaItem;
import app.movies.model.SortOption;
import app.movies.model.TvEpisode;
import app.util.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Detail loader for a single TvEpisode: builds the rows, backdrop and front cover shown for it,
 * and reloads the episode after a personal-data change.
 */
public class EpisodeDetails extends ItemDetailsLoader
{
    /**
     * The constructor accepts only a TvEpisode, and the methods below cast the item they receive
     * to TvEpisode and depend on that.
     */
    public EpisodeDetails(Context context, TvEpisode item, DetailsListener listener, LoadParams params)
    {
        super(context, item, listener, params);
    }

    // marks the row as busy and hands its change over to the listener
    private View.OnClickListener rowClickListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            // The DetailRow comes from the clicked view's tag, so this listener relies on the
            // binding code having stored the row on the view.
            DetailRow row = (DetailRow) v.getTag();
            // The flag is set before the listener runs and is cleared again in executeAction once
            // the change has been applied.
            row.clickable = true;
            // onContentReady is called before the action is requested, so the listener learns the
            // row changed before onActionPerformed receives the row's change type and this
            // loader's item.
            listener.onContentReady();
            listener.onActionPerformed(row.type, item);
        }
    };


    /**
     * Adds a section title followed by a watched row and a rating row, each clickable through
     * rowClickListener.
     */
    private void addPersonalData(ArrayList<DetailRow> rows)
    {
        DetailRow row;

        // Section headers in this class are TITLE rows with an empty title and the section name in
        // the subtitle.
        row = new DetailRow(RowType.TITLE);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String   getTitle(Context context, MediaItem item) { return ""; }
            public String   getSubtitle(Context context, MediaItem item) { return context.getString(R.string.personal_data); }
            public int      getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer>    getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);

        row = new DetailRow(RowType.KEY_VALUE);
        // row.type tells onActionPerformed, and later executeAction, which change this row
        // requests; the header row above leaves it unset.
        row.type = ChangeType.WATCHED_STATUS;
        row.dataSource = new DetailRow.RowDataSource()
        {
            // The yes/no value is read from hasVersions() on every bind, so it follows the item
            // rather than the state when the row was built.
            public String   getTitle(Context context, MediaItem item) { return context.getString(((TvEpisode) item).hasVersions() ? R.string.yes : R.string.no); }
            public String   getSubtitle(Context context, MediaItem item) { return context.getString(R.string.watched); }
            public int      getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer>    getNumbers(Context context, MediaItem item) { return null; }
        };
        // The watched and rating rows share the one rowClickListener instance, which tells them
        // apart only through the row's type field.
        row.clickListener = rowClickListener;
        rows.add(row);

        row = new DetailRow(RowType.RATING);
        // The RATING type is the one case in which executeAction goes on to call onItemRated.
        row.type = ChangeType.RATING;
        row.dataSource = new DetailRow.RowDataSource()
        {
            // The part count is shown halved, so a count of 7 displays as 3.5; zero or less shows
            // an empty value.
            public String   getTitle(Context context, MediaItem item) { return item.getRatingValue() > 0 ? String.valueOf(item.getRatingValue() / 2f) : ""; }
            public String   getSubtitle(Context context, MediaItem item) { return context.getString(R.string.rating); }
            public int      getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer>    getNumbers(Context context, MediaItem item) { return null; }
        };
        row.clickListener = rowClickListener;
        rows.add(row);
    }

    @Override
    public void executeAction(Context context, MediaItem item, PersonalDataManager.ChangeType type, DetailRow row)
    {
        // The episode is reloaded first so the listener below sees the stored change; row may be
        // null when the action did not start from a row.
        DataLoader.loadEpisode((TvEpisode) item, params.label);
        if (row != null)
            row.clickable = false;

        // Only a rating change calls onItemRated, and it passes this loader's own item rather than
        // the item argument; a watched-status change ends after the reload and the flag reset.
        if (type == ChangeType.RATING)
            listener.onItemRated(this.item);
    }

    /**
     * Both fill hooks do nothing here; every row is built in createRows.
     */
    @Override
    protected void fillRows(MediaItem item, ArrayList<DetailRow> rows) { }

    @Override
    protected void fillInfo(MediaItem item, StringBuffer info) { }

    /**
     * The backdrop is looked up by the episode's seriesId, so all episodes of one series get the
     * same backdrop image.
     */
    @Override
    protected Bitmap createImage(Context context, MediaItem item, MovieDatabase.DataSource source, int scaledWidth, int scaledHeight, StringBuffer info)
    {
        // The final argument is passed as true for every episode backdrop.
        return DataLoader.loadBackdrop(((TvEpisode) item).seriesId, scaledWidth, scaledHeight, info, true);
    }

    @Override
    protected HashMap<CoverBitmaps.CoverType, Bitmap> createThumbnails(Context context, MediaItem item, MovieDatabase.DataSource source, int scaledWidth, int scaledHeight, StringBuffer info)
    {
        // At most one entry, the front cover, is put in the map; it comes back empty when no local
        // file exists and no download succeeds.
        TvEpisode episode = (TvEpisode) item;
        String path;
        HashMap<CoverBitmaps.CoverType, Bitmap> map = new HashMap<>();
        // A cover already on disk wins and no download is attempted.
        path = CoverBitmaps.findFrontCover(item.getBaseName());
        if (!TextUtils.isEmpty(path))
        {
            // BitmapFactory.decodeFile returns null when the file cannot be decoded, so the map
            // can hold the FRONT_COVER key with a null bitmap.
            map.put(CoverBitmaps.CoverType.FRONT_COVER, BitmapFactory.decodeFile(path));
        }
        else if (episode.getImages().size() > 0)
        {
            // Only the first entry of getImages() is used: its value is the download source and
            // its key is the hash stored for the episode.
            path = AppSettings.getInstance().getCoversPath() + File.separator + item.getBaseName() + "_2_front.jpg";
            // The target file name is the base name plus a fixed suffix, so a base name of e12
            // gives e12_2_front.jpg in the covers folder; the boolean from downloadFile decides
            // whether the hash is stored and the map is filled.
            if (CoverBitmaps.downloadFile(episode.getImages().get(0).value, path))
            {
                // The hash is recorded only after a successful download, so a failed download
                // leaves the stored hash unchanged.
                MovieDatabase.getInstance().setEpisodeImageHash(item.getBaseName(), episode.getImages().get(0).key);
                map.put(CoverBitmaps.CoverType.FRONT_COVER, BitmapFactory.decodeFile(path));
            }
        }
        return map;
    }

    @Override
    protected  ArrayList<DetailRow> createRows(Context context, MediaItem item, MovieDatabase.DataSource source, StringBuffer info)
    {
        // The list is filled in place by the add methods and returned as is; the same list is
        // never reused across calls.
        ArrayList<DetailRow> rows = new ArrayList<>();

        TvEpisode episode = (TvEpisode) item;

        // The local data is loaded before anything else; episodes not owned are then filled from
        // the server, which can write into info.
        DataLoader.loadEpisode(episode, params.label);

        // The server fallback runs only when the local load left isDataLoaded false. Personal-data
        // rows are added afterwards, and only when isLoaded is true and the episode is in the
        // collection or on disc, so a reloaded episode can gain or lose that section.
        if (!episode.isDataLoaded())
            DataLoader.loadEpisodeFromServer(episode, episode.selectedCountry, episode.languageCode, info);

        // language & country
        addCountryAndLanguage(episode, rows);
        // personal data
        if (item.isLoaded() && (episode.isInCollection() || MovieDatabase.getInstance().isEpisodeOnDisc(episode.getBaseName())))
            addPersonalData(rows);
        // details
        addDetails(episode, rows);
        // first aired
        addFirstAired(episode, rows);
        // description
        addDescription(episode, rows);

        // Row order here is display order: country and language, personal data, details, first
        // aired, description, guest actors, then the report button.
        addGuestActors(episode, rows);

        // The report button is always appended last, whatever the loading outcome and whichever
        // optional sections were skipped.
        addReportButton(episode, rows);

        return rows;
    }

    /**
     * Adds nothing when the actor list is null or empty, so no orphan section title appears.
     */
    private void addGuestActors(TvEpisode episode, ArrayList<DetailRow> rows)
    {
        DetailRow row;

        // getActors may return null, and the check below treats null the same as an empty list.
        final ArrayList<SortOption> actors = episode.getActors();

        if (actors != null && actors.size() > 0)
        {
            row = new DetailRow(RowType.TITLE);
            row.dataSource = new DetailRow.RowDataSource()
            {
                public String getTitle(Context context, MediaItem item) { return ""; }
                public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.details_guest_actors); }
                public int getNumber(Context context, MediaItem item) { return 0; }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            rows.add(row);

            // One DETAILED_TEXT row is added per actor, in list order. Each data source captures
            // its own person, so the rows share no state and read nothing from the item at bind
            // time.
            for (final SortOption person : actors)
            {
                row = new DetailRow(RowType.DETAILED_TEXT);
                row.dataSource = new DetailRow.RowDataSource()
                {
                    // The sort key is shown as the role, prefixed with the "as" string; an empty
                    // key gives an empty title.
                    public String getTitle(Context context, MediaItem item) { return TextUtils.isEmpty(person.getSortKey()) ? "" : context.getString(R.string.as) + " " + person.getSortKey(); }
                    // The subtitle holds the person's label, and the same label is what
                    // onPersonSelected receives below.
                    public String getSubtitle(Context context, MediaItem item) { return person.getLabel(); }
                    public int getNumber(Context context, MediaItem item) { return 0; }
                    public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
                };
                // Actor rows are clickable only when the load parameters enable it; the listener
                // may be null at click time.
                if (params.enabled)
                {
                    row.clickListener = new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            if (listener != null)
                                listener.onPersonSelected(person.getLabel());
                        }
                    };
                }
                rows.add(row);
            }
        }
    }

    private void addCountryAndLanguage(TvEpisode episode, ArrayList<DetailRow> rows)
    {
        DetailRow row;

        // This header is always added, so the section appears even when neither country nor
        // language is set.
        row = new DetailRow(RowType.TITLE);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item) { return ""; }
            public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.country_and_language); }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);

        // country
        if (TextUtils.isEmpty(episode.selectedCountry))
        {
            // An empty selectedCountry gives a dash row with no flag. The choice between the two
            // row shapes is made once at build time, while the other shape looks up the country
            // again on each bind.
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource()
            {
                public String getTitle(Context context, MediaItem item) { return "-"; }
                public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.details_country); }
                public int getNumber(Context context, MediaItem item) { return 0; }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            rows.add(row);
        }
        else
        {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource()
            {
                // For KEY_VALUE rows getNumber carries a flag drawable id. Country.fromName runs
                // with the item's current selectedCountry every time the row is bound.
                public int getNumber(Context context, MediaItem item) { return MovieDatabase.Country.fromName(((TvEpisode) item).selectedCountry).flagResId; }
                public String getTitle(Context context, MediaItem item) { return context.getString(MovieDatabase.Country.fromName(((TvEpisode) item).selectedCountry).nameResId); }
                public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.details_country); }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            rows.add(row);
        }

        // language
        row = new DetailRow(RowType.KEY_VALUE);
        // The language row is always added. Only its title depends on the item's languageCode,
        // read at bind time.
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item)
            {
                TvEpisode episode = (TvEpisode) item;
                // An empty code falls back to the app's default language.
                return MovieDatabase.Language.getDisplayName(context, TextUtils.isEmpty(episode.languageCode) ? AppSettings.defaultLanguage : MovieDatabase.Language.fromCode(episode.languageCode));
            }
            public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.language); }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer>    getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);
    }

    private void addDescription(TvEpisode episode, ArrayList<DetailRow> rows)
    {
        // No description section at all when the text is empty.
        if (TextUtils.isEmpty(episode.ratingText))
            return;

        DetailRow row;

        row = new DetailRow(RowType.TITLE);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item) { return ""; }
            public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.details_description); }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);

        // The text lives in the subtitle of a TEXT row and is read from ratingText on each bind;
        // the title stays empty.
        row = new DetailRow(RowType.TEXT);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item) { return ""; }
            public String getSubtitle(Context context, MediaItem item) { return ((TvEpisode) item).ratingText; }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
        };
        row.clickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                DetailRow row = (DetailRow) v.getTag();
                // Each tap toggles the highlight on this row alone, then asks the listener to
                // redraw.
                row.highlighted = !row.highlighted;
                listener.onContentReady();
            }
        };
        rows.add(row);
    }

    private void addDetails(TvEpisode episode, ArrayList<DetailRow> rows)
    {
        DetailRow row;

        // The details header is added unconditionally, even if every optional row below is
        // skipped.
        row = new DetailRow(RowType.TITLE);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item) { return ""; }
            public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.details); }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);

        // The row is added only when the date is set and formats to a non-empty string; getTitle
        // repeats the check because it runs again on each bind.
        if (episode.firstAiredMillis != -1 && !TextUtils.isEmpty(AppUtils.formatDate(episode.firstAiredMillis)))
        {
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource()
            {
                public String     getTitle(Context context, MediaItem item)
                {
                    long firstAiredMillis = ((TvEpisode) item).firstAiredMillis;
                    if (firstAiredMillis != -1)
                    {
                        String date = AppUtils.formatDate(firstAiredMillis);
                        if (!TextUtils.isEmpty(date))
                            return date;
                    }

                    return "";
                }
                public String     getSubtitle(Context context, MediaItem item) { return context.getString(R.string.first_aired); }
                public int        getNumber(Context context, MediaItem item) { return 0; }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            rows.add(row);
        }

        // The first-aired-country row is always added and shows a dash when the country name is
        // empty.
        row = new DetailRow(RowType.KEY_VALUE);
        row.dataSource = new DetailRow.RowDataSource()
        {
            // An empty name gives flag id 0 and "-" as the title, so the country lookup is never
            // made with an empty string.
            public int      getNumber(Context context, MediaItem item) { String name = ((TvEpisode) item).firstAiredCountry; return TextUtils.isEmpty(name) ? 0 : MovieDatabase.Country.fromName(name).flagResId; }
            public String   getTitle(Context context, MediaItem item) { String name = ((TvEpisode) item).firstAiredCountry; return TextUtils.isEmpty(name) ? "-" : context.getString(MovieDatabase.Country.fromName(name).nameResId); }
            public String   getSubtitle(Context context, MediaItem item) { return context.getString(R.string.first_aired_country); }
            public ArrayList<Integer>    getNumbers(Context context, MediaItem item) { return null; }
        };
        rows.add(row);

        // The value of getPlot is used as the IMDb title id. The row shows only the drawable from
        // getNumber and a label, and a click asks onOpenUri to open the IMDb title page for that
        // id.
        if (!TextUtils.isEmpty(episode.getPlot()))
        {
            // Captured once when the row is built, so later changes to the item do not change the
            // link.
            final String imdbId = episode.getPlot();
            DetailRow personRow = new DetailRow(RowType.KEY_VALUE);
            personRow.dataSource = new DetailRow.RowDataSource()
            {
                public String getTitle(Context context, MediaItem item) { return ""; }
                public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.details_IMDB); }
                public int getNumber(Context context, MediaItem item) { return R.drawable.imdb; }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            personRow.clickListener = new View.OnClickListener()
            {
                public void onClick(View v)
                {
                    // A null listener at click time makes the tap do nothing instead of throwing.
                    if (listener != null)
                        listener.onOpenUri(Uri.parse("https://www.imdb.com/title/" + imdbId));
                }
            };
            rows.add(personRow);
        }

        // directors
        for (final SortOption person : episode.getDirectors())
        {
            // One row per director in list order. As with guest actors, each row is clickable only
            // when params.enabled is set, and a tap passes the director's label to
            // onPersonSelected.
            DetailRow personRow = new DetailRow(RowType.KEY_VALUE);
            personRow.dataSource = new DetailRow.RowDataSource()
            {
                public String getTitle(Context context, MediaItem item) { return person.getLabel(); }
                public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.details_director); }
                public int getNumber(Context context, MediaItem item) { return 0; }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            if (params.enabled)
            {
                personRow.clickListener = new View.OnClickListener()
                {
                    public void onClick(View v)
                    {
                        if (listener != null)
                            listener.onPersonSelected(person.getLabel());
                    }
                };
            }
            rows.add(personRow);
        }
    }

    /**
     * Adds the section only when the notes text yields a date that formats to a non-empty string.
     */
    private void addFirstAired(final TvEpisode episode, ArrayList<DetailRow> rows)
    {
        DetailRow row;
        long createdMillis;
        try
        {
            // The text is tried as a date first and then as a raw millisecond count; any parse
            // failure, including a null or non-numeric text, counts as no date.
            createdMillis = AppUtils.parseDateMillis(episode.countryFirstAired);
            // parseDateMillis signals no date with -1, which sends the text to the numeric
            // fallback; a text such as 86400000 that gives -1 there is read as that many
            // milliseconds.
            if (createdMillis == -1)
                createdMillis = Long.parseLong(episode.countryFirstAired);
        }
        catch (Exception ignore)
        {
            // Any exception from either parse, including NumberFormatException from
            // Long.parseLong, ends in -1, and the section is then skipped.
            createdMillis = -1;
        }

        // The check passes only for a set date that also formats to a non-empty string, and then
        // the header and the date row are always added as a pair.
        if (createdMillis != -1 && !TextUtils.isEmpty(AppUtils.formatDate(createdMillis)))
        {
            row = new DetailRow(RowType.TITLE);
            row.dataSource = new DetailRow.RowDataSource()
            {
                public String getTitle(Context context, MediaItem item) { return ""; }
                public String getSubtitle(Context context, MediaItem item)
                {
                    // The title carries the country name taken from the selectedCountry field.
                    MovieDatabase.Country country = MovieDatabase.Country.fromName(((TvEpisode) item).selectedCountry);
                    // The header reads the details string followed by the country name in
                    // parentheses, for example Details (Denmark) when the country resolves to that
                    // name.
                    return context.getString(R.string.details) + " (" + context.getString(country.nameResId) + ")";
                }
                public int getNumber(Context context, MediaItem item) { return 0; }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            rows.add(row);
            row = new DetailRow(RowType.KEY_VALUE);
            row.dataSource = new DetailRow.RowDataSource()
            {
                public String getTitle(Context context, MediaItem item)
                {
                    TvEpisode episode = (TvEpisode) item;
                    long createdMillis;
                    try
                    {
                        // The same parsing is repeated on each bind so the shown date follows the
                        // item's current notes text.
                        createdMillis = AppUtils.parseDateMillis(episode.countryFirstAired);
                        if (createdMillis == -1)
                            createdMillis = Long.parseLong(episode.countryFirstAired);
                    }
                    catch (Exception ignore)
                    {
                        createdMillis = -1;
                    }

                    // Unlike the build-time check, a failed parse at bind time leaves an empty
                    // title but keeps the row in the list.
                    if (createdMillis != -1)
                    {
                        String date = AppUtils.formatDate(createdMillis);
                        if (!TextUtils.isEmpty(date))
                            return date;
                    }

                    return "";
                }
                public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.first_aired); }
                public int getNumber(Context context, MediaItem item) { return 0; }
                public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
            };
            rows.add(row);
        }
    }

    private void addReportButton(final TvEpisode episode, ArrayList<DetailRow> rows)
    {
        DetailRow row;

        // A BUTTON row with its label in the subtitle. The click sends the episode captured when
        // the rows were built, not the item passed at bind time, to onItemChanged.
        row = new DetailRow(RowType.BUTTON);
        row.dataSource = new DetailRow.RowDataSource()
        {
            public String getTitle(Context context, MediaItem item) { return ""; }
            public String getSubtitle(Context context, MediaItem item) { return context.getString(R.string.report_incorrect_data); }
            public int getNumber(Context context, MediaItem item) { return 0; }
            public ArrayList<Integer> getNumbers(Context context, MediaItem item) { return null; }
        };
        row.clickListener = new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The listener is called without a null check, unlike the person rows.
                listener.onItemChanged(episode);
            }
        };
        // As the last row added, the button always ends the list that createRows returns.
        rows.add(row);
    }
}
