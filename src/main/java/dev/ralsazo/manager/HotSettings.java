/*
 * Snapshots the protection and UI settings of one file configuration into final fields when it is
 * built, and resolves per-claim protection rules from that same file. For each world and key pair,
 * the config paths are read the first time they are needed and cached as a Rule record for the
 * life of the snapshot. A changed config therefore needs a new snapshot from of(). resolve then
 * layers the claim's own choice between the cached forced value and the defaults.
 */
package dev.ralsazo.manager;

import dev.ralsazo.model.ClaimData;
import dev.ralsazo.platform.core.ProtectionRules;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * Everything rule-like that {@link ProtectionPolicy} consumes, snapshotted as
 * ONE immutable value from a config; resolved rules are cached per world and key.
 */
public final class HotSettings {
    // Boundaries & farmland
    public final boolean externalFire;
    public final boolean externalFluid;
    public final boolean crossOwnerPistons;
    public final boolean crossOwnerHoppers;
    public final boolean crossOwnerDispensers;
    public final boolean externalGrowth;
    public final boolean externalRedstone;
    public final boolean farmlandVisitors;
    public final boolean farmlandMobs;
    // Integrations, admin, UI knobs
    public final boolean permissionGroups;
    public final boolean bypassDefault;
    public final boolean claimMessages;
    public final boolean messageColors;
    public final boolean entryBans;
    public final boolean warnings;
    public final boolean resetWarningsOnExit;
    private final ProtectionRules.Config config;
    /** Resolved rules per world and key, cached for the lifetime of this snapshot. */
    private final Map<String, Map<String, Rule>> rules =
            new ConcurrentHashMap<>();

    /** One resolved rule for a world and key. */
    private record Rule(Boolean forced, String forcedSource, boolean locked,
                        @org.jetbrains.annotations.Nullable Boolean worldDefault,
                        @org.jetbrains.annotations.Nullable Boolean rootDefault, boolean fallback,
                        boolean inheritsExplosions) {
    }

    private HotSettings(FileConfiguration file) {
        // Adapter that lets ProtectionRules read this file through get and contains only; it holds
        // the file itself, so the Rule cache is what keeps repeated lookups from rereading paths.
        config = new ProtectionRules.Config() {
            @Override
            public Object get(String path) {
                return file.get(path);
            }

            @Override
            public boolean contains(String path) {
                return file.contains(path);
            }
        };
        externalFire = file.getBoolean("protection.boundaries.block-external-fire");
        externalFluid = file.getBoolean("protection.boundaries.block-external-fluid");
        crossOwnerPistons = file.getBoolean("protection.boundaries.block-cross-owner-pistons");
        crossOwnerHoppers = file.getBoolean("protection.boundaries.block-cross-owner-hoppers");
        // The two-argument reads give true when the path is absent; the one-argument reads use the
        // configuration's own default.
        crossOwnerDispensers = file.getBoolean("protection.boundaries.block-cross-owner-dispensers", true);
        externalGrowth = file.getBoolean("protection.boundaries.block-external-growth", true);
        externalRedstone = file.getBoolean("protection.boundaries.block-external-redstone-effects");
        farmlandVisitors = file.getBoolean("protection.farmland.protect-from-visitors");
        farmlandMobs = file.getBoolean("protection.farmland.protect-from-mobs");
        permissionGroups = file.getBoolean("integrations.permission-groups.enabled", true);
        bypassDefault = file.getBoolean("admin.bypass.enabled-by-default", true);
        claimMessages = file.getBoolean("claim-messages.enabled");
        messageColors = file.getBoolean("claim-messages.allow-colors");
        entryBans = file.getBoolean("claim-entry-bans.enabled");
        warnings = file.getBoolean("warnings.enabled");
        resetWarningsOnExit = file.getBoolean("warnings.reset-on-exit");
    }

    /** Snapshots the given config. */
    public static HotSettings of(FileConfiguration file) {
        return new HotSettings(file);
    }

    /**
     * Resolves one setting in order: forced value (server, then world) > claim
     * choice > world default > root default > fallback, where mob-explosions
     * falls back to the explosions setting. The {@code player-toggle} lock is
     * reported with the value.
     */
    public ProtectionPolicy.Value resolve(ClaimData claim, String key) {
        String worldName = claim.getWorld();
        // Nested computeIfAbsent builds each world's map and each Rule only once, so later calls
        // for the same world and key skip every config read.
        Rule rule = rules.computeIfAbsent(worldName, name -> new ConcurrentHashMap<>())
                .computeIfAbsent(key, ruleKey -> rule(worldName, ruleKey));
        // A forced value is always reported as locked, whatever the player-toggle setting says.
        if (rule.forced() != null) {
            return new ProtectionPolicy.Value(rule.forced(), true, rule.forcedSource());
        }
        Boolean choice = claim.getChoice(key);
        if (choice != null) {
            return new ProtectionPolicy.Value(choice, rule.locked(), "claim");
        }
        if (rule.worldDefault() != null) {
            return new ProtectionPolicy.Value(rule.worldDefault(), rule.locked(), "world-default");
        }
        if (rule.rootDefault() != null) {
            return new ProtectionPolicy.Value(rule.rootDefault(), rule.locked(), "default");
        }
        // For mob-explosions with nothing set, the result follows the full resolution of
        // "explosions" on the same claim. For example, if the claim chose explosions false, the
        // result is false, the lock is still mob-explosions' own, and the source is "default".
        return new ProtectionPolicy.Value(rule.inheritsExplosions()
                ? resolve(claim, "explosions").enabled() : rule.fallback(), rule.locked(), "default");
    }

    public boolean enabled(ClaimData claim, String key) {
        return resolve(claim, key).enabled();
    }

    private Rule rule(String worldName, String key) {
        String globalRoot = "protection." + key;
        String worldRoot = "claim-rules.worlds." + worldName + ".protection." + key;
        Object globalForced = config.get(globalRoot + ".forced-value");
        Object worldForced = config.get(worldRoot + ".forced-value");
        // The world's player-toggle overrides the global one, and the global one defaults to true,
        // meaning unlocked. For example, global false with no world entry gives locked true.
        boolean locked = !config.bool(worldRoot + ".player-toggle",
                config.bool(globalRoot + ".player-toggle", true));
        // Only Boolean forced values count, and the server-wide one wins over the world one. A
        // forced-value of any other type is ignored.
        Boolean forced = globalForced instanceof Boolean value ? value
                : worldForced instanceof Boolean worldValue ? worldValue : null;
        // The world default is taken whenever the path exists, read through bool with false as its
        // fallback. The root default, by contrast, needs an actual Boolean.
        Boolean worldDefault = config.contains(worldRoot + ".default")
                ? config.bool(worldRoot + ".default", false) : null;
        Boolean rootDefault = config.get(globalRoot + ".default") instanceof Boolean value ? value : null;
        // The source reads "world" even when nothing is forced, but resolve only uses it when
        // forced is non-null.
        return new Rule(forced, globalForced instanceof Boolean ? "server" : "world", locked,
                worldDefault, rootDefault, ProtectionRules.fallback(config, key), key.equals("mob-explosions"));
    }
}
