package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

/** Caller-supplied budgets for block-state probe schedule compilation. */
public record ViewpointBlockStateProbeScheduleLimits(
        int maxRequirements,
        int maxGroupAttempts,
        long maxExpandedFormCandidateProbes,
        long maxStateCharacters,
        long maxWorkUnits
) {
    /** Hard requirement-count ceiling. */
    public static final int HARD_MAX_REQUIREMENTS = 4_105;

    /** Hard palette/candidate ceiling. */
    public static final int HARD_MAX_GROUP_ATTEMPTS = 112;

    /** Hard requirement × candidate probe ceiling. */
    public static final long HARD_MAX_EXPANDED_FORM_CANDIDATE_PROBES = 65_680L;

    /** Total state characters allowed. */
    public static final long HARD_MAX_STATE_CHARACTERS = 32L * 1024L * 1024L;

    /** Hard deterministic work ceiling for one compile operation. */
    public static final long HARD_MAX_WORK_UNITS = 32L * 1024L * 1024L;

    /** Creates checked request budgets within the hard ceilings. */
    public ViewpointBlockStateProbeScheduleLimits {
        // Each budget must be positive and at most its hard ceiling, so defaults() is the largest
        // request these limits allow.
        if (
                maxRequirements <= 0
                        || maxRequirements > HARD_MAX_REQUIREMENTS
                        || maxGroupAttempts <= 0
                        || maxGroupAttempts > HARD_MAX_GROUP_ATTEMPTS
                        || maxExpandedFormCandidateProbes <= 0L
                        || maxExpandedFormCandidateProbes > HARD_MAX_EXPANDED_FORM_CANDIDATE_PROBES
                        || maxStateCharacters <= 0L
                        || maxStateCharacters > HARD_MAX_STATE_CHARACTERS
                        || maxWorkUnits <= 0L
                        || maxWorkUnits > HARD_MAX_WORK_UNITS
        ) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROBE_SCHEDULE_LIMITS");
        }
    }

    /** Returns the hard ceilings as defaults. */
    public static ViewpointBlockStateProbeScheduleLimits defaults() {
        // Uses each hard ceiling, which is the most permissive value the constructor accepts.
        return new ViewpointBlockStateProbeScheduleLimits(
                HARD_MAX_REQUIREMENTS,
                HARD_MAX_GROUP_ATTEMPTS,
                HARD_MAX_EXPANDED_FORM_CANDIDATE_PROBES,
                HARD_MAX_STATE_CHARACTERS,
                HARD_MAX_WORK_UNITS);
    }

    /** Canonical root over the explicit limits. */
    public String rootSha256() {
        // Values are hashed in this fixed order under a versioned tag, so changing the order or
        // the tag changes every limits root.
        return new CanonicalSha256("dtc-road-network:viewpoint-block-state-probe-schedule-limits:v1")
                .put(maxRequirements)
                .put(maxGroupAttempts)
                .put(maxExpandedFormCandidateProbes)
                .put(maxStateCharacters)
                .put(maxWorkUnits)
                .finish();
    }
}
