// Stand-in for ClaimChunk's FullPlayerData: a player who has joined, with the last name seen.
package com.cjburkey.claimchunk.player;

import java.util.UUID;

/** A known player. */
public final class FullPlayerData {
    public final UUID player;
    public String lastIgn;

    public FullPlayerData(UUID player, String lastIgn) {
        this.player = player;
        this.lastIgn = lastIgn;
    }
}
