// Stand-in for Paper's org.bukkit.configuration.file.FileConfiguration: a root section with defaults, saved to a file.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;

import org.bukkit.configuration.*;

public abstract class FileConfiguration extends MemorySection implements Configuration {
    private Configuration defaults;
    private final Options options = new Options();

    @Override public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    @Override public Configuration getDefaults() { return defaults; }
    public Options options() { return options; }
    public abstract String saveToString();

    public void save(File file) throws IOException {
        file.getAbsoluteFile().getParentFile().mkdirs();
        Files.writeString(file.toPath(), saveToString());
    }

    /** Stand-in for FileConfigurationOptions. */
    public static final class Options {
        private boolean copyDefaults;

        /** True: keys and saved text include the defaults. */
        public Options copyDefaults(boolean value) {
            copyDefaults = value;
            return this;
        }

        public boolean copyDefaults() { return copyDefaults; }
    }
}
