/*
 * An ImageButton that moves, grows, rotates and hides itself through its own ViewPropertyAnimator,
 * and reports hide and show to one listener. translateBy sets the translated flag that
 * isTranslated reads, and collapse and reset clear it, so a caller can tell whether the button is
 * meant to sit away from its layout place. reset cancels any running animation and jumps every
 * property back at once. Every animation lasts ANIMATION_DURATION and runs on the view's single
 * animator.
 */
package dk.alvelor.mymovies2forandroidlib.gui.widgets;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

/**
 * Round action button used by {@link FloatingButtonsGroupView}: it can be moved away from its
 * place, animated in, turned into an expanded state and hidden or shown again.
 */
public class FloatingActionButton extends ImageButton {

    /**
     * Told when the button is hidden or shown through hideButton/showButton.
     */
    public interface OnVisibilityChangeListener {
        void onHide();

        void onShow();
    }

    /**
     * Length in milliseconds of every animation started here, since ViewPropertyAnimator durations
     * are in milliseconds.
     */
    private static final long ANIMATION_DURATION = 200;

    private OnVisibilityChangeListener visibilityChangeListener = null;
    /**
     * Holds the requested state, not the drawn one, so it is already true while the move is still
     * animating.
     */
    private boolean translated = false;

    public FloatingActionButton(Context context) {
        super(context);
    }

    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FloatingActionButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnVisibilityChangeListener(OnVisibilityChangeListener listener) {
        visibilityChangeListener = listener;
    }

    public void hideButton() {
        setVisibility(View.GONE);
        if (visibilityChangeListener != null) {
            visibilityChangeListener.onHide();
        }
    }

    public void showButton() {
        setVisibility(View.VISIBLE);
        if (visibilityChangeListener != null) {
            visibilityChangeListener.onShow();
        }
    }

    /**
     * Moves the button by the given offsets; the listener, when given, hears when the move ends.
     */
    public void translateBy(int deltaX, int deltaY, AnimatorListener listener) {
        translated = true;
        // Made visible first, so a button hidden by hideButton is seen while it moves.
        setVisibility(View.VISIBLE);
        // translationX/Y are offsets from the layout position and are not added to the current
        // ones: two calls with deltaX 10 leave the button 10 px away, not 20.
        animate().translationX(deltaX).translationY(deltaY).setDuration(ANIMATION_DURATION).setListener(listener).start();
    }

    public boolean isTranslated() {
        return translated;
    }

    /**
     * Brings the button in by growing it from nothing.
     */
    public void animateIn(AnimatorListener listener) {
        setVisibility(View.VISIBLE);
        // Scale starts at zero so the animation grows the button from a point to full size,
        // overwriting any earlier scale.
        setScaleX(0f);
        setScaleY(0f);
        animate().scaleX(1f).scaleY(1f).setDuration(ANIMATION_DURATION).setListener(listener).start();
    }

    /**
     * Puts the button back in its place, unexpanded.
     */
    public void reset() {
        // Stops a running animation first; otherwise it would keep changing the properties set
        // below.
        animate().cancel();
        translated = false;
        setTranslationX(0f);
        setTranslationY(0f);
        setRotation(0f);
        setScaleX(1f);
        setScaleY(1f);
    }

    public void expand() {
        // setListener(null) drops a listener left on the animator by an earlier translateBy,
        // animateIn or collapse, so that listener is not called again when this rotation ends.
        animate().rotation(45f).setDuration(ANIMATION_DURATION).setListener(null).start();
    }

    public void collapse(final AnimatorListener listener) {
        // Cleared at once, before the move back has animated.
        translated = false;
        // Rotation and translation return together, undoing both expand and translateBy; scale is
        // left as it is.
        animate().rotation(0f).translationX(0f).translationY(0f).setDuration(ANIMATION_DURATION).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only the end is passed on: start, cancel and repeat events are not forwarded to
                // the caller's listener.
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }
        }).start();
    }
}
