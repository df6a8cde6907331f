// Stand-in for Paper's org.bukkit.configuration.file.YamlConfiguration: YAML through SnakeYAML.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.*;

import org.bukkit.configuration.MemorySection;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import standin.Host;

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

    /** Nested maps in block style; with copyDefaults the defaults are merged in. */
    @Override
    public String saveToString() {
        Map<String, Object> values = toMap();
        if (options().copyDefaults() && getDefaults() instanceof MemorySection d) values = merge(d.toMap(), values);
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return values.isEmpty() ? "" : new Yaml(options).dump(values);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> base, Map<String, Object> over) {
        Map<String, Object> out = new LinkedHashMap<>(base);
        over.forEach((k, v) -> out.put(k, v instanceof Map && out.get(k) instanceof Map ? merge((Map<String, Object>) out.get(k), (Map<String, Object>) v) : v));
        return out;
    }
}
