// Stand-in for Paper's org.bukkit.entity.Player: its state and what its client would show.
package org.bukkit.entity;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.potion.*;
import standin.Host;

/** Messages print as {@code [Name] text}. */
public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final String name;
    private final boolean op;
    private volatile boolean online = true, allowFlight, flying;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<PotionEffectType, PotionEffect> effects = new ConcurrentHashMap<>();
    private final Map<Location, BlockData> fakeBlocks = new ConcurrentHashMap<>();
    private final Set<Entity> shown = ConcurrentHashMap.newKeySet();
    private final AtomicLong particles = new AtomicLong();

    public Player(String name, Location location, boolean op) {
        super(location, Server.uuid(name));
        this.name = name;
        this.op = op;
    }

    @Override public String getName() { return name; }
    @Override public Player getPlayer() { return online ? this : null; }
    public boolean isOnline() { return online; }
    @Override public boolean isValid() { return online && super.isValid(); }
    public boolean isOp() { return op; }
    /** Stand-in: nothing changes the game mode. */
    public GameMode getGameMode() { return GameMode.SURVIVAL; }
    public boolean getAllowFlight() { return allowFlight; }
    public boolean isFlying() { return flying; }
    public PotionEffect getPotionEffect(PotionEffectType type) { return effects.get(type); }
    public void removePotionEffect(PotionEffectType type) { effects.remove(type); }
    public Collection<PotionEffect> getActivePotionEffects() { return List.copyOf(effects.values()); }
    public void showEntity(Plugin plugin, Entity entity) { shown.add(entity); }
    /** Stand-in: shown entities that still exist. */
    public List<Entity> getShownEntities() { return shown.stream().filter(Entity::isValid).toList(); }
    /** Stand-in: particles sent to the client. */
    public long getParticlesSeen() { return particles.get(); }
    /** Stand-in for a permissions plug-in. */
    public void setPermission(String permission, boolean value) { permissions.put(permission.toLowerCase(), value); }

    /** Stand-in for the disconnect. */
    public void quit() {
        online = false;
        super.remove();
    }

    /** An explicit setting wins, else plugin.yml defaults and op status. */
    @Override public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission.toLowerCase());
        return set != null ? set : Bukkit.getPluginManager().permissionDefault(permission, op);
    }

    @Override public void sendMessage(String message) {
        for (String line : ChatColor.stripColor(message).split("\n")) Host.out().println("[" + name + "] " + line);
    }

    /** Fires PlayerTeleportEvent and moves unless it is cancelled. */
    public boolean teleport(Location to) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, getLocation(), to.clone());
        if (online) Bukkit.getPluginManager().callEvent(event);
        if (!online || event.isCancelled()) return false;
        moveTo(event.getTo());
        return true;
    }

    /** Stand-in: moves without an event; another world drops the fake blocks. */
    public void moveTo(Location to) {
        if (to.getWorld() != location.getWorld()) fakeBlocks.clear();
        location = to.clone();
    }

    public void setAllowFlight(boolean allow) {
        allowFlight = allow;
        flying &= allow;
    }

    public void setFlying(boolean value) {
        if (value && !allowFlight) throw new IllegalArgumentException("Cannot make player fly if getAllowFlight() is false");
        flying = value;
    }

    public boolean addPotionEffect(PotionEffect effect) {
        effects.put(effect.getType(), effect);
        return true;
    }

    /** Stand-in, each tick: effects count down and expire. */
    public void tick() {
        effects.replaceAll((t, e) -> e.getDuration() < 0 ? e : new PotionEffect(t, e.getDuration() - 1, e.getAmplifier(), e.isAmbient(), e.hasParticles()));
        effects.values().removeIf(e -> e.getDuration() == 0);
    }

    /** The client shows the block until the real one is sent again. */
    public void sendBlockChange(Location at, BlockData data) {
        Location key = at.getBlock().getLocation();
        if (data.equals(key.getBlock().getBlockData())) fakeBlocks.remove(key); else fakeBlocks.put(key, data);
    }

    /** Stand-in: the fake blocks the client still shows. */
    public Map<Location, BlockData> getFakeBlocks() {
        fakeBlocks.entrySet().removeIf(e -> e.getValue().equals(e.getKey().getBlock().getBlockData()));
        return Map.copyOf(fakeBlocks);
    }

    public void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra) {
        spawnParticle(particle, x, y, z, count, dx, dy, dz, extra, null);
    }

    /** The data must fit the particle, as in Bukkit. */
    public <T> void spawnParticle(Particle particle, double x, double y, double z, int count, double dx, double dy, double dz, double extra, T data) {
        if (data == null ? particle.getDataType() != Void.class : !particle.getDataType().isInstance(data))
            throw new IllegalArgumentException(particle + " needs data of " + particle.getDataType().getSimpleName());
        particles.addAndGet(Math.max(1, count));
    }
}
