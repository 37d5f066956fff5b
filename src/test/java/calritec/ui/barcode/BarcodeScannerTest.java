/*
 * Checks that a barcode scanner requested through FromNative delivers its decoded QR text, or
 * null, to the core's log and then closes itself. camera() renders a QR code into a PNG and
 * publishes its path in the camera.image property. The scanner view is then created, and
 * surfaceReady() fires the surface callbacks the scanner waits on. waitForLog() then polls until
 * the expected emit line appears. Every test sets the image with camera() before it fires the
 * surface callbacks.
 */
package calritec.ui.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import calritec.AppTest;
import calritec.FromNative;
import calritec.MainActivity;
import calritec.ui.MainLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/** Barcode scanning, asked for by the core, with the camera stand-in's image. */
@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest extends AppTest {
    /**
     * Twenty-five characters in five dash-joined groups. The commissioning test shows that "too
     * short" produces no emit line and leaves the scanner open.
     */
    private static final String CODE = "ABCDE-FGHIJ-KLMNO-PQRST-U";

    /**
     * Holds the PNGs written by camera(). JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        setUpApp("{\"GeoFencingEnabled\": false}", "{}");
        activity = start(null).get();
        // The exact-match assertions on log() below expect none of the startup entries, so the
        // mark is set after the activity is running.
        markLog();
    }

    /**
     * Encodes text as a 120x120 QR matrix and writes it as a PNG. The file's path goes into the
     * camera.image system property.
     */
    private void camera(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 120, 120);
        BufferedImage img = new BufferedImage(120, 120, BufferedImage.TYPE_INT_RGB);
        // Set modules become black (0) and clear ones white (0xffffff). The loop bounds match the
        // encode size, so every pixel is written.
        for (int y = 0; y < 120; ++y) for (int x = 0; x < 120; ++x) img.setRGB(x, y, m.get(x, y) ? 0 : 0xffffff);
        File f = folder.newFile();
        ImageIO.write(img, "png", f);
        System.setProperty("camera.image", f.getPath());
    }

    /** The surface becomes ready, as the display would report it. */
    private static void surfaceReady(View scanner) {
        // Assumes the SurfaceView is the scanner's first child; the cast fails otherwise.
        SurfaceView surface = (SurfaceView) ((BarcodeScannerView) scanner).getChildAt(0);
        // The shadow's fake holder does not create a surface on its own, so each registered
        // callback is invoked by hand.
        for (SurfaceHolder.Callback cb : Shadows.shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            cb.surfaceCreated(surface.getHolder());
        }
    }

    private String waitForLog(String text) throws InterruptedException {
        // Makes at most 200 rounds of 10 ms sleep plus idle(), about two seconds. It returns the
        // log either way, so a timed-out assertion prints what was logged.
        for (int i = 0; i < 200 && !log().contains(text); ++i) {
            Thread.sleep(10);
            idle();
        }
        return log();
    }

    @Test
    public void cloudAuthScanReachesTheCoreAndClosesTheScanner() throws Exception {
        camera(CODE);
        FromNative.UI_CreateCloudAuthBarcodeScannerView();
        // Creating the view first asks for camera permission with request code 20003. The creation
        // entry appears only after the result below.
        assertEquals(20003, Shadows.shadowOf(activity).getLastRequestedPermission().requestCode);
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(20003, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_GRANTED});
        View scanner = MainLayout.getInstance().getBarcodeScannerView();
        assertEquals("cloudAuthBarcodeScannerViewCreated(BarcodeScannerView)\n", log());
        // A second create while a scanner is open keeps the same view instead of building another.
        FromNative.UI_CreateCloudAuthBarcodeScannerView();
        assertSame(scanner, MainLayout.getInstance().getBarcodeScannerView());
        surfaceReady(scanner);
        assertTrue(waitForLog("emitBarcode"), log().endsWith("emitBarcode(" + CODE + ")\n"));
        assertNull(MainLayout.getInstance().getBarcodeScannerView());
        // The scanner has closed, and its mCameraSource field is null, so the camera was released.
        assertNull(ReflectionHelpers.getField(scanner, "mCameraSource"));
        // Closing when no scanner is open must not throw.
        MainLayout.getInstance().closeBarcodeView();
    }

    @Test
    public void deniedCameraGivesTheCoreNull() {
        FromNative.UI_CreateCloudAuthBarcodeScannerView();
        // On denial the core gets a null view, and the layout holds no scanner.
        activity.onRequestPermissionsResult(20003, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("cloudAuthBarcodeScannerViewCreated(null)\n", log());
        assertNull(MainLayout.getInstance().getBarcodeScannerView());
    }

    @Test
    public void commissioningScanGoesToTheCallerAndOtherLengthsAreDropped() throws Exception {
        // Permission is granted beforehand, so the call returns the view directly without a
        // permission request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        camera("too short");
        View scanner = FromNative.UI_CreateComBarcodeScannerView(4711);
        assertNotNull(scanner);
        surfaceReady(scanner);
        // A dropped code leaves no log entry to wait for, so a fixed pause is used before checking
        // that the scanner is still open.
        Thread.sleep(300);
        idle();
        assertSame(scanner, MainLayout.getInstance().getBarcodeScannerView());
        MainLayout.getInstance().closeBarcodeView();

        camera(CODE);
        // Caller id 4711 is passed through and appears as the second argument of emitComBarcode.
        surfaceReady(FromNative.UI_CreateComBarcodeScannerView(4711));
        assertTrue(waitForLog("emitComBarcode"), log().endsWith("emitComBarcode(" + CODE + ", 4711)\n"));
        assertNull(MainLayout.getInstance().getBarcodeScannerView());

        markLog();
        // With caller id 0, a valid scan still closes the scanner, but nothing is logged.
        surfaceReady(FromNative.UI_CreateComBarcodeScannerView(0));
        for (int i = 0; i < 200 && MainLayout.getInstance().getBarcodeScannerView() != null; ++i) {
            Thread.sleep(10);
            idle();
        }
        assertNull(MainLayout.getInstance().getBarcodeScannerView());
        assertEquals("", log());
    }
}
