package dev.ralsazo.hook.map;

import dev.ralsazo.model.ClaimData;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Groups the database claims into rectangular map areas.
 *
 * <p>Per world and owner, the chunks are split into maximal horizontal runs, and neighboring runs
 * that span identically are merged – so a square claim becomes exactly one rectangle surface, and
 * bigger claims (as long as they are rectangular) become correspondingly fewer surfaces.
 */
public final class ClaimAreas {

    /**
     * A connected claim surface in chunk coordinates (ends inclusive).
     *
     * @param world world name
     * @param owner owner UUID – also the color source
     * @param ownerName display name
     * @param minX lowest chunk x
     * @param minZ lowest chunk z
     * @param maxX highest chunk x
     * @param maxZ highest chunk z
     * @param names all distinct area names set within this surface (may be empty)
     */
    public record Area(String world, UUID owner, String ownerName, int minX, int minZ,
                       int maxX, int maxZ, List<String> names) {

        /** Lowest block x covered by the surface. */
        public int minBlockX() {
            return minX << 4;
        }

        public int minBlockZ() {
            return minZ << 4;
        }

        /** Highest (exclusive) block x covered by the surface. */
        public int maxBlockX() {
            return (maxX + 1) << 4;
        }

        public int maxBlockZ() {
            return (maxZ + 1) << 4;
        }

        /** Stable marker ID of the surface. */
        public String id() {
            return "ralsazo_" + world + "_" + minX + "_" + minZ + "_" + maxX + "_" + maxZ;
        }
    }

    private ClaimAreas() {
    }

    /**
     * Groups the claims into map areas, ignoring hidden worlds.
     *
     * @param claims all claims
     * @param hiddenWorlds world names that should not appear on the map
     * @return the grouped areas
     */
    public static List<Area> of(Collection<ClaimData> claims, Set<String> hiddenWorlds) {
        Map<String, Map<UUID, List<ClaimData>>> grouped = new TreeMap<>();
        for (ClaimData claim : claims) {
            if (hiddenWorlds.contains(claim.getWorld())) continue;
            grouped.computeIfAbsent(claim.getWorld(), w -> new LinkedHashMap<>())
                    .computeIfAbsent(claim.getOwnerUUID(), u -> new ArrayList<>())
                    .add(claim);
        }
        List<Area> out = new ArrayList<>();
        grouped.forEach((world, owners) -> owners.forEach((owner, list) ->
                out.addAll(merge(world, owner, list))));
        return out;
    }

    private static List<Area> merge(String world, UUID owner, List<ClaimData> claims) {
        String ownerName = claims.get(0).getOwnerName();
        Map<Long, String> names = new HashMap<>();
        TreeMap<Integer, TreeSet<Integer>> rows = new TreeMap<>(); // z -> sorted x set
        for (ClaimData claim : claims) {
            rows.computeIfAbsent(claim.getChunkZ(), z -> new TreeSet<>()).add(claim.getChunkX());
            if (claim.getName() != null) names.put(pack(claim.getChunkX(), claim.getChunkZ()), claim.getName());
        }

        List<Area> open = new ArrayList<>(); // rectangles still growing downward
        List<Area> done = new ArrayList<>();
        Integer previousZ = null;
        for (Map.Entry<Integer, TreeSet<Integer>> row : rows.entrySet()) {
            int z = row.getKey();
            List<int[]> runs = new ArrayList<>();
            int start = Integer.MIN_VALUE;
            int end = Integer.MIN_VALUE;
            for (int x : row.getValue()) {
                if (start != Integer.MIN_VALUE && x == end + 1) {
                    end = x;
                } else {
                    if (start != Integer.MIN_VALUE) runs.add(new int[]{start, end});
                    start = end = x;
                }
            }
            runs.add(new int[]{start, end});

            List<Area> next = new ArrayList<>();
            for (int[] run : runs) {
                Area extended = null;
                if (previousZ != null && previousZ == z - 1) {
                    for (Area area : open) {
                        if (area.minX() == run[0] && area.maxX() == run[1]) {
                            extended = area;
                            break;
                        }
                    }
                }
                if (extended != null) {
                    open.remove(extended);
                    next.add(new Area(world, owner, ownerName, run[0], extended.minZ(), run[1], z, List.of()));
                } else {
                    next.add(new Area(world, owner, ownerName, run[0], z, run[1], z, List.of()));
                }
            }
            done.addAll(open); // unextended rectangles end here
            open = next;
            previousZ = z;
        }
        done.addAll(open);

        List<Area> named = new ArrayList<>();
        for (Area area : done) {
            TreeSet<String> inside = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            for (int x = area.minX(); x <= area.maxX(); x++) {
                for (int z = area.minZ(); z <= area.maxZ(); z++) {
                    String name = names.get(pack(x, z));
                    if (name != null) inside.add(name);
                }
            }
            named.add(new Area(world, owner, ownerName, area.minX(), area.minZ(),
                    area.maxX(), area.maxZ(), List.copyOf(inside)));
        }
        return named;
    }

    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xFFFF_FFFFL);
    }

    /**
     * Deterministic color per owner – same color on every map and restart.
     *
     * @param owner owner UUID
     * @return a saturated, readable color
     */
    public static Color color(UUID owner) {
        float hue = (owner.hashCode() & 0xFFFF) / 65536f;
        return Color.getHSBColor(hue, 0.65f, 0.9f);
    }
}
