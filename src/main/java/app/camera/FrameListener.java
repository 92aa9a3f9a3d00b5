/*
 * Callback contract that receives each frame together with its camera parameters.
 */
package app.camera;

import app.camera.frame.CameraParameters;
import app.camera.frame.FrameSource;

public interface FrameListener {
    public void onFrame(FrameSource frame, CameraParameters settings);
}
