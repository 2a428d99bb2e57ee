/*
 * Holds the header row above the friends. Its two buttons are wired once in the constructor and
 * forward taps, with no arguments, to the FriendsHeaderCellDelegate that is current when the tap
 * happens.
 */
package org.velvaLin.smartphone.common.controller.cell;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

/**
 * ViewHolder for the row above the friends: contact upload and QR share buttons.
 */
public class FriendsHeaderCell extends RecyclerView.ViewHolder {

    /**
     * Null is allowed and taps are then dropped; it can be set after construction because the
     * listeners read it only when clicked.
     */
    public FriendsHeaderCellDelegate delegate;

    public FriendsHeaderCell(@NonNull View itemView) {
        super(itemView);

        // The same callbacks that FriendsEmptyCell fires, so the list behaves alike with or
        // without friends.
        itemView.findViewById(R.id.friends_header_cell_upload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFriendsHeaderCellHandleContactUpload();
                }
            }
        });

        itemView.findViewById(R.id.friends_header_cell_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFriendsHeaderCellHandleQrcodeShare();
                }
            }
        });
    }
}
