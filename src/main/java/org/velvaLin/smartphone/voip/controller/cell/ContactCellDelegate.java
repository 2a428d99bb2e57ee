/*
 * A ContactCell uses this callback to report a call tap for its row.
 */
package org.velvaLin.smartphone.voip.controller.cell;

public interface ContactCellDelegate {
    public void onContactCellHandleCall(int row);
}
