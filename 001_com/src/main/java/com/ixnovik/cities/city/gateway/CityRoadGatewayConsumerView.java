/*
 * Builds an immutable query view over one published city-road gateway contract. It copies the
 * identity fields and gateways, then indexes gateways by ID and by city, the two ownership masks
 * as chunk sets, and owned volumes by ID and by every chunk their X/Z footprint touches. Duplicate
 * gateway or volume IDs, or too many chunk-volume references, make construction throw
 * IllegalArgumentException. Queries then use these indexes: mask membership tests the block's
 * containing chunk, and the write checks combine the city mask with the exact owned volumes.
 */
package com.ixnovik.cities.city.gateway;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

/**
 * Immutable city-owned geometry snapshot for downstream road and build consumers.
 *
 * <p>The source records remain the only serialized authority. The view indexes gateways in
 * {@link TreeMap}s and owned volumes by chunk, so lookup and write-policy decisions do not
 * depend on decoded ordering.</p>
 */
public final class CityRoadGatewayConsumerView {

    /**
     * Caps the total chunk-volume pairs across all volumes; one volume spanning 512 by 512 chunks
     * reaches exactly 262,144, and anything more is rejected.
     */
    private static final int MAX_INDEX_REFERENCES = 262_144;

    private final String schema;
    private final int schemaVersion;
    private final String contractRootSha256;
    private final CityRoadGatewayContractV1.WorldIdentity world;
    private final CityRoadGatewayContractV1.CityPlanBinding cityPlan;
    private final CityRoadGatewayContractV1.OwnershipSnapshot ownership;
    private final List<CityRoadGatewayContractV1.RoadGateway> gateways;

    private final NavigableMap<String, CityRoadGatewayContractV1.RoadGateway> gatewaysById;
    private final Map<String, List<CityRoadGatewayContractV1.RoadGateway>> gatewaysByCity;
    private final Set<CityRoadGatewayContractV1.ChunkPosition> cityMaskIndex;
    private final Set<CityRoadGatewayContractV1.ChunkPosition> planningWorkMaskIndex;
    private final Map<String, CityRoadGatewayContractV1.OwnedVolume> ownedVolumesById;
    private final Map<CityRoadGatewayContractV1.ChunkPosition, List<CityRoadGatewayContractV1.OwnedVolume>> ownedVolumesByChunk;

    private CityRoadGatewayConsumerView(CityRoadGatewayContractV1 source) {
        CityRoadGatewayContractV1 published = Objects.requireNonNull(source, "published city-road gateway contract");
        schema = published.schema();
        schemaVersion = published.schemaVersion();
        contractRootSha256 = published.canonicalRootSha256();
        world = published.world();
        cityPlan = published.cityPlan();
        ownership = published.ownership();
        gateways = List.copyOf(published.gateways());

        TreeMap<String, CityRoadGatewayContractV1.RoadGateway> indexedGateways = new TreeMap<>();
        TreeMap<String, ArrayList<CityRoadGatewayContractV1.RoadGateway>> mutableByCity = new TreeMap<>();
        for (CityRoadGatewayContractV1.RoadGateway gateway : gateways) {
            // put returns the earlier mapping, so a non-null result detects a repeated gateway ID.
            if (indexedGateways.put(gateway.gatewayId(), gateway) != null) {
                throw new IllegalArgumentException("Published gateway contract repeats an ID");
            }
            // Each city's list keeps the contract's gateway order; cities themselves are sorted by
            // the TreeMap.
            mutableByCity.computeIfAbsent(gateway.cityId(), ignored -> new ArrayList<>()).add(gateway);
        }
        gatewaysById = Collections.unmodifiableNavigableMap(indexedGateways);
        TreeMap<String, List<CityRoadGatewayContractV1.RoadGateway>> indexedByCity = new TreeMap<>();
        mutableByCity.forEach((cityId, entries) -> indexedByCity.put(cityId, List.copyOf(entries)));
        gatewaysByCity = Collections.unmodifiableMap(indexedByCity);
        // Masks become hash sets of chunk positions so membership is a constant-time lookup.
        cityMaskIndex = Set.copyOf(new HashSet<>(ownership.cityMaskChunks()));
        planningWorkMaskIndex = Set.copyOf(new HashSet<>(ownership.planningWorkMaskChunks()));

        HashMap<String, CityRoadGatewayContractV1.OwnedVolume> indexedVolumes = new HashMap<>();
        HashMap<CityRoadGatewayContractV1.ChunkPosition, ArrayList<CityRoadGatewayContractV1.OwnedVolume>> mutableChunks
            = new HashMap<>();
        long referenceCount = 0L;
        for (CityRoadGatewayContractV1.OwnedVolume volume : ownership.exactCitiesOwnedVolumes()) {
            if (indexedVolumes.put(volume.volumeId(), volume) != null) {
                throw new IllegalArgumentException("Published ownership repeats a volume ID");
            }
            CityRoadGatewayContractV1.BlockBox bounds = volume.bounds();
            // floorDiv maps negative coordinates to the correct chunk, and the exclusive maximum
            // is reduced by one; for example x from -1 up to 17 exclusive gives chunks -1 through
            // 1, three in total.
            int minimumChunkX = Math.floorDiv(bounds.minimumX(), 16);
            int maximumChunkX = Math.floorDiv(bounds.maximumXExclusive() - 1, 16);
            int minimumChunkZ = Math.floorDiv(bounds.minimumZ(), 16);
            int maximumChunkZ = Math.floorDiv(bounds.maximumZExclusive() - 1, 16);
            // Long arithmetic with exact operations throws on overflow, and the budget check runs
            // before the loops, so an oversized volume is rejected before any entries are added.
            long chunkCount = Math.multiplyExact((long) maximumChunkX - minimumChunkX + 1L,
                (long) maximumChunkZ - minimumChunkZ + 1L);
            referenceCount = Math.addExact(referenceCount, chunkCount);
            if (referenceCount > MAX_INDEX_REFERENCES) {
                throw new IllegalArgumentException(
                    "Published ownership exceeds the bounded consumer index budget of "
                        + MAX_INDEX_REFERENCES + " chunk-volume references"
                );
            }
            for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
                for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                    // Each chunk's list holds the volumes touching it, in ownership order; a
                    // volume may appear under many chunks.
                    mutableChunks.computeIfAbsent(
                        new CityRoadGatewayContractV1.ChunkPosition(chunkX, chunkZ),
                        ignored -> new ArrayList<>()
                    ).add(volume);
                }
            }
        }
        // The owned-volume ID map is copied into an unmodifiable map; lookups do not depend on
        // decoded order.
        ownedVolumesById = Map.copyOf(indexedVolumes);
        HashMap<CityRoadGatewayContractV1.ChunkPosition, List<CityRoadGatewayContractV1.OwnedVolume>> indexedChunks
            = new HashMap<>();
        mutableChunks.forEach((chunk, entries) -> indexedChunks.put(chunk, List.copyOf(entries)));
        ownedVolumesByChunk = Map.copyOf(indexedChunks);
    }

    public static CityRoadGatewayConsumerView snapshotOf(CityRoadGatewayContractV1 published) {
        return new CityRoadGatewayConsumerView(published);
    }

    public String schema() {
        return schema;
    }

    public int schemaVersion() {
        return schemaVersion;
    }

    public String contractRootSha256() {
        return contractRootSha256;
    }

    public CityRoadGatewayContractV1.WorldIdentity world() {
        return world;
    }

    public CityRoadGatewayContractV1.CityPlanBinding cityPlan() {
        return cityPlan;
    }

    public CityRoadGatewayContractV1.OwnershipSnapshot ownership() {
        return ownership;
    }

    public List<CityRoadGatewayContractV1.RoadGateway> gateways() {
        return gateways;
    }

    /**
     * Lookup goes through the sorted gateway index instead of scanning the gateway list.
     */
    public Optional<CityRoadGatewayContractV1.RoadGateway> gatewayById(String gatewayId) {
        Objects.requireNonNull(gatewayId, "gateway ID");
        return Optional.ofNullable(gatewaysById.get(gatewayId));
    }

    public List<CityRoadGatewayContractV1.RoadGateway> gatewaysForCity(String cityId) {
        Objects.requireNonNull(cityId, "city ID");
        return gatewaysByCity.getOrDefault(cityId, List.of());
    }

    public Optional<CityRoadGatewayContractV1.OwnedVolume> ownedVolumeById(String volumeId) {
        Objects.requireNonNull(volumeId, "owned-volume ID");
        return Optional.ofNullable(ownedVolumesById.get(volumeId));
    }

    public boolean inPublishedCityMask(CityRoadGatewayContractV1.BlockPosition position) {
        CityRoadGatewayContractV1.BlockPosition sample = Objects.requireNonNull(position, "block position");
        // Mask membership is chunk-granular: any block whose containing chunk is listed counts as
        // inside.
        return cityMaskIndex.contains(CityRoadGatewayContractV1.ChunkPosition.containing(sample));
    }

    public boolean inPublishedPlanningWorkMask(CityRoadGatewayContractV1.BlockPosition position) {
        CityRoadGatewayContractV1.BlockPosition sample = Objects.requireNonNull(position, "block position");
        return planningWorkMaskIndex.contains(CityRoadGatewayContractV1.ChunkPosition.containing(sample));
    }

    /**
     * True when the published city mask or an exact city-owned volume covers the block.
     */
    public boolean externalWriteForbidden(CityRoadGatewayContractV1.BlockPosition position) {
        CityRoadGatewayContractV1.BlockPosition block = Objects.requireNonNull(position, "block position");
        // The city mask is tested first; otherwise only volumes indexed under this chunk are
        // checked exactly, so the cost depends on how many volumes touch that chunk.
        CityRoadGatewayContractV1.ChunkPosition chunk = CityRoadGatewayContractV1.ChunkPosition.containing(block);
        if (cityMaskIndex.contains(chunk)) {
            return true;
        }
        List<CityRoadGatewayContractV1.OwnedVolume> candidates = ownedVolumesByChunk.getOrDefault(chunk, List.of());
        for (CityRoadGatewayContractV1.OwnedVolume candidate : candidates) {
            if (candidate.bounds().contains(block)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when {@code volume} intersects either an exact city-owned volume or the square
     * bounds of any chunk in the published city mask.
     */
    public boolean externalWriteForbidden(CityRoadGatewayContractV1.BlockBox volume) {
        CityRoadGatewayContractV1.BlockBox candidate = Objects.requireNonNull(volume, "block volume");
        // The box test does not use the chunk index; it scans every owned volume, then every mask
        // chunk.
        for (CityRoadGatewayContractV1.OwnedVolume owned : ownership.exactCitiesOwnedVolumes()) {
            if (owned.bounds().intersects(candidate)) {
                return true;
            }
        }
        for (CityRoadGatewayContractV1.ChunkPosition chunk : cityMaskIndex) {
            // multiplyExact throws instead of wrapping for extreme chunk coordinates.
            int chunkMinimumX = Math.multiplyExact(chunk.x(), 16);
            int chunkMinimumZ = Math.multiplyExact(chunk.z(), 16);
            // Half-open overlap with the chunk's 16-block square: chunk x 1 covers blocks 16 to
            // 31, so a box ending at x 16 exclusive does not touch it.
            if (candidate.minimumX() < chunkMinimumX + 16
                && candidate.maximumXExclusive() > chunkMinimumX
                && candidate.minimumZ() < chunkMinimumZ + 16
                && candidate.maximumZExclusive() > chunkMinimumZ) {
                return true;
            }
        }
        return false;
    }
}
