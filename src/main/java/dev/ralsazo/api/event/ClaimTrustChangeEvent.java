/*
 * Event naming the one player whose trust entry on a claim changed, with a flag telling which way;
 * ApiEvents builds it only when its static HandlerList has listeners and may deliver it a tick
 * late off the main thread.
 */
package dev.ralsazo.api.event;

import dev.ralsazo.api.Claim;

import java.util.UUID;

import org.bukkit.event.HandlerList;

/** Fired when a trust entry is added ({@code trusted}) or removed. */
public class ClaimTrustChangeEvent extends ClaimEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    private final UUID player;
    private final boolean trusted;

    public ClaimTrustChangeEvent(Claim claim, UUID player, boolean trusted) {
        super(claim);
        this.player = player;
        this.trusted = trusted;
    }

    public UUID getPlayer() { return player; }
    public boolean isTrusted() { return trusted; }

    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
}
