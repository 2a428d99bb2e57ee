/*
 * Builds and runs a side menu as a one-section RecyclerView list of a header with account details,
 * eight menu rows and a disclaimer row, all held in mItems. onCreateView inflates the layout,
 * calls init to fill mItems, attach the adapter and register with CreditService, then registers
 * one cell layout per view type. onResume asks for the credit balance and the primary phone
 * number, and acts on two EZConfigureService flags left by the configuration screens. Service
 * callbacks store their results in mCurrentCredit or AccountDAO and refresh the list on the UI
 * thread, while taps launch a separate activity chosen by the item's key.
 */
package org.velvaLin.smartphone.common.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.base.BaseRecycleFragment;
import org.velvaLin.smartphone.common.controller.cell.SideMenuCell;
import org.velvaLin.smartphone.common.controller.cell.SideMenuDisclaimerCell;
import org.velvaLin.smartphone.common.controller.cell.SideMenuHeaderCell;
import org.velvaLin.smartphone.common.controller.cell.SideMenuHeaderCellDelegate;
import org.velvaLin.smartphone.common.formatter.Formatter;
import org.velvaLin.smartphone.common.model.NtSlideMenuItem;
import org.velvaLin.smartphone.common.model.PhoneItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.PhoneService;
import org.velvaLin.smartphone.common.service.PhoneServiceDelegate;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.view.NtAvatar;
import org.velvaLin.smartphone.emergency.controller.EmergencyListController;
import org.velvaLin.smartphone.ezconfigure.controller.EZManageController;
import org.velvaLin.smartphone.ezconfigure.service.EZConfigureService;
import org.velvaLin.smartphone.provisioning.service.ProvisioningService;
import org.velvaLin.smartphone.purchase.controller.PurchaseCreditController;
import org.velvaLin.smartphone.purchase.service.CreditService;
import org.velvaLin.smartphone.purchase.service.CreditServiceDelegate;
import org.velvaLin.smartphone.voip.controller.RatesController;
import org.velvaLin.smartphone.voip.controller.VoicemailController;

public class SlideMenuController extends BaseRecycleFragment implements
		CreditServiceDelegate, 
		PhoneServiceDelegate,
		SideMenuHeaderCellDelegate
{
	/**
	 * Inflated layout; init looks up the recycler view inside it, so it must be set before init
	 * runs.
	 */
	private View				 		   mRootView;

	/**
	 * Menu entries in display order; an item's index is its adapter row, and its key decides its
	 * view type, its binding and its click action.
	 */
	private List<NtSlideMenuItem> 		   mItems;

	/**
	 * View type ids, registered with the adapter in onCreateView and returned by getItemViewType.
	 */
	private final static int VIEW_TYPE_HEADER 		  = 0;
	private final static int VIEW_TYPE_NORMAL         = 1;
	private final static int VIEW_TYPE_DISCLAIMER     = 2;

	/**
	 * Keys are always compared case-insensitively, by rowForKey, getItemViewType, onBindViewHolder
	 * and onItemClicked.
	 */
	private static final String kTagMenuItem_account  = "kTagMenuItem_account";
	private static final String kTagMenuItem_purchase = "kTagMenuItem_purchase";
	private static final String kTagMenuItem_rates    = "kTagMenuItem_rates";
	private static final String kTagMenuItem_settings = "kTagMenuItem_settings";
	private static final String kTagMenuItem_manage   = "kTagMenuItem_manage";
	private static final String kTagMenuItem_voicemail   = "kTagMenuItem_voicemail";
	private static final String kTagMenuItem_share   = "kTagMenuItem_share";
	private static final String kTagMenuItem_emergency   = "kTagMenuItem_emergency";
	private static final String kTagMenuItem_disclaimer  = "kTagMenuItem_disclamer";

	/**
	 * Formatted credit text shown on the purchase row; init starts it at "$0.00" and only a
	 * non-empty value from onCreditServiceCreditAvailable replaces it.
	 */
	private String              mCurrentCredit;

	@Override
	protected void init() 
	{
		// The list is rebuilt every time the view is created, so a recreated view does not end up
		// with duplicate entries.
		this.mItems = new ArrayList<NtSlideMenuItem>();
		
		Logger.log("Creating the menu entrance for VoIP");

		// The account entry is bound as the header, which never reads the item's image, so it
		// carries 0 instead of a drawable.
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_account, 	 "Account", 			   0));
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_purchase,   "TALK Credits",    		   R.drawable.nt_slide_menu_credit_icon));
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_share,   	 "Share Contact to Add Friends", R.drawable.nt_slide_menu_qr_icon));
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_voicemail,  "Voicemail",   		   R.drawable.nt_tab_voicemail_icon));
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_rates, 	 "Calling Rates",  		   R.drawable.nt_slide_menu_rates_icon));
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_emergency,  "Your Emergency Drop-ins",R.drawable.nt_slide_menu_emergency_whitelist_icon));
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_manage,     "Manage or Add a new ezLINQ", R.drawable.nt_slide_menu_ezlinq_icon));
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_settings,   "Settings", 			       R.drawable.nt_slide_menu_settings_icon));
		// The disclaimer branch of onBindViewHolder only sets its title text and never reads this
		// icon.
		this.mItems.add(new NtSlideMenuItem(kTagMenuItem_disclaimer, "Disclaimer", 			   R.drawable.nt_slide_menu_settings_icon));
		
		// Depends on onCreateView having inflated mRootView before calling init.
		this.mRecyclerView = mRootView.findViewById(R.id.slide_menu_controller_recycleview);
		// The adapter is handed this fragment, whose section, row, binding and click methods below
		// describe the list.
		this.mAdapter      = new RecycleAdapter(this);
		this.mRecyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity()));
		this.mRecyclerView.setAdapter(this.mAdapter);

		// Shown until the first credit callback supplies a real value.
		this.mCurrentCredit = "$0.00";

		// Paired with removeDelegate in onDestroyView.
		CreditService.getInstance()	.addDelegate	    (this);
	}//init


	/**
	 * Linear, case-insensitive search returning the index of the first item whose key matches, or
	 * -1 when the list is null, empty or has no match; with init's order the manage key gives 6
	 * and the disclaimer key gives 8.
	 */
	private int rowForKey(String key)
	{
		if(this.mItems != null && this.mItems.size() > 0)
		{
			for(int i = 0; i < this.mItems.size(); i++)
			{
				if(this.mItems.get(i).getKey().equalsIgnoreCase(key))
					return i;
			}
		}
		return -1;

	}


	@Override
	public void onResume()
	{
		super.onResume();
		// The answer comes back through onCreditServiceCreditAvailable.
		CreditService.getInstance ().requestCredit ();

		// The delegate is set on every resume, before the request, so the primary number result is
		// delivered to onPhoneServiceRequestPrimaryDidAvailable.
		PhoneService.getInstance().setDelegate(this);
		PhoneService.getInstance().requestPrimaryDid();

		 /*
		  * This will handle if the user wants to configure the ezLINQ but never had any ezlinq
		  * before
		  */
		if(EZConfigureService.getInstance().mFirstTimeAndWantsToConfigure)
		{
			Logger.log("User wants to conifigure the device for the first time");

			// The 500 ms wait runs on a worker thread so resume itself is not held up; the tap on
			// the manage row is then simulated on the UI thread.
			new Thread(new Runnable(){
				@Override
				public void run() {
					try
					{
						Thread.sleep(500);
					}
					catch (Exception ex)
					{
						Logger.log("Unable to sleep in the thread");
					}

					// getActivity() is null if the fragment was detached during the wait; the flag
					// then stays set, so the next resume tries again.
					Activity activity = getActivity();
					if(activity == null)
					{
						return;
					}
					activity.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Cleared before opening the screen, so later resumes do not open it
							// again.
							EZConfigureService.getInstance().mFirstTimeAndWantsToConfigure = false;
							
							int selectedPosition = SlideMenuController.this.rowForKey(SlideMenuController.kTagMenuItem_manage);
							if(selectedPosition != -1)
							{
								// Section 0 is the only section; onItemClicked looks the row up in
								// mItems and, for the manage key, starts EZManageController.
								SlideMenuController.this.onItemClicked(0, selectedPosition);
							}
						}
					});
				}
			}).start();
		}
		else if(EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts)
		{
			/*
			 * This flag is to determine if the user has enter the configuration controller for a second time, to add
			 * a new ezLINQ
			 */
			Logger.log("User just configured the device and will ask if wants to change accounts");

			// -1 marks "no configured device", which skips the prompt below.
			int deviceId = -1;
			if(EZConfigureService.getInstance().mConfigureItem != null && EZConfigureService.getInstance().mConfigureItem.getDeviceItem() != null)
				deviceId = EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getDeviceId();

			// Compared as text because AccountDAO keeps the device id as a string; for example
			// device 42 against a stored "42" asks nothing, and in that case the flag stays set,
			// so each later resume repeats this check.
			if(deviceId != -1 && !String.valueOf(deviceId).equalsIgnoreCase(AccountDAO.getInstance().getDeviceId()))
			{
				Logger.log("Needs to ask the user if wants to change accounts");

				final String message = String.format("We have noticed you have configured a different phone number for the ezLINQ (%s), Would you like to make/received calls on that phone number from this app as well?",
						Formatter.formatPhoneNumber(EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getPhone()));

				// Both buttons clear the flag, so the question is asked once per configuration
				// whichever answer is given.
				new AlertController(this.getActivity()).show(true, "ezLINQ", message, "Yes", new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Logger.log("User decided to change accounts, Will accomodate everything");

						// Copies alias, phone number, device id and SIP credentials from the
						// configured item into the account store.
						AccountDAO.getInstance().setAlias		 (EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getAlias ());
						AccountDAO.getInstance().setDid			 (EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getPhone ());
						AccountDAO.getInstance().setDeviceId     (EZConfigureService.getInstance().mConfigureItem.getDeviceItem().getDeviceId() + "");
						AccountDAO.getInstance().setSipUsername  (EZConfigureService.getInstance().mConfigureItem.getSipUsername  ());
						AccountDAO.getInstance().setSipPassword  (EZConfigureService.getInstance().mConfigureItem.getSipPassword  ());

						// The communication logout and login happen only after every account field
						// is written; the refresh then rebinds the header, which reads its text
						// from AccountDAO.
						TalkApplication.getInstance().logoutCommunication();
						TalkApplication.getInstance().loginCommunication();

						SlideMenuController.this.mAdapter.notifyDataSetChanged();

						EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts = false;
					}
				}, "Maybe Later", new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						EZConfigureService.getInstance().mCheckIfNeedsToChangeAccounts = false;
					}
				});
			}
		}
	}



	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
        // Not attached to the container here; the fragment returns the view and the framework
        // attaches it.
        this.mRootView = inflater.inflate(R.layout.slide_menu_controller, container, false);
        // init must run after inflation, since it searches mRootView, and before the registrations
        // below, since it creates mAdapter.
        this.init();
        
        // Each type id maps to a cell class and layout; the ids must match what getItemViewType
        // returns.
        this.mAdapter.registerViewHolderLayout(VIEW_TYPE_HEADER, SideMenuHeaderCell.class, R.layout.side_menu_header_cell);
		this.mAdapter.registerViewHolderLayout(VIEW_TYPE_NORMAL, SideMenuCell.class, 	   R.layout.side_meu_cell);
		this.mAdapter.registerViewHolderLayout(VIEW_TYPE_DISCLAIMER, SideMenuDisclaimerCell.class, 	   R.layout.side_menu_disclaimer_cell);

        return mRootView;
    }

	@Override
	public void onDestroyView()
	{
		// init adds the delegate each time the view is created, so it is removed with the view.
		CreditService.getInstance().removeDelegate(this);
		super.onDestroyView();
	}


	
	/*
	 * Interface for BaseRecycleFragment
	 */
	@Override
	public int getSectionCount() 
	{
		return 1;//because we just have menu to display
	}


	@Override
	public int getItemCount(int section) 
	{
		// Nine rows with init's list, header and disclaimer included.
		return this.mItems.size();
	}



	@Override
	public int getItemViewType(int section, int row) 
	{
		// With a single section the row is used directly as the index into mItems.
		NtSlideMenuItem item = this.mItems.get(row);
		// The row type is chosen by key, while onBindViewHolder chooses by position.
		if(item.getKey().equalsIgnoreCase(kTagMenuItem_account))
		{
			return VIEW_TYPE_HEADER;
		}
		else if(item.getKey().equalsIgnoreCase(kTagMenuItem_disclaimer))
		{
			return VIEW_TYPE_DISCLAIMER;
		}
		return VIEW_TYPE_NORMAL;
	}



	@Override
	public int getSectionHeaderViewType(int section)
	{
		// isSectionHeaderDisplayed reports false for the only section, and this type id is 0, the
		// same as VIEW_TYPE_HEADER.
		return 0;
	}

	@Override
	public boolean isSectionHeaderDisplayed(int section) 
	{
		return false;
	}




	@Override
	public void onHeaderClicked(int section) {
		//Not used anywhere
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row)
	{
		// Chosen by position: with init's order row 0 is the account item and row 8 the
		// disclaimer, the same rows getItemViewType gives the header and disclaimer types, so
		// reordering mItems means updating both methods.
		if(row == 0)
		{
			SideMenuHeaderCell cell = (SideMenuHeaderCell)holder;

			// Lets the header's SMS and phone-number purchase actions reach the two handlers at
			// the end of this class.
			cell.mDelegate = this;
			cell.mName.setText(AccountDAO.getInstance().getName());
			cell.mAlias.setText(AccountDAO.getInstance().getAlias());
			cell.mEmail.setText(AccountDAO.getInstance().getEmail());

			// A new task on every bind loads the profile image from the URL stored in AccountDAO
			// off the UI thread.
			UserImageTask task = new UserImageTask(cell.mAvatar);
			task.execute(AccountDAO.getInstance().getImage());

			cell.setPhone(AccountDAO.getInstance().getDid());
			cell.setSMSEnabled(AccountDAO.getInstance().isDidSMSEnabled());
			// ProvisioningService maps the account's device group to the plan drawable.
			cell.mPlanImage.setImageDrawable(this.getResources().getDrawable(ProvisioningService.getImageForGroup(AccountDAO.getInstance().getDeviceGroup())));
		}
		else if(row == 8) //disclaimer here
		{
			SideMenuDisclaimerCell cell = (SideMenuDisclaimerCell)holder;
			cell.title.setText("No access to Emergency Services\n without an active NexGen Call Plan");
		}
		else//renders all the menu items
		{
			NtSlideMenuItem item = this.mItems.get(row);

			SideMenuCell cell = (SideMenuCell)holder;

			cell.mTitle.setText(item.getTitle());
			cell.setIcon(item.getImage());

			// Only the purchase row shows the credit; other rows hide it explicitly because
			// recycled cells can keep a previous row's state.
			if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_purchase))
			{
				cell.setCredit(this.mCurrentCredit);
				cell.showCredit(true);
			}
			else
			{
				cell.showCredit(false);
			}

			// The emergency row gets its own background and every other row is reset to the
			// default, again because cells are recycled.
			if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_emergency))
			{
				cell.setBackgroundColor(this.getResources().getDrawable(R.drawable.side_menu_icon_view_background_emergency));
			}
			else
			{
				cell.setBackgroundColor(this.getResources().getDrawable(R.drawable.side_menu_icon_view_background));
			}
		}
	}

	/**
	 * Downloads a bitmap from a URL in the background and shows it on the avatar, falling back to
	 * the account name when no image is obtained.
	 */
	private class UserImageTask extends AsyncTask<String, Void, Bitmap>
	{
		/**
		 * The avatar view captured when the header was bound; the result is applied to it even if
		 * the cell has since been rebound.
		 */
		NtAvatar mAvatar;
		
		public UserImageTask(NtAvatar avatar)
		{
			this.mAvatar = avatar;
		}//UserImageTask
		
		@Override
		protected Bitmap doInBackground(String... args) 
		{
			String imageUrl = args[0];
			
			Bitmap image = null;
			try
			{
				// A null or empty URL skips the download and yields null, which leads to the name
				// fallback.
				if(! StrUtils.isNullOrEmpty(imageUrl))
				{
					URL url = new URL(imageUrl);
					InputStream is = url.openStream();
					if(is != null)
					{
						// decodeStream returns null for data it cannot decode, which also ends in
						// the name fallback.
						image = BitmapFactory.decodeStream(is);
						is.close();
					}
				}
			}
			catch(Exception ex)
			{
				// Any failure, such as a malformed URL or a network error, is logged and turned
				// into a null result.
				Logger.log("Unable to setup user image profile...:%s", ex.getMessage());
				image = null;
			}
			
			return image;
		}//doInBackground

		@Override
		protected void onPostExecute(Bitmap result)
		{
			try
			{
				// onPostExecute runs on the UI thread, so the avatar view can be changed here.
				if(result != null)
				{
					this.mAvatar.setAvatar(result);
				}
				else
				{
					this.mAvatar.setTitleName(AccountDAO.getInstance().getName());
				}
			}
			catch(Exception ex)
			{
				Logger.log("Unable to setup user image profile...:%s", ex.getMessage());
			}
		}//onPostExecute
	}



	@Override
	public void onItemClicked(int section, int row)
	{
		// Dispatches on the key of the tapped item; the account and disclaimer keys match no
		// branch, so tapping them does nothing.
		NtSlideMenuItem item = SlideMenuController.this.mItems.get(row);
		if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_purchase))
		{
			Logger.log("Will launch the Purchase controller");

			// Each destination is its own activity, started from this fragment.
			Intent intent = new Intent(this.getActivity(), PurchaseCreditController.class);
			this.startActivity(intent);
		}

		else if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_manage))
		{
			/**
			 * Open Another Activity
			 */
			Logger.log("Will launch the ez linq manage controller");

			Intent intent = new Intent(this.getActivity(), EZManageController.class);
			this.startActivity(intent);
		}
		else if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_rates))
		{
			Logger.log("Will launch the Rates controller");

			Intent intent = new Intent(this.getActivity(), RatesController.class);
			this.startActivity(intent);
		}

		else if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_share))
		{
			Logger.log("Will launch the share contact");

			Intent intent = new Intent(this.getActivity(), ShareContactController.class);
			this.startActivity(intent);
		}

		else if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_emergency))
		{
			Logger.log("Will launch the emergency");

			Intent intent = new Intent(this.getActivity(), EmergencyListController.class);
			this.startActivity(intent);
		}

		else if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_settings))
		{
			Logger.log("Will launch the Settings controller");

			Intent intent = new Intent(this.getActivity(), SettingsController.class);
			this.startActivity(intent);
		}
		else if(item.getKey().equalsIgnoreCase(SlideMenuController.kTagMenuItem_voicemail))
		{
			Logger.log("Will launch the voicemail controller");

			Intent intent = new Intent(this.getActivity(), VoicemailController.class);
			this.startActivity(intent);				
		}
	}


	@Override
	public void onItemLongClicked(int section, int row) 
	{
		//Not Used
	}




	@Override
	public void onCreditServiceCreditAvailable(double credit,String formatCredit) 
	{
		// Posted to the UI thread because it writes the field the binding reads and refreshes the
		// adapter; only the formatted text is used, not the numeric credit.
		this.mBaseActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// Empty text is ignored, keeping the previous value, "$0.00" at first.
				if(!StrUtils.isNullOrEmpty(formatCredit))
				{
					SlideMenuController.this.mCurrentCredit = formatCredit;
					SlideMenuController.this. mAdapter.notifyDataSetChanged();
				}
			}
		});
	}
	
	
	
	@Override
	public void onCreditServiceRequestDidStart() 
	{
		//Not Used
	}



	@Override
	public void onCreditServiceRequestDidFinished() 
	{
		//Not Used
	}
	

	/**
	 * PhoneServiceDelegate interface
	 */


	@Override
	public void onPhoneServiceRequestPrimaryDidAvailable(final PhoneItem did)
	{
		// Writes the primary number and its texting flag into AccountDAO, then rebinds only the
		// header row.
		this.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				// A null result leaves the stored number untouched, but the header is still
				// refreshed.
				if(did != null)
				{
					AccountDAO.getInstance().setDid(did.getNumber());
					AccountDAO.getInstance().setDidSMSEnabled(did.isTextingEnabled());
				}

				// Section 0, row 0 is the header cell, the only row that shows the phone number.
				SlideMenuController.this.mAdapter.notifyRowChanged(0, 0);
			}
		});
	}//onPhoneServiceRequestPrimaryDidAvailable


	@Override
	public void onPhoneServiceRequestIsVelvalinSip(final boolean is_nettalksip_did) 
	{
		//Not Used
	}



	@Override
	public void onPhoneServiceRequestDidsAvailable(List<PhoneItem> phones) 
	{
		//Not Used
	}



	@Override
	public void onPhoneServiceRequestFailedWithError(String error, boolean is_endpoint_failure) 
	{
		//Not Used
	}



	@Override
	public void onPhoneServiceRequestDidStart() 
	{
		//Not Used
	}



	@Override
	public void onPhoneServiceRequestDidFinished()
	{
		//Not Used
	}

	@Override
	public void onSideMenuHeaderCellHandleSMSPurchase() {
		((BaseController)this.getActivity()).showOkDialog("Enable SMS", "Please log in to your account online to enable the SMS texting feature.");
	}

	@Override
	public void onSideMenuHeaderCellHandlePhoneNumberPurchase() {
	}
}
