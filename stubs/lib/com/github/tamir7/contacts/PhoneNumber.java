// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts): a phone number row of
// a contact (ContactsContract.CommonDataKinds.Phone).
package com.github.tamir7.contacts;

public class PhoneNumber {
    /** In the order of ContactsContract.CommonDataKinds.Phone.TYPE_* (0 is TYPE_CUSTOM). */
    public enum Type {
        CUSTOM, HOME, MOBILE, WORK, FAX_WORK, FAX_HOME, PAGER, OTHER, CALLBACK, CAR, COMPANY_MAIN, ISDN,
        MAIN, OTHER_FAX, RADIO, TELEX, TTY_TDD, WORK_MOBILE, WORK_PAGER, ASSISTANT, MMS;

        static Type of(int type) {
            return type >= 0 && type < values().length ? values()[type] : OTHER;
        }

        @Override
        public String toString() {
            return name().charAt(0) + name().substring(1).toLowerCase().replace('_', ' ');
        }
    }

    private final String mNumber;
    private final String mNormalizedNumber;
    private final Type mType;

    PhoneNumber(String number, String normalizedNumber, int type) {
        mNumber = number;
        mNormalizedNumber = normalizedNumber;
        mType = Type.of(type);
    }

    public String getNumber() { return mNumber; }

    public String getNormalizedNumber() { return mNormalizedNumber; }

    public Type getType() { return mType; }
}
