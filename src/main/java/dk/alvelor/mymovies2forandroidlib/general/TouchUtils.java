/*
 * Thin wrappers over MotionEvent's pointer accessors for the touch pad. Callers turn an index into
 * a stable pointer id with getPointerId and then pass that id, not an index, to getPointerX and
 * getPointerY. Those map it back to the pointer's current index with findPointerIndex, so a finger
 * keeps its identity while other fingers go down or lift.
 */
package dk.alvelor.mymovies2forandroidlib.general;

import android.view.MotionEvent;

/**
 * Reads the pointers of a touch event for the remote's touch pad.
 */
public final class TouchUtils {

    private TouchUtils() {
    }

    /** Multi-touch events (several pointers per MotionEvent) exist from API 5 on. */
    public static boolean hasMultiTouch() {
        return android.os.Build.VERSION.SDK_INT >= 5;
    }

    public static int getPointerCount(MotionEvent event) {
        return event.getPointerCount();
    }

    /** The id of the pointer at the given index; it stays the same while that finger is down. */
    public static int getPointerId(MotionEvent event, int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    /** The X of the pointer with the given id. */
    public static float getPointerX(MotionEvent event, int pointerId) {
        // The id must be present in this event: findPointerIndex gives -1 for an unknown id, and
        // getX is then called with that index.
        return event.getX(event.findPointerIndex(pointerId));
    }

    /** The Y of the pointer with the given id. */
    public static float getPointerY(MotionEvent event, int pointerId) {
        return event.getY(event.findPointerIndex(pointerId));
    }
}
