package com.ixnovik.cities.city.walkability;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeSet;

/**
 * Bounded provisional proof over one canonical public-walkway snapshot.
 *
 * <p>Every admitted snapshot remains provisional.
 * All coordinates are one-sixteenth-block fixed point.</p>
 */
public final class PublicWalkabilityAuditor {
    /**
     * Not instantiable; all work goes through the static `audit` method.
     */
    private PublicWalkabilityAuditor() {
    }

    /**
     * `result` sets PROVISIONAL exactly when the violation set is empty and REJECTED otherwise.
     */
    public enum Status { PROVISIONAL, REJECTED }

    public enum Movement { LEVEL, STAIR, RAMP }

    public enum AccessKind { BUILDING_DOOR, PRIMARY_TRADER, PARK, PARKING, PUBLIC_TERRACE }

    /**
     * Only OPEN is handled separately in `validateEdge`; GUARDED and CLOSED follow the same path,
     * which requires a named guard of sufficient height.
     */
    public enum BoundaryState { OPEN, GUARDED, CLOSED }

    /**
     * Every Result carries all four values, because `result` always passes
     * `Set.of(OpenGate.values())`; `audit` itself clears none of them.
     */
    public enum OpenGate {
        MATERIAL_REGISTRY,
        MINECRAFT_COLLISION,
        WORLD_MATERIALIZATION,
        RUNTIME_REOPEN
    }

    /**
     * Position in sixteenth-block units, so 16 units span one block; `footY16` is the height of
     * the feet. Record equality is used to match link endpoints to node poses.
     */
    public record Pose(int x16, int footY16, int z16) {}

    /** Half-open footprint in x/z. */
    public record Footprint(int minX16, int maxX16, int minZ16, int maxZ16) {
        /**
         * Rejects zero or negative span on either axis, so every footprint covers at least one
         * unit cell.
         */
        public Footprint {
            if (minX16 >= maxX16 || minZ16 >= maxZ16) throw new IllegalArgumentException("Empty footprint");
        }
        /**
         * Half-open test: with minX16 0 and maxX16 32, x 31 is inside and x 32 is not.
         */
        boolean contains(int x, int z) {
            return x >= minX16 && x < maxX16 && z >= minZ16 && z < maxZ16;
        }
        /**
         * Narrower of the two spans, computed in long so that far-apart bounds cannot overflow;
         * used for node width and landing size checks.
         */
        long minSize() {
            return Math.min((long) maxX16 - minX16, (long) maxZ16 - minZ16);
        }
    }

    /** Half-open physical box. */
    public record Box(int minX16, int minY16, int minZ16, int maxX16, int maxY16, int maxZ16) {
        /**
         * Rejects empty spans on every axis, so callers can build probes freely but each must be
         * at least one unit thick.
         */
        public Box {
            if (minX16 >= maxX16 || minY16 >= maxY16 || minZ16 >= maxZ16) {
                throw new IllegalArgumentException("Empty collision box");
            }
        }
        /**
         * Strict comparisons mean boxes that only share a face do not intersect: a box ending at y
         * 16 and one starting at y 16 are disjoint.
         */
        boolean intersects(Box other) {
            return minX16 < other.maxX16 && maxX16 > other.minX16
                    && minY16 < other.maxY16 && maxY16 > other.minY16
                    && minZ16 < other.maxZ16 && maxZ16 > other.minZ16;
        }
        /**
         * True only when the box's top is exactly at `y` and it spans the whole unit cell [cellX,
         * cellX+1) by [cellZ, cellZ+1); a top one unit lower or higher does not count as support.
         */
        boolean coversHorizontalUnit(int cellX, int cellZ, int y) {
            return maxY16 == y && minX16 <= cellX && maxX16 >= cellX + 1
                    && minZ16 <= cellZ && maxZ16 >= cellZ + 1;
        }
    }

    /**
     * The pose must lie inside `publicArea`; `landing` must be set on both ends of any STAIR or
     * RAMP link. These rules are checked later in `Context`, not here.
     */
    public record Node(String id, Pose pose, Footprint publicArea, boolean landing) {
        public Node {
            requireId(id);
            Objects.requireNonNull(pose);
            Objects.requireNonNull(publicArea);
        }
    }

    /** Deterministic centerline poses from the pose of fromNode to the pose of toNode. */
    public record Link(String id, String fromNode, String toNode, Movement movement, int width16,
                       List<Pose> movementLine) {
        /**
         * Explicit canonical constructor: ids must pass `requireId`, and the pose list is copied
         * through `boundedCopy` (at most 2048, no nulls, unmodifiable). Width is not checked here;
         * `validateLink` compares it with the policy.
         */
        public Link(String id, String fromNode, String toNode, Movement movement, int width16, List<Pose> movementLine) {
            requireId(id);
            requireId(fromNode);
            requireId(toNode);
            Objects.requireNonNull(movement);
            List<Pose> poses = boundedCopy(movementLine, 2048, "movement poses");
            this.id = id;
            this.fromNode = fromNode;
            this.toNode = toNode;
            this.movement = movement;
            this.width16 = width16;
            this.movementLine = poses;
        }
    }

    /**
     * Each requirement id must end up with exactly one `AccessTarget`, otherwise `audit` reports
     * MISSING_ACCESS_TARGET or DUPLICATE_TARGET.
     */
    public record AccessRequirement(String id, AccessKind kind) {
        public AccessRequirement {
            requireId(id);
            Objects.requireNonNull(kind);
        }
    }

    /**
     * Targets are keyed by `requirementId` in `audit`, so two targets for the same requirement are
     * duplicates even when they point at different nodes.
     */
    public record AccessTarget(String requirementId, String nodeId) {
        public AccessTarget {
            requireId(requirementId);
            requireId(nodeId);
        }
    }

    /**
     * The guard's shape must equal one of the snapshot's collision boxes by record equality, or
     * GUARD_NOT_COLLISION is reported.
     */
    public record Guard(String id, Box collisionShape) {
        public Guard {
            requireId(id);
            Objects.requireNonNull(collisionShape);
        }
    }

    /** One authored one-cell side strip and its exact labeled horizontal exit direction. */
    public record PublicEdge(String id, String insideNodeId, Footprint boundaryStrip, int outsideDeltaX16,
                             int outsideDeltaZ16, BoundaryState state, String barrierId) {
        /**
         * A null barrier id becomes the empty string, so `validateEdge` can test `isEmpty` and
         * look it up without null checks. The outside deltas are range-checked in `preflight` and
         * direction-checked in `edgeSide`.
         */
        public PublicEdge {
            requireId(id);
            requireId(insideNodeId);
            Objects.requireNonNull(boundaryStrip);
            Objects.requireNonNull(state);
            barrierId = barrierId == null ? "" : barrierId;
        }
    }

    public record LongWall(String id, Footprint envelope, List<String> crosslinkIds) {
        /**
         * The crosslink list is copied with a cap of 32,768 ids; duplicates are kept here and
         * collapsed later in `validateWall`.
         */
        public LongWall {
            requireId(id);
            Objects.requireNonNull(envelope);
            crosslinkIds = boundedCopy(crosslinkIds, 32_768, "wall crosslinks");
        }
    }

    public record Snapshot(String roadAnchorNodeId, List<Node> nodes, List<Link> links,
                           List<Box> collisions, List<Box> supports, List<Guard> guards,
                           List<AccessRequirement> requirements, List<AccessTarget> targets,
                           List<PublicEdge> publicEdges, List<LongWall> longWalls) {
        /**
         * Each list is copied with a fixed hard cap that does not depend on the policy; exceeding
         * it throws IllegalArgumentException during construction, while the smaller policy budgets
         * are reported later as violations by `audit`.
         */
        public Snapshot {
            requireId(roadAnchorNodeId);
            nodes = boundedCopy(nodes, 16_384, "nodes");
            links = boundedCopy(links, 32_768, "links");
            collisions = boundedCopy(collisions, 32_768, "collisions");
            supports = boundedCopy(supports, 32_768, "supports");
            guards = boundedCopy(guards, 32_768, "guards");
            requirements = boundedCopy(requirements, 16_384, "requirements");
            targets = boundedCopy(targets, 16_384, "targets");
            publicEdges = boundedCopy(publicEdges, 65_536, "public edges");
            longWalls = boundedCopy(longWalls, 8_192, "long walls");
        }
    }

    /**
     * Orders by code, then subject. Because violations are collected in a TreeSet, identical code
     * and subject pairs collapse into one entry, and the output order does not depend on how the
     * checks ran.
     */
    public record Violation(String code, String subject) implements Comparable<Violation> {
        @Override public int compareTo(Violation other) {
            int byCode = code.compareTo(other.code);
            return byCode == 0 ? subject.compareTo(other.subject) : byCode;
        }
    }

    /**
     * Instrumentation may exceed policy on the single offending increment, so the value being
     * rejected is always represented honestly.
     */
    public record Result(Status status, List<Violation> violations, String canonicalDigest,
                         int indexedShapes, int geometryQueries, int candidateComparisons,
                         Set<OpenGate> openGates) {
        /**
         * Both collections are copied into unmodifiable ones, so callers cannot alter a returned
         * Result.
         */
        public Result {
            violations = List.copyOf(violations);
            openGates = Set.copyOf(openGates);
        }
    }

    /** Audits logical topology and geometry only—not server, world, block-class, or runtime readiness. */
    public static Result audit(Snapshot snapshot, WalkabilityPolicy policy) {
        // Null snapshot or policy fails fast with NullPointerException rather than a violation.
        Objects.requireNonNull(snapshot);
        Objects.requireNonNull(policy);
        TreeSet<Violation> errors = new TreeSet<>();
        // Each budget compares a raw list size, duplicates included, against the policy and adds a
        // single violation whose subject is "snapshot".
        if (snapshot.nodes().size() > policy.maxNodes()) errors.add(v("NODE_BUDGET", "snapshot"));
        if (snapshot.links().size() > policy.maxLinks()) errors.add(v("LINK_BUDGET", "snapshot"));
        if (snapshot.collisions().size() + snapshot.supports().size() > policy.maxShapes()) {
            errors.add(v("SHAPE_BUDGET", "snapshot"));
        }
        if (snapshot.guards().size() > policy.maxShapes()) errors.add(v("GUARD_BUDGET", "snapshot"));
        if (snapshot.requirements().size() > policy.maxNodes() || snapshot.targets().size() > policy.maxNodes()) {
            errors.add(v("TARGET_BUDGET", "snapshot"));
        }
        // Public edges may number up to eight times the node budget; the product is taken in long
        // so a large `maxNodes` cannot overflow.
        if (snapshot.publicEdges().size() > (long) policy.maxNodes() * 8L
                || snapshot.longWalls().size() > policy.maxNodes()) {
            errors.add(v("PUBLIC_GEOMETRY_BUDGET", "snapshot"));
        }
        // Bounds on coordinates, extents and edge deltas are checked before any geometry runs, so
        // the index and the unit-cell loops never see out-of-range values.
        preflight(snapshot, policy, errors);
        // Early rejection carries no digest and zero counters because no indexing or querying has
        // taken place.
        if (!errors.isEmpty()) return result(errors, "", 0, 0);

        // The digest is computed before geometry, so a rejection caused by an exceeded bound still
        // reports it.
        String digest = digest(snapshot, policy);
        try {
            // The constructor builds both spatial indexes and can already throw `BoundExceeded`
            // for SHAPE_EXTENT or INDEX_BUDGET; the catch below covers that as well.
            Context context = new Context(snapshot, policy, errors);
            context.audit();
            return result(errors, digest, context.indexEntries(), context.queries(), context.comparisons());
        } catch (BoundExceeded exceeded) {
            errors.add(v(exceeded.getMessage(), "snapshot"));
            return result(errors, digest, exceeded.entries, exceeded.queries, exceeded.comparisons);
        }
    }

    /**
     * Used only on the preflight path, where no candidate comparisons have been made.
     */
    private static Result result(TreeSet<Violation> errors, String digest, int entries, int queries) {
        return result(errors, digest, entries, queries, 0);
    }

    private static Result result(TreeSet<Violation> errors, String digest, int entries, int queries, int comparisons) {
        // Status is derived purely from whether any violation was recorded; the sorted set becomes
        // the violation list in code-then-subject order.
        return new Result(errors.isEmpty() ? Status.PROVISIONAL : Status.REJECTED, new ArrayList<>(errors),
                digest, entries, queries, comparisons, Set.of(OpenGate.values()));
    }

    /**
     * Holds all state for one audit. `audit` fills the id maps first, then the validators read
     * them; the query and comparison counters are shared by the spatial indexes, `compareWork` and
     * the thrown bound exception.
     */
    private static final class Context {
        final Snapshot snapshot;
        final WalkabilityPolicy policy;
        final TreeSet<Violation> errors;
        final Map<String, Node> nodes = new HashMap<>();
        final Map<String, Link> links = new HashMap<>();
        final Map<String, Guard> guards = new HashMap<>();
        final Map<String, PublicEdge> publicEdges = new HashMap<>();
        /**
         * Filled for every edge, including ones whose id duplicates an earlier edge, because the
         * add happens whether or not `unique` accepted it.
         */
        final Map<String, List<PublicEdge>> edgesByNode = new HashMap<>();
        final SpatialIndex collisionIndex;
        final SpatialIndex supportIndex;
        /**
         * Membership is by record equality: a guard shape or support box must equal a collision
         * box field for field.
         */
        final Set<Box> collisionShapes;
        final Set<Box> supportShapes;
        /**
         * Undirected adjacency keyed by node id; a link is added in both directions only after it
         * passes every check.
         */
        final Map<String, List<Edge>> graph = new HashMap<>();
        final Set<String> validLinkIds = new HashSet<>();
        /**
         * Counters are incremented before their limit test, so a reported value can be one past
         * the policy limit.
         */
        int queries;
        int comparisons;

        Context(Snapshot snapshot, WalkabilityPolicy policy, TreeSet<Violation> errors) {
            this.snapshot = snapshot;
            this.policy = policy;
            this.errors = errors;
            collisionShapes = Set.copyOf(snapshot.collisions());
            supportShapes = Set.copyOf(snapshot.supports());
            // The collision index is built first, and the support index starts from its entry
            // count, so `maxIndexEntries` caps the total of both.
            collisionIndex = new SpatialIndex(snapshot.collisions(), policy, this, 0);
            supportIndex = new SpatialIndex(snapshot.supports(), policy, this, collisionIndex.entries);
        }

        /**
         * Total bucket entries of both indexes, reported as `indexedShapes`.
         */
        int indexEntries() { return collisionIndex.entries + supportIndex.entries; }
        int queries() { return queries; }
        int comparisons() { return comparisons; }

        void audit() {
            // Sorting by id and then by `toString` fixes which of several same-id records `unique`
            // keeps, whatever the input order.
            sorted(snapshot.nodes(), Comparator.comparing(Node::id).thenComparing(Node::toString))
                    .forEach(node -> unique(nodes, node.id(), node, "DUPLICATE_NODE"));
            sorted(snapshot.links(), Comparator.comparing(Link::id).thenComparing(Link::toString))
                    .forEach(link -> unique(links, link.id(), link, "DUPLICATE_LINK"));
            sorted(snapshot.guards(), Comparator.comparing(Guard::id).thenComparing(Guard::toString))
                    .forEach(guard -> unique(guards, guard.id(), guard, "DUPLICATE_GUARD"));
            for (PublicEdge edge : sorted(snapshot.publicEdges(), Comparator.comparing(PublicEdge::id)
                    .thenComparing(PublicEdge::toString))) {
                unique(publicEdges, edge.id(), edge, "DUPLICATE_PUBLIC_EDGE");
                // `insideNodeId` is not checked here; `validateEdge` reports a missing node later.
                edgesByNode.computeIfAbsent(edge.insideNodeId(), ignored -> new ArrayList<>()).add(edge);
            }
            // A missing anchor does not stop the audit; only the reachability check at the end is
            // skipped.
            Node anchor = nodes.get(snapshot.roadAnchorNodeId());
            if (anchor == null) errors.add(v("MISSING_ROAD_ANCHOR", snapshot.roadAnchorNodeId()));

            // Only the first node kept per id is validated, in id order.
            for (Node node : sorted(nodes.values(), Comparator.comparing(Node::id))) validateNode(node);
            for (Guard guard : sorted(guards.values(), Comparator.comparing(Guard::id))) {
                if (!collisionShapes.contains(guard.collisionShape())) errors.add(v("GUARD_NOT_COLLISION", guard.id()));
            }
            // Each support must also appear among the collisions; a failing support is named by
            // its `toString` because boxes carry no id.
            for (Box support : snapshot.supports()) {
                if (!collisionShapes.contains(support)) errors.add(v("SUPPORT_NOT_SOLID", support.toString()));
            }
            // Must run after nodes and guards are registered and before walls and reachability,
            // which read `validLinkIds` and `graph`.
            for (Link link : sorted(links.values(), Comparator.comparing(Link::id))) validateLink(link);

            Map<String, AccessRequirement> requirements = new HashMap<>();
            for (AccessRequirement requirement : sorted(snapshot.requirements(), Comparator.comparing(AccessRequirement::id))) {
                unique(requirements, requirement.id(), requirement, "DUPLICATE_REQUIREMENT");
            }
            Map<String, AccessTarget> targets = new HashMap<>();
            for (AccessTarget target : sorted(snapshot.targets(), Comparator.comparing(AccessTarget::requirementId)
                    .thenComparing(AccessTarget::nodeId))) {
                // Keyed by requirement id, so a second target for the same requirement is reported
                // as DUPLICATE_TARGET and the first one is kept.
                unique(targets, target.requirementId(), target, "DUPLICATE_TARGET");
                if (!requirements.containsKey(target.requirementId())) {
                    errors.add(v("UNDECLARED_TARGET", target.requirementId()));
                }
                if (!nodes.containsKey(target.nodeId())) errors.add(v("MISSING_TARGET_NODE", target.requirementId()));
            }
            // HashMap iteration order does not matter here because the violation set sorts its
            // entries.
            for (String requirementId : requirements.keySet()) {
                if (!targets.containsKey(requirementId)) errors.add(v("MISSING_ACCESS_TARGET", requirementId));
            }

            for (PublicEdge edge : sorted(publicEdges.values(), Comparator.comparing(PublicEdge::id))) validateEdge(edge);
            // Walls come from the raw list, so two walls with the same id are both checked.
            for (LongWall wall : sorted(snapshot.longWalls(), Comparator.comparing(LongWall::id))) validateWall(wall);
            // Reachability uses the targets kept by `unique`, one per requirement id.
            if (anchor != null) validateReachabilityAndDetour(anchor, targets.values());
        }

        /**
         * Requires the pose inside the public area, the area's narrow side at least the main
         * width, a clear and fully supported body, and then area-wide checks. With a main width of
         * 32, a 48 by 24 area is NARROW_NODE_AREA.
         */
        void validateNode(Node node) {
            if (!node.publicArea().contains(node.pose().x16(), node.pose().z16())) {
                errors.add(v("NODE_OUTSIDE_PUBLIC_AREA", node.id()));
            }
            if (node.publicArea().minSize() < policy.mainWidth16()) errors.add(v("NARROW_NODE_AREA", node.id()));
            validatePlayer(node.pose(), node.id(), true);
            validatePublicArea(node);
        }

        /**
         * Structural faults (missing node, pose count, endpoint drift, width) add one violation
         * and return. Geometric faults add violations and continue, so every problem on the link
         * is reported. `baseline` lets the link join the graph only when its validation recorded
         * no new violation.
         */
        void validateLink(Link link) {
            int baseline = errors.size();
            Node from = nodes.get(link.fromNode());
            Node to = nodes.get(link.toNode());
            if (from == null || to == null) {
                errors.add(v("MISSING_LINK_NODE", link.id()));
                return;
            }
            List<Pose> poses = link.movementLine();
            // At least two poses are needed to form a heading; the policy limit here is separate
            // from, and can be smaller than, the constructor's cap of 2048.
            if (poses.size() < 2 || poses.size() > policy.maxPosesPerLink()) {
                errors.add(v("POSE_BUDGET", link.id()));
                return;
            }
            // Endpoints must equal the node poses exactly, foot height included.
            if (!poses.getFirst().equals(from.pose()) || !poses.getLast().equals(to.pose())) {
                errors.add(v("LINK_ENDPOINT_DRIFT", link.id()));
                return;
            }
            if (link.width16() < policy.mainWidth16()) {
                errors.add(v("NARROW_MAIN_PATH", link.id()));
                return;
            }
            if (link.width16() > policy.maxShapeExtent16()) {
                errors.add(v("PATH_WIDTH_BOUNDS", link.id()));
                return;
            }

            boolean valid = true;
            // STAIR and RAMP links need the landing flag on both nodes and both public areas at
            // least `minLandingSize16` on their narrow side.
            if (link.movement() != Movement.LEVEL
                    && (!from.landing() || !to.landing()
                    || from.publicArea().minSize() < policy.minLandingSize16()
                    || to.publicArea().minSize() < policy.minLandingSize16())) {
                errors.add(v("MISSING_VERTICAL_LANDING", link.id()));
                valid = false;
            }

            // +1 if the link rises from `from` to `to`, -1 if it falls, 0 if both ends are level;
            // when the ends are level, any nonzero dy on a STAIR or RAMP counts as a reversal.
            int direction = Integer.compare(to.pose().footY16(), from.pose().footY16());
            // The first pose has no incoming segment, so its lane is laid out along the heading
            // toward the second pose.
            Pose firstHeading = poses.get(1);
            // LEVEL links need full body support at every lane sample; STAIR and RAMP need only
            // the unit cell under each sample's center.
            valid &= validateSurfaceAcrossWidth(poses.getFirst(),
                    firstHeading.x16() - poses.getFirst().x16(),
                    firstHeading.z16() - poses.getFirst().z16(), link, link.movement() == Movement.LEVEL);
            for (int i = 1; i < poses.size(); i++) {
                Pose previous = poses.get(i - 1);
                Pose current = poses.get(i);
                int dx = current.x16() - previous.x16();
                int dz = current.z16() - previous.z16();
                int dy = current.footY16() - previous.footY16();
                double horizontal = Math.hypot(dx, dz);
                // Consecutive poses must be at least one unit and at most `maxPoseGap16` apart
                // horizontally. A purely vertical step counts as a gap error and is skipped, since
                // it has no heading for lane samples.
                if (horizontal < 1.0 || horizontal > policy.maxPoseGap16()) {
                    errors.add(v("POSE_GAP", link.id()));
                    valid = false;
                    continue;
                }
                if (link.movement() == Movement.LEVEL && dy != 0) {
                    errors.add(v("LEVEL_GRADE", link.id()));
                    valid = false;
                }
                // Stair rise is checked per segment in absolute value; direction is checked
                // separately below.
                if (link.movement() == Movement.STAIR && Math.abs(dy) > policy.maxStepRise16()) {
                    errors.add(v("STAIR_RISE", link.id()));
                    valid = false;
                }
                // Flat segments inside a STAIR or RAMP are allowed; only a height change against
                // the overall direction is rejected.
                if (link.movement() != Movement.LEVEL && dy != 0 && Integer.signum(dy) != direction) {
                    errors.add(v("VERTICAL_REVERSAL", link.id()));
                    valid = false;
                }
                if (horizontal >= 1.0 && horizontal <= policy.maxPoseGap16()) {
                    // The sweep checks the body for collisions between the two poses; the surface
                    // check then uses the current pose with the incoming segment's heading.
                    valid &= validateSweep(link, previous, current, dx, dz, dy);
                    valid &= validateSurfaceAcrossWidth(current, dx, dz, link, link.movement() == Movement.LEVEL);
                }
            }
            // Ramp grade is checked over sliding windows of up to one block, on top of the
            // per-segment checks.
            if (link.movement() == Movement.RAMP) valid &= validateRampProfile(link);

            if (valid && errors.size() == baseline) {
                // Edge weight is the 3D polyline length, so vertical travel adds to route length;
                // the same weight is added in both directions.
                double distance = routeLength(poses);
                validLinkIds.add(link.id());
                graph.computeIfAbsent(from.id(), ignored -> new ArrayList<>()).add(new Edge(to.id(), distance));
                graph.computeIfAbsent(to.id(), ignored -> new ArrayList<>()).add(new Edge(from.id(), distance));
            }
        }

        /**
         * Builds cumulative horizontal distance along the poses, then checks every pair of poses
         * at most one block (16 units) apart. A pair fails when rise*16 >
         * run*maxRampRisePerBlock16 + 16, so rise may exceed the proportional limit by one unit.
         * With a limit of 8 per block, a run of 16 allows a rise of 9 and a run of 4 allows 3.
         */
        boolean validateRampProfile(Link link) {
            List<Pose> poses = link.movementLine();
            double[] distance = new double[poses.size()];
            for (int i = 1; i < poses.size(); i++) {
                distance[i] = distance[i - 1] + Math.hypot(poses.get(i).x16() - poses.get(i - 1).x16(),
                        poses.get(i).z16() - poses.get(i - 1).z16());
            }
            boolean valid = true;
            for (int from = 0; from < poses.size(); from++) {
                for (int to = from + 1; to < poses.size(); to++) {
                    double run = distance[to] - distance[from];
                    // Cumulative distance never decreases, so once the run passes one block no
                    // later pose for this start can fall inside the window.
                    if (run > 16.000001) break;
                    double rise = Math.abs(poses.get(to).footY16() - poses.get(from).footY16());
                    if (rise * 16.0 > run * policy.maxRampRisePerBlock16() + 16.0 + 1.0e-8) {
                        errors.add(v("RAMP_GRADE", link.id()));
                        valid = false;
                    }
                }
            }
            return valid;
        }

        /**
         * Step count is the largest absolute axis delta, so each interpolated step moves about one
         * unit on the longest axis; both ends are included. From (0,0,0) to (5,2,3) gives 5 steps
         * and 6 checked poses. `routeY` is the higher of the two foot heights.
         */
        boolean validateSweep(Link link, Pose from, Pose to, int dx, int dz, int dy) {
            int steps = Math.max(1, Math.max(Math.abs(to.x16() - from.x16()),
                    Math.max(Math.abs(to.footY16() - from.footY16()), Math.abs(to.z16() - from.z16()))));
            boolean valid = true;
            for (int step = 0; step <= steps; step++) {
                valid &= validateCollisionAcrossWidth(interpolate(from, to, step, steps), dx, dz, link,
                        Math.max(from.footY16(), to.footY16()));
            }
            return valid;
        }

        /**
         * For each lane sample, any collision hit fails a LEVEL link. On STAIR and RAMP a hit is
         * tolerated only when the box is also a support and its top is at most the higher of
         * `routeY` and foot plus the allowance. Each sample that fails adds the same violation,
         * which the set keeps once.
         */
        boolean validateCollisionAcrossWidth(Pose pose, int dx, int dz, Link link, int routeY) {
            boolean valid = true;
            for (Pose sample : laneSamples(pose, dx, dz, link.width16())) {
                Box body = bodyAt(sample);
                boolean collided = false;
                for (Box box : collisionIndex.query(body)) {
                    // Ramp allowance is the rise over one body width plus one unit: with a rise of
                    // 8 per block and a width of 10, ceil(5.0)+1 = 6. Stairs use `maxStepRise16`
                    // instead.
                    int rampRise = (int) Math.ceil(policy.maxRampRisePerBlock16() * policy.playerWidth16() / 16.0) + 1;
                    int allowance = link.movement() == Movement.STAIR ? policy.maxStepRise16() : rampRise;
                    if (link.movement() == Movement.LEVEL || !supportShapes.contains(box)
                            || box.maxY16() > Math.max(routeY, pose.footY16() + allowance)) {
                        collided = true;
                        break;
                    }
                }
                if (collided) {
                    errors.add(v("PLAYER_COLLISION", link.id()));
                    valid = false;
                }
            }
            return valid;
        }

        /**
         * Reports MISSING_SUPPORT for the link on each failing sample and returns false if any
         * sample failed.
         */
        boolean validateSurfaceAcrossWidth(Pose pose, int dx, int dz, Link link, boolean requireFullWidth) {
            boolean valid = true;
            for (Pose sample : laneSamples(pose, dx, dz, link.width16())) {
                boolean ok = requireFullWidth ? fullySupported(bodyAt(sample), sample.footY16()) : centerSupported(sample);
                if (!ok) {
                    errors.add(v("MISSING_SUPPORT", link.id()));
                    valid = false;
                }
            }
            return valid;
        }

        /**
         * Spreads samples along the unit normal (-dz, dx)/norm, from -maxOffset to +maxOffset with
         * a stride of half the body width, and always adds +maxOffset so the far lane edge is
         * sampled. For a width of 32 and a body of 10: half 5, maxOffset 11, offsets -11, -6, -1,
         * 4, 9 and 11. Rounded samples are deduplicated by an x, y, z ordering.
         */
        List<Pose> laneSamples(Pose pose, int dx, int dz, int plannerWidth16) {
            double norm = Math.hypot(dx, dz);
            // A heading shorter than one unit has no usable normal, so only the center pose is
            // sampled.
            if (norm < 1.0) return List.of(pose);
            double nx = -dz / norm;
            double nz = dx / norm;
            int halfBody = policy.playerWidth16() / 2;
            int maxOffset = (plannerWidth16 / 2) - halfBody;
            TreeSet<Pose> samples = new TreeSet<>(Comparator.comparingInt(Pose::x16)
                    .thenComparingInt(Pose::footY16)
                    .thenComparingInt(Pose::z16));
            int stride = Math.max(1, halfBody);
            for (int offset = -maxOffset; offset <= maxOffset; offset += stride) {
                samples.add(new Pose((int) Math.round(pose.x16() + nx * offset), pose.footY16(),
                        (int) Math.round(pose.z16() + nz * offset)));
            }
            samples.add(new Pose((int) Math.round(pose.x16() + nx * maxOffset), pose.footY16(),
                    (int) Math.round(pose.z16() + nz * maxOffset)));
            return new ArrayList<>(samples);
        }

        /**
         * Unlike the link checks, any intersecting collision box counts here, with no stair or
         * ramp tolerance.
         */
        boolean validatePlayer(Pose pose, String subject, boolean requireSupport) {
            boolean valid = true;
            Box body = bodyAt(pose);
            if (!collisionIndex.query(body).isEmpty()) {
                errors.add(v("PLAYER_COLLISION", subject));
                valid = false;
            }
            if (requireSupport && !fullySupported(body, pose.footY16())) {
                errors.add(v("MISSING_SUPPORT", subject));
                valid = false;
            }
            return valid;
        }

        /**
         * The body's left half is width/2 rounded down and the right side gets the remainder:
         * width 9 at x 100 spans [96, 105). Height runs from the feet up to `playerHeight16`.
         */
        Box bodyAt(Pose pose) {
            int half = policy.playerWidth16() / 2;
            return new Box(pose.x16() - half, pose.footY16(), pose.z16() - half,
                    pose.x16() + policy.playerWidth16() - half, pose.footY16() + policy.playerHeight16(),
                    pose.z16() + policy.playerWidth16() - half);
        }

        /**
         * Queries a one-unit slab just below the feet, which intersects boxes whose top is at the
         * feet. Every unit column under the body must then be covered by a single support whose
         * top is exactly `feetY`; it returns false at the first uncovered column. A 10 by 10 body
         * checks 100 columns, each candidate check counting toward the comparison budget.
         */
        boolean fullySupported(Box body, int feetY) {
            Box faces = new Box(body.minX16(), feetY - 1, body.minZ16(), body.maxX16(), feetY, body.maxZ16());
            List<Box> possible = supportIndex.query(faces);
            for (int x = body.minX16(); x < body.maxX16(); x++) {
                for (int z = body.minZ16(); z < body.maxZ16(); z++) {
                    boolean covered = false;
                    for (Box support : possible) {
                        compareWork();
                        if (support.coversHorizontalUnit(x, z, feetY)) {
                            covered = true;
                            break;
                        }
                    }
                    if (!covered) return false;
                }
            }
            return true;
        }

        /**
         * Checks only the unit cell directly under the pose.
         */
        boolean centerSupported(Pose pose) {
            Box face = new Box(pose.x16(), pose.footY16() - 1, pose.z16(), pose.x16() + 1,
                    pose.footY16(), pose.z16() + 1);
            for (Box support : supportIndex.query(face)) {
                compareWork();
                if (support.coversHorizontalUnit(pose.x16(), pose.z16(), pose.footY16())) return true;
            }
            return false;
        }

        /**
         * Three checks: the whole area from the feet up to player height must be free of
         * collisions; every unit cell must have a support top exactly at foot height; and each
         * perimeter cell whose outside neighbor is a dangerous drop must be claimed by exactly one
         * declared edge of this node facing the same way.
         */
        void validatePublicArea(Node node) {
            Footprint area = node.publicArea();
            Box mainBody = new Box(area.minX16(), node.pose().footY16(), area.minZ16(), area.maxX16(),
                    node.pose().footY16() + policy.playerHeight16(), area.maxZ16());
            if (!collisionIndex.query(mainBody).isEmpty()) errors.add(v("PUBLIC_AREA_COLLISION", node.id()));
            Box faces = new Box(area.minX16(), node.pose().footY16() - 1, area.minZ16(), area.maxX16(),
                    node.pose().footY16(), area.maxZ16());
            List<Box> candidates = supportIndex.query(faces);
            boolean allSupported = true;
            // The outer loop stops after the first gap because only one PUBLIC_AREA_SUPPORT_GAP is
            // needed per node.
            for (int x = area.minX16(); x < area.maxX16() && allSupported; x++) {
                for (int z = area.minZ16(); z < area.maxZ16(); z++) {
                    if (!coveredBy(candidates, x, z, node.pose().footY16())) {
                        allSupported = false;
                        break;
                    }
                }
            }
            if (!allSupported) errors.add(v("PUBLIC_AREA_SUPPORT_GAP", node.id()));

            List<PublicEdge> declared = edgesByNode.getOrDefault(node.id(), List.of());
            // Corner cells appear twice with different outward directions, and each direction
            // needs its own edge.
            for (BoundaryCell cell : boundaryCells(area)) {
                if (!dangerousOutside(cell.x16(), cell.z16(), cell.outwardX16(), cell.outwardZ16(), node.pose().footY16())) {
                    continue;
                }
                int matches = 0;
                for (PublicEdge edge : declared) {
                    // Errors are not reported here, so an invalid strip or direction simply fails
                    // to match; `validateEdge` reports it separately.
                    EdgeSide side = edgeSide(node, edge, false);
                    if (side != null && side.outwardX16() == cell.outwardX16() && side.outwardZ16() == cell.outwardZ16()
                            && edge.boundaryStrip().contains(cell.x16(), cell.z16())) {
                        matches++;
                    }
                }
                if (matches == 0) {
                    errors.add(v("UNCLASSIFIED_PUBLIC_EDGE", node.id() + ":" + cell.x16() + ":"
                            + cell.z16() + ":" + cell.outwardX16() + ":" + cell.outwardZ16()));
                } else if (matches > 1) {
                    errors.add(v("AMBIGUOUS_PUBLIC_EDGE", node.id() + ":" + cell.x16() + ":" + cell.z16()));
                }
            }
        }

        /**
         * An edge drops if the cell one outside delta beyond any of its strip cells is dangerous.
         * OPEN edges must neither drop nor name a barrier. GUARDED and CLOSED edges must name a
         * guard that reaches from at or below the floor up to `minGuardHeight16` above it and
         * intersects every strip cell's barrier box.
         */
        void validateEdge(PublicEdge edge) {
            Node node = nodes.get(edge.insideNodeId());
            if (node == null) {
                errors.add(v("MISSING_EDGE_NODE", edge.id()));
                return;
            }
            EdgeSide side = edgeSide(node, edge, true);
            if (side == null) return;
            boolean drops = false;
            // Here the offset is the edge's own outside delta (up to 16 units), while
            // `validatePublicArea` always tests the adjacent cell.
            for (BoundaryCell cell : stripCells(edge.boundaryStrip(), side)) {
                if (dangerousOutside(cell.x16(), cell.z16(), edge.outsideDeltaX16(), edge.outsideDeltaZ16(),
                        node.pose().footY16())) {
                    drops = true;
                }
            }
            if (edge.state() == BoundaryState.OPEN) {
                if (drops) errors.add(v("UNGUARDED_DROP", edge.id()));
                if (!edge.barrierId().isEmpty()) errors.add(v("OPEN_EDGE_HAS_BARRIER", edge.id()));
                return;
            }
            Guard guard = guards.get(edge.barrierId());
            if (guard == null) {
                errors.add(v("MISSING_EDGE_BARRIER", edge.id()));
                return;
            }
            Box guardShape = guard.collisionShape();
            int floorY = node.pose().footY16();
            // With the floor at 64 and a minimum guard height of 16, the guard needs minY16 of at
            // most 64 and maxY16 of at least 80.
            if (guardShape.minY16() > floorY || guardShape.maxY16() < floorY + policy.minGuardHeight16()) {
                errors.add(v("INEFFECTIVE_EDGE_BARRIER", edge.id()));
                return;
            }
            for (BoundaryCell cell : stripCells(edge.boundaryStrip(), side)) {
                // The guard must intersect, though not necessarily fill, the box spanning this
                // cell and its outward neighbor from the floor to the required top.
                Box opening = edgeBarrierCell(cell, floorY, floorY + policy.minGuardHeight16());
                if (!guardShape.intersects(opening)) {
                    errors.add(v("INCOMPLETE_EDGE_BARRIER", edge.id()));
                    return;
                }
            }
        }

        /**
         * The strip must lie inside the area and be exactly one unit thick along one side. Sides
         * are tried in order -X, +X, -Z, +Z, so an area one unit wide resolves to the first match.
         * The delta must point only along the outward axis with the matching sign and a length of
         * 1 to 16: on the +X side, (16,0) passes while (16,1) and (-4,0) fail.
         */
        EdgeSide edgeSide(Node node, PublicEdge edge, boolean reportErrors) {
            Footprint area = node.publicArea();
            Footprint strip = edge.boundaryStrip();
            boolean contained = strip.minX16() >= area.minX16() && strip.maxX16() <= area.maxX16()
                    && strip.minZ16() >= area.minZ16() && strip.maxZ16() <= area.maxZ16();
            EdgeSide side = null;
            if (contained && strip.minX16() == area.minX16() && strip.maxX16() == area.minX16() + 1) {
                side = new EdgeSide(-1, 0);
            } else if (contained && strip.maxX16() == area.maxX16() && strip.minX16() == area.maxX16() - 1) {
                side = new EdgeSide(1, 0);
            } else if (contained && strip.minZ16() == area.minZ16() && strip.maxZ16() == area.minZ16() + 1) {
                side = new EdgeSide(0, -1);
            } else if (contained && strip.maxZ16() == area.maxZ16() && strip.minZ16() == area.maxZ16() - 1) {
                side = new EdgeSide(0, 1);
            }
            if (side == null) {
                if (reportErrors) errors.add(v("INVALID_EDGE_STRIP", edge.id()));
                return null;
            }
            int dx = edge.outsideDeltaX16(), dz = edge.outsideDeltaZ16();
            int units = Math.abs(dx) + Math.abs(dz);
            boolean direction = units >= 1 && units <= 16
                    && Integer.signum(dx) == side.outwardX16() && Integer.signum(dz) == side.outwardZ16()
                    && (side.outwardX16() == 0 ? dx == 0 : dz == 0);
            if (!direction) {
                if (reportErrors) errors.add(v("INVALID_EDGE_DIRECTION", edge.id()));
                return null;
            }
            return side;
        }

        /**
         * Dangerous when the neighbor cell has no support top at or below the feet within the
         * probed depth, or when the drop exceeds `maxOpenDrop16`. Feet at 64 with a support top at
         * 48 and a limit of 8 give a drop of 16, so that cell is dangerous.
         */
        boolean dangerousOutside(int x, int z, int outwardX, int outwardZ, int feetY) {
            int support = highestSupport(x + outwardX, z + outwardZ, feetY);
            return support == Integer.MIN_VALUE || feetY - support > policy.maxOpenDrop16();
        }

        /**
         * Returns on the first covering candidate, counting each check toward the comparison
         * budget.
         */
        boolean coveredBy(List<Box> candidates, int x, int z, int feetY) {
            for (Box support : candidates) {
                compareWork();
                if (support.coversHorizontalUnit(x, z, feetY)) return true;
            }
            return false;
        }

        /**
         * Walks the min-Z and max-Z rows and the min-X and max-X columns; the capacity equals the
         * exact count of 2*(width+depth) cells.
         */
        List<BoundaryCell> boundaryCells(Footprint area) {
            List<BoundaryCell> cells = new ArrayList<>((area.maxX16() - area.minX16()
                    + area.maxZ16() - area.minZ16()) * 2);
            for (int x = area.minX16(); x < area.maxX16(); x++) {
                cells.add(new BoundaryCell(x, area.minZ16(), 0, -1));
                cells.add(new BoundaryCell(x, area.maxZ16() - 1, 0, 1));
            }
            for (int z = area.minZ16(); z < area.maxZ16(); z++) {
                cells.add(new BoundaryCell(area.minX16(), z, -1, 0));
                cells.add(new BoundaryCell(area.maxX16() - 1, z, 1, 0));
            }
            return cells;
        }

        /**
         * Every unit cell of the strip gets the same outward direction, taken from the resolved
         * side rather than the edge's delta.
         */
        List<BoundaryCell> stripCells(Footprint strip, EdgeSide side) {
            List<BoundaryCell> cells = new ArrayList<>();
            for (int x = strip.minX16(); x < strip.maxX16(); x++) {
                for (int z = strip.minZ16(); z < strip.maxZ16(); z++) {
                    cells.add(new BoundaryCell(x, z, side.outwardX16(), side.outwardZ16()));
                }
            }
            return cells;
        }

        /**
         * Box covering the cell and its outward neighbor from the floor to the required top: cell
         * (10,5) facing (1,0) gives x [10,12) and z [5,6).
         */
        Box edgeBarrierCell(BoundaryCell cell, int floorY, int requiredTop) {
            int outsideX = cell.x16() + cell.outwardX16();
            int outsideZ = cell.z16() + cell.outwardZ16();
            return new Box(Math.min(cell.x16(), outsideX), floorY, Math.min(cell.z16(), outsideZ),
                    Math.max(cell.x16() + 1, outsideX + 1), requiredTop, Math.max(cell.z16() + 1, outsideZ + 1));
        }

        /**
         * Probes the column from `maxShapeExtent16` below `maxFloorY` up to one unit above it.
         * Among supports fully covering the cell with a top at or below `maxFloorY`, it returns
         * the highest top, or Integer.MIN_VALUE when none is found; tops above the feet are
         * ignored.
         */
        int highestSupport(int cellX, int cellZ, int maxFloorY) {
            Box probe = new Box(cellX, maxFloorY - policy.maxShapeExtent16(), cellZ,
                    cellX + 1, maxFloorY + 1, cellZ + 1);
            int highest = Integer.MIN_VALUE;
            for (Box support : supportIndex.query(probe)) {
                compareWork();
                if (support.minX16() <= cellX && support.maxX16() >= cellX + 1
                        && support.minZ16() <= cellZ && support.maxZ16() >= cellZ + 1
                        && support.maxY16() <= maxFloorY) {
                    highest = Math.max(highest, support.maxY16());
                }
            }
            return highest;
        }

        /**
         * The wall's long axis is the larger span, with ties going to X; shorter walls are
         * skipped. Each valid crossing contributes the midpoint of its endpoints on that axis, and
         * the gaps from start to the first crossing, between crossings and from the last to the
         * end are each checked. Start 0, end 320 and crossings at 100 and 220 give gaps of 100,
         * 120 and 100.
         */
        void validateWall(LongWall wall) {
            Footprint area = wall.envelope();
            boolean alongX = area.maxX16() - area.minX16() >= area.maxZ16() - area.minZ16();
            int start = alongX ? area.minX16() : area.minZ16();
            int end = alongX ? area.maxX16() : area.maxZ16();
            if (end - start < policy.longWallThreshold16()) return;
            List<Integer> transitions = new ArrayList<>();
            // The TreeSet collapses repeated ids and fixes the reporting order.
            for (String id : new TreeSet<>(wall.crosslinkIds())) {
                Link link = links.get(id);
                // A crosslink must exist, must have passed every link check, and must cross the
                // envelope; a failing one adds no transition.
                if (link == null || !validLinkIds.contains(id) || !crossesWall(link, area, alongX)) {
                    errors.add(v("INVALID_WALL_CROSSLINK", wall.id() + ":" + id));
                    continue;
                }
                Pose first = link.movementLine().getFirst();
                Pose last = link.movementLine().getLast();
                transitions.add(alongX ? (first.x16() + last.x16()) / 2
                        : (first.z16() + last.z16()) / 2);
            }
            transitions.sort(Integer::compareTo);
            int cursor = start;
            for (int transition : transitions) {
                checkWallGap(wall.id(), transition - cursor);
                cursor = transition;
            }
            checkWallGap(wall.id(), end - cursor);
        }

        /**
         * The detour is taken as half the spacing rounded up, so a spacing of 101 means a detour
         * of 51.
         */
        void checkWallGap(String wallId, int spacing) {
            if (spacing > policy.maxCrosslinkSpacing16()) errors.add(v("WALL_CROSSLINK_SPACING", wallId));
            if ((spacing + 1) / 2 > policy.maxWallDetour16()) errors.add(v("WALL_DETOUR", wallId));
        }

        /** A wall running along one axis is crossed by a link spanning it on the other axis. */
        boolean crossesWall(Link link, Footprint area, boolean alongX) {
            // Endpoints must lie beyond opposite sides of the envelope on the short axis, in
            // either order, with the upper side inclusive of the exclusive max bound, and at least
            // one pose must fall inside the envelope footprint.
            List<Pose> poses = link.movementLine();
            Pose first = poses.getFirst(), last = poses.getLast();
            boolean crosses = alongX ? (first.z16() < area.minZ16() && last.z16() >= area.maxZ16())
                    || (last.z16() < area.minZ16() && first.z16() >= area.maxZ16())
                    : (first.x16() < area.minX16() && last.x16() >= area.maxX16())
                    || (last.x16() < area.minX16() && first.x16() >= area.maxX16());
            return crosses && poses.stream().anyMatch(pose -> area.contains(pose.x16(), pose.z16()));
        }

        /**
         * Shortest paths from the anchor by Dijkstra with lazy deletion over valid links. Each
         * reached target's route must not exceed its 3D straight-line distance times
         * `maxRouteRatio` plus `maxRouteDetour16`: a straight line of 100, a ratio of 1.5 and a
         * detour of 32 allow 182. Every registered node must be reachable.
         */
        void validateReachabilityAndDetour(Node anchor, Collection<AccessTarget> targets) {
            Map<String, Double> distance = new HashMap<>();
            PriorityQueue<Distance> queue = new PriorityQueue<>(Comparator.comparingDouble(Distance::value));
            distance.put(anchor.id(), 0.0);
            queue.add(new Distance(anchor.id(), 0.0));
            while (!queue.isEmpty()) {
                Distance current = queue.remove();
                // A queue entry whose value no longer equals the stored best distance is stale and
                // is skipped.
                if (current.value() != distance.get(current.id())) continue;
                for (Edge edge : graph.getOrDefault(current.id(), List.of())) {
                    double candidate = current.value() + edge.length();
                    if (candidate < distance.getOrDefault(edge.to(), Double.POSITIVE_INFINITY)) {
                        distance.put(edge.to(), candidate);
                        queue.add(new Distance(edge.to(), candidate));
                    }
                }
            }
            for (AccessTarget target : targets) {
                Node targetNode = nodes.get(target.nodeId());
                // Targets on missing nodes were already reported as MISSING_TARGET_NODE.
                if (targetNode == null) continue;
                Double route = distance.get(targetNode.id());
                if (route == null) {
                    errors.add(v("UNREACHABLE_ACCESS", target.requirementId()));
                    continue;
                }
                double crow = distance(anchor.pose(), targetNode.pose());
                double allowed = crow * policy.maxRouteRatio() + policy.maxRouteDetour16();
                if (route > allowed) errors.add(v("EXCESSIVE_ROUTE_DETOUR", target.requirementId()));
            }
            for (Node node : nodes.values()) {
                if (!distance.containsKey(node.id())) errors.add(v("UNREACHABLE_PUBLIC_NODE", node.id()));
            }
        }

        <T> void unique(Map<String, T> map, String id, T value, String code) {
            if (map.putIfAbsent(id, value) != null) errors.add(v(code, id));
        }

        /**
         * Counts one candidate check and aborts the whole audit through `BoundExceeded` once the
         * count passes `maxCandidateComparisons`.
         */
        void compareWork() {
            if (++comparisons > policy.maxCandidateComparisons()) {
                throw new BoundExceeded("COMPARISON_BUDGET", indexEntries(), queries, comparisons);
            }
        }

        /**
         * Uniform grid with one-block (16-unit) cells; each box is listed in every cell its
         * half-open extent touches. Using max-1 keeps a box that ends on a block boundary out of
         * the next cell: x [0,16) lands in cell 0 only, and x [8,24) in cells 0 and 1. It is an
         * inner class so it updates the `Context` counters.
         */
        final class SpatialIndex {
            final Map<Key, List<Box>> buckets = new HashMap<>();
            int entries;

            SpatialIndex(List<Box> shapes, WalkabilityPolicy policy, Context context, int initialEntries) {
                for (Box shape : shapes) {
                    // Limits how many cells one box can occupy before the bucket loops run.
                    if (extent(shape) > policy.maxShapeExtent16()) {
                        throw new BoundExceeded("SHAPE_EXTENT", entries, queries, comparisons);
                    }
                    for (int x = Math.floorDiv(shape.minX16(), 16); x <= Math.floorDiv(shape.maxX16() - 1, 16); x++) {
                        for (int y = Math.floorDiv(shape.minY16(), 16); y <= Math.floorDiv(shape.maxY16() - 1, 16); y++) {
                            for (int z = Math.floorDiv(shape.minZ16(), 16); z <= Math.floorDiv(shape.maxZ16() - 1, 16); z++) {
                                // The budget covers this index's entries plus those already
                                // counted for the collision index.
                                if (++entries + initialEntries > policy.maxIndexEntries()) {
                                    throw new BoundExceeded("INDEX_BUDGET", entries + initialEntries, queries, comparisons);
                                }
                                buckets.computeIfAbsent(new Key(x, y, z), ignored -> new ArrayList<>()).add(shape);
                            }
                        }
                    }
                }
            }

            /**
             * Counts a query, then tests every box in the probe's cells against the probe, each
             * test counting as a comparison. The set removes boxes found through several cells;
             * the result order is unspecified, and callers only test emptiness or look for any
             * match.
             */
            List<Box> query(Box probe) {
                if (++queries > policy.maxQueries()) {
                    throw new BoundExceeded("QUERY_BUDGET", indexEntries(), queries, comparisons);
                }
                Set<Box> found = new HashSet<>();
                for (int x = Math.floorDiv(probe.minX16(), 16); x <= Math.floorDiv(probe.maxX16() - 1, 16); x++) {
                    for (int y = Math.floorDiv(probe.minY16(), 16); y <= Math.floorDiv(probe.maxY16() - 1, 16); y++) {
                        for (int z = Math.floorDiv(probe.minZ16(), 16); z <= Math.floorDiv(probe.maxZ16() - 1, 16); z++) {
                            for (Box candidate : buckets.getOrDefault(new Key(x, y, z), List.of())) {
                                compareWork();
                                if (candidate.intersects(probe)) found.add(candidate);
                            }
                        }
                    }
                }
                return new ArrayList<>(found);
            }
        }
    }

    /**
     * Grid cell coordinates in blocks, used as bucket keys.
     */
    private record Key(int x, int y, int z) {}
    /**
     * Adjacency entry: neighbor node id and link length in units.
     */
    private record Edge(String to, double length) {}
    /**
     * Priority-queue entry pairing a node id with a tentative distance.
     */
    private record Distance(String id, double value) {}
    /**
     * A unit cell on a footprint's border with the outward direction it is tested toward.
     */
    private record BoundaryCell(int x16, int z16, int outwardX16, int outwardZ16) {}
    /**
     * Unit outward direction of an edge strip: exactly one component is nonzero.
     */
    private record EdgeSide(int outwardX16, int outwardZ16) {}

    /**
     * Stackless exception (suppression and stack trace disabled) carrying the counters at the
     * moment of the overrun for the Result.
     */
    private static final class BoundExceeded extends RuntimeException {
        final int entries; final int queries; final int comparisons;
        BoundExceeded(String message, int entries, int queries, int comparisons) {
            super(message, null, false, false);
            this.entries = entries;
            this.queries = queries;
            this.comparisons = comparisons;
        }
    }

    /**
     * Rounds each axis independently, so intermediate poses stay on the integer grid.
     */
    private static Pose interpolate(Pose a, Pose b, int step, int steps) {
        return new Pose(lerp(a.x16(), b.x16(), step, steps),
                lerp(a.footY16(), b.footY16(), step, steps),
                lerp(a.z16(), b.z16(), step, steps));
    }

    /**
     * Rounds half up: from 0 to 5 at step 1 of 2 gives 2.5, which becomes 3.
     */
    private static int lerp(int a, int b, int step, int steps) {
        return (int) Math.round(a + (b - a) * ((double) step / steps));
    }

    /**
     * Sums 3D segment lengths between consecutive poses; the same measure is used for route
     * weights.
     */
    private static double routeLength(List<Pose> poses) {
        double total = 0.0;
        for (int i = 1; i < poses.size(); i++) total += distance(poses.get(i - 1), poses.get(i));
        return total;
    }

    /**
     * Squares are taken in double after widening to long, so large differences do not overflow
     * when squared.
     */
    private static double distance(Pose a, Pose b) {
        return Math.sqrt(squared(a.x16() - b.x16()) + squared(a.footY16() - b.footY16())
                + squared(a.z16() - b.z16()));
    }

    private static double squared(long value) {
        return (double) value * value;
    }

    /**
     * Longest axis span, computed in long to avoid int overflow.
     */
    private static long extent(Box box) {
        return Math.max((long) box.maxX16() - box.minX16(),
                Math.max((long) box.maxY16() - box.minY16(), (long) box.maxZ16() - box.minZ16()));
    }

    private static Violation v(String code, String subject) {
        return new Violation(code, subject);
    }

    /**
     * Range-checks every coordinate and extent in the snapshot. Collision and support boxes report
     * a fixed subject, so several offending boxes of one kind collapse into a single violation.
     */
    private static void preflight(Snapshot snapshot, WalkabilityPolicy policy, TreeSet<Violation> errors) {
        for (Node node : snapshot.nodes()) {
            coordinate(node.pose().x16(), node.id(), policy, errors);
            coordinate(node.pose().footY16(), node.id(), policy, errors);
            coordinate(node.pose().z16(), node.id(), policy, errors);
            footprint(node.publicArea(), node.id(), policy, errors);
        }
        for (Link link : snapshot.links()) {
            for (Pose pose : link.movementLine()) {
                coordinate(pose.x16(), link.id(), policy, errors);
                coordinate(pose.footY16(), link.id(), policy, errors);
                coordinate(pose.z16(), link.id(), policy, errors);
            }
        }
        for (Box box : snapshot.collisions()) box(box, "collision", policy, errors);
        for (Box box : snapshot.supports()) box(box, "support", policy, errors);
        for (Guard guard : snapshot.guards()) box(guard.collisionShape(), guard.id(), policy, errors);
        for (PublicEdge edge : snapshot.publicEdges()) {
            footprint(edge.boundaryStrip(), edge.id(), policy, errors);
            // Widened to long so that Integer.MIN_VALUE gives a positive absolute value.
            if (Math.abs((long) edge.outsideDeltaX16()) > 16 || Math.abs((long) edge.outsideDeltaZ16()) > 16) {
                errors.add(v("EDGE_DELTA_BOUNDS", edge.id()));
            }
        }
        for (LongWall wall : snapshot.longWalls()) footprint(wall.envelope(), wall.id(), policy, errors);
    }

    private static void footprint(Footprint footprint, String subject, WalkabilityPolicy policy, TreeSet<Violation> errors) {
        coordinate(footprint.minX16(), subject, policy, errors);
        coordinate(footprint.maxX16(), subject, policy, errors);
        coordinate(footprint.minZ16(), subject, policy, errors);
        coordinate(footprint.maxZ16(), subject, policy, errors);
        // Compares the longer span with `maxShapeExtent16`; the spans are computed in long.
        if (Math.max((long) footprint.maxX16() - footprint.minX16(),
                (long) footprint.maxZ16() - footprint.minZ16()) > policy.maxShapeExtent16()) {
            errors.add(v("FOOTPRINT_EXTENT", subject));
        }
    }

    private static void box(Box box, String subject, WalkabilityPolicy policy, TreeSet<Violation> errors) {
        // All six bounds are checked, each adding at most one violation per subject and code.
        for (int coordinate : new int[] {box.minX16(), box.minY16(), box.minZ16(), box.maxX16(), box.maxY16(), box.maxZ16()}) {
            coordinate(coordinate, subject, policy, errors);
        }
        if (extent(box) > policy.maxShapeExtent16()) errors.add(v("SHAPE_EXTENT", subject));
    }

    private static void coordinate(int value, String subject, WalkabilityPolicy policy,
                                   TreeSet<Violation> errors) {
        // Widening matters because Math.abs(Integer.MIN_VALUE) in int stays negative and would
        // pass the check.
        if (Math.abs((long) value) > policy.maxCoordinateAbs16()) errors.add(v("COORDINATE_BOUNDS", subject));
    }

    /**
     * Rejects null, blank, or over 256 characters; this throws during record construction rather
     * than producing a violation.
     */
    private static void requireId(String id) {
        if (id == null || id.isBlank() || id.length() > 256) {
            throw new IllegalArgumentException("Invalid stable ID");
        }
    }

    /**
     * A null collection fails with the label as its message. The size is checked before each add,
     * so exactly `max` elements are accepted and one more throws. The starting capacity is capped
     * at 64 so large caps do not preallocate. A null element throws NullPointerException.
     */
    private static <T> List<T> boundedCopy(Collection<? extends T> values, int max, String label) {
        Objects.requireNonNull(values, label);
        ArrayList<T> copy = new ArrayList<>(Math.min(max, 64));
        for (T value : values) {
            if (copy.size() == max) throw new IllegalArgumentException("Too many " + label);
            copy.add(Objects.requireNonNull(value, label + " contains null"));
        }
        return List.copyOf(copy);
    }

    private static <T> List<T> sorted(Collection<T> values, Comparator<? super T> comparator) {
        return values.stream().sorted(comparator).toList();
    }

    /**
     * Builds one token per element prefixed with its kind, plus the policy's and anchor's strings,
     * and sorts them, so the order of the input lists does not change the digest. Wall crosslink
     * ids are sorted inside their token. Tokens are joined by newlines, hashed with SHA-256 over
     * UTF-8, and returned as lowercase hex.
     */
    private static String digest(Snapshot snapshot, WalkabilityPolicy policy) {
        List<String> tokens = new ArrayList<>();
        tokens.add("policy:" + policy);
        tokens.add("anchor:" + snapshot.roadAnchorNodeId());
        snapshot.nodes().forEach(value -> tokens.add("node:" + value));
        snapshot.links().forEach(value -> tokens.add("link:" + value));
        snapshot.collisions().forEach(value -> tokens.add("collision:" + value));
        snapshot.supports().forEach(value -> tokens.add("support:" + value));
        snapshot.guards().forEach(value -> tokens.add("guard:" + value));
        snapshot.requirements().forEach(value -> tokens.add("requirement:" + value));
        snapshot.targets().forEach(value -> tokens.add("target:" + value));
        snapshot.publicEdges().forEach(value -> tokens.add("edge:" + value));
        snapshot.longWalls().forEach(value -> tokens.add("wall:" + value.id() + ":"
                + value.envelope() + ":" + value.crosslinkIds().stream().sorted().toList()));
        tokens.sort(String::compareTo);
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(String.join("\n", tokens).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash);
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException(exception);
        }
    }
}
