/*
 * Builds a camera preview screen inside a given RelativeLayout and connects it to the shared
 * EngineThread. The constructor configures the engine, picks a scan overlay, and stacks the
 * preview, the overlay and an error view in the container. Camera and engine events reach the UI
 * through a main-looper handler. Message 0 carries the frame size and triggers updatePreviewSize,
 * which scales the preview to cover the container and centres it. startScanning and stopScanning
 * attach and detach listeners and the error callback. The running flag decides whether a reopened
 * camera or a newly set listener is wired in.
 */
package com.belritra.barcodepicker.engine;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.widget.RelativeLayout;

import com.belritra.barcodepicker.BarcodePickerListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanView;
import com.belritra.barcodepicker.BelritraSdk;
import com.belritra.barcodepicker.BelritraLicense;
import com.belritra.barcodepicker.ViewListener;
import com.belritra.barcodepicker.viewfinder.BarcodePickerView;
import com.belritra.barcodepicker.viewfinder.MessageOverlay;
import com.belritra.barcodepicker.viewfinder.TrackedCodesOverlay;
import com.belritra.recognition.RecognitionException;

import app.camera.CameraController;
import app.camera.CameraEventListener;
import app.camera.CameraParameterTuner;
import app.camera.PreviewCamera;
import app.display.ScreenUtils;
import camera.callback.PreviewFrameCallback;

import java.io.File;
import java.lang.ref.WeakReference;

public class PickerView implements PickerControl {

    /**
     * Static, and given its view through msg.obj, so it holds no implicit PickerView reference.
     * Only message 0 is acted on; arg1 and arg2 are the frame width and height.
     */
    private static class MainThreadHandler extends Handler {
        public MainThreadHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                PickerView view = (PickerView) msg.obj;
                view.updatePreviewSize(msg.arg1, msg.arg2);
            }
        }
    }

    /**
     * Holds the view weakly. errorShown records whether the error view currently replaces the
     * overlay, so the swap happens once per run of errors and the next results undo it.
     */
    private static class CameraCallback implements PickerCallback {
        private boolean errorShown = false;
        private WeakReference<PickerView> viewRef;

        CameraCallback(PickerView view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onCameraAccessDenied() {
            final PickerView view = (PickerView) this.viewRef.get();
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the first error in a run swaps the views; later ones just replace the
                    // shown message.
                    if (!CameraCallback.this.errorShown) {
                        view.scanView.setVisibility(View.INVISIBLE);
                        view.errorView.setVisibility(View.VISIBLE);
                        CameraCallback.this.errorShown = true;
                    }
                    view.errorView.showMessage("The device failed to give access to the camera.");
                }
            });
        }

        @Override
        public void onErrorOccurred(final RecognitionException error) {
            final PickerView view = (PickerView) this.viewRef.get();
            view.handler.post(new Runnable() {
                @Override
                public void run() {
                    if (!CameraCallback.this.errorShown) {
                        view.scanView.setVisibility(View.INVISIBLE);
                        view.errorView.setVisibility(View.VISIBLE);
                        CameraCallback.this.errorShown = true;
                    }
                    view.errorView.showError(error);
                }
            });
        }

        @Override
        public void onFrameSizeChanged() {
            // Sends the size last stored by ResultForwarder.onCameraOpened, since this callback
            // carries no size of its own.
            PickerView view = (PickerView) this.viewRef.get();
            if (view != null) {
                Message msg = new Message();
                msg.what = 0;
                msg.obj = view;
                msg.arg1 = view.frameWidth;
                msg.arg2 = view.frameHeight;
                view.handler.sendMessage(msg);
            }
        }

        @Override
        public void onResultsAvailable(ScanSession session) {
            final PickerView view = (PickerView) this.viewRef.get();
            // Results arriving means scanning works again, so a shown error view is hidden and the
            // overlay restored on the main thread.
            if (this.errorShown) {
                view.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        view.errorView.setVisibility(View.INVISIBLE);
                        view.scanView.setVisibility(View.VISIBLE);
                    }
                });
                this.errorShown = false;
            }

            // The cast throws ClassCastException for any other ScanSession, so the engine must
            // pass a ScanResultCollector here.
            ScanResultCollector collector = (ScanResultCollector) session;
            view.scanView.setResultCollector(collector);
        }

        @Override
        public void onTorchModeChanged(int mode) {
            PickerView view = (PickerView) this.viewRef.get();
            // Modes 0, 2 and 3 call setTorchEnabled(false), modes 1 and 4 call
            // setTorchEnabled(true), and any other value changes nothing.
            switch (mode) {
                case 0:
                case 2:
                case 3:
                    view.scanView.setTorchEnabled(false);
                    return;
                case 1:
                case 4:
                    view.scanView.setTorchEnabled(true);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Its running flag is true once the preview has a size and false after each camera open. It is
     * separate from PickerView.running, which tracks whether scanning is started.
     */
    private class CameraStateListener implements PreviewCamera.PreviewStateListener {
        private boolean running = false;

        public boolean isRunning() {
            return this.running;
        }

        @Override
        public void onCameraOpened(PreviewCamera camera) {
            // A newly opened camera has no preview size yet, so the flag drops until the next size
            // change. Only while scanning does this call runOnEngineBlocking with no callback.
            this.running = false;
            if (PickerView.this.running) {
                PickerView.this.scanPicker.runOnEngineBlocking(null);
            }
        }

        @Override
        public void onPreviewSizeChanged(PreviewCamera camera, int width, int height) {
            // Once a preview size exists, the camera view becomes the engine's frame observer.
            // startScanning does the same only if this has already happened.
            PickerView.this.scanPicker.setFrameObserverAsync(PickerView.this.cameraView);
            PickerView.this.scanPicker.initCameraAsync(PickerView.this.container.getContext());
            this.running = true;
        }

        @Override
        public void onPreviewSizeSet(PreviewCamera camera, int width, int height) {
            // Acts only after a size change has been seen. It re-sends the stored frame size so
            // the layout follows, and skips the layout until a camera has reported a positive
            // size.
            if (this.running) {
                PickerView.this.scanPicker.initCameraAsync(PickerView.this.container.getContext());
                if (PickerView.this.frameWidth > 0 && PickerView.this.frameHeight > 0) {
                    PickerView.this.handler.sendMessage(PickerView.this.handler.obtainMessage(0, PickerView.this.frameWidth, PickerView.this.frameHeight, PickerView.this));
                }
            }
        }
    }

    /**
     * Wraps the configured listener, replacing null with a no-op so forwarding needs no null
     * checks, and records the frame size whenever a camera opens.
     */
    private class ResultForwarder implements CameraEventListener {

        private final CameraEventListener delegate;

        public ResultForwarder(CameraEventListener delegate) {
            if (delegate == null) {
                delegate = new CameraEventListener() {

                    @Override
                    public void onCameraOpened(CameraController camera, CameraController.CameraFacing facing, int width, int height) {
                    }

                    @Override
                    public void onCameraError(String error) {
                    }

                    @Override
                    public void onCameraClosed() {
                    }
                };
            }

            this.delegate = delegate;
        }

        @Override
        public void onCameraOpened(CameraController camera, CameraController.CameraFacing facing, int width, int height) {
            // The size is stored for later onFrameSizeChanged and onPreviewSizeSet calls, then
            // queued for layout before the delegate is told.
            PickerView.this.frameWidth = width;
            PickerView.this.frameHeight = height;
            PickerView.this.handler.sendMessage(PickerView.this.handler.obtainMessage(0, width, height, PickerView.this));

            this.delegate.onCameraOpened(camera, facing, width, height);
        }

        @Override
        public void onCameraClosed() {
            this.delegate.onCameraClosed();
        }

        @Override
        public void onCameraError(String error) {
            this.delegate.onCameraError(error);
        }
    }

    private MainThreadHandler handler;

    private CameraStateListener cameraStateListener;
    private CameraCallback cameraCallback;

    private final RelativeLayout container;

    /**
     * Last frame size from ResultForwarder; both stay 0 until a camera opens, and
     * updatePreviewSize ignores zero sizes.
     */
    protected int frameWidth = 0;
    protected int frameHeight = 0;

    private PreviewCamera cameraView = null;
    private MessageOverlay errorView = null;
    private PickerOverlay scanView = null;
    private EngineThread scanPicker = null;

    private ResultForwarder resultForwarder;

    private ViewListener settings;

    private ResultListener resultListener = null;
    private BarcodePickerListener listener = null;

    /**
     * True between startScanning and stopScanning; setListener and onCameraOpened read it.
     */
    private boolean running = false;

    public PickerView(Context context, PickerConfig config, RelativeLayout parent) {
        this.listener = null;
        this.resultListener = null;
        this.scanPicker = null;
        this.scanView = null;
        this.errorView = null;
        this.cameraView = null;
        this.cameraStateListener = null;
        this.cameraCallback = null;
        this.frameWidth = 0;
        this.frameHeight = 0;
        this.running = false;
        this.handler = new MainThreadHandler(Looper.getMainLooper());
        this.container = parent;

        boolean lowPowerMode = !BelritraSdk.isHighEndDevice();
        // These are static fields, so they affect every preview camera created after this point,
        // not only this view's.
        CameraParameterTuner.forceTextureView = config.getPicker().getInt("forceTextureView") > 0;
        CameraParameterTuner.forceSurfaceView = config.getPicker().getInt("forceSurfaceView") > 0;

        ViewParams params = new ViewParams();
        // A null app key is passed on as an empty string.
        params.appKey = BelritraLicense.getAppKey() == null ? "" : BelritraLicense.getAppKey();

        context.getPackageName();

        params.picker = config.getPicker().clone();

        params.storageDir = getStorageDir(context);

        params.cameraSettings = CameraParameterTuner.createForDevice(context, Build.MODEL);

        Settings.Secure.getString(context.getContentResolver(), "android_id");

        params.lowPowerMode = lowPowerMode;
        params.contextRef = new WeakReference(context);

        // Configuration is sent before the camera listener is added and before the overlays, which
        // receive the engine, are created.
        this.scanPicker = EngineThread.getInstance();
        this.scanPicker.configureAsync(params);

        this.resultForwarder = new ResultForwarder(config.resultListener);
        this.scanPicker.addCameraListenerAsync(this.resultForwarder);

        // When location_highlighting_only is 1, TrackedCodesOverlay is always used and
        // config.overlay is ignored. Otherwise a supplied overlay wins over BarcodePickerView.
        if (config.getPicker().getInt("location_highlighting_only") == 1) {
            this.scanView = new TrackedCodesOverlay(context, this.scanPicker, params.cameraSettings, lowPowerMode, config.getPicker());
        } else {
            this.scanView = config.overlay != null ? config.overlay : new BarcodePickerView(context, this.scanPicker, params.cameraSettings, lowPowerMode, config.getPicker());
        }

        this.errorView = new MessageOverlay(context);
        this.errorView.setVisibility(View.INVISIBLE);

        this.cameraCallback = new CameraCallback(this);
        // The overlay starts with the settings' result collector; later sessions arrive through
        // CameraCallback.onResultsAvailable.
        this.scanView.setResultCollector(params.picker.getResultCollector());

        this.cameraStateListener = new CameraStateListener();
        this.cameraView =
                CameraController.createPreviewCamera(context, this.cameraStateListener, params.cameraSettings, config.getPicker());

        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(-1, -1);
        // The order of adding sets the stacking order: the error view draws above the overlay, and
        // the overlay above the preview.
        this.container.addView(this.cameraView.getView(), layout);
        this.container.addView(this.scanView, layout);
        this.container.addView(this.errorView, layout);
        this.container.setBackgroundColor(-16777216);
    }

    /**
     * Called only from startScanning; removeListeners undoes it and also clears the frame
     * observer.
     */
    private void addListeners() {
        this.scanPicker.addPickerAsync(this.listener);
        this.scanPicker.addResultListenerAsync(this.resultListener);
    }

    @TargetApi(21)
    File getStorageDir(Context context) {
        if (Build.VERSION.SDK_INT >= 21) {
            return context.getNoBackupFilesDir();
        }
        return context.getFilesDir();
    }

    private void removeListeners() {
        this.scanPicker.setFrameObserverAsync((PreviewFrameCallback) null);
        this.scanPicker.removePickerAsync(this.listener);
        this.scanPicker.removeResultListenerAsync(this.resultListener);
        this.scanPicker.removeViewListenerAsync(this.settings);
    }

    /**
     * Pausing and resuming only hand the callback to the engine. Unlike stopScanning, they leave
     * the listeners and the error callback attached.
     */
    @Override
    public void pauseScanning(Runnable callback) {
        this.scanPicker.runOnEngine(callback);
    }

    @Override
    public void resumeScanning(Runnable callback) {
        this.scanPicker.runOnEnginePaused(callback);
    }

    /**
     * The previous listener is removed from the engine; the new one is added now only while
     * scanning, otherwise startScanning adds it.
     */
    @Override
    public void setListener(BarcodePickerListener listener) {
        this.scanPicker.removePickerAsync(this.listener);
        this.listener = listener;
        if (this.running) {
            this.scanPicker.addPickerAsync(this.listener);
        }
    }

    @Override
    public void startScanning(boolean wait, Runnable callback) {
        // running is set first so a camera opening meanwhile takes the scanning branch. The frame
        // observer is set here only if a preview size was already seen; otherwise
        // onPreviewSizeChanged sets it.
        this.running = true;
        addListeners();
        this.scanPicker.setErrorListenerAsync(this.cameraCallback);
        this.scanPicker.resumeAsync(wait, callback);
        if (this.cameraStateListener.isRunning()) {
            this.scanPicker.setFrameObserverAsync(this.cameraView);
        }
        this.scanPicker.initCameraAsync(this.container.getContext());
    }

    @Override
    public void stopScanning(Runnable callback) {
        // Clearing the error callback stops later errors from swapping the views.
        this.running = false;
        removeListeners();
        this.scanPicker.setErrorListenerAsync((PickerCallback) null);
        this.scanPicker.runOnEngineBlocking(callback);
    }

    /**
     * Scales the frame so it covers the container while keeping its aspect ratio, rounds the
     * scaled side down to a multiple of 8, and centres it. For example, a 1000x1000 container with
     * a 3x4 frame takes the else branch: 4*1000/3 = 1333, rounded to 1328, giving offsetY = -164.
     * Zero sizes are ignored.
     */
    private void updatePreviewSize(int sourceWidth, int sourceHeight) {
        if (sourceWidth != 0 && sourceHeight != 0) {
            int temp;
            if (Build.MODEL.equals("Glass 2 (OEM)")) {
                // Width and height are swapped on this device.
                temp = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = temp;
            }

            // This model also gets its width and height swapped.
            if (Build.MODEL.equals("S1000")) {
                temp = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = temp;
            }

            int containerWidth = this.container.getWidth();
            int containerHeight = this.container.getHeight();

            int deviceWidth;
            int deviceHeight;

            Point sz = ScreenUtils.getScreenSize(this.container.getContext());
            deviceWidth = sz.x;
            deviceHeight = sz.y;

            // When the screen is taller than it is wide, width and height are swapped before
            // fitting.
            if (deviceHeight > deviceWidth) {
                temp = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = temp;
            }

            int previewWidth;
            int previewHeight;
            // The side with the smaller scale is stretched to the larger scale, so the other side
            // overflows the container instead of leaving bars.
            if ((((float) containerWidth) / ((float) sourceWidth)) < (((float) containerHeight) / ((float) sourceHeight))) {
                previewWidth = (sourceWidth * containerHeight) / sourceHeight;
                previewWidth -= previewWidth % 8;
                previewHeight = containerHeight;
            } else {
                previewHeight = (sourceHeight * containerWidth) / sourceWidth;
                previewHeight -= previewHeight % 8;
                previewWidth = containerWidth;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
            // Margins are negative when the preview is larger than the container, so it overflows
            // equally on each side.
            int offsetX = (containerWidth - previewWidth) / 2;
            int offsetY = (containerHeight - previewHeight) / 2;
            params.leftMargin = offsetX;
            params.rightMargin = offsetX;
            params.topMargin = offsetY;
            params.bottomMargin = offsetY;
            this.cameraView.getView().setLayoutParams(params);

            // The overlay receives the same offsets as the preview's margins.
            this.scanView.setMargins(offsetX, offsetY);
        }
    }

    @Override
    public ScanView getScanView() {
        return this.scanView;
    }
}
