/*
 * Holds a RecyclerView row with phone, alias and plan text views plus a plan image, all looked up
 * once in the constructor. The fields are public, so the adapter sets their contents directly when
 * binding each row.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZDeviceListCell extends RecyclerView.ViewHolder {
    public TextView mPhone;
    public TextView mAlias;
    public TextView mPlan;
    public ImageView mPlanImage;

    public EZDeviceListCell(View itemView) {
        super(itemView);

        mPhone          = itemView.findViewById(R.id.ez_device_list_cell_phone);
        mAlias          = itemView.findViewById(R.id.ez_device_list_cell_alias);
        mPlan           = itemView.findViewById(R.id.ez_device_list_cell_plan);
        mPlanImage      = itemView.findViewById(R.id.ez_device_list_cell_planimage);
    }
}
