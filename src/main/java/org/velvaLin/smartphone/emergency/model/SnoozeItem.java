/*
 * Models one snooze as a start time and a length in seconds. It round-trips through a small JSON
 * object with the date as formatted text. isValid checks that both parts are present and positive.
 * isEnabled adds a check that the current time is still within the length after the start.
 */
package org.velvaLin.smartphone.emergency.model;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.velvaLin.smartphone.common.utils.Logger;

public class SnoozeItem {
    private static final String kTagSnoozeDate = "kTagSnoozeDate";
    private static final String kTagSnoozeInterval = "kTagSnoozeInterval";

    /**
     * The format has only whole seconds, so a date that is saved and parsed back loses its
     * milliseconds. Locale.US keeps the digits the same whatever the device locale is.
     */
    public static final String DATE_SAVING_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private Date mDate;
    private int mInterval;

    public SnoozeItem(Date date, int interval) {
        this.mDate = date;
        this.mInterval = interval;
    }

    /**
     * Bad input never throws. An empty string, text that is not JSON, or a date that cannot be
     * parsed is logged and leaves the date null, so isValid is false. If a key is missing, nothing
     * is set.
     */
    public SnoozeItem(String json) {
        try {
            JSONObject snooze = new JSONObject(json);
            if (snooze.has(kTagSnoozeDate) && snooze.has(kTagSnoozeInterval)) {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_SAVING_FORMAT, Locale.US);
                this.mDate = formatter.parse(snooze.optString(kTagSnoozeDate));
                this.mInterval = snooze.optInt(kTagSnoozeInterval);
            }
        } catch (Exception e) {
            Logger.log("Unable to construct the JSON from String: %s", e.getMessage());
        }
    }

    public boolean isValid() {
        return this.mDate != null && this.mInterval > 0;
    }

    public boolean isEnabled() {
        boolean isEnabled = false;
        if (this.isValid()) {
            Date curDate = new Date();
            long elapsed = curDate.getTime() - this.mDate.getTime();
            // The end is inclusive. For a 3600-second snooze saved exactly 3600 seconds ago,
            // elapsed is 3600, so the snooze is still enabled. One second later it is not.
            if (TimeUnit.MILLISECONDS.toSeconds(elapsed) <= this.mInterval) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    public Date getDate() {
        return this.mDate;
    }

    public int getInterval() {
        return this.mInterval;
    }

    @Override
    public String toString() {
        // An invalid item, or a failure while building the JSON, gives an empty string. That
        // matches the "no snooze" value that the header stores.
        if (this.isValid()) {
            JSONObject json = new JSONObject();
            try {
                SimpleDateFormat formatter = new SimpleDateFormat(DATE_SAVING_FORMAT, Locale.US);
                json.put(kTagSnoozeDate, formatter.format(this.mDate));
                json.put(kTagSnoozeInterval, mInterval);
                return json.toString();
            } catch (Exception ex) {
                Logger.log("Unable to construct the JSON for snooze: %s", ex.getMessage());
            }
        }
        return "";
    }
}
