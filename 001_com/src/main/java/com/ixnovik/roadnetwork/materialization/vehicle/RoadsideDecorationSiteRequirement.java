/*
 * One roadside decoration site requirement: a position, a non-empty set of distinct purposes
 * stored sorted by enum name, a chunk binding and a source cell digest. The record supplies a
 * total canonical ordering for sorting requirements, and a digest that depends on the purpose set
 * and not on the order the caller gave it.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public record RoadsideDecorationSiteRequirement(
        RoadPosition position,
        List<RoadsideDecorationSitePurpose> purposes,
        RoadsideDecorationChunkBinding binding,
        String sourceEnvelopeCellRootSha256
) implements Comparable<RoadsideDecorationSiteRequirement> {
    /**
     * Sort keys in order: dimension, containing chunk, then x, then z, then y. Ties fall through
     * to the binding, then the source digest, and finally the joined purpose names.
     */
    public static final Comparator<RoadsideDecorationSiteRequirement> CANONICAL_ORDER =
            Comparator.comparing((RoadsideDecorationSiteRequirement requirement) -> requirement.position().dimension())
                    .thenComparing(RoadsideDecorationSiteRequirement::chunk)
                    .thenComparingInt(requirement -> requirement.position().x())
                    .thenComparingInt(requirement -> requirement.position().z())
                    .thenComparingInt(requirement -> requirement.position().y())
                    .thenComparing(RoadsideDecorationSiteRequirement::binding)
                    .thenComparing(RoadsideDecorationSiteRequirement::sourceEnvelopeCellRootSha256)
                    .thenComparing(RoadsideDecorationSiteRequirement::purposeToken);

    public RoadsideDecorationSiteRequirement {
        Objects.requireNonNull(position, "position");
        Objects.requireNonNull(purposes, "purposes");
        // Sorting a copy by name puts any duplicates next to each other, so checking adjacent
        // pairs finds them; for example, [B, A, B] sorts to [A, B, B] and throws. A null element
        // fails either in the sort or in the null check.
        ArrayList<RoadsideDecorationSitePurpose> sorted = new ArrayList<>(purposes);
        sorted.sort(Comparator.comparing(Enum::name));
        if (sorted.isEmpty()) throw new IllegalArgumentException("empty decoration site purposes");
        for (int index = 0; index < sorted.size(); index++) {
            Objects.requireNonNull(sorted.get(index), "purpose");
            if (index > 0 && sorted.get(index - 1) == sorted.get(index)) throw new IllegalArgumentException("duplicate decoration site purpose");
        }
        // The stored list is the sorted, unmodifiable copy.
        purposes = List.copyOf(sorted);
        Objects.requireNonNull(binding, "binding");
        if (!CanonicalSha256.isSha256(sourceEnvelopeCellRootSha256)) throw new IllegalArgumentException("invalid source envelope cell root");
    }

    /**
     * The chunk depends only on x and z.
     */
    public ChunkKey chunk() {
        return ChunkKey.containing(position.x(), position.z());
    }

    public String decorationId() {
        return binding.decorationId();
    }

    public boolean hasPurpose(RoadsideDecorationSitePurpose purpose) {
        return purposes.contains(Objects.requireNonNull(purpose, "purpose"));
    }

    public int purposeAssignmentCount() {
        return purposes.size();
    }

    /**
     * The purpose count is hashed before the names, so the number of names is fixed before they
     * are read.
     */
    public String rootSha256() {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:roadside-decoration-site-requirement:v1")
                .put(position.canonicalToken())
                .put(binding.rootSha256())
                .put(sourceEnvelopeCellRootSha256)
                .put(purposes.size());
        purposes.forEach(purpose -> sha.put(purpose.name()));
        return sha.finish();
    }

    @Override
    public int compareTo(RoadsideDecorationSiteRequirement other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Each name ends with a NUL character, so two purpose lists compare differently whenever their
     * names differ. This token is used only as the final tie-breaker in CANONICAL_ORDER.
     */
    private String purposeToken() {
        StringBuilder builder = new StringBuilder();
        purposes.forEach(purpose -> builder.append(purpose.name()).append('\0'));
        return builder.toString();
    }
}
