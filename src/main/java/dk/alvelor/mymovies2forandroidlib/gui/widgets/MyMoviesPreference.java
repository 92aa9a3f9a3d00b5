/*
 * A plain preference that recolours its title by enabled state and can give its row a background
 * colour and show a rating bar and summary. Background colour and the enabled flag are only read
 * in onBindView, so changes take effect on the next bind. The rating and summary setters store
 * their values and update the bound row right away if there is one; once any of them is called,
 * every later bind applies all three again.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

public class MyMoviesPreference extends Preference {

	public MyMoviesPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public MyMoviesPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MyMoviesPreference(Context context) {
		super(context);
	}
	
	private int backgroundColor = 0;
	private boolean backgroundEnabled = false;

	public boolean isBackgroundEnabled() {
		return backgroundEnabled;
	}

	public void setBackgroundColor(int backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	
	
	private View itemView = null;

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		itemView = view;
		
		// When disabled, the row background is cleared each bind, dropping any background the
		// layout set.
		if ( backgroundEnabled ) {
			itemView.setBackgroundColor( backgroundColor );
		} else {
			itemView.setBackground(null);
		}
		
		TextView tv = (TextView) view.findViewById(android.R.id.title);
		if (this.isEnabled()){
			tv.setTextColor(ThemeAttributes.getThemeColor( getContext(), R.attr.text_1Color));
			this.setSelectable(true);
		} else {
			tv.setTextColor(ThemeAttributes.getThemeColor( getContext(), R.attr.text_7Color));
			this.setSelectable(false);
		}

		// Replays the stored extras, because a rebind may hand over a fresh row view.
		if (hasExtras){
			setRating(rating);
			setSummaryVisibility(summaryVisibility);
			setRatingVisibility(ratingVisibility);
		}

	}

	public void setBackgroundEnabled(boolean backgroundEnabled) {
		this.backgroundEnabled = backgroundEnabled;
	}
	
	//Extra customized stuff below
	private boolean hasExtras = false;

	/**
	 * GONE by default, so once extras are replayed the rating bar stays hidden unless made
	 * visible.
	 */
	private int ratingVisibility = View.GONE;
	public void setRatingVisibility(int visibility) {
		hasExtras = true; 
		ratingVisibility = visibility;
		if (itemView==null)return;
		RatingBar ratingBar = (RatingBar) itemView.findViewById(R.id.rating_summary);
		ratingBar.setVisibility( visibility );
	}
	
	private float rating = 0;
	public void setRating(float rate){
		hasExtras = true;
		rating = rate;
		if (itemView==null)return;

		RatingBar ratingBar = (RatingBar) itemView.findViewById(R.id.rating_summary);
		ratingBar.setRating( rate );
	}

	private int summaryVisibility = View.VISIBLE;
	
	public void setSummaryVisibility(int visibility) {
		hasExtras = true;
		summaryVisibility = visibility;
		if (itemView==null)return;
		
		TextView summary = (TextView) itemView.findViewById(android.R.id.summary);
		summary.setVisibility( visibility );
	}

}
