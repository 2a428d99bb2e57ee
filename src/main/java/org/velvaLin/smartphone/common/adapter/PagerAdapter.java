package org.velvaLin.smartphone.common.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

import org.velvaLin.smartphone.common.model.PageItem;

/**
 * The adapter to be used as a PageAdapter.
 *
 */
public abstract class PagerAdapter extends FragmentPagerAdapter {

    protected Context mContext;
    private List<PageItem> items;

    /**
     * getPageItems() is called from the constructor, before any subclass constructor body or field
     * initializer runs, so an override must not rely on subclass state.
     */
    public PagerAdapter(FragmentManager fm) {
        super(fm);
        items = getPageItems();
    }

    /**
     * mContext is assigned before getPageItems() runs, so an override may use it when this
     * constructor is the one called.
     */
    public PagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        mContext = context;
        items = getPageItems();
    }

    /**
     * Subclasses should implement when they are returning a list of PageItem
     * objects to be displayed.
     */
    protected abstract List<PageItem> getPageItems();

    @Override
    public Fragment getItem(int position) {

        // A null list from getPageItems() makes the adapter empty, with no pages and no titles,
        // instead of throwing.
        if (items != null) {
            return items.get(position).getItemClass();
        }

        return null;
    }

    @Override
    public int getCount() {

        if (items != null) {
            return items.size();
        } else {
            return 0;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {

        if (items != null) {
            return items.get(position).getName();
        } else {
            return "";
        }
    }

    /**
     * Return the <code>PageItem</code> object at the specified position (starts from 0).
     */
    public PageItem getItemAtPosition(int index) {
        // An out-of-range index still throws from List.get; only a null list returns null.
        if (items != null) {
            return items.get(index);
        }

        return null;
    }
}
