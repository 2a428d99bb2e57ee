package org.velvaLin.smartphone.messaging.controller;

import android.content.Intent;
import android.os.Bundle;

import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.voip.controller.DialerController;

/**
 * Lets the user type a number for a new message: hosts the dial pad in input mode, whose check
 * mark hands the typed number back to the caller as RESULT_OK with the number under
 * DialerController.kTagNumber.
 */
public class NewMessageDialerController extends BaseController {

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // After a re-creation the fragment manager has already restored the dial pad.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            Bundle arguments = new Bundle();
            arguments.putBoolean(DialerController.kTagInputMode, true);
            DialerController dialer = new DialerController();
            dialer.setArguments(arguments);
            // The dial pad fills the activity's content view, which is where the check above looks
            // for it.
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, dialer).commit();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // init runs after super.onCreate so that any restored dial pad is already attached when it
        // checks.
        init();
    }

    /**
     * Called by the dial pad when the check mark is tapped.
     */
    public void handleSelectedNumber(String number) {
        // Uses the same key that NewMessageController reads in onActivityResult.
        setResult(RESULT_OK, new Intent().putExtra(DialerController.kTagNumber, number));
        finish();
    }
}
