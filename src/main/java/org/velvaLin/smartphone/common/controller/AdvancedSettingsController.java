/*
 * Lets the user view and edit the SIP credentials stored in AccountDAO and shows whether the
 * application is currently SIP registered. onCreate sets the layout before calling init, because
 * init looks up the views, and it attaches the save listener only after init has assigned
 * mSaveButton. Saving writes the edited fields back to AccountDAO and then restarts registration
 * through the application's services.
 */
package org.velvaLin.smartphone.common.controller;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.TalkApplication;

public class AdvancedSettingsController extends BaseController {

    private EditText mUsername;
    private EditText mPassword;
    private EditText mDomain;
    private TextView mStatus;

    private View mSaveButton;

    /**
     * Fields and status are filled only here, once per creation, so the status text shows
     * registration at the moment the screen opened and is not refreshed after a save.
     */
    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mUsername = findViewById(R.id.advanced_settings_controller_username);
        mPassword = findViewById(R.id.advanced_settings_controller_password);
        mDomain = findViewById(R.id.advanced_settings_controller_domain);
        mStatus = findViewById(R.id.advanced_settings_controller_status);
        mSaveButton = findViewById(R.id.advanced_settings_controller_save);

        // Fill in the details
        mUsername.setText(AccountDAO.getInstance().getSipUsername());
        mPassword.setText(AccountDAO.getInstance().getSipPassword());
        mDomain.setText(AccountDAO.getInstance().getSipServer());

        // Display the status
        mStatus.setText(TalkApplication.getInstance().isSipRegistered() ? "Registered" : "Unregistered");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_settings_controller);

        init();

        mSaveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the username and password are written back on save.
                AccountDAO.getInstance().setSipUsername(mUsername.getText().toString());
                AccountDAO.getInstance().setSipPassword(mPassword.getText().toString());
                // The current registration is dropped before loginCommunication runs, so the next
                // login uses the credentials just stored.
                TalkApplication.getInstance().getVoipService().unRegister();
                TalkApplication.getInstance().loginCommunication();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard first, since one of the text fields may still have focus when
        // the user leaves.
        dismissKeyboard();
        super.onBackPressed();
    }
}
