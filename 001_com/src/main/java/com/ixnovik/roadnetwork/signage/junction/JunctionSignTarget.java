/*
 * Immutable value for one destination shown on a junction sign, with its distance, turn arrow and
 * the arc path that leads to it. The package-private constructor normalizes the display text,
 * validates the path and computes rootSha256 once over every field. equals and hashCode compare
 * only that root. compareTo uses CANONICAL_ORDER. matchesPathRoot recomputes the route digest from
 * four caller-supplied roots plus this target's destination, distance and arcs, and compares it
 * with the stored pathRootSha256.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.signage.TurnArrow;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

public final class JunctionSignTarget
        implements Comparable<JunctionSignTarget> {
    /**
     * Nearest destination first; ties are broken by display name, node id, the arrow's enum name
     * compared as text (not its ordinal), then the first arc.
     */
    public static final Comparator<JunctionSignTarget> CANONICAL_ORDER =
            Comparator.comparingLong(JunctionSignTarget::distanceBlocks)
                    .thenComparing(
                            JunctionSignTarget::destinationDisplayName)
                    .thenComparing(
                            JunctionSignTarget::destinationNodeId)
                    .thenComparing(target -> target.arrow().name())
                    .thenComparing(JunctionSignTarget::nextArcId);

    private final String destinationNodeId;
    private final String destinationDisplayName;
    private final Optional<String> biomeDisplayName;
    private final long distanceBlocks;
    private final TurnArrow arrow;
    private final String nextArcId;
    private final List<String> pathArcIds;
    private final String pathRootSha256;
    private final String rootSha256;

    JunctionSignTarget(
            String destination_node_id,
            String destination_display_name,
            Optional<String> biome_display_name,
            long distance_blocks, TurnArrow arrow,
            String next_arc_id, List<String> path_arc_ids,
            String path_root_sha256) {
        destinationNodeId = JunctionSignText.requireRoot(
                destination_node_id, "destinationNodeId");
        // The stored names are the stripped, NFKC-normalized forms returned by JunctionSignText,
        // so they can differ from the arguments.
        destinationDisplayName = JunctionSignText.requireDisplayText(
                destination_display_name,
                "destinationDisplayName");
        biomeDisplayName = Objects.requireNonNull(
                        biome_display_name, "biomeDisplayName")
                .map(value -> JunctionSignText.requireDisplayText(
                        value, "biomeDisplayName"));
        // The distance must be positive; zero or negative throws before any path check.
        if (distance_blocks <= 0) {
            throw new IllegalArgumentException(
                    "invalid junction sign path metrics");
        }
        distanceBlocks = distance_blocks;
        this.arrow = Objects.requireNonNull(arrow, "arrow");
        nextArcId = JunctionSignText.requireRoot(
                next_arc_id, "nextArcId");
        // List.copyOf makes an unmodifiable copy and throws on null elements, so later changes to
        // the caller's list do not reach this target.
        pathArcIds = List.copyOf(Objects.requireNonNull(
                path_arc_ids, "pathArcIds"));
        // The path must be non-empty, hold at most 2_048 arcs, have no repeated arc id, and start
        // with nextArcId. The distance must be at least the arc count, so 3 arcs with
        // distanceBlocks 2 throws.
        if (pathArcIds.isEmpty()
                || pathArcIds.size()
                > JunctionSignPlanningLimits.HARD_MAX_PATH_ARCS_PER_TARGET
                || distanceBlocks < pathArcIds.size()
                || !nextArcId.equals(pathArcIds.getFirst())
                || new HashSet<>(pathArcIds).size()
                != pathArcIds.size()) {
            throw new IllegalArgumentException(
                    "invalid junction sign arc path");
        }
        // Individual arc ids are checked only after the structural checks, so a path that fails
        // both reports "invalid junction sign arc path".
        pathArcIds.forEach(arc_id -> JunctionSignText.requireRoot(
                arc_id, "pathArcId"));
        pathRootSha256 = JunctionSignText.requireRoot(
                path_root_sha256, "pathRootSha256");
        // The arc count is put before the arcs so the list boundary is fixed. The path root goes
        // in last, so a target with a different path root gets a different rootSha256 and is not
        // equal.
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:junction-sign-target:v2")
                .put(destinationNodeId)
                .put(destinationDisplayName)
                .put(biomeDisplayName.isPresent())
                .put(biomeDisplayName.orElse(""))
                .put(distanceBlocks).put(this.arrow.name())
                .put(nextArcId).put(pathArcIds.size());
        pathArcIds.forEach(sha::put);
        rootSha256 = sha.put(pathRootSha256).finish();
    }

    public String destinationNodeId() {
        return destinationNodeId;
    }

    public String destinationDisplayName() {
        return destinationDisplayName;
    }

    public Optional<String> biomeDisplayName() {
        return biomeDisplayName;
    }

    public long distanceBlocks() {
        return distanceBlocks;
    }

    public TurnArrow arrow() {
        return arrow;
    }

    public String nextArcId() {
        return nextArcId;
    }

    public List<String> pathArcIds() {
        return pathArcIds;
    }

    public int pathArcCount() {
        return pathArcIds.size();
    }

    public String pathRootSha256() {
        return pathRootSha256;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Only the destination, distance and arcs are re-derived here; names, biome, arrow and
     * nextArcId are not part of the path root.
     */
    boolean matchesPathRoot(
            String junction_neighborhood_root_sha256,
            String routing_topology_root_sha256,
            String name_set_root_sha256,
            String limits_root_sha256) {
        return pathRootSha256.equals(calculatePathRoot(
                junction_neighborhood_root_sha256,
                routing_topology_root_sha256,
                name_set_root_sha256,
                limits_root_sha256,
                destinationNodeId,
                distanceBlocks,
                pathArcIds));
    }

    /**
     * Static, so a route root can be computed from raw values without a target. The four context
     * roots come first, then destination, distance, arc count and arcs, in that order.
     */
    static String calculatePathRoot(
            String junction_neighborhood_root_sha256,
            String routing_topology_root_sha256,
            String name_set_root_sha256,
            String limits_root_sha256,
            String destination_node_id, long distance_blocks,
            List<String> path_arc_ids) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:junction-sign-route:v2")
                .put(junction_neighborhood_root_sha256)
                .put(routing_topology_root_sha256)
                .put(name_set_root_sha256)
                .put(limits_root_sha256)
                .put(destination_node_id)
                .put(distance_blocks)
                .put(path_arc_ids.size());
        path_arc_ids.forEach(sha::put);
        return sha.finish();
    }

    @Override
    public int compareTo(JunctionSignTarget other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Targets built from the same inputs produce the same root and are equal; hashCode uses the
     * same string so it agrees with equals.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof JunctionSignTarget target
                && rootSha256.equals(target.rootSha256);
    }

    @Override
    public int hashCode() {
        return rootSha256.hashCode();
    }
}
