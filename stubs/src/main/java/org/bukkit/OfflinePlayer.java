// Stand-in for Paper's org.bukkit.OfflinePlayer: a player known by UUID, online or not.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    /** Null when never seen. */
    String getName();
    /** Null when offline. */
    Player getPlayer();
}
