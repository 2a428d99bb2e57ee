/*
 * Wraps a RecyclerView row view as a holder that looks up no child views.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EZDeviceListTitleCell extends RecyclerView.ViewHolder {
    public EZDeviceListTitleCell(View itemView) {
        super(itemView);

    }
}
