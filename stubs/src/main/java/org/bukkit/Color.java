// Stand-in for Paper's org.bukkit.Color: an RGB colour.
package org.bukkit;

public record Color(int asRGB) {
    public static final Color ORANGE = fromRGB(0xFFA500);

    public Color {
        if (asRGB >> 24 != 0) throw new IllegalArgumentException("Not an RGB colour: " + Integer.toHexString(asRGB));
    }

    public static Color fromRGB(int rgb) { return new Color(rgb); }
}
