/*
 * Checks planned terrain around a bridge bank. When every checked cell qualifies, it lists the
 * cells to fill as abutment support under the deck and the cells to cut dry above it, sealed with
 * a SHA-256 root. compile handles a straight bank as one cross-section perpendicular to the step
 * direction, and compileTurnChamber handles a square turn chamber whose columns come from
 * turnColumns. Both run the same per-column probe: reject protected or fluid surfaces, search
 * downward with a doubling window for bearing below the road, classify the support, deck and
 * headroom cells with the shared predicates, then check exterior columns beyond the deck edge. The
 * first failing check ends the call with a Failure, and the compiler keeps no state between calls.
 */
package com.ixnovik.roadnetwork.structure.physical.support;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.BiPredicate;

/**
 * Compiles abutment support and dry excavation for straight bridge banks and
 * turn chambers from planned terrain. Protected, fluid, unsupported, missing
 * and out-of-range cases are rejected with a {@link Failure} reason.
 */
public final class BridgeBankEarthworkCompiler {
    /**
     * The deck reaches seven columns on each side of its centre line, so a straight bank is 15
     * columns wide and a turn chamber spans a 15 by 15 square.
     */
    public static final int OUTER_DECK_RADIUS = 7;
    /**
     * Columns within six of the turn centre on both axes form the usable floor, which is 13 by 13
     * = 169 columns.
     */
    public static final int USABLE_TURN_RADIUS = OUTER_DECK_RADIUS - 1;
    public static final int OBSERVED_SIDE_MARGIN = 2;
    /**
     * Sets the derived heights: headroom is cut from roadY+1 to roadY+5, airTopY is roadY+6 and
     * probeLimitY is roadY+7, for example 70 and 71 when roadY is 64.
     */
    public static final int VEHICLE_HEADROOM_BLOCKS = 5;

    /**
     * A result carries a plan exactly when its failure is NONE; every other value names the first
     * check that failed.
     */
    public enum Failure {
        NONE,
        MISSING_PLANNED_COLUMN,
        PROTECTED,
        UNSUPPORTED_FLUID,
        UNSUPPORTED_SUBSTRATE,
        NO_BEARING_WITHIN_EXISTING_PROBE_LIMIT,
        EXTERIOR_SEAM_UNSAFE,
        OUTSIDE_WORLD_HEIGHT,
        INVALID_ORIENTATION
    }

    /**
     * Orders cells bottom layer first, then by z, then by x, so sorted lists and TreeSets hash in
     * the same order however the cells were found.
     */
    public record Cell(int x, int y, int z) implements Comparable<Cell> {
        @Override public int compareTo(Cell other) {
            int c = Integer.compare(y, other.y);
            if (c != 0) return c;
            c = Integer.compare(z, other.z);
            return c != 0 ? c : Integer.compare(x, other.x);
        }
    }

    public record Plan(int centerX, int centerZ, int roadY, int stepX, int stepZ,
                       List<Cell> abutmentSupport, List<Cell> dryExcavation,
                       String rootSha256) {
        /**
         * Copies both lists so later changes by the caller cannot alter the plan, and refuses a
         * root that CanonicalSha256 does not accept as a SHA-256 value.
         */
        public Plan {
            abutmentSupport = List.copyOf(abutmentSupport);
            dryExcavation = List.copyOf(dryExcavation);
            if (!CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("invalid bridge bank work root");
            }
        }

        /**
         * True when the bank needs more than fifteen support cells or any
         * dry excavation.
         */
        public boolean needsEarthworkBeyondShallowBearing() {
            // For plans from compile, each of the 15 columns has bearing at roadY-2 or lower and
            // so adds at least the cell at roadY-1; exactly 15 means every column bears at
            // roadY-2, and more means some column had to reach deeper.
            return abutmentSupport.size() > 15
                    || !dryExcavation.isEmpty();
        }
    }

    /**
     * Planned terrain cell beyond the deck edge that is neither safe bearing
     * nor dry air, together with the vertical interval that was checked.
     */
    public record ExteriorSeamEvidence(int x, int z, int minimumYInclusive,
                                       int maximumYExclusive,
                                       DtcV4TerrainView.PlannedVerticalCell cell) {
        /**
         * The interval must be non-empty and must contain the reported cell, so the evidence
         * always points inside the range that was checked.
         */
        public ExteriorSeamEvidence {
            Objects.requireNonNull(cell, "cell");
            if (minimumYInclusive >= maximumYExclusive
                    || cell.y() < minimumYInclusive
                    || cell.y() >= maximumYExclusive) {
                throw new IllegalArgumentException("invalid exterior diagnostic interval");
            }
        }

        /**
         * Builds a key=value text that records where the cell sits, the interval checked, the
         * state that was required and the two predicate results that caused the rejection.
         */
        private String detail() {
            return "source=PLANNED_TERRAIN,x=" + x + ",y=" + cell.y()
                    + ",z=" + z + ",interval=[" + minimumYInclusive + ","
                    + maximumYExclusive + "),requiredRole="
                    + "RETAINED_EXTERIOR_UNCHANGED,requiredState="
                    + "STABLE_DRY_FULL_CUBE_OR_DRY_AIR,safeBearing="
                    + safeBearing(cell) + ",dryAir=" + dryAir(cell)
                    + ",cell=" + cell;
        }
    }

    public record Result(Optional<Plan> plan, Failure failure,
                         Optional<ExteriorSeamEvidence> exteriorSeamEvidence) {
        public Result(Optional<Plan> plan, Failure failure) {
            this(plan, failure, Optional.empty());
        }

        /**
         * Enforces the pairing: a plan must come with NONE and NONE must come with a plan, and
         * seam evidence may only accompany EXTERIOR_SEAM_UNSAFE.
         */
        public Result {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(exteriorSeamEvidence, "exteriorSeamEvidence");
            if (plan.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("inconsistent bridge bank work result");
            }
            if (exteriorSeamEvidence.isPresent()
                    && failure != Failure.EXTERIOR_SEAM_UNSAFE) {
                throw new IllegalArgumentException("exterior detail without seam failure");
            }
        }

        public boolean accepted() { return plan.isPresent(); }
        /**
         * Yields just the failure name, such as PROTECTED, or the name followed by a bracketed
         * exteriorSeam detail when evidence is present.
         */
        public String failureDetail() {
            return failure.name() + exteriorSeamEvidence
                    .map(evidence -> "[exteriorSeam=" + evidence.detail() + "]")
                    .orElse("");
        }
    }

    /**
     * Turn columns sort by z and then by x; the usable flag plays no part in the ordering.
     */
    public record TurnColumn(int x, int z, boolean usableFloor)
            implements Comparable<TurnColumn> {
        @Override public int compareTo(TurnColumn other) {
            int c = Integer.compare(z, other.z);
            return c != 0 ? c : Integer.compare(x, other.x);
        }
    }

    public record TurnPlan(int turnX, int turnZ, int roadY, int incomingStepX,
                           int incomingStepZ, int outgoingStepX, int outgoingStepZ,
                           List<TurnColumn> columns, List<Cell> abutmentSupport,
                           List<Cell> dryExcavation, String rootSha256) {
        /**
         * Copies the three lists and checks the root exactly as Plan does.
         */
        public TurnPlan {
            columns = List.copyOf(columns);
            abutmentSupport = List.copyOf(abutmentSupport);
            dryExcavation = List.copyOf(dryExcavation);
            if (!CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("invalid bridge turn bank root");
            }
        }
    }

    /**
     * Keeps the same plan-or-failure pairing as Result but has no evidence field, so an unsafe
     * seam in a turn is reported by its name alone.
     */
    public record TurnResult(Optional<TurnPlan> plan, Failure failure) {
        public TurnResult {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(failure, "failure");
            if (plan.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("inconsistent bridge turn bank result");
            }
        }

        public boolean accepted() { return plan.isPresent(); }
    }

    /**
     * Compiles the whole turn chamber in one pass: per-column probing over all columns from
     * turnColumns, then a seal pass around the usable floor, then the root hash.
     */
    public TurnResult compileTurnChamber(
            DtcV4TerrainView terrain, int turnX, int turnZ, int roadY,
            int incomingStepX, int incomingStepZ, int outgoingStepX,
            int outgoingStepZ, int worldMinY, int worldMaxY,
            BiPredicate<Integer, Integer> protectedColumn) {
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(protectedColumn, "protectedColumn");
        // Both steps must be unit cardinal vectors and perpendicular, meaning their dot product is
        // zero; a U-turn or a straight pass is rejected here rather than reaching turnColumns,
        // which would throw.
        if (!cardinal(incomingStepX, incomingStepZ)
                || !cardinal(outgoingStepX, outgoingStepZ)
                || incomingStepX * outgoingStepX
                        + incomingStepZ * outgoingStepZ != 0) {
            return rejectedTurn(Failure.INVALID_ORIENTATION);
        }

        // Widened to long so that roadY near Integer.MAX_VALUE cannot overflow; the world must
        // hold probeLimitY and also roadY-2, the first cell the downward scan reads.
        long longAirTop = (long) roadY + VEHICLE_HEADROOM_BLOCKS + 1L;
        long longProbeLimit = longAirTop + 1L;
        if (longProbeLimit > worldMaxY || (long) roadY - 2L < worldMinY) {
            return rejectedTurn(Failure.OUTSIDE_WORLD_HEIGHT);
        }
        int airTopY = Math.toIntExact(longAirTop);
        int probeLimitY = Math.toIntExact(longProbeLimit);
        // Caps the deepest probe at 256 cells below probeLimitY; with roadY 64 that is -185, so a
        // world minimum of -64 becomes the floor.
        int probeBottomFloor = Math.max(worldMinY, probeLimitY - 256);
        // Rejects when even the deepest allowed probe would start above the first scanned cell at
        // roadY-2.
        if (probeBottomFloor > roadY - 2) {
            return rejectedTurn(Failure.OUTSIDE_WORLD_HEIGHT);
        }
        List<TurnColumn> columns = turnColumns(
                turnX, turnZ, incomingStepX, incomingStepZ, outgoingStepX,
                outgoingStepZ);
        // Usable columns are keyed by horizontalKey so the seal pass can test neighbours for
        // membership without scanning the column list.
        var usable = new TreeSet<Long>();
        columns.stream().filter(TurnColumn::usableFloor)
                .forEach(column -> usable.add(horizontalKey(column.x(), column.z())));
        var support = new TreeSet<Cell>();
        var dry = new TreeSet<Cell>();
        // Digest of everything observed in the terrain; it is folded into the final root so two
        // plans with equal cell lists still differ when the terrain under them differed.
        var observed = new CanonicalSha256("dtc-road-network:bridge-turn-bank-observed:v1")
                .put(turnX).put(turnZ).put(roadY)
                .put(incomingStepX).put(incomingStepZ)
                .put(outgoingStepX).put(outgoingStepZ).put(columns.size());
        for (TurnColumn column : columns) {
            int x = column.x();
            int z = column.z();
            // Checks run in a fixed order per column: protection, then surface presence, then
            // surface fluid, then the vertical probe.
            if (protectedColumn.test(x, z)) {
                return rejectedTurn(Failure.PROTECTED);
            }
            DtcV4TerrainView.PlannedSurface surface =
                    terrain.plannedSurface(x, z);
            if (surface == null || surface.kind()
                    == DtcV4TerrainView.SurfaceKind.UNSUPPORTED_SURFACE) {
                return rejectedTurn(Failure.MISSING_PLANNED_COLUMN);
            }
            if (surface.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_LAVA
                    || surface.kind() == DtcV4TerrainView.SurfaceKind.OTHER_FLUID) {
                return rejectedTurn(Failure.UNSUPPORTED_FLUID);
            }
            // The first window starts one cell below the lower of the ground surface and roadY-2,
            // clamped to the floor; for example ground at 40 with roadY 64 starts the window at
            // 39.
            int firstProbeY = Math.max(probeBottomFloor,
                    Math.subtractExact(Math.min(roadY - 2, surface.groundY()), 1));
            int probeBottomY = firstProbeY;
            int bearingY = Integer.MIN_VALUE;
            DtcV4TerrainView.PlannedVerticalColumn terrainColumn;
            // Each pass fetches a larger window and rescans from roadY-2; the view must return
            // exactly the requested bounds, because at() indexes cells by their offset from the
            // minimum.
            while (true) {
                terrainColumn =
                        terrain.plannedVerticalColumn(x, z, probeBottomY, probeLimitY)
                                .orElse(null);
                if (terrainColumn == null
                        || terrainColumn.minimumYInclusive() != probeBottomY
                        || terrainColumn.maximumYExclusive() != probeLimitY) {
                    return rejectedTurn(Failure.MISSING_PLANNED_COLUMN);
                }
                // Scans downward for the first bearing cell; every cell passed over must be dry
                // air or plain water, otherwise the column fails with the cell's reason.
                for (int y = roadY - 2; y >= probeBottomY; y--) {
                    DtcV4TerrainView.PlannedVerticalCell cell = at(terrainColumn, y);
                    if (safeBearing(cell)) {
                        bearingY = y;
                        break;
                    }
                    if (!replaceableSupportPath(cell)) {
                        return rejectedTurn(unsafeReason(cell));
                    }
                }
                if (bearingY != Integer.MIN_VALUE) break;
                // Once the window already reaches the floor and no bearing was found, no deeper
                // search is possible.
                if (probeBottomY == probeBottomFloor) {
                    return rejectedTurn(Failure.NO_BEARING_WITHIN_EXISTING_PROBE_LIMIT);
                }
                // Doubles the window's depth below probeLimitY: with limit 71 and bottom 39 (depth
                // 32), the next bottom is 71-64 = 7 and then -57, each clamped to the floor.
                probeBottomY = Math.max(probeBottomFloor,
                        Math.subtractExact(
                                probeLimitY,
                                Math.multiplyExact(
                                        2, probeLimitY - probeBottomY)));
            }
            // Every cell between bearing and deck becomes support, even when it is already solid;
            // bearing at roadY-2 gives the single cell roadY-1.
            for (int y = bearingY + 1; y < roadY; y++) {
                DtcV4TerrainView.PlannedVerticalCell cell = at(terrainColumn, y);
                if (!replaceableSupportPath(cell)) {
                    return rejectedTurn(unsafeReason(cell));
                }
                support.add(new Cell(x, y, z));
            }
            // The deck cell at roadY follows the same rule as the support path.
            DtcV4TerrainView.PlannedVerticalCell deckCell = at(terrainColumn, roadY);
            if (!replaceableDeckCell(deckCell)) {
                return rejectedTurn(unsafeReason(deckCell));
            }
            // Usable columns check headroom from roadY+1 to roadY+5, while ring columns only check
            // roadY+1 and contribute nothing to the dry list.
            int dryTopY = column.usableFloor()
                    ? roadY + VEHICLE_HEADROOM_BLOCKS : roadY + 1;
            for (int y = roadY + 1; y <= dryTopY; y++) {
                DtcV4TerrainView.PlannedVerticalCell cell = at(terrainColumn, y);
                if (!dryAir(cell) && !replaceableDryCut(cell)) {
                    return rejectedTurn(unsafeReason(cell));
                }
                // Unlike compile, air cells are recorded too, so each usable column adds five dry
                // cells and every accepted turn lists 169 x 5 = 845 of them.
                if (column.usableFloor()) dry.add(new Cell(x, y, z));
            }
            // Usable columns always need dry air or bearing at airTopY, whether or not any of
            // their headroom had to be cut.
            if (column.usableFloor()
                    && !stableDryContact(at(terrainColumn, airTopY))) {
                return rejectedTurn(unsafeReason(at(terrainColumn, airTopY)));
            }
            // Records this column's outcome and every planned cell from its bearing up to the
            // probe limit.
            observed.put(x).put(z).put(column.usableFloor())
                    .put(bearingY).put(probeBottomY);
            for (int y = bearingY; y < probeLimitY; y++) {
                appendObserved(observed, at(terrainColumn, y));
            }
        }

        // Seal pass: with the offsets from turnColumns, each non-usable neighbour of a usable
        // column sits at plus or minus seven on one axis and within six on the other, so it is
        // either an opening column, which is skipped, or one of the 26 remaining ring columns.
        int[][] horizontal = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (long key : usable) {
            // The arithmetic shift recovers x from the high half and the int cast recovers z from
            // the low half, undoing horizontalKey.
            int originX = (int) (key >> 32);
            int originZ = (int) key;
            for (int[] direction : horizontal) {
                int sealX = Math.addExact(originX, direction[0]);
                int sealZ = Math.addExact(originZ, direction[1]);
                if (usable.contains(horizontalKey(sealX, sealZ))
                        || turnOpeningColumn(sealX, sealZ, turnX, turnZ,
                                incomingStepX, incomingStepZ,
                                outgoingStepX, outgoingStepZ)) {
                    continue;
                }
                if (protectedColumn.test(sealX, sealZ)) {
                    return rejectedTurn(Failure.PROTECTED);
                }
                DtcV4TerrainView.PlannedVerticalColumn terrainColumn =
                        terrain.plannedVerticalColumn(
                                sealX, sealZ, roadY + 1, probeLimitY).orElse(null);
                if (terrainColumn == null
                        || terrainColumn.minimumYInclusive() != roadY + 1
                        || terrainColumn.maximumYExclusive() != probeLimitY) {
                    return rejectedTurn(Failure.MISSING_PLANNED_COLUMN);
                }
                // Every cell from roadY+1 up to the probe limit in a sealing column must be
                // bearing or dry air; unlike compile, no evidence is attached.
                for (DtcV4TerrainView.PlannedVerticalCell cell
                        : terrainColumn.cells()) {
                    if (!safeBearing(cell) && !dryAir(cell)) {
                        return rejectedTurn(Failure.EXTERIOR_SEAM_UNSAFE);
                    }
                }
            }
        }

        // The root covers the observed digest, the columns in TurnColumn order, and the support
        // and dry cells in Cell order from their TreeSets.
        var sha = new CanonicalSha256("dtc-road-network:bridge-turn-bank-earthwork:v1")
                .put(observed.finish()).put(columns.size());
        columns.forEach(column -> sha.put(column.x()).put(column.z())
                .put(column.usableFloor()));
        sha.put(support.size());
        support.forEach(cell -> sha.put(cell.x()).put(cell.y()).put(cell.z()));
        sha.put(dry.size());
        dry.forEach(cell -> sha.put(cell.x()).put(cell.y()).put(cell.z()));
        return new TurnResult(Optional.of(new TurnPlan(
                turnX, turnZ, roadY, incomingStepX, incomingStepZ,
                outgoingStepX, outgoingStepZ, columns, List.copyOf(support),
                List.copyOf(dry), sha.finish())), Failure.NONE);
    }

    /**
     * Lists the deck columns of a turn in TurnColumn order. It throws on a bad orientation,
     * whereas compileTurnChamber checks the same condition first and returns INVALID_ORIENTATION.
     */
    public static List<TurnColumn> turnColumns(
            int turnX, int turnZ, int incomingStepX, int incomingStepZ,
            int outgoingStepX, int outgoingStepZ) {
        if (!cardinal(incomingStepX, incomingStepZ)
                || !cardinal(outgoingStepX, outgoingStepZ)
                || incomingStepX * outgoingStepX
                        + incomingStepZ * outgoingStepZ != 0) {
            throw new IllegalArgumentException("invalid bridge turn orientation");
        }
        var columns = new ArrayList<TurnColumn>();
        // The loop offsets are added straight to x and z, so the square is the same for every
        // orientation; orientation only decides which sides open.
        for (int normal = -OUTER_DECK_RADIUS; normal <= OUTER_DECK_RADIUS; normal++) {
            for (int incoming = -OUTER_DECK_RADIUS; incoming <= OUTER_DECK_RADIUS;
                    incoming++) {
                boolean walkable = Math.abs(normal) <= USABLE_TURN_RADIUS
                        && Math.abs(incoming) <= USABLE_TURN_RADIUS;
                // The ring is the square's border at distance seven without its four corners,
                // giving 4 x 13 = 52 columns.
                boolean ring = !walkable
                        && Math.abs(normal) <= OUTER_DECK_RADIUS
                        && Math.abs(incoming) <= OUTER_DECK_RADIUS
                        && (Math.abs(normal) == OUTER_DECK_RADIUS
                                || Math.abs(incoming) == OUTER_DECK_RADIUS)
                        && (Math.abs(normal) != OUTER_DECK_RADIUS
                                || Math.abs(incoming) != OUTER_DECK_RADIUS);
                if (!walkable && !ring) continue;
                int x = turnX + normal;
                int z = turnZ + incoming;
                // Removes the 13 ring columns behind the incoming road and the 13 ahead of the
                // outgoing road; the steps are perpendicular, so these are different sides and 26
                // ring columns remain, for 195 columns in all.
                if (turnOpeningColumn(x, z, turnX, turnZ, incomingStepX, incomingStepZ,
                        outgoingStepX, outgoingStepZ)) continue;
                columns.add(new TurnColumn(
                        Math.addExact(turnX, normal),
                        Math.addExact(turnZ, incoming), walkable));
            }
        }
        // Passing null sorts by the natural TurnColumn ordering.
        columns.sort(null);
        return List.copyOf(columns);
    }

    /**
     * Compiles a straight bank: probes each cross-section column, cuts headroom where needed,
     * checks the exterior beyond any cut edge, then hashes the sorted cell lists into the root.
     */
    public Result compile(
            DtcV4TerrainView terrain, int centerX, int centerZ, int roadY,
            int stepX, int stepZ, int worldMinY, int worldMaxY,
            BiPredicate<Integer, Integer> protectedColumn) {
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(protectedColumn, "protectedColumn");
        // Exactly one of stepX and stepZ must be plus or minus one.
        if (Math.abs(stepX) + Math.abs(stepZ) != 1) {
            return rejected(Failure.INVALID_ORIENTATION);
        }
        long longAirTop = (long) roadY + VEHICLE_HEADROOM_BLOCKS + 1L;
        long longProbeLimit = longAirTop + 1L;
        if (longProbeLimit > worldMaxY || (long) roadY - 2L < worldMinY) {
            return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
        }
        int airTopY = Math.toIntExact(longAirTop);
        int probeLimitY = Math.toIntExact(longProbeLimit);
        int probeBottomFloor = Math.max(worldMinY, probeLimitY - 256);
        if (probeBottomFloor > roadY - 2) {
            return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
        }
        // Rotates the step a quarter turn to get the cross direction: step (1,0) gives (0,1), so
        // the columns lie at centerX from centerZ-7 to centerZ+7.
        int lateralX = -stepZ;
        int lateralZ = stepX;
        var support = new ArrayList<Cell>();
        var dry = new ArrayList<Cell>();
        var adjacentSeam = new boolean[2];
        for (int offset = -OUTER_DECK_RADIUS; offset <= OUTER_DECK_RADIUS; offset++) {
            int x = Math.addExact(centerX, Math.multiplyExact(lateralX, offset));
            int z = Math.addExact(centerZ, Math.multiplyExact(lateralZ, offset));
            if (protectedColumn.test(x, z)) return rejected(Failure.PROTECTED);
            DtcV4TerrainView.PlannedSurface surface =
                    terrain.plannedSurface(x, z);
            if (surface == null || surface.kind()
                    == DtcV4TerrainView.SurfaceKind.UNSUPPORTED_SURFACE) {
                return rejected(Failure.MISSING_PLANNED_COLUMN);
            }
            if (surface.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_LAVA
                    || surface.kind() == DtcV4TerrainView.SurfaceKind.OTHER_FLUID) {
                return rejected(Failure.UNSUPPORTED_FLUID);
            }
            int firstProbeY = Math.max(probeBottomFloor,
                    Math.subtractExact(Math.min(roadY - 2, surface.groundY()), 1));
            int probeBottomY = firstProbeY;
            int bearingY = Integer.MIN_VALUE;
            DtcV4TerrainView.PlannedVerticalColumn terrainColumn;
            while (true) {
                terrainColumn =
                        terrain.plannedVerticalColumn(x, z, probeBottomY, probeLimitY)
                                .orElse(null);
                if (terrainColumn == null
                        || terrainColumn.minimumYInclusive() != probeBottomY
                        || terrainColumn.maximumYExclusive() != probeLimitY) {
                    return rejected(Failure.MISSING_PLANNED_COLUMN);
                }
                // Scan down from two below the road for the first safe bearing
                // cell; every cell passed on the way must be replaceable.
                for (int y = roadY - 2; y >= probeBottomY; y--) {
                    DtcV4TerrainView.PlannedVerticalCell cell =
                            terrainColumn.cells().get(y - probeBottomY);
                    if (safeBearing(cell)) {
                        bearingY = y;
                        break;
                    }
                    if (!replaceableSupportPath(cell)) {
                        return rejected(unsafeReason(cell));
                    }
                }
                if (bearingY != Integer.MIN_VALUE) break;
                if (probeBottomY == probeBottomFloor) {
                    return rejected(Failure.NO_BEARING_WITHIN_EXISTING_PROBE_LIMIT);
                }
                probeBottomY = Math.max(probeBottomFloor,
                        Math.subtractExact(probeLimitY,
                                Math.multiplyExact(2, probeLimitY - probeBottomY)));
            }
            // Same support rule as the turn chamber; the index offset equals at() because the
            // window bounds were checked to be exact.
            for (int y = bearingY + 1; y < roadY; y++) {
                DtcV4TerrainView.PlannedVerticalCell cell = terrainColumn.cells().get(y - probeBottomY);
                if (!replaceableSupportPath(cell)) return rejected(unsafeReason(cell));
                support.add(new Cell(x, y, z));
            }
            DtcV4TerrainView.PlannedVerticalCell deckCell = terrainColumn.cells().get(roadY - probeBottomY);
            if (!replaceableDeckCell(deckCell)) return rejected(unsafeReason(deckCell));
            // Set when any headroom cell in this column was bearing that has to be cut rather than
            // air.
            boolean opened = false;
            for (int y = roadY + 1; y < airTopY; y++) {
                DtcV4TerrainView.PlannedVerticalCell cell = terrainColumn.cells().get(y - probeBottomY);
                if (dryAir(cell)) continue;
                if (!replaceableDryCut(cell)) return rejected(unsafeReason(cell));
                // At the two edge columns the cut at roadY+1 is checked and marks the seam, but it
                // is left out of the dry list; every other cut cell is listed.
                if (Math.abs(offset) != OUTER_DECK_RADIUS || y != roadY + 1) {
                    dry.add(new Cell(x, y, z));
                }
                opened = true;
                // Slot 0 marks a cut at the negative edge (offset -7) and slot 1 a cut at the
                // positive edge (offset +7).
                if (offset == -OUTER_DECK_RADIUS) adjacentSeam[0] = true;
                if (offset == OUTER_DECK_RADIUS) adjacentSeam[1] = true;
            }
            // When the headroom had to be cut, the cell just above it must be
            // dry air or stable bearing.
            if (opened && !stableDryContact(terrainColumn.cells().get(airTopY - probeBottomY))) {
                return rejected(unsafeReason(terrainColumn.cells().get(airTopY - probeBottomY)));
            }
        }
        // Only sides with a cut edge are inspected, at lateral distances 8 and 9; a failure there
        // returns evidence for the first offending cell, counted upward from roadY+1.
        for (int side = 0; side < 2; side++) {
            if (!adjacentSeam[side]) continue;
            int normal = side == 0 ? -1 : 1;
            for (int distance = OUTER_DECK_RADIUS + 1;
                    distance <= OUTER_DECK_RADIUS + 2; distance++) {
                int signedDistance = normal * distance;
                int x = Math.addExact(centerX, Math.multiplyExact(lateralX, signedDistance));
                int z = Math.addExact(centerZ, Math.multiplyExact(lateralZ, signedDistance));
                if (protectedColumn.test(x, z)) {
                    return rejected(Failure.PROTECTED);
                }
                DtcV4TerrainView.PlannedVerticalColumn terrainColumn =
                        terrain.plannedVerticalColumn(
                                x, z, roadY + 1, probeLimitY).orElse(null);
                if (terrainColumn == null
                        || terrainColumn.minimumYInclusive() != roadY + 1
                        || terrainColumn.maximumYExclusive() != probeLimitY) {
                    return rejected(Failure.MISSING_PLANNED_COLUMN);
                }
                // The two columns beyond a cut deck edge must be dry air or
                // safe bearing from just above the road up to the probe limit.
                for (DtcV4TerrainView.PlannedVerticalCell cell
                        : terrainColumn.cells()) {
                    if (!safeBearing(cell) && !dryAir(cell)) {
                        return new Result(Optional.empty(),
                                Failure.EXTERIOR_SEAM_UNSAFE,
                                Optional.of(new ExteriorSeamEvidence(
                                        x, z, terrainColumn.minimumYInclusive(),
                                        terrainColumn.maximumYExclusive(), cell)));
                    }
                }
            }
        }
        // Sorting into Cell order makes the root independent of scan order; this root covers
        // inputs and cell lists but, unlike the turn root, no observed terrain cells.
        support.sort(null);
        dry.sort(null);
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:bridge-bank-earthwork:v1")
                .put(centerX).put(centerZ).put(roadY).put(stepX).put(stepZ)
                .put(support.size());
        support.forEach(cell -> sha.put(cell.x()).put(cell.y()).put(cell.z()));
        sha.put(dry.size());
        dry.forEach(cell -> sha.put(cell.x()).put(cell.y()).put(cell.z()));
        return new Result(Optional.of(new Plan(centerX, centerZ, roadY, stepX, stepZ,
                support, dry, sha.finish())), Failure.NONE);
    }

    private static Result rejected(Failure failure) {
        return new Result(Optional.empty(), failure);
    }

    private static TurnResult rejectedTurn(Failure failure) {
        return new TurnResult(Optional.empty(), failure);
    }

    /**
     * True only for the four unit steps along x or z.
     */
    private static boolean cardinal(int x, int z) {
        return Math.abs(x) + Math.abs(z) == 1;
    }

    /**
     * Places x in the high 32 bits and z, masked to its unsigned low 32 bits, in the low half, so
     * negative z cannot spill into x's bits.
     */
    private static long horizontalKey(int x, int z) {
        return ((long) x << 32) ^ (z & 0xffffffffL);
    }

    /**
     * Projects the offset onto each step and its perpendicular (-stepZ, stepX). A column is an
     * opening when it lies seven behind along the incoming step or seven ahead along the outgoing
     * step, within six sideways; with incoming (1,0) and outgoing (0,1), that is x = turnX-7 or z
     * = turnZ+7.
     */
    private static boolean turnOpeningColumn(
            int x, int z, int turnX, int turnZ, int incomingStepX,
            int incomingStepZ, int outgoingStepX, int outgoingStepZ) {
        int localX = Math.subtractExact(x, turnX);
        int localZ = Math.subtractExact(z, turnZ);
        int incoming = localX * incomingStepX + localZ * incomingStepZ;
        int normal = localX * (-incomingStepZ) + localZ * incomingStepX;
        if (incoming == -OUTER_DECK_RADIUS && Math.abs(normal) <= USABLE_TURN_RADIUS) {
            return true;
        }
        int outgoing = localX * outgoingStepX + localZ * outgoingStepZ;
        normal = localX * (-outgoingStepZ) + localZ * outgoingStepX;
        return outgoing == OUTER_DECK_RADIUS && Math.abs(normal) <= USABLE_TURN_RADIUS;
    }

    /**
     * Turns an absolute y into a list index; it relies on the caller having checked the column's
     * minimum.
     */
    private static DtcV4TerrainView.PlannedVerticalCell at(
            DtcV4TerrainView.PlannedVerticalColumn column, int y) {
        return column.cells().get(y - column.minimumYInclusive());
    }

    /**
     * Hashes every field of a cell that the predicates read, along with its raw state strings.
     */
    private static void appendObserved(
            CanonicalSha256 sha, DtcV4TerrainView.PlannedVerticalCell cell) {
        sha.put(cell.y()).put(cell.blockState()).put(cell.fluidState())
                .put(cell.substrate().name()).put(cell.fluid().name())
                .put(cell.collision().name()).put(cell.blockEntity());
    }

    /**
     * Bearing means a dry full cube of solid or bearing substrate that carries no block entity.
     */
    private static boolean safeBearing(DtcV4TerrainView.PlannedVerticalCell cell) {
        return !cell.blockEntity()
                && cell.fluid() == DtcV4TerrainView.PlannedFluid.NONE
                && cell.collision() == DtcV4TerrainView.PlannedCollision.FULL_CUBE
                && (cell.substrate() == DtcV4TerrainView.PlannedSubstrate.SOLID
                        || cell.substrate() == DtcV4TerrainView.PlannedSubstrate.BEARING);
    }

    /**
     * Dry air has no fluid, no collision, air substrate and no block entity.
     */
    private static boolean dryAir(DtcV4TerrainView.PlannedVerticalCell cell) {
        return !cell.blockEntity()
                && cell.fluid() == DtcV4TerrainView.PlannedFluid.NONE
                && cell.substrate() == DtcV4TerrainView.PlannedSubstrate.AIR
                && cell.collision() == DtcV4TerrainView.PlannedCollision.NONE;
    }

    /**
     * Allows dry air, bearing or plain water in the support path; lava, other fluids, block
     * entities and any other dry cell, such as one with partial collision, are refused.
     */
    private static boolean replaceableSupportPath(
            DtcV4TerrainView.PlannedVerticalCell cell) {
        if (cell.blockEntity()) return false;
        if (cell.fluid() == DtcV4TerrainView.PlannedFluid.WATER) {
            // Only plain water cells (water block with a water or flowing
            // water fluid state) count as replaceable wet cells.
            return cell.substrate() == DtcV4TerrainView.PlannedSubstrate.AIR
                    && cell.collision() == DtcV4TerrainView.PlannedCollision.NONE
                    && canonicalStateHasId(cell.blockState(), "minecraft:water")
                    && (canonicalStateHasId(cell.fluidState(), "minecraft:water")
                            || canonicalStateHasId(cell.fluidState(), "minecraft:flowing_water"));
        }
        // Any fluid other than water and NONE, such as lava, lands here and is refused.
        return cell.fluid() == DtcV4TerrainView.PlannedFluid.NONE
                && (dryAir(cell) || safeBearing(cell));
    }

    private static boolean replaceableDeckCell(
            DtcV4TerrainView.PlannedVerticalCell cell) {
        return replaceableSupportPath(cell);
    }

    /**
     * Matches the bare id or the id followed by a property list, so "minecraft:water[level=0]"
     * matches "minecraft:water" but "minecraft:water_cauldron" does not.
     */
    private static boolean canonicalStateHasId(String state, String id) {
        return state.equals(id) || state.startsWith(id + "[");
    }

    /**
     * Only bearing cells may be cut for headroom, so water or block-entity cells above the deck
     * cause a rejection.
     */
    private static boolean replaceableDryCut(
            DtcV4TerrainView.PlannedVerticalCell cell) {
        return safeBearing(cell);
    }

    /**
     * The cell just above the headroom must be dry air or bearing.
     */
    private static boolean stableDryContact(
            DtcV4TerrainView.PlannedVerticalCell cell) {
        return dryAir(cell) || safeBearing(cell);
    }

    /**
     * Any water, lava or other fluid gives UNSUPPORTED_FLUID; a dry cell that still failed, for
     * example because of a block entity or partial collision, gives UNSUPPORTED_SUBSTRATE.
     */
    private static Failure unsafeReason(DtcV4TerrainView.PlannedVerticalCell cell) {
        return cell.fluid() == DtcV4TerrainView.PlannedFluid.LAVA
                || cell.fluid() == DtcV4TerrainView.PlannedFluid.OTHER
                || cell.fluid() == DtcV4TerrainView.PlannedFluid.WATER
                ? Failure.UNSUPPORTED_FLUID
                : Failure.UNSUPPORTED_SUBSTRATE;
    }
}
