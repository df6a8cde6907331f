/*
 * Draws claim rectangles as Dynmap area markers inside one non-persistent marker set shared by all
 * worlds. A registered API listener publishes or drops the marker API, and each enable raises the
 * fresh flag. lost() reports that flag, and update() rebuilds the set and clears it. change()
 * patches markers by area ID, or raises the flag again when the set is gone.
 */
package dev.ralsazo.hook.map;

import dev.ralsazo.hook.map.ClaimAreas.Area;

import java.util.ArrayList;
import java.util.List;

import org.dynmap.DynmapCommonAPI;
import org.dynmap.DynmapCommonAPIListener;
import org.dynmap.markers.AreaMarker;
import org.dynmap.markers.MarkerAPI;
import org.dynmap.markers.MarkerSet;

/** The claim layer for Dynmap – one rectangle marker set for all worlds. */
public final class DynmapLayer implements MapLayer {

    private static final String SET = "ralsazo.claims";

    private volatile MarkerAPI markers;
    private volatile boolean fresh;

    private final DynmapCommonAPIListener listener = new DynmapCommonAPIListener() {
        @Override
        public void apiEnabled(DynmapCommonAPI api) {
            // Stays null when the marker component is not initialized, which makes update and
            // change return without drawing.
            markers = api.markerAPIInitialized() ? api.getMarkerAPI() : null;
            fresh = true;
        }

        @Override
        public void apiDisabled(DynmapCommonAPI api) {
            markers = null;
        }
    };

    public DynmapLayer() {
        DynmapCommonAPIListener.register(listener);
    }

    @Override
    public String name() {
        return "Dynmap";
    }

    @Override
    public boolean lost() {
        return fresh;
    }

    @Override
    public void update(List<Area> areas, Style style, Labels labels) {
        MarkerAPI api = markers;
        if (api == null) return;
        MarkerSet set = api.getMarkerSet(SET);
        if (set == null) set = api.createMarkerSet(SET, style.label(), null, false);
        // If creation also fails, fresh stays set so a later redraw retries.
        if (set == null) return;
        fresh = false;
        set.setMarkerSetLabel(style.label());
        // Iterates over a copy so that deleting markers cannot disturb the collection being
        // walked.
        for (AreaMarker old : new ArrayList<>(set.getAreaMarkers())) old.deleteMarker();
        for (Area area : areas) create(set, area, style, labels);
    }

    @Override
    public void change(List<Area> removed, List<Area> added, Style style, Labels labels) {
        MarkerAPI api = markers;
        if (api == null) return;
        MarkerSet set = api.getMarkerSet(SET);
        if (set == null) {
            fresh = true; // fresh API after reload – render later in full
            return;
        }
        for (Area area : removed) {
            AreaMarker old = set.findAreaMarker(area.id());
            if (old != null) old.deleteMarker();
        }
        for (Area area : added) create(set, area, style, labels);
    }

    private static void create(MarkerSet set, Area area, Style style, Labels labels) {
        // The corners are listed in the order (min,min), (max,min), (max,max), (min,max) and form
        // the rectangle as a polygon. Maxima are exclusive block edges, so chunk 0 spans 0 to 16.
        double[] x = {area.minBlockX(), area.maxBlockX(), area.maxBlockX(), area.minBlockX()};
        double[] z = {area.minBlockZ(), area.minBlockZ(), area.maxBlockZ(), area.maxBlockZ()};
        AreaMarker marker = set.createAreaMarker(area.id(), labels.label(area),
                false, area.world(), x, z, false);
        if (marker == null) return;
        // getRGB carries alpha in its top byte; the mask keeps only the 24 bits of red, green and
        // blue, and opacity is passed separately.
        int rgb = ClaimAreas.color(area.owner()).getRGB() & 0x00FFFFFF;
        marker.setFillStyle(style.fillOpacity(), rgb);
        marker.setLineStyle(2, style.lineOpacity(), rgb);
    }

    @Override
    public void close() {
        MarkerAPI api = markers;
        if (api != null) {
            MarkerSet set = api.getMarkerSet(SET);
            if (set != null) set.deleteMarkerSet();
        }
        DynmapCommonAPIListener.unregister(listener);
        markers = null;
    }
}
