/*
 * Packages the validated result of OVERPASS crossing compilation as an immutable plan. The
 * constructor first checks that the receipt's digests match every source (base write plan,
 * junction plans, topology, physical plan, clearance and limits). It then indexes the output
 * chunks by dimension and chunk key and checks their counts against the receipt and the limits.
 * Finally it recomputes the chunk-index digest and the plan root, which covers every input root.
 * Construction goes only through issue(), which needs a proof of the sealed IssueProof type. After
 * that, callers read the plan through slice(), cell() and fixed authority flags.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.evidence.junction.binding.BoundOverpassClearance;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Deterministic output of OVERPASS crossing compilation.
 *
 * <p>The plan is data only; it grants no world access, chunk-loading,
 * persistence or materialization authority.
 */
public final class CoreOverpassJunctionPlan {
    /**
     * Hashed into both the chunk-index digest and the plan root.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Sealed so that its only permitted implementation is the compiler's PlanIssueProof, and
     * issue() demands a non-null instance of it.
     */
    sealed interface IssueProof
            permits CoreOverpassJunctionCompiler.PlanIssueProof {}

    private final CoreRoadWritePlan basePlan;
    private final DecodedJunctionPlanSet junctions;
    private final VerifiedJunctionTopology topology;
    private final PhysicalStructurePlan physicalPlan;
    private final BoundOverpassClearance clearance;
    private final CoreOverpassJunctionLimits limits;
    private final CoreOverpassJunctionReceipt receipt;
    /**
     * Keyed by Address, so the values iterate in dimension order first and then in chunk-key
     * order.
     */
    private final NavigableMap<Address, CoreOverpassJunctionChunk> chunks;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    private CoreOverpassJunctionPlan(
            CoreRoadWritePlan plan,
            DecodedJunctionPlanSet junctionPlans,
            VerifiedJunctionTopology verifiedTopology,
            PhysicalStructurePlan physicalPlan,
            BoundOverpassClearance clearance,
            CoreOverpassJunctionLimits limits,
            CoreOverpassJunctionReceipt receipt,
            Collection<CoreOverpassJunctionChunk> eligible) {
        this.basePlan = Objects.requireNonNull(plan, "basePlan");
        this.junctions = Objects.requireNonNull(junctionPlans, "junctions");
        this.topology = Objects.requireNonNull(verifiedTopology, "topology");
        this.physicalPlan = Objects.requireNonNull(physicalPlan,
                "physicalPlan");
        this.clearance = Objects.requireNonNull(clearance, "clearance");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(eligible, "chunks");
        // Each receipt digest must equal the one recomputed from the matching source object, and
        // the outcome must be NONE, so a failed compilation's receipt cannot back a plan. When the
        // base plan has no reservation index, the receipt's reservation root is compared with an
        // empty string.
        if (!clearance.issuedFor(junctionPlans, verifiedTopology,
                physicalPlan)
                || receipt.outcome() != CoreOverpassJunctionFailure.NONE
                || !receipt.basePlanRootSha256().equals(plan.rootSha256())
                || !receipt.baseChunkIndexRootSha256()
                .equals(plan.chunkIndexRootSha256())
                || !receipt.baseReservationChunkIndexRootSha256().equals(
                plan.reservationChunkIndexRootSha256().orElse(""))
                || !receipt.junctionSetRootSha256()
                .equals(junctionPlans.binding().setRootSha256())
                || !receipt.junctionArtifactSha256()
                .equals(junctionPlans.artifactSha256())
                || !receipt.verifiedTopologyRootSha256()
                .equals(verifiedTopology.rootSha256())
                || !receipt.physicalPlanRootSha256().equals(
                physicalPlan.rootSha256())
                || !receipt.clearanceRootSha256()
                .equals(clearance.rootSha256())
                || !receipt.limitsRootSha256().equals(limits.rootSha256())) {
            throw new IllegalArgumentException(
                    "Core OVERPASS plan source mismatch");
        }

        // Chunks must arrive in strictly ascending address order, so an out-of-order or repeated
        // address fails on the compareTo check before putIfAbsent is reached. Each chunk must also
        // fit within maxCellsPerChunk.
        TreeMap<Address, CoreOverpassJunctionChunk> map = new TreeMap<>();
        int totalCells = 0;
        Address previous = null;
        for (CoreOverpassJunctionChunk chunk : eligible) {
            Objects.requireNonNull(chunk, "chunk");
            Address address = new Address(chunk.dimension(), chunk.chunk());
            if (previous != null && previous.compareTo(address) >= 0
                    || map.putIfAbsent(address, chunk) != null
                    || chunk.cellCount() > limits.maxCellsPerChunk()) {
                throw new IllegalArgumentException(
                        "non-canonical Core OVERPASS chunks");
            }
            // addExact makes an overflowing running total throw ArithmeticException instead of
            // wrapping below the limit checks.
            totalCells = Math.addExact(totalCells, chunk.cellCount());
            previous = address;
        }
        // The counts must match the receipt exactly and stay within the output and work limits.
        // For example, chunks of 10, 20 and 5 cells need outputChunksPrepared 3 and
        // outputCellsPrepared 35, and maxOutputCells must be at least 35.
        if (map.size() != receipt.outputChunksPrepared()
                || totalCells != receipt.outputCellsPrepared()
                || map.size() > limits.maxOutputChunks()
                || totalCells > limits.maxOutputCells()
                || receipt.workUnits() > limits.maxWorkUnits()) {
            throw new IllegalArgumentException(
                    "incomplete Core OVERPASS output");
        }
        this.chunks = Collections.unmodifiableNavigableMap(map);
        // Recomputed from the map's sorted values, so it equals the receipt's root only if the
        // compiler hashed the same chunk roots in the same canonical order.
        this.chunkIndexRootSha256 = chunkIndexRoot(map.values(), totalCells);
        if (!chunkIndexRootSha256.equals(receipt.outputChunkIndexRootSha256())) {
            throw new IllegalArgumentException(
                    "Core OVERPASS chunk-index mismatch");
        }
        // Every source root, the receipt root and the chunk-index root feed the plan root, so
        // changing any of them yields a different root.
        this.rootSha256 = calculateRoot(
                plan.rootSha256(), junctionPlans.binding().setRootSha256(),
                junctionPlans.artifactSha256(), verifiedTopology.rootSha256(),
                physicalPlan.rootSha256(), clearance.rootSha256(),
                limits.rootSha256(), receipt.rootSha256(),
                chunkIndexRootSha256);
    }

    /**
     * This is the only path to the private constructor. The proof is only null-checked, and its
     * sealed type limits who can supply one.
     */
    static CoreOverpassJunctionPlan issue(
            IssueProof proof,
            CoreRoadWritePlan plan,
            DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology,
            PhysicalStructurePlan physicalPlan,
            BoundOverpassClearance clearance,
            CoreOverpassJunctionLimits limits,
            CoreOverpassJunctionReceipt receipt,
            Collection<CoreOverpassJunctionChunk> chunks) {
        Objects.requireNonNull(proof, "proof");
        return new CoreOverpassJunctionPlan(
                plan, junctions, topology, physicalPlan, clearance, limits,
                receipt, chunks);
    }

    /**
     * Uses the same domain tag and version as calculateChunkIndexRoot, with zero chunks, zero
     * cells and no chunk roots.
     */
    static String emptyChunkIndexRoot() {
        return new CanonicalSha256(
                "dtc-road-network:core-overpass-junction-chunk-index:v1")
                .put((long) FORMAT_VERSION).put(0L).put(0L).finish();
    }

    /**
     * Hashes chunk roots in the collection's iteration order, so passing the sorted map values
     * gives the canonical digest.
     */
    static String chunkIndexRoot(
            Collection<CoreOverpassJunctionChunk> chunks, int totalCells) {
        Objects.requireNonNull(chunks, "chunks");
        return calculateChunkIndexRoot(chunks.size(), totalCells, chunks.stream()
                .map(CoreOverpassJunctionChunk::rootSha256).toList());
    }

    /**
     * Writes both counts before any root. Inside the loop it rejects any non-SHA-256 root, and any
     * root past chunkCount, as soon as it appears. After the loop it rejects negative counts and a
     * list shorter than chunkCount. For example, with chunkCount 2, three roots fail on the third
     * root, and one root fails after the loop. totalCells is hashed but is not checked against the
     * roots.
     */
    static String calculateChunkIndexRoot(
            int chunkCount, int totalCells, Iterable<String> chunkRoots) {
        Objects.requireNonNull(chunkRoots, "chunkRoots");
        CanonicalSha256 sha256 = new CanonicalSha256(
                "dtc-road-network:core-overpass-junction-chunk-index:v1")
                .put((long) FORMAT_VERSION).put(chunkCount).put(totalCells);
        int actual = 0;
        for (String root : chunkRoots) {
            if (!CanonicalSha256.isSha256(root) || actual >= chunkCount) {
                throw new IllegalArgumentException(
                        "invalid Core OVERPASS chunk-index source");
            }
            sha256.put(root);
            actual++;
        }
        if (chunkCount < 0 || totalCells < 0 || actual != chunkCount) {
            throw new IllegalArgumentException(
                    "invalid Core OVERPASS chunk-index source");
        }
        return sha256.finish();
    }

    /**
     * Every input must pass the SHA-256 format check before any hashing. The four false values
     * come after the chunk-index root, so they are part of the plan-root layout.
     */
    static String calculateRoot(
            String basePlanRootSha256, String junctionSetRootSha256,
            String junctionArtifactSha256, String verifiedTopologyRootSha256,
            String physicalPlanRootSha256, String clearanceRootSha256,
            String limitsRootSha256, String receiptRootSha256,
            String chunkIndexRootSha256) {
        for (String root : List.of(basePlanRootSha256, junctionSetRootSha256,
                junctionArtifactSha256, verifiedTopologyRootSha256,
                physicalPlanRootSha256, clearanceRootSha256,
                limitsRootSha256, receiptRootSha256,
                chunkIndexRootSha256)) {
            if (!CanonicalSha256.isSha256(root)) {
                throw new IllegalArgumentException(
                        "invalid Core OVERPASS plan root source");
            }
        }
        return new CanonicalSha256(
                "dtc-road-network:core-overpass-junction-plan:v1")
                .put((long) FORMAT_VERSION).put(basePlanRootSha256)
                .put(junctionSetRootSha256).put(junctionArtifactSha256)
                .put(verifiedTopologyRootSha256)
                .put(physicalPlanRootSha256).put(clearanceRootSha256)
                .put(limitsRootSha256).put(receiptRootSha256)
                .put(chunkIndexRootSha256).put(false).put(false)
                .put(false).put(false).finish();
    }

    /**
     * Null arguments are rejected up front, and an address with no output chunk yields an empty
     * Optional.
     */
    public Optional<CoreOverpassJunctionChunk> slice(
            String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunks.get(new Address(dimension, chunk)));
    }

    /**
     * The owning chunk is found from x and z alone, and the chunk then resolves y. A position in a
     * chunk with no output yields empty.
     */
    public Optional<CoreOverpassJunctionCell> cell(
            String dimension, int x, int y, int z) {
        return slice(dimension, ChunkKey.containing(x, z))
                .flatMap(chunk -> chunk.cell(x, y, z));
    }

    /**
     * Returns a copy in dimension-then-chunk order, so callers cannot alter the plan's map through
     * it.
     */
    public List<CoreOverpassJunctionChunk> slices() {
        return List.copyOf(chunks.values());
    }

    public int chunkCount() {
        return chunks.size();
    }

    /**
     * Read from the receipt, which the constructor has already proved equal to the sum of the
     * chunks' cell counts.
     */
    public int cellCount() {
        return receipt.outputCellsPrepared();
    }

    public CoreRoadWritePlan basePlan() {
        return basePlan;
    }
    public DecodedJunctionPlanSet junctions() {
        return junctions;
    }
    public VerifiedJunctionTopology topology() {
        return topology;
    }
    public PhysicalStructurePlan physicalPlan() {
        return physicalPlan;
    }
    public BoundOverpassClearance clearance() {
        return clearance;
    }
    public CoreOverpassJunctionReceipt receipt() {
        return receipt;
    }
    public String chunkIndexRootSha256() {
        return chunkIndexRootSha256;
    }
    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Compares by reference, so an equal but distinct source object yields false.
     */
    public boolean issuedFor(
            CoreRoadWritePlan plan, DecodedJunctionPlanSet junctions,
            VerifiedJunctionTopology topology, PhysicalStructurePlan physical,
            BoundOverpassClearance clearance) {
        return this.basePlan == plan && this.junctions == junctions
                && this.topology == topology && this.physicalPlan == physical
                && this.clearance == clearance;
    }

    /**
     * These flags are constants: whatever the inputs, the plan claims no authentication, no safety
     * verification and no authority.
     */
    public boolean trustedCaptureRequired() {
        return true;
    }
    public boolean sourceAuthenticated() {
        return false;
    }
    public boolean safetyVerified() {
        return false;
    }
    public boolean worldAccessAuthorized() {
        return false;
    }
    public boolean chunkLoadingAuthorized() {
        return false;
    }
    public boolean persistenceAuthorized() {
        return false;
    }
    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Sorts by dimension string first, then by the chunk key's own ordering. This is the canonical
     * order that the constructor enforces on its input chunks.
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            int byDimension = dimension.compareTo(other.dimension);
            return byDimension != 0 ? byDimension
                    : chunk.compareTo(other.chunk);
        }
    }
}
