// Stand-in for Paper's org.bukkit.entity.Display: a display entity; its look is accepted and not kept.
package org.bukkit.entity;

import org.bukkit.*;
import org.bukkit.util.Transformation;

public abstract class Display extends Entity {
    public Display(Location location) { super(location); }

    /**
     * Does nothing here; Paper applies it to the entity.
     */
    public void setBrightness(Brightness brightness) { }
    public void setTransformation(Transformation transformation) { }
    public void setGlowColorOverride(Color color) { }

    /** Block and sky light, 0..15. */
    public record Brightness(int getBlockLight, int getSkyLight) {
        public Brightness {
            if ((getBlockLight | getSkyLight) >>> 4 != 0) throw new IllegalArgumentException("Light levels are 0..15");
        }
    }
}
