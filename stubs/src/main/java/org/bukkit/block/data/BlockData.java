// Stand-in for Paper's org.bukkit.block.data.BlockData: only the material, no block states.
package org.bukkit.block.data;

import org.bukkit.Material;

public record BlockData(Material getMaterial) {
}
