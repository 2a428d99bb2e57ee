package org.velvaLin.smartphone.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Button;

import backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.AppIntroController;
import org.velvaLin.smartphone.common.controller.SplashController;
import org.velvaLin.smartphone.common.controller.TabController;
import org.velvaLin.smartphone.common.service.ContactService;

/** The first-run intro: shown once after sign-in, uploads the contacts, and clears its flag when finished. */
public class AppIntroTest extends AppTest {

    /** The phone's address book: one contact with one mobile number. */
    public static class AddressBook extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"contact_id", "mimetype", "display_name", "photo_uri", "data1", "data2", "data4"});
            cursor.addRow(new Object[]{1L, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "Carol King", null, "+1 555 987 0000", "2", "+15559870000"});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private static Activity splash() {
        return Robolectric.buildActivity(SplashController.class).setup().get();
    }

    private static String nameOf(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void introShownOnceUploadsContactsAndFinishingLandsOnTheTabs() throws Exception {
        signInAsAlice();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
        ContactService.getInstance().loadContacts();
        idleUntil(() -> ContactService.getInstance().isLoaded());

        Activity splash = splash();
        assertEquals(AppIntroController.class.getName(), nameOf(shadowOf(splash).getNextStartedActivity()));
        assertEquals(TabController.class.getName(), nameOf(shadowOf(splash).getNextStartedActivity()));

        AppIntroController intro = Robolectric.buildActivity(AppIntroController.class).setup().get();
        Button next = intro.findViewById(R.id.mis_next);
        Button upload = intro.findViewById(R.id.mis_message);
        next.performClick();
        assertEquals("Upload Contacts now", upload.getText().toString());
        upload.performClick();
        idleUntil(() -> BackendServer.state().optJSONArray("contacts").toString().contains("Carol King"));

        for (int i = 0; i < 4 && !intro.isFinishing(); i++) {
            next.performClick();
        }
        assertTrue(intro.isFinishing());
        assertEquals("Finish", next.getText().toString());
        assertFalse(AccountDAO.getInstance().isFirstTimeIntro());

        splash = splash();
        assertEquals(TabController.class.getName(), nameOf(shadowOf(splash).getNextStartedActivity()));
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
