// Stand-in for ClaimChunk's plug-in class: chunk and player handlers read from data.yml.
package com.cjburkey.claimchunk;

import com.cjburkey.claimchunk.chunk.ChunkHandler;
import com.cjburkey.claimchunk.chunk.ChunkPos;
import com.cjburkey.claimchunk.player.FullPlayerData;
import com.cjburkey.claimchunk.player.PlayerHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * ClaimChunk, reading {@code plugins/ClaimChunk/data.yml} on enable; a missing file means no data, a
 * player that cannot be read is skipped with a warning:
 * <pre>
 * players:
 *   UUID:                     # the chunk owner
 *     name: Carol             # last known name
 *     chunks: ["world,2,3"]   # world,chunkX,chunkZ
 *     access:                 # for all of this owner's chunks; the listed flags are true
 *       UUID: [break, place, doors]
 * </pre>
 */
public final class ClaimChunk extends JavaPlugin {
    private ChunkHandler chunkHandler;
    private PlayerHandler playerHandler;

    @Override
    public void onEnable() {
        Map<ChunkPos, UUID> owners = new HashMap<>();
        List<FullPlayerData> players = new ArrayList<>();
        Map<ChunkPos, Map<UUID, Map<String, Boolean>>> access = new HashMap<>();
        File file = new File(getDataFolder(), "data.yml");
        ConfigurationSection all = file.isFile()
                ? YamlConfiguration.loadConfiguration(file).getConfigurationSection("players") : null;
        for (String key : all == null ? List.<String>of() : all.getKeys(false)) {
            try {
                ConfigurationSection entry = all.getConfigurationSection(key);
                UUID owner = UUID.fromString(key);
                Map<ChunkPos, UUID> chunks = new HashMap<>();
                for (String chunk : entry.getStringList("chunks")) {
                    String[] at = chunk.split(",");
                    chunks.put(new ChunkPos(at[0].trim(), Integer.parseInt(at[1].trim()), Integer.parseInt(at[2].trim())), owner);
                }
                Map<UUID, Map<String, Boolean>> rows = new HashMap<>();
                ConfigurationSection trusted = entry.getConfigurationSection("access");
                for (String other : trusted == null ? List.<String>of() : trusted.getKeys(false)) {
                    Map<String, Boolean> flags = new HashMap<>();
                    trusted.getStringList(other).forEach(flag -> flags.put(flag, true));
                    rows.put(UUID.fromString(other), flags);
                }
                owners.putAll(chunks);
                chunks.keySet().forEach(chunk -> access.put(chunk, rows));
                players.add(new FullPlayerData(owner, entry.getString("name")));
            } catch (RuntimeException ex) {
                getLogger().warning("data.yml: player " + key + " skipped: " + ex);
            }
        }
        chunkHandler = new ChunkHandler(owners);
        playerHandler = new PlayerHandler(players, access);
    }

    public ChunkHandler getChunkHandler() { return chunkHandler; }

    public PlayerHandler getPlayerHandler() { return playerHandler; }
}
