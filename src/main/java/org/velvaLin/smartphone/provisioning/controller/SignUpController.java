/*
 * First sign-up step: it collects a name, an email, a password and its repetition, checks them
 * locally, then asks ProvisioningService for a sign-up code for the email, passing "registration"
 * as the second argument. When the service reports the code through
 * onProvisioningSignUpCodeAvailable, the current field values are bundled under the
 * kTagBundleParam keys. SignUpCodeController is then started to finish the sign-up. Start, finish
 * and failure callbacks drive the progress indicator and the error alert, and link-device activity
 * results are handed to the service.
 */
package org.velvaLin.smartphone.provisioning.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.validator.PasswordValidationException;
import org.velvaLin.smartphone.common.validator.Validator;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.provisioning.service.ProvisioningServiceDelegate;

public class SignUpController extends BaseController implements ProvisioningServiceDelegate {

    // Constants
    public static final String kTagBundleParam_name = "kTagBundleParam_name";
    /**
     * These keys, together with the name key above, are the extras SignUpCodeController reads;
     * that screen finishes at once if any of them is absent.
     */
    public static final String kTagBundleParam_email = "kTagBundleParam_email";
    public static final String kTagBundleParam_password = "kTagBundleParam_password";

    // Data
    private ProvisioningService mService;

    // UI
    private EditText mName;
    private EditText mEmail;
    private EditText mPassword;
    private EditText mRePassword;

    private View mButton;

    // BaseController
    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mName = findViewById(R.id.sign_up_controller_name);
        mEmail = findViewById(R.id.sign_up_controller_email);
        mPassword = findViewById(R.id.sign_up_controller_password);
        mRePassword = findViewById(R.id.sign_up_controller_repassword);
        mButton = findViewById(R.id.sign_up_controller_button);

        // Both constructor arguments are this activity, which implements
        // ProvisioningServiceDelegate.
        mService = new ProvisioningService(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_up_controller);
        init();

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will handle the sign up now");
                // Only the email is sent at this step; the name and password stay in their fields
                // until the code arrives.
                if (validateFields()) {
                    dismissKeyboard();
                    mService.requestSignUpCodeForEmail(mEmail.getText().toString(), "registration");
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Link-device results are handled by the provisioning service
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
        // Only recoverable failures show an alert carrying the service's reason.
        if (shouldRecover) {
            TalkApplication.getInstance().getAlertItem().showInfo(this, "Oops...", reason);
        }
    }

    @Override
    public void onProvisioningSignUpCodeAvailable(String code) {
        Logger.log("Successfully got the code: %s", code);

        // The values are read from the fields when the code arrives, not when the button was
        // tapped, so any edits made while the request ran are what gets passed on. The code itself
        // is only logged; the next screen asks the user to type it.
        String name = mName.getText().toString();
        String email = mEmail.getText().toString();
        String password = mPassword.getText().toString();

        Bundle bundle = new Bundle();
        bundle.putString(kTagBundleParam_name, name);
        bundle.putString(kTagBundleParam_email, email);
        bundle.putString(kTagBundleParam_password, password);

        Intent signupCodeIntent = new Intent(this, SignUpCodeController.class).putExtras(bundle);
        startActivity(signupCodeIntent);
    }

    @Override
    public void onProvisioningRequestSuccessSignIn() {
        // NO-OP
    }

    @Override
    public void onProvisioningRequestSuccessRecover() {
        // NO-OP
    }

    // Validation
    private boolean validateFields() {
        // Every check runs even after one fails, so all problems show at once; for example, an
        // empty name with mismatched passwords marks both fields and returns false.
        boolean valid = true;

        // Errors from the previous attempt are cleared first, so only the current problems stay
        // marked.
        mName.setError(null);
        mEmail.setError(null);
        mPassword.setError(null);
        mRePassword.setError(null);

        if (StrUtils.isNullOrEmpty(mName.getText().toString())) {
            valid = false;
            mName.setError("Enter a valid name");
        }

        if (StrUtils.isNullOrEmpty(mEmail.getText().toString())) {
            valid = false;
            mEmail.setError("Enter a valid email");
        }

        // validatePassword can reject a password in two ways: by returning false, which sets a
        // generic message, or by throwing, in which case the exception's own message is shown on
        // the field.
        try {
            if (!Validator.validatePassword(mPassword.getText().toString())) {
                valid = false;
                mPassword.setError("Enter a valid password");
            }
        } catch (PasswordValidationException e) {
            valid = false;
            mPassword.setError(e.getMessage());
        }

        // The repeat is compared exactly, and this check runs even when the password itself failed
        // validation.
        if (!mPassword.getText().toString().equals(mRePassword.getText().toString())) {
            valid = false;
            mRePassword.setError("Passwords don't match");
        }

        return valid;
    }
}
