/*
 * Turns the city buildings of a world layout into mission POI sites, each with world-space proof
 * cells and a reset source. Every public entry point validates its own placement input: a
 * persisted surface plan, V4 frames, V5 write frames, or a bound regional layout. Each then
 * supplies a resolver that maps one placement to a world origin, rotation, chunk footprint and
 * point transform. All paths end in projectInstances, which prepares each building once per call
 * through prepareForPlacement, builds and checks a PoiRecord, applies the tier policy and moves
 * the definition-local cells into world space. Preparation requires the Cities definition and its
 * Settlements-namespace reset definition to be equivalent, and Site's constructor rejects any cell
 * or anchor outside the building's chunks.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.catalog.BuildingNbtTemplate;
import com.ixnovik.cities.catalog.Catalog211Remap;
import com.ixnovik.cities.catalog.CatalogSnapshot;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.materialization.v4.DtcV4CatalogTemplatePlan;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.NaturalSettlementLayout;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.ixnovik.cities.city.surface.CapitalSurfacePlan;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import de.calsator.world.port211.Port211;
import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.crypto.ContentHash;
import de.quavero.settlements.common.model.AssetTransform;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.Geometry;
import de.quavero.settlements.common.model.StructurePart;
import de.quavero.settlements.runtime.api.ExternalCapitalRegistration;
import de.quavero.settlements.runtime.api.ExternalMissionResetSources;
import de.quavero.settlements.runtime.api.PoiRecord;
import de.quavero.settlements.runtime.asset.RuntimeAssetCatalog;
import de.quavero.settlements.runtime.worldgen.PoiMetadataBuilder;

import java.io.ByteArrayInputStream;
import java.io.IOException;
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
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;

/** Immutable mission POIs for city buildings, projected only after structural proof is complete. */
final class CitiesMissionPoiProjection {
    /**
     * Prefix that replaces CITY_NAMESPACE whenever a Cities ID is migrated, both in normalize and
     * in nativeId.
     */
    private static final String NATIVE_NAMESPACE = "b7_settlements:";

    /**
     * Holds only static helpers and nested types, so it is never instantiated.
     */
    private CitiesMissionPoiProjection() {
    }

    /**
     * Uses the AUTHORED tier policy and otherwise behaves like the five-argument overload.
     */
    static List<Site> project(CapitalSettlementLayout layout,
                              CatalogSnapshot snapshot,
                              RuntimeAssetCatalog.Snapshot runtimeCatalog,
                              CapitalSurfacePlan plan) {
        return project(layout, snapshot, runtimeCatalog, plan, CityMissionTierPolicy.AUTHORED);
    }

    /**
     * Projects missionable buildings from the exact persisted capital surface plan, then applies the
     * given mission tier policy.
     */
    static List<Site> project(CapitalSettlementLayout layout,
                              CatalogSnapshot snapshot,
                              RuntimeAssetCatalog.Snapshot runtimeCatalog,
                              CapitalSurfacePlan plan,
                              CityMissionTierPolicy policy) {
        // The plan must be non-null and must belong to exactly this layout. Its identity is
        // rebuilt from the layout and compared, so a plan saved for another layout is rejected
        // before any building is read.
        Objects.requireNonNull(plan, "persisted capital surface plan");
        if (!plan.identity().equals(CapitalSurfacePlan.Identity.from(layout))) {
            throw new IllegalArgumentException(
                    "Mission projection requires the layout's exact persisted surface plan");
        }
        // The resolver requires each placement to have its own connection entry whose placement
        // and building IDs both agree with the placement. A missing or mismatched entry throws and
        // aborts the whole projection rather than skipping one building.
        return project(layout, snapshot, runtimeCatalog, (city, placement, prepared) -> {
            BuildingRoadConnectionPlanner.ConnectionPlan connection =
                    plan.connections().get(placement.placementId());
            if (connection == null
                    || !connection.placementId().equals(placement.placementId())
                    || !connection.buildingId().equals(placement.buildingId())) {
                throw new IllegalArgumentException(
                        "Mission placement differs from its persisted surface connection");
            }
            // Converts the top-left chunk to block coordinates; for example, absolute chunk X 3
            // gives dx 48. multiplyExact throws on int overflow instead of wrapping to a wrong
            // position.
            int dx = Math.multiplyExact(city.absoluteChunkX(placement.topLeft()), 16);
            int dz = Math.multiplyExact(city.absoluteChunkZ(placement.topLeft()), 16);
            // Planner revision 15 and later take the city's ground Y, and earlier revisions use
            // 71. The connection's vertical offset is then added; for example, ground 64 with
            // offset -2 gives translatedY 62.
            int legacyGround = layout.plannerRevision() >= 15 ? city.cityGroundY() : 71;
            int translatedY = Math.addExact(legacyGround, connection.nativeVerticalOffset());
            // The world origin is the definition's origin shifted by (dx, translatedY, dz). The
            // transform is always IDENTITY on this path. The footprint is the placement's own
            // chunks, sorted and made absolute, and proof points move by the same pure
            // translation.
            Geometry.BlockPosition nativeMinimum = prepared.definition().origin();
            return Optional.of(new PlacementProjection(
                    new Geometry.BlockPosition(Math.addExact(dx, nativeMinimum.x()),
                            Math.addExact(translatedY, nativeMinimum.y()),
                            Math.addExact(dz, nativeMinimum.z())),
                    AssetTransform.IDENTITY, placement.footprint().stream().sorted()
                    .map(chunk -> new CityChunk(
                            city.absoluteChunkX(chunk), city.absoluteChunkZ(chunk))).toList(),
                    point -> translate(point, dx, translatedY, dz)));
        }, policy);
    }

    /**
     * Projects complete V4 capitals from their committed build frames. Every building of a selected
     * capital needs a frame, and all frames of one capital must apply the same horizontal
     * translation to the layout.
     */
    static List<Site> projectV4FixedGround(CapitalSettlementLayout layout,
                                           CatalogSnapshot snapshot,
                                           RuntimeAssetCatalog.Snapshot runtimeCatalog,
                                           Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        // Uses the AUTHORED tier policy and otherwise behaves like the five-argument overload.
        return projectV4FixedGround(layout, snapshot, runtimeCatalog, slices,
                CityMissionTierPolicy.AUTHORED);
    }

    static List<Site> projectV4FixedGround(CapitalSettlementLayout layout,
                                           CatalogSnapshot snapshot,
                                           RuntimeAssetCatalog.Snapshot runtimeCatalog,
                                           Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
                                           CityMissionTierPolicy policy) {
        Objects.requireNonNull(layout, "capital layout");
        // Map.copyOf throws on a null key or value and gives an unmodifiable copy, so later
        // changes to the caller's map cannot alter the frames checked below.
        Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> frames =
                Map.copyOf(Objects.requireNonNull(slices, "V4 building slices"));
        if (frames.isEmpty()) {
            throw new IllegalArgumentException("V4 mission projection requires at least one complete capital");
        }
        // Indexes every placement of every capital by placement ID. The frames are keyed by that
        // ID alone, so a repeated ID anywhere in the layout throws instead of letting one frame
        // match two buildings.
        Map<String, PlacementOwner> placements = new HashMap<>();
        for (CapitalCity city : layout.capitals()) {
            for (CityBuildingPlacement placement : city.buildings()) {
                if (placements.putIfAbsent(placement.placementId(),
                        new PlacementOwner(city, placement)) != null) {
                    throw new IllegalArgumentException("Capital layout has duplicate building placement identities");
                }
            }
        }
        // capitals gathers every capital that has at least one frame. recordedCapitalOffsets keeps
        // the first offset seen for each capital, and every later frame of that capital must
        // produce an equal offset. For example, offsets (3, -2) and (3, -2) pass, while a third
        // frame at (4, -2) throws.
        Set<String> capitals = new HashSet<>();
        Map<String, HorizontalOffset> recordedCapitalOffsets = new HashMap<>();
        for (Map.Entry<String, DtcV4CatalogTemplatePlan.BuildingSlice> entry : frames.entrySet()) {
            PlacementOwner owner = placements.get(entry.getKey());
            if (owner == null) {
                throw new IllegalArgumentException("V4 mission frame references an unknown building placement");
            }
            HorizontalOffset offset = requireExactV4Slice(
                    snapshot, owner.capital(), owner.placement(), entry.getValue());
            HorizontalOffset previous = recordedCapitalOffsets.putIfAbsent(
                    owner.capital().id(), offset);
            if (previous != null && !previous.equals(offset)) {
                throw new IllegalArgumentException(
                        "V4 mission frames apply inconsistent layout translations in one capital");
            }
            capitals.add(owner.capital().id());
        }
        // A capital with any frame needs frames for all its placements. This includes trader
        // placements, which are later skipped, because placements holds every building of the
        // layout.
        for (PlacementOwner owner : placements.values()) {
            if (capitals.contains(owner.capital().id())
                    && !frames.containsKey(owner.placement().placementId())) {
                throw new IllegalArgumentException(
                        "V4 mission frames omit a building from a selected capital");
            }
        }
        // Capitals without frames resolve to empty and produce no sites. Their buildings are still
        // prepared first in projectInstances, because preparation comes before resolution there.
        return project(layout, snapshot, runtimeCatalog, (city, placement, prepared) -> {
            if (!capitals.contains(city.id())) {
                return Optional.empty();
            }
            return Optional.of(projectV4Frame(frames.get(placement.placementId()), prepared));
        }, policy);
    }

    /**
     * Projects the connected placements of every capital through their V5 write frames; each such
     * placement must have a frame.
     */
    static List<Site> projectV5(CapitalSettlementLayout layout,
                                CatalogSnapshot snapshot,
                                RuntimeAssetCatalog.Snapshot runtimeCatalog,
                                Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
                                Map<String, List<CityBuildingPlacement>> connectedPlacementsByCapital,
                                CityMissionTierPolicy policy) {
        // Checks the catalog pin and runtime readiness, as every other entry path does.
        requireCatalog(layout, snapshot, runtimeCatalog);
        Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> frames =
                Map.copyOf(Objects.requireNonNull(slices, "V5 building slices"));
        List<PlacementOwner> owners = new ArrayList<>();
        // Capitals are visited in biome-role ordinal order and their placements in placement-ID
        // order, so the output order does not depend on map iteration. A capital absent from
        // connectedPlacementsByCapital contributes nothing, and frames with no listed placement
        // are not used.
        for (CapitalCity city : layout.capitals().stream().sorted(Comparator.comparingInt(
                city -> city.biomeRole().ordinal())).toList()) {
            List<CityBuildingPlacement> placements =
                    connectedPlacementsByCapital.getOrDefault(city.id(), List.of());
            for (CityBuildingPlacement placement : placements.stream()
                    .sorted(Comparator.comparing(CityBuildingPlacement::placementId)).toList()) {
                if (!frames.containsKey(placement.placementId())) {
                    throw new IllegalArgumentException(
                            "V5 mission placement has no write frame: " + placement.placementId());
                }
                owners.add(new PlacementOwner(city, placement));
            }
        }
        // Passes no consumer, so an unverifiable building throws. regionalOnly is false, so every
        // site is marked non-regional.
        return projectInstances(layout.worldSeed(), snapshot, owners,
                (city, placement, prepared) -> Optional.of(projectV4Frame(
                        frames.get(placement.placementId()), prepared)), false, policy, null);
    }

    /**
     * Projects the buildings of one bound regional city, attributed to the single existing capital of
     * the same biome role. The frames must match the persisted regional placements exactly.
     */
    static List<Site> projectV4AdditionalCity(
            CapitalSettlementLayout sameWorldLayout,
            CatalogSnapshot snapshot,
            RuntimeAssetCatalog.Snapshot runtimeCatalog,
            NaturalSettlementLayout regionalLayout,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices) {
        // Uses the AUTHORED tier policy and no consumer, so an unverifiable building throws.
        return projectV4AdditionalCity(sameWorldLayout, snapshot, runtimeCatalog,
                regionalLayout, slices, CityMissionTierPolicy.AUTHORED);
    }

    static List<Site> projectV4AdditionalCity(
            CapitalSettlementLayout sameWorldLayout,
            CatalogSnapshot snapshot,
            RuntimeAssetCatalog.Snapshot runtimeCatalog,
            NaturalSettlementLayout regionalLayout,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            CityMissionTierPolicy policy) {
        // Passes no consumer, so an unverifiable building throws instead of being reported and
        // skipped.
        return projectV4AdditionalCity(sameWorldLayout, snapshot, runtimeCatalog,
                regionalLayout, slices, policy, null);
    }

    static List<Site> projectV4AdditionalCity(
            CapitalSettlementLayout sameWorldLayout,
            CatalogSnapshot snapshot,
            RuntimeAssetCatalog.Snapshot runtimeCatalog,
            NaturalSettlementLayout regionalLayout,
            Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> slices,
            CityMissionTierPolicy policy,
            Consumer<UnverifiableMissionBuildingException> unverifiableBuildings) {
        Objects.requireNonNull(regionalLayout, "bound regional city");
        requireCatalog(sameWorldLayout, snapshot, runtimeCatalog);
        // The regional plan must share the world seed and be pinned to the same catalog signature
        // as the capital layout.
        if (regionalLayout.worldSeed() != sameWorldLayout.worldSeed()
                || !regionalLayout.catalogRootSha256().equals(snapshot.signature())) {
            throw new IllegalArgumentException(
                    "Regional mission plan differs from the bound world/catalog");
        }
        // The reduce throws as soon as a second capital has the regional biome role, and
        // orElseThrow covers the case of none. The one remaining capital is credited with every
        // regional site, which therefore uses its ID and settlement UUID.
        CapitalCity corpus = sameWorldLayout.capitals().stream()
                .filter(city -> city.biomeRole() == regionalLayout.biomeRole())
                .reduce((first, second) -> {
                    throw new IllegalArgumentException(
                            "Regional mission biome has multiple capital traders");
                })
                .orElseThrow(() -> new IllegalArgumentException(
                        "Regional mission biome has no existing capital trader"));
        Map<String, DtcV4CatalogTemplatePlan.BuildingSlice> frames =
                Map.copyOf(Objects.requireNonNull(slices, "bound regional building slices"));
        // The frame keys must equal the set of persisted regional placement IDs exactly. A missing
        // frame and an extra frame both throw.
        Set<String> expectedPlacements = regionalLayout.buildings().stream()
                .map(CityBuildingPlacement::placementId).collect(Collectors.toSet());
        if (!frames.keySet().equals(expectedPlacements)) {
            throw new IllegalArgumentException(
                    "Regional mission frames omit or add a persisted building");
        }
        // Unlike V4 capital frames, which may shift by up to 15 blocks, a regional frame must
        // start exactly at the placement's top-left chunk times 16. It must also face NORTH and
        // have an envelope of exactly its chunk size times 16; for example, a 2 by 3 chunk
        // placement needs a 32 by 48 envelope.
        for (CityBuildingPlacement placement : regionalLayout.buildings()) {
            DtcV4CatalogTemplatePlan.BuildingSlice slice = frames.get(placement.placementId());
            DtcV4CatalogTemplatePlan.PlacementFrame frame = slice.frame();
            if (!slice.catalogRoot().equals(snapshot.signature())
                    || !slice.buildingId().toString().equals(placement.buildingId())
                    || slice.worldRoadSurfaceY() != regionalLayout.cityGroundY()
                    || frame.originX() != Math.multiplyExact(
                            regionalLayout.absoluteChunkX(placement.topLeft()), 16)
                    || frame.originZ() != Math.multiplyExact(
                            regionalLayout.absoluteChunkZ(placement.topLeft()), 16)
                    || frame.rotation() != DtcV4CatalogTemplatePlan.QuarterTurn.NORTH
                    || frame.sourceEnvelopeWidth() != Math.multiplyExact(
                            placement.widthChunks(), 16)
                    || frame.sourceEnvelopeDepth() != Math.multiplyExact(
                            placement.depthChunks(), 16)) {
                throw new IllegalArgumentException(
                        "Regional mission frame differs from its persisted building instance");
            }
        }
        // Placements are sorted by ID for a stable output order. regionalOnly is true, and the
        // consumer, when present, turns unverifiable buildings into reported skips instead of
        // thrown failures.
        return projectInstances(sameWorldLayout.worldSeed(), snapshot,
                regionalLayout.buildings().stream()
                        .sorted(Comparator.comparing(CityBuildingPlacement::placementId))
                        .map(placement -> new PlacementOwner(corpus, placement)).toList(),
                (city, placement, prepared) -> Optional.of(
                        projectV4Frame(frames.get(placement.placementId()), prepared)),
                true, policy, unverifiableBuildings);
    }

    /**
     * Maps the frame's rotation to Geometry.QuarterRotation by constant name, so valueOf throws
     * for a name with no match. The rotation must be one the definition allows. There must be a
     * road frontage, and the frontage's local road surface Y, once moved through the frame, must
     * land on the slice's world road Y.
     */
    private static PlacementProjection projectV4Frame(
            DtcV4CatalogTemplatePlan.BuildingSlice slice, Prepared prepared) {
        DtcV4CatalogTemplatePlan.PlacementFrame frame = slice.frame();
        BuildingDefinition definition = prepared.definition();
        Geometry.QuarterRotation rotation = Geometry.QuarterRotation.valueOf(
                frame.rotation().name());
        if (!definition.allowedRotations().contains(rotation)
                || definition.roadFrontage() == null
                || frame.worldYForLocal(definition.roadFrontage().roadSurfaceY())
                != slice.worldRoadSurfaceY()) {
            throw new IllegalArgumentException(
                    "V4 mission frame differs from the building's authored placement contract");
        }
        // The definition origin is moved through the same frame as the proof cells. The footprint
        // is the whole source envelope, not the placement's persisted chunks.
        DtcV4CatalogTemplatePlan.WorldPoint worldOrigin = frame.transformWorldPoint(
                new CityBuildingMetadataAdapter.LocalPosition(
                        definition.origin().x(), definition.origin().y(), definition.origin().z()));
        return new PlacementProjection(new Geometry.BlockPosition(
                worldOrigin.x(), worldOrigin.y(), worldOrigin.z()), new AssetTransform(rotation, false),
                completeEnvelopeChunks(frame),
                point -> transform(frame, point));
    }

    /**
     * Expands every capital, ordered by biome-role ordinal, into its placements ordered by ID.
     * This gives the resolver a deterministic order, and trader and non-mission buildings are
     * filtered later.
     */
    private static List<Site> project(CapitalSettlementLayout layout,
                                      CatalogSnapshot snapshot,
                                      RuntimeAssetCatalog.Snapshot runtimeCatalog,
                                      PlacementResolver resolver,
                                      CityMissionTierPolicy policy) {
        requireCatalog(layout, snapshot, runtimeCatalog);
        List<PlacementOwner> placements = layout.capitals().stream()
                .sorted(Comparator.comparingInt(city -> city.biomeRole().ordinal()))
                .flatMap(city -> city.buildings().stream()
                        .sorted(Comparator.comparing(CityBuildingPlacement::placementId))
                        .map(placement -> new PlacementOwner(city, placement)))
                .toList();
        return projectInstances(layout.worldSeed(), snapshot, placements, resolver, false,
                policy, null);
    }

    /**
     * Shared precondition of all entry paths. The layout's catalog SHA-256 must equal the snapshot
     * signature, and the Settlements runtime catalog must report that materialization is ready.
     */
    private static void requireCatalog(CapitalSettlementLayout layout, CatalogSnapshot snapshot,
                                       RuntimeAssetCatalog.Snapshot runtimeCatalog) {
        Objects.requireNonNull(layout, "capital layout");
        Objects.requireNonNull(snapshot, "Cities catalog");
        Objects.requireNonNull(runtimeCatalog, "Settlements runtime assets");
        if (!layout.catalogRootSha256().equals(snapshot.signature())) {
            throw new IllegalArgumentException(
                    "Mission projection requires the world's exact Cities catalog pin");
        }
        if (!runtimeCatalog.materializationReady()) {
            throw new IllegalArgumentException(
                    "Mission projection requires a materialization-ready Settlements catalog");
        }
    }

    /**
     * The preparation cache and the failure map are local to this call, so a building is proved at
     * most once per projection. One proof is reused for every placement of that building.
     */
    private static List<Site> projectInstances(long worldSeed,
                                               CatalogSnapshot snapshot,
                                               List<PlacementOwner> placements,
                                               PlacementResolver resolver,
                                               boolean regionalOnly,
                                               CityMissionTierPolicy missionTierPolicy,
                                               Consumer<UnverifiableMissionBuildingException>
                                                       unverifiableBuildings) {
        Objects.requireNonNull(resolver, "mission placement resolver");
        Objects.requireNonNull(missionTierPolicy, "city mission tier policy");
        // Indexes the pinned catalog by building ID string. Two definitions with the same ID
        // throw, because a placement could not choose between them.
        Map<String, com.ixnovik.cities.catalog.BuildingDefinition> sourceDefinitions = new HashMap<>();
        for (com.ixnovik.cities.catalog.BuildingDefinition definition : snapshot.buildings()) {
            if (sourceDefinitions.putIfAbsent(definition.id().toString(), definition) != null) {
                throw new IllegalArgumentException("Duplicate Cities building definition");
            }
        }
        Map<String, Prepared> prepared = new HashMap<>();
        Map<String, UnverifiableMissionBuildingException> unverifiableByBuilding = new HashMap<>();
        List<Site> expressions = new ArrayList<>();
        Set<String> poiIds = new HashSet<>();
        for (PlacementOwner placementOwner : placements) {
            CapitalCity city = placementOwner.capital();
            CityBuildingPlacement placement = placementOwner.placement();
            // Trader placements are skipped before any catalog lookup, so they never need a
            // mission definition.
            if ("TRADER".equals(placement.category())) {
                continue;
            }
            // A placement whose building is missing from the pinned catalog fails with a
            // NullPointerException carrying this message.
            com.ixnovik.cities.catalog.BuildingDefinition source = Objects.requireNonNull(
                    sourceDefinitions.get(placement.buildingId()),
                    "Persisted building is absent from the pinned Cities catalog");
            BuildingDefinition definition = decode(source);
            // A building without mission capabilities is skipped silently. One with capabilities
            // must fully pass requireMissionDefinition, so a half-formed mission definition throws
            // instead of being skipped.
            if (definition.missionCapabilities().isEmpty()) {
                continue;
            }
            requireMissionDefinition(definition, "Cities");
            // An empty result means the building was unverifiable and the consumer has taken the
            // report. Other preparation failures propagate from here.
            Optional<Prepared> proof = prepareForPlacement(prepared,
                    unverifiableByBuilding, placement.buildingId(), placement.placementId(),
                    unverifiableBuildings,
                    () -> prepare(source, definition, snapshot));
            if (proof.isEmpty()) {
                continue;
            }
            Prepared buildingProof = proof.orElseThrow();
            // The resolver receives the proved building so it can check the frame against the
            // reset definition. An empty result skips only this placement.
            Optional<PlacementProjection> resolved =
                    resolver.resolve(city, placement, buildingProof);
            if (resolved.isEmpty()) {
                continue;
            }
            PlacementProjection projection = resolved.orElseThrow();
            // POI IDs come from placement IDs. Two placements that normalize to the same ID, for
            // example a ':' and a '/' in the same position, throw here.
            String stablePoiId = stablePoiId(placement.placementId());
            if (!poiIds.add(stablePoiId)) {
                throw new IllegalArgumentException("Duplicate projected mission POI identity");
            }
            // Derived from the capital ID alone, so every site of one capital shares a settlement
            // UUID. This includes regional buildings credited to that capital.
            UUID settlementUuid = ExternalCapitalRegistration.stableSettlementUuid(city.id());
            // The builder's output is checked: the settlement UUID must be unchanged, the building
            // ID must equal the reset definition's Settlements asset ID, there must be no trader
            // anchor, and a tier and at least one capability must remain.
            PoiRecord missionBase = new PoiMetadataBuilder().buildExternal(settlementUuid, stablePoiId,
                    DIMENSION, buildingProof.definition(), projection.worldOrigin(),
                    projection.transform(),
                    generationSeed(worldSeed, stablePoiId, buildingProof.definition().contentHash()));
            if (!missionBase.settlementUuid().equals(settlementUuid)
                    || !missionBase.buildingId().equals(buildingProof.definition().assetId())
                    || missionBase.traderAnchor() != null
                    || missionBase.missionTier() == null
                    || missionBase.missionCapabilities().isEmpty()) {
                throw new IllegalArgumentException(
                        "Native builder did not preserve exact mission POI metadata");
            }
            // The policy may change the tier according to the city's biome role, but a result
            // without a tier throws.
            PoiRecord poi = missionTierPolicy.apply(missionBase, city.biomeRole());
            if (poi.missionTier() == null) {
                throw new IllegalArgumentException("City tier policy removed the POI tier");
            }
            // Moves the definition-local proof cells into world coordinates.
            List<CitiesTraderSiteProjection.Cell> relativeCells = buildingProof.relativeMasonry();
            // Each position goes through the resolver's point transform, and its block-state
            // properties are rotated by the same asset transform. This keeps cell geometry and
            // orientation in step; on the IDENTITY path the properties map is reused as-is.
            List<CitiesTraderSiteProjection.Cell> masonry = relativeCells.stream().map(cell ->
                    new CitiesTraderSiteProjection.Cell(
                            projection.pointTransform().transform(cell.position()),
                            cell.block(),
                            transformProperties(cell.properties(), projection.transform()))).toList();
            List<BlockEntityCell> relativeEntities = buildingProof.relativeBlockEntities();
            List<BlockEntityCell> blockEntities = relativeEntities.stream().map(entity ->
                    new BlockEntityCell(projection.pointTransform().transform(entity.position()),
                            entity.block(), transformProperties(entity.properties(), projection.transform()),
                            entity.blockEntityType(), entity.authoredDataKeys(),
                            entity.lootTable())).toList();
            // regionalOnly becomes Site.regional, marking sites produced by
            // projectV4AdditionalCity.
            expressions.add(new Site(city.id(), placement.placementId(), stablePoiId, settlementUuid,
                    poi, projection.footprint(), masonry, blockEntities, buildingProof.resetSource(),
                    regionalOnly));
        }
        // Returns an unmodifiable copy. Placements skipped for any reason leave no entry.
        return List.copyOf(expressions);
    }

    /**
     * The offset is the frame origin minus the layout origin. For example, frame originX 103 with
     * top-left chunk 6 gives layout X 96 and offset 7. Each axis must stay below 16 in absolute
     * value, and the long cast keeps Math.abs of Integer.MIN_VALUE from turning negative and
     * passing. Rotation is not checked here; projectV4Frame checks it later.
     */
    private static HorizontalOffset requireExactV4Slice(
            CatalogSnapshot snapshot, CapitalCity city, CityBuildingPlacement placement,
            DtcV4CatalogTemplatePlan.BuildingSlice slice) {
        Objects.requireNonNull(slice, "V4 building slice");
        DtcV4CatalogTemplatePlan.PlacementFrame frame = slice.frame();
        int layoutOriginX = Math.multiplyExact(city.absoluteChunkX(placement.topLeft()), 16);
        int layoutOriginZ = Math.multiplyExact(city.absoluteChunkZ(placement.topLeft()), 16);
        HorizontalOffset offset = new HorizontalOffset(
                Math.subtractExact(frame.originX(), layoutOriginX),
                Math.subtractExact(frame.originZ(), layoutOriginZ));
        if (!slice.catalogRoot().equals(snapshot.signature())
                || !slice.buildingId().toString().equals(placement.buildingId())
                || slice.worldRoadSurfaceY() != city.cityGroundY()
                || Math.abs((long) offset.x()) >= 16L
                || Math.abs((long) offset.z()) >= 16L
                || frame.sourceEnvelopeWidth()
                        != Math.multiplyExact(placement.widthChunks(), 16)
                || frame.sourceEnvelopeDepth()
                        != Math.multiplyExact(placement.depthChunks(), 16)) {
            throw new IllegalArgumentException(
                    "V4 mission frame differs from its persisted building instance");
        }
        return offset;
    }

    /**
     * Uses local corners (0, 0, 0) and (width - 1, 0, depth - 1); for example, a 32-wide envelope
     * ends at local X 31. The transformed bounds are reduced to their horizontal chunks, sorted
     * for a stable footprint order.
     */
    private static List<CityChunk> completeEnvelopeChunks(
            DtcV4CatalogTemplatePlan.PlacementFrame frame) {
        return frame.transformWorldBounds(new CityBuildingMetadataAdapter.LocalBounds(
                new CityBuildingMetadataAdapter.LocalPosition(0, 0, 0),
                new CityBuildingMetadataAdapter.LocalPosition(
                        frame.sourceEnvelopeWidth() - 1,
                        0,
                        frame.sourceEnvelopeDepth() - 1)))
                .horizontalChunks().stream()
                .sorted().map(chunk -> new CityChunk(chunk.x(), chunk.z())).toList();
    }

    /**
     * Moves one definition-local point through the frame's rotation and translation into world
     * coordinates.
     */
    private static CityBlockPoint transform(DtcV4CatalogTemplatePlan.PlacementFrame frame,
                                            CityBlockPoint point) {
        DtcV4CatalogTemplatePlan.WorldPoint transformed = frame.transformWorldPoint(
                new CityBuildingMetadataAdapter.LocalPosition(point.x(), point.y(), point.z()));
        return new CityBlockPoint(transformed.x(), transformed.y(), transformed.z());
    }

    /**
     * Rotates cardinal property keys and the facing, axis and rotation block-state values by the
     * transform's quarter turns. Other values are kept unchanged.
     */
    private static Map<String, String> transformProperties(Map<String, String> properties,
                                                           AssetTransform transform) {
        // The IDENTITY transform and an empty map both return the input map itself.
        if (transform.equals(AssetTransform.IDENTITY) || properties.isEmpty()) {
            return properties;
        }
        // The quarter-turn count drives all three rewrites below.
        int turns = transform.rotation().quarterTurnsClockwise();
        TreeMap<String, String> transformed = new TreeMap<>();
        properties.forEach((key, value) -> {
            // Keys that are cardinal names are rotated as well as values. With one turn, a key
            // north becomes east, a facing of west becomes north, and axis x becomes z. Axis y,
            // even turn counts and unknown values are left as they are.
            String nextKey = cardinal(key, turns).orElse(key);
            String nextValue = switch (key) {
                case "facing", "horizontal_facing" ->
                        cardinal(value, turns).orElse(value);
                case "axis" -> ((turns & 1) == 0 || !value.equals("x") && !value.equals("z"))
                        ? value : value.equals("x") ? "z" : "x";
                case "rotation" -> rotateSixteenths(value, turns);
                default -> value;
            };
            // put returns the earlier value when two source keys land on the same rotated key, and
            // that case throws instead of silently dropping one property.
            if (transformed.put(nextKey, nextValue) != null) {
                throw new IllegalArgumentException(
                        "Rotated structural proof contains duplicate block-state properties");
            }
        });
        // The sorted map is copied into an unmodifiable map for the cell.
        return Map.copyOf(transformed);
    }

    /**
     * Treats north, east, south and west as a ring. floorMod wraps the index into range; for
     * example, west (3) with one turn gives floorMod(4, 4) = 0, which is north. A name outside the
     * ring returns empty.
     */
    private static Optional<String> cardinal(String value, int turns) {
        List<String> order = List.of("north", "east", "south", "west");
        int index = order.indexOf(value);
        return index < 0 ? Optional.empty() :
                Optional.of(order.get(Math.floorMod(index + turns, order.size())));
    }

    /**
     * Each quarter turn adds 4 sixteenths; for example, 14 with one turn gives floorMod(18, 16) =
     * 2. A value outside 0 to 15, or one that is not numeric, is returned unchanged.
     */
    private static String rotateSixteenths(String value, int turns) {
        try {
            int rotation = Integer.parseInt(value);
            return rotation < 0 || rotation > 15 ? value
                    : Integer.toString(Math.floorMod(rotation + turns * 4, 16));
        } catch (NumberFormatException ignored) {
            return value;
        }
    }

    /** Reads and proves one authored template once, then returns a bounded immutable sample. */
    private static Prepared prepare(com.ixnovik.cities.catalog.BuildingDefinition source,
                                    BuildingDefinition definition,
                                    CatalogSnapshot snapshot) {
        // The decoded definition must carry the catalog entry's own ID. The returned Prepared
        // holds the reset source's Settlements definition, not this Cities one, so POIs are built
        // from the migrated asset.
        String expectedId = source.id().toString();
        if (!definition.assetId().equals(expectedId)) {
            throw new IllegalArgumentException("Cities source definition ID differs from its catalog identity");
        }
        // Builds the reset source first, which also verifies the pinned parts and content hash,
        // before any cell is read.
        ExternalMissionResetSources.Source resetSource = resetSource(source, snapshot);
        BuildingDefinition resetDefinition = resetSource.definition();
        requireMissionDefinition(resetDefinition, "Settlements");
        requireEquivalentDefinitions(definition, resetDefinition);
        // The raw JSON is parsed again for cell extraction. Cells are read at offset (0, 0, 0), so
        // they stay definition-local until a resolver moves them.
        JsonObject root = JsonParser.parseString(source.sourceJson()).getAsJsonObject();
        List<CitiesTraderSiteProjection.Cell> absoluteCells =
                CitiesTraderSiteProjection.immutableCells(source, root, snapshot, 0, 0, 0);
        // With the minimum of 16, a building with 15 structural cells fails and one with 16
        // passes. The exception carries no placement ID; prepareForPlacement adds it through at.
        if (absoluteCells.size() < MIN_MASONRY_CELLS) {
            // Fail before reading block-entity NBT; a building without enough structural cells
            // cannot form a POI.
            throw new UnverifiableMissionBuildingException(
                    expectedId, absoluteCells.size(), null);
        }
        // Block entities are kept in full, never sampled, so their count is capped directly at
        // 4,096.
        List<BlockEntityCell> absoluteBlockEntities = blockEntityCells(source, root, snapshot);
        if (absoluteBlockEntities.size() > MAX_BLOCK_ENTITY_CELLS) {
            throw new IllegalArgumentException(
                    "Mission building block-entity proof exceeds its bounded limit");
        }
        // Masonry gets whatever budget the block entities leave. For example, 4,096 block entities
        // leave 65,536 - 4,096 = 61,440 masonry cells, and the sample then fits that budget.
        List<CitiesTraderSiteProjection.Cell> masonry = boundedMasonrySample(
                absoluteCells, MAX_MASONRY_CELLS - absoluteBlockEntities.size());
        // Checks the combined total against the one per-building limit that Site's constructor
        // also enforces.
        if (Math.addExact(masonry.size(), absoluteBlockEntities.size()) > MAX_MASONRY_CELLS) {
            throw new IllegalArgumentException(
                    "Mission building materialization proof exceeds its atomic bound");
        }
        return new Prepared(resetDefinition, masonry, absoluteBlockEntities, resetSource);
    }

    /**
     * Keeps every stride-th cell from index 0, with stride equal to size divided by maximum,
     * rounded up and computed in long. For example, 100,000 cells with maximum 61,440 give stride
     * 2 and keep 50,000 cells. A list that already fits is returned as the same list.
     */
    static List<CitiesTraderSiteProjection.Cell> boundedMasonrySample(
            List<CitiesTraderSiteProjection.Cell> absoluteCells, int maximum) {
        // A budget below the proof minimum could never form a valid Site, so it throws before
        // sampling.
        if (maximum < MIN_MASONRY_CELLS) {
            throw new IllegalArgumentException("Mission masonry budget is below the proof minimum");
        }
        if (absoluteCells.size() <= maximum) {
            return absoluteCells;
        }
        int stride = Math.toIntExact((absoluteCells.size() + maximum - 1L) / maximum);
        List<CitiesTraderSiteProjection.Cell> masonry =
                new ArrayList<>(absoluteCells.size() / stride + 1);
        for (int index = 0; index < absoluteCells.size(); index += stride) {
            masonry.add(absoluteCells.get(index));
        }
        return List.copyOf(masonry);
    }

    /**
     * Reads Cities' own durable palette/NBT without touching live blocks. An undecodable payload
     * rejects the building rather than authorizing POIs from an incomplete proof. Only the authored
     * data keys are kept, without id, position, packing and loot seed keys.
     */
    private static List<BlockEntityCell> blockEntityCells(
            com.ixnovik.cities.catalog.BuildingDefinition source,
            JsonObject root,
            CatalogSnapshot snapshot) {
        // For each structure part, the template is fetched by index and digest, and the SHA-256 of
        // its compressed bytes is recomputed and compared. The payload is then read and converted
        // through Catalog211Remap before its blocks are scanned.
        List<BlockEntityCell> cells = new ArrayList<>();
        for (JsonElement partElement : root.getAsJsonArray("structure_parts")) {
            JsonObject part = partElement.getAsJsonObject();
            String expectedDigest = part.get("sha256").getAsString();
            BuildingNbtTemplate template = CitiesTraderSiteProjection.sourceTemplate(
                    snapshot, source.id(), part.get("index").getAsInt(), expectedDigest,
                    "Pinned mission source template");
            byte[] bytes = template.compressedPayload();
            if (!expectedDigest.equals(CitiesTraderSiteProjection.sha256(bytes))) {
                throw new IllegalArgumentException("Mission source NBT digest mismatch");
            }
            // Block positions inside a part are relative to the part's bounds minimum. Adding that
            // minimum makes them definition-local, matching the masonry cells.
            CityBlockPoint partOrigin = jsonPoint(part.getAsJsonObject("bounds").getAsJsonObject("min"));
            try {
                CompoundTag nativePayload = Catalog211Remap.convertStructure(
                        NbtIo.readCompressed(new ByteArrayInputStream(bytes),
                                NbtAccounter.create(128L * 1024 * 1024)));
                ListTag palette = Port211.getList(nativePayload, "palette").orElseThrow();
                for (Tag blockTag : Port211.getList(nativePayload, "blocks").orElseThrow()) {
                    CompoundTag block = (CompoundTag) blockTag;
                    Optional<CompoundTag> optionalEntityData = Port211.getCompound(block, "nbt");
                    // A block without an nbt compound has no block entity and is not recorded.
                    if (optionalEntityData.isEmpty()) {
                        continue;
                    }
                    // Blocks for which B7Korrekturen.geaendert returns true are left out of the
                    // block-entity proof.
                    if (B7Korrekturen.geaendert(template, expectedDigest, block)) {
                        continue;
                    }
                    CompoundTag entityData = optionalEntityData.orElseThrow();
                    // The block's state index selects its palette entry, which supplies the host
                    // block name and properties.
                    CompoundTag stateData = (CompoundTag) palette.get(Port211.getInt(block, "state").orElseThrow());
                    ListTag localPosition = Port211.getList(block, "pos").orElseThrow();
                    CityBlockPoint relative = new CityBlockPoint(
                            Math.addExact(Port211.getInt(localPosition, 0).orElseThrow(), partOrigin.x()),
                            Math.addExact(Port211.getInt(localPosition, 1).orElseThrow(), partOrigin.y()),
                            Math.addExact(Port211.getInt(localPosition, 2).orElseThrow(), partOrigin.z()));
                    // Properties go into a sorted map so that equal states compare equal whatever
                    // order their tags had.
                    TreeMap<String, String> properties = new TreeMap<>();
                    Port211.getCompound(stateData, "Properties").ifPresent(stateProperties ->
                            stateProperties.getAllKeys().forEach(key -> properties.put(key,
                                    Port211.getString(stateProperties, key).orElseThrow())));
                    TreeSet<String> dataKeys = new TreeSet<>(entityData.getAllKeys());
                    // Drops the ID, position, packing and loot seed keys. Only the remaining
                    // authored key names are kept, not their values.
                    dataKeys.removeAll(Set.of("id", "x", "y", "z", "keepPacked", "LootTableSeed"));
                    cells.add(new BlockEntityCell(relative,
                            Port211.getString(stateData, "Name").orElseThrow(), properties,
                            Port211.getString(entityData, "id").orElseThrow(), dataKeys,
                            authoredLootTable(entityData)));
                }
            } catch (IOException | RuntimeException exception) {
                throw new IllegalArgumentException(
                        "Could not decode pinned mission block-entity NBT", exception);
            }
        }
        return List.copyOf(cells);
    }

    /**
     * Reads the loot table from any of its three tag names. A conflicting or non-string value
     * invalidates this building; no tag yields an empty loot identity.
     */
    private static Optional<String> authoredLootTable(CompoundTag entityData) {
        // For example, LootTable "a" together with loot_table "a" yields "a", while "a" with "b"
        // throws. A present tag that is not a string also throws.
        String selected = null;
        for (String key : List.of("LootTable", "loot_table", "loot_table_id")) {
            if (!entityData.contains(key)) {
                continue;
            }
            String value = Port211.getString(entityData, key).orElseThrow(() ->
                    new IllegalArgumentException("Mission loot-table tag is not a string"));
            if (selected != null && !selected.equals(value)) {
                throw new IllegalArgumentException("Mission block entity has conflicting loot-table identities");
            }
            selected = value;
        }
        return Optional.ofNullable(selected);
    }

    /**
     * getAsInt throws on a missing coordinate or one that is not a number, which rejects the
     * definition.
     */
    private static CityBlockPoint jsonPoint(JsonObject point) {
        return new CityBlockPoint(point.get("x").getAsInt(), point.get("y").getAsInt(), point.get("z").getAsInt());
    }

    /**
     * Builds the reset source of a Cities building from its pinned parts, with the definition moved
     * to the Settlements namespace and native road profile and its content hash recomputed.
     */
    static ExternalMissionResetSources.Source resetSource(
            com.ixnovik.cities.catalog.BuildingDefinition sourceDefinition, CatalogSnapshot snapshot) {
        // The definition must decode as a mission building. It must carry its catalog ID and
        // appear, by equals, among the snapshot's buildings, so a definition from another catalog
        // is rejected.
        BuildingDefinition original = decode(sourceDefinition);
        requireMissionDefinition(original, "Cities");
        if (!original.assetId().equals(sourceDefinition.id().toString())
                || snapshot.buildings().stream().noneMatch(candidate -> candidate.equals(sourceDefinition))) {
            throw new IllegalArgumentException("Reset definition is not in the exact Cities catalog");
        }
        // Parts are keyed by bundle path for the content hash. Two parts sharing a path throw,
        // because one payload would replace the other.
        Map<String, byte[]> sourceParts = new HashMap<>();
        for (StructurePart part : original.structureParts()) {
            BuildingNbtTemplate template = CitiesTraderSiteProjection.sourceTemplate(
                    snapshot, sourceDefinition.id(), part.index(), part.sha256(),
                    "Pinned reset source part");
            if (sourceParts.putIfAbsent(part.bundlePath(), template.compressedPayload()) != null) {
                throw new IllegalArgumentException("Duplicate reset bundle path");
            }
        }
        // repairIfKnown may return an adjusted definition for this catalog signature. The content
        // hash recomputed over the parts must then equal the definition's declared hash.
        BuildingDefinition sourceReplay = CitiesKnownCatalogResetContentHash.repairIfKnown(
                snapshot.signature(), sourceDefinition.sourceJson(), original, sourceParts);
        String replayHash = ContentHash.compute(sourceReplay, sourceParts);
        if (!replayHash.equals(sourceReplay.contentHash())) {
            throw new IllegalArgumentException("Pinned Cities reset content hash differs");
        }
        // Source-mode normalize moves Cities IDs to the Settlements namespace and replaces the
        // Cities road profile with the normalized token. At least one road profile must be
        // migrated.
        JsonObject migrated = JsonParser.parseString(DtcJson.encodeAssetDefinition(sourceReplay))
                .getAsJsonObject();
        int profileMigrations = normalize(migrated, true);
        if (profileMigrations < 1) {
            throw new IllegalArgumentException("Reset source lacks reviewed road profile");
        }
        // The normalized token is then replaced by NATIVE_ROAD_PROFILE, so the decoded result
        // carries the native profile.
        restoreNativeRoadProfiles(migrated);
        BuildingDefinition definition = (BuildingDefinition)
                DtcJson.decodeAssetDefinition(migrated.toString());
        // The migrated asset ID must be exactly the Cities ID with the namespace swapped.
        if (!definition.assetId().equals(nativeId(sourceReplay.assetId()))) {
            throw new IllegalArgumentException("Reset namespace migration differs");
        }
        // Recompute the content hash for the migrated native definition.
        migrated.addProperty("content_hash", ContentHash.compute(definition, sourceParts));
        // Decodes again so the returned definition carries the recomputed hash. The equivalence
        // check then requires the two definitions to differ only in namespace, road profile and
        // hash.
        definition = (BuildingDefinition) DtcJson.decodeAssetDefinition(migrated.toString());
        requireEquivalentDefinitions(sourceReplay, definition);
        // The source is tagged b7_cities:mission and pinned to the snapshot signature, with the
        // original Cities part bytes.
        return new ExternalMissionResetSources.Source("b7_cities:mission",
                snapshot.signature(), definition, sourceParts);
    }

    /**
     * Walks arrays and objects recursively and leaves primitives alone. Entries are copied before
     * the loop because addProperty replaces values in the object being walked. A road profile
     * other than the normalized token throws.
     */
    private static void restoreNativeRoadProfiles(JsonElement root) {
        if (root.isJsonArray()) {
            root.getAsJsonArray().forEach(CitiesMissionPoiProjection::restoreNativeRoadProfiles);
            return;
        }
        if (!root.isJsonObject()) {
            return;
        }
        for (Map.Entry<String, JsonElement> entry : new ArrayList<>(root.getAsJsonObject().entrySet())) {
            if ("required_road_profile".equals(entry.getKey())) {
                if (!entry.getValue().getAsString().equals(NORMALIZED_ROAD_PROFILE)) {
                    throw new IllegalArgumentException("Unreviewed reset road profile");
                }
                root.getAsJsonObject().addProperty(entry.getKey(), NATIVE_ROAD_PROFILE);
            } else {
                restoreNativeRoadProfiles(entry.getValue());
            }
        }
    }

    /**
     * Accepts only a building definition; any other asset kind throws.
     */
    private static BuildingDefinition decode(com.ixnovik.cities.catalog.BuildingDefinition catalogDefinition) {
        Object decoded = DtcJson.decodeAssetDefinition(catalogDefinition.sourceJson());
        if (decoded instanceof BuildingDefinition building) {
            return building;
        }
        throw new IllegalArgumentException("Cities mission payload is not a building definition");
    }

    /**
     * A mission definition needs at least one capability and a tier, and must have neither trader
     * anchors nor the TRADER category. The origin label names which catalog failed.
     */
    private static void requireMissionDefinition(BuildingDefinition definition, String origin) {
        if (definition.missionCapabilities().isEmpty()
                || definition.missionTier() == null
                || definition.traderAnchors().isEmpty() == false
                || definition.category().name().equals("TRADER")) {
            throw new IllegalArgumentException(
                    origin + " mission definition is not a non-trader POI");
        }
    }

    /**
     * Requires both definitions to be equal once their content hashes are blanked, Cities IDs of the
     * source are moved to the Settlements namespace and road profiles are normalized. Both must
     * migrate the same, non-zero number of road profiles.
     */
    static void requireEquivalentDefinitions(BuildingDefinition source, BuildingDefinition nativeDefinition) {
        // Both definitions are compared as JSON with their content hashes blanked. The source is
        // normalized in Cities mode and the native definition in native mode. Both must replace
        // the same number of road profiles, at least one, and then be equal JSON.
        JsonObject sourceEnvelope = JsonParser.parseString(DtcJson.encodeAssetDefinition(source))
                .getAsJsonObject();
        JsonObject nativeEnvelope = JsonParser.parseString(DtcJson.encodeAssetDefinition(nativeDefinition))
                .getAsJsonObject();
        blankTopLevelContentHash(sourceEnvelope);
        blankTopLevelContentHash(nativeEnvelope);
        int sourceMigrations = normalize(sourceEnvelope, true);
        int nativeMigrations = normalize(nativeEnvelope, false);
        if (sourceMigrations < 1 || sourceMigrations != nativeMigrations
                || !sourceEnvelope.equals(nativeEnvelope)) {
            throw new IllegalArgumentException(
                    "Cities mission definition differs from its exact Settlements native asset: "
                            + source.assetId());
        }
    }

    /**
     * Replaces every required road profile, which must be the expected Cities or native profile,
     * with the normalized token and returns how many were replaced. In source mode Cities IDs are
     * also moved to the Settlements namespace.
     */
    private static int normalize(JsonElement element, boolean sourceToNative) {
        // In arrays, a string starting with the Cities prefix is rewritten only in source mode,
        // and every other element is searched recursively. For example, b7_cities:house becomes
        // b7_settlements:house.
        if (element.isJsonArray()) {
            int migrations = 0;
            JsonArray array = element.getAsJsonArray();
            for (int index = 0; index < array.size(); index++) {
                JsonElement value = array.get(index);
                if (sourceToNative && value.isJsonPrimitive()
                        && value.getAsJsonPrimitive().isString()
                        && value.getAsString().startsWith(CITY_NAMESPACE)) {
                    array.set(index, new JsonPrimitive(NATIVE_NAMESPACE
                            + value.getAsString().substring(CITY_NAMESPACE.length())));
                } else {
                    migrations = Math.addExact(migrations, normalize(value, sourceToNative));
                }
            }
            return migrations;
        }
        // Non-string primitives and JSON null contain no road profile and add zero migrations.
        if (!element.isJsonObject()) {
            return 0;
        }
        int migrations = 0;
        JsonObject object = element.getAsJsonObject();
        // Iterates over a copy because addProperty replaces values in the object during the loop.
        for (Map.Entry<String, JsonElement> entry : new ArrayList<>(object.entrySet())) {
            String key = entry.getKey();
            JsonElement value = entry.getValue();
            if ("required_road_profile".equals(key)) {
                // Source mode accepts only CITY_ROAD_PROFILE and native mode only
                // NATIVE_ROAD_PROFILE. Any other value throws, so an unexpected profile never
                // normalizes silently.
                String expected = sourceToNative ? CITY_ROAD_PROFILE : NATIVE_ROAD_PROFILE;
                if (!expected.equals(value.getAsString())) {
                    throw new IllegalArgumentException(
                            "Mission definition has an unreviewed road-profile migration");
                }
                object.addProperty(key, NORMALIZED_ROAD_PROFILE);
                migrations = Math.addExact(migrations, 1);
            } else if (value.isJsonPrimitive()
                    && value.getAsJsonPrimitive().isString()) {
                String string = value.getAsString();
                // String fields are rewritten to the Settlements namespace only in source mode,
                // and rewritten strings are not counted as migrations.
                if (sourceToNative && string.startsWith(CITY_NAMESPACE)) {
                    object.addProperty(key, NATIVE_NAMESPACE
                            + string.substring(CITY_NAMESPACE.length()));
                }
            } else {
                migrations = Math.addExact(migrations, normalize(value, sourceToNative));
            }
        }
        return migrations;
    }

    /**
     * The top-level hash must be 64 lowercase hex digits before it is blanked. This means both
     * envelopes really were hashed, and their hash fields then compare as empty strings.
     */
    private static void blankTopLevelContentHash(JsonObject envelope) {
        JsonElement contentHash = envelope.get("content_hash");
        if (contentHash == null || !contentHash.isJsonPrimitive()
                || !contentHash.getAsString().matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(
                    "Mission definition content hash is not SHA-256");
        }
        envelope.addProperty("content_hash", "");
    }

    /**
     * For example, b7_cities:tower becomes b7_settlements:tower. An ID outside the Cities
     * namespace throws.
     */
    private static String nativeId(String sourceId) {
        if (!sourceId.startsWith(CITY_NAMESPACE)) {
            throw new IllegalArgumentException("Mission building is outside the Cities namespace");
        }
        return NATIVE_NAMESPACE + sourceId.substring(CITY_NAMESPACE.length());
    }

    /**
     * Colons in the placement ID become slashes so the ID fits the path part. For example,
     * north:12 gives b7_cities:mission/north/12. The result must be at most 255 characters and use
     * only lowercase resource-location characters, so uppercase or spaces throw.
     */
    private static String stablePoiId(String placementId) {
        String stablePoiId = "b7_cities:mission/" + placementId.replace(':', '/');
        if (stablePoiId.length() > 255
                || !stablePoiId.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "Mission placement cannot form a stable POI ID");
        }
        return stablePoiId;
    }

    /**
     * First eight bytes of SHA-256(domain || worldSeed || stablePoiId || 0 || contentHash); deterministic
     * for a given world, POI and definition.
     */
    private static long generationSeed(long worldSeed, String stablePoiId, String contentHash) {
        // ByteBuffer writes the seed big-endian and reads the first eight digest bytes the same
        // way. The zero byte separates the variable-length POI ID from the hash. The same world,
        // POI and content hash always reproduce the same seed.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(SEED_DOMAIN.getBytes(StandardCharsets.UTF_8));
            digest.update(ByteBuffer.allocate(Long.BYTES).putLong(worldSeed).array());
            digest.update(stablePoiId.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            digest.update(contentHash.getBytes(StandardCharsets.US_ASCII));
            return ByteBuffer.wrap(digest.digest()).getLong();
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Pure translation with overflow checks, used by the surface-plan path where there is no
     * rotation.
     */
    private static CityBlockPoint translate(CityBlockPoint point, int dx, int dy, int dz) {
        return new CityBlockPoint(Math.addExact(point.x(), dx), Math.addExact(point.y(), dy),
                Math.addExact(point.z(), dz));
    }

    /**
     * Every mission POI built here is placed in the overworld.
     */
    private static final String DIMENSION = "minecraft:overworld";
    /**
     * Ends in a NUL byte, so the domain cannot run together with the seed bytes that follow it.
     */
    private static final String SEED_DOMAIN =
            "b7_cities:mission_generation_seed:v1\0";
    // Source bundles retain Cities identity; runtime PoiRecords use the Settlements namespace.
    private static final String CITY_NAMESPACE = "b7_cities:";
    /**
     * Source-mode normalize accepts only CITY_ROAD_PROFILE, and native mode accepts only
     * NATIVE_ROAD_PROFILE. Both become NORMALIZED_ROAD_PROFILE, so equivalent definitions compare
     * equal.
     */
    private static final String CITY_ROAD_PROFILE = "b7_cities:owned_test_road";
    private static final String NATIVE_ROAD_PROFILE = "dtc_city_48";
    private static final String NORMALIZED_ROAD_PROFILE =
            "dtc:reviewed_city_road_profile_migration";
    // Upper bound on retained masonry and block-entity cells per building.
    static final int MAX_MASONRY_CELLS = 65_536;
    // Minimum number of structural cells needed to prove a building.
    static final int MIN_MASONRY_CELLS = 16;
    // Upper bound on retained block-entity cells per building.
    static final int MAX_BLOCK_ENTITY_CELLS = 4_096;

    /**
     * Pairs a placement with the capital it is credited to. On the regional path this is the
     * biome's capital, not a city whose chunks hold the building.
     */
    private record PlacementOwner(CapitalCity capital, CityBuildingPlacement placement) {
        private PlacementOwner {
            Objects.requireNonNull(capital, "placement capital");
            Objects.requireNonNull(placement, "building placement");
        }
    }

    /**
     * Frame origin minus layout origin in blocks. Record equality lets one capital's frames be
     * compared for a shared translation.
     */
    private record HorizontalOffset(int x, int z) {
    }

    /**
     * Holds a building's proof in definition-local coordinates. The constructor copies the cell
     * lists, so one proof can be reused safely for every placement.
     */
    private record Prepared(BuildingDefinition definition,
            List<CitiesTraderSiteProjection.Cell> relativeMasonry,
            List<BlockEntityCell> relativeBlockEntities,
            ExternalMissionResetSources.Source resetSource) {
        Prepared {
            relativeMasonry = List.copyOf(relativeMasonry);
            relativeBlockEntities = List.copyOf(relativeBlockEntities);
        }
    }

    /**
     * Maps one proved placement to its world placement. An empty result skips the placement
     * without an error.
     */
    @FunctionalInterface
    private interface PlacementResolver {
        Optional<PlacementProjection> resolve(CapitalCity city, CityBuildingPlacement placement,
                                              Prepared prepared);
    }

    /**
     * Moves one definition-local proof point into world coordinates.
     */
    @FunctionalInterface
    private interface PointTransform {
        CityBlockPoint transform(CityBlockPoint point);
    }

    /**
     * The constructor rejects null parts and copies the footprint, so a later Site sees a fixed
     * list.
     */
    private record PlacementProjection(Geometry.BlockPosition worldOrigin, AssetTransform transform,
            List<CityChunk> footprint, PointTransform pointTransform) {
        private PlacementProjection {
            Objects.requireNonNull(worldOrigin, "mission world origin");
            Objects.requireNonNull(transform, "mission asset transform");
            footprint = List.copyOf(Objects.requireNonNull(footprint, "mission footprint"));
            Objects.requireNonNull(pointTransform, "mission structural-point transform");
        }
    }

    /** Preserves an atomic proof failure while attributing it to the placement being skipped. */
    static final class UnverifiableMissionBuildingException extends IllegalArgumentException {
        private static final long serialVersionUID = 1L;

        /**
         * ID of the building whose proof failed; it is never null.
         */
        private final String buildingId;
        /**
         * Number of structural cells found, reported against MIN_MASONRY_CELLS.
         */
        private final int masonryCells;
        /**
         * Null when thrown from prepare; filled in by at for each placement that meets the
         * failure.
         */
        private final String placementId;

        UnverifiableMissionBuildingException(String buildingId, int masonryCells,
                                            String placementId) {
            super("Mission building lacks a bounded immutable structural predicate: building="
                    + buildingId + (placementId == null ? "" : " placement=" + placementId)
                    + " masonry_cells=" + masonryCells
                    + " required=" + MIN_MASONRY_CELLS);
            this.buildingId = Objects.requireNonNull(buildingId, "unverifiable building");
            this.masonryCells = masonryCells;
            this.placementId = placementId;
        }

        /**
         * Builds a fresh exception for another placement of the same building, so each report
         * names its own placement while the count stays the same.
         */
        UnverifiableMissionBuildingException at(String candidatePlacementId) {
            return new UnverifiableMissionBuildingException(
                    this.buildingId, this.masonryCells, candidatePlacementId);
        }

        String buildingId() {
            return this.buildingId;
        }

        int masonryCells() {
            return this.masonryCells;
        }

        Optional<String> placementId() {
            return Optional.ofNullable(this.placementId);
        }
    }

    /**
     * Prepares each building once and remembers unverifiable buildings. Without a consumer the
     * failure is thrown; otherwise it is reported for this placement and the placement is skipped.
     */
    static <T> Optional<T> prepareForPlacement(
            Map<String, T> prepared,
            Map<String, UnverifiableMissionBuildingException> unverifiableByBuilding,
            String buildingId, String placementId,
            Consumer<UnverifiableMissionBuildingException> unverifiableBuildings,
            Supplier<T> supplier) {
        // A failure already known for the building is reused without calling the supplier again.
        // Otherwise a cached proof is returned, or the supplier runs once and its result is
        // cached.
        UnverifiableMissionBuildingException known = unverifiableByBuilding.get(buildingId);
        if (known == null) {
            T cached = prepared.get(buildingId);
            if (cached != null) {
                return Optional.of(cached);
            }
            try {
                // A null proof throws instead of being cached.
                T loaded = Objects.requireNonNull(supplier.get(), "prepared mission building");
                prepared.put(buildingId, loaded);
                return Optional.of(loaded);
            } catch (UnverifiableMissionBuildingException exception) {
                known = exception;
                unverifiableByBuilding.put(buildingId, exception);
            }
        }
        // Without a consumer the placement-specific failure is thrown. With one, it is reported
        // and the placement is skipped.
        UnverifiableMissionBuildingException placementFailure = known.at(placementId);
        if (unverifiableBuildings == null) {
            throw placementFailure;
        }
        unverifiableBuildings.accept(placementFailure);
        return Optional.empty();
    }

    /** Block entity of a mission building with its host block state, data keys and loot table. */
    record BlockEntityCell(CityBlockPoint position, String block, Map<String, String> properties,
            String blockEntityType, Set<String> authoredDataKeys, Optional<String> lootTable) {
        /**
         * Rejects blank host blocks, types, data keys and loot table IDs. Copies the property map
         * and key set so the cell cannot change afterwards.
         */
        BlockEntityCell {
            Objects.requireNonNull(position, "block-entity position");
            Objects.requireNonNull(block, "block-entity host block");
            if (block.isBlank() || Objects.requireNonNull(blockEntityType, "block-entity type").isBlank()) {
                throw new IllegalArgumentException("Mission block-entity identity is blank");
            }
            properties = Map.copyOf(Objects.requireNonNull(properties, "block-entity host properties"));
            authoredDataKeys = Set.copyOf(Objects.requireNonNull(authoredDataKeys,
                    "authored block-entity data keys"));
            Objects.requireNonNull(lootTable, "authored loot table");
            if (authoredDataKeys.stream().anyMatch(String::isBlank)
                    || lootTable.stream().anyMatch(String::isBlank)) {
                throw new IllegalArgumentException("Mission block-entity contract is blank");
            }
        }
    }

    /**
     * One projected mission POI with its footprint, structural proof and reset source; all of its
     * geometry must lie inside the footprint.
     */
    record Site(String capitalId, String placementId, String stablePoiId, UUID settlementUuid,
                PoiRecord poi, List<CityChunk> footprint,
                List<CitiesTraderSiteProjection.Cell> masonry,
                List<BlockEntityCell> blockEntities,
                ExternalMissionResetSources.Source resetSource, boolean regional) {
        /**
         * Every geometry check below works on chunks. A point counts as inside when its
         * block-coordinate chunk is in the footprint set.
         */
        Site {
            Objects.requireNonNull(capitalId, "capital ID");
            Objects.requireNonNull(placementId, "placement ID");
            Objects.requireNonNull(stablePoiId, "stable POI ID");
            Objects.requireNonNull(settlementUuid, "settlement UUID");
            Objects.requireNonNull(poi, "mission POI");
            Objects.requireNonNull(resetSource, "immutable reset source");
            footprint = List.copyOf(Objects.requireNonNull(footprint, "footprint"));
            masonry = List.copyOf(Objects.requireNonNull(masonry, "masonry"));
            blockEntities = List.copyOf(Objects.requireNonNull(blockEntities, "block entities"));
            Set<CityChunk> resident = Set.copyOf(footprint);
            // The footprint must have 1 to 256 chunks with no repeats. Masonry must have 16 to
            // 65,536 cells, block entities at most 4,096, and both together at most 65,536. The
            // POI must keep this settlement UUID, a tier and capabilities, and must have no trader
            // anchor.
            if (footprint.isEmpty() || footprint.size() > 256 || resident.size() != footprint.size()
                    || masonry.size() < MIN_MASONRY_CELLS || masonry.size() > MAX_MASONRY_CELLS
                    || blockEntities.size() > MAX_BLOCK_ENTITY_CELLS
                    || Math.addExact(masonry.size(), blockEntities.size()) > MAX_MASONRY_CELLS
                    || !poi.settlementUuid().equals(settlementUuid)
                    || poi.traderAnchor() != null
                    || poi.missionTier() == null
                    || poi.missionCapabilities().isEmpty()) {
                throw new IllegalArgumentException("Mission projection site is incomplete or unbounded");
            }
            for (CitiesTraderSiteProjection.Cell cell : masonry) {
                requireInside(resident, cell.position(), "structural cell");
            }
            // Block-entity positions must be unique, while repeated masonry positions are not
            // checked.
            Set<CityBlockPoint> blockEntityPositions = new HashSet<>();
            for (BlockEntityCell cell : blockEntities) {
                requireInside(resident, cell.position(), "block entity");
                if (!blockEntityPositions.add(cell.position())) {
                    throw new IllegalArgumentException("Mission projection repeats a block-entity position");
                }
            }
            // Only the minimum and maximum XZ corners of each bounds box are tested against the
            // footprint.
            requireInside(resident, poi.worldBounds().minX(), poi.worldBounds().minZ(), "bounds minimum");
            requireInside(resident, poi.worldBounds().maxX(), poi.worldBounds().maxZ(), "bounds maximum");
            requireInside(resident, poi.propertyBounds().minX(), poi.propertyBounds().minZ(), "property minimum");
            requireInside(resident, poi.propertyBounds().maxX(), poi.propertyBounds().maxZ(), "property maximum");
            requireInside(resident, poi.missionBounds().minX(), poi.missionBounds().minZ(), "mission minimum");
            requireInside(resident, poi.missionBounds().maxX(), poi.missionBounds().maxZ(), "mission maximum");
            poi.entrances().forEach(entrance -> requireInside(resident, entrance.position().x(),
                    entrance.position().z(), "entrance"));
            poi.rallyAnchors().forEach(anchor -> requireInside(resident, anchor.position().x(),
                    anchor.position().z(), "rally anchor"));
            poi.sleeperAnchors().forEach(anchor -> requireInside(resident, anchor.blockPosition().x(),
                    anchor.blockPosition().z(), "sleeper anchor"));
            poi.fetchCandidates().forEach(candidate -> requireInside(resident, candidate.position().x(),
                    candidate.position().z(), "fetch candidate"));
            poi.missionMarkers().forEach(marker -> requireInside(resident, marker.position().x(),
                    marker.position().z(), "mission marker"));
            poi.lootNodes().forEach(loot -> {
                requireInside(resident, loot.anchor().x(), loot.anchor().z(), "loot anchor");
                loot.componentPositions().forEach(position -> requireInside(resident,
                        position.x(), position.z(), "loot component"));
            });
            poi.rooms().forEach(room -> {
                requireInside(resident, room.bounds().minX(), room.bounds().minZ(), "room minimum");
                requireInside(resident, room.bounds().maxX(), room.bounds().maxZ(), "room maximum");
            });
        }

        private static void requireInside(Set<CityChunk> footprint, CityBlockPoint point, String role) {
            requireInside(footprint, point.x(), point.z(), role);
        }

        /**
         * floorDiv rounds toward negative infinity, so block X -1 falls in chunk -1 and block X 15
         * in chunk 0.
         */
        private static void requireInside(Set<CityChunk> footprint, int x, int z, String role) {
            if (!footprint.contains(new CityChunk(Math.floorDiv(x, 16), Math.floorDiv(z, 16)))) {
                throw new IllegalArgumentException("Mission " + role + " leaves exact building footprint");
            }
        }
    }
}
