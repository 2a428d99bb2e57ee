// Stand-in for QRGen's Android QRCode (net.glxn.qrgen.android): encodes a Wifi scheme's text as a QR
// code with zxing core and draws it into a black-on-white Bitmap.
package net.glxn.qrgen.android;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import net.glxn.qrgen.core.scheme.Wifi;

import java.util.Collections;

public class QRCode {
    private final String mText;
    /**
     * Width and height stay 0 unless withSize is called, whereas QRGen's QRCode defaults to 125 by
     * 125; zxing then draws the code at its smallest size.
     */
    private int mWidth;
    private int mHeight;

    private QRCode(String text) {
        mText = text;
    }

    public static QRCode from(Wifi wifi) {
        return new QRCode(wifi.toString());
    }

    public QRCode withSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        return this;
    }

    public Bitmap bitmap() {
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(mText, BarcodeFormat.QR_CODE, mWidth, mHeight,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
        } catch (WriterException e) {
            throw new IllegalArgumentException("Cannot encode " + mText, e);
        }
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
