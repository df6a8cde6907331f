package dev.ralsazo.hook;

import dev.ralsazo.RalsaZo;
import dev.ralsazo.manager.ClaimManager;
import dev.ralsazo.model.ClaimData;

import java.util.Locale;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI bridge for {@code %ralsazo_<key>%}: {@code total},
 * {@code claims}, {@code claims_owned}, {@code limit}, {@code remaining},
 * {@code in_claim}, {@code owner}, {@code name}, {@code pvp}, {@code can_build},
 * and {@code role}.
 *
 * <p>This class is only used through {@link #register}, which {@link Integrations} calls only
 * after checking that PlaceholderAPI is present and enabled.
 */
public final class PlaceholderHook extends PlaceholderExpansion {
    private final RalsaZo plugin;

    public PlaceholderHook(RalsaZo plugin) {
        this.plugin = plugin;
    }

    /** Registers and returns the expansion, or null if registration is refused. */
    static Object register(RalsaZo plugin) {
        PlaceholderHook hook = new PlaceholderHook(plugin);
        // Returned as Object so callers can hold the expansion without PlaceholderAPI types in
        // their own fields.
        return hook.register() ? hook : null;
    }

    static void unregister(Object expansion) {
        ((PlaceholderHook) expansion).unregister();
    }

    @Override
    public String getIdentifier() {
        return "ralsazo";
    }

    @Override
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true; // keep it registered across PlaceholderAPI reloads
    }

    @Override
    public boolean canRegister() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer offline, String params) {
        if (params == null) {
            return null;
        }
        // total needs no player context
        String key = params.toLowerCase(Locale.ROOT);
        // total is answered before the player check, so it works without any player.
        if (key.equals("total")) {
            return String.valueOf(plugin.getClaimManager().getClaimCount());
        }
        if (offline == null) {
            // An empty string means a known key with no player. Null is reserved for unknown keys,
            // which PlaceholderAPI then leaves as typed.
            return "";
        }
        ClaimManager claims = plugin.getClaimManager();
        switch (key) {
            case "claims":
                return String.valueOf(claims.getPlayerClaimCount(offline.getUniqueId()));
            case "claims_owned":
                // claims_owned keeps only the entries whose owner is this player, so it can be
                // lower than claims.
                return String.valueOf(claims.getPlayerClaims(offline.getUniqueId()).stream()
                        .filter(c -> c.getOwnerUUID().equals(offline.getUniqueId())).count());
            case "limit", "remaining": {
                Player player = offline.getPlayer();
                // Online players get their rule-based limit. Offline players fall back to the
                // configured maximum.
                int limit = player != null
                        ? plugin.getAcquisitionRules().limit(player)
                        : plugin.getConfigManager().getMaxClaimsPerPlayer();
                if (key.equals("limit")) {
                    return limit == Integer.MAX_VALUE ? "∞" : String.valueOf(limit);
                }
                // Integer.MAX_VALUE means unlimited. Otherwise the result is clamped at zero, e.g.
                // a limit of 5 with 7 claims shows 0.
                return limit == Integer.MAX_VALUE ? "∞"
                        : String.valueOf(Math.max(0, limit
                                - claims.getPlayerClaimCount(offline.getUniqueId())));
            }
        }

        // The remaining keys need an online player's location. An offline player gets an empty
        // string here even for an unknown key.
        Player player = offline.getPlayer();
        if (player == null) {
            return "";
        }
        Location at = player.getLocation();
        ClaimData claim = (at.getWorld() != null)
                ? claims.getClaimAt(at.getWorld().getName(), at.getBlockX() >> 4, at.getBlockZ() >> 4)
                : null;

        return switch (key) {
            case "in_claim" -> String.valueOf(claim != null);
            case "owner" -> claim != null ? claim.getOwnerName() : "";
            case "name" -> (claim != null && claim.getName() != null) ? claim.getName() : "";
            case "pvp" -> claim != null ? String.valueOf(plugin.getAccessManager().enabled(claim, "pvp")) : "";
            // Asked even when there is no claim here; the access manager decides the unclaimed
            // case.
            case "can_build" -> String.valueOf(plugin.getAccessManager().allows(player, claim, "build"));
            case "role" -> claim != null ? role(player, claim) : "";
            default -> null; // unknown key → PlaceholderAPI leaves it literal
        };
    }

    /** The standing of {@code player} in {@code claim}. */
    private String role(Player player, ClaimData claim) {
        UUID id = player.getUniqueId();
        // The checks run in order, so an owner listed as co-owner or trusted still reports owner.
        if (claim.getOwnerUUID().equals(id)) return "owner";
        if (id.equals(claim.getCoowner())) return "coowner";
        if (claim.isTrusted(id)) return "trusted";
        return "visitor";
    }
}
