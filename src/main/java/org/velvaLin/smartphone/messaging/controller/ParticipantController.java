/*
 * Shows the recipients of one message record as a single-section list. A caller opens it through
 * startActivity, which puts the RecordItem into the intent. onCreate sets the layout and runs
 * init, which reads the record back, parses each recipient address and fills mItems with the
 * current user's address moved to the front. The RecycleAdapter then calls the delegate methods
 * below for the row count and to bind each row.
 */
package org.velvaLin.smartphone.messaging.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.messaging.controller.cell.ParticipantCell;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;

public class ParticipantController extends BaseController implements RecycleAdapterDelegate {

    /**
     * Bundle key that startActivity writes the record under and init reads it from, so both sides
     * must use this same string.
     */
    public static final String kTagAddress_key = "kTagAddress_key";

    protected RecyclerView mRecyclerView;
    protected RecycleAdapter mAdapter;

    private RecordItem mRecord;
    private List<String> mItems;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // ini recycle
        mRecyclerView = findViewById(R.id.participant_controller_recycleview);
        mAdapter = new RecycleAdapter<>(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mRecyclerView.setAdapter(mAdapter);

        // View type 0 registered here must match what getItemViewType returns, or the adapter has
        // no layout to inflate for the rows.
        mAdapter.registerViewHolderLayout(0, ParticipantCell.class, R.layout.participant_cell);

        mItems = new ArrayList<>();

        Bundle extras = getIntent().getExtras();
        if(extras != null && extras.containsKey(kTagAddress_key)) {
            this.mRecord = (RecordItem) extras.getSerializable(kTagAddress_key);

            for (String address : this.mRecord.recipientList()) {
                String parsedAddress = MessagingUtils.parseAddress(address);
                // An address equal to the account's SIP username, ignoring case, goes to index 0
                // so the user's own entry is listed first; if several match, each later one lands
                // above the earlier ones.
                if (parsedAddress.equalsIgnoreCase(AccountDAO.getInstance().getSipUsername())) {
                    this.mItems.add(0, parsedAddress);
                } else {
                    this.mItems.add(parsedAddress);
                }
            }
        } else {
            // Without a record the screen closes, and mItems stays empty so the list has no rows
            // to bind in the meantime.
            this.finish();
        }
    }

    public static void startActivity(Activity activity, RecordItem record){
        Bundle bundle = new Bundle();
        bundle.putSerializable(kTagAddress_key, record);
        activity.startActivity(new Intent(activity, ParticipantController.class).putExtras(bundle));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init so that findViewById there can find the recycler
        // view.
        setContentView(R.layout.participant_controller);
        init();
    }

    @Override
    public int getItemCount(int section) {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int position) {
        String address = mItems.get(position);
        ParticipantCell cellHolder = (ParticipantCell) holder;
        cellHolder.subtitle.setText(address);
        // Entries in mItems were already parsed in init and are parsed again here before the
        // comparison. A match with the SIP username is titled Me; any other address gets the name
        // looked up for it, with the address as subtitle.
        String parsedAddress = MessagingUtils.parseAddress(address);
        if (parsedAddress.equalsIgnoreCase(AccountDAO.getInstance().getSipUsername())){
            cellHolder.title.setText("Me");
        } else {
            cellHolder.title.setText(MessagingUtils.getDisplayNameForAddress(parsedAddress).getName());
        }
    }

    @Override
    public int getItemViewType(int section, int position) {
        // Every row uses the single type 0 registered in init.
        return 0;
    }

    //<editor-fold desc="Unused Logic">
    @Override
    public void onHeaderClicked(int section) {
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

    /**
     * One section with no header, so rows are addressed by position alone.
     */
    @Override
    public int getSectionCount() {
        return 1;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        return false;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    @Override
    public void onItemClicked(int section, int position) {
    }

    @Override
    public void onItemLongClicked(int section, int position) {
    }
    //</editor-fold>
}
