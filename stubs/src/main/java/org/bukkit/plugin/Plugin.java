// Stand-in for Paper's org.bukkit.plugin.Plugin.
package org.bukkit.plugin;

public interface Plugin {
    String getName();
    boolean isEnabled();
    org.bukkit.Server getServer();
    java.util.logging.Logger getLogger();
    /** {@code plugins/<name>} in the server folder. */
    java.io.File getDataFolder();
    PluginDescriptionFile getDescription();
}
