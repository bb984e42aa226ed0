/*
 * Describes a half-open range of Y levels tagged with evidence purposes. The constructor rejects
 * an empty range and normalises the purposes into a sorted, duplicate-free, immutable list. As a
 * result, two intervals given the same purposes in any order are equal and hash to the same root.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

/// Contiguous half-open Y interval with a non-empty sorted set of evidence purposes.
public record PhysicalEvidenceInterval(int minYInclusive, int maxYExclusive,
        List<PhysicalEvidencePurpose> purposes) {
    public PhysicalEvidenceInterval {
        if (minYInclusive >= maxYExclusive) throw new IllegalArgumentException("empty physical evidence interval");
        Objects.requireNonNull(purposes, "purposes");
        ArrayList<PhysicalEvidencePurpose> sorted = new ArrayList<>(purposes.size());
        for (PhysicalEvidencePurpose purpose : purposes)
            sorted.add(Objects.requireNonNull(purpose, "purpose"));
        // Sorting by name fixes the order that rootSha256 later hashes, whatever order the caller
        // supplied.
        sorted.sort((left, right) -> left.name().compareTo(right.name()));
        if (sorted.isEmpty() || new HashSet<>(sorted).size() != sorted.size())
            throw new IllegalArgumentException("invalid physical evidence purposes");
        purposes = List.copyOf(sorted);
    }

    public boolean contains(int y) {
        return y >= minYInclusive && y < maxYExclusive;
    }

    /**
     * Widening to long before subtracting lets a span from Integer.MIN_VALUE to Integer.MAX_VALUE
     * report 4294967295 instead of overflowing.
     */
    public long cellCount() {
        return (long) maxYExclusive - minYInclusive;
    }

    public String rootSha256() {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:physical-evidence-interval:v1")
                .put(minYInclusive).put(maxYExclusive).put(purposes.size());
        purposes.forEach(purpose -> hash.put(purpose.name()));
        return hash.finish();
    }
}
