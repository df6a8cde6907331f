// Stand-in for Paper's org.bukkit.potion.PotionEffect: an effect type with duration (ticks, -1 endless) and amplifier.
package org.bukkit.potion;

public record PotionEffect(PotionEffectType getType, int getDuration, int getAmplifier, boolean isAmbient, boolean hasParticles) {
}
