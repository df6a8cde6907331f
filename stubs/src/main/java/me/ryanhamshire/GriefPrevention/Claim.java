// Stand-in for GriefPrevention's Claim: a rectangle with an owner and four trust lists.
package me.ryanhamshire.GriefPrevention;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.configuration.ConfigurationSection;

/** One claim as {@link DataStore} describes it; corners are at y 0. */
public final class Claim {
    /** The claim this is a subclaim of, or null. */
    public Claim parent;
    private final String world;
    private final String ownerName;
    private final UUID owner;
    private final boolean admin;
    private final int[] corners;
    private final List<List<String>> trust;

    Claim(ConfigurationSection claim) {
        world = claim.getString("world", "world");
        String id = claim.getString("owner", "");
        owner = id.isEmpty() ? null : UUID.fromString(id);
        ownerName = claim.getString("owner-name");
        admin = claim.getBoolean("admin", false);
        String[] xz = (claim.getString("lesser", "0,0") + "," + claim.getString("greater", "0,0")).split(",");
        corners = new int[4];
        for (int i = 0; i < 4; i++) {
            corners[i] = Integer.parseInt(xz[i].trim());
        }
        trust = List.of("builders", "containers", "accessors", "managers").stream().map(claim::getStringList).toList();
    }

    public boolean isAdminClaim() { return admin; }

    public UUID getOwnerID() { return owner; }

    public String getOwnerName() { return ownerName; }

    public Location getLesserBoundaryCorner() {
        return new Location(Bukkit.getWorld(world), corners[0], 0, corners[1]);
    }

    public Location getGreaterBoundaryCorner() {
        return new Location(Bukkit.getWorld(world), corners[2], 0, corners[3]);
    }

    /** Adds the trusted ids of each level to the lists. */
    public void getPermissions(ArrayList<String> builders, ArrayList<String> containers,
                               ArrayList<String> accessors, ArrayList<String> managers) {
        builders.addAll(trust.get(0));
        containers.addAll(trust.get(1));
        accessors.addAll(trust.get(2));
        managers.addAll(trust.get(3));
    }
}
