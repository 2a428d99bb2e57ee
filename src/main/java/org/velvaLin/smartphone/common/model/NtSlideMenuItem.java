package org.velvaLin.smartphone.common.model;

/**
 * One entry of the slide menu: the key that identifies it, its title and its icon (0 for none).
 */
public class NtSlideMenuItem {

    private String mKey;
    private String mTitle;
    private int mImage;

    /**
     * The key identifies the entry, so it should stay unique and unchanged when a title changes.
     */
    public NtSlideMenuItem(String key, String title, int image) {
        this.mKey = key;
        this.mTitle = title;
        this.mImage = image;
    }

    public String getKey() {
        return mKey;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getImage() {
        return mImage;
    }
}
