/*
 * Holder for a scan row; it binds no views and needs no fields.
 */
package org.velvaLin.smartphone.messaging.controller.cell;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NewMessageScanCell extends RecyclerView.ViewHolder {
    public NewMessageScanCell(View view) {
        super(view);
    }
}
