/*
 * Defines the persisted plan that records which external POIs of a v3 city were linked to the road
 * network, which were not and why, plus run counters and an optional connector snapshot. Most
 * nested records check and normalize their inputs in compact constructors, and those constructors
 * also run during decoding, so a decoded plan has passed the same checks as one built in code. The
 * connection and unconnected lists are re-sorted by structure id and start chunk, so
 * canonicalBytes and canonicalHash do not depend on input order. Each nested record has its own
 * codec, and the top-level CODEC composes them; resourceId and normalizedHash are the shared
 * string normalizers.
 */
package de.quavero.settlements.runtime.worldgen.v3.poi;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import de.ixvenia.dtccore.api.DtcStructureConnectorSnapshot;
import de.quavero.settlements.runtime.worldgen.terrain.CityHydrologyPlan;
import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/** Immutable, canonical connection document for external POIs of a v3 city. */
public record ExternalPoiConnectionPlan(
        int schemaVersion,
        int planVersion,
        String contractId,
        String registrySettingsHash,
        List<Connection> connections,
        List<UnconnectedPoi> unconnectedPois,
        Diagnostics diagnostics,
        Optional<DtcStructureConnectorSnapshot> connectorSnapshot
) {
    /**
     * Both the codec and the constructor accept only these exact versions and this contract id, so
     * a document with any other value is rejected rather than migrated.
     */
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int CURRENT_PLAN_VERSION = 1;
    public static final String CONTRACT_ID = "b7_settlements:city_world/external_poi_connections_v1";

    /**
     * These field names are the persisted keys. intRange(1, 1) makes decoding fail for any other
     * version before the constructor runs. The connector snapshot uses optionalFieldOf, so a plan
     * without one is encoded without that key and decodes to Optional.empty().
     */
    public static final Codec<ExternalPoiConnectionPlan> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .fieldOf("schema_version")
                    .forGetter(ExternalPoiConnectionPlan::schemaVersion),
            Codec.intRange(CURRENT_PLAN_VERSION, CURRENT_PLAN_VERSION)
                    .fieldOf("plan_version")
                    .forGetter(ExternalPoiConnectionPlan::planVersion),
            Codec.STRING.fieldOf("contract_id")
                    .forGetter(ExternalPoiConnectionPlan::contractId),
            Codec.STRING.fieldOf("registry_settings_hash")
                    .forGetter(ExternalPoiConnectionPlan::registrySettingsHash),
            Connection.CODEC.listOf()
                    .fieldOf("connections")
                    .forGetter(ExternalPoiConnectionPlan::connections),
            UnconnectedPoi.CODEC.listOf()
                    .fieldOf("unconnected_pois")
                    .forGetter(ExternalPoiConnectionPlan::unconnectedPois),
            Diagnostics.CODEC.fieldOf("diagnostics")
                    .forGetter(ExternalPoiConnectionPlan::diagnostics),
            DtcConnectorSnapshotCodec.CODEC.optionalFieldOf("connector_snapshot")
                    .forGetter(ExternalPoiConnectionPlan::connectorSnapshot)
    ).apply(i, ExternalPoiConnectionPlan::new));

    /**
     * Every construction path passes through here, including decoding, the short constructor and
     * withConnectorSnapshot.
     */
    public ExternalPoiConnectionPlan {
        if (schemaVersion != CURRENT_SCHEMA_VERSION
                || planVersion != CURRENT_PLAN_VERSION
                || !CONTRACT_ID.equals(contractId)) {
            throw new IllegalArgumentException("unsupported external POI connection plan");
        }
        // Padded or upper-case hex is accepted and stored trimmed and lowercased; anything other
        // than 64 hex digits throws.
        registrySettingsHash = normalizedHash(registrySettingsHash);
        // A null list becomes empty, and a null element throws NullPointerException. Sorting by
        // structure id, then chunk X, then chunk Z gives one canonical order, so plans built from
        // the same connections in different orders encode the same.
        connections = connections == null ? List.of() : connections.stream()
                .map(value -> Objects.requireNonNull(value, "external POI connection"))
                .sorted(Comparator.comparing(Connection::targetStructureId)
                        .thenComparingInt(Connection::startChunkX)
                        .thenComparingInt(Connection::startChunkZ))
                .toList();
        // Uses the same null handling and ordering as connections, so unconnected entries also
        // serialize in one order.
        unconnectedPois = unconnectedPois == null ? List.of() : unconnectedPois.stream()
                .map(value -> Objects.requireNonNull(value, "unconnected external POI"))
                .sorted(Comparator.comparing(UnconnectedPoi::targetStructureId)
                        .thenComparingInt(UnconnectedPoi::startChunkX)
                        .thenComparingInt(UnconnectedPoi::startChunkZ))
                .toList();
        diagnostics = Objects.requireNonNull(diagnostics, "external POI diagnostics");
        // A null snapshot is treated as no snapshot, so callers of the canonical constructor may
        // pass null.
        connectorSnapshot = connectorSnapshot == null ? Optional.empty() : connectorSnapshot;
        // A target is identified by structure id plus start chunk (see targetKey). Two connections
        // to the same start throw, while the same structure id at different starts is allowed.
        // Unconnected entries are not compared against connections here.
        if (connections.stream().map(Connection::targetKey).distinct().count() != connections.size()) {
            throw new IllegalArgumentException("external POI plan contains duplicate targets");
        }
    }

    /**
     * Short form for plans without a connector snapshot; it delegates to the canonical
     * constructor, so all checks still apply.
     */
    public ExternalPoiConnectionPlan(
            int schemaVersion,
            int planVersion,
            String contractId,
            String registrySettingsHash,
            List<Connection> connections,
            List<UnconnectedPoi> unconnectedPois,
            Diagnostics diagnostics
    ) {
        this(schemaVersion, planVersion, contractId, registrySettingsHash, connections,
                unconnectedPois, diagnostics, Optional.empty());
    }

    /**
     * Returns a valid plan with no connections, no unconnected POIs and zeroed diagnostics. The
     * hash must still be 64 hex digits, or construction throws.
     */
    public static ExternalPoiConnectionPlan empty(String registrySettingsHash) {
        return new ExternalPoiConnectionPlan(CURRENT_SCHEMA_VERSION, CURRENT_PLAN_VERSION,
                CONTRACT_ID, registrySettingsHash, List.of(), List.of(), Diagnostics.empty());
    }

    /**
     * Returns a new plan that differs only in its snapshot and leaves the receiver unchanged. A
     * null snapshot throws rather than clearing it. The snapshot is an encoded field, so attaching
     * one changes canonicalBytes and canonicalHash.
     */
    public ExternalPoiConnectionPlan withConnectorSnapshot(
            DtcStructureConnectorSnapshot snapshot
    ) {
        return new ExternalPoiConnectionPlan(
                schemaVersion,
                planVersion,
                contractId,
                registrySettingsHash,
                connections,
                unconnectedPois,
                diagnostics,
                Optional.of(Objects.requireNonNull(snapshot, "connector snapshot"))
        );
    }

    /**
     * Encodes through CODEC, so the sorted lists and normalized strings produced by the
     * constructor decide the bytes.
     */
    public byte[] canonicalBytes() {
        return CityWorldV3Math.canonicalBytes(CODEC, this);
    }

    /**
     * Recomputed from canonicalBytes on every call; nothing is cached.
     */
    public String canonicalHash() {
        return CityWorldV3Math.sha256(canonicalBytes());
    }

    /**
     * One routed link from a road node to a structure entrance. The route is a list of horizontal
     * points that must end exactly at the entrance.
     */
    public record Connection(
            String targetStructureId,
            int startChunkX,
            int startChunkZ,
            Bounds rotatedBounds,
            int rotationQuarterTurns,
            Point entrance,
            ExternalPoiConnectionProfile.Category category,
            ExternalPoiConnectionProfile.ConnectionType connectionType,
            String startRoadNodeId,
            List<Point> route,
            String routeFingerprint,
            int roadWidthBlocks,
            String materialProfile,
            boolean usesBridge,
            Optional<CityHydrologyPlan.Bridge> bridge,
            int reusedSegmentBlocks
    ) {
        /**
         * When decoding, rotation is limited to 0–3 quarter turns and road width to 1–15 blocks.
         */
        public static final Codec<Connection> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("target_structure_id").forGetter(Connection::targetStructureId),
            Codec.INT.fieldOf("start_chunk_x").forGetter(Connection::startChunkX),
            Codec.INT.fieldOf("start_chunk_z").forGetter(Connection::startChunkZ),
            Bounds.CODEC.fieldOf("rotated_bounds").forGetter(Connection::rotatedBounds),
            Codec.intRange(0, 3).fieldOf("rotation_quarter_turns")
                    .forGetter(Connection::rotationQuarterTurns),
            Point.CODEC.fieldOf("entrance").forGetter(Connection::entrance),
            ExternalPoiConnectionProfile.Category.CODEC.fieldOf("category")
                    .forGetter(Connection::category),
            ExternalPoiConnectionProfile.ConnectionType.CODEC.fieldOf("connection_type")
                    .forGetter(Connection::connectionType),
            Codec.STRING.fieldOf("start_road_node_id").forGetter(Connection::startRoadNodeId),
            Point.CODEC.listOf().fieldOf("route").forGetter(Connection::route),
            Codec.STRING.fieldOf("route_fingerprint").forGetter(Connection::routeFingerprint),
                Codec.intRange(1, 15).fieldOf("road_width_blocks")
                    .forGetter(Connection::roadWidthBlocks),
            Codec.STRING.fieldOf("material_profile").forGetter(Connection::materialProfile),
            Codec.BOOL.fieldOf("uses_bridge").forGetter(Connection::usesBridge),
            CityHydrologyPlan.Bridge.CODEC.optionalFieldOf("bridge")
                    .forGetter(Connection::bridge),
            Codec.INT.fieldOf("reused_segment_blocks")
                    .forGetter(Connection::reusedSegmentBlocks)
        ).apply(i, Connection::new));

        public Connection {
            // Normalized to a lowercase namespace:path; a blank or malformed id throws.
            targetStructureId = resourceId(targetStructureId);
            rotatedBounds = Objects.requireNonNull(rotatedBounds, "rotated structure bounds");
            entrance = Objects.requireNonNull(entrance, "external POI entrance");
            category = Objects.requireNonNull(category, "external POI category");
            connectionType = Objects.requireNonNull(connectionType, "external connection type");
            // NONE means a POI gets no link, so a stored connection with that type contradicts
            // itself and is rejected.
            if (connectionType == ExternalPoiConnectionProfile.ConnectionType.NONE) {
                throw new IllegalArgumentException("persisted connection cannot use NONE");
            }
            if (startRoadNodeId == null || startRoadNodeId.isBlank()) {
                throw new IllegalArgumentException("external connection needs a road node");
            }
            // Copied with List.copyOf; null becomes an empty list, which then fails the size check
            // below.
            route = route == null ? List.of() : List.copyOf(route);
            // A route needs at least three points (start, one interior point, entrance), must end
            // at the entrance and must bend. A two-point route or an all-collinear route throws.
            if (route.size() < 3 || !route.getLast().equals(entrance) || !hasNaturalBend(route)) {
                throw new IllegalArgumentException(
                        "external route must be curved and terminate at its entrance");
            }
            routeFingerprint = normalizedHash(routeFingerprint);
            // The footpath types are capped at three blocks wide; drivable types are bounded only
            // by the codec range.
            if ((connectionType == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH
                    || connectionType
                            == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER)
                    && roadWidthBlocks > 3) {
                throw new IllegalArgumentException("footpaths may be only one to three blocks wide");
            }
            materialProfile = resourceId(materialProfile);
            bridge = bridge == null ? Optional.empty() : bridge;
            // The flag and the geometry must agree both ways: usesBridge true with no bridge, or
            // false with one, throws.
            if (usesBridge != bridge.isPresent()) {
                throw new IllegalArgumentException(
                        "external bridge flag requires exact persisted geometry");
            }
            if (bridge.isPresent()) {
                CityHydrologyPlan.Bridge actualBridge = bridge.orElseThrow();
                // A bridge is allowed only on a non-footpath connection whose width equals the
                // bridge's road width and whose route crosses the bridge, as checked by
                // bridgeAttachedToRoute.
                if (connectionType == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH
                        || connectionType
                                == ExternalPoiConnectionProfile.ConnectionType.FOOTPATH_TO_PERIMETER
                        || actualBridge.roadWidthBlocks() != roadWidthBlocks
                        || !bridgeAttachedToRoute(route, actualBridge)) {
                    throw new IllegalArgumentException(
                            "external bridge does not match its drivable route");
                }
            }
            if (reusedSegmentBlocks < 0) {
                throw new IllegalArgumentException("reused route length cannot be negative");
            }
        }

        /**
         * Key used by the plan's duplicate check. For example, id example:tower at chunk 3,-2
         * gives "example:tower@3,-2". The id is normalized first, so ids that differ only in case
         * collide.
         */
        public String targetKey() {
            return targetStructureId + "@" + startChunkX + "," + startChunkZ;
        }

        /**
         * Looks for one route segment that has both endpoints on the bridge deck, runs straight
         * along the bridge axis and spans the whole channel. Example: for a bridge along X with
         * channel X 10..14, the segment (8,5)→(16,5) counts if both points are on the deck, while
         * (11,5)→(16,5) does not, because it starts inside the channel.
         */
        private static boolean bridgeAttachedToRoute(List<Point> route,
                CityHydrologyPlan.Bridge bridge) {
            boolean horizontal = bridge.runsAlongX();
            for (int index = 1; index < route.size(); index++) {
                Point start = route.get(index - 1);
                Point end = route.get(index);
                // Segments that leave the deck are skipped rather than rejected, so approach
                // segments elsewhere on the route do not matter.
                if (!bridge.deckBounds().contains(start.x(), start.z())
                        || !bridge.deckBounds().contains(end.x(), end.z())) {
                    continue;
                }
                // The segment must be parallel to the bridge axis: constant z for an X bridge and
                // constant x otherwise, as checked below.
                if (horizontal && start.z() == end.z()
                        && Math.min(start.x(), end.x()) <= bridge.channelBounds().minX()
                        && Math.max(start.x(), end.x()) >= bridge.channelBounds().maxX()) {
                    return true;
                }
                if (!horizontal && start.x() == end.x()
                        && Math.min(start.z(), end.z()) <= bridge.channelBounds().minZ()
                        && Math.max(start.z(), end.z()) >= bridge.channelBounds().maxZ()) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Measures how far each interior point strays from the straight chord between the first
         * and last points, using the 2D cross product (chord length times perpendicular distance).
         * Example: start (0,0), end (10,0) and interior (5,1) give 10·1 − 0·5 = 10 ≥ 4, a bend;
         * (5,0) gives 0, so a route of only collinear points fails.
         */
        private static boolean hasNaturalBend(List<Point> route) {
            Point start = route.getFirst();
            Point end = route.getLast();
            // Long arithmetic keeps coordinate differences and their products from overflowing
            // int.
            long referenceX = (long) end.x() - start.x();
            long referenceZ = (long) end.z() - start.z();
            // Only interior points are tested, because the start and end points always give a
            // cross product of zero.
            for (int index = 1; index < route.size() - 1; index++) {
                Point point = route.get(index);
                long cross = referenceX * ((long) point.z() - start.z())
                        - referenceZ * ((long) point.x() - start.x());
                if (Math.abs(cross) >= 4L) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Records a structure start that got no connection, the reason, and an optional short detail
     * token.
     */
    public record UnconnectedPoi(
            String targetStructureId,
            int startChunkX,
            int startChunkZ,
            UnconnectedReason reason,
            String detail
    ) {
        /**
         * A missing detail key decodes as an empty string.
         */
        public static final Codec<UnconnectedPoi> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.fieldOf("target_structure_id")
                        .forGetter(UnconnectedPoi::targetStructureId),
                Codec.INT.fieldOf("start_chunk_x").forGetter(UnconnectedPoi::startChunkX),
                Codec.INT.fieldOf("start_chunk_z").forGetter(UnconnectedPoi::startChunkZ),
                UnconnectedReason.CODEC.fieldOf("reason").forGetter(UnconnectedPoi::reason),
                Codec.STRING.optionalFieldOf("detail", "")
                        .forGetter(UnconnectedPoi::detail)
        ).apply(i, UnconnectedPoi::new));

        /**
         * Short form with an empty detail.
         */
        public UnconnectedPoi(
                String targetStructureId,
                int startChunkX,
                int startChunkZ,
                UnconnectedReason reason
        ) {
            this(targetStructureId, startChunkX, startChunkZ, reason, "");
        }

        public UnconnectedPoi {
            targetStructureId = resourceId(targetStructureId);
            // Reason is only null-checked; it needs no normalization, so it is not reassigned.
            Objects.requireNonNull(reason, "unconnected reason");
            // Detail is trimmed and lowercased, so " Slope:Too_Steep " becomes "slope:too_steep".
            // An empty detail is allowed. More than 96 characters, or any character outside
            // lowercase letters, digits, '_', '.', ':' and '-', throws; spaces inside the text and
            // '/' both fail.
            detail = detail == null ? "" : detail.trim().toLowerCase(Locale.ROOT);
            if (!detail.matches("[a-z0-9_.:-]{0,96}")) {
                throw new IllegalArgumentException("invalid unconnected POI detail");
            }
        }
    }

    /**
     * Counters from one planning run, persisted with the plan.
     */
    public record Diagnostics(
            int confirmedStarts,
            int connectedPois,
            int unconnectedValidPois,
            int technicallyUnplannableStructures,
            int routedNodes,
            int maximumRoutedNodes,
            int reusedRoadSegments,
            int avoidedDuplicateRoads,
            int forcedChunkLoads,
            int chunkTickets,
            int errors
    ) {
        public static final Codec<Diagnostics> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("confirmed_starts").forGetter(Diagnostics::confirmedStarts),
                Codec.INT.fieldOf("connected_pois").forGetter(Diagnostics::connectedPois),
                Codec.INT.fieldOf("unconnected_valid_pois")
                        .forGetter(Diagnostics::unconnectedValidPois),
                Codec.INT.fieldOf("technically_unplannable_structures")
                        .forGetter(Diagnostics::technicallyUnplannableStructures),
                Codec.INT.fieldOf("routed_nodes").forGetter(Diagnostics::routedNodes),
                Codec.INT.fieldOf("maximum_routed_nodes")
                        .forGetter(Diagnostics::maximumRoutedNodes),
                Codec.INT.fieldOf("reused_road_segments")
                        .forGetter(Diagnostics::reusedRoadSegments),
                Codec.INT.fieldOf("avoided_duplicate_roads")
                        .forGetter(Diagnostics::avoidedDuplicateRoads),
                Codec.INT.fieldOf("forced_chunk_loads")
                        .forGetter(Diagnostics::forcedChunkLoads),
                Codec.INT.fieldOf("chunk_tickets").forGetter(Diagnostics::chunkTickets),
                Codec.INT.fieldOf("errors").forGetter(Diagnostics::errors)
        ).apply(i, Diagnostics::new));

        /**
         * Every counter must be non-negative. In addition, connected POIs may not exceed confirmed
         * starts, and routed nodes may not exceed their maximum; for example, connectedPois 5 with
         * confirmedStarts 4 throws.
         */
        public Diagnostics {
            if (confirmedStarts < 0 || connectedPois < 0 || unconnectedValidPois < 0
                    || technicallyUnplannableStructures < 0
                    || routedNodes < 0 || maximumRoutedNodes < 0 || reusedRoadSegments < 0
                    || avoidedDuplicateRoads < 0 || forcedChunkLoads < 0
                    || chunkTickets < 0 || errors < 0
                    || connectedPois > confirmedStarts
                    || routedNodes > maximumRoutedNodes) {
                throw new IllegalArgumentException("invalid external POI diagnostics");
            }
        }

        /**
         * All counters are zero except a non-zero node maximum, which satisfies routedNodes ≤
         * maximumRoutedNodes.
         */
        public static Diagnostics empty() {
            return new Diagnostics(0, 0, 0, 0, 0,
                    16384,
                    0, 0, 0, 0, 0);
        }
    }

    public enum UnconnectedReason {
        NO_PROFILE,
        TECHNICALLY_UNPLANNABLE,
        PROTECTED_AREA,
        UNDERGROUND,
        AQUATIC,
        INVALID_ENTRANCE,
        ROUTING_BUDGET,
        UNSAFE_TERRAIN;

        /**
         * Stored as lowercase names, so ROUTING_BUDGET maps to "routing_budget". Decoding
         * uppercases first, so any casing is read, and an unknown name makes valueOf throw
         * IllegalArgumentException.
         */
        static final Codec<UnconnectedReason> CODEC = Codec.STRING.xmap(
                value -> UnconnectedReason.valueOf(value.toUpperCase(Locale.ROOT)),
                value -> value.name().toLowerCase(Locale.ROOT));
    }

    /**
     * Horizontal coordinate pair with no vertical part and no validation.
     */
    public record Point(int x, int z) {
        public static final Codec<Point> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("x").forGetter(Point::x),
                Codec.INT.fieldOf("z").forGetter(Point::z)
        ).apply(i, Point::new));
    }

    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        public static final Codec<Bounds> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("min_x").forGetter(Bounds::minX),
                Codec.INT.fieldOf("min_z").forGetter(Bounds::minZ),
                Codec.INT.fieldOf("max_x").forGetter(Bounds::maxX),
                Codec.INT.fieldOf("max_z").forGetter(Bounds::maxZ)
        ).apply(i, Bounds::new));

        /**
         * contains treats min and max as inclusive, so equal min and max form a single-column box;
         * inverted bounds throw.
         */
        public Bounds {
            if (minX > maxX || minZ > maxZ) {
                throw new IllegalArgumentException("external POI bounds are inverted");
            }
        }

        public boolean contains(Point point) {
            return point.x >= minX && point.x <= maxX
                    && point.z >= minZ && point.z <= maxZ;
        }
    }

    /**
     * Trims and lowercases, then requires namespace:path, where only the path may contain '/'. For
     * example, " Example:Towers/Big " becomes "example:towers/big". Null becomes an empty string
     * and so throws; the message shows the original value.
     */
    static String resourceId(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("expected canonical resource id: " + value);
        }
        return normalized;
    }

    /**
     * Accepts exactly 64 hex digits after trimming and lowercasing. Upper-case input is stored
     * lowercase; null or any other length throws.
     */
    static String normalizedHash(String value) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!normalized.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("expected SHA-256 hash");
        }
        return normalized;
    }
}
