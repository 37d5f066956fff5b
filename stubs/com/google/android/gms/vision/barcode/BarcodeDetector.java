// Stand-in for the Play services vision library's barcode detector: decodes a frame with zxing.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarcodeDetector extends Detector<Barcode> {
    private BarcodeDetector() {
    }

    @Override
    public SparseArray<Barcode> detect(int[] argbPixels, int width, int height) {
        SparseArray<Barcode> items = new SparseArray<>();
        try {
            // Finds at most one barcode per frame, unlike the Play services detector, which
            // returns every barcode it finds.
            Result result = new MultiFormatReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argbPixels))));
            items.put(result.getText().hashCode(), new Barcode(result.getText()));
        } catch (NotFoundException e) {
            // No barcode in this frame.
        }
        return items;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }
}
