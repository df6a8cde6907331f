// Stand-in for BlueMap's markers.MarkerSet: a labelled set of shape markers.
package de.bluecolored.bluemap.api.markers;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/** Markers by key, under one label. */
public final class MarkerSet {
    private final String label;
    private final Map<String, ShapeMarker> markers = new ConcurrentHashMap<>();

    private MarkerSet(String label) { this.label = Objects.requireNonNull(label, "label"); }

    public static Builder builder() { return new Builder(); }

    public String getLabel() { return label; }

    /** The live markers by key. */
    public Map<String, ShapeMarker> getMarkers() { return markers; }

    public void put(String key, ShapeMarker marker) { markers.put(key, marker); }

    public ShapeMarker remove(String key) { return markers.remove(key); }

    /** Builds a {@link MarkerSet}; toggleable and defaultHidden are accepted and not kept. */
    public static final class Builder {
        private String label;

        public Builder label(String label) {
            this.label = label;
            return this;
        }

        public Builder toggleable(boolean toggleable) { return this; }

        public Builder defaultHidden(boolean hidden) { return this; }

        public MarkerSet build() { return new MarkerSet(label); }
    }
}
