package org.velvaLin.smartphone.common.controller;

import android.content.Intent;
import android.os.Bundle;

import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.provisioning.controller.SignInOptionController;

/**
 * Launcher: the sign-in options without an account, else the tabs (with the intro on top the
 * first time). Extras, such as a push's, are handed on to the tabs.
 */
public class SplashController extends BaseController {

    @Override
    protected void init() {
        if (!AccountDAO.getInstance().hasAccount()) {
            startActivity(new Intent(this, SignInOptionController.class));
        } else {
            // The launch intent's extras, such as a push's data, are copied on to the tabs.
            startActivity(new Intent(this, TabController.class).putExtras(getIntent()));

            if (AccountDAO.getInstance().isFirstTimeIntro()) {
                // Started after the tabs, so the intro sits on top of them and back returns to the
                // tabs.
                startActivity(new Intent(this, AppIntroController.class));
            }
        }
        // Finished in every case, so back never returns to the splash.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }
}
