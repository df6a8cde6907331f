/*
 * Reads every chunk claim from a ClaimChunk instance held as a plain Object, walking its chunk and
 * player handlers through reflection, and turns each claimed chunk into one ClaimImporter
 * candidate. The owners come from the joined players, and for each owner the chunk handler returns
 * an array of positions. Each position's access table is converted by trust into RalsaZo rights.
 * Any reflective failure or unexpected type ends the whole read with an IllegalStateException, and
 * candidates already added to the output list stay there.
 */
package dev.ralsazo.hook;

import dev.ralsazo.manager.ClaimImporter;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Claims from ClaimChunk, which reports each claimed chunk as an object with
 * {@code world()}, {@code x()} and {@code z()}. Chunk owners carry a last-known name, and
 * ClaimChunk keeps access as operations such as "interactEntities" rather than RalsaZo's
 * trust IDs. The plugin is reached only through reflection.
 */
public final class ClaimChunkImport implements ClaimImporter.Source {
    /**
     * The ClaimChunk plugin object; it needs no compile-time type because every call on it is
     * reflective.
     */
    private final Object claimChunk;

    public ClaimChunkImport(Object claimChunk) {
        this.claimChunk = claimChunk;
    }

    @Override
    public String id() {
        return "claimchunk";
    }

    @Override
    public int read(List<ClaimImporter.Candidate> out) {
        try {
            Object chunks = claimChunk.getClass().getMethod("getChunkHandler").invoke(claimChunk);
            Object players = claimChunk.getClass().getMethod("getPlayerHandler").invoke(claimChunk);
            Method claimed = chunks.getClass().getMethod("getClaimedChunks", UUID.class);
            // The permissions lookup is found by the element type of the array that
            // getClaimedChunks returns, so the position class never has to be named here.
            Method permissions = players.getClass().getMethod("getAllPlayerPermissions",
                    claimed.getReturnType().getComponentType());
            Collection<?> joined = (Collection<?>) players.getClass().getMethod("getJoinedPlayers")
                    .invoke(players);
            // Counts chunks, not owners: one for each candidate added.
            int count = 0;
            for (Object data : joined) {
                UUID owner = (UUID) data.getClass().getField("player").get(data);
                String name = ClaimImporter.nameOf(owner, (String) data.getClass().getField("lastIgn").get(data));
                for (Object pos : (Object[]) claimed.invoke(chunks, owner)) {
                    String world = (String) pos.getClass().getMethod("world").invoke(pos);
                    int x = (Integer) pos.getClass().getMethod("x").invoke(pos);
                    int z = (Integer) pos.getClass().getMethod("z").invoke(pos);
                    // The access table is fetched for each chunk, so two chunks of one owner can
                    // carry different trust maps.
                    out.add(new ClaimImporter.Candidate(owner, name, world, x, z,
                            trust((Map<?, ?>) permissions.invoke(players, pos))));
                    count++;
                }
            }
            return count;
        } catch (ReflectiveOperationException | ClassCastException ex) {
            // Missing members and wrong casts are both reported as an unsupported version instead
            // of surfacing as a raw reflection error.
            throw new IllegalStateException("Unsupported ClaimChunk version: " + ex, ex);
        }
    }

    /**
     * @param access rows of {@code {player UUID → {operation → boolean}}}
     * @return RalsaZo relationships granted at least one compatible operation
     */
    private static Map<UUID, Set<String>> trust(Map<?, ?> access) {
        // Example: {uuid → {"break": true, "doors": true, "redstone": false}} gives {uuid →
        // [build, doors, trapdoors]}; a null table yields an empty map.
        Map<UUID, Set<String>> trust = new HashMap<>();
        if (access == null) {
            return trust;
        }
        access.forEach((player, flags) -> {
            // Rows whose key is not a UUID or whose value is not a map are ignored instead of
            // failing the import.
            if (!(player instanceof UUID uuid) || !(flags instanceof Map<?, ?> map)) {
                return;
            }
            Set<String> rights = new HashSet<>();
            map.forEach((flag, allowed) -> {
                // Only an actual Boolean true grants a right; false, null and any other value are
                // skipped.
                if (!Boolean.TRUE.equals(allowed)) {
                    return;
                }
                // Several operations can fold into one right, "doors" grants two, and unknown
                // operation names grant nothing.
                switch (String.valueOf(flag)) {
                    case "break", "place" -> rights.add("build");
                    case "useContainers" -> rights.add("containers");
                    case "interactEntities", "interactVehicles" -> rights.add("entities");
                    case "doors" -> {
                        rights.add("doors");
                        rights.add("trapdoors");
                    }
                    case "redstone" -> rights.add("redstone");
                    default -> { }
                }
            });
            // Players left with no mapped right are omitted, so the result never holds an empty
            // set.
            if (!rights.isEmpty()) {
                trust.put(uuid, rights);
            }
        });
        return trust;
    }
}
