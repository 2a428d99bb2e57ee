/*
 * Shows a dialog listing AlertItems in a RecyclerView and serves as that list's adapter delegate.
 * The list has one section, no header and a single view type 0, whose holder class and layout the
 * caller supplies. The type passed to show picks how each row is bound. Tapping a row reports its
 * index and the stored payload to the delegate and then dismisses. The cancel button dismisses and
 * then reports a cancel with the payload.
 */
package org.velvaLin.smartphone.alert.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.cell.AlertListAccountSelectCell;
import org.velvaLin.smartphone.alert.controller.cell.AlertListSelectCell;
import org.velvaLin.smartphone.alert.controller.cell.AlertListTitleSubtitleCell;
import org.velvaLin.smartphone.alert.model.AlertItem;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;

public class AlertListController implements RecycleAdapterDelegate {

    /**
     * These values choose the cast in onBindViewHolder, so the cellClass given to show must fit.
     * Type 1 needs AlertListSelectCell, type 2 needs AlertListAccountSelectCell, and types 3 and 4
     * need AlertListTitleSubtitleCell. Any other value leaves rows unbound.
     */
    public static final int kTagAlertType_select = 1;
    public static final int kTagAlertType_accountselect = 2;
    public static final int kTagAlertType_titlesubtitle = 3;
    public static final int kTagAlertType_title = 4;

    protected RecyclerView mRecyclerView;
    protected RecycleAdapter mAdapter;
    private Context mContext;
    private Dialog mDialog;
    private AlertListControllerDelegate mDelegate;
    /**
     * Caller-chosen string echoed back in every delegate call. It starts empty and only the
     * eight-argument show changes it, so a later seven-argument show reuses the previous payload.
     */
    private String mPayload;

    private List<AlertItem> mItems;
    private int mType;

    public AlertListController(Context context, AlertListControllerDelegate delegate) {
        this.mContext = context;
        mDialog = new Dialog(context);
        // Requested once here: Android rejects a window feature once content has been set, so a
        // second show on this controller would otherwise throw.
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.mDelegate = delegate;
        this.mPayload = "";
    }

    public void show(boolean cancelable, String title, String description, List<AlertItem> items, Class<? extends RecyclerView.ViewHolder> cellClass,
                     int cellId, int type) {
        // Stored before the adapter exists because the adapter's count and bind callbacks read
        // mItems and mType. The list is kept by reference, not copied.
        mItems = items;
        mType = type;

        // Each show sets the content anew, so the fresh views get a new adapter and a new cancel
        // listener rather than reusing earlier ones.
        mDialog.setContentView(R.layout.alert_list_controller);
        mDialog.setCancelable(cancelable);

        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        mRecyclerView = mDialog.findViewById(R.id.alert_list_controller_recycleview);

        mAdapter = new RecycleAdapter(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);

        TextView titleView = mDialog.findViewById(R.id.alert_list_controller_title);
        TextView descriptionView = mDialog.findViewById(R.id.alert_list_controller_message);
        View cancelButton = mDialog.findViewById(R.id.alert_list_controller_cancel);

        // Registered under view type 0 because getItemViewType returns 0 for every row.
        mAdapter.registerViewHolderLayout(0, cellClass, cellId);

        titleView.setText(title);
        descriptionView.setText(description);

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

                if (mDelegate != null) {
                    mDelegate.onAlertCancelRequest(mPayload);
                }
            }
        });

        mDialog.show();
    }

    /**
     * Stores the payload first so the delegate calls from this show carry it.
     */
    public void show(boolean cancelable, String title, String description, List<AlertItem> items, Class<? extends RecyclerView.ViewHolder> cellClass, int cellId, int type, String payload) {
        mPayload = payload;
        show(cancelable, title, description, items, cellClass, cellId, type);
    }

    @Override
    public int getSectionCount() {
        return 1;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public int getItemCount(int section) {
        return mItems.size();
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public int getItemViewType(int section, int row) {
        return 0;
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
        // With a single section, the row index maps straight into mItems; for example, row 2 binds
        // mItems.get(2).
        AlertItem item = mItems.get(row);

        if (mType == kTagAlertType_select) {
            AlertListSelectCell selectCell = (AlertListSelectCell) holder;
            selectCell.mTitle.setText(item.getTitle());
            selectCell.setChecked(item.isSelected());
        } else if (mType == kTagAlertType_accountselect) {
            AlertListAccountSelectCell accountSelectCell = (AlertListAccountSelectCell) holder;
            accountSelectCell.mTitle.setText(item.getTitle());
            accountSelectCell.mSubtitle.setText(item.getSubtitle());
            // getImage is used as a drawable resource id here.
            accountSelectCell.mImage.setImageDrawable(mContext.getResources().getDrawable(item.getImage()));
        } else if (mType == kTagAlertType_titlesubtitle) {
            AlertListTitleSubtitleCell titleSubtitleCell = (AlertListTitleSubtitleCell) holder;
            titleSubtitleCell.mTitle.setText(item.getTitle());
            titleSubtitleCell.mSubtitle.setText(item.getSubtitle());
        } else if (mType == kTagAlertType_title) {
            // The title-only type reuses the title-subtitle cell and hides its subtitle view.
            AlertListTitleSubtitleCell titleSubtitleCell = (AlertListTitleSubtitleCell) holder;
            titleSubtitleCell.mTitle.setText(item.getTitle());
            titleSubtitleCell.mSubtitle.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHeaderClicked(int section) {
    }

    @Override
    public void onItemClicked(int section, int row) {
        // Unlike cancel, a selection reaches the delegate before the dialog is dismissed.
        if (mDelegate != null) {
            mDelegate.onAlertItemSelectedAtIndex(row, mPayload);
        }
        mDialog.dismiss();
    }

    @Override
    public void onItemLongClicked(int section, int row) {

    }
}
