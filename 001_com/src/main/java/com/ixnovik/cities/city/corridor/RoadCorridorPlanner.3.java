package com.ixnovik.cities.city.corridor;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.LongConsumer;

public final class RoadCorridorPlanner {

    public enum Variant {CONTOUR, SWITCHBACK, TUNNEL, BRIDGE}
    public enum Segment {SURFACE, OPEN_CUT, PORTAL, TUNNEL, BRIDGE, DEEP_CUT}

    public enum Action {SURFACE, CLEARANCE, EXCAVATION, FILL, FOUNDATION, BRIDGE_DECK,
        ABUTMENT, BRIDGE_EDGE_DECK, BRIDGE_EDGE_ABUTMENT, BRIDGE_EDGE_GUARD,
        LOCAL_DECK}

    public enum ProtectionKind {ROOF, SIDE_MASS, ABUTMENT_SUPPORT, FLOW, FOUNDATION_SUPPORT}

    public enum Stage {
        PLANNED_CANDIDATE,
        GEOMETRY_CHECKED,
        VALIDATED_CORRIDOR
    }

    public enum OpenGate {
        NATIVE_MATERIALIZATION,
        MATERIAL_COLLISIONS,
        SIDE_GUARDS,
        NETWORK_CONNECTIONS,
        WORLD_ACCEPTANCE
    }

    public record Point(double x, double surfaceY, double z) {
        public Point {
            if (!Double.isFinite(x) || !Double.isFinite(surfaceY) || !Double.isFinite(z)
                    || Math.abs(x) > 3.0E7D || Math.abs(z) > 3.0E7D) {
                throw new IllegalArgumentException("Invalid corridor coordinate");
            }
            // Normalize signed zero before it can influence comparison or fingerprints.
            if (x == 0.0D) x = 0.0D;
            if (surfaceY == 0.0D) surfaceY = 0.0D;
            if (z == 0.0D) z = 0.0D;
        }
    }

    public record Surface(int x, int z, double surfaceY, Segment segment) {
        public Surface {
            Objects.requireNonNull(segment);
            if (!Double.isFinite(surfaceY) || surfaceY < -4096.0D
                    || surfaceY > 4094.0D || Math.abs((long) x) > 30_000_000L
                    || Math.abs((long) z) > 30_000_000L) {
                throw new IllegalArgumentException("Invalid discrete road surface");
            }
            // Normalize signed zero.
            if (surfaceY == 0.0D) surfaceY = 0.0D;
        }

        public int topHalfY() {
            // Twice the surface height plus two, floored, so half-block heights map to integers.
            // For 64.0 this gives 130, with body 64 and an upper slab; for 64.5 it gives 131, with
            // body 65 and a lower slab. The accepted surfaceY range keeps this far from int
            // overflow.
            return Math.addExact((int) StrictMath.floor(surfaceY * 2.0D), 2);
        }

        public int bodyY() {
            return Math.floorDiv(topHalfY() - 1, 2);
        }

        public boolean isLowerSlab() {
            return Math.floorMod(topHalfY(), 2) != 0;
        }

        public int clearanceMinY() {
            return Math.addExact(bodyY(), 1);
        }
    }

    public record Span(Segment segment, int firstStation, int lastStation,
                       int entryConnection, int exitConnection, double length) {}

    public enum BridgeSide { LEFT, RIGHT }

    /**
     * One outer-row column of a bridge span, occupying {@code minimumY} up to {@code bodyY},
     * with its guard at {@code bodyY + 1}.
     */
    public record BridgeEdgeColumn(Span span, BridgeSide side, int station, int x, int z,
                                   int minimumY, int bodyY, boolean abutment) {
        public BridgeEdgeColumn {
            Objects.requireNonNull(span); Objects.requireNonNull(side);
            if (span.segment() != Segment.BRIDGE || minimumY > bodyY
                    || station < span.entryConnection() || station > span.exitConnection()) {
                throw new IllegalArgumentException("Invalid exact bridge outer-row column");
            }
        }

        public Action baseAction() {
            return abutment ? Action.BRIDGE_EDGE_ABUTMENT : Action.BRIDGE_EDGE_DECK;
        }

        public Intervention base() {
            return new Intervention(x, minimumY, bodyY, z, baseAction());
        }

        public Intervention guard() {
            // The guard is always one cell above the body, whatever the action of the base.
            return new Intervention(x, bodyY + 1, bodyY + 1, z, Action.BRIDGE_EDGE_GUARD);
        }
    }

    record BridgeEdgeProjectionWork(int projections, int maximumSpanStations,
                                    int twoCandidateProjections, int threeCandidateProjections,
                                    long candidateStationVisits) {
    }

    public record Intervention(int x, int minY, int maxY, int z, Action action) {}

    public record Protection(int x, int minY, int maxY, int z, ProtectionKind kind) {
        public Protection {
            if (minY > maxY) throw new IllegalArgumentException("Empty protection interval");
            Objects.requireNonNull(kind, "protection kind");
        }
    }

    public record Plan(String candidateId, Variant variant,
                       List<Point> centerline, List<Surface> surfaces,
                       List<Intervention> interventions,
                       List<Protection> protections,
                       List<Span> spans, double cost) {

        public Plan {
            // List.copyOf makes the lists unmodifiable and rejects null elements.
            centerline = List.copyOf(centerline); surfaces = List.copyOf(surfaces);
            interventions = List.copyOf(interventions); protections = List.copyOf(protections);
            spans = List.copyOf(spans);
        }

        /**
         * A Plan on its own is always at the geometry-checked stage. Only a ValidatedPlan reports
         * VALIDATED_CORRIDOR.
         */
        public Stage stage() { return Stage.GEOMETRY_CHECKED; }

        /**
         * Every gate is always reported as open for a Plan.
         */
        public Set<OpenGate> openGates() { return Set.of(OpenGate.values()); }
    }

    public record Failure(String candidateId, String reason) {}

    /**
     * A validated plan together with its validation, terrain and geometry roots and its
     * shared-endpoint construction.
     */
    public static final class ValidatedPlan {
        private final Plan plan;
        private final String validationRoot;
        private final String terrainRoot;
        private final String geometryRoot;
        private final SharedEndpointConstruction sharedEndpointConstruction;

        private ValidatedPlan(Plan plan, String validationRoot, String terrainRoot, SharedEndpointConstruction sharedEndpointConstruction) {
            this.plan = plan;
            this.validationRoot = validationRoot;
            this.terrainRoot = terrainRoot;
            this.sharedEndpointConstruction = sharedEndpointConstruction;
            this.geometryRoot = planGeometryRoot(plan);
        }

        private ValidatedPlan(Plan plan, String validationRoot) {
            // Leaves the terrain root null, which makes the plan ineligible as either side of a
            // shared-endpoint terminal.
            this(plan, validationRoot, null, SharedEndpointConstruction.NONE);
        }

        public Plan plan() { return plan; }
        public Stage stage() { return Stage.VALIDATED_CORRIDOR; }
        public String validationRootSha256() { return validationRoot; }

        public String geometryRootSha256() { return geometryRoot; }

        public SharedEndpointConstruction sharedEndpointConstruction() { return sharedEndpointConstruction; }

        public ValidatedPlan withAdditionalProtections(List<Protection> additions) {
            Objects.requireNonNull(additions);
            if (additions.size() > 4096) {
                throw new IllegalArgumentException("Protection addition budget exceeded");
            }
            List<Protection> values = new ArrayList<>(plan.protections());
            for (Protection value : additions) {
                Objects.requireNonNull(value);
                if (value.minY() > value.maxY() || value.kind() == null) {
                    throw new IllegalArgumentException("Invalid additional protection");
                }
                values.add(value);
            }
            // Exact duplicates are dropped and the ledger is kept in a deterministic order.
            List<Protection> sorted = values.stream().distinct().sorted(Comparator
                    .comparingInt(Protection::x).thenComparingInt(Protection::z)
                    .thenComparingInt(Protection::minY).thenComparingInt(Protection::maxY)
                    .thenComparing(Protection::kind)).toList();
            if (sorted.size() > 4_000_000) {
                throw new IllegalArgumentException("Protection budget exceeded");
            }
            // No protection may overlap a write of the plan in the same column.
            for (Protection value : sorted) {
                for (Intervention write : plan.interventions()) {
                    if (value.x() == write.x() && value.z() == write.z()
                            && value.minY() <= write.maxY() && write.minY() <= value.maxY()) {
                        throw new IllegalArgumentException("Additional protection overlaps an approved write");
                    }
                }
            }
            // The validation root is carried over unchanged, while the constructor derives the
            // geometry root again from the new plan.
            return new ValidatedPlan(new Plan(
                    plan.candidateId(), plan.variant(), plan.centerline(), plan.surfaces(),
                    plan.interventions(), sorted, plan.spans(), plan.cost()), validationRoot, terrainRoot, sharedEndpointConstruction);
        }
    }

    private record Xz(int x, int z) implements Comparable<Xz> {
        /**
         * Orders by x, then z. The TreeMap in sharedEndpointConstruction relies on this, so
         * borrowed columns come out in that order.
         */
        @Override public int compareTo(Xz other) {
            int horizontal = Integer.compare(x, other.x); return horizontal == 0 ? Integer.compare(z, other.z) : horizontal;
        }
    }

    private static Map<Xz, List<Intervention>> interventionColumns(List<Intervention> values, LongConsumer budget) {
        Map<Xz, List<Intervention>> map = new HashMap<>();
        for (Intervention value : values) {
            // Charges one budget unit per value before grouping it by column.
            budget.accept(1L); map.computeIfAbsent(new Xz(value.x(), value.z()), ignored -> new ArrayList<>()).add(value);
        } return map;
    }
    private static Map<Xz, List<Protection>> protectionColumns(List<Protection> values, LongConsumer budget) {
        Map<Xz, List<Protection>> map = new HashMap<>();
        for (Protection value : values) {
            budget.accept(1L); map.computeIfAbsent(new Xz(value.x(), value.z()), ignored -> new ArrayList<>()).add(value);
        } return map;
    }

    public static final class SharedEndpointConstruction {
        public static final SharedEndpointConstruction NONE = new SharedEndpointConstruction(
                null, List.of(), List.of(), List.of(), List.of());
        private final ValidatedPlan originalBridge;
        private final List<SharedEndpointTerminal> terminals;
        private final List<SharedEndpointSupport> supports;
        private final List<SharedEndpointPatch> patches;
        private final List<SharedEndpointPatchColumn> physicalPatchColumns;
        private final String root;

        private SharedEndpointConstruction(ValidatedPlan originalBridge,
                                           List<SharedEndpointTerminal> terminals,
                                           List<SharedEndpointSupport> supports,
                                           List<SharedEndpointPatch> patches,
                                           List<SharedEndpointPatchColumn> physicalPatchColumns) {
            this.originalBridge = originalBridge;
            this.terminals = List.copyOf(terminals);
            this.supports = List.copyOf(supports);
            this.patches = List.copyOf(patches);
            this.physicalPatchColumns = List.copyOf(physicalPatchColumns);
            List<String> parts = new ArrayList<>(List.of("shared-endpoint-construction:v1"));
            if (originalBridge != null) {
                parts.add(originalBridge.validationRootSha256());
                parts.add(originalBridge.geometryRootSha256());
            }
            terminals.forEach(value -> parts.add(value.rootSha256()));
            supports.forEach(value -> parts.add(value.rootSha256()));
            patches.forEach(value -> parts.add(value.rootSha256()));
            // The root covers the tag, the original bridge's validation and geometry roots, then
            // each terminal, support and patch root in their sorted order. When there is no
            // original bridge, as in NONE, only the tag is hashed.
            this.root = sharedRoot(parts);
        }

        public ValidatedPlan originalBridge() { return originalBridge; }
        public List<SharedEndpointTerminal> terminals() { return terminals; }
        public List<SharedEndpointSupport> supports() { return supports; }
        public List<SharedEndpointPatch> patches() { return patches; }
        public boolean active() { return !terminals.isEmpty() || !supports.isEmpty() || !patches.isEmpty(); }
        public String rootSha256() { return root; }
    }

    public static Optional<SharedEndpointTerminal> sharedEndpointTerminal(
            String providerLinkId, String bridgeSegmentId, String roadSegmentId,
            Point shared, ValidatedPlan bridgePlan, ValidatedPlan roadPlan,
            BridgeEdgeColumn edge, CorridorLimits limits) {
        for (String part : List.of(providerLinkId, bridgeSegmentId, roadSegmentId)) {
            // A null identity throws here rather than yielding an empty result.
            if (part.length() > 224 || !part.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Invalid shared-endpoint identity");
            }
        }
        Objects.requireNonNull(shared); Objects.requireNonNull(edge); Objects.requireNonNull(limits);
        Plan bridge = Objects.requireNonNull(bridgePlan).plan(); Plan road = Objects.requireNonNull(roadPlan).plan();
        // Ineligible pairs yield no terminal rather than an exception.
        if (providerLinkId.equals(bridgeSegmentId) || bridge.variant() != Variant.BRIDGE
                || bridgePlan.sharedEndpointConstruction().active()
                || roadPlan.sharedEndpointConstruction().active()
                || (road.variant() != Variant.CONTOUR && road.variant() != Variant.SWITCHBACK)
                || road.spans().stream().anyMatch(span -> span.segment() == Segment.BRIDGE || span.segment() == Segment.TUNNEL)
                || bridgePlan.terrainRoot == null || !bridgePlan.terrainRoot.equals(roadPlan.terrainRoot)
                || !edge.abutment() || edge.station() != 0 && edge.station() != bridge.centerline().size() - 1
                || !same(bridge.centerline().get(edge.station()), shared)
                || !(same(road.centerline().getFirst(), shared) || same(road.centerline().getLast(), shared))
                || !bridge.spans().contains(edge.span()) || !bridge.interventions().contains(edge.base())
                || !bridge.interventions().contains(edge.guard())) return Optional.empty();
        // The edge cell must belong to the outer row of this cross-section.
        List<Xz> ownedOuterEdge = crossSection(bridge.centerline(), edge.station(), limits.totalWidth() + 2, limits.totalWidth());
        if (!ownedOuterEdge.contains(new Xz(edge.x(), edge.z()))) return Optional.empty();
        Point before = bridge.centerline().get(Math.max(0, edge.station() - 1));
        Point after = bridge.centerline().get(Math.min(bridge.centerline().size() - 1, edge.station() + 1));
        // Cross product of the local tangent with the vector from the shared point to the cell
        // centre. Positive means LEFT. With before (0,0), after (2,0), shared (0,0) and cell
        // (0,1), side is 2 * 1.5 = 3, so the cell is LEFT. At an end station the tangent uses only
        // its one neighbour, because the index is clamped.
        double side = -(after.z() - before.z()) * (edge.x() + .5D - shared.x()) + (after.x() - before.x()) * (edge.z() + .5D - shared.z());
        // A zero cross product puts the cell centre on the tangent line, where no side can be
        // assigned, so the pair is rejected. The && in the station test binds tighter than ||, so
        // the station must be the span's entry or its exit connection.
        if (side == 0.0D || edge.side() != (side > 0.0D ? BridgeSide.LEFT : BridgeSide.RIGHT)
                || edge.station() != edge.span().entryConnection() && edge.station() != edge.span().exitConnection()) return Optional.empty();
        // Only the first road surface found at this column is considered.
        Surface surface = road.surfaces().stream().filter(s -> s.x() == edge.x() && s.z() == edge.z()).findFirst().orElse(null);
        if (surface == null || surface.isLowerSlab() || surface.bodyY() != edge.bodyY()
                || surface.segment() != Segment.SURFACE && surface.segment() != Segment.OPEN_CUT) return Optional.empty();
        Intervention surfaceWrite = new Intervention(edge.x(), edge.bodyY(), edge.bodyY(), edge.z(), Action.SURFACE);
        Intervention clearance = new Intervention(edge.x(), edge.bodyY() + 1, edge.bodyY() + limits.clearance(), edge.z(), Action.CLEARANCE);
        // The road must already write this exact surface cell and its full clearance interval
        // above the body.
        if (!road.interventions().contains(surfaceWrite) || !road.interventions().contains(clearance)) return Optional.empty();
        List<Intervention> fills = road.interventions().stream().filter(value -> value.x() == edge.x()
                        && value.z() == edge.z() && value.action() == Action.FILL)
                .sorted(Comparator.comparingInt(Intervention::minY)).toList();
        // Fills must tile the column contiguously from minimumY up to just below bodyY.
        int cursor = edge.minimumY();
        for (Intervention fill : fills) {
            if (fill.minY() != cursor || fill.maxY() >= edge.bodyY()) return Optional.empty();
            cursor = fill.maxY() + 1;
        }
        if (cursor != edge.bodyY()) return Optional.empty();
        // The road must protect the single cell directly beneath the lowest fill.
        Protection foundation = new Protection(edge.x(), edge.minimumY() - 1, edge.minimumY() - 1, edge.z(), ProtectionKind.FOUNDATION_SUPPORT);
        return road.protections().contains(foundation) ? Optional.of(new SharedEndpointTerminal(
                providerLinkId, bridgeSegmentId, roadSegmentId, shared, bridgePlan, roadPlan, edge, surface,
                surfaceWrite, fills, clearance, foundation)) : Optional.empty();
    }

    public static SharedEndpointConstruction sharedEndpointConstruction(ValidatedPlan bridge, List<SharedEndpointTerminal> values, CorridorLimits limits) {
        return sharedEndpointConstruction(bridge, values, List.of(), limits);
    }
    public static SharedEndpointConstruction sharedEndpointConstruction(ValidatedPlan bridge, List<SharedEndpointTerminal> values,
                                                                        List<SharedEndpointSupport> supportValues, CorridorLimits limits) {
        return sharedEndpointConstruction(bridge, values, supportValues, List.of(), limits);
    }

    public static SharedEndpointConstruction sharedEndpointConstruction(ValidatedPlan bridge, List<SharedEndpointTerminal> values,
                                                                        List<SharedEndpointSupport> supportValues,
                                                                        List<SharedEndpointPatch> patchValues,
                                                                        CorridorLimits limits) {
        Objects.requireNonNull(bridge); Objects.requireNonNull(values); Objects.requireNonNull(limits);
        Objects.requireNonNull(supportValues); Objects.requireNonNull(patchValues);
        // Returns the shared NONE instance, whose originalBridge is null, when there is nothing to
        // record.
        if (values.isEmpty() && supportValues.isEmpty() && patchValues.isEmpty()) return SharedEndpointConstruction.NONE;
        if (patchValues.size() > limits.maxColumns()) {
            throw new IllegalArgumentException("Shared patch count budget");
        }
        // The long addition keeps the combined count from overflowing int.
        if (values.size() + (long) supportValues.size() > limits.maxColumns()) {
            throw new IllegalArgumentException("Shared-terminal budget");
        }
        List<SharedEndpointTerminal> sorted = new ArrayList<>(values);
        sorted.sort(Comparator.comparingInt((SharedEndpointTerminal value) -> value.edge().x()).thenComparingInt(value -> value.edge().z()));
        Set<Xz> seen = new HashSet<>();
        for (SharedEndpointTerminal value : sorted) {
            // Reference identity is required: every terminal must have been built against this
            // exact ValidatedPlan instance. Each terminal column may appear only once.
            if (value.originalBridge() != bridge || !seen.add(new Xz(value.edge().x(), value.edge().z()))) {
                throw new IllegalArgumentException("Shared-terminal original/column drift");
            }
        }
        List<SharedEndpointSupport> sortedSupport = supportValues.stream()
                .sorted(Comparator.comparingInt((SharedEndpointSupport value) -> value.surface().x())
                        .thenComparingInt(value -> value.surface().z())).toList();
        for (SharedEndpointSupport value : sortedSupport) {
            // The seen set is shared with the terminals, so a support cannot reuse a terminal's
            // column.
            if (value.originalBridge() != bridge || !seen.add(new Xz(value.surface().x(), value.surface().z()))) {
                throw new IllegalArgumentException("Shared-support original/column drift");
            }
        }
        // Patch columns at the same cell must be compatible; new cells must not collide
        // with terminal or support columns.
        List<SharedEndpointPatch> sortedPatches = patchValues.stream().sorted(Comparator
                .comparing(SharedEndpointPatch::providerLinkId)
                .thenComparing(SharedEndpointPatch::sharedNodeId)).toList();
        Set<String> rootVersions = new HashSet<>();
        Map<Xz, SharedEndpointPatchColumn> borrowedColumns = new TreeMap<>();
        Map<Xz, SharedEndpointPatch> columnPatches = new HashMap<>();
        long claims = 0L;
        // multiplyExact throws on overflow rather than wrapping into a small budget.
        long claimBudget = Math.multiplyExact((long) sortedPatches.size(), limits.maxColumns());
        for (SharedEndpointPatch patch : sortedPatches) {
            if (patch.originalBridge() != bridge) throw new IllegalArgumentException("Shared patch original drift");
            if (!rootVersions.add(patch.rootSha256())) {
                throw new IllegalArgumentException("Shared patch duplicate whole receipt");
            }
            if (patch.columns().size() > limits.maxColumns()) {
                throw new IllegalArgumentException("Shared patch claim budget");
            }
            for (SharedEndpointPatchColumn patchColumn : patch.columns()) {
                claims = Math.addExact(claims, 1L);
                // Counts every claim, including repeated claims of a borrowed cell.
                if (claims > claimBudget) throw new IllegalArgumentException("Shared patch claim budget");
                Xz key = new Xz(patchColumn.providerSurface().x(), patchColumn.providerSurface().z());
                SharedEndpointPatchColumn first = borrowedColumns.get(key);
                // A cell already borrowed by an earlier patch may be claimed again only if it is
                // compatible with that first claim. A new cell must not be a terminal or support
                // column.
                if (first != null) {
                    if (!compatibleSharedEndpointColumns(columnPatches.get(key), first, patch, patchColumn)) {
                        throw new IllegalArgumentException("Shared patch incompatible borrowed column");
                    }
                } else {
                    if (!seen.add(key)) {
                        throw new IllegalArgumentException("Shared patch collides with terminal/support column");
                    }
                    borrowedColumns.put(key, patchColumn);
                    columnPatches.put(key, patch);
                }
                // Bounds the distinct terminal, support and patch cells together.
                if (seen.size() > limits.maxColumns()) throw new IllegalArgumentException("Shared patch column budget");
            }
        }
        return new SharedEndpointConstruction(bridge, sorted, sortedSupport, sortedPatches,
                List.copyOf(borrowedColumns.values()));
    }

    private static String sharedRoot(List<String> parts) {
        try { MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A zero byte follows each part, so ["ab","c"] and ["a","bc"] hash differently. The
            // order of the parts matters.
            for (String part : parts) { digest.update(part.getBytes(StandardCharsets.UTF_8)); digest.update((byte) 0); }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); } }

}
