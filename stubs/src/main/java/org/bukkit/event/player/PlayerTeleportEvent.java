// Stand-in for Paper's org.bukkit.event.player.PlayerTeleportEvent: a move with its own HandlerList, as in Bukkit.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

/**
 * Carries no TeleportCause, unlike Bukkit's event.
 */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public PlayerTeleportEvent(Player player, org.bukkit.Location from, org.bukkit.Location to) { super(player, from, to); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
