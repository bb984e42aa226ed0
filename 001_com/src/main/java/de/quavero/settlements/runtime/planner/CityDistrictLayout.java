/*
 * Builds an immutable, checked description of a settlement city plan: districts made of road and
 * plot cells, connectors that join districts along contiguous road paths, and reserved expansion
 * sockets. The compact constructor sorts each list by id and then applies version-specific rules:
 * schema, layout version, contract id, district count, exactly one main district, per-district
 * capacity, the C3 bridge palette and a connected district graph. Each nested record checks its
 * own fields when it is built, so the outer layout only receives checked parts. legacy() wraps one
 * road graph and its plots into a single-district layout.
 */
package de.quavero.settlements.runtime.planner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

public record CityDistrictLayout(int schemaVersion, int layoutVersion, String contractId,
                                 List<District> districts, List<Connector> connectors,
                                 List<ExpansionSocket> expansionSockets) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int LEGACY_LAYOUT_VERSION = 1;
    public static final int C0_LAYOUT_VERSION = 2;
    public static final int C1_LAYOUT_VERSION = 3;
    public static final int C2_LAYOUT_VERSION = 4;
    /**
     * The current version points at C2, yet the constructor also accepts C3 (8) as a separate
     * value, so versions 5 to 7 stay invalid.
     */
    public static final int CURRENT_LAYOUT_VERSION = C2_LAYOUT_VERSION;
    public static final int C3_LAYOUT_VERSION = 8;
    public static final String LEGACY_CONTRACT_ID = "b7_settlements:city_layout/legacy_v1";
    public static final String C0_CONTRACT_ID = "b7_settlements:city_layout/dynamic_districts_v2";
    public static final String C1_CONTRACT_ID = "b7_settlements:city_layout/terrain_districts_c1";
    public static final String C2_CONTRACT_ID = "b7_settlements:city_layout/compact_quarters_c2";
    public static final String CURRENT_CONTRACT_ID = C2_CONTRACT_ID;
    public static final String C3_CONTRACT_ID = "b7_settlements:city_layout/native_terrain_quarters_c3_envelope_v8";
    /**
     * This six-district cap applies to every version except C3. Legacy layouts use it too.
     */
    public static final int C2_MAXIMUM_DISTRICTS = 6;
    /**
     * This cap applies only when layoutVersion is C3_LAYOUT_VERSION.
     */
    public static final int MAXIMUM_DISTRICTS = 12;
    public static final int MAXIMUM_BUILDINGS_PER_DISTRICT = 12;
    public static final int MAXIMUM_DISTRICT_HEIGHT_DELTA = 10;

    /**
     * Validation order matters. The lists are sorted and null-checked before any count or id check
     * reads them, and the connectivity walk depends on that sorted order.
     */
    public CityDistrictLayout {
        if (schemaVersion != CURRENT_SCHEMA_VERSION) {
            throw new IllegalArgumentException("unsupported city layout schema");
        }
        // Because && binds tighter than ||, this accepts versions 1 through 4 and 8. A 0 is
        // rejected by the first test, and 5 is rejected because it is above 4 and is not 8.
        if (layoutVersion < LEGACY_LAYOUT_VERSION || layoutVersion > CURRENT_LAYOUT_VERSION
                && layoutVersion != C3_LAYOUT_VERSION) {
            throw new IllegalArgumentException("unsupported city layout version");
        }
        // The id must have the form namespace:path in lower case, for example
        // "b7_settlements:city_layout/legacy_v1". Null fails before the pattern is tried.
        if (contractId == null || !contractId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("city layout contract needs a canonical id");
        }
        districts = canonicalDistricts(districts);
        connectors = canonicalConnectors(connectors);
        expansionSockets = canonicalSockets(expansionSockets);
        final int maximumDistricts = layoutVersion == C3_LAYOUT_VERSION ? MAXIMUM_DISTRICTS
                : C2_MAXIMUM_DISTRICTS;
        // An empty district list is rejected here. As a result, mainDistrict() and the
        // connectivity walk's getFirst() always have an element to work with.
        if (districts.isEmpty() || districts.size() > maximumDistricts) {
            throw new IllegalArgumentException("city layout exceeds its versioned district limit");
        }
        final long mainCount = districts.stream()
                .filter(district -> district.role() == DistrictRole.MAIN)
                .count();
        if (mainCount != 1) {
            throw new IllegalArgumentException("city layout requires exactly one main district");
        }
        // Only dynamic versions (2, 3, 4 and 8) need a matching contract id per version, road
        // cells, capacity and connectivity. Version 1 only has to carry the legacy contract id.
        if (layoutVersion >= C0_LAYOUT_VERSION) {
            final String expectedContractId = switch (layoutVersion) {
                case C0_LAYOUT_VERSION -> C0_CONTRACT_ID;
                case C1_LAYOUT_VERSION -> C1_CONTRACT_ID;
                case C2_LAYOUT_VERSION -> C2_CONTRACT_ID;
                case C3_LAYOUT_VERSION -> C3_CONTRACT_ID;
                default -> throw new IllegalArgumentException("unsupported dynamic layout version");
            };
            if (!expectedContractId.equals(contractId)) {
                throw new IllegalArgumentException("dynamic city layout contract id drifted");
            }
            for (final District district : districts) {
                if (district.roadCells().isEmpty() || district.maximumBuildings() < 1) {
                    throw new IllegalArgumentException(
                            "dynamic district requires roads and building capacity");
                }
                // Together with the check above, each dynamic district's capacity must lie in
                // 1..12. C3 raises the lower bound to 4.
                if (district.maximumBuildings() > MAXIMUM_BUILDINGS_PER_DISTRICT) {
                    throw new IllegalArgumentException(
                            "district exceeds twelve-building ceiling");
                }
                if (layoutVersion == C3_LAYOUT_VERSION && district.maximumBuildings() < 4) {
                    throw new IllegalArgumentException("C3 district requires at least four plots");
                }
            }
            // The bridge palette is checked only for C3. Connectors in earlier dynamic versions
            // only need the geometric BridgeRule checks.
            if (layoutVersion == C3_LAYOUT_VERSION) {
                connectors.forEach(connector -> requireCurrentBridgeMaterials(connector.bridgeRule()));
            }
            validateConnectivity(districts, connectors);
        } else if (!LEGACY_CONTRACT_ID.equals(contractId)) {
            throw new IllegalArgumentException("legacy city layout contract id drifted");
        }
    }

    /**
     * The constructor requires exactly one MAIN in each layout, and any number of SATELLITE
     * districts up to the version limit.
     */
    public enum DistrictRole { MAIN, SATELLITE }

    /**
     * Uses the fixed id "legacy_core" for the single district. Plot cells are collected into a
     * set, so duplicate cells count once. The capacity is the placement count, raised to 1 when it
     * is 0. District then rejects a capacity above a non-empty plot count: 3 distinct plot cells
     * with 5 placements throws.
     */
    public static CityDistrictLayout legacy(final RoadGraph graph, final List<Plot> plots,
                                            final List<BuildingPlacement> placements) {
        Objects.requireNonNull(graph, "legacy road graph");
        Objects.requireNonNull(plots, "legacy plots");
        Objects.requireNonNull(placements, "legacy buildings");
        final Set<GridPos> mainPlots = plots.stream().map(Plot::cell).collect(Collectors.toSet());
        return new CityDistrictLayout(CURRENT_SCHEMA_VERSION, LEGACY_LAYOUT_VERSION, LEGACY_CONTRACT_ID,
                List.of(new District("legacy_core", DistrictRole.MAIN, graph.cells(), mainPlots,
                        Math.max(1, placements.size()))),
                List.of(), List.of());
    }

    /**
     * Returns true for versions 2, 3, 4 and 8, which are exactly the versions whose extra checks
     * the constructor runs.
     */
    public boolean dynamic() { return layoutVersion >= C0_LAYOUT_VERSION; }

    /** Accepts either the DTC V2 deck palette or the vanilla fallback, with iron railings and vanilla structure. */
    private static void requireCurrentBridgeMaterials(final BridgeRule bridgeRule) {
        // These comparisons can use plain equals because BridgeRule has already trimmed and
        // lower-cased every block id.
        final boolean dtcV2 = bridgeRule.asphaltBlockId().equals("b7_settlements:city_asphalt_v2")
                && bridgeRule.sidewalkBlockId().equals("b7_settlements:city_sidewalk_v2");
        final boolean vanillaFallback =
                bridgeRule.asphaltBlockId().equals("minecraft:polished_andesite")
                        && bridgeRule.sidewalkBlockId().equals("minecraft:smooth_stone");
        // Railings must be iron bars in both palettes. Structural blocks are only checked for the
        // minecraft namespace, so BridgeRule.approved() passes through the DTC V2 branch.
        final boolean currentPalette = (dtcV2 || vanillaFallback)
                && bridgeRule.railingBlockId().equals("minecraft:iron_bars")
                && bridgeRule.structuralBlockIds().stream()
                .allMatch(id -> id.startsWith("minecraft:"));
        if (!currentPalette) {
            throw new IllegalArgumentException(
                    "C3 bridge materials must use the exact DTC V2 deck palette or frozen vanilla metadata");
        }
    }

    /**
     * The result is the sum of district capacities. With at most 12 districts of at most 12
     * buildings each, it stays at or below 144.
     */
    public int maximumPlannedBuildings() {
        return districts.stream().mapToInt(District::maximumBuildings).sum();
    }

    /**
     * orElseThrow cannot fire on a constructed layout, because the constructor already demanded
     * exactly one MAIN district.
     */
    public District mainDistrict() {
        return districts.stream().filter(district -> district.role() == DistrictRole.MAIN).findFirst()
                .orElseThrow();
    }

    /**
     * A cell shared by several connectors, for example at a junction, appears once in the result.
     * The returned set cannot be modified.
     */
    public Set<GridPos> connectorRoadCells() {
        final LinkedHashSet<GridPos> cells = new LinkedHashSet<>();
        connectors.forEach(connector -> cells.addAll(connector.orderedRoadCells()));
        return Set.copyOf(cells);
    }

    /**
     * Rejects null lists and null elements. The result is sorted by id, so the layout's district
     * order does not depend on the caller's input order, and toList makes it unmodifiable.
     */
    private static List<District> canonicalDistricts(final List<District> values) {
        return Objects.requireNonNull(values, "city districts").stream()
                .map(value -> Objects.requireNonNull(value, "city district"))
                .sorted(Comparator.comparing(District::id))
                .toList();
    }

    private static List<Connector> canonicalConnectors(final List<Connector> values) {
        return Objects.requireNonNull(values, "city district connectors").stream()
                .map(value -> Objects.requireNonNull(value, "city district connector"))
                .sorted(Comparator.comparing(Connector::id))
                .toList();
    }

    private static List<ExpansionSocket> canonicalSockets(final List<ExpansionSocket> values) {
        return Objects.requireNonNull(values, "city expansion sockets").stream()
                .map(value -> Objects.requireNonNull(value, "city expansion socket"))
                .sorted(Comparator.comparing(ExpansionSocket::id))
                .toList();
    }

    /** A breadth-first walk from the first district must reach every district through the connectors. */
    private static void validateConnectivity(final List<District> districts,
                                             final List<Connector> connectors) {
        final Set<String> ids = new HashSet<>();
        districts.forEach(district -> {
            // The ids set doubles as the node list for the adjacency map built below.
            if (!ids.add(district.id())) {
                throw new IllegalArgumentException("duplicate district id");
            }
        });
        // This rejects connectors on a single-district layout before any endpoint lookup. A
        // connector there could only be a self-loop or point to an unknown district.
        if (districts.size() == 1 && !connectors.isEmpty()) {
            throw new IllegalArgumentException("single district cannot have inter-district connectors");
        }
        if (districts.size() > 1 && connectors.size() < districts.size() - 1) {
            throw new IllegalArgumentException("district connector graph is disconnected");
        }
        final Map<String, Set<String>> adjacency = new HashMap<>();
        ids.forEach(id -> adjacency.put(id, new HashSet<>()));
        final Set<String> connectorIds = new HashSet<>();
        for (final Connector connector : connectors) {
            if (!connectorIds.add(connector.id())) {
                throw new IllegalArgumentException("duplicate district connector id");
            }
            // Both endpoints must be known districts and must differ. Self-loops are refused, and
            // adjacency.get below never returns null.
            if (!ids.contains(connector.fromDistrictId()) || !ids.contains(connector.toDistrictId())
                    || connector.fromDistrictId().equals(connector.toDistrictId())) {
                throw new IllegalArgumentException("connector references invalid districts");
            }
            // Edges are added in both directions, so connector direction does not affect
            // reachability. Parallel connectors between the same pair merge into one set entry.
            adjacency.get(connector.fromDistrictId()).add(connector.toDistrictId());
            adjacency.get(connector.toDistrictId()).add(connector.fromDistrictId());
        }

        final Set<String> visited = new HashSet<>();
        final ArrayList<String> pending = new ArrayList<>();
        // The walk starts from the first district by sorted id, which need not be the MAIN one.
        // Since the walk proves that every district is reachable, the start point does not change
        // the outcome.
        pending.add(districts.getFirst().id());
        // pending acts as a queue, and cursor is its head. An id can be queued more than once, but
        // visited.add lets only its first appearance expand its neighbours. Sorting the neighbours
        // keeps the visit order the same on every run.
        for (int cursor = 0; cursor < pending.size(); cursor++) {
            final String id = pending.get(cursor);
            if (visited.add(id)) {
                adjacency.get(id).stream().sorted().forEach(pending::add);
            }
        }
        if (visited.size() != districts.size()) {
            throw new IllegalArgumentException("district connector graph is disconnected");
        }
    }

    /**
     * A district's road cells and plot cells are separate sets. ownsPlot matches only against the
     * plot cells.
     */
    public record District(String id, DistrictRole role, Set<GridPos> roadCells,
                           Set<GridPos> plotCells, int maximumBuildings) {
        public District {
            if (id == null || id.isBlank()) throw new IllegalArgumentException("district id is required");
            Objects.requireNonNull(role, "district role");
            roadCells = canonicalCells(roadCells, "district road cells");
            plotCells = canonicalCells(plotCells, "district plot cells");
            // A capacity of 0 is allowed here, but dynamic layouts reject it in the outer
            // constructor.
            if (maximumBuildings < 0) {
                throw new IllegalArgumentException("district building capacity cannot be negative");
            }
            // The capacity cap applies only when plots exist. A district with no plot cells may
            // declare any non-negative capacity.
            if (maximumBuildings > plotCells.size() && !plotCells.isEmpty()) {
                throw new IllegalArgumentException("district capacity exceeds its plots");
            }
        }

        public boolean ownsPlot(final Plot plot) {
            return plotCells.contains(plot.cell());
        }
    }

    public enum ExpansionRole { NORMAL_DISTRICT, TIER_SIX_DISTRICT, LARGE_EXTERNAL_STRUCTURE }

    public record Connector(String id, String fromDistrictId, String toDistrictId,
                            List<GridPos> orderedRoadCells, int maximumHeightDelta,
                            BridgeRule bridgeRule) {
        public Connector {
            if (id == null || id.isBlank() || fromDistrictId == null || fromDistrictId.isBlank()
                    || toDistrictId == null || toDistrictId.isBlank()) {
                throw new IllegalArgumentException("connector identity is required");
            }
            Objects.requireNonNull(orderedRoadCells, "ordered connector road cells");
            // List.copyOf rejects null cells and freezes the path, so the contiguity check below
            // stays valid after construction.
            orderedRoadCells = List.copyOf(orderedRoadCells);
            if (orderedRoadCells.size() < 2) {
                throw new IllegalArgumentException("connector requires at least two road cells");
            }
            // Neighbouring cells must differ by exactly one grid step on x or z. For example,
            // (0,0) to (1,0) passes. A diagonal step from (0,0) to (1,1) gives distance 2, and a
            // repeated cell gives 0, so both fail.
            for (int i = 1; i < orderedRoadCells.size(); i++) {
                final GridPos previous = orderedRoadCells.get(i - 1);
                final GridPos current = orderedRoadCells.get(i);
                final int distance = Math.abs(previous.x() - current.x()) + Math.abs(previous.z() - current.z());
                if (distance != 1) {
                    throw new IllegalArgumentException("connector road path is not contiguous");
                }
            }
            if (maximumHeightDelta < 0 || maximumHeightDelta > MAXIMUM_DISTRICT_HEIGHT_DELTA) {
                throw new IllegalArgumentException("connector height delta is outside 0..10");
            }
            bridgeRule = Objects.requireNonNull(bridgeRule, "connector bridge rule");
        }

        /**
         * The run counts steps between cells, not the cells themselves. A path of 5 cells on a
         * grid size of 8 gives 4 × 8 = 32 blocks. multiplyExact throws ArithmeticException instead
         * of wrapping on overflow.
         */
        public int horizontalRunBlocks(final int gridSize) {
            if (gridSize <= 0) throw new IllegalArgumentException("grid size must be positive");
            return Math.multiplyExact(orderedRoadCells.size() - 1, gridSize);
        }

        /**
         * A rise is accepted only if it stays within this connector's cap and the run is long
         * enough for the slope. Delta 4 at 8 blocks per vertical block needs at least 32
         * horizontal blocks, so the 5-cell, grid-8 path above just qualifies. A negative delta or
         * ratio returns false instead of throwing.
         */
        public boolean supportsHeightDelta(final int delta, final int gridSize,
                                           final int horizontalBlocksPerVerticalBlock) {
            if (delta < 0 || horizontalBlocksPerVerticalBlock <= 0) return false;
            return delta <= maximumHeightDelta
                    && horizontalRunBlocks(gridSize) >= Math.multiplyExact(delta, horizontalBlocksPerVerticalBlock);
        }
    }

    public record BridgeRule(boolean enabled, int minimumWaterSpan, int maximumWaterSpan,
                             int maximumPierDepth, int maximumBankHeightDifference,
                             int minimumPillarSpacing, int maximumPillarSpacing,
                             int maximumBridgesPerConnector, String asphaltBlockId,
                             String sidewalkBlockId, String railingBlockId,
                             List<String> structuralBlockIds, String visualReference) {
        public static final String APPROVED_REFERENCE = "exec-b7e53602-ac7a-40d7-b339-d3a99bf6b33c";

        public BridgeRule {
            // Allowed ranges are: water span 1..32 with minimum ≤ maximum, pier depth 1..32, bank
            // height difference 0..2, pillar spacing 8..12 with minimum ≤ maximum, and 1..3
            // bridges per connector. The enabled flag is not checked.
            if (minimumWaterSpan < 1 || maximumWaterSpan < minimumWaterSpan || maximumWaterSpan > 32
                    || maximumPierDepth < 1 || maximumPierDepth > 32
                    || maximumBankHeightDifference < 0 || maximumBankHeightDifference > 2
                    || minimumPillarSpacing < 8 || maximumPillarSpacing < minimumPillarSpacing
                    || maximumPillarSpacing > 12 || maximumBridgesPerConnector < 1
                    || maximumBridgesPerConnector > 3) {
                throw new IllegalArgumentException("bridge geometry is outside its bounded contract");
            }
            final String asphalt = resourceId(asphaltBlockId, "bridge asphalt");
            final String sidewalk = resourceId(sidewalkBlockId, "bridge sidewalk");
            final String railing = resourceId(railingBlockId, "bridge railing");
            Objects.requireNonNull(structuralBlockIds, "bridge structural blocks");
            // Structural ids are canonicalized first and then deduplicated, so "
            // Minecraft:Stone_Bricks" and "minecraft:stone_bricks" collapse into one entry, and
            // the first one's position is kept.
            final List<String> structural = structuralBlockIds.stream()
                    .map(id -> resourceId(id, "bridge structural block"))
                    .distinct().toList();
            if (structural.isEmpty()) throw new IllegalArgumentException("bridge needs structural blocks");
            if (!APPROVED_REFERENCE.equals(visualReference)) {
                throw new IllegalArgumentException("bridge visual reference drifted");
            }
            // The components are reassigned only after every check has passed. The stored ids are
            // therefore always in their trimmed, lower-case form.
            asphaltBlockId = asphalt;
            sidewalkBlockId = sidewalk;
            railingBlockId = railing;
            structuralBlockIds = structural;
        }

        /**
         * These values sit inside every bound above and use the DTC V2 deck ids, so the result
         * also passes the C3 palette check.
         */
        public static BridgeRule approved() {
            return new BridgeRule(true, 4, 32, 32, 2, 8, 12, 3,
                    "b7_settlements:city_asphalt_v2", "b7_settlements:city_sidewalk_v2",
                    "minecraft:iron_bars",
                    List.of("minecraft:stone_bricks", "minecraft:cracked_stone_bricks",
                            "minecraft:mossy_stone_bricks", "minecraft:polished_andesite"),
                    APPROVED_REFERENCE);
        }
    }

    public record ExpansionSocket(String id, ExpansionRole role, String districtId,
                                  GridPos roadCell, CardinalDirection outward,
                                  int reservedRadiusBlocks) {
        public ExpansionSocket {
            if (id == null || id.isBlank() || districtId == null || districtId.isBlank()) {
                throw new IllegalArgumentException("expansion socket identity is required");
            }
            Objects.requireNonNull(role, "expansion socket role");
            Objects.requireNonNull(roadCell, "expansion socket road cell");
            Objects.requireNonNull(outward, "expansion socket direction");
            // The reserved radius must be between 48 and 512 blocks, inclusive.
            if (reservedRadiusBlocks < 48 || reservedRadiusBlocks > 512) {
                throw new IllegalArgumentException("expansion socket radius is outside 48..512");
            }
        }
    }

    /**
     * Null sets and null cells are rejected, and duplicates collapse. The TreeSet relies on the
     * natural ordering of GridPos, and the returned copy cannot be modified.
     */
    private static Set<GridPos> canonicalCells(final Set<GridPos> values, final String name) {
        Objects.requireNonNull(values, name);
        final TreeSet<GridPos> cells = new TreeSet<>();
        values.forEach(value -> cells.add(Objects.requireNonNull(value, name)));
        return Set.copyOf(cells);
    }

    private static String resourceId(final String value, final String name) {
        // Surrounding whitespace and case are normalized before matching, so " Minecraft:Iron_Bars
        // " becomes "minecraft:iron_bars". A null value fails the same pattern check as malformed
        // text.
        final String canonical = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!canonical.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(name + " needs a canonical registry id");
        }
        return canonical;
    }
}
