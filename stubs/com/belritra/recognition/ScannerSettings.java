// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * What a BarcodeScanner decodes: enabled symbologies, orientation, focus mode, scan areas and
 * named options. Areas are normalized to 0..1 of the frame.
 */
public class ScannerSettings extends NativeObject {

    private final Set<Integer> enabledSymbologies = new HashSet<Integer>();
    private final Map<String, Object> properties = new HashMap<String, Object>();
    private int focusMode;
    private int orientation = BarcodeScanner.ROTATION_0;
    private RectF fullArea = new RectF(0, 0, 1, 1);
    private RectF portraitArea = new RectF(0, 0, 1, 1);
    private RectF landscapeArea = new RectF(0, 0, 1, 1);
    private float areaWidth = 1;
    private float areaHeight = 1;
    private PointF pointOfInterest = new PointF(0.5f, 0.5f);
    private int maxNumberOfCodesPerFrame = 1;
    private boolean recognitionEnabled = true;

    public ScannerSettings() {
        super(0);
    }

    /**
     * The handle is made when first asked for, so settings only held in Java take no entry.
     */
    @Override
    public synchronized long getHandle() {
        if (this.handle == 0) {
            this.handle = Native.register(this);
        }
        return this.handle;
    }

    @Override
    protected void release(long handle) {
        Native.unregister(handle);
    }

    /**
     * A copy holding the same values, as the scanner keeps it when settings are applied.
     */
    public ScannerSettings copy() {
        ScannerSettings copy = new ScannerSettings();
        copy.enabledSymbologies.addAll(this.enabledSymbologies);
        copy.properties.putAll(this.properties);
        copy.focusMode = this.focusMode;
        copy.orientation = this.orientation;
        copy.fullArea = new RectF(this.fullArea);
        copy.portraitArea = new RectF(this.portraitArea);
        copy.landscapeArea = new RectF(this.landscapeArea);
        copy.areaWidth = this.areaWidth;
        copy.areaHeight = this.areaHeight;
        copy.pointOfInterest = new PointF(this.pointOfInterest.x, this.pointOfInterest.y);
        copy.maxNumberOfCodesPerFrame = this.maxNumberOfCodesPerFrame;
        copy.recognitionEnabled = this.recognitionEnabled;
        return copy;
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        if (enabled) {
            this.enabledSymbologies.add(symbology);
        } else {
            this.enabledSymbologies.remove(symbology);
        }
    }

    public boolean isSymbologyEnabled(int symbology) {
        return this.enabledSymbologies.contains(symbology);
    }

    public Set<Integer> getEnabledSymbologies() {
        return new HashSet<Integer>(this.enabledSymbologies);
    }

    public void setProperty(String key, Object value) {
        this.properties.put(key, value);
    }

    public Object getProperty(String key) {
        return this.properties.get(key);
    }

    public void setFocusMode(int focusMode) {
        this.focusMode = focusMode;
    }

    public int getFocusMode() {
        return this.focusMode;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public int getOrientation() {
        return this.orientation;
    }

    public RectF getFullArea() {
        return new RectF(this.fullArea);
    }

    public void setFullArea(RectF area) {
        this.fullArea = new RectF(area);
    }

    public RectF getPortraitArea() {
        return new RectF(this.portraitArea);
    }

    public void setPortraitArea(RectF area) {
        this.portraitArea = new RectF(area);
    }

    public RectF getLandscapeArea() {
        return new RectF(this.landscapeArea);
    }

    public void setLandscapeArea(RectF area) {
        this.landscapeArea = new RectF(area);
    }

    public float getAreaWidth() {
        return this.areaWidth;
    }

    public void setAreaWidth(float width) {
        this.areaWidth = width;
    }

    public float getAreaHeight() {
        return this.areaHeight;
    }

    public void setAreaHeight(float height) {
        this.areaHeight = height;
    }

    /**
     * Restricts scanning to the area around a point; the area is kept for the orientation it is
     * given for, and becomes the full area.
     */
    void setRestrictedArea(RectF area, PointF point, boolean portrait) {
        if (portrait) {
            this.portraitArea = new RectF(area);
        } else {
            this.landscapeArea = new RectF(area);
        }
        this.fullArea = new RectF(area);
        this.areaWidth = area.width();
        this.areaHeight = area.height();
        this.pointOfInterest = new PointF(point.x, point.y);
    }

    public PointF getPointOfInterest() {
        return new PointF(this.pointOfInterest.x, this.pointOfInterest.y);
    }

    public void setMaxNumberOfCodesPerFrame(int max) {
        this.maxNumberOfCodesPerFrame = max;
    }

    public int getMaxNumberOfCodesPerFrame() {
        return this.maxNumberOfCodesPerFrame;
    }

    public void setRecognitionEnabled(boolean enabled) {
        this.recognitionEnabled = enabled;
    }

    public boolean isRecognitionEnabled() {
        return this.recognitionEnabled;
    }
}
