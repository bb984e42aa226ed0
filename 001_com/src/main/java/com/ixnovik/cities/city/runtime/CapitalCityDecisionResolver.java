/*
 * Builds a lookup from absolute chunk coordinates to planned capital content and answers per-chunk
 * placement decisions from it. The constructor walks each capital in the layout: it claims every
 * shape chunk as boundary, then records streets, building footprints, footpaths, parking, plazas,
 * parks and, when allowed, one outward gateway chunk, and it rejects any absolute chunk that is
 * claimed twice. decisionFor only reads the finished immutable maps. A planned chunk yields the
 * decision for its kind, an unplanned chunk inside a boundary is reserved, and anything else is
 * outside. Coordinates are packed into one long key by pack.
 */
package com.ixnovik.cities.city.runtime;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.natural.runtime.MaterializedCityIdentity;
import com.ixnovik.cities.natural.runtime.NativeAssetSelection;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecision;
import com.ixnovik.cities.natural.runtime.NaturalCityChunkDecisionSource;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Pre-indexed decisions for one immutable capital-settlement snapshot. */
public final class CapitalCityDecisionResolver implements NaturalCityChunkDecisionSource {
    /**
     * Both collections are keyed by pack(absoluteX, absoluteZ); boundaries also holds accepted
     * gateway chunks, which lie outside the capital shape.
     */
    private final Map<Long, PlannedChunk> index;
    private final Set<Long> boundaries;

    public CapitalCityDecisionResolver(CapitalSettlementLayout layout) {
        this(layout, Set.of());
    }

    /**
     * Indexes every planned capital chunk by absolute position. Each chunk in
     * {@code optionalGateways} must be the outward chunk of a persisted capital
     * road exit; such a chunk is claimed as owned boundary and planned as street.
     */
    public CapitalCityDecisionResolver(CapitalSettlementLayout layout,
                                       Set<CityChunk> optionalGateways) {
        Objects.requireNonNull(layout, "capital settlement layout");
        // Immutable copy that the constructor compares, by absolute coordinates, against the
        // gateways actually matched to capital exits.
        Set<CityChunk> allowedGateways =
                Set.copyOf(Objects.requireNonNull(optionalGateways,
                        "prevalidated optional gateways"));
        HashMap<Long, PlannedChunk> planned = new HashMap<>();
        Set<Long> boundaryKeys = new HashSet<>();
        Set<CityChunk> clearedGateways = new HashSet<>();
        for (CapitalCity city : layout.capitals()) {
            for (CityChunk chunk : city.shape().chunks()) {
                int x = city.absoluteChunkX(chunk);
                int z = city.absoluteChunkZ(chunk);
                // boundaryKeys accumulates across all capitals, so a chunk shared by two capitals,
                // or repeated within one shape, aborts construction.
                if (!boundaryKeys.add(pack(x, z))) {
                    throw new IllegalArgumentException(
                            "Capital boundaries overlap at absolute chunk " + x + "," + z);
                }
            }
            MaterializedCityIdentity identity = MaterializedCityIdentity.capital(city, 0);
            for (CityChunk chunk : city.streets()) {
                putUnique(planned, city, chunk, new PlannedChunk(identity,
                        Kind.STREET, null, null, chunk));
            }
            for (CityBuildingPlacement placement : city.buildings()) {
                for (CityChunk chunk : placement.footprint()) {
                    putUnique(planned, city, chunk, new PlannedChunk(identity,
                            Kind.BUILDING, placement, null, chunk));
                }
            }
            // Footpath shapes count streets and other footpaths as neighbours; the set holds local
            // coordinates, matching the local chunk passed to footpathPart.
            Set<CityChunk> connected = new HashSet<>(city.streets());
            connected.addAll(city.footpaths());
            for (CityChunk chunk : city.footpaths()) {
                putUnique(planned, city, chunk, new PlannedChunk(identity,
                        Kind.FOOTPATH, null, footpathPart(chunk, connected), chunk));
            }
            for (CityChunk chunk : city.parking()) {
                putUnique(planned, city, chunk, new PlannedChunk(identity,
                        Kind.PARKING, null, null, chunk));
            }
            for (CityChunk chunk : city.plazas()) {
                putUnique(planned, city, chunk, new PlannedChunk(identity,
                        Kind.PLAZA, null, null, chunk));
            }
            for (CityChunk chunk : city.parks()) {
                putUnique(planned, city, chunk, new PlannedChunk(identity,
                        Kind.PARK, null, null, chunk));
            }
            // An exit is planned only when its absolute outward chunk was listed as allowed; it is
            // then claimed as boundary so that no other capital's shape or exit can reuse it.
            city.roadExit().ifPresent(exit -> {
                CityChunk outward = exit.outwardChunk();
                int x = city.absoluteChunkX(outward);
                int z = city.absoluteChunkZ(outward);
                CityChunk absolute = new CityChunk(x, z);
                if (allowedGateways.contains(absolute)) {
                    if (!boundaryKeys.add(pack(x, z))) {
                        throw new IllegalArgumentException(
                                "Capital road transition overlaps another owned boundary at "
                                        + x + "," + z);
                    }
                    putUnique(planned, city, outward, new PlannedChunk(identity,
                            Kind.STREET, null, null, outward));
                    clearedGateways.add(absolute);
                }
            });
        }
        // Each listed gateway must match some capital's exit: for example, allowing absolute chunk
        // (10,4) when no exit lands there throws. The opposite mismatch cannot occur, because a
        // chunk is only added when it is allowed.
        if (!clearedGateways.equals(allowedGateways)) {
            throw new IllegalArgumentException(
                    "Gateway clearance refers to no persisted capital exit");
        }
        this.index = Map.copyOf(planned);
        this.boundaries = Set.copyOf(boundaryKeys);
    }

    @Override
    public NaturalCityChunkDecision decisionFor(int chunkX, int chunkZ) {
        // Planned content takes precedence; the boundary set only matters for chunks with no
        // planned content, such as unplanned shape chunks.
        PlannedChunk chunk = index.get(pack(chunkX, chunkZ));
        if (chunk == null) {
            return boundaries.contains(pack(chunkX, chunkZ))
                    ? NaturalCityChunkDecision.reserved()
                    : NaturalCityChunkDecision.outside();
        }
        return switch (chunk.kind()) {
            case STREET -> NaturalCityChunkDecision.street(chunk.identity());
            case BUILDING -> buildingDecision(chunk);
            case FOOTPATH -> NaturalCityChunkDecision.footpath(chunk.identity(),
                    NativeAssetSelection.footpath(chunk.partId()));
            case PARKING -> NaturalCityChunkDecision.parking(chunk.identity());
            case PLAZA -> NaturalCityChunkDecision.plaza(chunk.identity());
            case PARK -> NaturalCityChunkDecision.park(chunk.identity());
        };
    }

    private static NaturalCityChunkDecision buildingDecision(PlannedChunk chunk) {
        CityBuildingPlacement placement = Objects.requireNonNull(chunk.building(),
                "planned capital building");
        // Offsets within the footprint: with topLeft (3,5) and local chunk (4,7), localX is 1 and
        // localZ is 2.
        int localX = chunk.local().x() - placement.topLeft().x();
        int localZ = chunk.local().z() - placement.topLeft().z();
        return NaturalCityChunkDecision.cityChunk(chunk.identity(),
                NativeAssetSelection.persistedMulti(placement.multibuildingId(),
                        placement.tileBuilding(chunk.local()), localX, localZ,
                        placement.widthChunks(), placement.depthChunks()));
    }

    /**
     * Picks a footpath asset from how many of the four neighbours are roads. With two neighbours,
     * north plus east gives north!=south and east!=west, so the result is a bend; north plus south
     * fails the first test and gives straight. The degree is always 0 to 4, so the default branch
     * does not run.
     */
    private static String footpathPart(CityChunk chunk, Set<CityChunk> roads) {
        boolean north = roads.contains(chunk.north());
        boolean east = roads.contains(chunk.east());
        boolean south = roads.contains(chunk.south());
        boolean west = roads.contains(chunk.west());
        int degree = (north ? 1 : 0) + (east ? 1 : 0)
                + (south ? 1 : 0) + (west ? 1 : 0);
        return switch (degree) {
            case 0 -> "b7_cities:owned_footpath_none";
            case 1 -> "b7_cities:owned_footpath_end";
            case 2 -> (north != south && east != west)
                    ? "b7_cities:owned_footpath_bend"
                    : "b7_cities:owned_footpath_straight";
            case 3 -> "b7_cities:owned_footpath_t";
            case 4 -> "b7_cities:owned_footpath_all";
            default -> throw new IllegalStateException("Invalid footpath degree " + degree);
        };
    }

    /**
     * Keys use absolute coordinates, so overlaps between different capitals and between kinds
     * within one capital are both caught; the exception aborts construction, so the replaced entry
     * is never used.
     */
    private static void putUnique(Map<Long, PlannedChunk> map, CapitalCity city,
                                  CityChunk local, PlannedChunk planned) {
        int x = city.absoluteChunkX(local);
        int z = city.absoluteChunkZ(local);
        if (map.put(pack(x, z), planned) != null) {
            throw new IllegalArgumentException(
                    "Capital plans overlap at absolute chunk " + x + "," + z);
        }
    }

    private record PlannedChunk(MaterializedCityIdentity identity, Kind kind,
                                CityBuildingPlacement building, String partId,
                                CityChunk local) {}

    private enum Kind { STREET, BUILDING, FOOTPATH, PARKING, PLAZA, PARK }

    /**
     * x fills the high 32 bits and z is masked to its unsigned low 32 bits so that a negative z
     * does not sign-extend over x; for example, pack(1,-1) is 0x00000001_FFFFFFFF.
     */
    private static long pack(int x, int z) {
        return ((long) x << 32) | (z & 0xffff_ffffL);
    }
}
