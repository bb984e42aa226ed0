/*
 * Checks a capital settlement layout restored from storage against a pinned list of building
 * candidates and the capital size rule of a layout policy, throwing IllegalArgumentException at
 * the first mismatch. requireValid compares policy roots, indexes the catalog by building id, then
 * checks each capital's chunk envelope and its catalog binding. The binding check walks placements
 * in order and enforces canonical ids, exact catalog metadata, per-index category pools, reuse and
 * cap-group limits, and a single trader at index 0. It then rebuilds the primary trader site,
 * including its road connection and block path, from the catalog's trader metadata and requires it
 * to equal the stored one. The planner revision gates infill lots (from 10) and which ground level
 * is used (from 15).
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.model.TraderRoadConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Fully validates a capital restored from persistence against its pinned building catalog. */
public final class CapitalSettlementCatalogValidator {
/**
 * Returns normally only if every capital passes. The roots are compared before the catalog is
 * indexed, so a root mismatch is reported even when the catalog is also bad. A null layout or
 * policy throws NullPointerException.
 */
public static void requireValid(
        CapitalSettlementLayout layout,
        CityLayoutPolicy policy,
        List<CityBuildingCandidate> catalog) {
    CapitalSettlementLayout checkedLayout = Objects.requireNonNull(layout, "capital settlement layout");
    CityLayoutPolicy checkedPolicy = Objects.requireNonNull(policy, "city layout policy");
    // The root hashes must match exactly, so the capital size rule read below comes from the same
    // policy root that the layout records.
    if (!checkedLayout.cityPolicyRootSha256().equals(checkedPolicy.rootSha256())) {
        throw new IllegalArgumentException("Capital plan and city layout policy use different roots");
    }

    // Indexed once and shared by all capitals; a null, empty or duplicate-id catalog fails here
    // before any capital is examined.
    Map<String, CityBuildingCandidate> pinnedByBuildingId = exactInventory(catalog);
    CitySizeRule capitalRule = checkedPolicy.rule(CitySizeClass.CAPITAL);
    for (CapitalCity city : checkedLayout.capitals()) {
        requireCapitalEnvelope(city, capitalRule);
        requireCatalogBinding(city, pinnedByBuildingId, checkedLayout.plannerRevision());
    }
}

/**
 * Uses the capital's id as the identity in the failure message.
 */
static void requireCapitalEnvelope(CapitalCity city, CitySizeRule capitalRule) {
    Objects.requireNonNull(city, "capital");
    requireCapitalEnvelope(city.shape(), capitalRule, city.id());
}

/**
 * Variant that takes a bare shape and labels failures with a fixed identity string instead of a
 * city id.
 */
static void requireCapitalEnvelope(CityShape shape, CitySizeRule capitalRule) {
    requireCapitalEnvelope(shape, capitalRule, "test capital");
}

private static void requireCapitalEnvelope(
        CityShape shape,
        CitySizeRule capitalRule,
        String identity) {
    CityShape checkedShape = Objects.requireNonNull(shape, "capital shape");
    CitySizeRule rule = Objects.requireNonNull(capitalRule, "capital size rule");
    // Width and depth must each fit the rule on their own. A rule of any other size class is
    // rejected even when both dimensions would fit.
    if (rule.sizeClass() != CitySizeClass.CAPITAL
            || !rule.contains(checkedShape.widthChunks())
            || !rule.contains(checkedShape.depthChunks())) {
        throw new IllegalArgumentException(
                "Persisted capital lies outside its pinned data-policy planning envelope: "
                        + identity);
    }
}

private static void requireCatalogBinding(
        CapitalCity city,
        Map<String, CityBuildingCandidate> catalog,
        int plannerRevision) {
    List<CityBuildingPlacement> placements = city.buildings();
    // From revision 10 on, lots beyond the ten required ones may be infill lots.
    boolean infillPermitted = plannerRevision >= 10;
    // Index 0 is the primary trader, followed by REQUIRED_NON_TRADER_LOTS (10), for a minimum of
    // 11. Before revision 10 the count must be exactly 11; from revision 10 it may range from 11
    // to 120. For example, 12 placements fail at revision 9 and pass this check at revision 10.
    if (placements.size() < 1 + REQUIRED_NON_TRADER_LOTS
            || (!infillPermitted && placements.size() != 1 + REQUIRED_NON_TRADER_LOTS)
            || (infillPermitted && placements.size() > 120)) {
        throw new IllegalArgumentException(
                "Persisted capital has an invalid bounded lot count: " + city.id());
    }
    // Counts placements per cap group. The limits are checked only after the loop, because they
    // need the final totals.
    Map<String, Integer> capUsage = new HashMap<>();
    Set<String> uniqueBuildingIds = new HashSet<>();
    PrimaryTraderSite primary = null;
    CityBuildingCandidate primaryCandidate = null;
    CityBuildingPlacement primaryPlacement = null;
    int traderCount = 0;
    for (int index = 0; index < placements.size(); index++) {
        CityBuildingPlacement placement = placements.get(index);
        // Ids must follow list position. For a city with id "X", index 0 must be
        // "X/building/primary_trader" and index 2 must be "X/building/lot_2", so reordered or
        // renumbered placements fail.
        String expectedId = index == 0
                ? city.id() + "/building/primary_trader"
                : city.id() + "/building/lot_" + index;
        if (!expectedId.equals(placement.placementId())) {
            throw new IllegalArgumentException(
                    "Persisted capital placement order/ID is not canonical: "
                            + placement.placementId());
        }
        CityBuildingCandidate candidate = catalog.get(placement.buildingId());
        if (candidate == null) {
            throw new IllegalArgumentException(
                    "Persisted capital references a building outside its pinned catalog: "
                            + placement.buildingId());
        }
        // Placement and catalog metadata are compared field by field before any role checks, so
        // later checks can rely on the candidate's category describing this placement.
        requireExactPlacement(placement, candidate);
        // A building id that was already seen passes only when infill is permitted, the lot index
        // is past 10, and the planner authorizes the candidate as infill. Any repeat among the
        // first 11 placements always fails.
        if (!uniqueBuildingIds.add(candidate.buildingId()) && (
                !infillPermitted
                        || index <= REQUIRED_NON_TRADER_LOTS
                        || !CapitalSettlementPlanner.infillLotAuthorized(candidate))) {
            throw new IllegalArgumentException(
                    "Persisted capital repeats a non-reusable catalog building: "
                            + candidate.buildingId());
        }
        // addExact throws ArithmeticException on overflow instead of wrapping the count.
        capUsage.merge(candidate.capGroup(), 1, Math::addExact);
        if (index == 0) {
            // Index 0 must be one specific catalog building in the TRADER category that is allowed
            // in trader towns and carries trader metadata.
            if (!"b7_cities:haendler1".equals(candidate.buildingId())
                    || !"TRADER".equals(candidate.category())
                    || !candidate.allowedInTraderTown()
                    || candidate.traderMetadata().isEmpty()) {
                throw new IllegalArgumentException(
                        "Persisted primary trader is not authorized for TRADER_TOWN");
            }
            primaryCandidate = candidate;
            primaryPlacement = placement;
        } else {
            // Lots 1 to 10 must be eligible for an ordinary capital, carry no trader metadata and
            // fit the category pool for their index. Later lots pass only as authorized infill,
            // which also requires that infill is permitted.
            boolean expectedCategory = index <= REQUIRED_NON_TRADER_LOTS
                    ? CapitalSettlementPlanner.eligibleForOrdinaryCapital(candidate)
                            && candidate.traderMetadata().isEmpty()
                            && acceptsCanonicalLot(index, candidate.category())
                    : infillPermitted
                            && CapitalSettlementPlanner.infillLotAuthorized(candidate);
            if (!expectedCategory) {
                throw new IllegalArgumentException(
                        "Persisted capital lot violates its pinned role or category pool: "
                                + placement.placementId());
            }
        }
        // Counts every TRADER-category placement, index 0 included, so any second trader lot makes
        // the count differ from 1 below.
        if ("TRADER".equals(candidate.category())) {
            traderCount = Math.addExact(traderCount, 1);
        }
    }
    if (traderCount != 1 || primaryCandidate == null || primaryPlacement == null) {
        throw new IllegalArgumentException(
                "Persisted capital must bind exactly one primary trader");
    }
    // In this second pass, each placement's group total is compared with its own candidate's
    // limit, and a limit of 0 means uncapped. For example, a group with limit 2 that is used 3
    // times fails.
    for (CityBuildingPlacement placement : placements) {
        CityBuildingCandidate candidate = catalog.get(placement.buildingId());
        int used = capUsage.getOrDefault(candidate.capGroup(), 0);
        if (candidate.capLimit() != 0 && used > candidate.capLimit()) {
            throw new IllegalArgumentException(
                    "Persisted capital exceeds catalog cap group " + candidate.capGroup());
        }
    }
    // Rebuilt purely from catalog metadata. orElseThrow cannot fail here, because index 0 was
    // already required to have non-empty trader metadata.
    primary = derivePrimaryTrader(
            city,
            primaryPlacement,
            primaryCandidate.traderMetadata().orElseThrow(),
            plannerRevision);
    // The rebuilt site must equal the stored site under equals, so any stored coordinate, anchor
    // or path that the catalog does not reproduce fails.
    if (primary.role() != PrimaryTraderSite.Role.PRIMARY_TRADER
            || !primary.equals(city.primaryTrader())) {
        throw new IllegalArgumentException(
                "Persisted primary trader metadata differs from its pinned catalog binding");
    }
}

/**
 * Returns an unmodifiable id-to-candidate map. A null list throws NullPointerException, an empty
 * list or a repeated building id throws IllegalArgumentException, and List.copyOf also rejects
 * null elements.
 */
private static Map<String, CityBuildingCandidate> exactInventory(
        List<CityBuildingCandidate> catalog) {
    List<CityBuildingCandidate> copied = List.copyOf(
            Objects.requireNonNull(catalog, "city building candidates"));
    if (copied.isEmpty()) {
        throw new IllegalArgumentException("Pinned city building inventory is empty");
    }
    Map<String, CityBuildingCandidate> indexed = new LinkedHashMap<>();
    for (CityBuildingCandidate candidate : copied) {
        CityBuildingCandidate checked = Objects.requireNonNull(candidate, "city building candidate");
        CityBuildingCandidate previous = indexed.put(checked.buildingId(), checked);
        if (previous != null) {
            throw new IllegalArgumentException("Pinned city inventory repeats " + checked.buildingId());
        }
    }
    return Map.copyOf(indexed);
}

private static void requireExactPlacement(
        CityBuildingPlacement placement,
        CityBuildingCandidate candidate) {
    // All six fields must match exactly, so any difference between the stored placement and the
    // current pinned catalog entry fails.
    if (!placement.buildingId().equals(candidate.buildingId())
            || !placement.multibuildingId().equals(candidate.multibuildingId())
            || !placement.category().equals(candidate.category())
            || placement.widthChunks() != candidate.widthChunks()
            || placement.depthChunks() != candidate.depthChunks()
            || !placement.tileBuildings().equals(candidate.tileBuildings())) {
        throw new IllegalArgumentException(
                "Persisted building placement differs from pinned catalog/native metadata: "
                        + placement.placementId());
    }
}

/**
 * Fixed role pattern for the ten ordinary lots. For example, index 4 needs a category that starts
 * with "RESIDENTIAL", index 7 accepts only LANDMARK, and any index outside 1 to 10 is false.
 */
private static boolean acceptsCanonicalLot(int index, String category) {
    return switch (index) {
            case 1, 4, 8 -> category.startsWith("RESIDENTIAL");
            case 2, 5, 10 -> category.equals("COMMERCIAL") || category.equals("MEDICAL");
            case 3, 6, 9 -> category.equals("INDUSTRIAL")
                    || category.equals("WAREHOUSE")
                    || category.equals("FARM");
            case 7 -> category.equals("LANDMARK");
            default -> false;
    };
}

private static PrimaryTraderSite derivePrimaryTrader(
        CapitalCity city,
        CityBuildingPlacement placement,
        CityBuildingCandidate.TraderMetadata metadata,
        int plannerRevision) {
    // Only one road profile is supported, with south frontage and entrance and a rotation set that
    // contains NORTH. NORTH is what gets recorded as the connection's rotation below.
    if (!"b7_cities:owned_test_road".equals(metadata.requiredRoadProfileId())
            || metadata.frontageDirection() != PrimaryTraderSite.Direction.SOUTH
            || metadata.entranceDirection() != PrimaryTraderSite.Direction.SOUTH
            || !metadata.allowedRotations().contains(PrimaryTraderSite.Direction.NORTH)) {
        throw new IllegalArgumentException(
                "Pinned primary trader has an unsupported road/frontage binding");
    }
    // The adjacent street chunk depends only on the placement and metadata, so it is computed
    // before the vertical level is chosen.
    CityChunk adjacentStreet = roadAccess(placement, metadata);
    // Revisions before 15 use a fixed ground level instead of the city's own.
    int surfaceRelativeY = plannerRevision >= 15
            ? city.cityGroundY()
            : 71;
    TraderRoadConnection connection = roadConnection(
            city, placement, adjacentStreet, metadata, surfaceRelativeY);
    // The trader and entrance points are converted to world blocks with the same surface level
    // used for the road connection.
    return new PrimaryTraderSite(
            PrimaryTraderSite.idFor(city.biomeRole()),
            city.id(),
            city.biomeRole(),
            placement.placementId(),
            placement.buildingId(),
            metadata.traderAnchorId(),
            absolutePoint(city, placement, metadata.traderPoint(), surfaceRelativeY),
            metadata.entranceAnchorId(),
            absolutePoint(city, placement, metadata.entrancePoint(), surfaceRelativeY),
            metadata.entranceDirection(),
            metadata.frontageId(),
            metadata.frontageDirection(),
            adjacentStreet,
            connection,
            true,
            0);
}

private static CityChunk roadAccess(
        CityBuildingPlacement placement,
        CityBuildingCandidate.TraderMetadata metadata) {
    // Maps the local frontage block to a chunk inside the lot with floorDiv by 16, clamped to the
    // last chunk of the footprint, then adds the frontage direction's chunk offset. For example, x
    // 20 in a 2-chunk-wide lot gives min(1, 1) = 1, and z 35 in a 2-deep lot gives min(1, 2) = 1.
    int visibleX = Math.min(
            placement.widthChunks() - 1,
            Math.floorDiv(metadata.frontagePoint().x(), 16));
    int visibleZ = Math.min(
            placement.depthChunks() - 1,
            Math.floorDiv(metadata.frontagePoint().z(), 16));
    return new CityChunk(
            placement.topLeft().x() + visibleX + metadata.frontageDirection().chunkOffsetX(),
            placement.topLeft().z() + visibleZ + metadata.frontageDirection().chunkOffsetZ());
}

private static CityBlockPoint absolutePoint(
        CapitalCity city,
        CityBuildingPlacement placement,
        CityBuildingCandidate.LocalPoint local,
        int surfaceRelativeY) {
    // World block equals (center chunk + lot top-left chunk) * 16 + local offset. For example,
    // center 3, top-left -1 and local x 5 give 2 * 16 + 5 = 37. Exact arithmetic throws instead of
    // overflowing.
    int worldX = Math.addExact(
            Math.multiplyExact(Math.addExact(city.centerChunkX(), placement.topLeft().x()), 16),
            local.x());
    int worldZ = Math.addExact(
            Math.multiplyExact(Math.addExact(city.centerChunkZ(), placement.topLeft().z()), 16),
            local.z());
    return new CityBlockPoint(
            worldX,
            Math.addExact(surfaceRelativeY, local.y()),
            worldZ);
}

private static TraderRoadConnection roadConnection(
        CapitalCity city,
        CityBuildingPlacement placement,
        CityChunk adjacentStreet,
        CityBuildingCandidate.TraderMetadata metadata,
        int surfaceRelativeY) {
    CityBlockPoint entrance = absolutePoint(
            city, placement, metadata.entrancePoint(), surfaceRelativeY);
    CityBlockPoint frontage = absolutePoint(
            city, placement, metadata.frontagePoint(), surfaceRelativeY);
    // Entrance and frontage must sit exactly one block above the road surface offset. For example,
    // surface level 64 and roadSurfaceY 0 require y 65 for both.
    int traversableY = Math.addExact(surfaceRelativeY, Math.addExact(metadata.roadSurfaceY(), 1));
    if (entrance.y() != traversableY || frontage.y() != traversableY) {
        throw new IllegalArgumentException(
                "Pinned trader entrance/frontage differs from the road traversal level");
    }
    // The access point is the street chunk's edge row or column that the frontage reaches first
    // when moving in its facing direction, at the traversable level.
    CityBlockPoint access = roadAccessPoint(
            city, adjacentStreet, frontage, metadata.frontageDirection(), traversableY);
    int declaredDistance = directedDistance(
            frontage, access, metadata.frontageDirection());
    // The declared distance to the road edge may not exceed the real distance to the street's near
    // edge.
    if (declaredDistance < metadata.distanceToRoadEdge()) {
        throw new IllegalArgumentException(
                "Pinned trader road edge lies beyond its adjacent city street");
    }
    CityBlockPoint declaredEdge = shift(
            frontage, metadata.frontageDirection(), metadata.distanceToRoadEdge());

    // The path starts at the entrance, walks axis by axis to the frontage, then steps outward
    // toward the street.
    List<CityBlockPoint> path = new ArrayList<>();
    path.add(entrance);
    appendAxisPath(path, frontage);
    // Adds one point per block of declaredDistance along the facing direction, and skips a point
    // only when it equals the previous one.
    for (int step = 1; step <= declaredDistance; step++) {
        CityBlockPoint next = shift(frontage, metadata.frontageDirection(), step);
        if (!next.equals(path.getLast())) {
            path.add(next);
        }
    }
    return new TraderRoadConnection(
            TraderRoadConnection.accessAnchorIdFor(metadata.frontageId()),
            metadata.requiredRoadProfileId(),
            frontage,
            metadata.connectionCategory(),
            metadata.connectorWidth(),
            metadata.requiredLotWidth(),
            metadata.distanceToRoadEdge(),
            metadata.roadSurfaceY(),
            metadata.allowedRotations(),
            PrimaryTraderSite.Direction.NORTH,
            declaredEdge,
            access,
            path);
}

private static CityBlockPoint roadAccessPoint(
        CapitalCity city,
        CityChunk adjacentStreet,
        CityBlockPoint frontage,
        PrimaryTraderSite.Direction facing,
        int y) {
    // The origin is the street chunk's minimum-corner block. NORTH and WEST use the far row or
    // column (origin + 15), while SOUTH and EAST use the origin itself, and the frontage's other
    // horizontal coordinate is kept. For example, street chunk z 4 gives z 64 facing SOUTH and 79
    // facing NORTH.
    int originX = Math.multiplyExact(city.absoluteChunkX(adjacentStreet), 16);
    int originZ = Math.multiplyExact(city.absoluteChunkZ(adjacentStreet), 16);
    return switch (facing) {
        case NORTH -> new CityBlockPoint(frontage.x(), y, originZ + 15);
        case EAST -> new CityBlockPoint(originX, y, frontage.z());
        case SOUTH -> new CityBlockPoint(frontage.x(), y, originZ);
        case WEST -> new CityBlockPoint(originX + 15, y, frontage.z());
    };
}

private static int directedDistance(
        CityBlockPoint frontage,
        CityBlockPoint access,
        PrimaryTraderSite.Direction facing) {
    // Same Y, alignment on the perpendicular axis and a distance of at least 1 are all required.
    // For example, SOUTH frontage z 60 and access z 64 give 4, while equal z values give 0 and
    // throw.
    if (frontage.y() != access.y()) {
        throw new IllegalArgumentException("Pinned trader road changes vertical level");
    }
    int distance = switch (facing) {
        case NORTH -> frontage.z() - access.z();
        case EAST -> access.x() - frontage.x();
        case SOUTH -> access.z() - frontage.z();
        case WEST -> frontage.x() - access.x();
    };
    boolean orthogonalAlignment = switch (facing) {
        case NORTH, SOUTH -> frontage.x() == access.x();
        case EAST, WEST -> frontage.z() == access.z();
    };
    if (!orthogonalAlignment || distance < 1) {
        throw new IllegalArgumentException(
                "Pinned trader frontage does not point into its adjacent city street");
    }
    return distance;
}

/**
 * Moves in unit steps, x first and then z, adding each intermediate point. Y is taken from the
 * path's last point, not from the target, and nothing is added when the two points already
 * coincide.
 */
private static void appendAxisPath(List<CityBlockPoint> path, CityBlockPoint target) {
    CityBlockPoint current = path.getLast();
    while (current.x() != target.x()) {
        current = new CityBlockPoint(
                current.x() + Integer.signum(target.x() - current.x()),
                current.y(),
                current.z());
        path.add(current);
    }
    while (current.z() != target.z()) {
        current = new CityBlockPoint(
                current.x(),
                current.y(),
                current.z() + Integer.signum(target.z() - current.z()));
        path.add(current);
    }
}

/**
 * Multiplies the direction's chunk offsets by a block distance, so the offsets act here as unit
 * block steps. Exact arithmetic throws on overflow.
 */
private static CityBlockPoint shift(
        CityBlockPoint point,
        PrimaryTraderSite.Direction direction,
        int distance) {
    return new CityBlockPoint(
            Math.addExact(
                    point.x(),
                    Math.multiplyExact(direction.chunkOffsetX(), distance)),
            point.y(),
            Math.addExact(
                    point.z(),
                    Math.multiplyExact(direction.chunkOffsetZ(), distance)));
}

    /**
     * The ten ordinary lots that follow the primary trader. This value sets the 11-placement
     * minimum and the index boundary between canonical and infill lots.
     */
    private static final int REQUIRED_NON_TRADER_LOTS = 10;

    /**
     * Prevents instantiation; every entry point is static.
     */
    private CapitalSettlementCatalogValidator() {
    }
}
