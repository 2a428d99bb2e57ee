/*
 * Holds a RecyclerView row with one name text view, found once in the constructor so the adapter
 * can set it on each bind.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZCurrentSettingsWifiCell extends RecyclerView.ViewHolder {
    public TextView mName;

    public EZCurrentSettingsWifiCell(View itemView) {
        super(itemView);

        mName   = itemView.findViewById(R.id.ez_current_settings_wifi_cell_name);
    }
}
