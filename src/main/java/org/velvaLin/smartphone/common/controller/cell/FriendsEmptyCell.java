/*
 * Holds the row the friends list shows when it has no friends. The constructor wires its upload
 * and share buttons once. Each tap goes to whatever FriendsHeaderCellDelegate is set when the tap
 * happens. Nothing is bound per row, so the delegate is the only thing the adapter has to set.
 */
package org.velvaLin.smartphone.common.controller.cell;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

/**
 * Row shown while there are no friends; it offers the same contact upload and QR share actions
 * as the header.
 */
public class FriendsEmptyCell extends RecyclerView.ViewHolder {

    /**
     * Read on each tap rather than at construction, so it can be set or replaced after the holder
     * exists; while it is null, taps do nothing.
     */
    public FriendsHeaderCellDelegate delegate;

    public FriendsEmptyCell(@NonNull View itemView) {
        super(itemView);

        // Fires the same callbacks as FriendsHeaderCell, so one delegate can serve both rows.
        itemView.findViewById(R.id.friends_empty_cell_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFriendsHeaderCellHandleContactUpload();
                }
            }
        });

        itemView.findViewById(R.id.friends_empty_cell_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFriendsHeaderCellHandleQrcodeShare();
                }
            }
        });
    }
}
