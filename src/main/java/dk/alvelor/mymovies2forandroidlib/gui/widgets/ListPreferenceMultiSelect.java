/*
 * Stores several choices from one list in a single string preference by joining the chosen entry
 * values with VALUE_DELIM. When the dialog is built, onPrepareDialogBuilder checks that entries
 * and entryValues match in length, rebuilds checkedItems from the stored string through
 * splitValues, and lets each dialog tick write into checkedItems. When the dialog closes with a
 * positive result, onDialogClosed joins the checked values and saves them with setValue.
 * splitValues is also public and static, so other code can read the stored string back into its
 * parts.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;

public class ListPreferenceMultiSelect extends MyMoviesListPreference {
	//Set to a non-value that will normally not be entered.
    private static final String VALUE_DELIM = "OV=I=XseparatorX=I=VO";
    
    /**
     * One flag per entry, indexed like getEntries and getEntryValues; the constructor and
     * setEntries size it, and restoreCheckedItems reallocates it at the same length.
     */
    private boolean[] checkedItems;

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs) {
        super(context, attrs);
        // When no entries are known yet, the array stays null until setEntries sizes it.
        if ( getEntries() != null ) {
            checkedItems = new boolean[getEntries().length]; 
        }
    }

    public ListPreferenceMultiSelect(Context context) {
        this(context, null);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if ( positiveResult ) {
            // Go iterate through our items...
	        CharSequence[] entryValues = getEntryValues();
	
	        if ( positiveResult && entryValues != null ) {
            	StringBuffer value = new StringBuffer();
	            // Each checked value gets the delimiter after it, so with values a, b, c and only
	            // b and c ticked the buffer becomes b, delimiter, c, delimiter.
	            for ( int i=0; i<entryValues.length; i++ ) {
	                if ( checkedItems[i] ) {
	                    value.append( entryValues[i] ).append(VALUE_DELIM);
	                }
	            }
	            // The change listener receives the buffer itself, still ending with the delimiter;
	            // only the string handed to setValue is trimmed.
	            if (callChangeListener(value)) {
	            	String val = value.toString();
	            	// With nothing checked the string is empty and is stored as is; the check
	            	// keeps substring from getting a negative end index.
	            	if ( val.length() > 0 ) {
	            		val = val.substring(0, val.length() - VALUE_DELIM.length() );
	            	}
	                setValue(val);
	            }
	
	        }        	
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        if (entries == null || entryValues == null
                || entries.length != entryValues.length ) {
            throw new IllegalStateException(
                    "ListPreference requires an entries array and an entryValues "
                        + "array which are both the same length" );
        }

        // restore the checked state from the stored value
        restoreCheckedItems();
        // The dialog shows checkedItems as its initial ticks, and each tap writes straight back
        // into the same array, which onDialogClosed reads.
        builder.setMultiChoiceItems(entries, checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick( DialogInterface dialog, int which, boolean val ) {
                        checkedItems[which] = val;
                    }
                }
        );
    }

    public void setEntries(CharSequence[] entries) {
        super.setEntries(entries);
        checkedItems = new boolean[entries.length];
    }
    
    public static String[] splitValues(CharSequence s) {
    	// Returns null for a null or empty value, so restoreCheckedItems then leaves every entry
    	// unchecked.
    	if ( s == null || "".equals(s) ) return null;
        return ((String)s).split(VALUE_DELIM);
    }

    private void restoreCheckedItems() {
        CharSequence[] entryValues = getEntryValues();
        // A fresh array of the same length clears ticks left from an earlier, cancelled dialog.
        checkedItems = new boolean[checkedItems.length];
        String[] values = splitValues( getValue() );
        if ( values != null ) {
            for (int j = 0; j < values.length; j++) {
                // Each stored part is trimmed and marks only the first entry value equal to it;
                // parts matching no entry are skipped.
                String cookie = values[j].trim();
                for (int i = 0; i < entryValues.length; i++) {
                    if ( entryValues[i].equals(cookie) ) {
                        checkedItems[i] = true;
                        break;
                    }
                }
            }        	
        }

    }

}
