/*
 * Wraps a preview byte buffer and its image description as a FrameSource. Width and height come
 * from the description, and getFrameData hands out the same array reference. close returns the
 * buffer to the controller's preview pool, so the array must not be used after close.
 */
package app.camera.frame;

import com.belritra.recognition.ImageDescription;

import app.camera.Camera1Controller;

public class ByteFrame implements FrameSource {
    byte[] data;
    ImageDescription barcodeImage;
    Camera1Controller sink;

    public ByteFrame(byte[] data, ImageDescription barcodeImage, Camera1Controller sink) {
        this.data = data;
        this.barcodeImage = barcodeImage;
        this.sink = sink;
    }

    @Override
    public void close() {
        sink.addPreviewBuffer(data);
    }

    @Override
    public int getHeight() {
        return barcodeImage.getHeight();
    }

    @Override
    public int getWidth() {
        return barcodeImage.getWidth();
    }

    @Override
    public FrameData getFrameData() {
        FrameData frameData = new FrameData();
        frameData.data = this.data;
        frameData.barcodeImage = barcodeImage;
        return frameData;
    }
}
