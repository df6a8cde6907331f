/*
 * Event for a new claim, carrying the triggering player and a Cause of player, admin or import;
 * like each claim event, it keeps one static HandlerList that is returned by both the instance and
 * the static accessor, as Bukkit requires.
 */
package dev.ralsazo.api.event;

import dev.ralsazo.api.Claim;

import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;

public class ClaimCreateEvent extends ClaimEvent {
    public enum Cause {
        PLAYER,
        ADMIN,
        IMPORT
    }

    private static final HandlerList HANDLERS = new HandlerList();
    private final Player player;
    private final Cause cause;

    public ClaimCreateEvent(Claim claim, Player player, Cause cause) {
        super(claim);
        this.player = player;
        this.cause = cause;
    }

    public Player getPlayer() { return player; }
    public Cause getCause() { return cause; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
