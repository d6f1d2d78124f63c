/*
 * Checks three storage rules of the SDK under Robolectric. Session ids in preferences keep the
 * order they were added in. The meta event database hands out events in batches capped by
 * max_meta_event_count, and remembers its position across instances of the same name. A tick range
 * query on the event database is inclusive, sorted and reads 64-bit values whole. Each test works
 * on the shared SDK controller and application from TestHost, and the preference manager is set up
 * before each test.
 */
package com.ixtelin.androidsdk.core;

import android.util.Pair;

import com.ixtelin.androidsdk.core.chunking.models.AppEvent;
import com.ixtelin.androidsdk.core.chunking.models.MetaAppEvent;
import com.ixtelin.androidsdk.core.datahandler.SharedPreferenceManager;
import com.ixtelin.androidsdk.core.datahandler.databases.EventDatabase;
import com.ixtelin.androidsdk.core.datahandler.databases.MetaEventDatabase;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StorageRulesTest {

    /**
     * Runs before each test so the preference manager is bound to the Robolectric application
     * before session ids or fetch positions are read or written.
     */
    @Before
    public void preferences() {
        sdk().getSharedPreferenceManager().init(app());
    }

    @Test
    public void sessionIdsKeepTheirOrderAndLoseOnlyTheRemovedOne() {
        SharedPreferenceManager prefs = sdk().getSharedPreferenceManager();
        // The three ids differ only in their first character and are added in the order a, b, c.
        String a = "1b2c3d4e5-6f70-4a1b-8c9d-0e1f2a3b4c5d1797136000000";
        String b = "2b2c3d4e5-6f70-4a1b-8c9d-0e1f2a3b4c5d1797136000001";
        String c = "3b2c3d4e5-6f70-4a1b-8c9d-0e1f2a3b4c5d1797136000002";
        prefs.addSessionId(a);
        prefs.addSessionId(b);
        prefs.addSessionId(c);
        // Removing the middle id must leave a before c, so the stored list is not re-sorted.
        prefs.removeSessionId(b);
        assertEquals(Arrays.asList(a, c), prefs.getSessionIds());
        // An id that was never added is expected to be ignored: the call must not throw and must
        // leave the list as it was.
        prefs.removeSessionId("unknown");
        // Adding b again puts it last, after c, not back in its old place.
        prefs.addSessionId(b);
        assertEquals(Arrays.asList(a, c, b), prefs.getSessionIds());
    }

    @Test
    public void metaEventsAreFetchedInBatchesAndDeletedByRange() throws Exception {
        // Caps each non-reset fetch at three events.
        JSONObject settings = new JSONObject().put("max_meta_event_count", 3);
        MetaEventDatabase db = new MetaEventDatabase(app(), "proc", settings);
        // Saves five events with ids 1 to 5, named m1 to m5.
        for (int i = 1; i <= 5; i++) db.saveData("meta_events_table", new MetaAppEvent(i, i, "g", "m" + i, null), null, null);

        Pair<Pair<Long, Long>, JSONArray> first = db.fetchEvents(false);
        assertEquals(Pair.create(1L, 3L), first.first);
        assertEquals(Arrays.asList("m1", "m2", "m3"), names(first.second, "name"));
        Pair<Pair<Long, Long>, JSONArray> second = db.fetchEvents(false);
        // The second range starts one past the first range's end and is three wide (4 to 6), even
        // though only m4 and m5 are left to return.
        assertEquals(Pair.create(4L, 6L), second.first);
        assertEquals(Arrays.asList("m4", "m5"), names(second.second, "name"));
        // The position is kept in preferences for the next database of the same name.
        assertEquals(Collections.emptyList(), names(new MetaEventDatabase(app(), "proc", settings).fetchEvents(false).second, "name"));

        // Deletes the rows with ids 1 to 3, so m1 to m3 are gone before the reset fetch.
        db.deleteEvents(1L, 3L);
        Pair<Pair<Long, Long>, JSONArray> all = db.fetchEvents(true);
        // A reset fetch is expected to report a range from 0 to 5, the highest id still stored.
        assertEquals(Pair.create(0L, 5L), all.first);
        assertEquals(Arrays.asList("m4", "m5"), names(all.second, "name"));
        // The reset fetch leaves the position where it was.
        db.saveData("meta_events_table", new MetaAppEvent(6, 6, "g", "m6", null), null, null);
        // Only m6 comes back, so m4 and m5, which were handed out earlier, are not returned again.
        assertEquals(Arrays.asList("m6"), names(db.fetchEvents(false).second, "name"));
    }

    @Test
    public void aTickRangeIsInclusiveAndOrdered() throws Exception {
        // Uses its own database file so that no rows the SDK writes mix into the range.
        EventDatabase db = new EventDatabase(app(), "range_core_chunks.db");
        // Ticks are saved out of order, and 3000000000 is above Integer.MAX_VALUE (2147483647).
        for (long tick : new long[]{5, 1, 3, 2, 4, 3000000000L}) db.saveData("AppEvent", new AppEvent(tick, tick, null, "e" + tick, null), null, null);
        JSONArray rows = sdk().getUtilityManager().getDatabaseHelperUtils()
                .getDataFromTable(db.getReadableDatabase(), "app_events", "tick", new String[]{"2", "4"});
        // Both bounds are included and the rows come back in ascending tick order, even though
        // they were saved as 5, 1, 3, 2, 4.
        assertEquals(Arrays.asList("e2", "e3", "e4"), names(rows, "name"));
        // Integers wider than 32 bits are read whole.
        rows = sdk().getUtilityManager().getDatabaseHelperUtils()
                .getDataFromTable(db.getReadableDatabase(), "app_events", "tick", new String[]{"3000000000", "3000000000"});
        assertEquals(3000000000L, rows.getJSONObject(0).getLong("tick"));
        // Closes the handle this test opened on the database.
        db.close();
    }
}
