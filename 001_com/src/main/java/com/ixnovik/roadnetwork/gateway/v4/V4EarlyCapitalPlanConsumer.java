/*
 * Checks a Cities V4 mandatory-capital plan against a pinned binding and, when every check passes,
 * copies it into an immutable road plan request. The public consume first copies the provider
 * object graph into local Provider* records, so any exception while reading it becomes one
 * MALFORMED_PROVIDER_DATA result. The package overload then checks header fields, then each
 * capital with its gateways, then protection zones, in that order. Each check returns a rejected
 * result at the first failure instead of throwing. The frozen capital list is passed to
 * adaptProtectionZones, which needs it to check CAPITAL masks.
 */
package com.ixnovik.roadnetwork.gateway.v4;

import com.ixnovik.cities.city.terrain.v4.MandatoryCapitalRegionsV4;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.Bounds;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.CapitalRole;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.CapitalRoomRequirement;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.GatewayRequirement;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.ProtectionZoneKind;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.ProtectionZoneRequirement;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.RasterFootprint;
import com.ixnovik.roadnetwork.gateway.v4.V4EarlyRoadPlanRequest.RowSpan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Freezes Cities V4's mandatory capital geometry, with each capital's four gateways, into a road plan request.
 */
public final class V4EarlyCapitalPlanConsumer {

    /**
     * A null regions argument is reported as MISSING_PLAN, whereas a null binding throws
     * NullPointerException.
     */
    public V4EarlyPlanConsumptionResult consume(
            MandatoryCapitalRegionsV4 regions, ExpectedV4EarlyPlanBinding expected) {
        Objects.requireNonNull(expected, "expected");
        if (regions == null) {
            return reject(V4EarlyPlanFailure.MISSING_PLAN,
                    "Cities did not submit the mandatory V4 regional plan");
        }
        final ProviderSnapshot snapshot;
        // Reading the whole graph up front means a failure partway through leaves no partial
        // state; any RuntimeException from the provider accessors maps to MALFORMED_PROVIDER_DATA.
        try {
            snapshot = snapshot(regions);
        } catch (RuntimeException malformed) {
            return reject(V4EarlyPlanFailure.MALFORMED_PROVIDER_DATA,
                    "Cities V4 regional plan could not be read atomically");
        }
        return consume(snapshot, expected);
    }

    /**
     * Header fields are checked first, then each capital, then the zones; the first failing check
     * decides the returned failure code.
     */
    V4EarlyPlanConsumptionResult consume(
            ProviderSnapshot snapshot, ExpectedV4EarlyPlanBinding expected) {
        Objects.requireNonNull(expected, "expected");
        if (snapshot == null) {
            return reject(V4EarlyPlanFailure.MISSING_PLAN,
                    "Cities did not submit the mandatory V4 regional plan");
        }
        if (!"dtc-cities-mandatory-capital-regions-v5".equals(snapshot.schema())) {
            return reject(V4EarlyPlanFailure.UNSUPPORTED_SCHEMA,
                    "Cities V4 regional-plan schema differs");
        }
        // The version must be both the literal 5 and the pinned version, so a binding pinned to 4
        // makes every snapshot fail here.
        if (snapshot.version() != 5
                || snapshot.version() != expected.providerPlanVersion()) {
            return reject(V4EarlyPlanFailure.UNSUPPORTED_VERSION,
                    "Cities V4 regional-plan version differs");
        }
        if (snapshot.worldSeed() != expected.worldSeed()) {
            return reject(V4EarlyPlanFailure.WORLD_SEED_MISMATCH,
                    "Cities V4 regional plan belongs to another seed");
        }
        if (!expected.dimensionId().equals(snapshot.dimensionId())) {
            return reject(V4EarlyPlanFailure.DIMENSION_MISMATCH,
                    "Cities V4 regional plan belongs to another dimension");
        }
        if (!expected.providerRootSha256().equals(snapshot.providerRootSha256())) {
            return reject(V4EarlyPlanFailure.PROVIDER_ROOT_MISMATCH,
                    "Cities V4 regional plan belongs to another biome-provider layout");
        }
        // Only the format is checked here; unlike the provider root, the source plan root is not
        // compared with the binding and is passed through into the request.
        if (!CanonicalSha256.isSha256(snapshot.sourcePlanRootSha256())) {
            return reject(V4EarlyPlanFailure.SOURCE_PLAN_ROOT_INVALID,
                    "Cities V4 regional plan has no canonical content root");
        }
        // With the binding's clearances pinned to 0, these minimum checks catch negative values:
        // hydrology -1 gives HYDROLOGY_CLEARANCE_TOO_SMALL. Larger values pass these checks and
        // fall to the exact-match check below.
        if (snapshot.hydrologyClearanceBlocks()
                < expected.requiredHydrologyClearanceBlocks()) {
            return reject(V4EarlyPlanFailure.HYDROLOGY_CLEARANCE_TOO_SMALL,
                    "Cities V4 hydrology clearance is below the required minimum");
        }
        if (snapshot.reliefClearanceBlocks()
                < expected.requiredReliefClearanceBlocks()) {
            return reject(V4EarlyPlanFailure.RELIEF_CLEARANCE_TOO_SMALL,
                    "Cities V4 mountain-relief clearance is below the required minimum");
        }
        if (snapshot.openBreakClearanceBlocks()
                < expected.requiredOpenBreakClearanceBlocks()) {
            return reject(V4EarlyPlanFailure.OPEN_BREAK_CLEARANCE_TOO_SMALL,
                    "Cities V4 open-break clearance is below the required minimum");
        }
        // Any value above the pinned one, such as relief 2 against 0, is rejected as
        // ENVIRONMENT_CLEARANCE_MISMATCH rather than accepted as extra margin.
        if (snapshot.hydrologyClearanceBlocks()
                        != expected.requiredHydrologyClearanceBlocks()
                || snapshot.reliefClearanceBlocks()
                        != expected.requiredReliefClearanceBlocks()
                || snapshot.openBreakClearanceBlocks()
                        != expected.requiredOpenBreakClearanceBlocks()) {
            return reject(V4EarlyPlanFailure.ENVIRONMENT_CLEARANCE_MISMATCH,
                    "Cities V4 environmental clearance differs from the pinned distance");
        }
        final List<ProviderCapital> capitals;
        try {
            // List.copyOf throws on a null list or null elements, and that exception is turned
            // into MALFORMED_PROVIDER_DATA.
            capitals = List.copyOf(snapshot.capitals());
        } catch (RuntimeException malformed) {
            return reject(V4EarlyPlanFailure.MALFORMED_PROVIDER_DATA,
                    "Cities V4 capital list is missing or unstable");
        }
        if (capitals.size() != 5) {
            return reject(V4EarlyPlanFailure.CAPITAL_COUNT_MISMATCH,
                    "Road requires exactly five mandatory capital rooms");
        }

        // These sets detect repeats across the capitals; each add returns false on a repeat, which
        // ends the loop with the matching duplicate failure.
        Set<String> ids = new HashSet<>();
        Set<CapitalRole> roles = EnumSet.noneOf(CapitalRole.class);
        Set<String> centers = new HashSet<>();
        List<CapitalRoomRequirement> frozen = new ArrayList<>(capitals.size());
        for (var provider : capitals) {
            if (provider == null) {
                return malformed("Cities V4 capital list contains null");
            }
            final CapitalRole role;
            try {
                // valueOf throws for a null or unknown name, so a role string that is not a
                // CapitalRole constant becomes MALFORMED_PROVIDER_DATA.
                role = CapitalRole.valueOf(provider.role());
            } catch (RuntimeException malformed) {
                return malformed("Cities V4 capital has an unknown biome role");
            }
            if (!ids.add(provider.stableId())) {
                return reject(V4EarlyPlanFailure.DUPLICATE_CAPITAL_ID,
                        "Cities V4 capital ID is duplicated");
            }
            if (!roles.add(role)) {
                return reject(V4EarlyPlanFailure.DUPLICATE_CAPITAL_ROLE,
                        "Cities V4 capital role is duplicated");
            }
            // Centers are keyed as "x:z", so (10, -3) becomes "10:-3"; the colon keeps (1, 23) and
            // (12, 3) from both becoming "123".
            if (!centers.add(provider.centerX() + ":" + provider.centerZ())) {
                return reject(V4EarlyPlanFailure.DUPLICATE_CAPITAL_CENTER,
                        "Cities V4 capital centers are duplicated");
            }
            // Gateways are validated before geometry is frozen, so gateway() below can parse
            // directions without its own error handling.
            V4EarlyPlanConsumptionResult gatewayFailure = validateGateways(provider);
            if (gatewayFailure != null) {
                return gatewayFailure;
            }
            // A null bounds value, or a rejection by the Bounds, GatewayRequirement or
            // CapitalRoomRequirement constructors, lands in the catch as malformed geometry.
            try {
                Bounds room = bounds(provider.availableRoom());
                Bounds reservation = bounds(provider.terrainReservation());
                Bounds structureExclusion = bounds(provider.structureExclusion());
                List<GatewayRequirement> gateways = provider.gateways().stream()
                        .map(V4EarlyCapitalPlanConsumer::gateway)
                        .toList();
                frozen.add(new CapitalRoomRequirement(provider.stableId(), role,
                        provider.biomeId(), provider.centerX(), provider.centerZ(),
                        provider.groundY(), room, reservation, structureExclusion, gateways));
            } catch (RuntimeException malformed) {
                return malformed("Cities V4 capital geometry is malformed");
            }
        }
        // Five capitals with no repeated role must also cover every CapitalRole constant; a plan
        // whose role set differs from the full enum is rejected.
        if (!roles.equals(EnumSet.allOf(CapitalRole.class))) {
            return reject(V4EarlyPlanFailure.MISSING_CAPITAL_ROLE,
                    "Cities V4 regional plan omitted a mandatory capital role");
        }
        // Zones are checked after the capitals because CAPITAL masks are tested against the frozen
        // rooms.
        ProtectionZoneAdaptation protectionZones = adaptProtectionZones(
                snapshot.protectionZones(), frozen);
        if (protectionZones.failure() != null) {
            return protectionZones.failure();
        }
        try {
            // Only the hydrology clearance is passed on, because the checks above force all three
            // clearances to equal the same pinned value.
            return V4EarlyPlanConsumptionResult.accepted(new V4EarlyRoadPlanRequest(
                    snapshot.worldSeed(), snapshot.dimensionId(),
                    snapshot.providerRootSha256(), snapshot.version(),
                    snapshot.sourcePlanRootSha256(),
                    snapshot.hydrologyClearanceBlocks(), frozen, protectionZones.zones()));
        } catch (RuntimeException malformed) {
            return malformed("Road could not freeze the Cities V4 request");
        }
    }

    /**
     * Builds the protection-zone requirements, returning a failed adaptation at the first bad
     * zone. IDs must be unique across all zones, each CAPITAL zone must name a mandatory capital
     * and lie inside its available room, and each capital needs a CAPITAL zone.
     */
    private static ProtectionZoneAdaptation adaptProtectionZones(
            List<ProviderProtectionZone> providerZones,
            List<CapitalRoomRequirement> capitals) {
        final List<ProviderProtectionZone> copiedZones;
        try {
            copiedZones = List.copyOf(providerZones);
        } catch (RuntimeException malformed) {
            return ProtectionZoneAdaptation.failed(malformed(
                    "Cities V4 protection-zone list is missing or unstable"));
        }
        // An empty list is refused, since the capital masks at least must be present.
        if (copiedZones.isEmpty()) {
            return ProtectionZoneAdaptation.failed(reject(
                    V4EarlyPlanFailure.MISSING_PROTECTION_ZONES,
                    "Cities V4 regional plan has no exact protection masks"));
        }
        Map<String, CapitalRoomRequirement> capitalsById = new HashMap<>();
        // Capital stable IDs were already made unique in consume, so put never overwrites an
        // entry.
        capitals.forEach(capital -> capitalsById.put(capital.stableId(), capital));
        Set<String> zoneIds = new HashSet<>();
        Set<String> capitalZoneIds = new HashSet<>();
        List<ProtectionZoneRequirement> frozenZones = new ArrayList<>(copiedZones.size());
        for (var providerZone : copiedZones) {
            if (providerZone == null) {
                return ProtectionZoneAdaptation.failed(malformed(
                        "Cities V4 protection-zone list contains null"));
            }
            if (!zoneIds.add(providerZone.stableCityId())) {
                return ProtectionZoneAdaptation.failed(reject(
                        V4EarlyPlanFailure.DUPLICATE_PROTECTION_ZONE_ID,
                        "Cities V4 protection-zone ID is duplicated"));
            }
            final ProtectionZoneKind kind;
            final List<ProviderRowSpan> providerRows;
            try {
                // A bad kind name or a null row list is reported as a footprint problem rather
                // than as general malformed data.
                kind = ProtectionZoneKind.valueOf(providerZone.kind());
                providerRows = List.copyOf(providerZone.rowSpans());
            } catch (RuntimeException malformed) {
                return ProtectionZoneAdaptation.failed(reject(
                        V4EarlyPlanFailure.MALFORMED_PROTECTION_FOOTPRINT,
                        "Cities V4 protection-zone kind or raster is malformed"));
            }
            if (kind == ProtectionZoneKind.CAPITAL) {
                if (!capitalsById.containsKey(providerZone.stableCityId())) {
                    return ProtectionZoneAdaptation.failed(reject(
                            V4EarlyPlanFailure.UNEXPECTED_CAPITAL_PROTECTION_ZONE,
                            "Cities V4 has a CAPITAL mask without a mandatory capital"));
                }
                capitalZoneIds.add(providerZone.stableCityId());
            }
            try {
                var rowSpans = providerRows.stream()
                        .map(row -> new RowSpan(row.z(), row.minX(), row.maxX()))
                        .toList();
                var footprint = new RasterFootprint(rowSpans);
                // The provider's rows must equal the footprint's own row list element by element.
                // Any reordering, merging or other change the footprint applies makes this check
                // fail, so only rasters already given in the footprint's form are accepted.
                if (!isCanonical(providerRows, footprint.rowSpans())) {
                    return ProtectionZoneAdaptation.failed(reject(
                            V4EarlyPlanFailure.MALFORMED_PROTECTION_FOOTPRINT,
                            "Cities V4 protection raster is not canonical"));
                }
                if (kind == ProtectionZoneKind.CAPITAL) {
                    CapitalRoomRequirement room = capitalsById.get(providerZone.stableCityId());
                    // A capital mask whose bounding box reaches outside that capital's available
                    // room is rejected.
                    if (!room.availableRoom().contains(footprint.bounds())) {
                        return ProtectionZoneAdaptation.failed(reject(
                                V4EarlyPlanFailure.MALFORMED_PROTECTION_FOOTPRINT,
                                "Cities V4 mandatory-capital mask leaves its macro room"));
                    }
                }
                frozenZones.add(new ProtectionZoneRequirement(
                        providerZone.stableCityId(), kind, footprint));
            } catch (RuntimeException malformed) {
                return ProtectionZoneAdaptation.failed(reject(
                        V4EarlyPlanFailure.MALFORMED_PROTECTION_FOOTPRINT,
                        "Cities V4 protection raster cannot be copied"));
            }
        }
        // Zone IDs are unique and each CAPITAL zone names a known capital, so set equality here
        // means exactly one CAPITAL mask per capital; a capital without a mask shows up as a
        // smaller set.
        if (!capitalZoneIds.equals(capitalsById.keySet())) {
            return ProtectionZoneAdaptation.failed(reject(
                    V4EarlyPlanFailure.MISSING_CAPITAL_PROTECTION_ZONE,
                    "Cities V4 needs exactly one exact mask per mandatory capital"));
        }
        return ProtectionZoneAdaptation.accepted(frozenZones);
    }

    /**
     * Compares rows field by field in order; a size difference or a null provider row returns
     * false.
     */
    private static boolean isCanonical(
            List<ProviderRowSpan> providerRows, List<RowSpan> normalizedRows) {
        if (providerRows.size() != normalizedRows.size()) {
            return false;
        }
        for (int index = 0; index < providerRows.size(); index++) {
            var provider = providerRows.get(index);
            var normalized = normalizedRows.get(index);
            if (provider == null
                    || provider.z() != normalized.z()
                    || provider.minX() != normalized.minX()
                    || provider.maxX() != normalized.maxX()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the capital's gateways are valid, otherwise the first rejection. It
     * requires exactly four gateways, one per direction. Each must be 13 blocks across (width for
     * north and south, height for east and west), have a usable width of 13, sit at the capital's
     * ground level, and lie inside its terrain reservation.
     */
    private static V4EarlyPlanConsumptionResult validateGateways(ProviderCapital capital) {
        final List<ProviderGateway> gateways;
        try {
            gateways = List.copyOf(capital.gateways());
        } catch (RuntimeException malformed) {
            return malformed("Cities V4 gateway list is missing or unstable");
        }
        if (gateways.size() != 4) {
            return reject(V4EarlyPlanFailure.GATEWAY_COUNT_MISMATCH,
                    "Cities V4 capital does not contain four gateway requirements");
        }
        EnumSet<GatewayDirection> directions = EnumSet.noneOf(GatewayDirection.class);
        final Bounds reservation;
        try {
            // The reservation is converted once, before the loop, so each gateway can be tested
            // against it.
            reservation = bounds(capital.terrainReservation());
        } catch (RuntimeException malformed) {
            return malformed("Cities V4 terrain reservation is malformed");
        }
        for (var gateway : gateways) {
            if (gateway == null) {
                return malformed("Cities V4 gateway list contains null");
            }
            final GatewayDirection direction;
            final Bounds bounds;
            try {
                direction = GatewayDirection.valueOf(gateway.direction());
                bounds = bounds(gateway.bounds());
            } catch (RuntimeException malformed) {
                return malformed("Cities V4 gateway direction or bounds are malformed");
            }
            if (!directions.add(direction)) {
                return reject(V4EarlyPlanFailure.DUPLICATE_GATEWAY_DIRECTION,
                        "Cities V4 capital duplicates a gateway direction");
            }
            // The switch lists each GatewayDirection constant with no default, so adding a
            // constant would fail compilation here.
            boolean exactShape = switch (direction) {
                case NORTH, SOUTH -> bounds.width() == 13;
                case EAST, WEST -> bounds.height() == 13;
            };
            if (gateway.usableWidthBlocks() != 13 || !exactShape) {
                return reject(V4EarlyPlanFailure.GATEWAY_PROFILE_MISMATCH,
                        "Cities V4 gateway is not the exact 13-block 3-7-3 requirement");
            }
            if (gateway.groundY() != capital.groundY()) {
                return reject(V4EarlyPlanFailure.GATEWAY_GROUND_MISMATCH,
                        "Cities V4 gateway ground differs from its capital");
            }
            if (!reservation.contains(bounds)) {
                return reject(V4EarlyPlanFailure.GATEWAY_OUTSIDE_RESERVATION,
                        "Cities V4 gateway escapes its terrain reservation");
            }
        }
        // Confirms that every direction was seen.
        if (directions.size() != GatewayDirection.values().length) {
            return reject(V4EarlyPlanFailure.MISSING_GATEWAY_DIRECTION,
                    "Cities V4 capital is missing a gateway direction");
        }
        return null;
    }

    /**
     * Copies every provider value into local records, converting enums to their names and bounds
     * to ProviderBounds. The revision becomes the version, macroLayoutRootSha256 becomes the
     * provider root, and canonicalRootSha256 becomes the source plan root.
     */
    private static ProviderSnapshot snapshot(MandatoryCapitalRegionsV4 regions) {
        List<ProviderCapital> capitals = regions.anchors().stream()
                .map(region -> new ProviderCapital(region.stableId(),
                        region.biomeRole().name(), region.biomeId(), region.centerX(),
                        region.centerZ(), region.groundY(),
                        providerBounds(region.availableRoom()),
                        providerBounds(region.terrainReservation()),
                        providerBounds(region.structureExclusion()),
                        region.gateways().stream()
                                .map(gateway -> new ProviderGateway(
                                        gateway.direction().name(),
                                        providerBounds(gateway.bounds()),
                                        gateway.groundY(), gateway.usableWidthBlocks()))
                                .toList()))
                .toList();
        List<ProviderProtectionZone> protectionZones = regions.protectionZones().stream()
                .map(zone -> new ProviderProtectionZone(
                        zone.stableCityId(), zone.kind().name(),
                        zone.footprint().rowSpans().stream()
                                .map(span -> new ProviderRowSpan(
                                        span.z(), span.minX(), span.maxX()))
                                .toList()))
                .toList();
        return new ProviderSnapshot(regions.schema(), regions.revision(),
                regions.worldSeed(),
                regions.dimensionId(), regions.macroLayoutRootSha256(),
                regions.canonicalRootSha256(), regions.hydrologyClearanceBlocks(),
                regions.reliefClearanceBlocks(), regions.openBreakClearanceBlocks(),
                capitals, protectionZones);
    }

    private static ProviderBounds providerBounds(MandatoryCapitalRegionsV4.Bounds bounds) {
        Objects.requireNonNull(bounds, "source bounds");
        return new ProviderBounds(bounds.minX(), bounds.minZ(),
                bounds.maxX(), bounds.maxZ());
    }

    private static Bounds bounds(ProviderBounds bounds) {
        Objects.requireNonNull(bounds, "source bounds");
        return new Bounds(bounds.minX(), bounds.minZ(), bounds.maxX(), bounds.maxZ());
    }

    /**
     * Called only after validateGateways has passed, so the direction and bounds parsed here were
     * already checked; the fixed 3, 7, 3 profile is the one named in the gateway rejection
     * message.
     */
    private static GatewayRequirement gateway(ProviderGateway gateway) {
        return new GatewayRequirement(GatewayDirection.valueOf(gateway.direction()),
                bounds(gateway.bounds()), gateway.groundY(),
                3, 7, 3);
    }

    private static V4EarlyPlanConsumptionResult malformed(String detail) {
        return reject(V4EarlyPlanFailure.MALFORMED_PROVIDER_DATA, detail);
    }

    private static V4EarlyPlanConsumptionResult reject(
            V4EarlyPlanFailure failure, String detail) {
        return V4EarlyPlanConsumptionResult.rejected(failure, detail);
    }

    /**
     * Holds provider data as plain values, so the checks run on a stable copy rather than on the
     * provider object.
     */
    record ProviderSnapshot(String schema, int version, long worldSeed,
            String dimensionId, String providerRootSha256, String sourcePlanRootSha256,
            int hydrologyClearanceBlocks, int reliefClearanceBlocks,
            int openBreakClearanceBlocks, List<ProviderCapital> capitals,
            List<ProviderProtectionZone> protectionZones) {}

    record ProviderCapital(String stableId, String role, String biomeId, int centerX,
            int centerZ, int groundY, ProviderBounds availableRoom,
            ProviderBounds terrainReservation, ProviderBounds structureExclusion,
            List<ProviderGateway> gateways) {}

    record ProviderGateway(String direction, ProviderBounds bounds, int groundY,
            int usableWidthBlocks) {}

    record ProviderBounds(int minX, int minZ, int maxX, int maxZ) {}

    record ProviderProtectionZone(String stableCityId, String kind,
            List<ProviderRowSpan> rowSpans) {}

    record ProviderRowSpan(int z, int minX, int maxX) {}

    /**
     * Carries either the frozen zones with a null failure, or an empty list with a non-null
     * failure; consume tests failure first.
     */
    private record ProtectionZoneAdaptation(
            List<ProtectionZoneRequirement> zones, V4EarlyPlanConsumptionResult failure) {

        static ProtectionZoneAdaptation accepted(List<ProtectionZoneRequirement> zones) {
            return new ProtectionZoneAdaptation(List.copyOf(zones), null);
        }

        static ProtectionZoneAdaptation failed(V4EarlyPlanConsumptionResult failure) {
            return new ProtectionZoneAdaptation(List.of(), Objects.requireNonNull(failure));
        }
    }
}
