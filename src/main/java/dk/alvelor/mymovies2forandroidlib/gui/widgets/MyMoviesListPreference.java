/*
 * A list preference whose title takes the theme colour for text_1Color when enabled and for
 * text_7Color when disabled; a disabled preference also becomes non-selectable, and this is
 * recomputed each time the row is bound.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

public class MyMoviesListPreference extends ListPreference {

	public MyMoviesListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyMoviesListPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyMoviesListPreference(Context context) {
		super(context);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		if (this.isEnabled()){
			tv.setTextColor(ThemeAttributes.getThemeColor( getContext(), R.attr.text_1Color));
			this.setSelectable(true);
		} else {
			tv.setTextColor(ThemeAttributes.getThemeColor( getContext(), R.attr.text_7Color));
			this.setSelectable(false);
		}
	}
	


}
