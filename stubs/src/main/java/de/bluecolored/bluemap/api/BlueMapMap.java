// Stand-in for BlueMap's BlueMapMap: a map holding marker sets.
package de.bluecolored.bluemap.api;

import de.bluecolored.bluemap.api.markers.MarkerSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** One map; its id is the Bukkit world's name. */
public final class BlueMapMap {
    private final String id;
    private final Map<String, MarkerSet> markerSets = new ConcurrentHashMap<>();

    BlueMapMap(String id) { this.id = id; }

    public String getId() { return id; }

    /** The live marker sets by key. */
    public Map<String, MarkerSet> getMarkerSets() { return markerSets; }
}
