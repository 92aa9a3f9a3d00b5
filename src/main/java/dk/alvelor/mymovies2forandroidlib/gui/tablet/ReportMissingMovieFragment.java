/*
 * Collects a title report and sends it from an action bar item. onPrepareOptionsMenu adds a done
 * item whose listener runs validateAndSubmit, which requires a title before it starts
 * submitReport. submitReport puts the trimmed fields and the client identification into a map for
 * ResponseParser.requestMap on a worker thread, and reduces the outcome to a string: empty means
 * success, anything else is the message to show. onPostExecute shows a success dialog that leaves
 * the screen, or an error dialog that keeps the form for another try. Subclasses change the
 * command, title and screen type through the overridable getters.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import dk.alvelor.mymovies2forandroidlib.clientserver.ResponseParser;
import dk.alvelor.mymovies2forandroidlib.general.MyMoviesApp;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.HashMap;

/**
 * Reports a movie that the online catalogue lacks and that the user could not find on IMDb: its
 * title, original title, production year and notes. The title is required.
 */
public class ReportMissingMovieFragment extends BaseFragment
{
    private EditText titleInput = null;
    private EditText originalTitleInput = null;
    private EditText productionYearInput = null;
    private EditText notesInput = null;

    /** The command the report is sent with. */
    protected ResponseParser.Command getReportCommand()
    {
        return ResponseParser.Command.CommandReportMissingMovie;
    }

    /**
     * Not static, so it can call validateAndSubmit on this fragment.
     */
    private class MenuItemClickListener implements MenuItem.OnMenuItemClickListener
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            validateAndSubmit();
            return true;
        }
    }

    private void validateAndSubmit()
    {
        // Trimming means a title of only spaces counts as empty. The other three fields may be
        // left blank.
        if (titleInput.getText().toString().trim().length() == 0)
        {
            new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.fill_all_fields)
                    .setPositiveButton(R.string.ok, null)
                    .create().show();
            return;
        }
        ((MainBaseActivity)getActivity()).hideKeyboardForced();
        // Every field is trimmed before sending. The production year is sent as typed, with no
        // number check.
        submitReport(titleInput.getText().toString().trim(), originalTitleInput.getText().toString().trim(),
                productionYearInput.getText().toString().trim(), notesInput.getText().toString().trim());
    }

    private void submitReport(final String title, final String originalTitle, final String productionYear, final String notes)
    {
        // The String result is empty on success and holds the error message otherwise.
        new AsyncTask<Void, Void, String>()
        {
            @Override
            protected void onPreExecute()
            {
                super.onPreExecute();
                ((MainBaseActivity) getActivity()).showWaitDialog();
            }

            @Override
            protected String doInBackground(Void... params)
            {
                ResponseParser parser = new ResponseParser();
                HashMap<String, String> args = new HashMap<String, String>();
                args.put("title", title);
                args.put("originaltitle", originalTitle);
                args.put("productionyear", productionYear);
                args.put("notes", notes);
                args.put("client", MyMoviesApp.productVersion);
                args.put("client_version", MyMoviesApp.versionName);
                // requestMap reports failures through this buffer as well as through its return
                // value.
                StringBuffer errorMessage = new StringBuffer();
                HashMap<String, String> resp = parser.requestMap(getReportCommand(), args, errorMessage);
                // Three failure cases: error text was set, no map came back, or the status is not
                // "ok". For example, status "error" with an empty buffer gives the generic
                // not-submitted text.
                if (errorMessage.length() != 0 || resp == null || !"ok".equals(resp.get("status")))
                {
                    return TextUtils.isEmpty(errorMessage.toString()) ? getString(R.string.report_not_submitted_prompt2) : errorMessage.toString();
                }
                return "";
            }

            @Override
            protected void onPostExecute(String result)
            {
                super.onPostExecute(result);
                // If the fragment was detached during the request, no dialog is shown.
                if (getActivity() == null)
                {
                    return;
                }
                ((MainBaseActivity) getActivity()).hideProgressDialog();
                if (TextUtils.isEmpty(result))
                {
                    // Not cancelable, so the screen is left only through the OK button.
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.report_submitted_title)
                            .setMessage(getString(R.string.report_submitted_prompt))
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // Going back happens only after the user confirms the success
                                    // message.
                                    dialog.dismiss();
                                    ((MainBaseActivity) getActivity()).handleFragmentBack(ReportMissingMovieFragment.this);
                                }
                            }).create().show();
                }
                else
                {
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.report_not_submitted_title)
                            .setMessage(result)
                            .setCancelable(false)
                            .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The form stays filled, so the user can correct it and send
                                    // again.
                                    dialog.dismiss();
                                }
                            }).create().show();
                }
            }
        }.execute();
    }

    @Override
    public int getTitleResId()
    {
        return R.string.missing_movie;
    }

    @Override
    public Screens.ScreenType getSettingType()
    {
        return Screens.ScreenType.REPORT_MISSING_MOVIE;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType()
    {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.missing_movie, container, false);
        titleInput = (EditText) view.findViewById(R.id.title);
        originalTitleInput = (EditText) view.findViewById(R.id.original_title);
        productionYearInput = (EditText) view.findViewById(R.id.production_year);
        notesInput = (EditText) view.findViewById(R.id.notes);
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        // Before the fragment is attached there is no activity to read strings or theme drawables
        // from.
        if (getActivity() == null)
            return;

        // Clears the inherited items, so the done action is the only one.
        menu.clear();

        MenuItem item = menu.add(0, R.id.action_bar_btn_done, 0, getActivity().getString(R.string.report_missing_title));
        item.setIcon(ThemeAttributes.getThemeDrawable(getActivity(), R.attr.ic_done_drawable));
        item.setOnMenuItemClickListener(new MenuItemClickListener());
        // Always in the action bar, never in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }
}
