/*
 * Fires when the clickable area of a ContactUploadCell is tapped.
 */
package org.velvaLin.smartphone.voip.controller.cell;

public interface ContactUploadCellDelegate {
    public void onContactUploadCellHandleUpload();
}
