/*
 * Resolves a single theme attribute to a colour or a drawable using the style that matches the
 * current theme setting: the white style for WHITE and the black style for any other value. Each
 * method recycles the TypedArray once it has read the value.
 */
package dk.alvelor.mymovies2forandroidlib.gui.database;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import dk.alvelor.mymoviesforandroidfree.R;

public class ThemeAttributes {
	
	public static int getThemeColor(final Context aContext, int aColorAttributeId) {
		final int[] colorAttariability = new int[] {aColorAttributeId};
		TypedArray array;
		
		switch (AppSettings.getInstance().getTheme()) {
			case WHITE:
				array = aContext.obtainStyledAttributes(R.style.ThemeWhite, colorAttariability);
				break;
	
			default:
				array = aContext.obtainStyledAttributes(R.style.ThemeBlack, colorAttariability);
				break;
		}
		
		int color = Color.BLACK;
		
		if (array != null) {
			// Black is returned when the chosen style gives the attribute no colour.
			color = array.getColor(0, Color.BLACK);
			array.recycle();
		}
		
		return color;
	}	

	public static Drawable getThemeDrawable(final Context aContext, int aDrawableAttributeId) {
		final int[] drawableAttributeId = new int[] {aDrawableAttributeId};
		TypedArray array;
		
		switch (AppSettings.getInstance().getTheme()) {
			case WHITE:
				array = aContext.obtainStyledAttributes(R.style.ThemeWhite, drawableAttributeId);
				break;
	
			default:
				array = aContext.obtainStyledAttributes(R.style.ThemeBlack, drawableAttributeId);
				break;
		}
		
		Drawable drawable = null;
		
		if (array != null) {
			// May be null when the style does not define the attribute.
			drawable = array.getDrawable(0);
			array.recycle();
		}
		
		return drawable;
	}

}
