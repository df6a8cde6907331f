// Stand-in for PlaceholderAPI's me.clip.placeholderapi.expansion.PlaceholderExpansion: registers into the stand-in registry.
package me.clip.placeholderapi.expansion;

import java.util.Locale;

import me.clip.placeholderapi.PlaceholderAPIPlugin;

import org.bukkit.OfflinePlayer;

/** Placeholders {@code %<identifier>_<params>%} answered by {@link #onRequest}. */
public abstract class PlaceholderExpansion {

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    /** Whether it stays registered across PlaceholderAPI reloads (unused by the stand-in). */
    public boolean persist() { return false; }

    /** Whether {@link #register} may register it. */
    public boolean canRegister() { return true; }

    /** The value of one placeholder, or null to leave it literal. */
    public String onRequest(OfflinePlayer player, String params) { return null; }

    /** False when refused, PlaceholderAPI is not enabled or the identifier is taken. */
    public boolean register() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        if (!canRegister() || papi == null || papi.expansions().putIfAbsent(key(), this) != null) {
            return false;
        }
        papi.getLogger().info("Successfully registered expansion: " + getIdentifier() + " [" + getVersion() + "]");
        return true;
    }

    /** Removes it from the registry. */
    public void unregister() {
        PlaceholderAPIPlugin papi = PlaceholderAPIPlugin.getInstance();
        if (papi != null) {
            papi.expansions().remove(key(), this);
        }
    }

    private String key() { return getIdentifier().toLowerCase(Locale.ROOT); }
}
