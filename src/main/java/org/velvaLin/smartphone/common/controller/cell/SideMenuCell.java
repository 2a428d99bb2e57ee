package org.velvaLin.smartphone.common.controller.cell;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

/**
 * One row of the More tab: an icon on its background, the title and, on the credits row, the
 * balance.
 */
public class SideMenuCell extends RecyclerView.ViewHolder {

    public TextView mTitle;
    private View mIconView;
    /**
     * The image sits inside mIconView: setIcon changes the image, setBackgroundColor the view
     * behind it.
     */
    private ImageView mIcon;
    private TextView mCredit;

    public SideMenuCell(@NonNull View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.side_menu_cell_title);
        mIconView = itemView.findViewById(R.id.side_menu_cell_icon_view);
        mIcon = itemView.findViewById(R.id.side_menu_icon_view_image);
        mCredit = itemView.findViewById(R.id.side_menu_cell_credit);
    }

    public void setIcon(int resId) {
        mIcon.setImageResource(resId);
    }

    public void setCredit(String credit) {
        mCredit.setText(credit);
    }

    /**
     * Visibility is set apart from the text; a recycled cell keeps both until the adapter sets
     * them again.
     */
    public void showCredit(boolean show) {
        mCredit.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The drawable goes behind the icon only.
     */
    public void setBackgroundColor(Drawable background) {
        mIconView.setBackground(background);
    }
}
