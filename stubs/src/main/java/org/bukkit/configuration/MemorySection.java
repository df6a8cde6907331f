// Stand-in for Paper's org.bukkit.configuration.MemorySection: nested ordered maps addressed by dotted paths.
package org.bukkit.configuration;

import java.util.*;

import org.bukkit.configuration.file.FileConfiguration;

public class MemorySection implements ConfigurationSection {
    private final Map<String, Object> map = new LinkedHashMap<>();
    private final FileConfiguration root;
    private final String path;

    /** The root section. */
    protected MemorySection() {
        root = (FileConfiguration) this;
        path = "";
    }

    private MemorySection(MemorySection parent, String key) {
        root = parent.root;
        path = parent.path.isEmpty() ? key : parent.path + "." + key;
    }

    private Object def(String p) { return root.getDefaults() == null ? null : root.getDefaults().get(path.isEmpty() ? p : path + "." + p); }

    /**
     * The deep flag is ignored here, so only this section's own top-level keys come back; Bukkit
     * with deep set also lists nested keys as dotted paths.
     */
    @Override
    public Set<String> getKeys(boolean deep) {
        return new LinkedHashSet<>(map.keySet());
    }

    @Override
    public ConfigurationSection getConfigurationSection(String p) {
        Object v = get(p, null);
        return v != null ? v instanceof ConfigurationSection s ? s : null : def(p) instanceof ConfigurationSection ? createSection(p) : null;
    }

    public ConfigurationSection createSection(String p) {
        set(p, Map.of());
        return (ConfigurationSection) get(p, null);
    }

    public Object get(String p, Object fallback) {
        MemorySection s = this;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1 && s != null; i++) s = s.map.get(parts[i]) instanceof MemorySection m ? m : null;
        Object v = p.isEmpty() ? this : s == null ? null : s.map.get(parts[parts.length - 1]);
        return v == null ? fallback : v;
    }

    public void set(String p, Object value) {
        MemorySection s = this;
        String[] parts = p.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(s.map.get(parts[i]) instanceof MemorySection) && value == null) return;
            MemorySection parent = s;
            s = (MemorySection) s.map.compute(parts[i], (k, o) -> o instanceof MemorySection m ? m : new MemorySection(parent, k));
        }
        String key = parts[parts.length - 1];
        // Bukkit's set stores a Map as a plain value, but here it becomes a nested section, so its
        // entries can be read back by dotted path.
        if (value instanceof Map<?, ?> m) {
            MemorySection child = new MemorySection(s, key);
            m.forEach((k, v) -> child.set(String.valueOf(k), v));
            value = child;
        }
        if (value == null) s.map.remove(key); else s.map.put(key, value);
    }

    public Object get(String p) { return get(p, def(p)); }
    public boolean contains(String p) { return get(p) != null; }
    @Override public String getString(String p) { return getString(p, def(p) == null ? null : def(p).toString()); }
    @Override public String getString(String p, String d) { return get(p, d) == null ? d : get(p, d).toString(); }
    public int getInt(String p) { return getInt(p, def(p) instanceof Number n ? n.intValue() : 0); }
    public int getInt(String p, int d) { return get(p, d) instanceof Number n ? n.intValue() : d; }
    public boolean getBoolean(String p) { return getBoolean(p, def(p) instanceof Boolean b && b); }
    @Override public boolean getBoolean(String p, boolean d) { return get(p, d) instanceof Boolean b ? b : d; }
    public long getLong(String p) { return getLong(p, def(p) instanceof Number n ? n.longValue() : 0); }
    public long getLong(String p, long d) { return get(p, d) instanceof Number n ? n.longValue() : d; }
    public double getDouble(String p) { return getDouble(p, def(p) instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String p, double d) { return get(p, d) instanceof Number n ? n.doubleValue() : d; }
    public List<?> getList(String p) { return get(p) instanceof List<?> l ? l : null; }

    @Override
    public List<String> getStringList(String p) {
        List<?> list = getList(p);
        return list == null ? new ArrayList<>() : new ArrayList<>(list.stream().filter(o -> o instanceof String || o instanceof Number
                || o instanceof Boolean || o instanceof Character).map(String::valueOf).toList());
    }
}
