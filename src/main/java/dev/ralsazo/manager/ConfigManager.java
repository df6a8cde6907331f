package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;

import org.bukkit.configuration.file.FileConfiguration;

/** config.yml (the jar's copy as defaults) and its settings snapshot. */
public final class ConfigManager {
    private final RalsaZo plugin;
    private volatile HotSettings settings;

    public ConfigManager(RalsaZo plugin) {
        this.plugin = plugin;
        this.settings = HotSettings.of(values());
    }

    /** The plugin's configuration. */
    public FileConfiguration values() {
        return plugin.getConfig();
    }

    /** The rule snapshot made at load and on reload. */
    public HotSettings settings() {
        return settings;
    }

    /** Teleport warm-up in seconds. */
    public int getTeleportWarmup() {
        return values().getInt("teleport.warmup-seconds");
    }

    public int getMaxClaimsPerPlayer() {
        return values().getInt("claims.max-per-player");
    }

    public boolean isWorldBlacklisted(String world) {
        return values().getStringList("claims.blacklisted-worlds").contains(world);
    }

    /** Reads config.yml again and takes a new settings snapshot. */
    public void reload() {
        plugin.reloadConfig();
        settings = HotSettings.of(values());
    }
}
