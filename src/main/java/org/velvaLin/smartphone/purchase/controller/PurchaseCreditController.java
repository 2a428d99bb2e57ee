/*
 * Credit screen: a two-section list whose first section offers free-credit actions and whose
 * second lists purchasable credit items loaded by PurchaseService. Items are requested on every
 * resume and arrive in onPurchaseServiceItemsAvailable, which replaces the list and redraws the
 * adapter. RecycleAdapter asks this class for section counts, view types and binding. Cell taps
 * come back through onPurchaseCreditCellDelegateHandleClick, which either starts an app-level
 * offer or video flow with progress shown, or starts payment for an item. A broadcast receiver,
 * registered in init and unregistered in onDestroy, hides the progress or shows an error when
 * those flows report back.
 */
package org.velvaLin.smartphone.purchase.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.model.AlertItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.purchase.controller.cell.PurchaseCreditCell;
import org.velvaLin.smartphone.purchase.controller.cell.PurchaseCreditCellDelegate;
import org.velvaLin.smartphone.purchase.controller.cell.PurchaseCreditHeaderCell;
import org.velvaLin.smartphone.purchase.lib.SkuDetails;
import org.velvaLin.smartphone.purchase.model.PurchaseItem;
import org.velvaLin.smartphone.purchase.service.PurchaseService;
import org.velvaLin.smartphone.purchase.service.PurchaseServiceDelegate;

public class PurchaseCreditController extends BaseController implements RecycleAdapterDelegate, PurchaseCreditCellDelegate,
        PurchaseServiceDelegate {

    // Constants
    private static final int VIEW_TYPE_HEADER = 0;
    private static final int VIEW_TYPE_PURCHASE = 1;

    // Data
    protected RecycleAdapter mAdapter;
    private PurchaseService mService;

    protected RecyclerView mRecyclerView;
    private List<PurchaseItem> mItems;

    // BaseController
    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mRecyclerView = findViewById(R.id.purchase_credit_controller_recycleview);
        mAdapter = new RecycleAdapter(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // Headers and rows use different cell classes, keyed by the view types returned from
        // getSectionHeaderViewType and getItemViewType.
        mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER, PurchaseCreditHeaderCell.class, R.layout.purchase_credit_header_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_PURCHASE, PurchaseCreditCell.class, R.layout.purchase_credit_cell);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("kTagBroadcastAction_tapjoycontentready");
        intentFilter.addAction("kTagBroadcastAction_tapjoyrequestfalure");
        intentFilter.addAction("kTagBroadcastAction_tapjoycontentnoavailable");

        // The receiver is registered here and removed in onDestroy, so it listens for the whole
        // life of the activity.
        registerReceiver(mBroadcastReceiver, intentFilter);

        mService = new PurchaseService(this, this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requesting on each resume, and not only on creation, reloads the list whenever the
        // screen returns to the foreground.
        mService.requestPurchaseItemsForCategory("credit", "credit");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_credit_controller);
        init();
    }

    @Override
    public void onDestroy() {
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }

        // The service gets its onDestroy before the activity's own teardown runs.
        mService.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The service is offered each result first; only a false return passes the result on to
        // the base class.
        if (!mService.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    // RecycleAdapterDelegate
    @Override
    public int getSectionCount() {
        return 2;
    }

    @Override
    public int getItemCount(int section) {
        // Section 0 holds the free-credit rows. Section 1 holds one row per purchase item, or no
        // rows until items have arrived and mItems is no longer null.
        if (section == 0) {
            return 1;
        } else {
            return mItems != null ? mItems.size() : 0;
        }
    }

    @Override
    public int getItemViewType(int section, int row) {
        // Every row in either section uses the purchase cell layout; the sections differ only in
        // how onBindViewHolder fills it.
        return VIEW_TYPE_PURCHASE;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return VIEW_TYPE_HEADER;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return true;
    }

    @Override
    public void onHeaderClicked(int section) {
    }

    @Override
    public void onItemClicked(int section, int row) {
    }

    @Override
    public void onItemLongClicked(int section, int row) {
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder viewHolder, int section) {
        PurchaseCreditHeaderCell holder = (PurchaseCreditHeaderCell) viewHolder;

        // Section 0 is titled "Earn FREE Credit" and gets hideNew(false); section 1 is titled
        // "Purchase" and gets hideNew(true).
        holder.setTitle(section == 0 ? "Earn FREE Credit" : "Purchase");
        holder.hideNew(section != 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int section, int row) {
        PurchaseCreditCell holder = (PurchaseCreditCell) viewHolder;

        // These are set on every bind because a recycled holder can be shown at a different
        // position each time.
        holder.delegate = this;
        holder.section = section;
        holder.row = row;

        if (section == 0) {
            // Free-credit rows hide the credit view and share the "View" action; the row number
            // picks the title, message and image.
            holder.showCreditView(false, "");
            holder.setAction("View");

            if (row == 0) {
                holder.setTitle("Complete Offers");
                holder.setMessage("Earn free TALK Credits by completing offers");
                holder.showImage(true, R.drawable.nt_credit_offers);
            } else if (row == 1) {
                holder.setTitle("Watch Videos");
                holder.setMessage("Earn free TALK Credit by watching videos");
                holder.showImage(true, R.drawable.nt_credit_videos);
            }
        } else {
            // The row indexes the items directly, since section 1 has exactly mItems.size() rows.
            PurchaseItem item = mItems.get(row);

            holder.showImage(false, -1);
            holder.setAction("Buy");

            // The price shows with its cents, e.g. "$4.99".
            holder.showCreditView(true, String.format(Locale.US, "$%.2f", item.getPrice()));
            holder.setTitle(item.getName());
            holder.setMessage(item.getDescription());
        }
    }

    // PurchaseCreditCellDelegate
    @Override
    public void onPurchaseCreditCellDelegateHandleClick(int section, int row) {
        Logger.log("Will handle cell action at section: %d with row: %d", section, row);

        // Free-credit taps show progress first; the progress is cleared by the content-ready or
        // not-available broadcast handled below.
        if (section == 0) {
            if (row == 0) {
                showProgress(true);
                TalkApplication.getInstance().tapJoyEarnOfferWall();
            } else if (row == 1) {
                showProgress(true);
                TalkApplication.getInstance().tapJoyEarnDirectVideo();
            }
        } else {
            // A purchase tap hands the item at the tapped row to the service for payment.
            PurchaseItem item = mItems.get(row);
            if (item != null) {
                mService.processPaymentForItem(item);
            }
        }
    }

    // PurchaseServiceDelegate
    @Override
    public void onPurchaseServiceRequestDidStartWithPayload(String payload) {
        showProgress(true);
    }

    @Override
    public void onPurchaseServiceRequestDidFinishWithPayload(String payload) {
        showProgress(false);
    }

    @Override
    public void onPurchaseServiceItemsAvailable(List<PurchaseItem> items) {
        Logger.log("Purchase items available: %s", items);
        // The list is replaced rather than merged, and the whole adapter is redrawn, so both
        // sections refresh.
        mItems = items;
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onPurchaseServiceDidFinishForItem(PurchaseItem item, boolean success, String message) {

    }

    @Override
    public void onPurchaseServiceDidFailedForItem(PurchaseItem item, int errorCode, String reason) {

    }

    @Override
    public void onPurchaseServiceDidFinishedRequestingGoogleItemWithStatus(boolean available, SkuDetails skuDetail) {

    }

    // Tapjoy broadcasts
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The request-failure action shows an alert with a generic error string; the other two
            // actions end the progress started by a free-credit tap.
            if (action.equals("kTagBroadcastAction_tapjoyrequestfalure")) {
                AlertItem alertItem = TalkApplication.getInstance().getAlertItem();
                alertItem.showInfo(PurchaseCreditController.this, "Oops...", getResources().getString(R.string.nt_error_unable_to_process_request));
            } else if (action.equals("kTagBroadcastAction_tapjoycontentready")) {
                showProgress(false);
            } else if (action.equals("kTagBroadcastAction_tapjoycontentnoavailable")) {
                showProgress(false);
            }
        }
    };
}
