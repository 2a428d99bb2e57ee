/*
 * Lets a host pick an image and receive its processed bytes, and saves, loads and media-scans JPEG
 * files. Picking takes two steps: selectImage stores the listener and launches a chooser with
 * request code PICK_IMAGE, and the host must forward its own onActivityResult to this object,
 * which processes the returned URI and calls the listener. selectImageWithUri sends a known URI
 * through the same path. Saving writes a timestamp-named file into a folder named by
 * MessagingConfiguration, then asks the media scanner to index it.
 */
package com.alvalix.velvalin.messaging.mqsdk.service;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.alvalix.velvalin.messaging.mqsdk.delegate.OnMediaManagerImageSelectedListener;
import com.alvalix.velvalin.messaging.mqsdk.utils.ImgUtils;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class MediaManagerService {

    public static final int PICK_IMAGE = 300;
    public static final String FORWARD_SLASH = "/";

    /**
     * Read once when the class loads, so MessagingConfiguration must be set up before this class
     * is first used.
     */
    private static final String IMAGE_FILE_PATH_NAME = MessagingConfiguration.getInstance().getMediaFileName();
    private static final String IMAGE_EXTENSION = ".jpg";

    //Notified once an image has been picked and processed...
    private OnMediaManagerImageSelectedListener mListener;


    private Context mContext;

    public MediaManagerService(Context context) {

        this.mContext = context;
    }


    /**
     * The context must be an Activity, since it is cast for startActivityForResult.
     */
    public void selectImage(Context context, OnMediaManagerImageSelectedListener listener) {

        this.mListener = listener;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        ((Activity) context).startActivityForResult(Intent.createChooser(intent, "Pick Image"), PICK_IMAGE);
    }


    public void selectImage(Fragment context, OnMediaManagerImageSelectedListener listener) {

        this.mListener = listener;

        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        context.startActivityForResult(Intent.createChooser(intent, "Pick Image"), PICK_IMAGE);
    }


    /**
     * A null URI returns at once, leaving the stored listener unchanged.
     */
    public void selectImageWithUri(Uri uri, OnMediaManagerImageSelectedListener listener) {
        //process the uri.....

        if (uri == null)
            return;


        this.mListener = listener;

        Intent data = new Intent();
        data.setData(uri);

        this.onActivityResult(PICK_IMAGE, Activity.RESULT_OK, data);
    }


    /**
     * Method used to process the results of the images...
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Other request codes, cancelled picks and a null intent are ignored, and the listener is
        // not called.
        if (requestCode == PICK_IMAGE && resultCode == Activity.RESULT_OK) {

            if (data == null)
                return;


            try {

                // The picked image is passed to ImgUtils.decodeSampledBitmap with 1024 and 1024 as
                // bounds. On success the listener gets true, the bytes and the URI; on any
                // exception it gets false with null values.
                byte[] processedBytes = ImgUtils.decodeSampledBitmap(mContext, data.getData(), 1024, 1024);
                if (this.mListener != null)
                    this.mListener.onMediaManagerImageSelected(true, processedBytes, data.getData());
            } catch (Exception ex) {
                Logger.log("oops...... unable to process.....: %s", ex.getMessage());

                if (mListener != null)
                    mListener.onMediaManagerImageSelected(false, null, null);
            }


        }

    }


    /**
     * Used publicly to save an image to the external storage...
     */
    public String saveToInternalStorage(String encodedString) {

        if (StrUtils.isNullOrEmpty(encodedString))
            return null;

        // If the decoded bytes do not form an image, decodeByteArray returns null, and so does the
        // Bitmap overload.
        byte[] image = Base64.decode(encodedString.getBytes(), Base64.DEFAULT);

        Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);

        return this.saveToInternalStorage(bitmap);
    }


    /**
     * Used to save a bitmap....
     */
    public String saveToInternalStorage(Bitmap bitmap) {

        if (bitmap == null)
            return null;

        // From Android 10 the folder goes in the app-specific external files directory; earlier
        // releases use a folder under the shared external storage root.
        File folder = null;

        // Epoch milliseconds name the file, so two saves in the same millisecond target one file
        // and the later one overwrites it.
        String timeStamp = Long.toString(new Date().getTime());

        //Need to check if it is Android 10 or above.... then proceed with creating a file in the internal Storage...
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            folder = new File(mContext.getExternalFilesDir(null), IMAGE_FILE_PATH_NAME);

        } else {
            String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + FORWARD_SLASH + IMAGE_FILE_PATH_NAME;

            folder = new File(filePath);
        }


        if (!folder.exists())
            folder.mkdirs();

        File fullImagePath = new File(folder, timeStamp + IMAGE_EXTENSION);
        try {
            FileOutputStream out = new FileOutputStream(fullImagePath);

            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);

            out.flush();
            out.close();

            // Scanning starts only after the stream is closed, so the scanner sees the complete
            // file.
            this.makeSureFileWasCreatedThenMakeAvailable(fullImagePath);
        } catch (FileNotFoundException ex) {

            Logger.log("unable to save image: %s", ex.getMessage());
        } catch (IOException ex) {

            Logger.log("unable to save image: %s", ex.getMessage());
        }

        // The path is built from the folder and the timestamp after the try block, so it is
        // returned whether or not the write succeeded.
        return folder.getPath() + FORWARD_SLASH + timeStamp + IMAGE_EXTENSION;
    }


    /**
     * Used to get For internal storage....
     */
    public Bitmap getFromInternalStorage(String fullPath) {
        if (StrUtils.isNullOrEmpty(fullPath))
            return null;

        // This will return a bitmap....
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        // ARGB_8888 decodes four bytes per pixel; decodeFile returns null when the file is missing
        // or cannot be decoded.
        bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        return BitmapFactory.decodeFile(fullPath, bmOptions);
    }


    /**
     * Used to get an image from the storage...
     */
    public Bitmap getFromStorage(final String fullPath) {
        // Unlike getFromInternalStorage, the string is parsed as a URI and opened through the
        // ContentResolver, so content URIs from the picker work here. Failures are logged and give
        // null.
        if (!StrUtils.isNullOrEmpty(fullPath)) {
            try {
                //Try to obtain the url image....
                Uri imageUri = Uri.parse(fullPath);

                if (imageUri != null) {
                    InputStream is = this.mContext.getContentResolver().openInputStream(imageUri);
                    return BitmapFactory.decodeStream(new BufferedInputStream(is));
                }
            } catch (Exception ex) {
                Logger.log("Unable to get image from storage: %s", ex.getMessage());
            }
        }

        return null;
    }


    private void makeSureFileWasCreatedThenMakeAvailable(File file) {

        // The scanner adds the file to the media store so other apps can find it. The callback
        // only logs, and its URI may be null when scanning fails.
        MediaScannerConnection.scanFile(mContext,
                new String[]{file.toString()},
                null,
                new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        Logger.log("Scanned %s :", path);
                        Logger.log("-> uri= %s", uri);
                    }
                });

    }


    /**
     * Reads the stream in 1024-byte chunks until read returns -1, then returns everything read;
     * the stream is left open for the caller.
     */
    private byte[] getBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 1024;
        byte[] buffer = new byte[bufferSize];

        int len = 0;
        while ((len = inputStream.read(buffer)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }


}//class end
