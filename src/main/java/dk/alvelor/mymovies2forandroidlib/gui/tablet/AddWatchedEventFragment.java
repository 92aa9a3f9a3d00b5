/*
 * Provides a form for recording a watched event: a name, how it was watched, notes and a date. The
 * name starts as the "watched by me" text and can be replaced by a contact's display name. The
 * date starts as today and can be changed with a picker that stops at the current moment. The
 * contact pick runs in steps: pickContact checks READ_CONTACTS and either asks for it under
 * request code 1 or starts ACTION_PICK under request code 0. onRequestPermissionsResult starts the
 * same pick once the permission is granted, and onActivityResult copies the chosen contact's name
 * into the field. OK stores the values in extras and closes the screen, and createArguments hands
 * that Bundle back, or null if the screen was cancelled.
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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import dk.alvelor.mymovies2forandroidlib.general.ErrorDialog;
import dk.alvelor.mymovies2forandroidlib.gui.base.MainBaseActivity;
import dk.alvelor.mymovies2forandroidlib.gui.tablet.Screens.ScreenType;
import dk.alvelor.mymovies2forandroidlib.gui.widgets.Drawer.DrawerItem;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class AddWatchedEventFragment extends BaseFragment {
  /**
   * Month-name string resources indexed by Calendar.MONTH, which is 0-based: index 0 is January
   * and index 11 is December. formatDate reads from this array.
   */
  private final int monthNames[] = new int[] {
      R.string.January,
      R.string.February,
      R.string.March,
      R.string.April,
      R.string.May,
      R.string.June,
      R.string.July,
      R.string.August,
      R.string.September,
      R.string.October,
      R.string.November,
      R.string.December,
  };

  private EditText nameInput = null;
  private EditText notesInput = null;
  private TextView watchedHowView = null;
  private TextView dateView = null;
  /**
   * Stays null until submit runs with a non-empty name, so a cancelled screen returns null from
   * createArguments.
   */
  private Bundle extras = null;
  
  @Override
  public ScreenType getSettingType() {
    return ScreenType.ADD_WATCHED_EVENT;
  }
  
  @Override
  public DrawerItem getDrawerItemType() {
    return DrawerItem.COLLECTION_ITEM;
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 0 is the contact pick. Only a RESULT_OK reply carries a contact URI in its
    // data.
    if(requestCode == 0) {
      if(resultCode == Activity.RESULT_OK) {
        Uri contactData = data.getData();
        CursorLoader cl = new CursorLoader(getActivity(), contactData, null, null, null, null);
        // loadInBackground runs the query on the calling thread here. Only the first row's
        // DISPLAY_NAME is used, and it replaces whatever name was typed.
        Cursor c = cl.loadInBackground();
        if (c.moveToFirst()) {
              String name = c.getString(c.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
              nameInput.setText(name);
        }
      }
    }
  }
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setHasOptionsMenu(true);

    // ADJUST_PAN moves the window so the focused field stays visible when the soft keyboard opens,
    // instead of resizing the layout.
    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.add_watched_event, container, false);
    
    dateView = (TextView)view.findViewById(R.id.date_value);
    LinearLayout dateLayout = (LinearLayout)view.findViewById(R.id.date);
    dateLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Holds the current moment, which is both the picker's starting date and its latest
        // selectable date.
        GregorianCalendar calendar = (GregorianCalendar)GregorianCalendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
          @Override
          public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            // java.util.Date counts years from 1900 and months from 0, so a pick of 2024, month 2,
            // day 5 becomes new Date(124, 2, 5), which is local midnight on March 5. submit later
            // reads this Date back from the tag.
            Date date = new Date(view.getYear() - 1900, view.getMonth(), view.getDayOfMonth());
            dateView.setTag(date);
            dateView.setText(formatDate(date.getTime()));
          }
        }, calendar.get(GregorianCalendar.YEAR), calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
        // Capping the picker at now keeps a future date from being chosen.
        dialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
        dialog.show();
      }
    });
    // The date defaults to local midnight today, so submit finds a Date in the tag even if the
    // picker is never opened.
    GregorianCalendar calendar = (GregorianCalendar)GregorianCalendar.getInstance();
    Date date = new Date(calendar.get(GregorianCalendar.YEAR) - 1900, calendar.get(GregorianCalendar.MONTH), calendar.get(GregorianCalendar.DAY_OF_MONTH));
    dateView.setTag(date);
    dateView.setText(formatDate(date.getTime()));
    
    ImageView contactsView = (ImageView)view.findViewById(R.id.contacts);
    Intent contactIntent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
    // The contacts icon gets a listener only when some app can handle ACTION_PICK on contacts.
    // Otherwise tapping it does nothing.
    if(contactIntent.resolveActivity(getActivity().getPackageManager()) != null) {
      contactsView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          pickContact();
        }
      });
    }
    nameInput = (EditText)view.findViewById(R.id.name);
    // The name is prefilled, so OK is ignored only if the user clears the field.
    nameInput.setText(getString(R.string.watched_by_me));
    notesInput = (EditText)view.findViewById(R.id.notes);
    watchedHowView = (TextView)view.findViewById(R.id.watched_how);
    watchedHowView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        showWatchedHowDialog();
      }
    });
    
    Button okButton = (Button)view.findViewById(R.id.list_view_layout_ok_button);
    Button cancelButton = (Button)view.findViewById(R.id.list_view_layout_cancel_button);
    
    okButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        submit();
      }
    });
    
    cancelButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((MainBaseActivity)getActivity()).handleFragmentBack(AddWatchedEventFragment.this);
      }
    });
    
    return view;
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    // Empties the options menu so no actions show on this screen.
    menu.clear();
  }

  @Override
  public int getTitleResId() {
    return R.string.watched_by;
  }

  @Override
  public Bundle createArguments() {
    return extras;
  }
  
  /**
   * Builds "Month D, YYYY" from the localized month resource, in the default time zone. For
   * example, millis for 5 March 2024 give the March string followed by " 5, 2024".
   */
  private String formatDate(long dateMillis) {
    Date date = new Date(dateMillis);
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);

    StringBuffer sb = new StringBuffer();
    sb.append(getString(monthNames[calendar.get(Calendar.MONTH)])).append(" ");
    sb.append(calendar.get(Calendar.DATE)).append(", ");
    sb.append(calendar.get(Calendar.YEAR));
    return sb.toString();
  }
  
  private void submit() {
    String name = nameInput.getText().toString();
    // An empty name leaves extras unchanged and keeps the screen open.
    if(TextUtils.isEmpty(name)) return;
    Date date = (Date)dateView.getTag();
    extras = new Bundle();
    extras.putString("name", name);
    extras.putString("watched_how", watchedHowView.getText().toString());
    extras.putString("notes", notesInput.getText().toString());
    // The date goes out as epoch millis of the chosen day's local midnight.
    extras.putLong("date", date.getTime());
    ((MainBaseActivity)getActivity()).handleFragmentBack(this);
  }
  
  private void pickContact() {
    // On API 23 and later a missing permission triggers a request, and the pick resumes in
    // onRequestPermissionsResult. Below API 23 a missing permission leads to nothing at all.
    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 1);
      }
    } else {
      Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
      startActivityForResult(intent, 0);
    }
  }

  private void showWatchedHowDialog() {
    // Offers the preset list from R.array.watched_how plus a free-text field prefilled with the
    // current value.
    View view = View.inflate(getActivity(), R.layout.condition, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    final String[] watchedHow = getActivity().getResources().getStringArray(R.array.watched_how);
    final EditText editText = (EditText)view.findViewById(R.id.custom_condition);
    editText.setHint(getString(R.string.custom_value));
    editText.setText(watchedHowView.getText());
    ListView listView = (ListView)view.findViewById(R.id.condition_list);
    listView.setAdapter(new ArrayAdapter<CharSequence>(getActivity(), android.R.layout.simple_list_item_1, watchedHow));
    listView.setItemsCanFocus(false);
    listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    builder.setInverseBackgroundForced(true);
    builder.setView(view);
    builder.setTitle(R.string.watched_how);
    // Done copies the text field, so typed custom text wins over earlier list taps.
    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        watchedHowView.setText(editText.getText().toString());
        dialog.dismiss();
      }
    });
    
    // The dialog is created before the list listener is set because that listener must dismiss it.
    final AlertDialog dialog = builder.create();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parentView, View clickedView, int position, long id) {
        // Tapping a preset fills the field, applies it and closes the dialog at once, without
        // needing Done.
        editText.setText(watchedHow[position]);
        watchedHowView.setText(editText.getText().toString());
        dialog.dismiss();
      }
    });
    dialog.show();
  }
  
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Code 1 matches the request made in pickContact. Any other code goes to the superclass.
    switch(requestCode) {
      case 1:
        // An empty grantResults array, which comes from an interrupted request, is treated as a
        // denial and shows the error dialog.
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
          startActivityForResult(intent, 0);
        }
        else {
          new ErrorDialog(getActivity(), getString(R.string.dialog_contacts_permission_denied));
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }
}
