// Stand-in for BlueMap's de.bluecolored.bluemap.api.BlueMapAPI: enable/disable listeners and one map per Bukkit world.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** The API while BlueMap is up; each instance has its own maps, made as worlds appear. */
public final class BlueMapAPI {
    private static final List<Consumer<BlueMapAPI>> ENABLE = new CopyOnWriteArrayList<>();
    private static final List<Consumer<BlueMapAPI>> DISABLE = new CopyOnWriteArrayList<>();
    private static BlueMapAPI instance;
    private final Map<String, BlueMapWorld> worlds = new ConcurrentHashMap<>();

    /** Runs {@code listener} each time the API comes up, and at once when it is up. */
    public static synchronized void onEnable(Consumer<BlueMapAPI> listener) {
        ENABLE.add(listener);
        if (instance != null) {
            listener.accept(instance);
        }
    }

    /** Runs {@code listener} each time the API goes down. */
    public static synchronized void onDisable(Consumer<BlueMapAPI> listener) { DISABLE.add(listener); }

    public static synchronized boolean unregisterListener(Consumer<BlueMapAPI> listener) {
        return ENABLE.remove(listener) | DISABLE.remove(listener);
    }

    /** Brings {@code api} up and runs the enable listeners (the BlueMap plug-in calls this). */
    public static synchronized void registerInstance(BlueMapAPI api) {
        instance = api;
        ENABLE.forEach(listener -> listener.accept(api));
    }

    /** Runs the disable listeners and takes the API down (the BlueMap plug-in calls this). */
    public static synchronized void unregisterInstance() {
        if (instance != null) {
            DISABLE.forEach(listener -> listener.accept(instance));
            instance = null;
        }
    }

    /** The maps of every Bukkit world. */
    public Collection<BlueMapMap> getMaps() {
        return Bukkit.getWorlds().stream().flatMap(world -> world(world.getName()).getMaps().stream()).toList();
    }

    /** The BlueMap world of a Bukkit {@link World}; empty for anything else. */
    public Optional<BlueMapWorld> getWorld(Object world) {
        return world instanceof World bukkit ? Optional.of(world(bukkit.getName())) : Optional.empty();
    }

    private BlueMapWorld world(String name) {
        return worlds.computeIfAbsent(name, id -> new BlueMapWorld(new BlueMapMap(id)));
    }
}
