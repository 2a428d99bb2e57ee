package org.velvaLin.smartphone.common.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

/**
 * ViewHolder for one friend row: name, alias and the text, call and emergency buttons. The buttons
 * pass the stored row to the delegate, so row must be reassigned each time the cell is bound.
 */
public class FriendsCell extends RecyclerView.ViewHolder {

    public TextView mTitle;
    public TextView mAlias;
    private View mTextButton;
    private View mCallButton;
    private View mEmergencyButton;
    /**
     * Read when a button is tapped, not when the listener is made, so a recycled cell reports the
     * row it was last bound to.
     */
    public int row;

    /**
     * Taps before a delegate is set are dropped.
     */
    public FriendsCellDelegate delegate;

    public FriendsCell(@NonNull View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.friends_cell_title);
        mAlias = itemView.findViewById(R.id.friends_cell_alias);
        mTextButton = itemView.findViewById(R.id.friends_cell_text);
        mCallButton = itemView.findViewById(R.id.friends_cell_call);
        mEmergencyButton = itemView.findViewById(R.id.friends_cell_emergency);

        // Listeners are attached once here; only row and delegate change between binds.
        mTextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFriendCellHandleTextForRow(row);
                }
            }
        });

        mCallButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFriendCellHandleCallForRow(row);
                }
            }
        });

        mEmergencyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onFriendCellHandleEmergencyForRow(row);
                }
            }
        });
    }

    /**
     * Shows or hides the text and call buttons; the emergency button has its own switch.
     */
    public void showButtons(boolean show) {
        mTextButton.setVisibility(show ? View.VISIBLE : View.GONE);
        mCallButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Separate from showButtons, so a row can offer the emergency button without text and call, or
     * the reverse.
     */
    public void showEmergencyButton(boolean show) {
        mEmergencyButton.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
