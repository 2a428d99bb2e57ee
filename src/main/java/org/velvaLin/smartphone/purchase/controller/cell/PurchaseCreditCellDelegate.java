/*
 * Callback a row cell uses to report a tap with its section and row.
 */
package org.velvaLin.smartphone.purchase.controller.cell;

public interface PurchaseCreditCellDelegate {
    public void onPurchaseCreditCellDelegateHandleClick(int section, int row);
}
