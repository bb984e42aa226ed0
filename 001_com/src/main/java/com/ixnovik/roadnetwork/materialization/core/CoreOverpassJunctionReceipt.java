/*
 * Records one run's input and output fingerprints and its counters in an immutable receipt, checks
 * that the counters agree, and seals everything into a single SHA-256 root. The first constructor
 * reads the source roots and submitted counts straight from the input objects and takes the
 * examined and bound counters from the caller. The second rebuilds the receipt from values that
 * were already extracted and checks every root with a label naming its field. Both constructors
 * assign every field, then call validate, then calculateRoot, so the root is computed only over a
 * receipt that passed validation. Any non-NONE outcome needs only the bounds checks, while NONE
 * also requires that every submitted item was fully accounted for.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.BoundOverpassClearance;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Every field is final and only package-local code can construct it, so each instance goes through
 * validate and carries a root that matches its fields.
 */
public final class CoreOverpassJunctionReceipt {
    /**
     * calculateRoot does not read this constant, so changing it alone leaves every computed root
     * unchanged.
     */
    public static final int RECEIPT_VERSION = 1;

    /**
     * Input fingerprints; each must pass CanonicalSha256.isSha256, except the reservation index
     * root, which may also be empty.
     */
    private final String basePlanRootSha256;
    private final String baseChunkIndexRootSha256;
    private final String baseReservationChunkIndexRootSha256;
    private final String junctionSetRootSha256;
    private final String junctionArtifactSha256;
    private final String verifiedTopologyRootSha256;
    private final String physicalPlanRootSha256;
    private final String physicalChunkIndexRootSha256;
    private final String physicalManifestSetRootSha256;
    private final String clearanceRootSha256;
    private final String clearanceReceiptRootSha256;
    private final String clearanceChunkIndexRootSha256;
    private final String sourceDescriptorRootSha256;
    private final String limitsRootSha256;
    /**
     * Fingerprint of the produced chunk index; in the first constructor it is the only root passed
     * in directly instead of read from an input object.
     */
    private final String outputChunkIndexRootSha256;

    /**
     * Submitted totals; the first constructor reads them from the junction binding and the
     * clearance rather than trusting the caller, and validate uses them as upper bounds for the
     * examined counters.
     */
    private final int plansSubmitted, junctionsSubmitted, writesSubmitted, sourceChunksSubmitted;
    private final int underdeckCellsSubmitted, headroomCellsSubmitted;
    /**
     * Progress counters that validate requires to shrink along the pipeline: examined never
     * exceeds submitted, published never exceeds examined, issued never exceeds writes examined,
     * and assembled never exceeds issued.
     */
    private final int plansExamined, junctionsExamined, writesExamined, sourceChunksExamined, sourceChunksPublished;
    private final int decisionsIssued, decisionsAssembled, overpassesExamined, overpassWritesExamined;
    /**
     * Writes skipped as non-overpass; with a NONE outcome, overpassWritesExamined plus this count
     * must equal writesSubmitted.
     */
    private final int nonOverpassWritesIgnored;
    private final int affectedCoreChunksExamined, affectedCoreClaimsExamined, affectedReservationsExamined;
    private final int affectedPhysicalChunksExamined, affectedPhysicalClaimsExamined;
    /**
     * Solid classifications; ordinaryLowerClearanceCoreBacked is a subset of coreBackedRegular and
     * must be at most that value, and regular plus underdeck plus headroom must not exceed
     * outputCellsPrepared.
     */
    private final int coreBackedRegular, ordinaryLowerClearanceCoreBacked, coreBackedUnderdeck;
    /**
     * When the outcome is NONE this must equal headroomCellsSubmitted, just as coreBackedUnderdeck
     * must equal underdeckCellsSubmitted.
     */
    private final int writeFreeHeadroom;
    /**
     * Bound cells by kind; their sum may not exceed outputCellsPrepared, and clearanceCellsBound
     * must equal ordinaryLowerClearanceCoreBacked plus coreBackedUnderdeck plus writeFreeHeadroom.
     */
    private final int roadSurfaceCellsBound, pedestrianSurfaceCellsBound, clearanceCellsBound;
    private final int markingCellsBound, supportCellsBound, outputChunksPrepared, outputCellsPrepared;
    /**
     * Must equal the sum of twelve examined and issued counters that validate computes, and must
     * stay at or below CoreOverpassJunctionLimits.HARD_MAX_WORK_UNITS.
     */
    private final long workUnits;
    /**
     * NONE marks a complete run and turns on the full completeness check; any other value keeps
     * only the bounds and consistency checks.
     */
    private final CoreOverpassJunctionFailure outcome;
    /**
     * Computed last, from every other field, so any change to a field or to the put order in
     * calculateRoot yields a different root.
     */
    private final String rootSha256;

    /**
     * Derives the fourteen source roots and six submitted counts from the live inputs, so callers
     * cannot misstate them. Throws NullPointerException for a missing input or outcome, and
     * IllegalArgumentException when a root is malformed or the counters disagree.
     */
    CoreOverpassJunctionReceipt(
            CoreRoadWritePlan plan, DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology, PhysicalStructurePlan physicalPlan,
            BoundOverpassClearance clearance, CoreOverpassJunctionLimits limits,
            int plansExamined, int junctionsExamined, int writesExamined,
            int sourceChunksExamined, int sourceChunksPublished,
            int decisionsIssued, int decisionsAssembled, int overpassesExamined,
            int overpassesWritesExamined, int nonOverpassWritesIgnored,
            int affectedCoreChunksExamined, int affectedCoreClaimsExamined,
            int affectedReservationsExamined, int affectedPhysicalChunksExamined,
            int affectedPhysicalClaimsExamined, int coreBackedRegular,
            int ordinaryLowerClearanceCoreBacked, int coreBackedUnderdeck,
            int writeFreeHeadroom, int roadSurfaceCellsBound,
            int pedestrianSurfaceCellsBound, int clearanceCellsBound,
            int markingCellsBound, int supportCellsBound,
            int outputChunksPrepared, int outputCellsPrepared, long workUnits,
            CoreOverpassJunctionFailure outcome, String outputChunkIndexRoot) {
        // These checks run before any accessor call, so a missing input fails with a labelled
        // NullPointerException instead of failing inside the dereference below.
        Objects.requireNonNull(plan, "base");
        Objects.requireNonNull(junctions, "junctions");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(physicalPlan, "physical");
        Objects.requireNonNull(clearance, "clearance");
        Objects.requireNonNull(limits, "limits");
        this.basePlanRootSha256 = plan.rootSha256();
        this.baseChunkIndexRootSha256 = plan.chunkIndexRootSha256();
        // A plan without a reservation index is recorded as an empty string, which validate
        // accepts in place of a hash.
        this.baseReservationChunkIndexRootSha256 = plan
                .reservationChunkIndexRootSha256().orElse("");
        this.junctionSetRootSha256 = junctions.binding().setRootSha256();
        this.junctionArtifactSha256 = junctions.artifactSha256();
        this.verifiedTopologyRootSha256 = topology.rootSha256();
        this.physicalPlanRootSha256 = physicalPlan.rootSha256();
        this.physicalChunkIndexRootSha256 = physicalPlan.chunkIndexRootSha256();
        this.physicalManifestSetRootSha256 = physicalPlan
                .manifestSetRootSha256();
        this.clearanceRootSha256 = clearance.rootSha256();
        this.clearanceReceiptRootSha256 = clearance.receipt().rootSha256();
        this.clearanceChunkIndexRootSha256 = clearance.chunkIndexRootSha256();
        this.sourceDescriptorRootSha256 = clearance.sourceDescriptor()
                .rootSha256();
        this.limitsRootSha256 = limits.rootSha256();
        // The only root checked here with its own label; roots read from the inputs are checked
        // afterwards in validate under the generic label.
        this.outputChunkIndexRootSha256 = requireRoot(
                outputChunkIndexRoot, "outputChunkIndexRootSha256");

        // Submitted counts come from the junction binding and clearance objects, which are the
        // same ones whose roots are recorded above, so totals and fingerprints describe the same
        // inputs.
        this.plansSubmitted = junctions.binding().planCount();
        this.junctionsSubmitted = junctions.binding().junctionCount();
        this.writesSubmitted = junctions.binding().writeCount();
        this.sourceChunksSubmitted = junctions.binding().chunkCount();
        this.underdeckCellsSubmitted = clearance.underdeckCellCount();
        this.headroomCellsSubmitted = clearance.headroomCellCount();
        this.plansExamined = plansExamined;
        this.junctionsExamined = junctionsExamined;
        this.writesExamined = writesExamined;
        this.sourceChunksExamined = sourceChunksExamined;
        this.sourceChunksPublished = sourceChunksPublished;
        this.decisionsIssued = decisionsIssued;
        this.decisionsAssembled = decisionsAssembled;
        this.overpassesExamined = overpassesExamined;
        // The parameter is named overpassesWritesExamined but fills overpassWritesExamined.
        this.overpassWritesExamined = overpassesWritesExamined;
        this.nonOverpassWritesIgnored = nonOverpassWritesIgnored;
        this.affectedCoreChunksExamined = affectedCoreChunksExamined;
        this.affectedCoreClaimsExamined = affectedCoreClaimsExamined;
        this.affectedReservationsExamined = affectedReservationsExamined;
        this.affectedPhysicalChunksExamined =
                affectedPhysicalChunksExamined;
        this.affectedPhysicalClaimsExamined = affectedPhysicalClaimsExamined;
        this.coreBackedRegular = coreBackedRegular;
        this.ordinaryLowerClearanceCoreBacked =
                ordinaryLowerClearanceCoreBacked;
        this.coreBackedUnderdeck = coreBackedUnderdeck;
        this.writeFreeHeadroom = writeFreeHeadroom;
        this.roadSurfaceCellsBound = roadSurfaceCellsBound;
        this.pedestrianSurfaceCellsBound = pedestrianSurfaceCellsBound;
        this.clearanceCellsBound = clearanceCellsBound;
        this.markingCellsBound = markingCellsBound;
        this.supportCellsBound = supportCellsBound;
        this.outputChunksPrepared = outputChunksPrepared;
        this.outputCellsPrepared = outputCellsPrepared;
        this.workUnits = workUnits;
        // outcome must be assigned before validate, because validate reads it to decide whether
        // the completeness check applies.
        this.outcome = Objects.requireNonNull(outcome, "outcome");
        // validate runs before calculateRoot, so a root is never computed for an inconsistent
        // receipt.
        validate();
        this.rootSha256 = calculateRoot();
    }

    /**
     * Rebuilds a receipt from extracted values, including the submitted counts, so unlike the
     * first constructor it trusts nothing it is given until it has checked it.
     */
    CoreOverpassJunctionReceipt(
            String basePlanRootSha256, String baseChunkIndexRootSha256,
            String baseReservationChunkIndexRootSha256,
            String junctionSetRootSha256, String junctionArtifactSha256,
            String verifiedTopologyRootSha256, String physicalPlanRootSha256,
            String physicalChunkIndexRootSha256,
            String physicalManifestSetRootSha256, String clearanceRootSha256,
            String clearanceReceiptRootSha256,
            String clearanceChunkIndexRootSha256,
            String sourceDescriptorRootSha256, String limitsRootSha256,
            String outputChunkIndexRootSha256, int plansSubmitted,
            int junctionsSubmitted, int writesSubmitted,
            int sourceChunksSubmitted, int underdeckCellsSubmitted,
            int headroomCellsSubmitted, int plansExamined,
            int junctionsExamined, int writesExamined,
            int sourceChunksExamined, int sourceChunksPublished,
            int decisionsIssued, int decisionsAssembled,
            int overpassesExamined, int overpassesWritesExamined,
            int nonOverpassWritesIgnored, int affectedCoreChunksExamined,
            int affectedCoreClaimsExamined, int affectedReservationsExamined,
            int affectedPhysicalChunksExamined,
            int affectedPhysicalClaimsExamined, int coreBackedRegular,
            int ordinaryLowerClearanceCoreBacked, int coreBackedUnderdeck,
            int writeFreeHeadroom, int roadSurfaceCellsBound,
            int pedestrianSurfaceCellsBound, int clearanceCellsBound,
            int markingCellsBound, int supportCellsBound,
            int outputChunksPrepared, int outputCellsPrepared, long workUnits,
            CoreOverpassJunctionFailure outcome) {
        // Each root is checked as it is assigned, with its own field name in the message, so a bad
        // value is reported precisely before the generic recheck in validate.
        this.basePlanRootSha256 = requireRoot(
                basePlanRootSha256, "basePlanRootSha256");
        this.baseChunkIndexRootSha256 = requireRoot(
                baseChunkIndexRootSha256, "baseChunkIndexRootSha256");
        // The null check comes first so a null reservation root raises IllegalArgumentException
        // rather than a NullPointerException from isEmpty.
        if (baseReservationChunkIndexRootSha256 == null) {
            throw new IllegalArgumentException(
                    "invalid baseReservationChunkIndexRootSha256");
        }
        // An empty reservation root is kept as is; any other value must be a well-formed hash.
        this.baseReservationChunkIndexRootSha256 =
                baseReservationChunkIndexRootSha256.isEmpty() ? ""
                : requireRoot(baseReservationChunkIndexRootSha256,
                        "baseReservationChunkIndexRootSha256");
        this.junctionSetRootSha256 = requireRoot(
                junctionSetRootSha256, "junctionSetRootSha256");
        this.junctionArtifactSha256 = requireRoot(
                junctionArtifactSha256, "junctionArtifactSha256");
        this.verifiedTopologyRootSha256 = requireRoot(
                verifiedTopologyRootSha256, "verifiedTopologyRootSha256");
        this.physicalPlanRootSha256 = requireRoot(
                physicalPlanRootSha256, "physicalPlanRootSha256");
        this.physicalChunkIndexRootSha256 = requireRoot(
                physicalChunkIndexRootSha256, "physicalChunkIndexRootSha256");
        this.physicalManifestSetRootSha256 = requireRoot(
                physicalManifestSetRootSha256, "physicalManifestSetRootSha256");
        this.clearanceRootSha256 = requireRoot(
                clearanceRootSha256, "clearanceRootSha256");
        this.clearanceReceiptRootSha256 = requireRoot(
                clearanceReceiptRootSha256, "clearanceReceiptRootSha256");
        this.clearanceChunkIndexRootSha256 = requireRoot(
                clearanceChunkIndexRootSha256, "clearanceChunkIndexRootSha256");
        this.sourceDescriptorRootSha256 = requireRoot(
                sourceDescriptorRootSha256, "sourceDescriptorRootSha256");
        this.limitsRootSha256 = requireRoot(
                limitsRootSha256, "limitsRootSha256");
        this.outputChunkIndexRootSha256 = requireRoot(
                outputChunkIndexRootSha256, "outputChunkIndexRootSha256");
        this.plansSubmitted = plansSubmitted;
        this.junctionsSubmitted = junctionsSubmitted;
        this.writesSubmitted = writesSubmitted;
        this.sourceChunksSubmitted = sourceChunksSubmitted;
        this.underdeckCellsSubmitted = underdeckCellsSubmitted;
        this.headroomCellsSubmitted = headroomCellsSubmitted;
        this.plansExamined = plansExamined;
        this.junctionsExamined = junctionsExamined;
        this.writesExamined = writesExamined;
        this.sourceChunksExamined = sourceChunksExamined;
        this.sourceChunksPublished = sourceChunksPublished;
        this.decisionsIssued = decisionsIssued;
        this.decisionsAssembled = decisionsAssembled;
        this.overpassesExamined = overpassesExamined;
        this.overpassWritesExamined = overpassesWritesExamined;
        this.nonOverpassWritesIgnored = nonOverpassWritesIgnored;
        this.affectedCoreChunksExamined = affectedCoreChunksExamined;
        this.affectedCoreClaimsExamined = affectedCoreClaimsExamined;
        this.affectedReservationsExamined = affectedReservationsExamined;
        this.affectedPhysicalChunksExamined =
                affectedPhysicalChunksExamined;
        this.affectedPhysicalClaimsExamined = affectedPhysicalClaimsExamined;
        this.coreBackedRegular = coreBackedRegular;
        this.ordinaryLowerClearanceCoreBacked =
                ordinaryLowerClearanceCoreBacked;
        this.coreBackedUnderdeck = coreBackedUnderdeck;
        this.writeFreeHeadroom = writeFreeHeadroom;
        this.roadSurfaceCellsBound = roadSurfaceCellsBound;
        this.pedestrianSurfaceCellsBound = pedestrianSurfaceCellsBound;
        this.clearanceCellsBound = clearanceCellsBound;
        this.markingCellsBound = markingCellsBound;
        this.supportCellsBound = supportCellsBound;
        this.outputChunksPrepared = outputChunksPrepared;
        this.outputCellsPrepared = outputCellsPrepared;
        this.workUnits = workUnits;
        this.outcome = Objects.requireNonNull(outcome, "outcome");
        validate();
        // Computed only after validate has passed, matching the first constructor.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Hashes a fixed domain label followed by every root, every counter and the outcome's enum
     * name in a fixed order. Reordering, adding or removing a put, or renaming an outcome
     * constant, changes every root produced afterwards.
     */
    private String calculateRoot() {
        return new CanonicalSha256(
                "dtc-road-network:core-overpass-junction-receipt:v1")
                .put(1L).put(1L).put(basePlanRootSha256)
                .put(baseChunkIndexRootSha256)
                .put(baseReservationChunkIndexRootSha256)
                .put(junctionSetRootSha256).put(junctionArtifactSha256)
                .put(verifiedTopologyRootSha256).put(physicalPlanRootSha256)
                .put(physicalChunkIndexRootSha256)
                .put(physicalManifestSetRootSha256)
                .put(clearanceRootSha256).put(clearanceReceiptRootSha256)
                .put(clearanceChunkIndexRootSha256)
                .put(sourceDescriptorRootSha256).put(limitsRootSha256)
                .put(outputChunkIndexRootSha256)
                .put(plansSubmitted).put(junctionsSubmitted)
                .put(writesSubmitted).put(sourceChunksSubmitted)
                .put(underdeckCellsSubmitted).put(headroomCellsSubmitted)
                .put(plansExamined).put(junctionsExamined).put(writesExamined)
                .put(sourceChunksExamined).put(sourceChunksPublished)
                .put(decisionsIssued).put(decisionsAssembled)
                .put(overpassesExamined).put(overpassWritesExamined)
                .put(nonOverpassWritesIgnored)
                .put(affectedCoreChunksExamined)
                .put(affectedCoreClaimsExamined)
                .put(affectedReservationsExamined)
                .put(affectedPhysicalChunksExamined)
                .put(affectedPhysicalClaimsExamined)
                .put(coreBackedRegular).put(ordinaryLowerClearanceCoreBacked)
                .put(coreBackedUnderdeck).put(writeFreeHeadroom)
                .put(roadSurfaceCellsBound).put(pedestrianSurfaceCellsBound)
                .put(clearanceCellsBound).put(markingCellsBound)
                .put(supportCellsBound).put(outputChunksPrepared)
                .put(outputCellsPrepared).put(workUnits).put(outcome.name())
                .finish();
    }

    /**
     * Throws IllegalArgumentException if a root is malformed, if any counter that feeds a sum is
     * negative, if a bounds check fails, or if the outcome is NONE while the run is incomplete.
     * The int additions in the completeness check can also throw ArithmeticException if they
     * overflow.
     */
    private void validate() {
        // Re-checks all required roots, which covers the first constructor, where most roots come
        // from the inputs without a check of their own.
        for (String root : new String[] {
                basePlanRootSha256, baseChunkIndexRootSha256,
                junctionSetRootSha256, junctionArtifactSha256,
                verifiedTopologyRootSha256, physicalPlanRootSha256,
                physicalChunkIndexRootSha256, physicalManifestSetRootSha256,
                clearanceRootSha256, clearanceReceiptRootSha256,
                clearanceChunkIndexRootSha256, sourceDescriptorRootSha256,
                limitsRootSha256, outputChunkIndexRootSha256 }) {
            requireRoot(root, "receipt source root");
        }
        // The reservation root is optional, so it is checked only when not empty.
        if (!baseReservationChunkIndexRootSha256.isEmpty()) {
            requireRoot(baseReservationChunkIndexRootSha256,
                    "baseReservationChunkIndexRootSha256");
        }
        // The work total leaves out overpassesExamined, the overpass and non-overpass write split,
        // the classification counts and the bound-cell counts. Adding any counter here changes
        // which workUnits value a receipt must carry.
        long expectedWork = sum(
                plansExamined, junctionsExamined, writesExamined,
                decisionsIssued, decisionsAssembled,
                sourceChunksExamined, sourceChunksPublished,
                affectedCoreChunksExamined, affectedCoreClaimsExamined,
                affectedReservationsExamined,
                affectedPhysicalChunksExamined,
                affectedPhysicalClaimsExamined);
        // sum rejects negative values, so a negative bound-cell counter fails here with "negative
        // receipt counter" before the main condition runs.
        long cells = sum(roadSurfaceCellsBound, pedestrianSurfaceCellsBound,
                clearanceCellsBound, markingCellsBound, supportCellsBound);
        // Solids: regular, underdeck and write-free headroom cells. The lower-clearance count is
        // left out because it is already counted within coreBackedRegular.
        long solids = sum(coreBackedRegular, coreBackedUnderdeck,
                writeFreeHeadroom);
        // Clearance cells are expected to be the lower-clearance regular cells plus every
        // underdeck and headroom cell; for example 1 + 2 + 1 = 4.
        long clearanceEquivalent = sum(ordinaryLowerClearanceCoreBacked,
                coreBackedUnderdeck, writeFreeHeadroom);
        // Worked example of a complete run: 10 writes submitted, 6 overpass and 4 non-overpass,
        // and 6 output cells prepared. The solids are 3 regular, 2 underdeck and 1 headroom, which
        // sums to 6 and matches 2 underdeck and 1 headroom submitted. Cells are 4 clearance plus 2
        // of other kinds, also 6. Every examined and published count must equal its submitted
        // total.
        boolean complete = plansExamined == plansSubmitted
                && junctionsExamined == junctionsSubmitted
                && writesExamined == writesSubmitted
                && sourceChunksExamined == sourceChunksSubmitted
                && sourceChunksPublished == sourceChunksSubmitted
                && decisionsIssued == writesSubmitted
                && decisionsAssembled == writesSubmitted
                && overpassesExamined > 0
                && writesSubmitted == Math.addExact(
                overpassWritesExamined, nonOverpassWritesIgnored)
                && overpassWritesExamined == outputCellsPrepared
                && outputCellsPrepared == solids
                && outputCellsPrepared == cells
                && coreBackedUnderdeck == underdeckCellsSubmitted
                && writeFreeHeadroom == headroomCellsSubmitted
                && Math.addExact(coreBackedUnderdeck, writeFreeHeadroom)
                == Math.addExact(
                underdeckCellsSubmitted, headroomCellsSubmitted);
        // Throws when any bound fails, or when the outcome is NONE but the run is incomplete. A
        // failure outcome with partial counts passes, provided the counts stay within these
        // bounds. For example, 3 of 5 plans examined is accepted with a failure outcome but
        // rejected with NONE.
        if (!(partial(plansSubmitted, plansExamined)
                && partial(junctionsSubmitted, junctionsExamined)
                && partial(writesSubmitted, writesExamined)
                && partial(sourceChunksSubmitted, sourceChunksExamined)
                && partial(sourceChunksExamined, sourceChunksPublished)
                && partial(writesExamined, decisionsIssued)
                && partial(decisionsIssued, decisionsAssembled)
                && overpassesExamined >= 0
                && overpassWritesExamined >= 0
                && nonOverpassWritesIgnored >= 0
                && affectedCoreChunksExamined >= 0
                && affectedCoreClaimsExamined >= 0
                && affectedReservationsExamined >= 0
                && affectedPhysicalChunksExamined >= 0
                && affectedPhysicalClaimsExamined >= 0
                && coreBackedRegular >= 0
                && coreBackedUnderdeck >= 0
                && writeFreeHeadroom >= 0
                && ordinaryLowerClearanceCoreBacked >= 0
                && ordinaryLowerClearanceCoreBacked <= coreBackedRegular
                && clearanceCellsBound
                == clearanceEquivalent
                && cells <= outputCellsPrepared
                && solids <= outputCellsPrepared
                && outputChunksPrepared >= 0
                && outputChunksPrepared <= outputCellsPrepared
                && outputCellsPrepared >= 0
                && outputCellsPrepared <= overpassWritesExamined
                && workUnits == expectedWork
                && workUnits >= 0L
                && workUnits <= CoreOverpassJunctionLimits
                .HARD_MAX_WORK_UNITS)
                || (outcome == CoreOverpassJunctionFailure.NONE
                && !complete)) {
            throw new IllegalArgumentException(
                    "invalid Core OVERPASS junction receipt");
        }
    }

    /**
     * Adds counters into a long using exact addition and rejects any negative value, so a negative
     * counter fails with its own message instead of lowering a total.
     */
    private static long sum(int... values) {
        long result = 0L;
        for (int value : values) {
            if (value < 0) {
                throw new IllegalArgumentException("negative receipt counter");
            }
            result = Math.addExact(result, value);
        }
        return result;
    }

    /**
     * True only when both numbers are non-negative and value does not exceed total; for example
     * (5, 3) is true, (3, 5) is false and (0, 0) is true.
     */
    private static boolean partial(int total, int value) {
        return total >= 0 && value >= 0 && value <= total;
    }

    /**
     * Returns the argument unchanged so that it can be validated and assigned in a single
     * expression; the label only affects the exception message.
     */
    private static String requireRoot(String root, String label) {
        if (!CanonicalSha256.isSha256(root)) throw new IllegalArgumentException(
                "invalid " + label);
        return root;
    }

    /**
     * Plain accessors with no copying or computation; every value they return already passed
     * validate when the receipt was built.
     */
    public String basePlanRootSha256() { return basePlanRootSha256; }
    public String baseChunkIndexRootSha256() { return baseChunkIndexRootSha256; }
    public String baseReservationChunkIndexRootSha256() {
        return baseReservationChunkIndexRootSha256;
    }
    public String junctionSetRootSha256() { return junctionSetRootSha256; }
    public String junctionArtifactSha256() { return junctionArtifactSha256; }
    public String verifiedTopologyRootSha256() {
        return verifiedTopologyRootSha256;
    }
    public String physicalPlanRootSha256() { return physicalPlanRootSha256; }
    public String physicalChunkIndexRootSha256() {
        return physicalChunkIndexRootSha256;
    }
    public String physicalManifestSetRootSha256() {
        return physicalManifestSetRootSha256;
    }
    public String clearanceRootSha256() { return clearanceRootSha256; }
    public String clearanceReceiptRootSha256() {
        return clearanceReceiptRootSha256;
    }
    public String clearanceChunkIndexRootSha256() {
        return clearanceChunkIndexRootSha256;
    }
    public String sourceDescriptorRootSha256() {
        return sourceDescriptorRootSha256;
    }
    public String limitsRootSha256() { return limitsRootSha256; }
    public String outputChunkIndexRootSha256() {
        return outputChunkIndexRootSha256;
    }
    public int plansSubmitted() { return plansSubmitted; }
    public int junctionsSubmitted() { return junctionsSubmitted; }
    public int writesSubmitted() { return writesSubmitted; }
    public int sourceChunksSubmitted() { return sourceChunksSubmitted; }
    public int underdeckCellsSubmitted() { return underdeckCellsSubmitted; }
    public int headroomCellsSubmitted() { return headroomCellsSubmitted; }
    public int plansExamined() { return plansExamined; }
    public int junctionsExamined() { return junctionsExamined; }
    public int writesExamined() { return writesExamined; }
    public int sourceChunksExamined() { return sourceChunksExamined; }
    public int sourceChunksPublished() { return sourceChunksPublished; }
    public int decisionsIssued() { return decisionsIssued; }
    public int decisionsAssembled() { return decisionsAssembled; }
    public int overpassesExamined() { return overpassesExamined; }
    public int overpassWritesExamined() { return overpassWritesExamined; }
    public int nonOverpassWritesIgnored() {
        return nonOverpassWritesIgnored;
    }
    public int affectedCoreChunksExamined() {
        return affectedCoreChunksExamined;
    }
    public int affectedCoreClaimsExamined() {
        return affectedCoreClaimsExamined;
    }
    public int affectedReservationsExamined() {
        return affectedReservationsExamined;
    }
    public int affectedPhysicalChunksExamined() {
        return affectedPhysicalChunksExamined;
    }
    public int affectedPhysicalClaimsExamined() {
        return affectedPhysicalClaimsExamined;
    }
    public int coreBackedRegular() { return coreBackedRegular; }
    public int ordinaryLowerClearanceCoreBacked() {
        return ordinaryLowerClearanceCoreBacked;
    }
    public int coreBackedUnderdeck() { return coreBackedUnderdeck; }
    public int writeFreeHeadroom() { return writeFreeHeadroom; }
    public int roadSurfaceCellsBound() { return roadSurfaceCellsBound; }
    public int pedestrianSurfaceCellsBound() {
        return pedestrianSurfaceCellsBound;
    }
    public int clearanceCellsBound() { return clearanceCellsBound; }
    public int markingCellsBound() { return markingCellsBound; }
    public int supportCellsBound() { return supportCellsBound; }
    public int outputChunksPrepared() { return outputChunksPrepared; }
    public int outputCellsPrepared() { return outputCellsPrepared; }
    public long workUnits() { return workUnits; }
    /**
     * NONE means the run passed the completeness check in validate; any other value means only the
     * bounds were checked.
     */
    public CoreOverpassJunctionFailure outcome() { return outcome; }
    /**
     * The seal over every other field, calculated once at construction; two receipts with
     * identical fields and outcome produce the same value.
     */
    public String rootSha256() { return rootSha256; }
}
