// Stand-in for BlueMap's markers.MarkerSet: a set of shape markers (its label is not kept).
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Markers by key. */
public final class MarkerSet {
    private final Map<String, ShapeMarker> markers = new ConcurrentHashMap<>();

    private MarkerSet() { }

    public static Builder builder() { return new Builder(); }

    /** The live markers by key. */
    public Map<String, ShapeMarker> getMarkers() { return markers; }

    public void put(String key, ShapeMarker marker) { markers.put(key, marker); }

    public ShapeMarker remove(String key) { return markers.remove(key); }

    /** Builds a {@link MarkerSet}; label, toggleable and defaultHidden are accepted and not kept. */
    public static final class Builder {
        public Builder label(String label) { return this; }

        public Builder toggleable(boolean toggleable) { return this; }

        public Builder defaultHidden(boolean hidden) { return this; }

        public MarkerSet build() { return new MarkerSet(); }
    }
}
