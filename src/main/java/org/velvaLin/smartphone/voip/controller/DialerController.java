/*
 * A dial-pad fragment that builds a number in a text field from keypad taps and either places a
 * call or, in input mode, hands the number to the host messaging screen. Each edit rewrites the
 * whole field and then recolours the leading "+prefix" of the current country. Choosing a country
 * from the picker swaps that prefix in place and saves it to the account. The fragment registers
 * with the credit service while its view exists, asks for the balance on each resume and shows the
 * formatted amount on the credit button.
 */
package org.velvaLin.smartphone.voip.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.base.BaseFragment;
import org.velvaLin.smartphone.common.controller.AdvancedSettingsController;
import org.velvaLin.smartphone.common.controller.CountrySelectController;
import org.velvaLin.smartphone.common.model.CountryItem;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.DialerUtils;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.messaging.controller.NewMessageDialerController;
import org.velvaLin.smartphone.purchase.controller.PurchaseCreditController;
import org.velvaLin.smartphone.purchase.service.CreditService;
import org.velvaLin.smartphone.purchase.service.CreditServiceDelegate;

/**
 * Serves as its own credit-service delegate, so the credit callbacks below can write into this
 * fragment's views.
 */
public class DialerController extends BaseFragment implements CreditServiceDelegate{

	/**
	 * Set by onCreateView before init runs; init and every helper look up views through it, so
	 * init cannot run earlier.
	 */
	private View mRootView;

	/**
	 * Public keys for callers. Only kTagInputMode is read in this code, from the fragment
	 * arguments.
	 */
	public static final String kTagNumber = "kTagNumber";
	public static final String kTagInputMode = "kTagInputMode";
	private EditText mNumberField;
	private View mCallButton;
	private ImageButton mBackspace;
	private TextView mSelectCountryButton;
	/**
	 * The country whose prefix is coloured, stripped on country change and checked when dialling.
	 * It is seeded from the account and replaced only after a successful country pick.
	 */
	private CountryItem mCountryItem;
	/**
	 * When true, the OK button reports the number to the host activity instead of calling it.
	 */
	private boolean mInputMode;

	/**
	 * Wires every keypad button to one shared listener and tells the buttons apart by integer
	 * tags. Digits 0 to 9 carry their own value, star is 10, hash 11, call 13 and backspace 15.
	 */
	@Override
	protected void init() {
		mCallButton = mRootView.findViewById(R.id.screen_home_dialer_button_call);
		mBackspace = mRootView.findViewById(R.id.screen_home_dialer_backspace);
		mSelectCountryButton = mRootView.findViewById(R.id.dialer_fragment_country);
		mCallButton.setOnClickListener(mOnDialerClick);
		mBackspace.setOnClickListener(mOnDialerClick);
		mCallButton.setTag(13);
		mBackspace.setTag(15);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_0), "0", "+", 0, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_1), "1", "", 1, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_2), "2", "ABC", 2, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_3), "3", "DEF", 3, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_4), "4", "GHI", 4, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_5), "5", "JKL", 5, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_6), "6", "MNO", 6, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_7), "7", "PQRS", 7, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_8), "8", "TUV", 8, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_9), "9", "WXYZ", 9, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_star), "*", "", 10, mOnDialerClick);
		DialerUtils.setDialerTextButton(mRootView.findViewById(R.id.screen_home_dialer_button_sharp), "#", "", 11, mOnDialerClick);
		mNumberField = mRootView.findViewById(R.id.screen_home_dialer_num_field);
		// Keeps the system keyboard from opening, so input comes only from the on-screen pad.
		mNumberField.setShowSoftInputOnFocus(false);
		mCountryItem = new CountryItem(AccountDAO.getInstance().getCountryName(), AccountDAO.getInstance().getCountryCode(), AccountDAO.getInstance().getCountryPrefix());

		// Opens the country picker with the current code preselected; the result comes back in
		// onActivityResult under SELECT_REQUEST.
		mSelectCountryButton.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {

				Bundle data = new Bundle();
				data.putString(CountrySelectController.kTagIntentExtra_selection, mCountryItem.getCode());
				startActivityForResult(new Intent(getActivity(), CountrySelectController.class).putExtras(data), CountrySelectController.SELECT_REQUEST);
			}
		});

		// Reset first so a fragment created without arguments, or without this key, stays in
		// calling mode.
		mInputMode = false;
		Bundle bundle = getArguments();
		if (bundle != null && bundle.containsKey(kTagInputMode)) {
			mInputMode = bundle.getBoolean(kTagInputMode);
		}

		// Input mode hides the credit, contact and country controls and turns the call button into
		// an OK checkmark.
		if (mInputMode) {
			mRootView.findViewById(R.id.screen_home_dialer_button_credit).setVisibility(View.INVISIBLE);
			mRootView.findViewById(R.id.screen_home_dialer_button_contact).setVisibility(View.INVISIBLE);
			mSelectCountryButton.setVisibility(View.INVISIBLE);
			((ImageView) mCallButton.findViewById(R.id.view_dialer_button_call_icon)).setImageResource(R.drawable.checkmark_64);
			((TextView) mCallButton.findViewById(R.id.view_dialer_button_call_text)).setText("OK");
		}

		// The delegate is added on every init, that is on every onCreateView, and removed with the
		// view.
		CreditService.getInstance().addDelegate(this);
	}

	/**
	 * Removes the delegate added in init, so each view lifetime adds and removes it exactly once.
	 */
	@Override
	public void onDestroyView() {
		CreditService.getInstance().removeDelegate(this);
		super.onDestroyView();
	}

	/**
	 * Asks for a fresh balance every time the fragment is shown; the answer arrives through
	 * onCreditServiceCreditAvailable.
	 */
	@Override
	public void onResume() {
		super.onResume();
		CreditService.getInstance().requestCredit();
	}

	/**
	 * Single handler for all pad buttons. The tag is parsed from its string form, so every button
	 * wired to it needs a numeric tag.
	 */
	private final View.OnClickListener mOnDialerClick = new View.OnClickListener() {
		@Override public void onClick(View view) {

			int index = Integer.parseInt(view.getTag().toString());
			switch (index) {
				case 13:
					//call or checked
					String destNumber = mNumberField.getText().toString().trim();
					// In input mode the host activity is cast to NewMessageDialerController, so
					// this mode is only usable under that activity.
					if (mInputMode) {
						((NewMessageDialerController) getActivity()).handleSelectedNumber(destNumber);
					} else {
						dialNumber(destNumber);
						// The field is cleared only after the call is handed off, because
						// dialNumber reads the country prefix from the field's current text.
						appendDeleteAll();
					}
					break;
				case 15:
					//del
					appendDelete();
					break;
				// Any other tag is a key: 10 and 11 map to the symbols and the rest are written as
				// their own digit.
				default:
					String value;
					if (index == 10) {
						value = "*";
					} else if (index == 11) {
						value = "#";
					} else {
						value = Integer.toString(index);
					}
					appendText(value);
					break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation must come before init, and init before the listeners below, because they use
		// fields that init assigns.
		mRootView = inflater.inflate(R.layout.dialer_fragment, container, false);
		init();
		// Long-pressing 0 types "+", the secondary label set on that key.
		mRootView.findViewById(R.id.screen_home_dialer_button_0).setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View view) {
				appendText("+");
				return true;
			}
		});
		mRootView.findViewById(R.id.screen_home_dialer_button_credit).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				Logger.log("Will present the credit screen");
				startActivity(new Intent(getActivity(), PurchaseCreditController.class));
			}
		});
		mRootView.findViewById(R.id.screen_home_dialer_button_contact).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				Logger.log("Will present the contact screen");
				startActivity(new Intent(getActivity(), ContactController.class));
			}
		});


		mRootView.findViewById(R.id.screen_home_dialer_button_contact).setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View view) {
				// A long press on the contact button opens advanced settings only when the field
				// equals this exact sequence, and is then consumed. Otherwise returning false lets
				// the regular click handling continue.
				if (mNumberField.getText().toString().equals("*#361*80#782*#")) {//advanced setting
					startActivity(new Intent(getActivity(), AdvancedSettingsController.class));
					appendDeleteAll();
					return true;
				}
				return false;
			}
		});

		// Keeps the cursor at the end whenever the text is non-empty, since programmatic setText
		// would otherwise leave it at the start.
		mNumberField.addTextChangedListener(new TextWatcher() {
			@Override public void afterTextChanged(Editable editable) {
				if (!StrUtils.isNullOrEmpty(mNumberField.getText().toString())) {
					mNumberField.setSelection(mNumberField.getText().toString().length());
				}
			}

			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});

		// Clears the field. Returning false lets the normal click also fire, but appendDelete then
		// finds an empty field and does nothing.
		mBackspace.setOnLongClickListener(new View.OnLongClickListener() {
			@Override public boolean onLongClick(View view) {
				appendDeleteAll();
				return false;
			}
		});

		return mRootView;
	}

	/**
	 * Only the country picker's request is handled here; other request codes go to the base class.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case CountrySelectController.SELECT_REQUEST: {
				if (resultCode == Activity.RESULT_OK) {
					CountryItem item = new CountryItem(
							data.getStringExtra(CountrySelectController.kTagIntentExtra_name),
							data.getStringExtra(CountrySelectController.kTagIntentExtra_code),
							data.getStringExtra(CountrySelectController.kTagIntentExtra_prefix)
					);
					Logger.log("Selected country item: %s", item);
					// Built from the previous country, before mCountryItem is replaced. For
					// example, with old prefix "1", field "+15551234" and new prefix "44", it
					// becomes "5551234" and then "+445551234".
					String selectedCountryPrefix = "+" + mCountryItem.getPrefix();
					//remove the previous country prefix if it exist
					if (getNumber().startsWith(selectedCountryPrefix)) {
						mNumberField.setText(getNumber().substring(selectedCountryPrefix.length()));
					}
					mCountryItem = item;
					// The new prefix is added even if the old one was absent, so a bare "555"
					// becomes "+44555".
					mNumberField.setText("+" + item.getPrefix() + getNumber());
					formatFieldWithCountryCode(item.getPrefix());
					mSelectCountryButton.setText("Selected Country (" + item.getCode() + ")");
					// Saves the choice to the account, so the next init starts with this country.
					AccountDAO.getInstance().setCountry(item.getName(), item.getCode(), item.getPrefix());
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}

	/**
	 * Strips "+prefix" in two cases: when five or fewer characters follow it, or when what follows
	 * starts with one of the listed 18xx codes. With prefix "1", "+112345" has 7 − 2 = 5
	 * characters left and is dialled as "12345". "+18005551234" is dialled as "18005551234". Other
	 * numbers are passed to makeCall unchanged.
	 */
	private void dialNumber(String number) {
		if (rawHasPrefix(mCountryItem.getPrefix()) && number.length() - (mCountryItem.getPrefix().length() + 1) <= 5) {
			//dialing a number that is less than 5 digits
			Logger.log("Dialing a number that is less than 5 digits and will remove the prefix for it.");
			number = number.substring(mCountryItem.getPrefix().length() + 1);
		} else if (rawHasPrefix(mCountryItem.getPrefix()) && number.substring(mCountryItem.getPrefix().length() + 1).matches("(1800|1844|1855|1866|1877|1888|1833).*")) {
			//dialing a 8YY number
			Logger.log("Dialing a 8YY number, will remove the prefix for it.");
			number = number.substring(mCountryItem.getPrefix().length() + 1);
		}
		TalkApplication.getInstance().makeCall(getActivity(), number);
	}

	/**
	 * Writes the formatted balance into the text view nested inside the credit button.
	 */
	private void updateCredit(String credit) {
		((TextView) mRootView.findViewById(R.id.screen_home_dialer_button_credit).findViewById(R.id.view_dialer_button_credit_text)).setText(credit);
	}

	/**
	 * Normalises the prefix to start with "+", writes prefix plus number, updates the country
	 * label from the account code and then applies the prefix colouring.
	 */
	private void initTextWith(String prefix, String number) {
		if (!StrUtils.isNullOrEmpty(prefix) && !prefix.startsWith("+")) {
			prefix = "+" + prefix;
		}
		mNumberField.setText(prefix + number);
		mNumberField.setSelection(mNumberField.getText().toString().length());
		mSelectCountryButton.setText("Selected Country (" + AccountDAO.getInstance().getCountryCode() + ")");
		formatFieldWithCountryCode(prefix);
	}

	/**
	 * Rewrites the field as a Spannable whose first countryCodePrefix.length() characters are
	 * tinted. With "+44" and "+44555", characters 0 to 2 are coloured. An empty prefix is a prefix
	 * of every string, so the span has zero length.
	 */
	private void formatFieldWithCountryCode(String countryCodePrefix) {
		if (!StrUtils.isNullOrEmpty(countryCodePrefix) && !countryCodePrefix.startsWith("+")) {
			countryCodePrefix = "+" + countryCodePrefix;
		}
		if (getNumber().startsWith(countryCodePrefix)) {
			Spannable colorText = new SpannableString(getNumber());
			colorText.setSpan(new ForegroundColorSpan(Color.parseColor("#86B8D0")), 0, countryCodePrefix.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			mNumberField.setText(colorText);
		} else {
			mNumberField.setText(getNumber());
		}
		// Setting text moves the cursor, so it is put back at the end after each reformat.
		mNumberField.setSelection(mNumberField.getText().toString().length());
	}

	/**
	 * Checks the field text, not a passed-in number, for the prefix, adding "+" if it is missing.
	 */
	private boolean rawHasPrefix(String countryPrefix) {
		String prefix = countryPrefix;
		if (!countryPrefix.startsWith("+")) {
			prefix = "+" + countryPrefix;
		}
		return getNumber().startsWith(prefix);
	}

	/**
	 * Appends at the end of the text, not at the cursor, then reformats so the prefix colour
	 * follows the new text.
	 */
	private void appendText(String text) {
		mNumberField.setText(getNumber() + text);
		formatFieldWithCountryCode(mCountryItem.getPrefix());
	}

	/**
	 * Removes the last character, and does nothing on an empty field. Once the "+prefix" is no
	 * longer intact, the country label goes back to "Select Country".
	 */
	private void appendDelete() {
		if (!StrUtils.isNullOrEmpty(getNumber())) {
			mNumberField.setText(getNumber().substring(0, getNumber().length() - 1));
			formatFieldWithCountryCode(mCountryItem.getPrefix());

			if (!rawHasPrefix(mCountryItem.getPrefix())) {
				mSelectCountryButton.setText("Select Country");
			}

		}
	}

	/**
	 * Clears the field and resets the country label, since an empty field cannot start with
	 * "+prefix".
	 */
	private void appendDeleteAll() {
		mNumberField.setText("");
		formatFieldWithCountryCode(mCountryItem.getPrefix());
		if (!rawHasPrefix(mCountryItem.getPrefix())) {
			mSelectCountryButton.setText("Select Country");
		}
	}

	/**
	 * Plain string of the field, without the colour span.
	 */
	private String getNumber() {
		return mNumberField.getText().toString();
	}

	/**
	 * The amount is ignored and only a non-empty formatted string is shown. The update is posted
	 * to the UI thread because it changes a view.
	 */
	@Override public void onCreditServiceCreditAvailable(double amount, final String formatted) {
		mBaseActivity.runOnUiThread(new Runnable() {
			@Override public void run() {
				if (!StrUtils.isNullOrEmpty(formatted)) {
					updateCredit(formatted);
				}
			}
		});

	}

	@Override public void onCreditServiceRequestDidFinished() {

	}

	@Override public void onCreditServiceRequestDidStart() {

	}
}
