/*
 * Takes the date chosen in the picker that DatePickerClickListener opens, stores it as a Date in
 * the date view's tag, shows it through the fragment's formatDate and enables the confirm control.
 */
package dk.alvelor.mymovies2forandroidlib.gui.tablet;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

import java.util.Date;

/**
 * <p>Stores the picked date on the date view, shows it formatted and enables the confirm button.</p>
 */
class DateSetCallback implements DatePickerDialog.OnDateSetListener {
    final DatePickerClickListener clickListener;
    
    DateSetCallback(DatePickerClickListener parent) {
        clickListener = parent;
    }

    @Override
    public void onDateSet(DatePicker datePicker, int year, int monthOfYear, int dayOfMonth) {
        // The values are read back from the picker rather than from the arguments. Date counts
        // years from 1900, hence the subtraction, and it takes the zero-based month that the
        // picker reports.
        Date selectedDate = new Date(datePicker.getYear() - 1900, datePicker.getMonth(), datePicker.getDayOfMonth());
        clickListener.dateView.setTag(selectedDate);
        clickListener.dateView.setText(clickListener.fragment.formatDate(selectedDate.getTime()));
        clickListener.fragment.confirmLayout.setEnabled(true);
        clickListener.fragment.confirmLabel.setTextColor(ThemeAttributes.getThemeColor(clickListener.fragment.getActivity(), R.attr.text_1Color));
    }
}
