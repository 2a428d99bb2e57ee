package org.velvaLin.smartphone.common.controller.cell;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.R;

/**
 * Row shown in place of an empty list: a title and an optional subtitle, hidden until set.
 */
public class EmptyCell extends RecyclerView.ViewHolder {

    /**
     * Public so the adapter sets the title text directly; the subtitle goes through setSubtitle so
     * that its visibility follows its text.
     */
    public TextView mTitle;
    private TextView mSubtitle;

    public EmptyCell(@NonNull View itemView) {
        super(itemView);

        mTitle = itemView.findViewById(R.id.empty_cell_title);
        mSubtitle = itemView.findViewById(R.id.empty_cell_subtitle);
    }

    /**
     * Left-aligned subtitle, for longer texts such as numbered steps.
     */
    public void setSubtitle(String subtitle) {
        setSubtitle(subtitle, false);
    }

    /**
     * An empty or null subtitle hides the view; centered suits a short one-line hint.
     */
    public void setSubtitle(String subtitle, boolean centered) {
        mSubtitle.setText(subtitle);
        // Gravity is set on every call, so a recycled cell never keeps the alignment of an earlier
        // bind.
        mSubtitle.setGravity(centered ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        mSubtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
    }
}
