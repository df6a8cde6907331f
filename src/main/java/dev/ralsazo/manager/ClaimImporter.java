package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.hook.ClaimChunkImport;
import dev.ralsazo.hook.GriefPreventionImport;
import dev.ralsazo.model.ClaimData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;

/**
 * Imports previous protections: each source is read into plain candidates, which
 * go through planning (blacklist/conflict checks) and a mandatory pre-import backup
 * before any claim is written. Dry-run first, backup, then apply.
 */
public class ClaimImporter {
    /** One source chunk; trust maps player UUIDs to their rights. */
    public record Candidate(UUID owner, String ownerName, String world, int x, int z,
                            Map<UUID, Set<String>> trust) {
        /**
         * Deduplication key, for example "world:3:-2".
         */
        String key() {
            return world + ":" + x + ":" + z;
        }
    }

    public record Plan(String source, int sourceClaims, List<Candidate> claims,
                       int alreadyClaimed, int blacklisted, int conflicts) {
    }

    public record Result(int created, int skipped, int trusted) {
    }

    public interface Source {
        /** Source identifier ("griefprevention"/"claimchunk"); see sources(). */
        String id();

        /** Adds the source's claims as candidates; returns the source claim count. */
        int read(List<Candidate> out);
    }

    private final RalsaZo plugin;

    public ClaimImporter(RalsaZo plugin) {
        this.plugin = plugin;
    }

    /** Identifiers of the supported import sources. */
    public static List<String> sources() {
        return List.of("griefprevention", "claimchunk");
    }

    /**
     * Creates a known {@link Source} bound to its installed plugin (resolved
     * by the canonical plugin name).
     *
     * @throws IllegalArgumentException unknown source id
     * @return null if the plugin is not installed/enabled
     */
    @org.jetbrains.annotations.Nullable
    public Source source(String id) {
        // ROOT locale keeps the lower-casing independent of the server language. Unknown ids
        // throw, so a null return always means "not installed or disabled".
        String pluginName = switch (id.toLowerCase(Locale.ROOT)) {
            case "griefprevention", "gp" -> "GriefPrevention";
            case "claimchunk", "cc" -> "ClaimChunk";
            default -> throw new IllegalArgumentException("source");
        };
        Plugin origin = Bukkit.getPluginManager().getPlugin(pluginName);
        if (origin == null || !origin.isEnabled()) return null;
        // Only the ClaimChunk reader is given the plugin instance.
        return pluginName.equals("GriefPrevention")
                ? new GriefPreventionImport()
                : new ClaimChunkImport(origin);
    }

    /** Builds a deduplicated, filtered plan; same-owner overlaps merge their trust, others count as conflicts. */
    public Plan plan(Source source) {
        List<Candidate> raw = new ArrayList<>();
        // The returned total is the source's own claim count, which can differ from the number of
        // chunk candidates added.
        int total = source.read(raw);
        // Insertion order keeps the first occurrence of each chunk in source order.
        Map<String, Candidate> result = new LinkedHashMap<>();
        int alreadyClaimed = 0;
        int blacklisted = 0;
        int conflicts = 0;
        for (Candidate candidate : raw) {
            if (plugin.getConfigManager().isWorldBlacklisted(candidate.world())) {
                blacklisted++;
                continue;
            }
            // Chunks that are already claimed are filtered here. apply still copes with a chunk
            // claimed later, because importClaim returning null counts as skipped.
            if (plugin.getClaimManager().isChunkClaimed(candidate.world(), candidate.x(), candidate.z())) {
                alreadyClaimed++;
                continue;
            }
            Candidate existing = result.get(candidate.key());
            if (existing == null) {
                result.put(candidate.key(), candidate);
            } else if (existing.owner().equals(candidate.owner())) {
                // Merge into fresh sets so neither candidate's maps are changed; owner and name
                // come from the first candidate.
                Map<UUID, Set<String>> trust = new HashMap<>();
                existing.trust().forEach((uuid, rights) -> trust.computeIfAbsent(uuid, key -> new HashSet<>()).addAll(rights));
                candidate.trust().forEach((uuid, rights) -> trust.computeIfAbsent(uuid, key -> new HashSet<>()).addAll(rights));
                result.put(candidate.key(), new Candidate(existing.owner(), existing.ownerName(),
                        existing.world(), existing.x(), existing.z(), trust));
            } else {
                // On a different-owner overlap the first candidate read keeps the chunk and later
                // ones are only counted.
                conflicts++;
            }
        }
        return new Plan(source.id(), total, List.copyOf(result.values()), alreadyClaimed, blacklisted, conflicts);
    }

    /** Executes a plan: backup first, then creates the claims and their trust grants. */
    public Result apply(Plan plan) {
        // The backup runs before any claim is written, labelled for example
        // "import-griefprevention".
        plugin.getClaimManager().backup("import-" + plan.source());
        int created = 0;
        int skipped = 0;
        int trustedUsers = 0;
        for (Candidate candidate : plan.claims()) {
            ClaimData data = plugin.getClaimManager().importClaim(candidate.owner(), candidate.ownerName(),
                    candidate.world(), candidate.x(), candidate.z());
            if (data == null) {
                skipped++;
                continue;
            }
            created++;
            for (Map.Entry<UUID, Set<String>> entry : candidate.trust().entrySet()) {
                // The owner's own entry and empty right sets are skipped. The count is per claim,
                // so one player trusted in five chunks adds 5.
                if (!entry.getKey().equals(candidate.owner()) && !entry.getValue().isEmpty()) {
                    data.grantRights(entry.getKey(), entry.getValue());
                    trustedUsers++;
                }
            }
        }
        // One synchronous save after all claims, not one per claim.
        plugin.getClaimManager().saveAllSync();
        return new Result(created, skipped, trustedUsers);
    }

    /** Iterates the chunk coordinates covering a claim's block bounds. */
    public static void chunksOf(String world, int minX, int minZ, int maxX, int maxZ,
                                BiConsumer<Integer, Integer> chunk) {
        // min/max accept corners in either order, and the shift floors: blocks -5..20 give chunks
        // -1..1.
        for (int cx = Math.min(minX, maxX) >> 4; cx <= Math.max(minX, maxX) >> 4; cx++) {
            for (int cz = Math.min(minZ, maxZ) >> 4; cz <= Math.max(minZ, maxZ) >> 4; cz++) {
                chunk.accept(cx, cz);
            }
        }
    }

    /** Resolves a UUID to a (possibly offline) player name, falling back to the UUID text. */
    public static String nameOf(UUID uuid, @org.jetbrains.annotations.Nullable String fallback) {
        String name = fallback;
        if (name == null || name.isBlank()) {
            OfflinePlayer offline = Bukkit.getOfflinePlayer(uuid);
            name = offline == null ? null : offline.getName();
        }
        // A null or blank name from both the fallback and the offline lookup ends as the UUID
        // text.
        return name == null || name.isBlank() ? uuid.toString() : name;
    }
}
