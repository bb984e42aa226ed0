package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Exact S8 functional-geometry closure.
 */
public final class ExactTerracedFunctionalGeometryClosure {

    /** Final materialization decision for a functional cell. */
    public enum CellDisposition {
        VERIFY,
        CLEAR,
        PLACE
    }

    /** Protection category of a protected volume. */
    public enum ProtectedVolumeKind {
        AUTHORED_SOURCE_BOUNDS,
        NATIVE_PADDING_WRITE,
        NATIVE_PAYLOAD,
        BASEMENT,
        FOREIGN_STRUCTURE,
        BRIDGE_FLOW,
        TUNNEL_MASS,
        CORRIDOR_SUPPORT
    }

    /** Exact canonical column key. */
    public record CellColumn(int x, int z) implements Comparable<CellColumn> {
        /** Creates a column and checks both canonical world coordinates. */
        public CellColumn {
            // The long casts keep Math.abs from overflowing at Integer.MIN_VALUE, where an int abs
            // would stay negative and pass. Both coordinates must lie within ±30,000,000
            // inclusive.
            require(Math.abs((long) x) <= 30_000_000L && Math.abs((long) z) <= 30_000_000L,
                    "Functional column lies outside world bounds");
        }

        /** Sorts by X and then Z. */
        @Override
        public int compareTo(CellColumn other) {
            int byX = Integer.compare(x, other.x);
            // Sorting is by X, then by Z. For example, (1, 9) sorts before (2, 0), and (2, 0)
            // sorts before (2, 3).
            return byX == 0 ? Integer.compare(z, other.z) : byX;
        }
    }

    private enum WorkKind {
        PAD,
        CORRIDOR,
        ACCESS,
        RETAINING_WALL,
        PUBLIC_SPACE
    }

    private record TargetColumn(String padId, String ownerId, int surfaceY, ExactTerracePadResolver.ResolvedPad pad) {}

    /** Read access to natural and planned cells while corridor guards are derived. */
    interface CorridorEdgeProbe {
        RoadCorridorPlanner.Cell naturalCell(CellPosition position);

        RoadCorridorPlanner.Cell finalCell(CellPosition position);

        default Optional<ExactTerrainPatch.FluidKind> naturalFluidKind(CellPosition position) {
            return Optional.empty();
        }

        default int solidTopHalfY(CellPosition position) {
            // Tops are counted in half-cell units. The default is the top face of a full cell, so
            // a cell at y = 5 gives 2 * 6 = 12.
            return 2 * position.y() + 2;
        }

        boolean mayWrite(CellPosition position);

        boolean reserved(CellPosition position);

        default boolean retainedAvailable(CellPosition position) {
            // By default a cell is available to be retained exactly when it is not reserved. The
            // probe in deriveCorridorGuards overrides this with its own rule.
            return !reserved(position);
        }
    }

    record CorridorEdgeCandidate(CorridorSurfaceProfile surface, CellPosition outsideBase) {}

    record CorridorGuardSupport(CellPosition position, CellDisposition disposition) {}

    record CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support,
            Optional<ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan> naturalSpan) {
        CorridorGuardPlan(CellPosition guard, List<CorridorGuardSupport> support) {
            this(guard, support, Optional.empty());
        }

        CorridorGuardPlan {
            // The support list is copied, so later changes to the caller's list cannot alter the
            // plan. List.copyOf also rejects null entries.
            support = List.copyOf(support);
            // naturalSpan must be an Optional, never null. The two-argument constructor supplies
            // an empty one.
            Objects.requireNonNull(naturalSpan);
        }
    }

    private record CorridorGuardEmission(String owner, List<String> owners, List<String> roots, CorridorGuardPlan plan) {}

    private static final class GeometryBuilder {
        private final BoundEvidence bound;
        private final CellAccumulator cells;
        private final List<CorridorGeometry> corridorGeometries = new ArrayList<>();
        private final List<ProtectedVolume> protectedVolumes = new ArrayList<>();
        private final NavigableMap<CellColumn, TargetColumn> targetColumns = new TreeMap<>();
        private final NavigableMap<String, List<CellPosition>> publicBaseCells = new TreeMap<>();
        private final Set<CellPosition> accessSurfaceMask = new HashSet<>();
        private final Set<CellPosition> bridgeCells = new HashSet<>();
        private final NavigableMap<CellPosition, CorridorSurfaceProfile> corridorSurfaceProfiles = new TreeMap<>();
        private final NavigableMap<CellPosition, String> corridorSurfaceOwners = new TreeMap<>();
        private final NavigableMap<CellPosition, List<String>> corridorSurfaceSources = new TreeMap<>();
        private final NavigableMap<String, String> corridorOwnersByRoot = new TreeMap<>();
        private final NavigableMap<CellColumn, BridgeGuardBinding> bridgeGuardBindings = new TreeMap<>();
        private final Set<CellColumn> visitedColumns = new HashSet<>();

        /** Plans guards and supports along every open corridor boundary and merges them into the corridor geometry. */
        @SuppressWarnings({"rawtypes", "unchecked"})
        private void deriveCorridorGuards() {
            // Finite retaining mode needs both fill limits enabled and a positive maximum
            // retaining height. Otherwise the legacy depth-based planner is used.
            boolean finiteRetaining = bound.roadLimits().fillLimits().enabled()
                    && bound.roadLimits().maxRetainingHeight() > 0;
            Map<FiniteRetainingEdgeKey, ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve> finiteReserves =
                    new TreeMap<>();
            Map<String, ExactTerracedLocalRoadNetworkSolver.RoutedLink> routedLinks = new TreeMap<>();
            Set<String> naturalSpanRoots = new HashSet<>();
            Set<String> consumedSpanRoots = new HashSet<>();
            if (finiteRetaining) {
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingClosure closure = bound.roads()
                        .finiteRetainingClosure()
                        .orElseThrow(() -> new IllegalArgumentException("Finite S8 corridor guards lack the exact S6 whole-network closure"));
                // The closure must match the exact network root, snapshot root and router policy
                // root of these inputs. A closure computed for any other input is rejected.
                ExactTerracedFunctionalGeometryClosure.require(closure.networkRootSha256()
                        .equals(bound.roads().network().rootSha256())
                        && closure.snapshotRootSha256().equals(bound.snapshotRoot())
                        && closure.routerPolicyRootSha256().equals(bound.roads().routerPolicyRootSha256()),
                        "Finite S8 corridor guards differ from their S6 closure inputs");
                for (ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve : closure.edges()) {
                    // put returns the previous mapping, so a non-null result means two reserves
                    // share one boundary edge key.
                    ExactTerracedFunctionalGeometryClosure.require(finiteReserves.put(FiniteRetainingEdgeKey.of(reserve), reserve)
                            == null, "Finite S6 retaining closure repeats an exact boundary edge");
                    reserve.naturalSpan()
                            .ifPresent(span -> ExactTerracedFunctionalGeometryClosure.require(naturalSpanRoots.add(span.rootSha256()),
                            "Repeated natural retaining span proof"));
                }
                // Routed owners are only needed to bind natural retaining spans.
                if (!naturalSpanRoots.isEmpty()) {
                    // Duplicate routed link ids are rejected, so each owner id maps to exactly one
                    // link.
                    for (ExactTerracedLocalRoadNetworkSolver.RoutedLink link : bound.roads().routedLinks()) {
                        countCorridorEdgeQuery();
                        ExactTerracedFunctionalGeometryClosure.require(routedLinks.put(link.id(), link) == null,
                                "Repeated S6 routed owner");
                    }
                }
            } else {
                // In legacy mode, a finite closure must be absent.
                ExactTerracedFunctionalGeometryClosure.require(bound.roads().finiteRetainingClosure().isEmpty(),
                        "Legacy S8 geometry received an unexpected finite retaining closure");
            }
            // Traversable surface tops per column: corridor profiles, access surfaces and public bases.
            TreeMap traversableTops = new TreeMap<>();
            // Corridor profiles supply their own top. Access surfaces and public bases use the
            // full-cell top 2 * y + 2.
            corridorSurfaceProfiles.values()
                    .forEach(profile -> ExactTerracedFunctionalGeometryClosure.addSurfaceTop(traversableTops,
                    profile.position(), profile.topHalfY()));
            accessSurfaceMask.forEach(position -> ExactTerracedFunctionalGeometryClosure.addSurfaceTop(traversableTops,
                    position, 2 * position.y() + 2));
            publicBaseCells.values()
                    .forEach(base -> base.forEach(position -> ExactTerracedFunctionalGeometryClosure.addSurfaceTop(traversableTops,
                    position, 2 * position.y() + 2)));
            Map<CellColumn, List<ProtectedVolume>> corridorProtection = new TreeMap<>();
            for (ProtectedVolume volume : protectedVolumes) {
                // Only tunnel mass, bridge flow and corridor support volumes take part in corridor
                // reservations.
                if (volume.kind() != ProtectedVolumeKind.TUNNEL_MASS && volume.kind() != ProtectedVolumeKind.BRIDGE_FLOW
                        && volume.kind() != ProtectedVolumeKind.CORRIDOR_SUPPORT) {
                    continue;
                }
                countCorridorEdgeQuery();
                // Each such volume must span a single column, because it is indexed under one
                // column key.
                ExactTerracedFunctionalGeometryClosure.require(volume.minimum().x() == volume.maximum().x()
                        && volume.minimum().z() == volume.maximum().z(),
                        "Corridor protection is not an exact bounded column");
                corridorProtection.computeIfAbsent(new CellColumn(volume.minimum().x(), volume.minimum().z()),
                        column -> new ArrayList<>()).add(volume);
            }
            CorridorEdgeProbe probe = new CorridorEdgeProbe() {
                @Override
                public Optional<ExactTerrainPatch.FluidKind> naturalFluidKind(CellPosition position) {
                    countCorridorEdgeQuery();
                    ExactTerrainPatch.QueryResult result = bound.snapshotReceipt().exactPatch()
                            .query(position.x(), position.y(), position.z());
                    // Out-of-coverage or unknown cells report no fluid.
                    return result.withinCoverage() && result.isKnown() ? result.facts().fluidKind() : Optional.empty();
                }

                @Override
                public RoadCorridorPlanner.Cell naturalCell(CellPosition position) {
                    countCorridorEdgeQuery();
                    // Every natural read records its column in visitedColumns.
                    visitedColumns.add(new CellColumn(position.x(), position.z()));
                    return bound.snapshot().cell(position.x(), position.y(), position.z());
                }

                @Override
                public RoadCorridorPlanner.Cell finalCell(CellPosition position) {
                    countCorridorEdgeQuery();
                    // Native reservations read as UNKNOWN, whatever is planned there.
                    if (insideNativeReservation(position)) {
                        return RoadCorridorPlanner.Cell.UNKNOWN;
                    }
                    FunctionalCell cell = cells.preview(position);
                    // A planned CLEAR reads as AIR and a planned PLACE reads as SOLID. VERIFY or
                    // no planned cell falls back to the natural snapshot.
                    if (cell != null && cell.disposition() != CellDisposition.VERIFY) {
                        return cell.disposition() == CellDisposition.CLEAR ? RoadCorridorPlanner.Cell.AIR
                                : RoadCorridorPlanner.Cell.SOLID;
                    }
                    return naturalCell(position);
                }

                @Override
                public boolean mayWrite(CellPosition position) {
                    countCorridorEdgeQuery();
                    // Writing needs both an authorized column and snapshot permission for the
                    // exact cell.
                    return bound.authorizedColumns()
                            .contains(new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))
                            && bound.snapshot().mayWriteCell(position.x(), position.y(), position.z());
                }

                @Override
                public int solidTopHalfY(CellPosition position) {
                    countCorridorEdgeQuery();
                    CorridorSurfaceProfile profile = corridorSurfaceProfiles.get(position);
                    return profile == null ? 2 * position.y() + 2 : profile.topHalfY();
                }

                @Override
                public boolean reserved(CellPosition position) {
                    countCorridorEdgeQuery();
                    CellColumn column = new CellColumn(position.x(), position.z());
                    // A whole column is reserved if it holds a traversable top, a pad target, a
                    // blocked write or a native reservation. Otherwise only cells in a corridor
                    // protection volume are reserved, along with planned CLEARs and cells with any
                    // role other than support, retaining wall or guard.
                    if (!traversableTops.containsKey(column)
                            && !targetColumns.containsKey(column)
                            && !bound.structures().blockedWriteColumns()
                            .contains(new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))
                            && !insideNativeReservation(position)) {
                        for (ProtectedVolume volume : corridorProtection.getOrDefault(column, List.of())) {
                            countCorridorEdgeQuery();
                            if (volume.contains(position)) {
                                return true;
                            }
                        }
                        FunctionalCell cell = cells.preview(position);
                        return cell != null && (cell.disposition() == CellDisposition.CLEAR || cell.roles().stream()
                                .anyMatch(role -> !ExactTerracedFunctionalGeometryClosure.SUPPORT_ROLES.contains(role)
                                && role != CellRole.RETAINING_WALL && role != CellRole.GUARD));
                    }
                    return true;
                }

                @Override
                public boolean retainedAvailable(CellPosition position) {
                    countCorridorEdgeQuery();
                    CellColumn column = new CellColumn(position.x(), position.z());
                    // A cell is available for retaining only if it is readable, not in a blocked
                    // write column and not natively reserved.
                    if (bound.snapshot().mayReadCell(position.x(), position.y(), position.z())
                            && !bound.structures().blockedWriteColumns()
                            .contains(new ExactTerrainPatch.ColumnPosition(position.x(), position.z()))
                            && !insideNativeReservation(position)) {
                        TargetColumn target = targetColumns.get(column);
                        // The cell just under a pad surface (surfaceY - 1) is never retained.
                        if (target != null && position.y() == target.surfaceY() - 1) {
                            return false;
                        }
                        for (ProtectedVolume volume : corridorProtection.getOrDefault(column, List.of())) {
                            countCorridorEdgeQuery();
                            if (volume.contains(position)) {
                                return false;
                            }
                        }
                        FunctionalCell cell = cells.preview(position);
                        // Only untouched cells or VERIFY-only cells may be kept as natural cells.
                        return cell == null || cell.disposition() == CellDisposition.VERIFY;
                    }
                    return false;
                }
            };
            Map<String, CorridorParts> partsByOwner = new TreeMap<>();
            // Every bridge guard binding must already have a PLACE cell with the GUARD role one
            // cell above the bridge body. That cell must carry all the reserve roots and must not
            // be reserved.
            for (BridgeGuardBinding binding : bridgeGuardBindings.values()) {
                countCorridorEdgeQuery();
                RoadCorridorPlanner.BridgeEdgeColumn column = binding.column();
                CellPosition guard = new CellPosition(column.x(), column.bodyY() + 1, column.z());
                ExactTerracedFunctionalGeometryClosure.require(!probe.reserved(guard),
                        "Reserved bridge guard would obstruct a whole-network path, door or protected cell");
                FunctionalCell cell = cells.preview(guard);
                ExactTerracedFunctionalGeometryClosure.require(cell != null
                        && cell.disposition() == CellDisposition.PLACE && cell.roles().contains(CellRole.GUARD)
                        && cell.sourceEvidenceRootsSha256().containsAll(binding.reserveRootsSha256()),
                        "Positive bridge edge reserve has no exact owned guard output");
            }
            List<CorridorGuardEmission> emissions = new ArrayList<>();
            for (CorridorEdgeCandidate candidate : ExactTerracedFunctionalGeometryClosure.corridorBoundaryCandidates(
                    corridorSurfaceProfiles.values(), traversableTops)) {
                countCorridorEdgeQuery();
                // Every boundary candidate must trace back to an S6 owner. A missing owner aborts
                // the whole derivation.
                String owner = corridorSurfaceOwners.get(candidate.surface().position());
                ExactTerracedFunctionalGeometryClosure.require(owner != null, "Corridor guard has no exact S6 owner");
                BridgeGuardBinding binding = bridgeGuardBindings.get(new CellColumn(candidate.outsideBase().x(),
                        candidate.outsideBase().z()));
                if (binding != null) {
                    RoadCorridorPlanner.BridgeEdgeColumn column = binding.column();
                    RoadCorridorPlanner.Segment segment = candidate.surface().segment();
                    // The edge is already covered by an adjacent bridge reserve at the same body level.
                    boolean boundByBridge = candidate.outsideBase().y() == column.bodyY()
                            && candidate.surface().position().y() == column.bodyY()
                            && Math.abs((long) candidate.surface().position().x() - column.x())
                            + Math.abs((long) candidate.surface().position().z() - column.z()) == 1L
                            && (segment == RoadCorridorPlanner.Segment.BRIDGE && !column.abutment()
                            || (segment == RoadCorridorPlanner.Segment.SURFACE
                            || segment == RoadCorridorPlanner.Segment.OPEN_CUT) && column.abutment());
                    // A bound edge needs both sides at the body level and the surface one
                    // Manhattan step from the bridge column. It also needs a BRIDGE segment beside
                    // a non-abutment column, or a SURFACE or OPEN_CUT segment beside an abutment.
                    // Such edges are guarded by the bridge reserve and get no plan here. The long
                    // casts keep the distance sum from overflowing.
                    if (boundByBridge) {
                        List<String> sources = corridorSurfaceSources.get(candidate.surface().position());
                        ExactTerracedFunctionalGeometryClosure.require(sources != null && (sources.contains(binding.owner())
                                || exactSharedBridgeTerminalBoundary(candidate, column, owner, binding.owner(), sources)),
                                "Bridge boundary cannot borrow another link's positive S6 reserve");
                        ExactTerracedFunctionalGeometryClosure.requireReservedBridgeGuard(candidate, column);
                        continue;
                    }
                }
                // A bridge segment edge that is not bound above has no guard source and is
                // rejected.
                if (candidate.surface().segment() == RoadCorridorPlanner.Segment.BRIDGE) {
                    throw new IllegalArgumentException("Bridge edge lacks a positive root-bound S6 outer-row reserve");
                }
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingEdgeReserve reserve = null;
                if (finiteRetaining) {
                    // In legacy mode reserve stays null, so the natural-span branch never runs.
                    reserve = finiteReserves.get(FiniteRetainingEdgeKey.of(candidate));
                }
                CorridorGuardPlan plan;
                // routedLinks is filled only when some natural span exists, which always holds
                // when this branch runs.
                if (reserve != null && reserve.naturalSpan().isPresent()) {
                    ExactTerracedLocalRoadNetworkSolver.RoutedLink link = routedLinks.get(owner);
                    ExactTerracedFunctionalGeometryClosure.require(link != null,
                            "Natural retaining cap lacks its actual S6 routed owner");
                    plan = ExactTerracedFunctionalGeometryClosure.planNaturalRetainingGuard(candidate, probe,
                            bound.roadLimits().maxRetainingHeight(), reserve, owner, bound.snapshotRoot(),
                            link.rootSha256(), link.accessPolicyRootSha256());
                    ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span = plan.naturalSpan().orElseThrow();
                    // Each span can be consumed at most once. The equality check after the loop
                    // makes it exactly once.
                    ExactTerracedFunctionalGeometryClosure.require(consumedSpanRoots.add(span.rootSha256()),
                            "Natural retaining span consumed twice");
                    // The span base must be AIR and each anchor must be BEARING in the original
                    // terrain.
                    requireNaturalRetainingOriginal(span.base(), ExactTerrainPatch.Substrate.AIR);
                    requireNaturalRetainingUnderlay(span);
                    for (ExactTerracedLocalRoadNetworkSolver.SidewalkCell anchor : span.anchors()) {
                        requireNaturalRetainingOriginal(anchor, ExactTerrainPatch.Substrate.BEARING);
                    }
                } else {
                    // In finite mode, a missing reserve falls back to the FULL_HEIGHT form.
                    plan = finiteRetaining
                            ? ExactTerracedFunctionalGeometryClosure.planFiniteCorridorGuard(candidate, probe,
                            bound.roadLimits().maxRetainingHeight(),
                            reserve == null ? ExactTerracedLocalRoadNetworkSolver.FiniteRetainingForm.FULL_HEIGHT
                            : reserve.form())
                            : ExactTerracedFunctionalGeometryClosure.planCorridorGuard(candidate, probe,
                            bound.roadLimits().maxFillDepth(), bound.roadLimits().foundationDepth());
                }
                // A null plan means no guard is emitted. It is skipped before the reserve check
                // below.
                if (plan == null) {
                    continue;
                }
                if (finiteRetaining) {
                    // Any non-null finite plan needs a reserve owned by the same link, and the
                    // plan must match that reserve.
                    ExactTerracedFunctionalGeometryClosure.require(reserve != null && reserve.ownerLinkId().equals(owner),
                            "Finite corridor guard lacks its exact canonical S6 boundary reserve");
                    ExactTerracedFunctionalGeometryClosure.requireFiniteRetainingPlanMatches(reserve, plan);
                }
                FunctionalCell cell = cells.preview(candidate.surface().position());
                ExactTerracedFunctionalGeometryClosure.require(cell != null,
                        "Corridor guard lacks its actual S6 surface write");
                // The emitted roots are the surface cell's own roots, then the profile root, the
                // snapshot root, the reserve root if any, and the span and exact patch roots if
                // any.
                List<String> roots = new ArrayList<>(cell.sourceEvidenceRootsSha256());
                roots.add(candidate.surface().rootSha256());
                roots.add(bound.snapshotRoot());
                if (reserve != null) {
                    roots.add(reserve.rootSha256());
                }
                plan.naturalSpan().ifPresent(span -> {
                    roots.add(span.rootSha256());
                    roots.add(bound.snapshotReceipt().exactPatch().rootSha256());
                });
                emissions.add(new CorridorGuardEmission(owner, cell.ownerIds(), List.copyOf(roots), plan));
                // At most 4,000,000 guard emissions are allowed per derivation.
                ExactTerracedFunctionalGeometryClosure.require(emissions.size() <= 4_000_000L,
                        "Corridor guard plan budget exceeded");
            }
            // Every natural span proved by the S6 closure must be consumed by a planned guard.
            ExactTerracedFunctionalGeometryClosure.require(consumedSpanRoots.equals(naturalSpanRoots),
                    "S8 did not consume every exact natural retaining span");
            // Cells of natural retaining spans that must stay untouched by the final geometry.
            Set<CellPosition> retainedNatural = new HashSet<>();
            for (CorridorGuardEmission emission : emissions) {
                if (emission.plan().naturalSpan().isEmpty()) {
                    continue;
                }
                ExactTerracedLocalRoadNetworkSolver.FiniteRetainingNaturalSpan span = emission.plan()
                        .naturalSpan().orElseThrow();
                List<ExactTerracedLocalRoadNetworkSolver.SidewalkCell> spanCells = new ArrayList<>(span.anchors());
                // The underlay goes after the anchors, so with n anchors the anchors take ids
                // 0..n-1 and the underlay takes id n in the protected volume ids.
                spanCells.add(span.retainedUnderlay());
                for (int index = 0; index < spanCells.size(); index++) {
                    countCorridorEdgeQuery();
                    ExactTerracedLocalRoadNetworkSolver.SidewalkCell spanCell = spanCells.get(index);
                    CellPosition position = new CellPosition(spanCell.x(), spanCell.y(), spanCell.z());
                    // This check runs after all plans are made, so every retained cell must still
                    // be free of final writes.
                    ExactTerracedFunctionalGeometryClosure.require(probe.retainedAvailable(position),
                            "Natural retaining span was overwritten by final S8 geometry");
                    retainedNatural.add(position);
                    protectedVolumes.add(ExactTerracedFunctionalGeometryClosure.protectedVolume("b7_cities:protected/natural_cross/"
                            + span.rootSha256() + "/" + index, ProtectedVolumeKind.CORRIDOR_SUPPORT, position, position,
                            emission.owners(), emission.roots()));
                }
            }
            // This runs as a second pass so that every retained cell from every span is known
            // before any support or guard is written.
            for (CorridorGuardEmission emission : emissions) {
                CorridorParts parts = partsByOwner.computeIfAbsent(emission.owner(), owner -> new CorridorParts());
                for (CorridorGuardSupport support : emission.plan().support()) {
                    // Only a VERIFY support may coincide with a retained natural cell.
                    ExactTerracedFunctionalGeometryClosure.require(support.disposition() == CellDisposition.VERIFY
                            || !retainedNatural.contains(support.position()),
                            "Final corridor support overwrites a retained natural span cell");
                    FunctionalCell cell = cells.preview(support.position());
                    for (CellRole role : ExactTerracedFunctionalGeometryClosure.finiteRetainingSupportRoles(emission.plan(),
                            support, cell)) {
                        add(support.position(), role, support.disposition(), emission.owners(), emission.roots(),
                                WorkKind.CORRIDOR);
                    }
                    parts.support.add(support.position());
                }
                ExactTerracedFunctionalGeometryClosure.require(!retainedNatural.contains(emission.plan().guard()),
                        "Final corridor guard overwrites a retained natural span cell");
                add(emission.plan().guard(), CellRole.GUARD, CellDisposition.PLACE, emission.owners(), emission.roots(),
                        WorkKind.CORRIDOR);
                parts.guard.add(emission.plan().guard());
            }
            // Volumes appended above are re-sorted so the list stays in natural order.
            protectedVolumes.sort(Comparator.naturalOrder());
            // Rebuild each corridor geometry whose owner received derived guards or supports.
            for (int index = 0; index < corridorGeometries.size(); index++) {
                CorridorGeometry geometry = corridorGeometries.get(index);
                String owner = corridorOwnersByRoot.get(geometry.corridorRootSha256());
                ExactTerracedFunctionalGeometryClosure.require(owner != null,
                        "Corridor profile closure lacks its canonical owning link");
                CorridorParts derived = partsByOwner.get(owner);
                if (derived != null) {
                    CorridorParts merged = new CorridorParts();
                    merged.sourceLinkIds.addAll(geometry.sourceLinkIds());
                    merged.surface.addAll(geometry.surfaceCells());
                    merged.profiles.addAll(geometry.surfaceProfiles());
                    merged.support.addAll(geometry.supportCells());
                    merged.support.addAll(derived.support);
                    merged.clearance.addAll(geometry.clearanceCells());
                    merged.guard.addAll(geometry.guardCells());
                    merged.guard.addAll(derived.guard);
                    merged.bridge.addAll(geometry.bridgeCells());
                    merged.tunnel.addAll(geometry.tunnelCells());
                    // The existing parts are merged with the derived supports and guards, and the
                    // geometry root is recomputed from the merged parts. Source link ids and
                    // protected span ids carry over unchanged.
                    corridorGeometries.set(index,
                            new CorridorGeometry(geometry.corridorRootSha256(), geometry.sourceLinkIds(),
                            merged.surface, merged.profiles, merged.support, merged.clearance, merged.guard,
                            merged.bridge, merged.tunnel, geometry.protectedSpanIds(),
                            ExactTerracedFunctionalGeometryClosure.corridorGeometryRoot(geometry.corridorRootSha256(),
                            merged, geometry.protectedSpanIds())));
                }
            }
        }
    }
}
