/*
 * Imports top-level player claims from the running GriefPrevention data store and expands each
 * rectangular claim into one candidate per chunk its block bounds cover, using
 * ClaimImporter.chunksOf. Each claim's four trust lists are merged into one rights map, and all of
 * that claim's candidates share it. The read needs GriefPrevention to be loaded and fails with an
 * IllegalStateException otherwise.
 */
package dev.ralsazo.hook;

import dev.ralsazo.manager.ClaimImporter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import me.ryanhamshire.GriefPrevention.Claim;
import me.ryanhamshire.GriefPrevention.GriefPrevention;

import org.bukkit.Location;

/**
 * Rectangular claims from GriefPrevention. Only top-level claims are imported; subclaims
 * and admin claims are skipped. Every claim is rasterized only over its own bounds.
 */
public final class GriefPreventionImport implements ClaimImporter.Source {
    /**
     * Rights for builders and managers: every right, including teleport.
     */
    private static final Set<String> ALL = Set.of(
            "build", "containers", "doors", "trapdoors", "redstone", "entities", "teleport");
    /**
     * Container trust also grants entity, door, trapdoor and redstone use, but not build or
     * teleport.
     */
    private static final Set<String> CONTAINER =
            Set.of("containers", "entities", "doors", "trapdoors", "redstone");
    private static final Set<String> ACCESS = Set.of("doors", "trapdoors", "redstone");

    @Override
    public String id() {
        return "griefprevention";
    }

    @Override
    public int read(List<ClaimImporter.Candidate> out) {
        GriefPrevention gp = GriefPrevention.instance;
        if (gp == null || gp.dataStore == null) {
            throw new IllegalStateException("GriefPrevention is not ready");
        }
        int count = 0;
        // Iterates over a copy of the claim collection, so the loop never walks the data store's
        // own collection while it adds candidates.
        for (Claim claim : new ArrayList<>(gp.dataStore.getClaims())) {
            if (claim.parent != null || claim.isAdminClaim() || claim.getOwnerID() == null) {
                continue;
            }
            Location lesser = claim.getLesserBoundaryCorner();
            Location greater = claim.getGreaterBoundaryCorner();
            if (lesser == null || greater == null || lesser.getWorld() == null) {
                continue;
            }
            // Counts imported claims, not chunks: a claim over four chunks adds four candidates
            // but counts once.
            count++;
            UUID owner = claim.getOwnerID();
            String ownerName = ClaimImporter.nameOf(owner, claim.getOwnerName());
            Map<UUID, Set<String>> trust = trust(claim);
            String world = lesser.getWorld().getName();

            ClaimImporter.chunksOf(world, lesser.getBlockX(), lesser.getBlockZ(),
                    greater.getBlockX(), greater.getBlockZ(),
                    (x, z) -> out.add(new ClaimImporter.Candidate(
                            owner, ownerName, world, x, z, trust)));
        }
        return count;
    }

    private static Map<UUID, Set<String>> trust(Claim claim) {
        ArrayList<String> builders = new ArrayList<>();
        ArrayList<String> containers = new ArrayList<>();
        ArrayList<String> accessors = new ArrayList<>();
        ArrayList<String> managers = new ArrayList<>();
        // getPermissions fills the four lists in place.
        claim.getPermissions(builders, containers, accessors, managers);

        Map<UUID, Set<String>> trust = new HashMap<>();
        // Sets are merged with addAll, so a player named in several lists gets the union; for
        // example, containers plus accessors yields just the CONTAINER set, because ACCESS is
        // contained in it.
        add(trust, builders, ALL);
        add(trust, managers, ALL);
        add(trust, containers, CONTAINER);
        add(trust, accessors, ACCESS);
        return trust;
    }

    private static void add(Map<UUID, Set<String>> trust, List<String> ids, Set<String> rights) {
        for (String id : ids) {
            try {
                trust.computeIfAbsent(UUID.fromString(id), k -> new HashSet<>()).addAll(rights);
            } catch (IllegalArgumentException ignored) {
                // Entries that are not player UUIDs are skipped.
            }
        }
    }
}
