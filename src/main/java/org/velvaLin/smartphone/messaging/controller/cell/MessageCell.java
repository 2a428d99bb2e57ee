/*
 * Holder for one conversation row in a message list. It looks up the avatar, title, message and
 * info views once and exposes them as public fields. The code that binds the row fills these
 * fields directly, so this class holds no logic of its own.
 */
package org.velvaLin.smartphone.messaging.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.view.NtAvatar;

public class MessageCell extends RecyclerView.ViewHolder {
    public NtAvatar avatarView;
    public TextView titleTextView;
    public TextView messageTextView;
    public TextView messageInfoTextView;
    public MessageCell(View view) {
        super(view);
        this.avatarView = view.findViewById(R.id.avatarView);
        this.titleTextView = view.findViewById(R.id.titleTextView);
        this.messageTextView = view.findViewById(R.id.messageTextView);
        this.messageInfoTextView = view.findViewById(R.id.messageInfoTextView);
    }

}
