/*
 * Holds one junction encounter as an immutable, validated value and derives a SHA-256 root that
 * fingerprints every field. The constructor checks identifiers, non-negative measurements and two
 * digest strings, then sorts the legs, protected volumes and write cells into canonical order.
 * Only after that does it compute the root, so callers passing the same contents in any collection
 * order get the same root. The two static methods hash a write set or a protection set on their
 * own in the same sorted, count-prefixed style. That lets a caller produce roots to compare
 * against the ones an encounter stores.
 */
package com.ixnovik.roadnetwork.junction;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.List;
import java.util.Objects;

public final class PreparedJunctionEncounter {
    private final String encounterId;
    private final JunctionKind kind;
    private final RoadPosition center;
    private final String primaryRouteId;
    private final List<JunctionLeg> legs;
    private final int vehicleClearanceBlocks;
    private final int pedestrianClearanceBlocks;
    private final int minimumTurnRadiusBlocks;
    private final int structuralDepthBlocks;
    private final int verticalClearanceBlocks;
    private final boolean explicitlyPlanned;
    private final boolean levelAssignmentUnambiguous;
    private final boolean protectionEvidenceComplete;
    private final boolean writeSetComplete;
    private final boolean supportConflictFree;
    private final boolean tunnelConflictFree;
    /**
     * Both roots are checked only for format by requireRoot; this class never compares them with
     * the output of protectionSetRoot or writeSetRoot.
     */
    private final String protectionSnapshotRootSha256;
    private final String expectedWriteSetRootSha256;
    private final List<JunctionProtectedVolume> protectedVolumes;
    private final List<JunctionWriteCell> writes;
    /**
     * Computed once from every other field, so it must be assigned last; a new field left out of
     * calculateRoot would let two encounters that differ only in it share a root.
     */
    private final String rootSha256;

    public PreparedJunctionEncounter(String encounterId, JunctionKind kind, RoadPosition center,
            String primaryRouteId, Collection<JunctionLeg> legs,
            int vehicleClearanceBlocks, int pedestrianClearanceBlocks, int minimumTurnRadiusBlocks,
            int structuralDepthBlocks, int verticalClearanceBlocks, boolean explicitlyPlanned,
            boolean levelAssignmentUnambiguous, boolean protectionEvidenceComplete,
            boolean writeSetComplete, boolean supportConflictFree, boolean tunnelConflictFree,
            String protectionSnapshotRootSha256, String expectedWriteSetRootSha256,
            Collection<JunctionProtectedVolume> protectedVolumes, Collection<JunctionWriteCell> writes) {
        // Text identifiers go through JunctionLeg.requireText, so they follow the same text rule
        // as leg identifiers.
        this.encounterId = JunctionLeg.requireText(encounterId, "encounterId");
        this.kind = Objects.requireNonNull(kind, "kind");
        this.center = Objects.requireNonNull(center, "center");
        this.primaryRouteId = JunctionLeg.requireText(primaryRouteId, "primaryRouteId");
        // Sorting with JunctionLeg.CANONICAL_ORDER makes the stored order, and so the root,
        // independent of caller order; Stream.toList gives an unmodifiable list, which the getter
        // returns as is.
        this.legs = Objects.requireNonNull(legs, "legs").stream()
                .sorted(JunctionLeg.CANONICAL_ORDER)
                .toList();
        // Zero passes for every measurement; only a negative value is rejected, and all five share
        // one message.
        if (vehicleClearanceBlocks < 0 || pedestrianClearanceBlocks < 0
                || minimumTurnRadiusBlocks < 0 || structuralDepthBlocks < 0
                || verticalClearanceBlocks < 0) {
            throw new IllegalArgumentException("negative junction measurement");
        }
        this.vehicleClearanceBlocks = vehicleClearanceBlocks;
        this.pedestrianClearanceBlocks = pedestrianClearanceBlocks;
        this.minimumTurnRadiusBlocks = minimumTurnRadiusBlocks;
        this.structuralDepthBlocks = structuralDepthBlocks;
        this.verticalClearanceBlocks = verticalClearanceBlocks;
        this.explicitlyPlanned = explicitlyPlanned;
        this.levelAssignmentUnambiguous = levelAssignmentUnambiguous;
        this.protectionEvidenceComplete = protectionEvidenceComplete;
        this.writeSetComplete = writeSetComplete;
        this.supportConflictFree = supportConflictFree;
        this.tunnelConflictFree = tunnelConflictFree;
        // A malformed digest fails construction here instead of being mixed silently into the root
        // below.
        this.protectionSnapshotRootSha256 = requireRoot(
                protectionSnapshotRootSha256, "protectionSnapshotRootSha256");
        this.expectedWriteSetRootSha256 = requireRoot(
                expectedWriteSetRootSha256, "expectedWriteSetRootSha256");
        // Protected volumes and write cells use their natural ordering, so equal contents supplied
        // in any order produce the same list and the same root.
        this.protectedVolumes = Objects.requireNonNull(protectedVolumes, "protectedVolumes")
                .stream()
                .sorted()
                .toList();
        this.writes = Objects.requireNonNull(writes, "writes").stream()
                .sorted()
                .toList();
        // Must run after every assignment above, because calculateRoot reads all of those fields.
        this.rootSha256 = calculateRoot();
    }

    public String encounterId() {
        return encounterId;
    }

    public JunctionKind kind() {
        return kind;
    }

    public RoadPosition center() {
        return center;
    }

    /**
     * Read from center rather than stored, so it cannot disagree with the position's own
     * dimension.
     */
    public String dimension() {
        return center.dimension();
    }

    public String primaryRouteId() {
        return primaryRouteId;
    }

    public List<JunctionLeg> legs() {
        return legs;
    }

    public int vehicleClearanceBlocks() {
        return vehicleClearanceBlocks;
    }

    public int pedestrianClearanceBlocks() {
        return pedestrianClearanceBlocks;
    }

    public int minimumTurnRadiusBlocks() {
        return minimumTurnRadiusBlocks;
    }

    public int structuralDepthBlocks() {
        return structuralDepthBlocks;
    }

    public int verticalClearanceBlocks() {
        return verticalClearanceBlocks;
    }

    public boolean explicitlyPlanned() {
        return explicitlyPlanned;
    }

    public boolean levelAssignmentUnambiguous() {
        return levelAssignmentUnambiguous;
    }

    public boolean protectionEvidenceComplete() {
        return protectionEvidenceComplete;
    }

    public boolean writeSetComplete() {
        return writeSetComplete;
    }

    public boolean supportConflictFree() {
        return supportConflictFree;
    }

    public boolean tunnelConflictFree() {
        return tunnelConflictFree;
    }

    public String protectionSnapshotRootSha256() {
        return protectionSnapshotRootSha256;
    }

    public String expectedWriteSetRootSha256() {
        return expectedWriteSetRootSha256;
    }

    public List<JunctionProtectedVolume> protectedVolumes() {
        return protectedVolumes;
    }

    public List<JunctionWriteCell> writes() {
        return writes;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Sorts the writes, then hashes the encounter id, the dimension, the count and each write's
     * own root in that order. Only encounterId gets the text check; dimension is only
     * null-checked.
     */
    public static String writeSetRoot(
            String encounterId, String dimension, Collection<JunctionWriteCell> writes) {
        JunctionLeg.requireText(encounterId, "encounterId");
        Objects.requireNonNull(dimension, "dimension");
        List<JunctionWriteCell> canonical = Objects.requireNonNull(writes, "writes")
                .stream()
                .sorted()
                .toList();
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:junction-write-set:v1")
                .put(encounterId)
                .put(dimension)
                .put(canonical.size());
        canonical.forEach(write -> hash.put(write.rootSha256()));
        return hash.finish();
    }

    /**
     * Uses the same scheme for protected volumes but is keyed by dimension alone, with no
     * encounter id, so the same volumes in one dimension give the same root for any encounter.
     */
    public static String protectionSetRoot(
            String dimension, Collection<JunctionProtectedVolume> protectedVolumes) {
        Objects.requireNonNull(dimension, "dimension");
        List<JunctionProtectedVolume> canonical =
                Objects.requireNonNull(protectedVolumes, "protectedVolumes")
                        .stream()
                        .sorted()
                        .toList();
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:junction-protection-set:v1")
                .put(dimension)
                .put(canonical.size());
        canonical.forEach(volume -> hash.put(volume.rootSha256()));
        return hash.finish();
    }

    /**
     * Scalars go in a fixed order, then each list is written as its size followed by its elements'
     * roots. The size prefix keeps, say, two legs and no volumes apart from one leg and one
     * volume. The kind enters by name(), so renaming a constant or reordering these puts changes
     * every root.
     */
    private String calculateRoot() {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:prepared-junction-encounter:v1")
                .put(encounterId)
                .put(kind.name())
                .put(center.canonicalToken())
                .put(primaryRouteId)
                .put(vehicleClearanceBlocks)
                .put(pedestrianClearanceBlocks)
                .put(minimumTurnRadiusBlocks)
                .put(structuralDepthBlocks)
                .put(verticalClearanceBlocks)
                .put(explicitlyPlanned)
                .put(levelAssignmentUnambiguous)
                .put(protectionEvidenceComplete)
                .put(writeSetComplete)
                .put(supportConflictFree)
                .put(tunnelConflictFree)
                .put(protectionSnapshotRootSha256)
                .put(expectedWriteSetRootSha256)
                .put(legs.size());
        legs.forEach(leg -> hash.put(leg.rootSha256()));
        hash.put(protectedVolumes.size());
        protectedVolumes.forEach(volume -> hash.put(volume.rootSha256()));
        hash.put(writes.size());
        writes.forEach(write -> hash.put(write.rootSha256()));
        return hash.finish();
    }

    /**
     * Returns the value unchanged so it can be validated and assigned in one expression.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 root");
        }
        return value;
    }
}
