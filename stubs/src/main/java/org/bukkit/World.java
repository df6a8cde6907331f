// Stand-in for Paper's org.bukkit.World: an interface extending adventure's Keyed (squaremap-api calls key()).
package org.bukkit;

import java.util.*;
import java.util.function.Consumer;

import org.bukkit.block.Block;
import org.bukkit.entity.*;

public interface World extends net.kyori.adventure.key.Keyed {
    String getName();
    int getMinHeight();
    int getMaxHeight();
    Block getBlockAt(int x, int y, int z);
    default Block getBlockAt(Location l) { return getBlockAt(l.getBlockX(), l.getBlockY(), l.getBlockZ()); }
    /** The highest non-air block of the column. */
    Block getHighestBlockAt(int x, int z);
    int getHighestBlockYAt(int x, int z);
    boolean isChunkLoaded(int x, int z);
    Chunk getChunkAt(int x, int z);
    default Chunk getChunkAt(Location l) { return getChunkAt(l.getBlockX() >> 4, l.getBlockZ() >> 4); }
    Location getSpawnLocation();
    List<Entity> getEntities();
    /** Creates the entity, lets {@code function} set it up, then adds it to the world. */
    <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function);
}
