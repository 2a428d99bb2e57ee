/*
 * Screen that asks for a device password in order to link a device to an account. It needs the
 * email, device id and alias as intent extras: init copies them into an EnableDeviceData, and if
 * any is missing it leaves with a cancelled result. The finish button checks that the password is
 * not empty, adds it to that data and posts it as JSON through WSRest, with this class as the
 * delegate. The delegate callbacks run on the UI thread and turn the status code into an OK result
 * and finish, an invalid-password error, or a claimed-by-another-user dialog.
 */
package org.velvaLin.smartphone.provisioning.controller;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.net.HttpURLConnection;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.EnableDeviceData;

/**
 * Enable Device
 *
 */
public class EnableDeviceController extends BaseController implements WSRestDelegate {

    /**
     * Request code for this screen's result. SignInController checks for it in onActivityResult
     * and passes matching results to its ProvisioningService.
     */
    public final static int REQUEST_LINK_DEVICE = 55;

    /**
     * Tag for linked device
     */
    public static final String kTagExtraLinkDevice_email = "kTagExtraLinkDevice_email";
    public static final String kTagExtraLinkDevice_deviceid = "kTagExtraLinkDevice_deviceid";
    public static final String kTagExtraLinkDevice_alias = "kTagExtraLinkDevice_alias";
    /**
     * Given to execute and compared against the payload in WSRESTRequestDidFinish, so only this
     * request's response is handled.
     */
    private static final String kTagPayload_linkdevice = "kTagPayload_linkdevice";
    private View mButton;
    private TextView mInfo;
    private EditText mPassword;
    /**
     * Request body. It is filled from the extras in init and completed with the password on each
     * valid tap.
     */
    private EnableDeviceData mData;
    private WSRest mClient;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mInfo = this.findViewById(R.id.enable_device_controller_info);
        mPassword = this.findViewById(R.id.enable_device_controller_password);
        mButton = this.findViewById(R.id.enable_device_controller_finish);
        mData = new EnableDeviceData();

        Bundle extras = getIntent().getExtras();
        // All three extras must be present. Otherwise onBackPressed sets RESULT_CANCELED and
        // closes the screen before any input is taken.
        if (extras != null && extras.containsKey(kTagExtraLinkDevice_email) &&
                extras.containsKey(kTagExtraLinkDevice_deviceid) && extras.containsKey(kTagExtraLinkDevice_alias)) {
            mData.setAlias(extras.getString(kTagExtraLinkDevice_alias));
            mData.setDeviceId(extras.getString(kTagExtraLinkDevice_deviceid));
            mData.setUsername(extras.getString(kTagExtraLinkDevice_email));
            mInfo.setText(getResources().getString(R.string.string_enable_device_message, extras.getString(kTagExtraLinkDevice_alias)));

        } else {
            onBackPressed();
        }
    }

    /**
     * Validate password field
     *
     * @return true in case of success
     */
    private boolean validateField() {
        // The previous error is cleared first, so a corrected field loses its message.
        mPassword.setError(null);
        if (StrUtils.isNullOrEmpty(mPassword.getText().toString())) {
            mPassword.setError("Password Required");
            return false;
        }
        return true;
    }

    /**
     * Activity createion
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enable_device_controller);

        this.init();

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (validateField()) {
                    // The password is copied just before sending, so the body always holds the
                    // field's latest text.
                    mData.setLabelPassword(mPassword.getText().toString());

                    // A new client is built on each valid tap; the field only keeps the latest
                    // one.
                    mClient = new WSRest();
                    String url = Settings.API_PROVISIONING_POST_ENABLE_DEVICE;
                    mClient.
                            withURL(url)
                            .withDefaultHeaders()
                            .withHeaderKey(Settings.API_KEY_PHONE)
                            .withDelegate(EnableDeviceController.this)
                            .withBody(mData.json())
                            .withOldBasicAuthentication()
                            .execute(kTagPayload_linkdevice);
                    dismissKeyboard();
                }
            }
        });
    }

    @Override
    public void WSRESTRequestDidStart(String payload) {
        // Posted to the UI thread so the progress view is updated there, whatever thread WSRest
        // calls back from.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });

    }

    @Override
    public void WSRESTRequestDidFinish(final int code, Object object, final String payload) {
        this.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                showProgress(false);

                try {
                    // Responses tagged for any other request are ignored, apart from hiding the
                    // progress.
                    if (payload.equalsIgnoreCase(kTagPayload_linkdevice)) {
                        switch (code) {
                            // Success returns RESULT_OK to the caller and closes the screen.
                            case HttpURLConnection.HTTP_OK: {
                                setResult(Activity.RESULT_OK);
                                dismissKeyboard();
                                finish();
                                break;
                            }
                            // A 403 means a wrong password: a dialog appears and the field shows
                            // an error, and the screen stays open for another try.
                            case HttpURLConnection.HTTP_FORBIDDEN: {
                                Logger.log("Unable to link device because user is unauthorize");
                                showOkDialog("Oops...", "Invalid password for device");
                                mPassword.setError(getResources().getString(R.string.string_invalid_password));
                                break;
                            }
                            case 415: {
                                //Device is linked to another account or phone
                                Logger.log("Unable to link the device because it is already claimed by another user");
                                showOkDialog(getResources().getString(R.string.string_sorry), getResources().getString(R.string.string_enable_device_claimed_by_another_user));
                                break;
                            }
                            // Other codes are only logged, and the user stays on the screen with
                            // the progress hidden.
                            default: {
                                Logger.log("Unable to process request");
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any exception while handling the response is logged here rather than thrown
                    // on the UI thread.
                    Logger.log("Unable to process request: %s", e.getMessage());
                }
            }
        });

    }

    @Override
    public void onBackPressed() {
        // The result is set before super, so both a user's back press and the missing-extras path
        // in init report RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);
        dismissKeyboard();
        super.onBackPressed();
    }
}
