/*
 * Rebuilds one decoded chunk of structure claims from a list and checks it against a supplied root
 * hash. The constructor checks each claim's dimension and chunk and requires strictly increasing
 * canonical order. It groups claims by position token, allowing at most two per cell and only from
 * one viewpoint. It then computes the root over dimension, chunk coordinates, claim roots and
 * sorted distinct viewpoint ids, and throws if that root differs from the supplied one. fromLive
 * feeds a live chunk through the same checks, and every authorization query reports false.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class DecodedViewpointAccessStructureChunk
        implements Comparable<DecodedViewpointAccessStructureChunk> {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<ViewpointAccessStructureClaim> claims;
    private final List<String> viewpointIds;
    /**
     * Keyed by each claim's position canonical token, while claimsAt assembles its own key from
     * dimension and coordinates, so lookups only hit when canonicalToken yields that same format.
     */
    private final Map<String, List<ViewpointAccessStructureClaim>> claimsByPosition;
    private final String rootSha256;

    DecodedViewpointAccessStructureChunk(
            String dimension,
            ChunkKey chunk,
            List<ViewpointAccessStructureClaim> claims,
            String rootSha256
    ) {
        this.dimension = ViewpointAccessStructureClaim.requireResourceId(dimension, "dimension");
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(claims, "claims");
        List<ViewpointAccessStructureClaim> mutableClaims =
                new ArrayList<>(claims.size());
        Map<String, ArrayList<ViewpointAccessStructureClaim>> mutableByPosition =
                new HashMap<>();
        ViewpointAccessStructureClaim previous = null;
        for (ViewpointAccessStructureClaim candidate : claims) {
            ViewpointAccessStructureClaim claim = Objects.requireNonNull(
                    candidate,
                    "claim"
            );
            // Rejects a claim from another dimension or chunk, or one not strictly after the
            // previous claim, which also rules out exact duplicates. Because && binds tighter than
            // ||, the order test applies only once a previous claim exists.
            if (!claim.position().dimension().equals(this.dimension)
                    || !claim.chunk().equals(chunk)
                    || previous != null
                    && ViewpointAccessStructureClaim.CANONICAL_ORDER.compare(
                    previous,
                    claim
            ) >= 0) {
                throw new IllegalArgumentException(
                        "INVALID_DECODED_STRUCTURE_CHUNK_CLAIMS"
                );
            }
            ArrayList<ViewpointAccessStructureClaim> byPosition =
                    mutableByPosition.computeIfAbsent(
                            claim.position().canonicalToken(),
                            ignored -> new ArrayList<>(2)
                    );
            // A cell may hold one claim, or two claims of the same viewpoint. A third claim, or a
            // second claim from a different viewpoint, throws.
            if (byPosition.size() >= 2
                    || !byPosition.isEmpty()
                    && !byPosition.getFirst().viewpointId().equals(
                    claim.viewpointId()
            )) {
                throw new IllegalArgumentException(
                        "INVALID_DECODED_COMPOUND_OCCURRENCES"
                );
            }
            byPosition.add(claim);
            mutableClaims.add(claim);
            previous = claim;
        }
        // Checked after the loop, so an empty input list passes iteration and fails here.
        if (mutableClaims.isEmpty()) {
            throw new IllegalArgumentException(
                    "EMPTY_DECODED_STRUCTURE_CHUNK"
            );
        }
        this.claims = List.copyOf(mutableClaims);
        // The distinct sorted viewpoint ids feed the hash, so they must be set before
        // calculateRoot runs.
        this.viewpointIds = this.claims.stream()
                .map(ViewpointAccessStructureClaim::viewpointId)
                .distinct()
                .sorted()
                .toList();
        // Each bucket is copied to an immutable list before the map itself is copied, so neither
        // the map nor its lists can change after construction.
        Map<String, List<ViewpointAccessStructureClaim>> immutableByPosition =
                new HashMap<>();
        mutableByPosition.forEach((position, byPosition) ->
                immutableByPosition.put(position, List.copyOf(byPosition)));
        this.claimsByPosition = Map.copyOf(immutableByPosition);
        // Recomputes the root from the validated contents once every field it reads is set, then
        // compares it with the supplied root, which must also be a well-formed SHA-256 string.
        this.rootSha256 = calculateRoot();
        if (!this.rootSha256.equals(requireRoot(rootSha256))) {
            throw new IllegalArgumentException(
                    "DECODED_STRUCTURE_CHUNK_ROOT_MISMATCH"
            );
        }
    }

    /**
     * Sends a live chunk's claims and root through the same validation, so live data that breaks
     * these rules, or whose root disagrees, fails here too.
     */
    static DecodedViewpointAccessStructureChunk fromLive(
            ViewpointAccessStructureChunk chunk
    ) {
        Objects.requireNonNull(chunk, "chunk");
        return new DecodedViewpointAccessStructureChunk(
                chunk.dimension(),
                chunk.chunk(),
                chunk.claims(),
                chunk.rootSha256()
        );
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

    public List<ViewpointAccessStructureClaim> claimsAt(
            int x,
            int y,
            int z
    ) {
        // Separates dimension and coordinates with NUL characters; a cell with no claims yields an
        // empty list.
        String key = dimension + '\0' + x + '\0' + y + '\0' + z;
        return claimsByPosition.getOrDefault(key, List.of());
    }

    public int claimCount() {
        return claims.size();
    }

    /**
     * Counts cells, not claims: a cell with two claims from one viewpoint counts once, so this can
     * be less than claimCount.
     */
    public int uniqueCellCount() {
        return claimsByPosition.size();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * This query and each authorization query below return a constant false for every decoded
     * chunk.
     */
    public boolean sourceAuthenticated() {
        return false;
    }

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

    /**
     * Orders by dimension, then chunk key; claims and root take no part, and a null other throws
     * when its dimension is read.
     */
    @Override
    public int compareTo(DecodedViewpointAccessStructureChunk other) {
        int comparison = dimension.compareTo(other.dimension);
        return comparison != 0 ? comparison : chunk.compareTo(other.chunk);
    }

    /**
     * The claim count and the viewpoint count are written ahead of their lists, length-prefixing
     * each section, and claim roots are added in the canonical order already checked.
     */
    private String calculateRoot() {
        CanonicalSha256 sha256 = new CanonicalSha256(
                "dtc-road-network:viewpoint-access-structure-chunk:v1"
        )
                .put(dimension)
                .put(chunk.x())
                .put(chunk.z())
                .put(claims.size());
        for (ViewpointAccessStructureClaim claim : claims) {
            sha256.put(claim.rootSha256());
        }
        sha256.put(viewpointIds.size());
        for (String viewpointId : viewpointIds) {
            sha256.put(viewpointId);
        }
        return sha256.finish();
    }

    private static String requireRoot(String rootSha256) {
        if (!CanonicalSha256.isSha256(rootSha256)) {
            throw new IllegalArgumentException(
                    "INVALID_DECODED_STRUCTURE_CHUNK_ROOT"
            );
        }
        return rootSha256;
    }
}
