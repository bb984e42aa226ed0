/*
 * Checks a typed target decision source against the live Overworld and the Lost Cities registries,
 * then builds per-tile metadata that later drives Lost Cities chunk generation. prepare checks the
 * world binding and the city style, then groups native decisions by placement id. preparePlacement
 * checks each placement's complete source grid and resolves its registry assets. It also rotates
 * the tile names into one shared WorldMulti and stores a NativeMetadata for every decision, keyed
 * by identity. The returned Prepared fills LostChunkCharacteristics through apply and records
 * BuildingInfo identities through certifyBuildingInfo; requirePart accepts a part only for an info
 * certified earlier. close revokes all of this.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlanV5;
import com.ixnovik.cities.city.terrace.execution.TerracedNativeTilePlan;
import com.ixnovik.cities.city.terrace.execution.persistence.AtomicTerracedRuntimeBindingV7Store;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import mcjty.lostcities.api.ILostCityMultiBuilding;
import mcjty.lostcities.api.LostChunkCharacteristics;
import mcjty.lostcities.api.MultiPos;
import mcjty.lostcities.worldgen.lost.BuildingInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.Building;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.cityassets.IBuildingPart;
import mcjty.lostcities.worldgen.lost.cityassets.MultiBuilding;
import mcjty.lostcities.worldgen.street.PlannedRoadType;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

/**
 * Converts the native tile decisions of a typed target source into Lost Cities
 * chunk characteristics. Every placement's source multibuilding grid is checked
 * against the registry assets and projected through its rotation into a private
 * world-space multibuilding view.
 */
final class DtcTerracedNativeCharacteristics {
    /**
     * Not instantiable; only the static prepare entry point and the nested types are used.
     */
    private DtcTerracedNativeCharacteristics() {
    }

    /**
     * Builds the Prepared view in one pass. Any mismatch throws IllegalStateException, so no
     * partial result is ever returned.
     */
    static Prepared prepare(ServerLevel actualOverworld, DtcTerracedTargetDecisionSource decisionSource) {
        Objects.requireNonNull(actualOverworld, "actual native Overworld");
        Objects.requireNonNull(decisionSource, "exact typed target source");
        final MinecraftServer server = actualOverworld.getServer();
        // Rejects calls from any thread other than the server's own before world or registry state
        // is read.
        require(server.isSameThread(), "Native characteristics preparation requires the server thread");
        final AtomicTerracedRuntimeBindingV7Store.Binding binding = decisionSource.durableBinding();
        // The binding must name this exact Overworld instance, its dimension id, seed and vertical
        // range. addExact computes the exclusive top, for example minimum -64 plus height 384
        // gives 320, and throws rather than wrapping on overflow.
        require(actualOverworld == server.overworld()
                        && Level.OVERWORLD.equals(actualOverworld.dimension())
                        && actualOverworld.dimension().location().toString().equals(binding.dimensionId())
                        && actualOverworld.getSeed() == binding.worldSeed()
                        && actualOverworld.getMinBuildHeight() == binding.minimumY()
                        && Math.addExact(actualOverworld.getMinBuildHeight(), actualOverworld.getHeight())
                        == binding.maximumYExclusive(),
                "Native characteristics source differs from the actual Overworld");

        // The registry asset must be exactly CityStyle, not a subclass, and both its id and name
        // must equal the typed id.
        final ResourceLocation styleId = dtcId(decisionSource.cityStyleId(), "native CityStyle");
        final CityStyle sourceCityStyle = AssetRegistries.CITYSTYLES.getOrThrow(actualOverworld,
                styleId.toString());
        require(sourceCityStyle.getClass() == CityStyle.class
                        && styleId.equals(sourceCityStyle.getId())
                        && styleId.toString().equals(sourceCityStyle.getName()),
                "Typed native CityStyle differs from the actual Lost Cities registry asset");

        // A TreeMap keyed by placement id makes placements, and so registry lookups and failures,
        // run in sorted id order.
        final TreeMap<String, List<DtcTerracedTargetDecisionSource.NativeDecision>> placements = new TreeMap<>();
        int tileCount = 0;
        // Only NativeDecision values are counted and grouped; other decision kinds in the map are
        // skipped.
        for (Map.Entry<TerracedCityExecutionPlanV5.ChunkPosition, ?>
                entry : decisionSource.decisions().entrySet()) {
            if (entry.getValue() instanceof DtcTerracedTargetDecisionSource.NativeDecision decision) {
                // Map key, the decision's own position and the decisionAt lookup must all agree,
                // and the lookup must return this same object. An empty lookup throws from
                // orElseThrow.
                require(entry.getKey().equals(decision.position())
                                && decisionSource.decisionAt(entry.getKey().x(), entry.getKey().z())
                                .orElseThrow() == decision,
                        "Typed native decision index changed during cold preparation");
                placements.computeIfAbsent(decision.placementId(), ignored -> new ArrayList<>())
                        .add(decision);
                tileCount = Math.addExact(tileCount, 1);
            }
        }
        require(tileCount > 0, "Typed target source contains no native building tiles");

        // These caches are shared across placements, so each building or multibuilding id is
        // fetched and checked against the registry once.
        final HashMap<ResourceLocation, Building> buildings = new HashMap<>();
        final HashMap<ResourceLocation, MultiBuilding> multibuildings = new HashMap<>();
        // Keyed by reference, so two equal but distinct decision objects get separate entries.
        final IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> metadata =
                new IdentityHashMap<>();
        for (Map.Entry<String, List<DtcTerracedTargetDecisionSource.NativeDecision>> placement
                : placements.entrySet()) {
            preparePlacement(actualOverworld, placement.getKey(),
                    placement.getValue(), styleId, sourceCityStyle, buildings, multibuildings, metadata);
        }
        // Final cross-check that exactly one metadata entry exists per counted native decision.
        require(metadata.size() == tileCount,
                "Prepared native characteristics omit or duplicate typed native decisions");
        return new Prepared(decisionSource, metadata);
    }

    /**
     * Checks one placement and records metadata for all its decisions. The first decision sets the
     * reference identity, dimensions, rotation and footprint that every other decision must
     * repeat.
     */
    private static void preparePlacement(ServerLevel level,
                                         String placementId,
                                         List<DtcTerracedTargetDecisionSource.NativeDecision> decisions,
                                         ResourceLocation styleId,
                                         CityStyle sourceCityStyle,
                                         Map<ResourceLocation, Building> buildings,
                                         Map<ResourceLocation, MultiBuilding> multibuildings,
                                         IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision,
                                                 NativeMetadata> metadataByDecision) {
        require(!decisions.isEmpty(), "Native placement contains no tiles");
        final DtcTerracedTargetDecisionSource.NativeDecision first = decisions.getFirst();
        final int sourceWidth = first.sourceWidthTiles();
        final int sourceDepth = first.sourceDepthTiles();
        require(sourceWidth > 0 && sourceDepth > 0,
                "Native placement has an empty source grid: " + placementId);
        // A 2 by 3 source grid gives 6, so the placement must hold exactly 6 decisions.
        final int tileCount = Math.multiplyExact(sourceWidth, sourceDepth);
        require(decisions.size() == tileCount,
                "Native placement does not contain its complete source grid: " + placementId);

        final ResourceLocation sourceMultiId = dtcId(first.multibuildingId(), "native multibuilding");
        // The multibuilding is loaded and checked only the first time its id appears; later
        // placements reuse the cached instance.
        MultiBuilding sourceMulti = multibuildings.get(sourceMultiId);
        if (sourceMulti == null) {
            sourceMulti = AssetRegistries.MULTI_BUILDINGS.getOrThrow(level, sourceMultiId.toString());
            require(sourceMulti.getClass() == MultiBuilding.class
                            && sourceMultiId.equals(sourceMulti.getId())
                            && sourceMultiId.toString().equals(sourceMulti.getName()),
                    "Typed native multibuilding differs from the actual Lost Cities registry asset");
            multibuildings.put(sourceMultiId, sourceMulti);
        }
        require(sourceMulti.getDimX() == sourceWidth && sourceMulti.getDimZ() == sourceDepth,
                "Native multibuilding dimensions differ from the typed source: " + sourceMultiId);

        final TerracedNativeTilePlan.Rotation rotation = first.rotation();
        final DtcTerracedTargetCertification.WorldFootprint footprint = first.worldFootprint();
        // A 90 or 270 degree turn swaps the axes, so a source 2 wide and 3 deep must occupy a
        // world footprint 3 chunks wide and 2 deep.
        final int expectedWorldWidth = swapsAxes(rotation) ? sourceDepth : sourceWidth;
        final int expectedWorldDepth = swapsAxes(rotation) ? sourceWidth : sourceDepth;
        require(footprint.widthChunks() == expectedWorldWidth
                        && footprint.depthChunks() == expectedWorldDepth,
                "Native world footprint differs from its rotated source grid: " + placementId);
        // Slots are laid out as x times depth plus z. With depth 3, source tile (1,2) goes to slot
        // 5. Filling slots detects duplicated and missing tiles.
        final String[] sourceTiles = new String[tileCount];
        final Map<DtcTerracedTargetDecisionSource.NativeDecision, Building> sourceBuildings =
                new IdentityHashMap<>();
        for (DtcTerracedTargetDecisionSource.NativeDecision decision : decisions) {
            // Every decision must share the first one's placement, owner, building, multibuilding,
            // dimensions, rotation and footprint.
            require(placementId.equals(decision.placementId())
                            && first.ownerId().equals(decision.ownerId())
                            && first.buildingId().equals(decision.buildingId())
                            && first.multibuildingId().equals(decision.multibuildingId())
                            && decision.sourceWidthTiles() == sourceWidth
                            && decision.sourceDepthTiles() == sourceDepth
                            && decision.rotation() == rotation
                            && sameFootprint(footprint, decision.worldFootprint()),
                    "Native placement mixes unrelated typed source identities: " + placementId);
            final int sourceX = decision.sourceTileX();
            final int sourceZ = decision.sourceTileZ();
            require(sourceX >= 0 && sourceX < sourceWidth && sourceZ >= 0 && sourceZ < sourceDepth,
                    "Native source tile is outside its multibuilding: " + placementId);
            final int index = Math.addExact(Math.multiplyExact(sourceX, sourceDepth), sourceZ);
            // The registry grid's name at these source coordinates must equal the decision's
            // nativeBuildingId. A second decision at the same coordinates fails because its slot
            // is already filled.
            final String sourceName = Objects.requireNonNull(sourceMulti.getBuilding(sourceX, sourceZ),
                    "native multibuilding tile");
            require(sourceTiles[index] == null && sourceName.equals(decision.nativeBuildingId()),
                    "Native multibuilding source tile is duplicated or differs: " + placementId);
            sourceTiles[index] = sourceName;

            // Each distinct building asset is checked once. It must be exactly Building with a
            // matching id and name, and its prefersLonely must compare equal to 0.
            final ResourceLocation buildingId = dtcId(sourceName, "native building");
            Building building = buildings.get(buildingId);
            if (building == null) {
                building = AssetRegistries.BUILDINGS.getOrThrow(level, buildingId.toString());
                require(building.getClass() == Building.class
                                && buildingId.equals(building.getId())
                                && buildingId.toString().equals(building.getName())
                                && Float.compare(building.getPrefersLonely(), 0F) == 0,
                        "Typed native building differs from the actual non-lonely registry asset");
                // Boolean.TRUE.equals makes a null override flag fail the check instead of
                // throwing.
                require(Boolean.TRUE.equals(building.getOverrideFloors())
                                && building.getMinCellars() == 0
                                && building.getMaxCellars() == 0,
                        "Native authored building requires exact floors and zero procedural cellars");
                buildings.put(buildingId, building);
            }
            sourceBuildings.put(decision, building);
        }
        // Rejects any grid slot that no decision filled.
        for (String tile : sourceTiles) {
            require(tile != null, "Native placement omits a multibuilding source tile: " + placementId);
        }
        // One WorldMulti is built per placement and shared by all its decisions, so every chunk of
        // the placement refers to the same multibuilding object.
        final String[] rotatedWorldTiles = projectSourceTiles(rotation, sourceWidth, sourceDepth, sourceTiles);
        final WorldMulti sharedPrivateMulti = new WorldMulti(sourceMulti, sourceMultiId,
                expectedWorldWidth, expectedWorldDepth, rotatedWorldTiles);
        // Second pass over the decisions. Each world tile must equal the rotation's projection of
        // its source tile. Its chunk must sit at the footprint minimum plus that tile, for example
        // minimum X 10 and world tile 2 give chunk X 12. The rotated grid must also name the same
        // building there.
        for (DtcTerracedTargetDecisionSource.NativeDecision decision : decisions) {
            final TerracedNativeTilePlan.GridPoint buildingPoint =
                    rotation.project(decision.sourceTileX(), decision.sourceTileZ(), sourceWidth, sourceDepth);
            require(buildingPoint.x() == decision.worldTileX()
                            && buildingPoint.z() == decision.worldTileZ()
                            && decision.position().x()
                            == Math.addExact(footprint.minimumChunkX(), decision.worldTileX())
                            && decision.position().z()
                            == Math.addExact(footprint.minimumChunkZ(), decision.worldTileZ())
                            && decision.nativeBuildingId().equals(sharedPrivateMulti
                            .getBuilding(decision.worldTileX(), decision.worldTileZ())),
                    "Native world tile differs from its rotated source tile: " + placementId);
            // MultiPos combines the world tile offset with the rotated footprint dimensions.
            final MultiPos multiPos = new MultiPos(decision.worldTileX(), decision.worldTileZ(),
                    footprint.widthChunks(), footprint.depthChunks());
            final ResourceLocation buildingId = dtcId(decision.nativeBuildingId(), "native building");
            // A non-null previous value means the same decision object was reached twice.
            if (metadataByDecision.put(decision, new NativeMetadata(buildingId,
                    Objects.requireNonNull(sourceBuildings.get(decision)), styleId,
                    sourceCityStyle, sourceMultiId, sourceMulti, sharedPrivateMulti, multiPos)) != null) {
                throw new IllegalStateException("Native decision was prepared more than once: " + decision.position());
            }
        }
    }

    /**
     * Copies each source slot to its rotated slot in an output of the same length, laid out as x
     * times outputDepth plus z. Blank tiles, projections outside the rotated bounds and two
     * sources landing on one slot all fail, so the rotation must map the grid one-to-one onto
     * itself.
     */
    private static String[] projectSourceTiles(TerracedNativeTilePlan.Rotation rotation,
                                               int sourceWidth,
                                               int sourceDepth,
                                               String[] sources) {
        Objects.requireNonNull(rotation, "native tile rotation");
        Objects.requireNonNull(sources, "native source tiles");
        require(sourceWidth > 0 && sourceDepth > 0
                        && sources.length == Math.multiplyExact(sourceWidth, sourceDepth),
                "Native source tile grid has different dimensions");
        final int outputWidth = swapsAxes(rotation) ? sourceDepth : sourceWidth;
        final int outputDepth = swapsAxes(rotation) ? sourceWidth : sourceDepth;
        final String[] output = new String[sources.length];
        for (int x = 0; x < sourceWidth; x++) {
            for (int z = 0; z < sourceDepth; z++) {
                final String source = sources[Math.addExact(Math.multiplyExact(x, sourceDepth), z)];
                require(source != null && !source.isBlank(), "Native source grid has an empty tile");
                final TerracedNativeTilePlan.GridPoint projected =
                        rotation.project(x, z, sourceWidth, sourceDepth);
                require(projected.x() >= 0 && projected.x() < outputWidth
                                && projected.z() >= 0 && projected.z() < outputDepth,
                        "Native rotation projected outside the world grid");
                // For a 90 degree turn of a 2 by 3 source, outputDepth is 2, so projected point
                // (2,1) lands in slot 5.
                final int index = Math.addExact(Math.multiplyExact(projected.x(), outputDepth), projected.z());
                require(output[index] == null, "Native rotation projected duplicate world tiles");
                output[index] = source;
            }
        }
        return output;
    }

    /**
     * Accepts the same reference outright, otherwise compares all four fields; && binds tighter
     * than ||.
     */
    private static boolean sameFootprint(DtcTerracedTargetCertification.WorldFootprint left,
                                         DtcTerracedTargetCertification.WorldFootprint right) {
        return left == right
                || left.minimumChunkX() == right.minimumChunkX()
                && left.minimumChunkZ() == right.minimumChunkZ()
                && left.widthChunks() == right.widthChunks()
                && left.depthChunks() == right.depthChunks();
    }

    /**
     * Only quarter and three-quarter turns swap width and depth; every other rotation keeps them.
     */
    private static boolean swapsAxes(TerracedNativeTilePlan.Rotation rotation) {
        return rotation == TerracedNativeTilePlan.Rotation.ROTATE_90
                || rotation == TerracedNativeTilePlan.Rotation.ROTATE_270;
    }

    /**
     * A null value throws NullPointerException carrying the description. The parsed id must be in
     * the b7_cities namespace.
     */
    private static ResourceLocation dtcId(String value, String description) {
        final ResourceLocation id = ResourceLocation.parse(Objects.requireNonNull(value, description));
        require("b7_cities".equals(id.getNamespace()), description + " is outside b7_cities");
        return id;
    }

    /** Prepared native metadata per decision; revoked by {@link #close()}. */
    static final class Prepared implements AutoCloseable {
        /**
         * Kept so metadata() can recheck that a decision is still the one the source maps at its
         * position.
         */
        private final DtcTerracedTargetDecisionSource source;
        private final Map<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> metadata;
        /**
         * BuildingInfo objects keyed by reference, each bound to the metadata it was certified
         * for. Read and written only inside synchronized methods, and cleared by close.
         */
        private final IdentityHashMap<BuildingInfo, NativeMetadata> certifiedInfo = new IdentityHashMap<>();
        /**
         * Volatile so the unsynchronized apply and metadata lookups see a revocation made by
         * close.
         */
        private volatile boolean closed;

        private Prepared(DtcTerracedTargetDecisionSource source,
                         IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> metadata) {
            this.source = Objects.requireNonNull(source);
            // Copies into a fresh identity map and wraps it read-only, so changes the caller later
            // makes to the passed map do not reach this object.
            final IdentityHashMap<DtcTerracedTargetDecisionSource.NativeDecision, NativeMetadata> exact =
                    new IdentityHashMap<>();
            exact.putAll(metadata);
            this.metadata = Collections.unmodifiableMap(exact);
        }

        /**
         * Writes the prepared city level, style, building, rotated multibuilding and position into
         * the chunk, and sets both road types to NONE. Requires only that the decision belongs to
         * this source, not any prior certification.
         */
        void apply(DtcTerracedTargetDecisionSource.NativeDecision decision,
                   LostChunkCharacteristics characteristics) {
            final NativeMetadata native_ = metadata(decision);
            Objects.requireNonNull(characteristics, "Lost Cities chunk characteristics");
            characteristics.isCity = true;
            characteristics.couldHaveBuilding = true;
            characteristics.cityLevel = decision.nativeCityLevel();
            characteristics.buildingTypeId = native_.buildingId();
            characteristics.buildingType = native_.building();
            characteristics.cityStyleId = native_.styleId();
            characteristics.cityStyle = native_.style();
            characteristics.multiBuildingId = native_.multiId();
            characteristics.multiBuilding = native_.worldMulti();
            characteristics.multiPos = native_.multiPos();
            characteristics.rawPlannedRoadType = PlannedRoadType.NONE;
            characteristics.plannedRoadType = PlannedRoadType.NONE;
        }

        /**
         * Must follow certifyBuildingInfo for the same info. The info must still map to this
         * decision's metadata and still match its fields, and the part must appear by reference in
         * one of its floor arrays.
         */
        synchronized void requirePart(DtcTerracedTargetDecisionSource.NativeDecision decision,
                                      BuildingInfo info,
                                      IBuildingPart part) {
            final NativeMetadata native_ = metadata(decision);
            Objects.requireNonNull(info, "actual Lost Cities BuildingInfo");
            Objects.requireNonNull(part, "actual Lost Cities building part");
            require(!closed && certifiedInfo.get(info) == native_,
                    "Native part lacks the once-certified actual BuildingInfo identity");
            requireInfoFields(decision, info, native_);
            // containsIdentity treats a null floor array as not containing the part.
            require(containsIdentity(info.floorTypes, part) || containsIdentity(info.floorTypes2, part),
                    "Lost Cities part is not an actual floor of the prepared building instance");
        }

        /**
         * Records the identity of a Lost Cities BuildingInfo for the given
         * decision while the native structure decision scope is active, after
         * checking its fields against the prepared metadata.
         */
        synchronized void certifyBuildingInfo(DtcTerracedTargetDecisionSource.NativeDecision decision,
                                              BuildingInfo info) {
            final NativeMetadata native_ = metadata(decision);
            // Certification is accepted only while the native structure decision scope is active.
            require(DtcTerracedNativeStructureDecisionScope.isActive(),
                    "Native BuildingInfo certification escaped its bounded metadata scope");
            Objects.requireNonNull(info, "actual native constructor result");
            requireInfoFields(decision, info, native_);
            // Certifying the same info again for the same decision returns early. Binding it to
            // different metadata fails.
            final NativeMetadata existing = certifiedInfo.get(info);
            if (existing != null) {
                require(existing == native_, "Native BuildingInfo identity was rebound to another target");
                return;
            }
            // The cache cannot grow past the number of prepared decisions. With 6 prepared
            // decisions, a seventh distinct info is rejected.
            require(certifiedInfo.size() < metadata.size(),
                    "Native constructor identity cache exceeds the exact prepared tile inventory");
            // Style identity is checked only on first certification; repeat calls return before
            // this point.
            require(info.getCityStyle() == native_.style(),
                    "Native constructor result differs from the prepared source-bound CityStyle");
            certifiedInfo.put(info, native_);
        }

        /**
         * Building and multibuilding are compared by reference and MultiPos by equals. The shared
         * WorldMulti must wrap the exact registry MultiBuilding recorded for this decision.
         */
        private static void requireInfoFields(DtcTerracedTargetDecisionSource.NativeDecision decision,
                                              BuildingInfo info,
                                              NativeMetadata native_) {
            require(info.isCity && info.hasBuilding
                            && info.cityLevel == decision.nativeCityLevel()
                            && info.coord.chunkX() == decision.position().x()
                            && info.coord.chunkZ() == decision.position().z()
                            && info.buildingType == native_.building()
                            && info.multiBuilding == native_.worldMulti()
                            && info.multiBuildingPos.equals(native_.multiPos())
                            && info.rawPlannedRoadType == PlannedRoadType.NONE
                            && info.plannedRoadType == PlannedRoadType.NONE
                            && native_.worldMulti().usesSourceIdentity(native_.sourceMulti()),
                    "Lost Cities building instance differs from its prepared typed native assets");
        }

        /**
         * Looks the decision up by identity, then requires the source to still map the decision's
         * position to this same object, so a replaced decision is rejected.
         */
        private NativeMetadata metadata(DtcTerracedTargetDecisionSource.NativeDecision decision) {
            Objects.requireNonNull(decision, "typed native decision");
            require(!closed, "Prepared native characteristics were revoked");
            final NativeMetadata native_ = metadata.get(decision);
            require(native_ != null && source.decisions().get(decision.position()) == decision,
                    "Native decision is outside this prepared target source");
            return native_;
        }

        boolean runtimeEligible() {
            return false;
        }

        boolean authorizesMaterialization() {
            return false;
        }

        /**
         * Synchronized with certification and part checks, so none of them runs partly before and
         * partly after revocation. Afterwards every metadata lookup fails.
         */
        @Override
        public synchronized void close() {
            closed = true;
            certifiedInfo.clear();
        }
    }

    /**
     * Everything resolved for one decision: sourceMulti is the registry asset, and worldMulti is
     * the rotated view shared across its placement.
     */
    private record NativeMetadata(ResourceLocation buildingId,
                                  Building building,
                                  ResourceLocation styleId,
                                  CityStyle style,
                                  ResourceLocation multiId,
                                  MultiBuilding sourceMulti,
                                  WorldMulti worldMulti,
                                  MultiPos multiPos) {
    }

    /** Rotated world-space view of a source multibuilding's tiles. */
    private static final class WorldMulti implements ILostCityMultiBuilding {
        /**
         * Compared only by reference in usesSourceIdentity and never returned.
         */
        private final MultiBuilding sourceIdentity;
        private final ResourceLocation id;
        private final int width;
        private final int depth;
        private final String[] worldTiles;

        private WorldMulti(MultiBuilding sourceIdentity,
                           ResourceLocation id,
                           int width,
                           int depth,
                           String[] worldTiles) {
            this.sourceIdentity = Objects.requireNonNull(sourceIdentity);
            this.id = Objects.requireNonNull(id);
            require(width > 0 && depth > 0
                            && worldTiles.length == Math.multiplyExact(width, depth),
                    "Rotated native multibuilding has invalid dimensions");
            this.width = width;
            this.depth = depth;
            // Cloned so later changes to the caller's array cannot alter this view. Every tile is
            // then required to be non-blank.
            this.worldTiles = worldTiles.clone();
            for (String tile : this.worldTiles) {
                require(tile != null && !tile.isBlank(), "Rotated native multibuilding has an empty tile");
            }
        }

        /**
         * Bounds are checked first. The slot layout, x times depth plus z, matches the one
         * projectSourceTiles writes.
         */
        @Override
        public String getBuilding(int x, int z) {
            require(x >= 0 && x < width && z >= 0 && z < depth,
                    "Lost Cities requested a tile outside the rotated multibuilding");
            return worldTiles[Math.addExact(Math.multiplyExact(x, depth), z)];
        }

        @Override
        public int getDimX() {
            return width;
        }

        @Override
        public int getDimZ() {
            return depth;
        }

        /**
         * Returns the id string, the same form the registry name checks compare against.
         */
        public String getName() {
            return id.toString();
        }

        @Override
        public ResourceLocation getId() {
            return id;
        }

        private boolean usesSourceIdentity(Object source) {
            return sourceIdentity == source;
        }
    }

    /**
     * Uses reference equality, not equals, and reports false for a null array.
     */
    private static boolean containsIdentity(Object[] values, Object expected) {
        if (values == null) {
            return false;
        }
        for (Object value : values) {
            if (value == expected) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every validation failure in this class surfaces as IllegalStateException with the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalStateException(message);
        }
    }
}
