/*
 * A SearchView that turns its text field into plain text without suggestions, colours it from the
 * theme, and puts a search icon inside the hint. When a Menu is given, all its items are hidden
 * while the view is expanded and shown again on collapse. Every constructor runs setupView, which
 * finds the EditText by walking the children and finds platform parts by their android:id names.
 * hookCloseButton must be called to install the custom close handling; setOnCloseClickListener
 * supplies an extra listener that runs first.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SearchView;

import dk.alvelor.mymovies2forandroidlib.gui.database.ThemeAttributes;
import dk.alvelor.mymoviesforandroidfree.R;

public class SearchViewWithoutSuggestions extends SearchView
{
	private Menu				menu				= null;
	/**
	 * Set through setOnCloseClickListener and called before the query is cleared, so it still sees
	 * the old query.
	 */
	private OnClickListener		externalClickListener	= null;
	// inline anonymous class for onClick logic
	private OnClickListener		closeClickListener		= new OnClickListener()
														{
															public void onClick(View v)
															{
																// call the external OnClickListener
																if (externalClickListener != null)
																	externalClickListener.onClick(v);

																// Clears the query only when there is text; passing
																// true submits the empty query to the query
																// listener. The close icon is then made visible
																// again.
																if (!TextUtils.isEmpty(getQuery()))
																{
																	setQuery("", true);
																	// A fully qualified name with null type and package
																	// resolves the platform id at run time.
																	int id = getResources().getIdentifier("android:id/search_close_btn", null, null);
																	ImageView close_icon = (ImageView) findViewById(id);
																	close_icon.setVisibility(View.VISIBLE);
																}
															}
														};

	public SearchViewWithoutSuggestions(Context context)
	{
		super(context);
		setupView(context, (Menu) null);
	}

	public void showCloseButton()
	{
		int id = getResources().getIdentifier("android:id/search_close_btn", null, null);
		ImageView close_icon = (ImageView) findViewById(id);
		close_icon.setVisibility(View.VISIBLE);
	}

	@Override
	public void onActionViewCollapsed()
	{
		// Without a menu there are no items to show again, but the view still collapses.
		if (menu != null)
			for (int index = 0; index < menu.size(); index++)
				menu.getItem(index).setVisible(true);
		// collapse view
		super.onActionViewCollapsed();
	}

	@Override
	public void onActionViewExpanded()
	{
		// Hides every item so the expanded search field can use the space; onActionViewCollapsed
		// restores them all.
		if (menu != null)
			for (int index = 0; index < menu.size(); index++)
				menu.getItem(index).setVisible(false);
		// expand view
		super.onActionViewExpanded();
	}

	private void setupView(Context context, Menu menu)
	{
		this.menu = menu;

		// The first EditText found depth-first among this view's descendants.
		EditText editText = findEditText(this);
		// Plain text without suggestions replaces the default input type of the field.
		editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		editText.setTextColor(ThemeAttributes.getThemeColor(context, R.attr.text_1Color));
		editText.setHintTextColor(ThemeAttributes.getThemeColor(context, R.attr.text_1Color));
		CharSequence hint = createHintWithIcon(editText, context.getString(R.string.search),
				ThemeAttributes.getThemeDrawable(context, R.attr.ic_search_drawable));
		editText.setHint(hint);

		ImageView searchIcon = (ImageView) findViewById(getResources().getIdentifier("android:id/search_button", null, null));
		searchIcon.setImageDrawable(ThemeAttributes.getThemeDrawable(context, R.attr.ic_search_drawable));

		ImageView searchClose = (ImageView) findViewById(getResources().getIdentifier("android:id/search_close_btn", null, null));
		searchClose.setImageDrawable(ThemeAttributes.getThemeDrawable(context, R.attr.ic_search_close_drawable));

	}

	public SearchViewWithoutSuggestions(Context context, AttributeSet attr)
	{
		super(context, attr);
		setupView(context, (Menu) null);
	}

	public SearchViewWithoutSuggestions(Context context, Menu menu)
	{
		super(context);
		setupView(context, menu);
	}

	/**
	 * Depth-first search in child order that returns the first EditText it meets, or null when
	 * none exists.
	 */
	private EditText findEditText(ViewGroup viewGroup)
	{
		final int childCount = viewGroup.getChildCount();
		for (int i = 0; i < childCount; ++i)
		{
			final View child = viewGroup.getChildAt(i);
			if (child instanceof EditText)
			{
				return (EditText) child;
			}
			else if (child instanceof ViewGroup)
			{
				EditText result = findEditText((ViewGroup) child);
				if (result != null)
				{
					return result;
				}
			}
		}

		// No EditText was found
		return null;
	}

	private CharSequence createHintWithIcon(EditText editText, CharSequence hintText, Drawable icon)
	{
		// Sizes the icon to 1.25 times the text size: 16 px text gives a 20 px square icon.
		final int textSize = (int) (editText.getTextSize() * 1.25);
		icon.setBounds(0, 0, textSize, textSize);

		// Add the icon as an spannable space
		SpannableStringBuilder ssb = new SpannableStringBuilder("   ");
		ssb.append(hintText);
		// The span covers only index 1, so the middle space of three is drawn as the icon, with
		// one space on each side before the hint text.
		ssb.setSpan(new ImageSpan(icon), 1, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		return ssb;
	}

	public void setOnCloseClickListener(OnClickListener l)
	{
		this.externalClickListener = l;
	}

	/**
	 * Navigates by child position: it hides the first child of the third child of the first child.
	 * It then shows the close button and gives it closeClickListener. Any exception, for example
	 * from a child layout of another shape, is caught, and the steps after it are skipped.
	 */
	public void hookCloseButton()
	{
		try
		{
			ViewGroup vg_top = (ViewGroup) getChildAt(0);
			ViewGroup vg_top2 = (ViewGroup) vg_top.getChildAt(2);
			vg_top2.getChildAt(0).setVisibility(View.GONE);

			int id = getResources().getIdentifier("android:id/search_close_btn", null, null);
			ImageView close_icon = (ImageView) findViewById(id);
			close_icon.setVisibility(View.VISIBLE);
			close_icon.setOnClickListener(closeClickListener);
		}
		catch (Exception ex)
		{
		}
	}
}
