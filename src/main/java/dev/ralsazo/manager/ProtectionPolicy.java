package dev.ralsazo.manager;

/** Resolved protection settings. */
public final class ProtectionPolicy {
    private ProtectionPolicy() {
    }

    /**
     * One resolved setting.
     *
     * @param enabled the value in force
     * @param locked whether players may not change it
     * @param source where it came from: server, world, claim, world-default or default
     */
    public record Value(boolean enabled, boolean locked, String source) {
    }
}
