/*
 * Runs one Camera2 preview session that hands each YUV_420_888 image, paired with its capture
 * result, to a CameraCallback. All camera work happens on a private HandlerThread. openCamera
 * finds a camera by facing and opens it, and the preview starts once both the opened device and a
 * TextureView are present. startPreview creates an ImageReader and a preview surface, builds a
 * TEMPLATE_PREVIEW request aimed at both, and SessionCallback starts it repeating once the session
 * is configured. FrameListener and CaptureResultListener feed a shared ResultPairer, while request
 * changes go through updateRequest, setRequestValue and triggerAutoFocus on the camera thread.
 */
package app.camera2;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import app.camera.CameraController.CameraFacing;
import app.camera.size.SizeSelector;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class Camera2Session {
    /**
     * Listens for completed images and associated {@link TotalCaptureResult CaptureResults}.
     */
    final class ResultPairer {
        /**
         * Contain an image that is available but for which no result has arrived yet.
         */
        private final Queue<Image> imageQueue = new LinkedList<Image>();

        /**
         * Contains a result that is available but for which no image has arrived yet.
         */
        private final Queue<PendingResult> resultQueue = new LinkedList<PendingResult>();

        /**
         * Each new image or result may complete a pair, so matching runs after every insertion.
         */
        public void addImage(Image image) {
            imageQueue.add(image);
            matchPairs();
        }

        public void addResult(CaptureRequest request, TotalCaptureResult result) {
            resultQueue.add(new PendingResult(request, result));
            matchPairs();
        }

        /**
         * Pairs the heads of both queues by sensor timestamp. Whichever head is older has no
         * partner and is dropped; an older image is closed so its reader buffer is returned. Equal
         * timestamps are passed on to the callback, which then owns the image.
         */
        private void matchPairs() {
            // The loop runs until one queue is empty, so several stale entries can be dropped in
            // one call. For example, with images at 100 and 200 and a result at 200, the image at
            // 100 is closed and then the pair at 200 is delivered.
            while (!imageQueue.isEmpty() && !resultQueue.isEmpty()) {
                long imgTimestamp = imageQueue.peek().getTimestamp();
                // Image.getTimestamp and SENSOR_TIMESTAMP carry the same value for the same camera
                // frame, which is what makes exact equality usable.
                long resultTimestamp = resultQueue.peek().result.get(CaptureResult.SENSOR_TIMESTAMP);
                if (imgTimestamp < resultTimestamp) {
                    imageQueue.poll().close();
                } else if (imgTimestamp > resultTimestamp) {
                    // A result without an image holds nothing to release, so it is just discarded.
                    resultQueue.remove();
                } else {
                    PendingResult pending = resultQueue.poll();
                    callback.onFrame(imageQueue.poll(), pending.result);
                }
            }
        }

        /**
         * Only the result is kept; the request argument is ignored.
         */
        private final class PendingResult {

            TotalCaptureResult result;

            private PendingResult(CaptureRequest request, TotalCaptureResult result) {
                this.result = result;
            }
        }
    }

    final class DeviceStateCallback extends CameraDevice.StateCallback {
        /**
         * Whether an error may be retried once the camera becomes available again.
         */
        private boolean canRetry = true;

        /**
         * Registered only after a first error, and unregistered on open or disconnect.
         */
        private final CameraManager.AvailabilityCallback availabilityCallback;

        /**
         * If this camera becomes available after a retryable error, opening is tried once more;
         * canRetry is cleared first so that a second error is reported instead of retried.
         */
        public DeviceStateCallback(final String cameraId) {
            availabilityCallback = new CameraManager.AvailabilityCallback() {
                @Override
                public void onCameraAvailable(String id) {
                    // Availability events arrive for every camera id, so only this camera triggers
                    // the retry.
                    if (cameraId.equals(id)) {
                        canRetry = false;
                        // The retry reuses this same callback object, so canRetry stays false for
                        // it.
                        getController().openCameraDevice(DeviceStateCallback.this, cameraId);
                    }
                }
            };
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            Log.i("BelritraSDK", "disconnected camera");
            // The device is closed on the camera thread, and retry listening stops.
            closeCameraAsync();
            cameraManager.unregisterAvailabilityCallback(availabilityCallback);
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            closeCameraAsync();
            // The first error waits for the camera to become available again; later errors are
            // reported as type 2.
            if (canRetry) {
                Log.d("BelritraSDK", "Registering availybility callback because of error: " + describeError(error));
                // Availability events then arrive on cameraHandler, the camera thread.
                cameraManager.registerAvailabilityCallback(availabilityCallback, cameraHandler);
            } else {
                Log.i("BelritraSDK", "error while accessing the camera: " + describeError(error));
                // Every failure in this class is reported to onError with type 2.
                callback.onError(2, describeError(error));
            }
        }

        /**
         * The characteristics lookup checks that the camera is still accessible. Preview is still
         * started afterwards, because a failure only queues an asynchronous close.
         */
        @Override
        public void onOpened(CameraDevice camera) {
            // Stored before the check so that closeCameraAsync has a device to close.
            cameraDevice = camera;
            try {
                // The result is unused; the call fails if the camera can no longer be accessed.
                cameraManager.getCameraCharacteristics(cameraDevice.getId());
            } catch (CameraAccessException e) {
                Log.e("BelritraSDK", "Could not retrieve camera characteristics.", e);
                closeCameraAsync();
            }
            // The preview starts only if setPreviewTexture has already supplied a view. Otherwise
            // that later call starts it.
            startPreview();
            cameraManager.unregisterAvailabilityCallback(availabilityCallback);
        }

        final Camera2Session getController() {
            return Camera2Session.this;
        }
    }

    /**
     * Passes completed {@link CaptureResult CaptureResults} on to the {@link ResultPairer}
     * and reports capture progress.
     */
    final class CaptureResultListener extends CameraCaptureSession.CaptureCallback {
        private final ResultPairer pairer;

        CaptureResultListener(ResultPairer pairer) {
            this.pairer = pairer;
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request,
                                       TotalCaptureResult result) {
            // Runs on cameraHandler, the same thread that delivers images, so the pairer's queues
            // are only touched from one thread.
            pairer.addResult(request, result);
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request,
                                        CaptureResult partialResult) {
            // Sent for partial results, before the capture completes.
            callback.onProgress(request);
        }
    }

    final class FrameListener implements ImageReader.OnImageAvailableListener {
        private ResultPairer pairer;
        /**
         * Counts failed acquisitions modulo 30 across calls on this listener.
         */
        int warningCounter = 0;

        public void setPairer(ResultPairer pairer) {
            this.pairer = pairer;
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            Image image;
            try {
                // acquireLatestImage throws when the reader's two buffers are all held, which
                // happens when pairing keeps images open.
                image = reader.acquireLatestImage();
            } catch (IllegalStateException e) {
                if (warningCounter == 0) {
                    Log.w("BelritraSDK","No buffer available for next image.");
                }
                // Logs at most one warning per 30 failures.
                warningCounter = (warningCounter + 1) % 30;
                return;
            }
            // acquireLatestImage returns null when no new image is queued, and it closes older
            // queued images, so only the newest one reaches the pairer.
            if (image == null) {
                return;
            }
            // The pairer is set in SessionCallback's constructor, which startPreview runs before
            // the session can deliver any image.
            pairer.addImage(image);
        }
    }

    final class SessionCallback extends CameraCaptureSession.StateCallback {
        final SizeSelector.Size2 previewSize;

        /**
         * Each session gets a fresh pairer that is shared by the frame listener and the capture
         * callback, so pairing state never spans sessions.
         */
        SessionCallback(ImageReader reader, FrameListener frameListener, SizeSelector.Size2 previewSize) {
            this.previewSize = previewSize;
            ResultPairer pairer = new ResultPairer();
            frameListener.setPairer(pairer);
            // captureCallback is the outer field. Replacing it here ties later repeating and
            // one-off captures to this session's pairer.
            captureCallback = new CaptureResultListener(pairer);
            
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            Log.e("BelritraSDK", "session configuration failed");
            callback.onError(2, "session configuration failed");
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // The device may have been closed before configuration finished; the session is then
            // ignored.
            if (cameraDevice == null) {
                return;
            }
            // Non-null from here on, which is what isCameraRunning and isSessionOpen report.
            captureSession = session;
            // Listeners learn of the session before the repeating request starts.
            callback.onSessionReady();
            try {
                // Starts the repeating preview request built in startPreview.
                captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, cameraHandler);
            } catch (Exception e) {
                Log.e("BelritraSDK", "camera failed to give access", e);
                callback.onError(2, "camera failed to give access");
            }
            // Reported even if the repeating request failed above.
            callback.onPreviewSizeSelected(previewSize);
        }
    }

    public interface RequestConfigurer {
        /**
         * Configure the request builder.
         */
        public void configure(CaptureRequest.Builder builder);
    }

    private CameraCallback callback;

    /**
     * All camera callbacks and posted work run on this dedicated handler thread.
     */
    public Camera2Session(CameraCallback callback) {
        this.callback = callback;
        this.cameraThread = new HandlerThread("CameraHandler");
        this.cameraThread.start();
        // cameraHandler is bound to this thread's looper, and every Async method and post runs its
        // work there.
        this.cameraHandler = new Handler(cameraThread.getLooper());
    }

    private Context context;

    private CameraManager cameraManager = null;

    private CameraDevice cameraDevice = null;

    /**
     * Set by openCameraDevice. closeCamera does not clear it, so the orientation and facing
     * getters keep reading the last camera.
     */
    private CameraCharacteristics characteristics = null;
    private SizeSelector previewSizeSelector = null;

    /**
     * Set by startPreview and cleared by closeCamera.
     */
    private SizeSelector.Size2 previewSize = null;

    private CameraCaptureSession captureSession;
    /**
     * Created in startPreview. updateRequest keeps reposting its work until it exists.
     */
    private CaptureRequest.Builder requestBuilder;
    private CaptureResultListener captureCallback;
    private final HandlerThread cameraThread;
    private final Handler cameraHandler;

    private TextureView textureView;

    /**
     * Must run on the camera thread. Clearing context lets openCamera open a camera again.
     */
    private void closeCamera() {
        Log.i("BelritraSDK", "close camera");
        if (cameraDevice == null) {
            return;
        }
        if (captureSession != null) {
            try {
                // Abort errors are ignored because the device is closed right after anyway.
                captureSession.abortCaptures();
            } catch (CameraAccessException | IllegalStateException e) {
            }
            captureSession = null;
        }
        // Closing the device ends its capture sessions, and the fields are cleared so that a later
        // start cannot reuse them.
        cameraDevice.close();
        cameraDevice = null;
        previewSize = null;
        textureView = null;
        captureSession = null;
        context = null;
    }

    /**
     * Lists YUV_420_888 output sizes and lets the selector choose. An unsupported format is
     * reported but sizes are still listed.
     */
    private SizeSelector.Size2 selectPreviewSize() {
        StreamConfigurationMap configs = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (!supportsImageFormat(configs)) {
            Log.e("BelritraSDK", "Unsupported camera.");
            callback.onError(2, "Unsupported camera.");
        }
        List<SizeSelector.Size2> sizes = new ArrayList<SizeSelector.Size2>();
        for (Size size : configs.getOutputSizes(ImageFormat.YUV_420_888)) {
            sizes.add(new SizeSelector.Size2(size.getWidth(), size.getHeight()));
        }
        // The selector gets the context passed to openCamera.
        return previewSizeSelector.select(context, sizes);
    }

    /**
     * Starts the preview stream.
     */
    private void startPreview() {
        // Preview needs both an opened device and a texture view; whichever arrives last triggers
        // the start.
        if(textureView == null || cameraDevice == null){
            return;
        }
        // Cleared first, so isCameraRunning reports false until the new session is configured.
        captureSession = null;

        // Select the preview size and create the corresponding texture.
        List<Surface> surfaces = new ArrayList<Surface>();
        SurfaceTexture texture = textureView.getSurfaceTexture();
        // The view has no texture yet, and this start is dropped. Only a later onOpened or
        // setPreviewTexture call starts the preview again.
        if (texture == null) {
            return;
        }

        previewSize = selectPreviewSize();
        // Holds up to two images, which limits how many images can wait unpaired at once.
        ImageReader imageReader = ImageReader.newInstance(previewSize.width,
                previewSize.height,
                ImageFormat.YUV_420_888,
                2);
        // Sizes the texture buffer to match the reader, so both outputs share one resolution.
        texture.setDefaultBufferSize(previewSize.width, previewSize.height);

        Surface previewSurface = new Surface(texture);
        Surface imageSurface = imageReader.getSurface();
        // Both surfaces must be session outputs and request targets for frames to reach both the
        // reader and the screen.
        surfaces.add(imageSurface);
        surfaces.add(previewSurface);

        FrameListener frameListener = new FrameListener();

        // Images are delivered on the camera thread, alongside the capture results.
        imageReader.setOnImageAvailableListener(frameListener, cameraHandler);

        // Establish a capture session.
        try {
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(imageSurface);
            requestBuilder.addTarget(previewSurface);
            // Session setup finishes asynchronously in SessionCallback.onConfigured, also on
            // cameraHandler.
            cameraDevice.createCaptureSession(surfaces, new SessionCallback(imageReader, frameListener, previewSize), cameraHandler);
        } catch (CameraAccessException e) {
            Log.e("BelritraSDK", "camera failed to give access");
            callback.onError(2, "camera failed to give access");
        }
        // Status 0 is sent right after the session request is issued, even when the catch above
        // ran.
        callback.onStatusChanged(0, "");
    }

    /**
     * Rebuilds and restarts the repeating request from the current builder.
     */
    public void resumeRepeatingRequest() {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        // Passing null re-arms the request from the current builder without further edits.
        startRepeating(null);
    }

    public boolean isCameraRunning() {
        return captureSession != null;
    }

    public Handler getCameraHandler() {
        return cameraHandler;
    }

    public int getSensorOrientation() {
        CameraCharacteristics characteristics = getCharacteristics();
        if (characteristics == null) {
            return 0;
        }
        // SENSOR_ORIENTATION is a clockwise angle of 0, 90, 180 or 270.
        return characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    public SizeSelector.Size2 getPreviewSize() {
        return previewSize;
    }

    public CameraCharacteristics getCharacteristics() {
        return characteristics;
    }

    public boolean isFrontFacing() {
        CameraCharacteristics characteristics = getCharacteristics();
        if (characteristics == null) {
            return false;
        }
        int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        return lensFacing == CameraCharacteristics.LENS_FACING_FRONT;
    }

    public boolean isSessionOpen() {
        return captureSession != null;
    }

    public void triggerAutoFocus() {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        if (captureSession == null || cameraDevice == null) {
            return;
        }
        try {
            // The trigger is set only for this single capture and then reset to idle, so repeating
            // requests never re-trigger autofocus.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            CaptureRequest request = requestBuilder.build();
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);
            // The one-off capture uses the same callback, so its result also goes to the pairer.
            captureSession.capture(request, captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            callback.onError(2, "the camera failed to give access");
        }
    }

    /**
     * Opens the camera with the specified facing unless a camera was already opened.
     *
     * @param facing the facing of the camera to use
     */
    public void openCamera(CameraFacing facing, Context context) {
        // A non-null context means a camera is already open or opening; such calls are ignored.
        if (this.context != null) {
            return;
        }
        this.context = context;
        cameraManager = ((CameraManager) context.getSystemService(Context.CAMERA_SERVICE));
        try {
            String cameraId = findCameraId(cameraManager, facing);
            if (cameraId == null) {
                // Thrown only to reach the catch below, which reports it like any other failure.
                throw new Exception("no camera available");
            }
                Log.i("BelritraSDK", "open camera");
                DeviceStateCallback dsc = new DeviceStateCallback(cameraId);
                // The open result arrives later in DeviceStateCallback on cameraHandler.
                openCameraDevice(dsc, cameraId);
        } catch (Exception e) {
            Log.e("BelritraSDK", "No camera available.");
            // Clearing context lets a later openCamera call try again.
            this.context = null;
            callback.onError(2, "No camera available.");
        }
    }

    public void updateTransform(int displayRotation) {
        if (textureView == null || !isCameraRunning()) {
            return;
        }
        // Does nothing until a session is running.
        PreviewTransformer.applyPreviewTransform(textureView, displayRotation, context, this);
    }

    public void post(Runnable runnable) {
        cameraHandler.post(runnable);
    }

    /**
     * The request is built before afterConfigure runs, so those changes apply only to later
     * builds, not to this repeating request.
     */
    private void startRepeating(final RequestConfigurer afterConfigure) {
        if(captureSession == null || cameraDevice == null){
            return;
        }
        try {
            CaptureRequest request = requestBuilder.build();
            if (afterConfigure != null) {
                afterConfigure.configure(requestBuilder);
            }
            // Replaces any earlier repeating request in this session.
            captureSession.setRepeatingRequest(request, captureCallback, cameraHandler);
        } catch (CameraAccessException e) {
            callback.onError(2, "the camera failed to give access");
        }
    }

    public void openCameraAsync(final CameraFacing facing, final Context context) {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posting serializes the context check and all later device callbacks on the
                // camera thread.
                openCamera(facing, context);
            }
        });
    }

    public void closeCameraAsync() {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                closeCamera();
            }
        });
    }

    public void setPreviewTexture(final TextureView texture) {
        cameraHandler.post(new Runnable() {
            @Override
            public void run() {
                // The view is assigned on the camera thread, the same thread where startPreview
                // reads it.
                textureView = texture;
                startPreview();
            }
        });
    }

    public void setSizeSelector(SizeSelector sizeSelector) {
        // selectPreviewSize calls select on it, so it needs to be set before a preview starts.
        this.previewSizeSelector = sizeSelector;
    }

    private void openCameraDevice(DeviceStateCallback callback, String cameraId) {
        try {
            // The device callback and all of its events run on cameraHandler.
            cameraManager.openCamera(cameraId, callback, cameraHandler);
            // Characteristics are stored just after the open is issued, before onOpened runs.
            characteristics = cameraManager.getCameraCharacteristics(cameraId);
        } catch (CameraAccessException e) {
            Log.e("BelritraSDK", "Failed to access camera.");
            this.callback.onError(2, "Failed to access camera.");
        }
    }

    private boolean supportsImageFormat(StreamConfigurationMap configs) {
        int format = ImageFormat.YUV_420_888;
        for (int supported : configs.getOutputFormats()) {
            if (supported == format) {
                return true;
            }
        }
        return false;
    }

    /**
     * Configures the request, directly when on the camera thread, otherwise on it.
     */
    public void configure(final RequestConfigurer configurer) {
        // No after-configurer is passed, so the request is rebuilt from the changed builder
        // without further edits.
        updateRequest(configurer, null);
    }

    /**
     * Updates the request, directly when on the camera thread, otherwise on it.
     */
    public void updateRequest(final RequestConfigurer before, final RequestConfigurer after) {
        // Runs immediately only on the camera thread with a builder present; otherwise the update
        // is posted and reposted until the builder exists.
        if (Thread.currentThread().getId() == this.cameraThread.getId()
                && requestBuilder != null) {
            // before edits the builder first, so unlike the after-configurer its change is part of
            // the rebuilt repeating request.
            before.configure(requestBuilder);
            startRepeating(after);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    if (requestBuilder == null) {
                        // The request builder has not been created yet.
                        post(this);
                        return;
                    }
                    before.configure(requestBuilder);
                    startRepeating(after);
                }
            });
        }
    }

    /**
     * Changes only the builder; the change takes effect on the next rebuild of the repeating
     * request.
     */
    public <T> void setRequestValue(CaptureRequest.Key<T> key, T value) {
        if (Thread.currentThread().getId() != cameraThread.getId()) {
            throw new RuntimeException("Make sure you call this method only on the camera's looper thread.");
        }
        requestBuilder.set(key, value);
    }

    /**
     * Returns the first camera whose lens facing matches, or null. Facings other than BACK and
     * FRONT never match.
     */
    private String findCameraId(CameraManager cameraManager, CameraFacing facing) throws CameraAccessException {
        String[] cam = cameraManager.getCameraIdList();
        // The order follows getCameraIdList, so the first matching camera wins.
        for (String camId : cam) {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(camId);
            int lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
            if (lensFacing == CameraCharacteristics.LENS_FACING_BACK && facing == CameraFacing.BACK) {
                return camId;
            }
            if (lensFacing == CameraCharacteristics.LENS_FACING_FRONT && facing == CameraFacing.FRONT) {
                return camId;
            }
        }
        return null;
    }


    private String describeError(int error) {
        // Maps the StateCallback error codes to log text, and any other code gives the generic
        // text.
        switch (error) {
            case CameraDevice.StateCallback.ERROR_CAMERA_IN_USE:
                return "camera already in use";
            case CameraDevice.StateCallback.ERROR_CAMERA_DEVICE:
                return "fatal camera error";
            case CameraDevice.StateCallback.ERROR_CAMERA_DISABLED:
                return "camera is disabled";
            case CameraDevice.StateCallback.ERROR_CAMERA_SERVICE:
                return "camera service encountered a fatal error";
            case CameraDevice.StateCallback.ERROR_MAX_CAMERAS_IN_USE:
                return "max number of used cameras reached";
            default:
                return "unknown error";
        }
    }
}
