/*
 * Shows simple message dialogs. Both methods open a new AlertController on the given activity,
 * passing true, an "OK" button label and null for the remaining three arguments.
 */
package org.velvaLin.smartphone.common.model;

import android.app.Activity;

import org.velvaLin.smartphone.alert.controller.AlertController;

/**
 * App-wide helper that shows a one-button, cancelable message dialog through AlertController.
 */
public class AlertItem {

    public void showInfo(Activity activity, String title, String message) {
        new AlertController(activity).show(true, title, message, "OK", null, null, null);
    }

    public void showError(Activity activity, String title, String message) {
        new AlertController(activity).show(true, title, message, "OK", null, null, null);
    }
}
