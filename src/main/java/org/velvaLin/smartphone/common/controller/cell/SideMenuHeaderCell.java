/*
 * Holds the More tab's account header. The adapter fills the public views directly. It goes
 * through setPhone and setSMSEnabled for the number and the SMS label, because those two setters
 * also record the flags the click listeners read. A tap on the number or the SMS label reaches the
 * delegate only while the recorded flag says the number is missing or SMS is off. Both setters
 * must therefore be called on bind for taps to follow the current data.
 */
package org.velvaLin.smartphone.common.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.formatter.Formatter;
import org.velvaLin.smartphone.common.utils.StrUtils;
import org.velvaLin.smartphone.common.view.NtAvatar;

/**
 * Account header of the More tab: avatar, name, alias, e-mail, the plan's image, the phone number
 * and its SMS flag. The number and the flag act on a tap only while missing or off.
 */
public class SideMenuHeaderCell extends RecyclerView.ViewHolder {

    public SideMenuHeaderCellDelegate mDelegate;

    public NtAvatar mAvatar;
    public TextView mName;
    public TextView mAlias;
    public TextView mEmail;
    public ImageView mPlanImage;
    private TextView mPhone;
    private TextView mSMS;

    /**
     * Both flags start false, so before the setters run, a tap on either label reaches the
     * delegate.
     */
    private boolean mHasPhone;
    private boolean mSMSEnabled;

    public SideMenuHeaderCell(@NonNull View itemView) {
        super(itemView);

        mAvatar = itemView.findViewById(R.id.side_menu_header_cell_avatar);
        mName = itemView.findViewById(R.id.side_menu_header_cell_name);
        mAlias = itemView.findViewById(R.id.side_menu_header_cell_alias);
        mEmail = itemView.findViewById(R.id.side_menu_header_cell_email);
        mPlanImage = itemView.findViewById(R.id.side_menu_header_cell_plan);
        mPhone = itemView.findViewById(R.id.side_menu_header_cell_phone);
        mSMS = itemView.findViewById(R.id.side_menu_header_cell_sms);

        mPhone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a number is set, the label only displays it and the tap does nothing.
                if (!mHasPhone && mDelegate != null) {
                    mDelegate.onSideMenuHeaderCellHandlePhoneNumberPurchase();
                }
            }
        });

        mSMS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!mSMSEnabled && mDelegate != null) {
                    mDelegate.onSideMenuHeaderCellHandleSMSPurchase();
                }
            }
        });
    }

    public void setPhone(String phone) {
        // Null and empty both count as no number; otherwise, for example, "5551234567" is shown as
        // "(555) 123-4567" through Formatter.
        mHasPhone = !StrUtils.isNullOrEmpty(phone);
        mPhone.setText(mHasPhone ? Formatter.formatPhoneNumber(phone) : "No phone number");
    }

    public void setSMSEnabled(boolean enabled) {
        // Kept together with the label text so the click listener and the visible label always
        // agree on the SMS state.
        mSMSEnabled = enabled;
        mSMS.setText(enabled ? "SMS enabled" : "Enable SMS");
    }
}
