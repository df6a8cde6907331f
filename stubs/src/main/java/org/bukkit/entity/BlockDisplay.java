// Stand-in for Paper's org.bukkit.entity.BlockDisplay: a display entity showing one block (not kept).
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    public BlockDisplay(Location location) { super(location); }

    /**
     * Ignored here, while Paper shows the given block.
     */
    public void setBlock(BlockData block) { }
}
