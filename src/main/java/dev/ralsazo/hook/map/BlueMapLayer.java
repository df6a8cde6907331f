/*
 * Draws claim rectangles as BlueMap shape markers, keeping one marker set under a fixed key on
 * every map of each world. The constructor hooks BlueMap's enable and disable callbacks, which
 * publish or drop the API handle, and enabling also raises the fresh flag. lost() reports that
 * flag so a caller can run update(), which clears it and rebuilds every map's set. change()
 * patches single markers by area ID into existing sets and raises the flag again when a map has no
 * set yet.
 */
package dev.ralsazo.hook.map;

import de.bluecolored.bluemap.api.BlueMapAPI;
import de.bluecolored.bluemap.api.BlueMapMap;
import de.bluecolored.bluemap.api.markers.MarkerSet;
import de.bluecolored.bluemap.api.markers.ShapeMarker;
import de.bluecolored.bluemap.api.math.Shape;

import dev.ralsazo.hook.map.ClaimAreas.Area;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.World;

/** The claim layer for BlueMap – one marker set per map of each world. */
public final class BlueMapLayer implements MapLayer {

    private static final String SET = "ralsazo";

    /**
     * Volatile because the BlueMap callbacks write these fields while update, change and close
     * read them; each of those methods copies api into a local once, so a disable during the call
     * cannot null the handle it is using.
     */
    private volatile BlueMapAPI api;
    private volatile boolean fresh;

    private final Consumer<BlueMapAPI> enable = value -> {
        this.api = value;
        this.fresh = true; // new maps carry no layer – re-render needed
    };
    private final Consumer<BlueMapAPI> disable = value -> this.api = null;

    public BlueMapLayer() {
        BlueMapAPI.onEnable(enable);
        BlueMapAPI.onDisable(disable);
    }

    @Override
    public String name() {
        return "BlueMap";
    }

    @Override
    public boolean lost() {
        return fresh;
    }

    @Override
    public void update(List<Area> areas, Style style, Labels labels) {
        BlueMapAPI current = api;
        if (current == null) return;
        // Cleared before drawing, so an enable callback that fires during this redraw sets the
        // flag again and is not lost.
        fresh = false;
        Map<String, List<Area>> byWorld = new HashMap<>();
        for (Area area : areas) byWorld.computeIfAbsent(area.world(), w -> new ArrayList<>()).add(area);
        Set<BlueMapMap> touched = new HashSet<>();
        // Areas whose world name has no loaded Bukkit world or no BlueMap world are skipped by
        // forMaps and touch no map.
        byWorld.forEach((worldName, list) -> forMaps(current, worldName, map -> {
            fill(map, list, style, labels);
            touched.add(map);
        }));
        // Maps left untouched, such as those of a world whose last claim vanished, get an empty
        // set so stale markers disappear.
        for (BlueMapMap map : current.getMaps()) {
            if (!touched.contains(map)) fill(map, List.of(), style, labels); // clear leftovers
        }
    }

    @Override
    public void change(List<Area> removed, List<Area> added, Style style, Labels labels) {
        BlueMapAPI current = api;
        if (current == null) return;
        // Removals run even on a map with no set; only the additions below raise the flag, after
        // which a full update redraws everything.
        for (Area area : removed) {
            forMaps(current, area.world(), map -> {
                var set = map.getMarkerSets().get(SET);
                if (set != null) set.remove(area.id());
            });
        }
        for (Area area : added) {
            forMaps(current, area.world(), map -> {
                var set = map.getMarkerSets().get(SET);
                if (set == null) {
                    fresh = true; // fresh map after reload – render later in full
                    return;
                }
                set.put(area.id(), marker(area, style, labels));
            });
        }
    }

    /** Runs the action against all BlueMap maps belonging to the Bukkit world. */
    private static void forMaps(BlueMapAPI api, String worldName, Consumer<BlueMapMap> action) {
        World world = Bukkit.getWorld(worldName);
        if (world == null) return;
        api.getWorld(world).ifPresent(bmWorld -> bmWorld.getMaps().forEach(action));
    }

    /** Puts a fresh marker set with all claims onto the map. */
    private void fill(BlueMapMap map, List<Area> areas, Style style, Labels labels) {
        // A new set is built on each call and put under the same key, replacing the old one
        // wholesale rather than diffing markers; its label follows the current style.
        MarkerSet set = MarkerSet.builder()
                .label(style.label())
                .toggleable(true)
                .defaultHidden(false)
                .build();
        for (Area area : areas) set.put(area.id(), marker(area, style, labels));
        map.getMarkerSets().put(SET, set);
    }

    private static ShapeMarker marker(Area area, Style style, Labels labels) {
        Color color = ClaimAreas.color(area.owner());
        String label = labels.label(area);
        // Block bounds come from the chunk bounds with an exclusive upper edge, so chunks 2 to 3
        // give x 32 to 64. The rectangle sits at height 64 and is drawn without depth testing, so
        // terrain does not hide it; fill and outline share the owner color and differ only in
        // alpha.
        return ShapeMarker.builder()
                .label(label)
                .detail(label)
                .shape(Shape.createRect(area.minBlockX(), area.minBlockZ(),
                        area.maxBlockX(), area.maxBlockZ()), 64f)
                .depthTestEnabled(false)
                .fillColor(new de.bluecolored.bluemap.api.math.Color(
                        color.getRed(), color.getGreen(), color.getBlue(), (float) style.fillOpacity()))
                .lineColor(new de.bluecolored.bluemap.api.math.Color(
                        color.getRed(), color.getGreen(), color.getBlue(), (float) style.lineOpacity()))
                .lineWidth(2)
                .build();
    }

    @Override
    public void close() {
        BlueMapAPI current = api;
        if (current != null) {
            for (BlueMapMap map : current.getMaps()) map.getMarkerSets().remove(SET);
        }
        BlueMapAPI.unregisterListener(enable);
        BlueMapAPI.unregisterListener(disable);
        api = null;
    }
}
