/*
 * Looks up the avatar and name views of a contact detail header row once in the constructor. It
 * adds no behaviour beyond that lookup.
 */
package org.velvaLin.smartphone.voip.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.view.NtAvatar;

public class ContactDetailHeaderCell extends RecyclerView.ViewHolder {

    public NtAvatar mAvatar;
    public TextView mName;

    public ContactDetailHeaderCell(@NonNull View itemView) {
        super(itemView);
        mAvatar = itemView.findViewById(R.id.contact_detail_header_cell_avatar);
        mName = itemView.findViewById(R.id.contact_detail_header_cell_name);
    }
}
