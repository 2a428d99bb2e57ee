/*
 * Sets up the service connection in startSetup. mService is non-null only after the bind succeeds
 * and the service reports in-app billing as supported, and each entry point checks mService before
 * use. A purchase spans two calls: launchPurchaseFlow stores the request code and listener, and
 * the host activity must pass its results to handleActivityResult, which matches them and clears
 * the listener. Inventory and consume requests each run on a new thread and post their listener
 * back through mHandler on the main looper. Every service call goes through call, which writes the
 * arguments in the order the interface expects.
 */
package org.velvaLin.smartphone.purchase.lib;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.velvaLin.smartphone.common.utils.Logger;

/**
 * In-app billing helper: binds Google Play's billing service (IInAppBillingService, API version 3)
 * and calls it through its binder. Where nothing answers the bind, setup reports billing
 * unavailable and a purchase flow ends unpaid through its listener. Purchases are accepted only
 * with a signature that verifies against the app's public key.
 */
public class IabHelper {

    /**
     * Service response codes 0 to 8, each described by RESPONSE_DESC at the same index.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * Helper codes are negative, from -1001 to -1005, so they never clash with service codes.
     */
    public static final int IABHELPER_USER_CANCELLED = -1005;

    private static final int BILLING_RESPONSE_RESULT_ERROR = 6;
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final int IABHELPER_SEND_INTENT_FAILED = -1004;

    /**
     * Indexed by the response code, so 7 gives "7:Item Already Owned".
     */
    private static final String[] RESPONSE_DESC = {"OK", "User Canceled", "Service Unavailable",
            "Billing Unavailable", "Item unavailable", "Developer Error", "Error", "Item Already Owned",
            "Item not owned"};
    /**
     * Indexed by -1001 - code, so -1001 maps to 0 and -1005 maps to 4.
     */
    private static final String[] IABHELPER_DESC = {"Remote exception during initialization",
            "Bad response received", "Purchase signature verification failed", "Send intent failed",
            "User cancelled"};

    // The service's binder interface and its calls, in the order of its AIDL
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    /**
     * Transaction codes are offsets from FIRST_CALL_TRANSACTION; offset 1 is not called here.
     */
    private static final int CALL_IS_BILLING_SUPPORTED = IBinder.FIRST_CALL_TRANSACTION;
    private static final int CALL_GET_BUY_INTENT = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int CALL_GET_PURCHASES = IBinder.FIRST_CALL_TRANSACTION + 3;
    private static final int CALL_CONSUME_PURCHASE = IBinder.FIRST_CALL_TRANSACTION + 4;
    /**
     * Sent as the first argument of every call.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * The application context, so the helper never holds the activity that created it.
     */
    private Context mContext;
    private String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Null means billing is unusable. It is cleared on a failed check, on disconnect and by
     * dispose.
     */
    private IBinder mService;
    /**
     * Kept only so dispose can unbind; null when no bind was made.
     */
    private ServiceConnection mServiceConn;
    /**
     * Matched against the result's request code; it only counts while mPurchaseListener is
     * non-null.
     */
    private int mRequestCode;
    /**
     * Non-null only while a purchase flow is waiting for its result.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;
    /**
     * Results from the worker threads are posted here so listeners run on the main thread.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper());

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public static String getResponseDesc(int code) {
        if (code >= 0 && code < RESPONSE_DESC.length) {
            return code + ":" + RESPONSE_DESC[code];
        } else if (code <= IABHELPER_REMOTE_EXCEPTION && code >= IABHELPER_USER_CANCELLED) {
            return code + ":" + IABHELPER_DESC[IABHELPER_REMOTE_EXCEPTION - code];
        }
        return code + ":Unknown";
    }

    /**
     * Binds the billing service and checks that it supports in-app items; the listener hears the
     * outcome, at once when no service answers the bind.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package is needed because the platform refuses to bind services by an
        // implicit intent.
        intent.setPackage("com.android.vending");

        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Starts as unavailable, so a null binder reports unavailable.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (service != null) {
                        mService = service;
                        // The reply holds the exception header and then one int, the response
                        // code.
                        Parcel reply = call(CALL_IS_BILLING_SUPPORTED, API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                        response = reply.readInt();
                        reply.recycle();
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Any result other than OK clears the binder, so later calls report billing
                // unavailable.
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    mService = null;
                }
                logDebug("Billing setup finished: %s", getResponseDesc(response));
                listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ?
                        "Setup successful." : "Error checking for billing v3 support."));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Later calls report unavailable until onServiceConnected runs and checks support
                // again.
                mService = null;
            }
        };

        // Binds only when some service matches the intent. On either failure the listener is
        // called before startSetup returns.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            logDebug("No billing service answers the bind");
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        if (mServiceConn != null) {
            // Unbinds only when a bind was made; dispose can be called more than once.
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // Clearing this makes a later purchase result return false from handleActivityResult.
        mPurchaseListener = null;
    }

    /**
     * Starts Google Play's buy screen; the result comes back through handleActivityResult. Without
     * a bound service the flow ends at once, unpaid, through the listener.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Without a checked service, the flow ends before any call is made.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."), null);
            return;
        }
        try {
            Bundle buyIntentBundle = readBundle(call(CALL_GET_BUY_INTENT, API_VERSION,
                    mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData));
            // A missing bundle counts as error 6, and a bundle without RESPONSE_CODE counts as OK.
            int response = responseOf(buyIntentBundle);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // Stored before the screen starts, so its result can be matched to this flow.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // No result will come for a screen that never started, so the flow is closed here.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * True when the result belongs to the purchase flow under way; its listener then hears how it
     * ended.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // False lets the host handle results of other requests, or results when no flow is under
        // way.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback, so a second delivery of the same result returns false.
        mPurchaseListener = null;

        // A null intent counts as error 6; a missing RESPONSE_CODE counts as OK.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            Purchase purchase = null;
            try {
                // The JSON is parsed only after the signature verifies; a parse error reports a
                // bad response.
                purchase = verify(purchaseData, signature) ? new Purchase(purchaseData, signature) : null;
            } catch (Exception e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }
            // An unverified purchase is reported as verification failed, with no purchase passed.
            if (purchase == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
                        "Signature verification failed for sku"), null);
            } else {
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            // For example, RESULT_OK with response 7 lands here with code 7.
            listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
        }
        return true;
    }

    /**
     * Asks the service for the owned items on a worker thread; the listener hears the result on
     * the main thread. Only purchases whose signature verifies go into the inventory.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Each query runs on its own new thread; the binder call blocks until the service answers.
        new Thread(new Runnable() {
            public void run() {
                final Inventory inventory = new Inventory();
                // Stays unavailable when the service is missing before the first page.
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    String continueToken = null;
                    // The first page is asked for with a null token; the loop repeats while the
                    // service returns a continuation token.
                    do {
                        if (mService == null) {
                            break;
                        }
                        Bundle owned = readBundle(call(CALL_GET_PURCHASES, API_VERSION,
                                mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken));
                        response = responseOf(owned);
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            break;
                        }
                        ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                        // Purchases and signatures are paired by index; a page with either list
                        // missing adds nothing.
                        for (int i = 0; purchases != null && signatures != null && i < purchases.size(); i++) {
                            // Purchases that fail verification are left out without any error.
                            if (verify(purchases.get(i), signatures.get(i))) {
                                // The inventory is keyed by SKU, so a later purchase of the same
                                // SKU replaces an earlier one.
                                inventory.addPurchase(new Purchase(purchases.get(i), signatures.get(i)));
                            }
                        }
                        continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continueToken != null);
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                } catch (Exception e) {
                    // Catches JSON errors from Purchase and any index error from uneven lists.
                    response = IABHELPER_BAD_RESPONSE;
                }
                final IabResult result = new IabResult(response, "Inventory refresh");
                mHandler.post(new Runnable() {
                    public void run() {
                        // The listener also gets the purchases gathered before a failure.
                        listener.onQueryInventoryFinished(result, inventory);
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes the purchase on a worker thread, so the item can be bought again; the listener
     * hears the result on the main thread.
     */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        new Thread(new Runnable() {
            public void run() {
                int response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
                try {
                    if (mService != null) {
                        // The service is identified by the purchase token; the SKU is used only in
                        // the result message.
                        Parcel reply = call(CALL_CONSUME_PURCHASE, API_VERSION, mContext.getPackageName(), purchase.getToken());
                        response = reply.readInt();
                        reply.recycle();
                    }
                } catch (RemoteException e) {
                    response = IABHELPER_REMOTE_EXCEPTION;
                }
                // Without a service, the result is billing unavailable and no call is made.
                final IabResult result = new IabResult(response, "Consume of sku " + purchase.getSku());
                mHandler.post(new Runnable() {
                    public void run() {
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }

    // One call to the billing service; the caller reads the answer from the returned parcel and
    // recycles it.
    private Parcel call(int code, Object... args) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token must come first; the service checks it before reading any
            // argument.
            data.writeInterfaceToken(DESCRIPTOR);
            for (Object arg : args) {
                // Integers go in as ints and everything else as strings. A null, such as the first
                // continuation token, fails instanceof and is written as a null string.
                if (arg instanceof Integer) {
                    data.writeInt((Integer) arg);
                } else {
                    data.writeString((String) arg);
                }
            }
            // Flag 0 makes a two-way call that waits for the reply.
            mService.transact(code, data, reply, 0);
            // Rethrows an exception the service wrote into the reply; it must be read before the
            // results.
            reply.readException();
            return reply;
        } catch (RemoteException e) {
            // Recycles the reply on failure; the data parcel is recycled in every case by finally.
            reply.recycle();
            throw e;
        } finally {
            data.recycle();
        }
    }

    private static Bundle readBundle(Parcel reply) {
        // The first int marks presence, and 0 means a null bundle. The reply is recycled here, so
        // callers must not read it again.
        Bundle bundle = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
        reply.recycle();
        return bundle;
    }

    private static int responseOf(Bundle bundle) {
        return bundle == null ? BILLING_RESPONSE_RESULT_ERROR : bundle.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
    }

    // SHA1withRSA signature of the purchase JSON against the app's public key
    private boolean verify(String purchaseData, String signature) {
        try {
            // The key is decoded again on every verification.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            sig.update(purchaseData.getBytes());
            // Any failure, such as bad Base64, a bad key or a null argument, makes verify return
            // false rather than throw.
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            logDebug("Purchase signature not verified: %s", e.getMessage());
            return false;
        }
    }

    private void logDebug(String format, Object... args) {
        if (mDebugLog) {
            Logger.log(format, args);
        }
    }
}
