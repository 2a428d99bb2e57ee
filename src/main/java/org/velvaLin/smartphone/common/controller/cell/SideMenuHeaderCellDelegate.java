package org.velvaLin.smartphone.common.controller.cell;

/**
 * Receives the taps of the More tab header: the SMS flag while texting is off, and the phone
 * number while the account has none.
 */
public interface SideMenuHeaderCellDelegate {
    /**
     * Not called while SMS is enabled; the cell checks its flag first.
     */
    public void onSideMenuHeaderCellHandleSMSPurchase();
    public void onSideMenuHeaderCellHandlePhoneNumberPurchase();
}
