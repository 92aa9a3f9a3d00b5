/*
 * A checkbox preference that can only be turned on by tapping its row. A tap stores true under the
 * preference key in its shared preferences, ticks the bound checkbox and tells the selection
 * listener, while a tap when the stored value is already true does nothing. onBindView colours the
 * title from theme attributes by enabled state, keeps the checkbox reference for later and shows
 * the stored value. persistChecked writes either value from code.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

public class MyMoviesSelectablePreference extends CheckBoxPreference {

    public static interface SelectionListener {
        public void onSelectionChanged(boolean selected);
    }

    private SelectionListener selectionListener = null;

    public MyMoviesSelectablePreference(final Context context) {
        super(context);
    }

    /**
     * Held from the last onBindView and null before the first bind, so both writers check it
     * before updating the visible box.
     */
    private CheckBox checkBox = null;

    @Override
    protected void onBindView(final View view) {
        super.onBindView(view);

        // Title colour depends on the enabled state
        final TextView titleText = (TextView)view.findViewById(android.R.id.title);
        if (isEnabled()) {
            titleText.setTextColor(ThemeAttributes.getThemeColor(getContext(), R.attr.text_1Color));
            setSelectable(true);
        } else {
            titleText.setTextColor(ThemeAttributes.getThemeColor(getContext(), R.attr.text_7Color));
            setSelectable(false);
        }

        // Handle clicks on the whole row ourselves
        ((LinearLayout)view).setOnClickListener(clickListener);

        // Find checkbox value
        checkBox = (CheckBox)view.findViewById(com.facebook.R.id.checkbox);
        // The stored value, not the preference's own checked state, drives the box; an unwritten
        // key shows as unchecked.
        final boolean checkedValue = getSharedPreferences().getBoolean(getKey(), false);
        checkBox.setChecked(checkedValue);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            // Only select; an already selected preference stays selected
            final boolean currentValue = getSharedPreferences().getBoolean(getKey(), false);
            if (currentValue) {
                return;
            }
            // currentValue is false here, so newValue is always true.
            final boolean newValue = !currentValue;
            getSharedPreferences().edit().putBoolean(getKey(), newValue).commit();
            if (checkBox != null) {
                checkBox.setChecked(newValue);
            }

            if (selectionListener != null) {
                selectionListener.onSelectionChanged(newValue);
            }
        }
    };

    /**
     * Sets either value without the click path's early return and without calling the selection
     * listener.
     */
    public void persistChecked(final boolean checked) {
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
        getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
    }

    public MyMoviesSelectablePreference(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MyMoviesSelectablePreference(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }
}
