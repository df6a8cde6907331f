// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: values by dotted path, with defaults.
package org.bukkit.configuration;

import java.util.*;

/** A missing path falls back to the root's defaults, unless the caller gives its own default. */
public interface ConfigurationSection {
    /** The keys of this level only. */
    Set<String> getKeys(boolean deep);
    ConfigurationSection getConfigurationSection(String path);
    String getString(String path);
    String getString(String path, String def);
    boolean getBoolean(String path, boolean def);
    /** Strings and primitives of the list; empty when missing. */
    List<String> getStringList(String path);
}
