/*
 * Binds bridge measurements to an inclusive range of segment ordinals as a crossing run and
 * reduces the pair to a canonical SHA-256 token. Ordinals must be non-negative and ordered, and a
 * single-segment run has equal first and last.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Bridge evidence for a run of segment ordinals. */
public record BridgeRunEvidence(int firstSegmentOrdinal, int lastSegmentOrdinal,
        BridgeEvidence evidence) implements EngineeringCrossingRun {

    public BridgeRunEvidence {
        if (firstSegmentOrdinal < 0 || lastSegmentOrdinal < firstSegmentOrdinal) {
            throw new IllegalArgumentException("INVALID_BRIDGE_RUN_ORDINALS");
        }
        Objects.requireNonNull(evidence, "evidence");
    }

    @Override
    public String kindToken() {
        return "BRIDGE";
    }

    /**
     * The field order is part of the hash, so reordering changes every token. Evidence with the
     * default full-span body (stations 0 to the crossing length) takes the v1 domain and omits the
     * stations, while, for example, stations 2 to 8 on a length-10 crossing take v2.
     */
    @Override
    public String canonicalToken() {
        // Graded crossings use the v2 domain and append the flat-body stations;
        // all others keep the v1 token.
        var digest = new CanonicalSha256(evidence.gradedApproach()
                ? "dtc-road-network:bridge-run-evidence:v2"
                : "dtc-road-network:bridge-run-evidence:v1")
                .put(firstSegmentOrdinal)
                .put(lastSegmentOrdinal)
                .put(evidence.obstacle().name())
                .put(evidence.crossingLengthBlocks())
                .put(evidence.longestUnsupportedSpanBlocks())
                .put(evidence.startBearingSafe())
                .put(evidence.endBearingSafe())
                .put(evidence.bearingHeightDifferenceBlocks())
                .put(evidence.clearanceBlocks())
                .put(evidence.supportsVerified())
                .put(evidence.pillarZonesVerified())
                .put(evidence.wholeCrossingKnown());
        // This check must agree with the domain choice above, or graded and ungraded tokens would
        // mix inputs.
        if (evidence.gradedApproach()) {
            digest.put(evidence.flatBodyFirstStation())
                    .put(evidence.flatBodyLastStation());
        }
        return digest.finish();
    }
}
