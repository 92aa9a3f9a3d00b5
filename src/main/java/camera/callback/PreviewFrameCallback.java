package camera.callback;

/**
 * The Preview frame callback.
 */
@Deprecated
public interface PreviewFrameCallback {

    /**
     * Receives the raw frame bytes together with the frame's width and height.
     */
    void onPreviewFrame( byte[] data, int width, int height );

}
