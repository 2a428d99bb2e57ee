/*
 * Holds the avatar and name views of one contact row. Taps on its call button go to a
 * ContactCellDelegate, together with the row number stored in the cell.
 */
package org.velvaLin.smartphone.voip.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.view.NtAvatar;

public class ContactCell extends RecyclerView.ViewHolder {

    public NtAvatar mAvatar;
    public TextView mName;
    /**
     * The click handler reads this when the button is tapped, so it has to match the position the
     * holder was last bound to.
     */
    public int row;

    public ContactCellDelegate delegate;

    public ContactCell(@NonNull View itemView) {
        super(itemView);
        
        mAvatar = itemView.findViewById(R.id.contact_cell_avatar);
        mName = itemView.findViewById(R.id.contact_cell_name);

        View callButton = itemView.findViewById(R.id.contact_cell_call_button);
        callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If no delegate is set, taps on the call button are ignored.
                if (delegate != null) {
                    delegate.onContactCellHandleCall(row);
                }
            }
        });
    }
}
