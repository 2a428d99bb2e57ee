package org.velvaLin.smartphone.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Constructor;
import java.util.HashMap;

import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;
import org.velvaLin.smartphone.common.utils.Logger;

/**
 * A generic class that aims to provide a {@link androidx.recyclerview.widget.RecyclerView}.Adapter compatible
 * implementation supporting multiple view types with multiple sections.
 * 
 * It heavily relies on {@link RecycleAdapterDelegate} to provide it with the required data.
 */
public class RecycleAdapter<VH extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter {

    private RecycleAdapterDelegate delegate;
    private HashMap<Integer, ViewHolderResource> layoutMap;

    public RecycleAdapter(RecycleAdapterDelegate delegate) {
        this.delegate = delegate;
        layoutMap = new HashMap<>();
    }

    /**
     * Registers a view holder resource for a specific view type.
     *
     * @param viewType            the view type to which we are registering the resource to
     * @param viewHolderClz       the class that represents the view holder
     * @param layoutResourceId    the view layout to be used
     */
    public void registerViewHolderLayout(int viewType,
                                         Class<VH> viewHolderClz,
                                         int layoutResourceId) {
        ViewHolderResource resource = new ViewHolderResource();
        resource.layoutResourceId = layoutResourceId;
        resource.viewHolderClass = viewHolderClz;
        layoutMap.put(viewType, resource);
    }

    @Override
    public int getItemViewType(int position) {
        // relativePos holds [section, row], where row -1 marks a section header, so headers and
        // rows take their view types from separate delegate calls.
        int[] relativePos = computeRelativePosition(position);
        if (relativePos[1] == -1) {
            return delegate.getSectionHeaderViewType(relativePos[0]);
        } else {
            return delegate.getItemViewType(relativePos[0], relativePos[1]);
        }
    }

    @SuppressWarnings("unchecked")
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Any failure to reflect or inflate falls through to the IllegalStateException below, so
        // the message can read as unregistered even when a class was registered.
        ViewHolderResource resource = layoutMap.get(viewType);
        if (resource != null) {
            try {
                // The view holder class needs a public constructor taking a single View;
                // getConstructor finds only public ones.
                Constructor<VH> constructor = resource.viewHolderClass.getConstructor(View.class);
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(resource.layoutResourceId, parent, false);
                return constructor.newInstance(v);
            } catch (Exception e) {
                Logger.log("Failed to create a ViewHolder for view type: " + viewType, e);
            }
        }

        throw new IllegalStateException("No ViewHolder class registered for view type: " + viewType);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        final int[] relativePos = computeRelativePosition(position);
        final int section = relativePos[0];
        final int row = relativePos[1];

        if (relativePos[1] == -1) {
            delegate.onBindSectionHeaderViewHolder(holder, section);
        } else {
            delegate.onBindViewHolder(holder, section, row);
        }

        // The listeners are replaced on each bind, so the section and row they capture always
        // match the holder's current position.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (row == -1) {
                    delegate.onHeaderClicked(section);
                } else {
                    delegate.onItemClicked(section, row);
                }
            }
        });

        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (row != -1) {
                    delegate.onItemLongClicked(section, row);
                }
                // It returns true on headers too, so a long press on a header is consumed without
                // a callback.
                return true;
            }
        });
    }

    @Override
    public int getItemCount() {
        // The total must agree with computeRelativePosition: the item count of each section, plus
        // one for each section whose header is shown.
        int sectionCount = delegate.getSectionCount();

        int count = 0;
        for (int i = 0; i < sectionCount; i++) {
            int items = delegate.getItemCount(i);
            count += items;
            if (delegate.isSectionHeaderDisplayed(i)) {
                count += 1;
            }
        }

        return count;
    }

    /**
     * Computes which section and which row index corresponds to this global position of the item.
     *
     * @param position the global position whose [sectionIndex, rowIndex] values we wanted to
     *                 compute.
     * @return a 2 items array that contain [sectionIndex, rowIndex] for this item. If rowIndex is
     * -1, it means section header.
     */
    public int[] computeRelativePosition(int position) {
        int sectionCount = delegate.getSectionCount();

        // runningIndex is the global position of the last slot in the previous sections; it starts
        // at -1 so the first slot is 0.
        int runningIndex = -1;
        for (int i = 0; i < sectionCount; i++) {
            boolean displayHeader = delegate.isSectionHeaderDisplayed(i);
            if (displayHeader) {
                // we inspect if the requested position is the section header
                if (position == runningIndex + 1) {
                    return new int[]{i, -1};
                }
            }

            int itemCount = delegate.getItemCount(i);

            // With a header and three items starting at runningIndex -1, the boundary is -1 + 3 +
            // 1 = 3, covering positions 0 (header) to 3.
            int sectionBoundary = runningIndex + itemCount;
            if (displayHeader) {
                sectionBoundary += 1;
            }

            if (sectionBoundary >= position) {

                // For position 2 in that section, the row is 2 - (-1) - 1 - 1 = 1.
                int rowIndex = position - runningIndex - 1;
                if (displayHeader) {
                    rowIndex -= 1;
                }

                return new int[]{i, rowIndex};
            }

            // A section with no items and no header leaves runningIndex unchanged, so it takes no
            // positions.
            runningIndex = sectionBoundary;
        }

        throw new IndexOutOfBoundsException(String.format("Global position %d is too large.", position));
    }

    /**
     * Computes the global position of an item located at (sectionTag, rowTag)
     *
     * @param sectionTag the section of the item
     * @param rowTag the row of the item
     *
     * @return the global (unique) position of the requested item.
     */
    public int computeGlobalPosition(int sectionTag, int rowTag) {
        int globalCount = 0;
        int sectionsCount = delegate.getSectionCount();

        // The header of the target section is counted before returning, so row 0 maps to the slot
        // just after it.
        for (int i = 0; i < sectionsCount; i++) {
            if (delegate.isSectionHeaderDisplayed(i)) {
                globalCount++;
            }

            // A sectionTag past the last section leaves the loop and throws; a negative one
            // returns at section 0.
            if (i >= sectionTag) {
                return globalCount + rowTag;
            }

            globalCount += delegate.getItemCount(i);
        }

        throw new IllegalStateException("Unreachable code.");
    }

    /**
     * Use this method to notify the {@link androidx.recyclerview.widget.RecyclerView.Adapter} that the
     * item at (sectionIndex, rowIndex) has changed. It will compute the corresponding row for you
     * and then it will call {@link #notifyItemChanged} with it.
     *
     * @param sectionIndex the section of the changed item.
     * @param rowIndex     the row of the changed item.
     */
    public void notifyRowChanged(int sectionIndex, int rowIndex) {
        notifyItemChanged(computeGlobalPosition(sectionIndex, rowIndex));
    }

    /**
     * Use this method to notify the {@link androidx.recyclerview.widget.RecyclerView.Adapter} that
     * all items in a specific section need to be changed.
     *
     * @param sectionIndex the section that needs to be changed.
     */
    public void notifySectionChanged(int sectionIndex) {
        // The range starts at row 0, so a shown header is not included in the notified range.
        notifyItemRangeChanged(computeGlobalPosition(sectionIndex, 0),
                delegate.getItemCount(sectionIndex));
    }

    private class ViewHolderResource {
        Class<VH> viewHolderClass;
        int layoutResourceId;
    }
}
