/*
 * Holds a RecyclerView row with a single title text view, found once at construction so the
 * adapter can set its text when binding.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZCurrentSettingsEmptyCell extends RecyclerView.ViewHolder {
    public TextView mTitle;

    public EZCurrentSettingsEmptyCell(View itemView) {
        super(itemView);

        mTitle      = itemView.findViewById(R.id.ez_current_settings_empty_cell_title);
    }
}
