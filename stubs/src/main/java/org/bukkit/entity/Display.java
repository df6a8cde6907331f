// Stand-in for Paper's org.bukkit.entity.Display: brightness, transformation and glow colour of a display entity.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.util.Transformation;

public abstract class Display extends Entity {
    private Brightness brightness;
    private Transformation transformation;
    private Color glowColor;

    public Display(Location location) { super(location); }

    public Brightness getBrightness() { return brightness; }
    public void setBrightness(Brightness brightness) { this.brightness = brightness; }
    public Transformation getTransformation() { return transformation; }
    public void setTransformation(Transformation transformation) { this.transformation = transformation; }
    public Color getGlowColorOverride() { return glowColor; }
    public void setGlowColorOverride(Color color) { glowColor = color; }

    /** Block and sky light, 0..15. */
    public record Brightness(int getBlockLight, int getSkyLight) {
        public Brightness {
            if ((getBlockLight | getSkyLight) >>> 4 != 0) throw new IllegalArgumentException("Light levels are 0..15");
        }
    }
}
