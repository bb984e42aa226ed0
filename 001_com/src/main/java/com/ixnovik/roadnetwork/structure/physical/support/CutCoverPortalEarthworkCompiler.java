/*
 * Plans cut-and-cover portal earthwork by reading planned terrain columns across a road and
 * turning them into sorted support and bore cell lists plus a hash root. compile handles one
 * straight cross-section. It walks fifteen columns perpendicular to the road direction and probes
 * each one downward for a dry bearing cell. It rejects at the first unsafe cell and hashes each
 * inspected cell from the bearing up to two rows above the shell top. compileCurveChamber calls
 * compile for thirteen stations along each of two perpendicular legs, keeps only support cells in
 * corner-owned columns, merges duplicates in sorted sets and hashes the twenty-six section roots.
 * Rejections come back as results carrying a Failure value, but overflow in the exact Math calls
 * still throws.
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
 * Compiles cut/cover portal earthwork plans from planned terrain columns: foundation support cells
 * below road grade, bore cells inside the usable clearance, and a canonical SHA-256 root over the
 * inspected cells.
 */
public final class CutCoverPortalEarthworkCompiler {
    /**
     * Half-width of the usable carriageway: only offsets with absolute value up to 6, thirteen
     * columns, may produce bore cells.
     */
    public static final int USABLE_RADIUS = 6;
    /**
     * Half-width of the structural shell: compile inspects offsets -7 through 7, and the edge
     * columns at ±7 still supply support cells and hash input.
     */
    public static final int SHELL_RADIUS = 7;
    /**
     * Clear height above the road: bore rows run from roadY + 1 through roadY + 6, and the shell
     * top row sits at roadY + 7.
     */
    public static final int CLEARANCE_BLOCKS = 6;

    /**
     * NONE appears only alongside a present plan, and every other value only alongside an empty
     * one.
     */
    public enum Failure {
        NONE,
        INVALID_ORIENTATION,
        OUTSIDE_WORLD_HEIGHT,
        MISSING_PLANNED_COLUMN,
        PROTECTED,
        UNSUPPORTED_FLUID,
        UNSUPPORTED_SUBSTRATE,
        NO_BEARING_WITHIN_EXISTING_PROBE_LIMIT
    }

    /**
     * Ordering compares y first, then z, then x, so sorted lists and the TreeSets in
     * compileCurveChamber run bottom layer first. Because all three fields are compared, two cells
     * compare equal exactly when they are equal records, which lets the sets drop duplicates.
     */
    public record Cell(int x, int y, int z) implements Comparable<Cell> {
        @Override
        public int compareTo(Cell other) {
            int byY = Integer.compare(y, other.y);
            if (byY != 0) {
                return byY;
            }
            int byZ = Integer.compare(z, other.z);
            return byZ != 0 ? byZ : Integer.compare(x, other.x);
        }
    }

    public record Plan(
            int centerX,
            int centerZ,
            int roadY,
            int stepX,
            int stepZ,
            List<Cell> foundationSupport,
            List<Cell> dryBoreCells,
            String rootSha256) {
        /**
         * Takes unmodifiable copies of both lists and rejects any root that
         * CanonicalSha256.isSha256 does not accept.
         */
        public Plan {
            foundationSupport = List.copyOf(foundationSupport);
            dryBoreCells = List.copyOf(dryBoreCells);
            if (!com.ixnovik.roadnetwork.util.CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("invalid cut-cover earthwork root");
            }
        }
    }

    /**
     * The constructor ties a present plan to NONE and an empty plan to any other failure, so
     * callers can test accepted() alone.
     */
    public record Result(Optional<Plan> plan, Failure failure) {
        public Result {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(failure, "failure");
            if (plan.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("inconsistent cut-cover result");
            }
        }

        public boolean accepted() {
            return plan.isPresent();
        }
    }

    /**
     * Compiles one cross-section centred on (centerX, centerZ) for a road heading (stepX, stepZ).
     * protectedColumn is asked about each column, and every failure returns at once, so no partial
     * plan is ever built.
     */
    public Result compile(
            DtcV4TerrainView terrain,
            int centerX,
            int centerZ,
            int roadY,
            int stepX,
            int stepZ,
            int worldMinY,
            int worldMaxYExclusive,
            BiPredicate<Integer, Integer> protectedColumn) {
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(protectedColumn, "protectedColumn");
        // Only the four unit directions (1,0), (-1,0), (0,1) and (0,-1) pass; diagonals and the
        // zero vector are rejected.
        if (Math.abs(stepX) + Math.abs(stepZ) != 1) {
            return rejected(Failure.INVALID_ORIENTATION);
        }
        // Long arithmetic keeps roadY + 7 from overflowing before the checks. For roadY = 64 the
        // shell top row is 71 and the column read later ends at 73 exclusive, which must not
        // exceed worldMaxYExclusive.
        long shellTopLong = (long) roadY + CLEARANCE_BLOCKS + 1L;
        if (shellTopLong + 2 > worldMaxYExclusive) {
            return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
        }
        // The bearing scan starts at roadY - 2, so that row must lie inside the world.
        if (roadY - 2L < worldMinY) {
            return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
        }
        int shellTopExclusive = Math.toIntExact(shellTopLong + 2L);
        // Caps any probe at 256 rows ending at shellTopExclusive. With roadY = 64 and worldMinY =
        // -64, 73 - 256 = -183, so the world floor -64 is the bound.
        int probeBottom = Math.max(worldMinY, shellTopExclusive - 256);
        if (probeBottom > roadY - 2) {
            return rejected(Failure.OUTSIDE_WORLD_HEIGHT);
        }
        // Rotates the road direction a quarter turn to get the cross-section axis: a road stepping
        // (1,0) gives lateral (0,1), so the columns run along z.
        int lateralX = -stepZ;
        int lateralZ = stepX;
        List<Cell> supportCells = new ArrayList<>();
        List<Cell> boreCells = new ArrayList<>();
        // Seeding with position and direction makes identical columns at different places or
        // headings give different roots.
        CanonicalSha256 root = new CanonicalSha256(
                "dtc-road-network:cut-cover-planned-cells:v1")
                .put(centerX).put(centerZ).put(roadY).put(stepX).put(stepZ);
        for (int offset = -SHELL_RADIUS; offset <= SHELL_RADIUS; offset++) {
            int x = Math.addExact(centerX, Math.multiplyExact(lateralX, offset));
            int z = Math.addExact(centerZ, Math.multiplyExact(lateralZ, offset));
            if (protectedColumn.test(x, z)) {
                return rejected(Failure.PROTECTED);
            }
            DtcV4TerrainView.PlannedSurface surface = terrain.plannedSurface(x, z);
            // A null or unsupported surface ends the section, since groundY is needed to place the
            // first probe.
            if (surface == null || surface.kind() == DtcV4TerrainView.SurfaceKind.UNSUPPORTED_SURFACE) {
                return rejected(Failure.MISSING_PLANNED_COLUMN);
            }
            int bearingY = Integer.MIN_VALUE;
            // The first probe reaches one row below the lower of roadY - 2 and the planned ground,
            // clamped to probeBottom. With roadY = 64 it starts at 61 when groundY is 70, and at
            // 49 when groundY is 50.
            int scanBottom = Math.max(probeBottom,
                    Math.subtractExact(Math.min(roadY - 2, surface.groundY()), 1));
            DtcV4TerrainView.PlannedVerticalColumn column;
            // Widen the probe downwards until a dry bearing cell is found or the probe limit is reached.
            while (true) {
                // The column is fetched again at each probe depth and must cover exactly
                // [scanBottom, shellTopExclusive), because at() indexes cells by y minus the lower
                // bound.
                column = terrain.plannedVerticalColumn(x, z, scanBottom, shellTopExclusive).orElse(null);
                if (column == null
                        || column.minimumYInclusive() != scanBottom
                        || column.maximumYExclusive() != shellTopExclusive) {
                    return rejected(Failure.MISSING_PLANNED_COLUMN);
                }
                // Scans down from roadY - 2, so the highest dry bearing cell wins. Every cell
                // passed over must be dry air, since a bearing cell stops the scan and anything
                // else rejects.
                for (int y = roadY - 2; y >= scanBottom; y--) {
                    DtcV4TerrainView.PlannedVerticalCell cell = at(column, y);
                    if (dryBearing(cell)) {
                        bearingY = y;
                        break;
                    }
                    if (!safeReplaceable(cell)) {
                        return rejected(reason(cell));
                    }
                }
                if (bearingY != Integer.MIN_VALUE) {
                    break;
                }
                // Gives up only once the probe already reaches probeBottom, so every depth allowed
                // by the limit is tried first.
                if (scanBottom == probeBottom) {
                    return rejected(Failure.NO_BEARING_WITHIN_EXISTING_PROBE_LIMIT);
                }
                // Doubles the probe height measured from shellTopExclusive. With 73 - 61 = 12 rows
                // the height becomes 24 and scanBottom 49, then 48 rows give 25, until it is
                // clamped at probeBottom.
                scanBottom = Math.max(probeBottom,
                        Math.subtractExact(shellTopExclusive,
                                Math.multiplyExact(2, shellTopExclusive - scanBottom)));
            }
            // Support fills each row from just above the bearing up to roadY - 1, whether air or
            // solid; a bearing at 61 under roadY = 64 gives rows 62 and 63. Row roadY - 1 is
            // checked here because the bearing scan never read it.
            for (int y = bearingY + 1; y < roadY; y++) {
                DtcV4TerrainView.PlannedVerticalCell cell = at(column, y);
                if (!safeReplaceable(cell)) {
                    return rejected(reason(cell));
                }
                supportCells.add(new Cell(x, y, z));
            }
            // Checks the shell from road level through the top row roadY + 7; any cell that is
            // neither dry air nor dry bearing rejects the section.
            for (int y = roadY; y <= shellTopLong; y++) {
                DtcV4TerrainView.PlannedVerticalCell cell = at(column, y);
                if (!safeReplaceable(cell)) {
                    return rejected(reason(cell));
                }
                // Only solid cells inside the usable width and the six clearance rows become bore
                // cells. Road level, the shell top row and the edge columns at ±7 are checked but
                // never bored.
                if (Math.abs(offset) <= USABLE_RADIUS
                        && y > roadY
                        && y < shellTopLong
                        && !dryAir(cell)) {
                    boreCells.add(new Cell(x, y, z));
                }
            }
            // Hashes each cell from the bearing row up to two rows above the shell top, tagged
            // with its offset, so the root changes whenever any inspected cell or the bearing
            // depth changes.
            for (int y = bearingY; y < shellTopExclusive; y++) {
                append(root, offset, at(column, y));
            }
        }
        // Puts both lists into Cell order, y then z then x, which is the order the plan exposes
        // and the combined hash reads.
        supportCells.sort(null);
        boreCells.sort(null);
        // Each list's size goes in before its coordinates, so the boundary between support and
        // bore cells cannot shift without changing the hash.
        CanonicalSha256 combined = new CanonicalSha256(
                "dtc-road-network:cut-cover-portal-earthwork:v1")
                .put(root.finish()).put(supportCells.size());
        supportCells.forEach(cell -> combined.put(cell.x()).put(cell.y()).put(cell.z()));
        combined.put(boreCells.size());
        boreCells.forEach(cell -> combined.put(cell.x()).put(cell.y()).put(cell.z()));
        return new Result(Optional.of(new Plan(centerX, centerZ, roadY, stepX, stepZ,
                supportCells, boreCells, combined.finish())), Failure.NONE);
    }

    /**
     * Reports whether all 15 shell columns already have dry passable ground far enough above the
     * road and the centre column has known tunnel cover of at least CLEARANCE_BLOCKS. It only
     * reads terrain and builds no plan.
     */
    public static boolean hasNaturalFlatCover(DtcV4TerrainView terrain, int centerX, int centerZ, int roadY,
            int stepX, int stepZ, BiPredicate<Integer, Integer> protectedColumn) {
        // Every shell column is checked for protection before the cover verdict is applied.
        boolean covered = true;
        for (int station = -SHELL_RADIUS; station <= SHELL_RADIUS; station++) {
            int x = Math.addExact(centerX, Math.multiplyExact(-stepZ, station));
            int z = Math.addExact(centerZ, Math.multiplyExact(stepX, station));
            if (protectedColumn.test(x, z)) {
                return false;
            }
            DtcV4TerrainView.PlannedSurface surface = terrain.plannedSurface(x, z);
            // Ground must reach roadY + 13, which is the shell top at roadY + 7 plus six more
            // blocks of cover; for roadY = 64 that means groundY 77 or more.
            if (surface == null
                    || surface.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || surface.groundY() < roadY + CLEARANCE_BLOCKS + 1L + CLEARANCE_BLOCKS) {
                covered = false;
            }
        }
        if (!covered) {
            return false;
        }
        // The centre column's engineering data is checked last, and a missing column or an unknown
        // envelope counts as not covered.
        DtcV4TerrainView.PlannedEngineeringColumn center =
                terrain.plannedEngineeringColumn(centerX, centerZ, roadY).orElse(null);
        return center != null && center.tunnelEnvelopeKnown()
                && center.tunnelCoverBlocks() >= CLEARANCE_BLOCKS;
    }

    /**
     * Feeds one inspected cell into the section hash in a fixed order: station offset, height,
     * both state values, the substrate, fluid and collision names, and the block-entity flag.
     */
    private static void append(CanonicalSha256 root, int station,
            DtcV4TerrainView.PlannedVerticalCell cell) {
        root.put(station).put(cell.y()).put(cell.blockState()).put(cell.fluidState())
                .put(cell.substrate().name()).put(cell.fluid().name())
                .put(cell.collision().name()).put(cell.blockEntity());
    }

    /** Earthwork plan for a chamber turning from an incoming onto a perpendicular outgoing direction. */
    public record CurvePlan(
            int turnX,
            int turnZ,
            int roadY,
            int incomingStepX,
            int incomingStepZ,
            int outgoingStepX,
            int outgoingStepZ,
            List<Cell> foundationSupport,
            List<Cell> dryBoreCells,
            List<String> rowRoots,
            String rootSha256) {
        public CurvePlan {
            foundationSupport = List.copyOf(foundationSupport);
            dryBoreCells = List.copyOf(dryBoreCells);
            rowRoots = List.copyOf(rowRoots);
            // Expects one root per compiled cross-section: 13 stations on each of the two legs, 26
            // in all.
            if (rowRoots.size() != 2 * (2 * USABLE_RADIUS + 1)) {
                throw new IllegalArgumentException("incomplete curve row roots");
            }
            if (rowRoots.stream().anyMatch(root -> !com.ixnovik.roadnetwork.util.CanonicalSha256.isSha256(root))
                    || !com.ixnovik.roadnetwork.util.CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("invalid curve earthwork root");
            }
        }
    }

    /**
     * Follows the same rule as Result, pairing a present plan with NONE and an empty one with any
     * other failure.
     */
    public record CurveResult(Optional<CurvePlan> plan, Failure failure) {
        public CurveResult {
            Objects.requireNonNull(plan, "plan");
            Objects.requireNonNull(failure, "failure");
            if (plan.isPresent() != (failure == Failure.NONE)) {
                throw new IllegalArgumentException("inconsistent curve result");
            }
        }

        public boolean accepted() {
            return plan.isPresent();
        }
    }

    /**
     * Compiles every cross-section along the incoming and the outgoing leg around the turn, keeping
     * only the support cells in columns owned by the corner.
     */
    public CurveResult compileCurveChamber(
            DtcV4TerrainView terrain,
            int turnX,
            int turnZ,
            int roadY,
            int incomingStepX,
            int incomingStepZ,
            int outgoingStepX,
            int outgoingStepZ,
            int worldMinY,
            int worldMaxYExclusive,
            BiPredicate<Integer, Integer> protectedColumn) {
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(protectedColumn, "protectedColumn");
        // Both steps must be unit cardinal directions with a zero dot product, so the outgoing leg
        // turns exactly a quarter left or right of the incoming one.
        if (Math.abs(incomingStepX) + Math.abs(incomingStepZ) != 1
                || Math.abs(outgoingStepX) + Math.abs(outgoingStepZ) != 1
                || incomingStepX * outgoingStepX + incomingStepZ * outgoingStepZ != 0) {
            return rejectedCurve(Failure.INVALID_ORIENTATION);
        }
        // The TreeSets merge cells reported by overlapping sections, such as the two sections
        // centred on the turn, and keep them in Cell order.
        TreeSet<Cell> support = new TreeSet<>();
        TreeSet<Cell> bore = new TreeSet<>();
        List<String> rowRoots = new ArrayList<>();
        // For the incoming leg, sections are centred from 6 stations behind the turn to 6 ahead
        // and compiled with the incoming direction, so their columns lie across that leg.
        for (int station = -USABLE_RADIUS; station <= USABLE_RADIUS; station++) {
            Result result = compile(terrain,
                    Math.addExact(turnX, incomingStepX * station),
                    Math.addExact(turnZ, incomingStepZ * station), roadY,
                    incomingStepX, incomingStepZ, worldMinY, worldMaxYExclusive, protectedColumn);
            // The first failing section rejects the whole chamber with that section's failure
            // code.
            if (!result.accepted()) {
                return rejectedCurve(result.failure());
            }
            Plan plan = result.plan().orElseThrow();
            // Support cells are filtered to corner-owned columns, while all bore cells are kept.
            plan.foundationSupport().stream()
                    .filter(cell -> curveOwnedColumn(cell.x(), cell.z(), turnX, turnZ,
                            incomingStepX, incomingStepZ, outgoingStepX, outgoingStepZ))
                    .forEach(support::add);
            bore.addAll(plan.dryBoreCells());
            // Incoming roots, stations -6 to 6, come first and outgoing roots follow in the same
            // order; the chamber hash depends on that order.
            rowRoots.add(plan.rootSha256());
        }
        for (int station = -USABLE_RADIUS; station <= USABLE_RADIUS; station++) {
            Result result = compile(terrain,
                    Math.addExact(turnX, outgoingStepX * station),
                    Math.addExact(turnZ, outgoingStepZ * station), roadY,
                    outgoingStepX, outgoingStepZ, worldMinY, worldMaxYExclusive, protectedColumn);
            if (!result.accepted()) {
                return rejectedCurve(result.failure());
            }
            Plan plan = result.plan().orElseThrow();
            plan.foundationSupport().stream()
                    .filter(cell -> curveOwnedColumn(cell.x(), cell.z(), turnX, turnZ,
                            incomingStepX, incomingStepZ, outgoingStepX, outgoingStepZ))
                    .forEach(support::add);
            bore.addAll(plan.dryBoreCells());
            rowRoots.add(plan.rootSha256());
        }
        // The chamber hash covers the turn geometry, each section root in order, then the merged
        // support and bore sets, each preceded by its size.
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:cut-cover-curve-earthwork:v1")
                .put(turnX).put(turnZ).put(roadY).put(incomingStepX).put(incomingStepZ)
                .put(outgoingStepX).put(outgoingStepZ).put(rowRoots.size());
        rowRoots.forEach(sha::put);
        sha.put(support.size());
        support.forEach(cell -> sha.put(cell.x()).put(cell.y()).put(cell.z()));
        sha.put(bore.size());
        bore.forEach(cell -> sha.put(cell.x()).put(cell.y()).put(cell.z()));
        return new CurveResult(Optional.of(new CurvePlan(turnX, turnZ, roadY,
                incomingStepX, incomingStepZ, outgoingStepX, outgoingStepZ,
                List.copyOf(support), List.copyOf(bore), rowRoots, sha.finish())), Failure.NONE);
    }

    /**
     * In the bore test, a clearance cell that is not dry air has already passed safeReplaceable,
     * so it must be a dry bearing cell.
     */
    private static boolean dryAir(DtcV4TerrainView.PlannedVerticalCell cell) {
        return !cell.blockEntity()
                && cell.fluid() == DtcV4TerrainView.PlannedFluid.NONE
                && cell.substrate() == DtcV4TerrainView.PlannedSubstrate.AIR
                && cell.collision() == DtcV4TerrainView.PlannedCollision.NONE;
    }

    /**
     * Decides whether a column, given relative to the turn, keeps its support cells. Columns in
     * the 13 by 13 square are owned; beyond it only the ring at distance 7 qualifies, and its four
     * corners are excluded.
     */
    private static boolean curveOwnedColumn(int x, int z, int turnX, int turnZ,
            int incomingStepX, int incomingStepZ, int outgoingStepX, int outgoingStepZ) {
        int dx = Math.subtractExact(x, turnX);
        int dz = Math.subtractExact(z, turnZ);
        if (Math.abs(dx) <= USABLE_RADIUS && Math.abs(dz) <= USABLE_RADIUS) {
            return true;
        }
        if (Math.abs(dx) > SHELL_RADIUS || Math.abs(dz) > SHELL_RADIUS
                || (Math.abs(dx) == SHELL_RADIUS && Math.abs(dz) == SHELL_RADIUS)) {
            return false;
        }
        // Projects the offset onto each leg: along is the part in the leg direction, lateral the
        // part on the rotated axis that compile uses.
        int inAlong = dx * incomingStepX + dz * incomingStepZ;
        int inLateral = dx * -incomingStepZ + dz * incomingStepX;
        int outAlong = dx * outgoingStepX + dz * outgoingStepZ;
        int outLateral = dx * -outgoingStepZ + dz * outgoingStepX;
        // Excludes the ring side 7 behind the turn on the incoming leg and 7 ahead on the outgoing
        // leg. With incoming (1,0) and outgoing (0,1), (-7,3) is excluded, (7,3) kept, (2,7)
        // excluded, (2,-7) kept.
        boolean incomingProjectedCap = inAlong == -SHELL_RADIUS && Math.abs(inLateral) <= USABLE_RADIUS;
        boolean outgoingProjectedCap = outAlong == SHELL_RADIUS && Math.abs(outLateral) <= USABLE_RADIUS;
        return !incomingProjectedCap && !outgoingProjectedCap;
    }

    private static CurveResult rejectedCurve(Failure failure) {
        return new CurveResult(Optional.empty(), failure);
    }

    /**
     * Turns a world y into a list index by subtracting the column's lower bound; callers pass only
     * y values inside the bounds checked when the column was fetched.
     */
    private static DtcV4TerrainView.PlannedVerticalCell at(DtcV4TerrainView.PlannedVerticalColumn column, int y) {
        return column.cells().get(y - column.minimumYInclusive());
    }

    /**
     * A full-cube solid or bearing substrate with no fluid and no block entity can carry the
     * foundation and also counts as replaceable.
     */
    private static boolean dryBearing(DtcV4TerrainView.PlannedVerticalCell cell) {
        return !cell.blockEntity()
                && cell.fluid() == DtcV4TerrainView.PlannedFluid.NONE
                && cell.collision() == DtcV4TerrainView.PlannedCollision.FULL_CUBE
                && (cell.substrate() == DtcV4TerrainView.PlannedSubstrate.SOLID
                        || cell.substrate() == DtcV4TerrainView.PlannedSubstrate.BEARING);
    }

    private static boolean safeReplaceable(DtcV4TerrainView.PlannedVerticalCell cell) {
        return dryAir(cell) || dryBearing(cell);
    }

    /**
     * Any fluid gives UNSUPPORTED_FLUID; otherwise the substrate, collision or block entity
     * failed, and UNSUPPORTED_SUBSTRATE is reported.
     */
    private static Failure reason(DtcV4TerrainView.PlannedVerticalCell cell) {
        return cell.fluid() == DtcV4TerrainView.PlannedFluid.NONE
                ? Failure.UNSUPPORTED_SUBSTRATE : Failure.UNSUPPORTED_FLUID;
    }

    private static Result rejected(Failure reason) {
        return new Result(Optional.empty(), reason);
    }
}
