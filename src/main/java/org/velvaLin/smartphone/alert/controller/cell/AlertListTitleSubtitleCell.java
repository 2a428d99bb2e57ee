/*
 * View holder for a two-line row. It finds its title and subtitle views once in the constructor,
 * and binding code then fills them through the public fields.
 */
package org.velvaLin.smartphone.alert.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class AlertListTitleSubtitleCell extends RecyclerView.ViewHolder {

    public TextView mTitle;
    public TextView mSubtitle;

    public AlertListTitleSubtitleCell(View itemView) {
        super(itemView);

        this.mTitle = itemView.findViewById(R.id.alert_list_title_subtitle_cell_title);
        this.mSubtitle = itemView.findViewById(R.id.alert_list_title_subtitle_cell_subtitle);
    }
}
