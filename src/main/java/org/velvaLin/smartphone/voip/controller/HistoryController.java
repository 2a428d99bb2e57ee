package org.velvaLin.smartphone.voip.controller;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tamir7.contacts.Contact;
import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseRecycleFragment;
import org.velvaLin.smartphone.common.controller.cell.EmptyCell;
import org.velvaLin.smartphone.common.formatter.Formatter;
import org.velvaLin.smartphone.common.model.DisplayItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.messaging.utils.MessagingUtils;
import org.velvaLin.smartphone.voip.controller.cell.HistoryCell;
import org.velvaLin.smartphone.voip.controller.cell.HistoryHeaderCell;

/**
 * Show a list of calls placed or received by this application
 *
 */

@SuppressWarnings("ConstantConditions")
public class HistoryController extends BaseRecycleFragment {

	/**
	 * View type ids given to the adapter; each must be distinct because the adapter picks
	 * HistoryCell, HistoryHeaderCell or EmptyCell by this value when registering at the end of
	 * onCreateView.
	 */
	private static final int VIEW_TYPE_CALL=0;
	private static final int VIEW_TYPE_HEADER=1;
	private static final int VIEW_TYPE_NO_ITEM=2;
	
	private View mRootView;

    /**
     * Section indices. The other section is always treated as today, so 0 and 1 are the only
     * values that map to a list.
     */
    private static final int SECTION_TODAY=0;
    private static final int SECTION_OLDER=1;

    //Contain the recent calls
    private List<NtVoipHistoryItem> mNewHistory;
    //Contain older history blocks

    private List<NtVoipHistoryItem> mOlderHistory;

	/**
	 * Needs mRootView already inflated, so it is only called from onCreateView after inflate. It
	 * also creates mAdapter, which the registrations that follow depend on.
	 */
	@Override
	protected void init() {
		
		//Get recycle view
		mRecyclerView=mRootView.findViewById(R.id.history_controller_recycleview);
		
		//Init adapter and view holders
		mAdapter=new RecycleAdapter<>(this);
		
		//Setup recycler view
		LinearLayoutManager layoutManager=new LinearLayoutManager(this.getActivity());
		
		mRecyclerView.setLayoutManager(layoutManager);
		mRecyclerView.setAdapter(mAdapter);
	}
	
	/**
	 * Reloads on every resume so that calls placed or deleted while the screen was away are shown.
	 */
	@Override
	public void onResume(){
		super.onResume();
		
		//Fetch item from database (all of them)
		refreshAdapter();
	}
	
	//FETCH HISTORY ITEMS FROM DATABASE
	//REFRESH THE ADAPTER WHEN DONE
	private void refreshAdapter(){

        //Separate the first section
        mNewHistory= TalkApplication.getInstance().getVoipService().getHistoryService()
                .fetchHistoryItemsWithDateCondition(" >= date('now')"," GROUP BY nt_address ORDER by ID DESC ");

        // Splits history at SQLite date('now'), which is midnight today in UTC. Today's section
        // takes rows on or after it and the older section takes the rest. Grouping by nt_address
        // keeps one row per address in each section, so the same address can appear in both
        // sections.
        mOlderHistory= TalkApplication.getInstance().getVoipService().getHistoryService()
            .fetchHistoryItemsWithDateCondition(" < date('now')"," GROUP BY nt_address ORDER by ID DESC ");

        //Redraw the list
        mAdapter.notifyDataSetChanged();
	}


    //CREATE VIEW
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, 
							 Bundle savedInstanceState) {
		//Inflate layout
		mRootView=inflater.inflate(R.layout.history_controller, container, false);
		
		//Initialize view
		init();
		
		//Register cell for view types
		mAdapter.registerViewHolderLayout(VIEW_TYPE_CALL,HistoryCell.class,R.layout.history_cell);
		mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER,HistoryHeaderCell.class,R.layout.history_header_cell);
		mAdapter.registerViewHolderLayout(VIEW_TYPE_NO_ITEM,EmptyCell.class, R.layout.empty_cell);
		
		//Return root
		return mRootView;
	}

    //TRUE IF WE HAVE ITEMS
    boolean hasItem(){
        // Null-safe because the lists stay null until the first onResume. With both lists null or
        // empty, the screen shows one placeholder row instead of sections.
        return ((mOlderHistory!=null && mOlderHistory.size()>0) ||
                (mNewHistory!=null && mNewHistory.size()>0));
    }

    //CUSTOM SECTION HEADERS
    @Override
    public int getSectionCount(){

        //Return 1 because we have no items
        if(!hasItem())return 1;

        //We have two section TODAY AND OLDER
        return 2;
    }

    /**
     * In the empty state, returns 1 for the single "no calls" row, whatever section is asked for.
     */
    @Override
    public int getItemCount(int section) {

        //Return 1 because we have no items
        if(!hasItem())return 1;

        //For SECTION_OLDER return mOlderHistory
        if(section==SECTION_OLDER) return mOlderHistory.size();

        //For SECTION_TODAY return mNewHistory
        else return mNewHistory.size();
    }

    /**
     * A section with zero rows, such as no calls today, gets no header, so only non-empty sections
     * show a title.
     */
    @Override
    public boolean isSectionHeaderDisplayed(int section) {

        //No header for no items
        if(!hasItem())return false;

        //Display header if we have items
        return getItemCount(section)>0;
    }

    @Override
    public void onHeaderClicked(int section){}

    @Override
    public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
        ((HistoryHeaderCell)holder).mTitle.setText((section==SECTION_TODAY)?"Today":"Older");
    }

    @Override
    public int getSectionHeaderViewType(int section){
        return VIEW_TYPE_HEADER;
    }

	/**
	 * The placeholder row uses the EmptyCell type. Every real row is a call.
	 */
	@Override
	public int getItemViewType(int section, int row) {
		
		//Return properly for no item
		if(!hasItem())return VIEW_TYPE_NO_ITEM;
		
		//Return call view type for item
		return VIEW_TYPE_CALL;
	}

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row) {

        //Return properly for no item
        if(!hasItem())
            ((EmptyCell)holder).mTitle.setText(R.string.string_you_have_no_calls);
        else{

            //Get item and let it fill cell
            HistoryCell cell = (HistoryCell) holder;

            //Get proper item and fill up cell
            NtVoipHistoryItem item = (section == SECTION_OLDER) ?
                    mOlderHistory.get(row) : mNewHistory.get(row);

            //Get display name for user
            DisplayItem displayItem = MessagingUtils.getDisplayNameForAddress(item.getAddress());

            //Display name of the caller
            cell.setTitleText(displayItem.getName());
            // The avatar is set only when the contact has a photo URI.
            if (!StrUtils.isNullOrEmpty(displayItem.getPhotoURI())) {
                cell.setAvatar(displayItem.getPhotoURI());
            }

            //Set call date now
            cell.subtitleTextView.setText(Formatter.formatDisplayDate((item.getEndDate() != null) ?
                    item.getEndDate() : item.getCreationDate()));

            //Get call in and call out for this cell and display arrows accordingly
            List<NtVoipHistoryItem> calls = TalkApplication.getInstance().getVoipService().getHistoryService()
                    .fetchHistoryByAddress(item.getAddress(), 3, "desc");
            // Loads the latest 3 calls to this address, newest first, so the arrows show recent
            // incoming and outgoing calls. This runs as a separate query each time a row is bound.
            cell.showCallArrows(calls);
        }
    }

    @Override
    public void onItemClicked(int section, int row) {

        // Tapping the "no calls" placeholder does nothing. Tapping any other row dials the address
        // stored in that row.
        if(hasItem()){

            //Get item for this row
            NtVoipHistoryItem item =
                    (section == SECTION_OLDER) ?
                            mOlderHistory.get(row) : mNewHistory.get(row);

            String phone=item.getAddress();
            Logger.log("History has items and will call number: %s", phone);

            //Place the call
            TalkApplication.getInstance().makeCall(getActivity(), phone);
        }
	}

    @Override
    public void onItemLongClicked(int section, int row) {

        //Proceed only if we have items to work with
        Logger.log("History handle long click listener for section %d and row: %d", section, row);
        // The placeholder row is ignored here as well. Long-pressing a real row asks whether to
        // delete it.
        if(hasItem()){

            //Get item for this row
            NtVoipHistoryItem item =
                    (section == SECTION_OLDER) ?
                            mOlderHistory.get(row) : mNewHistory.get(row);

            String phone=item.getAddress();
            Logger.log("History has items and will call number: %s", phone);

            //Let now user delete that item
            handleItemDelete(item, section, row);
        }
    }

    //HANDLE ITEM DELETION FOR USER ADDRESS
    private void handleItemDelete(final NtVoipHistoryItem item, final int section, int row) {

        // The prompt uses the contact's display name when the address matches a phone contact,
        // otherwise the raw address.
        String name;

		//Get contact display name or address
		String address = item.getAddress();
		Contact contact= ContactService.getInstance().loadContactWithPhone(item.getAddress());
		if (contact != null) {
			name = contact.getDisplayName();
		}
		else {
			name = address;
		}
		
		String message=getResources().getString(R.string.string_history_delete_prompt,name);

		new AlertController(getActivity()).show(true,
		getResources().getString(R.string.string_delete),message,
		getResources().getString(R.string.string_delete),new View.OnClickListener(){

			@Override
			public void onClick(View v) {

                //User accepted, delete the history of this section
                Logger.log("User accepted the delete, will proceed with it.");
                // Deletes only the rows in the tapped section's date range. The same address's
                // rows in the other section are kept, matching the split used in refreshAdapter.
                // Any other section value deletes nothing.
                if (section == SECTION_OLDER)
                    TalkApplication.getInstance().getVoipService().getHistoryService()
                    .deleteHistoryForAddress(item.getAddress()," < date('now')");

                else if (section == SECTION_TODAY)
                    TalkApplication.getInstance().getVoipService().getHistoryService()
                    .deleteHistoryForAddress(item.getAddress()," >= date('now')");

                //Prepare data for adapter
                refreshAdapter();
			}
		},getResources().getString(R.string.string_cancel),null);
	}
}
