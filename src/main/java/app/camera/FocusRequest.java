package app.camera;

/**
 * The type Focus request.
 */
public class FocusRequest {

    public boolean autoLock;
    /**
     * Set when the request comes from a tap to focus.
     */
    public boolean manual = false;
    public FocusArea focusRegion = null;
    public boolean fallbackEnabled = false;
    /**
     * Continuous focus with no region and no fallback unless set otherwise.
     */
    public FocusMode focusMode = FocusMode.CONTINUOUS;


    public boolean hasFocusRegion() {

        return this.focusRegion != null;
    }


    /**
     * The enum Focus mode.
     */
    public static enum FocusMode {

        INFINITY,
        MACRO,
        AUTO,
        CONTINUOUS,
        OFF,
        IGNORE
    }


    /**
     * The type Focus area.
     */
    public static class FocusArea {

        /**
         * Each value is a fraction of the image from 0 to 1.
         */
        float top;   // 0..1
        float left;  // 0..1
        float height;// 0..1
        float width; // 0..1


        /**
         * Instantiates a new Focus area.
         *
         * @param normalizedLeft   the normalized left
         * @param normalizedTop    the normalized top
         * @param normalizedHeight the normalized height
         * @param normalizedWidth  the normalized width
         */
        public FocusArea( final float normalizedLeft, final float normalizedTop, final float normalizedHeight, final float normalizedWidth ) {

            // negative values become 0, values of 1 or more become 0.9
            final float left = normalizedLeft < 0 ? 0
                : (normalizedLeft >= 1 ? 0.9f
                    : normalizedLeft);

            // Left and top are clamped to [0, 0.9], and width and height are cut so the area ends
            // at 1. Example: left 0.8 with width 0.5 gives a width of about 0.2.
            final float top = normalizedTop < 0
                ? 0
                : normalizedTop >= 1 ? 0.9f : normalizedTop;

            //limit to image
            final float width = (left + normalizedWidth > 1) ? 1 - left : normalizedWidth;

            final float height = (top + normalizedHeight > 1) ? 1 - top : normalizedHeight;

            this.left   = left;
            this.top    = top;
            this.height = height;
            this.width  = width;
        }


        public float getWidth() {

            return this.width;
        }


        public float getTop() {

            return this.top;
        }


        public float getLeft() {

            return this.left;
        }


        public float getHeight() {

            return this.height;
        }


        @Override
        public boolean equals( final java.lang.Object obj ) {

            if( !(obj instanceof FocusArea) ) {

                return false;
            }

            final FocusArea scanArea = ((FocusArea)obj);

            // Exact float comparison, so areas built from slightly different inputs are not equal.
            return (scanArea.getLeft() == this.getLeft() && scanArea.getTop() == this.getTop() && scanArea.getHeight() == this.getHeight() && scanArea.getWidth() == this
                .getWidth());
        }
    }

}
