/*
 * Setters a scanner overlay implements, each applying one setting; no call order is required.
 * Torch images come in normal and pressed pairs, and the camera switch and scan mode take the
 * integer codes documented on their methods, so values outside 0 to 2 have no stated meaning.
 */
package app.scan.api.picker;

import android.graphics.Bitmap;

/**
 * Settings of the scanner overlay's controls and feedback.
 */
public interface OverlayController {
    void setBeepEnabled(boolean enabled);

    void setVibrateEnabled(boolean enabled);

    void setTorchButtonEnabled(boolean enabled);

    void setTorchOnImages(Bitmap image, Bitmap pressed);

    void setTorchOffImages(Bitmap image, Bitmap pressed);

    /**
     * Position and size of the torch button, in pixels.
     */
    void setTorchButtonBounds(int x, int y, int width, int height);

    /**
     * 0 hidden, 1 shown where the device allows a switch, 2 shown.
     */
    void setCameraSwitchVisibility(int visibility);

    /**
     * 0 rectangle viewfinder, 1 scan line, 2 no viewfinder.
     */
    void setScanMode(int scanMode);

    void setOverlayText(String text);
}
