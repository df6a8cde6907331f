// Stand-in for ClaimChunk's PlayerHandler: known players and the access each claimed chunk grants.
package com.cjburkey.claimchunk.player;

import com.cjburkey.claimchunk.chunk.ChunkPos;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Players, and per claimed chunk {@code player → flag → allowed}. */
public final class PlayerHandler {
    private final List<FullPlayerData> players;
    private final Map<ChunkPos, Map<UUID, Map<String, Boolean>>> access;

    public PlayerHandler(List<FullPlayerData> players, Map<ChunkPos, Map<UUID, Map<String, Boolean>>> access) {
        this.players = List.copyOf(players);
        this.access = Map.copyOf(access);
    }

    public Collection<FullPlayerData> getJoinedPlayers() { return players; }

    /** The access granted in {@code chunk}, by player; empty for an unclaimed chunk. */
    public Map<UUID, Map<String, Boolean>> getAllPlayerPermissions(ChunkPos chunk) {
        return access.getOrDefault(chunk, Map.of());
    }
}
