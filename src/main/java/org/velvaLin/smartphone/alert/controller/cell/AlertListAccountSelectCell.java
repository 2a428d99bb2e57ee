/*
 * View holder for an account-choice row in a RecyclerView. The constructor looks up the row's
 * image, title and subtitle views once, and the public fields let binding code set them without
 * calling findViewById again.
 */
package org.velvaLin.smartphone.alert.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class AlertListAccountSelectCell extends RecyclerView.ViewHolder {

    public ImageView mImage;
    public TextView mTitle;
    public TextView mSubtitle;

    public AlertListAccountSelectCell(View itemView) {
        super(itemView);

        this.mImage = itemView.findViewById(R.id.alert_list_account_select_cell_image);
        this.mTitle = itemView.findViewById(R.id.alert_list_account_select_cell_title);
        this.mSubtitle = itemView.findViewById(R.id.alert_list_account_select_cell_subtitle);
    }
}
