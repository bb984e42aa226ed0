package de.ixvenia.b7overgrowth.gen;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplateWriter;
import com.ixnovik.cities.city.surface.v4.V4PineCitySurfacePlan;

import de.quavero.dtc.biomes.worldgen.DtcV4RoadCorridorContract;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What the city writer knew about one chunk when it built it: biome role, planned surface writes,
 * cells kept free of litter (x in the upper, z in the lower 32 bits), the buildings standing in it
 * and the road corridor pieces. Kept per chunk until the overgrowth pass takes it.
 */
public final class Capture {
    final DtcBiomeRole role;
    final List<V4PineCitySurfacePlan.SurfaceWrite> surface;
    final long[] litterFree;
    final Map<DtcV4CatalogTemplateWriter.LoadedBuilding, ?> buildings;
    final List<DtcV4RoadCorridorContract.Piece> corridor;

    private static final Map<Long, Capture> CHUNKS = new ConcurrentHashMap<>();

    public Capture(DtcBiomeRole role, List<V4PineCitySurfacePlan.SurfaceWrite> surface, long[] litterFree,
            Map<DtcV4CatalogTemplateWriter.LoadedBuilding, ?> buildings, List<DtcV4RoadCorridorContract.Piece> corridor) {
        this.role = role;
        this.surface = surface;
        this.litterFree = litterFree;
        this.buildings = buildings;
        this.corridor = corridor;
    }

    private static long key(int cx, int cz) {
        return (long) cx << 32 | cz & 0xFFFFFFFFL;
    }

    /** Keeps the capture of chunk cx/cz for the overgrowth pass. */
    public static void put(int cx, int cz, Capture capture) {
        CHUNKS.put(key(cx, cz), capture);
    }

    /** The capture of chunk cx/cz, removed; null if none was kept. */
    public static Capture take(int cx, int cz) {
        return CHUNKS.remove(key(cx, cz));
    }
}
