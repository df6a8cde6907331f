package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;

import org.bukkit.entity.Player;

/** How many claims a player may hold. */
public final class AcquisitionRules {
    private final RalsaZo plugin;

    public AcquisitionRules(RalsaZo plugin) {
        this.plugin = plugin;
    }

    /** The player's claim limit; unlimited with {@code ralsazo.limit.unlimited}. */
    public int limit(Player player) {
        return player.hasPermission("ralsazo.limit.unlimited")
                ? Integer.MAX_VALUE : plugin.getConfigManager().getMaxClaimsPerPlayer();
    }
}
