/*
 * Wraps a RecyclerView row view as its own holder type, looking up no child views.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EZCurrentSettingsResetCell extends RecyclerView .ViewHolder {
    public EZCurrentSettingsResetCell(View itemView) {
        super(itemView);
    }
}
