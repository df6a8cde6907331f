// Stand-in for Paper's org.bukkit.configuration.Configuration: a root section that may have defaults.
package org.bukkit.configuration;

public interface Configuration extends ConfigurationSection {
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
}
