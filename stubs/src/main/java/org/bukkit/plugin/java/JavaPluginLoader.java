// Stand-in for Paper's org.bukkit.plugin.java.JavaPluginLoader: makes plug-in instances, switches them on and off.
package org.bukkit.plugin.java;

import java.io.File;

import org.bukkit.plugin.PluginDescriptionFile;

public final class JavaPluginLoader {
    record Init(PluginDescriptionFile description, File dataFolder, ClassLoader resources) {
    }

    static final ThreadLocal<Init> PENDING = new ThreadLocal<>();

    private JavaPluginLoader() {
    }

    /** An instance of the main class; {@code resources} (or null) holds its plugin.yml and config.yml. */
    public static JavaPlugin create(Class<?> main, PluginDescriptionFile description, File dataFolder, ClassLoader resources) throws ReflectiveOperationException {
        // Bukkit instead loads the jar through its own class loader.
        PENDING.set(new Init(description, dataFolder, resources));
        try {
            return (JavaPlugin) main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
        } finally {
            PENDING.remove();
        }
    }

    public static void setEnabled(JavaPlugin plugin, boolean enabled) { plugin.setEnabled(enabled); }
}
