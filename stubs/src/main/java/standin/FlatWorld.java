// Stand-in server's world: flat (bedrock at -64, stone, grass at 64, air above), block changes kept, chunks made on demand.
package standin;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.kyori.adventure.key.Key;
import org.bukkit.*;
import org.bukkit.block.Block;
import org.bukkit.entity.*;

public final class FlatWorld implements World {
    private final String name;
    private final Map<Long, Material> changes = new ConcurrentHashMap<>();

    public FlatWorld(String name) { this.name = name; }

    @Override public String getName() { return name; }
    @Override public Key key() { return Key.key("minecraft", name.toLowerCase()); }
    @Override public int getMinHeight() { return -64; }
    @Override public int getMaxHeight() { return 320; }
    @Override public Block getBlockAt(int x, int y, int z) { return new Block(this, x, y, z); }
    @Override public Block getHighestBlockAt(int x, int z) { return getBlockAt(x, getHighestBlockYAt(x, z), z); }
    /**
     * Always true in this stub, unlike Bukkit, where the result says whether the chunk is actually
     * loaded at that moment.
     */
    @Override public boolean isChunkLoaded(int x, int z) { return true; }
    @Override public Chunk getChunkAt(int x, int z) { return new Chunk(this, x, z); }
    /**
     * A fixed point just above the grass layer in this stub, unlike Bukkit, which returns the
     * spawn point stored for the world and changeable through setSpawnLocation.
     */
    @Override public Location getSpawnLocation() { return new Location(this, 0.5, 65, 0.5); }
    @Override public List<Entity> getEntities() { return Bukkit.getServer().entities().stream().filter(e -> e.getWorld() == this).toList(); }

    /** The block type at a position. */
    public Material type(int x, int y, int z) {
        Material changed = changes.get(((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF));
        return y < -64 || y >= 320 ? Material.AIR : changed != null ? changed : y == -64 ? Material.BEDROCK
                : y < 64 ? Material.STONE : y == 64 ? Material.GRASS_BLOCK : Material.AIR;
    }

    /** Changes the block type at a position. */
    public void type(int x, int y, int z, Material type) {
        if (y >= -64 && y < 320) changes.put(((long) x & 0x3FFFFFF) << 38 | ((long) z & 0x3FFFFFF) << 12 | (y & 0xFFF), type);
    }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        int y = 319;
        while (y > -64 && type(x, y, z).isAir()) y--;
        return y;
    }

    @Override
    public <T extends Entity> T spawn(Location at, Class<T> type, Consumer<? super T> function) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(new Location(this, at.getX(), at.getY(), at.getZ()));
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn an entity of " + type.getName(), e);
        }
        if (function != null) function.accept(entity);
        Bukkit.getServer().entities().add(entity);
        return entity;
    }
}
