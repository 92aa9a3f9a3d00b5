package app.camera;

public interface CameraEventListener {
    void onCameraClosed();

    /**
     * Passes the controller, the camera facing and the preview width and height.
     */
    void onCameraOpened( CameraController controller,
                    CameraController.CameraFacing cameraType,
                    int width,
                    int height );

    void onCameraError( String message );
}
