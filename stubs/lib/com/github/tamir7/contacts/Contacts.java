// Stand-in for the tamir7 "contacts" library (com.github.tamir7.contacts): entry point that keeps
// the context whose ContentResolver every Query reads.
package com.github.tamir7.contacts;

import android.content.Context;

public final class Contacts {
    private static Context sContext;

    private Contacts() {
    }

    public static void initialize(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Query getQuery() {
        if (sContext == null) throw new IllegalStateException("Contacts.initialize was not called");
        return new Query(sContext);
    }
}
