/*
 * Binds only the CheckedTextView with id R.id.value in SimpleAdapter rows: it sets the text,
 * applies the optional color string and checks the view when its text equals the selected value.
 * Any other view returns false and is left to SimpleAdapter's default binding.
 */
package dk.alvelor.mymovies2forandroidlib.gui.lists;

import android.graphics.Color;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.SimpleAdapter;

import dk.alvelor.mymoviesforandroidfree.R;

public class CheckedItemBinder implements SimpleAdapter.ViewBinder {
	private String selectedValue;
	private String textColor;
	
	public CheckedItemBinder(String selectedValue)
	{
		this.selectedValue = selectedValue;
	}
	
	public void setSelectedValue(String value)
	{
		selectedValue = value;
	}
	
	public void setTextColor(String color)
	{
		textColor = color;
	}
	
	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		int id = view.getId();
		if (id == R.id.value) {
			CheckedTextView textView = (CheckedTextView)view;
			textView.setText(textRepresentation);
			if (textColor != null) {
				// Parsed on every bind; an unparseable string makes Color.parseColor throw.
				textView.setTextColor(Color.parseColor(textColor));
			}
			if (textRepresentation.equals(selectedValue))
			{
				textView.setChecked(true);
			} else 
			{
				textView.setChecked(false);
			}
			return true;
		}
		return false;
	}
}
