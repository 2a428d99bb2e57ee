package org.velvaLin.smartphone.common.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets up one key of a dial pad.
 */
public class DialerUtils {

    /**
     * The key's first TextView (the key itself, if it is one, or else in layout order) shows the
     * digit and the second one the letters, hidden when there are none. The tag is the Integer the
     * click listener reads: 0-9 for digits, 10 for "*" and 11 for "#".
     */
    public static void setDialerTextButton(View button, String digit, String letters, int tag, View.OnClickListener listener) {
        List<TextView> labels = new ArrayList<TextView>();
        // Walks the views depth first, so labels follow layout order. A key that is itself a
        // TextView yields only that one view, and its letters are not set.
        collectLabels(button, labels);
        if (labels.size() > 0) {
            labels.get(0).setText(digit);
        }
        if (labels.size() > 1) {
            labels.get(1).setText(letters);
            // INVISIBLE rather than GONE keeps the label's space, so the digit stays in place on
            // keys without letters.
            labels.get(1).setVisibility(StrUtils.isNullOrEmpty(letters) ? View.INVISIBLE : View.VISIBLE);
        }
        // Boxed as an Integer so the click listener can cast getTag() back.
        button.setTag(Integer.valueOf(tag));
        button.setOnClickListener(listener);
    }

    private static void collectLabels(View view, List<TextView> labels) {
        if (view instanceof TextView) {
            labels.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectLabels(((ViewGroup) view).getChildAt(i), labels);
            }
        }
    }
}
