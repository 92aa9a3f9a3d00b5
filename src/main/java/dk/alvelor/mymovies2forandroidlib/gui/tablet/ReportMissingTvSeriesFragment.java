/*
 * Reuses the missing-movie form, validation and submission unchanged, and overrides only the
 * command sent, the title and the screen type; the drawer item stays the collection item inherited
 * from the parent.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymoviesforandroidfree.R;

/**
 * Reports a TV series that the online catalogue lacks and that the user could not find on IMDb;
 * the same form as for a movie, sent with the TV series report command.
 */
public class ReportMissingTvSeriesFragment extends ReportMissingMovieFragment
{
    @Override
    protected ResponseParser.Command getReportCommand()
    {
        // Read by the parent's submitReport on its worker thread.
        return ResponseParser.Command.CommandReportMissingTVSeries;
    }

    @Override
    public int getTitleResId()
    {
        return R.string.missing_tv_series;
    }

    @Override
    public Screens.ScreenType getSettingType()
    {
        return Screens.ScreenType.REPORT_MISSING_TV_SERIES;
    }
}
