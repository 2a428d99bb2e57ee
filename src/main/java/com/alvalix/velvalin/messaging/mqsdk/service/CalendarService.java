/*
 * Creates, updates and deletes device calendar events through the CalendarContract provider.
 * createEvent inserts an event and returns its row URI. update reads a stored message by ID,
 * treats that message's extras as an event URI, and applies a delete or a field update described
 * in the incoming item's JSON extras. Both paths first check for WRITE_CALENDAR and log and return
 * when it is missing.
 */
package com.alvalix.velvalin.messaging.mqsdk.service;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;

import com.alvalix.velvalin.messaging.mqsdk.app.VelvalinMessaging;
import com.alvalix.velvalin.messaging.mqsdk.model.IQItem;
import com.alvalix.velvalin.messaging.mqsdk.model.MessageItem;
import com.alvalix.velvalin.messaging.mqsdk.utils.Logger;
import com.alvalix.velvalin.messaging.mqsdk.utils.MessagingConfiguration;
import com.alvalix.velvalin.messaging.mqsdk.utils.StrUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CalendarService extends BaseService {

    private static CalendarService sInstance;


    private CalendarService() {
        super(MessagingConfiguration.getInstance().getContext());
    }


    /**
     * The instance is created on the first call, so MessagingConfiguration must already hold a
     * context by then; later calls return the same instance.
     */
    public static CalendarService getInstance() {

        if (sInstance == null)
            sInstance = new CalendarService();


        return sInstance;
    }


    /**
     * The event URI comes from the stored message while the action comes from the item, so both
     * must exist. Nothing changes unless the action is "delete" or "update", compared without
     * regard to case. Any parse or provider failure is caught and logged, and no exception reaches
     * the caller.
     */
    public void update(IQItem item) {
        if (this.mContext.checkSelfPermission(
                Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.log("Does not have permission for the calendar....");

            return;
        }

        // If the message is missing or its extras are empty, there is no event URI to act on.
        MessageItem message = VelvalinMessaging.getInstance().fetchMessagesForID(item.getMessageID());

        if (message == null || StrUtils.isNullOrEmpty(message.getExtras())) {
            Logger.log("Message ID is not saved on the db... Unable to update calendar...");
            return;
        }

        String extras = item.getExtras();


        try {
            //Let's do it now based on the action....

            String action;

            JSONObject extrasObject = new JSONObject(extras);

            // optString yields an empty string for a missing action, so the isNullOrEmpty check
            // below skips it like an unknown one.
            action = extrasObject.optString("action");

            // The formatter has no time zone set, so dates are read in the device's default zone
            // and converted to epoch milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);


            Uri calendarUri = Uri.parse(message.getExtras());

            if (!StrUtils.isNullOrEmpty(action)) {


                if (action.equalsIgnoreCase("delete")) {
                    Logger.log("Calendar needs to be deleted");

                    this.mContext.getContentResolver().delete(
                            calendarUri,
                            null,
                            null);

                    Logger.log("Just deleted the calendar even successfully!");

                } else if (action.equalsIgnoreCase("update")) {

                    Logger.log("Calendar needs to be updated");

                    JSONObject contentObject = extrasObject.optJSONObject("content");

                    // Only keys present in content are written into values, so any field the
                    // message omits keeps its current value in the event row.
                    ContentValues values = new ContentValues();

                    if (contentObject.has("title")) {
                        Logger.log("Changing the title....");

                        values.put(CalendarContract.Events.TITLE, contentObject.optString("title"));
                    }

                    if (contentObject.has("description")) {
                        Logger.log("Changing the description....");
                        values.put(CalendarContract.Events.DESCRIPTION, contentObject.optString("description"));
                    }

                    if (contentObject.has("start")) {
                        Logger.log("Changing the start date....");


                        // A start or end that does not match the pattern throws ParseException
                        // before the provider update runs, so the event is left unchanged rather
                        // than partly updated.
                        values.put(CalendarContract.Events.DTSTART, sdf.parse(contentObject.optString("start")).getTime());
                    }

                    if (contentObject.has("end")) {
                        Logger.log("Changing the end date....");

                        values.put(CalendarContract.Events.DTEND, sdf.parse(contentObject.optString("end")).getTime());
                    }

                    if (contentObject.has("location")) {

                        Logger.log("Changing the location....");

                        values.put(CalendarContract.Events.EVENT_LOCATION, contentObject.optString("location"));
                    }


                    this.mContext.getContentResolver().update(
                            calendarUri,
                            values,
                            null,
                            null);

                    Logger.log("Just updated the calendar even successfully!");
                }

            }
        } catch (Exception ex) {
            Logger.log("Unable to handle the request: %s", ex.getMessage());
        }

    }


    /**
     * Returns null when permission is missing; otherwise returns whatever ContentResolver.insert
     * gives for the new row.
     */
    public Uri createEvent(String title, String description, String startDate, String endDate, String location) {
        if (this.mContext.checkSelfPermission(
                Manifest.permission.WRITE_CALENDAR)
                != PackageManager.PERMISSION_GRANTED) {
            Logger.log("Does not have permission for the calendar....");

            return null;
        }

        ContentResolver cr = this.mContext.getContentResolver();
        ContentValues values = new ContentValues();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        Date startDateValue = new Date();
        Date endDateValue = new Date();


        // Both dates are parsed in one try block. If startDate fails, endDate is never parsed and
        // both stay at the current time; if only endDate fails, the parsed start is kept and the
        // end is the current time.
        try {
            startDateValue = sdf.parse(startDate);
            endDateValue = sdf.parse(endDate);

        } catch (Exception e) {
            Logger.log("Unable to parse the start date: %s", e.getMessage());

        }


        values.put(CalendarContract.Events.DTSTART, startDateValue.getTime());
        values.put(CalendarContract.Events.DTEND, endDateValue.getTime());
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, description);
        values.put(CalendarContract.Events.EVENT_LOCATION, location);
        // The provider requires a time zone on inserted events, and the device's default zone is
        // used.
        values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
        values.put(CalendarContract.Events.CALENDAR_ID, 1);
        values.put(CalendarContract.Events.HAS_ALARM, 1);


        return cr.insert(CalendarContract.Events.CONTENT_URI, values);

    }

}
