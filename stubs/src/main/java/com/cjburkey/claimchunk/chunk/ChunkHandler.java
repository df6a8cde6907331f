// Stand-in for ClaimChunk's ChunkHandler: which player owns which chunk.
package com.cjburkey.claimchunk.chunk;

import java.util.Map;
import java.util.UUID;

/** The owners of the claimed chunks. */
public final class ChunkHandler {
    private final Map<ChunkPos, UUID> owners;

    public ChunkHandler(Map<ChunkPos, UUID> owners) { this.owners = Map.copyOf(owners); }

    /** The chunks {@code owner} has claimed. */
    public ChunkPos[] getClaimedChunks(UUID owner) {
        return owners.keySet().stream().filter(chunk -> owners.get(chunk).equals(owner)).toArray(ChunkPos[]::new);
    }
}
