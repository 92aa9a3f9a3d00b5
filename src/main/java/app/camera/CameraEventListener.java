package app.camera;

public interface CameraEventListener {
    void onReady();

    /**
     * Passes the controller, the camera facing, the sensor orientation and the zoom.
     */
    void configure( CameraController controller,
                    CameraController.CameraFacing cameraType,
                    int sensorOrientation,
                    int zoom );

    void onError( String message );
}
