/*
 * Holds a RecyclerView row with one button whose title, text colour, icon and background the
 * adapter sets through this holder's methods. A click on the button's ripple view is passed to the
 * delegate with the row index, so the adapter must set both public fields when binding. With no
 * delegate set, the click is ignored.
 */
package org.velvaLin.smartphone.ezconfigure.controller.cell;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.model.TalkApplication;

public class EZManageSetupWizardCell extends RecyclerView.ViewHolder {
    private View mView;
    private LinearLayout mBackgroundView;
    public EZManageSetupWizardCellDelegate delegate;
    /**
     * Row index handed to the delegate on click; it is read when the click happens, so rebinding
     * the holder to another row only needs this field updated.
     */
    public int row;

    public EZManageSetupWizardCell(View itemView) {
        super(itemView);

        mView           = itemView.findViewById(R.id.ez_manage_setup_wizard_cell_view);
        mBackgroundView = itemView.findViewById(R.id.ez_manage_setup_wizard_cell_background);

        View view = mView.findViewById(R.id.view_ezconfigure_manage_button_ripple);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (delegate != null) {
                    delegate.onEzManageSetupWizardHandleWizardForRow(row);
                }
            }
        });
    }

    public void setTitle(String title) {
        ((TextView)mView.findViewById(R.id.view_ezconfigure_manage_button_title)).setText(title);
    }

    public void setBackground(int resId) {
        mBackgroundView.setBackgroundResource(resId);
    }

    /**
     * Takes a colour resource id and resolves it through the application-wide resources, not the
     * row view's context.
     */
    public void setTextColor(int resId ) {
        ((TextView)mView.findViewById(R.id.view_ezconfigure_manage_button_title))
                .setTextColor(TalkApplication.getInstance().getResources().getColor(resId));
    }

    public void setIconVisible (boolean isVisible, int resId) {
        View view = mView.findViewById(R.id.view_ezconfigure_manage_button_icon);

        if (isVisible) {
            view.setVisibility(View.VISIBLE);
            ImageView imgView = view.findViewById(R.id.side_menu_icon_view_image);
            imgView.setImageResource(resId);
        } else {
            view.setVisibility(View.GONE);
        }
    }
}
