/*
 * Assembles the validated, read-only physical plan for one route revision from a compile receipt,
 * per-chunk write slices and tunnel portal forefields. The private constructor is reached only
 * through the package-private issue overloads, which demand an IssueProof; that sealed interface
 * permits only the compiler's PhysicalIssueProof. The constructor checks the receipt against the
 * given roots and counts. It indexes chunks by dimension and chunk key, and forefields by
 * dimension, manifest root and station. From these it derives a chunk index root, a forefield
 * root, a format version and the plan root, and all lookups read from the resulting sorted,
 * unmodifiable maps.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/** Immutable chunk-oriented physical view of a complete route revision. */
public final class PhysicalStructurePlan {
    /**
     * Format 3 is used when the plan has no portal forefields, format 4 when it has at least one.
     * calculateRoot picks its domain tag from this number and uses it to decide whether to hash
     * the forefield root.
     */
    public static final int FORMAT_VERSION = 3;
    public static final int FOREFIELD_FORMAT_VERSION = 4;
    /**
     * Only PhysicalStructureCompiler.PhysicalIssueProof may implement this, which limits who can
     * call issue; issue itself checks only that the proof is not null.
     */
    sealed interface IssueProof permits PhysicalStructureCompiler.PhysicalIssueProof {}

    /**
     * Sort key for chunks: dimension text first, then chunk key, so slices() returns chunks
     * grouped by dimension.
     */
    private record Address(String dimension, ChunkKey chunk) implements Comparable<Address> {
        private Address {
            Objects.requireNonNull(dimension, "dimension");
            Objects.requireNonNull(chunk, "chunk");
        }

        @Override public int compareTo(Address other) {
            int dimensionOrder = dimension.compareTo(other.dimension);
            return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Sort key for forefields: dimension, then manifest root text, then station numerically.
     */
    private record PortalAddress(String dimension, String manifestRoot, int station)
            implements Comparable<PortalAddress> {
        @Override
        public int compareTo(PortalAddress other) {
            int dimensionOrder = dimension.compareTo(other.dimension);
            if (dimensionOrder != 0) return dimensionOrder;
            int manifestOrder = manifestRoot.compareTo(other.manifestRoot);
            return manifestOrder != 0 ? manifestOrder : Integer.compare(station, other.station);
        }
    }

    private final long routeRevision;
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String geometryBindingRootSha256;
    private final String manifestSetRootSha256;
    private final String routeSurfaceRootSha256;
    private final String routeHeightProfileRootSha256;
    private final String geometryPolicyRootSha256;
    private final String limitsRootSha256;
    private final PhysicalStructureReceipt receipt;
    /**
     * Unmodifiable view over the TreeMap filled in the constructor; that map is a local there, so
     * the view cannot change after construction.
     */
    private final NavigableMap<Address, PhysicalStructureChunk> chunks;
    /**
     * Sum of writes().size() over all chunks, checked against the receipt's uniqueWrites.
     */
    private final int totalWrites;
    private final String chunkIndexRootSha256;
    private final NavigableMap<PortalAddress, TunnelPortalForefield> portalForefields;
    private final String portalForefieldsRootSha256;
    private final int formatVersion;
    private final String rootSha256;

    private PhysicalStructurePlan(
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String routeHeightProfileRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            PhysicalStructureReceipt receipt,
            Collection<PhysicalStructureChunk> supplied,
            Collection<TunnelPortalForefield> suppliedForefields) {
        // Revisions start at 1; zero and negatives are refused.
        if (routeRevision < 1) throw new IllegalArgumentException("invalid physical plan revision");
        this.routeRevision = routeRevision;
        this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256, "engineeringRootSha256");
        this.geometryBindingRootSha256 = requireRoot(geometryBindingRootSha256, "geometryBindingRootSha256");
        this.manifestSetRootSha256 = requireRoot(manifestSetRootSha256, "manifestSetRootSha256");
        this.routeSurfaceRootSha256 = requireRoot(routeSurfaceRootSha256, "routeSurfaceRootSha256");
        this.routeHeightProfileRootSha256 = requireRoot(
                routeHeightProfileRootSha256, "routeHeightProfileRootSha256");
        this.geometryPolicyRootSha256 = requireRoot(geometryPolicyRootSha256, "geometryPolicyRootSha256");
        this.limitsRootSha256 = requireRoot(limitsRootSha256, "limitsRootSha256");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The receipt must report outcome NONE and carry the same revision and the same
        // engineering, binding, manifest-set, surface, policy and limits roots; the graph and
        // height-profile roots are not compared with it. Its counts must line up too: structures
        // compiled, manifests submitted, manifests examined and bindings examined all equal
        // bindings submitted. For example, 4 bindings submitted need 4 of each.
        if (receipt.outcome() != PhysicalStructureFailure.NONE
                || receipt.routeRevision() != routeRevision
                || !receipt.engineeringRootSha256().equals(this.engineeringRootSha256)
                || !receipt.geometryBindingRootSha256().equals(this.geometryBindingRootSha256)
                || !receipt.manifestSetRootSha256().equals(this.manifestSetRootSha256)
                || !receipt.routeSurfaceRootSha256().equals(this.routeSurfaceRootSha256)
                || !receipt.geometryPolicyRootSha256().equals(this.geometryPolicyRootSha256)
                || !receipt.limitsRootSha256().equals(this.limitsRootSha256)
                || receipt.structuresCompiled() != receipt.bindingsSubmitted()
                || receipt.manifestsSubmitted() != receipt.bindingsSubmitted()
                || receipt.manifestsExamined() != receipt.manifestsSubmitted()
                || receipt.bindingsExamined() != receipt.bindingsSubmitted()) {
            throw new IllegalArgumentException("incomplete physical structure receipt");
        }
        Objects.requireNonNull(supplied, "chunks");
        // Keying by Address both sorts the chunks and lets putIfAbsent catch a second chunk for
        // the same dimension and chunk key.
        TreeMap<Address, PhysicalStructureChunk> byAddress = new TreeMap<>();
        int writes = 0;
        for (PhysicalStructureChunk chunk : supplied) {
            Objects.requireNonNull(chunk, "chunk");
            if (byAddress.putIfAbsent(new Address(chunk.dimension(), chunk.chunk()), chunk) != null) {
                throw new IllegalArgumentException("duplicate physical structure chunk");
            }
            // addExact throws ArithmeticException on int overflow rather than wrapping to a wrong
            // total.
            writes = Math.addExact(writes, chunk.writes().size());
        }
        // Example: chunks holding 10, 0 and 5 writes pass only against a receipt listing 3 chunks
        // compiled and 15 unique writes.
        if (byAddress.size() != receipt.chunksCompiled() || writes != receipt.uniqueWrites()) {
            throw new IllegalArgumentException("physical chunk receipt mismatch");
        }
        this.chunks = Collections.unmodifiableNavigableMap(byAddress);
        this.totalWrites = writes;
        // Index entries come from byAddress values, so the index root follows address order rather
        // than the order of the supplied collection.
        this.chunkIndexRootSha256 = PhysicalStructurePlanChunkIndexEntry.chunkIndexRoot(
                byAddress.values().stream().map(PhysicalStructurePlanChunkIndexEntry::fromChunk).toList());
        Objects.requireNonNull(suppliedForefields, "forefields");
        TreeMap<PortalAddress, TunnelPortalForefield> byPortal = new TreeMap<>();
        for (TunnelPortalForefield forefield : suppliedForefields) {
            Objects.requireNonNull(forefield, "forefield");
            // Each forefield must carry this plan's revision and route surface root and must
            // occupy a portal address not already taken. Thanks to short-circuit ||, putIfAbsent
            // runs only after the first two checks pass.
            if (forefield.routeRevision() != routeRevision
                    || !forefield.routeSurfaceRootSha256().equals(this.routeSurfaceRootSha256)
                    || byPortal.putIfAbsent(new PortalAddress(forefield.portal().dimension(),
                    forefield.manifestRootSha256(), forefield.portalStation()), forefield) != null) {
                throw new IllegalArgumentException("invalid or duplicate portal forefield");
            }
        }
        this.portalForefields = Collections.unmodifiableNavigableMap(byPortal);
        // Computed even when there are no forefields, in which case only the count 0 is hashed;
        // the format 3 plan root does not include it.
        this.portalForefieldsRootSha256 = forefieldRoot(byPortal.values());
        this.formatVersion = byPortal.isEmpty() ? FORMAT_VERSION : FOREFIELD_FORMAT_VERSION;
        // Must come last: it hashes the receipt root, chunk count, write total, chunk index root
        // and forefield root computed above, so a change to any of them changes the plan root.
        this.rootSha256 = calculateRoot(routeRevision, this.graphRootSha256, this.engineeringRootSha256,
                this.geometryBindingRootSha256, this.manifestSetRootSha256, this.routeSurfaceRootSha256,
                this.routeHeightProfileRootSha256, this.geometryPolicyRootSha256, this.limitsRootSha256,
                receipt, byAddress.size(), writes, chunkIndexRootSha256,
                formatVersion, portalForefieldsRootSha256);
    }

    static PhysicalStructurePlan issue(
            IssueProof proof,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String routeHeightProfileRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            PhysicalStructureReceipt receipt,
            Collection<PhysicalStructureChunk> chunks) {
        // Delegates with an empty forefield list, which yields a format 3 plan.
        return issue(proof, routeRevision, graphRootSha256, engineeringRootSha256,
                geometryBindingRootSha256, manifestSetRootSha256, routeSurfaceRootSha256,
                routeHeightProfileRootSha256, geometryPolicyRootSha256, limitsRootSha256,
                receipt, chunks, List.of());
    }

    static PhysicalStructurePlan issue(
            IssueProof proof,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String routeHeightProfileRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            PhysicalStructureReceipt receipt,
            Collection<PhysicalStructureChunk> chunks,
            Collection<TunnelPortalForefield> forefields) {
        Objects.requireNonNull(proof, "proof");
        return new PhysicalStructurePlan(routeRevision, graphRootSha256, engineeringRootSha256,
                geometryBindingRootSha256, manifestSetRootSha256, routeSurfaceRootSha256,
                routeHeightProfileRootSha256, geometryPolicyRootSha256, limitsRootSha256,
                receipt, chunks, forefields);
    }

    /**
     * Returns empty when no chunk was supplied for that dimension and key.
     */
    public Optional<PhysicalStructureChunk> slice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(chunks.get(new Address(dimension, chunk)));
    }

    /**
     * Returns a copy in address order, so callers cannot alter the plan through it.
     */
    public List<PhysicalStructureChunk> slices() { return List.copyOf(chunks.values()); }

    public long routeRevision() { return routeRevision; }

    public int chunkCount() { return chunks.size(); }

    public int totalWrites() { return totalWrites; }

    public String chunkIndexRootSha256() { return chunkIndexRootSha256; }

    public int formatVersion() { return formatVersion; }

    public List<TunnelPortalForefield> portalForefields() {
        // Copy in portal address order: dimension, manifest root, station.
        return List.copyOf(portalForefields.values());
    }

    public Optional<TunnelPortalForefield> portalForefield(
            String dimension, String manifestRootSha256, int portalStation) {
        // Empty when no forefield sits at that exact dimension, manifest root and station.
        return Optional.ofNullable(portalForefields.get(
                new PortalAddress(dimension, manifestRootSha256, portalStation)));
    }

    public String portalForefieldsRootSha256() { return portalForefieldsRootSha256; }

    public String graphRootSha256() { return graphRootSha256; }

    public String engineeringRootSha256() { return engineeringRootSha256; }

    public String geometryBindingRootSha256() { return geometryBindingRootSha256; }

    public String manifestSetRootSha256() { return manifestSetRootSha256; }

    public String routeSurfaceRootSha256() { return routeSurfaceRootSha256; }

    public String routeHeightProfileRootSha256() { return routeHeightProfileRootSha256; }

    public String geometryPolicyRootSha256() { return geometryPolicyRootSha256; }

    public String limitsRootSha256() { return limitsRootSha256; }

    public PhysicalStructureReceipt receipt() { return receipt; }

    public String rootSha256() { return rootSha256; }

    /**
     * Always false; this method never grants materialization for any plan.
     */
    public boolean materializationAuthorized() { return false; }

    /**
     * Root for a plan without forefields. It passes FORMAT_VERSION and the empty forefield root,
     * matching what the constructor computes when no forefields are supplied.
     */
    static String calculateRoot(
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String routeHeightProfileRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            PhysicalStructureReceipt receipt,
            int chunkCount,
            int totalWrites,
            String chunkIndexRootSha256) {
        return calculateRoot(routeRevision, graphRootSha256, engineeringRootSha256,
                geometryBindingRootSha256, manifestSetRootSha256, routeSurfaceRootSha256,
                routeHeightProfileRootSha256, geometryPolicyRootSha256, limitsRootSha256, receipt,
                chunkCount, totalWrites, chunkIndexRootSha256, FORMAT_VERSION,
                forefieldRoot(List.of()));
    }

    static String calculateRoot(
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String geometryBindingRootSha256,
            String manifestSetRootSha256,
            String routeSurfaceRootSha256,
            String routeHeightProfileRootSha256,
            String geometryPolicyRootSha256,
            String limitsRootSha256,
            PhysicalStructureReceipt receipt,
            int chunkCount,
            int totalWrites,
            String chunkIndexRootSha256,
            int formatVersion,
            String portalForefieldsRootSha256) {
        // Any version other than FORMAT_VERSION takes the v4 tag here, but unsupported numbers are
        // still rejected below before a hash is returned.
        CanonicalSha256 sha = new CanonicalSha256(formatVersion == FORMAT_VERSION
                ? "dtc-road-network:physical-structure-plan:v3"
                : "dtc-road-network:physical-structure-plan:v4");
        // The order of the puts is part of the result, and the receipt enters only through its own
        // root hash. Reordering, adding or dropping a field changes every plan root.
        sha.put(formatVersion).put(2L).put(routeRevision)
                .put(graphRootSha256).put(engineeringRootSha256).put(geometryBindingRootSha256)
                .put(manifestSetRootSha256).put(routeSurfaceRootSha256)
                .put(routeHeightProfileRootSha256).put(geometryPolicyRootSha256).put(limitsRootSha256)
                .put(receipt.receiptRootSha256())
                .put(chunkCount).put(totalWrites).put(chunkIndexRootSha256);
        // Only format 4 hashes the forefield root; format 3 ignores the value passed in, and any
        // other number throws.
        if (formatVersion == FOREFIELD_FORMAT_VERSION) {
            sha.put(portalForefieldsRootSha256);
        } else if (formatVersion != FORMAT_VERSION) {
            throw new IllegalArgumentException("unsupported physical plan format");
        }
        return sha.finish();
    }

    static String forefieldRoot(Collection<TunnelPortalForefield> forefields) {
        // Hashes the count, then each forefield's root in the collection's iteration order. The
        // constructor passes TreeMap values, so that order is portal address order.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:physical-plan-portal-forefields:v1")
                .put(forefields.size());
        forefields.forEach(forefield -> sha.put(forefield.rootSha256()));
        return sha.finish();
    }

    private static String requireRoot(String value, String name) {
        // Every root field of the plan passes through here, so a plan never holds a root that
        // isSha256 rejects.
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
        return value;
    }
}
