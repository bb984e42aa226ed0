/*
 * Records one overpass-clearance binding run as a sealed receipt. The receipt holds input sizes
 * read from the source artifacts, counters reported by the caller, an outcome, and the SHA-256
 * roots of every input plus the output chunk index. The package-private create forwards to the
 * constructor, which copies the submitted counts, gathers the roots through the nested Roots
 * record and runs validate. Only after that does it hash the totals and the roots, in a fixed
 * order, into rootSha256. validate bounds each progress counter by its source count and requires
 * exact accounting when the outcome is NONE. Instances are immutable, and the three version
 * accessors return constant 1.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding;

import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.CapturedPhysicalEvidenceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.EvaluatedPhysicalEvidenceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.PreparedPhysicalEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.CapturedOverpassClearanceSnapshot;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.EvaluatedOverpassClearanceRules;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.PreparedOverpassClearanceDemand;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/** Digest-bound counters and source roots for overpass-clearance binding. */
public final class OverpassClearanceBindingReceipt {
    /**
     * Taken from the physical plan, not from the caller. validate rejects values below 1, and it
     * is hashed right after the three version markers.
     */
    private final long routeRevision;
    /**
     * The submitted counts down to underdeckRulesCellsSubmitted are read from the input artifacts
     * in the constructor. The upper bounds that validate applies to the caller's counters
     * therefore come from the artifacts themselves.
     */
    private final int plansSubmitted;
    private final int junctionsSubmitted;
    private final int writeOccurrencesSubmitted;
    private final int sourceChunksSubmitted;
    private final int physicalPlanChunksSubmitted;
    private final int physicalPlanClaimsSubmitted;
    /**
     * From here to underdeckRulesCellsSubmitted the counts are hashed and exposed. validate uses
     * only underdeckDemandCellsSubmitted of them, to require that every underdeck demand cell was
     * bound when the outcome is NONE.
     */
    private final int genericDemandChunksSubmitted;
    private final int genericDemandCellsSubmitted;
    private final int genericSnapshotChunksSubmitted;
    private final int genericSnapshotCellsSubmitted;
    private final int genericRulesChunksSubmitted;
    private final int genericRulesCellsSubmitted;
    private final int underdeckDemandChunksSubmitted;
    private final int underdeckDemandCellsSubmitted;
    private final int underdeckSnapshotChunksSubmitted;
    private final int underdeckSnapshotCellsSubmitted;
    private final int underdeckRulesChunksSubmitted;
    private final int underdeckRulesCellsSubmitted;
    /**
     * The counters from here to workUnits are supplied by the caller through create. Each one must
     * be non-negative, either through partial or through an explicit check in validate.
     */
    private final int plansExamined;
    private final int junctionsExamined;
    private final int writeOccurrencesExamined;
    /**
     * These two form a chain: decisionsIssued may not exceed writeOccurrencesExamined, and
     * decisionsAssembled may not exceed decisionsIssued. On a NONE outcome both must equal
     * writeOccurrencesSubmitted.
     */
    private final int decisionsIssued;
    private final int decisionsAssembled;
    private final int sourceChunksExamined;
    private final int sourceChunksPublished;
    /**
     * Bounded by the physical plan's chunk count and total writes. These counters are summed into
     * workUnits but are not part of the completeness test, so a NONE outcome does not require
     * every physical chunk to be examined.
     */
    private final int affectedPhysicalChunksExamined;
    private final int affectedPhysicalClaimsExamined;
    /**
     * Only checked for being non-negative. It is neither summed into workUnits nor part of
     * completeness.
     */
    private final int overpassesExamined;
    /**
     * On a NONE outcome this counter, ordinaryLowerClearanceIgnored and outputCellsPrepared must
     * add up exactly to writeOccurrencesSubmitted. Each write is then counted once as ignored or
     * once as prepared output.
     */
    private final int otherWritesIgnored;
    private final int ordinaryLowerClearanceIgnored;
    /**
     * On a NONE outcome this must equal underdeckDemandCellsSubmitted. Together with
     * headroomCellsBound it must also equal outputCellsPrepared.
     */
    private final int underdeckCellsBound;
    private final int headroomCellsBound;
    /**
     * Only the non-negative check applies. No relation to the other counters is enforced.
     */
    private final int outputChunksPrepared;
    private final int outputCellsPrepared;
    /**
     * Must equal the exact sum of the nine counters listed in validate and must not exceed
     * OverpassClearanceBindingLimits.HARD_MAX_WORK_UNITS.
     */
    private final long workUnits;
    /**
     * NONE is the only value that requires complete accounting. Any other outcome is accepted with
     * partial counters, as long as the bounds in validate still hold.
     */
    private final OverpassClearanceBindingFailure outcome;
    /**
     * Holds the source and output roots that the digest covers. The root accessors read from it.
     */
    private final Roots roots;
    /**
     * Digest over every counter, the outcome name and all roots. It is assigned last because it
     * needs all the other fields.
     */
    private final String rootSha256;

    /**
     * Private, so create is the only way to build a receipt.
     */
    private OverpassClearanceBindingReceipt(
            DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology,
            PhysicalStructurePlan physicalPlan, PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot, EvaluatedPhysicalEvidenceRules rules,
            PreparedOverpassClearanceDemand underdeckDemand, CapturedOverpassClearanceSnapshot underdeckSnapshot,
            EvaluatedOverpassClearanceRules underdeckRules, OverpassClearanceBindingLimits limits,
            int plansExamined, int junctionsExamined, int writeOccurrencesExamined,
            int decisionsIssued, int decisionsAssembled, int sourceChunksExamined,
            int sourceChunksPublished, int affectedPhysicalChunksExamined,
            int affectedPhysicalClaimsExamined, int overpassesExamined, int otherWritesIgnored,
            int ordinaryLowerClearanceIgnored, int underdeckCellsBound, int headroomCellsBound,
            int outputChunksPrepared, int outputCellsPrepared, long workUnits,
            OverpassClearanceBindingFailure outcome, String outputChunkIndexRootSha256) {
        // The inputs are null-checked before anything is read from them. The messages for
        // physicalPlan, demand, snapshot and rules differ from the parameter names ("physical",
        // "genericDemand" and so on).
        Objects.requireNonNull(junctions, "junctions");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(physicalPlan, "physical");
        Objects.requireNonNull(demand, "genericDemand");
        Objects.requireNonNull(snapshot, "genericSnapshot");
        Objects.requireNonNull(rules, "genericRules");
        Objects.requireNonNull(underdeckDemand, "underdeckDemand");
        Objects.requireNonNull(underdeckSnapshot, "underdeckSnapshot");
        Objects.requireNonNull(underdeckRules, "underdeckRules");
        Objects.requireNonNull(limits, "limits");
        // Every submitted count is copied from an input here, so the caller cannot report a
        // different input size than the artifacts carry.
        this.routeRevision = physicalPlan.routeRevision();
        // The four junction-side counts all come from the same binding() view of the decoded plan
        // set.
        this.plansSubmitted = junctions.binding().planCount();
        this.junctionsSubmitted = junctions.binding().junctionCount();
        this.writeOccurrencesSubmitted = junctions.binding().writeCount();
        this.sourceChunksSubmitted = junctions.binding().chunkCount();
        this.physicalPlanChunksSubmitted = physicalPlan.chunkCount();
        this.physicalPlanClaimsSubmitted = physicalPlan.totalWrites();
        this.genericDemandChunksSubmitted = demand.chunkCount();
        // Generic demand is measured by uniqueCellCount, while the other snapshots and rules use
        // cellCount.
        this.genericDemandCellsSubmitted = demand.uniqueCellCount();
        this.genericSnapshotChunksSubmitted = snapshot.chunkCount();
        this.genericSnapshotCellsSubmitted = snapshot.cellCount();
        this.genericRulesChunksSubmitted = rules.chunkCount();
        this.genericRulesCellsSubmitted = rules.cellCount();
        this.underdeckDemandChunksSubmitted = underdeckDemand.chunkCount();
        this.underdeckDemandCellsSubmitted = underdeckDemand.cellCount();
        this.underdeckSnapshotChunksSubmitted = underdeckSnapshot.chunkCount();
        this.underdeckSnapshotCellsSubmitted = underdeckSnapshot.cellCount();
        this.underdeckRulesChunksSubmitted = underdeckRules.chunkCount();
        this.underdeckRulesCellsSubmitted = underdeckRules.cellCount();
        this.plansExamined = plansExamined;
        this.junctionsExamined = junctionsExamined;
        this.writeOccurrencesExamined = writeOccurrencesExamined;
        this.decisionsIssued = decisionsIssued;
        this.decisionsAssembled = decisionsAssembled;
        this.sourceChunksExamined = sourceChunksExamined;
        this.sourceChunksPublished = sourceChunksPublished;
        this.affectedPhysicalChunksExamined = affectedPhysicalChunksExamined;
        this.affectedPhysicalClaimsExamined = affectedPhysicalClaimsExamined;
        this.overpassesExamined = overpassesExamined;
        this.otherWritesIgnored = otherWritesIgnored;
        this.ordinaryLowerClearanceIgnored = ordinaryLowerClearanceIgnored;
        this.underdeckCellsBound = underdeckCellsBound;
        this.headroomCellsBound = headroomCellsBound;
        this.outputChunksPrepared = outputChunksPrepared;
        this.outputCellsPrepared = outputCellsPrepared;
        this.workUnits = workUnits;
        // outcome is checked after the counters are copied but before roots and validation. A null
        // outcome throws NullPointerException before any hashing.
        this.outcome = Objects.requireNonNull(outcome, "outcome");
        // Every root is captured here, including the caller-supplied output chunk index root. The
        // Roots compact constructor rejects any that fails CanonicalSha256.isSha256.
        this.roots = Roots.capture(junctions, topology, physicalPlan, demand, snapshot, rules,
                underdeckDemand, underdeckSnapshot, underdeckRules, limits,
                outputChunkIndexRootSha256);
        // Runs once every field but rootSha256 is set, because it reads them. An invalid receipt
        // throws here, before any digest is computed.
        validate();
        // The domain tag comes first, then three 1L values that mirror formatVersion,
        // budgetVersion and compilerVersion. After that come routeRevision and the counters in
        // field order. Reordering, adding or dropping any put changes every digest this class
        // produces.
        CanonicalSha256 totals = new CanonicalSha256("dtc-road-network:overpass-clearance-binding-receipt:v1")
                .put(1L)
                .put(1L)
                .put(1L)
                .put(routeRevision)
                .put(plansSubmitted).put(junctionsSubmitted).put(writeOccurrencesSubmitted)
                .put(sourceChunksSubmitted).put(physicalPlanChunksSubmitted)
                .put(physicalPlanClaimsSubmitted)
                .put(genericDemandChunksSubmitted).put(genericDemandCellsSubmitted)
                .put(genericSnapshotChunksSubmitted).put(genericSnapshotCellsSubmitted)
                .put(genericRulesChunksSubmitted).put(genericRulesCellsSubmitted)
                .put(underdeckDemandChunksSubmitted).put(underdeckDemandCellsSubmitted)
                .put(underdeckSnapshotChunksSubmitted).put(underdeckSnapshotCellsSubmitted)
                .put(underdeckRulesChunksSubmitted).put(underdeckRulesCellsSubmitted)
                .put(plansExamined).put(junctionsExamined).put(writeOccurrencesExamined)
                .put(decisionsIssued).put(decisionsAssembled)
                .put(sourceChunksExamined).put(sourceChunksPublished)
                .put(affectedPhysicalChunksExamined).put(affectedPhysicalClaimsExamined)
                .put(overpassesExamined).put(otherWritesIgnored)
                .put(ordinaryLowerClearanceIgnored)
                .put(underdeckCellsBound).put(headroomCellsBound)
                .put(outputChunksPrepared).put(outputCellsPrepared)
                .put(workUnits).put(outcome.name());
        // Roots are appended after the outcome, in Roots component order. The outcome goes in by
        // name, so renaming an enum constant also changes the digest.
        roots.putInto(totals);
        // finish closes the hash, and its result becomes the receipt's single identifying root.
        this.rootSha256 = totals.finish();
    }

    /**
     * Forwards its arguments unchanged to the constructor. Many adjacent parameters are ints or
     * Strings, so two swapped arguments still compile but silently change validation and the
     * digest.
     */
    static OverpassClearanceBindingReceipt create(
            DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology,
            PhysicalStructurePlan physicalPlan, PreparedPhysicalEvidenceDemand demand,
            CapturedPhysicalEvidenceSnapshot snapshot, EvaluatedPhysicalEvidenceRules rules,
            PreparedOverpassClearanceDemand underdeckDemand,
            CapturedOverpassClearanceSnapshot underdeckSnapshot,
            EvaluatedOverpassClearanceRules underdeckRules,
            OverpassClearanceBindingLimits limits, int plansExamined, int junctionsExamined,
            int writeOccurrencesExamined, int decisionsIssued, int decisionsAssembled,
            int sourceChunksExamined, int sourceChunksPublished,
            int affectedPhysicalChunksExamined, int affectedPhysicalClaimsExamined,
            int overpassesExamined, int otherWritesIgnored, int ordinaryLowerClearanceIgnored,
            int underdeckCellsBound, int headroomCellsBound, int outputChunksPrepared,
            int outputCellsPrepared, long workUnits, OverpassClearanceBindingFailure outcome,
            String outputChunkIndexRootSha256) {
        return new OverpassClearanceBindingReceipt(junctions, topology, physicalPlan, demand,
                snapshot, rules, underdeckDemand, underdeckSnapshot, underdeckRules, limits,
                plansExamined, junctionsExamined, writeOccurrencesExamined, decisionsIssued,
                decisionsAssembled, sourceChunksExamined, sourceChunksPublished,
                affectedPhysicalChunksExamined, affectedPhysicalClaimsExamined, overpassesExamined,
                otherWritesIgnored, ordinaryLowerClearanceIgnored, underdeckCellsBound,
                headroomCellsBound, outputChunksPrepared, outputCellsPrepared, workUnits, outcome,
                outputChunkIndexRootSha256);
    }

    /**
     * Throws IllegalArgumentException for any broken bound, or ArithmeticException if an exact sum
     * overflows. It returns normally only when every rule holds.
     */
    private void validate() {
        // sum rejects any negative value among these nine counters with its own message before the
        // general checks run. Example: plans 2, junctions 3, writes 10, decisions 10 and 10,
        // source chunks 4 and 4, affected chunks 1 and claims 5 give an expected total of 49.
        long expectedUnits = sum(plansExamined, junctionsExamined, writeOccurrencesExamined,
                decisionsIssued, decisionsAssembled, sourceChunksExamined,
                sourceChunksPublished, affectedPhysicalChunksExamined,
                affectedPhysicalClaimsExamined);
        // Computed for every outcome but used only for NONE. Because && short-circuits, the
        // addExact calls run only after the earlier equalities hold, and an int overflow there
        // throws ArithmeticException. Example: 10 writes with 3 other, 2 ordinary and 5 output
        // cells, split as 4 underdeck plus 1 headroom against 4 underdeck demand cells, passes.
        boolean complete = plansExamined == plansSubmitted
                && junctionsExamined == junctionsSubmitted
                && writeOccurrencesExamined == writeOccurrencesSubmitted
                && decisionsIssued == writeOccurrencesSubmitted
                && decisionsAssembled == writeOccurrencesSubmitted
                && sourceChunksExamined == sourceChunksSubmitted
                && sourceChunksPublished == sourceChunksSubmitted
                && underdeckCellsBound == underdeckDemandCellsSubmitted
                && outputCellsPrepared
                        == Math.addExact(underdeckCellsBound, headroomCellsBound)
                && writeOccurrencesSubmitted == Math.addExact(
                        Math.addExact(otherWritesIgnored, ordinaryLowerClearanceIgnored), outputCellsPrepared);
        // Each examined counter is checked against its submitted count, and downstream counters
        // against upstream ones. workUnits is compared both with the recomputed sum and with the
        // hard cap. Any single failure rejects the receipt.
        if (routeRevision < 1 || !partial(plansSubmitted, plansExamined)
                || !partial(junctionsSubmitted, junctionsExamined)
                || !partial(writeOccurrencesSubmitted, writeOccurrencesExamined)
                || !partial(writeOccurrencesExamined, decisionsIssued)
                || !partial(decisionsIssued, decisionsAssembled)
                || !partial(sourceChunksSubmitted, sourceChunksExamined)
                || !partial(sourceChunksExamined, sourceChunksPublished)
                || !partial(physicalPlanChunksSubmitted, affectedPhysicalChunksExamined)
                || !partial(physicalPlanClaimsSubmitted, affectedPhysicalClaimsExamined)
                || overpassesExamined < 0
                || otherWritesIgnored < 0 || ordinaryLowerClearanceIgnored < 0
                || underdeckCellsBound < 0 || headroomCellsBound < 0
                || outputChunksPrepared < 0 || outputCellsPrepared < 0
                || workUnits != expectedUnits
                || workUnits < 0 || workUnits > OverpassClearanceBindingLimits.HARD_MAX_WORK_UNITS
                || outcome == OverpassClearanceBindingFailure.NONE && !complete) {
            // One message covers every failed rule, so the message alone does not say which bound
            // broke.
            throw new IllegalArgumentException("invalid overpass clearance binding receipt");
        }
    }

    /**
     * Accumulates into a long with addExact and rejects negatives as it goes. An empty argument
     * list would return 0.
     */
    private static long sum(int... values) {
        long result = 0;
        for (int value : values) {
            if (value < 0) throw new IllegalArgumentException("negative binding counter");
            result = Math.addExact(result, value);
        }
        return result;
    }

    /**
     * True only when both values are non-negative and examined does not exceed submitted. For
     * example, (5, 5) and (0, 0) pass, while (5, 6) and (-1, 0) fail.
     */
    private static boolean partial(int submitted, int examined) {
        return submitted >= 0 && examined >= 0 && examined <= submitted;
    }

    /**
     * These three constants correspond to the three 1L markers hashed at the start of the digest.
     */
    public int formatVersion() { return 1; }
    public int budgetVersion() { return 1; }
    public int compilerVersion() { return 1; }
    public long routeRevision() { return routeRevision; }
    public int plansSubmitted() { return plansSubmitted; }
    public int junctionsSubmitted() { return junctionsSubmitted; }
    public int writeOccurrencesSubmitted() { return writeOccurrencesSubmitted; }
    public int sourceChunksSubmitted() { return sourceChunksSubmitted; }
    public int physicalPlanChunksSubmitted() { return physicalPlanChunksSubmitted; }
    public int physicalPlanClaimsSubmitted() { return physicalPlanClaimsSubmitted; }
    public int genericDemandChunksSubmitted() { return genericDemandChunksSubmitted; }
    public int genericDemandCellsSubmitted() { return genericDemandCellsSubmitted; }
    public int genericSnapshotChunksSubmitted() { return genericSnapshotChunksSubmitted; }
    public int genericSnapshotCellsSubmitted() { return genericSnapshotCellsSubmitted; }
    public int genericRulesChunksSubmitted() { return genericRulesChunksSubmitted; }
    public int genericRulesCellsSubmitted() { return genericRulesCellsSubmitted; }
    public int underdeckDemandChunksSubmitted() { return underdeckDemandChunksSubmitted; }
    public int underdeckDemandCellsSubmitted() { return underdeckDemandCellsSubmitted; }
    public int underdeckSnapshotChunksSubmitted() { return underdeckSnapshotChunksSubmitted; }
    public int underdeckSnapshotCellsSubmitted() { return underdeckSnapshotCellsSubmitted; }
    public int underdeckRulesChunksSubmitted() { return underdeckRulesChunksSubmitted; }
    public int underdeckRulesCellsSubmitted() { return underdeckRulesCellsSubmitted; }
    public int plansExamined() { return plansExamined; }
    public int junctionsExamined() { return junctionsExamined; }
    public int writeOccurrencesExamined() { return writeOccurrencesExamined; }
    public int decisionsIssued() { return decisionsIssued; }
    public int decisionsAssembled() { return decisionsAssembled; }
    public int sourceChunksExamined() { return sourceChunksExamined; }
    public int sourceChunksPublished() { return sourceChunksPublished; }
    public int affectedPhysicalChunksExamined() { return affectedPhysicalChunksExamined; }
    public int affectedPhysicalClaimsExamined() { return affectedPhysicalClaimsExamined; }
    public int overpassesExamined() { return overpassesExamined; }
    public int otherWritesIgnored() { return otherWritesIgnored; }
    public int ordinaryLowerClearanceIgnored() { return ordinaryLowerClearanceIgnored; }
    public int underdeckCellsBound() { return underdeckCellsBound; }
    public int headroomCellsBound() { return headroomCellsBound; }
    public int outputChunksPrepared() { return outputChunksPrepared; }
    public int outputCellsPrepared() { return outputCellsPrepared; }
    public long workUnits() { return workUnits; }
    public OverpassClearanceBindingFailure outcome() { return outcome; }
    /**
     * The root accessors from here on return strings that the Roots constructor has already
     * matched against CanonicalSha256.isSha256.
     */
    public String junctionSetRootSha256() { return roots.junctionSetRoot; }
    public String junctionArtifactSha256() { return roots.junctionArtifact; }
    public String verifiedTopologyRootSha256() { return roots.topologyRoot; }
    public String graphRootSha256() { return roots.graphRoot; }
    public String engineeringRootSha256() { return roots.engineeringRoot; }
    public String alignmentRootSha256() { return roots.alignmentRoot; }
    public String physicalPlanRootSha256() { return roots.physicalPlanRoot; }
    public String physicalReceiptRootSha256() { return roots.physicalReceiptRoot; }
    public String physicalChunkIndexRootSha256() { return roots.physicalChunkIndexRoot; }
    public String physicalManifestSetRootSha256() { return roots.physicalManifestSetRoot; }
    public String genericDemandRootSha256() { return roots.genericDemandRoot; }
    public String genericDemandReceiptRootSha256() { return roots.genericDemandReceiptRoot; }
    public String genericDemandColumnIndexRootSha256() { return roots.genericDemandColumnIndexRoot; }
    public String genericDemandChunkIndexRootSha256() { return roots.genericDemandChunkIndexRoot; }
    public String genericSnapshotRootSha256() { return roots.genericSnapshotRoot; }
    public String genericSnapshotReceiptRootSha256() { return roots.genericSnapshotReceiptRoot; }
    public String genericSnapshotColumnIndexRootSha256() { return roots.genericSnapshotColumnIndexRoot; }
    public String genericSnapshotChunkIndexRootSha256() { return roots.genericSnapshotChunkIndexRoot; }
    public String genericSourceDescriptorRootSha256() { return roots.genericSourceDescriptorRoot; }
    public String genericRulesRootSha256() { return roots.genericRulesRoot; }
    public String genericRulesReceiptRootSha256() { return roots.genericRulesReceiptRoot; }
    public String genericRulesChunkIndexRootSha256() { return roots.genericRulesChunkIndexRoot; }
    public String underdeckDemandRootSha256() { return roots.underdeckDemandRoot; }
    public String underdeckDemandReceiptRootSha256() { return roots.underdeckDemandReceiptRoot; }
    public String underdeckDemandChunkIndexRootSha256() { return roots.underdeckDemandChunkIndexRoot; }
    public String underdeckSnapshotRootSha256() { return roots.underdeckSnapshotRoot; }
    public String underdeckSnapshotReceiptRootSha256() { return roots.underdeckSnapshotReceiptRoot; }
    public String underdeckSnapshotChunkIndexRootSha256() { return roots.underdeckSnapshotChunkIndexRoot; }
    public String underdeckSourceDescriptorRootSha256() { return roots.underdeckSourceDescriptorRoot; }
    public String underdeckRulesRootSha256() { return roots.underdeckRulesRoot; }
    public String underdeckRulesReceiptRootSha256() { return roots.underdeckRulesReceiptRoot; }
    public String underdeckRulesChunkIndexRootSha256() { return roots.underdeckRulesChunkIndexRoot; }
    public String limitsRootSha256() { return roots.limitsRoot; }
    public String outputChunkIndexRootSha256() { return roots.outputChunkIndexRoot; }
    /**
     * The digest computed in the constructor over all counters, the outcome and the roots.
     */
    public String rootSha256() { return rootSha256; }

    /**
     * Holds 34 root strings. The generic demand and snapshot each carry a column index root that
     * their underdeck counterparts lack.
     */
    private record Roots(
            String junctionSetRoot, String junctionArtifact,
            String topologyRoot, String graphRoot, String engineeringRoot,
            String alignmentRoot, String physicalPlanRoot, String physicalReceiptRoot,
            String physicalChunkIndexRoot, String physicalManifestSetRoot,
            String genericDemandRoot, String genericDemandReceiptRoot,
            String genericDemandColumnIndexRoot, String genericDemandChunkIndexRoot,
            String genericSnapshotRoot, String genericSnapshotReceiptRoot,
            String genericSnapshotColumnIndexRoot, String genericSnapshotChunkIndexRoot,
            String genericSourceDescriptorRoot,
            String genericRulesRoot, String genericRulesReceiptRoot, String genericRulesChunkIndexRoot,
            String underdeckDemandRoot, String underdeckDemandReceiptRoot,
            String underdeckDemandChunkIndexRoot, String underdeckSnapshotRoot,
            String underdeckSnapshotReceiptRoot, String underdeckSnapshotChunkIndexRoot,
            String underdeckSourceDescriptorRoot, String underdeckRulesRoot,
            String underdeckRulesReceiptRoot, String underdeckRulesChunkIndexRoot,
            String limitsRoot, String outputChunkIndexRoot) {
        /**
         * Checks each of the 34 components. A new component must also be added to this array, or
         * it escapes the format check.
         */
        private Roots {
            for (String value : new String[] {
                    junctionSetRoot, junctionArtifact, topologyRoot, graphRoot,
                    engineeringRoot, alignmentRoot, physicalPlanRoot, physicalReceiptRoot,
                    physicalChunkIndexRoot, physicalManifestSetRoot,
                    genericDemandRoot, genericDemandReceiptRoot, genericDemandColumnIndexRoot,
                    genericDemandChunkIndexRoot,
                    genericSnapshotRoot, genericSnapshotReceiptRoot, genericSnapshotColumnIndexRoot,
                    genericSnapshotChunkIndexRoot, genericSourceDescriptorRoot,
                    genericRulesRoot, genericRulesReceiptRoot, genericRulesChunkIndexRoot,
                    underdeckDemandRoot, underdeckDemandReceiptRoot,
                    underdeckDemandChunkIndexRoot,
                    underdeckSnapshotRoot, underdeckSnapshotReceiptRoot,
                    underdeckSnapshotChunkIndexRoot, underdeckSourceDescriptorRoot,
                    underdeckRulesRoot, underdeckRulesReceiptRoot, underdeckRulesChunkIndexRoot,
                    limitsRoot, outputChunkIndexRoot }) {
                // One failing value rejects the whole record, and the message does not say which
                // root failed.
                if (!CanonicalSha256.isSha256(value)) {
                    throw new IllegalArgumentException("invalid overpass binding source root");
                }
            }
        }

        /**
         * Pulls each root from its artifact. Some come from nested views: binding() for the
         * junction set, receipt() for receipt roots and sourceDescriptor() for snapshot sources.
         */
        private static Roots capture(DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology,
                PhysicalStructurePlan physicalPlan, PreparedPhysicalEvidenceDemand demand,
                CapturedPhysicalEvidenceSnapshot snapshot, EvaluatedPhysicalEvidenceRules rules,
                PreparedOverpassClearanceDemand underdeckDemand,
                CapturedOverpassClearanceSnapshot underdeckSnapshot,
                EvaluatedOverpassClearanceRules underdeckRules,
                OverpassClearanceBindingLimits limits,
                String outputChunkIndexRootSha256) {
            // Arguments are positional and all Strings, so their order must follow the component
            // list exactly. A swap would compile and mislabel roots.
            return new Roots(
                    junctions.binding().setRootSha256(), junctions.artifactSha256(),
                    topology.rootSha256(), topology.graphRootSha256(),
                    topology.engineeringRootSha256(), topology.alignmentRootSha256(),
                    physicalPlan.rootSha256(), physicalPlan.receipt().receiptRootSha256(),
                    physicalPlan.chunkIndexRootSha256(), physicalPlan.manifestSetRootSha256(),
                    demand.rootSha256(), demand.receipt().rootSha256(),
                    demand.columnIndexRootSha256(), demand.chunkIndexRootSha256(),
                    snapshot.rootSha256(), snapshot.receipt().rootSha256(),
                    snapshot.columnIndexRootSha256(), snapshot.chunkIndexRootSha256(),
                    snapshot.sourceDescriptor().rootSha256(),
                    rules.rootSha256(), rules.receipt().rootSha256(), rules.chunkIndexRootSha256(),
                    underdeckDemand.rootSha256(), underdeckDemand.receipt().rootSha256(),
                    underdeckDemand.chunkIndexRootSha256(),
                    underdeckSnapshot.rootSha256(), underdeckSnapshot.receipt().rootSha256(),
                    underdeckSnapshot.chunkIndexRootSha256(),
                    underdeckSnapshot.sourceDescriptor().rootSha256(),
                    underdeckRules.rootSha256(), underdeckRules.receipt().rootSha256(),
                    underdeckRules.chunkIndexRootSha256(),
                    limits.rootSha256(), outputChunkIndexRootSha256);
        }

        /**
         * Appends the roots in component order after the counters. Changing this order changes
         * rootSha256 for otherwise identical receipts.
         */
        private void putInto(CanonicalSha256 totals) {
            totals.put(junctionSetRoot).put(junctionArtifact).put(topologyRoot)
                    .put(graphRoot).put(engineeringRoot).put(alignmentRoot)
                    .put(physicalPlanRoot).put(physicalReceiptRoot)
                    .put(physicalChunkIndexRoot).put(physicalManifestSetRoot)
                    .put(genericDemandRoot).put(genericDemandReceiptRoot)
                    .put(genericDemandColumnIndexRoot).put(genericDemandChunkIndexRoot)
                    .put(genericSnapshotRoot).put(genericSnapshotReceiptRoot)
                    .put(genericSnapshotColumnIndexRoot).put(genericSnapshotChunkIndexRoot)
                    .put(genericSourceDescriptorRoot)
                    .put(genericRulesRoot).put(genericRulesReceiptRoot)
                    .put(genericRulesChunkIndexRoot)
                    .put(underdeckDemandRoot).put(underdeckDemandReceiptRoot)
                    .put(underdeckDemandChunkIndexRoot)
                    .put(underdeckSnapshotRoot).put(underdeckSnapshotReceiptRoot)
                    .put(underdeckSnapshotChunkIndexRoot)
                    .put(underdeckSourceDescriptorRoot)
                    .put(underdeckRulesRoot).put(underdeckRulesReceiptRoot)
                    .put(underdeckRulesChunkIndexRoot)
                    .put(limitsRoot).put(outputChunkIndexRoot);
        }
    }
}
