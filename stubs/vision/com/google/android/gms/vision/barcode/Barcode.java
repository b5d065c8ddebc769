// Stand-in for Google Play Services' com.google.android.gms.vision.barcode.Barcode: the text of
// one code found in a frame.
package com.google.android.gms.vision.barcode;

public class Barcode {
    public static final int QR_CODE = 256;

    public String rawValue;

    public Barcode(String rawValue) {
        this.rawValue = rawValue;
    }
}
