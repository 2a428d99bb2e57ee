/*
 * Shows a no-title dialog holding a title, a plain-text message, a text field, a checkbox and up
 * to two buttons, each hidden when its title is null or empty. The checkbox switches the field
 * between masked and visible characters. With a delegate, the positive button first checks whether
 * input is required and the field is empty. If so, it flags the field and keeps the dialog open;
 * otherwise it hands the text to the delegate, dismisses and then runs the positive listener.
 * Without a delegate it only dismisses and runs the listener.
 */
package org.velvaLin.smartphone.alert.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;
import org.velvaLin.smartphone.common.utils.StrUtils;

public class AlertPasswordController {

    private Context mContext;
    private Dialog mDialog;

    public AlertPasswordController(Context context) {
        this.mContext = context;
        mDialog = new Dialog(context);
    }

    public void show(boolean cancelable, String title, String message, String positiveTitle, final View.OnClickListener positive, String negativeTitle,
                     final View.OnClickListener negative, String text, final AlertPasswordControllerDelegate delegate) {
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.alert_password_controller);
        mDialog.setCancelable(cancelable);

        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View positiveButton = mDialog.findViewById(R.id.alert_password_controller_positive_button);
        View negativeButton = mDialog.findViewById(R.id.alert_password_controller_negative_button);
        TextView titleView = mDialog.findViewById(R.id.alert_password_controller_title);
        TextView messageView = mDialog.findViewById(R.id.alert_password_controller_message);
        // Declared final so the click handlers below can read the field's text at the moment of
        // the tap.
        final EditText editText = mDialog.findViewById(R.id.alert_password_controller_edittext);
        CheckBox checkBox = mDialog.findViewById(R.id.alert_password_controller_checkbox);

        // The field is prefilled only from non-empty text; otherwise it keeps whatever content the
        // layout gives it.
        if (!StrUtils.isNullOrEmpty(text)) {
            editText.setText(text);
        }

        titleView.setText(title);
        // Set as plain text, unlike AlertController, which parses its message as HTML.
        messageView.setText(message);

        if (!StrUtils.isNullOrEmpty(negativeTitle)) {
            TextView negativeTitleView = mDialog.findViewById(R.id.alert_password_controller_negative_button_title);
            negativeTitleView.setText(negativeTitle);

            // The negative button never consults the delegate, so cancelling passes no text on.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
            TextView positiveTitleView = mDialog.findViewById(R.id.alert_password_controller_positive_button_title);
            positiveTitleView.setText(positiveTitle);

            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (delegate != null) {

                        // Whether input is required is asked on every tap rather than once when
                        // the dialog is shown.
                        if (delegate.onAlertPasswordControllerRequired() && StrUtils.isNullOrEmpty(editText.getText().toString())) {
                            // The dialog stays open, and neither the finished callback nor the
                            // positive listener runs until the field holds text.
                            editText.setError("Required");
                        } else {

                            // Order: the delegate gets the text, then the dialog closes, then the
                            // positive listener runs.
                            delegate.onAlertPasswordControllerFinished(editText.getText().toString());
                            mDialog.dismiss();

                            if (positive != null) {
                                positive.onClick(view);
                            }
                        }

                    } else {
                        // With no delegate there is nothing to validate, so the tap acts as a
                        // plain confirm button.
                        mDialog.dismiss();

                        if (positive != null) {
                            positive.onClick(view);
                        }
                    }
                }
            });
        } else {
            positiveButton.setVisibility(View.GONE);
        }

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checked shows the characters; unchecked masks them again.
                if (((CheckBox) view).isChecked()) {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });

        mDialog.show();
    }

    public void dismiss() {
        if(mDialog!=null) {
            mDialog.dismiss();

            // After dismissing, hides the soft keyboard using the window token of the dialog's
            // focused view, when one holds focus.
            InputMethodManager imm = (InputMethodManager) TalkApplication.getInstance().getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            View focused = mDialog.getCurrentFocus();
            if (focused != null) {
                imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
