/*
 * Drives the four snooze buttons in the emergency list header and keeps the chosen snooze in
 * preferences as the JSON written by SnoozeItem. Each button's view tag records whether it is lit.
 * A click clears the other buttons and the stored snooze, then turns the clicked button on, or
 * leaves everything off if it was already on. update() rebuilds the button state from the stored
 * snooze whenever the header is bound, and the static isSnoozeEnabled lets other code ask whether
 * a snooze is still running without a header instance.
 */
package org.velvaLin.smartphone.emergency.controller.cell;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Date;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.service.PreferenceService;
import org.velvaLin.smartphone.emergency.model.SnoozeItem;

public class EmergencyListHeaderCell extends RecyclerView.ViewHolder {
    private static final int kTagButtonEnabled = 1;
    private static final int kTagButtonDisabled = 0;

    /**
     * Snooze lengths in seconds: 1, 6, 12 and 24 hours. They are also the switch labels in
     * update(), which map a stored interval back to its button.
     */
    private static final int kTagSnoozeInterval1 = 3600;
    private static final int kTagSnoozeInterval2 = 3600 * 6;
    private static final int kTagSnoozeInterval3 = 3600 * 12;
    private static final int kTagSnoozeInterval4 = 3600 * 24;

    /**
     * Preference key for the snooze JSON; an empty string there means that no snooze is set.
     */
    private static final String kTagSnoozePreference = "kTagSnoozePreference";

    private PreferenceService mPreference = new PreferenceService(TalkApplication.getInstance());

    private View mSnooze1;
    private View mSnooze2;
    private View mSnooze3;
    private View mSnooze4;

    public EmergencyListHeaderCell(View itemView) {
        super(itemView);
        this.mSnooze1 = itemView.findViewById(R.id.emergency_list_header_snooze1);
        this.mSnooze2 = itemView.findViewById(R.id.emergency_list_header_snooze2);
        this.mSnooze3 = itemView.findViewById(R.id.emergency_list_header_snooze3);
        this.mSnooze4 = itemView.findViewById(R.id.emergency_list_header_snooze4);

        // The four listeners differ only in which button and interval they use. Clearing first
        // makes the buttons act as a radio group that can also be switched fully off.
        this.mSnooze1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEnabled(mSnooze2, false);
                setEnabled(mSnooze3, false);
                setEnabled(mSnooze4, false);
                // A negative interval makes setSnooze store an empty string, so the old snooze is
                // gone even when this click only turns the button off.
                setSnooze(-1);
                // A null tag means the button was never set, and is treated as off. Any other tag
                // is an Integer, because setEnabled only stores the two int constants.
                if (view.getTag() == null || (Integer) view.getTag() == kTagButtonDisabled) {
                    setEnabled(view, true);
                    setSnooze(kTagSnoozeInterval1);
                } else {
                    setEnabled(view, false);
                }
            }
        });

        this.mSnooze2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEnabled(mSnooze1, false);
                setEnabled(mSnooze3, false);
                setEnabled(mSnooze4, false);
                setSnooze(-1);
                if (view.getTag() == null || (Integer) view.getTag() == kTagButtonDisabled) {
                    setEnabled(view, true);
                    setSnooze(kTagSnoozeInterval2);
                } else {
                    setEnabled(view, false);
                }
            }
        });

        this.mSnooze3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEnabled(mSnooze1, false);
                setEnabled(mSnooze2, false);
                setEnabled(mSnooze4, false);
                setSnooze(-1);
                if (view.getTag() == null || (Integer) view.getTag() == kTagButtonDisabled) {
                    setEnabled(view, true);
                    setSnooze(kTagSnoozeInterval3);
                } else {
                    setEnabled(view, false);
                }
            }
        });

        this.mSnooze4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setEnabled(mSnooze1, false);
                setEnabled(mSnooze2, false);
                setEnabled(mSnooze3, false);
                setSnooze(-1);
                if (view.getTag() == null || (Integer) view.getTag() == kTagButtonDisabled) {
                    setEnabled(view, true);
                    setSnooze(kTagSnoozeInterval4);
                } else {
                    setEnabled(view, false);
                }
            }
        });
    }

    /**
     * All four buttons are reset before one is lit again, because a recycled header may still show
     * an old state. An empty or unparsable preference gives an invalid SnoozeItem, which leaves
     * all four buttons off.
     */
    public void update() {
        String json = this.mPreference.getString(kTagSnoozePreference, "");
        SnoozeItem snooze = new SnoozeItem(json);

        //We reset all the snooze buttons
        this.setEnabled(this.mSnooze1, false);
        this.setEnabled(this.mSnooze2, false);
        this.setEnabled(this.mSnooze3, false);
        this.setEnabled(this.mSnooze4, false);

        // A snooze that has run out keeps its stored JSON but lights no button. For example, a
        // 6-hour snooze saved 7 hours ago fails isEnabled. An interval that matches no constant
        // also lights nothing.
        if (snooze.isValid() && snooze.isEnabled()) {
            switch (snooze.getInterval()) {
                case kTagSnoozeInterval1:
                    this.setEnabled(this.mSnooze1, true);
                    break;
                case kTagSnoozeInterval2:
                    this.setEnabled(this.mSnooze2, true);
                    break;
                case kTagSnoozeInterval3:
                    this.setEnabled(this.mSnooze3, true);
                    break;
                case kTagSnoozeInterval4:
                    this.setEnabled(this.mSnooze4, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The background and the tag always change together, so the tag read in the click listeners
     * matches what the user sees.
     */
    private void setEnabled(View v, boolean enabled) {
        if (enabled) {
            v.setBackground(TalkApplication.getInstance().getResources().getDrawable(R.drawable.emergency_snooze_enabled));
            v.setTag(kTagButtonEnabled);
        } else {
            v.setBackground(TalkApplication.getInstance().getResources().getDrawable(R.drawable.emergency_snooze_disable));
            v.setTag(kTagButtonDisabled);
        }
    }

    /**
     * The snooze starts now. For an interval of 0 or less, toString() would give nothing usable,
     * so the key is set to an empty string instead, which clears it.
     */
    private void setSnooze(int interval) {
        SnoozeItem snooze = new SnoozeItem(new Date(), interval);
        String json = interval > 0 ? snooze.toString() : "";
        this.mPreference.putString(kTagSnoozePreference, json);
    }

    /**
     * Reads the same preference key as update(). It returns true only while a valid snooze has not
     * yet run past its interval.
     */
    public static boolean isSnoozeEnabled() {
        PreferenceService preference = new PreferenceService(TalkApplication.getInstance());
        String json = preference.getString(kTagSnoozePreference, "");
        SnoozeItem snooze = new SnoozeItem(json);

        return snooze.isValid() && snooze.isEnabled();
    }
}
