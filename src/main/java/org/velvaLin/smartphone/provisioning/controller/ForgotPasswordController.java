/*
 * Two-step password recovery screen. In the email step, the button asks ProvisioningService for a
 * code with the "recovery" type. When the service reports the code through
 * onProvisioningSignUpCodeAvailable, the screen switches to a step that takes the code and a new
 * password typed twice. mViewType holds the current step and decides what both the button and back
 * do. A successful recovery returns to the email step and shows an alert whose button leaves the
 * screen.
 */
package org.velvaLin.smartphone.provisioning.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.validator.PasswordValidationException;
import org.velvaLin.smartphone.common.validator.Validator;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.provisioning.service.ProvisioningServiceDelegate;

/**
 * Forgot Password Activity
 *
 */
public class ForgotPasswordController extends BaseController implements ProvisioningServiceDelegate {

    /**
     * Built in init with this activity for both arguments. Results come back through the
     * ProvisioningServiceDelegate methods below.
     */
    private ProvisioningService mService;


    /**
     * The two steps of the flow; setViewType shows only one layout at a time.
     */
    private enum kTagViewType {
        kTagViewType_email,
        kTagViewType_password
    }


    private LinearLayout mEmailLayout;
    private LinearLayout mPasswordLayout;
    private EditText mEmail;
    private EditText mCode;
    private EditText mPassword;
    private EditText mRePassword;

    private TextView mButtonLabel;

    private View mButton;

    private TextView mInfo;
    /**
     * Current step. It is set in init and afterwards changed only through setViewType.
     */
    private kTagViewType mViewType;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mEmailLayout = findViewById(R.id.forgot_password_controller_email_container);
        mPasswordLayout = findViewById(R.id.forgot_password_controller_password_container);
        mButton = findViewById(R.id.forgot_password_controller_password_button);
        mInfo = findViewById(R.id.forgot_password_controller_info);
        mEmail = findViewById(R.id.forgot_password_controller_email_container_email);
        mCode = findViewById(R.id.forgot_password_controller_password_container_code);
        mPassword = findViewById(R.id.forgot_password_controller_password_container_password);
        mRePassword = findViewById(R.id.forgot_password_controller_password_container_repassword);
        mButtonLabel = findViewById(R.id.forgot_password_controller_button_label);

        mService = new ProvisioningService(this, this);
        // Starts in the email step; setViewType then shows the matching layout and clears the
        // password-step fields.
        mViewType = kTagViewType.kTagViewType_email;

        setViewType(mViewType);

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forgot_password_controller);

        this.init();

        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One button serves both steps, and mViewType picks which handler runs.
                if (mViewType == kTagViewType.kTagViewType_email) {
                    handleEmail();
                } else if (mViewType == kTagViewType.kTagViewType_password) {
                    handlePassword();
                }
            }
        });
    }


    /**
     * Handle email
     */
    private void handleEmail() {
        Logger.log("Will handle forgot password email part");
        boolean cancel = false;

        mEmail.setError(null);

        String email = mEmail.getText().toString();
        if (StrUtils.isNullOrEmpty(email)) {
            mEmail.setError("Required");
            cancel = true;
        }

        if (!cancel) {
            // Passes "recovery" as the request type. The screen moves on only when the service
            // calls onProvisioningSignUpCodeAvailable, not here.
            mService.requestSignUpCodeForEmail(mEmail.getText().toString(), "recovery");
            dismissKeyboard();
        }
    }

    /**
     * Handle password
     */
    private void handlePassword() {
        Logger.log("Will handle forgot password password part");
        boolean cancel = false;

        // All three errors are cleared, and every check runs before the decision, so each bad
        // field is flagged on a single tap.
        mCode.setError(null);
        mPassword.setError(null);
        mRePassword.setError(null);

        String code = mCode.getText().toString();
        if (StrUtils.isNullOrEmpty(code)) {
            mCode.setError("Required");
            cancel = true;
        }


        try {
            String password = mPassword.getText().toString();

            // Validator can reject a password in two ways: by returning false, shown as
            // "Required", or by throwing, in which case its message is shown.
            if (!Validator.validatePassword(password)) {
                mPassword.setError("Required");
                cancel = true;
            }
        } catch (PasswordValidationException ex) {
            mPassword.setError(ex.getMessage());
            cancel = true;
        }

        // The comparison is exact, so case and spaces must match too.
        if (!mPassword.getText().toString().equals(mRePassword.getText().toString())) {
            mRePassword.setError("Passwords don't match");
            cancel = true;
        }


        if (!cancel) {
            // The email comes from the first step's field. setViewType never clears it, so it
            // still holds the address entered in the email step.
            mService.recoverPassword(mEmail.getText().toString(), mCode.getText().toString(), mPassword.getText().toString());
            dismissKeyboard();
        }
    }


    /**
     * Switching to the email step empties the code and both password fields, so going back
     * discards a half-entered reset; the email is kept.
     */
    private void setViewType(kTagViewType type) {
        if (type == kTagViewType.kTagViewType_email) {
            mInfo.setText(getResources().getString(R.string.string_recover_password_email_info));
            mPasswordLayout.setVisibility(View.GONE);
            mEmailLayout.setVisibility(View.VISIBLE);
            mButtonLabel.setText("Next");

            mCode.setText("");
            mPassword.setText("");
            mRePassword.setText("");

        } else if (type == kTagViewType.kTagViewType_password) {
            mInfo.setText(getResources().getString(R.string.string_recover_password_password_info));
            mPasswordLayout.setVisibility(View.VISIBLE);
            mEmailLayout.setVisibility(View.GONE);
            mButtonLabel.setText("Finish");
        }

        mViewType = type;
    }

    @Override
    public void onBackPressed() {
        // In the password step, back returns to the email step instead of closing the screen.
        if (mViewType == kTagViewType.kTagViewType_password) {
            setViewType(kTagViewType.kTagViewType_email);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onProvisioningRequestDidStart(ProvisioningService.ProvisioningType type) {
        showProgress(true);
    }


    @Override
    public void onProvisioningRequestDidFinish(ProvisioningService.ProvisioningType type) {
        showProgress(false);
    }

    @Override
    public void onProvisioningRequestDidFailed(ProvisioningService.ProvisioningType type, String errorMessage, int statusCode, boolean dialogRequired) {
        // An error is shown only when the service asks for a dialog; otherwise the failure is
        // silent here.
        if (dialogRequired) {
            TalkApplication.getInstance().getAlertItem().showError(this, "Oops...", errorMessage);
        }
    }

    @Override
    public void onProvisioningSignUpCodeAvailable(String code) {
        Logger.log("Finished requesting code: %s", code);
        // Code arrival is the only path from the email step to the password step.
        setViewType(kTagViewType.kTagViewType_password);
    }

    @Override
    public void onProvisioningRequestSuccessSignIn() {
        //EMPTY
    }

    @Override
    public void onProvisioningRequestSuccessRecover() {
        Logger.log("Successfully recover the password");

        // The screen resets to the email step first, so the alert's SIGN IN button, which calls
        // onBackPressed, closes the screen rather than just changing step.
        setViewType(kTagViewType.kTagViewType_email);
        AlertController alert = new AlertController(this);
        alert.show(true, getResources().getString(R.string.string_success), getResources().getString(R.string.string_success_reset_password), "SIGN IN", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        }, null, null);
    }
}
