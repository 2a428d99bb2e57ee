/*
 * Robolectric tests of DbHistoryAdapter, which stores call history rows. Rows are written with
 * saveHistoryItem and read back with fetchHistoryItemsForAddress, scoped by the client id and res
 * id in the VoipGlobalConfiguration singleton, so each test sets both before building the adapter.
 * The second test checks that time conditions in deletes follow 24-hour order and that a creation
 * date stored in 12-hour text still parses.
 */
package com.velvalin.ntvoipsdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;
import com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration;

import android.content.ContentValues;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHistoryAdapterTest {

    @Test
    public void savedCallIsReadBackOnlyForItsClient() {
        // Rows are tagged with the configured ids when saved, so changing the client id later
        // hides them.
        VoipGlobalConfiguration.getInstance().setClientId(7);
        VoipGlobalConfiguration.getInstance().setResId(3);
        DbHistoryAdapter db = new DbHistoryAdapter(RuntimeEnvironment.getApplication());

        // This constructor supplies no id or date; saveHistoryItem returns the new row id, which
        // must match the fetched row.
        int id = db.saveHistoryItem(new NtVoipHistoryItem("200",
                NtVoipHistoryItem.HISTORY_STATUS.STATUS_SUCCESSFUL.getId(),
                NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING.getId()));

        List<NtVoipHistoryItem> rows = db.fetchHistoryItemsForAddress("200", 10, "DESC");
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).getId());
        assertEquals(NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING, rows.get(0).getType());
        // A creation date is filled in even though none was given.
        assertNotNull(rows.get(0).getCreationDate());

        VoipGlobalConfiguration.getInstance().setClientId(8);
        // Client id 8 gets nothing for the same address, so fetching filters on the current client
        // id.
        assertTrue(db.fetchHistoryItemsForAddress("200", 10, "DESC").isEmpty());
    }

    @Test
    public void afternoonCallsCompareAfterMorningOnesAndOldRowsStillRead() throws Exception {
        VoipGlobalConfiguration.getInstance().setClientId(7);
        VoipGlobalConfiguration.getInstance().setResId(3);
        DbHistoryAdapter db = new DbHistoryAdapter(RuntimeEnvironment.getApplication());
        SimpleDateFormat at = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        // One call on each side of noon: 11:00 and 13:00.
        for (String time : new String[]{"2024-05-01 11:00", "2024-05-01 13:00"}) {
            db.saveHistoryItem(new NtVoipHistoryItem(0, at.parse(time), null, "200",
                    NtVoipHistoryItem.HISTORY_STATUS.STATUS_SUCCESSFUL.getId(), NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING.getId()));
        }
        // The condition is passed as SQL text against the stored date, so only 24-hour storage
        // keeps 13:00 after 12:00; in 12-hour text "01:00:00 PM" would compare below "12:00:00"
        // and be deleted too.
        assertTrue(db.deleteHistoryForAddress("200", "< '2024-05-01 12:00:00'"));
        List<NtVoipHistoryItem> rows = db.fetchHistoryItemsForAddress("200", 10, "DESC");
        assertEquals(1, rows.size());
        assertEquals(at.parse("2024-05-01 13:00"), rows.get(0).getCreationDate());

        // a row saved in the 12-hour form
        ContentValues old = new ContentValues();
        old.put("nt_client_id", 7);
        old.put("nt_res_id", 3);
        old.put("nt_address", "300");
        old.put("nt_creation_date", "2024-05-01 01:00:00 PM");
        // Inserted straight through DbHelper, bypassing saveHistoryItem, so the column holds
        // 12-hour text with a PM marker that fetch must still read as 13:00.
        new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().insert(DbHistoryAdapter.VOIP_HISTORY_TABLE, null, old);
        assertEquals(at.parse("2024-05-01 13:00"), db.fetchHistoryItemsForAddress("300", 1, "DESC").get(0).getCreationDate());
    }
}
