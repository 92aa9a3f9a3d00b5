/*
 * Picker view that outlines every tracked code at once instead of a single result. Each collector
 * rebuilds a list of LocationOutline objects, green for recognized codes and red otherwise, which
 * onDraw paints through the parent's display matrix after the parent's own drawing. The parent's
 * single-result handling is replaced so it only hides the parent outline.
 */
package com.belritra.barcodepicker.viewfinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Handler;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.engine.EngineThread;
import com.belritra.barcodepicker.engine.ScanResultCollector;
import com.belritra.recognition.Barcode;

import app.camera.CameraParameterTuner;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ViewConstructor")
public final class TrackedCodesOverlay extends BarcodePickerView  {
    private Handler mainHandler;
	private List<LocationOutline> locationOutlines;
	private final Context overlayContext;

	public TrackedCodesOverlay(Context context, EngineThread scanner, CameraParameterTuner manager, boolean isDark, ScanSettings scanSettings) {
		super(context, scanner, manager, isDark, scanSettings);

		this.overlayContext = context;
		// Bound to the constructing thread's looper, so the outline list is rebuilt on that thread
		// rather than on the caller's.
		this.mainHandler = new Handler();
		this.locationOutlines = new ArrayList<LocationOutline>(10);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		canvas.concat(this.displayMatrix);
		for (LocationOutline outline : this.locationOutlines) {
			outline.draw(canvas);
		}
		canvas.restore();
	}

	@Override
	public void setResultCollector(final ScanResultCollector collector) {
		// Parent handling runs first and queues its own messages; the rebuild is posted after
		// them.
		super.setResultCollector(collector);

		final ScanResultCollector finalCollector = collector;
		this.mainHandler.post(new Runnable() {
			@Override
			public void run() {
                // The collector is read when the runnable runs, not when it was posted; each run
                // replaces all outlines, and a code returned by both lists gets two outlines.
                TrackedCodesOverlay.this.locationOutlines.clear();

                for (Barcode code : finalCollector.getRecognizedSymbologies()) {
                    LocationOutline outline = new LocationOutline(overlayContext);
                    outline.setLocation(code.getLocation());
                    outline.setColor(code.isRecognized() ? Color.GREEN : Color.RED);
                    TrackedCodesOverlay.this.locationOutlines.add(outline);
                }

                for (Barcode code : finalCollector.getResults()) {
                    LocationOutline outline = new LocationOutline(overlayContext);
                    outline.setLocation(code.getLocation());
                    outline.setColor(code.isRecognized() ? Color.GREEN : Color.RED);
                    TrackedCodesOverlay.this.locationOutlines.add(outline);
                }

                TrackedCodesOverlay.this.invalidate();
			}
		});
	}

    @Override
    protected void handleCodeResult(Barcode code) {
        // Replaces the parent's result handling entirely: no beep, vibration, overlay change or
        // reset timer, and the single parent outline stays hidden.
        super.locationOutline.setVisible(false);
    }
}
