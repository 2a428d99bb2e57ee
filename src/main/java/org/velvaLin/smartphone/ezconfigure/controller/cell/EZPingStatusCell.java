/*
 * Holds a RecyclerView row with name, info and status text views, looked up once at construction;
 * the fields are public, so the adapter sets their text directly on bind.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZPingStatusCell extends RecyclerView.ViewHolder {
    public TextView mName;
    public TextView mInfo;
    public TextView mStatus;

    public EZPingStatusCell(View itemView) {
        super(itemView);

        mName   = itemView.findViewById(R.id.ez_ping_status_cell_title);
        mInfo   = itemView.findViewById(R.id.ez_ping_status_cell_info);
        mStatus = itemView.findViewById(R.id.ez_ping_status_cell_stats);
    }
}
