/*
 * Checks, and reduces to canonical roots, the places where a city's roads leave ground the Cities
 * side owns and pass to the road-network owner. Each nested record checks its local shape in its
 * compact constructor, so a cross-section, corridor, takeover plane or gateway cannot be built
 * inconsistent. The contract constructor then checks every gateway against the shared world
 * identity, city-plan binding and ownership snapshot. A gateway chains six cross-sections: last
 * city-mask plane, one step outward to the first planning-work plane, which is also the transition
 * entry, through the transition to its terminal, which is also the takeover's last Cities plane,
 * then one step outward to the first external plane. Lists are sorted and de-duplicated before
 * hashing, so roots do not depend on input order, and any broken rule ends construction with an
 * exception.
 */
package com.ixnovik.cities.city.gateway;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Complete, framework-free municipal-road takeover contract for one city plan. */
public final class CityRoadGatewayContractV1 {
    /**
     * Passed, alone or with a suffix such as ":world:v1", as the label of every
     * GatewayCanonicalSha256 writer in this file, including the one that derives gateway IDs.
     */
    public static final String SCHEMA = "dtc-cities:city-road-gateway:v1";
    public static final int SCHEMA_VERSION = 1;
    /**
     * Doubles as the namespace every ID checked by requireDtcId must start with, as the only owner
     * a TransitionCorridor accepts, and as the start of GATEWAY_ID_PREFIX.
     */
    public static final String CITIES_OWNER_ID = "b7_cities";
    /**
     * The only nextOwnerId a TakeoverPlane accepts.
     */
    public static final String ROAD_NETWORK_OWNER_ID = "b7_roads";

    /**
     * Gateway IDs are this prefix followed by the deriveGatewayId hash; RoadGateway requires 64
     * lowercase hex characters after it.
     */
    private static final String GATEWAY_ID_PREFIX = CITIES_OWNER_ID + ":road_gateway/";
    /**
     * Size budgets enforced by canonicalComparable and canonicalStrings before sorting; a longer
     * list fails with an "exceed their finite budget" error rather than being cut short.
     */
    private static final int MAX_GATEWAYS = 64;
    private static final int MAX_MASK_CHUNKS = 8192;
    private static final int MAX_OWNED_VOLUMES = 16384;
    private static final int MAX_TRANSITION_VOLUMES = 512;
    private static final int MAX_SOURCE_LINKS = 4096;
    /**
     * Upper bound for TransitionCorridor.lengthBlocks, whose lower bound is 1 and the Manhattan
     * distance between the corridor's reference surfaces.
     */
    private static final int MAX_TRANSITION_LENGTH_BLOCKS = 128;
    /**
     * Horizontal border: block X and Z lie in -30,000,000..30,000,000, box maxima may reach
     * 30,000,001 exclusive, and chunk coordinates lie in -1,875,000..1,875,000, since 30,000,000 /
     * 16 = 1,875,000.
     */
    private static final int MAX_HORIZONTAL = 30_000_000;
    /**
     * Inclusive Y range for any block; a WorldIdentity may narrow it, and its maximumYExclusive
     * may be at most 4096.
     */
    private static final int MIN_Y = -4096;
    private static final int MAX_Y = 4095;

    private final WorldIdentity world;
    private final CityPlanBinding cityPlan;
    private final OwnershipSnapshot ownership;
    private final List<RoadGateway> gateways;
    /**
     * Computed once in the constructor; every value it covers is held in final fields of immutable
     * records and copied lists, so it is cached rather than recomputed.
     */
    private final String canonicalRootSha256;

    private CityRoadGatewayContractV1(
        WorldIdentity world,
        CityPlanBinding cityPlan,
        OwnershipSnapshot ownership,
        List<RoadGateway> gateways
    ) {
        // The three bindings are assigned before the gateway loop because validateGateway reads
        // world, cityPlan and ownership through these fields.
        this.world = Objects.requireNonNull(world, "world identity");
        this.cityPlan = Objects.requireNonNull(cityPlan, "city-plan binding");
        this.ownership = Objects.requireNonNull(ownership, "ownership snapshot");
        // At least one and at most 64 gateways, sorted by gateway ID; this order fixes the index
        // used in the gateway_N keys of the root below.
        this.gateways = canonicalComparable(gateways, MAX_GATEWAYS, "road gateways", false);

        // Each gateway has already passed its own constructor checks; here it is checked against
        // this contract's city plan, world and ownership.
        Set<String> ids = new HashSet<>();
        for (RoadGateway gateway : this.gateways) {
            require(ids.add(gateway.gatewayId()), "Duplicate gateway ID");
            validateGateway(gateway);
        }
        // Compares every pair once (at most 2016 pairs for 64 gateways) using half-open
        // intersection, so envelopes that only share a face are accepted, while any shared block
        // is rejected.
        for (int leftIndex = 0; leftIndex < this.gateways.size(); leftIndex++) {
            BlockBox left = this.gateways.get(leftIndex).takeover().firstExternalInterfaceEnvelope();
            for (int rightIndex = leftIndex + 1; rightIndex < this.gateways.size(); rightIndex++) {
                BlockBox right = this.gateways.get(rightIndex).takeover().firstExternalInterfaceEnvelope();
                require(!left.intersects(right), "Gateway external interface envelopes overlap");
            }
        }

        // The contract root covers the schema version, the three binding roots, the gateway count
        // and each gateway root in sorted order, so the order of the caller's gateway list does
        // not affect it.
        GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA);
        writer.integer("schema_version", SCHEMA_VERSION);
        writer.root("world_root_sha256", world.canonicalRootSha256());
        writer.root("city_plan_root_sha256", cityPlan.canonicalRootSha256());
        writer.root("ownership_root_sha256", ownership.canonicalRootSha256());
        writer.integer("gateway_count", this.gateways.size());
        for (int index = 0; index < this.gateways.size(); index++) {
            writer.root("gateway_" + index + "_root_sha256", this.gateways.get(index).canonicalRootSha256());
        }
        this.canonicalRootSha256 = writer.finish();
    }

    /**
     * The only way to build a contract; the constructor is private and runs all validation.
     */
    public static CityRoadGatewayContractV1 create(
        WorldIdentity world,
        CityPlanBinding cityPlan,
        OwnershipSnapshot ownership,
        List<RoadGateway> gateways
    ) {
        return new CityRoadGatewayContractV1(world, cityPlan, ownership, gateways);
    }

    public String schema() {
        return SCHEMA;
    }

    public int schemaVersion() {
        return SCHEMA_VERSION;
    }

    public WorldIdentity world() {
        return world;
    }

    public CityPlanBinding cityPlan() {
        return cityPlan;
    }

    public OwnershipSnapshot ownership() {
        return ownership;
    }

    public List<RoadGateway> gateways() {
        return gateways;
    }

    public String canonicalRootSha256() {
        return canonicalRootSha256;
    }

    /**
     * Linear search over at most 64 gateways; the lookup ID must first pass the resource-ID format
     * check, so a malformed ID throws instead of returning empty.
     */
    public Optional<RoadGateway> gateway(String gatewayId) {
        requireId(gatewayId, "gateway lookup ID");
        return gateways.stream().filter(gateway -> gateway.gatewayId().equals(gatewayId)).findFirst();
    }

    /** A position inside a city mask or exact Cities-owned volume forbids external writes. */
    public boolean externalWriteForbidden(BlockPosition position) {
        return ownership.externalWriteForbidden(position);
    }

    /**
     * True when the box intersects any exact Cities-owned volume or overlaps the X/Z footprint of
     * any city-mask chunk, whatever the box's Y range.
     */
    public boolean externalWriteForbidden(BlockBox box) {
        return ownership.externalWriteForbidden(box);
    }

    /**
     * Builds the ID from the world seed, dimension, city ID and only the physical layout of the
     * boundary and takeover planes; cross-section IDs, source geometry roots and the transition
     * corridor are not fed to the writer, so renaming a section or rerouting the corridor leaves
     * the ID as it was, while moving a boundary or takeover cell feeds different coordinates.
     */
    public static String deriveGatewayId(
        WorldIdentity world,
        String cityId,
        BoundaryCrossing boundary,
        TakeoverPlane takeover
    ) {
        Objects.requireNonNull(world, "world identity");
        // The city ID must carry the b7_cities namespace; the checked value, not the raw argument,
        // is hashed.
        String ownedCityId = requireDtcId(cityId, "gateway city ID");
        Objects.requireNonNull(boundary, "boundary crossing");
        Objects.requireNonNull(takeover, "takeover plane");
        GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(
            SCHEMA + ":gateway-identity:v1"
        );
        writer.longValue("world_seed", world.worldSeed());
        writer.text("dimension_id", world.dimensionId());
        writer.text("city_id", ownedCityId);
        appendPhysicalCrossSection(writer, "boundary_city", boundary.lastCityMaskPlane());
        appendPhysicalCrossSection(writer, "boundary_work", boundary.firstCitiesWorkPlane());
        appendPhysicalCrossSection(writer, "takeover_city", takeover.lastCitiesOwnedPlane());
        appendPhysicalCrossSection(writer, "takeover_external", takeover.firstExternalPlane());
        String hash = writer.finish();
        return GATEWAY_ID_PREFIX + hash;
    }

    /**
     * Runs the checks that need the contract's bindings, in this order: plan identity and geometry
     * roots, boundary placement against the masks, transition volumes and their coverage, write
     * permissions along the road, and the takeover envelope.
     */
    private void validateGateway(RoadGateway gateway) {
        require(gateway.cityId().equals(cityPlan.cityId()), "Gateway city differs from the bound city plan");
        // Recomputing the ID from the stored planes ties it to their physical cells; a gateway
        // whose boundary or takeover cells changed after its ID was derived fails here.
        require(
            gateway.gatewayId().equals(deriveGatewayId(world, gateway.cityId(), gateway.boundary(), gateway.takeover())),
            "Gateway ID differs from its physical identity"
        );

        // All six planes and the transition itself must cite the plan's exact functional geometry
        // root; planes that RoadGateway requires to be equal are simply checked twice.
        String geometryRoot = cityPlan.exactFunctionalGeometryRootSha256();
        for (RoadCrossSection section : List.of(
            gateway.boundary().lastCityMaskPlane(),
            gateway.boundary().firstCitiesWorkPlane(),
            gateway.transition().firstCitiesOwnedPlane(),
            gateway.transition().lastCitiesOwnedPlane(),
            gateway.takeover().lastCitiesOwnedPlane(),
            gateway.takeover().firstExternalPlane()
        )) {
            require(
                section.sourceGeometryRootSha256().equals(geometryRoot),
                "Gateway cross-section differs from the bound exact functional geometry"
            );
        }
        require(
            gateway.transition().sourceGeometryRootSha256().equals(geometryRoot),
            "Gateway transition differs from the bound exact functional geometry"
        );

        // The inner boundary plane must lie wholly in city-mask chunks, judged by each cell's body
        // block column.
        for (CrossSectionCell cell : gateway.boundary().lastCityMaskPlane().cells()) {
            require(ownership.inCityMask(cell.surface().body()), "Boundary city plane escapes the city mask");
        }
        // The plane one step outward must have left the city mask yet stayed in the planning work
        // mask; because it is outside the mask, externalWriteForbidden can only hold here through
        // an exact owned volume that contains the body.
        for (CrossSectionCell cell : gateway.boundary().firstCitiesWorkPlane().cells()) {
            BlockPosition body = cell.surface().body();
            require(!ownership.inCityMask(body), "First Cities-work plane remains inside the city mask");
            require(ownership.inPlanningWorkMask(body), "First Cities-work plane escapes the planning work mask");
            require(ownership.externalWriteForbidden(body), "First Cities-work plane lacks exact Cities ownership");
        }

        // Index every exact owned volume by ID; OwnershipSnapshot rejects duplicate IDs, so no
        // entry is overwritten.
        Map<String, OwnedVolume> volumes = new HashMap<>();
        ownership.exactCitiesOwnedVolumes().forEach(volume -> volumes.put(volume.volumeId(), volume));
        List<OwnedVolume> transitionVolumes = new ArrayList<>();
        // Each transition volume ID must resolve to a GATEWAY_TRANSITION volume; the IDs are
        // sorted, which fixes the order the connectivity search below visits the volumes in.
        for (String volumeId : gateway.transition().ownedVolumeIds()) {
            OwnedVolume volume = volumes.get(volumeId);
            require(volume != null, "Transition references an unknown Cities-owned volume");
            require(
                volume.purpose() == OwnedPurpose.GATEWAY_TRANSITION,
                "Transition references a volume without GATEWAY_TRANSITION purpose"
            );
            transitionVolumes.add(volume);
        }
        // Both end planes of the transition must have every body block in a planning work chunk.
        requireTransitionSectionInPlanningWorkMask(
            gateway.transition().firstCitiesOwnedPlane(),
            "Transition entry plane"
        );
        requireTransitionSectionInPlanningWorkMask(
            gateway.transition().lastCitiesOwnedPlane(),
            "Transition terminal plane"
        );
        // Every transition volume's whole X/Z footprint must also lie in planning work chunks.
        requireTransitionVolumesInPlanningWorkMask(transitionVolumes);
        // Both end planes need full vertical coverage by transition volumes for every cell:
        // support below the body, the body, and clearance above it.
        requireFullTransitionPlaneOwnership(
            transitionVolumes,
            gateway.transition().firstCitiesOwnedPlane(),
            gateway.clearance(),
            "Transition entry plane"
        );
        requireFullTransitionPlaneOwnership(
            transitionVolumes,
            gateway.transition().lastCitiesOwnedPlane(),
            gateway.clearance(),
            "Transition terminal plane"
        );
        // The transition volumes must form one face-connected group reachable from the volumes
        // that hold the entry plane.
        requireConnectedTransitionOwnership(
            transitionVolumes,
            gateway.transition().firstCitiesOwnedPlane()
        );

        // Every surface from the transition entry to the last Cities plane must be closed to
        // external writes; the takeover's Cities plane equals the transition terminal by
        // RoadGateway's rule, so it holds the same cells.
        for (RoadCrossSection section : List.of(
            gateway.transition().firstCitiesOwnedPlane(),
            gateway.transition().lastCitiesOwnedPlane(),
            gateway.takeover().lastCitiesOwnedPlane()
        )) {
            for (CrossSectionCell cell : section.cells()) {
                require(
                    ownership.externalWriteForbidden(cell.surface().body()),
                    "Cities transition contains an externally writable surface"
                );
            }
        }
        // The first external plane, one block further out, must still be writable from outside:
        // this is the line where responsibility passes to the road network.
        for (CrossSectionCell cell : gateway.takeover().firstExternalPlane().cells()) {
            BlockPosition body = cell.surface().body();
            require(
                !ownership.externalWriteForbidden(body),
                "Takeover begins on a Cities-owned surface at " + body + " for " + gateway.gatewayId()
            );
        }

        // RoadGateway already checked this envelope's Y range against support and clearance; here
        // it must also fit the bound world height and avoid every owned volume and city-mask chunk
        // column.
        BlockBox interfaceBox = gateway.takeover().firstExternalInterfaceEnvelope();
        require(
            interfaceBox.minimumY() >= world.minimumY()
                && interfaceBox.maximumYExclusive() <= world.maximumYExclusive(),
            "Takeover interface envelope escapes the bound world height"
        );
        require(
            !ownership.externalWriteForbidden(interfaceBox),
            "Takeover interface envelope overlaps Cities ownership"
        );
    }

    /**
     * Checks each cell's body block column against the planning work mask by binary search.
     */
    private void requireTransitionSectionInPlanningWorkMask(RoadCrossSection section, String label) {
        for (CrossSectionCell cell : section.cells()) {
            require(
                ownership.inPlanningWorkMask(cell.surface().body()),
                label + " escapes the planning work mask"
            );
        }
    }

    /**
     * Checks that every chunk column touched by each volume's X/Z footprint is a planning work
     * chunk. Chunk indexes come from floorDiv on the first and last inclusive block, e.g. X from
     * 10 to 40 exclusive covers blocks 10..39 and chunks 0..2.
     */
    private void requireTransitionVolumesInPlanningWorkMask(List<OwnedVolume> volumes) {
        Set<ChunkPosition> planningWork = Set.copyOf(ownership.planningWorkMaskChunks());
        for (OwnedVolume volume : volumes) {
            BlockBox bounds = volume.bounds();
            int minimumChunkX = Math.floorDiv(bounds.minimumX(), 16);
            int maximumChunkX = Math.floorDiv(bounds.maximumXExclusive() - 1, 16);
            int minimumChunkZ = Math.floorDiv(bounds.minimumZ(), 16);
            int maximumChunkZ = Math.floorDiv(bounds.maximumZExclusive() - 1, 16);
            // Counting first lets a footprint with more chunk columns than the whole mask fail at
            // once without walking a range that can reach millions of chunks per axis; the long
            // product of two in-border spans cannot overflow.
            long chunkCount = Math.multiplyExact(
                (long) maximumChunkX - minimumChunkX + 1L,
                (long) maximumChunkZ - minimumChunkZ + 1L
            );
            require(
                chunkCount <= planningWork.size(),
                "Transition owned volume escapes the planning work mask"
            );
            // Every chunk in the inclusive range must be present; the set copy gives constant-time
            // lookups for this loop.
            for (int chunkX = minimumChunkX; chunkX <= maximumChunkX; chunkX++) {
                for (int chunkZ = minimumChunkZ; chunkZ <= maximumChunkZ; chunkZ++) {
                    require(
                        planningWork.contains(new ChunkPosition(chunkX, chunkZ)),
                        "Transition owned volume escapes the planning work mask"
                    );
                }
            }
        }
    }

    /**
     * For each cell, every block in the body's column from body.y - supportDepth to body.y +
     * verticalClearance inclusive must lie in some transition volume; e.g. body y 64, support 2,
     * clearance 4 checks y 62..68, seven blocks.
     */
    private void requireFullTransitionPlaneOwnership(
        List<OwnedVolume> volumes,
        RoadCrossSection section,
        ClearanceProfile clearance,
        String label
    ) {
        for (CrossSectionCell cell : section.cells()) {
            BlockPosition body = cell.surface().body();
            int minimumY = Math.subtractExact(body.y(), clearance.supportDepthBlocks());
            int maximumY = Math.addExact(body.y(), clearance.verticalClearanceBlocks());
            // The hull must fit the world first; the top bound is exclusive, so in the example
            // above maximumYExclusive must be at least 69.
            require(
                minimumY >= world.minimumY() && maximumY < world.maximumYExclusive(),
                label + " hull escapes the bound world height"
            );
            for (int y = minimumY; y <= maximumY; y++) {
                BlockPosition hullCell = new BlockPosition(body.x(), y, body.z());
                // Each hull block scans all transition volumes, so cost grows as cells × hull
                // height × volumes, at most 48 × 21 × 512.
                require(
                    volumes.stream().anyMatch(volume -> volume.bounds().contains(hullCell)),
                    label + " lacks full support/body/clearance ownership coverage"
                );
            }
        }
    }

    public record WorldIdentity(
        long worldSeed,
        String dimensionId,
        int minimumY,
        int maximumYExclusive,
        String worldIdentityRootSha256
    ) {
        /**
         * The dimension ID must be a namespaced resource ID, and the Y bounds must be non-empty
         * and lie within -4096..4096 exclusive.
         */
        public WorldIdentity {
            dimensionId = requireResourceId(dimensionId, "dimension ID");
            require(
                minimumY >= MIN_Y
                    && maximumYExclusive <= MAX_Y + 1
                    && minimumY < maximumYExclusive,
                "World height bounds are invalid"
            );
            worldIdentityRootSha256 = requireRoot(worldIdentityRootSha256, "world identity");
        }

        /**
         * The world root covers all five components, including the seed that deriveGatewayId also
         * hashes directly.
         */
        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":world:v1");
            writer.longValue("world_seed", worldSeed);
            writer.text("dimension_id", dimensionId);
            writer.integer("minimum_y", minimumY);
            writer.integer("maximum_y_exclusive", maximumYExclusive);
            writer.root("world_identity_root_sha256", worldIdentityRootSha256);
            return writer.finish();
        }
    }

    public record CityPlanBinding(
        String cityId,
        String sourcePlanSchema,
        int sourcePlanVersion,
        String sourcePlanRootSha256,
        String runtimeBindingRootSha256,
        String catalogId,
        long catalogGeneration,
        String catalogRootSha256,
        String coarseLayoutRootSha256,
        String exactLocalRoadRootSha256,
        String exactFunctionalGeometryRootSha256
    ) {
        /**
         * Every field is checked and kept as given: IDs in the b7_cities namespace, plan version
         * 1..1024, positive catalog generation, and every root canonical.
         */
        public CityPlanBinding {
            cityId = requireDtcId(cityId, "city ID");
            // The schema is free text rather than a namespaced ID, but it must be non-blank, at
            // most 256 characters, encodable as UTF-8 and free of control characters.
            sourcePlanSchema = requireStrictUtf8Text(sourcePlanSchema, "source-plan schema");
            require(sourcePlanVersion >= 1 && sourcePlanVersion <= 1024, "Source-plan version is invalid");
            sourcePlanRootSha256 = requireRoot(sourcePlanRootSha256, "source plan");
            runtimeBindingRootSha256 = requireRoot(runtimeBindingRootSha256, "runtime binding");
            catalogId = requireDtcId(catalogId, "catalog ID");
            require(catalogGeneration >= 1L, "Catalog generation must be positive");
            catalogRootSha256 = requireRoot(catalogRootSha256, "catalog");
            coarseLayoutRootSha256 = requireRoot(coarseLayoutRootSha256, "coarse layout");
            exactLocalRoadRootSha256 = requireRoot(exactLocalRoadRootSha256, "exact local roads");
            exactFunctionalGeometryRootSha256 = requireRoot(
                exactFunctionalGeometryRootSha256,
                "exact functional geometry"
            );
        }

        /**
         * Covers every component in a fixed order; validateGateway separately compares
         * exactFunctionalGeometryRootSha256 with each gateway plane.
         */
        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":city-plan-binding:v1");
            writer.text("city_id", cityId);
            writer.text("source_plan_schema", sourcePlanSchema);
            writer.integer("source_plan_version", sourcePlanVersion);
            writer.root("source_plan_root_sha256", sourcePlanRootSha256);
            writer.root("runtime_binding_root_sha256", runtimeBindingRootSha256);
            writer.text("catalog_id", catalogId);
            writer.longValue("catalog_generation", catalogGeneration);
            writer.root("catalog_root_sha256", catalogRootSha256);
            writer.root("coarse_layout_root_sha256", coarseLayoutRootSha256);
            writer.root("exact_local_road_root_sha256", exactLocalRoadRootSha256);
            writer.root("exact_functional_geometry_root_sha256", exactFunctionalGeometryRootSha256);
            return writer.finish();
        }
    }

    public record ChunkPosition(int x, int z) implements Comparable<ChunkPosition> {
        public ChunkPosition {
            // Chunk bounds follow from the block border: floorDiv(-30,000,000, 16) = -1,875,000
            // and floorDiv(30,000,000, 16) = 1,875,000.
            int minimumChunk = Math.floorDiv(-MAX_HORIZONTAL, 16);
            int maximumChunk = Math.floorDiv(MAX_HORIZONTAL, 16);
            require(
                x >= minimumChunk && x <= maximumChunk && z >= minimumChunk && z <= maximumChunk,
                "Chunk position is outside the supported world border"
            );
        }

        /**
         * floorDiv rounds toward negative infinity, so block X -1 maps to chunk -1 and -17 to -2,
         * where plain division would give 0 and -1.
         */
        public static ChunkPosition containing(BlockPosition position) {
            Objects.requireNonNull(position, "block position");
            return new ChunkPosition(Math.floorDiv(position.x(), 16), Math.floorDiv(position.z(), 16));
        }

        /**
         * Orders by X then Z; sortedContains relies on mask lists being sorted in exactly this
         * order for its binary search.
         */
        @Override
        public int compareTo(ChunkPosition other) {
            int result = Integer.compare(x, other.x);
            return result != 0 ? result : Integer.compare(z, other.z);
        }
    }

    public record BlockPosition(int x, int y, int z) implements Comparable<BlockPosition> {
        /**
         * X and Z must lie within the horizontal border and Y within -4096..4095 inclusive.
         */
        public BlockPosition {
            requireHorizontal(x, "block X");
            requireHorizontal(z, "block Z");
            require(y >= MIN_Y && y <= MAX_Y, "Block Y is outside the supported height range");
        }

        /**
         * Orders by X, then Z, then Y, so positions in one column sort together.
         */
        @Override
        public int compareTo(BlockPosition other) {
            int result = Integer.compare(x, other.x);
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            return result != 0 ? result : Integer.compare(y, other.y);
        }
    }

    public record BlockBox(
        int minimumX,
        int minimumY,
        int minimumZ,
        int maximumXExclusive,
        int maximumYExclusive,
        int maximumZExclusive
    ) implements Comparable<BlockBox> {
        /**
         * Every axis is half-open and must hold at least one block; maxima may exceed the block
         * border by one so a box can include the last border block.
         */
        public BlockBox {
            require(
                minimumX >= -MAX_HORIZONTAL
                    && maximumXExclusive <= MAX_HORIZONTAL + 1
                    && minimumX < maximumXExclusive,
                "Block-box X bounds are invalid"
            );
            require(
                minimumZ >= -MAX_HORIZONTAL
                    && maximumZExclusive <= MAX_HORIZONTAL + 1
                    && minimumZ < maximumZExclusive,
                "Block-box Z bounds are invalid"
            );
            require(
                minimumY >= MIN_Y
                    && maximumYExclusive <= MAX_Y + 1
                    && minimumY < maximumYExclusive,
                "Block-box Y bounds are invalid"
            );
        }

        /**
         * Half-open test: a box with X from 0 to 4 holds blocks 0..3 but not 4.
         */
        public boolean contains(BlockPosition position) {
            Objects.requireNonNull(position, "block position");
            return position.x() >= minimumX && position.x() < maximumXExclusive
                && position.y() >= minimumY && position.y() < maximumYExclusive
                && position.z() >= minimumZ && position.z() < maximumZExclusive;
        }

        /**
         * True when the other box lies wholly inside this one; equal bounds count as contained.
         */
        public boolean contains(BlockBox other) {
            Objects.requireNonNull(other, "block box");
            return other.minimumX >= minimumX && other.maximumXExclusive <= maximumXExclusive
                && other.minimumY >= minimumY && other.maximumYExclusive <= maximumYExclusive
                && other.minimumZ >= minimumZ && other.maximumZExclusive <= maximumZExclusive;
        }

        /**
         * True only when the boxes share at least one block: X 0..4 and 4..8 meet at a face but 4
         * > 4 fails, so they do not intersect.
         */
        public boolean intersects(BlockBox other) {
            Objects.requireNonNull(other, "block box");
            return minimumX < other.maximumXExclusive && maximumXExclusive > other.minimumX
                && minimumY < other.maximumYExclusive && maximumYExclusive > other.minimumY
                && minimumZ < other.maximumZExclusive && maximumZExclusive > other.minimumZ;
        }

        /**
         * Orders by minimum X, Z, Y, then maximum X, Z, Y; OwnedVolume uses it as a last
         * tie-breaker.
         */
        @Override
        public int compareTo(BlockBox other) {
            int result = Integer.compare(minimumX, other.minimumX);
            if (result == 0) {
                result = Integer.compare(minimumZ, other.minimumZ);
            }
            if (result == 0) {
                result = Integer.compare(minimumY, other.minimumY);
            }
            if (result == 0) {
                result = Integer.compare(maximumXExclusive, other.maximumXExclusive);
            }
            if (result == 0) {
                result = Integer.compare(maximumZExclusive, other.maximumZExclusive);
            }
            return result != 0 ? result : Integer.compare(maximumYExclusive, other.maximumYExclusive);
        }

        /**
         * All six bounds are hashed; OwnedVolume embeds this root rather than the raw numbers.
         */
        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":block-box:v1");
            writer.integer("minimum_x", minimumX);
            writer.integer("minimum_y", minimumY);
            writer.integer("minimum_z", minimumZ);
            writer.integer("maximum_x_exclusive", maximumXExclusive);
            writer.integer("maximum_y_exclusive", maximumYExclusive);
            writer.integer("maximum_z_exclusive", maximumZExclusive);
            return writer.finish();
        }
    }

    /**
     * Unit X/Z step for moving one block outward, with NORTH as -Z and EAST as +X;
     * requireOneStepOutward adds these steps, while lateralPosition lays cells out across them.
     */
    public enum Direction {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int stepX;
        private final int stepZ;

        Direction(int stepX, int stepZ) {
            this.stepX = stepX;
            this.stepZ = stepZ;
        }

        public int stepX() {
            return stepX;
        }

        public int stepZ() {
            return stepZ;
        }
    }

    /**
     * Constant names are written into roots through name(), so renaming one changes every root and
     * gateway ID that contains it.
     */
    public enum RoadClass {
        MAIN,
        SECONDARY
    }

    /**
     * RoadCrossSection assigns these by lateral band: left footpath cells first, then vehicle
     * cells, then right footpath cells.
     */
    public enum SurfaceUse {
        LEFT_FOOTPATH,
        VEHICLE,
        RIGHT_FOOTPATH
    }

    /**
     * Only GATEWAY_TRANSITION is checked in this file, for volumes a transition references; the
     * ordinal breaks ties in OwnedVolume ordering and the name is hashed.
     */
    public enum OwnedPurpose {
        CITY_GEOMETRY,
        INTERNAL_ROAD,
        TRADER_ACCESS,
        GATEWAY_TRANSITION
        ,
        OTHER_DTC_GEOMETRY,
        PROTECTED_EXISTING_GEOMETRY,
        PROTECTED_NATURAL_CORRIDOR
    }

    /** Canonical half-open volume owned by b7_cities. */
    public record OwnedVolume(
        String volumeId,
        OwnedPurpose purpose,
        BlockBox bounds
    ) implements Comparable<OwnedVolume> {
        /**
         * The ID must be in the b7_cities namespace; purpose and bounds must be present.
         */
        public OwnedVolume {
            volumeId = requireDtcId(volumeId, "owned-volume ID");
            Objects.requireNonNull(purpose, "owned-volume purpose");
            Objects.requireNonNull(bounds, "owned-volume bounds");
        }

        /**
         * Orders by ID first; volumes sharing an ID but differing in purpose or bounds compare as
         * distinct here, so OwnershipSnapshot rejects them by a separate ID check.
         */
        @Override
        public int compareTo(OwnedVolume other) {
            int result = volumeId.compareTo(other.volumeId);
            if (result == 0) {
                result = purpose.compareTo(other.purpose);
            }
            return result != 0 ? result : bounds.compareTo(other.bounds);
        }

        /**
         * Hashes ID, purpose name and the bounds root.
         */
        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":owned-volume:v1");
            writer.text("volume_id", volumeId);
            writer.text("purpose", purpose.name());
            writer.root("bounds_root_sha256", bounds.canonicalRootSha256());
            return writer.finish();
        }
    }

    public record OwnershipSnapshot(
        List<ChunkPosition> cityMaskChunks,
        List<ChunkPosition> planningWorkMaskChunks,
        List<OwnedVolume> exactCitiesOwnedVolumes
    ) {
        /**
         * Both masks must be non-empty and each holds at most 8192 chunks; the owned-volume list
         * may be empty and holds at most 16384 volumes.
         */
        public OwnershipSnapshot {
            cityMaskChunks = canonicalComparable(
                cityMaskChunks,
                MAX_MASK_CHUNKS,
                "city-mask chunks",
                false
            );
            List<ChunkPosition> canonicalPlanningWorkMaskChunks = canonicalComparable(
                planningWorkMaskChunks,
                MAX_MASK_CHUNKS,
                "planning work-mask chunks",
                false
            );
            exactCitiesOwnedVolumes = canonicalComparable(
                exactCitiesOwnedVolumes,
                MAX_OWNED_VOLUMES,
                "exact Cities-owned volumes",
                true
            );
            // The lambda below needs an effectively final variable, and the planningWorkMaskChunks
            // parameter is reassigned at the end of this constructor, so a separate local is
            // captured.
            List<ChunkPosition> finalPlanningWorkMaskChunks = canonicalPlanningWorkMaskChunks;
            // Every city-mask chunk must also be a planning work chunk, found by binary search in
            // the sorted list.
            require(
                cityMaskChunks.stream()
                    .allMatch(chunk -> sortedContains(finalPlanningWorkMaskChunks, chunk)),
                "Planning work mask omits city-mask chunks"
            );
            // canonicalComparable only rejects volumes equal in ID, purpose and bounds, so IDs are
            // checked for uniqueness on their own here.
            Set<String> volumeIds = new HashSet<>();
            for (OwnedVolume volume : exactCitiesOwnedVolumes) {
                require(
                    volumeIds.add(volume.volumeId()),
                    "Duplicate exact Cities-owned volume ID"
                );
            }
            // Assigned last so the record stores the sorted, de-duplicated, immutable copy.
            planningWorkMaskChunks = canonicalPlanningWorkMaskChunks;
        }

        /**
         * Chunk test by binary search; the city mask covers the whole column, whatever the Y.
         */
        public boolean inCityMask(BlockPosition position) {
            return sortedContains(cityMaskChunks, ChunkPosition.containing(position));
        }

        public boolean inPlanningWorkMask(BlockPosition position) {
            return sortedContains(planningWorkMaskChunks, ChunkPosition.containing(position));
        }

        /**
         * Forbidden when the block's chunk is in the city mask (any Y) or the block lies inside
         * any exact owned volume, found by a linear scan.
         */
        public boolean externalWriteForbidden(BlockPosition position) {
            Objects.requireNonNull(position, "block position");
            return inCityMask(position)
                || exactCitiesOwnedVolumes.stream().anyMatch(volume -> volume.bounds().contains(position));
        }

        /**
         * Volumes are tested first by half-open intersection; then each city-mask chunk's 16 × 16
         * column is tested against the box's X/Z extent only.
         */
        public boolean externalWriteForbidden(BlockBox box) {
            Objects.requireNonNull(box, "block volume");
            if (exactCitiesOwnedVolumes.stream().anyMatch(volume -> volume.bounds().intersects(box))) {
                return true;
            }
            for (ChunkPosition chunk : cityMaskChunks) {
                // Chunk (cx, cz) spans X from 16·cx to 16·cx + 15; e.g. chunk -1 spans -16..-1,
                // and the test below is half-open overlap on X and Z.
                int minimumX = Math.multiplyExact(chunk.x(), 16);
                int minimumZ = Math.multiplyExact(chunk.z(), 16);
                if (
                    box.minimumX() < minimumX + 16
                        && box.maximumXExclusive() > minimumX
                        && box.minimumZ() < minimumZ + 16
                        && box.maximumZExclusive() > minimumZ
                ) {
                    return true;
                }
            }
            return false;
        }

        /**
         * The lookup ID must be a well-formed resource ID; IDs are unique, so findFirst returns
         * the only match.
         */
        public Optional<OwnedVolume> ownedVolume(String volumeId) {
            requireId(volumeId, "owned-volume lookup ID");
            return exactCitiesOwnedVolumes.stream()
                .filter(volume -> volume.volumeId().equals(volumeId))
                .findFirst();
        }

        /**
         * Counts are written before each list and entries go in sorted order, so the root does not
         * depend on how the caller ordered the masks or volumes.
         */
        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":ownership:v1");
            writer.integer("city_mask_count", cityMaskChunks.size());
            for (int index = 0; index < cityMaskChunks.size(); index++) {
                ChunkPosition chunk = cityMaskChunks.get(index);
                writer.integer("city_mask_" + index + "_x", chunk.x());
                writer.integer("city_mask_" + index + "_z", chunk.z());
            }
            writer.integer("planning_work_mask_count", planningWorkMaskChunks.size());
            for (int index = 0; index < planningWorkMaskChunks.size(); index++) {
                ChunkPosition chunk = planningWorkMaskChunks.get(index);
                writer.integer("planning_work_mask_" + index + "_x", chunk.x());
                writer.integer("planning_work_mask_" + index + "_z", chunk.z());
            }
            writer.integer("exact_owned_volume_count", exactCitiesOwnedVolumes.size());
            for (int index = 0; index < exactCitiesOwnedVolumes.size(); index++) {
                writer.root(
                    "exact_owned_volume_" + index + "_root_sha256",
                    exactCitiesOwnedVolumes.get(index).canonicalRootSha256()
                );
            }
            return writer.finish();
        }
    }

    /** Surface top in half-block units plus the body block beneath it. */
    public record SurfacePoint(BlockPosition body, int topHalfY) implements Comparable<SurfacePoint> {
        /**
         * The top must be 2·y + 1 (half-block top) or 2·y + 2 (full-block top) in half-block
         * units: body y 64 allows 129 or 130, and each top value therefore fits exactly one body
         * Y.
         */
        public SurfacePoint {
            Objects.requireNonNull(body, "surface body");
            long bodyTopHalfY = (2L * body.y()) + 1L;
            require(
                topHalfY == bodyTopHalfY || topHalfY == bodyTopHalfY + 1L,
                "Surface top differs from its body block"
            );
        }

        /**
         * Orders by body position, then top height.
         */
        @Override
        public int compareTo(SurfacePoint other) {
            int result = body.compareTo(other.body);
            return result != 0 ? result : Integer.compare(topHalfY, other.topHalfY);
        }
    }

    public record CrossSectionCell(
        int lateralIndex,
        SurfaceUse use,
        SurfacePoint surface
    ) implements Comparable<CrossSectionCell> {
        public CrossSectionCell {
            // Lateral indexes 0..47 match the 48-cell width budget of a cross-section.
            require(lateralIndex >= 0 && lateralIndex < 48, "Cross-section lateral index is invalid");
            Objects.requireNonNull(use, "cross-section surface use");
            Objects.requireNonNull(surface, "cross-section surface");
        }

        /**
         * Lateral index is compared first, so sorting a section's cells puts them in left-to-right
         * order.
         */
        @Override
        public int compareTo(CrossSectionCell other) {
            int result = Integer.compare(lateralIndex, other.lateralIndex);
            if (result == 0) {
                result = use.compareTo(other.use);
            }
            return result != 0 ? result : surface.compareTo(other.surface);
        }
    }

    /** Complete left-to-right surface plane of footpaths and vehicle lanes. */
    public record RoadCrossSection(
        String crossSectionId,
        Direction outwardDirection,
        RoadClass roadClass,
        int roadWidthBlocks,
        int leftFootpathWidthBlocks,
        int rightFootpathWidthBlocks,
        List<CrossSectionCell> cells,
        String sourceGeometryRootSha256
    ) implements Comparable<RoadCrossSection> {
        public RoadCrossSection {
            crossSectionId = requireDtcId(crossSectionId, "cross-section ID");
            Objects.requireNonNull(outwardDirection, "cross-section direction");
            Objects.requireNonNull(roadClass, "cross-section road class");
            // Vehicle width 3..32; footpaths are 0 or 3..8 blocks and must be present on both
            // sides or neither.
            require(roadWidthBlocks >= 3 && roadWidthBlocks <= 32, "Cross-section vehicle width is invalid");
            require(
                validFootpathWidth(leftFootpathWidthBlocks)
                    && validFootpathWidth(rightFootpathWidthBlocks)
                    && (leftFootpathWidthBlocks == 0) == (rightFootpathWidthBlocks == 0),
                "Cross-section footpath widths are invalid"
            );
            // E.g. left 3, road 5, right 3 gives 11, so exactly 11 cells with indexes 0..10 are
            // required.
            int totalWidth = Math.addExact(
                roadWidthBlocks,
                Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks)
            );
            require(totalWidth <= 48, "Cross-section width exceeds its finite budget");
            // Sorted by lateral index with fully equal cells rejected; at least one cell is
            // required, so getFirst below cannot fail.
            List<CrossSectionCell> orderedCells = canonicalComparable(
                cells,
                48,
                "cross-section cells",
                false
            );
            require(orderedCells.size() == totalWidth, "Cross-section does not contain its complete declared width");
            sourceGeometryRootSha256 = requireRoot(sourceGeometryRootSha256, "source geometry");
            // The sorted first cell is index 0, the leftmost; every other cell's height and
            // position are checked against it.
            SurfacePoint first = orderedCells.getFirst().surface();
            for (int index = 0; index < orderedCells.size(); index++) {
                CrossSectionCell cell = orderedCells.get(index);
                // After sorting, position must equal lateral index: indexes 0, 1, 3 put index 3 at
                // position 2 and fail, and two cells sharing an index fail the same way.
                require(cell.lateralIndex() == index, "Cross-section lateral indexes contain a gap or duplicate");
                // Lane bands follow the widths: with 3/5/3, indexes 0..2 are LEFT_FOOTPATH, 3..7
                // VEHICLE and 8..10 RIGHT_FOOTPATH.
                SurfaceUse expectedUse;
                if (index < leftFootpathWidthBlocks) {
                    expectedUse = SurfaceUse.LEFT_FOOTPATH;
                } else if (index < leftFootpathWidthBlocks + roadWidthBlocks) {
                    expectedUse = SurfaceUse.VEHICLE;
                } else {
                    expectedUse = SurfaceUse.RIGHT_FOOTPATH;
                }
                require(cell.use() == expectedUse, "Cross-section lane band is inconsistent");
                // Every cell shares one top height, so the plane is level across its width; equal
                // tops also force equal body Y.
                require(
                    cell.surface().topHalfY() == first.topHalfY(),
                    "Cross-section width has inconsistent physical surface heights"
                );
                // Cell i must sit i blocks to the right of cell 0 when facing outward; only X and
                // Z are compared because Y already follows from the equal tops.
                BlockPosition expected = lateralPosition(first.body(), outwardDirection, index);
                require(
                    cell.surface().body().x() == expected.x()
                        && cell.surface().body().z() == expected.z(),
                    "Cross-section cells are not a contiguous left-to-right plane"
                );
            }
            // The stored list is the sorted, immutable copy.
            cells = orderedCells;
        }

        /**
         * Equals cells().size(), since the constructor requires exactly this many cells.
         */
        public int totalWidthBlocks() {
            return roadWidthBlocks + leftFootpathWidthBlocks + rightFootpathWidthBlocks;
        }

        /**
         * Middle vehicle cell at index left + road / 2: left 3 and road 5 give index 5, the third
         * vehicle cell; road 4 gives index 5, the right one of the two middle cells.
         */
        public SurfacePoint referenceSurface() {
            return cells.get(leftFootpathWidthBlocks + (roadWidthBlocks / 2)).surface();
        }

        /**
         * Orders by cross-section ID only.
         */
        @Override
        public int compareTo(RoadCrossSection other) {
            return crossSectionId.compareTo(other.crossSectionId);
        }

        /**
         * Unlike the physical hash in deriveGatewayId, this root also covers the cross-section ID
         * and its source geometry root.
         */
        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":road-cross-section:v1");
            writer.text("cross_section_id", crossSectionId);
            writer.text("outward_direction", outwardDirection.name());
            writer.text("road_class", roadClass.name());
            writer.integer("road_width_blocks", roadWidthBlocks);
            writer.integer("left_footpath_width_blocks", leftFootpathWidthBlocks);
            writer.integer("right_footpath_width_blocks", rightFootpathWidthBlocks);
            writer.integer("cell_count", cells.size());
            for (int index = 0; index < cells.size(); index++) {
                CrossSectionCell cell = cells.get(index);
                writer.integer("cell_" + index + "_lateral_index", cell.lateralIndex());
                writer.text("cell_" + index + "_use", cell.use().name());
                writer.integer("cell_" + index + "_x", cell.surface().body().x());
                writer.integer("cell_" + index + "_y", cell.surface().body().y());
                writer.integer("cell_" + index + "_z", cell.surface().body().z());
                writer.integer("cell_" + index + "_top_half_y", cell.surface().topHalfY());
            }
            writer.root("source_geometry_root_sha256", sourceGeometryRootSha256);
            return writer.finish();
        }
    }

    public record BoundaryCrossing(
        RoadCrossSection lastCityMaskPlane,
        RoadCrossSection firstCitiesWorkPlane
    ) {
        /**
         * Both planes need the same profile and direction, and each cell must move one block
         * outward with at most one full block of height change.
         */
        public BoundaryCrossing {
            Objects.requireNonNull(lastCityMaskPlane, "last city-mask plane");
            Objects.requireNonNull(firstCitiesWorkPlane, "first Cities-work plane");
            requireSameProfile(lastCityMaskPlane, firstCitiesWorkPlane, true);
            requireOneStepOutward(lastCityMaskPlane, firstCitiesWorkPlane);
        }

        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":boundary-crossing:v1");
            writer.root("last_city_mask_plane_root_sha256", lastCityMaskPlane.canonicalRootSha256());
            writer.root("first_cities_work_plane_root_sha256", firstCitiesWorkPlane.canonicalRootSha256());
            return writer.finish();
        }
    }

    /** Exact vertical change in half blocks per horizontal run, reduced to lowest terms. */
    public record ExactSlope(int riseHalfBlocks, int runBlocks) {
        /**
         * Stores the slope in lowest terms so record equality compares values, not spellings: 4/2
         * becomes 2/1 and is accepted, while 6/2 becomes 3/1 and fails the one-block-per-block
         * limit.
         */
        public ExactSlope {
            require(runBlocks > 0 && runBlocks <= 4096, "Slope run is invalid");
            int reducedRise;
            int reducedRun;
            // Any zero rise becomes 0/1, so 0/5 and 0/1 are equal records.
            if (riseHalfBlocks == 0) {
                reducedRise = 0;
                reducedRun = 1;
            } else {
                // The long absolute value keeps Integer.MIN_VALUE from staying negative; the
                // divisor is positive because run is positive.
                long divisor = greatestCommonDivisor(Math.abs((long) riseHalfBlocks), runBlocks);
                reducedRise = Math.toIntExact(riseHalfBlocks / divisor);
                reducedRun = Math.toIntExact(runBlocks / divisor);
                // A rise of at most two half blocks per advancing block means at most one full
                // block.
                require(
                    Math.abs((long) reducedRise) <= 2L * reducedRun,
                    "Slope exceeds one full block per advancing block"
                );
            }
            // Reassigning the compact-constructor parameters stores the reduced values;
            // RoadGateway's equals check against new ExactSlope(rise, 1) depends on this.
            riseHalfBlocks = reducedRise;
            runBlocks = reducedRun;
        }

        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":exact-slope:v1");
            writer.integer("rise_half_blocks", riseHalfBlocks);
            writer.integer("run_blocks", runBlocks);
            return writer.finish();
        }
    }

    public record ClearanceProfile(
        int verticalClearanceBlocks,
        int supportDepthBlocks,
        int bridgeDeckThicknessBlocks
    ) {
        /**
         * Clearance 3..12, support 1..8 and deck thickness 1..4 blocks; validateGateway and
         * RoadGateway use support and clearance to size the ownership hull and the interface
         * envelope.
         */
        public ClearanceProfile {
            require(verticalClearanceBlocks >= 3 && verticalClearanceBlocks <= 12, "Vertical clearance is invalid");
            require(supportDepthBlocks >= 1 && supportDepthBlocks <= 8, "Support depth is invalid");
            require(
                bridgeDeckThicknessBlocks >= 1 && bridgeDeckThicknessBlocks <= 4,
                "Bridge-deck thickness is invalid"
            );
        }

        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":clearance-profile:v1");
            writer.integer("vertical_clearance_blocks", verticalClearanceBlocks);
            writer.integer("support_depth_blocks", supportDepthBlocks);
            writer.integer("bridge_deck_thickness_blocks", bridgeDeckThicknessBlocks);
            return writer.finish();
        }
    }

    /** Cities-owned transition from boundary planning work through external takeover. */
    public record TransitionCorridor(
        String corridorId,
        String ownerId,
        RoadCrossSection firstCitiesOwnedPlane,
        RoadCrossSection lastCitiesOwnedPlane,
        int lengthBlocks,
        List<String> ownedVolumeIds,
        String sourceGeometryRootSha256
    ) {
        public TransitionCorridor {
            corridorId = requireDtcId(corridorId, "transition-corridor ID");
            require(CITIES_OWNER_ID.equals(ownerId), "Transition corridor is not Cities-owned");
            Objects.requireNonNull(firstCitiesOwnedPlane, "first Cities-owned transition plane");
            Objects.requireNonNull(lastCitiesOwnedPlane, "last Cities-owned transition plane");
            // Same profile but direction is not compared, so the corridor may turn between its
            // entry and terminal planes.
            requireSameProfile(firstCitiesOwnedPlane, lastCitiesOwnedPlane, false);
            require(lengthBlocks >= 1 && lengthBlocks <= MAX_TRANSITION_LENGTH_BLOCKS, "Transition-corridor length is invalid");
            // The length must cover at least the horizontal Manhattan distance between the two
            // reference surfaces, e.g. from X/Z (0, 0) to (10, -5) needs at least 15.
            require(
                horizontalManhattan(
                    firstCitiesOwnedPlane.referenceSurface().body(),
                    lastCitiesOwnedPlane.referenceSurface().body()
                ) <= lengthBlocks,
                "Transition length is shorter than its endpoint displacement"
            );
            // Volume IDs are sorted and de-duplicated, must be b7_cities IDs, and at least one is
            // required.
            ownedVolumeIds = canonicalStrings(
                ownedVolumeIds,
                MAX_TRANSITION_VOLUMES,
                "transition owned-volume IDs",
                false
            );
            sourceGeometryRootSha256 = requireRoot(sourceGeometryRootSha256, "transition source geometry");
        }

        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":transition-corridor:v1");
            writer.text("corridor_id", corridorId);
            writer.text("owner_id", ownerId);
            writer.root("first_cities_owned_plane_root_sha256", firstCitiesOwnedPlane.canonicalRootSha256());
            writer.root("last_cities_owned_plane_root_sha256", lastCitiesOwnedPlane.canonicalRootSha256());
            writer.integer("length_blocks", lengthBlocks);
            writer.integer("owned_volume_id_count", ownedVolumeIds.size());
            for (int index = 0; index < ownedVolumeIds.size(); index++) {
                writer.text("owned_volume_id_" + index, ownedVolumeIds.get(index));
            }
            writer.root("source_geometry_root_sha256", sourceGeometryRootSha256);
            return writer.finish();
        }
    }

    /** First external responsibility and the exact external interface volume. */
    public record TakeoverPlane(
        String nextOwnerId,
        RoadCrossSection lastCitiesOwnedPlane,
        RoadCrossSection firstExternalPlane,
        BlockBox firstExternalInterfaceEnvelope
    ) {
        public TakeoverPlane {
            require(ROAD_NETWORK_OWNER_ID.equals(nextOwnerId), "Takeover next-owner ID is not the road-network contract owner");
            Objects.requireNonNull(lastCitiesOwnedPlane, "last Cities-owned plane");
            Objects.requireNonNull(firstExternalPlane, "first external plane");
            Objects.requireNonNull(firstExternalInterfaceEnvelope, "external interface envelope");
            // Both planes must share profile and direction, and the external plane must sit one
            // block outward from the Cities plane.
            requireSameProfile(lastCitiesOwnedPlane, firstExternalPlane, true);
            requireOneStepOutward(lastCitiesOwnedPlane, firstExternalPlane);
            // Every external surface body must lie inside the envelope.
            for (CrossSectionCell cell : firstExternalPlane.cells()) {
                require(
                    firstExternalInterfaceEnvelope.contains(cell.surface().body()),
                    "External interface envelope omits a takeover surface"
                );
            }
            // No body of the last Cities plane may lie inside the envelope.
            require(
                lastCitiesOwnedPlane.cells().stream()
                    .noneMatch(cell -> firstExternalInterfaceEnvelope.contains(cell.surface().body())),
                "External interface envelope includes the Cities-owned plane"
            );
            // The envelope's X/Z extent must match the external plane exactly; its Y extent is
            // checked in RoadGateway, where clearance and support are known.
            requireExactHorizontalEnvelope(firstExternalPlane, firstExternalInterfaceEnvelope);
        }

        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":takeover-plane:v1");
            writer.text("next_owner_id", nextOwnerId);
            writer.root("last_cities_owned_plane_root_sha256", lastCitiesOwnedPlane.canonicalRootSha256());
            writer.root("first_external_plane_root_sha256", firstExternalPlane.canonicalRootSha256());
            writer.root("first_external_interface_envelope_root_sha256", firstExternalInterfaceEnvelope.canonicalRootSha256());
            return writer.finish();
        }
    }

    public record RoadGateway(
        String gatewayId,
        String cityId,
        BoundaryCrossing boundary,
        Direction outwardDirection,
        RoadClass roadClass,
        boolean vehicleCapable,
        boolean footpathCapable,
        ExactSlope localSlope,
        ClearanceProfile clearance,
        TransitionCorridor transition,
        TakeoverPlane takeover,
        List<String> sourceLinkIds,
        String internalReachabilityRootSha256
    ) implements Comparable<RoadGateway> {
        public RoadGateway {
            gatewayId = requireId(gatewayId, "gateway ID");
            // Only the exact prefix followed by 64 lowercase hex characters is accepted;
            // validateGateway later compares the whole ID with deriveGatewayId.
            require(gatewayId.matches(GATEWAY_ID_PREFIX + "[0-9a-f]{64}"), "Gateway ID is not a canonical physical gateway ID");
            cityId = requireDtcId(cityId, "gateway city ID");
            Objects.requireNonNull(boundary, "gateway boundary");
            Objects.requireNonNull(outwardDirection, "gateway outward direction");
            Objects.requireNonNull(roadClass, "gateway road class");
            Objects.requireNonNull(localSlope, "gateway local slope");
            Objects.requireNonNull(clearance, "gateway clearance");
            Objects.requireNonNull(transition, "gateway transition");
            Objects.requireNonNull(takeover, "gateway takeover");
            sourceLinkIds = canonicalStrings(sourceLinkIds, MAX_SOURCE_LINKS, "gateway source-link IDs", false);
            internalReachabilityRootSha256 = requireRoot(
                internalReachabilityRootSha256,
                "internal reachability"
            );
            // Record equality compares everything, including IDs, cells and geometry roots, so
            // these pairs must be the same plane description.
            require(
                boundary.firstCitiesWorkPlane().equals(transition.firstCitiesOwnedPlane()),
                "Boundary work plane differs from transition entry"
            );
            require(
                transition.lastCitiesOwnedPlane().equals(takeover.lastCitiesOwnedPlane()),
                "Transition terminal differs from takeover Cities plane"
            );
            // All six planes must carry the gateway's road class.
            for (RoadCrossSection section : List.of(
                boundary.lastCityMaskPlane(),
                boundary.firstCitiesWorkPlane(),
                transition.firstCitiesOwnedPlane(),
                transition.lastCitiesOwnedPlane(),
                takeover.lastCitiesOwnedPlane(),
                takeover.firstExternalPlane()
            )) {
                require(
                    section.roadClass() == roadClass,
                    "Gateway cross-section road classes differ"
                );
            }
            // Only the two takeover planes must face the gateway's direction; the transition may
            // turn, so its entry and the boundary planes can face another way.
            require(
                takeover.lastCitiesOwnedPlane().outwardDirection() == outwardDirection
                    && takeover.firstExternalPlane().outwardDirection() == outwardDirection,
                "Gateway outward direction differs from its takeover plane"
            );
            // The external plane's footpath widths decide footpath capability; both-or-neither is
            // already enforced, so one side being positive implies the other.
            int leftFootpath = takeover.firstExternalPlane().leftFootpathWidthBlocks();
            int rightFootpath = takeover.firstExternalPlane().rightFootpathWidthBlocks();
            // A gateway with vehicleCapable false is rejected outright.
            require(vehicleCapable, "A road gateway must retain its vehicle surface");
            require(
                footpathCapable == (leftFootpath > 0 && rightFootpath > 0),
                "Gateway footpath capability differs from its full cross-section"
            );
            // Rise between the reference cells of the two takeover planes in half blocks, e.g.
            // tops 130 and 131 give 1; requireOneStepOutward already limits it to -2..2, so
            // ExactSlope(rise, 1) cannot fail.
            int expectedRiseHalfBlocks = takeover.firstExternalPlane().referenceSurface().topHalfY()
                - takeover.lastCitiesOwnedPlane().referenceSurface().topHalfY();
            require(
                localSlope.equals(new ExactSlope(expectedRiseHalfBlocks, 1)),
                "Gateway local slope differs from its takeover surfaces"
            );
            // The envelope must reach from the lowest support block to just above the highest
            // clearance block: body y 64, support 2 and clearance 4 need minimumY ≤ 62 and
            // maximumYExclusive ≥ 69. Planes are non-empty, so orElseThrow does not throw here.
            int lowestSupportY = takeover.firstExternalPlane().cells().stream()
                .mapToInt(cell -> cell.surface().body().y() - clearance.supportDepthBlocks())
                .min().orElseThrow();
            int highestClearanceY = takeover.firstExternalPlane().cells().stream()
                .mapToInt(cell -> cell.surface().body().y() + clearance.verticalClearanceBlocks() + 1)
                .max().orElseThrow();
            BlockBox envelope = takeover.firstExternalInterfaceEnvelope();
            require(
                envelope.minimumY() <= lowestSupportY
                    && envelope.maximumYExclusive() >= highestClearanceY,
                "External interface envelope omits support or clearance height"
            );
        }

        /**
         * Orders by gateway ID, which fixes the contract's gateway order.
         */
        @Override
        public int compareTo(RoadGateway other) {
            return gatewayId.compareTo(other.gatewayId);
        }

        /**
         * Covers every component, including the gateway's own ID and each nested root.
         */
        public String canonicalRootSha256() {
            GatewayCanonicalSha256.Writer writer = GatewayCanonicalSha256.writer(SCHEMA + ":gateway:v1");
            writer.text("gateway_id", gatewayId);
            writer.text("city_id", cityId);
            writer.root("boundary_root_sha256", boundary.canonicalRootSha256());
            writer.text("outward_direction", outwardDirection.name());
            writer.text("road_class", roadClass.name());
            writer.bool("vehicle_capable", vehicleCapable);
            writer.bool("footpath_capable", footpathCapable);
            writer.root("local_slope_root_sha256", localSlope.canonicalRootSha256());
            writer.root("clearance_root_sha256", clearance.canonicalRootSha256());
            writer.root("transition_root_sha256", transition.canonicalRootSha256());
            writer.root("takeover_root_sha256", takeover.canonicalRootSha256());
            writer.integer("source_link_id_count", sourceLinkIds.size());
            for (int index = 0; index < sourceLinkIds.size(); index++) {
                writer.text("source_link_id_" + index, sourceLinkIds.get(index));
            }
            writer.root("internal_reachability_root_sha256", internalReachabilityRootSha256);
            return writer.finish();
        }
    }

    /**
     * Writes only physical data: direction, class, widths and each cell's index, use, body
     * coordinates and top, without the cross-section ID or geometry root.
     */
    private static void appendPhysicalCrossSection(
        GatewayCanonicalSha256.Writer writer,
        String prefix,
        RoadCrossSection section
    ) {
        writer.text(prefix + "_direction", section.outwardDirection().name());
        writer.text(prefix + "_road_class", section.roadClass().name());
        writer.integer(prefix + "_road_width", section.roadWidthBlocks());
        writer.integer(prefix + "_left_footpath_width", section.leftFootpathWidthBlocks());
        writer.integer(prefix + "_right_footpath_width", section.rightFootpathWidthBlocks());
        writer.integer(prefix + "_cell_count", section.cells().size());
        for (int index = 0; index < section.cells().size(); index++) {
            CrossSectionCell cell = section.cells().get(index);
            writer.integer(prefix + "_cell_" + index + "_lateral_index", cell.lateralIndex());
            writer.text(prefix + "_cell_" + index + "_use", cell.use().name());
            writer.integer(prefix + "_cell_" + index + "_x", cell.surface().body().x());
            writer.integer(prefix + "_cell_" + index + "_y", cell.surface().body().y());
            writer.integer(prefix + "_cell_" + index + "_z", cell.surface().body().z());
            writer.integer(prefix + "_cell_" + index + "_top_half_y", cell.surface().topHalfY());
        }
    }

    /**
     * Returns the block lateralIndex cells to the right of the given cell when facing outward,
     * copying Y: facing NORTH right is +X, EAST +Z, SOUTH -X, WEST -Z. E.g. cell 0 at (10, 64, 5)
     * facing SOUTH puts index 3 at (7, 64, 5).
     */
    private static BlockPosition lateralPosition(
        BlockPosition center,
        Direction outwardDirection,
        int lateralIndex
    ) {
        return switch (outwardDirection) {
            case NORTH -> new BlockPosition(
                Math.addExact(center.x(), lateralIndex),
                center.y(),
                center.z()
            );
            case EAST -> new BlockPosition(
                center.x(),
                center.y(),
                Math.addExact(center.z(), lateralIndex)
            );
            case SOUTH -> new BlockPosition(
                Math.subtractExact(center.x(), lateralIndex),
                center.y(),
                center.z()
            );
            case WEST -> new BlockPosition(
                center.x(),
                center.y(),
                Math.subtractExact(center.z(), lateralIndex)
            );
        };
    }

    /**
     * Equal widths give equal cell counts, so indexing the second plane by the first plane's
     * indexes stays in range.
     */
    private static void requireSameProfile(
        RoadCrossSection first,
        RoadCrossSection second,
        boolean requireSameDirection
    ) {
        require(
            first.roadClass() == second.roadClass()
                && first.roadWidthBlocks() == second.roadWidthBlocks()
                && first.leftFootpathWidthBlocks() == second.leftFootpathWidthBlocks()
                && first.rightFootpathWidthBlocks() == second.rightFootpathWidthBlocks(),
            "Road cross-section profiles differ"
        );
        require(
            !requireSameDirection || first.outwardDirection() == second.outwardDirection(),
            "Adjacent road cross-section directions differ"
        );
        for (int index = 0; index < first.cells().size(); index++) {
            require(
                first.cells().get(index).use() == second.cells().get(index).use(),
                "Road cross-section lane uses differ"
            );
        }
    }

    /**
     * Pairs cells by index and moves each one step in the first plane's direction: facing NORTH
     * (0, -1), a cell at X/Z (5, 10) must be followed by (5, 9).
     */
    private static void requireOneStepOutward(RoadCrossSection from, RoadCrossSection to) {
        Direction direction = from.outwardDirection();
        for (int index = 0; index < from.cells().size(); index++) {
            BlockPosition fromPosition = from.cells().get(index).surface().body();
            BlockPosition toPosition = to.cells().get(index).surface().body();
            require(
                toPosition.x() == fromPosition.x() + direction.stepX()
                    && toPosition.z() == fromPosition.z() + direction.stepZ(),
                "Road planes are not cardinally adjacent in their outward direction"
            );
            // Each paired top may differ by at most two half blocks, i.e. one full block.
            require(
                Math.abs(to.cells().get(index).surface().topHalfY() - from.cells().get(index).surface().topHalfY()) <= 2,
                "Adjacent road planes exceed one full vertical block"
            );
        }
    }

    /**
     * The footprint comes from min and max body X and Z plus one: a plane with cells at X 10..20
     * and Z 5 needs an envelope spanning X 10..21 and Z 5..6.
     */
    private static void requireExactHorizontalEnvelope(RoadCrossSection plane, BlockBox envelope) {
        int minimumX = plane.cells().stream().mapToInt(cell -> cell.surface().body().x()).min().orElseThrow();
        int maximumXExclusive = plane.cells().stream().mapToInt(cell -> cell.surface().body().x()).max().orElseThrow() + 1;
        int minimumZ = plane.cells().stream().mapToInt(cell -> cell.surface().body().z()).min().orElseThrow();
        int maximumZExclusive = plane.cells().stream().mapToInt(cell -> cell.surface().body().z()).max().orElseThrow() + 1;
        require(
            envelope.minimumX() == minimumX
                && envelope.maximumXExclusive() == maximumXExclusive
                && envelope.minimumZ() == minimumZ
                && envelope.maximumZExclusive() == maximumZExclusive,
            "External interface envelope differs from the full takeover cross-section"
        );
    }

    /**
     * Breadth-first search over transition volumes: seeds are volumes containing any entry-plane
     * body, and links are face contact or overlap.
     */
    private static void requireConnectedTransitionOwnership(
        List<OwnedVolume> volumes,
        RoadCrossSection entryPlane
    ) {
        boolean[] connected = new boolean[volumes.size()];
        ArrayList<Integer> queue = new ArrayList<>();
        for (int index = 0; index < volumes.size(); index++) {
            OwnedVolume volume = volumes.get(index);
            if (entryPlane.cells().stream().anyMatch(cell -> volume.bounds().contains(cell.surface().body()))) {
                connected[index] = true;
                queue.add(index);
            }
        }
        // At least one transition volume must hold an entry-plane surface, or the search has
        // nowhere to start.
        require(!queue.isEmpty(), "Transition ownership has no entry component");
        // The list grows as the cursor walks it; a volume is marked before it is added, so each is
        // queued once and the search is at most quadratic in the volume count.
        for (int cursor = 0; cursor < queue.size(); cursor++) {
            BlockBox current = volumes.get(queue.get(cursor)).bounds();
            for (int other = 0; other < volumes.size(); other++) {
                if (!connected[other] && touchesOrIntersects(current, volumes.get(other).bounds())) {
                    connected[other] = true;
                    queue.add(other);
                }
            }
        }
        // Any volume not reached from the entry is rejected.
        for (boolean value : connected) {
            require(value, "Transition ownership volumes are disconnected");
        }
    }

    /**
     * Linked when the boxes overlap, or share a face: overlapping on two axes while touching on
     * the third. X 0..4 and 4..8 with overlapping Y and Z share a face; boxes meeting only at an
     * edge or corner are not linked.
     */
    private static boolean touchesOrIntersects(BlockBox first, BlockBox second) {
        boolean overlapX = first.minimumX() < second.maximumXExclusive()
            && first.maximumXExclusive() > second.minimumX();
        boolean overlapY = first.minimumY() < second.maximumYExclusive()
            && first.maximumYExclusive() > second.minimumY();
        boolean overlapZ = first.minimumZ() < second.maximumZExclusive()
            && first.maximumZExclusive() > second.minimumZ();
        boolean touchX = first.maximumXExclusive() == second.minimumX()
            || second.maximumXExclusive() == first.minimumX();
        boolean touchY = first.maximumYExclusive() == second.minimumY()
            || second.maximumYExclusive() == first.minimumY();
        boolean touchZ = first.maximumZExclusive() == second.minimumZ()
            || second.maximumZExclusive() == first.minimumZ();
        return (overlapX && overlapY && overlapZ)
            || (touchX && overlapY && overlapZ)
            || (overlapX && touchY && overlapZ)
            || (overlapX && overlapY && touchZ);
    }

    /**
     * Zero means no footpath; otherwise 3..8 blocks.
     */
    private static boolean validFootpathWidth(int width) {
        return width == 0 || width >= 3 && width <= 8;
    }

    /**
     * Long arithmetic keeps differences between far-apart border coordinates from overflowing int.
     */
    private static long horizontalManhattan(BlockPosition a, BlockPosition b) {
        return Math.abs((long) a.x() - b.x()) + Math.abs((long) a.z() - b.z());
    }

    /**
     * Euclid's algorithm, e.g. (6, 4) → (4, 2) → (2, 0) gives 2; with a positive right operand the
     * result is positive.
     */
    private static long greatestCommonDivisor(long left, long right) {
        while (right != 0L) {
            long next = left % right;
            left = right;
            right = next;
        }
        return left;
    }

    /**
     * Binary search that is correct only on a list sorted by ChunkPosition.compareTo; a null chunk
     * throws.
     */
    private static boolean sortedContains(List<ChunkPosition> chunks, ChunkPosition chunk) {
        return Collections.binarySearch(chunks, Objects.requireNonNull(chunk, "chunk")) >= 0;
    }

    /**
     * Returns a sorted immutable copy after checking the budget, emptiness and null items; the
     * caller's list is not modified.
     */
    private static <T extends Comparable<? super T>> List<T> canonicalComparable(
        List<T> values,
        int maximum,
        String label,
        boolean allowEmpty
    ) {
        Objects.requireNonNull(values, label);
        require(values.size() <= maximum, label + " exceed their finite budget");
        require(allowEmpty || !values.isEmpty(), label + " are empty");
        ArrayList<T> copy = new ArrayList<>(values.size());
        for (T value : values) {
            copy.add(Objects.requireNonNull(value, label + " item"));
        }
        copy.sort(Comparator.naturalOrder());
        // After sorting, equal elements are adjacent, so comparing neighbours finds every
        // duplicate; equality here means compareTo returns zero.
        for (int index = 1; index < copy.size(); index++) {
            require(
                copy.get(index - 1).compareTo(copy.get(index)) != 0,
                label + " contain a duplicate"
            );
        }
        return List.copyOf(copy);
    }

    /**
     * Like canonicalComparable, but each string must be a b7_cities ID and duplicates are judged
     * by equals after a lexical sort.
     */
    private static List<String> canonicalStrings(
        List<String> values,
        int maximum,
        String label,
        boolean allowEmpty
    ) {
        Objects.requireNonNull(values, label);
        require(values.size() <= maximum, label + " exceed their finite budget");
        require(allowEmpty || !values.isEmpty(), label + " are empty");
        ArrayList<String> copy = new ArrayList<>(values.size());
        for (String value : values) {
            copy.add(requireDtcId(value, label + " item"));
        }
        copy.sort(String::compareTo);
        for (int index = 1; index < copy.size(); index++) {
            require(
                !copy.get(index - 1).equals(copy.get(index)),
                label + " contain a duplicate"
            );
        }
        return List.copyOf(copy);
    }

    /**
     * Accepts exactly the values GatewayCanonicalSha256.isCanonicalRoot accepts, and returns the
     * argument unchanged.
     */
    private static String requireRoot(String value, String label) {
        require(GatewayCanonicalSha256.isCanonicalRoot(value), label + " is not a canonical SHA-256 root");
        return value;
    }

    private static String requireText(String value, String label) {
        // The 256 limit counts UTF-16 chars, not code points or bytes.
        require(value != null && !value.isBlank() && value.length() <= 256, label + " is invalid");
        return value;
    }

    private static String requireStrictUtf8Text(String value, String label) {
        String text = requireText(value, label);
        // Encoding to UTF-8 replaces an unpaired surrogate, so the round trip differs from the
        // input and such text is rejected.
        require(
            new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8).equals(text),
            label + " is not strict UTF-8"
        );
        // Rejects any ISO control character, such as tab or newline.
        require(
            text.codePoints().noneMatch(Character::isISOControl),
            label + " contains a control character"
        );
        return text;
    }

    private static String requireResourceId(String value, String label) {
        // Accepts a lowercase namespace, a colon and a lowercase path of at most 256 characters in
        // total; uppercase letters and spaces fail.
        require(
            value != null && value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") && value.length() <= 256,
            label + " is not a canonical resource ID"
        );
        return value;
    }

    private static String requireDtcId(String value, String label) {
        String id = requireResourceId(value, label);
        // Beyond the resource-ID format, the namespace must be exactly b7_cities.
        require(
            id.startsWith(CITIES_OWNER_ID + ":"),
            label + " is not owned by " + CITIES_OWNER_ID
        );
        return id;
    }

    /**
     * Checks format only, without the namespace rule, so lookups and gateway IDs accept any
     * well-formed resource ID.
     */
    private static String requireId(String value, String label) {
        return requireResourceId(value, label);
    }

    private static void requireHorizontal(int value, String label) {
        require(
            value >= -MAX_HORIZONTAL && value <= MAX_HORIZONTAL,
            label + " is outside the supported world border"
        );
    }

    /**
     * Failed checks in this file throw IllegalArgumentException; null components instead throw
     * NullPointerException from Objects.requireNonNull, and exact-math overflow throws
     * ArithmeticException.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
