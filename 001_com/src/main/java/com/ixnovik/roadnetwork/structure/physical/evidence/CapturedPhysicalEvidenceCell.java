/*
 * Holds the captured facts for one route cell: its dimension, its x, y and z position, its exact
 * state and facts, and a non-empty set of purposes. The constructor sorts the purposes by name and
 * rejects empty or duplicate sets. It then computes a SHA-256 root from the coordinates, the
 * nested roots of the state and facts, and the purpose names. Cells compare by dimension, then x,
 * z and y, so all cells of one column sit together in a sorted collection.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/** Immutable content-addressed source facts captured for one route cell. */
public final class CapturedPhysicalEvidenceCell implements Comparable<CapturedPhysicalEvidenceCell> {
    private final String dimension;
    private final int x;
    private final int y;
    private final int z;
    private final PhysicalEvidenceExactState exactState;
    private final PhysicalEvidenceCellFacts facts;
    private final List<PhysicalEvidencePurpose> purposes;
    /**
     * Computed once in the constructor. The purposes are sorted before hashing, so the same
     * purposes given in any order give the same root.
     */
    private final String rootSha256;

    CapturedPhysicalEvidenceCell(PhysicalEvidenceObservation observation, List<PhysicalEvidencePurpose> purposes) {
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(purposes, "purposes");
        this.dimension = observation.dimension();
        this.x = observation.x();
        this.y = observation.y();
        this.z = observation.z();
        this.exactState = observation.exactState();
        this.facts = observation.facts();
        // Copies the caller's list so later changes to it cannot reach this cell. A null element
        // fails here with a NullPointerException before any sorting.
        ArrayList<PhysicalEvidencePurpose> ordered = new ArrayList<>(purposes.size());
        for (PhysicalEvidencePurpose purpose : purposes) {
            ordered.add(Objects.requireNonNull(purpose, "purpose"));
        }
        ordered.sort((a, b) -> a.name().compareTo(b.name()));
        // Runs after sorting, so the list is checked in its final order. Example: purposes given
        // as [B, A, A] sort to [A, A, B]. The HashSet then holds 2 entries against a list size of
        // 3, so the constructor throws.
        if (ordered.isEmpty() || new HashSet<>(ordered).size() != ordered.size()) {
            throw new IllegalArgumentException("invalid captured evidence purposes");
        }
        this.purposes = List.copyOf(ordered);
        // Hashes the purpose count before the names, so the names are not read as part of the
        // preceding fields. Including the state and facts roots means any change in either one
        // changes this cell's root.
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:captured-physical-evidence-cell:v1")
                .put(dimension)
                .put(x)
                .put(y)
                .put(z)
                .put(exactState.rootSha256())
                .put(facts.rootSha256())
                .put(this.purposes.size());
        this.purposes.forEach(p -> digest.put(p.name()));
        this.rootSha256 = digest.finish();
    }

    public String dimension() { return dimension; }
    public int x() { return x; }
    public int y() { return y; }
    public int z() { return z; }
    /**
     * Only x and z determine the chunk, so every cell in one vertical column maps to the same
     * chunk.
     */
    public ChunkKey chunk() { return ChunkKey.containing(x, z); }
    public PhysicalEvidenceExactState exactState() { return exactState; }
    public PhysicalEvidenceCellFacts facts() { return facts; }
    public List<PhysicalEvidencePurpose> purposes() { return purposes; }
    public String rootSha256() { return rootSha256; }

    @Override
    public int compareTo(CapturedPhysicalEvidenceCell other) {
        int result = dimension.compareTo(other.dimension);
        if (result != 0) return result;
        result = Integer.compare(x, other.x);
        if (result != 0) return result;
        result = Integer.compare(z, other.z);
        return result != 0 ? result : Integer.compare(y, other.y);
    }
}
