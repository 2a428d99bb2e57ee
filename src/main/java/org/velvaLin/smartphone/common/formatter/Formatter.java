package org.velvaLin.smartphone.common.formatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.velvaLin.smartphone.common.utils.StrUtils;

/**
 * Display formatting for phone numbers and dates.
 */
public class Formatter {

    /**
     * North American numbers get the usual grouping: "5551234567" becomes "(555) 123-4567" and
     * "15551234567" becomes "+1 (555) 123-4567". Any other number comes back unchanged.
     */
    public static String formatPhoneNumber(String number) {
        if (StrUtils.isNullOrEmpty(number)) {
            return number;
        }
        // Non-digits are stripped only to test the length; an unmatched number comes back as
        // typed, e.g. twelve digits stay unchanged.
        String digits = number.replaceAll("[^\\d]", "");
        if (digits.length() == 11 && digits.startsWith("1")) {
            // The rest is always ten digits, so the recursion ends in the branch below.
            return "+1 " + formatPhoneNumber(digits.substring(1));
        }
        if (digits.length() == 10) {
            return String.format("(%s) %s-%s", digits.substring(0, 3), digits.substring(3, 6), digits.substring(6));
        }
        return number;
    }

    /**
     * Today's dates show the time only ("3:05 PM"), older ones the day ("Mar 4, 2024"); null gives
     * an empty string.
     */
    public static String formatDisplayDate(Date date) {
        if (date == null) {
            return "";
        }
        // Both calendars use the device's default time zone, so "today" is the local day; the year
        // is compared too, since a day of the year repeats every year.
        Calendar day = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        day.setTime(date);
        boolean today = day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        return new SimpleDateFormat(today ? "h:mm a" : "MMM d, yyyy", Locale.US).format(date);
    }
}
