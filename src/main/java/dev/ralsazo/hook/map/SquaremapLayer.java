/*
 * Draws claim rectangles into squaremap through one simple layer provider per Bukkit world, cached
 * by world name and registered under a fixed key. update() creates missing layers for worlds
 * squaremap has enabled, then clears and refills each one. change() only edits layers an earlier
 * update created and drops areas of other worlds. close() unregisters the key from every
 * remembered world and forgets all layers, so the next update starts over. The methods are
 * synchronized because they share the two caches, and lost() is not overridden, so it stays false.
 */
package dev.ralsazo.hook.map;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.World;

import xyz.jpenilla.squaremap.api.BukkitAdapter;
import xyz.jpenilla.squaremap.api.Key;
import xyz.jpenilla.squaremap.api.MapWorld;
import xyz.jpenilla.squaremap.api.Point;
import xyz.jpenilla.squaremap.api.SimpleLayerProvider;
import xyz.jpenilla.squaremap.api.Squaremap;
import xyz.jpenilla.squaremap.api.SquaremapProvider;
import xyz.jpenilla.squaremap.api.marker.Marker;
import xyz.jpenilla.squaremap.api.marker.MarkerOptions;

/** The claim layer for squaremap – one layer per world, rectangles without corner maths. */
public final class SquaremapLayer implements MapLayer {

    private static final Key KEY = Key.of("ralsazo_claims");

    /**
     * Both maps are keyed by Bukkit world name; worlds holds only entries added during layer
     * creation, for use by close().
     */
    private final Map<String, SimpleLayerProvider> layers = new HashMap<>();
    private final Map<String, MapWorld> worlds = new HashMap<>();

    @Override
    public String name() {
        return "squaremap";
    }

    @Override
    public synchronized void update(List<ClaimAreas.Area> areas, Style style, Labels labels) {
        Squaremap api = SquaremapProvider.get();
        Map<String, List<ClaimAreas.Area>> byWorld = new HashMap<>();
        for (ClaimAreas.Area area : areas) {
            byWorld.computeIfAbsent(area.world(), w -> new ArrayList<>()).add(area);
        }
        for (World world : Bukkit.getWorlds()) {
            Optional<MapWorld> mapWorld = api.getWorldIfEnabled(BukkitAdapter.worldIdentifier(world));
            if (mapWorld.isEmpty()) continue;
            // The provider's label is taken from the style only when the layer is first created.
            SimpleLayerProvider layer = layers.computeIfAbsent(world.getName(), name -> {
                SimpleLayerProvider created = SimpleLayerProvider.builder(style.label())
                        .showControls(true)
                        .defaultHidden(false)
                        .layerPriority(5)
                        .zIndex(250)
                        .build();
                // register only if the key is still free; the world is remembered for close()
                if (!mapWorld.get().layerRegistry().hasEntry(KEY)) {
                    mapWorld.get().layerRegistry().register(KEY, created);
                }
                worlds.put(name, mapWorld.get());
                return created;
            });
            // Worlds without claims are still cleared, so removed claims vanish on a full redraw.
            layer.clearMarkers();
            for (ClaimAreas.Area area : byWorld.getOrDefault(world.getName(), List.of())) {
                add(layer, area, style, labels);
            }
        }
    }

    @Override
    public synchronized void change(List<ClaimAreas.Area> removed, List<ClaimAreas.Area> added,
                                    Style style, Labels labels) {
        for (ClaimAreas.Area area : removed) {
            SimpleLayerProvider layer = layers.get(area.world());
            if (layer != null) layer.removeMarker(key(area));
        }
        for (ClaimAreas.Area area : added) {
            SimpleLayerProvider layer = layers.get(area.world());
            if (layer != null) add(layer, area, style, labels);
        }
    }

    private static void add(SimpleLayerProvider layer, ClaimAreas.Area area, Style style, Labels labels) {
        Color color = ClaimAreas.color(area.owner());
        String label = labels.label(area);
        layer.addMarker(key(area),
                Marker.rectangle(
                        Point.of(area.minBlockX(), area.minBlockZ()),
                        Point.of(area.maxBlockX(), area.maxBlockZ()))
                        .markerOptions(MarkerOptions.builder()
                                .fillColor(color)
                                .fillOpacity(style.fillOpacity())
                                .strokeColor(color)
                                .strokeOpacity(style.lineOpacity())
                                .strokeWeight(2)
                                .hoverTooltip(label)));
    }

    private static Key key(ClaimAreas.Area area) {
        // Keeps only letters, digits and underscores, so an ID like ralsazo_my world_-1_0_-1_0
        // becomes ralsazo_my_world__1_0__1_0; change() rebuilds the same key to find a marker for
        // removal.
        return Key.of(area.id().replaceAll("[^a-zA-Z0-9_]", "_"));
    }

    @Override
    public synchronized void close() {
        worlds.forEach((name, world) -> {
            try {
                // Failures are swallowed per world so that one failing registry does not stop the
                // rest from being unregistered.
                if (world.layerRegistry().hasEntry(KEY)) world.layerRegistry().unregister(KEY);
            } catch (RuntimeException ignored) {
                // cleanup failures are ignored
            }
        });
        worlds.clear();
        layers.clear();
    }
}
