/*
 * Groups the surface claims that fall inside one chunk of one dimension into an immutable slice
 * with its own SHA-256 root. The constructor sorts the claims by their natural order. It checks
 * that every write lies in the chunk's 16-block column and that no block cell repeats. It also
 * collects the union of route IDs and whether any claim is vehicle-capable. The writes list and
 * the cell lookup are then built from the sorted claims, so the same set of claims gives the same
 * lists and the same root whatever order the caller passed them in.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class CompiledRouteSurfaceChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<String> routeIds;
    private final boolean vehicleCapable;
    private final List<CompiledRouteSurfaceClaim> claims;
    private final List<PreparedBlockWrite> writes;
    /**
     * Each cell maps to exactly one claim, because a repeated cell is rejected before anything is
     * put here.
     */
    private final Map<Cell, CompiledRouteSurfaceClaim> claimsByCell;
    private final String rootSha256;

    CompiledRouteSurfaceChunk(String dimension, ChunkKey chunk,
            Collection<CompiledRouteSurfaceClaim> claims) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(claims, "claims");
        List<CompiledRouteSurfaceClaim> sortedClaims = new ArrayList<>(claims);
        // A null comparator sorts by CompiledRouteSurfaceClaim.compareTo, which orders by write
        // first; this fixes the order of claims, writes and hash input.
        sortedClaims.sort(null);
        // An empty chunk is rejected, as is any chunk with more than 262144 claims.
        if (sortedClaims.isEmpty() || sortedClaims.size() > 262144) {
            throw new IllegalArgumentException("route surface chunk write limit");
        }
        TreeSet<String> routes = new TreeSet<>();
        Set<Cell> seenCells = new HashSet<>();
        Map<Cell, CompiledRouteSurfaceClaim> byCell = new HashMap<>();
        boolean vehicle = false;
        for (CompiledRouteSurfaceClaim claim : sortedClaims) {
            Objects.requireNonNull(claim, "claim");
            PreparedBlockWrite write = claim.write();
            Cell cell = new Cell(write.x(), write.y(), write.z());
            // floorDiv keeps negative coordinates in the right chunk: x = -1 gives -1, where plain
            // division would give 0. seenCells.add returns false for a repeat, so two claims at
            // the same x, y, z fail even if their materials differ.
            if (Math.floorDiv(write.x(), 16) != chunk.x()
                    || Math.floorDiv(write.z(), 16) != chunk.z()
                    || !seenCells.add(cell)) {
                throw new IllegalArgumentException("invalid route surface chunk write");
            }
            // The TreeSet sorts and de-duplicates across claims: claims with [a, b] and [b, c]
            // give routeIds [a, b, c].
            routes.addAll(claim.routeIds());
            vehicle |= claim.vehicleCapable();
            byCell.put(cell, claim);
        }
        // A chunk must name at least one contributing route.
        if (routes.isEmpty()) {
            throw new IllegalArgumentException("route surface chunk needs a contributor");
        }
        this.routeIds = List.copyOf(routes);
        this.vehicleCapable = vehicle;
        this.claims = List.copyOf(sortedClaims);
        // The writes keep the same sorted order as the claims, so writes().get(i) belongs to
        // claims().get(i).
        this.writes = sortedClaims.stream().map(CompiledRouteSurfaceClaim::write).toList();
        this.claimsByCell = Map.copyOf(byCell);
        // The route count is hashed before the route IDs and the claim count before the claim
        // roots, so each list's length is part of the input.
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:compiled-route-surface-chunk:v3")
                .put(dimension).put(chunk.x()).put(chunk.z()).put(routeIds.size());
        routeIds.forEach(hash::put);
        hash.put(vehicleCapable).put(this.claims.size());
        this.claims.forEach(claim -> hash.put(claim.rootSha256()));
        rootSha256 = hash.finish();
    }

    public String dimension() {
        return dimension;
    }

    public ChunkKey chunk() {
        return chunk;
    }

    public List<String> routeIds() {
        return routeIds;
    }

    public boolean vehicleCapable() {
        return vehicleCapable;
    }

    public List<CompiledRouteSurfaceClaim> claims() {
        return claims;
    }

    public List<PreparedBlockWrite> writes() {
        return writes;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Returns empty for any cell without a claim, including coordinates outside this chunk.
     */
    public Optional<CompiledRouteSurfaceClaim> claimAt(int x, int y, int z) {
        return Optional.ofNullable(claimsByCell.get(new Cell(x, y, z)));
    }

    /**
     * The dimension must be a lowercase "namespace:path" string of at most 256 characters; a null,
     * empty or uppercase value throws.
     */
    private static String requireDimension(String dimension) {
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid route surface dimension");
        }
        return dimension;
    }

    private record Cell(int x, int y, int z) {
    }
}
