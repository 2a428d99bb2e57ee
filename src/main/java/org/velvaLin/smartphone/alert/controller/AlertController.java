/*
 * Builds and shows a no-title dialog with a title, an HTML message with tappable links, and up to
 * two buttons. A button whose title is null or empty is hidden. Otherwise tapping it dismisses the
 * dialog and then calls the matching listener, if one was given. The constructor creates the
 * Dialog once, and show and dismiss both act on that same instance.
 */
package org.velvaLin.smartphone.alert.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.utils.StrUtils;

public class AlertController {
    private Context mContext;
    private Dialog mDialog;

    public AlertController(Context context) {
        this.mContext = context;
        mDialog = new Dialog(context);
    }

    public void show(boolean cancelable, String title, String message, String positiveTitle, final View.OnClickListener positive, String negativeTitle, final View.OnClickListener negative) {
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.alert_controller);
        mDialog.setCancelable(cancelable);

        // A transparent window background leaves visible only what the inflated layout draws,
        // without the default dialog frame.
        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View positiveButton = mDialog.findViewById(R.id.alert_controller_positive_button);
        View negativeButton = mDialog.findViewById(R.id.alert_controller_negative_button);
        TextView titleView = mDialog.findViewById(R.id.alert_controller_title);
        TextView messageView = mDialog.findViewById(R.id.alert_controller_message);

        titleView.setText(title);
        // The message is parsed as HTML, so markup such as bold text or anchors renders, and the
        // movement method on the next line makes those anchors tappable.
        messageView.setText(Html.fromHtml(message));
        messageView.setMovementMethod(LinkMovementMethod.getInstance());

        // An empty or null button title hides that button and leaves it without a click handler.
        if (!StrUtils.isNullOrEmpty(negativeTitle)) {
            TextView negativeTitleView = mDialog.findViewById(R.id.alert_controller_negative_button_title);
            negativeTitleView.setText(negativeTitle);

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissing first means the dialog closes even when no listener was given or
                    // the listener throws.
                    mDialog.dismiss();

                    if (negative != null) {
                        negative.onClick(view);
                    }
                }
            });
        } else {
            negativeButton.setVisibility(View.GONE);
        }

        if (!StrUtils.isNullOrEmpty(positiveTitle)) {
            TextView positiveTitleView = mDialog.findViewById(R.id.alert_controller_positive_button_title);
            positiveTitleView.setText(positiveTitle);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mDialog.dismiss();

                    if (positive != null) {
                        positive.onClick(view);
                    }
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
