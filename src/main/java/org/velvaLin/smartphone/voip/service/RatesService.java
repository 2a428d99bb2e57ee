/*
 * Looks up the per-minute rate for a dialed number. requestRatesForNumber normalizes the number,
 * adds the device id and sends the request through WSRest, with this service as its delegate.
 * WSRest then calls WSRESTRequestDidStart and WSRESTRequestDidFinish. Both casts the context to
 * Activity to reach the UI thread, so the service needs an Activity context. The finish handler
 * reads the first entry of "rates", formats its rate and passes location, number and rate to the
 * RatesServiceDelegate, or sends it an error text from resources.
 */
package org.velvaLin.smartphone.voip.service;

import android.app.Activity;
import android.content.Context;

import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.service.BaseService;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.RatesData;

public class RatesService extends BaseService implements WSRestDelegate {
	private static final String INTERNATIONAL_DIALING_PREFIX = "011";
	/**
	 * Passed to execute and checked in the finish handler, and a response with any other tag is
	 * ignored.
	 */
	private static final String kTagPayload_rates = "kTagPayload_rates";
	private WSRest mRestClient;
	private RatesServiceDelegate mDelegate;
	private RatesData mRatesData;

	public RatesService(Context context, RatesServiceDelegate delegate) {
		super(context);
		mDelegate = delegate;
	}
	
	/**
	 * Normalizes the number in a fixed order, plus first, then 011, then the country prefix,
	 * because each step strips from the front of what the previous step left. For example, with
	 * prefix "44" for a country outside the list, "+44123" and "+01144123" both become "01144123".
	 */
	public void requestRatesForNumber(String number, String countryPrefix, String country) {
		// Each request replaces the client and the rates data of the one before.
		mRestClient = new WSRest();
		mRatesData = new RatesData();
		String cleanNumber = number;
		
		boolean shouldPrependIntlPrefix = false;
		boolean prefixWasFound = false;
		
		// REMOVE THE + IF IT IS STILL THERE
		if(cleanNumber.startsWith("+")) {
			Logger.log("Will remove the + from the number");
			cleanNumber = cleanNumber.substring(1);
			shouldPrependIntlPrefix = true;
		}
		
		// REMOVE THE 011 IF IT IS STILL THERE
		if(cleanNumber.startsWith(INTERNATIONAL_DIALING_PREFIX)) {
			Logger.log("Will remove the %s from the number", INTERNATIONAL_DIALING_PREFIX);
			cleanNumber = cleanNumber.substring(INTERNATIONAL_DIALING_PREFIX.length());
			shouldPrependIntlPrefix = true;
		}
		
		// INSPECT IF THE PHONE NUMBER ENTERED BY THE USER HAS THE SAME COUNTRY PREFIX
		if(cleanNumber.startsWith(countryPrefix)) {
			Logger.log("Will remove the prefix %s because user entered it manually", countryPrefix);
			cleanNumber = cleanNumber.substring(countryPrefix.length());
			prefixWasFound = true;
		} else {
			Logger.log("Oops... the sent prefix is not good");
		}
		
		String finalNumber = "";
		// For example, country "USA", prefix "1" and number "+15551234" lose the plus to give
		// "15551234", then lose the "1" to give "5551234". USA is in the list, so no 011 is added
		// and the result is "15551234".
		if(prefixWasFound) {
			String composedNumberPrefix = "";
			if(!Arrays.asList(countryWithoutDialingPrefixes()).contains(country))
				// COUNTRIES OUTSIDE THE LIST NEED THE 011 INTERNATIONAL PREFIX
				composedNumberPrefix = INTERNATIONAL_DIALING_PREFIX;
			
			finalNumber = composedNumberPrefix + countryPrefix + cleanNumber;
		} else {
			// THE COUNTRY PREFIX WAS NOT FOUND, SO KEEP THE NUMBER AND ONLY RESTORE 011 IF IT HAD + OR 011
			finalNumber = (shouldPrependIntlPrefix ? INTERNATIONAL_DIALING_PREFIX : "") + cleanNumber;
		}
		
		mRatesData.setPhoneNumber(finalNumber);
		mRatesData.setDeviceId(AccountDAO.getInstance().getDeviceId());
		// The query part of the URL comes from the rates data, which now holds the number and the
		// device id.
		String restAPIURL = Settings.API_RATES_REQUEST + mRatesData.url();
		
		mRestClient
			.withURL(restAPIURL)
			.withDefaultHeaders()
			.withHeaderKey(Settings.API_KEY_PHONE)
			.withDelegate(this)
			.withOldBasicAuthentication()
			.execute(kTagPayload_rates);
	}
	
	/**
	 * Matched with List.contains, so the country code must equal one of these strings exactly,
	 * case included. A new array is built on each call.
	 */
	private String[] countryWithoutDialingPrefixes() {
		return new String[] {
			"USA", "CAN", "BHS", "BRB", "AIA", "ATG", "VGB", 
			"VIR", "CYM", "BMU", "GRD", "TCA", "MSR", "MNP",
			"GUM", "ASM", "LCA", "DMA", "VCT", "PRI", "DOM",
			"TTO", "KNA", "JAM"
		};
	}
	
	/**
	 * With no delegate set, the error is dropped.
	 */
	private void respondWithError(String errorMessage, boolean shouldExitPage) {
		if(mDelegate != null)
			mDelegate.onRatesServiceRequestFinishedWithError(errorMessage, shouldExitPage);
	}
	
	/**
	 * Rates below 1 are shown in cents. For example, 0.0456 becomes 4.56 and shows as "4.56¢/min".
	 * A rate of exactly 1 or more keeps its own unit, so 1.5 shows as "1.5/min". The "#.##"
	 * pattern keeps at most two decimals and drops trailing zeros.
	 */
	private String getFormattedRates(double rawRates) {
		String formattedRate = "";
		DecimalFormat decimalFormat = new DecimalFormat("#.##");
		
		if(rawRates < 1) {
			formattedRate = decimalFormat.format(rawRates * 100) + "\u00a2/min";
		} else {
			formattedRate = decimalFormat.format(rawRates) + "/min";
		}
		
		return formattedRate;
	}
	
	@Override
	public void WSRESTRequestDidStart(final String payload) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				if(mDelegate != null)
					mDelegate.onRatesServiceRequestStarted();
			} 
		});
	}
	
	@Override
	public void WSRESTRequestDidFinish(final int statusCode, final Object responseData, final String payload) {
		((Activity)mContext).runOnUiThread(new Runnable() {
			public void run() {
				// The finish callback fires for every response, before any parsing and whatever
				// the status or tag.
				if(mDelegate != null)
					mDelegate.onRatesServiceRequestFinished();
				
				try {
					if(payload.equalsIgnoreCase(kTagPayload_rates)) {
						// Any status other than 200 and 404 is reported as a failed request.
						switch(statusCode) {
							case HttpURLConnection.HTTP_OK: {
								JSONObject rootObject = new JSONObject((String)responseData);
								JSONArray ratesArray = rootObject.optJSONArray("rates");
								
								if(ratesArray != null && ratesArray.length() > 0) {
									// Only the first rate entry is used, and any later ones are
									// ignored.
									JSONObject rateObject = ratesArray.optJSONObject(0);
									
									if(mDelegate != null) {
										String location = rateObject.optString("location");
										String phone = rateObject.optString("called");
										String rate = getFormattedRates(rateObject.optDouble("rate"));
										
										Logger.log("Just got the rate with location: %s, phone: %s, rate: %s", 
												location, phone, rate);
										
										mDelegate.onRatesServiceSuccessWithLocation(location, phone, rate);
									}
								} else {
									// A 200 response with a missing or empty "rates" list is
									// reported as an error, and the page is asked to exit.
									respondWithError(
											mContext.getResources().getString(R.string.nt_error_unable_to_process_request), 
											true);
								}
								
								break;
							}
							
							case HttpURLConnection.HTTP_NOT_FOUND: {
								respondWithError(
										mContext.getResources().getString(R.string.nt_error_unable_to_find_rates), 
										true);
								
								break;
							}
							
							default: {
								respondWithError(
										mContext.getResources().getString(R.string.nt_error_unable_to_process_request), 
										true);
								
								break;
							}
						}
					}
				} catch (Exception e) {
					// A JSON parse failure or a response that is not a String ends here and is
					// reported like any other failed request.
					Logger.log("Unable to process the request for the rates: %s", e.getMessage());
					respondWithError(
							mContext.getResources().getString(R.string.nt_error_unable_to_process_request), 
							true);
				
				}
			}
		});
	}
}
