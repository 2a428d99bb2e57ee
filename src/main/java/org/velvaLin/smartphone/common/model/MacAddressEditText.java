package org.velvaLin.smartphone.common.model;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Text field for a MAC address: six hex pairs, separated by ':' or '-' or written together.
 */
public class MacAddressEditText extends AppCompatEditText {

    public MacAddressEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isValid() {
        // Trimmed first; separators are optional pair by pair, so "001A2B3C4D5E" and
        // "00:1A:2B:3C:4D:5E" both pass.
        return getText() != null
                && getText().toString().trim().matches("([0-9A-Fa-f]{2}[:-]?){5}[0-9A-Fa-f]{2}");
    }
}
