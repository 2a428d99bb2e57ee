/*
 * Checks the first-run intro across two splash launches, with Alice signed in and device contacts
 * loaded. The first launch starts the intro and then the tabs. The intro's upload page sends the
 * contacts to the backend, and paging to the end finishes the intro and clears the first-time
 * flag. After that, a new splash starts only the tabs.
 */
package org.velvaLin.smartphone.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import backend.BackendServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.velvaLin.smartphone.AppTest;
import org.velvaLin.smartphone.R;
import org.velvaLin.smartphone.common.account.AccountDAO;
import org.velvaLin.smartphone.common.controller.AppIntroController;
import org.velvaLin.smartphone.common.controller.SplashController;
import org.velvaLin.smartphone.common.controller.TabController;

/** The first-run intro: shown once after sign-in, uploads the contacts, and clears its flag when finished. */
public class AppIntroTest extends AppTest {

    private static Activity splash() {
        // Each call builds and sets up a fresh SplashController, so its started-activity queue
        // holds only this launch's intents.
        return Robolectric.buildActivity(SplashController.class).setup().get();
    }

    private static String nameOf(Intent intent) {
        // Null-tolerant, so an empty started-activity queue compares as null rather than throwing.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void introShownOnceUploadsContactsAndFinishingLandsOnTheTabs() throws Exception {
        signInAsAlice();
        loadDeviceContacts();

        Activity splash = splash();
        // Two intents in order: the intro first, then the tabs.
        assertEquals(AppIntroController.class.getName(), nameOf(shadowOf(splash).getNextStartedActivity()));
        assertEquals(TabController.class.getName(), nameOf(shadowOf(splash).getNextStartedActivity()));

        AppIntroController intro = Robolectric.buildActivity(AppIntroController.class).setup().get();
        Button next = intro.findViewById(R.id.mis_next);
        Button upload = intro.findViewById(R.id.mis_message);
        // One Next reaches the page whose button offers the contact upload.
        next.performClick();
        assertEquals("Upload Contacts now", upload.getText().toString());
        upload.performClick();
        // Waits until the backend's stored contacts include one of the device contacts.
        idleUntil(() -> BackendServer.state().optJSONArray("contacts").toString().contains("Carol Diaz"));

        // At most four more Next clicks, stopping early once the intro is finishing.
        for (int i = 0; i < 4 && !intro.isFinishing(); i++) {
            next.performClick();
        }
        assertTrue(intro.isFinishing());
        assertEquals("Finish", next.getText().toString());
        // Finishing the intro clears the first-time flag that made the splash show it.
        assertFalse(AccountDAO.getInstance().isFirstTimeIntro());

        splash = splash();
        assertEquals(TabController.class.getName(), nameOf(shadowOf(splash).getNextStartedActivity()));
        // Exactly one intent this time: the intro is not started again.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }
}
