/*
 * Receives the picked string with its index, or a cancel notice.
 */
package org.velvaLin.smartphone.alert.controller;

public interface AlertPickerControllerDelegate {
    void onAlertPickerControllerDidSelect(String value, int index);
    void onAlertPickerControllerDidCanceled();
}
