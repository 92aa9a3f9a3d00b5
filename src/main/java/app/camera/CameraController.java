/*
 * Abstract camera controller that holds the state shared by its Camera1 and Camera2
 * implementations and offers the factory methods that choose between them. selectCameraApi decides
 * the API from the SDK level and the scan settings, and both createPreviewCamera and
 * createCameraController use it, so a preview and a controller built from the same settings match.
 * attach supplies a tuner and a frame listener and takes the size selector from the tuner; start
 * then releases, closes and reopens the device through the subclass hooks. Focus requests made
 * before a preview exists are kept in focusRequest, and open, close and error events reach weakly
 * held listeners through notifyListeners.
 */
package app.camera;

import android.content.Context;
import android.os.Build;
import android.view.WindowManager;

import app.camera.size.DefaultSizeSelector;
import app.camera.size.LowResSizeSelector;
import app.camera.size.SizeSelector;
import app.camera2.Camera2Camera;
import com.belritra.barcodepicker.ScanSettings;

import java.lang.ref.WeakReference;
import java.util.HashSet;

public abstract class CameraController {

    /**
     * Exposure compensation handed to the tuner's applyFocusSettings on every preview start.
     */
    static protected float defaultExposureCompensation = -1.f;
    /**
     * The fixed front and back orientations start at -1 in the constructor and change only through
     * setFixedSensorOrientations.
     */
    protected int fixedFrontOrientation;

    public enum FlashMode {
        ON,
        OFF,
        SWITCHING_ON,
        SWITCHING_OFF

    }
    public enum CameraApi{
        CAMERA1,
        CAMERA2
    }

    public enum CameraFacing {
        BACK,
        FRONT
    }

    public abstract void closeCamera();

    public abstract void configure(Context context);
    public abstract void setZoomFactor(float factor);
    public abstract void setZoomLevel(int level);
    public abstract void setFlashMode(FlashMode on);
    public abstract void openDevice(Context c) throws Exception;
    public abstract float getZoomFactor();
    public abstract int getSupportedFocusModes();
    public abstract FlashMode getFlashMode();
    public abstract boolean isMacroFocusSupported();
    public abstract boolean attachPreview(PreviewCamera cameraPreview);
    public abstract boolean hasFlash();
    public abstract boolean isFrontFacing();
    public abstract boolean isCameraOpen();
    public abstract int getSensorOrientation();
    public abstract void registerPreviewBuffers();

    protected abstract void releaseCamera(boolean clearPreviewReference);
    protected abstract void applyFocusRequest(FocusRequest focusRequest);

    /**
     * Weak references let listeners be garbage collected while still registered; a reference whose
     * referent is gone is skipped when notifying. Access is guarded by synchronizing on the set
     * itself.
     */
    protected HashSet<WeakReference<CameraEventListener>> listeners = new HashSet<WeakReference<CameraEventListener>>();
    protected CameraParameterTuner settings;
    protected FrameListener observer;
    protected SizeSelector sizeSelector = null;
    protected int fixedBackOrientation;
    protected CameraFacing facing = CameraFacing.BACK;
    /**
     * Starts equal to facing. notifyListeners reports nextFacing, not facing, to onCameraOpened,
     * and setFacing changes only facing.
     */
    protected CameraFacing nextFacing = facing;
    protected int previewWidth;
    protected int previewHeight;
    protected PreviewCamera preview = null;
    /**
     * Set by requestFocus while preview is null; the next requestFocus made with a preview
     * attached clears it.
     */
    protected FocusRequest focusRequest = null;
    /**
     * Exposure compensation applied after the tuner's; null means none has been set through
     * setExposureTargetBias.
     */
    protected Float exposureTargetBias = null;
    protected boolean paused = false;
    /**
     * Sensor orientations that replace the reported ones for the back and front camera; 0 keeps
     * the reported one.
     */
    protected int sensorOrientationOverrideBack = 0;
    protected int sensorOrientationOverrideFront = 0;
    protected boolean autoFocusDisabled = false;

    public CameraController(){
        fixedFrontOrientation = -1;
        fixedBackOrientation = -1;
    }

    public void setFixedSensorOrientations(int fixedBackOrientation, int fixedFrontOrientation) {
        this.fixedBackOrientation = fixedBackOrientation;
        this.fixedFrontOrientation = fixedFrontOrientation;
    }

    /**
     * A failure in openDevice is only printed and start returns normally, so the caller gets no
     * exception when the camera fails to open.
     */
    public void start(Context context) {
        // The old camera is released keeping the preview reference, so the restart reuses the same
        // preview.
        releaseCamera(false);
        closeCamera();
        try{
            openDevice(context);
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    public int getPreviewHeight() {
        return previewHeight;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    /**
     * Unlike start, this also clears the preview reference.
     */
    public void release(){
        releaseCamera(true);
    }


    /**
     * Maps the default display's rotation to degrees. A null context, and any rotation value other
     * than the three cases, gives 0.
     */
    public static int getDisplayRotation(Context context)
    {
        if (context != null) {
            switch (((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
                case 1: // Surface.ROTATION_90:
                    return 90;
                case 2: // Surface.ROTATION_180:
                    return 180;
                case 3: // Surface.ROTATION_270:
                    return 270;
            }
        }
        return 0;
    }

    /**
     * The sizeSelector always comes from the tuner, replacing any selector set earlier.
     */
    public void attach(CameraParameterTuner settings, FrameListener observer){
        this.settings = settings;
        sizeSelector = settings.createSizeSelector();
        this.observer = observer;
    }

    public CameraFacing getFacing(){ return facing; }

    /**
     * Brings any int into 0..359, negatives included: -90 gives (-90 + 360) % 360 = 270, and 450
     * gives (90 + 360) % 360 = 90.
     */
    public static int normalizeAngle(int angle) {
        return ((angle % 360) + 360) % 360;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     *
     * @param state
     * 0 - opened
     * 1 - closed
     * 2 - error
     *
     */
    protected void notifyListeners(int state, String errorMessage){
        // The whole dispatch runs while holding the listeners lock, so addListener blocks until
        // every callback has returned.
        synchronized(listeners){
            switch (state) {
            case 2:
                for (WeakReference<CameraEventListener> cameraEventListener : listeners) {
                    if(cameraEventListener != null && cameraEventListener.get() != null) {
                        cameraEventListener.get().onCameraError(errorMessage);
                    }
                }
                break;
            case 1:
                for (WeakReference<CameraEventListener> cameraEventListener : listeners) {
                    if(cameraEventListener != null && cameraEventListener.get() != null) {
                        cameraEventListener.get().onCameraClosed();
                    }
                }
                break;
            case 0:
                for (WeakReference<CameraEventListener> cameraEventListener : listeners) {
                    if(cameraEventListener != null && cameraEventListener.get() != null) {
                        // Passes nextFacing together with the current preview width and height.
                        cameraEventListener.get().onCameraOpened(this, nextFacing, previewWidth, previewHeight);
                    }
                }
            default:
                break;
            }
        }
    }

    /**
     * WeakReference does not override equals, so the set alone cannot reject a duplicate; the loop
     * compares each live referent by identity and returns if the listener is already present.
     */
    public void addListener(CameraEventListener listener){
        synchronized(listeners){
            for(WeakReference<CameraEventListener> element : listeners){
                if(element.get() != null && element.get() == listener){
                    return;
                }
            }
            listeners.add(new WeakReference<CameraEventListener>(listener));
        }
    }
    public void setFacing(CameraFacing facing){
        this.facing = facing;
    }

    public void setSensorOrientationOverrides(int back, int front) {
        this.sensorOrientationOverrideBack = back;
        this.sensorOrientationOverrideFront = front;
    }

    /**
     * With auto focus disabled, focus requests are dropped.
     */
    public void setAutoFocusDisabled(boolean disabled) {
        this.autoFocusDisabled = disabled;
    }

    /**
     * Front camera: 360 - (sensor + screen); back camera: (360 + sensor - screen) % 360; both are
     * then normalized. For example, a back sensor at 90 with the display at 270 gives (360 + 90 -
     * 270) % 360 = 180, and a front sensor at 270 with the display at 90 gives 360 - 360 = 0.
     */
    public int getImageRotation(Context context) {
        int override = this.isFrontFacing() ? sensorOrientationOverrideFront : sensorOrientationOverrideBack;
        // Only an override above 0 is used; 0 or a negative value falls back to
        // getSensorOrientation().
        int sensorOrientation = override > 0 ? override : getSensorOrientation();
        int screenOrientation = CameraController.getDisplayRotation(context);
        int rotation = this.isFrontFacing() ? 360 - (sensorOrientation + screenOrientation) : (360 + sensorOrientation - screenOrientation) % 360;
        return CameraController.normalizeAngle(rotation);
    }

    public void setExposureTargetBias(Float exposureTargetBias){
        this.exposureTargetBias = exposureTargetBias;
    }

    /**
     * The selector is replaced only when it is null or of the other kind, so an existing selector
     * of the requested kind, such as one taken from the tuner in attach, is kept. A later attach
     * overrides this choice again.
     */
    public void setSizeSelectorType(boolean useDefaultSizeSelector, Context context) {
        if (useDefaultSizeSelector) {
            if (this.sizeSelector == null || !(this.sizeSelector instanceof DefaultSizeSelector)) {
                this.sizeSelector = new DefaultSizeSelector();
            }
        } else {
            if (this.sizeSelector == null || !(this.sizeSelector instanceof LowResSizeSelector)) {
                this.sizeSelector = new LowResSizeSelector();
            }
        }
    }

    /**
     * While no preview exists, any request is stored, including an IGNORE one. Once a preview is
     * attached, the stored request is dropped in favour of the new one before the IGNORE and
     * auto-focus checks run.
     */
    public final void requestFocus(FocusRequest request){
        // If there is no camera preview yet, remember the request and apply it later
        if(preview == null){
            focusRequest = request;
            return;
        }
        // Clear the pending focus request if there is a new one
        focusRequest = null;
        // If the focus mode has been set to ignore focus requests, or auto focus is disabled, then
        // do nothing
        if(request.focusMode == FocusRequest.FocusMode.IGNORE || autoFocusDisabled){
            return;
        }
        applyFocusRequest(request);
    }

    /**
     * CAMERA2 requires both API level LOLLIPOP or higher and the enable_camera2_api setting equal
     * to 1. Any other combination, including a lower SDK, gives CAMERA1.
     */
    public static CameraApi selectCameraApi(ScanSettings settings) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && settings.getInt("enable_camera2_api") == 1) ? CameraApi.CAMERA2 : CameraApi.CAMERA1;
    }

    public static PreviewCamera createPreviewCamera(Context context, PreviewCamera.PreviewStateListener stateListener, CameraParameterTuner tuner, ScanSettings settings) {
        switch (selectCameraApi(settings)) {
            case CAMERA1:
                // With Camera1, the tuner decides between a TextureView and a SurfaceView preview
                // (its hint flags carry the forceTextureView/forceSurfaceView options); Camera2
                // always uses a TextureView.
                if (tuner.usesTextureView())
                    return new TextureCameraPreview(context, stateListener);
                else
                    return new SurfaceCameraPreview(context, stateListener);
            case CAMERA2:
                return new TextureCameraPreview(context, stateListener);
            default:
                throw new RuntimeException("Unknown camera API version.");

        }
    }
    public static CameraController createCameraController(Context context, ScanSettings settings) {
        CameraController camera;
        switch (selectCameraApi(settings)) {
            case CAMERA1:
                // The CAMERA1 choice is served by Camera1Controller, and CAMERA2 by Camera2Camera.
                camera = new Camera1Controller();
                break;
            case CAMERA2:
                camera = new Camera2Camera();
                break;
            default:
                throw new RuntimeException("Unsupported camera api version");
        }

        return camera;
    }
}
