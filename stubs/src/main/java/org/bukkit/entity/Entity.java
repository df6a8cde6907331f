// Stand-in for Paper's org.bukkit.entity.Entity: a plain class holding an entity's state.
package org.bukkit.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.bukkit.*;

/** Made by World.spawn or, for players, by a join. */
public class Entity {
    private static final AtomicInteger IDS = new AtomicInteger();
    private final int id = IDS.incrementAndGet();
    private final UUID uuid;
    protected Location location;
    private boolean removed;

    public Entity(Location location) { this(location, UUID.randomUUID()); }

    protected Entity(Location location, UUID uuid) {
        this.location = location.clone();
        this.uuid = uuid;
    }

    public UUID getUniqueId() { return uuid; }
    public int getEntityId() { return id; }
    public Location getLocation() { return location.clone(); }
    public World getWorld() { return location.getWorld(); }
    public String getName() { return getClass().getSimpleName(); }
    public boolean isValid() { return !removed; }
    /**
     * These three setters keep nothing here; in Paper they change whether players see the entity,
     * whether it is saved, and whether it glows.
     */
    public void setVisibleByDefault(boolean visible) { }
    public void setPersistent(boolean persistent) { }
    public void setGlowing(boolean glowing) { }

    public void remove() {
        removed = true;
        Bukkit.getServer().entities().remove(this);
    }
}
