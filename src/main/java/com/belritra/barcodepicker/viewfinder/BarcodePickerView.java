/*
 * Draws the scanning viewfinder over a camera preview and turns engine results and camera events
 * into screen changes, feedback and listener calls. Calls from the engine or camera side queue
 * messages on uiHandler, and UiHandler then applies frame size, orientation, outline, button and
 * beep changes on its own thread before invalidating the view. updateMatrices keeps displayMatrix
 * (frame pixels to view pixels) and inverseMatrix (view points to unit coordinates) in step with
 * frameWidth, frameHeight, orientation, landscape and the margins. onDraw paints the viewfinder in
 * view pixels and the barcode outline through displayMatrix, and dispatchDraw refreshes the torch
 * and camera-switch buttons on every pass.
 */
package com.belritra.barcodepicker.viewfinder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.StateListener;
import com.belritra.barcodepicker.engine.EngineThread;
import com.belritra.barcodepicker.engine.PickerOverlay;
import com.belritra.barcodepicker.engine.ScanResultCollector;
import com.belritra.barcodepicker.engine.SymbologyNames;
import com.belritra.barcodepicker.viewfinder.controls.CameraSwitchButton;
import com.belritra.barcodepicker.viewfinder.controls.OverlayLayout;
import com.belritra.barcodepicker.viewfinder.controls.PlaceholderButton;
import com.belritra.barcodepicker.viewfinder.controls.TorchButton;
import com.belritra.recognition.Barcode;

import app.camera.CameraController;
import app.camera.CameraEventListener;
import app.camera.CameraParameterTuner;
import app.display.ScreenUtils;
import app.geometry.PointSize;
import app.geometry.RectUtils;
import app.scan.api.picker.OverlayController;
import app.scan.api.picker.ScanListener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("ViewConstructor")
public class BarcodePickerView extends PickerOverlay implements OverlayController, CameraEventListener {
    private final FeedbackPlayer feedback;
    /**
     * Built in the constructor on the constructing thread's looper; the engine and camera
     * callbacks below post to it so the view changes happen on that thread.
     */
    Handler uiHandler = null;
    EngineThread scanner = null;
    private final TorchButton torchButton;
    private final CameraSwitchButton switchButton;
    private final PlaceholderButton ocrButton;
    private OverlayLayout toolbar = null;
    protected LocationOutline locationOutline;
    private ViewfinderBase scanOverlay;
    private  final ZoomGestureListener tapHandler;
    /**
     * Set by the camera-opened message to whether the camera facing is 1; while true,
     * updateMatrices mirrors the frame horizontally.
     */
    private boolean landscape;
    /**
     * Maps frame pixel coordinates to view pixels; built by updateMatrices and concatenated onto
     * the canvas before outlines are drawn.
     */
    protected Matrix displayMatrix;
    /**
     * Applies only the margin shift and padded scaling, turning view points into unit coordinates
     * of the padded area for the point of interest.
     */
    private Matrix inverseMatrix;
    /**
     * Last frame size from a result collector; while either is 0, updateMatrices leaves both
     * matrices as identity.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * Frame rotation in degrees taken from the collector; starts at -1, so the first collector
     * with another value triggers an orientation message.
     */
    private int orientation;
    private boolean keepCodeVisible;
    private boolean darkTheme;
    private boolean showOverlay;
    /**
     * Starts at 0, matching the RoundedRectViewfinder built in the constructor, so a first
     * setScanMode(0) changes nothing.
     */
    private int scanMode;
    private boolean scanLineEnabled;
    private CameraParameterTuner tuner;
    /**
     * Margins in view pixels, subtracted from each side when the frame is scaled to the view.
     */
    private int offsetY;
    private int offsetX;
    private ArrayList<ScanListener> listeners;
    RectF scanRect;
    RectF previewRect;

    public BarcodePickerView(Context context, final EngineThread scanner, CameraParameterTuner manager, boolean isDark, final ScanSettings scanSettings) {
        super(context);
        this.listeners = new ArrayList();
        this.locationOutline = null;
        this.scanOverlay = null;
        this.landscape = false;
        this.displayMatrix = new Matrix();
        this.inverseMatrix = new Matrix();
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.orientation = -1;
        this.keepCodeVisible = false;
        this.darkTheme = false;
        this.showOverlay = true;
        this.scanLineEnabled = true;
        this.tuner = null;
        this.offsetY = 0;
        this.offsetX = 0;
        this.scanRect = null;
        this.previewRect = null;
        this.uiHandler = new UiHandler(this);
        this.scanner = scanner;
        this.darkTheme = isDark;
        this.tuner = manager;
        this.locationOutline = new LocationOutline(context);
        this.scanOverlay = new RoundedRectViewfinder(context, isDark);
        // The outline stays hidden until handleCodeResult places it on a recognized code.
        this.locationOutline.setVisible(false);
        // Subscribes to camera open, close and error events, delivered to onCameraOpened,
        // onCameraClosed and onCameraError.
        this.scanner.addCameraListenerAsync(this);
        TorchClickListener tcl = new TorchClickListener();
        this.torchButton = new TorchButton(context, isDark);
        this.torchButton.setOnClickListener(tcl);
        this.addView(this.torchButton);
        SwitchClickListener cl = new SwitchClickListener();
        this.switchButton = new CameraSwitchButton(context, isDark);
        this.switchButton.setOnClickListener(cl);
        this.addView(this.switchButton);
        // The listener is created but never registered anywhere
        new StateListener() {
            @Override
            public void onStateChanged(int type, int state) {
                if (type != 2) {
                    return;
                }
                Log.i("BarcodiaSDK", String.format("send message OCR state: %d", Integer.valueOf(state)));
                Handler handler = BarcodePickerView.this.uiHandler;
                handler.sendMessage(handler.obtainMessage(9, state, 0));
            }
        };
        this.ocrButton = null;
        // A ViewGroup skips onDraw by default; without this the viewfinder and outline would never
        // paint.
        this.setWillNotDraw(false);
        this.feedback = new FeedbackPlayer(context);
        this.tapHandler = new ZoomGestureListener(context, scanner);
    }

    /**
     * Called on each camera-open message; shows a long toast (duration 1) only when the scanner's
     * license name is exactly "Test".
     */
    private static void showTestLicenseToast(BarcodePickerView view) {
        if(view.scanner == null) return;
        if(view.scanner.getLicenseName().equals("Test")) {
            int duration = 1;
            Toast.makeText(view.getContext(), "Barcodia SDK test license. Requires internet access.", duration).show();
        }

    }

    @Override
    @TargetApi(11)
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        ImageButton toggleTorch = this.torchButton;
        if(this.shouldShowTorch()) {
            toggleTorch.setVisibility(VISIBLE);
        } else {
            toggleTorch.setVisibility(GONE);
        }

        ImageButton toggleSwitch = this.switchButton;
        if(this.shouldShowSwitch()) {
            toggleSwitch.setVisibility(VISIBLE);
        } else {
            toggleSwitch.setVisibility(GONE);
        }

        int toolbarHeight = 0;
        if(this.toolbar != null) {
            toolbarHeight = this.toolbar.getHeight();
        }

        // Syncs the button with the scanner's current torch state, so a change made elsewhere
        // shows at the next redraw.
        this.torchButton.setTorchState(this.scanner.getTorchState());
        // The buttons are laid out against the full view size, with 0 passed as toolbar height
        // while no toolbar is set.
        this.torchButton.updateLayout(this.getWidth(), this.getHeight(), toolbarHeight);
        this.switchButton.updateLayout(this.getWidth(), this.getHeight(), toolbarHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        this.scanOverlay.draw(canvas);
        // save and restore keep the matrix from affecting drawing done after this, such as a
        // subclass's outlines.
        canvas.save();
        canvas.concat(this.displayMatrix);
        this.locationOutline.draw(canvas);
        canvas.restore();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.scanOverlay.setViewSize(w, h);
        // Uses the display's current rotation rather than the stored collector orientation, with
        // the new view size and the last frame size.
        this.updateMatrices(ScreenUtils.getRotationDegrees(this.getContext()), w, h, this.frameWidth, this.frameHeight);
        this.invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates go through inverseMatrix: with margins (0, 100) and a 1080x1920
        // view the padded area is 1080x1720, so a touch at (540, 960) becomes (540, 860) and then
        // (0.5, 0.5).
        float[] point = new float[]{event.getRawX(), event.getRawY()};
        this.inverseMatrix.mapPoints(point);
        this.scanner.setPointOfInterestAsync(new PointF(point[0], point[1]));
        this.tapHandler.handleTouchEvent(event);
        // Returning true consumes every touch, so this view receives the rest of each gesture for
        // the zoom handler.
        return true;
    }

    @Override
    public void setTorchEnabled(boolean enabled) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            this.scanOverlay.setAnimated(enabled);
            this.invalidate();
        } else {
            this.uiHandler.sendMessage(this.uiHandler.obtainMessage(7, enabled));
        }

    }

    private boolean shouldShowSwitch() {
        // Visibility mode 1 follows the tuner, 2 forces the button on, anything else
        // hides it; both facings must exist either way.
        boolean hasMultipleCameras = this.switchButton.getVisibilityMode() == 1 ? this.tuner.supportsFrontCamera() : this.switchButton.getVisibilityMode() == 2;
        boolean isFrontFacingAvailable = this.tuner.hasFrontCamera();
        boolean isBackFacingAvailable = this.tuner.getBackCameraId() >= 0;
        return hasMultipleCameras && isFrontFacingAvailable && isBackFacingAvailable;
    }

    private boolean shouldShowTorch() {
        return this.scanner.hasFlash() && this.torchButton.isActive();
    }

    @Override
    public void setVibrateEnabled(boolean enabled) {
        this.feedback.setVibrateEnabled(enabled);
    }

    /**
     * displayMatrix divides by the frame size into a unit square, mirrors x about the centre when
     * landscape is set, rotates about the centre, scales to the view minus both margins and shifts
     * by the margins. Example: frame 640x480, view 1080x1920, margins 0, orientation 90: point
     * (640, 0) goes to (1, 0), rotates to (1, 1) and lands at (1080, 1920).
     */
    private void updateMatrices(int orientation, int width, int height, int frameWidth, int frameHeight) {
        this.displayMatrix.reset();
        this.inverseMatrix.reset();
        // Without a frame size both matrices stay identity, which also keeps the divisions below
        // from using 0.
        if(frameWidth != 0 && frameHeight != 0) {
            float paddedWidth = (float)(width - this.offsetX * 2);
            float paddedHeight = (float)(height - this.offsetY * 2);
            this.displayMatrix.postScale(1.0F / (float)frameWidth, 1.0F / (float)frameHeight);
            if(this.landscape) {
                this.displayMatrix.postScale(-1.0F, 1.0F, 0.5F, 0.5F);
            }

            this.displayMatrix.postRotate((float)orientation, 0.5F, 0.5F);
            this.displayMatrix.postScale(paddedWidth, paddedHeight);
            this.displayMatrix.postTranslate((float)this.offsetX, (float)this.offsetY);
            // The inverse covers only margins and padded size, so touch points come out as unit
            // coordinates without the mirror or rotation.
            this.inverseMatrix.postTranslate((float)(-this.offsetX), (float)(-this.offsetY));
            this.inverseMatrix.postScale(1.0F / paddedWidth, 1.0F / paddedHeight);
        }
    }

    @Override
    public void setScanMode(int scanMode) {
        if(this.scanMode != scanMode) {
            this.scanMode = scanMode;
            ViewfinderBase oldOverlay = this.scanOverlay;
            ViewfinderBase nextOverlay = oldOverlay;
            if(scanMode == 1) {
                nextOverlay = new ScanLineOverlay(this.getContext(), this.darkTheme, oldOverlay);
                this.showOverlay = true;
            } else if(scanMode == 0) {
                nextOverlay = new RoundedRectViewfinder(this.getContext(), this.darkTheme, oldOverlay);
                this.showOverlay = true;
            } else if(scanMode == 2) {
                this.showOverlay = false;
            }

            // The new overlay takes the old one's landscape and portrait rects, so a moved or
            // custom viewfinder survives the mode change.
            if(oldOverlay != null && nextOverlay != null) {
                nextOverlay.setLandscapeRect(oldOverlay.getLandscapeRect());
                nextOverlay.setPortraitRect(oldOverlay.getPortraitRect());
            }

            this.scanOverlay = nextOverlay;
            // The overlay gets the current view size and flags here because it only gets new sizes
            // from onSizeChanged.
            this.scanOverlay.setViewSize(this.getWidth(), this.getHeight());
            this.scanOverlay.setShowLogo(this.scanLineEnabled);
            this.scanOverlay.setVisible(this.showOverlay);
            this.locationOutline.setVisible(this.showOverlay);
            this.invalidate();
        }

    }

    @Override
    public void onCameraOpened(CameraController cameraManager, CameraController.CameraFacing facing, int resX, int resY) {
        // The camera resolution travels as arg1 and arg2; the handler uses it to rebuild the
        // matrices when the facing flips.
        this.uiHandler.sendMessage(this.uiHandler.obtainMessage(3, resX, resY));
    }

    @Override
    public void onCameraClosed() {
        this.uiHandler.sendEmptyMessage(4);
    }

    /**
     * A camera that failed is handled as a closed one.
     */
    @Override
    public void onCameraError(String message) {
        this.uiHandler.sendEmptyMessage(4);
    }

    @Override
    public void setResultCollector(ScanResultCollector collector) {
        // The unread list is taken once and used both for the listener message and as the source
        // of the first code.
        List<Barcode> results = collector.takeUnreadSymbologies();
        if(!results.isEmpty()) {
            this.uiHandler.sendMessage(this.uiHandler.obtainMessage(2, results));
        }

        // Queued before message 0, so the handler applies the new rotation before it handles this
        // collector's code.
        if(collector.getOrientation() != this.orientation) {
            this.uiHandler.sendMessage(this.uiHandler.obtainMessage(8, collector.getOrientation(), 0));
        }

        Barcode code = null;
        if(!results.isEmpty()) {
            code = results.get(0);
        }

        // Message 0 carries the frame size and the first unread code, or null when the list is
        // empty, which handleCodeResult ignores.
        Message message = this.uiHandler.obtainMessage(0, collector.getWidth(), collector.getHeight(), code);
        this.uiHandler.sendMessage(message);
    }

    @Override
    public void setTorchButtonEnabled(boolean active) {
        // The torch button is never shown on this device model
        if(Build.MODEL.equals("GT-P1000")) {
            active = false;
        }

        this.torchButton.setActive(active);
    }

    @Override
    public void setTorchOnImages(Bitmap off, Bitmap offPressed) {
        this.torchButton.putLogoBitmap("on", off);
        this.torchButton.putLogoBitmap("on_pressed", offPressed);
    }

    @Override
    public void onTouchFocus(PointF point) {
        this.scanOverlay.setLandscapeRect(RectUtils.centerRectAt(this.scanOverlay.getLandscapeRect(), point));
        this.scanOverlay.setPortraitRect(RectUtils.centerRectAt(this.scanOverlay.getPortraitRect(), point));
        this.invalidate();
    }

    @Override
    public void setMargins(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    @Override
    public void setBeepEnabled(boolean beepEnabled) {
        this.feedback.setBeepEnabled(beepEnabled);
    }

    @Override
    public void setTorchOffImages(Bitmap off, Bitmap offPressed) {
        this.torchButton.putLogoBitmap("off", off);
        this.torchButton.putLogoBitmap("off_pressed", offPressed);
    }

    @Override
    public void setTorchButtonBounds(int screenRelativeX, int screenRelativeY, int screenRelativeWidth, int screenRelativeHeight) {
        PointSize torchButtonBounds = new PointSize(screenRelativeX, screenRelativeY, screenRelativeWidth, screenRelativeHeight);
        this.torchButton.setSource(torchButtonBounds);
        this.invalidate();
    }

    @Override
    public void setCameraSwitchVisibility(int visibility) {
        // The camera switch button is never shown on this device model
        if(Build.MODEL.equals("GT-P1000")) {
            visibility = 0;
        }

        this.switchButton.setVisibilityMode(visibility);
        this.invalidate();
    }

    @Override
    public void setOverlayText(String region) {
    }

    /**
     * Called from message 0 with the first unread code or null; a recognized code always gives
     * beep and vibration feedback, even when nothing is drawn.
     */
    protected void handleCodeResult(Barcode code) {
        if(code != null) {
            if(code.isRecognized()) {
                this.feedback.playFeedback();
            }

            boolean codeAccepted = code.isRecognized();
            // The display changes only when the code is recognized or keepCodeVisible is set, and
            // the overlay is shown; in scan mode 2 showOverlay is false, so no reset is scheduled
            // either.
            boolean shouldShowLocation = codeAccepted || this.keepCodeVisible;
            if(shouldShowLocation && this.showOverlay) {
                if(codeAccepted) {
                    // Outside scan-line mode the viewfinder and logo hide and the outline is
                    // placed on the code; in scan-line mode the line stays and the outline stays
                    // hidden.
                    if(this.scanMode != 1) {
                        this.scanOverlay.setVisible(false);
                        this.scanOverlay.setShowLogo(false);
                        // On these two device models the outline is not shown, leaving only the
                        // hidden viewfinder.
                        if(!Build.MODEL.equals("Glass 2 (OEM)") && !Build.MODEL.equals("S1000")) {
                            this.locationOutline.setVisible(true);
                            this.locationOutline.setLocation(code.getLocation());
                        }
                    } else {
                        this.scanOverlay.setVisible(true);
                        this.locationOutline.setVisible(false);
                    }
                } else {
                    this.scanOverlay.setVisible(true);
                    this.locationOutline.setVisible(false);
                }

                this.invalidate();
                // Removing any pending message 1 restarts the 1000 ms timer, so a stream of hits
                // keeps the result shown until one second after the last; message 1 then restores
                // the overlay.
                this.uiHandler.removeMessages(1);
                this.uiHandler.sendEmptyMessageDelayed(1, 1000L);
            }
        }

    }

    private final class SwitchClickListener implements OnClickListener {
        private SwitchClickListener() {
        }

        /**
         * Switches facing 1 to 0 and any other facing to 1, disabling the button until the
         * camera-opened message enables it again, so repeated taps cannot start a second switch.
         */
        @Override
        public void onClick(View v) {
            if(BarcodePickerView.this.scanner.getCameraFacing() == 1) {
                BarcodePickerView.this.switchButton.setEnabled(false);
                BarcodePickerView.this.scanner.switchCameraAsync(0);
            } else {
                BarcodePickerView.this.switchButton.setEnabled(false);
                BarcodePickerView.this.scanner.switchCameraAsync(1);
            }

        }
    }

    private final class TorchClickListener implements OnClickListener {
        private TorchClickListener() {
        }

        @Override
        public void onClick(View v) {
            if(BarcodePickerView.this.scanner.getTorchState() == CameraController.FlashMode.OFF) {
                BarcodePickerView.this.torchButton.showOn();
                BarcodePickerView.this.scanner.setTorchAsync(true);
            } else if(BarcodePickerView.this.scanner.getTorchState() == CameraController.FlashMode.ON) {
                BarcodePickerView.this.torchButton.showOff();
                BarcodePickerView.this.scanner.setTorchAsync(false);
            }
        }
    }
    /**
     * Holds the view weakly so queued messages do not keep a detached view alive; messages
     * arriving after it is collected are dropped.
     */
    private static final class UiHandler extends Handler {
        WeakReference<BarcodePickerView> viewRef;


        UiHandler(BarcodePickerView view) {
            this.viewRef = new WeakReference<BarcodePickerView>(view);
        }

        /**
         * Target of message 1: hides the outline and restores the viewfinder and logo to the
         * current showOverlay and scanLineEnabled values.
         */
        private void refreshView() {
            BarcodePickerView view = this.viewRef.get();
            view.locationOutline.setVisible(false);
            view.scanOverlay.setVisible(view.showOverlay);
            view.scanOverlay.setShowLogo(view.scanLineEnabled);
            view.invalidate();
        }

        @Override
        public void handleMessage(Message msg) {
            BarcodePickerView view = this.viewRef.get();
            if(view != null) {
                Barcode result;
                switch(msg.what) {
                    case 0:
                        // The matrices are rebuilt only when the frame size differs, so a steady
                        // stream of frames costs nothing here.
                        if(msg.arg1 != view.frameWidth || msg.arg2 != view.frameHeight) {
                            view.frameWidth = msg.arg1;
                            view.frameHeight = msg.arg2;
                            view.updateMatrices(view.orientation, view.getWidth(), view.getHeight(), view.frameWidth, view.frameHeight);
                        }

                        result = (Barcode)msg.obj;
                        view.handleCodeResult(result);
                        return;
                    case 1:
                        this.refreshView();
                        return;
                    case 2:
                        // Listeners get only the first code of the unread list; setResultCollector
                        // sends message 2 only for a non-empty list.
                        result = (Barcode)((List)msg.obj).get(0);
                        Iterator iterator = view.listeners.iterator();

                        while(iterator.hasNext()) {
                            ScanListener listener = (ScanListener)iterator.next();
                            // The data and a symbology name built from symbology and variant are
                            // what every listener receives.
                            listener.onCodeScanned(result.getData(), SymbologyNames.symbologyName(result.getSymbology(), result.getSymbologyVariant()));
                        }
                        return;
                    case 3:
                        // Camera opened: re-enables the switch button disabled by
                        // SwitchClickListener and shows the new facing.
                        showTestLicenseToast(view);
                        view.switchButton.setEnabled(true);
                        view.switchButton.setFacing(view.scanner.getCameraFacing());
                        // Rebuilds with the resolution from the message only when the facing flag
                        // flips; frameWidth and frameHeight stay as they are for message 0 to set.
                        boolean isFacingBack = view.scanner.getCameraFacing() == 1;
                        if(isFacingBack != view.landscape) {
                            view.landscape = isFacingBack;
                            view.updateMatrices(view.orientation, view.getWidth(), view.getHeight(), msg.arg1, msg.arg2);
                        }

                        // Reloads the beep released by message 4; loadBeep returns at once while a
                        // sound is still loaded.
                        view.feedback.loadBeep(view.getContext());
                        view.invalidate();
                        return;
                    case 4:
                        view.invalidate();
                        // Camera closed, or failed: releases the sound pool, which the next
                        // camera-open message loads again.
                        view.feedback.release();
                        return;
                    case 5:
                        if(view.toolbar != null) {
                            view.toolbar.refresh();
                        }
                        break;
                    case 6:
                        break;
                    case 7:
                        view.setTorchEnabled((Boolean)msg.obj);
                        return;
                    case 8:
                        // Stores the collector's rotation and rebuilds the matrices with the
                        // current frame size.
                        view.orientation = msg.arg1;
                        view.updateMatrices(view.orientation, view.getWidth(), view.getHeight(), view.frameWidth, view.frameHeight);
                        return;
                    case 9:
                        Log.i("BarcodiaSDK", String.format("UPDATE_OCR_STATE: %d", new Object[]{msg.arg1}));
                        view.ocrButton.showLogo(msg.arg1 == 1?"on":"off");
                        return;
                    default:
                        return;
                }

                view.invalidate();
            }
        }
    }
}
