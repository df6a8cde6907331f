// Stand-in for dynmap's markers.MarkerSet: area markers by id.
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** A set of area markers. */
public final class MarkerSet {
    final Map<String, AreaMarker> areas = new ConcurrentHashMap<>();
    private final MarkerAPI api;
    private final String id;

    MarkerSet(MarkerAPI api, String id) {
        this.api = api;
        this.id = id;
    }

    /** Accepted and not kept. */
    public void setMarkerSetLabel(String label) { }

    public Set<AreaMarker> getAreaMarkers() { return Set.copyOf(areas.values()); }

    /** The area marker with {@code id}, or null. */
    public AreaMarker findAreaMarker(String id) { return areas.get(id); }

    /** A new area marker, or null when {@code id} is taken; markup and persistence are ignored. */
    public AreaMarker createAreaMarker(String id, String label, boolean markup, String world,
                                       double[] x, double[] z, boolean persistent) {
        AreaMarker marker = new AreaMarker(this, id, label, world, x.clone(), z.clone());
        // A null id throws here; dynmap generates a unique one.
        return areas.putIfAbsent(id, marker) == null ? marker : null;
    }

    /** Removes the set and its markers. */
    public void deleteMarkerSet() {
        api.sets.remove(id, this);
        areas.clear();
    }
}
