/*
 * Checks what happens to a session whose chunk upload was refused. After a restart, the earlier
 * session's chunks are posted again and marked sent. One restart later, its id leaves the stored
 * session ids and its three database files are gone. restart ends the current session, waits for
 * that session's final chunk meta row, then waits for a new session id.
 */
package com.ixtelin.androidsdk.core;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StoredSessionsTest {

    private static void restart() {
        String ended = sdk().getSessionId();
        int chunks = chunkMetas(ended).size();
        idle(300);
        sdk().endSession(app());
        // Ending a session is expected to add exactly one chunk meta row, so the count is taken
        // before ending and compared after.
        await("the last chunk's meta row", () -> chunkMetas(ended).size() == chunks + 1);
        sdk().startSession(app());
        await("the next session", () -> !ended.equals(sdk().getSessionId()));
    }

    private static boolean allSent(String sessionId) {
        List<JSONObject> metas = chunkMetas(sessionId);
        for (JSONObject meta : metas) {
            if (meta.optLong("sent_status") != 1) return false;
        }
        // A session with no chunk meta rows yet does not count as sent.
        return !metas.isEmpty();
    }

    @Test
    public void storedSessionsAreSentThenDeleted() throws Exception {
        Backend backend = backend();
        writeConfig("chunk_retry_window", 0);
        String earlier = start("app-stored");
        // The backend answers chunk posts with 500, so the first upload is refused.
        backend.chunkCode = 500;
        logEvents(30, "tap");
        await("the refused post", () -> backend.chunks().size() == 1);

        backend.chunkCode = 200;
        restart();
        await("the earlier session's chunks sent", () -> allSent(earlier));
        int posted = 0;
        for (JSONObject chunk : backend.chunks()) {
            if (chunk.getJSONObject("chunk_meta").getString("id").equals(earlier + ":1")) posted++;
        }
        // The first chunk should be posted twice: once refused, once resent after the restart.
        assertEquals(2, posted);
        // After its chunks are sent, the earlier session's id is still among the stored ids until
        // the next restart.
        assertTrue(sdk().getSharedPreferenceManager().getSessionIds().contains(earlier));

        restart();
        await("the earlier session removed", () -> !sdk().getSharedPreferenceManager().getSessionIds().contains(earlier));
        // Gives the SDK's threads a second of real time before the files are checked.
        idle(1000);
        for (String file : new String[]{"_session.db", "_core_chunks.db", "_basic_info.db"}) {
            assertFalse(file, app().getDatabasePath(earlier + file).exists());
        }
    }
}
