// Stand-in for Google Play Services' com.google.android.gms.vision.barcode.BarcodeDetector: it
// reads the QR codes in a frame with ZXing; other formats are not read.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Decodes at most one QR code per frame, with ZXing; the library also reads other formats.
 */
public class BarcodeDetector extends Detector<Barcode> {

    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    public SparseArray<Barcode> detect(Bitmap frame) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        if ((formats & Barcode.QR_CODE) == 0) {
            return barcodes;
        }
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            Result result = new QRCodeReader().decode(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))));
            barcodes.put(0, new Barcode(result.getText()));
        } catch (ReaderException e) {
            // no readable QR code in view
        }
        return barcodes;
    }

    public static class Builder {
        /**
         * Zero here yields no results, unlike the library, where zero means all formats.
         */
        private int formats;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
