/*
 * Sells in-app items through Google Play billing and reports each sale to the e-market web
 * service. The constructor starts billing setup, and once setup succeeds the inventory query
 * consumes purchases Play still lists as owned. A payment runs processPaymentForItem, then the
 * Play purchase flow, which returns through onActivityResult to onIabPurchaseFinished. A verified
 * purchase is consumed, and onConsumeFinished posts its data to the server, whose reply reaches
 * the delegate through WSRESTRequestDidFinish. The context must be an Activity, because it is cast
 * for the purchase flow and for posting callbacks to the UI thread.
 */
package org.velvaLin.smartphone.purchase.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.BaseService;
import org.velvaLin.smartphone.common.utils.Base64;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.IabPurchaseData;
import org.velvaLin.smartphone.common.ws.json.ShowItemsData;
import org.velvaLin.smartphone.purchase.lib.IabHelper;
import org.velvaLin.smartphone.purchase.lib.IabResult;
import org.velvaLin.smartphone.purchase.lib.Inventory;
import org.velvaLin.smartphone.purchase.lib.Purchase;
import org.velvaLin.smartphone.purchase.model.PurchaseItem;

public class PurchaseService extends BaseService implements WSRestDelegate,
        IabHelper.QueryInventoryFinishedListener, IabHelper.OnConsumeFinishedListener,
        IabHelper.OnIabPurchaseFinishedListener {

    private PurchaseServiceDelegate mDelegate; // App delegate
    private IabPurchaseData mIabPurchaseData; // Google purchase data set
    private IabHelper mGoogleIab; // Google services client
    private PurchaseItem mPurchaseItem; // Current purchase item
    /**
     * Stays false until setup reports success, so a payment started earlier ends at once as
     * billing unavailable.
     */
    private boolean mWalletEnabled; // Whether the wallet is enabled
    /**
     * Routes the next inventory result to the delegate as a SKU lookup instead of consuming
     * purchases. It is set by requestGoogleItemForItem and cleared by processPaymentForItem.
     */
    private boolean mIsRequestGoogleItems; // Whether a Google item query is under way
    private WSRest mRestClient; // REST client instance
    private static final String kTagPayload_availableitems = "kTagPayload_availableitems"; // Key identifying the data set for the app
    private static final String kTagPayload_purchaseitem = "kTagPayload_purchaseitem"; // Key identifying the data set for the app
    /**
     * Passed to launchPurchaseFlow; the host activity must forward its onActivityResult to this
     * class so IabHelper can match the result to this flow.
     */
    public static final int REQUEST_PURCHASE_SERVICE = 10003; // Request code for the purchase flow
    /**
     * Joins email, item code and price in the developer payload. It holds no regular-expression
     * metacharacters, so split treats it literally.
     */
    private static final String GOOGLE_PAYLOAD_SEPARATOR = "!@!";
    private static final String GOOGLE_PAYLOAD_DIVIDER = ",";

    // Google Play public key
    private static final String GOOGLE_PUBLIC_KEY_BASE64 = "YOUR_GOOGLE_PLAY_PUBLIC_KEY";

    // Constructor
    public PurchaseService(Context context, PurchaseServiceDelegate delegate) {
        super(context);
        mDelegate = delegate;

        // Create the IAB (Google Wallet) client
        mGoogleIab = new IabHelper(context, GOOGLE_PUBLIC_KEY_BASE64);
        mGoogleIab.enableDebugLogging(true);

        // Setup runs asynchronously; billing stays disabled until this listener reports success.
        mGoogleIab.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                if (!result.isSuccess()) {
                    // IAB could not be enabled
                    mWalletEnabled = false;
                } else {
                    // IAB works
                    Logger.log("Google IAB enabled");
                    mWalletEnabled = true;

                    // Fetch the purchase information
                    mGoogleIab.queryInventoryAsync(PurchaseService.this);
                }
            }
        });
    }

    // Ask which items are available for purchase in this category
    public void requestPurchaseItemsForCategory(String category,
            String subCategory) {
        ShowItemsData itemData = new ShowItemsData();
        itemData.setCategory(category);
        itemData.setSubCategory(subCategory);
        // The catalogue request carries the category, sub-category and device id, which url()
        // encodes into the address.
        itemData.setDeviceId(AccountDAO.getInstance().getDeviceId());

        // Start the client
        mRestClient = new WSRest();

        // Web service composition
        String url = Settings.API_EMARKET_ITEM_AVAILABILITY + itemData.url();

        // Tagged kTagPayload_availableitems so that the response is parsed as a list of items.
        mRestClient.withURL(url).withDefaultHeaders()
                .withHeaderKey(Settings.API_KEY_EMARKET).withDelegate(this)
                .withOldBasicAuthentication()
                .execute(kTagPayload_availableitems);
    }

    // Mark the Google item query
    public void requestGoogleItemForItem(PurchaseItem item) {
        // No query starts here; the flag only changes how the next onQueryInventoryFinished result
        // is handled, and in this class that query is started only from the setup callback.
        mIsRequestGoogleItems = true;
    }

    // Payment process
    public void processPaymentForItem(PurchaseItem item) {
        mIsRequestGoogleItems = false;
        // A fresh data set for each payment; onConsumeFinished fills it and posts it.
        mIabPurchaseData = new IabPurchaseData();
        mPurchaseItem = item;

        if (mDelegate != null) {
            // Lets the delegate show progress; onIabPurchaseFinished sends the matching finish
            // notice as its first step.
            mDelegate.onPurchaseServiceRequestDidStartWithPayload(kTagPayload_purchaseitem);
        }

        // Built after mPurchaseItem is set, so it carries this item's code and price. For example,
        // code C100 at price 1.99 gives "<email>!@!C100!@!1.99".
        String payload = constructDeveloperPayload();
        // Without a working billing setup the purchase ends here, unpaid.
        if (!mWalletEnabled) {
            // Goes through the normal completion path, so the delegate still gets its finish
            // notice and the user sees the error.
            onIabPurchaseFinished(new IabResult(IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, null), null);
            return;
        }
        // The SKU is the item code in lower case; the result returns through onActivityResult and
        // then onIabPurchaseFinished.
        mGoogleIab.launchPurchaseFlow((android.app.Activity) mContext,
                mPurchaseItem.getCode().toLowerCase(), REQUEST_PURCHASE_SERVICE,
                this, payload);
    }

    public void onDestroy() {
        if (mGoogleIab != null) {
            // Afterwards mGoogleIab is null, so onActivityResult, the purchase flow and
            // consumption must not be used again.
            mGoogleIab.dispose();
        }
        mGoogleIab = null;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns whether IabHelper handled the result, so the activity can deal with other
        // request codes itself.
        return mGoogleIab.handleActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void WSRESTRequestDidStart(final String payload) {
        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mDelegate != null) {
                    mDelegate.onPurchaseServiceRequestDidStartWithPayload(payload);
                }
            }
        });
    }

    @Override
    public void WSRESTRequestDidFinish(final int statusCode,
            final Object response, final String tagPayload) {

        Logger.log("------------> Here is the response: %s", response);

        ((Activity) mContext).runOnUiThread(new Runnable() {
            public void run() {
                if (mDelegate != null) {
                    // The finish notice comes before parsing, so progress ends even if the body
                    // fails to parse.
                    mDelegate.onPurchaseServiceRequestDidFinishWithPayload(tagPayload);
                }
                try {
                    if (tagPayload.equalsIgnoreCase(kTagPayload_availableitems)) {
                        if (statusCode == 200) { // All OK
                            // Only a 200 response is parsed; any other status gives the delegate
                            // no item list.
                            JSONObject json = new JSONObject((String) response);
                            JSONArray array = json.getJSONArray("items");
                            handleAvailablePurchaseItems(array);
                        }
                    } else if (tagPayload
                            .equalsIgnoreCase(kTagPayload_purchaseitem)) {
                        // Any status other than 200 from the purchase report counts as a failed
                        // purchase of the current item.
                        if (statusCode != 200) {
                            mDelegate.onPurchaseServiceDidFinishForItem(
                                    mPurchaseItem, false,
                                    "Unable to complete purchase");
                        } else if (mDelegate != null) {
                            mDelegate.onPurchaseServiceDidFinishForItem(
                                    mPurchaseItem, true, "Successfull");
                        }
                    }
                } catch (Exception e) {
                    // Parsing errors, including a missing item field, are only logged.
                    Logger.log("Unable to process request: %s", e.getMessage());
                }
            }
        });
    }

    // Turns the JSON array into a list of purchase items and passes it to the delegate
    private void handleAvailablePurchaseItems(JSONArray array)
            throws JSONException, ParseException {
        List<PurchaseItem> payload = new ArrayList<PurchaseItem>();
        // A null or empty array still hands the delegate an empty list.
        if (array != null && array.length() > 0) {
            // Build a purchase item from each JSON object
            for(int i = 0 ; i < array.length() ; i++){
                JSONObject jObject = (JSONObject) array.get(i);
                // Every one of these keys is required; a missing one throws JSONException, which
                // aborts the whole list.
                PurchaseItem item = new PurchaseItem(jObject.getInt("id"),
                        jObject.getString("name"),
                        jObject.getString("description"),
                        jObject.getInt("quantity"), jObject.getString("unit"),
                        jObject.getString("code"), jObject.getDouble("price"),
                        jObject.getInt("promotional"),
                        jObject.getString("startdate"),
                        jObject.getString("enddate"),
                        jObject.getString("category"), jObject.getInt("status"),
                        jObject.getInt("available"));
                payload.add(item);

                if(jObject.has("errors")){
                    // Exactly one item is added per pass, so index i is the item just added.
                    payload.get(i).setErrors(jObject.getString("errors"));
                }
                if(jObject.has("fees")){
                    // The fees are read as a string and then parsed again as a JSON array.
                    payload.get(i).setFees(new JSONArray(jObject.getString("fees")));
                }
            }
        }

        if (mDelegate != null) {
            mDelegate.onPurchaseServiceItemsAvailable(payload);
        }
    }

    private String constructDeveloperPayload() {
        if (mPurchaseItem != null) {
            // The price is appended as a double, so its text has the same form as the
            // Double.toString used in verifyDeveloperPayload.
            return AccountDAO.getInstance().getEmail() + GOOGLE_PAYLOAD_SEPARATOR +
                   mPurchaseItem.getCode() + GOOGLE_PAYLOAD_SEPARATOR +
                   mPurchaseItem.getPrice();
        }
        // Null only when no item is set.
        return null;
    }

    private boolean verifyDeveloperPayload(Purchase purchase) {
        if (purchase == null) {
            return false;
        }

        // A limit of -1 keeps trailing empty parts, so every separator yields a field; fewer than
        // three fields makes the checks below throw, and the purchase is rejected.
        String[] payload = purchase.getDeveloperPayload().split(GOOGLE_PAYLOAD_SEPARATOR, -1);
        boolean isCorrect = false;

        try {
            // --- Reality checks required --- //
            // 1.) Email must match
            // 2.) SKU must match
            // 3.) Price must match

            isCorrect = (true);
            // All three checks must hold. Email and code are compared ignoring case, and the price
            // is compared as text against the item now being bought.
            isCorrect &= (payload[0].equalsIgnoreCase(AccountDAO.getInstance().getEmail()));
            isCorrect &= (payload[1].equalsIgnoreCase(mPurchaseItem.getCode()));
            isCorrect &= (payload[2].equalsIgnoreCase(Double.toString(mPurchaseItem.getPrice())));
        }catch (Exception e){
            Logger.log("Unable to validate developer payload: %s", e.getMessage());
            // A missing field or an unset current item ends here and rejects the purchase.
            return false;
        }
        return isCorrect;
    }

    /* -- Delegation from IabHelper -- */

    @Override
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        // The purchase flow has ended, so the progress shown by processPaymentForItem goes.
        if (mDelegate != null) {
            // This runs before any check, so the progress started in processPaymentForItem ends on
            // every path through this method.
            mDelegate.onPurchaseServiceRequestDidFinishWithPayload(kTagPayload_purchaseitem);
        }
        if (result.isFailure()) {
            // A cancellation by the user shows no error
            if (result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED) {
                // Other failures show the numeric response code to the user.
                TalkApplication.getInstance().getAlertItem().showError((Activity) mContext,"Oops", "Error purchasing: " + result.getResponse());
            }
            return;
        } else if (!verifyDeveloperPayload(purchase)) {
            // The developer payload does not match the current purchase
            TalkApplication.getInstance().getAlertItem().showError((Activity) mContext,
                    mContext.getResources().getString(R.string.string_oops),
                    mContext.getResources().getString(R.string.nt_error_purchase_hold));
            // A successful purchase whose payload does not match is neither consumed nor reported.
            return;
        }

        // If the purchase is for the current item, consume it
        if(mPurchaseItem != null){
            // Only the item being bought is consumed; a purchase of another SKU waits for the
            // consuming pass after the next setup.
            if (purchase.getSku().equalsIgnoreCase(mPurchaseItem.getCode())) {
                // Consume the item so it can be bought again
                mGoogleIab.consumeAsync(purchase, this);
                Logger.log("Purchase finished, will consume the item now");
            }
        }
    }

    @Override
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
        if(mIsRequestGoogleItems){
            if(mDelegate != null){
                // A failed query gives no inventory, and no item may be set yet: then nothing is
                // retrieved. The result flag is not checked.
                boolean retrieved = inventory != null && mPurchaseItem != null;
                // The SKU is looked up in lower case with Locale.US, matching the lower-cased code
                // used to launch the purchase.
                mDelegate.onPurchaseServiceDidFinishedRequestingGoogleItemWithStatus(retrieved, retrieved ? inventory.getSkuDetails(mPurchaseItem.getCode().toLowerCase(Locale.US)) : null);
            }
            // This branch never consumes, even when the query succeeded.
            return;
        }

        if(result.isFailure()){
            Logger.log("Unable to query inventory");
            return;
        }

        // At first we consume all unsettled purchases
        List<Purchase> items = inventory.getAllPurchases();
        for (Purchase item : items) {
            mGoogleIab.consumeAsync(item, this);
        }
    }

    @Override
    public void onConsumeFinished(Purchase purchase, IabResult result) {
        // If the consumption succeeded, report the purchase to the server
        if(result.isSuccess()){
            // Pending purchases may be consumed before a payment has started
            if (mIabPurchaseData == null) {
                // Purchases consumed after setup can arrive before any payment has started, when
                // no data set exists yet.
                mIabPurchaseData = new IabPurchaseData();
            }
            mIabPurchaseData.setDeviceId(AccountDAO.getInstance().getDeviceId());
            mIabPurchaseData.setUsername(AccountDAO.getInstance().getEmail());
            mIabPurchaseData.setPayload(purchase.getDeveloperPayload());
            mIabPurchaseData.setPurchaseSku(purchase.getSku());
            mIabPurchaseData.setPurchaseId(purchase.getOrderId());
            mIabPurchaseData.setPurchaseState(Integer.toString(purchase.getPurchaseState()));
            // The original purchase JSON is Base64-encoded from its bytes in the platform default
            // charset; the signature is passed along unchanged.
            mIabPurchaseData.setPurchaseData(Base64.encode(purchase.getOriginalJson().getBytes()));
            mIabPurchaseData.setPurchseSignature(purchase.getSignature());

            Logger.log("onConsumeFinished payload: %s",purchase.getDeveloperPayload());
            Logger.log("onConsumeFinished sku: %s",purchase.getSku());
            Logger.log("onConsumeFinished Order id: %s",purchase.getOrderId());
            Logger.log("onConsumeFinished Purchase state: %s",purchase.getPurchaseState());
            Logger.log("onConsumeFinished Purchase data: %s",purchase.getOriginalJson());
            Logger.log("onConsumeFinished Purchase signature: %s",purchase.getSignature());

            // Send the data set to the web service
            mRestClient = new WSRest();

            // web service composition
            String url = Settings.API_EMARKET_ITEM_PURCHASE;

            // The purchase data goes to the purchase endpoint as a JSON body.
            mRestClient.withURL(url).withBody(mIabPurchaseData.json()).withDefaultHeaders()
                    .withHeaderKey(Settings.API_KEY_EMARKET)
                    .withDelegate(this).withOldBasicAuthentication().execute(
                    kTagPayload_purchaseitem);

        }
    }
}
