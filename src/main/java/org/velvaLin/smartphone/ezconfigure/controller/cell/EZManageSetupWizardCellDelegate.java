/*
 * Callback that receives the row index of a clicked setup wizard button.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

public interface EZManageSetupWizardCellDelegate {
    public void onEzManageSetupWizardHandleWizardForRow(int row);
}
