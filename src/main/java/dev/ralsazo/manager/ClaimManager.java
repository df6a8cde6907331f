package dev.ralsazo.manager;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.api.ApiEvents;
import dev.ralsazo.api.event.ClaimCreateEvent;
import dev.ralsazo.model.ClaimData;
import dev.ralsazo.model.TrustGrant;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the claims by chunk key and keeps them in one JSON data file, {@code claims.json},
 * in the plugin's data folder. When that file cannot be read the store turns read-only
 * and nothing writes over it.
 */
public final class ClaimManager {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final RalsaZo plugin;
    private final File file;
    private final Map<String, ClaimData> claims = new ConcurrentHashMap<>();
    private volatile boolean writable = true;

    public ClaimManager(RalsaZo plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "claims.json");
        load();
    }

    /** Reads the data file; an unreadable one keeps the claims in memory and makes the store read-only. */
    public synchronized void load() {
        if (!file.exists()) {
            claims.clear();
            writable = true;
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            ClaimData[] loaded = GSON.fromJson(reader, ClaimData[].class);
            Map<String, ClaimData> next = new ConcurrentHashMap<>();
            for (ClaimData claim : loaded == null ? new ClaimData[0] : loaded) {
                if (claim.getId() == null || claim.getWorld() == null || claim.getOwnerUUID() == null) {
                    throw new IllegalStateException("claim without id, world or owner");
                }
                next.put(claim.getChunkKey(), claim);
            }
            claims.clear();
            claims.putAll(next);
            writable = true;
        } catch (IOException | RuntimeException failure) {
            writable = false;
            plugin.getLogger().severe("Could not read " + file.getName() + ", claims are read-only: " + failure);
        }
    }

    /** Writes every claim now; nothing is written while the store is read-only. */
    public synchronized void saveAllSync() {
        if (!writable) return;
        try {
            Files.createDirectories(file.getParentFile().toPath());
            File temp = new File(file.getParentFile(), file.getName() + ".tmp");
            try (Writer writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
                GSON.toJson(claims.values().toArray(new ClaimData[0]), writer);
            }
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failure) {
            plugin.getLogger().severe("Could not save " + file.getName() + ": " + failure);
        }
    }

    /** Copies the data file to {@code backups/claims-<label>-<time>.json}. */
    public synchronized void backup(String label) {
        if (!file.exists()) saveAllSync();
        File target = new File(new File(plugin.getDataFolder(), "backups"), "claims-" + label + "-"
                + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".json");
        try {
            Files.createDirectories(target.getParentFile().toPath());
            if (file.exists()) Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException failure) {
            throw new UncheckedIOException("backup failed", failure);
        }
    }

    public boolean isWritable() {
        return writable;
    }

    public @org.jetbrains.annotations.Nullable ClaimData getClaimAt(String world, int x, int z) {
        return claims.get(world + ":" + x + ":" + z);
    }

    public @org.jetbrains.annotations.Nullable ClaimData getByKey(String key) {
        return claims.get(key);
    }

    public @org.jetbrains.annotations.Nullable ClaimData getById(UUID id) {
        for (ClaimData claim : claims.values()) {
            if (claim.getId().equals(id)) return claim;
        }
        return null;
    }

    public boolean isChunkClaimed(String world, int x, int z) {
        return getClaimAt(world, x, z) != null;
    }

    /** Every claim by key, read-only. */
    public Map<String, ClaimData> getAllClaims() {
        return Collections.unmodifiableMap(claims);
    }

    public int getClaimCount() {
        return claims.size();
    }

    /** Claims the player owns or co-owns. */
    public List<ClaimData> getPlayerClaims(UUID player) {
        return claims.values().stream()
                .filter(claim -> player.equals(claim.getOwnerUUID()) || player.equals(claim.getCoowner())).toList();
    }

    public int getPlayerClaimCount(UUID player) {
        return getPlayerClaims(player).size();
    }

    /**
     * Gives the claim to a new owner and saves.
     *
     * @throws IllegalStateException when the claim is no longer the live one or storage is read-only
     */
    public synchronized void transfer(ClaimData claim, UUID newOwner, String newOwnerName) {
        if (!writable || claims.get(claim.getChunkKey()) != claim) {
            throw new IllegalStateException("claim changed or storage read-only");
        }
        UUID previous = claim.getOwnerUUID();
        claim.setOwner(newOwner, ClaimImporter.nameOf(newOwner, newOwnerName));
        saveAllSync();
        ApiEvents.transferred(plugin, claim, previous, newOwner);
    }

    /** Replaces the player's grant and saves; false for a null claim or read-only storage. */
    public synchronized boolean setTrust(ClaimData claim, UUID player, Set<String> rights, long expiresAt) {
        if (claim == null || !writable) return false;
        claim.getTrustGrants().put(player, new TrustGrant(Set.copyOf(rights), expiresAt));
        saveAllSync();
        ApiEvents.trust(plugin, claim, player, true);
        return true;
    }

    /** Removes the player's grant and saves; false where there is none. */
    public synchronized boolean removeTrust(ClaimData claim, UUID player) {
        if (claim == null || !writable || claim.getTrustGrants().remove(player) == null) return false;
        saveAllSync();
        ApiEvents.trust(plugin, claim, player, false);
        return true;
    }

    /** Creates an imported claim (the importer saves after its loop); null when taken or read-only. */
    @org.jetbrains.annotations.Nullable
    public synchronized ClaimData importClaim(UUID owner, String ownerName, String world, int x, int z) {
        if (!writable || isChunkClaimed(world, x, z)) return null;
        ClaimData claim = new ClaimData(owner, ownerName, world, x, z);
        claims.put(claim.getChunkKey(), claim);
        ApiEvents.created(plugin, claim, null, ClaimCreateEvent.Cause.IMPORT);
        return claim;
    }
}
