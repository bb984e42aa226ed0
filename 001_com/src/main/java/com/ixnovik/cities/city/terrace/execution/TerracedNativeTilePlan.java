/*
 * Compiles agreeing catalog, pad-resolution and functional-geometry receipts into an immutable
 * plan of native building tiles, each tile keyed by the world chunk it fills, and later turns that
 * plan into execution placements. compile cross-checks the receipts by their root hashes and pairs
 * each building pad with exactly one placement transform. It then derives each pad's vertical
 * placement, rotates every source tile of the building into a chunk, and rejects overlaps and
 * budget overruns. The constructor freezes the placements and a chunk-sorted tile map and hashes
 * them into rootSha256. executionPlacements recomputes that hash and every per-tile fact against a
 * catalog receipt before it emits bindings.
 */
package com.ixnovik.cities.city.terrace.execution;

import com.ixnovik.cities.catalog.CatalogGenerationDescriptor;
import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.terrace.model.TerracedCatalogDemandReceipt;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrace.runtime.publication.TerracedWorldPinIdentity;
import com.ixnovik.cities.city.terrain.v2.CatalogPlacementTransform;
import com.ixnovik.cities.city.terrain.v2.ExactTerracePadResolver;
import com.ixnovik.cities.city.terrain.v2.ExactTerracedFunctionalGeometryClosure;
import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Compilation of every catalog-bound native building tile.
 *
 * <p>Multi-tile placements stay explicit, each tile owns one exact transformed
 * world chunk and every source vertical coordinate is shifted by the
 * LostCities/native city-level delta against its pad origin.</p>
 */
public final class TerracedNativeTilePlan {
    /**
     * Hashed first in canonicalRootSha256, so changing this text changes every plan root.
     */
    public static final String SCHEMA = "dtc-cities:terraced-native-tile-plan:v1";
    /**
     * Caps both the number of transforms accepted and the number of building pads compiled.
     */
    public static final int MAX_PLACEMENTS = 4096;
    /**
     * Budget of 16384 tiles summed over all placements, checked against the remaining room before
     * each placement's tiles are built.
     */
    public static final int MAX_TILES = 128 * 128;

    private final String cityId;
    private final String worldPinRootSha256;
    private final String catalogDemandRootSha256;
    private final String padResolutionRootSha256;
    private final String functionalGeometryRootSha256;
    private final int groundLevel;
    private final List<Placement> placements;
    /**
     * Sorted by Chunk order (x, then z); a chunk has at most one tile across the whole plan.
     */
    private final Map<Chunk, Tile> tilesByChunk;
    /**
     * Computed once from every other field; executionPlacements recomputes it to confirm the
     * stored value still matches.
     */
    private final String rootSha256;

    private TerracedNativeTilePlan(
            String cityId,
            String worldPinRootSha256,
            String catalogDemandRootSha256,
            String padResolutionRootSha256,
            String functionalGeometryRootSha256,
            int groundLevel,
            List<Placement> placements,
            Map<Chunk, Tile> tilesByChunk
    ) {
        this.cityId = cityId;
        this.worldPinRootSha256 = worldPinRootSha256;
        this.catalogDemandRootSha256 = catalogDemandRootSha256;
        this.padResolutionRootSha256 = padResolutionRootSha256;
        this.functionalGeometryRootSha256 = functionalGeometryRootSha256;
        this.groundLevel = groundLevel;
        // Keeps the caller's order, which compile supplies sorted by pad ID; this order is the
        // order hashed.
        this.placements = List.copyOf(placements);
        // Copying into a TreeMap fixes the key order whatever map type the caller passed, and the
        // wrapper blocks mutation through tileAt callers.
        this.tilesByChunk = Collections.unmodifiableMap(new TreeMap<>(tilesByChunk));
        // Must run last, because the hash reads every field assigned above.
        this.rootSha256 = canonicalRootSha256();
    }

    /**
     * Any broken binding, budget or overlap throws IllegalArgumentException, and no partial plan
     * is returned. terracedWorldLevel becomes the plan's groundLevel.
     */
    public static TerracedNativeTilePlan compile(
            TerracedCatalogDemandReceipt catalogReceipt,
            ExactTerracePadResolver.Receipt padReceipt,
            ExactTerracedFunctionalGeometryClosure.Receipt geometryReceipt,
            List<CatalogPlacementTransform.Receipt> transforms,
            int terracedWorldLevel
    ) {
        Objects.requireNonNull(catalogReceipt, "catalog receipt");
        Objects.requireNonNull(padReceipt, "pad receipt");
        Objects.requireNonNull(geometryReceipt, "functional geometry");
        Objects.requireNonNull(transforms, "catalog transforms");

        TerracedCityPlanningBasis planningBasis = catalogReceipt.planningBasis();
        TerracedWorldPinIdentity worldPin = planningBasis.worldPinIdentity();
        // The ground level must lie in the half-open range [minimumY, maximumYExclusive) of the
        // pinned dimension.
        require(
                terracedWorldLevel >= worldPin.minimumY()
                        && terracedWorldLevel < worldPin.maximumYExclusive(),
                "Native ground level lies outside the bound dimension"
        );
        // Each receipt's stored root must equal the root recomputed from its current contents.
        require(
                padReceipt.rootSha256().equals(padReceipt.canonicalRootSha256())
                        && geometryReceipt.rootSha256().equals(geometryReceipt.canonicalRootSha256()),
                "Native compilation received noncanonical geometry"
        );
        // Chains the inputs together: pad receipt to this catalog receipt and planning basis, and
        // geometry receipt to the same basis, world pin and pad receipt.
        require(
                padReceipt.catalogDemandReceiptRootSha256().equals(catalogReceipt.rootSha256())
                        && padReceipt.planningBasisRootSha256().equals(planningBasis.rootSha256())
                        && geometryReceipt.planningBasisRootSha256().equals(planningBasis.rootSha256())
                        && geometryReceipt.worldPinIdentityRootSha256().equals(worldPin.canonicalRootSha256())
                        && geometryReceipt.exactPadResolutionReceiptRootSha256().equals(padReceipt.rootSha256()),
                "Native compilation breaks the catalog/pad/geometry/world binding"
        );

        TreeMap<String, CatalogPlacementTransform.Receipt> transformsByPad = new TreeMap<>();
        // The size check up front bounds the work. The in-loop check still caps insertions if the
        // list grows during traversal.
        require(transforms.size() <= MAX_PLACEMENTS, "Native transform budget exceeded");
        for (CatalogPlacementTransform.Receipt transform : transforms) {
            require(transformsByPad.size() < MAX_PLACEMENTS, "Native transform traversal budget exceeded");
            Objects.requireNonNull(transform, "catalog transform");
            // Keyed by pad ID, so a second transform for the same pad throws instead of replacing
            // the first.
            require(
                    transformsByPad.putIfAbsent(transform.padId(), transform) == null,
                    "Duplicate native placement transform"
            );
        }
        // After duplicates have been rejected, the map size equals the number of elements
        // iterated, so a mismatch means the list's size differs from what was walked.
        require(
                transformsByPad.size() == transforms.size(),
                "Native transform collection changed"
        );
        // The transform pads must equal exactly the pads the geometry receipt recorded roots for,
        // with none missing and none extra.
        require(
                transformsByPad.keySet().equals(geometryReceipt.catalogPlacementTransformRootsByPadId().keySet()),
                "Native transforms do not close every S8 building pad"
        );

        // Keyed by pad ID so placements.values() comes out in pad ID order, the order later
        // hashed.
        TreeMap<String, Placement> placements = new TreeMap<>();
        TreeMap<Chunk, Tile> tiles = new TreeMap<>();
        // Collects demand owners so that each demand maps to one placement and the final set can
        // be compared with all demands.
        HashSet<String> boundOwners = new HashSet<>();
        for (ExactTerracePadResolver.ResolvedPad padRecord : padReceipt.resolvedPads()) {
            // Only building pads produce native tiles; other resolved pad kinds are skipped.
            if (!(padRecord instanceof ExactTerracePadResolver.ResolvedBuildingPad pad)) {
                continue;
            }
            require(placements.size() < MAX_PLACEMENTS, "Native placement budget exceeded");
            CatalogPlacementTransform.Receipt transformRoot = transformsByPad.get(pad.id());
            require(transformRoot != null, "Native placement lacks its exact transform");
            // The supplied transform must hash the same as one rebuilt from the catalog and pad
            // receipts, match its own canonical root, and equal the root the geometry receipt
            // recorded for this pad.
            require(
                    CatalogPlacementTransform.transform(catalogReceipt, padReceipt, pad.id())
                                    .rootSha256().equals(transformRoot.rootSha256())
                            && transformRoot.rootSha256().equals(transformRoot.canonicalRootSha256())
                            && transformRoot.rootSha256().equals(
                            geometryReceipt.catalogPlacementTransformRootsByPadId().get(pad.id())
                    ),
                    "Native placement transform differs from exact catalog/S5/S8 evidence"
            );

            TerracedCatalogDemandReceipt.DemandBinding demand = catalogReceipt.requireDemand(pad.ownerId());
            TerracedCatalogDemandReceipt.CatalogBuildingEvidence evidence = demand.catalogBuilding();
            NativeAssetCatalog.BoundVariantReceipt nativeVariant = evidence.nativeVariant();
            // add returns false for an owner already seen, so two pads bound to one demand are
            // rejected.
            require(boundOwners.add(pad.ownerId()), "A native demand has multiple placements");

            CatalogPlacementTransform.CoordinateFrame frame = transformRoot.frame();
            // Pad origins must sit on a 16-block chunk boundary. floorMod handles negatives, so
            // -32 passes and -20 (remainder 12) fails.
            require(
                    Math.floorMod(frame.padOrigin().x(), 16) == 0
                            && Math.floorMod(frame.padOrigin().z(), 16) == 0,
                    "Native multibuilding origin is not chunk aligned"
            );
            // Vertical placement depends on the ground level, the pad's first free Y, the road
            // surface, the source Y range and the dimension bounds. It must agree with the offset
            // already baked into the frame.
            LostCitiesVerticalPlacement vertical = LostCitiesVerticalPlacement.derive(
                    terracedWorldLevel,
                    frame.padFirstFreeY(),
                    evidence.profile().roadFrontage().roadSurfaceY(),
                    frame.sourceMinimum().y(),
                    frame.sourceMaximum().y(),
                    worldPin.minimumY(),
                    worldPin.maximumYExclusive()
            );
            require(
                    vertical.absoluteSourceOffsetY() == frame.absoluteSourceOffsetY(),
                    "Native vertical translation differs from the catalog coordinate frame"
            );

            // The product is widened to long before multiplying. With 16000 tiles already placed,
            // a 20 by 20 building needs 400 and fails because only 384 remain.
            long tileCount = (long) evidence.widthTiles() * evidence.depthTiles();
            require(tileCount <= MAX_TILES - tiles.size(), "Native tile budget exceeded");
            Rotation rotation = Rotation.from(frame.rotation());
            // toIntExact cannot overflow here because tileCount has just been bounded by
            // MAX_TILES.
            ArrayList<Tile> placementTiles = new ArrayList<>(Math.toIntExact(tileCount));
            // Tiles are created x-major, then z, and that order is kept in the placement and in
            // the hash.
            for (int sourceX = 0; sourceX < evidence.widthTiles(); sourceX++) {
                for (int sourceZ = 0; sourceZ < evidence.depthTiles(); sourceZ++) {
                    // The offset is the tile's position in the rotated footprint, relative to the
                    // pad's anchor chunk.
                    GridPoint offset = rotation.project(
                            sourceX,
                            sourceZ,
                            evidence.widthTiles(),
                            evidence.depthTiles()
                    );
                    // The chunk is the anchor chunk plus the rotated offset; a pad origin x of -32
                    // gives anchor -2, and an offset of 1 gives chunk x -1.
                    Chunk chunk = new Chunk(
                            Math.addExact(Math.floorDiv(frame.padOrigin().x(), 16), offset.x()),
                            Math.addExact(Math.floorDiv(frame.padOrigin().z(), 16), offset.z())
                    );
                    // The native building ID comes from the variant entry for the unrotated source
                    // cell, not the rotated one.
                    Tile tile = new Tile(
                            pad.id(),
                            evidence.buildingId(),
                            evidence.multibuildingId(),
                            nativeVariant.entry().tileBuilding(sourceX, sourceZ),
                            sourceX,
                            sourceZ,
                            chunk,
                            rotation,
                            vertical
                    );
                    // Overlap is checked across all placements compiled so far; the first shared
                    // chunk aborts compilation.
                    require(
                            tiles.putIfAbsent(chunk, tile) == null,
                            "Two native building tiles occupy the same world chunk"
                    );
                    placementTiles.add(tile);
                }
            }
            // The frame and vertical placement are stored so that executionPlacements can
            // re-derive and compare them later.
            Placement placement = new Placement(
                    pad.id(),
                    pad.ownerId(),
                    evidence.buildingId(),
                    nativeVariant.nativeVariantSha256(),
                    nativeVariant.resourceListRootSha256(),
                    transformRoot.rootSha256(),
                    frame,
                    vertical,
                    placementTiles
            );
            // Rejects two resolved building pads that report the same ID.
            require(
                    placements.putIfAbsent(pad.id(), placement) == null,
                    "Duplicate native placement ID"
            );
        }

        // There must be at least one placement, and every transform's pad must have been met as a
        // resolved building pad.
        require(
                !placements.isEmpty() && placements.keySet().equals(transformsByPad.keySet()),
                "Native placement closure is incomplete"
        );
        // Together with the uniqueness check on boundOwners, this makes the pad-to-demand mapping
        // one-to-one and complete over all demand IDs.
        require(
                boundOwners.equals(catalogReceipt.demandBindings().stream()
                        .map(TerracedCatalogDemandReceipt.DemandBinding::demandId)
                        .collect(Collectors.toSet())),
                "Native placement closure omits a demanded building or trader"
        );
        return new TerracedNativeTilePlan(
                planningBasis.cityId(),
                worldPin.canonicalRootSha256(),
                catalogReceipt.rootSha256(),
                padReceipt.rootSha256(),
                geometryReceipt.rootSha256(),
                terracedWorldLevel,
                List.copyOf(placements.values()),
                tiles
        );
    }

    public String cityId() { return cityId; }
    public String worldPinRootSha256() { return worldPinRootSha256; }
    public String catalogDemandRootSha256() { return catalogDemandRootSha256; }
    public String functionalGeometryRootSha256() { return functionalGeometryRootSha256; }
    public int groundLevel() { return groundLevel; }
    public List<Placement> placements() { return placements; }
    /**
     * Counts tiles across all placements, not placements.
     */
    public int tileCount() { return tilesByChunk.size(); }

    /**
     * Returns an empty Optional for any chunk no compiled tile covers.
     */
    public Optional<Tile> tileAt(int chunkX, int chunkZ) {
        return Optional.ofNullable(tilesByChunk.get(new Chunk(chunkX, chunkZ)));
    }

    public String rootSha256() { return rootSha256; }

    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Converts the compiled native facts into execution placements. The
     * catalog demand, immutable snapshot, asset contract and rotated/elevated
     * tile map are all rechecked.
     */
    public List<TerracedCityExecutionPlan.BuildingPlacementElevation>
    executionPlacements(TerracedCatalogDemandReceipt catalogReceipt) {
        // Everything below rechecks the stored plan against this receipt; no field of the plan is
        // changed.
        Objects.requireNonNull(catalogReceipt, "catalog receipt");
        TerracedCityPlanningBasis basis = catalogReceipt.planningBasis();
        TerracedWorldPinIdentity worldPin = basis.worldPinIdentity();
        CatalogGenerationDescriptor generation =
                catalogReceipt.catalogGenerationReceipt().descriptor();
        // Confirms that the stored root still matches the fields and that the plan was compiled
        // for this catalog receipt, world pin and city.
        require(
                rootSha256.equals(canonicalRootSha256())
                        && catalogDemandRootSha256.equals(catalogReceipt.rootSha256())
                        && worldPinRootSha256.equals(worldPin.canonicalRootSha256())
                        && cityId.equals(basis.cityId()),
                "Execution placements differ from the compiled catalog/city/world binding"
        );
        // The catalog generation must match the world's catalog pin (ID, revision, root) and the
        // snapshot signature of the receipt.
        require(
                generation.catalogId()
                        .equals(worldPin.worldCatalogPin().catalogId())
                        && generation.revision()
                        == worldPin.worldCatalogPin().revision()
                        && generation.rootSha256()
                        .equals(worldPin.worldCatalogPin().rootSha256())
                        && generation.rootSha256().equals(
                        catalogReceipt.catalogSnapshot().signature()
                ),
                "Execution placement catalog differs from the exact world generation"
        );

        ArrayList<TerracedCityExecutionPlan.BuildingPlacementElevation> output =
                new ArrayList<>();
        // These sets record the owners and chunks visited, so the final check can prove every
        // demand and every compiled tile was covered exactly once.
        HashSet<String> owners = new HashSet<>();
        HashSet<Chunk> tileChunks = new HashSet<>();
        for (Placement placement : placements) {
            TerracedCatalogDemandReceipt.DemandBinding demand =
                    catalogReceipt.requireDemand(placement.ownerId());
            TerracedCatalogDemandReceipt.CatalogBuildingEvidence evidence =
                    demand.catalogBuilding();
            CatalogPlacementTransform.CoordinateFrame frame = placement.frame();
            // The native asset root of the evidence must also equal the one pinned for the world.
            require(
                    owners.add(placement.ownerId())
                            && evidence.buildingId().equals(placement.buildingId())
                            && evidence.nativeAssetRootSha256().equals(
                            worldPin.nativeAssets().rootSha256()
                    )
                            && evidence.nativeVariant().nativeVariantSha256().equals(
                            placement.nativeVariantSha256()
                    )
                            && evidence.nativeVariant().resourceListRootSha256().equals(
                            placement.resourceListRootSha256()
                    ),
                    "Execution placement differs from its exact catalog/native variant"
            );
            // The envelope is measured in blocks, so a 2-tile-wide building must have a 32-block
            // source envelope width.
            require(
                    frame.sourceMinimum().equals(
                            evidence.profile().nativeFootprint().sourceMinimum()
                    )
                            && frame.sourceMaximum().equals(
                            evidence.profile().nativeFootprint().sourceMaximum()
                    )
                            && frame.sourceEnvelopeWidth()
                            == Math.multiplyExact(evidence.widthTiles(), 16)
                            && frame.sourceEnvelopeDepth()
                            == Math.multiplyExact(evidence.depthTiles(), 16)
                            && Math.floorMod(frame.padOrigin().x(), 16) == 0
                            && Math.floorMod(frame.padOrigin().z(), 16) == 0,
                    "Execution placement frame differs from its exact source envelope"
            );
            // Re-derived from the stored groundLevel and the current evidence, so any drift in the
            // road surface or the frame shows up as a mismatch with the stored vertical placement.
            LostCitiesVerticalPlacement vertical = LostCitiesVerticalPlacement.derive(
                    groundLevel,
                    frame.padFirstFreeY(),
                    evidence.profile().roadFrontage().roadSurfaceY(),
                    frame.sourceMinimum().y(),
                    frame.sourceMaximum().y(),
                    worldPin.minimumY(),
                    worldPin.maximumYExclusive()
            );
            require(
                    vertical.equals(placement.verticalPlacement())
                            && vertical.absoluteSourceOffsetY()
                            == frame.absoluteSourceOffsetY(),
                    "Execution placement frame and native vertical placement differ"
            );
            Rotation rotation = Rotation.from(frame.rotation());
            // The exhaustive switch maps each local rotation one-to-one onto the execution
            // transform.
            TerracedCityExecutionPlan.LostCitiesTransform transform = switch (rotation) {
                case ROTATE_NONE -> TerracedCityExecutionPlan.LostCitiesTransform.ROTATE_NONE;
                case ROTATE_90 -> TerracedCityExecutionPlan.LostCitiesTransform.ROTATE_90;
                case ROTATE_180 -> TerracedCityExecutionPlan.LostCitiesTransform.ROTATE_180;
                case ROTATE_270 -> TerracedCityExecutionPlan.LostCitiesTransform.ROTATE_270;
            };
            // The origin was checked to be chunk aligned above, so floorDiv gives the exact anchor
            // chunk.
            int anchorChunkX = Math.floorDiv(frame.padOrigin().x(), 16);
            int anchorChunkZ = Math.floorDiv(frame.padOrigin().z(), 16);
            // multiplyExact throws on overflow rather than wrapping into a false match.
            require(
                    placement.tiles().size() == Math.multiplyExact(
                            evidence.widthTiles(),
                            evidence.depthTiles()
                    ),
                    "Execution placement omits native catalog tiles"
            );
            ArrayList<TerracedCityExecutionPlan.TileBinding> bindings =
                    new ArrayList<>(placement.tiles().size());
            for (Tile tile : placement.tiles()) {
                GridPoint projected = rotation.project(
                        tile.sourceTileX(),
                        tile.sourceTileZ(),
                        evidence.widthTiles(),
                        evidence.depthTiles()
                );
                int expectedChunkX = Math.addExact(anchorChunkX, projected.x());
                int expectedChunkZ = Math.addExact(anchorChunkZ, projected.z());
                // The identity test on tilesByChunk ensures the map holds this very tile object.
                // tileChunks.add rejects a chunk that two placements both claim.
                require(
                        tile.padId().equals(placement.padId())
                                && tile.buildingId().equals(evidence.buildingId())
                                && tile.multibuildingId().equals(evidence.multibuildingId())
                                && tile.nativeBuildingId().equals(
                                evidence.nativeVariant().entry().tileBuilding(
                                        tile.sourceTileX(),
                                        tile.sourceTileZ()
                                )
                        )
                                && tile.rotation() == rotation
                                && tile.verticalPlacement().equals(vertical)
                                && tile.chunk().x() == expectedChunkX
                                && tile.chunk().z() == expectedChunkZ
                                && tilesByChunk.get(tile.chunk()) == tile
                                && tileChunks.add(tile.chunk()),
                        "Execution tile differs from its exact source, placement or transformed chunk"
                );
                // Each binding carries both source and projected tile coordinates, the absolute
                // chunk, the transform and the native part offset delta.
                bindings.add(new TerracedCityExecutionPlan.TileBinding(
                        evidence.multibuildingId(),
                        tile.nativeBuildingId(),
                        tile.sourceTileX(),
                        tile.sourceTileZ(),
                        projected.x(),
                        projected.z(),
                        expectedChunkX,
                        expectedChunkZ,
                        transform,
                        vertical.nativePartOffsetDeltaY()
                ));
            }
            // Builds the placement's elevation record from its anchor chunk, footprint size,
            // transform, vertical placement and tile bindings.
            output.add(TerracedCityExecutionPlan.BuildingPlacementElevation.derive(
                    placement.padId(),
                    evidence.buildingId(),
                    evidence.multibuildingId(),
                    worldPin.nativeAssets().contractId(),
                    evidence.nativeAssetRootSha256(),
                    placement.padId(),
                    anchorChunkX,
                    anchorChunkZ,
                    evidence.widthTiles(),
                    evidence.depthTiles(),
                    transform,
                    vertical,
                    bindings
            ));
        }
        // Every compiled chunk must have been visited and the owners must equal all demand IDs, so
        // nothing was dropped or added.
        require(
                tileChunks.equals(tilesByChunk.keySet())
                        && owners.equals(catalogReceipt.demandBindings().stream()
                        .map(TerracedCatalogDemandReceipt.DemandBinding::demandId)
                        .collect(Collectors.toSet())),
                "Execution placements omit or add a compiled native tile/demand"
        );
        return List.copyOf(output);
    }

    /**
     * Hashes fields in a fixed order. Texts are length-prefixed and lists are preceded by their
     * counts, so different field splits cannot produce the same byte stream.
     */
    public String canonicalRootSha256() {
        Digest digest = new Digest();
        for (String value : List.of(
                SCHEMA,
                cityId,
                worldPinRootSha256,
                catalogDemandRootSha256,
                padResolutionRootSha256,
                functionalGeometryRootSha256
        )) {
            digest.text(value);
        }
        digest.integer(groundLevel);
        // The count prefix marks where the placement list ends in the byte stream.
        digest.integer(placements.size());
        for (Placement placement : placements) {
            digest.text(placement.padId);
            digest.text(placement.ownerId);
            digest.text(placement.buildingId);
            digest.text(placement.nativeVariantSha256);
            digest.text(placement.resourceListRootSha256);
            digest.text(placement.transformRootSha256);
            // The per-placement tile count delimits each tile list in the same way.
            digest.integer(placement.tiles.size());
            for (Tile tile : placement.tiles) {
                digest.text(tile.nativeBuildingId);
                digest.text(tile.multibuildingId);
                digest.text(tile.rotation.name());
                digest.integer(tile.sourceTileX);
                digest.integer(tile.sourceTileZ);
                digest.integer(tile.chunk.x());
                digest.integer(tile.chunk.z());
                // Only the native city level and the part offset delta of the vertical placement
                // enter the hash.
                digest.integer(tile.verticalPlacement.nativeCityLevel());
                digest.integer(tile.verticalPlacement.nativePartOffsetDeltaY());
            }
        }
        return digest.finish();
    }

    /**
     * Quarter-turn rotations applied to tile grids and to cells within a tile.
     */
    public enum Rotation {
        ROTATE_NONE,
        ROTATE_90,
        ROTATE_180,
        ROTATE_270;

        /**
         * The 90 and 270 turns undo each other; none and 180 are their own inverses.
         */
        public Rotation inverse() {
            return switch (this) {
                case ROTATE_NONE -> ROTATE_NONE;
                case ROTATE_90 -> ROTATE_270;
                case ROTATE_180 -> ROTATE_180;
                case ROTATE_270 -> ROTATE_90;
            };
        }

        /**
         * Maps NORTH, EAST, SOUTH and WEST to 0, 90, 180 and 270 degrees; a null direction throws
         * NullPointerException.
         */
        public static Rotation from(CityBuildingMetadataAdapter.Direction direction) {
            return switch (Objects.requireNonNull(direction, "rotation direction")) {
                case NORTH -> ROTATE_NONE;
                case EAST -> ROTATE_90;
                case SOUTH -> ROTATE_180;
                case WEST -> ROTATE_270;
            };
        }

        /**
         * Maps a cell of a width by depth grid into the rotated grid. For a 3 by 2 grid and source
         * cell (2,0), the results are (1,2) at 90, (0,1) at 180 and (0,0) at 270.
         */
        public GridPoint project(int sourceX, int sourceZ, int width, int depth) {
            // Rejects empty grids and cells outside the source grid before any arithmetic.
            require(
                    width > 0 && depth > 0 && sourceX >= 0 && sourceX < width
                            && sourceZ >= 0 && sourceZ < depth,
                    "Native rotation point escapes its source grid"
            );
            return switch (this) {
                case ROTATE_NONE -> new GridPoint(sourceX, sourceZ);
                case ROTATE_90 -> new GridPoint(depth - 1 - sourceZ, sourceX);
                case ROTATE_180 -> new GridPoint(width - 1 - sourceX, depth - 1 - sourceZ);
                case ROTATE_270 -> new GridPoint(sourceZ, width - 1 - sourceX);
            };
        }
    }

    /**
     * Orders chunks by x, then z, which sets the TreeMap order of the tile map.
     */
    public record Chunk(int x, int z) implements Comparable<Chunk> {
        @Override
        public int compareTo(Chunk other) {
            int result = Integer.compare(x, other.x);
            return result == 0 ? Integer.compare(z, other.z) : result;
        }
    }

    /**
     * A cell offset inside a rotated grid, either tiles within a footprint or blocks within a 16
     * by 16 chunk.
     */
    public record GridPoint(int x, int z) {}

    public record Placement(
            String padId,
            String ownerId,
            String buildingId,
            String nativeVariantSha256,
            String resourceListRootSha256,
            String transformRootSha256,
            CatalogPlacementTransform.CoordinateFrame frame,
            LostCitiesVerticalPlacement verticalPlacement,
            List<Tile> tiles
    ) {
        /**
         * The compact constructor copies the tile list, so the placement cannot be changed through
         * the caller's list.
         */
        public Placement {
            tiles = List.copyOf(tiles);
        }
    }

    /**
     * The constructor is private, so tiles are only created by compile inside this class.
     */
    public static final class Tile {
        private final String padId;
        private final String buildingId;
        private final String multibuildingId;
        private final String nativeBuildingId;
        private final int sourceTileX;
        private final int sourceTileZ;
        private final Chunk chunk;
        private final Rotation rotation;
        private final LostCitiesVerticalPlacement verticalPlacement;

        private Tile(
                String padId,
                String buildingId,
                String multibuildingId,
                String nativeBuildingId,
                int sourceTileX,
                int sourceTileZ,
                Chunk chunk,
                Rotation rotation,
                LostCitiesVerticalPlacement verticalPlacement
        ) {
            this.padId = padId;
            this.buildingId = buildingId;
            this.multibuildingId = multibuildingId;
            this.nativeBuildingId = nativeBuildingId;
            this.sourceTileX = sourceTileX;
            this.sourceTileZ = sourceTileZ;
            this.chunk = chunk;
            this.rotation = rotation;
            this.verticalPlacement = verticalPlacement;
        }

        public String padId() { return padId; }
        public String buildingId() { return buildingId; }
        public String multibuildingId() { return multibuildingId; }
        public String nativeBuildingId() { return nativeBuildingId; }
        public int sourceTileX() { return sourceTileX; }
        public int sourceTileZ() { return sourceTileZ; }
        public Chunk chunk() { return chunk; }
        public Rotation rotation() { return rotation; }
        public LostCitiesVerticalPlacement verticalPlacement() { return verticalPlacement; }

        /**
         * Turns a block at local (x, y, z) within this tile's 16 by 16 source column into a world
         * position. For chunk (-2,3), a 90 degree turn and local (0,y,5), the rotated cell is
         * (10,0), giving world x -22 and z 48.
         */
        public CatalogPlacementTransform.WorldPosition projectSourceCell(
                int localX,
                int localY,
                int localZ
        ) {
            // project throws unless localX and localZ are in 0..15.
            GridPoint projected = rotation.project(localX, localZ, 16, 16);
            int worldY = Math.addExact(localY, verticalPlacement.absoluteSourceOffsetY());
            // Negative local Y is rejected, and the shifted Y must lie inside the dimension bounds
            // carried by the vertical placement.
            require(
                    localY >= 0
                            && worldY >= verticalPlacement.dimensionMinimumY()
                            && worldY < verticalPlacement.dimensionMaximumYExclusive(),
                    "Native source cell escapes the bound vertical domain"
            );
            return new CatalogPlacementTransform.WorldPosition(
                    Math.addExact(Math.multiplyExact(chunk.x(), 16), projected.x()),
                    worldY,
                    Math.addExact(Math.multiplyExact(chunk.z(), 16), projected.z())
            );
        }
    }

    /**
     * Every validation failure in this class surfaces as IllegalArgumentException with the given
     * message.
     */
    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Wraps one SHA-256 stream; a new instance is made for each root, since finish consumes the
     * digest.
     */
    private static final class Digest {
        private final MessageDigest digest;
        private Digest() {
            try {
                this.digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException exception) {
                // Every Java platform must provide SHA-256, so its absence is treated as
                // impossible rather than as an input error.
                throw new AssertionError(exception);
            }
        }
        private void integer(int value) {
            // ByteBuffer defaults to big-endian, so each integer contributes 4 bytes, most
            // significant first.
            digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(value).array());
        }
        /**
         * Prefixing the UTF-8 byte length keeps "ab" followed by "c" distinct from "a" followed by
         * "bc".
         */
        private void text(String value) {
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            integer(bytes.length);
            digest.update(bytes);
        }
        private String finish() {
            // Produces 64 lowercase hex characters from the 32-byte digest.
            return HexFormat.of().formatHex(digest.digest());
        }
    }
}
