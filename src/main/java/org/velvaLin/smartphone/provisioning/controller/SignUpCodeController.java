/*
 * Second sign-up step: it receives the name, email and password from SignUpController through
 * intent extras, lets the user type the emailed code, and submits all four through
 * ProvisioningService.signUp. The service answers through the delegate methods here. These toggle
 * the progress indicator and show recoverable errors. On a successful sign-in they open the tab
 * screen and log in to the communication service. init must run after setContentView, since it
 * looks up views in that layout.
 */
package org.velvaLin.smartphone.provisioning.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.provisioning.service.ProvisioningServiceDelegate;

public class SignUpCodeController extends BaseController implements ProvisioningServiceDelegate {

    // Data
    private ProvisioningService mService;

    private String mName;
    private String mEmail;
    private String mPassword;

    // UI
    private EditText mAuthCode;
    private View mButton;

    // BaseController
    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mAuthCode = findViewById(R.id.sign_up_code_controller_code);
        mButton = findViewById(R.id.sign_up_code_controller_button);

        mService = new ProvisioningService(this, this);

        Bundle bundle = getIntent().getExtras();
        // All three keys must be present; if any is missing, finish() closes the screen and the
        // three fields stay null.
        if (bundle != null &&
                bundle.containsKey(SignUpController.kTagBundleParam_name) &&
                bundle.containsKey(SignUpController.kTagBundleParam_email) &&
                bundle.containsKey(SignUpController.kTagBundleParam_password)) {
            mName = bundle.getString(SignUpController.kTagBundleParam_name);
            mEmail = bundle.getString(SignUpController.kTagBundleParam_email);
            mPassword = bundle.getString(SignUpController.kTagBundleParam_password);
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_code_controller);
        init();

        // A tap passes the stored name, email and password, together with the typed code, to the
        // service; progress and the result arrive later through the delegate callbacks below.
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the finish Sign up now");
                if (validateFields()) {
                    dismissKeyboard();
                    String regCode = mAuthCode.getText().toString();
                    mService.signUp(mName, mEmail, mPassword, regCode);
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A device linked during the sign-in after sign-up resumes that sign-in in the service.
        if (requestCode == EnableDeviceController.REQUEST_LINK_DEVICE) {
            mService.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // ProvisioningServiceDelegate
    @Override
    public void onProvisioningRequestDidStart(ProvisioningService.ProvisioningType provisioningType) {
        showProgress(true);
    }

    @Override
    public void onProvisioningRequestDidFinish(ProvisioningService.ProvisioningType provisioningType) {
        showProgress(false);
    }

    @Override
    public void onProvisioningRequestDidFailed(ProvisioningService.ProvisioningType provisioningType, String reason, int errorCode, boolean shouldRecover) {
        // Only recoverable failures show an alert carrying the service's reason; other failures
        // are not shown by this screen.
        if (shouldRecover) {
            TalkApplication.getInstance().getAlertItem().showInfo(this, "Oops...", reason);
        }
    }

    /**
     * This screen already holds the code the user typed, so a code report needs no action here.
     */
    @Override
    public void onProvisioningSignUpCodeAvailable(String code) {
        // NO-OP
    }

    @Override
    public void onProvisioningRequestSuccessSignIn() {
        // Go to tab bar controller
        Intent intent = new Intent(this, TabController.class);
        // NEW_TASK together with CLEAR_TASK makes the tab screen the root of a fresh task, so the
        // sign-up screens beneath it are no longer on the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Log in to the communication service
        TalkApplication.getInstance().loginCommunication();

        finish();
    }

    @Override
    public void onProvisioningRequestSuccessRecover() {
        // NO-OP
    }

    // Validation
    private boolean validateFields() {
        return true;
    }
}
