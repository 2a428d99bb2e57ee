/*
 * Holds a RecyclerView header row with one title text view, found once at construction so the
 * adapter can set its text on bind.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZCurrentSettingsHeaderCell extends RecyclerView.ViewHolder{
    public TextView mTitle;

    public EZCurrentSettingsHeaderCell(View itemView) {
        super(itemView);

        mTitle      = itemView.findViewById(R.id.ez_current_settings_header_cell_title);
    }
}
