// Stand-in for Paper's org.bukkit.Color: an RGB colour.
package org.bukkit;

public record Color(int asRGB) {
    public static final Color ORANGE = fromRGB(0xFFA500);

    public Color {
        if (asRGB >> 24 != 0) throw new IllegalArgumentException("Not an RGB colour: " + Integer.toHexString(asRGB));
    }

    public static Color fromRGB(int rgb) { return new Color(rgb); }
    public static Color fromRGB(int red, int green, int blue) { return new Color(red << 16 | green << 8 | blue); }
    public int getRed() { return asRGB >> 16 & 0xFF; }
    public int getGreen() { return asRGB >> 8 & 0xFF; }
    public int getBlue() { return asRGB & 0xFF; }
}
