/*
 * Adapts an android.media.Image to FrameSource: the size comes from the Image, and close closes
 * the Image, after which it must not be read. getFrameData returns null rather than pixel bytes.
 */
package app.camera.frame;

import android.annotation.TargetApi;
import android.media.Image;
import android.os.Build;

@TargetApi(Build.VERSION_CODES.KITKAT)
public class ImageFrame implements FrameSource {
    private Image image;

    public ImageFrame(Image image) {
        this.image = image;
    }

    @Override
    public void close() {
        image.close();
    }

    @Override
    public int getHeight() {
        return image.getHeight();
    }

    @Override
    public int getWidth() {
        return image.getWidth();
    }

    @Override
    public FrameData getFrameData() {
        return null;
    }
}
