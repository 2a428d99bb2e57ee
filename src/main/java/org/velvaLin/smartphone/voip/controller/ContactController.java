/*
 * Shows the device contacts as a sectioned list, and on a tap either opens the contact's details
 * or, when started for a result, hands a chosen phone number back to the caller. init wires a
 * RecycleAdapter that asks this class, as its delegate, for three sections: one upload row, the
 * favorites, and the contacts (or a single empty-state row). The search box swaps mContacts
 * between the full list and ContactService search results and refreshes the adapter. Cells call
 * back here to dial a contact's first number. The upload row asks for consent before starting
 * ContactService's upload, whose progress and outcome arrive through the service delegate methods.
 */
package org.velvaLin.smartphone.voip.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.tamir7.contacts.Contact;
import com.github.tamir7.contacts.PhoneNumber;

import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.cell.EmptyCell;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.ContactService;
import org.velvaLin.smartphone.common.service.ContactServiceDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.voip.controller.cell.ContactCell;
import org.velvaLin.smartphone.voip.controller.cell.ContactCellDelegate;
import org.velvaLin.smartphone.voip.controller.cell.ContactUploadCell;
import org.velvaLin.smartphone.voip.controller.cell.ContactUploadCellDelegate;
import org.velvaLin.smartphone.voip.controller.cell.FavoriteCell;
import org.velvaLin.smartphone.voip.controller.cell.FavoriteCellDelegate;
import org.velvaLin.smartphone.voip.controller.cell.HistoryHeaderCell;

public class ContactController extends    BaseController 
                               implements RecycleAdapterDelegate,
                                          ContactCellDelegate,
                                          FavoriteCellDelegate,
                                          ContactServiceDelegate,
                                          ContactUploadCellDelegate
{
	
	//region Variables
	private static final int VIEW_TYPE_HEADER   = 0;
	/**
	 * These view type ids are registered in init and returned by getItemViewType and
	 * getSectionHeaderViewType. Each id is paired with one cell class, so the casts in
	 * onBindViewHolder depend on these pairings staying in step.
	 */
	private static final int VIEW_TYPE_FAVORITE = 1;
	private static final int VIEW_TYPE_CONTACT  = 2;
	private static final int VIEW_TYPE_EMPTY    = 3;
	private static final int VIEW_TYPE_UPLOAD   = 4;
	
	protected RecyclerView       mRecyclerView;
	protected RecycleAdapter     mAdapter;
	/**
	 * Rows of the contacts section. The query listener replaces this with either the full list or
	 * the search results, and binding, clicks and call callbacks all read it by row index, so it
	 * must match what the adapter last displayed.
	 */
	private   List<Contact>      mContacts;
	/**
	 * Favorites are loaded once in init and are not refreshed anywhere in this class.
	 */
	private   List<Contact>      mFavorites;	
	/**
	 * True while the search box holds text. It lets getItemCount drop the empty-state row when a
	 * search finds nothing.
	 */
	private   boolean            mIsSearching;
	
	/**
	 * Extra key for the picked phone number in result intents. ContactDetailController also uses
	 * it when it returns its choice.
	 */
	public static final String kTagContactNumber              = "kTagContactNumber";
	public static final int    kTagRequest                    = 300;
	/**
	 * Request code for opening ContactDetailController so the user can pick among several numbers.
	 * onActivityResult matches on it to pass the chosen number through.
	 */
	private static final int   kTagRequestForDetailsContactNo = ContactDetailController.kTagRequest;
	//endregion
	
	//region Init
	@Override
	protected void init() 
	{		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		mRecyclerView = findViewById(R.id.contact_controller_recycleview);
		mAdapter      = new RecycleAdapter(this);
		
		mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		mRecyclerView.setAdapter(mAdapter);
		
		mAdapter.registerViewHolderLayout(VIEW_TYPE_FAVORITE, FavoriteCell.class, R.layout.favorite_cell);
		mAdapter.registerViewHolderLayout(VIEW_TYPE_CONTACT, ContactCell.class, R.layout.contact_cell);
		mAdapter.registerViewHolderLayout(VIEW_TYPE_EMPTY, EmptyCell.class, R.layout.empty_cell);
		mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER, HistoryHeaderCell.class, R.layout.history_header_cell);
		mAdapter.registerViewHolderLayout(VIEW_TYPE_UPLOAD, ContactUploadCell.class, R.layout.contact_upload_cell);
		
		mContacts  = ContactService.getInstance().getContacts();
		mFavorites = ContactService.getInstance().getFavorites();
		mIsSearching = false;
	}
	
	@Override
	public void invalidateOptionsMenu()
	{
		super.invalidateOptionsMenu();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu pMenu) 
	{
		getMenuInflater().inflate(R.menu.contact_menu, pMenu);
	    // The search menu item's action view must be a SearchView, or this cast throws.
	    SearchView searchView = (SearchView) pMenu.findItem(R.id.contact_controller_menu_search).getActionView(); 
	    
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
	    {
			
			@Override
			public boolean onQueryTextSubmit(String pNewText) 
			{
				// Returning false leaves submit to the SearchView's default handling, since
				// filtering already happens on every text change.
				return false;
			}
			
			@Override
			public boolean onQueryTextChange(String pNewText) 
			{
				Logger.log("Searching for %s", pNewText);
				// Example: clearing the box restores the full list and resets mIsSearching, while
				// typing "an" replaces mContacts with the service's results for "an".
				if (StrUtils.isNullOrEmpty(pNewText))
				{
					mIsSearching = false;
					mContacts    = ContactService.getInstance().getContacts();
				}
				else
				{
					mIsSearching = true;
					mContacts = ContactService.getInstance().searchForQuery(pNewText);
				}
				
				// A full refresh is needed because both the row count and the view type of section
				// 2 depend on mContacts.
				mAdapter.notifyDataSetChanged();
				
				return false;
			}
		});
	    return super.onCreateOptionsMenu(pMenu);
	}
	//endregion
	
	//region Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact_controller);
		
		init();
	}
	
	@Override
	public void onActivityResult(int pRequestCode,int pResultCode,Intent pData) 
	{
		// Only the detail-pick request is handled here. A RESULT_OK from the detail screen
		// forwards its number to this screen's own caller and closes, so the pick travels back
		// through two activities. A cancelled pick leaves this screen open, and any other request
		// goes to the superclass.
		if (pRequestCode == kTagRequestForDetailsContactNo)
		{
			if (pResultCode == RESULT_OK)
			{
				String tNumber = pData.getStringExtra(kTagContactNumber);
				Intent tIntent = new Intent();
				tIntent.putExtra(kTagContactNumber, tNumber);
				setResult(RESULT_OK,tIntent);
				finish();
			}
		}
		else
		{
			super.onActivityResult(pRequestCode, pResultCode, pData);
		}
	}
	//endregion
	
	//region Helpers
	private boolean hasContacts()
	{
		// A null list and an empty list both count as having no contacts.
		return mContacts != null && mContacts.size() > 0;
	}
	//endregion
	
	//region RecycleAdapterDelegate
	@Override
	public int getSectionCount() 
	{
		// Section 0 is the upload row, section 1 holds the favorites and section 2 holds the
		// contacts. Every delegate method below branches on this numbering.
		return 3;
	}

	@Override
	public int getSectionHeaderViewType(int section) 
	{
		return VIEW_TYPE_HEADER;
	}

	@Override
	public boolean isSectionHeaderDisplayed(int section) 
	{
		if (section == 0)
		{
			// Do not show header for upload contact cell
			return false;
		}
		
		return true;
	}

	@Override
	public void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder pViewHolder, int pSection) 
	{
		HistoryHeaderCell headerCell = (HistoryHeaderCell)pViewHolder;
		// Section 0's header is hidden, so only sections 1 and 2 reach this method. Any section
		// other than 1 is labeled as Contacts.
		if (pSection == 1)
		{
			headerCell.mTitle.setText("Favorites");
		}
		else
		{
			headerCell.mTitle.setText("Contacts");
		}
	}

	@Override
	public int getItemCount(int pSection) 
	{
		if (pSection == 0)
		{
			// Dummy one item for upload contact button
			return 1;
		}
		
		if (pSection == 1)
		{
			return mFavorites.size();
		}
		
		// With no contacts, a search shows zero rows and no empty-state message, while the
		// unfiltered list shows one empty-state row. Example: 0 contacts with query "x" gives 0
		// rows, and 0 contacts with no query gives 1 row.
		if (hasContacts())
		{
			return mContacts.size();
		}
		
		if (this.mIsSearching)
		{
			return 0;
		}
		
		return 1;	
	}

	@Override
	public int getItemViewType(int pSection, int pRow) 
	{
		if (pSection == 0)
		{
			// Upload contacts cell
			return VIEW_TYPE_UPLOAD;
		}
		
		if (pSection == 1)
		{
			return VIEW_TYPE_FAVORITE;
		}
		
		// This must agree with getItemCount: when there are no contacts, the only row section 2
		// can have is the empty-state row.
		if (hasContacts())
		{
			return VIEW_TYPE_CONTACT;
		}
		
		return VIEW_TYPE_EMPTY;	
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder pViewHolder, int pSection, int pRow) 
	{
		if (pSection == 0)
		{
			ContactUploadCell uploadCell = (ContactUploadCell) pViewHolder;
			// The upload cell only needs the delegate; its button reaches
			// onContactUploadCellHandleUpload.
			uploadCell.delegate = this;
		}
		else if (pSection == 1)
		{
			Contact      tContact = mFavorites.get(pRow);
			FavoriteCell tCell    = (FavoriteCell)pViewHolder;
			// The row index and delegate let the cell report which favorite to call;
			// onFavoriteCellHandleCall reads mFavorites at that index.
			tCell.row          = pRow;
			tCell.delegate     = this;
			tCell.mTitle.setText(tContact.getDisplayName());
			
			if (!StrUtils.isNullOrEmpty(tContact.getPhotoUri()))
			{
				tCell.mAvatar.setAvatar(tContact.getPhotoUri());
			}
			else
			{
				// Without a photo, the avatar is built from the display name that was just set on
				// the title.
				tCell.mAvatar.setTitleName(tCell.mTitle.getText().toString());
			}
			
			List<PhoneNumber> tNumbers = tContact.getPhoneNumbers();
			if (tNumbers != null && tNumbers.size() > 0)
			{
				// Only the type of the first number is shown. A contact with no numbers shows
				// Unknown.
				tCell.mType.setText(tNumbers.get(0).getType().toString());
			}
			else
			{
				tCell.mType.setText("Unknown");
			}	
		}
		else if (this.hasContacts())
		{
			Contact      tContact = mContacts.get(pRow);
			ContactCell  tCell    = (ContactCell) pViewHolder;
			tCell.mName.setText(tContact.getDisplayName());
			if (!StrUtils.isNullOrEmpty(tContact.getPhotoUri()))
			{
				tCell.mAvatar.setAvatar(tContact.getPhotoUri());
			}
			else
			{
				tCell.mAvatar.setTitleName(tCell.mName.getText().toString());
			}
			
			// RecyclerView reuses holders, so the row must be set on every bind;
			// onContactCellHandleCall reads mContacts at this index.
			tCell.row      = pRow;
			tCell.delegate = this;
		}
		else
		{
			EmptyCell tCell = (EmptyCell)pViewHolder;
			tCell.mTitle.setText("There are no contacts");
			tCell.setSubtitle("Please make sure the App permissions are turned on", true);
		}
	}

	@Override
	public void onHeaderClicked(int pSection) 
	{
		
	}

	@Override
	public void onItemClicked(int pSection, int pRow) 
	{
		// Taps on the upload row do nothing here; the upload starts from the cell's delegate
		// callback.
		if (pSection == 0)
		{
			
		}
		else if (pSection == 1)
		{
			Contact tContact = mFavorites.get(pRow);
			Bundle  tParams  = new Bundle();
			tParams.putLong(ContactDetailController.kTagContact_id, tContact.getId());
			// getCallingActivity is null when this screen was opened with startActivity, so a tap
			// only shows the details. When the screen was opened for a result, the tap instead
			// picks a number for the caller.
			if (getCallingActivity() == null)
			{
				Logger.log("Cantacts were called as startActivity, will continue with normal functions.....");
				startActivity(new Intent(this,ContactDetailController.class).putExtras(tParams));	
			}
			else
			{
				Logger.log("Cantacts were called as startActivityForResult, will terminate here if only one phone number if not will allow from details page.....");
				List<PhoneNumber> tPhoneNumbers = tContact.getPhoneNumbers();
				// A null number list cancels the pick, and exactly one number is returned at once.
				// Any other count, including an empty list, opens the detail screen for a choice,
				// and its result arrives in onActivityResult.
				if (tPhoneNumbers == null)
				{
					Logger.log("Nothing to do here, the selected contact does not have any number that can be used.... will return as failure");
					setResult(RESULT_CANCELED);
					finish();
				}
				else if (tPhoneNumbers.size() == 1)	
				{	
					Logger.log("Found only one number, and will return to caller activity success");
					Intent tIntent = new Intent();
					tIntent.putExtra(kTagContactNumber, tPhoneNumbers.get(0).getNumber());
					setResult(RESULT_OK,tIntent);
					finish();
				}
				else
				{
					Logger.log("Contact seems to have multiple numbers, will let the user select one from the list");
					Intent tIntent = new Intent(this,ContactDetailController.class).putExtras(tParams);
					startActivityForResult(tIntent, kTagRequestForDetailsContactNo);
				}
			}
		}
		else if (this.hasContacts())
		{
			// This follows the same flow as favorites, but reads from the current, possibly
			// filtered, mContacts.
			Contact tContact = mContacts.get(pRow);
			Bundle  tParams  = new Bundle();
			tParams.putLong(ContactDetailController.kTagContact_id, tContact.getId());
			if (getCallingActivity() == null)
			{
				Logger.log("Cantacts were called as startActivity, will continue with normal functions.....");
				startActivity(new Intent(this,ContactDetailController.class).putExtras(tParams));	
			}
			else
			{
				Logger.log("Cantacts were called as startActivityForResult, will terminate here if only one phone number if not will allow from details page.....");
				List<PhoneNumber> tPhoneNumbers = tContact.getPhoneNumbers();
				if (tPhoneNumbers == null)
				{
					Logger.log("Nothing to do here, the selected contact does not have any number that can be used.... will return as failure");
					setResult(RESULT_CANCELED);
					finish();
				}
				else if (tPhoneNumbers.size() == 1)	
				{	
					Logger.log("Found only one number, and will return to caller activity success");
					Intent tIntent = new Intent();
					tIntent.putExtra(kTagContactNumber, tPhoneNumbers.get(0).getNumber());
					setResult(RESULT_OK,tIntent);
					finish();
				}
				else
				{
					Logger.log("Contact seems to have multiple numbers, will let the user select one from the list");
					Intent tIntent = new Intent(this,ContactDetailController.class).putExtras(tParams);
					startActivityForResult(tIntent, kTagRequestForDetailsContactNo);
				}
			}
		}
	}

	@Override
	public void onItemLongClicked(int pSection, int pRow) 
	{
		
	}
	//endregion
	
	//region ContactCellDelegate
	@Override
	public void onContactCellHandleCall(int pRow) 
	{
		Logger.log("Will handle call for row %d",pRow);
		// First number in list
		Contact  tContact = mContacts.get(pRow);
		// The normalized form of the first number is dialed. A contact with no numbers is ignored.
		List<PhoneNumber> tNumbers = tContact.getPhoneNumbers();
		if (tNumbers != null && tNumbers.size() > 0)
		{
			String   tNumber  = tNumbers.get(0).getNormalizedNumber();
			TalkApplication.getInstance().makeCall(this, tNumber);
		}
	}
	//endregion

	//region FavoriteCellDelegate
	@Override
	public void onFavoriteCellHandleCall(int pRow) 
	{
		Logger.log("Favorite Cell handle call for row: %d",pRow);
		// First number in list
		Contact  tContact = mFavorites.get(pRow);
		// This works the same as the contact cell callback, but indexes into mFavorites.
		List<PhoneNumber> tNumbers = tContact.getPhoneNumbers();
		if (tNumbers != null && tNumbers.size() > 0)
		{
			String   tNumber  = tNumbers.get(0).getNormalizedNumber();
			Logger.log("Will call favorit's number %s",tNumber);
			TalkApplication.getInstance().makeCall(this, tNumber);
		}
	}
	//endregion
	
	//region ContactServiceDelegate (BackPressed)
	@Override
	public void onBackPressed() 
	{
		// Hides the keyboard, which the search box may have opened, before the default back
		// handling.
		dismissKeyboard();
		super.onBackPressed();
	}
	
	@Override
	public void onContactServiceRequestDidStart() 
	{
		// Each service callback posts its UI work with runOnUiThread, so it can be called from any
		// thread.
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				showProgress(true);
			}
		});
	}

	@Override
	public void onContactServiceRequestDidFinished() 
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				showProgress(false);	
			}
		});
	}

	@Override
	public void onContactServiceUploadedSuccessfully(final boolean pIsUnique) 
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				// pIsUnique separates a first upload from a repeat upload that changed nothing.
				if (pIsUnique)
				{
					showOkDialog("Success", "Successfully uploaded the contacts. Friends will start appearing after contact list is processed and friends are found.");
				}
				else
				{
					showOkDialog("Already Uploaded", "Contact list has already been uploaded. No changes made.");
				}
			}
		});
	}

	@Override
	public void onContactServiceFailedWithError(final String pError, final boolean pDisplay) 
	{
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() 
			{
				// Errors that the service marks as not for display are dropped without any
				// message.
				if (pDisplay)
				{
					showOkDialog("Oops...", pError);
				}
			}
		});
	}
	//endregion
	
	//region ContactUploadCellDelegate
	@Override
	public void onContactUploadCellHandleUpload() 
	{
		// The upload starts only after confirmation. The Upload button registers this screen as
		// the service delegate and then uploads, so progress and results come back through the
		// callbacks above. Cancel has no listener and simply closes the dialog.
		new AlertController(this).show(true,"Contact Upload","By uploading your contacts to Callwave you are agreeing with our <a href='http://www.callwave.example/en/privacy-policy'>Privacy Policy.</a>" , "Upload", new View.OnClickListener()
		{
			@Override
			public void onClick(View pView)
			{
				// The delegate is set before uploadContacts so that the start callback already has
				// a receiver.
				ContactService.getInstance().setDelegate(ContactController.this);
				ContactService.getInstance().uploadContacts();
			}
		}, "Cancel", null);		
	}
	//endregion
}
