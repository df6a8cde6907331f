/*
 * Puts a claim snapshot behind the public Claim interface, so API callers can read its fields but
 * not change the plugin's state. Nullable fields come back as Optional, trust is filtered by
 * expiry each time it is read, and right checks go to the claim's own logic.
 */
package dev.ralsazo.api;

import dev.ralsazo.model.ClaimData;

import java.util.Collections;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

/** Read-only snapshot exposed by the API; mutation remains inside RalsaZo. */
final class ClaimView implements Claim {
    private final ClaimData data;

    private ClaimView(ClaimData data) { this.data = data; }

    static Claim of(ClaimData live) {
        // A null claim maps to null, which callers wrap with Optional.ofNullable; otherwise the
        // view keeps the snapshot rather than the live object.
        return live == null ? null : new ClaimView(live.snapshot());
    }

    @Override public UUID getId() { return data.getId(); }
    @Override public String getWorld() { return data.getWorld(); }
    @Override public int getChunkX() { return data.getChunkX(); }
    @Override public int getChunkZ() { return data.getChunkZ(); }
    @Override public UUID getOwner() { return data.getOwnerUUID(); }
    @Override public String getOwnerName() { return data.getOwnerName(); }
    @Override public Optional<UUID> getCoowner() { return Optional.ofNullable(data.getCoowner()); }
    @Override public Optional<String> getName() { return Optional.ofNullable(data.getName()); }
    @Override public long getClaimedAt() { return data.getClaimedAt(); }

    /** Unexpired grant keys only. */
    @Override public Set<UUID> getTrustedPlayers() {
        // Reading the clock once applies the same instant to every grant; the set is rebuilt on
        // each call, so it can differ between calls as time passes.
        long now = System.currentTimeMillis();
        Set<UUID> out = new HashSet<>();
        data.getTrustGrants().forEach((uuid, grant) -> {
            if (grant.isActive(now)) out.add(uuid);
        });
        return Collections.unmodifiableSet(out);
    }

    @Override public boolean allows(UUID player, String right) {
        // A null player is answered false here without reaching the claim's check.
        return player != null && data.allows(player, right);
    }

    @Override public String toString() {
        return "Claim[" + data.getChunkKey() + " owner=" + data.getOwnerName() + "]";
    }
}
