/*
 * Turns a set of settlement layouts into a per-column terrain plan. Each column within 32 blocks
 * of a city chunk, and each gateway or road-terminal column, gets a target ground Y: the city
 * plane at distance 0, and a smootherstep blend toward the natural surface farther out.
 * projectWhile validates and sorts the layouts, merges influences so the nearest city owns each
 * column, and rejects overlapping cores, gateways and handoffs. It then builds distance-0 columns
 * without sampling the surface, and builds transition columns afterward in chunk order, letting a
 * predicate abort. The immutable result holds row-span reservations and a SHA-256 identity over
 * the seed, layouts, terminals and columns, all addressed through a packed long coordinate key.
 */
package com.ixnovik.cities.city.terrain.v4;

import com.ixnovik.cities.city.gateway.NaturalSettlementGatewayTerminals;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Instances are created only by the static projection methods and hold unmodifiable copies of
 * everything they were built from.
 */
public final class DtcV4AdditionalCityTerrainPlan {

    public static final String SCHEMA = "dtc-cities:v4-additional-city-terrain:v1";
    public static final int SCHEMA_VERSION = 1;

    private static final int CHUNK_SIZE = 16;
    /**
     * Columns farther than this from a chunk's edge, after rounding the Euclidean distance up, get
     * no influence. The same value is the full blend length and the upper bound of
     * Influence.distance.
     */
    private static final int TRANSITION_BLOCKS = 32;
    /**
     * The schema string plus a NUL byte is fed first into every identity digest, which keeps these
     * hashes apart from digests of other inputs.
     */
    private static final byte[] IDENTITY_DOMAIN = (SCHEMA + '\0').getBytes(StandardCharsets.UTF_8);

    /**
     * Consulted only for transition columns (distance above 0). Any result outside -64..319 makes
     * projection throw.
     */
    @FunctionalInterface
    public interface NaturalSurface {
        int groundY(int blockX, int blockZ);
    }

    /**
     * The compact constructor rejects a Y outside -64..319, a null owner, and a column flagged as
     * both core and gateway. Every gateway column is also claimed as a handoff, so projectWhile's
     * handoff-versus-core check normally rejects such a column first.
     */
    public record PlannedColumn(
            int blockX,
            int blockZ,
            int targetGroundY,
            String cityId,
            boolean core,
            boolean gateway
    ) {
        public PlannedColumn {
            requireGroundY(targetGroundY, "additional-city target ground");
            cityId = Objects.requireNonNull(cityId, "additional-city column owner");
            if (core && gateway) throw new IllegalArgumentException(
                    "Additional-city column cannot be both core and gateway"
            );
        }
    }

    /**
     * Inclusive run of X values on one Z row; a single column has minX == maxX.
     */
    public record RowSpan(int z, int minX, int maxX) {
        public RowSpan {
            if (minX > maxX) throw new IllegalArgumentException("Additional-city row span is inverted");
        }
    }

    private final long worldSeed;
    private final Map<String, NaturalSettlementLayout> layoutsById;
    private final Map<String, List<NaturalSettlementGatewayTerminals.Terminal>> gatewayTerminalsByCity;
    /**
     * Kept as a TreeMap copy, so iteration follows ascending keys: X signed first, then Z compared
     * as unsigned 32 bits, which puts negative Z after non-negative Z.
     */
    private final Map<Long, PlannedColumn> columnsByCoordinate;
    private final List<RowSpan> coreReservations;
    private final List<RowSpan> gatewayReservations;
    private final List<RowSpan> structureReservations;
    private final List<RowSpan> terrainReservations;
    /**
     * Lowercase hex SHA-256, validated by the constructor.
     */
    private final String bindingIdentity;

    /**
     * Map.copyOf does not keep the LinkedHashMap insertion order, so the iteration order of
     * layoutsById and gatewayTerminalsByCity is unspecified. Map.copyOf also rejects null keys and
     * values.
     */
    private DtcV4AdditionalCityTerrainPlan(
            long worldSeed,
            Map<String, NaturalSettlementLayout> layoutsById,
            Map<String, List<NaturalSettlementGatewayTerminals.Terminal>> gatewayTerminalsByCity,
            Map<Long, PlannedColumn> columnsByCoordinate,
            List<RowSpan> coreReservations,
            List<RowSpan> gatewayReservations,
            List<RowSpan> structureReservations,
            List<RowSpan> terrainReservations,
            String bindingIdentity
    ) {
        this.worldSeed = worldSeed;
        this.layoutsById = Map.copyOf(layoutsById);
        LinkedHashMap<String, List<NaturalSettlementGatewayTerminals.Terminal>> copiedTerminals =
                new LinkedHashMap<>();
        gatewayTerminalsByCity.forEach((cityId, terminals) -> {
            copiedTerminals.put(cityId, List.copyOf(terminals));
        });
        this.gatewayTerminalsByCity = Map.copyOf(copiedTerminals);
        this.columnsByCoordinate = Collections.unmodifiableMap(new TreeMap<>(columnsByCoordinate));
        this.coreReservations = List.copyOf(coreReservations);
        this.gatewayReservations = List.copyOf(gatewayReservations);
        this.structureReservations = List.copyOf(structureReservations);
        this.terrainReservations = List.copyOf(terrainReservations);
        this.bindingIdentity = requireSha256(bindingIdentity);
    }

    /**
     * Runs projectWhile with a predicate that accepts every column, so an empty result cannot
     * occur under normal input. It throws the same validation exceptions as projectWhile.
     */
    public static DtcV4AdditionalCityTerrainPlan project(
            Collection<NaturalSettlementLayout> layouts,
            NaturalSurface naturalSurface
    ) {
        return projectWhile(layouts, naturalSurface, column -> true).orElseThrow(
                () -> new IllegalStateException("Unbounded additional-city projection stopped unexpectedly")
        );
    }

    /**
     * Returns empty as soon as shouldContinue rejects a column, discarding all work done so far.
     * The predicate first sees distance-0 columns in HashMap order, then transition columns in
     * chunk-first order.
     */
    public static Optional<DtcV4AdditionalCityTerrainPlan> projectWhile(
            Collection<NaturalSettlementLayout> layouts,
            NaturalSurface naturalSurface,
            Predicate<PlannedColumn> shouldContinue
    ) {
        List<NaturalSettlementLayout> ordered = List.copyOf(
                Objects.requireNonNull(layouts, "additional-city layouts")
        );
        NaturalSurface surface = Objects.requireNonNull(naturalSurface, "constructive natural surface");
        Predicate<PlannedColumn> onEveryColumn = Objects.requireNonNull(
                shouldContinue,
                "projection column continuation"
        );
        if (ordered.isEmpty()) {
            throw new IllegalArgumentException("Additional-city terrain plan is empty");
        }
        // Sorting by city ID fixes the merge order, picks which layout supplies the seed, and sets
        // the insertion order of layoutsById, which the identity digest iterates. Duplicate IDs
        // end up next to each other and are rejected below.
        ordered = ordered.stream()
                .peek(layout -> Objects.requireNonNull(layout, "additional-city layout"))
                .sorted(Comparator.comparing(NaturalSettlementLayout::cityId))
                .toList();

        // The first layout after sorting sets the seed that every other layout must match.
        long seed = ordered.getFirst().worldSeed();
        LinkedHashMap<String, NaturalSettlementLayout> layoutsById = new LinkedHashMap<>();
        LinkedHashMap<String, List<NaturalSettlementGatewayTerminals.Terminal>> gatewayTerminals =
                new LinkedHashMap<>();
        HashMap<Long, Influence> influences = new HashMap<>();
        HashSet<Long> cores = new HashSet<>();
        HashMap<Long, String> gatewayOwners = new HashMap<>();
        HashMap<Long, String> gatewayHandoffOwners = new HashMap<>();

        for (NaturalSettlementLayout layout : ordered) {
            if (layout.worldSeed() != seed) throw new IllegalArgumentException(
                    "Additional-city layouts do not share one world seed"
            );
            if (!layout.hasStoredCityGroundY()) {
                throw new IllegalArgumentException(
                        "V4 additional city has no persisted construction plane: " + layout.cityId()
                );
            }
            if (layoutsById.putIfAbsent(layout.cityId(), layout) != null) {
                throw new IllegalArgumentException(
                        "Duplicate V4 additional-city identity " + layout.cityId()
                );
            }
            // Terminals are derived once per layout and reused both for influence stamping and for
            // the stored plan and its identity.
            List<NaturalSettlementGatewayTerminals.Terminal> terminals =
                    NaturalSettlementGatewayTerminals.derive(layout);
            gatewayTerminals.put(layout.cityId(), terminals);
            addLayoutInfluence(
                    layout,
                    terminals,
                    influences,
                    cores,
                    gatewayOwners,
                    gatewayHandoffOwners
            );
        }
        // This check runs only after all layouts are merged, because one city's handoff can land
        // on a core added by a later layout. Since gateway columns are also handoffs, this keeps
        // gateway columns out of every core.
        for (Map.Entry<Long, String> gatewayHandoff : gatewayHandoffOwners.entrySet()) {
            if (cores.contains(gatewayHandoff.getKey())) {
                throw new IllegalArgumentException(
                        "V4 additional-city handoff overlaps a city core at "
                                + unpackX(gatewayHandoff.getKey()) + ","
                                + unpackZ(gatewayHandoff.getKey())
                );
            }
        }

        TreeMap<Long, PlannedColumn> columns = new TreeMap<>();
        List<Map.Entry<Long, Influence>> transitionColumns = new ArrayList<>();
        // A distance-0 column takes the owning city's plane directly and needs no surface sample;
        // every other column is deferred to the second pass.
        for (Map.Entry<Long, Influence> entry : influences.entrySet()) {
            Influence influence = entry.getValue();
            if (influence.distance() != 0) {
                transitionColumns.add(entry);
                continue;
            }
            int blockX = unpackX(entry.getKey());
            int blockZ = unpackZ(entry.getKey());
            PlannedColumn column = new PlannedColumn(
                    blockX,
                    blockZ,
                    influence.cityGroundY(),
                    influence.cityId(),
                    cores.contains(entry.getKey()),
                    gatewayOwners.containsKey(entry.getKey())
            );
            if (!onEveryColumn.test(column)) return Optional.empty();
            columns.put(entry.getKey(), column);
        }

        // Sorting by chunk X, then chunk Z, then full key groups the surface samples per chunk. It
        // also makes their order repeatable regardless of HashMap iteration.
        transitionColumns.sort((first, second) -> compareChunkFirst(
                first.getKey(),
                second.getKey()
        ));
        for (Map.Entry<Long, Influence> entry : transitionColumns) {
            int blockX = unpackX(entry.getKey());
            int blockZ = unpackZ(entry.getKey());
            Influence influence = entry.getValue();
            int naturalGroundY = surface.groundY(blockX, blockZ);
            requireGroundY(naturalGroundY, "constructive natural surface");
            // Example: plane 64, natural 80, distance 16 gives progress 0.5, eased 0.5, target 72;
            // at distance 32 the target reaches 80.
            PlannedColumn column = new PlannedColumn(
                    blockX,
                    blockZ,
                    blend(
                            influence.cityGroundY(),
                            naturalGroundY,
                            influence.distance()
                    ),
                    influence.cityId(),
                    cores.contains(entry.getKey()),
                    gatewayOwners.containsKey(entry.getKey())
            );
            if (!onEveryColumn.test(column)) return Optional.empty();
            columns.put(entry.getKey(), column);
        }

        List<RowSpan> coreSpans = rowSpans(cores);
        List<RowSpan> gatewaySpans = rowSpans(gatewayOwners.keySet());
        // Structure reservations are the union of core and gateway columns. Road-terminal columns
        // reach the terrain spans but not these.
        HashSet<Long> cityStructure = new HashSet<>(cores);
        cityStructure.addAll(gatewayOwners.keySet());
        List<RowSpan> structureSpans = rowSpans(cityStructure);
        List<RowSpan> terrainSpans = rowSpans(columns.keySet());
        // The identity sees layouts in sorted city-ID order and columns in key order, so equal
        // inputs give equal hashes.
        String identity = identity(seed, layoutsById, gatewayTerminals, columns);
        return Optional.of(new DtcV4AdditionalCityTerrainPlan(
                seed,
                layoutsById,
                gatewayTerminals,
                columns,
                coreSpans,
                gatewaySpans,
                structureSpans,
                terrainSpans,
                identity
        ));
    }

    /**
     * floorDiv puts negative coordinates in the right chunk; for example, X = -1 falls in chunk
     * -1, not 0. The final key comparison makes the order total.
     */
    private static int compareChunkFirst(long first, long second) {
        int firstChunkX = Math.floorDiv(unpackX(first), CHUNK_SIZE);
        int secondChunkX = Math.floorDiv(unpackX(second), CHUNK_SIZE);
        int order = Integer.compare(firstChunkX, secondChunkX);
        if (order != 0) return order;
        int firstChunkZ = Math.floorDiv(unpackZ(first), CHUNK_SIZE);
        int secondChunkZ = Math.floorDiv(unpackZ(second), CHUNK_SIZE);
        order = Integer.compare(firstChunkZ, secondChunkZ);
        return order != 0 ? order : Long.compare(first, second);
    }

    /**
     * For each chunk it scans the 16x16 square widened by 32 on every side and measures the
     * Euclidean distance to the square (0 inside), rounded up. Columns beyond 32 are dropped,
     * which rounds the corners. Example: 3 past maxX and 4 past maxZ gives 5; 32 past maxX and 1
     * past maxZ gives 32.02, rounded to 33, and is skipped. Gateway and road-terminal columns are
     * then forced to distance 0.
     */
    private static void addLayoutInfluence(
            NaturalSettlementLayout layout,
            List<NaturalSettlementGatewayTerminals.Terminal> terminals,
            Map<Long, Influence> influences,
            Set<Long> cores,
            Map<Long, String> gatewayColumns,
            Map<Long, String> gatewayHandoffOwners
    ) {
        for (CityChunk chunk : layout.shape().chunks()) {
            int chunkX = layout.absoluteChunkX(chunk);
            int chunkZ = layout.absoluteChunkZ(chunk);
            // The exact arithmetic throws ArithmeticException for chunk coordinates whose block
            // range would overflow int, instead of wrapping.
            int minX = Math.multiplyExact(chunkX, CHUNK_SIZE);
            int minZ = Math.multiplyExact(chunkZ, CHUNK_SIZE);
            int maxX = Math.addExact(minX, CHUNK_SIZE - 1);
            int maxZ = Math.addExact(minZ, CHUNK_SIZE - 1);
            for (int z = Math.subtractExact(minZ, TRANSITION_BLOCKS);
                    z <= Math.addExact(maxZ, TRANSITION_BLOCKS);
                    z++) {
                int zDistance = axisDistance(z, minZ, maxZ);
                for (int x = Math.subtractExact(minX, TRANSITION_BLOCKS);
                        x <= Math.addExact(maxX, TRANSITION_BLOCKS);
                        x++) {
                    int distance = (int) Math.ceil(Math.hypot(
                            axisDistance(x, minX, maxX),
                            zDistance
                    ));
                    if (distance > TRANSITION_BLOCKS) continue;
                    long key = coordinateKey(x, z);
                    // cores.add returns false when some city already made this column a core. That
                    // is only an error if the influence already recorded there belongs to another
                    // city, so touching or repeated chunks of one city are allowed.
                    if (distance == 0 && !cores.add(key)) {
                        Influence previous = influences.get(key);
                        if (previous != null && !previous.cityId().equals(layout.cityId())) {
                            throw new IllegalArgumentException(
                                    "V4 additional-city cores overlap at "
                                            + x + "," + z
                            );
                        }
                    }
                    Influence influence = new Influence(
                            layout.cityId(),
                            layout.cityGroundY(),
                            distance
                    );
                    // The nearest influence wins. Example: city A at distance 3 beats city B at
                    // distance 5 on the same column.
                    influences.merge(
                            key,
                            influence,
                            DtcV4AdditionalCityTerrainPlan::stronger
                    );
                }
            }
        }
        // A gateway column may be claimed more than once by the same city but never by two cities.
        // Each claim also registers a handoff and a distance-0 influence, so the column is planned
        // on a city plane without sampling the surface.
        for (NaturalSettlementGatewayTerminals.Terminal terminal : terminals) {
            for (NaturalSettlementGatewayTerminals.Column column : terminal.columns(9)) {
                long key = coordinateKey(column.x(), column.z());
                String previousOwner = gatewayColumns.putIfAbsent(key, layout.cityId());
                if (previousOwner != null && !previousOwner.equals(layout.cityId())) {
                    throw new IllegalArgumentException(
                            "V4 additional-city gateways overlap at "
                                    + column.x() + "," + column.z()
                    );
                }
                claimHandoff(
                        gatewayHandoffOwners,
                        key,
                        layout.cityId(),
                        column.x(),
                        column.z()
                );
                influences.merge(
                        key,
                        new Influence(layout.cityId(), layout.cityGroundY(), 0),
                        DtcV4AdditionalCityTerrainPlan::stronger
                );
            }
            // Road-terminal columns get a handoff and a distance-0 influence but are not marked as
            // gateway columns, so they stay out of gateway and structure reservations.
            for (NaturalSettlementGatewayTerminals.Column column :
                    terminal.roadTerminalColumns()) {
                long key = coordinateKey(column.x(), column.z());
                claimHandoff(
                        gatewayHandoffOwners,
                        key,
                        layout.cityId(),
                        column.x(),
                        column.z()
                );
                influences.merge(
                        key,
                        new Influence(layout.cityId(), layout.cityGroundY(), 0),
                        DtcV4AdditionalCityTerrainPlan::stronger
                );
            }
        }
    }

    /**
     * Keeps the first owner of a handoff column; a different city claiming it throws. The block
     * coordinates serve only the error message.
     */
    private static void claimHandoff(
            Map<Long, String> owners,
            long key,
            String cityId,
            int blockX,
            int blockZ
    ) {
        String previousOwner = owners.putIfAbsent(key, cityId);
        if (previousOwner != null && !previousOwner.equals(cityId)) {
            throw new IllegalArgumentException(
                    "V4 additional-city handoffs overlap at "
                            + blockX + "," + blockZ
            );
        }
    }

    // Nearer influence wins; ties go to the lexicographically smaller city ID.
    private static Influence stronger(Influence first, Influence second) {
        // This is used as a merge function, so the result must not depend on argument order; the
        // ID tiebreak ensures that.
        if (first.distance() != second.distance()) {
            return first.distance() < second.distance() ? first : second;
        }
        return first.cityId().compareTo(second.cityId()) <= 0 ? first : second;
    }

    // Smootherstep interpolation from the city plane towards the natural surface.
    private static int blend(int startY, int endY, int distance) {
        // Progress is clamped to 0..1. The quintic 6t^5 - 15t^4 + 10t^3 has zero slope at both
        // ends, so the ramp meets the city plane and the natural surface without a kink.
        if (distance == 0) return startY;
        double progress = Math.max(
                0.0,
                Math.min(1.0, distance / (double) TRANSITION_BLOCKS)
        );
        double eased = progress
                * progress
                * progress
                * (progress * (progress * 6.0 - 15.0) + 10.0);
        // eased stays within 0..1, so the result lies between the two Y values and therefore
        // inside the world bounds PlannedColumn checks.
        return (int) Math.round(startY + eased * (endY - startY));
    }

    /**
     * Groups keys by Z row in ascending order, then merges consecutive distinct X values into
     * runs. Example: row 5 with X {3, 4, 5, 8} gives spans (5, 3, 5) and (5, 8, 8).
     */
    private static List<RowSpan> rowSpans(Collection<Long> coordinates) {
        TreeMap<Integer, List<Integer>> rows = new TreeMap<>();
        for (long coordinate : coordinates) {
            rows.computeIfAbsent(unpackZ(coordinate), ignored -> new ArrayList<>())
                    .add(unpackX(coordinate));
        }
        ArrayList<RowSpan> spans = new ArrayList<>();
        rows.forEach((z, xs) -> {
            List<Integer> ordered = xs.stream().distinct().sorted().toList();
            if (ordered.isEmpty()) return;
            int start = ordered.getFirst();
            int end = start;
            for (int index = 1; index < ordered.size(); index++) {
                int x = ordered.get(index);
                // Adding 1L works in long, so an end of Integer.MAX_VALUE cannot wrap to
                // Integer.MIN_VALUE and join an unrelated run.
                if (x == end + 1L) {
                    end = x;
                    continue;
                }
                spans.add(new RowSpan(z, start, end));
                start = x;
                end = x;
            }
            spans.add(new RowSpan(z, start, end));
        });
        return List.copyOf(spans);
    }

    public long worldSeed() {
        return worldSeed;
    }

    /**
     * Backed by Map.copyOf, so the iteration order is unspecified; sort the IDs if order matters.
     */
    public Set<String> cityIds() {
        return layoutsById.keySet();
    }

    public NaturalSettlementLayout requireLayout(String cityId) {
        NaturalSettlementLayout layout = layoutsById.get(Objects.requireNonNull(cityId, "additional-city ID"));
        if (layout == null) throw new IllegalArgumentException(
                "Unknown V4 additional city " + cityId
        );
        return layout;
    }

    public List<NaturalSettlementGatewayTerminals.Terminal> gatewayTerminals(String cityId) {
        List<NaturalSettlementGatewayTerminals.Terminal> terminals =
                gatewayTerminalsByCity.get(Objects.requireNonNull(cityId, "additional-city ID"));
        if (terminals == null) throw new IllegalArgumentException(
                "Unknown V4 additional city " + cityId
        );
        return terminals;
    }

    /**
     * Values come in ascending key order, the same order the identity digest uses.
     */
    public Collection<PlannedColumn> plannedColumns() {
        return columnsByCoordinate.values();
    }

    /**
     * Each reservation list is ordered by ascending Z row, then ascending minX within a row.
     */
    public List<RowSpan> coreReservations() {
        return coreReservations;
    }

    public List<RowSpan> gatewayReservations() {
        return gatewayReservations;
    }

    public List<RowSpan> structureReservations() {
        return structureReservations;
    }

    public List<RowSpan> terrainReservations() {
        return terrainReservations;
    }

    /**
     * Empty for any column outside every city's 32-block influence and not on a gateway or
     * road-terminal column.
     */
    public OptionalInt targetGroundY(int blockX, int blockZ) {
        PlannedColumn column = columnsByCoordinate.get(coordinateKey(blockX, blockZ));
        return column == null
                ? OptionalInt.empty()
                : OptionalInt.of(column.targetGroundY());
    }

    public boolean isCoreColumn(int blockX, int blockZ) {
        PlannedColumn column = columnsByCoordinate.get(coordinateKey(blockX, blockZ));
        return column != null && column.core();
    }

    public boolean isGatewayColumn(int blockX, int blockZ) {
        PlannedColumn column = columnsByCoordinate.get(coordinateKey(blockX, blockZ));
        return column != null && column.gateway();
    }

    /**
     * Road-terminal columns that are not gateways count as unreserved here.
     */
    public boolean isReservedSurfaceColumn(int blockX, int blockZ) {
        PlannedColumn column = columnsByCoordinate.get(coordinateKey(blockX, blockZ));
        return column != null && (column.core() || column.gateway());
    }

    public String bindingIdentity() {
        return bindingIdentity;
    }

    public int transitionWidthBlocks() {
        return TRANSITION_BLOCKS;
    }

    /**
     * Hashes in fixed order: the domain prefix and seed; then, for each city in ID order, its
     * roots, anchor, plane Y, radius, chunk count, terminal count and 15 ints per terminal; then
     * every column in key order. Count and length prefixes keep variable-length parts from running
     * together.
     */
    private static String identity(
            long seed,
            Map<String, NaturalSettlementLayout> layoutsById,
            Map<String, List<NaturalSettlementGatewayTerminals.Terminal>> gatewayTerminalsByCity,
            Map<Long, PlannedColumn> columnsByCoordinate
    ) {
        MessageDigest digest = sha256();
        digest.update(IDENTITY_DOMAIN);
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(seed).array());
        layoutsById.forEach((cityId, layout) -> {
            update(digest, cityId);
            update(digest, layout.catalogRootSha256());
            update(digest, layout.cityPolicyRootSha256());
            digest.update(ByteBuffer.allocate(Integer.BYTES * 5)
                    .putInt(layout.anchorBlockX())
                    .putInt(layout.anchorBlockZ())
                    .putInt(layout.cityGroundY())
                    .putInt(layout.radiusBlocks())
                    .putInt(layout.shape().chunks().size())
                    .array());
            List<NaturalSettlementGatewayTerminals.Terminal> terminals =
                    gatewayTerminalsByCity.getOrDefault(cityId, List.of());
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(terminals.size()).array());
            for (NaturalSettlementGatewayTerminals.Terminal terminal : terminals) {
                update(digest, terminal.direction().name());
                digest.update(ByteBuffer.allocate(Integer.BYTES * 15)
                        .putInt(terminal.localStreet().x())
                        .putInt(terminal.localStreet().z())
                        .putInt(terminal.lastCityStation())
                        .putInt(terminal.firstOwnedStation())
                        .putInt(terminal.lastOwnedStation())
                        .putInt(terminal.firstExternalStation())
                        .putInt(terminal.lastExternalTerminalStation())
                        .putInt(terminal.ownedBounds().minX())
                        .putInt(terminal.ownedBounds().minZ())
                        .putInt(terminal.ownedBounds().maxX())
                        .putInt(terminal.ownedBounds().maxZ())
                        .putInt(terminal.roadTerminalBounds().minX())
                        .putInt(terminal.roadTerminalBounds().minZ())
                        .putInt(terminal.roadTerminalBounds().maxX())
                        .putInt(terminal.roadTerminalBounds().maxZ())
                        .array());
            }
        });
        columnsByCoordinate.forEach((key, column) -> {
            // Fourteen bytes per column: the 8-byte key, the 4-byte target Y and one flag byte
            // each for core and gateway.
            digest.update(ByteBuffer.allocate(Long.BYTES + Integer.BYTES + 2)
                    .putLong(key)
                    .putInt(column.targetGroundY())
                    .put((byte) (column.core() ? 1 : 0))
                    .put((byte) (column.gateway() ? 1 : 0))
                    .array());
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    // Length-prefixed so that adjacent strings cannot collide in the digest.
    private static void update(MessageDigest digest, String value) {
        // Example: "ab" then "c" hashes as length 2 then length 1, which differs from "a" then
        // "bc".
        byte[] bytes = Objects.requireNonNull(value, "identity value").getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /**
     * Every Java platform must provide SHA-256, so the catch branch is not expected to run.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    private static String requireSha256(String root) {
        // Requires exactly 64 lowercase hex characters, the form HexFormat.of() produces for a
        // 32-byte digest.
        if (root == null || !root.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Additional-city binding identity is not SHA-256");
        }
        return root;
    }

    private static void requireGroundY(int groundY, String label) {
        // Both bounds are inclusive, so -64 and 319 are accepted.
        if (groundY < -64 || groundY > 319) {
            throw new IllegalArgumentException(label + " Y is outside V4 world bounds: " + groundY);
        }
    }

    /**
     * Distance from a value to the closed interval [min, max], and 0 inside it. Example: value 10
     * with min 16 gives 6.
     */
    private static int axisDistance(int value, int min, int max) {
        if (value < min) return Math.subtractExact(min, value);
        if (value > max) return Math.subtractExact(value, max);
        return 0;
    }

    // X in the high 32 bits, Z in the low 32 bits.
    private static long coordinateKey(int x, int z) {
        // Masking Z keeps its sign bits out of the high half. Example: (1, -1) packs to
        // 0x1FFFFFFFF and unpacks back to X 1, Z -1.
        return (((long) x) << Integer.SIZE) ^ (z & 0xFFFFFFFFL);
    }

    private static int unpackX(long key) {
        // The arithmetic shift restores a negative X.
        return (int) (key >> Integer.SIZE);
    }

    private static int unpackZ(long key) {
        // Truncating to the low 32 bits restores the signed Z.
        return (int) key;
    }

    /**
     * The strongest claim on one column so far: the owning city, that city's plane Y and the
     * rounded distance, 0..32.
     */
    private record Influence(String cityId, int cityGroundY, int distance) {
        private Influence {
            cityId = Objects.requireNonNull(cityId, "additional-city influence owner");
            requireGroundY(cityGroundY, "additional-city construction plane");
            if (distance < 0 || distance > TRANSITION_BLOCKS) throw new IllegalArgumentException(
                    "Additional-city influence distance is invalid"
            );
        }
    }
}
