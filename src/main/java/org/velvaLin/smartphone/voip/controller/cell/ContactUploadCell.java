/*
 * Wraps a single clickable area and reports taps on it to a ContactUploadCellDelegate. No row
 * index is passed, because the callback takes no arguments.
 */
package org.velvaLin.smartphone.voip.controller.cell;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class ContactUploadCell extends RecyclerView.ViewHolder {

    private View mClickView;
    public ContactUploadCellDelegate delegate;

    public ContactUploadCell(@NonNull View itemView) {
        super(itemView);
        mClickView = itemView.findViewById(R.id.contact_upload_cell_click);

        mClickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While no delegate is assigned, taps are dropped.
                if (delegate != null) {
                    delegate.onContactUploadCellHandleUpload();
                }
            }
        });
    }
}
