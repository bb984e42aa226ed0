package de.quavero.settlements.runtime.worldgen.v3.network;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntArrays;
import it.unimi.dsi.fastutil.longs.Long2ByteOpenHashMap;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public final class C3LocalPlaceCatalog {
    private final MacroZone zone;
    private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates;
    record BroadPlacement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Point anchor) {}
    private static final class LazyFineSearchAuthority implements LazyC3CandidateSearch.Authority<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> {
        private final DynamicRegionalPlanner.ZoneGrid grid; private final RegionalGridRoutePlanner.RoutingGridView routingGrid; private final PrimitiveRoutingComponentAuthority primitive; private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates; private final List<CoarseStencil> stencils; private final int[] expansionOrder; private final Long2ByteOpenHashMap[] supported;
        /**
         * Requires exactly 15 templates with one stencil each, and checks each envelope up front
         * so a bad one fails here with its ordinal. Seeds come first in expansion order, in the
         * order given; seeds not on the grid and repeated seeds are dropped. Every other cell
         * follows in grid index order.
         */
        private LazyFineSearchAuthority(DynamicRegionalPlanner.ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView routingGrid, PrimitiveRoutingComponentAuthority primitive, List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> templates, List<CoarseStencil> stencils, List<RegionalSettlementPlan.Point> seeds) { this.grid = Objects.requireNonNull(grid, "C3 lazy search grid"); this.routingGrid = Objects.requireNonNull(routingGrid, "C3 lazy search routing grid"); this.primitive = Objects.requireNonNull(primitive, "C3 lazy search exact authority"); this.templates = List.copyOf(templates); this.stencils = List.copyOf(stencils); if (this.templates.size() != 15 || this.stencils.size() != this.templates.size()) throw new IllegalArgumentException("C3 lazy search needs the complete role schedule"); for (var index = 0; index < this.templates.size(); index++) try { LocalEnvelopeCertificate.measureGeometry(this.templates.get(index).envelope(), 0); } catch (IllegalArgumentException exception) { throw new IllegalStateException("C3_LAZY_TEMPLATE_ENVELOPE_INVALID:ordinal="+index, exception); } this.supported = new Long2ByteOpenHashMap[this.templates.size()]; for (var index = 0; index < this.supported.length; index++) { this.supported[index] = new Long2ByteOpenHashMap(); /* -1 marks a candidate that has not been probed yet */ this.supported[index].defaultReturnValue((byte) -1); } var indexByPoint = new HashMap<RegionalSettlementPlan.Point, Integer>(); for (var index = 0; index < grid.cells().size(); index++) indexByPoint.put(grid.cells().get(index).point(), index); var ordered = new IntArrayList(grid.cells().size()); var used = new BitSet(grid.cells().size()); for (var seed : seeds) { var owner = indexByPoint.get(seed); if (owner != null && !used.get(owner)) { used.set(owner); ordered.add(owner.intValue()); } } for (var owner = 0; owner < grid.cells().size(); owner++) if (!used.get(owner)) ordered.add(owner); this.expansionOrder = ordered.toIntArray(); }
        /**
         * Ranks every grid cell, from 0 to the cell count minus one.
         */
        @Override public int[] ownerOrder(int ordinal, int[] placedOwners, int placedCount) { var owners = new int[grid.cells().size()]; for (var index = 0; index < owners.length; index++) owners[index] = index; return rankedOwners(ordinal, placedOwners, placedCount, owners); }
        @Override public int[] activatedOwnerOrder(int ordinal, int[] placedOwners, int placedCount, int[] ordered) { return rankedOwners(ordinal, placedOwners, placedCount, ordered); }
        /**
         * Ranks owners nearest to the target first, then by the largest clearance from already
         * placed envelopes, then by the higher tie value, then by the lower owner index. The
         * result is a total order, so the same inputs always give the same ranking. With nothing
         * placed, clearance is Long.MAX_VALUE for every owner and does not separate them.
         */
        private int[] rankedOwners(int ordinal, int[] placedOwners, int placedCount, int[] ordered) { if (ordinal < 0 || ordinal >= templates.size() || placedOwners == null || placedCount != ordinal || ordered == null) throw new IllegalArgumentException("C3 lazy owner order escaped its ordinal prefix"); var target = target(placedOwners, placedCount); var envelopes = placed(placedOwners, placedCount); var count = ordered.length; var activeIndexes = new int[count]; var distance = new long[count]; var clearance = new long[count]; var tie = new long[count]; for (var index = 0; index < count; index++) { var owner = ordered[index]; if (owner < 0 || owner >= grid.cells().size()) throw new IllegalArgumentException("C3 lazy owner order escaped its source grid"); activeIndexes[index] = index; var point = grid.cells().get(owner).point(); distance[index] = squaredDistance(point, target); var nearest = Long.MAX_VALUE; for (var placed : envelopes) nearest = Math.min(nearest, placed.squaredDistanceTo(point.x(), point.z())); clearance[index] = nearest; tie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal); } IntArrays.quickSort(activeIndexes, (a, b) -> { var result = Long.compare(distance[a], distance[b]); if (result != 0) return result; result = Long.compare(clearance[b], clearance[a]); if (result != 0) return result; result = Long.compare(tie[b], tie[a]); return result != 0 ? result : Integer.compare(ordered[a], ordered[b]); }); var result = new int[count]; for (var index = 0; index < count; index++) result[index] = ordered[activeIndexes[index]]; return result; }
        /**
         * Accepts ordinals from 1 up to the schedule size inclusive. Returns a copy so callers
         * cannot reorder the shared array.
         */
        @Override public int[] expansionOwnerOrder(int ordinal) { if (ordinal < 1 || ordinal > templates.size()) throw new IllegalArgumentException("C3 lazy expansion target escaped its schedule"); return expansionOrder.clone(); }
        /**
         * The page count never exceeds the number of grid cells.
         */
        @Override public int initialOwnerPageCount(int ownerCount) { return Math.min(ownerCount, expansionOrder.length); }
        @Override public boolean finePagesBeforeCoarseCenters() { return true; }
        @Override public boolean upstreamCoarsePhaseComplete() { return true; }
        /**
         * Children are numbered 1 to 255, so child 0 is never offered. The order uses the same
         * keys as owner ranking, with the lower child as the final tie.
         */
        @Override public int[] fineChildOrder(int owner, int ordinal, int[] placedOwners, int placedCount) { if (owner < 0 || owner >= grid.cells().size() || ordinal < 0 || ordinal >= templates.size() || placedOwners == null || placedCount != ordinal) throw new IllegalArgumentException("C3 lazy child order escaped its prefix authority"); var target = target(placedOwners, placedCount); var envelopes = placed(placedOwners, placedCount); var active = new int[255]; var distance = new long[active.length]; var clearance = new long[active.length]; var tie = new long[active.length]; for (var index = 0; index < active.length; index++) { var child = index + 1; active[index] = index; var point = lazyFinePoint(grid, owner, child); distance[index] = squaredDistance(point, target); var nearest = Long.MAX_VALUE; for (var placed : envelopes) nearest = Math.min(nearest, placed.squaredDistanceTo(point.x(), point.z())); clearance[index] = nearest; tie[index] = DynamicRegionalPlanner.tie(grid, point.x(), point.z(), ordinal); } IntArrays.quickSort(active, (a, b) -> { var result = Long.compare(distance[a], distance[b]); if (result != 0) return result; result = Long.compare(clearance[b], clearance[a]); if (result != 0) return result; result = Long.compare(tie[b], tie[a]); return result != 0 ? result : Integer.compare(a, b); }); var result = new int[active.length]; for (var index = 0; index < active.length; index++) result[index] = active[index] + 1; return result; }
        /**
         * The cache byte is 1 for supported, 0 for unsupported and -1 for not yet probed. An
         * ordinal out of range returns false and is never cached.
         */
        @Override public boolean cheapSupported(int ordinal, int key) { if (ordinal < 0 || ordinal >= templates.size()) return false; var cache = supported[ordinal]; var cached = cache.get(key); if (cached >= 0) return cached == 1; var point = point(key); var result = supports(point.x(), point.z(), stencils.get(ordinal), Set.of(), routingGrid); cache.put(key, result ? (byte)1 : 0); return result; }
        /**
         * The candidate envelope must keep a minimum gap of 96 from every placed envelope, and
         * each placed key is paired with the template of its own position.
         */
        @Override public boolean cheapCompatible(int ordinal, int key, int[] placedOwners, int placedCount) { if (!cheapSupported(ordinal, key) || placedOwners == null || placedCount != ordinal) return false; var point = point(key); var envelope = templates.get(ordinal).envelope().at(point.x(), point.z()); for (var index = 0; index < placedCount; index++) { var placed = point(placedOwners[index]); if (!envelope.hasMinimumGap(templates.get(index).envelope().at(placed.x(), placed.z()), 96)) return false; } return true; }
        /**
         * Validates that depth lies within both the schedule and the proposal, then reports -1.
         */
        @Override public int terminalConflictDepth(int[] owners, int depth) { if (owners == null || depth < 1 || depth > templates.size() || owners.length < depth) throw new IllegalArgumentException("C3 lazy terminal escaped its complete proposal"); return -1; }
        @Override public long revision() { return primitive.exactLocalPlacementUnaryAuthorityRevision(); }
        /**
         * The revision is read after the preflight, so a revision change during the call, or a
         * result for another zone, ordinal, template or point, throws instead of yielding a
         * decision.
         */
        @Override public LazyC3CandidateSearch.ExactDecision<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> exact(int ordinal, int key, int[] placedOwners, int placedCount) { var point = point(key); var template = templates.get(ordinal); var result = Objects.requireNonNull(primitive.exactLocalPlacementUnaryPreflight(grid.zone(), ordinal, template.evidence(), template.envelope(), template.gateway(), point), "C3 lazy exact unary result"); var revision = revision(); if (!result.matches(grid.zone(), ordinal, template.evidence().templateHash(), point) || result.routingAuthorityRevision() != revision) throw new IllegalStateException("C3 lazy exact unary result escaped its request revision"); return result.accepted() ? LazyC3CandidateSearch.ExactDecision.accept(revision, result) : LazyC3CandidateSearch.ExactDecision.reject(revision, result.failure()); }
        private int owner(int key) { var owner = LazyC3CandidateSearch.ownerIndex(key); if (owner < 0 || owner >= grid.cells().size()) throw new IllegalArgumentException("C3 lazy candidate escaped its owner grid"); return owner; }
        private RegionalSettlementPlan.Point point(int key) { return lazyFinePoint(grid, owner(key), LazyC3CandidateSearch.childIndex(key)); }
        /**
         * With nothing placed, the target is the preferred capital. Otherwise it is the cell whose
         * nearest placed envelope is farthest away, with ties going to the smaller x, then the
         * smaller z. Starting at -1 makes the first cell always replace the default, which needs a
         * non-empty grid.
         */
        private RegionalSettlementPlan.Point target(int[] owners, int placedCount) { if (placedCount == 0) return grid.preferredCapital(); var envelopes = placed(owners, placedCount); var selected = grid.cells().getFirst().point(); var selectedDistance = -1L; for (var cell : grid.cells()) { var point = cell.point(); var distance = Long.MAX_VALUE; for (var envelope : envelopes) distance = Math.min(distance, envelope.squaredDistanceTo(point.x(), point.z())); if (distance > selectedDistance || distance == selectedDistance && (point.x() < selected.x() || point.x() == selected.x() && point.z() < selected.z())) { selected = point; selectedDistance = distance; } } return selected; }
        /**
         * Entries of owners are candidate keys, not owner indexes, and are decoded to points.
         * Position i uses template i, so the array must hold the placed prefix in ordinal order.
         */
        private LocalPlaceEnvelope.PlacedEnvelope[] placed(int[] owners, int placedCount) { var result = new LocalPlaceEnvelope.PlacedEnvelope[placedCount]; for (var index = 0; index < placedCount; index++) { var placed = point(owners[index]); result[index] = templates.get(index).envelope().at(placed.x(), placed.z()); } return result; }
        /**
         * Exact arithmetic throws ArithmeticException on overflow instead of wrapping. For
         * example, (3,4) to (0,0) gives 9 + 16 = 25.
         */
        private static long squaredDistance(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) { var dx = Math.subtractExact((long)first.x(), second.x()); var dz = Math.subtractExact((long)first.z(), second.z()); return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz)); }
        private static int lazyCeilDistance(long distance) { if (distance < 0L) throw new IllegalArgumentException("negative C3 lazy squared distance"); var result = (long)Math.sqrt(distance); while (Math.multiplyExact(result, result) > distance) result--; while (result < 5656L && Math.multiplyExact(result + 1L, result + 1L) <= distance) result++; return Math.toIntExact(Math.multiplyExact(result, result) == distance ? result : result + 1L); }
    }

    /**
     * The arrays are copied before validation, so later changes by the caller do not reach the
     * record. All three arrays must be non-empty and of equal length.
     */
    private record LazyFineDomain(long[] pointKeys, int[] surfaceYs, int[] ownerIndexes) { private LazyFineDomain { var keys = pointKeys.clone(); var ys = surfaceYs.clone(); var owners = ownerIndexes.clone(); if (keys.length == 0 || keys.length != ys.length || keys.length != owners.length) throw new IllegalArgumentException("invalid C3 lazy compact domain"); pointKeys = keys; surfaceYs = ys; ownerIndexes = owners; } }

    /**
     * Only templates with a trader role are checked. Each one must be among the scheduled variants
     * of its ordinal, and its stencil is taken at the same variant index. Returns false at the
     * first trader template with no survivor, and true when none are present.
     */
    private static boolean allSelectedTraderPartitionsHaveSurfaceSurvivor(List<BroadPlacement> broad, List<DynamicRegionalPlanner.UsableCell> components, ArrayList<List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate>> scheduledVariants, ArrayList<List<CoarseStencil>> stencils, Set<RegionalSettlementPlan.Point> dryPoints, RegionalGridRoutePlanner.RoutingGridView routingGrid, ExactTraderSurfaceMask mask) { Objects.requireNonNull(broad, "selected C3 broad placements"); Objects.requireNonNull(components, "selected C3 component candidates"); Objects.requireNonNull(scheduledVariants, "scheduled C3 variants"); Objects.requireNonNull(stencils, "scheduled C3 stencils"); Objects.requireNonNull(dryPoints, "selected C3 dry points"); Objects.requireNonNull(mask, "exact trader-surface mask"); for (var placement : broad) { var template = placement.template(); if (template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE) continue; var ordinal = template.identity().ordinal(); var index = scheduledVariants.get(ordinal).indexOf(template); if (index < 0) throw new IllegalStateException("selected C3 trader template escaped its scheduled variants"); if (!mask.hasSurvivor(template, components, stencils.get(ordinal).get(index), dryPoints, routingGrid)) return false; } return true; }
}
