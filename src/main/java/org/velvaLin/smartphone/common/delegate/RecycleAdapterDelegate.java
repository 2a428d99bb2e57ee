package org.velvaLin.smartphone.common.delegate;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Supplies RecycleAdapter with its sections, rows, view types and bindings, and receives its
 * clicks. A row index of -1 never reaches these methods: headers have their own calls.
 */
public interface RecycleAdapterDelegate {

    int getSectionCount();

    int getItemCount(int section);

    int getItemViewType(int section, int row);

    int getSectionHeaderViewType(int section);

    /**
     * Gates the header rows; those come through getSectionHeaderViewType and
     * onBindSectionHeaderViewHolder, never the item calls with row -1.
     */
    boolean isSectionHeaderDisplayed(int section);

    void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int row);

    /**
     * Only called for sections whose header is displayed, so lists without headers need not
     * implement it.
     */
    default void onBindSectionHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

    /**
     * Header taps arrive only here, so the item handlers need no header check.
     */
    void onHeaderClicked(int section);

    void onItemClicked(int section, int row);

    void onItemLongClicked(int section, int row);
}
