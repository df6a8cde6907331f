// Stand-in for Paper's org.bukkit.Chunk: a 16x16 column area of a world and the entities in it.
package org.bukkit;

import org.bukkit.entity.Entity;

public record Chunk(World getWorld, int getX, int getZ) {
    /** The entities whose location lies in this chunk. */
    public Entity[] getEntities() {
        return getWorld.getEntities().stream().filter(e -> e.getLocation().getBlockX() >> 4 == getX
                && e.getLocation().getBlockZ() >> 4 == getZ).toArray(Entity[]::new);
    }
}
