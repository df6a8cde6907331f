// Stand-in for Paper's org.bukkit.entity.BlockDisplay: a display entity showing one block.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;

public class BlockDisplay extends Display {
    private BlockData block = Material.AIR.createBlockData();

    public BlockDisplay(Location location) { super(location); }

    public BlockData getBlock() { return block; }
    public void setBlock(BlockData block) { this.block = block; }
}
