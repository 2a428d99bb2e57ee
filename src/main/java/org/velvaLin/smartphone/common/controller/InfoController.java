/*
 * Displays an HTML-formatted message that is passed in the launching intent. Callers use the
 * static startActivity, which packs the message under kTagExtra_message. init renders that extra,
 * or finishes the activity at once when it is missing.
 */
package org.velvaLin.smartphone.common.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.base.BaseController;

public class InfoController extends BaseController {

    public static final String kTagExtra_message = "kTagExtra_message";
    private String mMessage;

    private TextView mText;

    @Override
    protected void init() {
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mText = findViewById(R.id.info_controller_text);

        // With no extras or no message there is nothing to show, so the activity closes itself.
        Bundle extras = getIntent().getExtras();
        if (extras!=null&&extras.containsKey(kTagExtra_message)) {
            mMessage = extras.getString(kTagExtra_message);
            mText.setText(Html.fromHtml(mMessage));
        } else {
            finish();
        }
    }

    public static final void startActivity(Activity activity, String message) {
        Bundle bundle = new Bundle();
        bundle.putString(kTagExtra_message, message);
        activity.startActivity(new Intent(activity, InfoController.class).putExtras(bundle));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init looks up the text view.
        setContentView(R.layout.info_controller);
        init();
    }
}
