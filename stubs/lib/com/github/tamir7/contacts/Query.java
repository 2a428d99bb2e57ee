// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts): a query of the
// device's contacts. find() reads the name, phone and email rows of ContactsContract.Data through
// the ContentResolver, groups them by contact and keeps the contacts that meet every condition.
package com.github.tamir7.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Query {
    private static final String[] PROJECTION = {Data.CONTACT_ID, Data.MIMETYPE, Data.DISPLAY_NAME,
            Data.PHOTO_URI, Data.DATA1, Data.DATA2, CommonDataKinds.Phone.NORMALIZED_NUMBER};

    private final Context mContext;
    private boolean mHasPhoneNumber;
    /** Each condition: field, value, and whether the value must match whole (else contained). */
    private final List<Object[]> mWhere = new ArrayList<>();
    private final List<List<Query>> mOr = new ArrayList<>();

    Query(Context context) {
        mContext = context;
    }

    public Query hasPhoneNumber() {
        mHasPhoneNumber = true;
        return this;
    }

    public Query whereEqualTo(Contact.Field field, Object value) {
        mWhere.add(new Object[]{field, String.valueOf(value), true});
        return this;
    }

    /** Case-insensitive, as SQL LIKE '%value%'. */
    public Query whereContains(Contact.Field field, Object value) {
        mWhere.add(new Object[]{field, String.valueOf(value).toLowerCase(Locale.ROOT), false});
        return this;
    }

    /** The contact must meet at least one of the queries' conditions. */
    public Query or(List<Query> queries) {
        mOr.add(new ArrayList<>(queries));
        return this;
    }

    /** Contacts sorted by display name; empty when the provider gives nothing. */
    public List<Contact> find() {
        Map<Long, Contact> contacts = new LinkedHashMap<>();
        Cursor cursor = mContext.getContentResolver().query(Data.CONTENT_URI, PROJECTION,
                Data.MIMETYPE + " IN (?, ?, ?)", new String[]{CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        CommonDataKinds.Phone.CONTENT_ITEM_TYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) read(cursor, contacts);
            } finally {
                cursor.close();
            }
        }
        List<Contact> found = new ArrayList<>();
        for (Contact contact : contacts.values()) {
            if (matches(contact)) found.add(contact);
        }
        Collections.sort(found, new Comparator<Contact>() {
            @Override
            public int compare(Contact a, Contact b) {
                return String.valueOf(a.getDisplayName()).compareToIgnoreCase(String.valueOf(b.getDisplayName()));
            }
        });
        return found;
    }

    private static void read(Cursor cursor, Map<Long, Contact> contacts) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(Data.CONTACT_ID));
        Contact contact = contacts.get(id);
        if (contact == null) {
            contact = new Contact(id);
            contacts.put(id, contact);
        }
        contact.mDisplayName = string(cursor, Data.DISPLAY_NAME);
        contact.mPhotoUri = string(cursor, Data.PHOTO_URI);
        String mimeType = string(cursor, Data.MIMETYPE);
        String data = string(cursor, Data.DATA1);
        if (CommonDataKinds.Phone.CONTENT_ITEM_TYPE.equals(mimeType) && data != null) {
            String normalized = string(cursor, CommonDataKinds.Phone.NORMALIZED_NUMBER);
            contact.mPhoneNumbers.add(new PhoneNumber(data,
                    normalized != null ? normalized : PhoneNumberUtils.normalizeNumber(data), type(cursor)));
        } else if (CommonDataKinds.Email.CONTENT_ITEM_TYPE.equals(mimeType) && data != null) {
            contact.mEmails.add(new Email(data, type(cursor)));
        }
    }

    /** The TYPE column (DATA2) of a phone or email row; 0 (custom) when absent. */
    private static int type(Cursor cursor) {
        String type = string(cursor, Data.DATA2);
        return type == null ? 0 : Integer.parseInt(type);
    }

    private static String string(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return index < 0 || cursor.isNull(index) ? null : cursor.getString(index);
    }

    private boolean matches(Contact contact) {
        if (mHasPhoneNumber && contact.getPhoneNumbers().isEmpty()) return false;
        for (Object[] where : mWhere) {
            if (!matches(contact, (Contact.Field) where[0], (String) where[1], (Boolean) where[2])) return false;
        }
        for (List<Query> any : mOr) {
            boolean met = false;
            for (Query query : any) met |= query.matches(contact);
            if (!met) return false;
        }
        return true;
    }

    private static boolean matches(Contact contact, Contact.Field field, String value, boolean whole) {
        for (String candidate : contact.values(field)) {
            if (candidate == null) continue;
            if (whole ? candidate.equals(value) : candidate.toLowerCase(Locale.ROOT).contains(value)) return true;
        }
        return false;
    }
}
