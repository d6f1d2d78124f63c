/*
 * ChunkManager calls this once a chunk is queued; meta-event notices pass an empty id and null.
 */
package com.ixtelin.androidsdk.core.chunking;

import com.ixtelin.androidsdk.core.chunking.models.Chunk;

public interface IChunkStateListener {
    void onChunkComplete(String sessionId, Chunk chunk);
}
