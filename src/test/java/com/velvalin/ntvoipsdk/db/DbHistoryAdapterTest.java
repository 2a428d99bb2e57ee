package com.velvalin.ntvoipsdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.velvalin.ntvoipsdk.model.NtVoipHistoryItem;
import com.velvalin.ntvoipsdk.util.VoipGlobalConfiguration;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DbHistoryAdapterTest {

    @Test
    public void savedCallIsReadBackOnlyForItsClient() {
        VoipGlobalConfiguration.getInstance().setClientId(7);
        VoipGlobalConfiguration.getInstance().setResId(3);
        DbHistoryAdapter db = new DbHistoryAdapter(RuntimeEnvironment.getApplication());

        int id = db.saveHistoryItem(new NtVoipHistoryItem("200",
                NtVoipHistoryItem.HISTORY_STATUS.STATUS_SUCCESSFUL.getId(),
                NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING.getId()));

        List<NtVoipHistoryItem> rows = db.fetchHistoryItemsForAddress("200", 10, "DESC");
        assertEquals(1, rows.size());
        assertEquals(id, rows.get(0).getId());
        assertEquals(NtVoipHistoryItem.HISTORY_TYPE.TYPE_OUTGOING, rows.get(0).getType());
        assertNotNull(rows.get(0).getCreationDate());

        VoipGlobalConfiguration.getInstance().setClientId(8);
        assertTrue(db.fetchHistoryItemsForAddress("200", 10, "DESC").isEmpty());
    }
}
