/*
 * Supplies the required-input rule and receives the entered text on confirm.
 */
package org.velvaLin.smartphone.alert.controller;

public interface AlertPasswordControllerDelegate {
    void onAlertPasswordControllerFinished(String password);

    boolean onAlertPasswordControllerRequired();
}
