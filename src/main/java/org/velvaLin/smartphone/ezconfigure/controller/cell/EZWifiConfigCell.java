/*
 * Holds a RecyclerView row for a network: the adapter sets the name directly, while the signal and
 * secured icons stay private and change only through the two setters.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

public class EZWifiConfigCell extends RecyclerView.ViewHolder {
    public TextView mName;
    private ImageView mSecured;
    private ImageView mSignal;

    public EZWifiConfigCell(View itemView) {
        super(itemView);

        mName   = itemView.findViewById(R.id.ez_wifi_config_cell_name);
        mSecured= itemView.findViewById(R.id.ez_wifi_config_cell_secured);
        mSignal = itemView.findViewById(R.id.ez_wifi_config_cell_signal);
    }

    /**
     * Picks one of four icons by the thresholds 75, 50 and 25, e.g. 80 gives good, 60 normal, 30
     * low, and 10 or any negative value bad.
     */
    public void setSignal(int signal) {
        if (signal >= 75 )
            mSignal.setImageResource(R.drawable.other_wifi_signal_good);
        else if (signal >= 50)
            mSignal.setImageResource(R.drawable.other_wifi_signal_normal);
        else if (signal >= 25)
            mSignal.setImageResource(R.drawable.other_wifi_signal_low);
        else
            mSignal.setImageResource(R.drawable.other_wifi_signal_bad);
    }

    public void setSecured(boolean secured) {
        // INVISIBLE rather than GONE keeps the icon's space, so names stay aligned.
        mSecured.setVisibility(secured ? View.VISIBLE : View.INVISIBLE);
    }

}
