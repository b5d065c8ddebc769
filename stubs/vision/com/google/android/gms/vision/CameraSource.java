// Stand-in for Google Play Services' com.google.android.gms.vision.CameraSource: there is no camera
// here. It plays the device: between start(SurfaceHolder) and stop(), a picture handed to
// show(Bitmap), by a test or the start example doing the camera's part, goes to its detector as a
// camera frame would.
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.SurfaceHolder;

import java.io.IOException;

public class CameraSource {

    /**
     * The one camera of the device that is running, or null.
     */
    private static CameraSource started;

    private final Detector<?> detector;

    private CameraSource(Detector<?> detector) {
        this.detector = detector;
    }

    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        synchronized (CameraSource.class) {
            started = this;
        }
        return this;
    }

    public void stop() {
        synchronized (CameraSource.class) {
            if (started == this) {
                started = null;
            }
        }
    }

    /**
     * The device's part: the running camera sees the picture. False when no camera is running.
     */
    public static boolean show(Bitmap picture) {
        CameraSource camera;
        synchronized (CameraSource.class) {
            camera = started;
        }
        if (camera == null) {
            return false;
        }
        camera.detector.receiveFrame(picture);
        return true;
    }

    public static class Builder {
        private final Detector<?> detector;

        public Builder(Context context, Detector<?> detector) {
            this.detector = detector;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(detector);
        }
    }
}
