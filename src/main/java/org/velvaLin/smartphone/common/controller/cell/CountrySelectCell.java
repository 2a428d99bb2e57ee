package org.velvaLin.smartphone.common.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

/**
 * One country in the country picker: its name and a check mark on the selected one.
 */
public class CountrySelectCell extends RecyclerView.ViewHolder {

    public TextView mTitle;
    private ImageView mCheck;

    public CountrySelectCell(@NonNull View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.country_select_cell_title);
        mCheck = itemView.findViewById(R.id.country_select_cell_check);
    }

    public void showCheck(boolean show) {
        // INVISIBLE rather than GONE keeps the space for the mark, so titles line up whether a row
        // is checked or not.
        mCheck.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }
}
