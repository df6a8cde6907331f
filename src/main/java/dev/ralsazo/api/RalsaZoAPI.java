package dev.ralsazo.api;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.manager.ClaimManager;
import dev.ralsazo.model.ClaimData;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Static gateway to RalsaZo's claim/trust features for other plugins.
 *
 * <pre>
 * RalsaZoAPI.getClaimAt(location).ifPresent(claim -&gt; ...);
 * RalsaZoAPI.transferClaim(claimId, newOwner, name);
 * </pre>
 * Every method except {@link #isAvailable()} throws {@link IllegalStateException}
 * while RalsaZo is not enabled.
 */
public final class RalsaZoAPI {
    private RalsaZoAPI() {}

    /**
     * A null claim manager also counts as not enabled, because every call below goes through it.
     */
    private static RalsaZo plugin() {
        RalsaZo p = RalsaZo.getInstance();
        if (p == null || !p.isEnabled() || p.getClaimManager() == null) {
            throw new IllegalStateException("RalsaZo is not enabled");
        }
        return p;
    }

    /** Whether RalsaZo is currently enabled and ready for API use. */
    public static boolean isAvailable() {
        RalsaZo p = RalsaZo.getInstance();
        return p != null && p.isEnabled() && p.getClaimManager() != null;
    }

    /** The claim covering the given location, or empty for wilderness. */
    public static Optional<Claim> getClaimAt(Location location) {
        Objects.requireNonNull(location, "location");
        Objects.requireNonNull(location.getWorld(), "world");
        // An arithmetic shift turns block coordinates into chunk coordinates and rounds negatives
        // down. Block 31 gives chunk 1 and block -1 gives chunk -1, where -1 / 16 would give 0.
        return getClaimAt(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4);
    }

    /** The claim at a world + chunk coordinate pair, or empty. */
    public static Optional<Claim> getClaimAt(String world, int chunkX, int chunkZ) {
        return Optional.ofNullable(ClaimView.of(plugin().getClaimManager().getClaimAt(world, chunkX, chunkZ)));
    }

    /** All claims owned by the given player. */
    public static List<Claim> getClaims(UUID player) {
        // Each claim becomes its own snapshot, and the returned list cannot be modified.
        return plugin().getClaimManager().getPlayerClaims(player).stream().map(ClaimView::of).toList();
    }

    /** Number of claims held by a player. */
    public static int getClaimCount(UUID player) {
        return plugin().getClaimManager().getPlayerClaimCount(player);
    }

    /** A player's effective claim limit. */
    public static int getClaimLimit(Player player) {
        return plugin().getAcquisitionRules().limit(player);
    }

    /**
     * Whether the player may build at the location, using the same access check
     * RalsaZo enforces.
     */
    public static boolean canBuild(Player player, Location location) {
        RalsaZo plugin = plugin();
        Objects.requireNonNull(location.getWorld(), "world");
        // A null claim here means wilderness, and the access manager decides what that allows.
        return plugin.getAccessManager().allows(player, plugin.getClaimManager()
                .getClaimAt(location.getWorld().getName(), location.getBlockX() >> 4, location.getBlockZ() >> 4), "build");
    }

    /** The claim with the given id, or empty. */
    public static Optional<Claim> getClaimById(UUID id) {
        Objects.requireNonNull(id, "id");
        return Optional.ofNullable(ClaimView.of(plugin().getClaimManager().getById(id)));
    }

    /**
     * Transfer a claim to a new owner.
     *
     * @return {@code true} on success; {@code false} if the claim is unknown,
     *         server-owned, already owned by the target, the target is the server,
     *         the manager is not writable, or the transfer was rejected
     */
    public static boolean transferClaim(UUID claimId, UUID newOwner, String newOwnerName) {
        Objects.requireNonNull(claimId, "claimId");
        Objects.requireNonNull(newOwner, "newOwner");
        ClaimManager manager = plugin().getClaimManager();
        // Locking on the manager keeps the lookup, the checks and the transfer together against
        // other callers that lock the same manager.
        synchronized (manager) {
            ClaimData claim = manager.getById(claimId);
            // Cheap refusals come before any change: unknown claim, read-only manager, server
            // claim, server target, or no change of owner.
            if (claim == null || !manager.isWritable() || claim.isServerClaim()
                    || ClaimData.SERVER.equals(newOwner) || claim.getOwnerUUID().equals(newOwner)) {
                return false;
            }
            try {
                manager.transfer(claim, newOwner, newOwnerName);
                return true;
            } catch (IllegalStateException changedOrLocked) {
                return false;
            }
        }
    }

    /**
     * Grant or replace a trust entry. {@code rights} are right ids
     * (e.g. {@code "build"}, {@code "teleport"}).
     */
    public static boolean setTrust(UUID claimId, UUID player, Set<String> rights, long expiresAt) {
        Objects.requireNonNull(claimId, "claimId");
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(rights, "rights");
        ClaimManager manager = plugin().getClaimManager();
        synchronized (manager) {
            // An unknown id passes null to the manager, which decides the result.
            return manager.setTrust(manager.getById(claimId), player, rights, expiresAt);
        }
    }

    /** Remove a trust entry. */
    public static boolean removeTrust(UUID claimId, UUID player) {
        Objects.requireNonNull(claimId, "claimId");
        Objects.requireNonNull(player, "player");
        ClaimManager manager = plugin().getClaimManager();
        synchronized (manager) {
            return manager.removeTrust(manager.getById(claimId), player);
        }
    }

    /** Unexpired right ids a player holds on the claim (empty when none). */
    public static Set<String> getTrustRights(UUID claimId, UUID player) {
        Objects.requireNonNull(claimId, "claimId");
        Objects.requireNonNull(player, "player");
        // This read takes no lock. An unknown claim returns an empty set instead of throwing.
        ClaimData claim = plugin().getClaimManager().getById(claimId);
        return claim == null ? Set.of() : claim.activeTrustRights(player);
    }

    /** All claims. */
    public static Collection<Claim> getAllClaims() {
        // Each claim becomes its own snapshot. The result is an unmodifiable list.
        return plugin().getClaimManager().getAllClaims().values().stream()
                .map(ClaimView::of).toList();
    }
}
