// Stand-in for BlueMap's BlueMapWorld: a world with its single map.
package de.bluecolored.bluemap.api;

import java.util.Collection;
import java.util.List;

/** A world as BlueMap sees it, with exactly one map. */
public final class BlueMapWorld {
    private final BlueMapMap map;

    BlueMapWorld(BlueMapMap map) { this.map = map; }

    /**
     * Always one map here, while BlueMap can give a world several.
     */
    public Collection<BlueMapMap> getMaps() { return List.of(map); }
}
