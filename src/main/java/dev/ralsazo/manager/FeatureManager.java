package dev.ralsazo.manager;

import java.util.Locale;

/** Feature toggles typed by players. */
public final class FeatureManager {
    private FeatureManager() {
    }

    /** True for on/true/enable/yes in any case. */
    public static boolean parseToggle(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "on", "true", "enable", "yes" -> true;
            default -> false;
        };
    }
}
