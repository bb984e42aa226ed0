/*
 * Defines the immutable, self-checking records that describe a foundation under a rectangular pad.
 * A Specification holds the authored bounds, top offset and depth. Each Component groups
 * cardinally connected columns with their per-block writes and is one of two kinds: a dry pocket,
 * which has a bearing ring of neighbouring columns, or a footprint water roof, which has one
 * retained-water entry per column. A Plan binds a Specification's values, a concrete surface Y and
 * the components together. Every compact constructor sorts and de-duplicates its lists, recomputes
 * a SHA-256 root over that content and rejects a mismatched root, so the static factories compute
 * the root first and pass it in. Component roots feed the plan root, and the plan also records the
 * specification root.
 */
package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** Complete exact-column support with water roof and dry-pocket modes. */
public final class ExactFinitePadSubbase {
    /**
     * Each schema string is the first field hashed into its root, so changing one changes every
     * root of that kind, and roots computed before the change no longer pass the constructor
     * check.
     */
    public static final String SPECIFICATION_SCHEMA = "dtc-cities:exact-finite-pad-subbase-specification:v3-footprint-water-roof";
    public static final String COMPONENT_SCHEMA = "dtc-cities:exact-finite-pad-subbase-component:v3-footprint-water-roof";
    public static final String PLAN_SCHEMA = "dtc-cities:exact-finite-pad-subbase-plan:v3-footprint-water-roof";

    /**
     * Holds only nested records and static helpers, so it has no instances.
     */
    private ExactFinitePadSubbase() {}

    /**
     * Half-open rectangle in X and Z. For example, (0, 4, 0, 3) covers x 0..3 and z 0..2, with
     * area 12.
     */
    public record Bounds(int minimumX, int maximumXExclusive, int minimumZ, int maximumZExclusive) {
        public Bounds {
            // Each axis must span at least one cell, so area is always positive.
            require(minimumX < maximumXExclusive && minimumZ < maximumZExclusive,
                    "Finite-pad foundation bounds are empty or inverted");
        }
        public boolean contains(final NaturalTerrainProfile.Cell cell) {
            Objects.requireNonNull(cell, "finite-pad cell");
            return cell.x() >= minimumX && cell.x() < maximumXExclusive
                    && cell.z() >= minimumZ && cell.z() < maximumZExclusive;
        }
        /**
         * Excludes the outer ring of cells. For (0, 4, 0, 3) only x 1..2 with z 1 qualify, and
         * bounds two cells wide on an axis have no strictly inner cell at all.
         */
        public boolean strictlyContains(final NaturalTerrainProfile.Cell cell) {
            Objects.requireNonNull(cell, "finite-pad cell");
            return cell.x() > minimumX && cell.x() < maximumXExclusive - 1
                    && cell.z() > minimumZ && cell.z() < maximumZExclusive - 1;
        }
        /**
         * Widths are taken as long so that extreme int corners cannot overflow, and multiplyExact
         * throws if the product exceeds a long.
         */
        public long area() { return Math.multiplyExact((long) maximumXExclusive - minimumX,
                (long) maximumZExclusive - minimumZ); }
    }

    /**
     * Authored inputs for one pad. rootSha256 must equal the hash of every other field, so only
     * create or a correctly precomputed root yields an instance.
     */
    public record Specification(
            String padId, String ownerId, int preferredSurfaceY, Bounds foundationBounds,
            int foundationTopOffsetFromSurface, int maximumDepth,
            String catalogBuildingEvidenceRootSha256, String naturalTerrainProfileRootSha256, String rootSha256
    ) {
        public Specification {
            padId = requireDtcId(padId, "finite-pad specification");
            ownerId = requireDtcId(ownerId, "finite-pad owner");
            Objects.requireNonNull(foundationBounds, "finite-pad foundation bounds");
            // An offset of -1 or lower puts the foundation top at least one block below the
            // surface Y that is passed to foundationTopY.
            require(foundationTopOffsetFromSurface <= -1, "Finite-pad foundation top must be below FIRST FREE Y");
            // The same 1..256 depth bound is enforced again by Plan.
            require(maximumDepth >= 1 && maximumDepth <= 256, "Finite-pad foundation depth is outside the hard bound");
            catalogBuildingEvidenceRootSha256 = requireRoot(
                    catalogBuildingEvidenceRootSha256, "catalog-building evidence");
            naturalTerrainProfileRootSha256 = requireRoot(
                    naturalTerrainProfileRootSha256, "natural-terrain profile");
            rootSha256 = requireRoot(rootSha256, "finite-pad specification");
            // Recomputing the root here means a stored root cannot be paired with edited field
            // values.
            require(rootSha256.equals(specificationRoot(padId, ownerId, preferredSurfaceY,
                    foundationBounds, foundationTopOffsetFromSurface, maximumDepth,
                    catalogBuildingEvidenceRootSha256, naturalTerrainProfileRootSha256)),
                    "Finite-pad specification root differs from its canonical content");
        }

        /**
         * Computes the root from the raw arguments, then the constructor validates them and
         * recomputes the root. A null id or null bounds therefore fails inside the hash with
         * NullPointerException before the constructor's own checks run.
         */
        public static Specification create(
                final String padId, final String ownerId, final int preferredSurfaceY,
                final Bounds foundationBounds, final int foundationTopOffsetFromSurface, final int maximumDepth,
                final String catalogBuildingEvidenceRootSha256, final String naturalTerrainProfileRootSha256
        ) {
            return new Specification(padId, ownerId, preferredSurfaceY, foundationBounds,
                    foundationTopOffsetFromSurface, maximumDepth, catalogBuildingEvidenceRootSha256, naturalTerrainProfileRootSha256,
                    specificationRoot(padId, ownerId, preferredSurfaceY, foundationBounds,
                            foundationTopOffsetFromSurface, maximumDepth, catalogBuildingEvidenceRootSha256,
                            naturalTerrainProfileRootSha256));
        }

        /**
         * Both Ys are inclusive. With surfaceY 64, offset -1 and depth 4, the top is 63 and the
         * bottom is 63 - 3 = 60, which gives four layers.
         */
        public int foundationTopY(final int surfaceY) { return Math.addExact(surfaceY, foundationTopOffsetFromSurface); }
        public int foundationBottomY(final int surfaceY) { return Math.subtractExact(foundationTopY(surfaceY), maximumDepth - 1); }
    }

    /**
     * One block position the plan will write, together with the substrate observed there. Only
     * AIR, SOLID and FLUID are accepted; every other Substrate constant is rejected.
     */
    public record WriteCell(
            int x, int y, int z, NaturalTerrainProfile.Substrate observedSubstrate
    ) implements Comparable<WriteCell> {
        public WriteCell {
            Objects.requireNonNull(observedSubstrate, "finite-pad observed substrate");
            require(observedSubstrate == NaturalTerrainProfile.Substrate.AIR
                    || observedSubstrate == NaturalTerrainProfile.Substrate.SOLID
                    || observedSubstrate == NaturalTerrainProfile.Substrate.FLUID,
                    "Finite-pad write is not a known replaceable cell");
        }
        public NaturalTerrainProfile.Cell column() { return new NaturalTerrainProfile.Cell(x, z); }
        /**
         * Orders by x, then z, then y, so a sorted write list keeps each column's writes together
         * in ascending height.
         */
        @Override public int compareTo(final WriteCell other) {
            final int byX = Integer.compare(x, other.x);
            if (byX != 0) return byX;
            final int byZ = Integer.compare(z, other.z);
            return byZ == 0 ? Integer.compare(y, other.y) : byZ;
        }
    }
    /**
     * A column neighbouring a dry pocket and the height it bears at. Ordering by cell and then Y
     * lets two entries for the same cell survive canonicalization, and Plan rejects those with its
     * map check.
     */
    public record BearingRingColumn(NaturalTerrainProfile.Cell cell, int bearingY) implements Comparable<BearingRingColumn> {
        public BearingRingColumn { Objects.requireNonNull(cell, "finite-pad bearing-ring cell"); }
        @Override public int compareTo(final BearingRingColumn other) {
            final int byCell = cell.compareTo(other.cell);
            return byCell == 0 ? Integer.compare(bearingY, other.bearingY) : byCell;
        }
    }
    /**
     * One footprint water-roof column whose cell at retainedWaterY is kept. A BEARING
     * underside is allowed only when the roof replaces the WATER top layer.
     */
    public record RetainedWaterColumn(
            NaturalTerrainProfile.Cell cell, int waterTopY, int retainedWaterY,
            NaturalTerrainProfile.Substrate retainedSubstrate
    ) implements Comparable<RetainedWaterColumn> {
        /**
         * With waterTopY 62: a retainedWaterY of 62 keeps all the water, and the foundation starts
         * at 63. A retainedWaterY of 61 replaces the layer at 62, the foundation starts at 62, and
         * the kept underside may be FLUID or BEARING.
         */
        public RetainedWaterColumn {
            Objects.requireNonNull(cell, "retained WATER column");
            Objects.requireNonNull(retainedSubstrate, "retained water-roof underside");
            // The long arithmetic keeps waterTopY - 1 from wrapping when waterTopY is
            // Integer.MIN_VALUE.
            require(retainedWaterY == waterTopY
                            || (long) retainedWaterY == (long) waterTopY - 1L,
                    "Footprint water roof would replace more than one WATER layer");
            require(retainedSubstrate == NaturalTerrainProfile.Substrate.FLUID
                            || (retainedSubstrate == NaturalTerrainProfile.Substrate.BEARING
                            && retainedWaterY < waterTopY),
                    "Water-roof underside must retain exact WATER or a cap's dry BEARING floor");
        }
        /**
         * Convenience form that records the retained underside as FLUID.
         */
        public RetainedWaterColumn(
                final NaturalTerrainProfile.Cell cell, final int waterTopY, final int retainedWaterY
        ) { this(cell, waterTopY, retainedWaterY, NaturalTerrainProfile.Substrate.FLUID); }
        /**
         * The first written Y is one above the retained cell. addExact throws if retainedWaterY is
         * Integer.MAX_VALUE.
         */
        public int foundationBottomY() { return Math.addExact(retainedWaterY, 1); }
        public boolean replacesWaterTop() { return retainedWaterY < waterTopY; }
        /**
         * Compares by cell alone, so canonicalization rejects two entries for one column as
         * duplicates even when their heights differ.
         */
        @Override public int compareTo(final RetainedWaterColumn other) { return cell.compareTo(other.cell); }
    }

    public record Component(
            List<NaturalTerrainProfile.Cell> columns, List<BearingRingColumn> bearingRing,
            List<WriteCell> writeCells, List<RetainedWaterColumn> retainedWaterColumns, String rootSha256
    ) implements Comparable<Component> {
        /**
         * Lists are canonicalized before any check, so checks and hashing always see sorted,
         * duplicate-free content.
         */
        public Component {
            columns = canonicalCells(columns, "finite-pad component columns");
            bearingRing = canonicalComparable(bearingRing, "finite-pad component bearing ring");
            writeCells = canonicalComparable(writeCells, "finite-pad component writes");
            retainedWaterColumns = canonicalComparable(retainedWaterColumns, "finite-pad retained WATER columns");
            // Needs columns and writes, plus either a bearing ring (dry pocket) or retained water
            // (water roof).
            require(!columns.isEmpty() && !writeCells.isEmpty() && (!bearingRing.isEmpty() || !retainedWaterColumns.isEmpty()),
                    "Finite-pad component lacks columns, bearing ring, or writes");
            final Set<NaturalTerrainProfile.Cell> columnSet = Set.copyOf(columns);
            if (!retainedWaterColumns.isEmpty()) {
                // A water roof has no ring, and its retained cells must match the column set
                // exactly. Since retained entries are unique per cell, this means exactly one
                // entry per column.
                require(bearingRing.isEmpty() && retainedWaterColumns.stream().map(RetainedWaterColumn::cell)
                                .collect(Collectors.toSet()).equals(columnSet),
                        "Footprint WATER roof lacks its exact per-column retained water");
            } else {
                // In a dry pocket, no write may replace fluid.
                require(writeCells.stream().noneMatch(cell -> cell.observedSubstrate() == NaturalTerrainProfile.Substrate.FLUID),
                        "Dry finite pocket contains a fluid write");
            }
            // For a water roof the ring is empty, so this check passes trivially.
            require(bearingRing.stream().noneMatch(column -> columnSet.contains(column.cell())),
                    "Finite-pad bearing ring intersects its unsupported component");
            // This only bounds writes to the columns; Plan checks the reverse, that every column
            // has writes.
            require(writeCells.stream().allMatch(cell -> columnSet.contains(cell.column())),
                    "Finite-pad write escapes its component columns");
            rootSha256 = requireRoot(rootSha256, "finite-pad component");
            require(rootSha256.equals(componentRoot(columns, bearingRing, writeCells, retainedWaterColumns)),
                    "Finite-pad component root differs from its canonical content");
        }
        /**
         * Builds a dry pocket. The supplied root must still equal the hash computed with an empty
         * retained-water list.
         */
        public Component(
                final List<NaturalTerrainProfile.Cell> columns, final List<BearingRingColumn> bearingRing,
                final List<WriteCell> writeCells, final String rootSha256
        ) { this(columns, bearingRing, writeCells, List.of(), rootSha256); }
        /** True for a footprint WATER roof component. */
        public boolean waterRoof() { return !retainedWaterColumns.isEmpty(); }
        /**
         * Canonicalizes first so the hash sees the same order the constructor will produce. The
         * constructor then re-sorts, which changes nothing, and compares roots.
         */
        public static Component create(
                final List<NaturalTerrainProfile.Cell> columns, final List<BearingRingColumn> bearingRing,
                final List<WriteCell> writeCells
        ) {
            final List<NaturalTerrainProfile.Cell> canonicalColumns =
                    canonicalCells(columns, "finite-pad component columns");
            final List<BearingRingColumn> canonicalBearingRing =
                    canonicalComparable(bearingRing, "finite-pad component bearing ring");
            final List<WriteCell> canonicalWrites =
                    canonicalComparable(writeCells, "finite-pad component writes");
            return new Component(canonicalColumns, canonicalBearingRing, canonicalWrites, List.of(),
                    componentRoot(canonicalColumns, canonicalBearingRing, canonicalWrites, List.of()));
        }
        /**
         * Builds a footprint water roof with no bearing ring. Its root is hashed with the
         * FOOTPRINT_WATER_ROOF construction label.
         */
        public static Component waterRoof(
                final List<NaturalTerrainProfile.Cell> columns,
                final List<WriteCell> writeCells,
                final List<RetainedWaterColumn> retainedWaterColumns
        ) {
            final List<NaturalTerrainProfile.Cell> canonicalColumns =
                    canonicalCells(columns, "water-roof columns");
            final List<WriteCell> canonicalWrites =
                    canonicalComparable(writeCells, "water-roof writes");
            final List<RetainedWaterColumn> canonicalRetained =
                    canonicalComparable(retainedWaterColumns, "water-roof retained WATER");
            return new Component(canonicalColumns, List.of(), canonicalWrites, canonicalRetained,
                    componentRoot(canonicalColumns, List.of(), canonicalWrites, canonicalRetained));
        }
        /**
         * Orders by smallest column, which always exists because columns are non-empty, then by
         * root. Components sharing a first column are still distinct here, and Plan later rejects
         * them as overlapping.
         */
        @Override public int compareTo(final Component other) {
            final int byFirstColumn = columns.getFirst().compareTo(other.columns.getFirst());
            return byFirstColumn == 0 ? rootSha256.compareTo(other.rootSha256) : byFirstColumn;
        }
    }

    /**
     * A checked foundation layout for one pad at one surface Y. All geometry rules for columns,
     * heights and rings are enforced here rather than in Component.
     */
    public record Plan(
            String padId, String ownerId, int surfaceY, int foundationTopY,
            Bounds foundationBounds, int maximumDepth, String specificationRootSha256,
            String catalogBuildingEvidenceRootSha256, String naturalTerrainProfileRootSha256,
            List<Component> components, long actualWriteCount, String rootSha256
    ) implements Comparable<Plan> {
        public Plan {
            padId = requireDtcId(padId, "finite-pad plan");
            ownerId = requireDtcId(ownerId, "finite-pad plan owner");
            Objects.requireNonNull(foundationBounds, "finite-pad foundation bounds");
            require(maximumDepth >= 1 && maximumDepth <= 256,
                    "Finite-pad plan depth is outside the hard bound");
            // Plan re-checks only that the top lies below the surface, not the specification's
            // exact offset.
            require(foundationTopY < surfaceY,
                    "Finite-pad plan foundation top is not below FIRST FREE Y");
            specificationRootSha256 = requireRoot(specificationRootSha256, "finite-pad specification");
            catalogBuildingEvidenceRootSha256 = requireRoot(
                    catalogBuildingEvidenceRootSha256, "catalog-building evidence");
            naturalTerrainProfileRootSha256 = requireRoot(
                    naturalTerrainProfileRootSha256, "natural-terrain profile");
            components = canonicalComparable(components, "finite-pad components");
            require(!components.isEmpty(), "Finite-pad plan has no components");
            // The count must equal the real number of writes and be positive. Because components
            // cannot be empty, positivity always holds once the sum matches.
            require(actualWriteCount == components.stream().mapToLong(component -> component.writeCells().size()).sum()
                            && actualWriteCount > 0L,
                    "Finite-pad actual write count differs from its exact cells");
            // No plan can write more cells than the full bounds area times the depth.
            // multiplyExact throws instead of wrapping.
            require(actualWriteCount <= Math.multiplyExact(foundationBounds.area(), maximumDepth),
                    "Finite-pad write count exceeds its authored bounded layer");
            // The bottom Y shared by every dry column, using the same formula as
            // foundationBottomY.
            final int bottomY = Math.subtractExact(foundationTopY, maximumDepth - 1);
            final TreeSet<NaturalTerrainProfile.Cell> allColumns = new TreeSet<>();
            for (final Component component : components) {
                require(cardinallyConnected(component.columns()), "Finite-pad component is not cardinally connected");
                final TreeMap<NaturalTerrainProfile.Cell, List<WriteCell>> byColumn = new TreeMap<>();
                for (final WriteCell write : component.writeCells()) {
                    // Footprint roofs may reach the authored perimeter; dry pockets stay strictly inside.
                    require(component.waterRoof()
                                    ? foundationBounds.contains(write.column())
                                    : foundationBounds.strictlyContains(write.column()),
                            "Finite-pad write is not strictly inside authored bounds");
                    // Groups this component's writes per column so each column's height span can
                    // be checked on its own.
                    byColumn.computeIfAbsent(write.column(), ignored -> new ArrayList<>()).add(write);
                }
                final TreeSet<NaturalTerrainProfile.Cell> componentColumns = new TreeSet<>(component.columns());
                // Together with the Component check, this forces every column to have at least one
                // write and no write to fall outside the columns.
                require(byColumn.keySet().equals(componentColumns), "Finite-pad writes differ from component columns");
                // allColumns accumulates across components, so any column claimed twice is
                // rejected.
                require(componentColumns.stream().noneMatch(allColumns::contains), "Finite-pad components overlap");
                allColumns.addAll(componentColumns);
                final TreeMap<NaturalTerrainProfile.Cell, RetainedWaterColumn> retainedByColumn =
                        new TreeMap<>();
                component.retainedWaterColumns().forEach(column -> retainedByColumn.put(column.cell(), column));
                for (final NaturalTerrainProfile.Cell cell : component.columns()) {
                    final List<WriteCell> writes = byColumn.get(cell);
                    // Each per-column list is freshly built, so sorting it in place is local. It
                    // guarantees that the first and last entries are the lowest and highest Y.
                    writes.sort(WriteCell::compareTo);
                    final RetainedWaterColumn retained = retainedByColumn.get(cell);
                    // Dry columns reach the shared bottom; a roof column starts just above its retained cell.
                    final int retainedBottom = retained == null ? bottomY : retained.foundationBottomY();
                    // With top 63 and depth 4, a dry column needs exactly the writes 60, 61, 62,
                    // 63. A roof column with retainedWaterY 59 and waterTopY 59 needs 60..63, and
                    // retainedWaterY may not go below bottomY - 1.
                    require(retainedBottom >= bottomY && retainedBottom <= foundationTopY
                                    && writes.size() == foundationTopY - retainedBottom + 1
                                    && writes.getFirst().y() == retainedBottom
                                    && writes.getLast().y() == foundationTopY,
                            "Finite-pad component is not one complete contiguous layer per column");
                    if (retained != null) {
                        // Replacing the water top allows a single write. That forces
                        // retainedWaterY to be foundationTopY - 1, and waterTopY to equal
                        // foundationTopY.
                        require(!retained.replacesWaterTop() || writes.size() == 1,
                                "Footprint WATER cap is not exactly one surface layer");
                        for (final WriteCell write : writes) {
                            // A write may be FLUID only, and must be FLUID, when it is the
                            // replaced water top. For waterTop 63 and retained 62, the single
                            // write at 63 must be FLUID. For waterTop 60 and retained 60, none of
                            // the writes 61..63 may be.
                            require((write.observedSubstrate() == NaturalTerrainProfile.Substrate.FLUID)
                                            == (retained.replacesWaterTop()
                                            && write.y() == retained.waterTopY()),
                                    "Footprint roof fluid writes differ from its one-layer WATER cap");
                        }
                    }
                    // Each successive write must sit exactly one block above the previous one.
                    for (int index = 1; index < writes.size(); ++index) {
                        require(writes.get(index).y() == writes.get(index - 1).y() + 1,
                                "Finite-pad component contains a vertical write gap");
                    }
                }
                // Water roofs are supported by retained water or bearing undersides, not by a
                // ring, so the ring checks apply only to dry pockets.
                if (component.waterRoof()) continue;
                final TreeMap<NaturalTerrainProfile.Cell, BearingRingColumn> bearingByColumn = new TreeMap<>();
                for (final BearingRingColumn column : component.bearingRing()) {
                    // Ring columns may lie on the perimeter, since contains is used here. The
                    // bearing Y ranges from one below the shared bottom up to the top. A non-null
                    // result from put means a second entry for the same cell.
                    require(foundationBounds.contains(column.cell())
                                    && column.bearingY() >= Math.subtractExact(bottomY, 1)
                                    && column.bearingY() <= foundationTopY
                                    && bearingByColumn.put(column.cell(), column) == null,
                            "Finite-pad bearing ring is duplicated or outside its bounded interval");
                }
                // Builds the required ring: the four cardinal neighbours of every column, minus
                // the columns themselves. A single column at (5, 5) needs ring cells (4, 5), (6,
                // 5), (5, 4) and (5, 6).
                final TreeSet<NaturalTerrainProfile.Cell> ringColumns = new TreeSet<>();
                for (final NaturalTerrainProfile.Cell cell : componentColumns) {
                    ringColumns.add(new NaturalTerrainProfile.Cell(Math.subtractExact(cell.x(), 1), cell.z()));
                    ringColumns.add(new NaturalTerrainProfile.Cell(Math.addExact(cell.x(), 1), cell.z()));
                    ringColumns.add(new NaturalTerrainProfile.Cell(cell.x(), Math.subtractExact(cell.z(), 1)));
                    ringColumns.add(new NaturalTerrainProfile.Cell(cell.x(), Math.addExact(cell.z(), 1)));
                }
                ringColumns.removeAll(componentColumns);
                // The supplied ring must equal this set exactly, with no cell missing and no extra
                // cell.
                require(bearingByColumn.keySet().equals(ringColumns),
                        "Finite-pad component lacks its complete cardinal bearing ring");
            }
            rootSha256 = requireRoot(rootSha256, "finite-pad plan");
            // Recomputing the root from the canonical components binds the plan to their roots and
            // order.
            require(rootSha256.equals(planRoot(padId, ownerId, surfaceY, foundationTopY, foundationBounds,
                    maximumDepth, specificationRootSha256, catalogBuildingEvidenceRootSha256,
                    naturalTerrainProfileRootSha256, components, actualWriteCount)),
                    "Finite-pad plan root differs from its canonical content");
        }

        /**
         * Copies all authored values from the specification. surfaceY is chosen by the caller, and
         * preferredSurfaceY reaches the plan only through the specification root.
         */
        public static Plan create(
                final Specification specification, final int surfaceY, final List<Component> components
        ) {
            Objects.requireNonNull(specification, "finite-pad specification");
            final List<Component> canonicalComponents = canonicalComparable(components, "finite-pad components");
            // The sum is taken here so the hash and the constructor's count check use the same
            // value.
            final long actualWriteCount = canonicalComponents.stream().mapToLong(component -> component.writeCells().size()).sum();
            final int foundationTopY = specification.foundationTopY(surfaceY);
            return new Plan(specification.padId(), specification.ownerId(), surfaceY, foundationTopY,
                    specification.foundationBounds(), specification.maximumDepth(), specification.rootSha256(),
                    specification.catalogBuildingEvidenceRootSha256(),
                    specification.naturalTerrainProfileRootSha256(), canonicalComponents, actualWriteCount,
                    planRoot(specification.padId(), specification.ownerId(), surfaceY, foundationTopY,
                            specification.foundationBounds(), specification.maximumDepth(), specification.rootSha256(),
                            specification.catalogBuildingEvidenceRootSha256(),
                            specification.naturalTerrainProfileRootSha256(), canonicalComponents, actualWriteCount));
        }
        /**
         * Same formula as Specification.foundationBottomY applied to the stored top. For top 63
         * and depth 4, the result is 60.
         */
        public int foundationBottomY() { return Math.subtractExact(foundationTopY, maximumDepth - 1); }
        /**
         * Concatenates writes in component order, and within each component in x, z, y order.
         */
        public List<WriteCell> writeCells() {
            return components.stream().flatMap(component -> component.writeCells().stream()).toList();
        }
        /**
         * Orders by pad id, then by root, so plans for one pad sort together.
         */
        @Override public int compareTo(final Plan other) {
            final int byPad = padId.compareTo(other.padId);
            return byPad == 0 ? rootSha256.compareTo(other.rootSha256) : byPad;
        }
    }

    /**
     * Returns an unmodifiable sorted copy. A null list or null element throws
     * NullPointerException, and a repeated cell throws IllegalArgumentException.
     */
    private static List<NaturalTerrainProfile.Cell> canonicalCells(
            final List<NaturalTerrainProfile.Cell> values, final String label
    ) {
        Objects.requireNonNull(values, label);
        final TreeSet<NaturalTerrainProfile.Cell> ordered = new TreeSet<>();
        for (final NaturalTerrainProfile.Cell value : values) {
            require(ordered.add(Objects.requireNonNull(value, label + " value")), label + " contain duplicates");
        }
        return List.copyOf(ordered);
    }
    /**
     * Same contract as canonicalCells for any comparable type. Duplicates are judged by compareTo,
     * not equals.
     */
    private static <T extends Comparable<? super T>> List<T> canonicalComparable(
            final List<T> values, final String label
    ) {
        Objects.requireNonNull(values, label);
        final TreeSet<T> ordered = new TreeSet<>();
        for (final T value : values) {
            require(ordered.add(Objects.requireNonNull(value, label + " value")), label + " contain duplicates");
        }
        return List.copyOf(ordered);
    }
    /**
     * Hashes a fixed sequence of name and value pairs. Reordering or renaming any field changes
     * every specification root.
     */
    private static String specificationRoot(
            final String padId, final String ownerId, final int preferredSurfaceY, final Bounds bounds,
            final int topOffset, final int maximumDepth, final String catalogEvidenceRoot,
            final String terrainProfileRoot
    ) {
        final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", SPECIFICATION_SCHEMA);
        field(digest, "pad_id", padId); field(digest, "owner_id", ownerId);
        field(digest, "preferred_surface_y", preferredSurfaceY);
        field(digest, "minimum_x", bounds.minimumX()); field(digest, "maximum_x_exclusive", bounds.maximumXExclusive());
        field(digest, "minimum_z", bounds.minimumZ()); field(digest, "maximum_z_exclusive", bounds.maximumZExclusive());
        field(digest, "foundation_top_offset_from_surface", topOffset);
        field(digest, "maximum_depth", maximumDepth);
        field(digest, "catalog_building_evidence_root_sha256", catalogEvidenceRoot);
        field(digest, "natural_terrain_profile_root_sha256", terrainProfileRoot);
        return HexFormat.of().formatHex(digest.digest());
    }
    /**
     * The construction label depends only on whether retained water is present. Each list's count
     * is hashed before its items, so list boundaries cannot shift between lists.
     */
    private static String componentRoot(
            final List<NaturalTerrainProfile.Cell> columns, final List<BearingRingColumn> bearingRing,
            final List<WriteCell> writeCells, final List<RetainedWaterColumn> retainedWaterColumns
    ) {
        final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", COMPONENT_SCHEMA);
        field(digest, "construction", retainedWaterColumns.isEmpty()
                ? "DRY_POCKET" : "FOOTPRINT_WATER_ROOF");
        field(digest, "retained_water_count", retainedWaterColumns.size());
        for (final RetainedWaterColumn column : retainedWaterColumns) {
            field(digest, "retained_water_x", column.cell().x());
            field(digest, "retained_water_z", column.cell().z());
            field(digest, "water_top_y", column.waterTopY());
            field(digest, "retained_water_y", column.retainedWaterY());
            field(digest, "retained_underlay_substrate", column.retainedSubstrate().name());
        }
        field(digest, "column_count", columns.size());
        for (final NaturalTerrainProfile.Cell cell : columns) { field(digest, "column_x", cell.x()); field(digest, "column_z", cell.z()); }
        field(digest, "bearing_ring_count", bearingRing.size());
        for (final BearingRingColumn column : bearingRing) {
            field(digest, "bearing_ring_x", column.cell().x());
            field(digest, "bearing_ring_z", column.cell().z()); field(digest, "bearing_ring_y", column.bearingY());
        }
        field(digest, "write_count", writeCells.size());
        for (final WriteCell cell : writeCells) {
            field(digest, "write_x", cell.x()); field(digest, "write_y", cell.y());
            field(digest, "write_z", cell.z());
            field(digest, "write_observed_substrate", cell.observedSubstrate().name());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
    /**
     * Commits to components only through their roots and count, so any change inside a component
     * reaches the plan through that component's root.
     */
    private static String planRoot(
            final String padId, final String ownerId, final int surfaceY, final int foundationTopY,
            final Bounds bounds, final int maximumDepth,
            final String specificationRootSha256, final String catalogEvidenceRoot,
            final String terrainProfileRoot, final List<Component> components, final long actualWriteCount
    ) {
        final MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        field(digest, "schema", PLAN_SCHEMA); field(digest, "pad_id", padId); field(digest, "owner_id", ownerId);
        field(digest, "surface_y", surfaceY); field(digest, "foundation_top_y", foundationTopY);
        field(digest, "foundation_minimum_x", bounds.minimumX()); field(digest, "foundation_maximum_x_exclusive", bounds.maximumXExclusive());
        field(digest, "foundation_minimum_z", bounds.minimumZ()); field(digest, "foundation_maximum_z_exclusive", bounds.maximumZExclusive());
        field(digest, "maximum_depth", maximumDepth); field(digest, "specification_root_sha256", specificationRootSha256);
        field(digest, "catalog_building_evidence_root_sha256", catalogEvidenceRoot);
        field(digest, "natural_terrain_profile_root_sha256", terrainProfileRoot);
        field(digest, "component_count", components.size());
        components.forEach(component -> field(digest, "component_root_sha256", component.rootSha256()));
        field(digest, "actual_write_count", actualWriteCount);
        return HexFormat.of().formatHex(digest.digest());
    }
    /**
     * Breadth-first search from the first column over the four cardinal neighbours; the result is
     * true only if every column is reached. For example, (0, 0) and (1, 1) touch only diagonally,
     * so the result is false.
     */
    private static boolean cardinallyConnected(final List<NaturalTerrainProfile.Cell> columns) {
        if (columns.isEmpty()) return false;
        final Set<NaturalTerrainProfile.Cell> remaining = new HashSet<>(columns);
        final ArrayDeque<NaturalTerrainProfile.Cell> queue = new ArrayDeque<>();
        final NaturalTerrainProfile.Cell first = columns.getFirst();
        remaining.remove(first); queue.add(first);
        while (!queue.isEmpty()) {
            final NaturalTerrainProfile.Cell cell = queue.removeFirst();
            for (final NaturalTerrainProfile.Cell neighbour : List.of(
                    new NaturalTerrainProfile.Cell(Math.subtractExact(cell.x(), 1), cell.z()),
                    new NaturalTerrainProfile.Cell(Math.addExact(cell.x(), 1), cell.z()),
                    new NaturalTerrainProfile.Cell(cell.x(), Math.subtractExact(cell.z(), 1)),
                    new NaturalTerrainProfile.Cell(cell.x(), Math.addExact(cell.z(), 1)))) {
                if (remaining.remove(neighbour)) queue.addLast(neighbour);
            }
        }
        return remaining.isEmpty();
    }
    private static String requireDtcId(final String id, final String label) {
        // The id must be non-null, at most 256 characters, and match the fixed prefix and
        // lowercase character set. Anything else, null included, throws IllegalArgumentException.
        if (id != null && id.length() <= 256 && id.matches("b7_cities:[a-z0-9_./-]+")) return id;
        throw new IllegalArgumentException(label + " ID is not canonical DTC");
    }
    private static String requireRoot(final String root, final String label) {
        // Accepts exactly 64 lowercase hex characters, which is the form HexFormat.of() produces.
        if (root != null && root.matches("[0-9a-f]{64}")) return root;
        throw new IllegalArgumentException(label + " root is not lowercase SHA-256");
    }
    /**
     * The name and the value are each length-prefixed, so adjacent fields cannot run together.
     */
    private static void field(final MessageDigest digest, final String name, final String value) {
        update(digest, name); update(digest, Objects.requireNonNull(value, name));
    }
    /**
     * Numbers are hashed as decimal text, so an int 7 hashes the same as the string "7" under the
     * same name.
     */
    private static void field(final MessageDigest digest, final String name, final int value) { field(digest, name, Integer.toString(value)); }
    private static void field(final MessageDigest digest, final String name, final long value) { field(digest, name, Long.toString(value)); }
    /**
     * Writes a 4-byte big-endian length and then the UTF-8 bytes; "ab" becomes 00 00 00 02
     * followed by its two bytes. This length prefix keeps ("ab", "c") distinct from ("a", "bc").
     */
    private static void update(final MessageDigest digest, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update((byte) (bytes.length >>> 24)); digest.update((byte) (bytes.length >>> 16));
        digest.update((byte) (bytes.length >>> 8)); digest.update((byte) bytes.length);
        digest.update(bytes);
    }
    /**
     * Every validation failure in this class goes through here and surfaces as
     * IllegalArgumentException with the given message.
     */
    private static void require(final boolean condition, final String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
