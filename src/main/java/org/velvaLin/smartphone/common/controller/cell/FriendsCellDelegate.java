package org.velvaLin.smartphone.common.controller.cell;

/**
 * Receives the text, call and emergency taps of a FriendsCell, identified by its row index.
 */
public interface FriendsCellDelegate {
    /**
     * The row is the value last stored in the cell's row field.
     */
    public void onFriendCellHandleTextForRow(int row);
    public void onFriendCellHandleCallForRow(int row);
    public void onFriendCellHandleEmergencyForRow(int row);
}
