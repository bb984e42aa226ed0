/*
 * Builds an immutable snapshot from a surveyed terrain profile, a per-column feature map and a
 * list of intervention boxes, and serves it to the road corridor planner as both a terrain probe
 * and an access policy. The constructor checks that the features cover exactly the surveyed
 * columns, copies and sorts the zones, indexes each zone under every column it covers, derives a
 * planner column for each surveyed cell, and finally hashes the inputs into one SHA-256 root.
 * Reads are answered from the survey. A write is granted only where the column is unprotected, has
 * a known classification and lies under a zone spanning the requested height.
 */
package com.ixnovik.cities.city.terrace;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.reservation.CityReservations;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Immutable terrain and write-access view over a natural terrain survey, its per-column
 * feature classification and the intervention zones in which writes are allowed.
 */
public final class TerraceTerrainSnapshot
        implements RoadCorridorPlanner.BoundTerrainProbe, RoadCorridorPlanner.BoundAccessPolicy {

    public static final int MAX_INTERVENTION_ZONES = 4096;
    /**
     * Budget for the sum of covered columns over all zones; for example, two 1000 by 600 zones
     * give 1,200,000 references and are rejected.
     */
    public static final long MAX_INDEX_REFERENCES = 1_048_576L;

    /**
     * Fallback for unsurveyed cells and for columns that classify cannot ground; its UNKNOWN
     * feature also makes mayWriteCell refuse the column.
     */
    private static final RoadCorridorPlanner.Column UNKNOWN = new RoadCorridorPlanner.Column(
            0, Integer.MIN_VALUE, RoadCorridorPlanner.Feature.UNKNOWN);

    private final NaturalTerrainProfile terrain;
    private final Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features;
    private final Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Column> roadColumns;
    private final List<CityReservations.Box> zones;
    /**
     * Lists the zones over each covered column, so a write check scans only the boxes at that x,z.
     */
    private final Map<NaturalTerrainProfile.Cell, List<CityReservations.Box>> writes;
    private final String root;

    public TerraceTerrainSnapshot(NaturalTerrainProfile terrain,
                                  Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> features,
                                  List<CityReservations.Box> zones) {
        this.terrain = Objects.requireNonNull(terrain, "terrain");
        Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> copiedFeatures =
                copyFeatures(features);
        // Comparing whole key sets rejects both missing and extra classifications.
        if (!copiedFeatures.keySet().equals(terrain.columns().keySet())) {
            throw new IllegalArgumentException(
                    "Every surveyed column requires explicit terrain classification");
        }
        this.features = copiedFeatures;
        this.zones = copyZones(zones);

        TreeMap<NaturalTerrainProfile.Cell, List<CityReservations.Box>> writeMap = new TreeMap<>();
        long indexed = 0L;
        for (CityReservations.Box zone : this.zones) {
            // Long arithmetic keeps wide boxes from overflowing int; minX 0, maxX 9, minZ 0, maxZ
            // 4 gives 50 columns.
            long columns = ((long) zone.maxX() - zone.minX() + 1L)
                    * ((long) zone.maxZ() - zone.minZ() + 1L);
            // maxY is refused at maximumY because the survey's upper bound is exclusive, as in
            // cell(). Subtracting from the remaining budget keeps the sum from overflowing.
            if (zone.minY() < terrain.minimumY() || zone.maxY() >= terrain.maximumY()
                    || columns > MAX_INDEX_REFERENCES - indexed) {
                throw new IllegalArgumentException(
                        "Intervention outside surveyed height or index budget");
            }
            indexed += columns;
            // Long loop counters stop x++ from wrapping when maxX is Integer.MAX_VALUE.
            for (long x = zone.minX(); x <= zone.maxX(); x++) {
                for (long z = zone.minZ(); z <= zone.maxZ(); z++) {
                    NaturalTerrainProfile.Cell cell = new NaturalTerrainProfile.Cell(
                            (int) x, (int) z);
                    // Every indexed column must be surveyed, so the write index never names a cell
                    // that the survey lacks.
                    if (!terrain.columns().containsKey(cell)) {
                        throw new IllegalArgumentException(
                                "Intervention lies outside the natural survey");
                    }
                    // Overlapping zones register the same cell more than once. Identical boxes
                    // were already merged by copyZones.
                    writeMap.computeIfAbsent(cell, ignored -> new ArrayList<>()).add(zone);
                }
            }
        }
        writeMap.replaceAll((ignored, boxes) -> List.copyOf(boxes));
        this.writes = Collections.unmodifiableNavigableMap(writeMap);

        TreeMap<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Column> columnMap = new TreeMap<>();
        // Classifying up front turns column() into a lookup. Every surveyed cell gets an entry,
        // which mayWriteCell relies on.
        terrain.columns().forEach((cell, column) -> columnMap.put(
                cell, classify(column, this.features.get(cell))));
        this.roadColumns = Collections.unmodifiableNavigableMap(columnMap);
        // Runs last because the digest reads features and zones, which are assigned above.
        this.root = digest();
    }

    public NaturalTerrainProfile naturalTerrain() {
        return terrain;
    }

    public List<CityReservations.Box> interventionZones() {
        return zones;
    }

    public String rootSha256() {
        return root;
    }

    @Override
    public String terrainRootSha256() {
        return root;
    }

    @Override
    public String accessRootSha256() {
        return root;
    }

    @Override
    public RoadCorridorPlanner.Column column(int x, int z) {
        return roadColumns.getOrDefault(new NaturalTerrainProfile.Cell(x, z), UNKNOWN);
    }

    @Override
    public RoadCorridorPlanner.Cell cell(int x, int y, int z) {
        NaturalTerrainProfile.Column column = terrain.columns().get(
                new NaturalTerrainProfile.Cell(x, z));
        // Height range is half-open: minimumY is readable, maximumY is not.
        if (column == null || y < terrain.minimumY() || y >= terrain.maximumY()) {
            return RoadCorridorPlanner.Cell.UNKNOWN;
        }
        return switch (column.substrateAt(y)) {
            case AIR -> RoadCorridorPlanner.Cell.AIR;
            case SOLID -> RoadCorridorPlanner.Cell.SOLID;
            case BEARING -> RoadCorridorPlanner.Cell.BEARING;
            case FLUID -> RoadCorridorPlanner.Cell.FLUID;
            // UNSUITABLE substrate is reported to the planner as UNKNOWN rather than as a usable
            // cell.
            case UNSUITABLE -> RoadCorridorPlanner.Cell.UNKNOWN;
        };
    }

    @Override
    public boolean mayReadColumn(int x, int z) {
        return terrain.columns().containsKey(new NaturalTerrainProfile.Cell(x, z));
    }

    @Override
    public boolean mayReadCell(int x, int y, int z) {
        return y >= terrain.minimumY() && y < terrain.maximumY() && mayReadColumn(x, z);
    }

    @Override
    public boolean mayWriteCell(int x, int y, int z) {
        NaturalTerrainProfile.Cell cell = new NaturalTerrainProfile.Cell(x, z);
        NaturalTerrainProfile.Column column = terrain.columns().get(cell);
        // Protected columns and columns that classify left UNKNOWN stay unwritable even inside a
        // zone. The get cannot return null here because a non-null survey column implies a
        // classified entry.
        if (column == null || column.protectedCell()
                || roadColumns.get(cell).feature() == RoadCorridorPlanner.Feature.UNKNOWN) {
            return false;
        }
        for (CityReservations.Box zone : writes.getOrDefault(cell, List.of())) {
            // Zone heights are inclusive; a zone from 60 to 64 permits y = 64.
            if (y >= zone.minY() && y <= zone.maxY()) {
                return true;
            }
        }
        return false;
    }

    private static RoadCorridorPlanner.Column classify(NaturalTerrainProfile.Column column,
                                                       RoadCorridorPlanner.Feature feature) {
        // Layers are scanned in order, and the last solid or bearing layer sets foundationTop to
        // its top occupied y. For example, solid up to 62 then fluid up to 65 gives foundation 61
        // and water 64.
        int foundationTop = Integer.MIN_VALUE;
        int waterTop = Integer.MIN_VALUE;
        for (NaturalTerrainProfile.Layer layer : column.layers()) {
            if (layer.substrate() == NaturalTerrainProfile.Substrate.SOLID
                    || layer.substrate() == NaturalTerrainProfile.Substrate.BEARING) {
                foundationTop = layer.maximumY() - 1;
            } else if (layer.substrate() == NaturalTerrainProfile.Substrate.FLUID) {
                waterTop = layer.maximumY() - 1;
            }
        }
        // The surfaceY bound keeps surfaceY - 1 from underflowing. A column with no solid or
        // bearing layer, or with unsuitable ground under its surface, falls back to UNKNOWN.
        if (foundationTop == Integer.MIN_VALUE
                || column.surfaceY() <= Integer.MIN_VALUE + 1
                || column.substrateAt(column.surfaceY() - 1)
                == NaturalTerrainProfile.Substrate.UNSUITABLE) {
            return UNKNOWN;
        }
        return new RoadCorridorPlanner.Column(
                foundationTop,
                waterTop > foundationTop ? waterTop : Integer.MIN_VALUE,
                feature);
    }

    private static Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature>
    copyFeatures(Map<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> source) {
        Objects.requireNonNull(source, "features");
        // An empty map is rejected, as is one larger than the column budget.
        if (source.size() < 1 || source.size() > 1_048_576) {
            throw new IllegalArgumentException("Feature snapshot exceeds column budget");
        }
        TreeMap<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> copy =
                new TreeMap<>();
        for (Map.Entry<NaturalTerrainProfile.Cell, RoadCorridorPlanner.Feature> entry
                : source.entrySet()) {
            // Re-checks the cap while iterating, since the entries actually yielded may exceed the
            // reported size.
            if (copy.size() >= 1_048_576) {
                throw new IllegalArgumentException(
                        "Actual feature snapshot exceeds column budget");
            }
            // The TreeMap collapses keys that compare equal under Cell ordering, so such a pair is
            // reported as a duplicate.
            if (copy.putIfAbsent(
                    Objects.requireNonNull(entry.getKey()),
                    Objects.requireNonNull(entry.getValue())) != null) {
                throw new IllegalArgumentException("Duplicate feature column");
            }
        }
        // Catches a source whose entry count disagreed with its size.
        if (copy.size() != source.size()) {
            throw new IllegalArgumentException("Feature source changed during snapshot");
        }
        return Collections.unmodifiableNavigableMap(copy);
    }

    private static List<CityReservations.Box> copyZones(List<CityReservations.Box> source) {
        Objects.requireNonNull(source, "intervention zones");
        if (source.size() < 1 || source.size() > MAX_INTERVENTION_ZONES) {
            throw new IllegalArgumentException("Missing or excessive intervention zones");
        }
        List<CityReservations.Box> copy = new ArrayList<>();
        for (CityReservations.Box zone : source) {
            if (copy.size() >= MAX_INTERVENTION_ZONES) {
                throw new IllegalArgumentException(
                        "Actual intervention snapshot exceeds budget");
            }
            copy.add(Objects.requireNonNull(zone));
        }
        if (copy.size() != source.size()) {
            throw new IllegalArgumentException("Intervention source changed during snapshot");
        }
        // Deduplicating and sorting makes the zone list, and so the root, independent of input
        // order and repeats.
        return copy.stream().distinct().sorted().toList();
    }

    private String digest() {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Domain label first, so this hash cannot collide with digests built from the same
            // fields elsewhere.
            put(digest, "dtc-cities:terrace-terrain-snapshot:v1");
            put(digest, terrain.canonicalDigest());
            // Counts precede each list so the boundary between features and zones stays
            // unambiguous.
            put(digest, Integer.toString(features.size()));
            // Entries are hashed in Cell order, so equal inputs always give the same root.
            new TreeMap<>(features).forEach((cell, feature) -> {
                put(digest, cell.x() + "," + cell.z());
                put(digest, feature.name());
            });
            put(digest, Integer.toString(zones.size()));
            for (CityReservations.Box zone : zones) {
                put(digest, zone.minX() + "," + zone.minY() + "," + zone.minZ()
                        + "," + zone.maxX() + "," + zone.maxY() + "," + zone.maxZ());
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this checked exception is rethrown as
            // unchecked.
            throw new IllegalStateException(exception);
        }
    }

    private static void put(MessageDigest digest, String value) {
        digest.update(value.getBytes(StandardCharsets.UTF_8));
        // A zero byte ends each value, so "1,2" followed by "3" hashes differently from "1,"
        // followed by "23".
        digest.update((byte) 0);
    }
}
