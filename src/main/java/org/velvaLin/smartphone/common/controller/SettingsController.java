/*
 * Runs the settings screen and offers static helpers that other code can call without opening it.
 * The helpers cover the stored tab index in preferences, the app version text, and logout.
 * onCreate sets the layout before init because init looks up that layout's views to show the
 * version and to wire the support and log-out rows.
 */
package org.velvaLin.smartphone.common.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.PreferenceService;
import org.velvaLin.smartphone.provisioning.controller.SignInOptionController;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.support.controller.SupportController;

/**
 * Settings screen (version, support, log out), and the app-wide settings it keeps: the last
 * selected tab.
 */
public class SettingsController extends BaseController {

    /**
     * Preference key for the tab index; a read before anything is stored gives 0.
     */
    private static final String kTagSettingsCurrentTab = "kTagSettingsCurrentTab";

    public static int currentTab() {
        // A new PreferenceService is made on each call, with the application instance as its
        // context rather than any activity.
        return new PreferenceService(TalkApplication.getInstance()).getInt(kTagSettingsCurrentTab, 0);
    }

    public static void setCurrentTab(int index) {
        new PreferenceService(TalkApplication.getInstance()).putInt(kTagSettingsCurrentTab, index);
    }

    /**
     * Returns "" when the package lookup throws, so the version label is blank instead of the
     * screen failing.
     */
    public static String getVersion() {
        try {
            TalkApplication app = TalkApplication.getInstance();
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Signs out of the server and both SDKs, then shows the sign-in options on a fresh task.
     */
    public static void logout(Activity activity) {
        new ProvisioningService(activity, null).signOut();

        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back cannot return to a
        // signed-in screen.
        activity.startActivity(new Intent(activity, SignInOptionController.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        activity.finish();
    }

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ((TextView) findViewById(R.id.settings_controller_version)).setText(getVersion());

        findViewById(R.id.settings_controller_support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SettingsController.this, SupportController.class));
            }
        });

        findViewById(R.id.settings_controller_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this screen as the activity that logout finishes.
                logout(SettingsController.this);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init runs, because init looks up its views.
        setContentView(R.layout.settings_controller);
        init();
    }
}
