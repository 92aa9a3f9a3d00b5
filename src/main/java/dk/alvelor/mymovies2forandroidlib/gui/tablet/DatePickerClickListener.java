/*
 * Opens a date picker on the fragment's activity, starting on the current day, and hands the
 * chosen date to DateSetCallback.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * <p>Listener for the date button. Opens a date picker that starts at today
 * and allows no later date.</p> 
 */
class DatePickerClickListener implements View.OnClickListener {
    final ContributeFragment fragment;
    final TextView dateView;
    
    DatePickerClickListener(ContributeFragment parent, TextView view) {
        fragment = parent;
        dateView = view;
    }

    @Override
    public void onClick(View v) {
        GregorianCalendar cal = (GregorianCalendar) GregorianCalendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(fragment.getActivity(), new DateSetCallback(this), 
                                        cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        // The calendar holds the current moment, so using it as the maximum blocks any later day
        // and keeps the start day selectable.
        datePicker.getDatePicker().setMaxDate(cal.getTimeInMillis());
        datePicker.show();        
    }
}
