package de.quavero.settlements.runtime.worldgen.v10;

/** V10 worldgen refused to run because the level-bound pilot-region policy is missing or does not fit. */
public final class V10PilotPolicyUnavailableException extends IllegalStateException {
    public enum Reason {
        MISSING_POLICY,
        MALFORMED_SOURCE,
        SOURCE_REGION_MISMATCH,
        CENTER_MISMATCH,
        WRONG_GENERATOR,
        WRONG_DIMENSION,
        SEED_MISMATCH,
        SESSION_DRIFT,
        GENERATION_STALE
    }

    public V10PilotPolicyUnavailableException(Reason reason, String message) {
        super(reason + ": " + message);
    }
}
