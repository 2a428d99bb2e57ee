/*
 * Holds a RecyclerView row that shows a key and a value, looking up both text views once when the
 * holder is built so the adapter can fill them.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZBasicInfoCell extends RecyclerView.ViewHolder {
    public TextView mKey;
    public TextView mValue;

    public EZBasicInfoCell(View itemView) {
        super(itemView);

        mKey     = itemView.findViewById(R.id.ez_basic_info_cell_key);
        mValue   = itemView.findViewById(R.id.ez_basic_info_cell_value);
    }
}
