/*
 * Gets a device MAC address, either from a scanned QR code whose text is JSON with a "mac_addr"
 * field or from the typed MAC field. It stores that MAC on the shared EZConfigureService configure
 * item and asks the service for hardware access. The service's answers arrive in the overridden
 * onEZ callbacks. Request start and finish toggle the progress view, a failure may show a dialog,
 * and hardware access opens the next wizard screen chosen by mWizardType. mScanned makes sure only
 * one scanned code is handled at a time. The camera runs between onResume and onPause, and the
 * CAMERA permission is requested at startup.
 */
package org.velvaLin.smartphone.ezconfigure.controller;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PointF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

import java.io.IOException;
import java.util.List;

import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.MacAddressEditText;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.ezconfigure.model.EZConfigureItem;
import org.velvaLin.smartphone.ezconfigure.model.EZCurrentSettingItem;
import org.velvaLin.smartphone.ezconfigure.model.EZHardwareAccessItem;
import org.velvaLin.smartphone.ezconfigure.model.EZLinkWifiItem;
import org.velvaLin.smartphone.ezconfigure.model.EZPingItem;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.model.DeviceItem;

/**
 * Implementing the reader's listener is how decoded QR text reaches onQRCodeRead.
 */
public class EZQRScanController extends BaseEZController implements QRCodeReaderView.OnQRCodeReadListener{

    /**
     * Public request code for callers that start this screen for a result.
     */
    public static final int kTagRequest = 1000;
    /**
     * Kept apart from kTagRequest so onRequestPermissionsResult can tell the camera request
     * from anything passed on to super.
     */
    private static final int kTagPermissionRequestCamera = 2000;

    private MacAddressEditText mMacField;
    private View mQrScanView;
    private View mContinueButton;

    private QRCodeReaderView mQrCodeReaderView;

    /**
     * Set in initBeepSound, and true only when the ringer was in normal mode at that time.
     */
    private boolean mPlayBeep;
    /**
     * While true, every further decoded frame is ignored. It is set on the first read and cleared
     * in onResume, on a failed service request and on a QR parse error.
     */
    private boolean mScanned;

    /**
     * Stays null when the beep is disabled or preparation threw IOException, and is null again
     * after onDestroy, so each use checks it first.
     */
    private MediaPlayer mMediaPlayer;
    /**
     * MediaPlayer volume is a 0 to 1 scale, so this plays the beep at a tenth of the stream volume
     * on both channels.
     */
    private static final float BEEP_VOLUME = 0.10f;

    /**
     * Rewinds the player after each beep so the next start() plays the sound from its beginning.
     */
    private final MediaPlayer.OnCompletionListener mBeepListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.seekTo(0);
        }
    };

    /**
     * Called from onCreate after setContentView, because every findViewById here needs the
     * inflated layout.
     */
    @Override
    protected void init(){
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mContinueButton = findViewById(R.id.ez_qr_scan_controller_continue);
        mMacField = findViewById(R.id.ez_qr_scan_controller_mac_field);
        mQrScanView = findViewById(R.id.ez_qr_scan_controller_scan_layout);
        mQrCodeReaderView = findViewById(R.id.ez_qr_scan_controller_scannerview);

        mQrCodeReaderView.setOnQRCodeReadListener(this);

        // Use this function to set the autofocus interval
        mQrCodeReaderView.setAutofocusInterval(500L);

        // Use this function to enable/disable Torch
        mQrCodeReaderView.setTorchEnabled(true);

        // Use this function to set back camera preview
        mQrCodeReaderView.setBackCamera();

        // Runtime permissions only exist from API 23. On older versions the manifest grant applies
        // and nothing is requested. The answer arrives in onRequestPermissionsResult under
        // kTagPermissionRequestCamera.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                //Request for the permission now.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, kTagPermissionRequestCamera);
            }
        }

        initBeepSound();

    }

    /**
     * Decides once whether to beep and prepares the player. The null check keeps a second call
     * from creating another player.
     */
    private void initBeepSound() {
        mPlayBeep = true;
        AudioManager audioService = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Silent and vibrate ringer modes both turn the beep off, and no player is created.
        if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
            mPlayBeep = false;
        }
        if (mPlayBeep && mMediaPlayer == null) {
            // Play the beep on the music stream.
            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mMediaPlayer.setOnCompletionListener(mBeepListener);

            // A raw resource sits inside the package file, so it is opened as a descriptor with a
            // start offset and length. setDataSource needs all three to read only the beep's
            // bytes.
            AssetFileDescriptor file = getResources().openRawResourceFd(
                    R.raw.beep);
            try {
                mMediaPlayer.setDataSource(file.getFileDescriptor(),
                        file.getStartOffset(), file.getLength());
                // The player has its own reference once setDataSource returns, so the descriptor
                // can be closed here.
                file.close();
                mMediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
                // Synchronous prepare, so a later start() in playBeepSound can play immediately.
                mMediaPlayer.prepare();
            } catch (IOException e) {
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Does nothing when the beep was turned off or the player could not be prepared.
     */
    private void playBeepSound() {
        if (mPlayBeep && mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }



    /**
     * Clearing mScanned here lets a user who comes back to this screen scan again. The camera is
     * restarted on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        mScanned = false;
        mQrCodeReaderView.startCamera();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with startCamera in onResume, so the camera is not held while the screen is
        // hidden.
        mQrCodeReaderView.stopCamera();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }


    /**
     * Order matters here. The layout must be set before init looks up views, and the listeners use
     * fields that init assigns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ez_qr_scan_controller);

        init();

        mContinueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the manual Mac %s here", mMacField.getText().toString());

                // Manual entry takes the same path as a scan: the MAC is stored on the configure
                // item and then hardware access is requested for it. This only happens when the
                // field passes validate().
                if (validate()) {
                    EZConfigureService.getInstance().mConfigureItem.setMacAddress(mMacField.getText().toString());
                    EZConfigureService.getInstance().requestHardwareAccessForMacAddress(mMacField.getText().toString());
                }
            }
        });

        // Tapping the scan area forces an autofocus pass.
        mQrScanView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Will force the autofocus to take the effect here now.
                Logger.log("Will force the autofocus now for the scanner");
                mQrCodeReaderView.forceAutoFocus();
            }
        });
    }


    /**
     * Checks the current permission state instead of reading grantResults, and starts the camera
     * once CAMERA is granted. Request codes other than the camera one go to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if(requestCode == kTagPermissionRequestCamera){
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    //Request is accepted
                    Logger.log("Accepted the permission for the camara");

                    mQrCodeReaderView.startCamera();
                }
            }
        }
        else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Clears any earlier error first, so a corrected value does not keep a stale message. Returns
     * true only when MacAddressEditText.isValid() accepts the text.
     */
    private boolean validate(){

        boolean isError = false;

        //Mark all the errors now.
        mMacField.setError(null);

        if (!mMacField.isValid()){
            mMacField.setError("Invalid Mac");
            isError = true;
        }

        return !isError;
    }


    /**
     * The view change is posted with runOnUiThread so it runs on the UI thread whichever thread
     * calls this.
     */
    @Override
    public void onEZconfigurationRequestDidStart(EZConfigureService.EZConfigurationType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }

    @Override
    public void onEZconfigurationRequestDidFinish(EZConfigureService.EZConfigurationType type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });
    }

    /**
     * Callbacks with empty bodies are results this screen does not use.
     */
    @Override
    public void onEZconfigurationProgressUpdate(String message) {

    }

    @Override
    public void onEZConfigurationWifiAvailable(List<EZLinkWifiItem> wifi) {

    }

    @Override
    public void onEZConfigurationPingAvailable(EZPingItem ping) {

    }

    @Override
    public void onEZConfigurationCurrentSettingsAvailable(EZCurrentSettingItem current) {

    }

    @Override
    public void onEZConfigurationSuccessLogin() {

    }

    /**
     * Stores the hardware access item on the configure item, then routes by mWizardType. firstTime
     * and voipPhoneService open SIP setup, wifiNetwork opens Wi-Fi setup, RouterMode opens router
     * mode, View opens current settings and Diagnostic opens the diagnostic menu. For any other
     * type nothing happens. mScanned stays true, so scans stay ignored until the next onResume.
     */
    @Override
    public void onEZConfigurationHardwareAccessAvailable(final EZHardwareAccessItem hardwareAccessItem) {
        Logger.log("Hardware access available: %s", hardwareAccessItem);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //Let us set the hardware access item for this.
                EZConfigureService.getInstance().mConfigureItem.setHardwareAccess(hardwareAccessItem);

                if ((EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_firstTime)
                        ||
                        (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_voipPhoneService)
                        ) {
                    //User had selected the First Time or Set VoIP Phone Service option
                    Logger.log("User had selected the first time or set voip service options.... will redirect to sip configuration controller");

                    //Redirect to sip configuration directly.
                    startActivity(new Intent(EZQRScanController.this, EZSipConfigController.class));
                } else if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_wifiNetwork) {
                    Logger.log("User had selected to change the network...... will redirect to the network configuration controller");

                    //User had selected the Configure Wi-Fi network.

                    startActivity(new Intent(EZQRScanController.this, EZWifiConfigController.class));
                } else if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_RouterMode) {
                    Logger.log("User had selected to change the router mode...... will redirect to router mode controllers");

                    //User had selected the Configure Router mode settings.
                    startActivity(new Intent(EZQRScanController.this, EZRouterModeController.class));
                } else if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_View) {
                    Logger.log("User had selected to change the view mode...... will redirect to view mode controllers");

                    //User had selected to view the Phone & Wi-Fi information on his phone.

                    startActivity(new Intent(EZQRScanController.this, EZCurrentSettingsController.class));
                } else if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_Diagnostic) {
                    Logger.log("User had selected the diagnostics mode...... Will redirect to diagnostic menu now");

                    //User had selected the diagnostics information.
                    startActivity(new Intent(EZQRScanController.this, EZDiagnosticMenuController.class));
                }
                else if (EZConfigureService.getInstance().mWizardType == EZConfigureService.SetupWizardType.SetupWizard_Share){
                    // For the Share wizard, the result is set before finish() so the activity that
                    // started this screen for a result receives RESULT_OK.
                    setResult(RESULT_OK);
                    finish();
                }
            }
        });
    }


    @Override
    public void onEZConfigurationDidFailed(EZConfigureService.EZConfigurationType type, final String errorMessage, final boolean showAlert) {
        // Posted to the UI thread because it shows a dialog.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Failures with showAlert set to false are not shown to the user here.
                if (showAlert) {
                    showOkDialog("Oops...", errorMessage);
                }
                // The refused code no longer blocks the next scan.
                mScanned = false;
            }
        });



    }


    @Override
    public void onEZConfigurationDeviceListAvailable(List<DeviceItem> devices) {

    }

    /**
     * Ends the service connection before returning to the main screen.
     */
    @Override
    public void onBackPressed() {
        //Disconnect from the configuration service.
        EZConfigureService.getInstance().disconnect();

        backToMain();
    }

    /**
     * Example: text {"mac_addr": X} stores X and requests hardware access for X. The beep plays
     * before parsing, so even unreadable codes beep.
     */
    @Override
    public void onQRCodeRead(String text, PointF[] points) {

        if (mScanned) {
            return;
        }

        playBeepSound();

        Logger.log("QrCode scanned here is the text: %s", text);

        // Set before parsing, so frames decoded while the request is pending are dropped.
        mScanned = true;

        if (!StrUtils.isNullOrEmpty(text)){

            Logger.log("Finished scanning with result: %s", text);

            try {

                // Non-JSON text makes the constructor throw, and a missing "mac_addr" key makes
                // getString throw. Both are caught below.
                JSONObject json = new JSONObject(text);

                String macAddr = json.getString("mac_addr");

                //Set the mac address now.
                EZConfigureService.getInstance().mConfigureItem.setMacAddress(macAddr);
                //Will check for the hardware config now.
                EZConfigureService.getInstance().requestHardwareAccessForMacAddress(macAddr);

            }catch (Exception e){

                Logger.log("Unable to parse the QR code: %s", e.getMessage());
                showOkDialog("Oops...", "Unaple to read QR code.");
                // Clearing the flag lets the next decoded frame be tried after the error dialog.
                mScanned = false;
            }
        }
    }

    @Override
    public void onEZConfigurationSuccessConfigureWifi() {

    }

    @Override
    public void onEZConfigurationSuccessConfigureSip() {

    }


    @Override
    public void onEZConfigurationSuccessConfigureSSID() {

    }

    @Override
    public void onEZConfigurationAdvanceOptionsAvailable(EZConfigureItem ezConfigureItem) {

    }
}
