/*
 * A checkbox preference whose whole row toggles a boolean kept in the shared preferences under the
 * preference key. onBindView colours the title by enabled state, attaches the row click listener
 * and shows the stored value in the checkbox. A click flips the stored value, commits it, updates
 * the checkbox and tells the CheckedChangeListener. The rating and summary setters store their
 * values and apply them to the bound row if there is one; once any of them has been called, each
 * later bind applies all three again.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

public class MyMoviesCheckBoxPreference extends CheckBoxPreference {

	public interface CheckedChangeListener {
		public void onCheckedChanged( boolean checked );
	}
	
	private CheckedChangeListener changeListener = null;
	
	private CheckBox checkBox = null;

	public MyMoviesCheckBoxPreference(Context context) {
		super(context);
	}
	
	private View itemView = null;
	private boolean customized = false;

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		// Kept so the rating and summary setters can change the row after binding; it stays null
		// until the first bind.
		itemView = view;
		
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		if (this.isEnabled()){
			tv.setTextColor(ThemeAttributes.getThemeColor( getContext(), R.attr.text_1Color));
			this.setSelectable(true);
		} else {
			tv.setTextColor(ThemeAttributes.getThemeColor( getContext(), R.attr.text_7Color));
			this.setSelectable(false);
		}

		// The cast means the bound row's root view must be a LinearLayout.
		LinearLayout ll = (LinearLayout)view;
		ll.setOnClickListener( clickListener );

		checkBox = (CheckBox) view.findViewById(com.facebook.R.id.checkbox);

		// The checkbox shows the stored value, false when the key is missing, rather than the
		// state CheckBoxPreference keeps.
		checkBox.setChecked( getSharedPreferences().getBoolean(getKey(), false) );
	
		
		// Only set once a setter has been called, so rows that never used the extras keep the
		// layout's own rating and summary state.
		if ( customized ) {
			setRating(rating);
			setSummaryVisibility(summaryVisibility);
			setRatingVisibility(ratingVisibility);
		}
	}
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The new state is the inverse of the stored value, not of what the checkbox shows;
			// commit writes it before the listener hears of it.
			boolean checked = ! getSharedPreferences().getBoolean(getKey(), false) ;
			getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
			
			if ( checkBox != null ) {
				checkBox.setChecked( checked );	
			}

			if ( changeListener != null ) {
				changeListener.onCheckedChanged( checked );
			}
			
		}
	};


	public MyMoviesCheckBoxPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyMoviesCheckBoxPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public void setChangeListener( CheckedChangeListener listener ) {
		changeListener = listener;
	}
	
	
	//Extra customized stuff below
	
	private int summaryVisibility = View.VISIBLE;
	
	public void setSummaryVisibility(int visibility) {
		customized = true; 
		summaryVisibility = visibility;
		if (itemView==null)return;
		
		TextView summary = (TextView) itemView.findViewById(android.R.id.summary);
		summary.setVisibility( visibility );
	}

	/**
	 * Sets both the checkbox and the stored value; unlike a row click, it does not call the change
	 * listener.
	 */
	public void applyChecked( boolean checked ) {
		if ( checkBox != null ) {
			checkBox.setChecked( checked );
		}
		
		getSharedPreferences().edit().putBoolean(getKey(), checked).commit();
	}

	public boolean getStoredChecked() {
		return getSharedPreferences().getBoolean(getKey(), false);
	}
	
	
	/**
	 * Hidden by default, so a bind that replays the extras hides the rating unless
	 * setRatingVisibility was called.
	 */
	private int ratingVisibility = View.GONE;
	public void setRatingVisibility(int visibility) {
		customized = true; 
		ratingVisibility = visibility;
		if (itemView==null)return;
		RatingBar ratingBar = (RatingBar) itemView.findViewById(R.id.rating_summary);
		ratingBar.setVisibility( visibility );
	}
	
	private float rating = 0;
	public void setRating(float rate){
		customized = true; 
		rating = rate;
		if (itemView==null)return;

		RatingBar ratingBar = (RatingBar) itemView.findViewById(R.id.rating_summary);
		ratingBar.setRating( rate );
	}

	
}
