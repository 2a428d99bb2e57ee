package org.velvaLin.smartphone.common.model;

import com.github.tamir7.contacts.Contact;

/**
 * What to show for an address: the resolved name, a photo URI (empty or null for none) and the
 * device contact it came from, if any.
 */
public class DisplayItem {

    private String mName;
    private String mPhotoURI;
    private Contact mContact;

    public DisplayItem(String name, String photoURI, Contact contact) {
        this.mName = name;
        this.mPhotoURI = photoURI;
        this.mContact = contact;
    }

    /**
     * For an address with no matching device contact.
     */
    public DisplayItem(String name, String photoURI) {
        this(name, photoURI, null);
    }

    public String getName() {
        return mName;
    }

    /**
     * Empty and null both mean no photo, so callers check for both.
     */
    public String getPhotoURI() {
        return mPhotoURI;
    }
}
