/*
 * Shared base holding the read-only Claim view that every claim lifecycle event exposes to
 * listeners.
 */
package dev.ralsazo.api.event;

import dev.ralsazo.api.Claim;

import org.bukkit.event.Event;

/** Base for claim lifecycle events. */
public abstract class ClaimEvent extends Event {
    private final Claim claim;

    protected ClaimEvent(Claim claim) {
        this.claim = claim;
    }

    public Claim getClaim() { return claim; }
}
