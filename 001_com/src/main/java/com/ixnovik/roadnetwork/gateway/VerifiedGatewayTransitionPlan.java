/*
 * Builds an immutable, canonically ordered plan from compiled gateway transitions. The constructor
 * keys transitions by gateway id and rejects duplicate ids and any two cells on the same surface
 * block. It then groups cell references by dimension and chunk and checks every recomputed count
 * against the receipt. Last, it derives a chunk index digest and an overall root digest. Instances
 * come only through issue(), whose sealed IssueProof permits only the compiler's proof type. Read
 * methods serve lookups by gateway id and by chunk, and materializationAuthorized always reports
 * false.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/** Immutable, canonically indexed result of verified gateway transition compilation. */
public final class VerifiedGatewayTransitionPlan {
    /** Package-private proof sealing public issuance to the verified compiler. */
    sealed interface IssueProof permits GatewayTransitionCompiler.TransitionIssueProof {}

    /**
     * Each of these four roots must pass CanonicalSha256.isSha256, and they enter the plan root
     * digest in declaration order.
     */
    private final String attachmentSetRootSha256;
    private final String alignmentRootSha256;
    private final String routeSurfacePlanRootSha256;
    private final String limitsRootSha256;
    private final GatewayTransitionReceipt receipt;
    /**
     * Keyed by gateway id in a TreeMap, so transitions() and the root digest follow id order, not
     * submission order.
     */
    private final NavigableMap<String, GatewayTransition> transitions;
    /**
     * Each list holds one chunk's references, sorted by CellReference order and made unmodifiable
     * by toList.
     */
    private final NavigableMap<ChunkAddress, List<CellReference>> cellsByChunk;
    private final String chunkIndexRootSha256;
    private final String rootSha256;

    /** One surface opening reference in canonical chunk order. */
    public record CellReference(String gatewayId, String routeId, GatewayTransitionCell cell)
            implements Comparable<CellReference> {
        /**
         * Total order for sorting a chunk's references: two references to one gateway and route
         * fall back to the cell's own natural order.
         */
        private static final Comparator<CellReference> ORDER = Comparator
                .comparing(CellReference::gatewayId)
                .thenComparing(CellReference::routeId)
                .thenComparing(CellReference::cell);

        /** Creates a validated cell reference. */
        public CellReference {
            // Text must be non-null, not blank, at most 512 characters and free of ISO control
            // code points, or IllegalArgumentException is thrown.
            gatewayId = requireText(gatewayId, "gatewayId");
            routeId = requireText(routeId, "routeId");
            Objects.requireNonNull(cell, "cell");
        }

        /** Returns the surface block described by the referenced cell. */
        public RoadPosition position() {
            return cell.surfaceBlock();
        }

        /** Returns a stable digest of the referenced cell and ownership. */
        public String rootSha256() {
            // The domain label keeps this digest apart from the others in this file, and fields go
            // in as gateway id, route id, then cell root.
            return new CanonicalSha256("dtc-road-network:gateway-transition-cell-reference:v3")
                    .put(gatewayId)
                    .put(routeId)
                    .put(cell.rootSha256())
                    .finish();
        }

        @Override
        public int compareTo(CellReference other) {
            return ORDER.compare(this, other);
        }
    }

    /**
     * Dimension is compared before chunk, so all chunks of one dimension sit together in the
     * index.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk)
            implements Comparable<ChunkAddress> {
        private ChunkAddress {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override
        public int compareTo(ChunkAddress other) {
            final int dimensionComparison = dimension.compareTo(other.dimension);
            return dimensionComparison != 0 ? dimensionComparison : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Exact block address used only to detect two cells claiming one surface block across all
     * transitions; record equality gives the HashSet value semantics.
     */
    private record CellAddress(String dimension, int x, int y, int z) {}

    private VerifiedGatewayTransitionPlan(String attachmentSetRootSha256, String alignmentRootSha256,
            String routeSurfacePlanRootSha256, String limitsRootSha256,
            GatewayTransitionReceipt submitted, Collection<GatewayTransition> submittedTransitions) {
        this.attachmentSetRootSha256 =
                requireRoot(attachmentSetRootSha256, "attachmentSetRootSha256");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256, "alignmentRootSha256");
        this.routeSurfacePlanRootSha256 =
                requireRoot(routeSurfacePlanRootSha256, "routeSurfacePlanRootSha256");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
        this.receipt = Objects.requireNonNull(submitted, "receipt");
        Objects.requireNonNull(submittedTransitions, "transitions");

        // First pass: canonicalise by gateway id and total up sections and cells for the receipt
        // check.
        final TreeMap<String, GatewayTransition> canonicalTransitions = new TreeMap<>();
        int sections = 0;
        int cells = 0;
        for (GatewayTransition transition : submittedTransitions) {
            Objects.requireNonNull(transition, "transition");
            // putIfAbsent returns the earlier entry for a repeated gateway id, so the second
            // occurrence aborts construction.
            if (canonicalTransitions.putIfAbsent(transition.gatewayId(), transition) != null) {
                throw new IllegalArgumentException("duplicate gateway transition");
            }
            // addExact throws ArithmeticException on int overflow, so the counts compared with the
            // receipt are never wrapped values.
            sections = Math.addExact(sections, transition.sections().size());
            for (GatewayTransitionSection section : transition.sections()) {
                cells = Math.addExact(cells, section.cells().size());
            }
        }

        final TreeMap<ChunkAddress, List<CellReference>> index = new TreeMap<>();
        final Set<CellAddress> cellAddresses = new HashSet<>();
        // Second pass walks transitions in id order and builds the per-chunk reference lists.
        for (GatewayTransition transition : canonicalTransitions.values()) {
            for (GatewayTransitionSection section : transition.sections()) {
                for (GatewayTransitionCell cell : section.cells()) {
                    final RoadPosition position = cell.surfaceBlock();
                    final CellAddress address = new CellAddress(
                            position.dimension(), position.x(), position.y(), position.z());
                    // add returns false for an address already seen: two gateways both listing
                    // block (d, 10, 64, -3) make construction fail.
                    if (!cellAddresses.add(address)) {
                        throw new IllegalArgumentException("overlapping gateway transitions");
                    }
                    // The chunk comes from x and z only, so cells differing just in y share a
                    // bucket.
                    final ChunkAddress chunkAddress = new ChunkAddress(position.dimension(),
                            ChunkKey.containing(position.x(), position.z()));
                    index.computeIfAbsent(chunkAddress, ignored -> new ArrayList<>())
                            .add(new CellReference(transition.gatewayId(), transition.routeId(), cell));
                }
            }
        }
        // Lists are sorted only after every cell is gathered, so digest order does not depend on
        // the order cells were added.
        index.replaceAll((ignored, references) -> references.stream().sorted().toList());

        // Accepted, compiled, submitted and examined transition counts must all agree, and
        // recomputed sections, cells and chunks must match the receipt; for example, 3 transitions
        // of 2 sections with 4 cells each need sections 6 and cells 24.
        if (canonicalTransitions.size() != receipt.transitionsCompiled()
                || receipt.transitionsCompiled() != receipt.transitionsSubmitted()
                || receipt.transitionsExamined() != receipt.transitionsSubmitted()
                || sections != receipt.sectionsCompiled() || cells != receipt.cellsCompiled()
                || index.size() != receipt.chunksIndexed()) {
            throw new IllegalArgumentException("incomplete gateway transition receipt");
        }
        // Read-only views are installed only after the receipt check passes.
        this.transitions = Collections.unmodifiableNavigableMap(canonicalTransitions);
        this.cellsByChunk = Collections.unmodifiableNavigableMap(index);

        // Hashes the chunk count and cell total, then each chunk in ascending address order as
        // dimension, chunk x, chunk z, reference count and each reference's root.
        final CanonicalSha256 chunkIndexSha = new CanonicalSha256(
                "dtc-road-network:gateway-transition-chunk-index:v3")
                .put(index.size()).put(cells);
        index.forEach((address, references) -> {
            chunkIndexSha.put(address.dimension()).put(address.chunk().x()).put(address.chunk().z())
                    .put(references.size());
            references.forEach(reference -> chunkIndexSha.put(reference.rootSha256()));
        });
        this.chunkIndexRootSha256 = chunkIndexSha.finish();

        // The plan root binds the four input roots, the receipt root, the chunk index root, the
        // transition count and each transition root in gateway id order.
        final CanonicalSha256 rootSha = new CanonicalSha256(
                "dtc-road-network:verified-gateway-transition-plan:v3")
                .put(this.attachmentSetRootSha256).put(this.alignmentRootSha256)
                .put(this.routeSurfacePlanRootSha256).put(this.limitsRootSha256)
                .put(submitted.rootSha256()).put(this.chunkIndexRootSha256)
                .put(canonicalTransitions.size());
        canonicalTransitions.values().forEach(transition -> rootSha.put(transition.rootSha256()));
        this.rootSha256 = rootSha.finish();
    }

    /**
     * The proof must be non-null but is not otherwise read; all validation happens in the
     * constructor.
     */
    static VerifiedGatewayTransitionPlan issue(IssueProof proof, String attachmentSetRootSha256,
            String alignmentRootSha256, String routeSurfacePlanRootSha256, String limitsRootSha256,
            GatewayTransitionReceipt receipt, Collection<GatewayTransition> transitions) {
        Objects.requireNonNull(proof, "proof");
        return new VerifiedGatewayTransitionPlan(attachmentSetRootSha256, alignmentRootSha256,
                routeSurfacePlanRootSha256, limitsRootSha256, receipt, transitions);
    }

    /** Returns a verified transition by gateway identifier. */
    public Optional<GatewayTransition> transition(String gatewayId) {
        // A null id throws NullPointerException; an unknown id yields an empty Optional.
        return Optional.ofNullable(transitions.get(Objects.requireNonNull(gatewayId, "gatewayId")));
    }

    /** Returns all verified transitions in ascending gateway-identifier order. */
    public List<GatewayTransition> transitions() {
        return List.copyOf(transitions.values());
    }

    /** Returns verified surface references within a globally addressed chunk. */
    public List<CellReference> cellsInChunk(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        // An unindexed chunk yields an empty list; otherwise the stored unmodifiable sorted list
        // is returned.
        return cellsByChunk.getOrDefault(new ChunkAddress(dimension, chunk), List.of());
    }

    /** Returns the number of accepted transitions. */
    public int transitionCount() {
        return transitions.size();
    }

    /** Returns the number of indexed chunks. */
    public int chunkCount() {
        return cellsByChunk.size();
    }

    /** Returns the number of surface opening cells. */
    public int totalCells() {
        // Reads the receipt count, which the constructor checked equals the number of cells
        // indexed.
        return receipt.cellsCompiled();
    }

    public String attachmentSetRootSha256() {
        return attachmentSetRootSha256;
    }

    public String alignmentRootSha256() {
        return alignmentRootSha256;
    }

    public String routeSurfacePlanRootSha256() {
        return routeSurfacePlanRootSha256;
    }

    public String limitsRootSha256() {
        return limitsRootSha256;
    }

    public GatewayTransitionReceipt receipt() {
        return receipt;
    }

    public String chunkIndexRootSha256() {
        return chunkIndexRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /** Gateway transition compilation never authorizes world mutation. */
    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Throws IllegalArgumentException, naming the field, when the value is not accepted by
     * CanonicalSha256.isSha256.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + label);
        }
        return value;
    }

    private static String requireText(String value, String label) {
        if (value == null || value.isBlank() || value.length() > 512
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid " + label);
        }
        return value;
    }
}
