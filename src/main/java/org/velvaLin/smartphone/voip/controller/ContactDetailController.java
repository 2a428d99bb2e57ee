/*
 * Shows one contact's name, avatar, phone numbers and emails as a single flat list, and lets a
 * tapped number either be dialed or returned to the caller. init loads the contact through
 * ContactService by the id extra. It builds mItems as the contact first, then each phone number,
 * then each email, and finishes at once if there is no id or no contact. Each row's view type
 * follows its item's class: the Contact gets the header cell, and every other item gets the detail
 * cell.
 */
package org.velvaLin.smartphone.voip.controller;

import android.content.Intent;
import android.os.Bundle;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.Email;
import com.github.tamir7.contacts.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.voip.controller.cell.ContactDetailCell;
import org.velvaLin.smartphone.voip.controller.cell.ContactDetailHeaderCell;

public class ContactDetailController extends    BaseController 
                                     implements RecycleAdapterDelegate
{
	//region Variables
	List<Object>                  mItems;
	protected RecyclerView        mRecyclerView;
	protected RecycleAdapter      mAdapter;
	
	/**
	 * Extra key holding the contact id as a long, which ContactController puts when it opens this
	 * screen.
	 */
	public static final String kTagContact_id = "kTagContact_id";
	/**
	 * Request code under which ContactController starts this screen to pick one of several
	 * numbers.
	 */
	public static final int    kTagRequest = 301;
	//endregion
	
	//region Init
	@Override
	protected void init() 
	{
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mItems     = new ArrayList<Object>();
		Bundle tParams = getIntent().getExtras();
		if (tParams != null && tParams.containsKey(kTagContact_id))
		{
			long tContactId = tParams.getLong(kTagContact_id);
			Contact tContact = ContactService.getInstance().loadContactWithId(tContactId);
			if (tContact == null)
			{
				// Not available anymore....
				finish();
				// The return skips setting up the list, because finish only schedules closing and
				// does not stop init.
				return;
			}
			
			// Add Basic info at the begining
			mItems.add(tContact);
			
			// Add All phones
			List<PhoneNumber> tNumbers = tContact.getPhoneNumbers();
			if (tNumbers != null)
			{
				for (PhoneNumber aNumber : tNumbers) 
				{
					mItems.add(aNumber);
				}
			}
			
			// Add all emails
			List<Email> tEmails = tContact.getEmails();
			if (tEmails != null)
			{
				for (Email aEmail : tEmails) 
				{
					mItems.add(aEmail);
				}
			}

			// The list is wired only when a contact loaded; on the finish paths, mRecyclerView and
			// mAdapter stay null.
			mRecyclerView = findViewById(R.id.contact_detail_controller_recycleview);
			mAdapter      = new RecycleAdapter(this);
			
			mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
			mRecyclerView.setAdapter(mAdapter);

			// View type 0 is the header cell and 1 is the detail cell, matching the values
			// getItemViewType returns.
			mAdapter.registerViewHolderLayout(0, ContactDetailHeaderCell.class, R.layout.contact_detail_header_cell);
			mAdapter.registerViewHolderLayout(1, ContactDetailCell.class, R.layout.contact_detail_cell);
			
		}
		else
		{
			finish();
		}
	}
	//endregion
	
	//region Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_detail_controller);
		
		init();
	}
	//endregion
	
	//region RecycleAdapterDelegate
	@Override
	public int getSectionCount() 
	{
		// There is one section with no header, so a row index is a direct index into mItems.
		return 1;
	}

	@Override
	public int getSectionHeaderViewType(int section) 
	{
		return 0;
	}

	@Override
	public boolean isSectionHeaderDisplayed(int section) 
	{
		return false;
	}

	@Override
	public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder pViewHolder, int pSection) 
	{
		
	}

	@Override
	public int getItemCount(int pSection) 
	{
		return mItems.size();
	}

	@Override
	public int getItemViewType(int pSection, int pRow) 
	{
		if (mItems.get(pRow) instanceof Contact)
		{
			return 0;
		}

		// Phone numbers and emails share the detail cell, and onBindViewHolder picks the icon and
		// text by the item's type.
		return 1;	
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder pViewHolder, int pSection, int pRow) 
	{
		Object tItem = mItems.get(pRow);
		if (tItem instanceof Contact)
		{
			Contact tContact = (Contact)tItem;
			ContactDetailHeaderCell tCell = (ContactDetailHeaderCell)pViewHolder;

			tCell.mName.setText(tContact.getDisplayName());
			if (!StrUtils.isNullOrEmpty(tContact.getPhotoUri()))
			{
				tCell.mAvatar.setAvatar(tContact.getPhotoUri());
			}
			else
			{
				tCell.mAvatar.setTitleName(tCell.mName.getText().toString());
			}
		}
		else if (tItem instanceof PhoneNumber)
		{	
			ContactDetailCell tCell    = (ContactDetailCell) pViewHolder;
			PhoneNumber       aNumber  = (PhoneNumber)tItem;

			tCell.mNumber.setText(aNumber.getNumber());
			tCell.mType.setText(aNumber.getType().toString());	
			tCell.mIcon.setImageResource(R.drawable.icon_calls_inactive);
		}
		else if (tItem instanceof Email)
		{
			ContactDetailCell tCell = (ContactDetailCell) pViewHolder;
			Email             aMail  = (Email)tItem;

			tCell.mNumber.setText(aMail.getAddress());
			tCell.mType.setText(aMail.getType().toString());	
			tCell.mIcon.setImageResource(R.drawable.icon_email_envelope);
		}
	}

	@Override
	public void onHeaderClicked(int pSection) 
	{
		
	}

	@Override
	public void onItemClicked(int pSection, int pRow) 
	{
		Object tItem = mItems.get(pRow);
		// Taps on the header row and on email rows do nothing.
		if (tItem instanceof PhoneNumber)
		{	
			PhoneNumber aNumber  = (PhoneNumber)tItem;
			String      tNumber  = aNumber.getNormalizedNumber(); 
			// Falls back to the number as entered when there is no normalized form.
			if (StrUtils.isNullOrEmpty(tNumber))
			{
				tNumber = aNumber.getNumber();
			}
			
			// When the screen was opened normally, the tap dials the number. When it was opened
			// for a result, the number goes back under ContactController's key, the screen closes,
			// and ContactController forwards the number in its onActivityResult.
			if (getCallingActivity() == null)
			{
				Logger.log("Will make the call from the details to: %s", tNumber);
				TalkApplication.getInstance().makeCall(this, tNumber);
			}
			else
			{
				Intent tIntent = new Intent();
				tIntent.putExtra(ContactController.kTagContactNumber, tNumber);
				setResult(RESULT_OK,tIntent);
				finish();
			}
		}
	}

	@Override
	public void onItemLongClicked(int pSection, int pRow) 
	{
		
	}

	//endregion
}
