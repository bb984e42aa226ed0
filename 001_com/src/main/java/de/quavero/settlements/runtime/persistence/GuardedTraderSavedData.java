/*
 * Base for trader saved data that records where each instance came from: an unverified default, a
 * validly decoded load, a new instance made with a creation permit, or a quarantined load that
 * keeps the raw text and the failure reason. Only decoded-valid and guarded-new instances pass
 * requireUsable. setDirty(true) calls requireUsable, so other origins can never be marked for
 * saving. The no-argument constructor yields UNVERIFIED, which TraderSavedDataAccess's gate
 * rejects through requireUsable.
 */
package de.quavero.settlements.runtime.persistence;

import de.calsator.world.port211.Port211;

import java.util.Objects;

public abstract class GuardedTraderSavedData extends Port211.CodecSavedData {
    public enum Origin { UNVERIFIED, DECODED_VALID, GUARDED_NEW, QUARANTINED }
    private final Origin origin;
    private final String rawQuarantine;
    private final String quarantineReason;

    protected GuardedTraderSavedData() { this(Origin.UNVERIFIED, null, "unverified default"); }
    /**
     * The permit's constructor is private to TraderSavedDataAccess, so subclasses reach this
     * origin only by passing on a permit handed to their factory.
     */
    protected GuardedTraderSavedData(TraderSavedDataAccess.NewDataPermit permit) {
        this(Origin.GUARDED_NEW, null, "");
        Objects.requireNonNull(permit, "guarded creation permit");
    }
    protected GuardedTraderSavedData(Origin origin) {
        this(origin, null, "");
        // The check runs after this(...) because the delegating call must come first; any origin
        // other than DECODED_VALID throws here.
        if (origin != Origin.DECODED_VALID) throw new IllegalArgumentException("decoded origin required");
    }
    protected GuardedTraderSavedData(String rawQuarantine, RuntimeException failure) {
        // The reason joins the exception's simple class name and message, for example
        // "IllegalArgumentException: bad value", or "...: null" when the message is null.
        this(Origin.QUARANTINED, rawQuarantine,
                failure.getClass().getSimpleName() + ": " + failure.getMessage());
    }

    private GuardedTraderSavedData(Origin origin, String rawQuarantine, String reason) {
        this.origin = origin; this.rawQuarantine = rawQuarantine; this.quarantineReason = reason;
    }

    public final Origin persistenceOrigin() { return origin; }
    public final String quarantineReason() { return quarantineReason; }
    public final void requireUsable() {
        if (origin != Origin.DECODED_VALID && origin != Origin.GUARDED_NEW) {
            throw new IllegalStateException("TRADER_PERSISTENCE_RECOVERY_REQUIRED: "
                    + origin + ": " + quarantineReason);
        }
    }
    protected final String preservedQuarantine() {
        if (origin != Origin.QUARANTINED || rawQuarantine == null) {
            throw new IllegalStateException("No original trader JSON available");
        }
        return rawQuarantine;
    }
    @Override public final void setDirty(boolean dirty) {
        // Clearing the flag is always allowed; only marking dirty requires a usable origin.
        if (dirty) requireUsable();
        super.setDirty(dirty);
    }
}
