/*
 * Receives either the tapped row index or a cancel, each with the list dialog's payload string.
 */
package org.velvaLin.smartphone.alert.controller;

public interface AlertListControllerDelegate {
    void onAlertItemSelectedAtIndex(int index, String payload);

    void onAlertCancelRequest(String payload);
}
