// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;

import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import standin.Host;

/**
 * Loads YAML through SnakeYAML; a top level that is not a map silently gives an empty
 * configuration here, unlike Bukkit, which logs it as an error.
 */
public class YamlConfiguration extends FileConfiguration {
    /** Empty when the file is missing or broken (broken is logged). */
    public static YamlConfiguration loadConfiguration(File file) {
        try {
            return loadConfiguration(file.isFile() ? Files.newBufferedReader(file.toPath()) : new StringReader(""));
        } catch (IOException e) {
            Host.logger("Server").severe("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try (reader) {
            if (new Yaml(new SafeConstructor(new LoaderOptions())).load(reader) instanceof Map<?, ?> m) m.forEach((k, v) -> config.set(String.valueOf(k), v));
        } catch (IOException | RuntimeException e) {
            Host.logger("Server").severe("Cannot load configuration: " + e.getMessage());
        }
        return config;
    }
}
