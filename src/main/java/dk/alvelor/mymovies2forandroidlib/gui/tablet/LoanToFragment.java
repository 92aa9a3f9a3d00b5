/*
 * Collects a borrower's name and a due date, and hands them back to the previous screen in a
 * Bundle. onCreateView reads the caller's tag, binds the views and sets the default due date. The
 * date row opens a picker whose listener writes into dueDate and refreshes the label. The contacts
 * button first checks the READ_CONTACTS permission (request code 1) and then starts a contact pick
 * (request code 0), whose result fills the name field. OK fills resultArgs, which createArguments
 * returns; Cancel empties it; both then navigate back.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.CursorLoader;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer;
import dk.alvelor.mymoviesforandroidfree.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class LoanToFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Read from the arguments under "MyMoviesFragmentHelper_tag" and copied unchanged into the
     * saved result.
     */
    private String loanTag = "";
    private TextView dueDateText = null;
    /**
     * Created in onCreateView; the date row click and the picker listener dereference it, and both
     * are only reachable once the view exists.
     */
    private GregorianCalendar dueDate = null;
    private EditText personEditText;
    /**
     * Replaced with a fresh Bundle on both save and cancel, so keys from an earlier save never
     * survive into a later result.
     */
    private Bundle resultArgs = new Bundle();
    /**
     * LONG style in the default locale, used only for the on-screen label.
     */
    private DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);

    private DatePickerDialog.OnDateSetListener dateSetListener =
            new DatePickerDialog.OnDateSetListener() {
                public void onDateSet(DatePicker view, int year,
                                      int monthOfYear, int dayOfMonth) {
                    // monthOfYear is zero-based like Calendar.MONTH, so it is passed through
                    // unchanged; the time of day set at creation is kept.
                    dueDate.set(year, monthOfYear,dayOfMonth);
                    updateDueDateText();
                }
            };

    @Override
    public Bundle createArguments() {
        return resultArgs;
    }

    @Override
    public Screens.ScreenType getSettingType() {
        return Screens.ScreenType.MOVIE_DETAILS_LOAN_TO;
    }

    @Override
    public Drawer.DrawerItem getDrawerItemType() {
        return Drawer.DrawerItem.COLLECTION_ITEM;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // check that it is the contact picker with an OK result
        if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Uri uri = data.getData();
                // loadInBackground is called directly, so the query runs on the calling thread
                // rather than through a LoaderManager.
                CursorLoader loader = new CursorLoader(getActivity(), uri, null, null, null, null);
                Cursor cursor = loader.loadInBackground();
                if (cursor.moveToFirst()) {
                    // Only the first row is read; getColumnIndexOrThrow throws if the returned
                    // rows lack a display name column.
                    String name = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                    personEditText.setText(name);
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if(view.getId() == R.id.lent_due)
        {
            // The picker opens on the current due date, so reopening it shows the last choice.
            new DatePickerDialog(getActivity(), dateSetListener, dueDate.get(Calendar.YEAR), dueDate.get(Calendar.MONTH),
                    dueDate.get(Calendar.DAY_OF_MONTH)).show();
        }
        else if(view.getId() == R.id.loan_to_contacts_button)
        {
            pickContact();
        }
        else if(view.getId() == R.id.loan_to_ok_button)
        {
            // Only the name is validated, because dueDate always holds a value from onCreateView
            // onward.
            if (TextUtils.isEmpty(personEditText.getText().toString()))
            {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage(getString(R.string.fill_all_fields))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                final AlertDialog alert = builder.create();
                alert.show();
            }
            else
            {
                saveLoan();
            }
        }
        else if(view.getId() == R.id.loan_to_cancel_button)
        {
            // An empty Bundle is what createArguments returns after a cancel, instead of any
            // earlier saved loan.
            resultArgs = new Bundle();
            ((MainBaseActivity) getActivity()).handleFragmentBack(this);
            ((MainBaseActivity)getActivity()).hideKeyboardForced();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Needed for onPrepareOptionsMenu to be called, and that clears every menu item while this
        // screen is shown.
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.loan_to, container, false);
        // getArguments must be non-null here; a missing tag becomes the empty string.
        loanTag = getArguments().getString("MyMoviesFragmentHelper_tag", "");
        bindViews(view);
        dueDate = new GregorianCalendar();
        // Default loan length is two weeks; add rolls across month ends, e.g. the 25th of a 31-day
        // month becomes the 8th of the next month.
        dueDate.add(GregorianCalendar.DAY_OF_MONTH, 14);
        updateDueDateText();
        return view;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        menu.clear();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {

        switch (requestCode) {
            case 1:
                // Code 1 is the one pickContact sends; an empty grantResults, as for a cancelled
                // request, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                    startActivityForResult(intent, 0);
                } else {
                    new ErrorDialog(getActivity(), getString(R.string.dialog_contacts_permission_denied));
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void bindViews(View view)
    {
        TableRow dueDatetr = (TableRow)view.findViewById( R.id.lent_due);
        dueDatetr.setOnClickListener(this);

        ImageButton contacts = (ImageButton)view.findViewById(R.id.loan_to_contacts_button);

        PackageManager packageManager = getActivity().getPackageManager();
        Intent contactsIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        // The contacts button is only made visible and wired when some app can handle the pick
        // intent; otherwise it keeps its layout visibility and has no listener.
        if (contactsIntent.resolveActivity(packageManager) != null) {
            contacts.setVisibility(View.VISIBLE);
            contacts.setOnClickListener(this);
        }

        Button no = (Button)view.findViewById( R.id.loan_to_ok_button);
        no.setOnClickListener(this);

        Button no2 = (Button)view.findViewById( R.id.loan_to_cancel_button);
        no2.setOnClickListener(this);

        dueDateText = (TextView)view.findViewById( R.id.tv_lent_due);
        personEditText = (EditText)view.findViewById( R.id.person);
    }

    private void saveLoan() {
        resultArgs = new Bundle();
        resultArgs.putString("lent_to", personEditText.getText().toString());
        // Stored as epoch milliseconds, including the time of day taken when the fragment was
        // created.
        resultArgs.putLong("lent_due",dueDate.getTime().getTime());
        resultArgs.putString("MyMoviesFragmentHelper_tag", loanTag);
        ((MainBaseActivity)getActivity()).handleFragmentBack(this);
        ((MainBaseActivity)getActivity()).hideKeyboardForced();
    }

    private void pickContact() {
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            // Below API 23 there is no runtime request, so a missing permission makes the click do
            // nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
            }
        }
        else
        {
            Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
            startActivityForResult(intent, 0);
        }
    }

    private void updateDueDateText()
    {
        // Called at creation and after each picker change, so the label always matches dueDate.
        dueDateText.setText(dateFormat.format(dueDate.getTime()));
    }

    @Override
    public int getTitleResId() {
        return R.string.loan_to;
    }
}
