/*
 * Holds the disclaimer row of the More tab and exposes its one text view for the adapter to fill
 * when binding.
 */
package org.velvaLin.smartphone.common.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

/**
 * Last row of the More tab: the emergency services disclaimer.
 */
public class SideMenuDisclaimerCell extends RecyclerView.ViewHolder {

    /**
     * Public so the binding code sets its text directly; the holder itself never writes it.
     */
    public TextView title;

    public SideMenuDisclaimerCell(@NonNull View itemView) {
        super(itemView);
        title = itemView.findViewById(R.id.side_menu_disclaimer_cell_title);
    }
}
