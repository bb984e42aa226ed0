/*
 * A coarse corridor for one route in one dimension: its road class, variant, terrain and limits
 * roots, ordered steps, length, cost and the planner receipt. The constructor is package-private
 * and requires an IssueProof, and the sealed interface permits only
 * CoarseCorridorPlanner.VerifiedIssue, so each instance needs such a proof object. After
 * validating every component, the constructor computes a single root hash over all of them, ending
 * with the receipt's own root. All fields are final and the step list is an immutable copy, so the
 * hash stays consistent with the accessors.
 */
package com.ixnovik.roadnetwork.planning.corridor;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * Validated coarse corridor, issued only through {@link CoarseCorridorPlanner}. Its root hash
 * covers all components and the planner receipt.
 */
public final class VerifiedCoarseCorridor {
    private final String routeId;
    private final String dimension;
    private final RoadClass roadClass;
    private final CoarseCorridorVariant variant;
    private final String terrainRootSha256;
    private final String limitsRootSha256;
    private final List<CoarseCorridorStep> steps;
    private final long lengthBlocks;
    private final long cost;
    private final CoarseCorridorReceipt receipt;
    private final String rootSha256;

    VerifiedCoarseCorridor(
            String routeId,
            String dimension,
            RoadClass roadClass,
            CoarseCorridorVariant variant,
            String terrainRootSha256,
            String limitsRootSha256,
            List<CoarseCorridorStep> steps,
            long lengthBlocks,
            long cost,
            CoarseCorridorReceipt receipt,
            IssueProof proof) {
        // A route id must be non-blank, at most 512 UTF-16 chars, and contain no ISO control code
        // point; a tab or newline anywhere rejects it.
        if (routeId == null || routeId.isBlank() || routeId.length() > 512
                || routeId.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("INVALID_COARSE_CORRIDOR_ROUTE_ID");
        }
        this.routeId = routeId;
        this.dimension = requireDimension(dimension);
        this.roadClass = Objects.requireNonNull(roadClass, "roadClass");
        this.variant = Objects.requireNonNull(variant, "variant");
        this.terrainRootSha256 = requireRoot(terrainRootSha256);
        this.limitsRootSha256 = requireRoot(limitsRootSha256);
        // List.copyOf throws on null elements and returns an unmodifiable list, so steps() cannot
        // be used to change the hashed sequence.
        this.steps = List.copyOf(Objects.requireNonNull(steps, "steps"));
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(proof, "proof");
        // A corridor needs at least two steps and a positive length. A zero cost is allowed. The
        // receipt's pathCells must equal the step count.
        if (roadClass == RoadClass.NONE || this.steps.size() < 2 || lengthBlocks <= 0
                || cost < 0 || receipt.pathCells() != this.steps.size()) {
            throw new IllegalArgumentException("INVALID_VERIFIED_COARSE_CORRIDOR");
        }
        // Each step's ordinal must equal its list index and its position must share the corridor's
        // dimension. Ordinals 0, 2 fail at index 1.
        for (int index = 0; index < this.steps.size(); index++) {
            CoarseCorridorStep step = this.steps.get(index);
            if (step.ordinal() != index
                    || !this.dimension.equals(step.position().dimension())) {
                throw new IllegalArgumentException("INVALID_COARSE_CORRIDOR_STEP_SEQUENCE");
            }
        }
        this.lengthBlocks = lengthBlocks;
        this.cost = cost;
        // The step count is hashed before the step tokens, and the receipt root is added last
        // after all steps.
        CanonicalSha256 hash = new CanonicalSha256(
                        "dtc-road-network:verified-coarse-corridor:v1")
                .put(routeId)
                .put(this.dimension)
                .put(roadClass.name())
                .put(variant.name())
                .put(this.terrainRootSha256)
                .put(this.limitsRootSha256)
                .put(lengthBlocks)
                .put(cost)
                .put(this.steps.size());
        this.steps.forEach(step -> hash.put(step.canonicalToken()));
        this.rootSha256 = hash.put(receipt.rootSha256()).finish();
    }

    public String routeId() { return routeId; }
    public String dimension() { return dimension; }
    public RoadClass roadClass() { return roadClass; }
    public CoarseCorridorVariant variant() { return variant; }
    public String terrainRootSha256() { return terrainRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public List<CoarseCorridorStep> steps() { return steps; }
    public long lengthBlocks() { return lengthBlocks; }
    public long cost() { return cost; }
    public CoarseCorridorReceipt receipt() { return receipt; }
    /** Self-consistency hash, not a claim that these terrain records are source-authenticated. */
    public String rootSha256() { return rootSha256; }

    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_COARSE_CORRIDOR_ROOT");
        }
        return value;
    }

    private static String requireDimension(String value) {
        // A dimension is lowercase namespace:path with at most 256 chars. "abc:def/x-1" passes.
        // "Abc:def" fails on the capital letter. "abc:d:e" fails because the path may not contain
        // a second colon.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_COARSE_CORRIDOR_DIMENSION");
        }
        return value;
    }

    /**
     * Being sealed to the planner's VerifiedIssue, no other type can supply the proof the
     * constructor demands.
     */
    sealed interface IssueProof
            permits CoarseCorridorPlanner.VerifiedIssue {}
}
