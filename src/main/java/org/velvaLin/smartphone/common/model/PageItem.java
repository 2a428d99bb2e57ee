package org.velvaLin.smartphone.common.model;

import androidx.fragment.app.Fragment;

/**
 * One tab page: its title, its tab index and the fragment that shows it.
 */
public class PageItem {

    private String mName;
    private int mTag;
    private Fragment mItemClass;

    /**
     * Holds the fragment instance itself, not a class, whatever the parameter name says.
     */
    public PageItem(String name, int tag, Fragment itemClass) {
        this.mName = name;
        this.mTag = tag;
        this.mItemClass = itemClass;
    }

    public String getName() {
        return mName;
    }

    public Fragment getItemClass() {
        return mItemClass;
    }
}
