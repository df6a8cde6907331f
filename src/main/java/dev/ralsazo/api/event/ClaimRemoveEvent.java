/*
 * Event carrying only the removed claim's view; ApiEvents checks its static HandlerList for
 * listeners before building one.
 */
package dev.ralsazo.api.event;

import dev.ralsazo.api.Claim;

import org.bukkit.event.HandlerList;

/** Fired when a claim is removed. */
public class ClaimRemoveEvent extends ClaimEvent {
    private static final HandlerList HANDLERS = new HandlerList();

    public ClaimRemoveEvent(Claim claim) { super(claim); }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
