package org.velvaLin.smartphone.common.controller.cell;

/**
 * Receives the contact upload and QR share taps of the friends header and empty rows.
 */
public interface FriendsHeaderCellDelegate {
    public void onFriendsHeaderCellHandleContactUpload();
    /**
     * Called from both FriendsHeaderCell and FriendsEmptyCell; the handler can't tell which row
     * was tapped.
     */
    public void onFriendsHeaderCellHandleQrcodeShare();
}
