/*
 * Turns a prepared encounter into a planned junction. The identity fields, legs and writes are
 * copied once, and a digest is built over them and over the encounter's own digest. The center and
 * protected volumes are instead read from the held encounter on each call. Junctions order by
 * dimension and then encounter id, which is how JunctionPlan sorts them before hashing.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

public final class PlannedJunction implements Comparable<PlannedJunction> {
    private final PreparedJunctionEncounter sourceEvidence;
    private final String encounterId;
    private final JunctionKind kind;
    private final String dimension;
    private final String primaryRouteId;
    private final List<JunctionLeg> legs;
    private final List<JunctionWriteCell> writes;
    private final String sourceEvidenceRootSha256;
    private final String rootSha256;

    PlannedJunction(PreparedJunctionEncounter sourceEvidence) {
        this.sourceEvidence = Objects.requireNonNull(sourceEvidence, "encounter");
        this.encounterId = sourceEvidence.encounterId();
        this.kind = sourceEvidence.kind();
        this.dimension = sourceEvidence.dimension();
        this.primaryRouteId = sourceEvidence.primaryRouteId();
        // Legs and writes keep the encounter's order, and that order feeds the digest, so the same
        // legs or cells in a different order give a different digest.
        this.legs = List.copyOf(sourceEvidence.legs());
        this.writes = List.copyOf(sourceEvidence.writes());
        this.sourceEvidenceRootSha256 = sourceEvidence.rootSha256();
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:planned-junction:v1")
                .put(encounterId).put(kind.name()).put(dimension)
                .put(primaryRouteId).put(sourceEvidenceRootSha256).put(legs.size());
        for (JunctionLeg leg : legs) sha.put(leg.rootSha256());
        sha.put(writes.size());
        for (JunctionWriteCell write : writes) sha.put(write.rootSha256());
        rootSha256 = sha.finish();
    }

    public String encounterId() { return encounterId; }
    public JunctionKind kind() { return kind; }
    public String dimension() { return dimension; }
    /**
     * Read from the source encounter on every call rather than copied at construction.
     */
    public RoadPosition center() { return sourceEvidence.center(); }
    public String primaryRouteId() { return primaryRouteId; }
    public List<JunctionLeg> legs() { return legs; }
    public List<JunctionWriteCell> writes() { return writes; }
    public List<JunctionProtectedVolume> protectedVolumes() {
        return sourceEvidence.protectedVolumes();
    }
    public String sourceEvidenceRootSha256() { return sourceEvidenceRootSha256; }
    public String rootSha256() { return rootSha256; }
    PreparedJunctionEncounter sourceEvidence() { return sourceEvidence; }

    @Override
    public int compareTo(PlannedJunction other) {
        // Two junctions with the same dimension and encounter id compare as zero even if their
        // legs or writes differ.
        int result = dimension.compareTo(other.dimension);
        if (result == 0) result = encounterId.compareTo(other.encounterId);
        return result;
    }
}
