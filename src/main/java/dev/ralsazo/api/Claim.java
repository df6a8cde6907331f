package dev.ralsazo.api;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Read-only view of a claim. */
public interface Claim {
    UUID getId();
    String getWorld();
    int getChunkX();
    int getChunkZ();
    UUID getOwner();
    String getOwnerName();
    Optional<UUID> getCoowner();
    Optional<String> getName();
    long getClaimedAt();
    /** Players with unexpired trust grants as an immutable snapshot; use {@link #allows} for rights. */
    Set<UUID> getTrustedPlayers();
    /**
     * Asks the claim's own rules for a right id such as "build". ClaimView refuses a null player.
     */
    boolean allows(UUID player, String right);
}
