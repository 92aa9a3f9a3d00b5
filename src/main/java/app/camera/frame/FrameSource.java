/*
 * Common view of a camera frame: its size, its raw data and a close call that releases it.
 */
package app.camera.frame;

import com.belritra.recognition.ImageDescription;

public interface FrameSource {
    public static class FrameData {
        public byte[] data;
        public ImageDescription barcodeImage;
    }

    void close();

    int getHeight();

    int getWidth();

    FrameData getFrameData();
}
