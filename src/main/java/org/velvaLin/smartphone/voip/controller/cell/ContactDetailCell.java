/*
 * Looks up the number, type label and icon views of one contact detail row once, so an adapter can
 * fill them without repeated lookups. It sets up no click handling.
 */
package org.velvaLin.smartphone.voip.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class ContactDetailCell extends RecyclerView.ViewHolder {

    public TextView mNumber;
    public TextView mType;
    public ImageView mIcon;

    public ContactDetailCell(@NonNull View itemView) {
        super(itemView);
        mNumber = itemView.findViewById(R.id.contact_detail_cell_number);
        mType = itemView.findViewById(R.id.contact_detail_cell_type);
        mIcon = itemView.findViewById(R.id.contact_detail_cell_icon);
    }
}
