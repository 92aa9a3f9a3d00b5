/*
 * Adds nothing to RelativeLayout itself; subclasses supply the overlay's controls and need only a
 * context to build.
 */
package com.belritra.barcodepicker;

import android.content.Context;
import android.widget.RelativeLayout;

/**
 * The view drawn over the camera preview; its controls are placed with RelativeLayout rules.
 */
public abstract class ScanView extends RelativeLayout {
    public ScanView(Context context) {
        super(context);
    }
}
