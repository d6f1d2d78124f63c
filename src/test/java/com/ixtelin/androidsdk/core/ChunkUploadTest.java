/*
 * Checks the sent_status of a chunk's meta row against the backend's reply code. With a 500 reply
 * the first chunk stays unsent, and the empty chunk closed at session end is not posted. After a
 * new start the old chunk is not retried, while a new chunk posted with a 200 reply is marked
 * sent. The test ends by waiting for every thread named SessionMetaArchiveHT to quit.
 */
package com.ixtelin.androidsdk.core;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.ixtelin.androidsdk.core.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ChunkUploadTest {

    /**
     * Returns the sent_status of the session's chunk with the given number, counted from 1, or -1
     * when that meta row does not exist yet or lacks the field; for example, number 2 with one
     * meta row gives -1.
     */
    private static long sentStatus(String sessionId, int number) {
        List<JSONObject> metas = chunkMetas(sessionId);
        return metas.size() < number ? -1 : metas.get(number - 1).optLong("sent_status", -1);
    }

    @Test
    public void aChunkIsMarkedSentOnlyWhenTheBackendTakesIt() throws Exception {
        Backend backend = backend();
        String first = start("app-upload");
        // A 500 reply from the chunk endpoint is the failure case, after which sent_status must
        // stay 0.
        backend.chunkCode = 500;
        logEvents(30, "tap");
        await("the first post", () -> backend.chunks().size() == 1);
        JSONObject chunk = backend.chunks().get(0);
        assertEquals(first + ":1", chunk.getJSONObject("chunk_meta").getString("id"));
        assertEquals(30, chunk.getJSONObject("chunk_details").getJSONArray("app_events").length());
        idle(300);
        // 0 means posted but not accepted; the 1 awaited further down means accepted.
        assertEquals(0, sentStatus(first, 1));

        // Nothing happened since: the chunk that closes with the session is empty and not sent.
        sdk().endSession(app());
        await("the empty chunk's meta row", () -> chunkMetas(first).size() == 2);
        idle(300);
        assertEquals(1, backend.chunks().size());

        // At the next start the unsent chunk waits for its retry window (1800 s by default).
        backend.chunkCode = 200;
        sdk().startSession(app());
        await("the new session", () -> !first.equals(sdk().getSessionId()));
        String second = sdk().getSessionId();
        idle(500);
        // Still one post: the first session's unsent chunk has not been retried.
        assertEquals(1, backend.chunks().size());

        logEvents(30, "tap");
        await("the chunk marked sent", () -> sentStatus(second, 1) == 1);
        assertEquals(2, backend.chunks().size());
        // The earlier session's chunk keeps status 0 even after a later chunk succeeds.
        assertEquals(0, sentStatus(first, 1));
        assertNotEquals(first, second);
        // Each chunk's archive thread quits once its chunk is queued.
        await("the archive threads to quit", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getName().equals("SessionMetaArchiveHT")));
    }
}
