/*
 * Runs a claim teleport for a player in stages across the region and player schedulers. It
 * authorizes the player, looks up a destination on the claim's region and applies a blindness
 * warmup. After the warmup it looks the destination up again, teleports and reports the outcome.
 * Each player has at most one pending Request, keyed by UUID, and every scheduled stage first
 * checks that its request is still the mapped one and the flow is open. A separate owner map
 * records which request applied the blindness, so only that request puts back the player's earlier
 * effect.
 */
package dev.ralsazo.platform;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.model.ClaimData;

import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public final class RegionalTeleportFlow implements AutoCloseable {
    /**
     * The claim id and chunk key are captured so later stages can tell when the claim at that key
     * has been replaced.
     */
    private static final class Request {
        final Player player;
        final UUID actor;
        final UUID id;
        final String key;
        final Set<BukkitTask> handles = ConcurrentHashMap.newKeySet();
        /**
         * Blindness the player had before the warmup, re-applied on restore; null when there was
         * none.
         */
        PotionEffect previous;
        /**
         * True while this request's warmup blindness is applied and not yet restored.
         */
        volatile boolean effect;
        Location destination;
        /**
         * Read together with destination by expectedTransfer to recognize this flow's own
         * teleport.
         */
        boolean transferring;

        Request(Player player, ClaimData claim) {
            this.player = player;
            this.actor = player.getUniqueId();
            this.id = claim.getId();
            this.key = claim.getChunkKey();
        }
    }

    private final RalsaZo plugin;
    private final PlatformTasks tasks;
    private final Function<ClaimData, Location> resolver;
    private final Map<UUID, Request> pending = new ConcurrentHashMap<>();
    /**
     * Kept apart from pending so cancel and cancelAll can still restore blindness for a request
     * that has left pending.
     */
    private final Map<UUID, Request> effectOwners = new ConcurrentHashMap<>();
    private volatile boolean closed;

    public RegionalTeleportFlow(RalsaZo plugin, PlatformTasks tasks,
                                Function<ClaimData, Location> resolver) {
        this.plugin = plugin;
        this.tasks = tasks;
        this.resolver = resolver;
    }

    public void start(Player player, ClaimData claim) {
        if (closed) return;
        Request request = new Request(player, claim);
        // putIfAbsent keeps the first request; a second start for the same player only gets a
        // message.
        if (pending.putIfAbsent(request.actor, request) != null) {
            send(player, "tp-already-pending");
            return;
        }
        if (!authorized(request)) {
            finish(request, "operation-changed");
            return;
        }
        resolve(request, true);
    }

    private boolean active(Request request) {
        // Identity comparison: a request that was finished, or replaced by a newer one for the
        // same player, is no longer active.
        return !closed && pending.get(request.actor) == request;
    }

    private ClaimData current(Request request) {
        ClaimData claim = plugin.getClaimManager().getByKey(request.key);
        // Null when the key is unclaimed or now holds a different claim.
        return claim != null && claim.getId().equals(request.id) && claim.getChunkKey().equals(request.key)
                ? claim : null;
    }

    private boolean authorized(Request request) {
        ClaimData claim = current(request);
        return plugin.isEnabled() && request.player.isOnline()
                && request.player.hasPermission("ralsazo.teleport") && claim != null
                && plugin.getAccessManager().allows(request.player, claim, "teleport");
    }

    private void track(Request request, BukkitTask handle) {
        request.handles.add(handle);
        // If the request ended before this handle was added, stop may have missed it, so it is
        // cancelled here.
        if (!active(request)) handle.cancel();
    }

    private void resolve(Request request, boolean initial) {
        ClaimData claim = current(request);
        if (claim == null) {
            finish(request, "operation-changed");
            return;
        }
        ClaimData target = claim.snapshot();
        World world = Bukkit.getWorld(target.getWorld());
        if (world == null) {
            finish(request, "tp-unsafe");
            return;
        }
        // The destination lookup runs on the claim's region using a snapshot of the latest claim.
        // A lookup exception is logged and treated as no destination.
        track(request, tasks.regionLater(world, target.getChunkX(), target.getChunkZ(), () -> {
            if (!active(request)) return;
            ClaimData latest = current(request);
            Location destination = null;
            if (latest != null) {
                try {
                    destination = resolver.apply(latest.snapshot());
                } catch (RuntimeException failure) {
                    plugin.getLogger().warning("Teleport destination lookup failed for " + request.key
                            + ": " + failure.getMessage());
                }
            }
            Location found = destination;
            // The result is checked on the player's scheduler. A missing destination ends as
            // tp-unsafe. The initial pass starts the warmup, and the pass after the warmup
            // teleports.
            track(request, tasks.playerLater(request.player, () -> {
                if (!active(request)) return;
                if (!authorized(request)) {
                    finish(request, "operation-changed");
                    return;
                }
                if (found == null) {
                    finish(request, "tp-unsafe");
                    return;
                }
                if (initial) {
                    warmup(request);
                } else {
                    transfer(request, found);
                }
            }, 1L));
        }, 1L));
    }

    private void warmup(Request request) {
        // Any earlier request's blindness on this player is undone first, so its saved effect is
        // back before this one is captured.
        Request previous = effectOwners.get(request.actor);
        if (previous != null) restore(previous);
        Player player = request.player;
        int seconds = plugin.getConfigManager().getTeleportWarmup();
        request.previous = player.getPotionEffect(PotionEffectType.BLINDNESS);
        player.addPotionEffect(new PotionEffect(PotionEffectType.BLINDNESS,
                seconds * 20 + 20, 0, false, false));
        request.effect = true;
        effectOwners.put(request.actor, request);
        // The request may have been cancelled while the effect was applied; it is then removed and
        // the blindness undone at once.
        if (!active(request)) {
            pending.remove(request.actor, request);
            restore(request);
            return;
        }
        player.sendMessage(plugin.getMessageManager().getPrefixed(player, "tp-warmup",
                Map.of("{seconds}", String.valueOf(seconds))));
        // Waits seconds*20 ticks, at least one, then removes the blindness and resolves the
        // destination again, because the claim may have changed during the warmup.
        track(request, tasks.playerLater(player, () -> {
            if (!active(request)) return;
            restore(request);
            if (!authorized(request)) {
                finish(request, "operation-changed");
                return;
            }
            resolve(request, false);
        }, Math.max(1L, seconds * 20L)));
    }

    private void transfer(Request request, Location destination) {
        request.destination = destination;
        request.transferring = true;
        try {
            // The result is handed back to the player's scheduler. Success needs no exception and
            // a true result; anything else reports tp-cancelled. An IllegalStateException while
            // scheduling is only logged, and only while the flow is open.
            tasks.teleport(request.player, destination).whenComplete((success, failure) -> {
                if (!active(request)) return;
                try {
                    track(request, tasks.playerLater(request.player, () -> {
                        if (!active(request)) return;
                        if (!authorized(request)) {
                            finish(request, "operation-changed");
                            return;
                        }
                        if (failure != null) {
                            plugin.getLogger().warning("Teleport failed for " + request.key
                                    + ": " + failure.getMessage());
                        }
                        finish(request, failure == null && Boolean.TRUE.equals(success)
                                ? "tp-success" : "tp-cancelled");
                    }, 1L));
                } catch (IllegalStateException unavailable) {
                    if (!closed) {
                        plugin.getLogger().warning("Teleport completion could not be scheduled: "
                                + unavailable.getMessage());
                    }
                }
            });
        } catch (RuntimeException failure) {
            // The teleport call itself threw, so the request ends as cancelled.
            plugin.getLogger().warning("Teleport could not start: " + failure.getMessage());
            finish(request, "tp-cancelled");
        }
    }

    private void stop(Request request) {
        // Iterates over a copy while track may still add handles; a failed cancellation is logged
        // and the rest are still cancelled.
        for (BukkitTask handle : Set.copyOf(request.handles)) {
            try {
                handle.cancel();
            } catch (RuntimeException failure) {
                plugin.getLogger().warning("Teleport task cancellation failed: " + failure.getMessage());
            }
        }
        request.handles.clear();
    }

    private void restore(Request request) {
        // The conditional remove means only the owning request restores, and a second call does
        // nothing. For an offline player ownership is dropped but the effects are left as they
        // are.
        if (!request.effect || !effectOwners.remove(request.actor, request)) return;
        request.effect = false;
        if (!request.player.isOnline()) return;
        request.player.removePotionEffect(PotionEffectType.BLINDNESS);
        if (request.previous != null) request.player.addPotionEffect(request.previous);
    }

    private void finish(Request request, String message) {
        // The conditional remove makes finish a no-op for a request that was already finished or
        // replaced.
        if (!pending.remove(request.actor, request)) return;
        stop(request);
        restore(request);
        if (request.player.isOnline()) send(request.player, message);
    }

    private void send(Player player, String key) {
        player.sendMessage(plugin.getMessageManager().getPrefixed(player, key));
    }

    /**
     * Also restores blindness owned by a request that is no longer pending; notify only controls
     * the message.
     */
    public void cancel(Player player, boolean notify) {
        UUID actor = player.getUniqueId();
        Request request = pending.remove(actor);
        if (request != null) {
            stop(request);
            restore(request);
            if (notify && player.isOnline()) send(player, "tp-cancelled");
        }
        Request effect = effectOwners.get(actor);
        if (effect != null) restore(effect);
    }

    public boolean hasPending(UUID player) {
        return pending.containsKey(player);
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * True only while this player's request is in its transfer stage and its destination equals
     * the one passed in.
     */
    public boolean expectedTransfer(Player player, Location destination) {
        Request request = pending.get(player.getUniqueId());
        return request != null && request.transferring && Objects.equals(request.destination, destination);
    }

    /**
     * Unlike close, this leaves the flow open for new requests.
     */
    public void reset() {
        cancelAll();
    }

    @Override
    public void close() {
        closed = true;
        cancelAll();
    }

    /**
     * When the plugin is disabled, the effect is restored directly only if tasks.ownsEntity
     * returns true for the player; otherwise a warning is logged. When the plugin is enabled, the
     * restore is scheduled one tick later on the player.
     */
    private void cancelAll() {
        Set<Request> cleanup = new HashSet<>(pending.values());
        cleanup.addAll(effectOwners.values());
        for (Request request : cleanup) {
            pending.remove(request.actor, request);
            stop(request);
            if (!request.effect) continue;
            try {
                if (!plugin.isEnabled()) {
                    if (tasks.ownsEntity(request.player)) restore(request);
                    else plugin.getLogger().warning(
                            "Teleport effect could not be restored after disable outside its owning region");
                    continue;
                }
                tasks.playerLater(request.player, () -> restore(request), 1L);
            } catch (RuntimeException unavailable) {
                plugin.getLogger().warning("Teleport effect cleanup could not be scheduled: "
                        + unavailable.getMessage());
            }
        }
    }
}
