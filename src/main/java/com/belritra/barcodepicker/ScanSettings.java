/*
 * Keeps scanner configuration in two places. Symbology choices, the per-frame limit, the
 * recognition switch and named properties go straight into a ScannerSettings object, while camera,
 * scan rectangles, point of interest and zoom stay in plain fields. put() writes a named option to
 * both the local map and the native settings, so getInt can read it back. Sections edit one
 * symbology group through that same native object.
 */
package com.belritra.barcodepicker;

import android.graphics.PointF;
import android.graphics.RectF;

import com.belritra.barcodepicker.engine.ScanResultCollector;
import com.belritra.recognition.RecognitionSession;
import com.belritra.recognition.ScannerSettings;
import com.belritra.recognition.Symbology;

import java.util.HashMap;
import java.util.Map;

/**
 * What the scanner scans and how: symbologies, camera facing, scan areas, point of interest, zoom
 * and named options. Symbology choices go to the engine's ScannerSettings.
 */
public class ScanSettings implements Cloneable {

    private ScannerSettings nativeSettings = new ScannerSettings();
    /**
     * getSettingsMap returns this live map, so changes made through it never reach the native
     * settings; only put() writes both.
     */
    private HashMap<String, Object> settingsMap = new HashMap<String, Object>();
    private int cameraFacing = 0;
    /**
     * Scan rectangles normalized to 0..1, index 0 for portrait and 1 for landscape.
     */
    private RectF[] scanRects = new RectF[]{new RectF(0, 0, 1, 1), new RectF(0, 0, 1, 1)};
    /**
     * Returned by reference from getScanArea, so callers share its public fields.
     */
    private ScanArea scanArea = null;
    private ScanArea fallbackScanArea = null;
    /**
     * Normalized coordinates where 0.5, 0.5 is the frame centre; the getter and setter use fresh
     * PointF objects, so callers never alias it.
     */
    private PointF pointOfInterest = new PointF(0.5f, 0.5f);
    private float zoomFactor = 0f;
    private int overlayMode = 0;
    private int ocrState = 0;
    private String deviceName = null;
    private boolean notifyListenersFirst = false;

    /**
     * A symbology group of these settings.
     */
    public final class Section {
        /**
         * The group id; setEnabled expands it with Symbology.membersOf, and the other setters
         * build property keys from it.
         */
        private final int group;

        Section(int group) {
            this.group = group;
        }

        public void setEnabled(boolean enabled) {
            for (int symbology : Symbology.membersOf(this.group)) {
                nativeSettings.setSymbologyEnabled(symbology, enabled);
            }
        }

        public void setFlags(int flags) {
            // Group 5 writes the key symbology_flags_5.
            nativeSettings.setProperty("symbology_flags_" + this.group, flags);
        }

        public void setExtensionEnabled(String extension, boolean enabled) {
            // Group 5 with extension ext writes the key symbology_extension_5_ext.
            nativeSettings.setProperty("symbology_extension_" + this.group + "_" + extension, enabled);
        }
    }

    /**
     * No symbology enabled, back camera, whole frame, one code per frame.
     */
    public static ScanSettings createDefault() {
        return new ScanSettings();
    }

    @Override
    public ScanSettings clone() {
        try {
            // super.clone copies fields shallowly; the next lines give the copy its own
            // rectangles, point and map, so edits to those in one object do not reach the other.
            ScanSettings copy = (ScanSettings) super.clone();
            copy.nativeSettings = this.nativeSettings.copy();
            // A new map with the same entries; the values themselves are shared.
            copy.settingsMap = new HashMap<String, Object>(this.settingsMap);
            copy.scanRects = new RectF[]{new RectF(this.scanRects[0]), new RectF(this.scanRects[1])};
            copy.pointOfInterest = new PointF(this.pointOfInterest.x, this.pointOfInterest.y);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        this.nativeSettings.setSymbologyEnabled(symbology, enabled);
    }

    /**
     * 0 for the back camera, 1 for the front camera.
     */
    public void setCameraFacing(int facing) {
        this.cameraFacing = facing;
    }

    public int getCameraFacing() {
        return this.cameraFacing;
    }

    public void put(String key, Object value) {
        // Both stores get the value, and a repeated key overwrites it in both.
        this.settingsMap.put(key, value);
        this.nativeSettings.setProperty(key, value);
    }

    public Map<String, Object> getSettingsMap() {
        return this.settingsMap;
    }

    /**
     * A named option as a number: numbers as they are, true as 1, anything else as 0.
     */
    public int getInt(String key) {
        // E.g. 2.7f reads back 2 because intValue truncates, true gives 1, and a missing key or a
        // String gives 0.
        Object value = this.settingsMap.get(key);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        return 0;
    }

    public ScannerSettings getNativeSettings() {
        return this.nativeSettings;
    }

    public Section getSection(int group) {
        // A new Section each call, but every Section writes to the same native settings, so two
        // Sections for one group are interchangeable.
        return new Section(group);
    }

    /**
     * A collector over an empty session, for an overlay to start from before the engine reports.
     */
    public ScanResultCollector getResultCollector() {
        return new ScanResultCollector(new RecognitionSession());
    }

    public void setScanArea(int orientation, RectF area) {
        // Any orientation other than 1 selects slot 0, so 2 or -1 overwrite the portrait
        // rectangle; the area is copied, so later edits to the caller's RectF do not apply.
        this.scanRects[orientation == 1 ? 1 : 0] = new RectF(area);
    }

    public RectF getScanRect(int orientation) {
        return new RectF(this.scanRects[orientation == 1 ? 1 : 0]);
    }

    public ScanArea getScanArea() {
        return this.scanArea;
    }

    public ScanArea getFallbackScanArea() {
        return this.fallbackScanArea;
    }

    public PointF getPointOfInterest() {
        return new PointF(this.pointOfInterest.x, this.pointOfInterest.y);
    }

    public void setPointOfInterest(float x, float y) {
        this.pointOfInterest = new PointF(x, y);
    }

    public void setZoom(float zoomFactor) {
        this.zoomFactor = zoomFactor;
    }

    public float getZoomFactor() {
        return this.zoomFactor;
    }

    public int getOverlayMode() {
        return this.overlayMode;
    }

    public int getOcrState() {
        return this.ocrState;
    }

    public String getDeviceName() {
        return this.deviceName;
    }

    public void setMaxResults(int maxResults) {
        this.nativeSettings.setMaxNumberOfCodesPerFrame(maxResults);
    }

    public void setRecognitionEnabled(boolean enabled) {
        this.nativeSettings.setRecognitionEnabled(enabled);
    }

    /**
     * Whether the error listener hears of a frame before the pickers do.
     */
    public boolean notifyListenersFirst() {
        return this.notifyListenersFirst;
    }
}
