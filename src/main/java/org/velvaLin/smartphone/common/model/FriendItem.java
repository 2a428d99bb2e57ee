package org.velvaLin.smartphone.common.model;

/**
 * A friend: display name, alias of the friend's line, VoIP account (SIP username) and phone number.
 */
public class FriendItem {

    private String mName;
    private String mAlias;
    private String mAccount;
    private String mNumber;

    /**
     * No field is checked or normalised; the number is kept as given.
     */
    public FriendItem(String name, String alias, String account, String number) {
        this.mName = name;
        this.mAlias = alias;
        this.mAccount = account;
        this.mNumber = number;
    }

    /**
     * For a friend scanned from a QR code, which carries no alias.
     */
    public FriendItem(String name, String account, String number) {
        // The alias is an empty string, not null, so getAlias can be shown without a null check.
        this(name, "", account, number);
    }

    public String getName() {
        return mName;
    }

    public String getAlias() {
        return mAlias;
    }

    public String getAccount() {
        return mAccount;
    }

    public String getNumber() {
        return mNumber;
    }
}
