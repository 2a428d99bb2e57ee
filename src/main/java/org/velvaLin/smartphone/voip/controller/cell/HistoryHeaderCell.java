/*
 * Looks up the title view of a history section header in the constructor. The holder has no
 * behaviour beyond this single lookup.
 */
package org.velvaLin.smartphone.voip.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class HistoryHeaderCell extends RecyclerView.ViewHolder {

    public TextView mTitle;

    public HistoryHeaderCell(@NonNull View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.history_header_cell_title);
    }
}
