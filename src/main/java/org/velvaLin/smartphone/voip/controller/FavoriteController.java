/*
 * A fragment that lists the user's favourite contacts from ContactService in a single-section
 * recycler. It shows an instruction cell when there are none. The list is read once per view
 * creation, in init. Tapping a row opens the contact's detail screen, and each favourite cell
 * calls back with its row to dial the contact's first phone number.
 */
package org.velvaLin.smartphone.voip.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.PhoneNumber;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseRecycleFragment;
import org.velvaLin.smartphone.common.controller.cell.EmptyCell;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.voip.controller.cell.FavoriteCell;
import org.velvaLin.smartphone.voip.controller.cell.FavoriteCellDelegate;

/**
 * Acts as the recycler's data source and as the delegate for call taps from each FavoriteCell.
 */
public class FavoriteController extends BaseRecycleFragment implements FavoriteCellDelegate {
	private static final int VIEW_TYPE_NO_ITEM = 0;
	private static final int VIEW_TYPE_FAVORITE = 1;
	private View mRootView;
	/**
	 * Can be null or empty; hasItems guards every index into it.
	 */
	private List<Contact> mItems;

	@Override
	protected void init() {
		mRecyclerView = mRootView.findViewById(R.id.favorite_controller_recycleview);
		mAdapter = new RecycleAdapter<>(this);
		mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mRecyclerView.setAdapter(mAdapter);

		mAdapter.registerViewHolderLayout(VIEW_TYPE_NO_ITEM, EmptyCell.class, R.layout.empty_cell);
		mAdapter.registerViewHolderLayout(VIEW_TYPE_FAVORITE, FavoriteCell.class, R.layout.favorite_cell);

		// Taken once per view creation, so favourites that change while the view exists are shown
		// after the view is next created.
		mItems = ContactService.getInstance().getFavorites();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = inflater.inflate(R.layout.favorite_controller, container, false);
		init();
		return mRootView;
	}

	public boolean hasItems() {
		return mItems != null && mItems.size() > 0;
	}


	@Override public int getSectionCount() {
		return 1;
	}

	@Override
	public int getItemCount(int section) {
		// With no favourites, one row still exists to hold the instruction cell.
		return hasItems() ? mItems.size() : 1;
	}

	@Override public int getItemViewType(int section,int row) {
		// Chooses the type for the whole list, not per row, since every row is of the same kind.
		return hasItems() ? VIEW_TYPE_FAVORITE : VIEW_TYPE_NO_ITEM;
	}

	@Override public int getSectionHeaderViewType(int section) { return 0; }



	@Override
	public boolean isSectionHeaderDisplayed(int section) { return false; }

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder vh, int section,int row) {
		// The cell keeps its row and this delegate, so a call tap can report which contact to
		// dial.
		if (hasItems()) {
			Contact current = mItems.get(row);
			FavoriteCell cell = (FavoriteCell) vh;
			cell.row = row;
			cell.delegate = this;
			cell.mTitle.setText(current.getDisplayName());

			// Uses the contact photo when there is one; otherwise the avatar is built from the
			// displayed name.
			if (!StrUtils.isNullOrEmpty(current.getPhotoUri())) {
				cell.mAvatar.setAvatar(current.getPhotoUri());
			} else {
				cell.mAvatar.setTitleName(cell.mTitle.getText().toString());
			}

			List<PhoneNumber> phones = current.getPhoneNumbers();
			if (phones != null && phones.size() > 0) {
				// Shows only the type of the first phone number.
				cell.mType.setText(phones.get(0).getType().toString());
			} else {
				cell.mType.setText("Unknown");
			}
		} else {
			EmptyCell cell = (EmptyCell) vh;
			cell.mTitle.setText("Want to add favorites?");
			cell.setSubtitle("\n1. Open your phone's native contact app and find the contact you'd like to set as a favorite. \n\n" +
			                 "2. Open their contact card and tap the \u272d Star icon at the top of the card. \n\n" +
			                 "3. Next time you launch this app, your favorite contacts will sync and be shown here.");
		}
	}

	@Override
	public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder vh, int section) { }



	@Override
	public void onHeaderClicked(int section) { }

	@Override
	public void onItemClicked(int section, int row) {
		// The instruction row is not clickable; only real favourites open the detail screen, keyed
		// by contact id.
		if (hasItems()) {
			Contact current = mItems.get(row);

			Bundle data = new Bundle();
			data.putLong(ContactDetailController.kTagContact_id, current.getId());
			startActivity(new Intent(getActivity(), ContactDetailController.class).putExtras(data));
		}
	}

	@Override
	public void onItemLongClicked(int section, int row) { }

	/**
	 * Dials the normalized form of the first phone number. A contact with no numbers, or an empty
	 * list, is logged and ignored.
	 */
	@Override public void onFavoriteCellHandleCall(int row) {
		Logger.log("Favorite Cell handle call for row: %d", row);
		if (hasItems()) {
			List<PhoneNumber> numbers = mItems.get(row).getPhoneNumbers();
			if (numbers != null && numbers.size() > 0) {
				String toCall = numbers.get(0).getNormalizedNumber();
				Logger.log("Will call favorit's number %s", toCall);
				TalkApplication.getInstance().makeCall(getActivity(), toCall);
			}
		}
	}
}
