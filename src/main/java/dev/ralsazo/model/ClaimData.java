package dev.ralsazo.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One claimed chunk. The claim manager hands out the live object; {@link #snapshot()}
 * gives a copy that later changes do not touch. The fields are the data file's.
 */
public final class ClaimData {
    /** Owner of server (admin) claims. */
    public static final UUID SERVER = new UUID(0L, 0L);

    private UUID id;
    private String world;
    private int chunkX;
    private int chunkZ;
    private volatile UUID owner;
    private volatile String ownerName;
    private UUID coowner;
    private String name;
    private long claimedAt;
    private ConcurrentHashMap<UUID, TrustGrant> trust = new ConcurrentHashMap<>();
    /** Group grants keyed {@code group:<name>}, see GroupTrust. */
    private ConcurrentHashMap<String, TrustGrant> groups = new ConcurrentHashMap<>();
    /** The claim's own choices for protection settings. */
    private Map<String, Boolean> settings = new HashMap<>();
    /** Players banned from entering. */
    private Set<UUID> bans = new HashSet<>();

    private ClaimData() {
    }

    /** A new claim of the chunk, claimed now. */
    public ClaimData(UUID owner, String ownerName, String world, int chunkX, int chunkZ) {
        this.id = UUID.randomUUID();
        this.owner = owner;
        this.ownerName = ownerName;
        this.world = world;
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.claimedAt = System.currentTimeMillis();
    }

    public UUID getId() { return id; }
    public String getWorld() { return world; }
    public int getChunkX() { return chunkX; }
    public int getChunkZ() { return chunkZ; }
    public UUID getOwnerUUID() { return owner; }
    public String getOwnerName() { return ownerName; }
    public @org.jetbrains.annotations.Nullable UUID getCoowner() { return coowner; }
    public @org.jetbrains.annotations.Nullable String getName() { return name; }
    public long getClaimedAt() { return claimedAt; }

    /** The live trust grants by player. */
    public Map<UUID, TrustGrant> getTrustGrants() { return trust; }

    /** The live group grants, keyed {@code group:<name>}. */
    public Map<String, TrustGrant> getClanGrants() { return groups; }

    /** {@code world:x:z}, the claim's key. */
    public String getChunkKey() {
        return world + ":" + chunkX + ":" + chunkZ;
    }

    public boolean isServerClaim() {
        return SERVER.equals(owner);
    }

    /** Sets a new owner. */
    public void setOwner(UUID owner, String ownerName) {
        this.owner = owner;
        this.ownerName = ownerName;
    }

    /** The claim's own value for a protection setting, or null. */
    public @org.jetbrains.annotations.Nullable Boolean getChoice(String key) {
        return settings.get(key);
    }

    /** Whether the player is banned from entering. */
    public boolean isBanned(UUID player) {
        return bans.contains(player);
    }

    /** Owner or co-owner. */
    public boolean canManage(UUID player) {
        return player.equals(owner) || player.equals(coowner);
    }

    /** Whether the player holds an unexpired grant. */
    public boolean isTrusted(UUID player) {
        TrustGrant grant = trust.get(player);
        return grant != null && grant.isActive(System.currentTimeMillis());
    }

    /** Managers, or players whose unexpired grant holds the right. */
    public boolean allows(UUID player, String right) {
        if (canManage(player)) return true;
        TrustGrant grant = trust.get(player);
        return grant != null && grant.allows(right, System.currentTimeMillis());
    }

    /** The rights of the player's unexpired grant, else an empty set. */
    public Set<String> activeTrustRights(UUID player) {
        TrustGrant grant = trust.get(player);
        return grant != null && grant.isActive(System.currentTimeMillis()) ? Set.copyOf(grant.rights()) : Set.of();
    }

    /** Adds rights to the player's unexpired grant; a new grant never expires. */
    public void grantRights(UUID player, Set<String> rights) {
        trust.compute(player, (uuid, grant) -> {
            if (grant != null && !grant.isActive(System.currentTimeMillis())) grant = null;
            Set<String> all = new HashSet<>(rights);
            if (grant != null) all.addAll(grant.rights());
            return new TrustGrant(Set.copyOf(all), grant == null ? 0 : grant.expiresAt());
        });
    }

    /** A deep copy that later changes to this claim don't touch. */
    public ClaimData snapshot() {
        ClaimData copy = new ClaimData();
        copy.id = id;
        copy.world = world;
        copy.chunkX = chunkX;
        copy.chunkZ = chunkZ;
        copy.owner = owner;
        copy.ownerName = ownerName;
        copy.coowner = coowner;
        copy.name = name;
        copy.claimedAt = claimedAt;
        copy.trust.putAll(trust); // grants are replaced, never changed in place
        copy.groups.putAll(groups);
        copy.settings = new HashMap<>(settings);
        copy.bans = new HashSet<>(bans);
        return copy;
    }
}
