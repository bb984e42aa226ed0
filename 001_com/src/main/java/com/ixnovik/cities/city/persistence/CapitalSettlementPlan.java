/*
 * Stores a capital settlement layout as NBT saved data. For planner revision 14 it also stores a
 * halo ownership selection and five height atlases. Encoding writes capital keys by revision
 * threshold: road exit from 9, per-city ground Y from 15, border contract from 16. Decoding checks
 * exact key sets and tag types at every nesting level, rebuilds the model records, and passes the
 * result through the same constructor that planner output uses, so both paths get the same checks.
 * Chunk sets are stored sorted and packed into longs, and decoding accepts only strictly ascending
 * arrays. Halo plans also carry a SHA-256 root over the halo root and atlas encodings, which is
 * recomputed on load and compared.
 */
package com.ixnovik.cities.city.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.city.model.CapitalCity;
import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityBuildingPlacement;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.CityShape;
import com.ixnovik.cities.city.model.CitySizeClass;
import com.ixnovik.cities.city.model.FlatCapitalBorderContract;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.model.TraderRoadConnection;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnership;
import com.ixnovik.cities.city.surface.FlatCapitalHaloOwnershipCodecV1;
import com.ixnovik.cities.city.surface.FlatCapitalHeightAtlas;
import com.ixnovik.cities.city.surface.FlatCapitalHeightAtlasCodecV1;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Immutable saved-data holder. The only way to build one is the private constructor, reached
 * through from(...) or through decode, so planner output and loaded NBT pass the same halo and
 * atlas checks.
 */
public final class CapitalSettlementPlan extends Port211.CodecSavedData {
    /**
     * Written to the "schema" key and required back unchanged by decode. Changing this string
     * makes every earlier save fail with an unsupported-schema error.
     */
    public static final String SCHEMA = "dtc-cities-capital-settlement-plan-v2";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities",
            "capital_settlement_plan");

    /**
     * Top-level keys of a plan without a halo. Decode compares the whole key set for equality, so
     * one extra or one missing key fails the load instead of being ignored.
     */
    private static final Set<String> FIELDS = Set.of("schema", "planner_revision", "world_seed",
            "catalog_root_sha256", "capital_anchor_root_sha256", "city_policy_root_sha256",
            "native_asset_root_sha256", "structure_policy_root_sha256", "capitals");
    /**
     * The three halo keys are added on top of FIELDS. Decode expects this set only when
     * planner_revision is exactly 14.
     */
    private static final Set<String> HALO_FIELDS = withField(withField(withField(FIELDS,
            "flat_capital_halo"), "flat_capital_height_atlases"), "flat_capital_height_root_sha256");
    /**
     * Capital keys for revisions below 9. Each set below adds exactly one key, and decodeCapital
     * picks the largest set whose revision threshold is met.
     */
    private static final Set<String> LEGACY_CAPITAL_FIELDS = Set.of("id", "biome_role", "center_chunk_x",
            "center_chunk_z", "surface_y", "size_class", "width_chunks", "depth_chunks", "shape",
            "streets", "footpaths", "parking", "plazas", "parks", "buildings", "primary_trader");
    /**
     * Revisions 9 and later add the road exit compound.
     */
    private static final Set<String> CURRENT_CAPITAL_FIELDS = withField(LEGACY_CAPITAL_FIELDS,
            "road_exit");
    /**
     * Revisions 15 and later add an explicit ground Y per city. Older capitals are decoded with 71
     * filled in.
     */
    private static final Set<String> PER_CITY_GROUND_CAPITAL_FIELDS = withField(CURRENT_CAPITAL_FIELDS,
            "city_ground_y");
    /**
     * Revisions 16 and later add the flat border contract compound.
     */
    private static final Set<String> BORDER_CONTRACT_CAPITAL_FIELDS = withField(
            PER_CITY_GROUND_CAPITAL_FIELDS, "flat_border_contract");
    private static final Set<String> ROAD_EXIT_FIELDS = Set.of("street_x", "street_z", "outward_direction");
    /**
     * tile_buildings is one flat list of width × depth strings in x-major order; see
     * decodeBuilding for the index mapping.
     */
    private static final Set<String> BUILDING_FIELDS = Set.of("placement_id", "building_id",
            "multibuilding_id", "category", "top_left_x", "top_left_z", "width_chunks", "depth_chunks",
            "tile_buildings");
    /**
     * inside_capital is an int flag that must be 0 or 1. road_connection is a nested compound
     * checked against ROAD_CONNECTION_FIELDS.
     */
    private static final Set<String> TRADER_FIELDS = Set.of("id", "capital_id", "biome_role",
            "placement_id", "building_id", "trader_anchor_id", "trader_x", "trader_y", "trader_z",
            "entrance_anchor_id", "entrance_x", "entrance_y", "entrance_z", "entrance_direction",
            "frontage_id", "frontage_direction", "road_access_x", "road_access_z",
            "road_connection", "inside_capital", "distance_from_border_blocks");
    /**
     * allowed_rotations and traversal_path are lists. frontage_position, road_edge_position and
     * road_access_position are nested x/y/z compounds checked against BLOCK_POINT_FIELDS.
     */
    private static final Set<String> ROAD_CONNECTION_FIELDS = Set.of("access_anchor_id",
            "required_road_profile_id", "frontage_position", "connection_category", "connector_width",
            "required_lot_width", "distance_to_road_edge", "local_road_surface_y", "allowed_rotations",
            "applied_rotation", "road_edge_position", "road_access_position", "traversal_path");
    private static final Set<String> BLOCK_POINT_FIELDS = Set.of("x", "y", "z");

    /**
     * decode turns a CompoundTag into a plan or an error result, and encode always succeeds.
     * flatXmap joins the two onto the NBT compound codec so the saved-data machinery can use them.
     */
    public static final Codec<CapitalSettlementPlan> CODEC = CompoundTag.CODEC.flatXmap(
            CapitalSettlementPlan::decode, CapitalSettlementPlan::encode);
    /**
     * The default factory always throws, so there is no empty plan. An instance exists only
     * through from(...) or by decoding stored NBT with CODEC.
     */
    public static final Port211.SavedType<CapitalSettlementPlan> TYPE = new Port211.SavedType<>(ID,
            () -> {
                throw new CapitalSettlementPlanBindingException(
                        "Capital settlement plans require a validated deterministic layout");
            },
            CODEC);

    /**
     * Holds the planner revision, world seed, the five source digests and the capital list. The
     * revision decides which optional data must be present.
     */
    private final CapitalSettlementLayout layout;
    /**
     * Present exactly when the layout revision is 14; the constructor enforces this.
     */
    private final Optional<FlatCapitalHaloOwnership.Selection> haloSelection;
    /**
     * In the halo case, entry i describes the same city as entry i of the halo selection's city
     * list, so the order of this list is significant.
     */
    private final List<FlatCapitalHeightAtlas> heightAtlases;
    /**
     * Derived in the constructor from the halo root and the atlas encodings. It is empty exactly
     * when haloSelection is empty.
     */
    private final Optional<String> heightAtlasRootSha256;

    private CapitalSettlementPlan(CapitalSettlementLayout layout,
            Optional<FlatCapitalHaloOwnership.Selection> haloSelection,
            List<FlatCapitalHeightAtlas> heightAtlases) {
        this.layout = Objects.requireNonNull(layout, "capital settlement layout");
        this.haloSelection = Objects.requireNonNull(haloSelection, "capital halo selection");
        // List.copyOf is used so that later changes to the caller's list cannot bypass the checks
        // below.
        this.heightAtlases = List.copyOf(Objects.requireNonNull(heightAtlases, "capital height atlases"));
        // Revision-14 plans carry a halo and exactly five height atlases; other revisions carry neither.
        boolean halo = layout.plannerRevision() == 14;
        // For example, a revision-14 layout with four atlases fails the size test, and a
        // revision-13 layout given a halo fails the first test.
        if (haloSelection.isPresent() != halo
                || heightAtlases.size() != (halo ? 5 : 0)
                || !halo && !heightAtlases.isEmpty()) {
            throw new IllegalArgumentException(halo
                            ? "Revision-14 capital plan needs halo and all five height atlases"
                            : "Legacy capital plan cannot acquire halo or height atlases");
        }
        // Halo-only checks. The selection must match the layout's capital geometry, checked
        // against the selection's own root digest.
        haloSelection.ifPresent(selection -> {
            selection.requireExactLayoutGeometry(layout, selection.rootSha256());
            // The halo's city ground Y must be exactly 71, one below the atlas city plane at 72.
            // This is the same value decodeCapital fills in for capitals from before revision 15.
            if (selection.cityGroundY() + 1 != 72) {
                throw new IllegalArgumentException("Halo ground and atlas city plane differ");
            }
            // Pairs atlas i with halo city i. Shape, center chunk and radius must all match, so
            // swapping two atlases in the list fails here.
            for (int index = 0; index < heightAtlases.size(); index++) {
                FlatCapitalHaloOwnership.City city = selection.cities().get(index);
                FlatCapitalHeightAtlas atlas = heightAtlases.get(index);
                if (!city.shape().equals(atlas.shape())
                        || city.centerChunkX() != atlas.centerChunkX()
                        || city.centerChunkZ() != atlas.centerChunkZ()
                        || city.radiusBlocks() != atlas.budget().radiusBlocks()) {
                    throw new IllegalArgumentException(
                            "Height atlas differs from capital halo geometry at " + index);
                }
            }
        });
        // Computed only after every check has passed, so the stored digest always covers a
        // validated halo and atlas bundle.
        this.heightAtlasRootSha256 = haloSelection.map(
                selection -> bundleRootSha256(selection, heightAtlases));
    }

    /**
     * Builds a plan without a halo. The constructor rejects this for a revision-14 layout.
     */
    public static CapitalSettlementPlan from(CapitalSettlementLayout layout) {
        return new CapitalSettlementPlan(layout, Optional.empty(), List.of());
    }

    /**
     * Builds a halo plan. A null selection fails here with an NPE instead of being treated as no
     * halo.
     */
    public static CapitalSettlementPlan from(CapitalSettlementLayout layout,
            FlatCapitalHaloOwnership.Selection haloSelection,
            List<FlatCapitalHeightAtlas> heightAtlases) {
        return new CapitalSettlementPlan(layout,
                Optional.of(Objects.requireNonNull(haloSelection, "explicit capital halo selection")),
                heightAtlases);
    }

    public CapitalSettlementLayout layout() {
        return layout;
    }
    public Optional<FlatCapitalHaloOwnership.Selection> haloSelection() {
        return haloSelection;
    }
    public List<FlatCapitalHeightAtlas> heightAtlases() {
        return heightAtlases;
    }
    public Optional<String> heightAtlasRootSha256() {
        return heightAtlasRootSha256;
    }
    /**
     * Checks run from the outside in: the key set chosen by revision, the top-level tag types, the
     * schema string, then each capital and the layout, and for revision 14 the halo bundle. Any
     * IllegalArgumentException or NullPointerException inside the try becomes an error result
     * carrying the exception message.
     */
    private static DataResult<CapitalSettlementPlan> decode(CompoundTag compound) {
        // This lenient read only chooses the expected key set. A revision that is not an IntTag
        // counts as 0, selects FIELDS, and then fails the type check below.
        int revision = compound.get("planner_revision") instanceof IntTag
                ? Port211.getInt(compound, "planner_revision").orElse(0)
                : 0;
        boolean halo = revision == 14;
        Set<String> expected = halo ? HALO_FIELDS : FIELDS;
        // For example, a revision-13 compound that still has flat_capital_halo fails here before
        // any field is read.
        if (!compound.getAllKeys().equals(expected)) {
            return DataResult.error(() -> "Capital settlement fields differ; expected="
                    + expected + ", actual=" + compound.getAllKeys());
        }
        // Besides checking types, the final test binds the capitals list used below.
        if (!(compound.get("schema") instanceof StringTag)
                || !(compound.get("planner_revision") instanceof IntTag)
                || !(compound.get("world_seed") instanceof LongTag)
                || !(compound.get("catalog_root_sha256") instanceof StringTag)
                || !(compound.get("capital_anchor_root_sha256") instanceof StringTag)
                || !(compound.get("city_policy_root_sha256") instanceof StringTag)
                || !(compound.get("native_asset_root_sha256") instanceof StringTag)
                || !(compound.get("structure_policy_root_sha256") instanceof StringTag)
                || !(compound.get("capitals") instanceof ListTag capitals)) {
            return DataResult.error(() -> "Capital settlement plan uses incorrect NBT types");
        }
        if (!SCHEMA.equals(Port211.getString(compound, "schema").orElse(""))) {
            return DataResult.error(() -> "Unsupported capital settlement plan schema");
        }
        try {
            int plannerRevision = requiredInt(compound, "planner_revision");
            // These thresholds are the same as in encode, so a capital written at some revision is
            // read back with the key set it was written with.
            boolean capitalRoadConnections = plannerRevision >= 9;
            boolean capitalGroundSurfaces = plannerRevision >= 15;
            boolean borderContracts = plannerRevision >= 16;
            List<CapitalCity> capitalPlan = new ArrayList<>(capitals.size());
            for (int index = 0; index < capitals.size(); index++) {
                if (!(capitals.get(index) instanceof CompoundTag capital)) {
                    throw new IllegalArgumentException("Capital entry is not a CompoundTag");
                }
                capitalPlan.add(decodeCapital(capital, capitalRoadConnections,
                        capitalGroundSurfaces, borderContracts));
            }
            // world_seed is already known to be a LongTag from the type check above.
            CapitalSettlementLayout layout = new CapitalSettlementLayout(plannerRevision,
                    Port211.getLong(compound, "world_seed").orElseThrow(),
                    requiredString(compound, "catalog_root_sha256"),
                    requiredString(compound, "capital_anchor_root_sha256"),
                    requiredString(compound, "city_policy_root_sha256"),
                    requiredString(compound, "native_asset_root_sha256"),
                    requiredString(compound, "structure_policy_root_sha256"),
                    capitalPlan);
            if (!halo) {
                return DataResult.success(from(layout));
            }
            // The HALO_FIELDS check proved these keys exist, but not their types, which are
            // checked here.
            if (!(compound.get("flat_capital_halo") instanceof CompoundTag haloCompound)) {
                throw new IllegalArgumentException("Capital halo is not a compound");
            }
            // The atlas list must hold exactly five entries, the count the constructor requires
            // for revision 14.
            if (!(compound.get("flat_capital_height_atlases") instanceof ListTag atlasList)
                    || !(compound.get("flat_capital_height_root_sha256") instanceof StringTag)
                    || atlasList.size() != 5) {
                throw new IllegalArgumentException("Capital height atlas bundle is incomplete");
            }
            FlatCapitalHaloOwnership.Selection haloSelection =
                    FlatCapitalHaloOwnershipCodecV1.decode(haloCompound);
            List<FlatCapitalHeightAtlas> atlases = new ArrayList<>(atlasList.size());
            for (int index = 0; index < atlasList.size(); index++) {
                if (!(atlasList.get(index) instanceof ByteArrayTag encoded)) {
                    throw new IllegalArgumentException("Capital height atlas is not a byte array");
                }
                // Each atlas blob is decoded bound to the shape, center and radius of the halo
                // city at the same index, so the blob's bounds are checked as it is read.
                FlatCapitalHaloOwnership.City city = haloSelection.cities().get(index);
                atlases.add(FlatCapitalHeightAtlasCodecV1.decodeBoundToRadius(encoded.getAsByteArray(),
                        city.shape(), city.centerChunkX(), city.centerChunkZ(), city.radiusBlocks()));
            }
            // from() runs the constructor checks again and computes the bundle root from the
            // decoded data.
            CapitalSettlementPlan plan = from(layout, haloSelection, atlases);
            // The stored root must equal the recomputed one. For example, changing any byte of an
            // atlas changes the digest and the load fails.
            if (!plan.heightAtlasRootSha256().orElseThrow().equals(
                    requiredString(compound, "flat_capital_height_root_sha256"))) {
                throw new IllegalArgumentException("Capital height atlas bundle root differs");
            }
            return DataResult.success(plan);
        } catch (IllegalArgumentException | NullPointerException exception) {
            return DataResult.error(exception::getMessage);
        }
    }

    /**
     * Picks the capital key set from the three flags: revision 16 and up uses
     * BORDER_CONTRACT_CAPITAL_FIELDS, 15 uses PER_CITY_GROUND, 9 to 14 use CURRENT, and anything
     * lower uses LEGACY.
     */
    private static CapitalCity decodeCapital(CompoundTag compound, boolean capitalRoadConnections,
            boolean capitalGroundSurfaces, boolean borderContracts) {
        requireFields(compound, borderContracts ? BORDER_CONTRACT_CAPITAL_FIELDS
                : capitalGroundSurfaces ? PER_CITY_GROUND_CAPITAL_FIELDS
                : capitalRoadConnections ? CURRENT_CAPITAL_FIELDS : LEGACY_CAPITAL_FIELDS, "capital");
        // The groups are, in order, strings, ints, long arrays, lists and compounds. Once this
        // passes, the casts to LongArrayTag, ListTag and CompoundTag below cannot fail.
        requireTypes(compound,
                Set.of("id", "biome_role", "size_class"),
                capitalGroundSurfaces
                        ? Set.of("center_chunk_x", "center_chunk_z", "surface_y", "city_ground_y",
                                "width_chunks", "depth_chunks")
                        : Set.of("center_chunk_x", "center_chunk_z", "surface_y", "width_chunks",
                                "depth_chunks"),
                Set.of("shape", "streets", "footpaths", "parking", "plazas", "parks"),
                Set.of("buildings"), borderContracts ? Set.of("primary_trader", "road_exit", "flat_border_contract")
                        : capitalRoadConnections ? Set.of("primary_trader", "road_exit") : Set.of("primary_trader"));
        DtcBiomeRole role = role(requiredString(compound, "biome_role"));
        // The shape chunk set, like the five chunk sets below, must hold 1 to 4096 strictly
        // ascending packed chunks.
        CityShape shape = new CityShape(
                CitySizeClass.fromSerializedName(requiredString(compound, "size_class")),
                requiredInt(compound, "width_chunks"), requiredInt(compound, "depth_chunks"),
                decodeChunks((LongArrayTag) compound.get("shape"), "shape"));
        ListTag buildingTags = (ListTag) compound.get("buildings");
        List<CityBuildingPlacement> buildings = new ArrayList<>(buildingTags.size());
        for (Tag tag : buildingTags) {
            if (!(tag instanceof CompoundTag building)) {
                throw new IllegalArgumentException("Capital building is not a CompoundTag");
            }
            buildings.add(decodeBuilding(building));
        }
        return new CapitalCity(requiredString(compound, "id"), role,
                requiredInt(compound, "center_chunk_x"), requiredInt(compound, "center_chunk_z"),
                requiredInt(compound, "surface_y"),
                capitalGroundSurfaces ? requiredInt(compound, "city_ground_y") : 71,
                shape,
                decodeChunks((LongArrayTag) compound.get("streets"), "streets"),
                decodeChunks((LongArrayTag) compound.get("footpaths"), "footpaths"),
                decodeChunks((LongArrayTag) compound.get("parking"), "parking"),
                decodeChunks((LongArrayTag) compound.get("plazas"), "plazas"),
                decodeChunks((LongArrayTag) compound.get("parks"), "parks"), buildings,
                decodeTrader((CompoundTag) compound.get("primary_trader")),
                capitalRoadConnections ? Optional.of(decodeRoadExit((CompoundTag) compound.get("road_exit")))
                        : Optional.empty(), borderContracts
                        ? Optional.of(FlatCapitalBorderContractCodecV1.decode(
                                (CompoundTag) compound.get("flat_border_contract")))
                        : Optional.empty());
    }

    /**
     * Reads the street chunk the capital road leaves from, and the direction pointing away from
     * the city.
     */
    private static CapitalCity.RoadExit decodeRoadExit(CompoundTag compound) {
        requireFields(compound, ROAD_EXIT_FIELDS, "capital road exit");
        requireTypes(compound, Set.of("outward_direction"), Set.of("street_x", "street_z"), Set.of(), Set.of(), Set.of());
        // Direction.valueOf throws IllegalArgumentException for an unknown name, and decode turns
        // that into an error result.
        return new CapitalCity.RoadExit(new CityChunk(requiredInt(compound, "street_x"), requiredInt(compound, "street_z")),
                PrimaryTraderSite.Direction.valueOf(requiredString(compound, "outward_direction")));
    }

    private static CityBuildingPlacement decodeBuilding(CompoundTag compound) {
        requireFields(compound, BUILDING_FIELDS, "capital building");
        requireTypes(compound,
                Set.of("placement_id", "building_id", "multibuilding_id", "category"),
                Set.of("top_left_x", "top_left_z", "width_chunks", "depth_chunks"), Set.of(),
                Set.of("tile_buildings"), Set.of());
        int width = requiredInt(compound, "width_chunks"), depth = requiredInt(compound, "depth_chunks");
        ListTag flattened = (ListTag) compound.get("tile_buildings");
        // multiplyExact throws on int overflow, so a huge width and depth cannot wrap around to a
        // product that matches a short list.
        if (flattened.size() != Math.multiplyExact(width, depth)) {
            throw new IllegalArgumentException("Capital building flattened tile count differs");
        }
        // Rebuilds the x-major grid, where list index = x × depth + z. For example, with width 2
        // and depth 3, index 4 becomes x 1, z 1.
        List<List<String>> tiles = new ArrayList<>(width);
        int tileIndex = 0;
        for (int x = 0; x < width; x++) {
            List<String> row = new ArrayList<>(depth);
            for (int z = 0; z < depth; z++) {
                if (!(flattened.get(tileIndex++) instanceof StringTag tile)) {
                    throw new IllegalArgumentException("Capital building tile is not a StringTag");
                }
                row.add(tile.getAsString());
            }
            // Each row is stored as an immutable copy, so the placement's rows cannot be changed
            // through this builder.
            tiles.add(List.copyOf(row));
        }
        return new CityBuildingPlacement(requiredString(compound, "placement_id"),
                requiredString(compound, "building_id"), requiredString(compound, "multibuilding_id"),
                requiredString(compound, "category"), new CityChunk(requiredInt(compound, "top_left_x"),
                requiredInt(compound, "top_left_z")), width, depth, tiles);
    }

    /**
     * Reads the trader and entrance positions, their directions, the road access chunk and the
     * nested road connection. All keys must be present with exact types.
     */
    private static PrimaryTraderSite decodeTrader(CompoundTag compound) {
        requireFields(compound, TRADER_FIELDS, "primary trader");
        requireTypes(compound, Set.of("id", "capital_id", "biome_role", "placement_id", "building_id",
                        "trader_anchor_id", "entrance_anchor_id", "entrance_direction", "frontage_id", "frontage_direction"),
                Set.of("trader_x", "trader_y", "trader_z", "entrance_x", "entrance_y", "entrance_z",
                        "road_access_x", "road_access_z", "inside_capital", "distance_from_border_blocks"),
                Set.of(), Set.of(), Set.of("road_connection"));
        // Any value other than 0 or 1 is rejected rather than treated as true, so each flag has
        // exactly one stored form.
        int inside = requiredInt(compound, "inside_capital");
        if (inside != 0 && inside != 1) throw new IllegalArgumentException("Primary trader inside flag is not 0/1");
        return new PrimaryTraderSite(requiredString(compound, "id"), requiredString(compound, "capital_id"),
                role(requiredString(compound, "biome_role")), requiredString(compound, "placement_id"),
                requiredString(compound, "building_id"), requiredString(compound, "trader_anchor_id"),
                new CityBlockPoint(requiredInt(compound, "trader_x"), requiredInt(compound, "trader_y"),
                        requiredInt(compound, "trader_z")),
                requiredString(compound, "entrance_anchor_id"), new CityBlockPoint(requiredInt(compound, "entrance_x"),
                requiredInt(compound, "entrance_y"), requiredInt(compound, "entrance_z")),
                PrimaryTraderSite.Direction.valueOf(requiredString(compound, "entrance_direction")),
                requiredString(compound, "frontage_id"),
                PrimaryTraderSite.Direction.valueOf(requiredString(compound, "frontage_direction")),
                new CityChunk(requiredInt(compound, "road_access_x"), requiredInt(compound, "road_access_z")),
                decodeRoadConnection((CompoundTag) compound.get("road_connection")),
                inside == 1, requiredInt(compound, "distance_from_border_blocks"));
    }

    /**
     * Reads the road connection, including its rotation set and the block path from the frontage
     * to the road.
     */
    private static TraderRoadConnection decodeRoadConnection(CompoundTag compound) {
        requireFields(compound, ROAD_CONNECTION_FIELDS, "trader road connection");
        requireTypes(compound,
                Set.of("access_anchor_id", "required_road_profile_id", "connection_category", "applied_rotation"),
                Set.of("connector_width", "required_lot_width", "distance_to_road_edge", "local_road_surface_y"),
                Set.of(), Set.of("allowed_rotations", "traversal_path"),
                Set.of("frontage_position", "road_edge_position", "road_access_position"));
        Set<PrimaryTraderSite.Direction> allowedRotations = decodeDirections(
                (ListTag) compound.get("allowed_rotations"));
        ListTag traversalTags = (ListTag) compound.get("traversal_path");
        // The path must have between 2 and 256 points, so at least a start and an end. For
        // example, a single-point path is rejected.
        if (traversalTags.size() < 2 || traversalTags.size() > 256) {
            throw new IllegalArgumentException("Trader traversal path has invalid cardinality");
        }
        List<CityBlockPoint> traversalPath = new ArrayList<>(traversalTags.size());
        for (Tag tag : traversalTags) {
            if (!(tag instanceof CompoundTag point)) {
                throw new IllegalArgumentException("Trader traversal path entry is not a CompoundTag");
            }
            traversalPath.add(decodeBlockPoint(point, "trader traversal path point"));
        }
        return new TraderRoadConnection(
                requiredString(compound, "access_anchor_id"),
                requiredString(compound, "required_road_profile_id"),
                decodeBlockPoint((CompoundTag) compound.get("frontage_position"), "frontage position"),
                requiredString(compound, "connection_category"),
                requiredInt(compound, "connector_width"),
                requiredInt(compound, "required_lot_width"),
                requiredInt(compound, "distance_to_road_edge"),
                requiredInt(compound, "local_road_surface_y"),
                allowedRotations,
                PrimaryTraderSite.Direction.valueOf(requiredString(compound, "applied_rotation")),
                decodeBlockPoint((CompoundTag) compound.get("road_edge_position"), "road-edge position"),
                decodeBlockPoint((CompoundTag) compound.get("road_access_position"), "road-access position"),
                traversalPath);
    }

    /**
     * Ordinals must strictly increase, which rules out duplicates and fixes a single order.
     * encodeRoadConnection writes in values() order, so its output always passes. An empty list
     * gives an empty set.
     */
    private static Set<PrimaryTraderSite.Direction> decodeDirections(ListTag tags) {
        Set<PrimaryTraderSite.Direction> directions = new LinkedHashSet<>();
        int lastOrdinal = -1;
        for (Tag tag : tags) {
            if (!(tag instanceof StringTag direction)) {
                throw new IllegalArgumentException("Allowed rotation is not a StringTag");
            }
            PrimaryTraderSite.Direction value = PrimaryTraderSite.Direction.valueOf(direction.getAsString());
            if (value.ordinal() <= lastOrdinal || !directions.add(value)) {
                throw new IllegalArgumentException("Allowed rotations are not canonical");
            }
            lastOrdinal = value.ordinal();
        }
        return Set.copyOf(directions);
    }

    /**
     * Reads an x/y/z compound; label names the point in error messages.
     */
    private static CityBlockPoint decodeBlockPoint(CompoundTag point, String label) {
        requireFields(point, BLOCK_POINT_FIELDS, label);
        requireTypes(point, Set.of(), Set.of("x", "y", "z"), Set.of(), Set.of(), Set.of());
        return new CityBlockPoint(requiredInt(point, "x"), requiredInt(point, "y"),
                requiredInt(point, "z"));
    }

    /**
     * Writes top-level keys, then capitals using the same revision thresholds as decode, then halo
     * keys only when a selection exists. This keeps each written key set equal to the one decode
     * expects for that revision.
     */
    private static DataResult<CompoundTag> encode(CapitalSettlementPlan settlementLayout) {
        CompoundTag compound = new CompoundTag();
        CapitalSettlementLayout layout = settlementLayout.layout;
        compound.putString("schema", SCHEMA);
        compound.putInt("planner_revision", layout.plannerRevision());
        compound.putLong("world_seed", layout.worldSeed());
        compound.putString("catalog_root_sha256", layout.catalogRootSha256());
        compound.putString("capital_anchor_root_sha256", layout.capitalAnchorRootSha256());
        compound.putString("city_policy_root_sha256", layout.cityPolicyRootSha256());
        compound.putString("native_asset_root_sha256", layout.nativeAssetRootSha256());
        compound.putString("structure_policy_root_sha256", layout.structurePolicyRootSha256());
        ListTag capitals = new ListTag();
        boolean capitalRoadConnections = layout.plannerRevision() >= 9;
        boolean capitalGroundSurfaces = layout.plannerRevision() >= 15;
        boolean borderContracts = layout.plannerRevision() >= 16;
        for (CapitalCity capital : layout.capitals()) {
            capitals.add(encodeCapital(capital, capitalRoadConnections, capitalGroundSurfaces, borderContracts));
        }
        compound.put("capitals", capitals);
        // The halo keys are written only for revision-14 plans, matching the HALO_FIELDS choice in
        // decode.
        settlementLayout.haloSelection.ifPresent(selection -> {
            compound.put("flat_capital_halo", FlatCapitalHaloOwnershipCodecV1.encode(selection));
            ListTag atlases = new ListTag();
            for (FlatCapitalHeightAtlas atlas : settlementLayout.heightAtlases) {
                atlases.add(new ByteArrayTag(FlatCapitalHeightAtlasCodecV1.encode(atlas)));
            }
            compound.put("flat_capital_height_atlases", atlases);
            // The cached root is written; decode recomputes it and compares the two.
            compound.putString("flat_capital_height_root_sha256",
                    settlementLayout.heightAtlasRootSha256().orElseThrow());
        });
        return DataResult.success(compound);
    }

    /**
     * The digest input is a fixed domain string, then the bytes decoded from the halo root's hex,
     * then for each atlas in list order a length prefix followed by its encoding. Reordering the
     * atlases therefore changes the result.
     */
    private static String bundleRootSha256(FlatCapitalHaloOwnership.Selection selection,
            List<FlatCapitalHeightAtlas> atlases) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update("dtc-cities-flat-capital-height-bundle-v1".getBytes(StandardCharsets.UTF_8));
            digest.update(HexFormat.of().parseHex(selection.rootSha256()));
            for (FlatCapitalHeightAtlas atlas : atlases) {
                byte[] encoded = FlatCapitalHeightAtlasCodecV1.encode(atlas);
                // The 4-byte big-endian length keeps atlas boundaries in the hash; for example, a
                // 300-byte atlas is prefixed with 00 00 01 2C. Without it, moving bytes from one
                // atlas to the next could give the same digest.
                digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(encoded.length).array());
                digest.update(encoded);
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // A standard Java runtime must provide SHA-256, so this branch turns the checked
            // exception into an unchecked one.
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }

    /**
     * Writes the capital keys in the same revision-gated pattern that decodeCapital reads back.
     */
    private static CompoundTag encodeCapital(CapitalCity capital,
            boolean capitalRoadConnections, boolean capitalGroundSurfaces, boolean borderContracts) {
        CompoundTag compound = new CompoundTag();
        compound.putString("id", capital.id());
        // Writes the identifier string; role() in decode maps it back by matching identifier
        // strings.
        compound.putString("biome_role", capital.biomeRole().identifier().toString());
        compound.putInt("center_chunk_x", capital.centerChunkX());
        compound.putInt("center_chunk_z", capital.centerChunkZ());
        compound.putInt("surface_y", capital.surfaceY());
        if (capitalGroundSurfaces) compound.putInt("city_ground_y", capital.cityGroundY());
        compound.putString("size_class", capital.shape().sizeClass().serializedName());
        compound.putInt("width_chunks", capital.shape().widthChunks());
        compound.putInt("depth_chunks", capital.shape().depthChunks());
        compound.put("shape", encodeChunks(capital.shape().chunks()));
        compound.put("streets", encodeChunks(capital.streets()));
        compound.put("footpaths", encodeChunks(capital.footpaths()));
        compound.put("parking", encodeChunks(capital.parking()));
        compound.put("plazas", encodeChunks(capital.plazas()));
        compound.put("parks", encodeChunks(capital.parks()));
        ListTag buildings = new ListTag();
        for (CityBuildingPlacement building : capital.buildings()) buildings.add(encodeBuilding(building));
        compound.put("buildings", buildings);
        compound.put("primary_trader", encodeTrader(capital.primaryTrader()));
        // From revision 9 a road exit is required; a capital without one throws
        // NoSuchElementException here instead of writing a plan that could not be read back.
        if (capitalRoadConnections) compound.put("road_exit", encodeRoadExit(capital.roadExit().orElseThrow()));
        if (borderContracts) {
            FlatCapitalBorderContract contract = capital.borderContract().orElseThrow();
            // The contract is checked against this capital before it is written, so a contract
            // that belongs to another city is never saved.
            contract.requireExactCity(capital);
            compound.put("flat_border_contract", FlatCapitalBorderContractCodecV1.encode(contract));
        }
        return compound;
    }

    private static CompoundTag encodeRoadExit(CapitalCity.RoadExit roadExit) {
        CompoundTag compound = new CompoundTag();
        compound.putInt("street_x", roadExit.streetChunk().x());
        compound.putInt("street_z", roadExit.streetChunk().z());
        compound.putString("outward_direction", roadExit.outwardDirection().name());
        return compound;
    }

    /**
     * Writes the building's ids, category, top-left chunk, size and flattened tile list.
     */
    private static CompoundTag encodeBuilding(CityBuildingPlacement building) {
        CompoundTag compound = new CompoundTag();
        compound.putString("placement_id", building.placementId());
        compound.putString("building_id", building.buildingId());
        compound.putString("multibuilding_id", building.multibuildingId());
        compound.putString("category", building.category());
        compound.putInt("top_left_x", building.topLeft().x());
        compound.putInt("top_left_z", building.topLeft().z());
        compound.putInt("width_chunks", building.widthChunks());
        compound.putInt("depth_chunks", building.depthChunks());
        ListTag tiles = new ListTag();
        // Writes x-major with z inner, the exact order decodeBuilding uses to rebuild the grid.
        for (int x = 0; x < building.widthChunks(); x++) {
            for (int z = 0; z < building.depthChunks(); z++) {
                tiles.add(StringTag.valueOf(building.tileBuildings().get(x).get(z)));
            }
        }
        compound.put("tile_buildings", tiles);
        return compound;
    }

    /**
     * Writes every trader field; inside_capital is stored as the int 1 or 0.
     */
    private static CompoundTag encodeTrader(PrimaryTraderSite trader) {
        CompoundTag compound = new CompoundTag();
        compound.putString("id", trader.id());
        compound.putString("capital_id", trader.capitalId());
        compound.putString("biome_role", trader.biomeRole().identifier().toString());
        compound.putString("placement_id", trader.placementId());
        compound.putString("building_id", trader.buildingId());
        compound.putString("trader_anchor_id", trader.traderAnchorId());
        compound.putInt("trader_x", trader.traderPosition().x());
        compound.putInt("trader_y", trader.traderPosition().y());
        compound.putInt("trader_z", trader.traderPosition().z());
        compound.putString("entrance_anchor_id", trader.entranceAnchorId());
        compound.putInt("entrance_x", trader.entrancePosition().x());
        compound.putInt("entrance_y", trader.entrancePosition().y());
        compound.putInt("entrance_z", trader.entrancePosition().z());
        compound.putString("entrance_direction", trader.entranceDirection().name());
        compound.putString("frontage_id", trader.frontageId());
        compound.putString("frontage_direction", trader.frontageDirection().name());
        compound.putInt("road_access_x", trader.roadAccessChunk().x());
        compound.putInt("road_access_z", trader.roadAccessChunk().z());
        compound.put("road_connection", encodeRoadConnection(trader.roadConnection()));
        compound.putInt("inside_capital", trader.insideCapital() ? 1 : 0);
        compound.putInt("distance_from_border_blocks", trader.distanceFromBorderBlocks());
        return compound;
    }

    private static CompoundTag encodeRoadConnection(TraderRoadConnection connection) {
        CompoundTag compound = new CompoundTag();
        compound.putString("access_anchor_id", connection.accessAnchorId());
        compound.putString("required_road_profile_id", connection.requiredRoadProfileId());
        compound.put("frontage_position", encodeBlockPoint(connection.frontagePosition()));
        compound.putString("connection_category", connection.connectionCategory());
        compound.putInt("connector_width", connection.connectorWidth());
        compound.putInt("required_lot_width", connection.requiredLotWidth());
        compound.putInt("distance_to_road_edge", connection.distanceToRoadEdge());
        compound.putInt("local_road_surface_y", connection.localRoadSurfaceY());
        // Iterating values() writes the names in ordinal order, the only order decodeDirections
        // accepts, whatever the iteration order of the stored set.
        ListTag allowedRotations = new ListTag();
        for (PrimaryTraderSite.Direction direction : PrimaryTraderSite.Direction.values()) {
            if (connection.allowedRotations().contains(direction)) {
                allowedRotations.add(StringTag.valueOf(direction.name()));
            }
        }
        compound.put("allowed_rotations", allowedRotations);
        compound.putString("applied_rotation", connection.appliedRotation().name());
        compound.put("road_edge_position", encodeBlockPoint(connection.roadEdgePosition()));
        compound.put("road_access_position", encodeBlockPoint(connection.roadAccessPosition()));
        ListTag traversalPath = new ListTag();
        for (CityBlockPoint point : connection.traversalPath()) {
            traversalPath.add(encodeBlockPoint(point));
        }
        compound.put("traversal_path", traversalPath);
        return compound;
    }

    private static CompoundTag encodeBlockPoint(CityBlockPoint point) {
        CompoundTag compound = new CompoundTag();
        compound.putInt("x", point.x());
        compound.putInt("y", point.y());
        compound.putInt("z", point.z());
        return compound;
    }

    /**
     * Sorting by CityChunk's natural order produces the strictly ascending sequence decodeChunks
     * checks with compareTo.
     */
    private static LongArrayTag encodeChunks(java.util.Set<CityChunk> chunks) {
        long[] packed = chunks.stream().sorted().mapToLong(CapitalSettlementPlan::pack).toArray();
        return new LongArrayTag(packed);
    }

    private static java.util.Set<CityChunk> decodeChunks(LongArrayTag tag, String name) {
        long[] packed = tag.getAsLongArray();
        // Each chunk set must hold between 1 and 4096 entries; an empty array fails here.
        if (packed.length == 0 || packed.length > 4096) {
            throw new IllegalArgumentException("Capital " + name + " has invalid cardinality");
        }
        java.util.Set<CityChunk> chunks = new java.util.LinkedHashSet<>();
        CityChunk previous = null;
        for (long value : packed) {
            CityChunk chunk = unpack(value);
            // Each chunk must compare strictly greater than the one before it, so both duplicates
            // and unsorted arrays fail.
            if (previous != null && previous.compareTo(chunk) >= 0) {
                throw new IllegalArgumentException("Capital " + name + " is not canonical");
            }
            chunks.add(chunk);
            previous = chunk;
        }
        return java.util.Set.copyOf(chunks);
    }

    // Chunk x goes into the high 32 bits, chunk z into the low 32 bits.
    private static long pack(CityChunk chunk) {
        // Masking z stops a negative z from sign-extending over x. For example, chunk (1, -1)
        // packs to 0x00000001_FFFFFFFF.
        return ((long) chunk.x() << 32) | (chunk.z() & 0xffff_ffffL);
    }
    /**
     * The arithmetic shift restores a negative x, and the int cast keeps the low 32 bits as z. For
     * example, 0x00000001_FFFFFFFF unpacks back to (1, -1).
     */
    private static CityChunk unpack(long value) {
        return new CityChunk((int) (value >> 32), (int) value);
    }
    /**
     * Used only to build the static key sets. A repeated field throws while the class is
     * initializing, and the result is immutable.
     */
    private static Set<String> withField(Set<String> fields, String field) {
        java.util.LinkedHashSet<String> expanded = new java.util.LinkedHashSet<>(fields);
        if (!expanded.add(field)) throw new IllegalArgumentException("Duplicate capital-plan field " + field);
        return Set.copyOf(expanded);
    }
    /**
     * Requires exact key-set equality, so both extra and missing keys fail, and the message lists
     * the two sets.
     */
    private static void requireFields(CompoundTag compound, Set<String> expected, String label) {
        if (!compound.getAllKeys().equals(expected)) {
            throw new IllegalArgumentException(label + " fields differ; expected=" + expected + ", actual=" + compound.getAllKeys());
        }
    }

    /**
     * Each key is tested with instanceof, so a missing key (null) fails the same way as a wrong
     * tag type.
     */
    private static void requireTypes(CompoundTag compound, Set<String> strings, Set<String> ints,
            Set<String> longArrays, Set<String> lists, Set<String> compounds) {
        for (String key : strings) if (!(compound.get(key) instanceof StringTag)) throw new IllegalArgumentException(key + " is not a StringTag");
        for (String key : ints) if (!(compound.get(key) instanceof IntTag)) throw new IllegalArgumentException(key + " is not an IntTag");
        for (String key : longArrays) if (!(compound.get(key) instanceof LongArrayTag)) throw new IllegalArgumentException(key + " is not a LongArrayTag");
        for (String key : lists) if (!(compound.get(key) instanceof ListTag)) throw new IllegalArgumentException(key + " is not a ListTag");
        for (String key : compounds) if (!(compound.get(key) instanceof CompoundTag)) throw new IllegalArgumentException(key + " is not a CompoundTag");
    }

    /**
     * Linear search over DtcBiomeRole.ordered() by identifier string. An unknown string throws
     * IllegalArgumentException, which decode reports as an error.
     */
    private static DtcBiomeRole role(String raw) {
        return DtcBiomeRole.ordered().stream()
                .filter(role -> role.identifier().toString().equals(raw)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown DTC biome role " + raw));
    }
    private static String requiredString(CompoundTag compound, String key) { return Port211.getString(compound, key).orElseThrow(); }
    private static int requiredInt(CompoundTag compound, String key) { return Port211.getInt(compound, key).orElseThrow(); }

    /**
     * The atlases are compared through the digest of their encodings, not element by element.
     * Plans with the same layout and halo but different atlas bytes have different roots.
     */
    @Override
    public boolean equals(Object object) {
        return object instanceof CapitalSettlementPlan other
                && layout.equals(other.layout)
                && haloSelection.equals(other.haloSelection)
                && heightAtlasRootSha256().equals(other.heightAtlasRootSha256());
    }
    /**
     * Uses the same three values as equals, so equal plans always have equal hash codes.
     */
    @Override public int hashCode() { return Objects.hash(layout, haloSelection, heightAtlasRootSha256()); }
}
