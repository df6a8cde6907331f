// Stand-in for Paper's org.bukkit.plugin.PluginDescriptionFile: what plugin.yml says.
package org.bukkit.plugin;

import java.io.*;
import java.util.*;

import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class PluginDescriptionFile {
    private final String name, version, main;
    private List<String> depend = List.of();
    private final Map<String, Map<?, ?>> commands = new LinkedHashMap<>();
    /** Permission name (lower case) to its plugin.yml {@code default:}. */
    final Map<String, String> permissionDefaults = new HashMap<>();

    public PluginDescriptionFile(String name, String version, String main) {
        this.name = name;
        this.version = version;
        this.main = main;
    }

    /** Reads plugin.yml: name, version, main, depend, commands, permissions (softdepend: the load order is given). */
    public PluginDescriptionFile(InputStream in) {
        Map<?, ?> yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(new InputStreamReader(in, java.nio.charset.StandardCharsets.UTF_8));
        // A missing name or main throws IllegalArgumentException here, where Bukkit throws
        // InvalidDescriptionException; a missing version is not rejected as in Bukkit but becomes
        // the text "null".
        if (yml == null || yml.get("name") == null || yml.get("main") == null) throw new IllegalArgumentException("plugin.yml needs name and main");
        name = yml.get("name").toString();
        version = String.valueOf(yml.get("version"));
        main = yml.get("main").toString();
        depend = list(yml.get("depend"));
        if (yml.get("commands") instanceof Map<?, ?> c) c.forEach((k, v) -> commands.put(k.toString(), v instanceof Map<?, ?> m ? m : Map.of()));
        if (yml.get("permissions") instanceof Map<?, ?> p) p.forEach((k, v) -> {
            if (v instanceof Map<?, ?> m && m.get("default") != null) permissionDefaults.put(k.toString().toLowerCase(), m.get("default").toString().toLowerCase());
        });
    }

    private static List<String> list(Object o) { return o == null ? List.of() : (o instanceof List<?> l ? l : List.of(o)).stream().map(String::valueOf).toList(); }

    public String getName() { return name; }
    public String getVersion() { return version; }
    public String getMain() { return main; }
    public String getFullName() { return name + " v" + version; }
    public List<String> getDepend() { return depend; }
    /** Command name to its plugin.yml entry. */
    public Map<String, Map<?, ?>> getCommands() { return commands; }
}
