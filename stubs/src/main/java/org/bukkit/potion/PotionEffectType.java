// Stand-in for Paper's org.bukkit.potion.PotionEffectType: the effect type the plug-in names.
package org.bukkit.potion;

public record PotionEffectType(String getName) {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
}
