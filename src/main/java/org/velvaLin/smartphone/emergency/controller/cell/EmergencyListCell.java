/*
 * Holds the views of one emergency contact row in a RecyclerView list. The name and phone text
 * views are public so the adapter that binds rows can fill them directly, while the icon stays
 * private and is only shown or hidden through showFriendsIcon.
 */
package org.velvaLin.smartphone.emergency.controller.cell;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;

public class EmergencyListCell extends RecyclerView.ViewHolder {
    public TextView name;
    public TextView phone;
    private ImageView mIcon;
    public EmergencyListCell(View itemView) {
        super(itemView);
        this.name = itemView.findViewById(R.id.emergency_list_cell_name);
        this.phone = itemView.findViewById(R.id.emergency_list_cell_phone);
        this.mIcon = itemView.findViewById(R.id.emergency_list_cell_friendicon);

        // The icon is tinted once, when the holder is built, by a LightingColorFilter that
        // multiplies by and adds the same almost-black colour, so every recycled row keeps the
        // tint.
        Drawable drawable = itemView.getResources().getDrawable(R.drawable.nt_tab_extension_icon);
        drawable.setColorFilter(new LightingColorFilter(TalkApplication.getInstance().getResources().getColor(R.color.color_almost_black),
                TalkApplication.getInstance().getResources().getColor(R.color.color_almost_black)));
        this.mIcon.setImageDrawable(drawable);
    }
    /**
     * GONE rather than INVISIBLE, so a hidden icon takes no space in the row layout.
     */
    public void showFriendsIcon(boolean show){
        this.mIcon.setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
