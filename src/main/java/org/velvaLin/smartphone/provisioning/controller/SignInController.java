/*
 * Email and password sign-in screen. The sign-in button hands both fields to ProvisioningService
 * when neither is empty, and otherwise shows an info alert; the forgot link opens
 * ForgotPasswordController. The service reports back through the delegate methods: progress, a
 * failure alert when it asks for one, and on success a jump to TabController with the task
 * cleared, then loginCommunication and finish. Results for
 * EnableDeviceController.REQUEST_LINK_DEVICE are passed to the service.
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
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.provisioning.service.ProvisioningServiceDelegate;

/**
 * Sign In
 *
 */
public class SignInController extends BaseController implements ProvisioningServiceDelegate {

    /**
     * Built in init with this activity for both arguments; onActivityResult and the delegate
     * methods below connect it to this screen.
     */
    private ProvisioningService mService;
    private View mSignIn;
    private View mForgot;
    private EditText mUsername;
    private EditText mPassword;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mSignIn = this.findViewById(R.id.sign_in_controller_button);
        mForgot = this.findViewById(R.id.sign_in_controller_forgot);
        mUsername = findViewById(R.id.sign_in_controller_username);
        mPassword = findViewById(R.id.sign_in_controller_password);
        mService = new ProvisioningService(this, this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_controller);

        this.init();

        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptiness is the only check done here before the request is sent.
                if (!StrUtils.isNullOrEmpty(mUsername.getText().toString()) && !StrUtils.isNullOrEmpty(mPassword.getText().toString())) {
                    dismissKeyboard();
                    mService.signInWithUsername(mUsername.getText().toString(), mPassword.getText().toString());
                } else {
                    TalkApplication.getInstance().getAlertItem().showInfo(SignInController.this, "Incomplete", "Please enter username/password");
                }
            }
        });

        mForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(SignInController.this, ForgotPasswordController.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results for the device-link request code go to the service; any other result goes
        // to the base class.
        if (requestCode == EnableDeviceController.REQUEST_LINK_DEVICE) {
            mService.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onProvisioningRequestDidStart(final ProvisioningService.ProvisioningType type) {
        this.showProgress(true);
    }


    @Override
    public void onProvisioningRequestDidFinish(final ProvisioningService.ProvisioningType type) {
        showProgress(false);
    }

    @Override
    public void onProvisioningRequestDidFailed(ProvisioningService.ProvisioningType type, String errorMessage, int statusCode, boolean dialogRequired) {
        // When dialogRequired is false, nothing is shown and the user stays on the form.
        if (dialogRequired) {
            TalkApplication.getInstance().getAlertItem().showInfo(this, "Oops...", errorMessage);
        }
    }

    @Override
    public void onProvisioningSignUpCodeAvailable(String code) {
        //EMPTY
    }

    @Override
    public void onProvisioningRequestSuccessSignIn() {
        Intent intent = new Intent(SignInController.this, TabController.class);
        // NEW_TASK together with CLEAR_TASK drops the sign-in screens from the back stack, so
        // pressing back from the tabs does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);

        // Messaging login starts after the tab screen is launched, and finish then closes this
        // screen.
        TalkApplication.getInstance().loginCommunication();
        finish();
    }

    @Override
    public void onProvisioningRequestSuccessRecover() {
        //EMPTY
    }
}
