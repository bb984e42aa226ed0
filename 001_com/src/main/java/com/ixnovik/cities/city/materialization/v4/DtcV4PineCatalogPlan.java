/*
 * Turns a persisted V4 capital layout into per-building catalog template slices, indexed both by
 * placement ID and by affected chunk, for the Pine capital or any other biome-role capital. Every
 * entry point first checks that the layout, the pinned catalog snapshot and the native asset
 * catalog share the same root hashes. projectCapital then walks the capital's placements in
 * placement-ID order, derives a SHA-256 placement seed for each one, asks DtcV4CatalogTemplatePlan
 * for the slice, and checks that the slice stays inside the persisted footprint. The results are
 * wrapped in Plan for Pine or RolePlan for other roles, each stamped with a SHA-256 binding
 * identity. Pine and the other roles hash under separate domain prefixes, so their seeds and
 * identities come from distinct inputs.
 */
package com.ixnovik.cities.city.materialization.v4;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.catalog.BuildingDefinition;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter.Profile;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan.BuildingSlice;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan.ChunkKey;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan.QuarterTurn;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4;
import com.ixnovik.cities.city.planning.PineCapitalLayoutV4.RoleLayout;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * Projects the persisted Pine capital into exact catalog-template slices.
 * Every instance is bound to a pinned snapshot, native generation and layout.
 */
public final class DtcV4PineCatalogPlan {
    /**
     * Domain prefix for Pine placement seeds. The trailing NUL byte ends the domain before the
     * world seed bytes begin, so the domain text cannot run into the hashed fields that follow it.
     */
    private static final byte[] SEED_DOMAIN =
        "dtc-cities:v4-pine-catalog-placement:v1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Domain prefix for the Pine plan identity digest. It is kept distinct from the seed domain,
     * so an identity hash and a seed hash never start from the same bytes.
     */
    private static final byte[] IDENTITY_DOMAIN =
        "dtc-cities:v4-pine-catalog-plan:v1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Domain prefix for placement seeds of non-Pine role capitals. It differs from SEED_DOMAIN, so
     * two capitals with the same city ID, placement ID, world seed and catalog root still get
     * different seeds when one is Pine and the other is not.
     */
    private static final byte[] ROLE_SEED_DOMAIN =
        "dtc-cities:v4-capital-catalog-placement:v1\0".getBytes(StandardCharsets.UTF_8);
    /**
     * Domain prefix for RolePlan identities. It keeps those identities apart from Pine Plan
     * identities, even though both cover the same layout roots.
     */
    private static final byte[] ROLE_IDENTITY_DOMAIN =
        "dtc-cities:v4-capital-catalog-plan:v1\0".getBytes(StandardCharsets.UTF_8);

    /**
     * Static entry points only; there is no instance state.
     */
    private DtcV4PineCatalogPlan() {
    }

    /** Projects the persisted Pine capital; it must contain at least one mission-capable building. */
    public static Plan project(PineCapitalLayoutV4 layout, CatalogSnapshot snapshot,
                               NativeAssetCatalog catalog) {
        PineCapitalLayoutV4 boundLayout = requireCatalogBinding(layout, snapshot, catalog);
        // The binding check above has already rejected nulls. These lines only bind non-null
        // locals with the same messages.
        CatalogSnapshot pinnedSnapshot = Objects.requireNonNull(snapshot, "pinned catalog snapshot");
        NativeAssetCatalog boundCatalog = Objects.requireNonNull(catalog, "bound native catalog");
        // Pine uses SEED_DOMAIN here, while projectRole uses ROLE_SEED_DOMAIN, so the Pine seeds
        // stay stable independently of the other roles.
        Projection projection = projectCapital(
            boundLayout,
            boundLayout.requireRole(DtcBiomeRole.PINE_FOREST),
            pinnedSnapshot,
            boundCatalog,
            SEED_DOMAIN
        );
        // Pine is the one capital that must offer a mission. Failing here gives a clearer message
        // than the same check inside the Plan constructor.
        if (projection.missionPlacementIds().isEmpty()) {
            throw new IllegalArgumentException(
                "Persisted Pine capital contains no existing mission-capable catalog building");
        }
        // The identity is hashed over the LinkedHashMap from projectCapital, whose order is sorted
        // by placement ID. The digest therefore does not depend on the order in which the city
        // lists its buildings.
        String bindingIdentity = planIdentity(
            boundLayout,
            projection.buildingsByPlacement()
        );
        return new Plan(
            bindingIdentity,
            boundLayout,
            pinnedSnapshot,
            boundCatalog,
            projection.buildingsByPlacement(),
            projection.buildingsByChunk(),
            projection.missionPlacementIds()
        );
    }

    /** Projects a persisted role capital; the Pine role delegates to {@link #project}. */
    public static DtcV4CapitalCatalogPlan projectRole(
        PineCapitalLayoutV4 layout,
        DtcBiomeRole role,
        CatalogSnapshot snapshot,
        NativeAssetCatalog catalog
    ) {
        // Checks the binding before the Pine branch, so Pine calls routed through here are checked
        // once here and again inside project.
        PineCapitalLayoutV4 boundLayout = requireCatalogBinding(
            layout,
            snapshot,
            catalog
        );
        DtcBiomeRole boundRole = Objects.requireNonNull(
            role,
            "capital biome role"
        );
        // Plan implements DtcV4CapitalCatalogPlan, so the Pine result can be returned directly.
        // This keeps one projection and one identity scheme for Pine, whichever entry point is
        // called.
        if (boundRole == DtcBiomeRole.PINE_FOREST) {
            return project(boundLayout, snapshot, catalog);
        }
        // requireRole is called on the same layout that RolePlan later checks by reference, so the
        // constructor's identity check passes.
        RoleLayout roleLayout = boundLayout.requireRole(boundRole);
        Projection projection = projectCapital(
            boundLayout,
            roleLayout,
            snapshot,
            catalog,
            ROLE_SEED_DOMAIN
        );
        // Unlike Plan, RolePlan accepts an empty mission list. A non-Pine capital with no
        // mission-capable buildings therefore still projects.
        return new RolePlan(
            rolePlanIdentity(
                boundLayout,
                roleLayout,
                projection.buildingsByPlacement()
            ),
            boundLayout,
            roleLayout,
            snapshot,
            catalog,
            projection.buildingsByPlacement(),
            projection.buildingsByChunk(),
            projection.missionPlacementIds()
        );
    }

    /** Projects every persisted capital in {@link DtcBiomeRole#ordered()} order. */
    public static DtcV4CapitalCatalogPlanIndex projectAvailableRoles(
        PineCapitalLayoutV4 layout,
        CatalogSnapshot snapshot,
        NativeAssetCatalog catalog
    ) {
        PineCapitalLayoutV4 boundLayout = requireCatalogBinding(
            layout,
            snapshot,
            catalog
        );
        // EnumMap keeps the plans keyed by role in enum order, whatever order
        // DtcBiomeRole.ordered() returns.
        Map<DtcBiomeRole, DtcV4CapitalCatalogPlan> plans =
            new EnumMap<>(DtcBiomeRole.class);
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            // Roles that have no persisted capital in this layout are skipped rather than failing.
            // The index may therefore hold anywhere from zero roles up to every role.
            if (boundLayout.capitalLayoutsByRole().containsKey(role)) {
                // Each call re-runs the binding check and rebuilds the catalog profiles. The cost
                // grows with the number of persisted roles.
                plans.put(
                    role,
                    projectRole(boundLayout, role, snapshot, catalog)
                );
            }
        }
        return DtcV4CapitalCatalogPlanIndex.of(plans);
    }

    /**
     * Rejects nulls and then requires three hash agreements: the layout's catalog root equals the
     * snapshot signature, which in turn equals the root the native catalog is bound to, and the
     * layout's native asset root equals the native catalog's asset root. If any one differs, the
     * projection stops before building anything, so slices are never built from a mismatched
     * generation.
     */
    private static PineCapitalLayoutV4 requireCatalogBinding(
        PineCapitalLayoutV4 layout,
        CatalogSnapshot snapshot,
        NativeAssetCatalog catalog
    ) {
        PineCapitalLayoutV4 boundLayout =
            Objects.requireNonNull(layout, "V4 capital layout");
        CatalogSnapshot pinnedSnapshot =
            Objects.requireNonNull(snapshot, "pinned catalog snapshot");
        NativeAssetCatalog boundCatalog =
            Objects.requireNonNull(catalog, "bound native catalog");
        if (!boundLayout.catalogRootSha256().equals(
            pinnedSnapshot.signature()
        ) || !pinnedSnapshot.signature().equals(
            boundCatalog.boundCatalogRootSha256()
        ) || !boundLayout.nativeAssetRootSha256().equals(
            boundCatalog.assetRootSha256()
        )) {
            throw new IllegalArgumentException(
                "V4 layout, catalog snapshot and native generation differ"
            );
        }
        return boundLayout;
    }

    /**
     * Does the shared work for every role. It builds one slice per persisted building and indexes
     * the slices by chunk. It also collects the mission-capable placement IDs, in placement-ID
     * order.
     */
    private static Projection projectCapital(
        PineCapitalLayoutV4 layout, RoleLayout roleLayout,
        CatalogSnapshot snapshot, NativeAssetCatalog catalog, byte[] seedDomain
    ) {
        // Profiles come from the same snapshot and catalog as the definitions below, so the
        // footprint checks and the mission checks read one consistent source.
        Map<ResourceLocation, Profile> profiles =
            CityBuildingMetadataAdapter.adapt(snapshot, catalog);
        // Keeps mission classification tied to the identical pinned snapshot that produced the profile.
        TreeMap<ResourceLocation, BuildingDefinition> definitionsById =
            new TreeMap<>(Comparator.comparing(ResourceLocation::toString));
        // The definitions are keyed by the string form of their ID. A duplicate ID fails the whole
        // projection rather than letting a later definition silently replace an earlier one.
        for (BuildingDefinition definition : snapshot.buildings()) {
            if (definitionsById.put(definition.id(), definition) != null) {
                throw new IllegalArgumentException("Pinned catalog contains duplicate buildings");
            }
        }
        // The insertion order of this map is the sorted placement-ID order, and both identity
        // functions depend on that order.
        LinkedHashMap<String, BuildingSlice> buildingsByPlacement = new LinkedHashMap<>();
        // The TreeMap keeps chunk keys in ChunkKey natural order, so the affectedChunks iteration
        // is deterministic.
        TreeMap<ChunkKey, List<PlacementSlice>> buildingsByChunk = new TreeMap<>();
        LinkedHashSet<String> missionPlacementIds = new LinkedHashSet<>();
        CapitalCity city = roleLayout.city();
        // Sorting by placement ID fixes the processing order, so the maps and the mission list
        // come out the same for equal inputs.
        for (CityBuildingPlacement placement : city.buildings().stream()
            .sorted(Comparator.comparing(CityBuildingPlacement::placementId))
            .toList()) {
            ResourceLocation id = ResourceLocation.parse(placement.buildingId());
            // Every persisted building ID must resolve to a catalog profile. A building removed
            // from the catalog fails the projection with a NullPointerException.
            Profile profile = Objects.requireNonNull(
                profiles.get(id),
                "persisted building is absent from catalog profiles"
            );
            // Checks the persisted ID, multibuilding, size and tiles against the catalog before
            // any world coordinates are computed.
            requireExactPlacement(placement, profile);
            // The absolute chunk is multiplied by 16 to get its block coordinate; for example,
            // chunk 5 becomes block 80. The multiplication throws on int overflow instead of
            // wrapping. The result is then passed through the role layout's retained-layout
            // mapping.
            int worldX = roleLayout.worldXForRetainedLayout(
                Math.multiplyExact(city.absoluteChunkX(placement.topLeft()), 16)
            );
            int worldZ = roleLayout.worldZForRetainedLayout(
                Math.multiplyExact(city.absoluteChunkZ(placement.topLeft()), 16)
            );
            // The seed is tied to the domain, the world seed, the catalog root, the city ID and
            // the placement ID. The same building in another world, catalog or city therefore gets
            // a different seed.
            long placementSeed = placementSeed(
                seedDomain, city.id(), placement.placementId(),
                layout.fullLayout().worldSeed(), layout.catalogRootSha256()
            );
            // Every slice is projected with NORTH rotation and the city's ground Y as its vertical
            // reference.
            BuildingSlice slice = DtcV4CatalogTemplatePlan.project(
                snapshot,
                profile,
                worldX,
                worldZ,
                QuarterTurn.NORTH,
                city.cityGroundY(),
                placementSeed
            );
            // The slice must pass this check before it is recorded, so a slice that writes outside
            // its footprint never reaches either index.
            requireExactEnvelope(
                city.centerChunkX(),
                city.centerChunkZ(),
                worldX,
                worldZ,
                placement,
                slice
            );
            // Placement IDs must be unique within a capital, because each ID is the key for its
            // slice and for mission lookup.
            if (buildingsByPlacement.put(placement.placementId(), slice) != null) {
                throw new IllegalArgumentException("Duplicate V4 building placement identity for " + roleLayout.role());
            }
            PlacementSlice placementSlice = new PlacementSlice(placement.placementId(), slice);
            // A building that spans several chunks is listed under every chunk it affects. For
            // example, a 2x2 building aligned to chunks appears in four chunk lists.
            for (ChunkKey key : slice.affectedChunks()) {
                buildingsByChunk.computeIfAbsent(key, ignored -> new ArrayList<>()).add(placementSlice);
            }
            // Buildings in the TRADER category are never counted as mission placements, whatever
            // their catalog metadata says. For any other category, the catalog definition must
            // exist.
            if (!"TRADER".equals(placement.category())
                && hasExistingMission(Objects.requireNonNull(
                    definitionsById.get(id),
                    "catalog definition"
                ))) {
                missionPlacementIds.add(placement.placementId());
            }
        }
        // Confirms that exactly one slice was recorded for each persisted building before the
        // result is published.
        if (buildingsByPlacement.size() != city.buildings().size()) {
            throw new IllegalStateException(
                "V4 catalog projection omitted a building instance for " + roleLayout.role()
            );
        }
        // Re-sorts each chunk list by placement ID. Stream.toList() also makes each list
        // unmodifiable.
        buildingsByChunk.replaceAll((key, values) -> values.stream()
            .sorted(Comparator.comparing(PlacementSlice::placementId)).toList());
        // The two maps are wrapped as read-only views, and the mission IDs are copied into an
        // immutable list.
        return new Projection(
            Collections.unmodifiableMap(buildingsByPlacement),
            Collections.unmodifiableMap(buildingsByChunk),
            List.copyOf(missionPlacementIds)
        );
    }

    /**
     * Requires the persisted placement to match the catalog profile's native footprint exactly:
     * the building ID, the multibuilding ID, the width and depth in chunks, and the tile
     * buildings. Any drift between the saved city and the current asset is rejected rather than
     * adjusted.
     */
    private static void requireExactPlacement(CityBuildingPlacement placement, Profile profile) {
        if (!placement.buildingId().equals(profile.id().toString())
            || !placement.multibuildingId().equals(
                profile.nativeFootprint().multibuildingId().toString())
            || placement.widthChunks() != profile.nativeFootprint().dimX()
            || placement.depthChunks() != profile.nativeFootprint().dimZ()
            || !placement.tileBuildings().equals(profile.nativeFootprint().tileBuildings())) {
            throw new IllegalArgumentException(
                "Persisted building placement differs from its exact catalog/native asset: "
                    + placement.placementId());
        }
    }

    /**
     * Checks a projected slice against the persisted footprint in three steps. First, the
     * footprint must equal the full width-by-depth rectangle of chunks starting at topLeft, offset
     * by the city's center chunk. Second, every chunk the slice affects must lie inside the chunk
     * envelope around the world-block span of the building. Third, every chunk that holds parts
     * must be one of the affected chunks.
     */
    private static void requireExactEnvelope(
        int centerChunkX, int centerChunkZ, int worldOriginX, int worldOriginZ,
        CityBuildingPlacement placement, BuildingSlice slice
    ) {
        // Footprint offsets are relative to the city's center chunk; adding the center turns them
        // into absolute chunk keys.
        Set<ChunkKey> footprintChunks = placement.footprint()
            .stream()
            .map(chunk -> new ChunkKey(
                Math.addExact(centerChunkX, chunk.x()),
                Math.addExact(centerChunkZ, chunk.z())
            ))
            .collect(Collectors.toUnmodifiableSet());
        // The expected rectangle is built from topLeft plus every dx below widthChunks and every
        // dz below depthChunks. For a 2-by-3 building this gives 6 keys.
        Set<ChunkKey> expectedChunks = new LinkedHashSet<>();
        for (int dx = 0; dx < placement.widthChunks(); dx++) {
            for (int dz = 0; dz < placement.depthChunks(); dz++) {
                expectedChunks.add(new ChunkKey(
                    Math.addExact(centerChunkX, placement.topLeft().x() + dx),
                    Math.addExact(centerChunkZ, placement.topLeft().z() + dz)
                ));
            }
        }
        Set<ChunkKey> envelopeChunks = new LinkedHashSet<>();
        // This is the last block covered by the building. For example, an origin of 32 and a width
        // of 2 gives 32 + 32 - 1 = 63.
        int maxWorldX = Math.addExact(
            worldOriginX,
            Math.subtractExact(Math.multiplyExact(placement.widthChunks(), 16), 1)
        );
        int maxWorldZ = Math.addExact(
            worldOriginZ,
            Math.subtractExact(Math.multiplyExact(placement.depthChunks(), 16), 1)
        );
        // floorDiv rounds negative coordinates down. For example, an origin of -8 with a width of
        // 2 gives a maximum of 23, which spans chunks -1 to 1. An unaligned origin therefore
        // widens the envelope by one chunk rather than cutting it short.
        for (int chunkX = Math.floorDiv(worldOriginX, 16);
             chunkX <= Math.floorDiv(maxWorldX, 16);
             chunkX++) {
            for (int chunkZ = Math.floorDiv(worldOriginZ, 16);
                 chunkZ <= Math.floorDiv(maxWorldZ, 16);
                 chunkZ++) {
                envelopeChunks.add(new ChunkKey(chunkX, chunkZ));
            }
        }
        // Only containment is required. A slice may affect fewer chunks than the envelope covers,
        // but never a chunk outside it.
        if (!footprintChunks.equals(expectedChunks)
            || !envelopeChunks.containsAll(slice.affectedChunks())
            || !slice.affectedChunks().containsAll(slice.partsByChunk().keySet())) {
            throw new IllegalArgumentException(
                "V4 catalog writer escaped the persisted building footprint: "
                    + placement.placementId());
        }
    }

    /**
     * A building offers a mission only when its source JSON is an object with a non-empty
     * mission_capabilities array. JSON that is not an object, a missing field, or a field that is
     * not an array all yield false. Any runtime failure while parsing or reading is rethrown as
     * IllegalArgumentException naming the building.
     */
    private static boolean hasExistingMission(BuildingDefinition definition) {
        try {
            JsonElement element = JsonParser.parseString(definition.sourceJson());
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject root = element.getAsJsonObject();
            JsonArray capabilities = root.has("mission_capabilities")
                && root.get("mission_capabilities").isJsonArray()
                ? root.getAsJsonArray("mission_capabilities")
                : new JsonArray();
            return capabilities.size() > 0;
        } catch (RuntimeException e) {
            throw new IllegalArgumentException(
                "Malformed mission metadata for " + definition.id(), e);
        }
    }

    private static long placementSeed(
        String cityId, String placementId, long worldSeed, String catalogRootSha256) {
        return placementSeed(
            SEED_DOMAIN,
            cityId,
            placementId,
            worldSeed,
            catalogRootSha256
        );
    }

    /**
     * Feeds the digest with the domain, the 8-byte big-endian world seed, and then the
     * length-prefixed catalog root, city ID and placement ID. The seed is the first 8 digest bytes
     * read as a big-endian long.
     */
    private static long placementSeed(
        byte[] seedDomain,
        String cityId,
        String placementId,
        long worldSeed,
        String catalogRootSha256
    ) {
        MessageDigest digest = sha256();
        digest.update(Objects.requireNonNull(seedDomain, "placement seed domain"));
        digest.update(ByteBuffer.allocate(Long.BYTES).putLong(worldSeed).array());
        update(digest, catalogRootSha256);
        update(digest, cityId);
        update(digest, placementId);
        return ByteBuffer.wrap(digest.digest()).getLong();
    }

    /**
     * Hashes the Pine domain, the world seed and five layout roots, then each placement in map
     * order. For each placement it adds the ID, the building ID, and 24 bytes: four ints for
     * origin X, origin Z, local zero Y and rotation ordinal, plus the long seed. Any change to a
     * root, a frame or a seed changes the identity.
     */
    private static String planIdentity(
        PineCapitalLayoutV4 layout,
        Map<String, BuildingSlice> buildingsByPlacement
    ) {
        MessageDigest digest = sha256();
        digest.update(IDENTITY_DOMAIN);
        digest.update(ByteBuffer.allocate(Long.BYTES)
            .putLong(layout.fullLayout().worldSeed()).array());
        update(digest, layout.regionalPlanRootSha256());
        update(digest, layout.catalogRootSha256());
        update(digest, layout.nativeAssetRootSha256());
        update(digest, layout.cityPolicyRootSha256());
        update(digest, layout.fullLayout().capitalAnchorRootSha256());
        buildingsByPlacement.forEach((placementId, slice) -> {
            update(digest, placementId);
            update(digest, slice.buildingId().toString());
            digest.update(ByteBuffer.allocate(24)
                .putInt(slice.frame().originX())
                .putInt(slice.frame().originZ())
                .putInt(slice.frame().localZeroWorldY())
                .putInt(slice.frame().rotation().ordinal())
                .putLong(slice.placementSeed())
                .array());
        });
        // HexFormat.of() writes lowercase hex, so the 32-byte digest becomes the 64 characters
        // that Plan's regex accepts.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Same layout as planIdentity, but under the role domain and with the role name and city ID
     * added. Two role capitals that have the same slices still get different identities.
     */
    private static String rolePlanIdentity(
        PineCapitalLayoutV4 layout,
        RoleLayout roleLayout,
        Map<String, BuildingSlice> buildingsByPlacement
    ) {
        MessageDigest digest = sha256();
        digest.update(ROLE_IDENTITY_DOMAIN);
        digest.update(ByteBuffer.allocate(Long.BYTES)
            .putLong(layout.fullLayout().worldSeed()).array());
        update(digest, layout.regionalPlanRootSha256());
        update(digest, layout.catalogRootSha256());
        update(digest, layout.nativeAssetRootSha256());
        update(digest, layout.cityPolicyRootSha256());
        update(digest, layout.fullLayout().capitalAnchorRootSha256());
        update(digest, roleLayout.role().name());
        update(digest, roleLayout.city().id());
        buildingsByPlacement.forEach((placementId, slice) -> {
            update(digest, placementId);
            update(digest, slice.buildingId().toString());
            digest.update(ByteBuffer.allocate(24)
                .putInt(slice.frame().originX())
                .putInt(slice.frame().originZ())
                .putInt(slice.frame().localZeroWorldY())
                .putInt(slice.frame().rotation().ordinal())
                .putLong(slice.placementSeed())
                .array());
        });
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * SHA-256 is a required MessageDigest algorithm on every Java platform, so this checked
     * exception is only turned into an unchecked one.
     */
    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }

    /**
     * Writes a 4-byte big-endian byte length before the UTF-8 bytes. This keeps field boundaries
     * unambiguous, so "ab" then "c" hashes differently from "a" then "bc".
     */
    private static void update(MessageDigest digest, String value) {
        byte[] bytes = Objects.requireNonNull(value, "identity value")
            .getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    /** Binds a catalog building slice to its persisted placement ID. */
    public record PlacementSlice(
        String placementId,
        BuildingSlice building
    ) {
        /**
         * Rejects null fields, so consumers of a chunk list can read both components without
         * checks.
         */
        public PlacementSlice {
            Objects.requireNonNull(placementId, "placement ID");
            Objects.requireNonNull(building, "catalog building slice");
        }
    }

    /**
     * Internal carrier for the three results of projectCapital before they are wrapped in a plan.
     */
    private record Projection(
        Map<String, BuildingSlice> buildingsByPlacement,
        Map<ChunkKey, List<PlacementSlice>> buildingsByChunk,
        List<String> missionPlacementIds
    ) {
        private Projection {
            Objects.requireNonNull(buildingsByPlacement, "building placement index");
            Objects.requireNonNull(buildingsByChunk, "building chunk index");
            Objects.requireNonNull(missionPlacementIds, "mission placement IDs");
        }
    }

    /**
     * Pine capital materialization plan. It is built only through project, which computes
     * bindingIdentity over the same slices it is given.
     */
    public record Plan(
        String bindingIdentity, PineCapitalLayoutV4 layout,
        CatalogSnapshot catalog, NativeAssetCatalog nativeCatalog,
        Map<String, BuildingSlice> buildingsByPlacement,
        Map<ChunkKey, List<PlacementSlice>> buildingsByChunk,
        List<String> missionPlacementIds
    ) implements DtcV4CapitalCatalogPlan {
        public Plan {
            // Requires exactly 64 lowercase hex characters, which is the form planIdentity
            // produces.
            if (bindingIdentity == null
                || !bindingIdentity.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(
                    "Pine materialization identity is not SHA-256"
                );
            }
            Objects.requireNonNull(layout, "Pine layout");
            Objects.requireNonNull(catalog, "catalog snapshot");
            Objects.requireNonNull(nativeCatalog, "native catalog");
            // Map.copyOf makes an immutable copy and rejects null keys or values, but its
            // iteration order is unspecified. The sorted order used for the identity is therefore
            // not kept here.
            Map<String, BuildingSlice> placements = Map.copyOf(
                Objects.requireNonNull(
                    buildingsByPlacement,
                    "building placement index"
                )
            );
            // The chunk index is rebuilt in a fresh TreeMap with immutable per-chunk list copies.
            // Later changes to the caller's map or lists cannot reach the plan.
            TreeMap<ChunkKey, List<PlacementSlice>> chunks = new TreeMap<>();
            Objects.requireNonNull(
                buildingsByChunk,
                "building chunk index"
            ).forEach((key, values) -> chunks.put(
                Objects.requireNonNull(key, "building chunk"),
                List.copyOf(Objects.requireNonNull(values, "chunk buildings"))
            ));
            Map<ChunkKey, List<PlacementSlice>> unmodifiableChunks =
                Collections.unmodifiableMap(chunks);
            List<String> missionIds = List.copyOf(
                Objects.requireNonNull(
                    missionPlacementIds,
                    "mission placement IDs"
                )
            );
            // A Pine plan needs at least one building and at least one mission placement. Every
            // mission ID must also name a placement held in this plan.
            if (placements.isEmpty()
                || missionIds.isEmpty()
                || !placements.keySet().containsAll(missionIds)) {
                throw new IllegalArgumentException(
                    "Pine materialization omitted buildings or mission-capable instances"
                );
            }
            buildingsByPlacement = placements;
            buildingsByChunk = unmodifiableChunks;
            missionPlacementIds = missionIds;
        }

        @Override
        public List<PlacementSlice> buildingsFor(ChunkKey key) {
            return buildingsByChunk.getOrDefault(
                Objects.requireNonNull(key, "chunk key"),
                List.of()
            );
        }

        @Override
        public Set<ChunkKey> affectedChunks() {
            // Returns a read-only view of the chunk keys, in ChunkKey order.
            return buildingsByChunk.keySet();
        }

        @Override
        public DtcBiomeRole biomeRole() {
            return DtcBiomeRole.PINE_FOREST;
        }

        @Override
        public String cityId() {
            // Pine reads the city and ground Y from the layout's own accessors, while RolePlan
            // reads them from its role layout.
            return layout.city().id();
        }

        @Override
        public int groundY() {
            return layout.groundY();
        }
    }

    /** Catalog materialization plan for a non-Pine capital role. */
    public record RolePlan(
        String bindingIdentity,
        PineCapitalLayoutV4 layout,
        RoleLayout roleLayout,
        CatalogSnapshot catalog,
        NativeAssetCatalog nativeCatalog,
        Map<String, BuildingSlice> buildingsByPlacement,
        Map<ChunkKey, List<PlacementSlice>> buildingsByChunk,
        List<String> missionPlacementIds
    ) implements DtcV4CapitalCatalogPlan {
        /**
         * Validates the same way Plan does, with two differences: the mission list may be empty,
         * and the role layout must be the exact instance the layout returns for its role.
         */
        public RolePlan {
            if (bindingIdentity == null
                || !bindingIdentity.matches("[0-9a-f]{64}")) {
                throw new IllegalArgumentException(
                    "V4 role materialization identity is not SHA-256"
                );
            }
            PineCapitalLayoutV4 boundLayout =
                Objects.requireNonNull(layout, "V4 capital layout");
            RoleLayout boundRoleLayout =
                Objects.requireNonNull(roleLayout, "V4 role layout");
            // The check uses reference comparison, not equals. A copied or rebuilt role layout is
            // rejected even when it holds equal data. The Pine role is refused here because Pine
            // plans must be Plan instances.
            if (boundRoleLayout.role() == DtcBiomeRole.PINE_FOREST
                || boundLayout.requireRole(boundRoleLayout.role())
                != boundRoleLayout) {
                throw new IllegalArgumentException(
                    "Non-Pine materialization role is not the bound role-layout instance"
                );
            }
            Objects.requireNonNull(catalog, "catalog snapshot");
            Objects.requireNonNull(nativeCatalog, "native catalog");
            Map<String, BuildingSlice> placements = Map.copyOf(
                Objects.requireNonNull(
                    buildingsByPlacement,
                    "building placement index"
                )
            );
            TreeMap<ChunkKey, List<PlacementSlice>> chunks = new TreeMap<>();
            Objects.requireNonNull(
                buildingsByChunk,
                "building chunk index"
            ).forEach((key, values) -> chunks.put(
                Objects.requireNonNull(key, "building chunk"),
                List.copyOf(
                    Objects.requireNonNull(values, "chunk buildings")
                )
            ));
            Map<ChunkKey, List<PlacementSlice>> unmodifiableChunks =
                Collections.unmodifiableMap(chunks);
            List<String> missionIds = List.copyOf(
                Objects.requireNonNull(
                    missionPlacementIds,
                    "mission placement IDs"
                )
            );
            // The plan must hold at least one building, and every mission ID present must name one
            // of its placements.
            if (placements.isEmpty()
                || !placements.keySet().containsAll(missionIds)) {
                throw new IllegalArgumentException(
                    "V4 role materialization omitted buildings or existing mission instances"
                );
            }
            // The locals refer to the same objects that were passed in; they are assigned back
            // after the null checks.
            layout = boundLayout;
            roleLayout = boundRoleLayout;
            buildingsByPlacement = placements;
            buildingsByChunk = unmodifiableChunks;
            missionPlacementIds = missionIds;
        }

        @Override
        public DtcBiomeRole biomeRole() {
            // The role, city ID and ground Y all come from the bound role layout, not from the
            // Pine-level layout accessors.
            return roleLayout.role();
        }

        @Override
        public String cityId() {
            return roleLayout.city().id();
        }

        @Override
        public int groundY() {
            return roleLayout.groundY();
        }
    }
}
