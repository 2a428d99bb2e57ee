/*
 * A VoicemailCell uses these callbacks to report play and call taps for a row.
 */
package org.velvaLin.smartphone.voip.controller.cell;

public interface VoicemailCellDelegate {

    public void voicemailCellPlayForRow(int row);
    public void voicemailCellHandleCallForRow(int row);
}
