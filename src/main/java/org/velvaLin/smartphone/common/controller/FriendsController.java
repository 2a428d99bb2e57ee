/*
 * Shows the user's friends as a sectioned RecyclerView list. When friends exist, section 0 holds a
 * single action header row and section 1 the friend rows; otherwise one section holds an
 * empty-state row. mItems is read from the local FriendsService store on each resume, then a
 * server sync is requested, and its delegate callbacks reread the store on the UI thread. The
 * search box swaps mItems for query matches, and two broadcasts either reload or just rebind the
 * rows. When the host activity was started for a result, friend buttons are hidden and tapping a
 * friend passes it to the host activity's handleSelection instead.
 */
package org.velvaLin.smartphone.common.controller;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alvalix.velvalin.messaging.mqsdk.model.QRItem;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.base.BaseRecycleFragment;
import org.velvaLin.smartphone.common.controller.cell.FriendsCell;
import org.velvaLin.smartphone.common.controller.cell.FriendsCellDelegate;
import org.velvaLin.smartphone.common.controller.cell.FriendsEmptyCell;
import org.velvaLin.smartphone.common.controller.cell.FriendsHeaderCell;
import org.velvaLin.smartphone.common.controller.cell.FriendsHeaderCellDelegate;
import org.velvaLin.smartphone.common.model.FriendItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.service.ContactServiceDelegate;
import org.velvaLin.smartphone.common.service.FriendsService;
import org.velvaLin.smartphone.common.service.FriendsServiceDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.emergency.controller.EmergencySelectFriendController;
import org.velvaLin.smartphone.emergency.service.EmergencyService;
import org.velvaLin.smartphone.messaging.controller.ChatController;
import org.velvaLin.smartphone.voip.controller.cell.HistoryHeaderCell;

public class FriendsController extends BaseRecycleFragment implements FriendsServiceDelegate, FriendsCellDelegate, FriendsHeaderCellDelegate, ContactServiceDelegate {

    /**
     * Body text for the contact-upload confirmation alert built in
     * onFriendsHeaderCellHandleContactUpload; it is public, so other classes can reuse the same
     * wording.
     */
    public static final String kTagFriendsUploadMessageWithPrivacyPolicy = "By uploading your contacts to Bluewave you are agreeing with our <a href='http://bluewave.example/en/privacy-policy'>Privacy Policy.</a>";
    /**
     * View type ids registered with the adapter in init and returned by getItemViewType and
     * getSectionHeaderViewType; they must stay distinct, because onBindViewHolder casts each
     * holder to the class registered for its type.
     */
    private static final int VIEW_TYPE_EMPTY = 0;
    private static final int VIEW_TYPE_CELL = 1;
    private static final int VIEW_TYPE_HEADER_CELL = 2;
    private static final int VIEW_TYPE_HEADER = 3;

    private SwipeRefreshLayout mRefreshLayout;
    private View mRootView;
    /**
     * Rows of the friends section, holding either the full local list or the current search
     * matches; it is null until the first reload, and hasItems treats that as empty.
     */
    private List<FriendItem> mItems;
    /**
     * True while a non-empty query is active. An empty result then shows no rows at all instead of
     * the empty-state cell.
     */
    private boolean mIsSearching;
    /**
     * Turns on pick-a-friend mode: action buttons are hidden and row taps select a friend for the
     * host activity.
     */
    private boolean mIsStartedForResult;

    /**
     * Called from onCreateView after mRootView is inflated; the findViewById lookups below depend
     * on that order.
     */
    @Override
    protected void init() {
        mRefreshLayout = mRootView.findViewById(R.id.friends_controller_refresh);

        mRecyclerView = mRootView.findViewById(R.id.friends_controller_recycleview);
        mAdapter = new RecycleAdapter<>(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(mAdapter);

        // Each view type maps to one ViewHolder class and layout; the adapter creates holders from
        // this table.
        mAdapter.registerViewHolderLayout(VIEW_TYPE_EMPTY, FriendsEmptyCell.class, R.layout.friends_empty_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_CELL, FriendsCell.class, R.layout.friends_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER_CELL, FriendsHeaderCell.class, R.layout.friends_header_cell);
        mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER, HistoryHeaderCell.class, R.layout.history_header_cell);

        IntentFilter filter = new IntentFilter();
        // Both actions are handled by mBroadcastReceiver: the first reloads the list from the
        // store, and the second only rebinds the rows.
        filter.addAction("kTagBroadcastAction_qrcodefriendadd");
        filter.addAction("kTagBroadcastAction_emergencycalleemodify");
        getActivity().registerReceiver(mBroadcastReceiver, filter);

        mIsSearching = false;
        // getCallingActivity returns non-null only when the activity was started for a result.
        mIsStartedForResult = getActivity().getCallingActivity()!=null;
    }

    /**
     * Reads the local store synchronously and redraws every row. Any search results in mItems are
     * replaced by the full list.
     */
    private void reloadTable() {
        mItems = FriendsService.getInstance().fetchAll();
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Syncronizes the server with the local results
     */
    private void requestAllFriends() {
        // The delegate is set before requestAll so the sync's start, finish, success and failure
        // callbacks come back to this fragment.
        FriendsService.getInstance().setDelegate(FriendsController.this);
        FriendsService.getInstance().requestAll();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.friends_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.friends_menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false lets the SearchView handle submit itself; filtering already
                // happens as the text changes.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                Logger.log("Searching for %s", query);
                if (StrUtils.isNullOrEmpty(query)) {
                    mIsSearching = false;
                    mItems = FriendsService.getInstance().fetchAll();
                } else {
                    mIsSearching = true;
                    mItems = FriendsService.getInstance().searchForQuery(query);
                }
                mAdapter.notifyDataSetChanged();
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.friends_menu_add:
                Logger.log("Will start the scanning");
                // Opens the friend scanner; its result arrives in the mStartForResult callback at
                // the end of this class.
                mStartForResult.launch(new Intent(getActivity(), FriendScanController.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The local list is shown first so the screen fills before the server sync started by
        // requestAllFriends answers.
        reloadTable();
        requestAllFriends();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.friends_controller, container, false);
        // Without this, the fragment's onCreateOptionsMenu is never called and the search and add
        // items do not appear.
        setHasOptionsMenu(true);
        init();

        mRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Logger.log("User will try to refresh...");
                // This is the same sync as requestAllFriends. The spinner started by the pull
                // gesture is stopped in onFriendsServiceRequestDidFinished.
                FriendsService.getInstance().setDelegate(FriendsController.this);
                FriendsService.getInstance().requestAll();
            }
        });

        return mRootView;
    }

    @Override
    public void onDestroyView() {
        // init registers the receiver each time the view is created, so it is released with the
        // view.
        getActivity().unregisterReceiver(mBroadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Returns false for a null or empty list. This one test switches the whole layout between the
     * header-plus-friends sections and the single empty section.
     */
    public boolean hasItems() {
        return mItems!=null && mItems.size()>0;
    }

    /**
     * RecyclerView Methods
     */
    @Override
    public int getSectionCount() {
        // With items there are two sections, the action header and the friends; without items only
        // the empty-state section remains.
        if (!hasItems()) return 1;
        return 2;
    }

    @Override
    public int getItemCount(int section) {
        // Example: with 5 friends, section 0 returns 1 (the header) and section 1 returns 5. With
        // no friends, section 0 returns 1 empty-state row, or 0 rows while searching.
        if (hasItems() && section == 0) {
            return 1;
        } else if (hasItems()) {
            return mItems.size();
        } else if (mIsSearching) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int getItemViewType(int section, int row) {
        // Section 0 with items gets the header cell, section 1 gets friend cells, and the lone
        // section of an empty list gets the empty cell.
        if (hasItems() && section == 0) {
            return VIEW_TYPE_HEADER_CELL;
        }
        return (hasItems()) ? VIEW_TYPE_CELL : VIEW_TYPE_EMPTY;
    }

    @Override
    public int getSectionHeaderViewType(int section) {
        return VIEW_TYPE_HEADER;
    }

    @Override
    public boolean isSectionHeaderDisplayed(int section) {
        // Only the friends section has a header, and it exists only when there are items;
        // onBindSectionHeaderViewHolder leaves it as inflated.
        return section==1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {
        // These branches mirror getItemViewType, so each cast matches the holder class registered
        // for that type.
        if (hasItems()) {
            if (section == 0) {
                FriendsHeaderCell cell = (FriendsHeaderCell) holder;
                cell.delegate = this;
            } else {
                FriendsCell cell = (FriendsCell) holder;
                FriendItem item = mItems.get(row);
                cell.mTitle.setText(item.getName());
                cell.mAlias.setText(item.getAlias());
                cell.delegate = this;
                // The row is stored so the cell's button callbacks (the
                // onFriendCellHandle...ForRow methods) can say which friend was tapped.
                cell.row = row;

                // The visibility is set in both branches because recycled holders keep whatever
                // state their previous row left.
                if (EmergencyService.getInstance().isEmergencyCallee(item.getAccount())) {
                    cell.showEmergencyButton(true);
                } else {
                    cell.showEmergencyButton(false);
                }

                // In pick mode all buttons are hidden, which overrides the emergency choice just
                // made.
                if (mIsStartedForResult) {
                    cell.showButtons(false);
                    cell.showEmergencyButton(false);
                }
            }
        } else {
            FriendsEmptyCell cell = (FriendsEmptyCell) holder;
            cell.delegate = this;
        }
    }

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

    @Override
    public void onItemClicked(int section, int row) {
        // Only friend rows in section 1 are selectable, and only in pick mode; the cast requires
        // the host activity to be an EmergencySelectFriendController then.
        if (mIsStartedForResult && section==1) {
            Logger.log("Selected a friend from list....");
            FriendItem item = mItems.get(row);
            EmergencySelectFriendController controller = (EmergencySelectFriendController)getActivity();
            controller.handleSelection(item);
        }
    }

    @Override
    public void onItemLongClicked(int section, int row) {

    }

    @Override
    public void onHeaderClicked(int section) {

    }

    /**
     * FriendsServiceDelegate Methods
     */
    @Override
    public void onFriendsServiceRequestDidStart() {

    }

    @Override
    public void onFriendsServiceRequestDidFinished() {
        // Service callbacks may arrive off the main thread, so UI work is posted to it. This also
        // stops the pull-to-refresh spinner whether the sync succeeded or failed. A callback that
        // arrives after the fragment left its activity has nothing to update.
        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void onFriendsServiceRequestFailed(String message, boolean recoverable) {
        // A failed sync still rereads the store, so whatever is held locally stays on screen.
        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadTable();
            }
        });
    }

    @Override
    public void onFriendsServiceRequestAllSuccess(List<FriendItem> items) {
        // The table is reread from the local store rather than built from the items argument.
        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                reloadTable();
            }
        });
    }

    @Override
    public void onFriendsServiceRequestAddSuccess() {
        if (getActivity()==null) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // After an add succeeds, a full sync is requested so that the new friend is
                // fetched into the store and shown.
                requestAllFriends();
            }
        });
    }

    /**
     * Broadcast reciever
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The friend-add action rereads the store. The emergency-callee change only rebinds
            // rows, so each cell's emergency button is recomputed in onBindViewHolder.
            if (intent.getAction().equals("kTagBroadcastAction_qrcodefriendadd")) {
                reloadTable();
            } else if (intent.getAction().equals("kTagBroadcastAction_emergencycalleemodify")) {
                mAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * Friend Cell Methods
     */
    @Override
    public void onFriendCellHandleTextForRow(int row) {
        // The row comes from the cell's stored row; the hasItems check keeps a stale tap from
        // indexing a null or empty list.
        if (hasItems()) {
            FriendItem item = mItems.get(row);
            // The chat is opened on a record keyed by the friend's account.
            RecordItem record = new RecordItem(item.getAccount());
            ChatController.startActivity(getActivity(), record);
        }
    }

    @Override
    public void onFriendCellHandleCallForRow(int row) {
        if (hasItems()) {
            FriendItem item = mItems.get(row);
            // Places an ordinary call to the friend's account; the emergency variant below differs
            // only by the true flag.
            TalkApplication.getInstance().makeCall(getActivity(), item.getAccount());
        }
    }

    @Override
    public void onFriendCellHandleEmergencyForRow(int row) {
        if (hasItems()) {
            FriendItem item = mItems.get(row);
            // Same call as onFriendCellHandleCallForRow, but with the emergency flag set to true.
            TalkApplication.getInstance().makeCall(getActivity(), item.getAccount(), true);
        }
    }

    /**
     * Friend Header Cell Methods
     */
    @Override
    public void onFriendsHeaderCellHandleContactUpload() {
        final AlertController controller = new AlertController(getActivity());
        // The upload starts only from the Upload button, since Cancel passes a null listener. The
        // delegate is set first, so the progress and result callbacks below reach this fragment.
        controller.show(true, "Contact Upload", kTagFriendsUploadMessageWithPrivacyPolicy, "Upload", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ContactService.getInstance().setDelegate(FriendsController.this);
                ContactService.getInstance().uploadContacts();
            }
        }, "Cancel", null);
    }

    @Override
    public void onFriendsHeaderCellHandleQrcodeShare() {
        ShareContactController.inviteByEmail(getActivity());
    }

    /**
     * Contact Service Delegate
     */
    @Override
    public void onContactServiceRequestDidStart() {
        // Progress is shown on the host activity, which must be a BaseController for this cast to
        // hold; the null check skips a fragment that has left its activity.
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseController) getActivity()).showProgress(true);
                }
            });
        }
    }

    @Override
    public void onContactServiceRequestDidFinished() {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((BaseController) getActivity()).showProgress(false);
                }
            });
        }
    }

    @Override
    public void onContactServiceUploadedSuccessfully(final boolean isUnique) {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // isUnique separates a first upload from a repeated one, and each case gets
                    // its own message.
                    if (isUnique) {
                        ((BaseController) getActivity()).showOkDialog("Success", "Successfully uploaded the contacts. Friends will start appearing after contact list is processed and friends are found.");
                    } else {
                        ((BaseController) getActivity()).showOkDialog("Already Uploaded", "Contact list has already been uploaded. No changes made.");
                    }
                }
            });
        }
    }

    @Override
    public void onContactServiceFailedWithError(final String message, final boolean recoverable) {
        if (getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only recoverable errors reach the user as a dialog; the others end without
                    // any message.
                    if (recoverable) {
                        ((BaseController) getActivity()).showOkDialog("Oops...", message);
                    }
                }
            });
        }
    }

    /**
     * Handles the result of the friend scan
     */
    ActivityResultLauncher<Intent> mStartForResult = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Only a RESULT_OK result carrying the kTagScannedItem extra shows the
                    // confirmation with the scanned name; a cancelled scan does nothing.
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        Bundle extras = data.getExtras();
                        if (extras.containsKey(FriendScanController.kTagScannedItem)) {
                            QRItem item = (QRItem) extras.getSerializable(FriendScanController.kTagScannedItem);
                            ((BaseController)getActivity()).showOkDialog("Success", String.format("Successfully added %s to your list of friends", item.getName()));
                        }
                    }
                }
            });

}
