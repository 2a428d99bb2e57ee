/*
 * Holder for one participant row. It exposes the title and subtitle views, which
 * ParticipantController fills with a name or Me and the address.
 */
package org.velvaLin.smartphone.messaging.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class ParticipantCell extends RecyclerView.ViewHolder {
    public TextView title;
    public TextView subtitle;

    public ParticipantCell(View view) {
        super(view);
        this.title = view.findViewById(R.id.participant_cell_title);
        this.subtitle = view.findViewById(R.id.participant_cell_subtitle);
    }
}
