/*
 * Extends EditText so the hint, once the field is focused or holds text, is drawn as a smaller
 * label in extra space reserved above the text. A focus change sets a SHRINK or GROW state, and
 * onDraw then interpolates the hint's size and baseline over a fixed number of frames, calling
 * invalidate after each frame until the last one. GROW hides the native hint by making its colour
 * transparent and restores the saved colours when it finishes. Outside animations, onDraw draws
 * the small label whenever the field is focused or not empty.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;

import dk.alvelor.mymoviesforandroidfree.R;

public class FloatingHintEditText extends EditText {

    private enum AnimationState {
        NONE, SHRINK, GROW
    }

    private final Paint paint;

    /**
     * Never null; keeps the original hint text because onFocusChanged clears the view's own hint
     * with setHint(null).
     */
    private CharSequence hint;

    private AnimationState animState;

    /**
     * Frame counter from 0 up to animationSteps; it returns to 0 when an animation ends.
     */
    private int animationStep;

    /**
     * Must be at least 2, because interpolate divides by animationSteps - 1.
     */
    private final int animationSteps;

    private final float hintScale;

    private boolean focused;

    private final ColorStateList hintColors;

    public FloatingHintEditText(final Context context) {
        this(context, null);
    }

    public FloatingHintEditText(final Context context, final AttributeSet attrs) {
        this(context, attrs, R.attr.floatingHintEditTextStyle);
    }

    public FloatingHintEditText(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);

        paint = new Paint();
        animState = AnimationState.NONE;

        final TypedValue tv = new TypedValue();
        getResources().getValue(R.dimen.floatinghintedittext_hint_scale, tv, true);
        hintScale = tv.getFloat();
        animationSteps = getResources().getInteger(R.dimen.floatinghintedittext_animation_steps);

        // Saved before setHintTextColor(0) can run, so the GROW animation can restore the real
        // colours afterwards.
        hintColors = getHintTextColors();
        hint = getHint() == null ? "" : getHint();
    }

    @Override
    public int getCompoundPaddingTop() {
        final Paint.FontMetricsInt metrics = getPaint().getFontMetricsInt();
        // Example: font top -30 and bottom 8 give a height of 38, and with a scale of 0.5 this
        // adds 19 pixels of top padding for the label.
        final int paddingTop = (int) ((metrics.bottom - metrics.top) * hintScale);
        return super.getCompoundPaddingTop() + paddingTop;
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        final boolean animating = animState != AnimationState.NONE;

        // When idle, unfocused and empty, only the native hint in the text line is shown.
        if (!animating && !focused && TextUtils.isEmpty(getText())) {
            return;
        }

        paint.set(getPaint());
        paint.setColor(hintColors.getColorForState(getDrawableState(), hintColors.getDefaultColor()));

        final float x = getCompoundPaddingLeft() + getScrollX();
        final float ascentY = getBaseline();
        // Text baseline plus the negative font top, minus extra padding, puts this label baseline
        // above the text line; ascentY is the text baseline itself.
        final float descentY = ascentY + getPaint().getFontMetricsInt().top + getScrollY() - getResources().getDimension(R.dimen.floatinghintedittext_padding_top);

        final float size1 = getTextSize();
        final float size2 = getResources().getDimension(R.dimen.text_1);

        // SHRINK moves from the text size and line to the label size and position; GROW runs the
        // same path in reverse.
        if (animating) {
            if (animState == AnimationState.SHRINK) {
                drawHint(canvas, size1, size2, x, ascentY, descentY);
            }
            else {
                drawHint(canvas, size2, size1, x, descentY, ascentY);
            }

            // On the last frame GROW puts back the hint colours, so the native hint reappears
            // where the drawn one ended.
            animationStep++;
            if (animationStep == animationSteps) {
                if (animState == AnimationState.GROW) {
                    setHintTextColor(hintColors);
                }
                animState = AnimationState.NONE;
                animationStep = 0;
            }

            // Requesting another draw is what advances the animation; it keeps doing so until the
            // state returns to NONE.
            invalidate();
        }
        else {
            paint.setTextSize(size2);
            canvas.drawText(hint.toString(), x, descentY, paint);
        }
    }

    private void drawHint(final Canvas c, final float s1, final float s2, final float x, final float y1, final float y2) {
        final float size = interpolate(s1, s2);
        final float y = interpolate(y1, y2);
        paint.setTextSize(size);
        c.drawText(hint.toString(), x, y, paint);
    }

    /**
     * Example: with 5 steps, step 2 gives part 0.5, so values 10 and 20 yield 15; step 0 returns
     * val1 and step 4 returns val2.
     */
    private float interpolate(final float val1, final float val2) {
        final float part = animationStep / (float) (animationSteps - 1);
        return val1 * (1 - part) + val2 * part;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        this.focused = focused;
        // While the view is hidden, only the focus flag is updated; no hint change or animation
        // starts.
        if (!isShown()) {
            return;
        }
        if (!TextUtils.isEmpty(getText())) {
            // With text present there is no animation: the native hint is cleared on focus and
            // restored on blur.
            setHint(focused ? null : hint);
            return;
        }
        if (!focused) {
            animState = AnimationState.GROW;
            // A colour of 0 is fully transparent, so during GROW only the moving drawn hint is
            // visible.
            setHintTextColor(0);
            setHint(hint);
        }
        else {
            animState = AnimationState.SHRINK;
            setHint(null);
        }
    }
}
