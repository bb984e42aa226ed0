/*
 * Holds the counts from a route alignment check and reduces them to a SHA-256 digest string. The
 * compact constructor rejects negative counts and more verified than submitted alignments.
 */
package com.ixnovik.roadnetwork.alignment;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

public record RouteAlignmentReceipt(
        int engineeredRoutes,
        int submittedAlignments,
        int verifiedAlignments,
        int stationsChecked,
        int segmentRangesChecked,
        int chunksIndexed,
        long geometryStepsChecked) {
    public RouteAlignmentReceipt {
        // Zero counts pass, but 3 submitted with 4 verified alignments throws.
        if (engineeredRoutes < 0
                || submittedAlignments < 0
                || verifiedAlignments < 0
                || verifiedAlignments > submittedAlignments
                || stationsChecked < 0
                || segmentRangesChecked < 0
                || chunksIndexed < 0
                || geometryStepsChecked < 0L) {
            throw new IllegalArgumentException("invalid route alignment receipt");
        }
    }

    public String rootSha256() {
        // Changing this label or the order of the puts changes what is hashed, so equal counts
        // would no longer give the same root.
        return new CanonicalSha256("dtc-road-network:route-alignment-receipt:v1")
                .put(this.engineeredRoutes)
                .put(this.submittedAlignments)
                .put(this.verifiedAlignments)
                .put(this.stationsChecked)
                .put(this.segmentRangesChecked)
                .put(this.chunksIndexed)
                .put(this.geometryStepsChecked)
                .finish();
    }
}
