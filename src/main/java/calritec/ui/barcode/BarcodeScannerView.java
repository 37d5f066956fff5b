/*
 * Full-size camera preview that feeds frames into a barcode detector. startScanner builds a
 * back-camera CameraSource whose detector hands results to trackers from BarcodeTrackerFactory,
 * then stores it. The camera runs only once the camera permission is granted, a source exists and
 * the SurfaceView's surface has been created, so whichever of startScanner and surfaceCreated
 * happens last actually starts it. Layout keeps the surface filling the view and restarts the
 * camera when the view size changes while it runs; stop releases the source.
 */
package calritec.ui.barcode;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.support.v4.content.ContextCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.common.images.Size;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import calritec.MyLog;
import calritec.Utils;
import calritec.barcode.BarcodeTrackerFactory;

import java.io.IOException;

@SuppressWarnings("ALL")
public class BarcodeScannerView extends ViewGroup {
    private CameraSource mCameraSource;

    private SurfaceView mSurfaceView;
    /**
     * Set and cleared by SurfaceCallback; start() will not run the camera until it is true.
     */
    private boolean mSurfaceReady;
    /**
     * True after a successful CameraSource.start; onLayout restarts the camera only while it is
     * set.
     */
    private boolean mCameraRunning;

    /**
     * Size at the previous layout pass, null before the first pass, used to detect size changes.
     */
    private Size mCurSize;

    public BarcodeScannerView(Context context) {
        super(context);
        setBackgroundColor(0xffffffff);
        mSurfaceView = new SurfaceView(context);
        mSurfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(mSurfaceView);
        // Keeps the preview surface drawn above the window that holds this view.
        mSurfaceView.setZOrderOnTop(true);

        Utils.roundCorners(this);
        Utils.roundCorners(mSurfaceView);
        setKeepScreenOn(true);
    }

    /**
     * Callers must hold the camera permission first; without it the source is still built and
     * stored but never started.
     */
    public void startScanner() {
        start(createCameraSource());
    }

    private CameraSource createCameraSource() {
        Context applicationContext = getContext().getApplicationContext();
        BarcodeDetector barcodeDetector = new BarcodeDetector.Builder(applicationContext).build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory();
        // MultiProcessor gives each detected barcode its own tracker from the factory.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());

        if (!barcodeDetector.isOperational()) {
            // Detector not yet operational: query the sticky low-storage broadcast; the result is unused.
            IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
            applicationContext.registerReceiver(null, lowStorageFilter);
        }

        // set up the camera source with the back camera.
        return new CameraSource.Builder(applicationContext, barcodeDetector)
                .setFacing(CameraSource.CAMERA_FACING_BACK)
                .setRequestedPreviewSize(1600, 1024)
                .setRequestedFps(15.0f)
                .build();
    }

    /**
     * Any orientation other than ORIENTATION_PORTRAIT, including an undefined one, reports false.
     */
    private boolean isPortraitMode() {
        int orientation = getContext().getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return false;
        }
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return true;
        }
        return false; // square is counted as landscape.
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            mSurfaceReady = true;
            start();
        }
        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        }
        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Only the flag is cleared; the camera source is not stopped here.
            mSurfaceReady = false;
        }
    }

    private void start(CameraSource cameraSource) {
        // A source from an earlier start is stopped and released before it is replaced.
        stop();
        mCameraSource = cameraSource;
        start();
    }

    /**
     * Does nothing without a source; otherwise it stops and releases the source, after which the
     * camera runs again only through startScanner.
     */
    public void stop() {
        if (mCameraSource == null) return;
        mCameraSource.stop();
        mCameraSource.release();
        mCameraSource = null;
    }

    private void start() {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            MyLog.e("Cannot start barcode view: Have no camera permission. Caller should have checked that.");
            return;
        }
        if (null == mCameraSource) return;
        if (!mSurfaceReady) return;
        // A running camera is stopped first so the start below begins from a stopped source, as
        // happens on a size change from onLayout.
        if (mCameraRunning) {
            mCameraSource.stop();
            mCameraRunning = false;
        }
        try {
            mCameraSource.start(mSurfaceView.getHolder());
            mCameraRunning = true;
            // Requesting layout after the start lets onLayout read the preview size the camera
            // actually chose.
            requestLayout();
        } catch (IOException e) {
            // On failure the camera stays marked as not running, so later size changes do not
            // retry.
            MyLog.e("Exception: " + e);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        // The first layout never counts as a change; a later one does only if the width or height
        // differs while the camera runs, e.g. rotating from 1080x1920 to 1920x1080 restarts it.
        boolean treatAsChange = mCurSize != null && (width != mCurSize.getWidth() || height != mCurSize.getHeight()) && mCameraRunning;
        mCurSize = new Size(width, height);

        // Falls back to the requested 1600x1024 until the source reports its actual preview size.
        Size previewSize = new Size(1600, 1024);
        if (mCameraSource != null && mCameraSource.getPreviewSize() != null) {
            previewSize = mCameraSource.getPreviewSize();
        }
        Size adjustedPreviewSize = isPortraitMode() ? new Size(previewSize.getHeight(), previewSize.getWidth()) : previewSize;

        // the surface always fills the whole view
        mSurfaceView.layout(0, 0, width, height);

        // Restarts the running camera on the same surface so it adapts to the new view size.
        if (treatAsChange) {
            start();
        }
    }
}
