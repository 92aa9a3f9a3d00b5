/*
 * A preference category whose bound row shows a text button found by its id. setButton only stores
 * the text and the listener; onBindView applies them, and the listener goes on the whole row, not
 * only the button.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.facebook.R;

public class MyMoviesPreferenceCategoryWithButton extends
		PreferenceCategory {


	
	public MyMoviesPreferenceCategoryWithButton(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MyMoviesPreferenceCategoryWithButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public MyMoviesPreferenceCategoryWithButton(Context context) {
		super(context);
	}

	
	private String buttonText = "";
	private View.OnClickListener buttonListener = null;
	private TextView button = null;
	/**
	 * Minus one means no visibility has been requested, so the layout's own visibility is kept.
	 */
	private int buttonVisibility = -1;
	
	public void setButton( String buttonText, View.OnClickListener listener ){
		buttonListener = listener;
		this.buttonText = buttonText;
	}
	
	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		
		button = (TextView) view.findViewById(R.id.button);
		button.setText( buttonText );
		if (buttonVisibility != -1) button.setVisibility( buttonVisibility );

		view.setOnClickListener( buttonListener );
	}
	
	/**
	 * Applies at once if a row is bound and is remembered for later binds.
	 */
	public void setButtonVisibility(int val){
		if (button!=null) button.setVisibility( val );
		buttonVisibility = val;
	}
	
}
