/*
 * Preference whose bound row shows its summary view forced visible and centered horizontally,
 * applied after the base class binds it, whenever the layout has one.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class TextPreference extends Preference
{

	public TextPreference(Context context)
	{
		super(context);
	}
	
	public TextPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
    protected void onBindView(View view)
    {
        super.onBindView(view)  ;
        // findViewById returns null when the row layout has no standard summary view.
        TextView textView = (TextView)view.findViewById(android.R.id.summary);
        if (textView!=null) {
            textView.setVisibility(View.VISIBLE);
            textView.setGravity(Gravity.CENTER_HORIZONTAL);
        }
    }

}
