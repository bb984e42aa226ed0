/*
 * Groups the structure claims that fall in one chunk of one dimension into an immutable,
 * canonically sorted set with a per-cell index and a SHA-256 root. The package-private constructor
 * sorts and validates the supplied claims, then builds the cell index and the distinct viewpoint
 * list. It computes the root only after that, because the root reads both lists. Read methods
 * expose these results, and every authorization flag returns false.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ViewpointAccessStructureChunk implements Comparable<ViewpointAccessStructureChunk> {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<ViewpointAccessStructureClaim> claims;
    private final List<String> viewpointIds;
    private final Map<String, List<ViewpointAccessStructureClaim>> claimsByPosition;
    private final String rootSha256;

    ViewpointAccessStructureChunk(String dimension, ChunkKey chunk,
                                  List<ViewpointAccessStructureClaim> suppliedClaims) {
        this.dimension = ViewpointAccessStructureClaim.requireResourceId(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        List<ViewpointAccessStructureClaim> supplied =
                Objects.requireNonNull(suppliedClaims, "suppliedClaims");
        // Sorting uses the claims' natural order, which is CANONICAL_ORDER, so the loop below only
        // needs to compare each claim with its neighbour.
        this.claims = supplied.stream().sorted().toList();
        if (claims.isEmpty() || claims.size() != supplied.size()) {
            throw new IllegalArgumentException("empty or unstable viewpoint structure chunk");
        }
        Map<String, List<ViewpointAccessStructureClaim>> byPosition = new HashMap<>();
        ViewpointAccessStructureClaim previous = null;
        // After sorting, a zero compare result between neighbours means the two claims are equal
        // in every ordering key, so the >= 0 test rejects such duplicates; each claim must also
        // carry this chunk's dimension and chunk key.
        for (ViewpointAccessStructureClaim claim : claims) {
            if (!claim.position().dimension().equals(dimension) || !claim.chunk().equals(chunk)
                    || previous != null
                    && ViewpointAccessStructureClaim.CANONICAL_ORDER.compare(previous, claim) >= 0) {
                throw new IllegalArgumentException("invalid viewpoint structure chunk claim");
            }
            // Lists are keyed by the position's canonical token; the test below groups as (list
            // non-empty and a different viewpoint) or (list already holding two entries).
            List<ViewpointAccessStructureClaim> occurrences = byPosition.computeIfAbsent(
                    claim.position().canonicalToken(), position -> new ArrayList<>());
            // A cell may hold at most two claims, both from the same viewpoint
            if (!occurrences.isEmpty() && !occurrences.getFirst().viewpointId().equals(claim.viewpointId())
                    || occurrences.size() >= 2) {
                throw new IllegalArgumentException("invalid compound claim occurrences");
            }
            occurrences.add(claim);
            previous = claim;
        }
        viewpointIds = claims.stream().map(ViewpointAccessStructureClaim::viewpointId)
                .distinct().sorted().toList();
        // Each per-cell list and the map itself are copied into immutable collections, so callers
        // cannot change the index.
        Map<String, List<ViewpointAccessStructureClaim>> copied = new HashMap<>();
        byPosition.forEach((position, values) -> copied.put(position, List.copyOf(values)));
        claimsByPosition = Map.copyOf(copied);
        rootSha256 = calculateRoot();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<ViewpointAccessStructureClaim> claims() {
        return claims;
    }

    public List<String> viewpointIds() {
        return viewpointIds;
    }

    /**
     * Builds the key from the dimension and coordinates separated by NUL characters; a cell with
     * no claims yields an empty list rather than null.
     */
    public List<ViewpointAccessStructureClaim> claimsAt(int x, int y, int z) {
        return claimsByPosition.getOrDefault(dimension + "\0" + x + "\0" + y + "\0" + z, List.of());
    }

    public int claimCount() {
        return claims.size();
    }

    /**
     * Counts distinct cells, so it never exceeds claimCount; three claims with two sharing a cell
     * give 2.
     */
    public int uniqueCellCount() {
        return claimsByPosition.size();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Each authorization flag is a fixed false.
     */
    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    @Override
    public int compareTo(ViewpointAccessStructureChunk other) {
        int comparison = dimension.compareTo(other.dimension);
        return comparison != 0 ? comparison : chunk.compareTo(other.chunk);
    }

    /**
     * Hashes a domain tag and the location, then the claim count and each claim root in sorted
     * order, then the viewpoint count and each id; each list is preceded by its size.
     */
    private String calculateRoot() {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:viewpoint-access-structure-chunk:v1")
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(claims.size());
        claims.forEach(claim -> sha.put(claim.rootSha256()));
        sha.put(viewpointIds.size());
        viewpointIds.forEach(sha::put);
        return sha.finish();
    }
}
