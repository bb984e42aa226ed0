/*
 * Holds the finished surface compilation: per-chunk slices bound to the graph, engineering and
 * alignment roots, a verified height profile, a geometry policy, compilation limits and a receipt.
 * A plan can be built only through issue, which needs an IssueProof. That sealed interface permits
 * only RouteSurfaceCompiler.SurfaceIssueProof. The constructor checks that the three roots are
 * SHA-256 values equal to the height profile's own. It indexes slices by dimension and chunk,
 * cross-checks the slice and write totals and the receipt's own tallies, and folds all of it into
 * one plan root. Height-station queries are passed straight to the profile.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class CompiledRouteSurfacePlan {
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final VerifiedRouteSurfaceHeightProfile heightProfile;
    private final RouteSurfaceGeometryPolicy geometryPolicy;
    private final RouteSurfaceCompilationLimits compilationLimits;
    private final RouteSurfaceCompilationReceipt receipt;
    /**
     * Sorted by Address, that is, dimension and then chunk, so iteration order and the order of
     * hash input do not depend on how slices were supplied.
     */
    private final NavigableMap<Address, CompiledRouteSurfaceChunk> slices;
    /**
     * The sum of writes over all slices; it is checked against the receipt during construction.
     */
    private final int totalWrites;
    private final String rootSha256;

    /** Capability required to issue a plan. */
    sealed interface IssueProof
            permits RouteSurfaceCompiler.SurfaceIssueProof {
    }

    private CompiledRouteSurfacePlan(String graphRootSha256, String engineeringRootSha256,
            String alignmentRootSha256, VerifiedRouteSurfaceHeightProfile heightProfile,
            RouteSurfaceGeometryPolicy geometryPolicy,
            RouteSurfaceCompilationLimits compilationLimits,
            RouteSurfaceCompilationReceipt receipt,
            Collection<CompiledRouteSurfaceChunk> slices) {
        this.graphRootSha256 = requireRoot(graphRootSha256, "graphRootSha256");
        this.engineeringRootSha256 = requireRoot(engineeringRootSha256,
                "engineeringRootSha256");
        this.alignmentRootSha256 = requireRoot(alignmentRootSha256,
                "alignmentRootSha256");
        this.heightProfile = Objects.requireNonNull(heightProfile, "heightProfile");
        // The height profile must have been built for the same three roots; any one mismatch
        // throws.
        if (!this.graphRootSha256.equals(heightProfile.graphRootSha256())
                || !this.engineeringRootSha256.equals(
                        heightProfile.engineeringRootSha256())
                || !this.alignmentRootSha256.equals(
                        heightProfile.alignmentRootSha256())) {
            throw new IllegalArgumentException("route height-profile root mismatch");
        }
        this.geometryPolicy = Objects.requireNonNull(geometryPolicy, "geometryPolicy");
        this.compilationLimits = Objects.requireNonNull(compilationLimits,
                "compilationLimits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        Objects.requireNonNull(slices, "slices");
        TreeMap<Address, CompiledRouteSurfaceChunk> map = new TreeMap<>();
        int writes = 0;
        for (CompiledRouteSurfaceChunk slice : slices) {
            Objects.requireNonNull(slice, "slice");
            // putIfAbsent returns the earlier slice when an address repeats, so a second slice for
            // the same dimension and chunk throws instead of replacing the first.
            if (map.putIfAbsent(new Address(slice.dimension(), slice.chunk()),
                    slice) != null) {
                throw new IllegalArgumentException("duplicate route surface chunk");
            }
            // addExact throws ArithmeticException on int overflow instead of wrapping to a wrong
            // total.
            writes = Math.addExact(writes, slice.writes().size());
        }
        // Each slice rejects repeated cells, and slices have distinct addresses, so the summed
        // count equals the number of distinct written cells, and that is what it must match.
        if (map.size() != receipt.chunksCompiled() || writes != receipt.uniqueWrites()) {
            throw new IllegalArgumentException("route surface receipt binding mismatch");
        }
        // The receipt must show that every submitted route was compiled. Every examined station
        // must be counted as either compiled surface or skipped structural. Cross sections must
        // number from one to two per surface station: 10 surface stations allow 10 to 20.
        if (receipt.routesCompiled() != receipt.routesSubmitted()
                || receipt.surfaceStationsCompiled()
                        + receipt.structuralStationsSkipped()
                        != receipt.stationsExamined()
                || receipt.crossSectionsCompiled()
                        < receipt.surfaceStationsCompiled()
                || receipt.crossSectionsCompiled() > Math.multiplyExact(
                        receipt.surfaceStationsCompiled(), 2)) {
            throw new IllegalArgumentException(
                    "incomplete accepted route surface receipt");
        }
        // Only this read-only view is kept; the TreeMap itself is not exposed.
        this.slices = Collections.unmodifiableNavigableMap(map);
        this.totalWrites = writes;
        // Each bound input is hashed by its own root, followed by the chunk and write counts and
        // then the slice roots in Address order.
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:compiled-route-surface-plan:v4")
                .put(this.graphRootSha256).put(this.engineeringRootSha256)
                .put(this.alignmentRootSha256).put(heightProfile.rootSha256())
                .put(geometryPolicy.rootSha256())
                .put(compilationLimits.rootSha256())
                .put(receipt.rootSha256()).put(map.size()).put(writes);
        map.values().forEach(slice -> hash.put(slice.rootSha256()));
        rootSha256 = hash.finish();
    }

    /**
     * A null proof throws. Because IssueProof is sealed and package-private, callers outside this
     * package cannot supply one.
     */
    static CompiledRouteSurfacePlan issue(IssueProof proof,
            String graphRootSha256, String engineeringRootSha256,
            String alignmentRootSha256,
            VerifiedRouteSurfaceHeightProfile heightProfile,
            RouteSurfaceGeometryPolicy geometryPolicy,
            RouteSurfaceCompilationLimits compilationLimits,
            RouteSurfaceCompilationReceipt receipt,
            Collection<CompiledRouteSurfaceChunk> slices) {
        Objects.requireNonNull(proof, "proof");
        return new CompiledRouteSurfacePlan(graphRootSha256, engineeringRootSha256,
                alignmentRootSha256, heightProfile, geometryPolicy,
                compilationLimits, receipt, slices);
    }

    /**
     * A null dimension or chunk throws instead of returning empty.
     */
    public Optional<CompiledRouteSurfaceChunk> slice(String dimension, ChunkKey chunk) {
        Objects.requireNonNull(dimension, "dimension");
        Objects.requireNonNull(chunk, "chunk");
        return Optional.ofNullable(slices.get(new Address(dimension, chunk)));
    }

    /**
     * Returns a new immutable list in Address order on each call.
     */
    public List<CompiledRouteSurfaceChunk> slices() {
        return List.copyOf(slices.values());
    }

    public int chunkCount() {
        return slices.size();
    }

    public int totalWrites() {
        return totalWrites;
    }

    public String graphRootSha256() {
        return graphRootSha256;
    }

    public String engineeringRootSha256() {
        return engineeringRootSha256;
    }

    public String alignmentRootSha256() {
        return alignmentRootSha256;
    }

    public String heightProfileRootSha256() {
        return heightProfile.rootSha256();
    }

    /**
     * Delegates to the height profile; the result is whatever the profile returns for this route
     * and station.
     */
    public Optional<VerifiedRouteSurfaceHeightProfile.HeightStation> heightStation(
            String routeId, int stationIndex) {
        return heightProfile.station(routeId, stationIndex);
    }

    public List<VerifiedRouteSurfaceHeightProfile.HeightStation>
            heightStationsForRoute(String routeId) {
        return heightProfile.stationsForRoute(routeId);
    }

    /**
     * Delegates to the height profile, which holds stations separately from the slices in this
     * plan.
     */
    public List<VerifiedRouteSurfaceHeightProfile.HeightStation>
            heightStationsInChunk(String dimension, ChunkKey chunk) {
        return heightProfile.stationsInChunk(dimension, chunk);
    }

    public RouteSurfaceGeometryPolicy geometryPolicy() {
        return geometryPolicy;
    }

    public String geometryPolicyRootSha256() {
        return geometryPolicy.rootSha256();
    }

    public RouteSurfaceCompilationLimits compilationLimits() {
        return compilationLimits;
    }

    public String compilationLimitsRootSha256() {
        return compilationLimits.rootSha256();
    }

    public RouteSurfaceCompilationReceipt receipt() {
        return receipt;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * The name is used only in the exception message.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(name + " must be a SHA-256 root");
        }
        return value;
    }

    /**
     * Compares the dimension string first and then the ChunkKey order, so all slices of dimension
     * "a:x" come before any slice of "b:y".
     */
    private record Address(String dimension, ChunkKey chunk)
            implements Comparable<Address> {
        @Override
        public int compareTo(Address other) {
            int order = dimension.compareTo(other.dimension);
            return order != 0 ? order : chunk.compareTo(other.chunk);
        }
    }
}
