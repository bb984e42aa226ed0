/*
 * Holds the checked, immutable evidence for one chunk of one dimension. It keeps the physical
 * observations keyed by cell, the list of their root hashes in sorted order, the summed length of
 * their exact block and fluid state strings, and a root hash over all of these. The
 * package-private constructor does every check and derivation in one pass, so any instance already
 * meets its limits. The accessors only read stored state. Lookups go through a private address
 * record whose ordering drives the map.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class RoadsideDecorationSiteEvidenceChunk {
    private final String dimension;
    private final ChunkKey chunk;
    /**
     * Keyed by cell address, so each cell holds at most one observation; wrapped unmodifiable once
     * construction finishes.
     */
    private final NavigableMap<CellAddress, PhysicalEvidenceObservation> observations;
    /**
     * Root hashes in the order the observations were sorted, which is also the order they enter
     * the chunk hash.
     */
    private final List<String> observationRoots;
    /**
     * Sum of stateCharacters over every observation, never above 128,000,000.
     */
    private final long stateCharacters;
    private final String rootSha256;

    RoadsideDecorationSiteEvidenceChunk(String dimension,
                                        ChunkKey chunk,
                                        Collection<PhysicalEvidenceObservation> inputObservations,
                                        int maxCellsPerChunk) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(inputObservations, "observations");
        // A ceiling of zero passes this check but then rejects every chunk, because the size check
        // below requires at least one observation.
        if (maxCellsPerChunk < 0
                || maxCellsPerChunk
                > RoadsideDecorationSiteEvidenceSnapshotLimits
                .HARD_MAX_CELLS_PER_CHUNK) {
            throw new IllegalArgumentException(
                    "invalid decoration-site evidence chunk ceiling");
        }
        ArrayList<PhysicalEvidenceObservation> ordered =
                new ArrayList<>(inputObservations);
        // Sorting a copy makes the root list, and so the chunk hash, independent of the caller's
        // collection order. A null element can already throw NullPointerException here while
        // elements are compared.
        ordered.sort(PhysicalEvidenceObservation::compareTo);
        if (ordered.isEmpty() || ordered.size() > maxCellsPerChunk) {
            throw new IllegalArgumentException(
                    "invalid decoration-site evidence chunk size");
        }
        TreeMap<CellAddress, PhysicalEvidenceObservation> entries =
                new TreeMap<>();
        ArrayList<String> roots = new ArrayList<>(ordered.size());
        long totalCharacters = 0L;
        for (PhysicalEvidenceObservation observation : ordered) {
            // Still needed for a one-element list, where sorting compares nothing.
            Objects.requireNonNull(observation, "observation");
            // An observation from another dimension or chunk, or a second observation for a cell
            // already filled, rejects the whole chunk. putIfAbsent returns the earlier entry for a
            // duplicate cell, which makes the test non-null.
            if (!dimension.equals(observation.dimension())
                    || !chunk.equals(observation.chunk())
                    || entries.putIfAbsent(new CellAddress(observation.x(),
                    observation.z(), observation.y()), observation) != null) {
                throw new IllegalArgumentException(
                        "invalid decoration-site evidence chunk observation");
            }
            // addExact throws ArithmeticException rather than wrapping if the running sum
            // overflows a long.
            totalCharacters = Math.addExact(
                    totalCharacters, stateCharacters(observation));
            roots.add(observation.rootSha256());
        }
        // This cap equals
        // RoadsideDecorationSiteEvidenceRulesLimits.HARD_MAX_EXACT_STATE_CHARACTERS, whatever
        // maxCellsPerChunk allows.
        if (totalCharacters > 128_000_000L) {
            throw new IllegalArgumentException(
                    "oversized decoration-site evidence chunk states");
        }
        this.observations = Collections.unmodifiableNavigableMap(entries);
        this.observationRoots = List.copyOf(roots);
        this.stateCharacters = totalCharacters;
        // The dimension, chunk coordinates, cell count and character total are hashed before the
        // per-observation roots. So the same roots under another chunk or with another total give
        // a different root.
        CanonicalSha256 hash = new CanonicalSha256(
                "dtc-road-network:roadside-decoration-site-evidence-chunk:v1")
                .put(dimension).put(chunk.x()).put(chunk.z())
                .put(entries.size()).put(totalCharacters);
        observationRoots.forEach(hash::put);
        this.rootSha256 = hash.finish();
    }

    /**
     * Counts an observation's state size as block-state length plus fluid-state length; lengths 20
     * and 5 give 25. The constructor sums these per chunk with addExact.
     */
    static long stateCharacters(PhysicalEvidenceObservation observation) {
        Objects.requireNonNull(observation, "observation");
        return Math.addExact(
                observation.exactState().blockState().length(),
                observation.exactState().fluidState().length());
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    /**
     * Takes x, y, z in that order but builds the address as (x, z, y) to match the record's
     * components. A cell with no observation gives an empty Optional.
     */
    public Optional<PhysicalEvidenceObservation> observation(int x, int y, int z) {
        return Optional.ofNullable(observations.get(new CellAddress(x, z, y)));
    }
    public List<PhysicalEvidenceObservation> observations() {
        // Returns a new unmodifiable list in cell-address order, built from the map's values on
        // each call.
        return List.copyOf(observations.values());
    }
    /**
     * Returns the stored unmodifiable list itself rather than a copy.
     */
    List<String> observationRoots() { return observationRoots; }
    public int cellCount() { return observations.size(); }
    public long stateCharacters() { return stateCharacters; }
    public String rootSha256() { return rootSha256; }

    private static String requireDimension(String value) {
        // Requires a lowercase namespace:path form of at most 256 characters. Letters, digits,
        // underscore, dot and hyphen are allowed on both sides, and slash is allowed only in the
        // path.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "invalid decoration-site evidence dimension");
        }
        return value;
    }

    // Cells are ordered by x, then z, then y.
    private record CellAddress(int x, int z, int y)
            implements Comparable<CellAddress> {
        @Override
        public int compareTo(CellAddress other) {
            // Integer.compare gives the sign directly, avoiding the overflow that subtracting
            // far-apart coordinates could cause.
            int result = Integer.compare(x, other.x);
            if (result != 0) return result;
            result = Integer.compare(z, other.z);
            if (result != 0) return result;
            return Integer.compare(y, other.y);
        }
    }
}
