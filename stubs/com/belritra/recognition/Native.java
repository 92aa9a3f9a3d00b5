// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The engine's flat interface: constants, and functions over objects known by handle (points,
 * rectangles, focus options, focus events, the focus state machine, contexts and settings).
 */
public final class Native {

    private static final Map<Long, Object> objects = new HashMap<Long, Object>();
    private static final Map<Long, List<Long>> parts = new HashMap<Long, List<Long>>();
    private static long nextHandle = 1;
    private static String licenseName = "";

    private Native() {
    }

    static synchronized long register(Object object) {
        long handle = nextHandle++;
        objects.put(handle, object);
        return handle;
    }

    /**
     * A part of another object (the rectangle of a focus event, the position of a rectangle): it
     * is freed with its owner.
     */
    private static synchronized long registerPart(long owner, Object part) {
        long handle = register(part);
        List<Long> list = parts.get(owner);
        if (list == null) {
            list = new ArrayList<Long>();
            parts.put(owner, list);
        }
        list.add(handle);
        return handle;
    }

    static synchronized void unregister(long handle) {
        objects.remove(handle);
        List<Long> list = parts.remove(handle);
        if (list != null) {
            for (long part : list) {
                unregister(part);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T> T get(long handle, Class<T> type) {
        Object object = objects.get(handle);
        if (!type.isInstance(object)) {
            throw new IllegalArgumentException("No " + type.getSimpleName() + " with handle " + handle);
        }
        return (T) object;
    }

    static synchronized void setLicenseName(String name) {
        licenseName = name;
    }

    /**
     * The name of the licence of the last context created; empty when its key was refused.
     */
    public static synchronized String sc_license_name() {
        return licenseName;
    }

    // Camera focus modes, as bit flags.
    public static int SC_CAMERA_FOCUS_MODE_FIXED_get() { return 1; }
    public static int SC_CAMERA_FOCUS_MODE_AUTO_get() { return 1 << 1; }
    public static int SC_CAMERA_FOCUS_MODE_MANUAL_get() { return 1 << 2; }

    public static int SC_CAMERA_FACING_DIRECTION_BACK_get() { return 0; }
    public static int SC_CAMERA_FACING_DIRECTION_FRONT_get() { return 1; }

    public static int SC_DEVICE_ORIENTATION_UNKNOWN_get() { return 0; }
    public static int SC_DEVICE_ORIENTATION_PORTRAIT_get() { return 1; }
    public static int SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get() { return 2; }
    public static int SC_DEVICE_ORIENTATION_LANDSCAPE_RIGHT_get() { return 3; }
    public static int SC_DEVICE_ORIENTATION_LANDSCAPE_LEFT_get() { return 4; }

    public static int SC_FOCUS_RANGE_NEAR_get() { return 1; }
    public static int SC_FOCUS_RANGE_FAR_get() { return 2; }
    public static int SC_FOCUS_RANGE_FULL_get() { return 3; }

    public static int SC_FOCUS_TRIGGER_NONE_get() { return 0; }
    public static int SC_FOCUS_TRIGGER_CONTINUOUS_get() { return 1; }
    public static int SC_FOCUS_TRIGGER_AT_POINT_get() { return 2; }

    // Geometry.
    public static long sc_point_f_make(float x, float y) {
        return register(new PointF(x, y));
    }

    public static long sc_rectangle_f_make(float x, float y, float width, float height) {
        return register(new RectF(x, y, x + width, y + height));
    }

    public static void delete_ScPoint(long point) {
        unregister(point);
    }

    public static void delete_ScRectangleF(long rectangle) {
        unregister(rectangle);
    }

    public static long ScRectangleF_position_get(long rectangle) {
        RectF rect = get(rectangle, RectF.class);
        return registerPart(rectangle, new PointF(rect.left, rect.top));
    }

    public static long ScRectangleF_size_get(long rectangle) {
        RectF rect = get(rectangle, RectF.class);
        return registerPart(rectangle, new float[]{rect.width(), rect.height()});
    }

    public static float ScPointF_x_get(long point) {
        return get(point, PointF.class).x;
    }

    public static float ScPointF_y_get(long point) {
        return get(point, PointF.class).y;
    }

    public static float ScSizeF_width_get(long size) {
        return get(size, float[].class)[0];
    }

    public static float ScSizeF_height_get(long size) {
        return get(size, float[].class)[1];
    }

    // Scanner settings and context.
    public static void sc_barcode_scanner_settings_set_restricted_scan_area(long settings, long rectangle,
                                                                            long point, int portrait) {
        get(settings, ScannerSettings.class).setRestrictedArea(get(rectangle, RectF.class),
                get(point, PointF.class), portrait != 0);
    }

    public static void sc_recognition_context_report_camera_facing_direction(long context, int direction) {
        get(context, RecognitionContext.class).setCameraFacingDirection(direction);
    }

    public static void sc_recognition_context_report_device_orientation(long context, int orientation) {
        get(context, RecognitionContext.class).setDeviceOrientation(orientation);
    }

    public static void sc_recognition_context_set_device_name(long context, String name) {
        get(context, RecognitionContext.class).setDeviceName(name);
    }

    // Focus.
    static final class FocusOptions {
        boolean focusAtPoint = true;
        boolean requiresInitialManualFocus = false;
        float autoFocusTriggerInterval = 1.0f;
        int supportedFocusModes = 0;
    }

    static final class FocusEvent {
        RectF rect;
        int trigger;
        int range;
    }

    /**
     * Decides when and where the camera focuses: continuous focus when the camera has it, else
     * an auto focus at the focus point every trigger interval; a manual focus is triggered once
     * at its point. Fixed-focus cameras are never triggered.
     */
    static final class FocusStateMachine {
        final FocusOptions options;
        long lastTrigger = 0;
        boolean initialFocusDone = false;
        PointF manualPoint = null;
        int rangeMin = SC_FOCUS_RANGE_FULL_get();

        FocusStateMachine(FocusOptions options) {
            this.options = options;
        }

        FocusEvent update() {
            FocusEvent event = new FocusEvent();
            event.range = this.rangeMin;
            long now = System.currentTimeMillis();
            if (this.manualPoint != null) {
                event.trigger = SC_FOCUS_TRIGGER_AT_POINT_get();
                event.rect = around(this.manualPoint);
                this.manualPoint = null;
                this.lastTrigger = now;
                this.initialFocusDone = true;
                return event;
            }

            int modes = this.options.supportedFocusModes;
            event.rect = around(new PointF(0.5f, 0.5f));
            if (this.options.requiresInitialManualFocus && !this.initialFocusDone) {
                event.trigger = SC_FOCUS_TRIGGER_NONE_get();
            } else if ((modes & SC_CAMERA_FOCUS_MODE_AUTO_get()) != 0) {
                event.trigger = SC_FOCUS_TRIGGER_CONTINUOUS_get();
            } else if ((modes & SC_CAMERA_FOCUS_MODE_MANUAL_get()) != 0 && this.options.focusAtPoint
                    && now - this.lastTrigger >= (long) (this.options.autoFocusTriggerInterval * 1000)) {
                event.trigger = SC_FOCUS_TRIGGER_AT_POINT_get();
                this.lastTrigger = now;
            } else {
                event.trigger = SC_FOCUS_TRIGGER_NONE_get();
            }
            return event;
        }

        private static RectF around(PointF point) {
            return new RectF(point.x - 0.125f, point.y - 0.125f, point.x + 0.125f, point.y + 0.125f);
        }
    }

    public static long new_ScFocusOptions() {
        return register(new FocusOptions());
    }

    public static void delete_ScFocusOptions(long options) {
        unregister(options);
    }

    public static void ScFocusOptions_focus_at_point_set(long options, int value) {
        get(options, FocusOptions.class).focusAtPoint = value != 0;
    }

    public static void ScFocusOptions_requires_initial_manual_focus_set(long options, int value) {
        get(options, FocusOptions.class).requiresInitialManualFocus = value != 0;
    }

    public static void ScFocusOptions_auto_focus_trigger_interval_set(long options, float seconds) {
        get(options, FocusOptions.class).autoFocusTriggerInterval = seconds;
    }

    public static void ScFocusOptions_supported_focus_modes_set(long options, int modes) {
        get(options, FocusOptions.class).supportedFocusModes = modes;
    }

    /**
     * The machine reads the options it was made with, so later changes to them still count.
     */
    public static long sc_focus_state_machine_new(long options) {
        return register(new FocusStateMachine(get(options, FocusOptions.class)));
    }

    public static void sc_focus_state_machine_release(long machine) {
        unregister(machine);
    }

    public static long sc_focus_state_machine_update(long machine) {
        return register(get(machine, FocusStateMachine.class).update());
    }

    public static void sc_focus_state_machine_manual_focus_at_xy(long machine, float x, float y) {
        get(machine, FocusStateMachine.class).manualPoint = new PointF(x, y);
    }

    public static void sc_focus_state_machine_set_focus_range(long machine, int min, int max) {
        get(machine, FocusStateMachine.class).rangeMin = min;
    }

    public static long ScFocusEvent_rect_get(long event) {
        return registerPart(event, new RectF(get(event, FocusEvent.class).rect));
    }

    public static int ScFocusEvent_trigger_get(long event) {
        return get(event, FocusEvent.class).trigger;
    }

    public static int ScFocusEvent_range_get(long event) {
        return get(event, FocusEvent.class).range;
    }

    public static void delete_ScFocusEvent(long event) {
        unregister(event);
    }
}
