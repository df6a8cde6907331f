/*
 * Sweeps claim chunks one claim per tick, removing mobs that the removable predicate accepts. Each
 * tick takes the next claim from a rotation that is refilled from the claim supplier once it runs
 * out. It then schedules a region task on that chunk. The region task scans a budget-limited
 * window of the chunk's entities and schedules one entity task for each of them. The busy flag
 * stays set while any of those tasks is outstanding, so the next claim starts only after the
 * previous claim's tasks have all finished or been cancelled.
 */
package dev.ralsazo.platform;

import dev.ralsazo.model.ClaimData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.IntSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Mob;
import org.bukkit.scheduler.BukkitTask;

public final class RegionalMobSweep implements AutoCloseable {
    private final PlatformTasks tasks;
    private final Supplier<Collection<ClaimData>> claims;
    private final Function<String, ClaimData> current;
    private final Function<String, World> worlds;
    private final Predicate<ClaimData> allowed;
    private final Predicate<Entity> removable;
    private final IntSupplier budget;
    /**
     * Slots of scheduled tasks that have not finished yet; close cancels whatever is left here.
     */
    private final Set<Slot> pending = ConcurrentHashMap.newKeySet();
    /**
     * Next scan start index per chunk key; entries for chunks no longer claimed are dropped
     * whenever the rotation is refilled.
     */
    private final Map<String, Integer> offsets = new HashMap<>();
    /**
     * Set while one claim's tasks are outstanding; cleared by the last Slot.finish or by the early
     * returns in tick.
     */
    private final AtomicBoolean busy = new AtomicBoolean();
    private volatile boolean closed;
    /**
     * Starts empty so the first tick loads the claim list.
     */
    private Iterator<ClaimData> rotation = Collections.emptyIterator();

    public RegionalMobSweep(PlatformTasks tasks,
                            Supplier<Collection<ClaimData>> claims,
                            Function<String, ClaimData> current,
                            Function<String, World> worlds,
                            Predicate<ClaimData> allowed,
                            Predicate<Entity> removable,
                            IntSupplier budget) {
        this.tasks = tasks;
        this.claims = claims;
        this.current = current;
        this.worlds = worlds;
        this.allowed = allowed;
        this.removable = removable;
        this.budget = budget;
    }

    /**
     * Returns at once when closed or while the previous claim's tasks still hold busy.
     */
    public synchronized void tick() {
        if (closed || !busy.compareAndSet(false, true)) return;
        try {
            // The refill iterates over a copy of the supplied claims, and retainAll prunes offsets
            // of chunks that are gone.
            if (!rotation.hasNext()) {
                List<ClaimData> available = new ArrayList<>(claims.get());
                Set<String> liveKeys = new HashSet<>();
                for (ClaimData claim : available) liveKeys.add(claim.getChunkKey());
                offsets.keySet().retainAll(liveKeys);
                rotation = available.iterator();
            }
            // There are no claims at all, so nothing was scheduled and busy is released here.
            if (!rotation.hasNext()) {
                busy.set(false);
                return;
            }
            ClaimData claim = rotation.next();
            World world = worlds.apply(claim.getWorld());
            if (world == null || !allowed.test(claim)) {
                busy.set(false);
                return;
            }
            // Shared by the region task and every entity task it spawns. The region slot is
            // counted first and finished only after scan has counted its entity slots, so the
            // counter cannot reach zero and clear busy in the middle of a scan.
            AtomicInteger remaining = new AtomicInteger();
            Slot slot = new Slot(remaining);
            try {
                slot.bind(tasks.regionLater(world, claim.getChunkX(), claim.getChunkZ(), () -> {
                    try {
                        // The identity check against the current claim for the key skips the scan
                        // when that claim was replaced or removed during the one-tick delay.
                        if (!closed && current.apply(claim.getChunkKey()) == claim && allowed.test(claim)) {
                            scan(claim, world, remaining);
                        }
                    } finally {
                        slot.finish();
                    }
                }, 1L));
            } catch (RuntimeException | Error e) {
                slot.finish();
                throw e;
            }
        } catch (RuntimeException | Error e) {
            // Busy is released only when no slots are pending; otherwise the last finish call
            // releases it.
            if (pending.isEmpty()) busy.set(false);
            throw e;
        }
    }

    private void scan(ClaimData claim, World world, AtomicInteger remaining) {
        if (!world.isChunkLoaded(claim.getChunkX(), claim.getChunkZ())) return;
        Entity[] entities = world.getChunkAt(claim.getChunkX(), claim.getChunkZ()).getEntities();
        if (entities.length == 0) return;

        // The window rotates per chunk: with 5 entities, a stored offset of 3 and a budget of 4,
        // start is 3, indices 3, 4, 0 and 1 are visited, and the stored offset becomes 2.
        int start = offsets.getOrDefault(claim.getChunkKey(), 0) % entities.length;
        // A budget of zero or less still handles one entity, and count never exceeds the entity
        // count, so no entity is visited twice in one scan.
        int count = Math.min(entities.length, Math.max(1, budget.getAsInt()));
        offsets.put(claim.getChunkKey(), (start + count) % entities.length);
        for (int i = 0; i < count && !closed; i++) {
            Entity entity = entities[(start + i) % entities.length];
            Slot slot = new Slot(remaining);
            try {
                slot.bind(tasks.entityLater(entity, () -> {
                    try {
                        // After the delay the claim is rechecked, and so are the entity's
                        // validity, its Mob type and its position in the scanned chunk, because it
                        // may have died or moved.
                        if (closed || current.apply(claim.getChunkKey()) != claim || !allowed.test(claim)) return;
                        if (!entity.isValid() || !(entity instanceof Mob)) return;
                        Location location = entity.getLocation();
                        // Shifting block coordinates right by four gives chunk coordinates.
                        if (location.getWorld() != world || location.getBlockX() >> 4 != claim.getChunkX()
                                || location.getBlockZ() >> 4 != claim.getChunkZ()) return;
                        if (removable.test(entity)) entity.remove();
                    } finally {
                        slot.finish();
                    }
                }, slot::finish, 1L));
            } catch (RuntimeException | Error e) {
                slot.finish();
                throw e;
            }
        }
    }

    @Override
    public synchronized void close() {
        closed = true;
        IllegalStateException failure = null;
        for (Slot slot : List.copyOf(pending)) {
            try {
                slot.cancel();
            } catch (RuntimeException e) {
                if (failure == null) {
                    failure = new IllegalStateException("Could not cancel every mob cleanup task");
                }
                failure.addSuppressed(e);
            } finally {
                slot.finish();
            }
        }
        if (failure != null) throw failure;
    }

    /**
     * One scheduled task: counted and registered when constructed, and released once by finish.
     */
    private final class Slot {
        private final AtomicInteger remaining;
        private final AtomicBoolean done = new AtomicBoolean();
        private volatile BukkitTask handle;

        Slot(AtomicInteger remaining) {
            this.remaining = remaining;
            remaining.incrementAndGet();
            pending.add(this);
        }

        void bind(BukkitTask handle) {
            this.handle = handle;
            // Covers a task that finished, or a close that ran, before its handle was stored here.
            if (closed || done.get()) cancel();
        }

        void cancel() {
            BukkitTask task = handle;
            if (task != null) task.cancel();
        }

        void finish() {
            // compareAndSet lets finish run from the task body, the second callback and close
            // while decrementing the counter only once.
            if (!done.compareAndSet(false, true)) return;
            pending.remove(this);
            if (remaining.decrementAndGet() == 0) busy.set(false);
        }
    }
}
