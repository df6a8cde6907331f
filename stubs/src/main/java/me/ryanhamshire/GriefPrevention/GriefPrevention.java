// Stand-in for GriefPrevention's plug-in class: the static instance and its data store.
package me.ryanhamshire.GriefPrevention;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

/** GriefPrevention: claims read from {@code plugins/GriefPrevention/claims.yml} on enable. */
public final class GriefPrevention extends JavaPlugin {
    /** The enabled plug-in, or null. */
    public static GriefPrevention instance;
    /** The claims; null while disabled. */
    public DataStore dataStore;

    @Override
    public void onEnable() {
        dataStore = new DataStore(new File(getDataFolder(), "claims.yml"), getLogger());
        instance = this;
    }

    @Override
    public void onDisable() {
        instance = null;
        dataStore = null;
    }
}
