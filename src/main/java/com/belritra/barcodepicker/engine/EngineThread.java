/*
 * Runs one background Handler thread that owns the camera controller, the recognition context, the
 * scan settings and the result collector, and routes nearly all work through messages to that
 * thread. The public Async and run methods post messages, and EngineHandler.handleMessage sends
 * each one to a private method that changes state on the engine thread. Camera frames arrive
 * through FrameAvailableListener and are queued as PROCESS_FRAME messages. onFrameReady then runs
 * queued actions, pushes changed settings to the scanner, and passes the frame either to OCR or to
 * the recognition context; finishFrame then updates focus, notifies listeners and closes the
 * frame. Setters only mark settingsDirty, so their changes take effect at the next processed
 * frame. The CONFIG message must be handled first, because it creates the camera, the recognition
 * context, the settings and the collector that most handlers use.
 */
package com.belritra.barcodepicker.engine;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.belritra.barcodepicker.BarcodePickerListener;
import com.belritra.barcodepicker.ScanArea;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.ViewListener;
import com.belritra.barcodepicker.engine.device.DeviceInfoProvider;
import com.belritra.barcodepicker.engine.ocr.OcrProcessor;
import com.belritra.recognition.BarcodeScanner;
import com.belritra.recognition.ImageDescription;
import com.belritra.recognition.Native;
import com.belritra.recognition.RecognitionContext;
import com.belritra.recognition.RecognitionException;
import com.belritra.recognition.ScannerSettings;
import com.belritra.recognition.Symbology;
import com.belritra.recognition.SymbologyFlag;

import app.camera.CameraController;
import app.camera.CameraParameterTuner;
import app.camera.FocusRequest;
import app.camera.FrameListener;
import app.camera.PreviewCamera;
import app.camera.frame.ByteFrame;
import app.camera.frame.CameraParameters;
import app.camera.frame.FrameSource;
import app.display.ScreenUtils;
import camera.callback.PreviewFrameCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;

/**
 * A HandlerThread whose looper runs engine operations one at a time. The getters getTorchState,
 * hasFlash, getZoom and getCameraFacing read camera from the calling thread instead of going
 * through the looper.
 */
public class EngineThread extends HandlerThread {

    /**
     * A weak reference, so getInstance returns the existing engine only while something else still
     * holds it strongly; after it is collected, a new engine and thread are created.
     */
    private static WeakReference<EngineThread> sInstance = null;

    /**
     * Kept so that onCameraOpened can apply it again to the focus machine it creates;
     * setOverlayMode maps 1 to the near range and 2 to the far range.
     */
    private int overlayMode;

    /**
     * The handler which runs on the engine thread.
     */
    private Handler engineHandler = null;

    /**
     * The camera controller used for obtaining frames from the
     * phone camera.
     */
    private CameraController camera = null;

    /**
     * The recognition context used for image processing.
     */
    private RecognitionContext recognitionContext = null;
    /**
     * The scanner created once in configureCamera; whenever settingsDirty is set, onFrameReady and
     * processFrame pass the current native settings to its applySettings.
     */
    private BarcodeScanner recognitionSettings = null;
    /**
     * Set by every method that changes settings and cleared only when a frame is about to be
     * processed, so a change waits until the next frame arrives.
     */
    private boolean settingsDirty = false;
    /**
     * Created fresh in every onCameraOpened; setOverlayMode, processPointOfInterest and
     * notifyPointOfInterest skip it while it is still null.
     */
    private FocusStateMachine focusMachine = null;

    /**
     * The preview target assigned by setPreviewCamera; assigning null stops the camera.
     */
    private PreviewCamera cameraConfig = null;

    /**
     * Both callbacks are created once and registered with each new camera controller in
     * configureCamera.
     */
    private FrameAvailableListener frameCallback = new FrameAvailableListener();
    private CameraEventListener cameraCallback = new CameraEventListener();

    /**
     * Flag which indicates whether the frame processing loop should continue operating.
     * If set to false, received frames are released without being processed.
     */
    private boolean engineActive = false;

    /**
     * Flag which indicates whether the camera frame is supposed to be processed
     */
    private boolean sendFramesToEngine = true;

    /**
     * An optional listener which is notified of error conditions such as camera open
     * failure or recognition engine errors.
     */
    private PickerCallback errorListener = null;

    /**
     * An optional frame listener which is notified every time a frame is processed
     * (use with care).
     */
    private WeakReference<PreviewFrameCallback> frameObserver = null;
    /**
     * These lists hold weak references, so the engine does not keep listeners alive; cleared
     * entries are skipped when notifying but stay in the list.
     */
    private List<WeakReference<BarcodePickerListener>> pickerListeners = null;
    private List<WeakReference<ResultListener>> resultListeners = null;
    private List<WeakReference<ViewListener>> viewListeners = null;
    /**
     * Replaced by setSettings at the end of each configureCamera; the default created there only
     * serves to build the native scanner.
     */
    private ScanSettings settings = null;
    /**
     * switchCameraAsync asks it whether a camera facing exists, from the caller's thread.
     */
    private CameraParameterTuner sensorConfig = null;
    /**
     * Taken from params.lowPowerMode. When true, orientation is fixed to portrait with rotation
     * 90, display rotation is not polled, and macro focus is never requested.
     */
    private boolean rotationLocked = false;
    /**
     * The last rotation seen by updateDisplayRotation. The constructor and configureCamera reset
     * it to -1.
     */
    private int displayRotation = -1;
    /**
     * Created once, bound to the scanner session; it holds the pending results and the active and
     * finished flags that runPendingAction checks.
     */
    private ScanResultCollector frameSubmitter = null;
    /**
     * Weak, so every use checks for null and skips its work if the context has been collected.
     */
    private WeakReference<Context> contextRef = null;
    /**
     * The constructor overrides this initial NO with IF_AVAILABLE.
     */
    private LocationMode locationMode = LocationMode.NO;
    /**
     * Time in milliseconds of the last location report; starting at 0 makes the first
     * refreshLocation pass the ten second check.
     */
    private long lastLocationTime = 0;

    /**
     * Cleared by the "location_highlighting_only" option; while false, notifyPickers returns
     * without telling any picker.
     */
    private boolean frameProcessingEnabled = true;
    private OcrProcessor ocrProcessor = null;
    /**
     * The last camera image rotation in degrees, given to the OCR processor and to each frame's
     * CameraParameters.
     */
    private int imageRotation;
    /**
     * A value of 1 sends frames to the OCR processor instead of the barcode recognizer; other
     * values mean barcode recognition.
     */
    private int ocrState = 0;
    /**
     * Actions from resume commands, run at the start of the next frame handled by onFrameReady,
     * before settings are applied.
     */
    private ArrayList<Runnable> pendingRunnables = new ArrayList<>();
    /**
     * Actions from RUN_ON_ENGINE, run only by the next frame that finds settingsDirty set, right
     * after the new settings reach the scanner.
     */
    private ArrayList<Runnable> deferredRunnables = new ArrayList<Runnable>();

    /**
     * Opens the camera device and starts display rotation polling unless rotation is locked. On
     * any exception it waits 500 ms and tries exactly once more; a second failure reports
     * onCameraAccessDenied. If the context has been collected, nothing is opened and no error is
     * reported.
     */
    private void startCameraWithRetry() {
        try {
            Context context = contextRef.get();
            if (context != null) {
                camera.openDevice(context);

                if (!rotationLocked) {
                    updateDisplayRotation();
                }
            }
        } catch (Exception e) {
            try {
                // This sleep blocks the engine looper, so every queued message, frames included,
                // waits as well.
                Thread.sleep(500);
            } catch (InterruptedException interrupted) {
                interrupted.printStackTrace();
            }

            try {
                Context context = contextRef.get();
                if (context != null) {
                    camera.openDevice(context);

                    if (!rotationLocked) {
                        updateDisplayRotation();
                    }
                }
            } catch (Exception retryError) {
                retryError.printStackTrace();
                PickerCallback listener = errorListener;
                if (listener != null) {
                    listener.onCameraAccessDenied();
                }
            }
        }
    }

    /**
     * Message codes used as msg.what, plus command codes used as msg.arg1 of COMMAND messages. The
     * two groups are separate, so a command code may share a value with a message code. Command
     * codes are also passed to errorListener.onTorchModeChanged.
     */
    private static class PrivateEngineConstants {

        /**
         * Message type: configure engine and camera.
         */
        private static final int CONFIG = 0;

        /**
         * Message type: assign camera config.
         */
        private static final int ASSIGN_CAMERA_CONFIG = 1;

        /**
         * Message type: initialize camera.
         */
        private static final int INIT_CAMERA = 2;

        /**
         * Message type: process frame.
         */
        private static final int PROCESS_FRAME = 3;

        /**
         * Message type: execute a command.
         */
        private static final int COMMAND = 4;

        /**
         * Message type: set the ID for this engine of the camera to show.
         */
        private static final int SET_ZOOM_LEVEL = 25;

        /**
         * Execute command: pause frame processing.
         */
        private static final int COMMAND_PAUSE = 0;

        /**
         * Execute command: resume (start) frame processing.
         */
        private static final int COMMAND_RESUME_ACTIVE = 1;
        /**
         * Like COMMAND_RESUME_ACTIVE, but resumeEngine(true) leaves engineActive unchanged, so
         * frames stay unprocessed unless the engine is already active.
         */
        private static final int COMMAND_RESUME_PAUSED = 2;

        /**
         * Execute command: stop and close the camera.
         */
        private static final int COMMAND_STOP = 3;

        /**
         * Execute command: action was executed.
         */
        private static final int COMMAND_ACTION_STARTED = 4;

        /**
         * Further message codes for handleMessage; numbers that are skipped have no case there.
         */
        private static final int SET_SHARP_ENABLED = 7;
        private static final int SET_BLURRY_ENABLED = 8;
        private static final int SET_SYMBOLOGY_GROUP = 9;
        private static final int SET_FORCE_2D = 10;
        private static final int SET_DEFAULT_LOCATION = 11;
        private static final int SET_SIZE_SELECTOR_TYPE = 12;
        private static final int SET_SYMBOLOGY = 15;
        private static final int SET_CAMERA_FACING = 16;
        private static final int SET_OVERLAY_MODE = 17;
        private static final int SET_POINT_OF_INTEREST_ASYNC = 18;
        private static final int SET_RECOGNITION_ENABLED = 19;
        private static final int SET_ZOOM = 20;
        private static final int SET_MAX_NUMBER_OF_RESULTS = 21;
        private static final int SET_POINT_OF_INTEREST = 22;
        private static final int SET_TORCH_ASYNC = 23;
        private static final int SET_ZOOM_FACTOR = 24;
        private static final int SET_FRAME_OBSERVER_ASYNC = 26;
        private static final int REGISTER_PREVIEW_BUFFERS = 27;
        private static final int RESET_ENGINE = 28;
        private static final int SET_ACTIVE_SYMBOLOGY = 29;
        private static final int ADD_PICKER = 30;
        private static final int SET_MACHINE_READABLE_ZONE_ENABLED = 31;
        private static final int UPDATE_DISPLAY_ROTATION = 32;
        private static final int ADJUST_SCAN_AREA = 33;
        private static final int ADD_CAMERA_LISTENER = 34;
        private static final int SET_ERROR_LISTENER = 35;
        private static final int SET_SETTINGS = 36;
        private static final int REMOVE_PICKER = 38;
        private static final int PROCESS_RAW_FRAME = 39;
        private static final int SET_GLARE_COMPENSATION = 40;
        private static final int ADD_RESULT_LISTENER = 41;
        private static final int REMOVE_RESULT_LISTENER = 42;
        private static final int SET_DEVICE_NAME = 43;
        private static final int INTERRUPT_ENGINE = 44;
        private static final int DUMMY_FRAME = 45;
        private static final int SET_OCR_STATUS = 46;
        private static final int ADD_VIEW_LISTENER = 47;
        private static final int REMOVE_VIEW_LISTENER = 48;
        private static final int RUN_ON_ENGINE = 49;
    }

    public enum LocationMode {
        IF_AVAILABLE, NO
    }

    /**
     * Returns the live instance or creates a new one; creating one also starts a new engine
     * thread.
     */
    public static EngineThread getInstance() {
        EngineThread engineThread = (sInstance != null) ? sInstance.get() : null;
        if (engineThread == null) {
            engineThread = new EngineThread();
            sInstance = new WeakReference<EngineThread>(engineThread);
        }

        return engineThread;
    }

    /**
     * start() must run before getLooper(), which waits until the new thread has prepared its
     * looper; this binds the handler to the engine thread.
     */
    public EngineThread() {
        /* initialize thread */
        super("engine thread");
        pickerListeners = new ArrayList<WeakReference<BarcodePickerListener>>();
        resultListeners = new ArrayList<WeakReference<ResultListener>>();
        viewListeners = new ArrayList<WeakReference<ViewListener>>();
        start();
        engineHandler = new EngineHandler(getLooper());
        frameObserver = null;
        displayRotation = -1;
        errorListener = null;
        locationMode = LocationMode.IF_AVAILABLE;
    }

    /**
     * Maps the camera image rotation in degrees to a native device orientation. For the front
     * camera, 90 and 270 swap portrait and upside down because the image is mirrored. For example,
     * 90 gives PORTRAIT with the back camera and PORTRAIT_UPSIDE_DOWN with the front camera.
     * Values other than 0, 90, 180 and 270 give UNKNOWN.
     */
    private int getSensorOrientation(int rotationDegrees) {
        boolean isMirrored = camera.getFacing() ==
                CameraController.CameraFacing.FRONT;

        switch (rotationDegrees) {
            case 0:
                return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_RIGHT_get();
            case 90:
                return isMirrored ?
                        Native.SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get() :
                        Native.SC_DEVICE_ORIENTATION_PORTRAIT_get();
            case 180:
                return Native.SC_DEVICE_ORIENTATION_LANDSCAPE_LEFT_get();
            case 270:
                return isMirrored ?
                        Native.SC_DEVICE_ORIENTATION_PORTRAIT_get() :
                        Native.SC_DEVICE_ORIENTATION_PORTRAIT_UPSIDE_DOWN_get();
            default:
                return Native.SC_DEVICE_ORIENTATION_UNKNOWN_get();
        }
    }

    /**
     * Converts degrees to a scanner rotation. When mirrored is false, the front camera swaps 90
     * and 270 as in getSensorOrientation. When mirrored is true, 0 and 180 give reversed landscape
     * and every other accepted value gives reversed portrait. A value such as 360 passes the check
     * and falls to the default case: UNKNOWN without mirroring, REVERSED_PORTRAIT with it.
     */
    private int toRecognitionRotation(int rotationDegrees, boolean mirrored) {
        if (rotationDegrees % 90 != 0 || rotationDegrees < 0) {
            throw new IllegalArgumentException("rotation must be a multiple of 90 and larger or equal to zero");
        }

        if (!mirrored) {
            boolean isMirrored = camera.getFacing() ==
                    CameraController.CameraFacing.FRONT;

            switch (rotationDegrees) {
                case 0:
                    return BarcodeScanner.ROTATION_0;
                case 90:
                    return isMirrored ? BarcodeScanner.ROTATION_270 : BarcodeScanner.ROTATION_90;
                case 180:
                    return BarcodeScanner.ROTATION_180;
                case 270:
                    return isMirrored ? BarcodeScanner.ROTATION_90 : BarcodeScanner.ROTATION_270;
                default:
                    return BarcodeScanner.ROTATION_UNKNOWN;
            }

        } else {
            switch (rotationDegrees) {
                case 0:
                case 180:
                    return BarcodeScanner.ROTATION_REVERSED_LANDSCAPE;
                default:
                    return BarcodeScanner.ROTATION_REVERSED_PORTRAIT;
            }
        }
    }

    /**
     * Runs on the engine looper, so every handler it calls sees engine state from one thread only.
     */
    private final class EngineHandler extends Handler {
        public EngineHandler(Looper looper) {
            super(looper);
        }

        /**
         * Main loop of the engine thread.
         * @param msg message object
         */
        @Override
        public void handleMessage(android.os.Message msg) {
            // Codes without a case are ignored.
            switch (msg.what) {
                case PrivateEngineConstants.PROCESS_FRAME:
                    onFrameReady((ResultTypes.Pair) msg.obj);
                    break;

                case PrivateEngineConstants.CONFIG:
                    configureCamera((ViewParams) msg.obj);
                    break;

                case PrivateEngineConstants.ASSIGN_CAMERA_CONFIG:
                    setPreviewCamera((PreviewCamera) msg.obj);
                    break;

                case PrivateEngineConstants.INIT_CAMERA:
                    updateCameraOrientation((Context) msg.obj);
                    break;

                case PrivateEngineConstants.COMMAND:
                    handleEngineCommand(msg.arg1, (Runnable) msg.obj);
                    break;

                case PrivateEngineConstants.SET_TORCH_ASYNC:
                    setTorch((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_OVERLAY_MODE:
                    setOverlayMode(msg.arg1);
                    break;

                case PrivateEngineConstants.RUN_ON_ENGINE:
                    // Does not run the action yet; it waits in deferredRunnables until a frame
                    // finds settingsDirty set.
                    deferredRunnables.add((Runnable) msg.obj);
                    break;

                case PrivateEngineConstants.SET_SHARP_ENABLED:
                    setSharpEnabled((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_BLURRY_ENABLED:
                    setBlurryEnabled((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_FORCE_2D:
                    setForce2D((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_GLARE_COMPENSATION:
                    setGlareCompensation((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_DEFAULT_LOCATION:
                    setCheckDefaultLocation((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_DEVICE_NAME:
                    setDeviceName((String) msg.obj);
                    break;

                case PrivateEngineConstants.SET_POINT_OF_INTEREST:
                    notifyPointOfInterest((PointF) msg.obj);
                    break;

                case PrivateEngineConstants.SET_POINT_OF_INTEREST_ASYNC:
                    setPointOfInterest((PointF) msg.obj);
                    break;

                case PrivateEngineConstants.SET_SIZE_SELECTOR_TYPE:
                    applySizeSelectorType((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_ZOOM:
                    applyZoom(((Float) msg.obj));
                    break;

                case PrivateEngineConstants.SET_ZOOM_FACTOR:
                    applyZoomFactor(((Float) msg.obj));
                    break;

                case PrivateEngineConstants.SET_SETTINGS:
                    setSettings((ScanSettings) msg.obj);
                    break;

                case PrivateEngineConstants.SET_RECOGNITION_ENABLED:
                    setRecognitionEnabled((boolean) msg.obj);
                    break;


                case PrivateEngineConstants.RESET_ENGINE:
                    resetEngine();
                    break;

                case PrivateEngineConstants.ADD_CAMERA_LISTENER:
                    // Needs the camera controller created by an earlier CONFIG message.
                    camera.addListener((app.camera.CameraEventListener) msg.obj);
                    break;

                case PrivateEngineConstants.DUMMY_FRAME:
                    // Finishes a frame without recognition. With null frame data the frame
                    // observer is skipped, and with a null exception the error listener receives
                    // onResultsAvailable.
                    finishFrame((ResultTypes.Pair) msg.obj, null, null);
                    break;

                case PrivateEngineConstants.SET_ERROR_LISTENER:
                    setErrorListener((PickerCallback) msg.obj);
                    break;

                case PrivateEngineConstants.SET_SYMBOLOGY_GROUP:
                    setSymbologyGroupEnabled((Boolean) msg.obj);
                    break;

                case PrivateEngineConstants.SET_SYMBOLOGY:
                    setSymbologyEnabled(msg.arg1, msg.arg2 != 0);
                    break;

                case PrivateEngineConstants.SET_MAX_NUMBER_OF_RESULTS:
                    setMaxResults((Integer) msg.obj);
                    break;

                case PrivateEngineConstants.SET_ACTIVE_SYMBOLOGY:
                    // arg1 from 0 to 7 selects a mode flag through toSymbologyFlag; any other
                    // value gives the default flag.
                    settings.getSection(Symbology.FLAG_CONFIGURABLE)
                            .setFlags(toSymbologyFlag(msg.arg1));
                    settingsDirty = true;
                    break;

                case PrivateEngineConstants.ADD_RESULT_LISTENER:
                    addResultListener((ResultListener) msg.obj);
                    break;

                case PrivateEngineConstants.REMOVE_RESULT_LISTENER:
                    removeResultListener((ResultListener) msg.obj);
                    break;

                case PrivateEngineConstants.ADD_VIEW_LISTENER:
                    addViewListener((ViewListener) msg.obj);
                    break;

                case PrivateEngineConstants.REMOVE_VIEW_LISTENER:
                    removeViewListener((ViewListener) msg.obj);
                    break;

                case PrivateEngineConstants.ADD_PICKER:
                    addPicker((BarcodePickerListener) msg.obj);
                    break;

                case PrivateEngineConstants.SET_MACHINE_READABLE_ZONE_ENABLED:
                    setTinyMode((boolean) msg.obj);
                    break;

                case PrivateEngineConstants.REMOVE_PICKER:
                    removePicker((BarcodePickerListener) msg.obj);
                    break;

                case PrivateEngineConstants.PROCESS_RAW_FRAME:
                    processFrame((byte[]) msg.obj, msg.arg1, msg.arg2);
                    break;

                case PrivateEngineConstants.SET_FRAME_OBSERVER_ASYNC:
                    setFrameObserver((PreviewFrameCallback) msg.obj);
                    break;

                case PrivateEngineConstants.SET_CAMERA_FACING:
                    setCameraFacing((Integer) msg.obj);
                    break;

                case PrivateEngineConstants.SET_ZOOM_LEVEL:
                    applyZoomLevel((Integer) msg.obj);
                    break;

                case PrivateEngineConstants.REGISTER_PREVIEW_BUFFERS:
                    camera.registerPreviewBuffers();
                    break;

                case PrivateEngineConstants.ADJUST_SCAN_AREA:
                    // Stores the rectangle for the area index in arg1, then recomputes the native
                    // scan area and point of interest.
                    settings.setScanArea(msg.arg1, (RectF) msg.obj);
                    processPointOfInterest(settings);
                    break;

                case PrivateEngineConstants.SET_OCR_STATUS:
                    setOcrState(msg.arg1);
                    break;

                case PrivateEngineConstants.UPDATE_DISPLAY_ROTATION:
                    updateDisplayRotation();
                    break;

                case PrivateEngineConstants.INTERRUPT_ENGINE:
                    // Stops and closes the camera before reaching the barrier, so the waiting
                    // runOnEngineBlocking caller continues only after the camera is down.
                    handleEngineCommand(PrivateEngineConstants.COMMAND_STOP, null);
                    try {
                        ((CyclicBarrier) msg.obj).await();
                    } catch (Exception e) {
                        /* ignored */
                    }
                    break;
            }
        }
    }

    /**
     * Forwards camera frames to the engine thread.
     */
    private final class FrameAvailableListener
            implements
                FrameListener {

        /**
         * Closes frames at once while the engine is inactive, so they are never queued.
         * onFrameReady checks engineActive again, because it can change while a PROCESS_FRAME
         * message is waiting.
         */
        @Override
        public void onFrame(FrameSource source, CameraParameters params) {
            // While the engine is active the frame is sent to the engine thread,
            // otherwise it is closed.
            if (!EngineThread.this.engineActive) {
                source.close();
                return;
            }

            // The source and its parameters travel together as one message object to onFrameReady.
            ResultTypes.Pair data = new ResultTypes.Pair();
            data.first = source;
            data.second = params;

            engineHandler.sendMessage(
                    engineHandler.obtainMessage(
                            PrivateEngineConstants.PROCESS_FRAME,
                            data
                    )
            );
        }
    }

    /**
     * Listener for receiving events from the Camera Controller.
     *
     */
    private final class CameraEventListener
            implements
                app.camera.CameraEventListener {

        /**
         * When a camera device is opened this method updates the orientation
         * and sets up the focus behaviour.
         */
        @Override
        public void onCameraOpened(CameraController sender, CameraController.CameraFacing camera, int width,
                                   int height) {
            // Store the frame size of the preview image
            frameSubmitter.setSize(width, height);

            Context context = contextRef.get();
            if (context != null) {
                updateCameraOrientation(context);
            }

            if (camera == CameraController.CameraFacing.FRONT) {
                Native.sc_recognition_context_report_camera_facing_direction(recognitionContext.getHandle(),
                        Native.SC_CAMERA_FACING_DIRECTION_FRONT_get());
            } else {
                Native.sc_recognition_context_report_camera_facing_direction(recognitionContext.getHandle(),
                        Native.SC_CAMERA_FACING_DIRECTION_BACK_get());
            }

            // Setup the auto focus behaviour.
            NativeFocusOptions focusOptions = new NativeFocusOptions();
            focusOptions.setFocusAtPoint(true);
            focusOptions.setRequiresInitialManualFocus(false);

            int supportedModes = EngineThread.this.camera.getSupportedFocusModes();
            ScannerSettings nativeSettings = settings.getNativeSettings();

            // The supported modes form a bit mask; auto is preferred, then manual, and fixed is
            // used when neither bit is set.
            if ((Native.SC_CAMERA_FOCUS_MODE_AUTO_get() & supportedModes) != 0) {
                nativeSettings.setFocusMode(Native.SC_CAMERA_FOCUS_MODE_AUTO_get());
            } else if ((Native.SC_CAMERA_FOCUS_MODE_MANUAL_get() & supportedModes) != 0) {
                nativeSettings.setFocusMode(Native.SC_CAMERA_FOCUS_MODE_MANUAL_get());
            } else {
                nativeSettings.setFocusMode(Native.SC_CAMERA_FOCUS_MODE_FIXED_get());
            }

            // The chosen focus mode reaches the scanner only when the next frame applies the dirty
            // settings.
            settingsDirty = true;

            focusOptions.setSupportedFocusModes(supportedModes);
            // The interval is given in milliseconds and converted to seconds, so 500 becomes 0.5;
            // zero or negative values fall back to one second.
            if (settings.getInt("focus_trigger_interval") > 0) {
                focusOptions.setAutoFocusTriggerInterval(
                        settings.getInt("focus_trigger_interval") * 0.001f
                );
            } else {
                focusOptions.setAutoFocusTriggerInterval(1.0f);
            }


            // A value of 0 selects the fixed focus machine; any other value selects the full state
            // machine.
            if (settings.getInt("focusStateMachineEnabled") == 0) {
                focusMachine = new FixedFocusMachine(focusOptions);
            } else {
                focusMachine = new FocusStateMachine(focusOptions);
            }

            // The focus machine was just replaced, so the stored overlay mode's focus range is
            // applied to it again.
            setOverlayMode(overlayMode);
            FocusRequest request = focusMachine.updateFocus(
                    EngineThread.this.camera.isMacroFocusSupported() && !rotationLocked);

            EngineThread.this.camera.requestFocus(request);
        }

        @Override
        public void onCameraError(String message) {
            if (errorListener != null)
                errorListener.onCameraAccessDenied();
        }

        @Override
        public void onCameraClosed() {

        }
    }

    /**
     * Refresh the location and report it to the engine, at most every ten seconds.
     */
    private void refreshLocation() {
        if (locationMode == LocationMode.NO){
            return;
        }
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastLocationTime) > 10000){
            Context context = contextRef.get();
            if (context != null) {
                setLocation(DeviceInfoProvider.getInstance().getLocation(context));
                lastLocationTime = currentTime;
            }
        }
    }

    /**
     * Clears engineActive first, so frames arriving from now on are closed unprocessed. Removing
     * the queued UPDATE_DISPLAY_ROTATION message ends the rotation polling loop.
     */
    private void stopCamera() {
        engineActive = false;
        camera.release();
        recognitionContext.endSession();
        engineHandler.removeMessages(PrivateEngineConstants.UPDATE_DISPLAY_ROTATION);
    }

    /**
     * Checked after each listener callback. If the collector is active, the recognizer restarts
     * and the camera is stopped and closed; if it is finished, the engine pauses and the flags are
     * cleared. Returning true tells the caller to stop notifying further listeners.
     */
    private boolean runPendingAction() {
        if (frameSubmitter.isActive()) {
            frameSubmitter.restartRecognizer();
            handleEngineCommand(PrivateEngineConstants.COMMAND_STOP, null);
            return true;
        }
        if (frameSubmitter.isFinished()) {
            handleEngineCommand(PrivateEngineConstants.COMMAND_PAUSE, null);
            frameSubmitter.clearFlags();
            return true;
        }
        return false;
    }

    /**
     * Gives pending results to each live picker in turn, stopping as soon as a picker's handling
     * triggers a stop or a pause.
     */
    private void notifyPickers() {
        if (!frameProcessingEnabled) {
            return;
        }

        if(!frameSubmitter.hasPending()) {
            return;
        }
        for (WeakReference<BarcodePickerListener> ref : pickerListeners) {

            if (ref.get() != null) {
                (ref.get()).onPendingResults(frameSubmitter);

                if (runPendingAction()) {
                    return;
                }
            }
        }
    }

    /**
     * Posted after the command message, so in queue order the preview buffers are registered only
     * after that command has been handled.
     */
    private void startPreview() {
        engineHandler.sendEmptyMessage(PrivateEngineConstants.REGISTER_PREVIEW_BUFFERS);
    }

    /**
     * Drops queued frames that have not been processed yet, so a command posted next is handled
     * before any stale frame.
     */
    private void removeFrameMessages() {
        engineHandler.removeMessages(PrivateEngineConstants.PROCESS_FRAME);
    }

    private void resetEngine() {
        recognitionContext.startNewSession();
    }

    /**
     * Resets the collector so scanning resumes without results left over from before, then opens
     * the camera. With instant true, engineActive is left as it was.
     */
    private void resumeEngine(boolean instant) {
        // the frame submitter needs to be reseted since we're resuming the scanning
        // within a clear state, free of any pending state
        frameSubmitter.reset();
        startCameraWithRetry();

        if (!instant) {
            engineActive = true;
        }
    }

    /**
     * Shuts down the camera controller.
     */
    private void closeCamera() {
        camera.closeCamera();
    }

    /**
     * While the camera is closed, this only records the wanted flash mode. While it is open, it
     * acts only on a switch from OFF to on or from ON to off, so a request made during a SWITCHING
     * state is ignored. The camera restarts to apply the mode, view listeners get event 0 with 1
     * for on and 0 for off, and the preview buffers are registered again.
     */
    private void setTorch(boolean state) {
        if (!camera.isCameraOpen()) {
            camera.setFlashMode(state ? CameraController.FlashMode.ON :
                    CameraController.FlashMode.OFF);
            return;
        }

        if ((state && (camera.getFlashMode() != CameraController.FlashMode.OFF)) ||
                (!state && (camera.getFlashMode() != CameraController.FlashMode.ON))) {
            return;
        }

        if (state) {
            camera.setFlashMode(CameraController.FlashMode.SWITCHING_ON);
        } else {
            camera.setFlashMode(CameraController.FlashMode.SWITCHING_OFF);
        }

        /* Make sure that no pending frames are processed while switching. */
        removeFrameMessages();

        /* switch to given mode */
        Context context = contextRef.get();
        if (context != null) {
            camera.start(context);
        }

        notifyViewListeners(0, state ? 1 : 0);

        camera.registerPreviewBuffers();
    }

    private void setCheckDefaultLocation(boolean state) {
        settings.put("check_default_location", state);
        settingsDirty = true;
    }

    /**
     * Drops queued frames, then posts COMMAND_RESUME_PAUSED when instantResume is true and
     * COMMAND_RESUME_ACTIVE otherwise, with the runnable to run at the next frame.
     */
    public void resumeAsync(boolean instantResume, Runnable runnable) {
        removeFrameMessages();
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.COMMAND,
                        instantResume ?
                                PrivateEngineConstants.COMMAND_RESUME_PAUSED :
                                PrivateEngineConstants.COMMAND_RESUME_ACTIVE, 0,
                        runnable
                )
        );
        startPreview();
    }

    public String getLicenseName() {
        return Native.sc_license_name();
    }

    public void setTinyMode(boolean state) {
        settings.getSection(Symbology.PRIMARY_GROUP).setExtensionEnabled("tiny", state);
        settingsDirty = true;
    }

    public boolean hasFlash() {
        return camera != null && camera.hasFlash();
    }

    /**
     * Posts COMMAND_ACTION_STARTED, which sets the engine active, starts a new recognition session
     * and then runs the action on the engine thread.
     */
    public void runOnEnginePaused(Runnable action) {
        removeFrameMessages();
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.COMMAND,
                        PrivateEngineConstants.COMMAND_ACTION_STARTED,
                        0,
                        action
                )
        );
        startPreview();
    }

    public void setTorchAsync(boolean state) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.SET_TORCH_ASYNC, state)
        );
    }

    private void applyZoomLevel(int level) {
        camera.setZoomLevel(level);
    }

    /**
     * Polls the display rotation every 60 ms by posting itself again. Only when the rotation
     * differs from the last one does it reorient the camera and call onFrameSizeChanged. The loop
     * ends when stopCamera removes the message or when the context is gone.
     */
    private void updateDisplayRotation() {
        Context context = contextRef.get();
        if (context != null) {
            int rotation = ScreenUtils.getRotationDegrees(context);

            // Only update the orientation when the display rotation changed.
            if (rotation != displayRotation) {
                updateCameraOrientation(context);
                displayRotation = rotation;

                if (errorListener != null) {
                    errorListener.onFrameSizeChanged();
                }
            }

            engineHandler.sendEmptyMessageDelayed(PrivateEngineConstants.UPDATE_DISPLAY_ROTATION, 60);
        }
    }

    private void setForce2D(boolean force) {
        settings.put("force_2d_recognition", force);
        settingsDirty = true;
    }

    private void setGlareCompensation(boolean on) {
        settings.put("glare_compensation_enabled", on);
        settingsDirty = true;
    }

    /**
     * Checks the current state of the torch.
     *
     * @return the current flash mode.
     */
    public CameraController.FlashMode getTorchState() {
        if (camera == null) {
            return CameraController.FlashMode.OFF;
        }
        return camera.getFlashMode();
    }

    /**
     * Builds a matrix in normalized coordinates that rotates by minus the device rotation about
     * the centre (0.5, 0.5) and mirrors horizontally for the front camera. With the default
     * rotation of 90, the point (1, 0.5) becomes (0.5, 0). The OCR processor gets the transformed
     * point, while the focus machine gets the untransformed one. The computed scan area is then
     * written into the native settings.
     */
    private void processPointOfInterest(ScanSettings settings) {
        // Compute the camera rotation
        Context context = contextRef.get();
        // Used when there is no context or rotation is locked.
        int deviceRotation = 90;

        if (context != null && !rotationLocked) {
            deviceRotation = camera.getImageRotation(context);
        }

        // Compute the needed rotation and set the scan area.
        Matrix matrix = new Matrix();
        matrix.postRotate(-deviceRotation, 0.5f, 0.5f);
        if (camera.getFacing() == CameraController.CameraFacing.FRONT){
            matrix.postScale(-1, 1, 0.5f, 0.5f);
        }

        ScanArea computed = computeScanArea(matrix, settings);

        // Compute and transform the point of interest
        PointF pointOfInterest = settings.getPointOfInterest();
        float points[] = new float[]{pointOfInterest.x, pointOfInterest.y};
        matrix.mapPoints(points);

        // Update the point of interest
        if (ocrProcessor != null) {
            ocrProcessor.setPointOfInterest(points[0], points[1]);
        }

        if (focusMachine != null) {
            focusMachine.setFocusPoint(pointOfInterest.x, pointOfInterest.y);
        }

        // Transform and set the scan area
        copyScanArea(computed, settings.getNativeSettings());
    }

    /**
     * Passes a native orientation constant to the recognition context right away, without waiting
     * for settingsDirty.
     */
    private void reportDeviceOrientation(int nativeOrientation) {
        Native.sc_recognition_context_report_device_orientation(recognitionContext.getHandle(), nativeOrientation);
    }

    private void setMaxResults(int maxResults) {
        settings.setMaxResults(maxResults);
        settingsDirty = true;
    }

    /**
     * Notifies view listeners with event 2 only when the state actually changes.
     */
    private void setOcrState(int state) {
        if (ocrState != state) {
            ocrState = state;
            notifyViewListeners(2, state);
        }
    }

    private void setRecognitionEnabled(boolean enabled) {
        settings.setRecognitionEnabled(enabled);
        processPointOfInterest(settings);
    }

    /**
     * Matches with equals and removes only the first match; returning right after the removal
     * keeps the for-each loop from continuing over a modified list.
     */
    private void removeResultListener(ResultListener listener) {
        if (listener == null) {
            return;
        }

        for (WeakReference<ResultListener> ref : resultListeners) {
            if (listener.equals(ref.get())) {
                resultListeners.remove(ref);
                return;
            }
        }

    }

    // Public wrappers
    public void removePickerAsync(BarcodePickerListener listener) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(PrivateEngineConstants.REMOVE_PICKER, listener)
        );
    }

    /**
     * Changes the preview size selection, drops queued frames that use the old size, and registers
     * new preview buffers; nothing happens without a context.
     */
    private void applySizeSelectorType(boolean useDefaultSizeSelector) {
        /* (re)store the new size selector */
        Context context = contextRef.get();
        if (context != null) {
            camera.setSizeSelectorType(useDefaultSizeSelector, context);
            engineHandler.removeMessages(PrivateEngineConstants.PROCESS_FRAME);
            camera.registerPreviewBuffers();
        }
    }

    /**
     * The new settings object is applied in full through applySettings, which also marks them
     * dirty.
     */
    private void setSettings(ScanSettings settings) {
        this.settings = settings;
        applySettings(this.settings);
    }

    public void removeResultListenerAsync(ResultListener listener) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.REMOVE_RESULT_LISTENER, listener)
        );
    }

    /**
     * Matches by identity, unlike removeResultListener.
     */
    private void removePicker(BarcodePickerListener picker) {
        for (WeakReference<BarcodePickerListener> ref : pickerListeners) {
            if (ref.get() == picker) {
                pickerListeners.remove(ref);
                return;
            }
        }
    }

    /**
     * A value of 1 means the front camera and any other value the back camera. Choosing the
     * current facing does nothing. Otherwise the camera restarts and view listeners get event 1
     * with the raw value.
     */
    private void setCameraFacing(int facing) {
        CameraController.CameraFacing facingType = CameraController.CameraFacing.BACK;
        if (facing == 1) {
            facingType = CameraController.CameraFacing.FRONT;
        }

        if (facingType == this.camera.getFacing()) {
            return;
        }

        camera.setFacing(facingType);

        Context context = contextRef.get();
        if (context != null) {
            camera.start(context);
        }

        notifyViewListeners(1, facing);
    }

    public float getZoom() {
        return camera == null ? 0 : camera.getZoomFactor();
    }

    private void setErrorListener(PickerCallback listener) {
        this.errorListener = listener;
    }

    /**
     * Maps 0 to 7 to flags; any other value falls through to DEFAULT.
     */
    private int toSymbologyFlag(int symbology) {
        switch (symbology) {
            case 0:
                return SymbologyFlag.DEFAULT;
            case 1:
                return SymbologyFlag.MODE_1;
            case 2:
                return SymbologyFlag.MODE_2;
            case 3:
                return SymbologyFlag.MODE_3;
            case 4:
                return SymbologyFlag.MODE_4;
            case 5:
                return SymbologyFlag.MODE_5;
            case 6:
                return SymbologyFlag.MODE_6;
            case 7:
                return SymbologyFlag.MODE_7;
        }

        return SymbologyFlag.DEFAULT;
    }

    public void setFrameObserverAsync(PreviewFrameCallback listener) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.SET_FRAME_OBSERVER_ASYNC, listener)
        );
    }

    public void addPickerAsync(BarcodePickerListener picker) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(PrivateEngineConstants.ADD_PICKER, picker)
        );
    }

    /**
     * Posts COMMAND_PAUSE, which makes the engine inactive and then runs the runnable on the
     * engine thread.
     */
    public void runOnEngine(Runnable runnable) {
        removeFrameMessages();
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.COMMAND,
                        PrivateEngineConstants.COMMAND_PAUSE, 0, runnable
                )
        );
        startPreview();
    }

    /*
     * ENGINE COMMANDS AND CALLBACKS
     */
    private void configureCamera(ViewParams params) {
        this.contextRef = params.contextRef;
        cameraConfig = null;
        pickerListeners.clear();
        frameObserver = null;
        displayRotation = -1;
        errorListener = null;
        this.camera = CameraController.createCameraController(
                this.contextRef.get(), params.picker
        );
        this.camera.addListener(cameraCallback);
        this.camera.attach(params.cameraSettings, frameCallback);
        this.camera.setFlashMode(CameraController.FlashMode.OFF);

        CameraController.CameraFacing facing = CameraController.CameraFacing.BACK;
        // Facing value 1 means front; anything else stays back.
        if (params.picker.getCameraFacing() == 1) {
            facing = CameraController.CameraFacing.FRONT;
        }
        this.camera.setFacing(facing);
        this.sensorConfig = params.cameraSettings;
        rotationLocked = params.lowPowerMode;

        if (recognitionContext == null) {
            RecognitionContext.setPlatformName(PlatformConstants.platformName);
            recognitionContext = RecognitionContext.create(params.contextRef.get(),
                    params.appKey, params.storageDir);

            settings = ScanSettings.createDefault();
            recognitionSettings = BarcodeScanner.create(recognitionContext,
                    settings.getNativeSettings());
            frameSubmitter = new ScanResultCollector(recognitionSettings.getSession());
        }

        if (ocrProcessor == null) {
            ocrProcessor = new OcrProcessor(frameSubmitter, new ResultTypes.Marker() {});
            try {
                ocrProcessor.initialize(params.contextRef.get());
            } catch (Exception e) {
                e.printStackTrace();
            }
            ocrState = 0;
        }

        setSettings(params.picker);
    }

    /**
     * A non-null config is attached to the camera; if attaching fails, the camera is stopped and
     * onCameraAccessDenied is reported. A null config only stops the camera.
     */
    private void setPreviewCamera(PreviewCamera previewCamera) {
        cameraConfig = previewCamera;
        if (cameraConfig != null) {
            if (!camera.attachPreview(cameraConfig)) {
                stopCamera();
                if (errorListener != null) {
                    errorListener.onCameraAccessDenied();
                }
            }
            return;
        }
        stopCamera();
    }

    public void addCameraListenerAsync(
            app.camera.CameraEventListener listener) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(PrivateEngineConstants.ADD_CAMERA_LISTENER, listener)
        );
    }

    /**
     * Adds a result listener to the result listener list.
     * @param listener  new result listener.
     */
    private void addResultListener(ResultListener listener) {
        if (listener == null) {
            return;
        }

        for (WeakReference<ResultListener> ref : resultListeners) {
            if (ref.get() == listener) {
                // the listener is already in the list
                return;
            }
        }

        resultListeners.add(new WeakReference<ResultListener>(listener));
    }

    public void setErrorListenerAsync(PickerCallback listener) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.SET_ERROR_LISTENER, listener)
        );
    }

    private void removeViewListener(ViewListener listener) {
        if(listener == null) {
            return;
        }

        for (WeakReference<ViewListener> ref : viewListeners) {
            if (listener.equals(ref.get())) {
                viewListeners.remove(ref);
                return;
            }
        }
    }

    public void addResultListenerAsync(ResultListener listener) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.ADD_RESULT_LISTENER, listener)
        );
    }

    private void addPicker(BarcodePickerListener pickerListener) {
        if (pickerListener == null) {
            return;
        }

        for (WeakReference<BarcodePickerListener> ref : pickerListeners) {
            if (ref.get() == pickerListener) {
                // barcode picker listener already exists
                return;
            }
        }

        pickerListeners.add(new WeakReference<BarcodePickerListener>(pickerListener));
    }

    /**
     * Blocks the caller until the engine thread has stopped and closed the camera, then runs the
     * runnable on the caller's thread, not on the engine thread. It must not be called from the
     * engine thread, because the barrier needs the handler to run INTERRUPT_ENGINE.
     */
    public void runOnEngineBlocking(Runnable runnable) {
        CyclicBarrier barrier = new CyclicBarrier(2);
        engineHandler.sendMessage(
                engineHandler.obtainMessage(PrivateEngineConstants.INTERRUPT_ENGINE, barrier)
        );
        try {
            barrier.await();
        } catch (Exception e) {
            /* ignored */
        }

        if (runnable != null) {
            runnable.run();
        }
    }

    /**
     * Asks the focus machine to focus at the raw point; the scan settings are left unchanged.
     */
    private void notifyPointOfInterest(PointF point) {
        if (focusMachine != null) {
            focusMachine.manualFocusAt(point.x, point.y);
        }
    }

    public void setSharpEnabled(boolean state) {
        settings.put("sharp_enabled", state);
        settingsDirty = true;
    }

    /**
     * Stores the zoom in the settings and recomputes the scan area, whereas applyZoomFactor only
     * sets the camera zoom.
     */
    private void applyZoom(float factor) {
        settings.setZoom(factor);
        processPointOfInterest(settings);
    }

    /**
     * Sets the zoom level of the camera.
     *
     * @param level The zoom level to set.
     */
    public void setZoom(float level) {
        // Sets the camera zoom directly from the calling thread instead of posting a message.
        if (camera == null) {
            return;
        }

        camera.setZoomFactor(level);
    }

    private int getSensorOrientationFallback() {
        return Native.SC_DEVICE_ORIENTATION_PORTRAIT_get();
    }

    private void applyZoomFactor(float factor) {
        camera.setZoomFactor(factor);
    }

    /**
     * A null exception means the frame was processed without error, and the listener receives the
     * collector through onResultsAvailable.
     */
    private void reportError(RecognitionException exception) {
        if (errorListener != null) {
            if (exception == null) {
                errorListener.onResultsAvailable(frameSubmitter);
            } else {
                errorListener.onErrorOccurred(exception);
            }
        }
    }

    /**
     * Gives the frame and the collector to each live result listener, stopping as soon as one
     * callback triggers a stop or a pause.
     */
    private void onFrame(FrameSource source, CameraParameters params) {
        if (resultListeners.isEmpty()) {
            return;
        }

        for (WeakReference<ResultListener> ref : resultListeners) {
            if (ref.get() != null) {
                (ref.get()).onResult(source, params, frameSubmitter);
                if (runPendingAction()) {
                    return;
                }
            }
        }
    }

    /**
     * Drops queued frames before posting CONFIG, so old frames are not handled against the new
     * configuration.
     */
    public void configureAsync(ViewParams params) {
        removeFrameMessages();
        engineHandler.sendMessage(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.CONFIG, params
                )
        );
        startPreview();
    }

    public void setPreviewCameraAsync(PreviewCamera cameraConfig) {
        Message msg = engineHandler.obtainMessage(
                PrivateEngineConstants.ASSIGN_CAMERA_CONFIG, cameraConfig
        );
        engineHandler.sendMessage(msg);
    }

    public void initCameraAsync(Context context) {
        Message msg = engineHandler.obtainMessage(PrivateEngineConstants.INIT_CAMERA);
        msg.obj = context;
        engineHandler.sendMessage(msg);
    }

    /**
     * Checks on the caller's thread that the camera exists; true means the switch was queued, not
     * that it has finished.
     */
    public boolean switchCameraAsync(int facing) {
        if (!sensorConfig.hasCamera(facing)) {
            return false;
        }
        removeFrameMessages();
        engineHandler.sendMessage(
                engineHandler.obtainMessage(PrivateEngineConstants.SET_CAMERA_FACING, Integer.valueOf(facing))
        );
        startPreview();
        return true;
    }

    /**
     * Returns 1 for the front camera and 0 otherwise.
     */
    public int getCameraFacing() {
        return camera.getFacing() == CameraController.CameraFacing.FRONT ? 1 : 0;
    }

    /**
     * Applies facing, overlay mode, point of interest, zoom and OCR state first, then the scan
     * area, device name and special options. It ends by marking settings dirty and passing sensor
     * overrides and the autofocus switch to the camera. processPointOfInterest uses the field,
     * which setSettings has already set to the same object.
     */
    private void applySettings(ScanSettings settings) {
        setCameraFacing(settings.getCameraFacing());
        setOverlayMode(settings.getOverlayMode());
        setPointOfInterest(settings.getPointOfInterest());
        applyZoomFactor(settings.getZoomFactor());
        setOcrState(settings.getOcrState());
        processPointOfInterest(this.settings);
        if (settings.getDeviceName() != null) {
            setDeviceName(settings.getDeviceName());
        }
        applySettingsMap(settings);
        settingsDirty = true;
        camera.setSensorOrientationOverrides(
                settings.getInt("sensor_orientation_override_back"),
                settings.getInt("sensor_orientation_override_front")
        );
        camera.setAutoFocusDisabled(settings.getInt("disable_auto_focus") > 0);
    }

    /**
     * Handles special keys from the settings map, casting each value to the type named here.
     * exposureTargetBias stays null when the option is absent, and that null is still passed to
     * the camera.
     */
    private void applySettingsMap(ScanSettings settings){
        // handle special options
        Float v = null;
        for (String option : settings.getSettingsMap().keySet()) {
            switch (option) {
                case "ocrMode":
                    setOcrState((Boolean) settings.getSettingsMap().get(option) ? 1 : 0);
                    break;
                case "ocrRegularExpression":
                    ocrProcessor.setRegularExpression(
                        (String) settings.getSettingsMap().get(option)
                    );
                    break;
                case "location_highlighting_only":
                    frameProcessingEnabled = !(Boolean) settings.getSettingsMap().get(option);
                    break;
                case "sendFramesToEngineAndLocation":
                    sendFramesToEngine = (Boolean) settings.getSettingsMap().get(option);
                    break;
                case "exposureTargetBias":
                    v = (Float) settings.getSettingsMap().get(option);
                    break;
            }
        }

        camera.setExposureTargetBias(v);
    }

    /**
     * The flag named landscape is true when there is no context or the screen is portrait. A
     * preset scan area, or else the fallback area, is used transformed when present. Otherwise
     * rectangle 0 or 1 and the point of interest are mapped through the matrix, written to the
     * native settings as a restricted area, and the resulting areas are read back.
     */
    ScanArea computeScanArea(Matrix orientationMatrix, ScanSettings pickerSettings) {
        Context context = contextRef.get();

        // compute the point of interest
        PointF poi = pickerSettings.getPointOfInterest();

        // get the actual rotation and transform the given scan area
        boolean landscape = context == null || ScreenUtils.isPortrait(context);

        if (landscape && pickerSettings.getScanArea() != null) {
            return transformScanArea(orientationMatrix, pickerSettings.getScanArea());
        }

        if (!landscape && pickerSettings.getFallbackScanArea() != null) {
            return transformScanArea(orientationMatrix, pickerSettings.getFallbackScanArea());
        }

        RectF rect = landscape ? pickerSettings.getScanRect(0) : pickerSettings
                .getScanRect(1);

        // transform the rectangle
        RectF rectT = new RectF();
        orientationMatrix.mapRect(rectT, rect);

        // transform the point of interest
        float points[] = new float[]{poi.x, poi.y};
        orientationMatrix.mapPoints(points);

        // Apply the point and the rect to the scan settings
        long point = Native.sc_point_f_make(points[0], points[1]);
        long rectangle = Native.sc_rectangle_f_make(rectT.left, rectT.top, rectT.width(), rectT
                .height());

        Native.sc_barcode_scanner_settings_set_restricted_scan_area(settings.getNativeSettings().getHandle(),
                rectangle, point, landscape ? 1 : 0);

        // Disposal of the native point and rect.
        Native.delete_ScPoint(point);
        Native.delete_ScRectangleF(rectangle);

        // Refresh the rectangles
        ScanArea area = new ScanArea();

        ScannerSettings native_scan_settings = settings.getNativeSettings();
        area.portrait = native_scan_settings.getPortraitArea();
        area.landscape = native_scan_settings.getLandscapeArea();
        area.full = native_scan_settings.getFullArea();
        area.width = native_scan_settings.getAreaWidth();
        area.height = native_scan_settings.getAreaHeight();

        return area;
    }

    /**
     * Maps the full, portrait and landscape rectangles through the matrix; width and height are
     * copied unchanged.
     */
    private ScanArea transformScanArea(Matrix matrix, ScanArea area) {
        ScanArea result = new ScanArea();
        matrix.mapRect(result.full, area.full);
        matrix.mapRect(result.portrait, area.portrait);
        matrix.mapRect(result.landscape, area.landscape);

        result.width = area.width;
        result.height = area.height;

        return result;
    }

    /**
     * Copies scan area to settings
     */
    private void copyScanArea(ScanArea area, ScannerSettings settings) {
        settings.setAreaHeight(area.height);
        settings.setAreaWidth(area.width);
        settings.setFullArea(area.full);
        settings.setPortraitArea(area.portrait);
        settings.setLandscapeArea(area.landscape);
    }

    /**
     * Turns the primary and secondary symbology groups on or off together.
     */
    public void setSymbologyGroupEnabled(boolean enabled) {
        settings.getSection(Symbology.PRIMARY_GROUP).setEnabled(enabled);
        settings.getSection(Symbology.SECONDARY_GROUP).setEnabled(enabled);
        settingsDirty = true;
    }

    /**
     * Skips the scan area recomputation when the point has not changed; the point must not be
     * null.
     */
    public void setPointOfInterest(PointF point) {
        if (point.equals(settings.getPointOfInterest())) {
            return;
        }
        settings.setPointOfInterest(point.x, point.y);
        processPointOfInterest(settings);
    }

    /**
     * Runs the queued resume actions on every frame, even an inactive one, before checking
     * engineActive, so a resume action always runs. Then it applies dirty settings, sends the
     * frame to OCR or the recognizer, and finishes it unless OCR mode took it over.
     */
    private void onFrameReady(ResultTypes.Pair imagePair) {
        CameraController camera = this.camera;
        if (camera == null) {
            return;
        }

        for (Runnable pending : pendingRunnables) {
            if (pending != null) {
                pending.run();
            }
        }
        pendingRunnables.clear();

        if (settingsDirty) {
            settingsDirty = false;
            recognitionSettings.applySettings(settings.getNativeSettings());

            // Deferred actions run only on a frame that has dirty settings, right after those
            // settings have been applied.
            for (Runnable deferredRunnable : deferredRunnables) {
                if (deferredRunnable != null) {
                    deferredRunnable.run();
                }
            }
            deferredRunnables.clear();
        }

        // do nothing if the engine is not active and release the frame
        if (!engineActive) {
            imagePair.first.close();
            return;
        }

        FrameSource.FrameData frame = imagePair.first.getFrameData();
        RecognitionException exception = null;

        try {
            if (sendFramesToEngine) {
                refreshLocation();
                // Logged on every frame, as long as the source offers no frame data.
                if (frame == null) {
                    Log.w(
                            "BelritraSDK",
                            "Engine lacks of generic image buffer format support. " +
                            "Thus, engine image processing is currently disabled."
                    );
                } else {

                    /*
                     * In OCR mode the frame is handed to the OCR processor, which
                     * reports its results on its own.
                     */
                    if (ocrState == 1) {
                        if (ocrProcessor != null) {
                            ocrProcessor.processFrame(imagePair, imageRotation);
                        }
                    } else {
                        // Clears earlier results so that only results from this frame are pending.
                        frameSubmitter.clearPending();
                        recognitionContext.processFrame(frame.barcodeImage, frame.data);
                    }
                }
            }
        } catch (RecognitionException recognitionException) {
            exception = recognitionException;
        }

        if(ocrState != 1) {
            finishFrame(imagePair, frame, exception);
        }
    }

    /**
     * Updates focus, stamps the image rotation and resets collector states. notifyListenersFirst
     * decides whether the error listener is told before or after the pickers. Result listeners
     * then get the frame, and the frame observer gets it only when frame data exists. Finally the
     * source is closed and pending results are cleared.
     */
    public void finishFrame(ResultTypes.Pair imagePair, FrameSource.FrameData frame, RecognitionException exception) {
        FocusRequest request = focusMachine.updateFocus(camera.isMacroFocusSupported() && !rotationLocked);
        camera.requestFocus(request);
        imagePair.second.setImageRotation(imageRotation);
        frameSubmitter.resetStates();

        // Errors and results are reported either before or after the pickers are notified.
        if (!settings.notifyListenersFirst()) {
            reportError(exception);
        }

        // Notify the picker listeners.
        notifyPickers();

        if (settings.notifyListenersFirst()) {
            reportError(exception);
        }

        // Notify the result listeners of the new frame.
        onFrame(imagePair.first, imagePair.second);

        // Notify the render listeners of the new frame
        if ((frameObserver != null) && (frameObserver.get() != null) && (frame != null)) {
            frameObserver.get().onPreviewFrame(
                    frame.data,
                    imagePair.first.getWidth(),
                    imagePair.first.getHeight()
            );
        }

        imagePair.first.close();
        frameSubmitter.clearPending();
    }

    /**
     * Stores the mode even without a focus machine, so onCameraOpened can apply it later. Mode 2
     * selects the far range, mode 1 the near range, and other values leave the range as it is.
     */
    public void setOverlayMode(int mode) {
        overlayMode = mode;

        FocusStateMachine machine = focusMachine;
        if (machine == null) {
            return;
        }

        if (mode == 2) {
            machine.setFocusRange(
                    NativeFocusOptions.RANGE_FAR,
                    NativeFocusOptions.RANGE_FULL
            );
        }

        if (mode == 1) {
            focusMachine.setFocusRange(
                    NativeFocusOptions.RANGE_NEAR,
                    NativeFocusOptions.RANGE_FULL
            );
        }
    }

    /**
     * Every command code is first reported to errorListener.onTorchModeChanged.
     */
    private void handleEngineCommand(int code, Runnable action) {
        if (errorListener != null) {
            errorListener.onTorchModeChanged(code);
        }
        switch (code) {
            case PrivateEngineConstants.COMMAND_PAUSE:
                engineActive = false;
                if (action != null) {
                    action.run();
                }
                return;

            case PrivateEngineConstants.COMMAND_ACTION_STARTED:
                engineActive = true;
                recognitionContext.startNewSession();

                // With no picker registered, the recognizer is restarted right away.
                if(pickerListeners.isEmpty()) {
                    /* special case when we do not want to run the scanning */
                    frameSubmitter.restartRecognizer();
                }

                if (action != null) {
                    action.run();
                }
                return;

            case PrivateEngineConstants.COMMAND_STOP:
                stopCamera();
                closeCamera();
                return;

            case PrivateEngineConstants.COMMAND_RESUME_ACTIVE:
                // A null action can be queued here; onFrameReady skips nulls when running the
                // list.
                pendingRunnables.add(action);
                recognitionContext.startNewSession();
                resumeEngine(false);
                return;

            case PrivateEngineConstants.COMMAND_RESUME_PAUSED:
                // make sure that everything is reset
                pendingRunnables.add(action);
                recognitionContext.startNewSession();
                resumeEngine(true);
                return;
        }
    }

    /**
     * Duplicates are detected by identity and ignored, as are null listeners.
     */
    private void addViewListener(ViewListener listener) {
        if (listener == null) {
            return;
        }

        for (WeakReference<ViewListener> ref : viewListeners) {
            if (ref.get() == listener) {
                // listener is already in the list
                return;
            }
        }

        viewListeners.add(new WeakReference<ViewListener>(listener));
    }

    /**
     * Placed at the front of the queue, so the focus request is handled before any queued frames;
     * it triggers manual focus only.
     */
    public void setPointOfInterestAsync(PointF aimPoint) {
        engineHandler.sendMessageAtFrontOfQueue(
                engineHandler.obtainMessage(
                        PrivateEngineConstants.SET_POINT_OF_INTEREST, aimPoint
                )
        );
    }

    /**
     * With rotation locked, uses scanner rotation 90 and portrait orientation. Otherwise it
     * reconfigures the camera and, if the camera is open, takes its image rotation for the
     * scanner, the device orientation, the stored imageRotation and the collector.
     * "reverseBlurryEnabled" above 0 selects the reversed rotations. In both cases the scan area
     * is recomputed afterwards.
     */
    private void updateCameraOrientation(Context context) {
        if (rotationLocked) {
            setRecognitionRotation(BarcodeScanner.ROTATION_90);
            reportDeviceOrientation(Native.SC_DEVICE_ORIENTATION_PORTRAIT_get());
            processPointOfInterest(settings);
            return;
        }

        // Obtain the current camera rotation angle to put it into the recognition
        // settings, then update the device orientation and the point of interest.
        camera.configure(context);

        boolean directionReversed = settings.getInt("reverseBlurryEnabled") > 0;

        // Report device orientation
        if (camera.isCameraOpen()) {
            int imageRotation = camera.getImageRotation(context);

            setRecognitionRotation(toRecognitionRotation(imageRotation, directionReversed));
            reportDeviceOrientation(getSensorOrientation(imageRotation));
            this.imageRotation = imageRotation;
            this.frameSubmitter.setOrientation(imageRotation);
        }

        // Update the point of interest
        processPointOfInterest(settings);
    }

    /**
     * Takes effect at the next frame through settingsDirty.
     */
    private void setRecognitionRotation(int rotation) {
        settings.getNativeSettings().setOrientation(rotation);
        settingsDirty = true;
    }

    public void setSymbologyEnabled(int symbology, boolean enable) {
        settings.setSymbologyEnabled(symbology, enable);
        settingsDirty = true;
    }

    public void removeViewListenerAsync(ViewListener listener) {
        engineHandler.sendMessage(
                engineHandler.obtainMessage(PrivateEngineConstants.REMOVE_VIEW_LISTENER, listener)
        );
    }

    private void setDeviceName(String name) {
        if (name != null) {
            Native.sc_recognition_context_set_device_name(recognitionContext.getHandle(), name);
        }
    }

    /**
     * Only reports when the mode allows it and a location exists; the coordinates are narrowed
     * from double to float.
     */
    private void setLocation(Location location) {
        if (locationMode == LocationMode.IF_AVAILABLE && location != null) {
            recognitionContext.setGeoLocation((float) location.getLatitude(), (float) location.getLongitude());
        }
    }

    /**
     * Processes a caller-supplied byte buffer right away, starting a new session each time so
     * results from earlier calls do not carry over. The buffer is described as YUV with one byte
     * per pixel in each row: for 640 by 480, the second plane starts at 307200 and the memory size
     * is 614400. The elapsed time goes to setFocusInterval in seconds, so 40 ms becomes 0.04.
     */
    private void processFrame(byte[] bytes, int width, int height) {

        if (settingsDirty) {
            settingsDirty = false;
            recognitionSettings.applySettings(settings.getNativeSettings());
        }

        long startTick = System.currentTimeMillis();
        recognitionContext.startNewSession();
        ImageDescription buffer = new ImageDescription();
        buffer.setLayout(ImageDescription.LAYOUT_YUV);
        buffer.setWidth(width);
        buffer.setHeight(height);
        buffer.setFirstPlaneRowBytes(width);
        buffer.setFirstPlaneOffset(0);
        buffer.setSecondPlaneRowBytes(width);
        buffer.setSecondPlaneOffset(width * height);
        buffer.setMemorySize(width * 2 * height);
        recognitionContext.processFrame(
                buffer,
                bytes
        );
        long stopTick = System.currentTimeMillis();
        frameSubmitter.setFocusInterval((stopTick - startTick) * 0.001f);

        notifyPickers();

        final ImageDescription result = new ImageDescription();

        result.setWidth(width);
        result.setHeight(height);

        // The caller owns these bytes, so closing the wrapper does nothing.
        onFrame(new ByteFrame(bytes, result, null) {
            @Override
            public void close() {
                // not needed
            }
        }, new CameraParameters());

        // The observer receives the camera's preview size, not the width and height passed in.
        if ((frameObserver != null) && (frameObserver.get() != null)) {
            frameObserver.get().onPreviewFrame(
                    bytes,
                    camera.getPreviewWidth(),
                    camera.getPreviewHeight()
            );
        }
    }

    public void setBlurryEnabled(boolean state) {
        settings.put("blurry_enabled", state);
        settingsDirty = true;
    }

    /**
     * A null listener yields a reference whose get returns null, which turns the observer off.
     */
    public void setFrameObserver(PreviewFrameCallback listener) {
        frameObserver = new WeakReference<PreviewFrameCallback>(listener);
    }

    /**
     * Event 0 carries the torch state, 1 the camera facing and 2 the OCR state; collected
     * listeners are skipped.
     */
    private void notifyViewListeners(int event, int data) {
        for (WeakReference<ViewListener> ref : viewListeners) {
            ViewListener listener = ref.get();
            if (listener == null) {
                continue;
            }

            listener.onViewEvent(event, data);
        }
    }

}
