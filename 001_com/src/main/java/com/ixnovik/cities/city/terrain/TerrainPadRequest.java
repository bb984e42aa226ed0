/*
 * Validates a pad request. The id must match a colon-separated pattern, the footprint must be at
 * least 1 × 1, and the candidate origins are copied into a sorted, duplicate-free immutable list.
 */
package com.ixnovik.cities.city.terrain;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TreeSet;

/** Immutable pad identity, footprint and candidate origins. */
public record TerrainPadRequest(
        String id,
        int width,
        int depth,
        List<NaturalTerrainProfile.Cell> candidateOrigins) {
    public static final int MAX_CANDIDATE_ORIGINS = 65_536;

    public TerrainPadRequest {
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || width < 1 || depth < 1) {
            throw new IllegalArgumentException("Invalid pad identity or footprint");
        }
        // Origins pass through a TreeSet, so the stored list is sorted by x then z; a repeated
        // origin throws rather than being dropped.
        var copiedNullable = Objects.requireNonNull(candidateOrigins, "candidate origins");
        if (copiedNullable.isEmpty() || copiedNullable.size() > MAX_CANDIDATE_ORIGINS) {
            throw new IllegalArgumentException("Pad origin count exceeds snapshot budget");
        }
        int expectedSize = copiedNullable.size();
        var copied = new TreeSet<NaturalTerrainProfile.Cell>();
        Iterator<NaturalTerrainProfile.Cell> iterator = copiedNullable.iterator();
        while (iterator.hasNext()) {
            // The in-loop budget and the size recheck after the loop guard against a list whose
            // iteration differs from its reported size.
            if (copied.size() >= MAX_CANDIDATE_ORIGINS) {
                throw new IllegalArgumentException("Actual pad origins exceed budget");
            }
            var origin = Objects.requireNonNull(iterator.next(), "pad origin");
            if (!copied.add(origin)) {
                throw new IllegalArgumentException("Pad origins must be unique");
            }
        }
        if (copied.size() != expectedSize) {
            throw new IllegalArgumentException("Pad origins changed during snapshot");
        }
        // Rejects origins whose footprint would overflow int coordinates.
        for (var origin : copied) {
            // Example: origin x 2,147,483,000 with width 1,000 would reach 2,147,484,000 and
            // throws ArithmeticException.
            Math.addExact(origin.x(), width);
            Math.addExact(origin.z(), depth);
        }
        candidateOrigins = List.copyOf(copied);
    }
}
