/*
 * Lets the user pick a date for a label: a click opens a DatePickerDialog on the held calendar. A
 * picked date is shown in the locale's long format, and a fixed US-pattern string of the same
 * moment goes into the label's tag. setDate seeds the calendar and the tag from epoch milliseconds
 * without touching the label's text.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class DatePickerListener implements View.OnClickListener {
	private GregorianCalendar calendar; 
	private TextView dateView;
	private DateFormat displayFormat = DateFormat.getDateInstance(DateFormat.LONG);
	private SimpleDateFormat tagFormat;
	private Context context;
	
	public DatePickerListener(Context context, TextView dateLabel) {
		super();
		this.context = context;
		dateView = dateLabel;
		calendar = new GregorianCalendar();
		// Locale.US keeps the tag's digits and AM/PM markers the same on every device.
		tagFormat = new SimpleDateFormat("M/d/yyyy h:m:ss a", Locale.US);
	}
	
	@Override
	public void onClick(View v) {		
		DatePickerDialog dialog = new DatePickerDialog(context, dateSetListener,
				calendar.get(Calendar.YEAR), 
				calendar.get(Calendar.MONTH), 
				calendar.get(Calendar.DAY_OF_MONTH));
		dialog.show();
	}
	
	public void setDate(long date) {
		if (date != 0) {
			calendar.setTime(new Date(date));
			dateView.setTag(tagFormat.format(Long.valueOf(date)));
		} else {
			dateView.setTag("1/1/1753 12:00:00 AM");
		}
	}
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) 
		{
			// Only the year, the month (zero-based, as the dialog delivers it) and the day change;
			// the time of day written to the tag comes from the calendar's earlier value.
			calendar.set(year, monthOfYear, dayOfMonth);
			Date date = calendar.getTime();
			dateView.setText(displayFormat.format(date));
			dateView.setTag(tagFormat.format(date));
		}
	};
}
