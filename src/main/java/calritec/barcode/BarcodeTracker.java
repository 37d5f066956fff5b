/*
 * Takes barcodes from a Mobile Vision tracker and passes only codes exactly 25 characters long to
 * the main layout on the UI thread; updates, missing and done events are ignored.
 */
package calritec.barcode;

import com.google.android.gms.vision.Detector;
import com.google.android.gms.vision.Tracker;
import com.google.android.gms.vision.barcode.Barcode;

import calritec.MainActivity;
import calritec.ui.MainLayout;

public class BarcodeTracker extends Tracker<Barcode> {
    public BarcodeTracker() {
    }
    
    @Override
    public void onNewItem(int id, Barcode barcode) {
        final String code = barcode.displayValue;
        // Codes of any other length are dropped without notice. The value is held in a final local
        // so the Runnable can capture it.
        if(code.length() == 25) {
            // runOnUiThread runs barcodeScanned on the main thread.
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainLayout.getInstance().barcodeScanned(code);
                }
            });
        }
    }

    @Override
    public void onUpdate(Detector.Detections<Barcode> detections, Barcode barcode) {
    }

    @Override
    public void onMissing(Detector.Detections<Barcode> detections) {
    }

    @Override
    public void onDone() {
    }
}
