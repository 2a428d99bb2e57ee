package org.velvaLin.smartphone.common.model;

/**
 * One phone number (DID) of the account and whether it can send and receive texts.
 */
public class PhoneItem {

    private String mNumber;
    private boolean mTextingEnabled;

    /**
     * The texting flag is fixed at construction; a change needs a new item.
     */
    public PhoneItem(String number, boolean textingEnabled) {
        this.mNumber = number;
        this.mTextingEnabled = textingEnabled;
    }

    public String getNumber() {
        return mNumber;
    }

    public boolean isTextingEnabled() {
        return mTextingEnabled;
    }
}
