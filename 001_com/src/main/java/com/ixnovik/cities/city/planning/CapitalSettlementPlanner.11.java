/*
 * Plans a capital city's buildings on a chunk grid and is fully deterministic: every ordering
 * comes from a SHA-256 rank keyed by the planning identity, a slot string and coordinates.
 * Candidate buildings are filtered into category pools and shuffled by rank. Top-left positions
 * for a footprint are ordered by distance from a preferred ring around the origin. They are then
 * checked against the city shape, the occupied chunks and the streets. Caps, inventory rules and
 * trader road paths are checked with exceptions rather than fallbacks. No mutable static state is
 * kept; callers pass in the occupied sets and count maps.
 */
package com.ixnovik.cities.city.planning;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.model.TraderRoadConnection;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CapitalSettlementPlanner {
    /**
     * The domain prefix is hashed first in every rank. Its trailing zero byte ends it like the
     * other strings, so these ranks cannot line up with hashes built elsewhere from the same
     * fields.
     */
    private static final byte[] DOMAIN =
            "dtc-cities:capital-settlement-plan:v6\0".getBytes(StandardCharsets.UTF_8);

    /**
     * Each value except NONE pairs an area (external, stencil or gateway body) with the terrain
     * reason it was rejected.
     */
    enum GatewayTerrainFailure {
        NONE,
        EXTERNAL_BIOME,
        EXTERNAL_WET,
        EXTERNAL_GRADE,
        STENCIL_BIOME,
        STENCIL_WET,
        STENCIL_GRADE,
        STENCIL_UNWRITABLE,
        GATEWAY_BODY_BIOME,
        GATEWAY_BODY_WET,
        GATEWAY_BODY_GRADE,
        GATEWAY_BODY_UNWRITABLE
    }

    /**
     * Keeps only candidates whose category the pool accepts and sorts them by a hash of pool name,
     * instance and building ID. Each instance number therefore gives a different but repeatable
     * shuffle, and equal ranks fall back to building ID, so the order is total.
     */
    private static List<CityBuildingCandidate> orderedPool(
            List<CityBuildingCandidate> candidates,
            PlanningIdentity identity,
            CategoryPool pool,
            int instance) {
        return candidates.stream()
                .filter(candidate -> pool.accepts(candidate.category()))
                .sorted(
                        Comparator.comparingInt(
                                        (CityBuildingCandidate candidate) -> rank(
                                                identity,
                                                "pool:" + pool + ":" + instance + ":"
                                                        + candidate.buildingId(),
                                                0,
                                                0))
                                .thenComparing(CityBuildingCandidate::buildingId))
                .toList();
    }

    /**
     * Drops the ranking data and keeps only the positions, in the same order as rankedTopLefts.
     */
    private static List<CityChunk> orderedTopLefts(
            CityShape shape,
            CityBuildingCandidate candidate,
            PlanningIdentity identity,
            String slot) {
        return rankedTopLefts(shape, candidate, identity, slot).stream()
                .map(RankedTopLeft::position)
                .toList();
    }

    /**
     * Enumerates every top-left corner whose footprint fits inside the shape's bounding box. It
     * does not check shape membership; footprintAllowed does that later. An empty shape makes
     * orElseThrow fail. A footprint wider or deeper than the box yields an empty list.
     */
    private static List<RankedTopLeft> rankedTopLefts(
            CityShape shape,
            CityBuildingCandidate candidate,
            PlanningIdentity identity,
            String slot) {
        int minX = shape.chunks().stream().mapToInt(CityChunk::x).min().orElseThrow();
        int maxX = shape.chunks().stream().mapToInt(CityChunk::x).max().orElseThrow();
        int minZ = shape.chunks().stream().mapToInt(CityChunk::z).min().orElseThrow();
        int maxZ = shape.chunks().stream().mapToInt(CityChunk::z).max().orElseThrow();
        List<RankedTopLeft> result = new ArrayList<>();
        Map<CityChunk, Integer> infillDistrictBiases = new HashMap<>();
        for (int z = minZ; z <= maxZ - candidate.depthChunks() + 1; z++) {
            for (int x = minX; x <= maxX - candidate.widthChunks() + 1; x++) {
                CityChunk topLeft = new CityChunk(x, z);
                // Doubled footprint centre, so odd sizes stay on whole numbers.
                int centerX2 = 2 * x + candidate.widthChunks() - 1;
                int centerZ2 = 2 * z + candidate.depthChunks() - 1;
                // District keys use floorDiv of the doubled centre by 10, so each district is a 5
                // by 5 chunk cell. Negative centres are not folded onto the positive side. Each
                // district's bias is computed once per call and is always 0, 1 or 2.
                int districtBias = infillDistrictBiases.computeIfAbsent(
                        new CityChunk(
                                Math.floorDiv(centerX2, 10),
                                Math.floorDiv(centerZ2, 10)),
                        key -> Math.floorMod(
                                rank(identity, "infill-district", key.x(), key.z()), 3));
                // The ring index is the Chebyshev distance of the centre from the origin in
                // 5-chunk steps. Example: x=3 with width 4 gives centerX2=9, and 9/10=0. A centre
                // at exactly 5 chunks gives 10/10=1.
                int centerBand = Math.max(Math.abs(centerX2), Math.abs(centerZ2)) / 10;
                result.add(new RankedTopLeft(topLeft, centerBand, districtBias,
                        rank(identity, slot, x, z), 0));
            }
        }
        // The hash salt comes first and position breaks ties, so equal salts still sort the same
        // way on every run.
        Comparator<RankedTopLeft> order = Comparator
                .comparingInt(RankedTopLeft::salt)
                .thenComparing(RankedTopLeft::position);
        int preferredBand = preferredPlacementBand(candidate);
        // Each entry is rebuilt with its distance from the preferred ring. The first pass stores 0
        // there because the preferred band is not known until this point.
        List<RankedTopLeft> bandAwareOrder = new ArrayList<>(result.size());
        for (RankedTopLeft entry : result) {
            bandAwareOrder.add(new RankedTopLeft(
                    entry.position(), entry.centerBand(), entry.districtBias(),
                    entry.salt(), Math.abs(entry.centerBand() - preferredBand)));
        }
        // Only infill lots sort by district bias ahead of the salt. Lots in low-bias districts
        // therefore come first and cluster together within the same ring distance.
        boolean packBlocks = slot.startsWith("infill-lot:");
        bandAwareOrder.sort(Comparator
                .comparingInt(RankedTopLeft::bandDistance)
                .thenComparingInt(entry -> packBlocks ? entry.districtBias() : 0)
                .thenComparing(order));
        return List.copyOf(bandAwareOrder);
    }

    /**
     * Central uses want ring 0 and outer uses ring 3. A NEIGHBORHOOD footprint of 36 chunks or
     * more, such as 6x6, wants ring 2, while 5x7=35 wants ring 1. Unknown bands default to ring 1.
     */
    private static int preferredPlacementBand(CityBuildingCandidate candidate) {
        return switch (candidate.placementBand()) {
            case "CIVIC_CORE",
                    "BUSINESS" -> 0;
            case "PERIMETER",
                    "WILDERNESS" -> 3;
            case "NEIGHBORHOOD" -> Math.multiplyExact(
                    candidate.widthChunks(), candidate.depthChunks()) >= 36 ? 2 : 1;
            default -> 1;
        };
    }

    private record RankedTopLeft(
            CityChunk position,
            int centerBand,
            int districtBias,
            int salt,
            int bandDistance) {
    }

    /**
     * Every chunk of the width by depth footprint must lie in the shape and be unoccupied. The
     * first failing chunk ends the check.
     */
    private static boolean footprintAllowed(
            CityShape shape,
            Set<CityChunk> occupied,
            CityBuildingCandidate candidate,
            CityChunk topLeft) {
        for (int x = 0; x < candidate.widthChunks(); x++) {
            for (int z = 0; z < candidate.depthChunks(); z++) {
                CityChunk filter = new CityChunk(topLeft.x() + x, topLeft.z() + z);
                if (!shape.chunks().contains(filter) || occupied.contains(filter)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * True when any footprint chunk has a street among its four direct neighbours. A street chunk
     * inside the footprint counts only through its neighbours.
     */
    private static boolean footprintAdjacentToStreet(
            Set<CityChunk> streets,
            CityBuildingCandidate candidate,
            CityChunk topLeft) {
        for (int x = 0; x < candidate.widthChunks(); x++) {
            for (int z = 0; z < candidate.depthChunks(); z++) {
                CityChunk filter = new CityChunk(topLeft.x() + x, topLeft.z() + z);
                if (streets.contains(filter.north())
                        || streets.contains(filter.east())
                        || streets.contains(filter.south())
                        || streets.contains(filter.west())) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean adjacentTo(Set<CityChunk> streets, CityChunk chunk) {
        return streets.contains(chunk.north())
                || streets.contains(chunk.east())
                || streets.contains(chunk.south())
                || streets.contains(chunk.west());
    }

    /**
     * Converts the local frontage block to a chunk inside the footprint, clamped to the last
     * column and row. It then steps one chunk offset outward. Example: frontage x=37 in a 2-wide
     * building gives floorDiv 2, clamped to 1.
     */
    private static CityChunk roadAccess(
            CityChunk topLeft,
            CityBuildingCandidate candidate,
            CityBuildingCandidate.TraderMetadata trader) {
        int relativeX = Math.min(candidate.widthChunks() - 1,
                Math.floorDiv(trader.frontagePoint().x(), 16));
        int relativeZ = Math.min(candidate.depthChunks() - 1,
                Math.floorDiv(trader.frontagePoint().z(), 16));
        return new CityChunk(
                topLeft.x() + relativeX + trader.frontageDirection().chunkOffsetX(),
                topLeft.z() + relativeZ + trader.frontageDirection().chunkOffsetZ());
    }

    /**
     * Block coordinate equals (origin chunk + top-left chunk) * 16 + local offset. Example: origin
     * 10, top-left 2, local 5 gives 197. Any overflow throws ArithmeticException.
     */
    private static CityBlockPoint absolutePoint(
            int originChunkX,
            int originChunkZ,
            CityChunk topLeft,
            CityBuildingCandidate.LocalPoint local,
            int originY) {
        int x = Math.addExact(Math.multiplyExact(
                Math.addExact(originChunkX, topLeft.x()), 16), local.x());
        int z = Math.addExact(Math.multiplyExact(
                Math.addExact(originChunkZ, topLeft.z()), 16), local.z());
        int y = Math.addExact(originY, local.y());
        return new CityBlockPoint(x, y, z);
    }

    /**
     * Builds the trader's walking path from entrance to frontage, then straight out to the edge of
     * the access chunk. It rejects layouts where the road is not flat or lies too close.
     */
    private static TraderRoadConnection roadConnection(
            int originChunkX,
            int originChunkZ,
            CityChunk topLeft,
            CityChunk access,
            CityBuildingCandidate.TraderMetadata trader,
            int originY) {
        CityBlockPoint entrance = absolutePoint(
                originChunkX, originChunkZ, topLeft, trader.entrancePoint(), originY);
        CityBlockPoint frontage = absolutePoint(
                originChunkX, originChunkZ, topLeft, trader.frontagePoint(), originY);
        // Entrance and frontage must stand one block above the road surface, so roadSurfaceY + 1
        // is the walking level.
        int roadY = Math.addExact(originY, Math.addExact(trader.roadSurfaceY(), 1));
        if (entrance.y() != roadY || frontage.y() != roadY) {
            throw new IllegalArgumentException(
                    "Primary trader entrance/frontage differs from the local road surface");
        }
        CityBlockPoint accessPoint = roadAccessPoint(
                originChunkX, originChunkZ, access, frontage,
                trader.frontageDirection(), roadY);
        int roadDistance = directedDistance(
                frontage, accessPoint, trader.frontageDirection());
        // The street edge must be at least as far out as the declared road-edge distance.
        // Otherwise the approach point would fall beyond the street the path reaches.
        if (roadDistance < trader.distanceToRoadEdge()) {
            throw new IllegalArgumentException(
                    "Primary trader road edge lies beyond its adjacent city street");
        }
        CityBlockPoint approach = shift(frontage, trader.frontageDirection(),
                trader.distanceToRoadEdge());
        List<CityBlockPoint> path = new ArrayList<>();
        path.add(entrance);
        // The path walks x first, then z, to the frontage. It then adds one block per step
        // outward; the equality check stops the same block from being added twice.
        appendAxisPath(path, frontage);
        for (int step = 1; step <= roadDistance; step++) {
            CityBlockPoint next = shift(frontage, trader.frontageDirection(), step);
            if (!next.equals(path.getLast())) {
                path.add(next);
            }
        }
        return new TraderRoadConnection(
                TraderRoadConnection.accessAnchorIdFor(trader.frontageId()),
                trader.requiredRoadProfileId(), frontage, trader.connectionCategory(),
                trader.connectorWidth(), trader.requiredLotWidth(),
                trader.distanceToRoadEdge(), trader.roadSurfaceY(),
                trader.allowedRotations(), PrimaryTraderSite.Direction.NORTH,
                approach, accessPoint, path);
    }

    /**
     * Picks the block on the near edge of the access chunk. That is its last row for NORTH, its
     * first row for SOUTH, and likewise for EAST and WEST. The frontage's other coordinate is kept
     * so the path stays straight.
     */
    private static CityBlockPoint roadAccessPoint(
            int originChunkX,
            int originChunkZ,
            CityChunk access,
            CityBlockPoint frontage,
            PrimaryTraderSite.Direction frontageDirection,
            int roadY) {
        int chunkX = Math.multiplyExact(
                Math.addExact(originChunkX, access.x()), 16);
        int chunkZ = Math.multiplyExact(
                Math.addExact(originChunkZ, access.z()), 16);
        return switch (frontageDirection) {
            case NORTH -> new CityBlockPoint(frontage.x(), roadY, chunkZ + 15);
            case SOUTH -> new CityBlockPoint(frontage.x(), roadY, chunkZ);
            case EAST -> new CityBlockPoint(chunkX, roadY, frontage.z());
            case WEST -> new CityBlockPoint(chunkX + 15, roadY, frontage.z());
        };
    }

    /**
     * The sign convention follows the cases here: NORTH and WEST measure toward smaller z and x.
     * The result must be at least 1 and the two points must share the cross axis. A point level
     * with the frontage or behind it is rejected.
     */
    private static int directedDistance(
            CityBlockPoint frontage,
            CityBlockPoint streetEntry,
            PrimaryTraderSite.Direction frontageDirection) {
        if (frontage.y() != streetEntry.y()) {
            throw new IllegalArgumentException(
                    "Trader road connection changes vertical level");
        }
        int distance = switch (frontageDirection) {
            case NORTH -> frontage.z() - streetEntry.z();
            case SOUTH -> streetEntry.z() - frontage.z();
            case EAST -> streetEntry.x() - frontage.x();
            case WEST -> frontage.x() - streetEntry.x();
        };
        boolean aligned = switch (frontageDirection) {
            case NORTH, SOUTH -> frontage.x() == streetEntry.x();
            case EAST, WEST -> frontage.z() == streetEntry.z();
        };
        if (!aligned || distance < 1) {
            throw new IllegalArgumentException(
                    "Trader frontage does not point into its adjacent city street");
        }
        return distance;
    }

    /**
     * Extends the path one block at a time from its last point. Example: from (0,y,0) to (2,y,-1)
     * it adds (1,y,0), (2,y,0) and (2,y,-1). An empty path fails on getLast.
     */
    private static void appendAxisPath(
            List<CityBlockPoint> path,
            CityBlockPoint target) {
        CityBlockPoint cursor = path.getLast();
        if (cursor.y() != target.y()) {
            throw new IllegalArgumentException(
                    "Trader entrance/frontage changes vertical level");
        }
        while (cursor.x() != target.x()) {
            int step = Integer.signum(target.x() - cursor.x());
            cursor = new CityBlockPoint(
                    cursor.x() + step, cursor.y(), cursor.z());
            path.add(cursor);
        }
        while (cursor.z() != target.z()) {
            int step = Integer.signum(target.z() - cursor.z());
            cursor = new CityBlockPoint(
                    cursor.x(), cursor.y(), cursor.z() + step);
            path.add(cursor);
        }
    }

    /**
     * Moves the point by the direction's offset times the distance and leaves y unchanged.
     * Overflow throws.
     */
    private static CityBlockPoint shift(
            CityBlockPoint point,
            PrimaryTraderSite.Direction direction,
            int distance) {
        return new CityBlockPoint(
                Math.addExact(point.x(),
                        Math.multiplyExact(direction.chunkOffsetX(), distance)),
                point.y(),
                Math.addExact(point.z(),
                        Math.multiplyExact(direction.chunkOffsetZ(), distance)));
    }

    /**
     * Only candidates with a positive per-building limit are recorded. When the group already has
     * an entry, the smaller value is kept.
     */
    private static void recordSelectedCap(
            CityBuildingCandidate candidate,
            Map<String, Integer> selectedCounts) {
        if (candidate.capLimit() > 0) {
            selectedCounts.merge(candidate.capGroup(), candidate.capLimit(), Math::min);
        }
    }

    /**
     * A limit of 0 means no limit. When the global limit and the candidate's own limit are both
     * set, the smaller one applies. Example: global 3, own 2 and one selected gives an effective
     * limit of 2, and 1 < 2 passes.
     */
    static boolean withinCap(
            CityBuildingCandidate candidate,
            Map<String, Integer> selectedCounts,
            Map<String, Integer> singleCityLimits) {
        int selected = selectedCounts.getOrDefault(candidate.capGroup(), 0);
        int globalLimit = singleCityLimits.getOrDefault(candidate.capGroup(), 0);
        int effectiveLimit = globalLimit;
        if (candidate.capLimit() > 0) {
            effectiveLimit = effectiveLimit == 0
                    ? candidate.capLimit()
                    : Math.min(effectiveLimit, candidate.capLimit());
        }
        return effectiveLimit == 0 || selected < effectiveLimit;
    }

    /**
     * A candidate joins the ordinary capital pool only if it is allowed in the capital and its
     * footprint covers fewer than 48 chunks.
     */
    static boolean eligibleForOrdinaryCapital(CityBuildingCandidate candidate) {
        Objects.requireNonNull(candidate, "city building candidate");
        // multiplyExact throws on overflow, so a huge footprint cannot wrap into a small count.
        int chunks = Math.multiplyExact(
                candidate.widthChunks(), candidate.depthChunks());
        return candidate.allowedInCapital()
                && chunks < 48;
    }

    /**
     * The inventory must be non-empty, contain no null entries, and have no duplicate IDs. It must
     * include the primary trader ID and have at least one eligible candidate for every required
     * pool. Any breach throws before planning.
     */
    private static void requireInventory(List<CityBuildingCandidate> candidates) {
        if (candidates.isEmpty()) {
            throw new IllegalArgumentException("Pinned city building inventory is empty");
        }
        Set<String> identities = new HashSet<>();
        for (CityBuildingCandidate candidate : candidates) {
            if (!identities.add(Objects.requireNonNull(candidate, "city building candidate").buildingId())) {
                throw new IllegalArgumentException("Duplicate city building candidate ID");
            }
        }
        if (candidates.stream().noneMatch(
                candidate -> "b7_cities:haendler1".equals(candidate.buildingId()))) {
            throw new IllegalArgumentException("Pinned city inventory has no primary trader");
        }
        // When several pools are absent, the set's iteration order decides which one the message
        // names.
        for (CategoryPool pool : Set.copyOf(REQUIRED_POOLS)) {
            if (candidates.stream().noneMatch(candidate ->
                    eligibleForRequiredPool(candidate) && pool.accepts(candidate.category()))) {
                throw new IllegalArgumentException("Pinned city inventory lacks required pool " + pool);
            }
        }
    }

    /**
     * Seeds are hashed as 8 big-endian bytes and x and z as 4 bytes. Strings are hashed as UTF-8
     * ending in a zero byte, which stops "ab"+"c" from matching "a"+"bc". The first four digest
     * bytes form a signed int. Each call uses its own digest, so calls share no state.
     */
    private static int rank(
            PlanningIdentity identity,
            String slot,
            int x,
            int z) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(DOMAIN);
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(identity.worldSeed()).array());
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(identity.layoutSeed()).array());
            update(digest, identity.catalogRootSha256());
            update(digest, identity.policyRootSha256());
            update(digest, identity.cityId());
            update(digest, slot);
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(x).array());
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(z).array());
            return ByteBuffer.wrap(digest.digest()).getInt();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }

    private static void update(MessageDigest digest, String text) {
        digest.update(text.getBytes(StandardCharsets.UTF_8));
        digest.update((byte) 0);
    }

    /**
     * Accepts exactly 64 lowercase hex characters. Uppercase or short values are rejected.
     */
    private static String requireSha256(String value, String name) {
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " is not a lowercase SHA-256 digest");
        }
        return value;
    }

    /**
     * RESIDENTIAL matches by prefix and the others by exact name, so no category belongs to two
     * pools.
     */
    private enum CategoryPool {
        RESIDENTIAL {
            @Override
            boolean accepts(String category) {
                return category.startsWith("RESIDENTIAL");
            }
        },
        COMMERCIAL {
            @Override
            boolean accepts(String category) {
                return category.equals("COMMERCIAL") || category.equals("MEDICAL");
            }
        },
        INDUSTRIAL {
            @Override
            boolean accepts(String category) {
                return category.equals("INDUSTRIAL")
                        || category.equals("WAREHOUSE")
                        || category.equals("FARM");
            }
        },
        LANDMARK {
            @Override
            boolean accepts(String category) {
                return category.equals("LANDMARK");
            }
        };

        abstract boolean accepts(String category);
    }

    /**
     * Every field feeds every rank, so changing any one of them reshuffles all pools and
     * positions.
     */
    private record PlanningIdentity(
            long worldSeed,
            long layoutSeed,
            String catalogRootSha256,
            String policyRootSha256,
            String cityId) {
    }

    private record PlacedBuilding(
            CityBuildingCandidate candidate,
            CityBuildingPlacement placement) {
    }

    /**
     * A bare x/z step pair, separate from PrimaryTraderSite.Direction.
     */
    private record Direction(int x, int z) {
    }

    private record FootpathCandidate(
            CityChunk street,
            Direction direction,
            List<CityChunk> path,
            CityChunk outward) {
    }

    private record PublicLandUses(
            Set<CityChunk> footpaths,
            Set<CityChunk> parking,
            Set<CityChunk> plazas,
            Set<CityChunk> parks,
            CityChunk outward) {
    }

    private record PlacedTrader(
            CityBuildingPlacement placement,
            PrimaryTraderSite site) {
    }

    private interface ExitPreflight {
        /**
         * Reports every exit as clear of structures and with no terrain failure.
         */
        ExitPreflight UNRESTRICTED = new ExitPreflight() {
            @Override
            public boolean structureClear(CapitalCity.RoadExit exit) {
                return true;
            }

            @Override
            public GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit) {
                return GatewayTerrainFailure.NONE;
            }
        };

        boolean structureClear(CapitalCity.RoadExit exit);

        GatewayTerrainFailure terrainFailure(CapitalCity.RoadExit exit);
    }
}
