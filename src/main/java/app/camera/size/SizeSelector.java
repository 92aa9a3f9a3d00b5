/*
 * Base class for size selection strategies: select reads the screen size and passes it, with the
 * list, to a subclass's pickIndex, then returns the size at that index.
 */
package app.camera.size;

import android.content.Context;

import app.display.ScreenUtils;

import java.util.List;

public abstract class SizeSelector {
    public abstract int pickIndex(List<Size2> sizes, int x, int y);

    public Size2 select(Context context, List<Size2> sizes) {
        // Picks the size that best matches the screen dimensions; an empty list gives 0x0.
        Size2 size = new Size2(0, 0);
        if (sizes != null && sizes.size() != 0) {
            int i = pickIndex(sizes,
                    ScreenUtils.getScreenSize(context).x,
                    ScreenUtils.getScreenSize(context).y);
            // A negative index also leaves the 0x0 default, so a subclass can signal no choice
            // that way.
            if (i >= 0) {
                size = sizes.get(i);
            }
        }
        return size;
    }

    public static final class Size2 {
        public final int width;
        public final int height;

        public Size2(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }
}
