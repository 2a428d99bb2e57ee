/*
 * Scans QR codes with the camera by embedding a ZXingScannerView and returns the first decoded
 * text to the caller as an activity result. The camera runs only between onResume and onPause. A
 * successful read beeps, stores the text under kTagScannedResult, sets RESULT_OK and finishes. A
 * failure shows a dialog and resumes the preview. Callers launch it with startActivityForResult,
 * optionally passing a message for the description label.
 */
package org.velvaLin.smartphone.common.controller;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.utils.Logger;

public class ScanController extends BaseController implements ZXingScannerView.ResultHandler {

    public static final String kTagCustomMessage = "kTagCustomMessage";
    public static final String kTagScannedResult = "kTagScannedResult";

    /**
     * Request code passed with the camera permission prompt in init.
     */
    private static final int kTagPermissionRequestCamera = 2000;

    protected ZXingScannerView mScannerView;
    protected TextView mDescription;


    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDescription = findViewById(R.id.scan_controller_description);
        ViewGroup contentFrame = findViewById(R.id.content_frame);

        mScannerView = new ZXingScannerView(this);
        contentFrame.addView(mScannerView);

        // Context.getColor(int) exists only from API 23 (M), so older devices keep the scanner's
        // default border color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mScannerView.setBorderColor(this.getColor(R.color.color_velvalin_blue));
        }

        // Runtime permission prompts exist only from API 23; earlier versions grant the camera at
        // install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, kTagPermissionRequestCamera);
        }

        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey(kTagCustomMessage)) {
            mDescription.setText(extras.getString(kTagCustomMessage));
        }
    }

    public static void startActivityForResult(Activity activity, String message, int requestCode) {
        Bundle bundle = new Bundle();
        bundle.putString(kTagCustomMessage, message);
        activity.startActivityForResult(new Intent(activity, ScanController.class).putExtras(bundle), requestCode);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The handler is attached before the camera starts, so decoded frames reach handleResult.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Releases the camera whenever the activity leaves the foreground; onResume starts it
        // again.
        mScannerView.stopCamera();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan_controller);
        init();
    }

    @Override
    public void handleResult(Result result) {
        // Any exception while building the result keeps the activity open; playBeep catches its
        // own errors, so a silent beep never lands here.
        try {
            playBeep();
            String jsonData = result.getText();
            Logger.log("Just finished scanning with text: %s", jsonData);

            Intent intent = new Intent();
            intent.putExtra(kTagScannedResult, jsonData);
            // The caller receives the raw scanned text, unparsed, under kTagScannedResult.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            showOkDialog("Oops...", "Unable to read QR code.");
            // Passing this handler again re-enables decoding, so the user can retry without
            // leaving the screen.
            mScannerView.resumeCameraPreview(this);
        }
    }

    /**
     * Plays the default notification sound. A missing or unplayable ringtone is only logged, so it
     * never blocks returning a scan result.
     */
    protected void playBeep() {
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
            ringtone.play();
        } catch (Exception e) {
            Logger.log("Unable to play the beep sound...");
        }
    }
}
