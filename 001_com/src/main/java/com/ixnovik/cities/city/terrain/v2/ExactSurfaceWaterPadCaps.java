/*
 * Finds four-connected groups of surface-water columns in a terrain profile and decides, group by
 * group, whether each may be capped at a fixed block Y, recording every reason a group fails. Both
 * classify overloads first scan every profile column to pick fluid columns. They then flood-fill
 * from the lowest unvisited cell with a breadth-first queue, checking each member cell and each
 * non-member cardinal neighbour (the halo). Groups at or above the policy's minimum usable area
 * are rejected. The natural overload reads fluid from the profile and hydrology from the snapshot;
 * the patch overload first validates that the patch is bound to the profile and covers it fully,
 * then reads per-block facts from it and also records per-column water evidence. Every scan, cell
 * visit and neighbour query is charged to one VisitBudget, and Result canonicalises the outcome
 * into sorted, unmodifiable collections sealed by a SHA-256 root.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;
import com.ixnovik.cities.city.terrain.TerrainOptimizationPolicy;

import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Classifies closed surface-water components whose cells may be capped as pad support.
 *
 * <p>Without a bound {@link ExactTerrainPatch}, components come from natural-profile surface fluid.
 * With one, they come from exact WATER evidence; shoreline, missing coverage, unknown halo, and
 * mixed-level components fail closed.  All outputs remain non-runtime and non-authorizing.
 */
public final class ExactSurfaceWaterPadCaps {
    public static final String SCHEMA = "dtc-cities:exact-surface-water-pad-caps:v6-pad-support-water-evidence";
    /**
     * Cardinal offsets as {dx, dz} pairs, passed to offset in this order; each visited cell costs
     * exactly four cardinal queries, one per entry.
     */
    private static final int[][] CARDINAL_DIRECTIONS = {{-1, 0}, {0, -1}, {0, 1}, {1, 0}};

    private ExactSurfaceWaterPadCaps() {
    }

    /**
     * Reasons are gathered per component in an EnumSet, so a component lists each reason at most
     * once and in declaration order, which also fixes their order in the root digest.
     */
    public enum RejectionReason {
        OPEN_CAPTURE_BOUNDARY,
        COMPONENT_AREA_AT_OR_ABOVE_LIMIT,
        UNKNOWN_OR_NON_WATER_SURFACE_FLUID,
        UNKNOWN_OR_NON_WATER_EXACT_FLUID,
        MIXED_WATER_LEVEL,
        NON_CLOSED_OR_UNSUITABLE_COVER,
        COVER_DEPTH_EXCEEDS_CUT_LIMIT,
        UNKNOWN_HALO,
        NON_DRY_HALO,
        PROTECTED_COMPONENT_OR_HALO
    }

    /**
     * A connected group of cells plus every reason it was rejected; it is eligible for capping
     * only when that reason list is empty.
     */
    public record Component(List<NaturalTerrainProfile.Cell> cells, List<RejectionReason> rejectionReasons)
            implements Comparable<Component> {
        public Component {
            Objects.requireNonNull(cells, "surface-fluid cells");
            Objects.requireNonNull(rejectionReasons, "rejection reasons");
            // The TreeSet both detects a repeated cell and sorts cells by Cell ordering, so the
            // stored list is sorted whatever order the caller passed.
            var canonical = new TreeSet<NaturalTerrainProfile.Cell>();
            for (var cell : cells) {
                if (!canonical.add(Objects.requireNonNull(cell, "surface-fluid cell"))) {
                    throw new IllegalArgumentException("Duplicate surface-fluid cell");
                }
            }
            if (canonical.isEmpty()) {
                throw new IllegalArgumentException("Surface-fluid component is empty");
            }
            // EnumSet reports a repeat through add returning false, and yields reasons in
            // declaration order, so two components with the same reasons store identical lists.
            var reasons = EnumSet.noneOf(RejectionReason.class);
            for (var reason : rejectionReasons) {
                if (!reasons.add(Objects.requireNonNull(reason, "rejection reason"))) {
                    throw new IllegalArgumentException("Duplicate rejection reason");
                }
            }
            cells = List.copyOf(canonical);
            rejectionReasons = List.copyOf(reasons);
        }

        /**
         * The lowest cell in Cell ordering; getFirst cannot fail because the constructor rejects
         * an empty cell list.
         */
        public NaturalTerrainProfile.Cell anchor() {
            return cells.getFirst();
        }

        public boolean eligible() {
            return rejectionReasons.isEmpty();
        }

        @Override
        public int compareTo(Component other) {
            // Ordering uses only the anchor, so two components whose lowest cell is the same
            // compare as equal; Result relies on this to reject such duplicates in its TreeSet.
            return anchor().compareTo(Objects.requireNonNull(other, "component").anchor());
        }
    }

    /**
     * Counters copied from VisitBudget at the end of a classify run; these three counts are the
     * only cost categories the budget charges.
     */
    public record Work(long scannedColumns, long visitedSurfaceFluidColumns, long cardinalQueries) {
        public Work {
            if (scannedColumns < 0L || visitedSurfaceFluidColumns < 0L || cardinalQueries < 0L) {
                throw new IllegalArgumentException("Negative surface-water classification work");
            }
        }

        public long totalVisits() {
            // addExact throws ArithmeticException instead of wrapping past Long.MAX_VALUE; this is
            // the same sum VisitBudget.check compares with the policy limit.
            return Math.addExact(Math.addExact(scannedColumns, visitedSurfaceFluidColumns), cardinalQueries);
        }
    }

    /**
     * Water-support evidence only; this carries no runtime clearance authority.
     *
     * @param waterDirectlyBelow direct exact WATER below this column
     * @param bearingDirectlyBelow direct dry BEARING below this column
     */
    public record ObservedWaterColumn(
            int topY,
            boolean waterDirectlyBelow,
            boolean bearingDirectlyBelow
    ) {
        /**
         * isExactWater requires an UNSUITABLE substrate while the bearing flag requires BEARING,
         * so classify never sets both flags; this check guards direct construction.
         */
        public ObservedWaterColumn {
            if (waterDirectlyBelow && bearingDirectlyBelow) {
                throw new IllegalArgumentException("WATER underside cannot also be dry BEARING");
            }
        }

        /** Two-argument construction records no dry BEARING below. */
        public ObservedWaterColumn(int topY, boolean waterDirectlyBelow) {
            this(topY, waterDirectlyBelow, false);
        }
    }

    /**
     * Immutable outcome of one classify run: bound input roots, sorted components, the cap Y of
     * each eligible cell, exact WATER observations and work counters, sealed by a SHA-256 root
     * computed once at construction.
     */
    public static final class Result {
        private final String terrainSnapshotRootSha256;
        private final String naturalTerrainProfileRootSha256;
        private final String exactTerrainPatchRootSha256;
        private final String optimizationPolicyRootSha256;
        private final int componentAreaLimit;
        private final List<Component> components;
        private final NavigableSet<NaturalTerrainProfile.Cell> capCells;
        private final NavigableMap<NaturalTerrainProfile.Cell, Integer> capBlockYs;
        private final NavigableMap<NaturalTerrainProfile.Cell, ObservedWaterColumn> observedWaterColumns;
        private final Work work;
        private final String rootSha256;

        private Result(
                String terrainSnapshotRoot,
                String naturalTerrainProfileRoot,
                String exactTerrainPatchRoot,
                String optimizationPolicyRoot,
                int componentAreaLimit,
                List<Component> components,
                Map<NaturalTerrainProfile.Cell, Integer> capBlockYs,
                Map<NaturalTerrainProfile.Cell, ObservedWaterColumn> observedWaterColumns,
                Work work
        ) {
            terrainSnapshotRootSha256 = requireSha256(terrainSnapshotRoot, "terrain snapshot root");
            naturalTerrainProfileRootSha256 = requireSha256(naturalTerrainProfileRoot, "natural terrain profile root");
            // Null marks a result built from natural-profile evidence only; a non-null value must
            // also be canonical lowercase hex.
            exactTerrainPatchRootSha256 = exactTerrainPatchRoot == null
                    ? null
                    : requireSha256(exactTerrainPatchRoot, "exact terrain patch root");
            optimizationPolicyRootSha256 = requireSha256(optimizationPolicyRoot, "optimization policy root");
            if (componentAreaLimit < 1) {
                throw new IllegalArgumentException("Surface-water component limit is invalid");
            }
            this.componentAreaLimit = componentAreaLimit;

            // Components are sorted by anchor; two components sharing an anchor compare equal and
            // are rejected as duplicates.
            var canonicalComponents = new TreeSet<Component>();
            for (var component : Objects.requireNonNull(components, "components")) {
                if (!canonicalComponents.add(Objects.requireNonNull(component, "component"))) {
                    throw new IllegalArgumentException("Duplicate surface-water component");
                }
            }
            this.components = List.copyOf(canonicalComponents);

            // Union of the cells of components without rejection reasons; this is exactly the key
            // set the cap map must have.
            var eligibleCells = new TreeSet<NaturalTerrainProfile.Cell>();
            for (var component : this.components) {
                if (component.eligible()) {
                    eligibleCells.addAll(component.cells());
                }
            }
            var canonicalCapBlockYs = new TreeMap<NaturalTerrainProfile.Cell, Integer>();
            for (var entry : Objects.requireNonNull(capBlockYs, "cap block Ys").entrySet()) {
                // putIfAbsent returns the earlier value when the sorted map already holds a cell
                // comparing equal, and that is turned into an error rather than a silent
                // overwrite.
                if (canonicalCapBlockYs.putIfAbsent(
                        Objects.requireNonNull(entry.getKey(), "cap block-Y cell"),
                        Objects.requireNonNull(entry.getValue(), "cap block Y")
                ) != null) {
                    throw new IllegalArgumentException("Duplicate cap block-Y cell");
                }
            }
            // The cap keys must equal the eligible cells exactly: a cap for a rejected cell, or an
            // eligible cell with no cap, both fail. Example: eligible components {A, B} and {C}
            // need caps for exactly A, B and C.
            if (!canonicalCapBlockYs.navigableKeySet().equals(eligibleCells)) {
                throw new IllegalArgumentException("Cap block Ys do not exactly match eligible component cells");
            }
            this.capBlockYs = Collections.unmodifiableNavigableMap(canonicalCapBlockYs);
            // A separate sorted copy of the cap keys, exposed read-only for the membership check
            // in mayCap.
            this.capCells = Collections.unmodifiableNavigableSet(new TreeSet<>(canonicalCapBlockYs.navigableKeySet()));
            var canonicalObservedWaterColumns = new TreeMap<NaturalTerrainProfile.Cell, ObservedWaterColumn>();
            // Copied into a TreeMap so iteration, and therefore the digest, follows Cell ordering.
            Objects.requireNonNull(observedWaterColumns, "observed exact WATER columns").forEach((cell, column) ->
                    canonicalObservedWaterColumns.put(
                            Objects.requireNonNull(cell, "observed WATER cell"),
                            Objects.requireNonNull(column, "observed WATER column")));
            // Water observations come only from the patch overload, so a result without a patch
            // root must carry none.
            if (exactTerrainPatchRoot == null && !canonicalObservedWaterColumns.isEmpty()) {
                throw new IllegalArgumentException("Footprint WATER evidence lacks an exact patch");
            }
            this.observedWaterColumns = Collections.unmodifiableNavigableMap(canonicalObservedWaterColumns);
            this.work = Objects.requireNonNull(work, "work");
            // Runs last because canonicalRoot reads every other field through the accessors; it
            // does not read rootSha256 itself.
            rootSha256 = canonicalRoot(this);
        }

        public String schema() {
            return SCHEMA;
        }

        public String terrainSnapshotRootSha256() {
            return terrainSnapshotRootSha256;
        }

        public String naturalTerrainProfileRootSha256() {
            return naturalTerrainProfileRootSha256;
        }

        /** Present only for results classified against an exact patch rather than the natural profile. */
        public Optional<String> exactTerrainPatchRootSha256() {
            return Optional.ofNullable(exactTerrainPatchRootSha256);
        }

        public String optimizationPolicyRootSha256() {
            return optimizationPolicyRootSha256;
        }

        public int componentAreaLimit() {
            return componentAreaLimit;
        }

        public List<Component> components() {
            return components;
        }

        /** Unprotected exact WATER tops without column-level rejections, usable for support checks. */
        public NavigableMap<NaturalTerrainProfile.Cell, ObservedWaterColumn> observedWaterColumns() {
            return observedWaterColumns;
        }

        public NavigableSet<NaturalTerrainProfile.Cell> capCells() {
            return capCells;
        }

        public NavigableMap<NaturalTerrainProfile.Cell, Integer> capBlockYs() {
            return capBlockYs;
        }

        /**
         * True only for cells of eligible components, since capCells equals that union.
         */
        public boolean mayCap(NaturalTerrainProfile.Cell cell) {
            return capCells.contains(Objects.requireNonNull(cell, "cell"));
        }

        public OptionalInt capBlockY(NaturalTerrainProfile.Cell cell) {
            var value = capBlockYs.get(Objects.requireNonNull(cell, "cell"));
            // Unboxes the cap to OptionalInt; empty for any cell outside eligible components.
            return value == null ? OptionalInt.empty() : OptionalInt.of(value);
        }

        /**
         * Candidate exact WATER top for pad-support validation: the cap Y when present, otherwise the
         * observed WATER top, which need not belong to an eligible component.
         */
        public OptionalInt candidateWaterBlockY(NaturalTerrainProfile.Cell cell) {
            // In patch results every eligible cell also has an observation with the same top,
            // since both require fluid evidence, no column reasons and an unprotected cell, and
            // cap Y equals fluid Y; the fallback matters for observed columns whose component was
            // rejected.
            var clearable = capBlockY(cell);
            if (clearable.isPresent()) {
                return clearable;
            }
            var observed = observedWaterColumns.get(cell);
            return observed == null ? OptionalInt.empty() : OptionalInt.of(observed.topY());
        }

        public boolean mayCapAt(NaturalTerrainProfile.Cell cell, int blockY) {
            // Exact match only: false when the cell has no cap or its cap Y differs from blockY.
            return capBlockY(cell).stream().anyMatch(value -> value == blockY);
        }

        public Work work() {
            return work;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String canonicalRootSha256() {
            return rootSha256;
        }

        /**
         * Fixed false here and in authorizesMaterialization; both are also hashed as 0 into the
         * root.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }
    }

    /** Classifies components from natural-profile surface fluid, without exact patch evidence. */
    public static Result classify(
            TerraceTerrainSnapshot snapshot,
            TerrainOptimizationPolicy policy
    ) {
        // Every argument and the snapshot's natural profile are checked before any work is
        // charged.
        var checkedSnapshot = Objects.requireNonNull(snapshot, "terrace terrain snapshot");
        var checkedPolicy = Objects.requireNonNull(policy, "terrain optimization policy");
        var profile = Objects.requireNonNull(checkedSnapshot.naturalTerrain(), "natural terrain");
        // One budget for the whole run; scanning, flood fill and neighbour queries all draw from
        // it, so a large profile can throw before any component is built.
        var budget = new VisitBudget(checkedPolicy.limits().maxCellVisits());
        var naturalFluidCells = new TreeSet<NaturalTerrainProfile.Cell>();
        // First pass: one scan charge per profile column, collecting cells whose block just below
        // the surface is FLUID.
        for (var entry : profile.columns().entrySet()) {
            budget.scanColumn();
            if (isNaturalSurfaceFluid(profile, entry.getValue())) {
                naturalFluidCells.add(entry.getKey());
            }
        }
        // Cells not yet placed in a component; pollFirst takes the lowest, so components are found
        // in Cell order and each starts at its own anchor.
        var unseen = new TreeSet<>(naturalFluidCells);
        var components = new ArrayList<Component>();
        var exactFluidTopYs = new TreeMap<NaturalTerrainProfile.Cell, Integer>();
        while (!unseen.isEmpty()) {
            var start = unseen.pollFirst();
            var queue = new ArrayDeque<NaturalTerrainProfile.Cell>();
            queue.add(start);
            var cells = new TreeSet<NaturalTerrainProfile.Cell>();
            var reasons = EnumSet.noneOf(RejectionReason.class);
            // Breadth-first fill: a cell is queued only when removed from unseen, so each fluid
            // cell is visited exactly once across all components.
            while (!queue.isEmpty()) {
                var cell = queue.removeFirst();
                budget.visitSurfaceFluidColumn();
                cells.add(cell);
                var column = profile.column(cell);
                // Reasons accumulate instead of stopping the fill, so the component still claims
                // all its connected cells.
                if (column.protectedCell()) {
                    reasons.add(RejectionReason.PROTECTED_COMPONENT_OR_HALO);
                }
                // Profile fluid alone is not enough: the snapshot must report a river whose fluid
                // top is the block under the surface and above the ground.
                if (!isExactSurfaceWater(checkedSnapshot, profile, cell, column)) {
                    reasons.add(RejectionReason.UNKNOWN_OR_NON_WATER_SURFACE_FLUID);
                }
                for (var direction : CARDINAL_DIRECTIONS) {
                    budget.queryCardinal();
                    var neighbor = offset(cell, direction[0], direction[1]);
                    // A neighbour beyond coordinate range (offset returned null) or outside the
                    // profile means the water may continue past what was captured.
                    if (neighbor == null || !profile.columns().containsKey(neighbor)) {
                        reasons.add(RejectionReason.OPEN_CAPTURE_BOUNDARY);
                        continue;
                    }
                    // Fluid neighbours join the component; one already claimed is skipped, costing
                    // only the query.
                    if (naturalFluidCells.contains(neighbor)) {
                        if (unseen.remove(neighbor)) {
                            queue.addLast(neighbor);
                        }
                        continue;
                    }
                    // Any other neighbour is halo and must be known, dry, unprotected, non-river
                    // land.
                    inspectDryHalo(checkedSnapshot, profile, neighbor, reasons);
                }
            }
            // Rejection starts at the policy's minimum usable area, so only strictly smaller
            // components may be capped; e.g. with a minimum of 9, a 3x3 pond of 9 cells is
            // rejected and 8 cells pass.
            if (cells.size() >= checkedPolicy.limits().minimumUsableArea()) {
                reasons.add(RejectionReason.COMPONENT_AREA_AT_OR_ABOVE_LIMIT);
            }
            var component = new Component(List.copyOf(cells), List.copyOf(reasons));
            components.add(component);
            // Only eligible components get caps; each cap Y is the snapshot's fluid top, which
            // isExactSurfaceWater already tied to surface Y minus one.
            if (component.eligible()) {
                for (var cell : cells) {
                    exactFluidTopYs.put(cell, checkedSnapshot.column(cell.x(), cell.z()).fluidTopY());
                }
            }
        }
        // The recorded limit is minimumUsableArea, the same value used as the area threshold; with
        // no patch, observations stay empty as Result requires.
        return new Result(
                checkedSnapshot.rootSha256(),
                profile.canonicalDigest(),
                null,
                checkedPolicy.canonicalRootSha256(),
                checkedPolicy.limits().minimumUsableArea(),
                components,
                exactFluidTopYs,
                Map.of(),
                budget.work());
    }

    /** Classifies components from exact WATER evidence in a patch bound to the natural profile. */
    public static Result classify(
            TerraceTerrainSnapshot snapshot,
            ExactTerrainPatch exactTerrainPatch,
            TerrainOptimizationPolicy policy
    ) {
        var checkedSnapshot = Objects.requireNonNull(snapshot, "terrace terrain snapshot");
        var patch = Objects.requireNonNull(exactTerrainPatch, "exact terrain patch");
        var checkedPolicy = Objects.requireNonNull(policy, "terrain optimization policy");
        var profile = Objects.requireNonNull(checkedSnapshot.naturalTerrain(), "natural terrain");
        // Fails before any budget is charged unless the patch is the profile's bound source with
        // matching columns and full vertical coverage.
        validateExactPatchBinding(profile, patch);

        var budget = new VisitBudget(checkedPolicy.limits().maxCellVisits());
        var fluidColumns = new TreeMap<NaturalTerrainProfile.Cell, ExactColumn>();
        var observedWaterColumns = new TreeMap<NaturalTerrainProfile.Cell, ObservedWaterColumn>();
        // First pass: classify every profile column once; columns with any fluid evidence, even
        // rejected ones, become flood-fill candidates.
        for (var entry : profile.columns().entrySet()) {
            budget.scanColumn();
            var column = inspectExactColumn(
                    checkedSnapshot, patch, profile, entry.getKey(), entry.getValue(),
                    checkedPolicy.limits().maxCutDepth());
            if (column.fluidEvidence()) {
                fluidColumns.put(entry.getKey(), column);
            }
            // Only clean, unprotected fluid columns become water observations; each is charged one
            // visit here in addition to its visit during the flood fill.
            if (!column.fluidEvidence() || !column.rejectionReasons().isEmpty()
                    || entry.getValue().protectedCell()) {
                continue;
            }
            budget.visitSurfaceFluidColumn();
            // At the bottom of the vertical domain there is no block below, so the underside
            // counts as unknown and both flags end up false.
            var underside = column.fluidY() > profile.minimumY()
                    ? factsAt(patch, entry.getKey(), column.fluidY() - 1)
                    : ExactTerrainPatch.CellFacts.unknown();
            // The bearing flag needs known BEARING with fluid kind NONE; orElseThrow is reached
            // only after isKnown holds, as in isExactWater.
            observedWaterColumns.put(entry.getKey(), new ObservedWaterColumn(
                    column.fluidY(),
                    isExactWater(underside),
                    underside.isKnown()
                            && underside.substrate() == ExactTerrainPatch.Substrate.BEARING
                            && underside.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE));
        }

        // Same lowest-first discovery as the natural overload, but each component is pinned to the
        // fluid Y of its start cell.
        var unseen = new TreeSet<>(fluidColumns.navigableKeySet());
        var components = new ArrayList<Component>();
        var capBlockYs = new TreeMap<NaturalTerrainProfile.Cell, Integer>();
        while (!unseen.isEmpty()) {
            var start = unseen.pollFirst();
            var startColumn = fluidColumns.get(start);
            var level = startColumn.fluidY();
            var queue = new ArrayDeque<NaturalTerrainProfile.Cell>();
            queue.add(start);
            var cells = new TreeSet<NaturalTerrainProfile.Cell>();
            var reasons = EnumSet.noneOf(RejectionReason.class);
            while (!queue.isEmpty()) {
                var cell = queue.removeFirst();
                budget.visitSurfaceFluidColumn();
                cells.add(cell);
                var column = fluidColumns.get(cell);
                // Column-level reasons from the first pass, such as unknown fluid or unsuitable
                // cover, carry into the component.
                reasons.addAll(column.rejectionReasons());
                if (column.fluidY() != level) {
                    reasons.add(RejectionReason.MIXED_WATER_LEVEL);
                }
                if (profile.column(cell).protectedCell()) {
                    reasons.add(RejectionReason.PROTECTED_COMPONENT_OR_HALO);
                }
                for (var direction : CARDINAL_DIRECTIONS) {
                    budget.queryCardinal();
                    var neighbor = offset(cell, direction[0], direction[1]);
                    // Out-of-range, unprofiled or uncovered neighbours leave the water unbounded.
                    if (neighbor == null || !profile.columns().containsKey(neighbor)
                            || !patch.coverage().intervalsByColumn().containsKey(
                            new ExactTerrainPatch.ColumnPosition(neighbor.x(), neighbor.z()))) {
                        reasons.add(RejectionReason.OPEN_CAPTURE_BOUNDARY);
                        continue;
                    }
                    var neighborColumn = fluidColumns.get(neighbor);
                    // Only fluid at the same Y joins; a fluid neighbour at another Y stays in
                    // unseen and later forms its own component.
                    if (neighborColumn != null && neighborColumn.fluidY() == level) {
                        if (unseen.remove(neighbor)) {
                            queue.addLast(neighbor);
                        }
                        continue;
                    }
                    // For a fluid neighbour at a different Y, the block at this component's level
                    // must be dry solid or bearing cover; e.g. level 62 beside water topped at 60
                    // passes only if the neighbour's block at 62 is such cover, otherwise the
                    // levels are mixed.
                    var clearance = factsAt(patch, neighbor, level);
                    if (neighborColumn != null && !isKnownDryCover(clearance)) {
                        reasons.add(RejectionReason.MIXED_WATER_LEVEL);
                    }
                    // Every non-joining neighbour, fluid or not, is also judged as halo at the
                    // component's level.
                    inspectExactDryHalo(checkedSnapshot, patch, profile, neighbor, level, reasons);
                }
            }
            if (cells.size() >= checkedPolicy.limits().minimumUsableArea()) {
                reasons.add(RejectionReason.COMPONENT_AREA_AT_OR_ABOVE_LIMIT);
            }
            var component = new Component(List.copyOf(cells), List.copyOf(reasons));
            components.add(component);
            // Caps come from the first-pass columns; every ExactColumn built here has cap Y equal
            // to fluid Y, so each cap equals the component level.
            if (component.eligible()) {
                for (var cell : cells) {
                    capBlockYs.put(cell, fluidColumns.get(cell).capBlockY());
                }
            }
        }
        // Records both the patch root and the observations; Result accepts the observations only
        // because that root is non-null.
        return new Result(
                checkedSnapshot.rootSha256(),
                profile.canonicalDigest(),
                patch.rootSha256(),
                checkedPolicy.canonicalRootSha256(),
                checkedPolicy.limits().minimumUsableArea(),
                components,
                capBlockYs,
                observedWaterColumns,
                budget.work());
    }

    private static void validateExactPatchBinding(NaturalTerrainProfile profile, ExactTerrainPatch patch) {
        // The patch must be provisional, non-runtime, non-authorizing, consistent with its own
        // canonical root, and be exactly the source the profile names.
        if (patch.status() != ExactTerrainPatch.Status.PROVISIONAL_NON_AUTHORIZING
                || patch.runtimeEligible() || patch.authorizesMaterialization()
                || !patch.rootSha256().equals(patch.canonicalRootSha256())
                || !profile.sourceRootSha256().equals(patch.rootSha256())) {
            throw new IllegalArgumentException("Exact water-cap patch is not the natural profile's bound evidence");
        }
        var descriptor = patch.sourceDescriptor();
        // The profile's maximumY is compared with the patch's exclusive maximum, so both describe
        // the same half-open range [minimumY, maximumY).
        if (profile.minimumY() != descriptor.minimumY() || profile.maximumY() != descriptor.maximumYExclusive()) {
            throw new IllegalArgumentException("Exact water-cap patch vertical domain differs from the natural profile");
        }
        // Columns are compared as sets of ColumnPosition built from profile cells; any extra or
        // missing column fails.
        var profileColumns = new TreeSet<ExactTerrainPatch.ColumnPosition>();
        for (var cell : profile.columns().keySet()) {
            profileColumns.add(new ExactTerrainPatch.ColumnPosition(cell.x(), cell.z()));
        }
        if (!profileColumns.equals(patch.coverage().intervalsByColumn().keySet())) {
            throw new IllegalArgumentException("Exact water-cap patch columns differ from the natural profile");
        }
        // Each column must hold exactly one interval spanning the whole range, which makes factsAt
        // return covered facts for every in-domain Y of a profile column.
        var complete = new ExactTerrainPatch.YInterval(profile.minimumY(), profile.maximumY());
        for (var intervals : patch.coverage().intervalsByColumn().values()) {
            if (!intervals.equals(List.of(complete))) {
                throw new IllegalArgumentException("Exact water-cap classification requires complete vertical columns");
            }
        }
    }

    private static ExactColumn inspectExactColumn(
            TerraceTerrainSnapshot snapshot,
            ExactTerrainPatch patch,
            NaturalTerrainProfile profile,
            NaturalTerrainProfile.Cell cell,
            NaturalTerrainProfile.Column column,
            int maxCutDepth
    ) {
        // The candidate fluid block is the one directly under the profile surface; subtractExact
        // throws rather than wrap below Integer.MIN_VALUE.
        var topFluidY = Math.subtractExact(column.surfaceY(), 1);
        // Outside the vertical domain there is nothing to inspect, so the column carries no
        // evidence and is ignored.
        if (topFluidY < profile.minimumY() || topFluidY >= profile.maximumY()) {
            return ExactColumn.none();
        }
        var topFluid = factsAt(patch, cell, topFluidY);
        // Open water right under the surface: cover depth 0.
        if (isExactWater(topFluid)) {
            return exactWaterColumn(snapshot, column, cell, topFluidY, 0);
        }
        // Anything at the top that is neither water nor dry solid or bearing still counts as fluid
        // evidence with reasons, so it joins a component and rejects it. Dry AIR or an unknown
        // fluid kind gets both reasons; a known non-WATER fluid gets only the fluid reason.
        if (!isKnownDryCover(topFluid)) {
            var reasons = EnumSet.of(RejectionReason.UNKNOWN_OR_NON_WATER_EXACT_FLUID);
            if (topFluid.fluidKind().isEmpty()
                    || topFluid.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE) {
                reasons.add(RejectionReason.NON_CLOSED_OR_UNSUITABLE_COVER);
            }
            return new ExactColumn(true, topFluidY, topFluidY, List.copyOf(reasons));
        }
        // With no cut allowed, dry cover at the top ends the search and the column is treated as
        // dry land.
        if (maxCutDepth == 0) {
            return ExactColumn.none();
        }

        // Searches down through up to maxCutDepth blocks under the cover for buried water. E.g.
        // surface 64, top 63 solid, maxCutDepth 2: depth 1 checks 62, depth 2 checks 61; water at
        // 61 gives fluid Y 61 with cover depth 2.
        for (var depth = 1; depth <= maxCutDepth; ++depth) {
            var fluidY = Math.subtractExact(topFluidY, depth);
            if (fluidY < profile.minimumY()) {
                return ExactColumn.none();
            }
            var facts = factsAt(patch, cell, fluidY);
            if (isExactWater(facts)) {
                return exactWaterColumn(snapshot, column, cell, fluidY, depth);
            }
            // Dry air pockets between cover and water are passed over.
            if (isKnownDryAirClearance(facts)) {
                continue;
            }
            // Known dry solid or bearing also falls through to the next depth; anything else ends
            // the search as rejected evidence.
            if (!isKnownDryCover(facts)) {
                var reasons = EnumSet.of(RejectionReason.NON_CLOSED_OR_UNSUITABLE_COVER);
                if (!facts.isKnown() || facts.fluidKind().isEmpty()
                        || facts.fluidKind().orElseThrow() != ExactTerrainPatch.FluidKind.NONE
                        || facts.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE) {
                    // Unknown interior layers are not clearance, and exact non-WATER fluid cannot
                    // be converted into pad-owned water by capping the surface above it.
                    reasons.add(RejectionReason.UNKNOWN_OR_NON_WATER_EXACT_FLUID);
                }
                return new ExactColumn(true, fluidY, fluidY, List.copyOf(reasons));
            }
        }
        // No water within the cut depth, so the column is not fluid.
        return ExactColumn.none();
    }

    private static ExactColumn exactWaterColumn(
            TerraceTerrainSnapshot snapshot,
            NaturalTerrainProfile.Column column,
            NaturalTerrainProfile.Cell cell,
            int fluidY,
            int coverDepth
    ) {
        var reasons = EnumSet.noneOf(RejectionReason.class);
        // Cross-checks the exact finding against the snapshot's hydrology for the same column.
        var hydrologyColumn = snapshot.column(cell.x(), cell.z());
        // The surface must sit coverDepth + 1 above the water, which both callers produce by
        // construction. Open water (depth 0) must be a RIVER column whose fluid top is this Y;
        // buried water must show no hydrology fluid (Integer.MIN_VALUE) and ground at surface
        // minus one, e.g. surface 64, depth 2, water 61 needs ground 63.
        var exactColumnMatchesProfile = hydrologyColumn.feature() != RoadCorridorPlanner.Feature.UNKNOWN
                && column.surfaceY() == Math.addExact(Math.addExact(fluidY, coverDepth), 1)
                && (coverDepth == 0
                ? hydrologyColumn.feature() == RoadCorridorPlanner.Feature.RIVER
                && hydrologyColumn.fluidTopY() == fluidY
                : hydrologyColumn.fluidTopY() == Integer.MIN_VALUE
                && hydrologyColumn.groundY() == Math.subtractExact(column.surfaceY(), 1));
        if (!exactColumnMatchesProfile) {
            reasons.add(RejectionReason.UNKNOWN_OR_NON_WATER_EXACT_FLUID);
        }
        // Protection is reported separately by the component traversal.
        return new ExactColumn(true, fluidY, fluidY, List.copyOf(reasons));
    }

    private static ExactTerrainPatch.CellFacts factsAt(
            ExactTerrainPatch patch,
            NaturalTerrainProfile.Cell cell,
            int y
    ) {
        // Queries outside the patch's coverage become unknown facts, so callers treat them as
        // failing closed.
        var query = patch.query(cell.x(), y, cell.z());
        return query.withinCoverage() ? query.facts() : ExactTerrainPatch.CellFacts.unknown();
    }

    private static boolean isExactWater(ExactTerrainPatch.CellFacts facts) {
        // Exact WATER means known facts, an UNSUITABLE substrate and fluid kind WATER; orElseThrow
        // runs only after isKnown holds.
        return facts.isKnown()
                && facts.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE
                && facts.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.WATER;
    }

    private static boolean isKnownDryCover(ExactTerrainPatch.CellFacts facts) {
        // Known, fluid-free SOLID or BEARING: what may lie over buried water and what separates
        // two water levels.
        return facts.isKnown()
                && facts.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE
                && (facts.substrate() == ExactTerrainPatch.Substrate.SOLID
                || facts.substrate() == ExactTerrainPatch.Substrate.BEARING);
    }

    private static boolean isKnownDryAirClearance(ExactTerrainPatch.CellFacts facts) {
        // Known, fluid-free AIR, passed over while searching down for buried water.
        return facts.isKnown()
                && facts.fluidKind().orElseThrow() == ExactTerrainPatch.FluidKind.NONE
                && facts.substrate() == ExactTerrainPatch.Substrate.AIR;
    }

    private static void inspectExactDryHalo(
            TerraceTerrainSnapshot snapshot,
            ExactTerrainPatch patch,
            NaturalTerrainProfile profile,
            NaturalTerrainProfile.Cell cell,
            int blockY,
            EnumSet<RejectionReason> reasons
    ) {
        // Protection anywhere in the halo rejects the component as protected.
        if (profile.column(cell).protectedCell()) {
            reasons.add(RejectionReason.PROTECTED_COMPONENT_OR_HALO);
        }
        // Unknown hydrology or a level outside the vertical domain makes the halo unknown;
        // returning here avoids querying a Y the patch cannot answer.
        if (snapshot.column(cell.x(), cell.z()).feature() == RoadCorridorPlanner.Feature.UNKNOWN
                || blockY < profile.minimumY() || blockY >= profile.maximumY()) {
            reasons.add(RejectionReason.UNKNOWN_HALO);
            return;
        }
        // The halo block at the component's level fails if its facts are unknown or its substrate
        // is UNKNOWN, AIR or UNSUITABLE, since such a block does not contain the water.
        var facts = factsAt(patch, cell, blockY);
        if (!facts.isKnown() || facts.substrate() == ExactTerrainPatch.Substrate.UNKNOWN
                || facts.substrate() == ExactTerrainPatch.Substrate.AIR
                || facts.substrate() == ExactTerrainPatch.Substrate.UNSUITABLE) {
            reasons.add(RejectionReason.UNKNOWN_HALO);
        }
        // Separately, any fluid or an unknown fluid kind in that block makes it wet; both halo
        // reasons may be added together.
        if (facts.fluidKind().isEmpty()
                || facts.fluidKind().orElseThrow() != ExactTerrainPatch.FluidKind.NONE) {
            reasons.add(RejectionReason.NON_DRY_HALO);
        }
    }

    /**
     * First-pass result per column: whether fluid evidence exists, its Y, the cap Y and
     * column-level reasons; every value built here has cap Y equal to fluid Y.
     */
    private record ExactColumn(
            boolean fluidEvidence,
            int fluidY,
            int capBlockY,
            List<RejectionReason> rejectionReasons
    ) {
        private ExactColumn {
            rejectionReasons = List.copyOf(Objects.requireNonNull(rejectionReasons, "exact-column rejection reasons"));
            // Integer.MIN_VALUE is the no-level marker used by none(), so evidence must carry a
            // real Y.
            if (fluidEvidence && fluidY == Integer.MIN_VALUE) {
                throw new IllegalArgumentException("Exact fluid evidence has no vertical level");
            }
        }

        private static ExactColumn none() {
            return new ExactColumn(false, Integer.MIN_VALUE, Integer.MIN_VALUE, List.of());
        }
    }

    private static boolean isNaturalSurfaceFluid(
            NaturalTerrainProfile profile,
            NaturalTerrainProfile.Column column
    ) {
        // Requires a block below the surface inside the domain; e.g. with minimum Y -64, a surface
        // at -64 is never fluid.
        return column.surfaceY() > profile.minimumY()
                && column.substrateAt(column.surfaceY() - 1) == NaturalTerrainProfile.Substrate.FLUID;
    }

    private static boolean isExactSurfaceWater(
            TerraceTerrainSnapshot snapshot,
            NaturalTerrainProfile profile,
            NaturalTerrainProfile.Cell cell,
            NaturalTerrainProfile.Column column
    ) {
        if (!isNaturalSurfaceFluid(profile, column)) {
            return false;
        }
        // River hydrology must agree with the profile: fluid top at surface minus one and strictly
        // above the ground.
        var hydrology = snapshot.column(cell.x(), cell.z());
        return hydrology.feature() == RoadCorridorPlanner.Feature.RIVER
                && hydrology.fluidTopY() == column.surfaceY() - 1
                && hydrology.fluidTopY() > hydrology.groundY();
    }

    private static void inspectDryHalo(
            TerraceTerrainSnapshot snapshot,
            NaturalTerrainProfile profile,
            NaturalTerrainProfile.Cell cell,
            EnumSet<RejectionReason> reasons
    ) {
        var column = profile.column(cell);
        if (column.protectedCell()) {
            reasons.add(RejectionReason.PROTECTED_COMPONENT_OR_HALO);
        }
        var hydrology = snapshot.column(cell.x(), cell.z());
        // A halo that is unknown, itself a river, has no in-domain block under its surface, or has
        // an unsuitable surface block cannot contain the water.
        if (hydrology.feature() == RoadCorridorPlanner.Feature.UNKNOWN
                || hydrology.feature() == RoadCorridorPlanner.Feature.RIVER
                || column.surfaceY() <= profile.minimumY()
                || column.substrateAt(column.surfaceY() - 1)
                == NaturalTerrainProfile.Substrate.UNSUITABLE) {
            reasons.add(RejectionReason.UNKNOWN_HALO);
        }
        // Any hydrology fluid top other than the no-fluid marker Integer.MIN_VALUE makes the halo
        // wet.
        if (hydrology.fluidTopY() != Integer.MIN_VALUE) {
            reasons.add(RejectionReason.NON_DRY_HALO);
        }
    }

    private static NaturalTerrainProfile.Cell offset(NaturalTerrainProfile.Cell cell, int dx, int dz) {
        // Overflowing coordinates become null, which callers record as an open capture boundary
        // instead of throwing.
        try {
            return cell.offset(dx, dz);
        } catch (ArithmeticException ignored) {
            return null;
        }
    }

    private static String canonicalRoot(Result result) {
        // Hashes named fields in a fixed order through the shared helpers; a count precedes each
        // repeated group, so group boundaries are encoded in the stream.
        var digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SCHEMA);
        field(digest, "runtime_eligible", 0);
        field(digest, "authorizes_materialization", 0);
        field(digest, "terrain_snapshot_root_sha256", result.terrainSnapshotRootSha256());
        field(digest, "natural_terrain_profile_root_sha256", result.naturalTerrainProfileRootSha256());
        // A presence flag is hashed before the optional patch root, so bound and unbound results
        // differ apart from the root value itself.
        field(digest, "exact_terrain_patch_bound", result.exactTerrainPatchRootSha256().isPresent() ? 1 : 0);
        result.exactTerrainPatchRootSha256().ifPresent(root ->
                field(digest, "exact_terrain_patch_root_sha256", root));
        field(digest, "optimization_policy_root_sha256", result.optimizationPolicyRootSha256());
        field(digest, "component_area_limit", result.componentAreaLimit());
        field(digest, "observed_water_column_count", result.observedWaterColumns().size());
        // Sorted maps and sets give a deterministic order, so equal results hash the same.
        result.observedWaterColumns().forEach((cell, column) -> {
            field(digest, "observed_water_x", cell.x());
            field(digest, "observed_water_z", cell.z());
            field(digest, "observed_water_top_y", column.topY());
            field(digest, "observed_water_directly_below", column.waterDirectlyBelow() ? 1 : 0);
            field(digest, "observed_bearing_directly_below",
                    column.bearingDirectlyBelow() ? 1 : 0);
        });
        field(digest, "component_count", result.components().size());
        for (var component : result.components()) {
            field(digest, "component_cell_count", component.cells().size());
            for (var cell : component.cells()) {
                field(digest, "component_cell_x", cell.x());
                field(digest, "component_cell_z", cell.z());
            }
            field(digest, "component_rejection_count", component.rejectionReasons().size());
            for (var reason : component.rejectionReasons()) {
                field(digest, "component_rejection", reason.name());
            }
        }
        field(digest, "cap_cell_count", result.capCells().size());
        for (var cell : result.capCells()) {
            field(digest, "cap_cell_x", cell.x());
            field(digest, "cap_cell_z", cell.z());
            // orElseThrow does not fail here because capCells is a copy of the cap map's keys.
            field(digest, "cap_block_y", result.capBlockY(cell).orElseThrow());
        }
        field(digest, "scanned_columns", result.work().scannedColumns());
        field(digest, "visited_surface_fluid_columns", result.work().visitedSurfaceFluidColumns());
        field(digest, "cardinal_queries", result.work().cardinalQueries());
        field(digest, "total_visits", result.work().totalVisits());
        // Lowercase hex, the format requireSha256 accepts.
        return HexFormat.of().formatHex(digest.digest());
    }

    private static String requireSha256(String value, String name) {
        // Accepts only 64 lowercase hex digits; uppercase or null fails.
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not canonical SHA-256");
        }
        return value;
    }

    /**
     * Each field writes its name, then its value, via the shared put helpers; the overloads differ
     * only in the value type.
     */
    private static void field(MessageDigest digest, String name, String value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, int value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void field(MessageDigest digest, String name, long value) {
        ExactTerrainSourceDescriptor.put(digest, name);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    /**
     * Mutable counters for a single classify call, created fresh in each overload.
     */
    private static final class VisitBudget {
        private final long maximumVisits;
        private long scannedColumns;
        private long visitedSurfaceFluidColumns;
        private long cardinalQueries;

        private VisitBudget(long maximumVisits) {
            if (maximumVisits < 1L) {
                throw new IllegalArgumentException("Surface-water traversal budget is invalid");
            }
            this.maximumVisits = maximumVisits;
        }

        private void scanColumn() {
            scannedColumns = Math.addExact(scannedColumns, 1L);
            check();
        }

        private void visitSurfaceFluidColumn() {
            visitedSurfaceFluidColumns = Math.addExact(visitedSurfaceFluidColumns, 1L);
            check();
        }

        private void queryCardinal() {
            cardinalQueries = Math.addExact(cardinalQueries, 1L);
            check();
        }

        private void check() {
            // Checked after every increment, so the exception fires on the first charge that
            // pushes the total past the limit; e.g. limit 10 with 2 columns lets one fluid cell
            // through (2 + 1 + 4 = 7), but a second cell fails on its third query (total 11).
            var total = Math.addExact(Math.addExact(scannedColumns, visitedSurfaceFluidColumns), cardinalQueries);
            if (total > maximumVisits) {
                throw new IllegalArgumentException("Surface-water pad-cap traversal exceeds policy cell-visit budget");
            }
        }

        private Work work() {
            // Snapshot of the counters, taken once all traversal has finished.
            return new Work(scannedColumns, visitedSurfaceFluidColumns, cardinalQueries);
        }
    }
}
