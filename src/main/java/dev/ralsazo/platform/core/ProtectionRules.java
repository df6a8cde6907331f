package dev.ralsazo.platform.core;

/** Platform-free parts of the protection rules. */
public final class ProtectionRules {
    private ProtectionRules() {
    }

    /** The configuration the rules read. */
    public interface Config {
        Object get(String path);

        boolean contains(String path);

        /** The Boolean at the path, else {@code def}. */
        default boolean bool(String path, boolean def) {
            return get(path) instanceof Boolean value ? value : def;
        }
    }

    /** A plain boolean at {@code protection.<key>} wins; else true for mob-spawning, false for the rest. */
    public static boolean fallback(Config config, String key) {
        return config.get("protection." + key) instanceof Boolean value ? value : key.equals("mob-spawning");
    }
}
