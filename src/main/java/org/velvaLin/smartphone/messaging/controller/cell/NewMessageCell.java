/*
 * Holder for a contact row when choosing message recipients. It shows a title and a number, plus a
 * selection marker.
 */
package org.velvaLin.smartphone.messaging.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class NewMessageCell extends RecyclerView.ViewHolder {
    public TextView mTitle;
    public TextView mNumber;
    public View mSelectView;


    public NewMessageCell(View view) {
        super(view);
        this.mTitle = view.findViewById(R.id.new_message_cell_title);
        this.mNumber = view.findViewById(R.id.new_message_cell_subtitle);
        this.mSelectView = view.findViewById(R.id.new_message_cell_select);
    }

    /**
     * Hidden markers are GONE rather than INVISIBLE, so they also give up their space in the row.
     */
    public void setSelected(boolean selected) {
        mSelectView.setVisibility(selected ? View.VISIBLE : View.GONE);
    }
}
