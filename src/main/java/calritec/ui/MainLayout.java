/*
 * Root view group of the activity that holds a natively created navigation view and manages a
 * barcode scanner view on behalf of native code. The constructor records itself in a static slot
 * that getInstance returns, then asks ToNative for the navigation view and throws when none comes
 * back. Callers set the scanner type and, for commissioning, a caller handle before calling
 * showBarcodeViewMaybeAskForPermissions. Scans arrive through barcodeScanned, which forwards the
 * content to native code and closes the scanner, and onBackPressed also closes an open scanner.
 */
package calritec.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import calritec.MainActivity;
import calritec.MyLog;
import calritec.ToNative;
import calritec.Utils;
import calritec.ui.barcode.BarcodeScannerView;

public class MainLayout extends ViewGroup {

    /**
     * Holds the most recently constructed layout; each new instance overwrites it, and it is never
     * cleared.
     */
    private static MainLayout s_Instance;
    private final MainActivity mActivity;

    private final View mNavigationManagerView;
    private BarcodeScannerView mBarcodeScannerView;
    /**
     * Null until setBarcodeScannerType is called; with a null type, scans go through emitBarcode
     * and no cloudAuthBarcodeScannerViewCreated call is made.
     */
    private BarcodeScannerType mBarcodeScannerType = null;
    /**
     * Native handle passed with commissioning scans; zero means none, and barcodeScanned resets it
     * to zero after each commissioning scan.
     */
    private long mCallerObject = 0;

    public MainLayout(MainActivity activity) {
        super(activity);
        s_Instance = this;

        mActivity = activity;

        setBackgroundColor(0xffff00ff);

        final View v = ToNative.createNavigationManagerView(mActivity.getPyramidUiContext().getCObject());
        if (null == v) {
            throw new RuntimeException("Internal error: Failed to create navigation manager view");
        }
        mNavigationManagerView = v;
        addView(mNavigationManagerView);
    }

    public static MainLayout getInstance() {
        return s_Instance;
    }

    public void setBarcodeScannerType(final BarcodeScannerType barcodeScannerType) {
        mBarcodeScannerType = barcodeScannerType;
    }

    public void setCallerObject(long callerObject) {
        mCallerObject = callerObject;
    }

    public View getBarcodeScannerView() {
        return mBarcodeScannerView;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Masking with 0xffffff drops the mode bits of the spec and keeps its size, for sizes
        // below 2^24. The navigation view is then forced to exactly that height, e.g. an AT_MOST
        // 1920 spec becomes EXACTLY 1920.
        final int totalHeight = heightMeasureSpec & 0xffffff;
        for (int iChild = 0; iChild < getChildCount(); ++iChild) {
            View child = getChildAt(iChild);
            if (child == mNavigationManagerView) {
                measureChild(child, widthMeasureSpec, MeasureSpec.makeMeasureSpec(totalHeight,  MeasureSpec.EXACTLY));
            } else {
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
            }
        }
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the navigation view is positioned, filling the whole layout; other children get no
        // layout here.
        mNavigationManagerView.layout(0, 0, right - left, bottom - top);
    }

    @Override
    public boolean shouldDelayChildPressedState() {
        return false;
    }

    @Deprecated
    public void webViewDidFinishLoading() {
        MyLog.d("MainLayout.webViewDidFinishLoading()");
    }

    @Deprecated
    public void enableSwipeDetection(boolean enable) {
    }

    /**
     * Returns true when the back press was consumed by closing an open scanner; false leaves the
     * press unhandled.
     */
    public boolean onBackPressed() {

        if (null != mBarcodeScannerView) {
            MyLog.d("MainLayout.onBackPressed: calling closeBarcodeView");
            closeBarcodeView();
            return true;
        }

        return false;
    }

    @Deprecated
    public boolean isWebViewVisible() {
        return false;
    }

    public void showBarcodeViewMaybeAskForPermissions() {
        MyLog.d("MainLayout.showBarcodeViewMaybeAskForPermissions()");

        // An existing scanner is never recreated. For CloudAuth it is detached from whatever
        // parent holds it and handed to native code again; for other types the call does nothing.
        if (mBarcodeScannerView != null) {
            if (MainLayout.BarcodeScannerType.CloudAuth == mBarcodeScannerType) {
                MyLog.e("MainLayout.showBarcodeViewMaybeAskForPermissions(): Already have a mBarcodeScannerView for CloudAuth");
                // detach it from any previous parent before handing it over again
                if (mBarcodeScannerView.getParent() != null && mBarcodeScannerView.getParent() instanceof ViewGroup) {
                    ((ViewGroup) mBarcodeScannerView.getParent()).removeView(mBarcodeScannerView);
                }
                MyLog.d("MainLayout.showBarcodeViewMaybeAskForPermissions(): Calling cloudAuthBarcodeScannerViewCreated()");
                ToNative.cloudAuthBarcodeScannerViewCreated(mBarcodeScannerView);
            }
            return;
        }

        // Without camera permission only the request is made, with
        // REQUEST_CODE_REQUEST_PERMISSION_FOR_SHOW_BARCODE_VIEW, and no scanner exists until a later
        // call.
        if (ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            MyLog.d("MainLayout.showBarcodeViewMaybeAskForPermissions(): Requesting camera permission");
            ActivityCompat.requestPermissions(mActivity,
                    new String[]{Manifest.permission.CAMERA},
                    MainActivity.REQUEST_CODE_REQUEST_PERMISSION_FOR_SHOW_BARCODE_VIEW);
        } else if (!mActivity.checkPlayServices(true)) {
            Toast.makeText(mActivity, ToNative.LangStringByName("BarcodeScannerNotAvailableGooglePlay"), Toast.LENGTH_LONG).show();
            showBarcodeViewNotAvailable();
        } else {
            MyLog.d("MainLayout.showBarcodeViewMaybeAskForPermissions: Creating mBarcodeScannerView");
            // The scanner is created and started here; for CloudAuth native code receives the
            // view, while for other types it is only kept in mBarcodeScannerView.
            mBarcodeScannerView = new BarcodeScannerView(getContext());
            mBarcodeScannerView.startScanner();
            if (MainLayout.BarcodeScannerType.CloudAuth == mBarcodeScannerType) {
                ToNative.cloudAuthBarcodeScannerViewCreated(mBarcodeScannerView);
            }

        }
    }

    /**
     * Tells CloudAuth native code there will be no scanner by passing null; other types get no
     * notice.
     */
    public void showBarcodeViewPermissionDenied() {
        if (mBarcodeScannerType == MainLayout.BarcodeScannerType.CloudAuth) {
            ToNative.cloudAuthBarcodeScannerViewCreated(null);
        }
    }

    /**
     * Sends the same null notice as for a denied permission; it is used when Play Services are
     * missing.
     */
    public void showBarcodeViewNotAvailable() {
        if (mBarcodeScannerType == BarcodeScannerType.CloudAuth) {
            ToNative.cloudAuthBarcodeScannerViewCreated(null);
        }
    }
    // close the currently open view.
    public void closeBarcodeView() {
        // Does nothing when no scanner is open. Otherwise the camera is stopped before the view is
        // removed, and clearing the field lets the next show call build a fresh scanner.
        MyLog.d("MainLayout.closeBarcodeView()");

        if (null == mBarcodeScannerView) {
            MyLog.d("MainLayout.closeBarcodeView(): Nothing to do, view is already null");
            return;
        }

        MyLog.d("MainLayout.closeBarcodeView(): Removing mBarcodeScannerView");

        mBarcodeScannerView.stop();
        removeView(mBarcodeScannerView);
        mBarcodeScannerView = null;
    }

    /**
     * For Commissioning, the content goes to native code only with a nonzero caller handle, which
     * is then cleared, so each commissioning scan needs a new setCallerObject; any other type,
     * including null, goes through emitBarcode. In both branches the scanner closes after one
     * scan, and the string is converted with Utils.stringToByteArray before crossing to native
     * code.
     */
    public void barcodeScanned(String barcodeContent) {
        if (mBarcodeScannerType == BarcodeScannerType.Commissioning) {
            if (mCallerObject != 0) {
                ToNative.emitComBarcode(Utils.stringToByteArray(barcodeContent), mCallerObject);
            }
            closeBarcodeView();
            mCallerObject = 0;
        } else {
            ToNative.emitBarcode(Utils.stringToByteArray(barcodeContent));
            closeBarcodeView();
        }

    }


    public enum BarcodeScannerType {
        CloudAuth, //<  Scanner is in cloud auth mode. Scanning will call
             // ToNative.emitBarcode(barcodeString).
        Commissioning, //<  Scanner is used to scan a QR-code for commissioning devices. Scanning will call
             // ToNative.emitComBarcode() with the string contents.
    }
}
