/*
 * Holds the views of a section header row in the credit list: a title and a separate "new" marker
 * whose visibility the binding code switches.
 */
package org.velvaLin.smartphone.purchase.controller.cell;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class PurchaseCreditHeaderCell extends RecyclerView.ViewHolder {

    private TextView mTitle;
    private TextView mNew;

    public PurchaseCreditHeaderCell(@NonNull View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.purchase_credit_header_cell_title);
        mNew = itemView.findViewById(R.id.purchase_credit_header_cell_new);
    }

    public void setTitle(String title) {
        mTitle.setText(title);
    }

    /**
     * True gives GONE, so the marker also frees its space; false shows it.
     */
    public void hideNew(boolean isHide) {
        mNew.setVisibility(isHide ? View.GONE : View.VISIBLE);
    }
}
