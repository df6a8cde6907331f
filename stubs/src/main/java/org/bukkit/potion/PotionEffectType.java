// Stand-in for Paper's org.bukkit.potion.PotionEffectType: a few effect types as constants.
package org.bukkit.potion;

public record PotionEffectType(String getName) {
    public static final PotionEffectType BLINDNESS = new PotionEffectType("BLINDNESS");
    public static final PotionEffectType SPEED = new PotionEffectType("SPEED");
    public static final PotionEffectType NIGHT_VISION = new PotionEffectType("NIGHT_VISION");
}
