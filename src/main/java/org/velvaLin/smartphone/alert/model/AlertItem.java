/*
 * Mutable holder for one list row's texts, image resource, colors and selection flag, read and
 * written through plain getters and setters. Either constructor sets the title and subtitle, and
 * the fields it does not take keep their Java defaults.
 */
package org.velvaLin.smartphone.alert.model;

public class AlertItem {

    private String mTitle;
    private String mSubtitle;
    /**
     * Plain ints with no checking; each stays 0 until its setter is called.
     */
    private int mBackgroundColor, mNameColor, mSubtitleColor;
    private int mImage;
    private boolean mSelected;

    /**
     * Image form: the row starts unselected, and the three colors stay 0.
     */
    public AlertItem(String title, String subtitle, int image) {
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mImage = image;
        this.mSelected = false;
    }

    /**
     * Selection form: mImage stays 0, so getImage() returns 0 unless setImage() is called later.
     */
    public AlertItem(String title, String subtitle, boolean selected) {
        this.mTitle = title;
        this.mSubtitle = subtitle;
        this.mSelected = selected;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public void setSubtitle(String subtitle) {
        this.mSubtitle = subtitle;
    }

    public void setBackgroundColor(int color) {
        this.mBackgroundColor = color;
    }

    public void setNameColor(int color) {
        this.mNameColor = color;
    }

    public void setSubtitleColor(int color) {
        this.mSubtitleColor = color;
    }

    public void setImage(int image) {
        this.mImage = image;
    }

    public void setSelected(boolean selected) {
        this.mSelected = selected;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSubtitle() {
        return mSubtitle;
    }

    public int getBackgroundColor() {
        return mBackgroundColor;
    }

    public int getNameColor() {
        return mNameColor;
    }

    public int getSubtitleColor() {
        return mSubtitleColor;
    }

    public int getImage() {
        return mImage;
    }

    public boolean isSelected() {
        return mSelected;
    }
}
