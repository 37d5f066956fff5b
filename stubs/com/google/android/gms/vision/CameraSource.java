// Stand-in for the Play services vision library's camera source. Its camera is an image file,
// named by the system property "camera.image"; start() reads it and hands it, off the main
// thread as a camera would, to the detector.
package com.google.android.gms.vision;

import android.content.Context;
import android.view.SurfaceHolder;

import com.google.android.gms.common.images.Size;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class CameraSource {
    public static final int CAMERA_FACING_BACK = 0;
    public static final String CAMERA_IMAGE_PROPERTY = "camera.image";

    private final Detector<?> mDetector;
    private Size mPreviewSize;
    private Thread mThread;

    private CameraSource(Detector<?> detector) {
        mDetector = detector;
    }

    /**
     * Sends the detector one frame of the file, on one new thread, and ignores the holder, while
     * Play services opens the camera, previews on the holder and keeps sending frames until
     * stopped.
     */
    public CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        String path = System.getProperty(CAMERA_IMAGE_PROPERTY);
        if (path == null) throw new IOException("No camera: property " + CAMERA_IMAGE_PROPERTY + " not set");
        BufferedImage image = ImageIO.read(new File(path));
        if (image == null) throw new IOException("Camera image not readable: " + path);
        final int width = image.getWidth();
        final int height = image.getHeight();
        final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        mPreviewSize = new Size(width, height);
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                mDetector.receiveFrame(pixels, width, height);
            }
        }, "CameraSource");
        mThread.start();
        return this;
    }

    public void stop() {
        Thread thread = mThread;
        mThread = null;
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void release() {
        stop();
        mDetector.release();
    }

    public Size getPreviewSize() {
        return mPreviewSize;
    }

    public static class Builder {
        private final Detector<?> mDetector;

        public Builder(Context context, Detector<?> detector) {
            mDetector = detector;
        }

        /**
         * These three setters ignore their arguments, which Play services uses to pick the camera
         * and its frames.
         */
        public Builder setFacing(int facing) {
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            return this;
        }

        public Builder setRequestedFps(float fps) {
            return this;
        }

        public CameraSource build() {
            return new CameraSource(mDetector);
        }
    }
}
