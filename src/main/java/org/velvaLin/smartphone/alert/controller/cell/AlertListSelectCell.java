/*
 * View holder for a selectable text row. The constructor finds the title and check-mark views, and
 * setChecked() shows or hides the check mark.
 */
package org.velvaLin.smartphone.alert.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class AlertListSelectCell extends RecyclerView.ViewHolder {

    public TextView mTitle;
    private ImageView mChecked;

    public AlertListSelectCell(View itemView) {
        super(itemView);

        this.mTitle = itemView.findViewById(R.id.alert_list_select_cell_title);
        this.mChecked = itemView.findViewById(R.id.alert_list_select_cell_select);
    }

    /**
     * Uses GONE rather than INVISIBLE, so a hidden mark takes no space. Holders are reused across
     * rows, so call this on every bind or an old state stays visible.
     */
    public void setChecked(boolean checked) {
        mChecked.setVisibility(checked ? View.VISIBLE : View.GONE);
    }
}
