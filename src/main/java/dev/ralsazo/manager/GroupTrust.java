package dev.ralsazo.manager;

import dev.ralsazo.model.ClaimData;
import dev.ralsazo.model.TrustGrant;

import java.util.Locale;
import java.util.Map;

import org.bukkit.entity.Player;

/**
 * Permission-group trust: an active group grant on a claim lets every player
 * whose {@code group.<name>} permission is true act with the granted rights.
 */
public final class GroupTrust {
    /**
     * Prefix that marks group entries among the claim's clan grants, for example "group:mods".
     */
    public static final String KEY = "group:";

    private GroupTrust() {
    }

    /** Normalizes a group name; null if invalid. */
    public static @org.jetbrains.annotations.Nullable String name(@org.jetbrains.annotations.Nullable String raw) {
        if (raw == null) {
            return null;
        }
        String trimmed = raw.trim().toLowerCase(Locale.ROOT);
        // Trimmed and lower-cased, then 1 to 36 characters of a-z, 0-9, underscore, dot or hyphen:
        // " Mods " gives "mods", while "vip plus" gives null.
        return trimmed.matches("[a-z0-9_.\\-]{1,36}") ? trimmed : null;
    }

    /**
     * Does any currently active group grant apply to this player for the right?
     */
    public static boolean allows(Player player, ClaimData claim, String right) {
        long now = System.currentTimeMillis();
        for (Map.Entry<String, TrustGrant> grant : claim.getClanGrants().entrySet()) {
            if (!grant.getKey().startsWith(KEY)) {
                continue;
            }
            // The grant's own check at this instant runs before the permission lookup, for example
            // "group.mods".
            if (grant.getValue().allows(right, now)
                    && player.hasPermission("group." + grant.getKey().substring(KEY.length()))) {
                return true;
            }
        }
        return false;
    }
}
