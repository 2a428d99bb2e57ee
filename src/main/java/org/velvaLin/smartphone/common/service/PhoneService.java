/*
 * Fetches this device's phone numbers from the server through one shared instance.
 * requestPrimaryDid sends a GET for the current user, carrying the device id, and tags it with
 * that device id. The finish callback is moved to the main thread and checked against the device
 * id current at that moment. A matching 200 answer is parsed into PhoneItems; the first primary
 * one is stored in AccountDAO, and then the delegate receives the full list followed by the
 * primary. Only one delegate is held, so setting one replaces the last.
 */
package org.velvaLin.smartphone.common.service;

import android.os.Handler;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.PhoneItem;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.Logger;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.RequestData;

/**
 * Looks up the phone numbers (DIDs) of the current device. The server answers
 * {"dids":[{"did":"15551234567","nt_primary":"1","texting":true}, ...]}; the primary number and its
 * texting flag are stored in AccountDAO.
 */
public class PhoneService extends BaseService implements WSRestDelegate {

    private static PhoneService sInstance;
    /**
     * Prefix of the request tag; the device id is appended so an answer can be matched to the
     * device it was asked for.
     */
    private static final String kTagPayload_primarydid = "kTagPayload_primarydid";

    /**
     * Each request replaces the client, so only the latest one is referenced here.
     */
    private WSRest mRestClient;
    private PhoneServiceDelegate mDelegate;

    private PhoneService() {
        super(TalkApplication.getInstance());
    }

    public static PhoneService getInstance() {
        if (sInstance == null) sInstance = new PhoneService();
        return sInstance;
    }

    public void setDelegate(PhoneServiceDelegate delegate) {
        mDelegate = delegate;
    }

    public void requestPrimaryDid() {
        RequestData data = new RequestData();
        // The device id reaches the server in the string that data.url() appends to the user's
        // URL.
        data.setDeviceId(AccountDAO.getInstance().getDeviceId());

        mRestClient = new WSRest();
        mRestClient
                .withURL(String.format(Settings.API_PHONE_PRIMARY_DID, AccountDAO.getInstance().getUserId()) + data.url())
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this)
                .withRequestType(WSRest.WSType.kWsRestTypeGET)
                .execute(kTagPayload_primarydid + AccountDAO.getInstance().getDeviceId());
    }

    @Override
    public void WSRESTRequestDidStart(String tag) {
        if (mDelegate != null) mDelegate.onPhoneServiceRequestDidStart();
    }

    @Override
    public void WSRESTRequestDidFinish(final int status, final Object body, final String tag) {
        // Handled on the main thread, where the account moves to another device, so that an answer
        // for a device the account has since left is dropped.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                didFinish(status, body, tag);
            }
        });
    }

    private void didFinish(int status, Object body, String tag) {
        // Finished is reported before the tag check, so the delegate hears it even for an answer
        // that is then dropped.
        if (mDelegate != null) mDelegate.onPhoneServiceRequestDidFinished();

        // Example: a request tagged with device "A" is ignored once the stored device id has
        // become "B"; the comparison ignores case.
        if (!(kTagPayload_primarydid + AccountDAO.getInstance().getDeviceId()).equalsIgnoreCase(tag)) {
            return;
        }
        // Only 200 counts as success; any other status, even another 2xx, is reported as an
        // endpoint failure.
        if (status != HttpURLConnection.HTTP_OK) {
            if (mDelegate != null) mDelegate.onPhoneServiceRequestFailedWithError("Unable to get your phone numbers", true);
            return;
        }

        List<PhoneItem> phones = new ArrayList<PhoneItem>();
        PhoneItem primary = null;
        try {
            // A body that is not a String, a missing "dids" array or an entry without "did" throws
            // here and is handled by the catch below.
            JSONArray dids = new JSONObject((String) body).getJSONArray("dids");
            for (int i = 0; i < dids.length(); i++) {
                JSONObject did = dids.getJSONObject(i);
                // A missing or non-boolean "texting" value becomes false.
                PhoneItem phone = new PhoneItem(did.getString("did"), did.optBoolean("texting"));
                phones.add(phone);
                // The first number flagged primary wins.
                if (primary == null && "1".equals(did.optString("nt_primary"))) {
                    primary = phone;
                }
            }
        } catch (Exception e) {
            // On a parse failure nothing is stored and neither list callback runs.
            Logger.log("Unable to read the phone numbers: %s", e.getMessage());
            if (mDelegate != null) mDelegate.onPhoneServiceRequestFailedWithError("Unable to process request", false);
            return;
        }

        // Without a primary number the stored one is left as it was.
        if (primary != null) {
            // Stored before the delegate is told, so the delegate can already read the new number
            // from AccountDAO.
            AccountDAO.getInstance().setDid(primary.getNumber());
            AccountDAO.getInstance().setDidSMSEnabled(primary.isTextingEnabled());
        }

        if (mDelegate != null) {
            // The list holds every entry in server order, primary included; the primary passed
            // next may be null.
            mDelegate.onPhoneServiceRequestDidsAvailable(phones);
            mDelegate.onPhoneServiceRequestPrimaryDidAvailable(primary);
        }
    }
}
