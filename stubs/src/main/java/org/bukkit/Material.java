// Stand-in for Paper's org.bukkit.Material: the few block types the worlds and the plug-in use.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR, STONE, GRASS_BLOCK, BEDROCK, WATER, LAVA, LIME_STAINED_GLASS, GLOWSTONE;

    public boolean isAir() { return this == AIR; }
    /** False for air and liquids. */
    public boolean isSolid() { return this != AIR && this != WATER && this != LAVA; }
    public BlockData createBlockData() { return new BlockData(this); }
}
