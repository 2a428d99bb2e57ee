// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts): an email row of a
// contact (ContactsContract.CommonDataKinds.Email).
package com.github.tamir7.contacts;

public class Email {
    /** In the order of ContactsContract.CommonDataKinds.Email.TYPE_* (0 is TYPE_CUSTOM). */
    public enum Type {
        CUSTOM, HOME, WORK, OTHER, MOBILE;

        @Override
        public String toString() {
            return name().charAt(0) + name().substring(1).toLowerCase();
        }
    }

    private final String mAddress;
    private final Type mType;

    Email(String address, int type) {
        mAddress = address;
        mType = type >= 0 && type < Type.values().length ? Type.values()[type] : Type.OTHER;
    }

    public String getAddress() { return mAddress; }

    public Type getType() { return mType; }
}
