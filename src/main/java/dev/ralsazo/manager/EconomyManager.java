package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;

/** The economy switch and whether Vault is there to serve it. */
public final class EconomyManager {
    private final RalsaZo plugin;

    public EconomyManager(RalsaZo plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfigManager().values().getBoolean("economy.enabled");
    }

    public boolean isAvailable() {
        return plugin.getServer().getPluginManager().isPluginEnabled("Vault");
    }
}
