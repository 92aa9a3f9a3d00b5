/*
 * A FrameLayout wraps an inflated layout that holds an EditText and a clear button, and every
 * constructor runs initView to build it. Internal listeners show the clear button only while text
 * is present and empty the field on click. They then forward to optional external listeners held
 * in fields, which the setters replace and clearListeners drops. The accessors look up the inner
 * views by id on each call, so they rely on initView having added the layout.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import dk.alvelor.mymoviesforandroidfree.R

public class MyMoviesEditText : FrameLayout {


    /**
     * Only afterTextChanged is forwarded to this watcher; the other two callbacks never reach it.
     */
    private var textWatcher: TextWatcher? = null
    private var clickListener: View.OnClickListener? = null

    public constructor(context: Context) : super(context) {
        initView(context)
    }

    public constructor(context: Context, attrs: AttributeSet): super(context, attrs)
    {
        initView(context)
    }

    public constructor(context: Context, attrs: AttributeSet, defStyle: Int):
            super(context, attrs, defStyle)
    {
        initView(context)
    }

    public constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int, defStyleRes: Int): super(context, attrs, defStyleAttr, defStyleRes)
    {
        initView(context)
    }

    private fun initView(context: Context) {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflating with this as root but without attaching gives the view layout params from this
        // FrameLayout, which are adjusted before the manual addView below.
        val editTextLayout: View = inflater.inflate(R.layout.mymovies_edit_text, this, false)
        val editText: EditText = editTextLayout.findViewById(R.id.mymovies_edit_text_edit)
        val clearButton: TextView = editTextLayout.findViewById(R.id.mymovies_edit_text_clear)

        val me: MyMoviesEditText = this

        editText.addTextChangedListener(object: TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // This keeps the clear button visible only while the field is non-empty. For
                // example, typing "a" shows it and deleting it hides it again.
                if (s!!.length == 0)
                    clearButton.visibility = View.GONE
                else
                    clearButton.visibility = View.VISIBLE

                // The external watcher runs after the visibility update, so it sees the button
                // state already matching the text.
                if (textWatcher != null)
                    textWatcher!!.afterTextChanged(s)
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        clearButton.setOnClickListener(object: OnClickListener{
            override fun onClick(view: View?) {
                // setText("") fires afterTextChanged first, so the button hides and the external
                // watcher sees empty text before the click listener runs.
                editText.setText("")
                if (clickListener != null)
                    // The listener receives the clear button as its view, not this widget.
                    clickListener!!.onClick(clearButton)
            }
        })

        val layoutParams = editTextLayout.layoutParams
        layoutParams.width = LayoutParams.MATCH_PARENT
        layoutParams.height = LayoutParams.MATCH_PARENT
        editTextLayout.layoutParams = layoutParams

        me.addView(editTextLayout)
    }

    /**
     * Only the external listeners are dropped; the internal ones keep toggling the button and
     * clearing the text.
     */
    public fun clearListeners()
    {
        this.clickListener = null
        this.textWatcher = null
    }

    /**
     * This assumes the container background is a LayerDrawable whose two layers with these ids are
     * GradientDrawables, and both layers get the same color. After removeBackground(), the cast of
     * a null background fails.
     */
    public fun setShapeColor(color: Int) {
        val background = this.findViewById<LinearLayout>(R.id.mymovies_edit_text).background
                as LayerDrawable
        val mymovies_edit_text_shapeitem11 = background.findDrawableByLayerId(R.id.mymovies_edit_text_shapeitem1)
        (mymovies_edit_text_shapeitem11 as GradientDrawable).setColor(color)
        val mymovies_edit_text_shapeitem22 = background.findDrawableByLayerId(R.id.mymovies_edit_text_shapeitem2)
        (mymovies_edit_text_shapeitem22 as GradientDrawable).setColor(color)
    }

    public fun getText2(): String {
        return this.findViewById<EditText>(R.id.mymovies_edit_text_edit).text.toString()
    }

    public fun setText2(value: String) {
        this.findViewById<EditText>(R.id.mymovies_edit_text_edit).setText(value)
    }

    public fun removeBackground() {
        this.findViewById<LinearLayout>(R.id.mymovies_edit_text).background = null

    }

    public fun getEditText(): EditText {
        return this.findViewById<EditText>(R.id.mymovies_edit_text_edit)
    }

    public fun setHint2(value: String) {
        this.findViewById<EditText>(R.id.mymovies_edit_text_edit).hint = value
    }

    /**
     * This holds a single listener; a new call replaces the previous one.
     */
    public fun setClickListener(listener: OnClickListener)
    {
        this.clickListener = listener
    }

    public fun setTextWatcher(watcher: TextWatcher)
    {
        this.textWatcher = watcher
    }
}
