/*
 * Records the counts, flags, outcome and input root hashes of one Core/prepared chunk write
 * coverage check for a single dimension and destination chunk, and seals them into a receipt root
 * hash. The constructor validates in stages: count ranges, then per-category accounting and work
 * units, then the stricter completeness rule for an accepted outcome, then each root hash. Only
 * after all of these does it hash everything. A failed rule throws IllegalArgumentException, so
 * any instance that exists has passed all of them.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Immutable: every field is final and set once in the constructor, and the receipt root is derived
 * from the validated values.
 */
public final class CorePreparedChunkWriteCoverageReceipt {
    private final String dimension;
    private final ChunkKey destinationChunk;
    private final int coreClaimsSubmitted;
    private final int coreClaimsExamined;
    private final int preparedWritesSubmitted;
    private final int preparedWritesExamined;
    private final int writesMatched;
    /**
     * Per-category counts of examined core claims; their sum must equal coreClaimsExamined.
     */
    private final int routeSurfaceClaimsExamined;
    private final int gatewayTransitionClaimsExamined;
    private final int physicalStructureClaimsExamined;
    private final int bridgeSupportExtensionClaimsExamined;
    private final int physicalSignClaimsExamined;
    private final boolean coreVehicleCapable;
    private final boolean preparedVehicleCapable;
    /**
     * Always coreClaimsExamined plus preparedWritesExamined, and bounded by HARD_MAX_WORK_UNITS.
     */
    private final long workUnits;
    private final CorePreparedChunkWriteCoverageFailure outcome;
    private final String corePlanRootSha256;
    private final String coreChunkIndexRootSha256;
    /**
     * This root and corePhysicalSignReceiptRootSha256 are the two optional roots. An empty string
     * marks absence and is hashed as given.
     */
    private final String coreReservationChunkIndexRootSha256;
    private final String coreBasePlanRootSha256;
    private final String coreBaseChunkIndexRootSha256;
    private final String coreBaseReceiptRootSha256;
    private final String corePhysicalSignReceiptRootSha256;
    private final String bridgeSupportExtensionPlanRootSha256;
    private final String bridgeSupportExtensionReceiptRootSha256;
    private final String bridgeSupportExtensionLimitsRootSha256;
    private final String coreChunkRootSha256;
    private final String preparedPlanRootSha256;
    private final String preparedSliceRootSha256;
    private final String materialPaletteRootSha256;
    private final String protectionMaskRootSha256;
    private final String structureProofRootSha256;
    private final String bindingRootSha256;
    private final String limitsRootSha256;
    /**
     * Derived rather than passed in, and covers every other field, so two receipts with equal
     * fields have equal roots.
     */
    private final String receiptRootSha256;

    /**
     * Package-private, so only code in this package builds receipts. It receives failure, stored
     * as outcome, and limitsRoot but not the limits themselves. Limit bounds are therefore checked
     * by the index data, not here.
     */
    CorePreparedChunkWriteCoverageReceipt(String dimension, ChunkKey destinationChunk,
            int coreClaimsSubmitted, int coreClaimsExamined,
            int preparedWritesSubmitted, int preparedWritesExamined, int writesMatched,
            int routeSurfaceClaimsExamined, int gatewayTransitionClaimsExamined,
            int physicalStructureClaimsExamined,
            int bridgeSupportExtensionClaimsExamined, int physicalSignClaimsExamined,
            boolean coreVehicleCapable, boolean preparedVehicleCapable, long workUnits,
            CorePreparedChunkWriteCoverageFailure failure,
            String corePlanRoot, String coreChunkIndexRoot,
            String coreReservationChunkIndexRoot,
            String coreBasePlanRoot, String coreBaseChunkIndexRoot,
            String coreBaseReceiptRoot, String corePhysicalSignReceiptRoot,
            String bridgeSupportExtensionPlanRoot, String bridgeSupportExtensionReceiptRoot,
            String bridgeSupportExtensionLimitsRoot, String coreChunkRoot,
            String preparedPlanRoot, String preparedSliceRoot, String materialPaletteRoot,
            String protectionMaskRoot, String structureProofRoot, String bindingRoot, String limitsRoot) {
        this.dimension = requireDimension(dimension);
        this.destinationChunk = Objects.requireNonNull(destinationChunk, "destinationChunk");
        // Range checks: submitted counts stay within the hard maxima, examined counts never exceed
        // submitted, and matches are bounded by both examined counts. Example: 5 claims submitted
        // with 4 examined, and 6 writes submitted with 3 examined, allow at most 3 matches.
        if (coreClaimsSubmitted < 0 || coreClaimsSubmitted > CorePreparedChunkWriteCoverageLimits.HARD_MAX_CORE_CLAIMS
                || coreClaimsExamined < 0 || coreClaimsExamined > coreClaimsSubmitted
                || preparedWritesSubmitted < 0
                || preparedWritesSubmitted > CorePreparedChunkWriteCoverageLimits.HARD_MAX_PREPARED_WRITES
                || preparedWritesExamined < 0 || preparedWritesExamined > preparedWritesSubmitted
                || writesMatched < 0 || writesMatched > coreClaimsExamined
                || writesMatched > preparedWritesExamined) {
            throw new IllegalArgumentException("invalid Core/prepared coverage counts");
        }
        // Category counts are summed as long, so five values near the int maximum cannot wrap
        // before the comparison below.
        long totalClaimsExamined = Math.addExact(
                Math.addExact((long) routeSurfaceClaimsExamined,
                        (long) gatewayTransitionClaimsExamined),
                Math.addExact(Math.addExact((long) physicalStructureClaimsExamined,
                                (long) bridgeSupportExtensionClaimsExamined),
                        physicalSignClaimsExamined));
        // Accounting: each category is non-negative, the categories sum exactly to
        // coreClaimsExamined, and workUnits equals examined claims plus examined writes. Example:
        // 2 route surface, 1 gateway and 0 others give 3 claims; with 4 writes examined, workUnits
        // must be 7.
        if (routeSurfaceClaimsExamined < 0 || gatewayTransitionClaimsExamined < 0
                || physicalStructureClaimsExamined < 0
                || bridgeSupportExtensionClaimsExamined < 0
                || physicalSignClaimsExamined < 0
                || totalClaimsExamined != coreClaimsExamined || workUnits < 0L
                || workUnits > CorePreparedChunkWriteCoverageLimits.HARD_MAX_WORK_UNITS
                || workUnits != Math.addExact((long) coreClaimsExamined,
                (long) preparedWritesExamined)) {
            throw new IllegalArgumentException("invalid Core/prepared coverage accounting");
        }
        this.coreClaimsSubmitted = coreClaimsSubmitted;
        this.coreClaimsExamined = coreClaimsExamined;
        this.preparedWritesSubmitted = preparedWritesSubmitted;
        this.preparedWritesExamined = preparedWritesExamined;
        this.writesMatched = writesMatched;
        this.routeSurfaceClaimsExamined = routeSurfaceClaimsExamined;
        this.gatewayTransitionClaimsExamined = gatewayTransitionClaimsExamined;
        this.physicalStructureClaimsExamined = physicalStructureClaimsExamined;
        this.bridgeSupportExtensionClaimsExamined = bridgeSupportExtensionClaimsExamined;
        this.physicalSignClaimsExamined = physicalSignClaimsExamined;
        this.coreVehicleCapable = coreVehicleCapable;
        this.preparedVehicleCapable = preparedVehicleCapable;
        this.workUnits = workUnits;
        outcome = Objects.requireNonNull(failure, "outcome");
        // A NONE outcome means full coverage: at least one claim, equal claim and write totals,
        // everything examined, one match per claim and agreeing vehicle flags. Any other outcome
        // may carry partial counts, such as 4 claims submitted with 2 examined.
        if (failure == CorePreparedChunkWriteCoverageFailure.NONE
                && (coreClaimsSubmitted == 0
                || coreClaimsSubmitted != preparedWritesSubmitted
                || coreClaimsExamined != coreClaimsSubmitted
                || preparedWritesExamined != preparedWritesSubmitted
                || writesMatched != coreClaimsSubmitted
                || coreVehicleCapable != preparedVehicleCapable)) {
            throw new IllegalArgumentException("incomplete accepted Core/prepared coverage receipt");
        }
        // Each required root must pass CanonicalSha256.isSha256, and the first invalid one throws
        // with its field name.
        this.corePlanRootSha256 = requireRoot(corePlanRoot, "corePlanRootSha256");
        this.coreChunkIndexRootSha256 = requireRoot(coreChunkIndexRoot, "coreChunkIndexRootSha256");
        // Optional roots go through requireOptionalRoot instead, so the empty string is allowed
        // here.
        this.coreReservationChunkIndexRootSha256 = requireOptionalRoot(
                coreReservationChunkIndexRoot, "coreReservationChunkIndexRootSha256");
        this.coreBasePlanRootSha256 = requireRoot(coreBasePlanRoot, "coreBasePlanRootSha256");
        this.coreBaseChunkIndexRootSha256 =
                requireRoot(coreBaseChunkIndexRoot, "coreBaseChunkIndexRootSha256");
        this.coreBaseReceiptRootSha256 =
                requireRoot(coreBaseReceiptRoot, "coreBaseReceiptRootSha256");
        this.corePhysicalSignReceiptRootSha256 = requireOptionalRoot(
                corePhysicalSignReceiptRoot, "corePhysicalSignReceiptRootSha256");
        this.bridgeSupportExtensionPlanRootSha256 = requireRoot(
                bridgeSupportExtensionPlanRoot, "bridgeSupportExtensionPlanRootSha256");
        this.bridgeSupportExtensionReceiptRootSha256 = requireRoot(
                bridgeSupportExtensionReceiptRoot, "bridgeSupportExtensionReceiptRootSha256");
        this.bridgeSupportExtensionLimitsRootSha256 = requireRoot(
                bridgeSupportExtensionLimitsRoot, "bridgeSupportExtensionLimitsRootSha256");
        this.coreChunkRootSha256 = requireRoot(coreChunkRoot, "coreChunkRootSha256");
        this.preparedPlanRootSha256 = requireRoot(preparedPlanRoot, "preparedPlanRootSha256");
        this.preparedSliceRootSha256 = requireRoot(preparedSliceRoot, "preparedSliceRootSha256");
        this.materialPaletteRootSha256 = requireRoot(materialPaletteRoot, "materialPaletteRootSha256");
        this.protectionMaskRootSha256 = requireRoot(protectionMaskRoot, "protectionMaskRootSha256");
        this.structureProofRootSha256 = requireRoot(structureProofRoot, "structureProofRootSha256");
        this.bindingRootSha256 = requireRoot(bindingRoot, "bindingRootSha256");
        this.limitsRootSha256 = requireRoot(limitsRoot, "limitsRootSha256");
        // Hash input order is fixed: budget version, location, counts, flags, work units, outcome
        // name, then every root. The outcome enters by enum name, so renaming a failure constant
        // changes receipt roots.
        this.receiptRootSha256 = new CanonicalSha256(
                "dtc-road-network:core-prepared-chunk-write-coverage-receipt:v1")
                .put((long) CorePreparedChunkWriteCoverageLimits.BUDGET_VERSION).put(dimension)
                .put(destinationChunk.x()).put(destinationChunk.z())
                .put(coreClaimsSubmitted)
                .put(coreClaimsExamined).put(preparedWritesSubmitted)
                .put(preparedWritesExamined).put(writesMatched)
                .put(routeSurfaceClaimsExamined).put(gatewayTransitionClaimsExamined)
                .put(physicalStructureClaimsExamined)
                .put(bridgeSupportExtensionClaimsExamined)
                .put(physicalSignClaimsExamined).put(coreVehicleCapable)
                .put(preparedVehicleCapable)
                .put(workUnits)
                .put(failure.name()).put(corePlanRootSha256)
                .put(coreChunkIndexRootSha256).put(coreReservationChunkIndexRootSha256)
                .put(coreBasePlanRootSha256).put(coreBaseChunkIndexRootSha256)
                .put(coreBaseReceiptRootSha256).put(corePhysicalSignReceiptRootSha256)
                .put(bridgeSupportExtensionPlanRootSha256)
                .put(bridgeSupportExtensionReceiptRootSha256)
                .put(bridgeSupportExtensionLimitsRootSha256)
                .put(coreChunkRootSha256).put(preparedPlanRootSha256)
                .put(preparedSliceRootSha256).put(materialPaletteRootSha256)
                .put(protectionMaskRootSha256).put(structureProofRootSha256)
                .put(bindingRootSha256).put(limitsRootSha256)
                .finish();
    }

    /**
     * Not stored: this reports the current constant, which is also the value the receipt root
     * hashed.
     */
    public int budgetVersion() { return CorePreparedChunkWriteCoverageLimits.BUDGET_VERSION; }
    public String dimension() { return dimension; }
    public ChunkKey destinationChunk() { return destinationChunk; }
    public int coreClaimsSubmitted() { return coreClaimsSubmitted; }
    public int coreClaimsExamined() { return coreClaimsExamined; }
    public int preparedWritesSubmitted() { return preparedWritesSubmitted; }
    public int preparedWritesExamined() { return preparedWritesExamined; }
    public int writesMatched() { return writesMatched; }
    public int routeSurfaceClaimsExamined() { return routeSurfaceClaimsExamined; }
    public int gatewayTransitionClaimsExamined() { return gatewayTransitionClaimsExamined; }
    public int physicalStructureClaimsExamined() { return physicalStructureClaimsExamined; }
    public int bridgeSupportExtensionClaimsExamined() { return bridgeSupportExtensionClaimsExamined; }
    public int physicalSignClaimsExamined() { return physicalSignClaimsExamined; }
    public boolean coreVehicleCapable() { return coreVehicleCapable; }
    public boolean preparedVehicleCapable() { return preparedVehicleCapable; }
    public long workUnits() { return workUnits; }
    public CorePreparedChunkWriteCoverageFailure outcome() { return outcome; }
    public String corePlanRootSha256() { return corePlanRootSha256; }
    public String coreChunkIndexRootSha256() { return coreChunkIndexRootSha256; }
    public String coreReservationChunkIndexRootSha256() { return coreReservationChunkIndexRootSha256; }
    public String coreBasePlanRootSha256() { return coreBasePlanRootSha256; }
    public String coreBaseChunkIndexRootSha256() { return coreBaseChunkIndexRootSha256; }
    public String coreBaseReceiptRootSha256() { return coreBaseReceiptRootSha256; }
    public String corePhysicalSignReceiptRootSha256() { return corePhysicalSignReceiptRootSha256; }
    public String bridgeSupportExtensionPlanRootSha256() { return bridgeSupportExtensionPlanRootSha256; }
    public String bridgeSupportExtensionReceiptRootSha256() { return bridgeSupportExtensionReceiptRootSha256; }
    public String bridgeSupportExtensionLimitsRootSha256() { return bridgeSupportExtensionLimitsRootSha256; }
    public String coreChunkRootSha256() { return coreChunkRootSha256; }
    public String preparedPlanRootSha256() { return preparedPlanRootSha256; }
    public String preparedSliceRootSha256() { return preparedSliceRootSha256; }
    public String materialPaletteRootSha256() { return materialPaletteRootSha256; }
    public String protectionMaskRootSha256() { return protectionMaskRootSha256; }
    public String structureProofRootSha256() { return structureProofRootSha256; }
    public String bindingRootSha256() { return bindingRootSha256; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public String receiptRootSha256() { return receiptRootSha256; }

    /**
     * Returns the input unchanged so that it can be assigned inline.
     */
    private static String requireRoot(String root, String name) {
        if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException("invalid " + name);
        return root;
    }

    // Empty means absent; null is rejected.
    private static String requireOptionalRoot(String root, String name) {
        // Null throws, and an empty string passes without the hash-format check. Anything else
        // must be a valid SHA-256 string.
        if (root == null || (!root.isEmpty() && !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return root;
    }

    /**
     * Accepts at most 256 characters of the form namespace:path, using lowercase letters, digits
     * and _ . - (the path may also use /), e.g. "abc:def/ghi". The null test runs first because
     * matches would otherwise throw NullPointerException.
     */
    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid Core/prepared coverage dimension");
        }
        return value;
    }
}
