/*
 * Gathers the bridge support extension claims that land in one chunk of one dimension into an
 * immutable, canonically ordered bundle. The constructor copies and sorts the claims and checks
 * each one's dimension, chunk and cell. It then builds a cell index used by claimAt and a root
 * hash over the sorted claim roots. The claims, writes and index all share the same sorted order,
 * so the result does not depend on the order of the input collection.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class BridgeSupportExtensionChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<BridgeSupportExtensionClaim> claims;
    private final List<PreparedBlockWrite> writes;
    /**
     * Unmodifiable view keyed by block cell, giving at most one claim per cell.
     */
    private final NavigableMap<Cell, BridgeSupportExtensionClaim> claimIndex;
    private final String rootSha256;

    BridgeSupportExtensionChunk(String dimension, ChunkKey chunk,
            Collection<BridgeSupportExtensionClaim> claims, int claimLimit) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(claims, "claims");
        // The caller's limit must lie in 0 to 262144. A limit of 0 is accepted here, but any chunk
        // built with it is then rejected below, because a chunk needs at least one claim.
        if (claimLimit < 0 || claimLimit > 262144) {
            throw new IllegalArgumentException(
                    "INVALID_BRIDGE_SUPPORT_EXTENSION_CHUNK_LIMIT");
        }
        ArrayList<BridgeSupportExtensionClaim> ordered =
                new ArrayList<>(claims);
        // A null comparator sorts by the claims' natural order, which is their CANONICAL_ORDER.
        ordered.sort(null);
        // Empty input is rejected, as is input larger than the caller's limit or the fixed cap.
        if (ordered.isEmpty() || ordered.size() > claimLimit
                || ordered.size() > 262144) {
            throw new IllegalArgumentException(
                    "BRIDGE_SUPPORT_EXTENSION_CHUNK_LIMIT");
        }
        TreeMap<Cell, BridgeSupportExtensionClaim> index =
                new TreeMap<>();
        // Every claim must share this chunk's dimension and its write's x and z must fall in this
        // chunk. putIfAbsent rejects a second claim on a cell that is already taken, so duplicates
        // fail instead of replacing the first.
        for (BridgeSupportExtensionClaim claim : ordered) {
            Objects.requireNonNull(claim, "claim");
            PreparedBlockWrite write = claim.write();
            if (!dimension.equals(claim.dimension())
                    || !chunk.equals(ChunkKey.containing(write.x(),
                    write.z()))
                    || index.putIfAbsent(new Cell(write.x(), write.y(),
                    write.z()), claim) != null) {
                throw new IllegalArgumentException(
                        "INVALID_BRIDGE_SUPPORT_EXTENSION_CHUNK");
            }
        }
        this.claims = List.copyOf(ordered);
        // Writes keep the claim order, so writes().get(i) belongs to claims().get(i).
        this.writes = ordered.stream()
                .map(BridgeSupportExtensionClaim::write).toList();
        this.claimIndex = java.util.Collections.unmodifiableNavigableMap(
                index);
        // The claim count is hashed before the claim roots, and the roots are added in sorted
        // order. The same set of claims therefore always yields the same root.
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:bridge-support-extension-chunk:v1")
                .put(dimension).put(chunk.x()).put(chunk.z())
                .put(this.claims.size());
        for (BridgeSupportExtensionClaim entry : this.claims) {
            hash.put(entry.rootSha256());
        }
        this.rootSha256 = hash.finish();
    }

    /**
     * Looks up the claim at an exact block cell through the index, returning empty when no claim
     * covers it.
     */
    public Optional<BridgeSupportExtensionClaim> claimAt(int x, int y,
            int z) {
        return Optional.ofNullable(
                claimIndex.get(new Cell(x, y, z)));
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<BridgeSupportExtensionClaim> claims() {
        return claims;
    }

    public List<PreparedBlockWrite> writes() {
        return writes;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Accepts only a non-null value of up to 256 characters in namespace:path form. Both parts use
     * lowercase letters, digits, underscore, dot and hyphen, and the path may also contain
     * slashes.
     */
    private static String requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "INVALID_BRIDGE_SUPPORT_EXTENSION_DIMENSION");
        }
        return value;
    }

    /**
     * Cells compare by y, then z, then x, so the index walks layer by layer from the lowest y.
     */
    private record Cell(int x, int y, int z)
            implements Comparable<Cell> {
        @Override
        public int compareTo(Cell other) {
            int compare = Integer.compare(y, other.y);
            if (compare == 0) {
                compare = Integer.compare(z, other.z);
            }
            if (compare == 0) {
                compare = Integer.compare(x, other.x);
            }
            return compare;
        }
    }
}
