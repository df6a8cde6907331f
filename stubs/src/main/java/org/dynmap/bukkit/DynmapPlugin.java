// Stand-in for dynmap's Bukkit plug-in class: the dynmap API while enabled, and its marker listing.
package org.dynmap.bukkit;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;
import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

import standin.Host;

/** dynmap: a fresh marker API on each enable. */
public final class DynmapPlugin extends JavaPlugin implements DynmapCommonAPI {
    private volatile MarkerAPI markers;

    @Override
    public void onEnable() {
        // Markers start empty; dynmap reloads its persistent ones from file.
        markers = new MarkerAPI();
        DynmapCommonAPIListener.apiInitialized(this);
        Host.markers("dynmap", this::lines);
    }

    @Override
    public void onDisable() {
        Host.markers("dynmap", null);
        DynmapCommonAPIListener.apiTerminated();
        markers = null;
    }

    @Override
    public boolean markerAPIInitialized() { return markers != null; }

    @Override
    public MarkerAPI getMarkerAPI() { return markers; }

    /** One line per area marker: corner 0 and the middle corner (the opposite one of a rectangle). */
    private List<String> lines() {
        List<String> lines = new ArrayList<>();
        MarkerAPI current = markers;
        for (MarkerSet set : current == null ? List.<MarkerSet>of() : current.getMarkerSets()) {
            for (AreaMarker m : set.getAreaMarkers()) {
                int far = m.getCornerCount() / 2;
                lines.add("dynmap %s %s \"%s\" %s,%s %s,%s #%06x".formatted(m.getWorld(), m.getMarkerID(), m.getLabel(),
                        n(m.getCornerX(0)), n(m.getCornerZ(0)), n(m.getCornerX(far)), n(m.getCornerZ(far)),
                        m.getFillColor() & 0xFFFFFF));
            }
        }
        return lines;
    }

    private static String n(double value) {
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }
}
