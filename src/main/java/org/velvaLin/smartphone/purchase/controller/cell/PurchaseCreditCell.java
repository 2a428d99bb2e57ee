/*
 * Binds one credit row of a RecyclerView list: the adapter fills the title, message, action,
 * optional image and optional credit amount through the setters, and sets section and row. Taps on
 * the row's ripple view are forwarded with that section and row to the delegate, so both must be
 * refreshed each time a recycled holder is rebound.
 */
package org.velvaLin.smartphone.purchase.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class PurchaseCreditCell extends RecyclerView.ViewHolder {

    /**
     * Container found inside the item view; every setter looks up its child views from here on
     * each call.
     */
    private View mCellView;

    /**
     * Receives taps; while it is null, taps are ignored.
     */
    public PurchaseCreditCellDelegate delegate;

    /**
     * Position of the bound item, reported back on click; this holder never sets it, so the
     * binding code must.
     */
    public int section;
    public int row;

    public PurchaseCreditCell(@NonNull View itemView) {
        super(itemView);

        mCellView = itemView.findViewById(R.id.purchase_credit_cell_view);

        mCellView.findViewById(R.id.view_purchase_credit_item_ripple).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.onPurchaseCreditCellDelegateHandleClick(section, row);
                }
            }
        });
    }

    public void setTitle(String title) {
        TextView titleTextView = mCellView.findViewById(R.id.view_purchase_credit_item_title);

        titleTextView.setText(title);
    }

    public void setMessage(String message) {
        TextView messageTextView = mCellView.findViewById(R.id.view_purchase_credit_item_message);

        messageTextView.setText(message);
    }

    public void setAction(String action) {
        TextView actionTextView = mCellView.findViewById(R.id.view_purchase_credit_item_action);

        actionTextView.setText(action);
    }

    /**
     * Hidden with GONE so the image takes no space; id is only used when isShow is true.
     */
    public void showImage(boolean isShow, int id) {
        if (isShow) {
            mCellView.findViewById(R.id.view_purchase_credit_item_imageview).setVisibility(View.VISIBLE);
            ImageView imageView = mCellView.findViewById(R.id.view_purchase_credit_item_imageview);
            imageView.setImageResource(id);
        } else {
            mCellView.findViewById(R.id.view_purchase_credit_item_imageview).setVisibility(View.GONE);
        }
    }

    /**
     * The amount text is only written when showing, so a hidden view keeps whatever amount it last
     * had.
     */
    public void showCreditView(boolean isShow, String credit) {
        if (isShow) {
            TextView amountTextView = mCellView.findViewById(R.id.view_purchase_credit_item_controller_amount);
            amountTextView.setText(credit);

            mCellView.findViewById(R.id.view_purchase_credit_item_controller).setVisibility(View.VISIBLE);
        } else {
            mCellView.findViewById(R.id.view_purchase_credit_item_controller).setVisibility(View.GONE);
        }
    }
}
