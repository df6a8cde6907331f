// Stand-in for Paper's org.bukkit.configuration.ConfigurationSection: values by dotted path, with defaults.
package org.bukkit.configuration;

import java.util.*;

/** A missing path falls back to the root's defaults, unless the caller gives its own default. */
public interface ConfigurationSection {
    /** With {@code deep}, the dotted paths of nested keys too. */
    Set<String> getKeys(boolean deep);
    ConfigurationSection getConfigurationSection(String path);
    ConfigurationSection createSection(String path);
    Object get(String path);
    Object get(String path, Object def);
    /** Counts the defaults too. */
    boolean contains(String path);
    /** Null removes; a Map becomes a section. */
    void set(String path, Object value);
    String getString(String path);
    String getString(String path, String def);
    int getInt(String path);
    int getInt(String path, int def);
    boolean getBoolean(String path);
    boolean getBoolean(String path, boolean def);
    long getLong(String path);
    long getLong(String path, long def);
    double getDouble(String path);
    double getDouble(String path, double def);
    List<?> getList(String path);
    /** Strings and primitives of the list; empty when missing. */
    List<String> getStringList(String path);
}
