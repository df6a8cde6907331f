/*
 * Event for an ownership change, carrying the claim view plus the previous and new owner UUIDs;
 * ApiEvents builds it only when its static HandlerList has listeners and may deliver it a tick
 * late off the main thread.
 */
package dev.ralsazo.api.event;

import dev.ralsazo.api.Claim;

import java.util.UUID;

import org.bukkit.event.HandlerList;

/** Fired when a claim changes owner. */
public class ClaimTransferEvent extends ClaimEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID previousOwner;
    private final UUID newOwner;

    public ClaimTransferEvent(Claim claim, UUID previousOwner, UUID newOwner) {
        super(claim);
        this.previousOwner = previousOwner;
        this.newOwner = newOwner;
    }

    public UUID getPreviousOwner() { return previousOwner; }
    public UUID getNewOwner() { return newOwner; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
