// Stand-in for Paper's org.bukkit.Server: worlds, players, plug-ins and scheduler of the stand-in host (no Folia API).
package org.bukkit;

import java.util.*;
import java.util.concurrent.*;
import java.util.logging.Logger;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.*;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import standin.*;

public class Server {
    private final PluginManager plugins = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    private final Map<UUID, String> seen = new ConcurrentHashMap<>();
    private final Logger logger = Host.logger("Server");
    /** The console, which has every permission. */
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { Host.out().println(ChatColor.stripColor(message)); }
        @Override public boolean hasPermission(String permission) { return true; }
    };

    public PluginManager getPluginManager() { return plugins; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public Logger getLogger() { return logger; }
    public CommandSender getConsoleSender() { return console; }
    public boolean isPrimaryThread() { return Host.isMainThread(); }
    /** The world of that name, made flat on first use. */
    public World getWorld(String name) { return worlds.computeIfAbsent(name, FlatWorld::new); }
    public List<World> getWorlds() { synchronized (worlds) { return List.copyOf(worlds.values()); } }
    /** Stand-in: the live list of every entity, online players included. */
    public List<Entity> entities() { return entities; }

    /** Stand-in for a login: puts the player online. */
    public void join(Player player) {
        seen.put(player.getUniqueId(), player.getName());
        entities.add(player);
    }

    public Collection<? extends Player> getOnlinePlayers() {
        return entities.stream().filter(e -> e instanceof Player).map(e -> (Player) e).toList();
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    /** The online player of that exact name, ignoring case. */
    public Player getPlayer(String name) {
        return getOnlinePlayers().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player p = getPlayer(id);
        return p != null ? p : new Offline(id, seen.get(id));
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayer(name);
        return p != null ? p : new Offline(uuid(name), name);
    }

    /** The offline-mode UUID of a name; for a name starting with '.' (Bedrock) with most significant bits 0. */
    public static UUID uuid(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return name.startsWith(".") ? new UUID(0, id.getLeastSignificantBits()) : id;
    }

    private record Offline(UUID getUniqueId, String getName) implements OfflinePlayer {
        @Override public Player getPlayer() { return Bukkit.getPlayer(getUniqueId); }
    }
}
