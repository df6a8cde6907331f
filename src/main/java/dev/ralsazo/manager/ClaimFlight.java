package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.model.ClaimData;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Claim-only flight: a per-player toggle that grants the vanilla
 * {@code allowFlight} only while the player is INSIDE an allowing claim.
 * Leaving revokes it, plus a configurable fall-damage grace. Grants are tracked
 * so they can be withdrawn on toggle, quit, reload and plugin shutdown.
 */
public final class ClaimFlight {
    private final RalsaZo plugin;
    /** Players who want flight (toggled on). */
    private final Set<UUID> wanted = ConcurrentHashMap.newKeySet();
    /** Players whose allowFlight THIS plugin currently holds (revocable). */
    private final Set<UUID> granted = ConcurrentHashMap.newKeySet();
    /** Fall-protection deadlines after flight ends airborne. */
    private final Map<UUID, Long> fallProtection = new ConcurrentHashMap<>();

    public ClaimFlight(RalsaZo plugin) {
        this.plugin = plugin;
    }

    private boolean featureEnabled() {
        return plugin.getConfigManager().values().getBoolean("claim-fly.enabled");
    }

    public boolean active(UUID uuid) {
        return wanted.contains(uuid);
    }

    /** True while this plugin holds a flight grant for the player. */
    public boolean granted(UUID uuid) {
        return granted.contains(uuid);
    }

    /** Whether the player may fly in this claim: managers, or (if allowed) players trusted with "build". */
    public boolean allowed(Player player, ClaimData claim) {
        if (claim == null || !featureEnabled() || !player.hasPermission("ralsazo.fly")) return false;
        if (claim.canManage(player.getUniqueId())) return true;
        return plugin.getConfigManager().values().getBoolean("claim-fly.allow-trusted", true)
                && plugin.getAccessManager().allows(player, claim, "build");
    }

    /** Toggles claim flight, or sets it from an on/off argument, for the claim the player stands in. */
    public void command(Player player, String[] args, BiConsumer<Player, String> send) {
        if (!featureEnabled()) {
            send.accept(player, "feature-disabled");
            return;
        }
        if (!player.hasPermission("ralsazo.fly")) {
            send.accept(player, "no-permission");
            return;
        }
        if (args.length > 2) {
            send.accept(player, "fly-usage");
            return;
        }
        UUID uuid = player.getUniqueId();
        // With only the subcommand the wish toggles; a second argument sets it explicitly through
        // parseToggle.
        boolean enable = args.length == 1 ? !wanted.contains(uuid) : FeatureManager.parseToggle(args[1]);
        if (!enable) {
            wanted.remove(uuid);
            revoke(player);
            send.accept(player, "fly-disabled");
            return;
        }
        Location location = player.getLocation();
        // Chunk coordinates come from an arithmetic shift, which floors: block -1 is chunk -1 and
        // block 31 is chunk 1.
        ClaimData claim = plugin.getClaimManager().getClaimAt(location.getWorld().getName(),
                location.getBlockX() >> 4, location.getBlockZ() >> 4);
        if (!allowed(player, claim)) {
            send.accept(player, "fly-not-here");
            return;
        }
        wanted.add(uuid);
        grant(player);
        send.accept(player, "fly-enabled");
    }

    /**
     * Re-evaluates a player's flight after a location change. Grants within
     * claims, revokes outside — with fall grace.
     */
    public void update(Player player, ClaimData to, BiConsumer<Player, String> send) {
        UUID uuid = player.getUniqueId();
        // Players who never toggled flight on are left alone, so other sources of allowFlight are
        // not touched.
        if (!wanted.contains(uuid)) return;
        if (allowed(player, to)) {
            grant(player);
        } else if (granted.contains(uuid)) {
            revoke(player);
            send.accept(player, "fly-left");
        }
    }

    /**
     * Fall-damage grace check; consuming the entry.
     * The map is empty in the common case — skip the hash lookup entirely.
     */
    public boolean consumeFallProtection(UUID uuid) {
        if (fallProtection.isEmpty()) return false;
        // Removing the entry consumes it, so the grace covers one fall; an expired entry is
        // dropped the same way.
        Long until = fallProtection.remove(uuid);
        return until != null && until > System.currentTimeMillis();
    }

    private static boolean flyingMode(Player player) {
        return player.getGameMode() == GameMode.CREATIVE || player.getGameMode() == GameMode.SPECTATOR;
    }

    private void grant(Player player) {
        // An allowFlight that is already true (creative, another plugin) is not recorded in
        // granted, so revoke never withdraws it.
        if (player.getAllowFlight()) return;
        player.setAllowFlight(true);
        granted.add(player.getUniqueId());
    }

    private void revoke(Player player) {
        // Removing first makes revoke idempotent. In creative or spectator the grant record is
        // still dropped, but flight is left as it is.
        if (!granted.remove(player.getUniqueId())) return;
        if (flyingMode(player)) return; // a mode grant outranks ours
        // Read isFlying before setFlying(false) clears it; only players who were mid-air get the
        // fall grace.
        boolean midAir = player.isFlying();
        player.setFlying(false);
        player.setAllowFlight(false);
        long grace = plugin.getConfigManager().values().getLong("claim-fly.fall-protection-seconds", 10);
        if (midAir && grace > 0) {
            // With the default of 10 seconds, the deadline is now + 10000 ms; a grace of 0 or less
            // disables it.
            fallProtection.put(player.getUniqueId(), System.currentTimeMillis() + grace * 1000L);
        }
    }

    /** Drops all state for a quitting/disabled player. */
    public void quit(Player player) {
        wanted.remove(player.getUniqueId());
        revoke(player);
        fallProtection.remove(player.getUniqueId());
    }

    /** Reload: withdraw grants the new claim data no longer allows. */
    public void reload(BiConsumer<Player, Runnable> onPlayer) {
        // Iterate a snapshot, because revoke removes entries from granted.
        for (UUID uuid : Set.copyOf(granted)) {
            Player player = Bukkit.getPlayer(uuid);
            // An offline player only has its state dropped; there is no entity to change.
            if (player == null) {
                granted.remove(uuid);
                wanted.remove(uuid);
                continue;
            }
            // The re-check runs through onPlayer, which decides where and when it executes for
            // this player.
            onPlayer.accept(player, () -> {
                Location location = player.getLocation();
                if (!allowed(player, plugin.getClaimManager().getClaimAt(location.getWorld().getName(),
                        location.getBlockX() >> 4, location.getBlockZ() >> 4))) {
                    revoke(player);
                    // The wish is kept while the feature stays on, so the player regains flight on
                    // a later update in an allowing claim.
                    if (!featureEnabled()) wanted.remove(uuid);
                }
            });
        }
    }

    /** Plugin shutdown: withdraw everything this plugin granted. */
    public void close() {
        for (UUID uuid : Set.copyOf(granted)) {
            Player player = Bukkit.getPlayer(uuid);
            // Only players for which ownsEntity holds are revoked here; the rest just lose
            // tracking below.
            if (player != null && plugin.getPlatformTasks().ownsEntity(player)) {
                revoke(player);
            }
        }
        // Tracking is cleared unconditionally, even for players that were not revoked above.
        granted.clear();
        wanted.clear();
        fallProtection.clear();
    }
}
