/*
 * Holds the avatar, name and type views of one favorite row. Taps on its call button go to a
 * FavoriteCellDelegate with the stored row number.
 */
package org.velvaLin.smartphone.voip.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.view.NtAvatar;

public class FavoriteCell extends RecyclerView.ViewHolder {

    public NtAvatar mAvatar;
    public TextView mTitle;
    public TextView mType;
    private View mCallButton;
    /**
     * This is read when the call button is tapped, so the binding code has to keep it in step with
     * the holder's current position.
     */
    public int row;

    public FavoriteCellDelegate delegate;

    public FavoriteCell(@NonNull View itemView) {
        super(itemView);

        mAvatar = itemView.findViewById(R.id.favorite_cell_avatar);
        mTitle = itemView.findViewById(R.id.favorite_cell_name);
        mType = itemView.findViewById(R.id.favorite_cell_type);
        mCallButton = itemView.findViewById(R.id.favorite_cell_call_button);

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If there is no delegate, the tap is ignored.
                if (delegate != null) {
                    delegate.onFavoriteCellHandleCall(row);
                }
            }
        });
    }
}
