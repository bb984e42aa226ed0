package com.ixnovik.cities.city.surface.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;

import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Surface materialisation facts shared by V4 capital-city domains: substrate ownership, role,
 * ground level and per-chunk surface writes.
 */
public interface V4CapitalSurfacePlan {
    DtcBiomeRole biomeRole();

    String cityId();

    int groundY();

    /**
     * Index classes use these chunks to give each chunk exactly one owning plan.
     */
    Set<V4PineCitySurfacePlan.ChunkKey> indexedChunks();

    /**
     * Only called for chunks this plan owns in an index.
     */
    List<V4PineCitySurfacePlan.SurfaceWrite> writesForChunk(int chunkX, int chunkZ);

    /** Town gateway axes, when the domain provides them; empty by default. */
    default Optional<List<PineCapitalLayoutV4.GatewayAxis>> townGatewayAxes() { return Optional.empty(); }

    /** Columns a domain wants kept clear of chunk-local litter; empty by default. */
    default Set<Long> litterFreeColumns(final int chunkX, final int chunkZ) { return Set.of(); }
}
