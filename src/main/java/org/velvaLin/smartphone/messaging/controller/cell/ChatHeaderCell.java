/*
 * Holder for a chat list header row, exposing its single message text view for binding.
 */
package org.velvaLin.smartphone.messaging.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class ChatHeaderCell extends RecyclerView.ViewHolder {
    public TextView message;
    public ChatHeaderCell(View view) {
        super(view);
        message = view.findViewById(R.id.chat_header_cell_message);
    }
}
