/*
 * Binds the optional PlaceholderAPI expansion and the claim map layers, then keeps the layers in
 * step with the claim data. start reads the config, registers the expansion, instantiates each
 * enabled map bridge by class name and schedules refreshInBackground on a global timer; close
 * undoes all of this, and reload runs close and then start. Each refresh builds an immutable Plan
 * in plan from a snapshot of the layers and of what each last showed. apply then sends each layer
 * either a full update or only the added and removed areas. The maps and shown state are guarded
 * by this object's monitor, while the layer calls themselves run outside it.
 */
package dev.ralsazo.hook;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.hook.map.ClaimAreas;
import dev.ralsazo.hook.map.MapLayer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.bukkit.ChatColor;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Optional external hooks: PlaceholderAPI ({@code %ralsazo_*%} expansion) and
 * BlueMap / dynmap / squaremap claim layers.
 *
 * <p>Every optional integration is bound only after its plugin is present and enabled, and the
 * map bridge classes are loaded by name so a missing or broken layer cannot affect the others.
 * Scheduled updates build a snapshot on an async thread and apply it on the global scheduler.
 */
public final class Integrations {
    private final RalsaZo plugin;
    /**
     * The registered expansion, kept as Object so this class need not name the PlaceholderAPI
     * type; it is null while none is registered.
     */
    private Object placeholders;
    private final List<MapLayer> maps = new ArrayList<>();
    /**
     * What a layer last received: its set of areas plus the look, which is the style and the two
     * label templates, so a change to any of these forces a full redraw.
     */
    private record Shown(Set<ClaimAreas.Area> areas, List<Object> look) { }
    /**
     * Keyed by layer instance identity, so a layer created again on reload never matches an old
     * entry.
     */
    private final Map<MapLayer, Shown> shown = new IdentityHashMap<>();
    /**
     * Immutable result of plan: the layers it covers, the full area list, style and labels, the
     * state to record after applying, the per-layer state it was computed against and, for each
     * previous state, the removed and added areas.
     */
    private record Plan(List<MapLayer> layers, List<ClaimAreas.Area> areas, MapLayer.Style style,
            MapLayer.Labels labels, Shown next,
            Map<MapLayer, Shown> before,
            Map<Shown, List<List<ClaimAreas.Area>>> differences) { }
    /**
     * True while one background refresh is between submission and completion; every exit path
     * clears it again.
     */
    private final AtomicBoolean refreshing = new AtomicBoolean();
    private BukkitTask refresh;

    public Integrations(RalsaZo plugin) {
        this.plugin = plugin;
    }

    public synchronized void start() {
        FileConfiguration values = plugin.getConfigManager().values();

        // The null check keeps a second start without close from registering the expansion twice.
        if (values.getBoolean("integrations.placeholderapi.enabled")
                && enabled("PlaceholderAPI") && placeholders == null) {
            try {
                placeholders = PlaceholderHook.register(plugin);
                if (placeholders != null) {
                    plugin.getLogger().info("PlaceholderAPI placeholders registered (%ralsazo_...%).");
                }
            } catch (LinkageError | RuntimeException ex) {
                plugin.getLogger().warning("PlaceholderAPI hook failed: " + ex);
            }
        }

        if (!values.getBoolean("integrations.maps.enabled")) {
            return;
        }
        addMap("BlueMap", "bluemap", "BlueMapLayer");
        // dynmap and squaremap are only hooked on servers without region threading.
        if (!plugin.getPlatformTasks().isRegionThreaded()) {
            addMap("dynmap", "dynmap", "DynmapLayer");
        }
        if (!plugin.getPlatformTasks().isRegionThreaded()) {
            addMap("squaremap", "squaremap", "SquaremapLayer");
        }
        if (maps.isEmpty()) {
            return;
        }

        // The config gives seconds and the timer takes ticks at 20 per second, so 30 seconds
        // becomes 600 ticks.
        long ticks = values.getLong("integrations.maps.refresh-seconds") * 20L;
        refresh = plugin.getPlatformTasks().globalTimer(this::refreshInBackground, 100L, ticks);
    }

    /** Enable one map bridge only when its switch is on and its plugin is enabled. */
    private void addMap(String pluginName, String switchName, String layerClass) {
        if (!plugin.getConfigManager().values().getBoolean("integrations.maps." + switchName)
                || !enabled(pluginName)) {
            return;
        }
        try {
            // Only the named bridge class is loaded, and only after its plugin is found enabled;
            // catching LinkageError keeps a broken bridge from affecting the others.
            MapLayer layer = (MapLayer) Class.forName("dev.ralsazo.hook.map." + layerClass)
                    .getDeclaredConstructor().newInstance();
            maps.add(layer);
            plugin.getLogger().info(layer.name() + " claim layer enabled.");
        } catch (LinkageError | ReflectiveOperationException | RuntimeException ex) {
            plugin.getLogger().warning(pluginName + " hook failed: " + ex);
        }
    }

    private boolean enabled(String name) {
        Plugin other = plugin.getServer().getPluginManager().getPlugin(name);
        return other != null && other.isEnabled();
    }

    /** Synchronous refresh on the calling thread. */
    public void refreshMaps() {
        // Unlike refreshInBackground, this ignores the refreshing flag, so it can run while a
        // background pass is pending.
        Plan changes = plan();
        if (changes != null) {
            apply(changes);
        }
    }

    private void refreshInBackground() {
        if (!refreshing.compareAndSet(false, true)) {
            return; // one full snapshot is already being built and applied
        }
        try {
            // plan runs on the async thread; only apply is handed to the global scheduler.
            plugin.getPlatformTasks().async(() -> {
                try {
                    Plan changes = plan();
                    if (changes == null) {
                        // With no layers there is nothing to apply, so the flag is released here.
                        refreshing.set(false);
                        return;
                    }
                    plugin.getPlatformTasks().globalNow(() -> {
                        try {
                            apply(changes);
                        } finally {
                            refreshing.set(false);
                        }
                    });
                } catch (RuntimeException ex) {
                    refreshing.set(false);
                    plugin.getLogger().warning("Map refresh failed: " + ex);
                }
            });
        } catch (RuntimeException submission) {
            // If the task could not even be submitted, the flag is reset so later timer runs are
            // not blocked forever.
            refreshing.set(false);
        }
    }

    /** Builds one complete copy of all label and hidden-world state for a map pass. */
    private Plan plan() {
        Map<MapLayer, Shown> before = new IdentityHashMap<>();
        List<MapLayer> current;
        // Only the layer list and the layers' last shown states are read under the lock; the
        // costlier area and label building below runs without it.
        synchronized (this) {
            current = List.copyOf(maps);
            for (MapLayer layer : current) {
                before.put(layer, shown.get(layer));
            }
        }
        if (current.isEmpty()) {
            return null;
        }
        FileConfiguration values = plugin.getConfigManager().values();
        List<ClaimAreas.Area> areas = ClaimAreas.of(
                plugin.getClaimManager().getAllClaims().values(),
                new HashSet<>(values.getStringList("integrations.maps.hidden-worlds")));
        MapLayer.Style style = new MapLayer.Style(
                values.getString("integrations.maps.layer-name", "Claims"),
                values.getDouble("integrations.maps.fill-opacity"),
                values.getDouble("integrations.maps.line-opacity"));
        // Build every area's label once here, so the layers never look messages up per marker.
        String single = plugin.getMessageManager().getMessage("map-label", Map.of());
        String named = plugin.getMessageManager().getMessage("map-label-named", Map.of());
        Map<ClaimAreas.Area, String> built = new IdentityHashMap<>();
        for (ClaimAreas.Area area : areas) {
            // Example: names [Farm, Mine] give "Farm, Mine" and select the map-label-named
            // template; an area with no names uses map-label, and both get {owner} filled in.
            String names = String.join(", ", area.names());
            String text = (names.isEmpty() ? single : named)
                    .replace("{owner}", area.ownerName()).replace("{names}", names);
            // Legacy '&' colour codes are stripped so they do not show up verbatim in the labels.
            built.put(area,
                    ChatColor.stripColor(ChatColor.translateAlternateColorCodes('&', text)));
        }
        // Labels are read from a prebuilt identity map, so lookups only succeed for the exact area
        // objects in this plan.
        MapLayer.Labels labels = built::get;
        Shown next = new Shown(new HashSet<>(areas), List.of(style, single, named));
        Map<Shown, List<List<ClaimAreas.Area>>> difference = new IdentityHashMap<>();
        // Differences are computed only for previous states with the same look, once for each
        // distinct state, since several layers may share one. A previous state with a different
        // look gets no entry, which leads to a full update.
        for (Shown old : before.values()) {
            if (old != null && old.look().equals(next.look())) {
                difference.computeIfAbsent(old, previous -> {
                    List<ClaimAreas.Area> removed = previous.areas().stream()
                            .filter(area -> !next.areas().contains(area)).toList();
                    // Entry 0 holds the areas to remove and entry 1 the areas to add; membership
                    // relies on Area's equals and hashCode.
                    List<ClaimAreas.Area> add = areas.stream()
                            .filter(area -> !previous.areas().contains(area)).toList();
                    return List.of(removed, add);
                });
            }
        }
        return new Plan(current, areas, style, labels, next, before, difference);
    }

    /** Applies one immutable map plan to layers that were not reloaded meanwhile. */
    private void apply(Plan changes) {
        for (MapLayer layer : changes.layers()) {
            Shown before;
            synchronized (this) {
                // A layer closed by close or reload while the plan was built is skipped, since it
                // is no longer in maps.
                if (!maps.contains(layer)) {
                    continue;
                }
                before = shown.get(layer);
            }
            try {
                // The diff is used only if the layer still shows the exact state the plan was
                // built against; if another pass changed it since, the layer gets a full update
                // instead.
                List<List<ClaimAreas.Area>> difference = before == changes.before().get(layer)
                        ? changes.differences().get(before) : null;
                // A layer reporting lost() gets a full update even when a diff is available.
                if (difference == null || layer.lost()) {
                    layer.update(changes.areas(), changes.style(), changes.labels());
                } else if (!difference.get(0).isEmpty() || !difference.get(1).isEmpty()) {
                    layer.change(difference.get(0), difference.get(1), changes.style(), changes.labels());
                }
                synchronized (this) {
                    // Checked again because close may have run during the layer call.
                    if (maps.contains(layer)) {
                        shown.put(layer, changes.next());
                    }
                }
            } catch (LinkageError | RuntimeException ex) {
                synchronized (this) {
                    // Dropping the recorded state makes the next pass redraw this layer in full.
                    shown.remove(layer);
                }
                plugin.getLogger()
                        .warning(layer.name() + " claim layer update failed: " + ex);
            }
        }
    }

    /** True once the PlaceholderAPI expansion is registered. */
    public synchronized boolean placeholdersActive() {
        return placeholders != null;
    }

    /** Names of the claim-map layers currently active. */
    public synchronized List<String> activeMaps() {
        return maps.stream().map(MapLayer::name).toList();
    }

    /** Removes every layer, the expansion and the timer. */
    public synchronized void close() {
        // Cancelling first stops the timer from starting another pass while the layers are closed.
        if (refresh != null) {
            refresh.cancel();
            refresh = null;
        }
        for (MapLayer map : maps) {
            try {
                map.close();
            } catch (LinkageError | RuntimeException ignored) {
            }
        }
        maps.clear();
        shown.clear();
        // Cleared so that a pass in flight during close does not block the timer of the next
        // start; apply skips that pass's layers because they are no longer in maps.
        refreshing.set(false);
        if (placeholders != null) {
            try {
                PlaceholderHook.unregister(placeholders);
            } catch (LinkageError | RuntimeException ignored) {
            }
        }
        placeholders = null;
    }

    /** Closes every hook and starts them again. */
    public void reload() {
        // reload itself is not synchronized, so another thread may act between close and start.
        close();
        start();
    }
}
