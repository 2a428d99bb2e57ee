/*
 * Reads an image through the content resolver in two passes. The first pass reads only its size,
 * and the second decodes it at a reduced sample size; the result is re-encoded as JPEG bytes. The
 * private decode opens and closes its own stream for each pass, because a pass consumes the stream
 * it reads.
 */
package com.alvalix.velvalin.messaging.mqsdk.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImgUtils {

    /**
     * Decodes the image behind the uri scaled down by the largest power of two that keeps it at
     * least reqWidth x reqHeight, and returns it as JPEG bytes.
     */
    public static byte[] decodeSampledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decode(context, uri, options);

        // Example: for a 4000x3000 image and a 1000x1000 request, 4000/2 and 3000/2 both pass, so
        // the size becomes 2. At 4, 3000/4 = 750 < 1000 stops the loop, and the result is decoded
        // at about 2000x1500. An image already smaller than the request stays at 1.
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= reqWidth
                && options.outHeight / (options.inSampleSize * 2) >= reqHeight) {
            options.inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        Bitmap bitmap = decode(context, uri, options);
        if (bitmap == null) {
            throw new IOException("Unable to decode the image: " + uri);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 85 on a 0 to 100 scale. The bitmap is recycled right after, since only the bytes
        // leave this method.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static Bitmap decode(Context context, Uri uri, BitmapFactory.Options options) throws IOException {
        InputStream is = context.getContentResolver().openInputStream(uri);
        try {
            // While inJustDecodeBounds is set, this returns null and only fills outWidth and
            // outHeight.
            return BitmapFactory.decodeStream(is, null, options);
        } finally {
            if (is != null) {
                is.close();
            }
        }
    }
}
