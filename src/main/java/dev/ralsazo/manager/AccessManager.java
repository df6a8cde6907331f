package dev.ralsazo.manager;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.model.ClaimData;

import org.bukkit.entity.Player;

/** The one access check: wilderness, admin bypass, the claim's rights, then group trust. */
public final class AccessManager {
    private final RalsaZo plugin;

    public AccessManager(RalsaZo plugin) {
        this.plugin = plugin;
    }

    /** Whether the player may use the right in the claim; a null claim is wilderness. */
    public boolean allows(Player player, ClaimData claim, String right) {
        if (claim == null) return true;
        if (bypasses(player)) return true;
        if (claim.allows(player.getUniqueId(), right)) return true;
        return plugin.getConfigManager().settings().permissionGroups && GroupTrust.allows(player, claim, right);
    }

    /** Admin bypass: the permission, where {@code admin.bypass.enabled-by-default} lets it count. */
    public boolean bypasses(Player player) {
        return plugin.getConfigManager().settings().bypassDefault && player.hasPermission("ralsazo.bypass");
    }

    /** The claim's protection setting as resolved by the settings snapshot. */
    public boolean enabled(ClaimData claim, String key) {
        return plugin.getConfigManager().settings().enabled(claim, key);
    }
}
