/*
 * Keeps the user's emergency contacts in sync between a REST backend and a local SQLite table, and
 * keeps an in-memory list of other users who named this device as their emergency contact. Each
 * public request method builds a URL from account IDs and starts a WSRest call, with this object
 * as its delegate and a payload tag. WSRESTRequestDidFinish routes each response by that tag. It
 * parses the JSON, updates the table or the callee list, and reports to the one registered
 * EmergencyServiceDelegate. After a successful add or remove it sends an IQ message to the
 * affected device, which it remembers in a field set when the request starts, so each save or
 * remove call overwrites that field.
 */
package org.velvaLin.smartphone.emergency.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.media.MediaPlayer;
import android.os.Bundle;

import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.RecordItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.model.Settings;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.ws.WSRest;
import org.velvaLin.smartphone.common.ws.WSRestDelegate;
import org.velvaLin.smartphone.common.ws.json.EmergencyData;
import org.velvaLin.smartphone.emergency.model.EmergencyItem;
import org.velvaLin.smartphone.messaging.controller.NewMessageController;

/**
 * Serves both as the database helper for the emergency table and as the receiver of every REST
 * response this class starts.
 */
public class EmergencyService extends SQLiteOpenHelper implements WSRestDelegate {
    /**
     * Only one listener is held; setDelegate replaces it, and while it is null every callback is
     * skipped.
     */
    private EmergencyServiceDelegate mDelegate;
    private static final int kTagDBVersion              = 1;
    /**
     * These payload tags are passed to execute and compared case-insensitively in
     * WSRESTRequestDidFinish to pick the response handler.
     */
    private static final String kTagPayloadFetchContacts  = "kTagPayloadFetchContacts";
    private static final String kTagPayloadRemoveContacts  = "kTagPayloadRemoveContacts";
    private static final String kTagPayloadSaveNumber  = "kTagPayloadSaveNumber";
    private static final String kTagPayloadFetchCallee  = "kTagPayloadFetchCallee";
    private static final String kTagPayloadValidateNumber  = "kTagPayloadValidateNumber";
    /**
     * Action codes passed to handleIQRequest: 100 after a newly created contact, 101 after a
     * successful removal.
     */
    public static final int kTagIQRequestAdd = 100;
    public static final int kTagIQRequestRemove = 101;

    /**
     * Column names for the local table; id is the local autoincrement key, while velvalinId stores
     * the server's id for the contact.
     */
    private static class EmergencyTable {
        public static String tableName = "nt_emergency";
        private static String id = "id";
        private static String velvalinId = "velvalinId";
        private static String name = "name";
        private static String contactDevice = "contact_device";
        private static String contactTn = "contact_tn";
        private static String alias = "alias";
    }

    /**
     * Replaced by a new client on every request, so only the most recent request stays referenced
     * here.
     */
    private WSRest mRestClient;
    /**
     * Lazily created single instance; its delegate and callee list are shared by every caller of
     * getInstance.
     */
    private static EmergencyService mInstance;
    /**
     * Device of the contact last passed to saveEmergency or remove, read when that response
     * arrives to address the IQ message.
     */
    private String mNotifyContactDevice = null;
    /**
     * Replaced wholesale by processCallees; it starts empty, so isEmergencyCallee returns false
     * until the first callee fetch succeeds.
     */
    private List<EmergencyItem> mEmergencyCallees = new ArrayList<>();

    /**
     * Creates the instance on the first call and returns that same object on later calls.
     */
    public static EmergencyService getInstance() {
        if(mInstance == null) {
            mInstance = new EmergencyService();
        }
        return mInstance;
    }

    private EmergencyService() {
        // The table name doubles as the database file name.
        super(TalkApplication.getInstance(), EmergencyTable.tableName, null, kTagDBVersion);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // IF NOT EXISTS lets this run without failing when the table is already present in the
        // database file.
        sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS "+ EmergencyTable.tableName +" ( " +
                EmergencyTable.id + " INTEGER PRIMARY KEY AUTOINCREMENT, "+
                EmergencyTable.velvalinId + " TEXT, "+
                EmergencyTable.name + " TEXT, "+
                EmergencyTable.contactDevice + " TEXT, "+
                EmergencyTable.contactTn + " TEXT, "+
                EmergencyTable.alias + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        // An upgrade drops every stored contact; the table is filled again only by the next
        // successful fetchEmergencyContacts.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS "+ EmergencyTable.tableName);
        this.onCreate(sqLiteDatabase);
    }

    /**
     * Plain insert with no uniqueness on velvalinId, so saving the same contact twice stores two
     * rows. processContacts clears the table first to avoid that.
     */
    private void save(EmergencyItem contact) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues cv = new ContentValues();
        cv.put(EmergencyTable.velvalinId, contact.getId());
        cv.put(EmergencyTable.name, contact.getName());
        cv.put(EmergencyTable.contactDevice, contact.getContactDevice());
        cv.put(EmergencyTable.contactTn, contact.getContactTn());
        cv.put(EmergencyTable.alias, contact.getAlias());
        db.insert(EmergencyTable.tableName, null, cv);
    }

    /**
     * processContacts calls this before writing the server list, so the table mirrors the latest
     * fetch.
     */
    public void deleteAllContacts() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(EmergencyTable.tableName, null, null);
    }

    /**
     * Returns the first stored contact whose contact_device equals the argument, or null when no
     * row matches.
     */
    public EmergencyItem fetch(String contactDevice) {
        // Column indexes below assume the column order created in onCreate: 0 id, 1 velvalinId, 2
        // name, 3 contact_device, 4 contact_tn, 5 alias.
        String sql = "SELECT * FROM "+ EmergencyTable.tableName + " WHERE "+ EmergencyTable.contactDevice + " = ? LIMIT 1";
        SQLiteDatabase db = getWritableDatabase();
        // A null device is bound as an empty string, so it only matches rows whose contact_device
        // is empty.
        Cursor cursor = db.rawQuery(sql, new String[]{contactDevice == null ? "" : contactDevice});

        EmergencyItem contact = null;
        if (cursor.moveToFirst()) {
            do {
                String id = cursor.getString(1);
                String name = cursor.getString(2);
                // Reuses the parameter to hold the stored device value read from the row.
                contactDevice = cursor.getString(3);
                String contactTn = cursor.getString(4);
                String alias = cursor.getString(5);
                contact = new EmergencyItem(id, name, contactDevice, contactTn, alias);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contact;
    }

    /**
     * Playback runs asynchronously after start returns; failures are only logged, so callers get
     * no error.
     */
    public void playBeepSound() {
        try {
            // MediaPlayer.create returns null if the sound cannot be prepared. In that case
            // start() throws, and the catch below handles it. The player is released once the
            // beep is done.
            MediaPlayer player = MediaPlayer.create(MessagingConfiguration.getInstance().getContext(),
                    R.raw.emergency_call_beep);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mediaPlayer.release();
                }
            });
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log("Unable to play file: %s", e.getMessage());
        }
    }

    public void setDelegate(EmergencyServiceDelegate delegate) {
        mDelegate = delegate;
    }

    /**
     * Normalizes the number with formatNumberForSMS, puts it in the DID validation URL and sends a
     * GET; the result reaches the delegate through
     * onEmergencyServiceRequestDidFinishedValidatingDID.
     */
    public void validatePhone(String phone) {
        String formattedPhone = NewMessageController.formatNumberForSMS(phone);
        String url = String.format(Settings.API_DID_VALIDATE, formattedPhone);
        mRestClient = new WSRest();
        mRestClient.withURL(url)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this)
                .withRequestType(WSRest.WSType.kWsRestTypeGET)
                .execute(kTagPayloadValidateNumber);
    }

    /**
     * POSTs the name and contact device for the current user and device; the device is remembered
     * so the success path can send it an add IQ.
     */
    public void saveEmergency(String name, String contact) {
        String url = String.format(Settings.API_EMERGENCY,
                AccountDAO.getInstance().getUserId(),
                AccountDAO.getInstance().getDeviceId());

        // Must be set before execute, because the response handler reads it to address the IQ.
        mNotifyContactDevice = contact;
        EmergencyData data = new EmergencyData();
        data.setName(name);
        data.setContactVoip(contact);

        mRestClient = new WSRest();
        mRestClient.withURL(url)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withBody(data.json())
                .withDelegate(this)
                .withRequestType(WSRest.WSType.kWsRestTypePOST)
                .execute(kTagPayloadSaveNumber);
    }

    /**
     * GETs this user's list; a 200 response replaces the local table through processContacts.
     */
    public void fetchEmergencyContacts() {
        String url = String.format(Settings.API_EMERGENCY,
                AccountDAO.getInstance().getUserId(),
                AccountDAO.getInstance().getDeviceId());

        mRestClient = new WSRest();
        mRestClient.withURL(url)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this)
                .withRequestType(WSRest.WSType.kWsRestTypeGET)
                .execute(kTagPayloadFetchContacts);
    }

    /**
     * Uses "all" for both the user and device parts of the URL and filters by this device as
     * contactVoip, so the server returns entries in which other users named this device.
     */
    public void fetchEmergencyCallees() {
        String url = String.format(Settings.API_EMERGENCY,
                "all",
                "all");
        url += "?contactVoip=" + AccountDAO.getInstance().getDeviceId();
        mRestClient = new WSRest();
        mRestClient.withURL(url)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this)
                .withRequestType(WSRest.WSType.kWsRestTypeGET)
                .execute(kTagPayloadFetchCallee);
    }

    /**
     * DELETEs the entry at the base URL plus "/" and the item's server id, sending an empty
     * EmergencyData body; the item's device is kept for the remove IQ.
     */
    public void remove(EmergencyItem item) {
        String url = String.format(Settings.API_EMERGENCY, AccountDAO.getInstance().getUserId(),
                AccountDAO.getInstance().getDeviceId()) + "/" + item.getId();

        mNotifyContactDevice = item.getContactDevice();
        mRestClient = new WSRest();
        EmergencyData data = new EmergencyData();
        mRestClient.withURL(url)
                .withDefaultHeaders()
                .withBearerAuthentication()
                .withDelegate(this)
                .withDeleteBody(data.json())
                .withRequestType(WSRest.WSType.kWsRestTypeDELETE)
                .execute(kTagPayloadRemoveContacts);
    }

    /**
     * Matches the username case-insensitively against each callee's device; username must be
     * non-null, since equalsIgnoreCase is called on it.
     */
    public boolean isEmergencyCallee(String username) {
        if(mEmergencyCallees != null && mEmergencyCallees.size() > 0) {
            for(EmergencyItem item : mEmergencyCallees) {
                if(username.equalsIgnoreCase(item.getContactDevice())) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Passes the start of any request straight to the delegate.
     */
    @Override
    public void WSRESTRequestDidStart(String tag) {
        delegateRequestDidStart();
    }

    @Override
    public void WSRESTRequestDidFinish(int responseCode, Object response, String tag) {
        try {
            org.velvaLin.smartphone.common.utils.Logger.log("---------------- body: %s", response);
            delegateRequestDidFinished();
            JSONObject json;
            if(tag.equalsIgnoreCase(kTagPayloadValidateNumber)) {
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                    json = new JSONObject((String)response);
                    String phone = json.optString("did");
                    // When "_embedded" or "voip" is absent, optJSONObject yields null and the
                    // chained call throws; that is reported through the catch below, not as a
                    // failed validation.
                    String sipUsername = json.optJSONObject("_embedded").optJSONObject("voip").optString("username");
                    delegateRequestDidFinishedValidatingDID(true, phone, sipUsername);
                } else {
                    delegateRequestDidFinishedValidatingDID(false, null, null);
                }
            } else if (tag.equalsIgnoreCase(kTagPayloadSaveNumber)) {
                // A 409 is handled like success: its body is parsed into the item, and the item is
                // reported as already existing.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED || responseCode == HttpURLConnection.HTTP_CONFLICT) {
                    json = new JSONObject((String) response);
                    EmergencyItem item = getEmergencyItem(json);
                    boolean itemExists = responseCode == HttpURLConnection.HTTP_CONFLICT;    // 409: the contact already exists
                    delegateSuccessfullyAddedAContact(item, itemExists);
                    if (!itemExists) {
                        // The add IQ goes only to newly created contacts, not when the server
                        // reports a duplicate.
                        handleIQRequest(mNotifyContactDevice, kTagIQRequestAdd);
                    }
                } else {
                    delegateRequestDidFailWithError("Unable to add contact. Please try again later", true);
                }
            } else if (tag.equalsIgnoreCase(kTagPayloadFetchContacts)) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    json = new JSONObject((String) response);
                    // getJSONObject throws when the key is missing, so a 200 without "_embedded"
                    // ends as the generic error.
                    JSONObject jsonEmbedded = json.getJSONObject("_embedded");
                    processContacts(jsonEmbedded.getJSONArray("emergencyContact"));
                } else {
                    delegateRequestDidFailWithError("Unable to add contact. Please try again later", true);
                }
            } else if (tag.equalsIgnoreCase(kTagPayloadRemoveContacts)) {
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    delegateSuccessfullyRemoveItem();
                    // The remove IQ goes to the device remembered when remove was called.
                    handleIQRequest(mNotifyContactDevice, kTagIQRequestRemove);
                } else {
                    delegateRequestDidFailWithError("Unable to add contact. Please try again later", true);
                }
            } else if (tag.equalsIgnoreCase(kTagPayloadFetchCallee)) {
                // A 204 has no body and means there are no callees.
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    JSONArray callees = null;
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        json = new JSONObject((String) response);
                        JSONObject jsonEmbedded = json.getJSONObject("_embedded");
                        callees = jsonEmbedded.getJSONArray("emergencyContact");
                    }
                    // A null array, as left by a 204, empties the callee list.
                    processCallees(callees);
                    // Receivers are told the callee list changed so they can re-check
                    // isEmergencyCallee.
                    TalkApplication.getInstance().broadcast(new Bundle(), "kTagBroadcastAction_emergencycalleemodify");
                } else {
                    delegateRequestDidFailWithError("Unable to add contact. Please try again later", true);
                }
            }
        } catch (Exception error) {
            org.velvaLin.smartphone.common.utils.Logger.log("Unable to execute request...: %s", error.getMessage());
            delegateRequestDidFailWithError(TalkApplication.getInstance().getResources().getString(R.string.nt_error_unable_to_process_request), true);
        }
    }

    /**
     * Builds one item from a single server object and returns null for null input. Without an
     * embedded contactVoip, the device is null and the alias is empty. Unlike processContacts, the
     * alias is kept as received.
     */
    public EmergencyItem getEmergencyItem(JSONObject json) throws JSONException {
        EmergencyItem item = null;
        if(json != null) {
            String velvalinId = json.optString("id");
            String name = json.optString("name");
            String contactTn = json.optString("contactTn");
            // The literal text "null" is turned into a Java null, so a JSON null phone number is
            // not stored as that word.
            contactTn = contactTn.equalsIgnoreCase("null") ? null : contactTn;

            String contactVoip = null;
            String alias = "";

            JSONObject jsonEmbedded =  (JSONObject)json.opt("_embedded");
            if(jsonEmbedded != null) {
                if(jsonEmbedded.has("contactVoip")) {
                    JSONObject jsonContactVoip = jsonEmbedded.getJSONObject("contactVoip");
                    contactVoip = jsonContactVoip.optString("username");
                    alias = jsonContactVoip.optString("alias");
                }
            }
            item = new EmergencyItem(velvalinId, name, contactVoip, contactTn, alias);
        }
        return item;
    }

    /**
     * Replaces the local table with the server list. An empty or null array empties the table.
     */
    public void processContacts(JSONArray array) throws JSONException {
        List<EmergencyItem> contacts = new ArrayList<>();
        // The table is cleared before parsing, so an exception partway leaves only the contacts
        // saved so far, and the delegate is not told of any list.
        deleteAllContacts();
        if(array != null && array.length() > 0) {
            int i; JSONObject jsonElement;
            for(i = 0; i < array.length(); i++) {
                jsonElement = (JSONObject)array.get(i);
                String id = jsonElement.optString("id");
                String name = jsonElement.optString("name");
                String contactTn = jsonElement.optString("contactTn");
                contactTn = contactTn.equalsIgnoreCase("null") ? null : contactTn;

                String contactVoip = null;
                String alias = "";
                JSONObject jsonEmbedded =  (JSONObject)jsonElement.opt("_embedded");
                if(jsonEmbedded != null) {
                    if(jsonEmbedded.has("contactVoip")) {
                        JSONObject jsonContactVoip = jsonEmbedded.getJSONObject("contactVoip");
                        contactVoip = jsonContactVoip.optString("username");
                        alias = jsonContactVoip.optString("alias");
                        // Shortens any alias containing ":Mobile" to "Mobile"; for example
                        // "Home:Mobile" becomes "Mobile", while "Home" is kept.
                        if(!StrUtils.isNullOrEmpty(alias) && alias.contains(":Mobile"))
                            alias = "Mobile";
                    }
                }
                EmergencyItem contact = new EmergencyItem(id, name, contactVoip, contactTn, alias);
                contacts.add(contact);
                // Each contact is written as it is parsed, one insert per element, into the table
                // just emptied above.
                save(contact);
            }
        }
        // The delegate receives the same parsed list that was written to the table, or an empty
        // list for an empty response.
        org.velvaLin.smartphone.common.utils.Logger.log("Here are the emergency contacts: %s", contacts);
        delegateSuccessfullyFetchContacts(contacts);
    }

    /**
     * Callees are kept only in memory, never written to the table; their device data is read from
     * the "voip" key, not "contactVoip".
     */
    public void processCallees(JSONArray array) throws JSONException {
        // A fresh list replaces the old one even when the array is null, so every successful fetch
        // fully redefines the callees.
        mEmergencyCallees = new ArrayList<>();
        if(array != null && array.length() > 0) {
            for(int i = 0; i < array.length(); i++) {
                JSONObject jsonElement = (JSONObject) array.get(i);
                String id = jsonElement.optString("id");
                String name = jsonElement.optString("name");
                String contactTn = jsonElement.optString("contactTn");
                contactTn = contactTn.equalsIgnoreCase("null") ? null : contactTn;

                String contactVoip = null;
                String alias = "";
                JSONObject jsonEmbedded = (JSONObject) jsonElement.opt("_embedded");
                if (jsonEmbedded != null) {
                    if (jsonEmbedded.has("voip")) {
                        JSONObject jsonContactVoip = jsonEmbedded.getJSONObject("voip");
                        contactVoip = jsonContactVoip.optString("username");
                        alias = jsonContactVoip.optString("alias");
                    }
                }
                EmergencyItem item = new EmergencyItem(id, name, contactVoip, contactTn, alias);
                mEmergencyCallees.add(item);
            }
        }
        org.velvaLin.smartphone.common.utils.Logger.log("Here are the emergency callees: %s", mEmergencyCallees);
    }

    /**
     * The sender is this user's SIP username joined to the messaging service name, for example
     * "u1@svc" for username "u1" and service "svc"; the recipient address comes from RecordItem
     * built from the device.
     */
    private void handleIQRequest(String to, int action) {
        RecordItem item = new RecordItem(to);
        String from = String.format("%s@%s", AccountDAO.getInstance().getSipUsername(), Settings.MESSAGING_SERVICE_NAME);
        IQItem iqItem = new IQItem("", from, item.getAddress(), action, 0, null);
        TalkApplication.getInstance().getMessagingService().sendIQ(iqItem);
    }

    /**
     * Each delegate wrapper below checks for a registered listener, so responses arriving with no
     * delegate are dropped silently.
     */
    public void delegateRequestDidStart() {
        if(mDelegate != null) mDelegate.onEmergencyServiceRequestDidStart();
    }

    public void delegateRequestDidFinished() {
        if(mDelegate != null) mDelegate.onEmergencyServiceRequestDidFinished();
    }

    public void delegateRequestDidFinishedValidatingDID(boolean result, String phoneNumber, String contactDevice) {
        if(mDelegate != null) mDelegate.onEmergencyServiceRequestDidFinishedValidatingDID(result, phoneNumber, contactDevice);
    }

    public void delegateSuccessfullyAddedAContact(EmergencyItem contact, boolean itemExists) {
        if(mDelegate != null) mDelegate.onEmergencyServiceSuccessfullyAddedAContact(contact, itemExists);
    }

    public void delegateSuccessfullyFetchContacts(List<EmergencyItem> contacts) {
        if(mDelegate != null) mDelegate.onEmergencyServiceSuccessfullyFetchContacts(contacts);
    }

    public void delegateSuccessfullyRemoveItem() {
        if(mDelegate != null) mDelegate.onEmergencyServiceSuccessfullyRemoveItem();
    }

    /**
     * Every call in this class passes true for showAlert.
     */
    public void delegateRequestDidFailWithError(String errorMsg, boolean showAlert) {
        if(mDelegate != null) mDelegate.onEmergencyServiceRequestDidFailWithError(errorMsg, showAlert);
    }
}
