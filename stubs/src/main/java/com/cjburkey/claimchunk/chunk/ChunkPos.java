// Stand-in for ClaimChunk's ChunkPos: a chunk of a world.
package com.cjburkey.claimchunk.chunk;

/** A chunk by world name and chunk coordinates. */
public record ChunkPos(String world, int x, int z) {
}
