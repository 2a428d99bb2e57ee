// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts): one contact of the
// device's ContactsContract with its phone numbers and emails.
package com.github.tamir7.contacts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Contact {
    /**
     * This enum has fewer fields than the library's, which also has email fields such as Email.
     */
    public enum Field { ContactId, DisplayName, PhoneNumber, PhoneNormalizedNumber }

    private final long mId;
    String mDisplayName;
    String mPhotoUri;
    final List<PhoneNumber> mPhoneNumbers = new ArrayList<>();
    final List<Email> mEmails = new ArrayList<>();

    Contact(long id) {
        mId = id;
    }

    public long getId() { return mId; }

    public String getDisplayName() { return mDisplayName; }

    public String getPhotoUri() { return mPhotoUri; }

    public List<PhoneNumber> getPhoneNumbers() { return mPhoneNumbers; }

    public List<Email> getEmails() { return mEmails; }

    /** The values a query compares for a field: one for id and name, one per number. */
    List<String> values(Field field) {
        switch (field) {
            case ContactId: return Collections.singletonList(String.valueOf(mId));
            case DisplayName: return Collections.singletonList(mDisplayName);
            default:
                List<String> values = new ArrayList<>();
                for (PhoneNumber number : mPhoneNumbers) {
                    values.add(field == Field.PhoneNumber ? number.getNumber() : number.getNormalizedNumber());
                }
                return values;
        }
    }
}
