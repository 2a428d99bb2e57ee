/*
 * Holds a RecyclerView row with a name and an info text view, both looked up once when the holder
 * is built for the adapter to fill.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZPingCell extends RecyclerView.ViewHolder {
    public TextView mName;
    public TextView mInfo;

    public EZPingCell(View itemView) {
        super(itemView);

        mName   = itemView.findViewById(R.id.ez_ping_cell_title);
        mInfo   = itemView.findViewById(R.id.ez_ping_cell_info);
    }
}
