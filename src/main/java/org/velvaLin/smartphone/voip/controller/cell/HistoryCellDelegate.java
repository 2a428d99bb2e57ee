/*
 * Callback for a call request addressed by both a section index and a row index.
 */
package org.velvaLin.smartphone.voip.controller.cell;

public interface HistoryCellDelegate {
    public void historyHandleCallForIndexPath(int section,int row);

}
