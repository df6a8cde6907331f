// Stand-in for Paper's org.bukkit.Particle: a few particles and the data each needs.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Particle {
    FLAME(Void.class), DUST(DustOptions.class), BLOCK(BlockData.class);

    private final Class<?> dataType;

    Particle(Class<?> dataType) { this.dataType = dataType; }

    /** The class of data the particle needs; Void for none. */
    public Class<?> getDataType() { return dataType; }

    /** Colour and size of a DUST particle. */
    public record DustOptions(Color getColor, float getSize) {
    }
}
