// Stand-in for dynmap's markers.MarkerAPI: the marker sets by id.
package org.dynmap.markers;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/** The marker sets of one dynmap run. */
public final class MarkerAPI {
    final Map<String, MarkerSet> sets = new ConcurrentHashMap<>();

    /** The set with {@code id}, or null. */
    public MarkerSet getMarkerSet(String id) { return sets.get(id); }

    public Set<MarkerSet> getMarkerSets() { return Set.copyOf(sets.values()); }

    /** A new set, or null when {@code id} is taken; icons and persistence are ignored. */
    public MarkerSet createMarkerSet(String id, String label, Set<MarkerIcon> icons, boolean persistent) {
        MarkerSet set = new MarkerSet(this, id);
        return sets.putIfAbsent(id, set) == null ? set : null;
    }
}
