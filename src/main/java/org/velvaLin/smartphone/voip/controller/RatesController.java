/*
 * Lets the user type a phone number and ask a rates service what calling it costs, showing the
 * answer in a dialog. The country starts as the one stored on the account and can be swapped
 * through a country picker activity; its dialing prefix is kept as "+prefix" at the start of the
 * number field. onCreate sets the layout before init, since init looks up views and builds the
 * service, passing this controller, which implements the service's delegate interface. The service
 * reports start, finish, success and error through the delegate methods at the end.
 */
package org.velvaLin.smartphone.voip.controller;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.alert.controller.AlertController;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseController;
import org.velvaLin.smartphone.common.controller.CountrySelectController;
import org.velvaLin.smartphone.common.model.CountryItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.voip.service.RatesService;
import org.velvaLin.smartphone.voip.service.RatesServiceDelegate;

public class RatesController extends BaseController implements RatesServiceDelegate{

	private EditText mNumberField;
	private View mCalculate;
	private View mCountry;
	
	/**
	 * Current country; its prefix is what onActivityResult strips from the field and what
	 * validateFields treats as an empty entry.
	 */
	private CountryItem mCountryItem;
	
	private RatesService mService;

	@Override
	protected void init() {
		
		//Enable back button
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //Find views
		mNumberField=findViewById(R.id.rates_controller_field);
		mCalculate=findViewById(R.id.rates_controller_button);
		mCountry=findViewById(R.id.rates_controller_country);

        //Get current country code from accountDAO
		mCountryItem=
				new CountryItem(AccountDAO.getInstance().getCountryName(), AccountDAO.getInstance().getCountryCode(),
						AccountDAO.getInstance().getCountryPrefix());
		
		//Prefill prefix and move cursor to the end
		if(!StrUtils.isNullOrEmpty(mCountryItem.getPrefix())){
			// With prefix "33" the field becomes "+33" and the cursor sits after it, so the user
			// only types the local part.
			mNumberField.setText("+"+mCountryItem.getPrefix());
			mNumberField.setSelection(mNumberField.getText().toString().length());
		}
		
		//Initialize rates service
		mService=new RatesService(this, this);
	}
	
	/**
	 * Wires the calculate button to validation and the rates request, and the country row to the
	 * picker; both need the views found by init.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rates_controller);
		
		//Initialize
		init();
		
		//Make calculation when we get an click
		mCalculate.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				//Validate field
				if(validateFields()){
					
					//Hide keyboard
					dismissKeyboard();
					
					//Request service to calculate rates
					mService.requestRatesForNumber(mNumberField.getText().toString(),
							mCountryItem.getPrefix(),mCountryItem.getCode());
				}
			}
		});
		
		//Listener for country click
		mCountry.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				
				//Open country selection for result
				Bundle bundle=new Bundle();
				bundle.putString(CountrySelectController.kTagIntentExtra_selection, mCountryItem.getCode());
				
				// The request code must match the check in onActivityResult, otherwise the chosen
				// country is never applied.
				startActivityForResult(
						new Intent(RatesController.this,CountrySelectController.class).putExtras(bundle),CountrySelectController.SELECT_REQUEST);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes go to the superclass; a cancelled pick leaves the field
		// and country unchanged.
		if(requestCode==CountrySelectController.SELECT_REQUEST){
			
			//Check return
			if(resultCode==RESULT_OK){
				
				//Build country item from result
				CountryItem item=new CountryItem(data.getStringExtra(CountrySelectController.kTagIntentExtra_name),
						data.getStringExtra(CountrySelectController.kTagIntentExtra_code),
						data.getStringExtra(CountrySelectController.kTagIntentExtra_prefix));
				
				Logger.log("Selected country item: %s", item);
				
				//Remove old prefix
				String prefix="+"+mCountryItem.getPrefix();
				// The old prefix is removed only while the field still starts with it. Example:
				// "+33612" with old prefix "33" and new prefix "44" becomes "612", then "+44612".
				// If the user already edited the prefix away, the new one is simply put in front
				// of the text.
				if(mNumberField.getText().toString().startsWith(prefix)){
					Logger.log("Will remove the previous prefix before adding the new one");
					mNumberField.setText(mNumberField.getText().toString().substring(prefix.length()));
				}
				
				//Add new
				mNumberField.setText("+"+item.getPrefix()+mNumberField.getText().toString());
				mNumberField.setSelection(mNumberField.getText().toString().length());
				
				//Save selected country
				mCountryItem=item;
			}
		}
		else super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Clears the earlier error first, then rejects an empty field and a field holding only the
	 * current "+prefix", such as "+33" alone; any other text passes.
	 */
	private boolean validateFields(){
		
		//No errors
		mNumberField.setError(null);
		
		if(StrUtils.isNullOrEmpty(mNumberField.getText().toString())){
			mNumberField.setError("Required");
			return false;
		}
		
		//For only prefix
		if(mCountryItem!=null && (("+"+mCountryItem.getPrefix()).equalsIgnoreCase(mNumberField.getText().toString()))){
			mNumberField.setError("Required");
			return false;
		}
		
		//Default response
		return true;
	}
	
	//################################################################################################
	//RATES SERVICE DELEGATE
	//################################################################################################
	@Override
	public void onRatesServiceRequestStarted() {
		// Started and finished bracket each request, turning the progress indicator on and then
		// off.
		showProgress(true);
	}

	@Override
	public void onRatesServiceRequestFinished() {
		showProgress(false);	
	}

	@Override
	public void onRatesServiceSuccessWithLocation(String location, String number,String rates) {
		//Show dialog with result
		String message="Calling "+location+" cost "+rates;
		// The number is the dialog title; no listener is passed, so the only action is the OK
		// button.
		new AlertController(this).show(true, number, message, "OK", null,null,null);
	}

	@Override
	public void onRatesServiceRequestFinishedWithError(String message,boolean showDialog) {
		
		//Show dialog if need be
		if(showDialog)TalkApplication.getInstance().getAlertItem().showError(this, "Oops...", message);
	}
	
	@Override
	public void onBackPressed(){
		
		//Dismiss keyboard
		dismissKeyboard();
		
		super.onBackPressed();
	}
}
