/*
 * Shows a no-title dialog with a NumberPicker over a string array and fixed Cancel and OK buttons.
 * Cancel dismisses and then tells the listener of the cancel. OK dismisses and then passes the
 * picked string with its index. Scrolling the picker only logs, so the choice is read only when OK
 * is tapped.
 */
package org.velvaLin.smartphone.alert.controller;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.utils.Logger;

public class AlertPickerController {
    private Context mContext;
    private Dialog mDialog;

    public AlertPickerController(Context context) {
        this.mContext = context;
        mDialog = new Dialog(context);
    }

    /**
     * selectedIndex must be -1 or within 0..items.length-1. With -1 the picker starts at 0.
     */
    public void show(boolean cancelable, String title, final String[] items, int selectedIndex, final AlertPickerControllerDelegate listener) {
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mDialog.setContentView(R.layout.alert_picker_controller);
        mDialog.setCancelable(cancelable);

        mDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View positiveButton = mDialog.findViewById(R.id.alert_picker_controller_positive_button);
        View negativeButton = mDialog.findViewById(R.id.alert_picker_controller_negative_button);
        TextView titleView = mDialog.findViewById(R.id.alert_picker_controller_title);
        // Declared final so the OK handler can read the picker's current value.
        final NumberPicker numberPicker = mDialog.findViewById(R.id.alert_picker_controller_picker);

        titleView.setText(title);
        // The range spans the array indexes, so the picker's value is an index into items; three
        // items give 0 to 2.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(items.length - 1);

        if (selectedIndex != -1) {
            numberPicker.setValue(selectedIndex);
        }

        // The strings replace the numbers on the wheel, and their count matches the range because
        // both come from items.
        numberPicker.setDisplayedValues(items);

        TextView negativeTitleView = mDialog.findViewById(R.id.alert_picker_controller_negative_button_title);
        // The button captions are fixed strings here, not parameters.
        negativeTitleView.setText("Cancel");

        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

                if (listener != null) {
                    listener.onAlertPickerControllerDidCanceled();
                }
            }
        });

        TextView positiveTitleView = mDialog.findViewById(R.id.alert_picker_controller_positive_button_title);
        positiveTitleView.setText("OK");

        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();

                if (listener != null) {
                    // getValue is read at tap time, so the string and index agree; for example,
                    // value 1 reports items[1] and 1.
                    listener.onAlertPickerControllerDidSelect(items[numberPicker.getValue()], numberPicker.getValue());
                }
            }
        });

        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                Logger.log("Value selected");
            }
        });

        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
