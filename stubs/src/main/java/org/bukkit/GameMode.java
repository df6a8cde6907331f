// Stand-in for Paper's org.bukkit.GameMode.
package org.bukkit;

/**
 * Paper also has ADVENTURE.
 */
public enum GameMode { SURVIVAL, CREATIVE, SPECTATOR }
