/*
 * Entry screen offering Google, Facebook and email sign-in, plus sign-up. Email and sign-up open
 * SignInController and SignUpController. Google and Facebook sign-in are started by
 * ProvisioningService with this activity, and every activity result here is handed to that
 * service. The service reports progress and success through the delegate methods: success opens
 * TabController, starts messaging login and closes this screen, while failures are ignored here.
 */
package org.velvaLin.smartphone.provisioning.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.provisioning.service.ProvisioningServiceDelegate;

/**
 * Sign In Option
 *
 */
public class SignInOptionController extends BaseController implements ProvisioningServiceDelegate {

    private ProvisioningService mService;

    private View mGoogle;
    private View mFacebook;
    private View mEmail;
    private View mPBXText;
    private TextView mNoAccount;

    @Override
    protected void init() {
        // The action bar is hidden, and the PBX text is hidden at the end of init.
        getSupportActionBar().hide();
        mGoogle = this.findViewById(R.id.sign_in_option_controller_google);
        mFacebook = this.findViewById(R.id.sign_in_option_controller_facebook);
        mEmail = this.findViewById(R.id.sign_in_option_controller_email);
        mPBXText = this.findViewById(R.id.sign_in_option_controller_pbx_text);
        mNoAccount = this.findViewById(R.id.sign_in_option_controller_no_acount);

        // Built with this activity for both arguments; the delegate methods below receive its
        // results.
        mService = new ProvisioningService(this, this);

        mPBXText.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sign_in_option_controller);

        this.init();

        mEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SignInOptionController.this, SignInController.class));
            }
        });

        mGoogle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will initiate Google sign in");
                mService.signInWithGoogle(SignInOptionController.this);
            }
        });

        mFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will initiate Facebook sign in");
                mService.signInWithFacebook(SignInOptionController.this);
            }
        });

        mNoAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.log("Will initiate the Sign Up.");
                startActivity(new Intent(SignInOptionController.this, SignUpController.class));
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.log("Activity result");

        // Every result goes to the service unfiltered, so telling request codes apart is left to
        // it.
        mService.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onProvisioningRequestDidStart(ProvisioningService.ProvisioningType type) {
        // Progress changes are posted to the UI thread, so these callbacks may arrive on any
        // thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(true);
            }
        });
    }


    @Override
    public void onProvisioningRequestDidFinish(ProvisioningService.ProvisioningType type) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showProgress(false);
            }
        });
    }

    /**
     * Failures show nothing on this screen, even when dialogRequired is set.
     */
    @Override
    public void onProvisioningRequestDidFailed(ProvisioningService.ProvisioningType type, String errorMessage, int statusCode, boolean dialogRequired) {
        //EMPTY
    }

    @Override
    public void onProvisioningSignUpCodeAvailable(String code) {
        //EMPTY
    }

    @Override
    public void onProvisioningRequestSuccessSignIn() {
        // No task-clearing flags are set here, so finish removes only this screen, and any
        // activities below it stay on the back stack.
        startActivity(new Intent(SignInOptionController.this, TabController.class));

        TalkApplication.getInstance().loginCommunication();
        finish();
    }

    @Override
    public void onProvisioningRequestSuccessRecover() {
        //EMPTY
    }
}
