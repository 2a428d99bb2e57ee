package org.velvaLin.smartphone.common.base;

import androidx.recyclerview.widget.RecyclerView;

import org.velvaLin.smartphone.common.adapter.RecycleAdapter;
import org.velvaLin.smartphone.common.delegate.RecycleAdapterDelegate;

/**
 * The abstract implementation that should be the base class of all the fragments that use
 * {@link androidx.recyclerview.widget.RecyclerView}.
 *
 */
public abstract class BaseRecycleFragment extends BaseFragment
        implements RecycleAdapterDelegate {

    /**
     * Subclasses create and assign these; this fragment serves as the delegate for its own
     * adapter.
     */
    protected RecycleAdapter mAdapter;
    protected RecyclerView mRecyclerView;
}
