// Stand-in for Paper's org.bukkit.block.Block: a view of one position of a stand-in flat world.
package org.bukkit.block;

import org.bukkit.*;
import org.bukkit.block.data.BlockData;
import standin.FlatWorld;

public record Block(FlatWorld getWorld, int getX, int getY, int getZ) {
    public Material getType() { return getWorld.type(getX, getY, getZ); }
    public void setType(Material type) { getWorld.type(getX, getY, getZ, type); }
    public BlockData getBlockData() { return getType().createBlockData(); }
    public Location getLocation() { return new Location(getWorld, getX, getY, getZ); }
}
