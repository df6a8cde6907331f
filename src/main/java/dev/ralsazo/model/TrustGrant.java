package dev.ralsazo.model;

import java.util.Set;

/**
 * One trust grant on a claim.
 *
 * @param rights the granted right ids (e.g. "build", "teleport")
 * @param expiresAt epoch milliseconds after which the grant allows nothing; 0 = never
 */
public record TrustGrant(Set<String> rights, long expiresAt) {

    /** Whether the grant has not expired at {@code now}. */
    public boolean isActive(long now) {
        return expiresAt == 0 || expiresAt > now;
    }

    /** Whether the grant is unexpired at {@code now} and holds the right. */
    public boolean allows(String right, long now) {
        return isActive(now) && rights.contains(right);
    }
}
