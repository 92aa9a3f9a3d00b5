/*
 * Base for scan views laid over the camera preview. PickerView gives it the preview offsets
 * through setMargins, each session through setResultCollector, and torch changes through
 * setTorchEnabled.
 */
package com.belritra.barcodepicker.engine;

import android.content.Context;
import android.graphics.PointF;

import com.belritra.barcodepicker.ScanView;

public abstract class PickerOverlay extends ScanView {
    public PickerOverlay(Context context) {
        super(context);
    }

    public abstract void onTouchFocus(PointF point);

    public abstract void setMargins(int horizontal, int vertical);

    public abstract void setResultCollector(ScanResultCollector collector);

    public abstract void setTorchEnabled(boolean enabled);
}
