/*
 * Holder for a list row that has no data of its own; it only wraps the view it is given.
 */
package org.velvaLin.smartphone.emergency.controller.cell;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class EmergencyListEmptyCell extends RecyclerView.ViewHolder {
    public EmergencyListEmptyCell(View itemView) {
        super(itemView);
    }
}
