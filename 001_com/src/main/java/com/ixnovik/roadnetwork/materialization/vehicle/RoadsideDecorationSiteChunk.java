/*
 * Builds one immutable, validated group of roadside decoration site requirements that share a
 * dimension and chunk, together with a SHA-256 root over the group. The constructor checks the
 * dimension format, the size limit, and that each requirement sits in this dimension and chunk and
 * strictly follows the one before it. It groups the requirements by position, sums their purpose
 * assignments, and hashes the header counts followed by each requirement's own root in list order.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Canonically ordered chunk of roadside decoration site requirements. */
public final class RoadsideDecorationSiteChunk {
    private final String dimension;
    private final ChunkKey chunk;
    private final List<RoadsideDecorationSiteRequirement> requirements;
    /**
     * Each position's list keeps the input order; several requirements can share one position,
     * such as an occupancy cell and another placement's foundation cell.
     */
    private final Map<RoadPosition, List<RoadsideDecorationSiteRequirement>> requirementsByPosition;
    private final int purposeAssignments;
    private final String rootSha256;

    /**
     * Callers must pass requirements already sorted ascending; the constructor checks that order
     * but does not sort. An empty collection, or one larger than maxRequirementsPerChunk, is
     * rejected before any requirement is looked at.
     */
    RoadsideDecorationSiteChunk(String dimension, ChunkKey chunk,
            Collection<RoadsideDecorationSiteRequirement> requirements, int maxRequirementsPerChunk) {
        this.dimension = requireDimension(dimension);
        this.chunk = Objects.requireNonNull(chunk, "chunk");
        Objects.requireNonNull(requirements, "requirements");
        ArrayList<RoadsideDecorationSiteRequirement> ordered = new ArrayList<>(requirements);
        if (ordered.isEmpty() || ordered.size() > maxRequirementsPerChunk) {
            throw new IllegalArgumentException("invalid roadside decoration site chunk size");
        }
        HashMap<RoadPosition, ArrayList<RoadsideDecorationSiteRequirement>> byPosition = new HashMap<>();
        int assignmentCount = 0;
        RoadsideDecorationSiteRequirement previous = null;
        for (RoadsideDecorationSiteRequirement requirement : ordered) {
            Objects.requireNonNull(requirement, "requirement");
            if (!dimension.equals(requirement.position().dimension())
                    || !chunk.equals(requirement.chunk())
                    || previous != null && previous.compareTo(requirement) >= 0) {
                throw new IllegalArgumentException("invalid roadside decoration site requirement");
            }
            byPosition.computeIfAbsent(requirement.position(), ignored -> new ArrayList<>()).add(requirement);
            // addExact makes an int overflow of the total throw ArithmeticException instead of
            // wrapping.
            assignmentCount = Math.addExact(assignmentCount, requirement.purposeAssignmentCount());
            previous = requirement;
        }
        this.requirements = List.copyOf(ordered);
        HashMap<RoadPosition, List<RoadsideDecorationSiteRequirement>> exposedByPosition = new HashMap<>();
        // Each per-position list is copied into an unmodifiable list, so requirementsAt cannot be
        // used to change this chunk.
        byPosition.forEach((position, entries) -> exposedByPosition.put(position, List.copyOf(entries)));
        this.requirementsByPosition = Map.copyOf(exposedByPosition);
        this.purposeAssignments = assignmentCount;
        // The hash covers the dimension, chunk coordinates, unique-cell count, requirement count
        // and assignment total, then each requirement root in sorted order. Equal, equally ordered
        // content therefore always gives the same root.
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:roadside-decoration-site-chunk:v1")
                .put(dimension).put(chunk.x()).put(chunk.z())
                .put(this.requirementsByPosition.size()).put(this.requirements.size()).put(assignmentCount);
        this.requirements.forEach(requirement -> root.put(requirement.rootSha256()));
        this.rootSha256 = root.finish();
    }

    public String dimension() { return dimension; }
    public ChunkKey chunk() { return chunk; }
    public List<RoadsideDecorationSiteRequirement> requirements() { return requirements; }
    public List<RoadsideDecorationSiteRequirement> requirementsAt(RoadPosition position) {
        // A position with no requirements in this chunk gives an empty list, not null.
        return requirementsByPosition.getOrDefault(Objects.requireNonNull(position, "position"), List.of());
    }
    public int requirementCount() { return requirements.size(); }
    public int purposeAssignmentCount() { return purposeAssignments; }
    public int uniqueCellCount() { return requirementsByPosition.size(); }
    public String rootSha256() { return rootSha256; }

    private static String requireDimension(String dimension) {
        // The dimension must be at most 256 characters in the form namespace:path, using lowercase
        // letters, digits and _ . - characters, with / also allowed in the path.
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid decoration site dimension");
        }
        return dimension;
    }
}
