// Stand-in for dynmap's org.dynmap.DynmapCommonAPI: the way to the marker API.
package org.dynmap;

import org.dynmap.markers.MarkerAPI;

/** The dynmap API. */
public interface DynmapCommonAPI {

    /** Whether the marker API is ready. */
    boolean markerAPIInitialized();

    /** The marker API, or null when not ready. */
    MarkerAPI getMarkerAPI();
}
