/*
 * Callbacks a ChatCell makes when tapped, each passing its bound row.
 */
package org.velvaLin.smartphone.messaging.controller.cell;

public interface ChatCellDelegate {
    void playAudioAtRow(ChatCell cell, int row);
    void showImageAtRow(int row);
    void openContactDetails(int row);
}
