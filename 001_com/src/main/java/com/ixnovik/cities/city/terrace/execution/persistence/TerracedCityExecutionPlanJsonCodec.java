/*
 * Converts an execution plan into a bounded UTF-8 JSON document and rebuilds one from such bytes,
 * checking everything on input. encode checks the plan's element totals, then streams a fixed
 * field order through a Gson JsonWriter into a size-capped buffer, and embeds the recomputed
 * digest of the identity, of each placement and chunk, and of the whole plan. decode works in
 * stages: strict UTF-8 decoding, a streaming scan for size, depth, cardinality and duplicate-name
 * limits, a tree parse, then exact field-set checks and typed reads of every nested object. Each
 * rebuilt part must reproduce its stored digest, so an edited value fails at the innermost level
 * that changed.
 */
package com.ixnovik.cities.city.terrace.execution.persistence;

import com.ixnovik.cities.city.terrace.execution.LostCitiesVerticalPlacement;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.BlockWrite;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.BuildingPlacementElevation;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.CatalogBinding;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.ChunkExecution;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.ExecutionIdentity;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.LostCitiesBinding;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.LostCitiesTransform;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftMirror;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.MinecraftRotation;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.NativeAssetBinding;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.NativeTileAction;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.PlacementRole;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.ProtectedVoxelSpan;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.TileBinding;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.Voxel;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.WriteMode;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan.WriteOperation;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Bounded strict development JSON codec for {@link TerracedCityExecutionPlan}.
 *
 * <p>Decoding validates the complete semantic model before returning, including every child root
 * and the embedded plan root.  Standard JSON has no integer range, so numbers are only interpreted
 * as Java primitives after the token and value budgets have been satisfied.
 *
 * <p>The codec enforces one normalized representation: canonical base-10 integers, no BOM,
 * UTF-8 only, no duplicate object names, no trailing content, no non-finite numeric extensions and
 * no comments. Every canonical root is recomputed after each bounded reconstruction rather than
 * trusting embedded digest claims.
 *
 * <p>{@link #STAGE} remains {@code DEVELOPMENT_BOUNDED_JSON} and {@link #RUNTIME_ELIGIBLE}
 * remains false.
 */
public final class TerracedCityExecutionPlanJsonCodec
{
    /**
     * Written as the top-level schema member and required verbatim on decode; any other schema
     * string is rejected before a nested object is read.
     */
    public static final String SCHEMA = "dtc-cities:terraced-city-execution-plan-development-json:v4";
    /**
     * Emitted as a JSON integer and matched through requireInt, so the text must be exactly the
     * canonical form; "4.0" or "04" fail the canonical-integer pattern before the value is
     * compared.
     */
    public static final int SCHEMA_VERSION = 4;
    public static final String STAGE = "DEVELOPMENT_BOUNDED_JSON";
    /**
     * decode throws when runtime_eligible is true, so a persisted document cannot switch this flag
     * on.
     */
    public static final boolean RUNTIME_ELIGIBLE = false;
    /**
     * 32 * 1024 * 1024 = 33,554,432 bytes. It caps the encoder's output stream, and strictUtf8
     * checks input bytes against it before any character decoding starts.
     */
    public static final int MAX_JSON_BYTES = 32 * 1024 * 1024;

    /**
     * A total over the whole plan, not per chunk: enforceCodecBudgets sums writes across all
     * chunks, and ScanBudget counts every member of every array named "writes". The smaller
     * per-array cap lives in ArrayKind.WRITES.
     */
    public static final int MAX_PERSISTED_WRITES = 65536;
    /**
     * Total tile bindings over all placements; each single tiles array is further held to the
     * ArrayKind.TILES cap of min(4096, 16384) = 4096.
     */
    public static final int MAX_PERSISTED_TILES = 16384;
    /**
     * Total over all chunks; since each chunk holds at most one native tile action, this also caps
     * how many chunks can carry one.
     */
    public static final int MAX_PERSISTED_NATIVE_TILE_ACTIONS = 16384;
    /**
     * Total protected spans over all chunks; one chunk may hold at most min(512, 16384) = 512 of
     * them.
     */
    public static final int MAX_PERSISTED_PROTECTED_SPANS = 16384;

    /**
     * Depth counts from the root value at 0. A block write's fields sit at depth 5 (root members
     * 1, chunks elements 2, chunk members 3, writes elements 4, write members 5), and a value at
     * depth 17 makes scanValue throw before recursing further.
     */
    private static final int MAX_NESTING_DEPTH = 16;
    /**
     * Every scanned value and every member name costs one token, which bounds scan work for
     * documents made of very many tiny values that would pass the byte limit.
     */
    private static final int MAX_JSON_TOKENS = 8 * 1024 * 1024;
    /**
     * Measured with String.length after Gson unescapes the name, so the count is in UTF-16 units,
     * not bytes.
     */
    private static final int MAX_MEMBER_NAME_CHARACTERS = 128;
    /**
     * Applies to every string value after unescaping, including states, owners and ids; digests at
     * 64 characters fit well inside it.
     */
    private static final int MAX_STRING_CHARACTERS = 1024;
    /**
     * Checked against the raw number literal, so a 33-character number fails here even before it
     * reaches the canonical-integer check.
     */
    private static final int MAX_NUMBER_CHARACTERS = 32;
    /**
     * Used for arrays whose member name is none of the six plan arrays, and for any array nested
     * directly in another array.
     */
    private static final int MAX_GENERIC_ARRAY_MEMBERS = 8192;
    /**
     * Written into the lost_cities version member on encode.
     */
    private static final String LOST_CITIES_BINDING_KIND = "semantic-roots-v1";

    /**
     * Accepts 0 or an optionally negative digit run with no leading zero, so "-0", "007", "+5",
     * "1.0" and "1e2" are all rejected.
     */
    private static final Pattern CANONICAL_INTEGER = Pattern.compile("0|-?[1-9][0-9]*");
    /**
     * Exactly 64 lowercase hex characters; an uppercase digest fails requireDigest.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");

    /**
     * Compared as whole sets by requireExactFields, so a missing member and an extra member both
     * fail, while member order in the document does not matter.
     */
    private static final Set<String> ROOT_FIELDS = Set.of(
        "schema", "schema_version", "stage", "runtime_eligible", "execution_plan_schema",
        "identity", "building_placements", "chunks", "execution_plan_root_sha256");
    /**
     * "catalog", "native_assets" and "lost_cities" name nested objects that are checked against
     * their own field sets in readIdentity.
     */
    private static final Set<String> IDENTITY_FIELDS = Set.of(
        "world_seed", "dimension_id", "minimum_y", "maximum_y_exclusive", "city_id",
        "parent_layout_root_sha256", "catalog", "native_assets", "supplemental_registry_root_sha256",
        "terrace_material_palette_root_sha256", "lost_cities", "terrain_root_sha256",
        "corridor_root_sha256", "engineering_root_sha256", "identity_root_sha256");
    private static final Set<String> CATALOG_FIELDS = Set.of(
        "catalog_id", "generation", "root_sha256");
    private static final Set<String> NATIVE_ASSET_FIELDS = Set.of("contract_id", "root_sha256");
    private static final Set<String> LOST_CITIES_FIELDS = Set.of(
        "version", "runtime_root_sha256", "materialization_root_sha256");
    /**
     * These vertical fields sit flat inside each placement and native tile action object, not in a
     * nested object. Seven are inputs to LostCitiesVerticalPlacement.derive, and the other eight
     * are derived values that readVertical rechecks.
     */
    private static final Set<String> VERTICAL_FIELDS = Set.of(
        "ground_level", "pad_first_free_y", "road_surface_world_y",
        "authored_road_surface_y", "source_minimum_y", "source_maximum_y",
        "dimension_minimum_y", "dimension_maximum_y_exclusive", "native_city_level",
        "native_base_y", "residual_y", "absolute_source_offset_y", "native_part_offset_delta_y",
        "translated_source_minimum_y", "translated_source_maximum_y");
    /**
     * Built by fields() as a union, so a placement object must carry exactly these 13 names plus
     * the 15 vertical names, 28 in all.
     */
    private static final Set<String> PLACEMENT_FIELDS = fields(Set.of(
        "placement_id", "building_id", "multibuilding_id", "native_asset_id",
        "native_asset_root_sha256", "pad_id", "origin_chunk_x", "origin_chunk_z",
        "source_width_tiles", "source_depth_tiles", "transform",
        "tiles", "placement_root_sha256"), VERTICAL_FIELDS);
    /**
     * A tile's native_part_offset_delta_y is read as a plain int; readVertical does not check it,
     * because tiles carry no vertical fields.
     */
    private static final Set<String> TILE_FIELDS = Set.of(
        "multibuilding_id", "native_building_id", "source_tile_x", "source_tile_z",
        "transformed_tile_x", "transformed_tile_z", "world_chunk_x", "world_chunk_z",
        "transform", "native_part_offset_delta_y");
    /**
     * Digest, coordinates and the three child arrays; the chunk digest is compared after all three
     * arrays are rebuilt.
     */
    private static final Set<String> CHUNK_FIELDS = Set.of(
        "chunk_x", "chunk_z", "native_tile_actions", "writes", "protected_spans",
        "chunk_root_sha256");
    /**
     * Same union as placements: 13 action names plus the 15 vertical names, 28 required members.
     */
    private static final Set<String> NATIVE_ACTION_FIELDS = fields(Set.of(
        "placement_id", "multibuilding_id", "native_building_id", "native_asset_id",
        "native_asset_root_sha256", "pad_id", "source_tile_x", "source_tile_z",
        "transformed_tile_x", "transformed_tile_z", "world_chunk_x", "world_chunk_z",
        "transform"), VERTICAL_FIELDS);
    /**
     * supplemental_variant_id must be present even when it holds null; requireOptionalString tells
     * a missing member apart from a null one.
     */
    private static final Set<String> WRITE_FIELDS = Set.of(
        "x", "y", "z", "operation", "resolved_state", "owner", "semantic_kind", "placement_role",
        "mode", "supplemental_variant_id", "minecraft_mirror", "minecraft_rotation",
        "has_block_entity_data", "contains_fluid", "requires_scheduled_tick");
    /**
     * The span's minimum and maximum corners are stored as six flat integers and rebuilt into two
     * Voxel values by readSpan.
     */
    private static final Set<String> SPAN_FIELDS = Set.of(
        "protection_id", "minimum_x", "minimum_y", "minimum_z",
        "maximum_x", "maximum_y", "maximum_z", "owner", "semantic_kind");

    /**
     * Static-only holder; it is never instantiated.
     */
    private TerracedCityExecutionPlanJsonCodec()
    {
    }

    /**
     * Returns a fresh UTF-8 byte array; a plan over the persisted totals or over the byte cap
     * raises IllegalArgumentException, and other writer failures raise IllegalStateException.
     */
    public static byte[] encode(final TerracedCityExecutionPlan plan)
    {
        Objects.requireNonNull(plan, "execution plan");
        // Checking totals first rejects an oversized plan before any bytes are produced, and it
        // applies the same limits decode enforces, so every encoded plan stays within those
        // limits.
        enforceCodecBudgets(plan);
        // The byte cap is enforced while writing, so a plan that would serialize past 32 MiB fails
        // early instead of filling memory.
        final BoundedOutputStream bytes = new BoundedOutputStream(MAX_JSON_BYTES);
        // try-with-resources closes the writer, which flushes the OutputStreamWriter's buffered
        // characters into bytes; without that close the copied array could be missing its tail. A
        // size overflow raised during that final flush is caught by the same handler.
        try (JsonWriter writer = new JsonWriter(new OutputStreamWriter(bytes, StandardCharsets.UTF_8)))
        {
            // Non-lenient mode makes JsonWriter refuse non-finite numbers and more than one
            // top-level value, matching the strictness decode expects.
            writer.setLenient(false);
            writePlan(writer, plan);
        }
        catch (SizeLimitIOException exception)
        {
            throw new IllegalArgumentException("Execution-plan JSON exceeds byte budget", exception);
        }
        catch (IOException exception)
        {
            throw new IllegalStateException("Could not encode execution-plan JSON", exception);
        }
        final byte[] encoded = bytes.toByteArray();
        // An empty result would mean the writer produced nothing; decode rejects the same empty
        // and oversized ranges, so encode output is always a decodable size.
        if (encoded.length == 0 || encoded.length > MAX_JSON_BYTES)
        {
            throw new IllegalArgumentException("Execution-plan JSON size is outside bounds");
        }
        return encoded;
    }

    /**
     * Any malformed, oversized, non-canonical or digest-mismatched input raises
     * IllegalArgumentException; a plan is returned only after every layer has been rebuilt and
     * matched.
     */
    public static TerracedCityExecutionPlan decode(final byte[] encoded)
    {
        // strictUtf8 validates bytes and BOM, then strictObject scans budgets before building the
        // Gson tree, so no tree is allocated for input that breaks a limit.
        final JsonObject root = strictObject(strictUtf8(encoded));
        // The member set is checked before any value is read, so an unknown or missing top-level
        // member is reported ahead of type errors.
        requireExactFields(root, ROOT_FIELDS, "execution-plan root");
        requireString(root, "schema", SCHEMA);
        requireInt(root, "schema_version", SCHEMA_VERSION);
        requireString(root, "stage", STAGE);
        // requireBoolean also rejects a non-boolean value, so only the literal false gets through.
        if (requireBoolean(root, "runtime_eligible"))
        {
            throw new IllegalArgumentException("runtime_eligible has an unsupported value");
        }
        requireString(
            root,
            "execution_plan_schema",
            "dtc-cities:terraced-city-execution-plan:v4");

        // The identity is rebuilt and its own digest is checked inside readIdentity, before any
        // placement is read.
        final ExecutionIdentity identity = readIdentity(requireObject(root, "identity"));
        // Between 0 and 4096 placements; the same 4096 figure is the scan-time cap in
        // ArrayKind.BUILDING_PLACEMENTS, so both passes agree on the limit.
        final List<BuildingPlacementElevation> placements = readPlacements(requireArray(
            root,
            "building_placements",
            0,
            4096));
        // At least one chunk is required, and the upper bound of 8192 matches ArrayKind.CHUNKS.
        final List<ChunkExecution> chunks = readChunks(requireArray(
            root,
            "chunks",
            1,
            8192));
        final TerracedCityExecutionPlan plan = new TerracedCityExecutionPlan(identity, placements, chunks);
        // Rechecks the plan-wide totals on the rebuilt model, so the summed limits hold whatever
        // the JSON array names were during scanning.
        enforceCodecBudgets(plan);
        // The plan digest is recomputed from the rebuilt parts and must equal the stored one; a
        // stale stored digest is rejected even when every child digest matched.
        requireRootEquals(
            requireDigest(root, "execution_plan_root_sha256"),
            plan.canonicalRootSha256(),
            "execution plan");
        return plan;
    }

    /**
     * Writes members in one fixed order; decode does not depend on that order, but a fixed order
     * gives identical bytes for equal plans.
     */
    private static void writePlan(final JsonWriter writer, final TerracedCityExecutionPlan plan)
        throws IOException
    {
        writer.beginObject();
        writer.name("schema").value(SCHEMA);
        // Cast to long so the int goes through JsonWriter's integer overload and is written
        // without a fraction.
        writer.name("schema_version").value((long) SCHEMA_VERSION);
        writer.name("stage").value(STAGE);
        // Always false, which is the only value decode accepts.
        writer.name("runtime_eligible").value(false);
        writer.name("execution_plan_schema").value("dtc-cities:terraced-city-execution-plan:v4");
        writer.name("identity");
        writeIdentity(writer, plan.identity());
        writer.name("building_placements").beginArray();
        for (final BuildingPlacementElevation placement : plan.buildingPlacements())
        {
            writePlacement(writer, placement);
        }
        writer.endArray();
        writer.name("chunks").beginArray();
        for (final ChunkExecution chunk : plan.chunks())
        {
            writeChunk(writer, chunk);
        }
        writer.endArray();
        // Written last from the plan's recomputed digest; decode recomputes and compares rather
        // than trusting this value.
        writer.name("execution_plan_root_sha256").value(plan.canonicalRootSha256());
        writer.endObject();
    }

    /**
     * Nested bindings are written inline as objects; the identity digest at the end is recomputed
     * from the identity on each encode.
     */
    private static void writeIdentity(final JsonWriter writer, final ExecutionIdentity identity)
        throws IOException
    {
        writer.beginObject();
        writer.name("world_seed").value(identity.worldSeed());
        writer.name("dimension_id").value(identity.dimensionId());
        // Y bounds are ints widened to long so JsonWriter emits plain integers.
        writer.name("minimum_y").value((long) identity.minimumY());
        writer.name("maximum_y_exclusive").value((long) identity.maximumYExclusive());
        writer.name("city_id").value(identity.cityId());
        writer.name("parent_layout_root_sha256").value(identity.parentLayoutRootSha256());
        writer.name("catalog").beginObject();
        writer.name("catalog_id").value(identity.catalog().catalogId());
        writer.name("generation").value(identity.catalog().generation());
        writer.name("root_sha256").value(identity.catalog().rootSha256());
        writer.endObject();
        writer.name("native_assets").beginObject();
        writer.name("contract_id").value(identity.nativeAssets().contractId());
        writer.name("root_sha256").value(identity.nativeAssets().rootSha256());
        writer.endObject();
        writer.name("supplemental_registry_root_sha256").value(identity.supplementalRegistryRootSha256());
        writer.name("terrace_material_palette_root_sha256").value(identity
            .terraceMaterialPaletteRootSha256());
        writer.name("lost_cities").beginObject();
        // Written from the constant, not from the binding object; the binding itself supplies only
        // its two digests.
        writer.name("version").value(LOST_CITIES_BINDING_KIND);
        writer.name("runtime_root_sha256").value(identity.lostCities().runtimeRootSha256());
        writer.name("materialization_root_sha256").value(identity.lostCities().materializationRootSha256());
        writer.endObject();
        writer.name("terrain_root_sha256").value(identity.terrainRootSha256());
        writer.name("corridor_root_sha256").value(identity.corridorRootSha256());
        writer.name("engineering_root_sha256").value(identity.engineeringRootSha256());
        writer.name("identity_root_sha256").value(identity.canonicalRootSha256());
        writer.endObject();
    }

    /**
     * The vertical fields are written flat between transform and tiles, which is why
     * readPlacements can read them from the same object.
     */
    private static void writePlacement(
        final JsonWriter writer,
        final BuildingPlacementElevation placement)
        throws IOException
    {
        writer.beginObject();
        writer.name("placement_id").value(placement.placementId());
        writer.name("building_id").value(placement.buildingId());
        writer.name("multibuilding_id").value(placement.multibuildingId());
        writer.name("native_asset_id").value(placement.nativeAssetId());
        writer.name("native_asset_root_sha256").value(placement.nativeAssetRootSha256());
        writer.name("pad_id").value(placement.padId());
        writer.name("origin_chunk_x").value((long) placement.originChunkX());
        writer.name("origin_chunk_z").value((long) placement.originChunkZ());
        writer.name("source_width_tiles").value((long) placement.sourceWidthTiles());
        writer.name("source_depth_tiles").value((long) placement.sourceDepthTiles());
        // Enum values are stored by name(); requireEnum reads them back with Enum.valueOf, which
        // matches names exactly and case-sensitively.
        writer.name("transform").value(placement.transform().name());
        writeVertical(writer, placement.verticalPlacement());
        writer.name("tiles").beginArray();
        for (final TileBinding tile : placement.tiles())
        {
            writeTile(writer, tile);
        }
        writer.endArray();
        // The placement digest comes after its tiles, since it covers them; decode checks it once
        // the tiles are rebuilt.
        writer.name("placement_root_sha256").value(placement.canonicalRootSha256());
        writer.endObject();
    }

    /**
     * Tiles have no digest of their own; they are covered by the enclosing placement's digest.
     */
    private static void writeTile(final JsonWriter writer, final TileBinding tile)
        throws IOException
    {
        writer.beginObject();
        writer.name("multibuilding_id").value(tile.multibuildingId());
        writer.name("native_building_id").value(tile.nativeBuildingId());
        writer.name("source_tile_x").value((long) tile.sourceTileX());
        writer.name("source_tile_z").value((long) tile.sourceTileZ());
        writer.name("transformed_tile_x").value((long) tile.transformedTileX());
        writer.name("transformed_tile_z").value((long) tile.transformedTileZ());
        writer.name("world_chunk_x").value((long) tile.worldChunkX());
        writer.name("world_chunk_z").value((long) tile.worldChunkZ());
        writer.name("transform").value(tile.transform().name());
        writer.name("native_part_offset_delta_y").value((long) tile.nativePartOffsetDeltaY());
        writer.endObject();
    }

    /**
     * The chunk digest covers actions, writes and spans, so any edited child entry shows up as a
     * chunk root mismatch on decode.
     */
    private static void writeChunk(final JsonWriter writer, final ChunkExecution chunk)
        throws IOException
    {
        writer.beginObject();
        writer.name("chunk_x").value((long) chunk.position().x());
        writer.name("chunk_z").value((long) chunk.position().z());
        writer.name("native_tile_actions").beginArray();
        for (final NativeTileAction action : chunk.nativeTileActions())
        {
            writeNativeTileAction(writer, action);
        }
        writer.endArray();
        writer.name("writes").beginArray();
        for (final BlockWrite write : chunk.writes())
        {
            writeBlockWrite(writer, write);
        }
        writer.endArray();
        writer.name("protected_spans").beginArray();
        for (final ProtectedVoxelSpan span : chunk.protectedSpans())
        {
            writeSpan(writer, span);
        }
        writer.endArray();
        writer.name("chunk_root_sha256").value(chunk.canonicalRootSha256());
        writer.endObject();
    }

    /**
     * Same layout as a placement without tiles or a digest, plus tile coordinates; the enclosing
     * chunk digest covers it.
     */
    private static void writeNativeTileAction(
        final JsonWriter writer,
        final NativeTileAction action)
        throws IOException
    {
        writer.beginObject();
        writer.name("placement_id").value(action.placementId());
        writer.name("multibuilding_id").value(action.multibuildingId());
        writer.name("native_building_id").value(action.nativeBuildingId());
        writer.name("native_asset_id").value(action.nativeAssetId());
        writer.name("native_asset_root_sha256").value(action.nativeAssetRootSha256());
        writer.name("pad_id").value(action.padId());
        writer.name("source_tile_x").value((long) action.sourceTileX());
        writer.name("source_tile_z").value((long) action.sourceTileZ());
        writer.name("transformed_tile_x").value((long) action.transformedTileX());
        writer.name("transformed_tile_z").value((long) action.transformedTileZ());
        writer.name("world_chunk_x").value((long) action.worldChunkX());
        writer.name("world_chunk_z").value((long) action.worldChunkZ());
        writer.name("transform").value(action.transform().name());
        writeVertical(writer, action.verticalPlacement());
        writer.endObject();
    }

    /**
     * Emits members only, with no begin or end, so the caller's open object receives all fifteen
     * vertical fields directly.
     */
    private static void writeVertical(
        final JsonWriter writer,
        final LostCitiesVerticalPlacement vertical)
        throws IOException
    {
        writer.name("ground_level").value((long) vertical.groundLevel());
        writer.name("pad_first_free_y").value((long) vertical.padFirstFreeY());
        writer.name("road_surface_world_y").value((long) vertical.roadSurfaceWorldY());
        writer.name("authored_road_surface_y").value((long) vertical.authoredRoadSurfaceY());
        writer.name("source_minimum_y").value((long) vertical.sourceMinimumY());
        writer.name("source_maximum_y").value((long) vertical.sourceMaximumY());
        writer.name("dimension_minimum_y").value((long) vertical.dimensionMinimumY());
        writer.name("dimension_maximum_y_exclusive").value((long) vertical.dimensionMaximumYExclusive());
        writer.name("native_city_level").value((long) vertical.nativeCityLevel());
        writer.name("native_base_y").value((long) vertical.nativeBaseY());
        writer.name("residual_y").value((long) vertical.residualY());
        writer.name("absolute_source_offset_y").value((long) vertical.absoluteSourceOffsetY());
        writer.name("native_part_offset_delta_y").value((long) vertical.nativePartOffsetDeltaY());
        writer.name("translated_source_minimum_y").value((long) vertical.translatedSourceMinimumY());
        writer.name("translated_source_maximum_y").value((long) vertical.translatedSourceMaximumY());
    }

    /**
     * Coordinates are stored flat as x, y and z rather than as a nested voxel object.
     */
    private static void writeBlockWrite(final JsonWriter writer, final BlockWrite write)
        throws IOException
    {
        writer.beginObject();
        writer.name("x").value((long) write.voxel().x());
        writer.name("y").value((long) write.voxel().y());
        writer.name("z").value((long) write.voxel().z());
        writer.name("operation").value(write.operation().name());
        writer.name("resolved_state").value(write.resolvedState());
        writer.name("owner").value(write.owner());
        writer.name("semantic_kind").value(write.semanticKind());
        writer.name("placement_role").value(write.placementRole().name());
        writer.name("mode").value(write.mode().name());
        // The name is written first and the value chosen afterwards; JsonWriter emits an explicit
        // null by default, which keeps the member present as requireOptionalString requires.
        writer.name("supplemental_variant_id");
        if (write.supplementalVariantId().isPresent())
        {
            writer.value(write.supplementalVariantId().orElseThrow());
        }
        else
        {
            writer.nullValue();
        }
        writer.name("minecraft_mirror").value(write.minecraftMirror().name());
        writer.name("minecraft_rotation").value(write.minecraftRotation().name());
        writer.name("has_block_entity_data").value(write.hasBlockEntityData());
        writer.name("contains_fluid").value(write.containsFluid());
        writer.name("requires_scheduled_tick").value(write.requiresScheduledTick());
        writer.endObject();
    }

    /**
     * Both corners are written as six flat integers, minimum first, then owner and semantic kind.
     */
    private static void writeSpan(final JsonWriter writer, final ProtectedVoxelSpan span)
        throws IOException
    {
        writer.beginObject();
        writer.name("protection_id").value(span.protectionId());
        writer.name("minimum_x").value((long) span.minimum().x());
        writer.name("minimum_y").value((long) span.minimum().y());
        writer.name("minimum_z").value((long) span.minimum().z());
        writer.name("maximum_x").value((long) span.maximum().x());
        writer.name("maximum_y").value((long) span.maximum().y());
        writer.name("maximum_z").value((long) span.maximum().z());
        writer.name("owner").value(span.owner());
        writer.name("semantic_kind").value(span.semanticKind());
        writer.endObject();
    }

    /**
     * Each nested object is field-checked before its values are read, and the identity digest is
     * compared only after the full identity is built.
     */
    private static ExecutionIdentity readIdentity(final JsonObject object)
    {
        requireExactFields(object, IDENTITY_FIELDS, "execution identity");
        final JsonObject catalogObject = requireObject(object, "catalog");
        requireExactFields(catalogObject, CATALOG_FIELDS, "catalog binding");
        final CatalogBinding catalog = new CatalogBinding(
            requireString(catalogObject, "catalog_id"),
            requireLong(catalogObject, "generation"),
            requireDigest(catalogObject, "root_sha256"));
        final JsonObject nativeAssetsObject = requireObject(object, "native_assets");
        requireExactFields(nativeAssetsObject, NATIVE_ASSET_FIELDS, "native asset binding");
        final NativeAssetBinding nativeAssets = new NativeAssetBinding(
            requireString(nativeAssetsObject, "contract_id"),
            requireDigest(nativeAssetsObject, "root_sha256"));
        final JsonObject lostCitiesObject = requireObject(object, "lost_cities");
        requireExactFields(lostCitiesObject, LOST_CITIES_FIELDS, "Lost Cities binding");
        // Requires the member to be a string; the binding is built from the two digests alone.
        requireString(lostCitiesObject, "version");
        final LostCitiesBinding lostCities = new LostCitiesBinding(
            requireDigest(lostCitiesObject, "runtime_root_sha256"),
            requireDigest(lostCitiesObject, "materialization_root_sha256"));
        final ExecutionIdentity identity = new ExecutionIdentity(
            requireLong(object, "world_seed"),
            requireString(object, "dimension_id"),
            requireInt(object, "minimum_y"),
            requireInt(object, "maximum_y_exclusive"),
            requireString(object, "city_id"),
            requireDigest(object, "parent_layout_root_sha256"),
            catalog,
            nativeAssets,
            requireDigest(object, "supplemental_registry_root_sha256"),
            requireDigest(object, "terrace_material_palette_root_sha256"),
            lostCities,
            requireDigest(object, "terrain_root_sha256"),
            requireDigest(object, "corridor_root_sha256"),
            requireDigest(object, "engineering_root_sha256"));
        // The stored identity digest is read and checked for form last, so a mismatch here means
        // the identity values changed while the digest did not.
        requireRootEquals(
            requireDigest(object, "identity_root_sha256"),
            identity.canonicalRootSha256(),
            "execution identity");
        return identity;
    }

    /**
     * Each placement is fully rebuilt and its digest compared before the next one is read, so the
     * first bad placement in array order is the one reported.
     */
    private static List<BuildingPlacementElevation> readPlacements(final JsonArray array)
    {
        final List<BuildingPlacementElevation> placements = new ArrayList<>(array.size());
        for (final JsonElement element : array)
        {
            final JsonObject object = requireObject(element, "building placement");
            requireExactFields(object, PLACEMENT_FIELDS, "building placement");
            // Each placement needs 1 to 4096 tiles; the upper bound equals ArrayKind.TILES, so the
            // scan pass has already rejected larger arrays.
            final JsonArray tilesArray = requireArray(
                object,
                "tiles",
                1,
                Math.min(4096, MAX_PERSISTED_TILES));
            final List<TileBinding> tiles = new ArrayList<>(tilesArray.size());
            for (final JsonElement tileElement : tilesArray)
            {
                tiles.add(readTile(requireObject(tileElement, "tile binding")));
            }
            final BuildingPlacementElevation placement = new BuildingPlacementElevation(
                requireString(object, "placement_id"),
                requireString(object, "building_id"),
                requireString(object, "multibuilding_id"),
                requireString(object, "native_asset_id"),
                requireDigest(object, "native_asset_root_sha256"),
                requireString(object, "pad_id"),
                requireInt(object, "origin_chunk_x"),
                requireInt(object, "origin_chunk_z"),
                requireInt(object, "source_width_tiles"),
                requireInt(object, "source_depth_tiles"),
                requireEnum(object, "transform", LostCitiesTransform.class),
                readVertical(object),
                tiles);
            // Compared after construction, so the digest covers the rebuilt values, not the JSON
            // text; reordered members or whitespace do not affect it.
            requireRootEquals(
                requireDigest(object, "placement_root_sha256"),
                placement.canonicalRootSha256(),
                "building placement");
            placements.add(placement);
        }
        return placements;
    }

    /**
     * A tile is checked only for field set and value types; its correctness is covered by the
     * enclosing placement digest.
     */
    private static TileBinding readTile(final JsonObject object)
    {
        requireExactFields(object, TILE_FIELDS, "tile binding");
        return new TileBinding(
            requireString(object, "multibuilding_id"),
            requireString(object, "native_building_id"),
            requireInt(object, "source_tile_x"),
            requireInt(object, "source_tile_z"),
            requireInt(object, "transformed_tile_x"),
            requireInt(object, "transformed_tile_z"),
            requireInt(object, "world_chunk_x"),
            requireInt(object, "world_chunk_z"),
            requireEnum(object, "transform", LostCitiesTransform.class),
            requireInt(object, "native_part_offset_delta_y"));
    }

    /**
     * Each chunk's arrays are read and rebuilt first, then its coordinates, then the digest
     * comparison.
     */
    private static List<ChunkExecution> readChunks(final JsonArray array)
    {
        final List<ChunkExecution> chunks = new ArrayList<>(array.size());
        for (final JsonElement element : array)
        {
            final JsonObject object = requireObject(element, "chunk execution");
            requireExactFields(object, CHUNK_FIELDS, "chunk execution");
            // At most one native tile action per chunk; a second entry was already rejected by the
            // scan pass through ArrayKind.NATIVE_TILE_ACTIONS.
            final JsonArray nativeActionsArray = requireArray(
                object,
                "native_tile_actions",
                0,
                1);
            final List<NativeTileAction> nativeActions = new ArrayList<>(nativeActionsArray.size());
            for (final JsonElement nativeActionElement : nativeActionsArray)
            {
                nativeActions.add(readNativeTileAction(requireObject(
                    nativeActionElement,
                    "native tile action")));
            }
            // Up to 16384 writes in one chunk, while the plan-wide total across chunks stays under
            // 65536.
            final JsonArray writesArray = requireArray(
                object,
                "writes",
                0,
                Math.min(16384, MAX_PERSISTED_WRITES));
            final List<BlockWrite> writes = new ArrayList<>(writesArray.size());
            for (final JsonElement writeElement : writesArray)
            {
                writes.add(readBlockWrite(requireObject(writeElement, "block write")));
            }
            // Up to 512 protected spans per chunk, the same cap that ArrayKind.PROTECTED_SPANS
            // enforces during scanning.
            final JsonArray spansArray = requireArray(
                object,
                "protected_spans",
                0,
                Math.min(512, MAX_PERSISTED_PROTECTED_SPANS));
            final List<ProtectedVoxelSpan> spans = new ArrayList<>(spansArray.size());
            for (final JsonElement spanElement : spansArray)
            {
                spans.add(readSpan(requireObject(spanElement, "protected voxel span")));
            }
            final ChunkExecution chunk = new ChunkExecution(
                requireInt(object, "chunk_x"),
                requireInt(object, "chunk_z"),
                nativeActions,
                writes,
                spans);
            // A mismatch here covers any change to the chunk coordinates or to any action, write
            // or span inside it.
            requireRootEquals(
                requireDigest(object, "chunk_root_sha256"),
                chunk.canonicalRootSha256(),
                "chunk execution");
            chunks.add(chunk);
        }
        return chunks;
    }

    /**
     * Vertical values are re-derived from this object's own inputs, so each action's stored
     * derived fields must match the shared arithmetic.
     */
    private static NativeTileAction readNativeTileAction(final JsonObject object)
    {
        requireExactFields(object, NATIVE_ACTION_FIELDS, "native tile action");
        return new NativeTileAction(
            requireString(object, "placement_id"),
            requireString(object, "multibuilding_id"),
            requireString(object, "native_building_id"),
            requireString(object, "native_asset_id"),
            requireDigest(object, "native_asset_root_sha256"),
            requireString(object, "pad_id"),
            requireInt(object, "source_tile_x"),
            requireInt(object, "source_tile_z"),
            requireInt(object, "transformed_tile_x"),
            requireInt(object, "transformed_tile_z"),
            requireInt(object, "world_chunk_x"),
            requireInt(object, "world_chunk_z"),
            requireEnum(object, "transform", LostCitiesTransform.class),
            readVertical(object));
    }

    /**
     * Seven stored members are treated as inputs and passed to derive in this order; the eight
     * remaining vertical members must then equal what derive produced.
     */
    private static LostCitiesVerticalPlacement readVertical(final JsonObject object)
    {
        // pad_first_free_y and authored_road_surface_y are inputs here, while
        // road_surface_world_y, though written on encode, is treated as derived and only compared.
        final LostCitiesVerticalPlacement vertical = LostCitiesVerticalPlacement.derive(
            requireInt(object, "ground_level"),
            requireInt(object, "pad_first_free_y"),
            requireInt(object, "authored_road_surface_y"),
            requireInt(object, "source_minimum_y"),
            requireInt(object, "source_maximum_y"),
            requireInt(object, "dimension_minimum_y"),
            requireInt(object, "dimension_maximum_y_exclusive"));
        // The stored derived values must equal the ones recomputed from the stored inputs.
        requireDerivedInt(object, "road_surface_world_y", vertical.roadSurfaceWorldY());
        requireDerivedInt(object, "native_city_level", vertical.nativeCityLevel());
        requireDerivedInt(object, "native_base_y", vertical.nativeBaseY());
        requireDerivedInt(object, "residual_y", vertical.residualY());
        requireDerivedInt(object, "absolute_source_offset_y", vertical.absoluteSourceOffsetY());
        requireDerivedInt(object, "native_part_offset_delta_y", vertical.nativePartOffsetDeltaY());
        requireDerivedInt(object, "translated_source_minimum_y", vertical.translatedSourceMinimumY());
        requireDerivedInt(object, "translated_source_maximum_y", vertical.translatedSourceMaximumY());
        return vertical;
    }

    /**
     * Enum-typed members must hold exact constant names; any other spelling raises
     * IllegalArgumentException from requireEnum.
     */
    private static BlockWrite readBlockWrite(final JsonObject object)
    {
        requireExactFields(object, WRITE_FIELDS, "block write");
        return new BlockWrite(
            new Voxel(
                requireInt(object, "x"),
                requireInt(object, "y"),
                requireInt(object, "z")),
            requireEnum(object, "operation", WriteOperation.class),
            requireString(object, "resolved_state"),
            requireString(object, "owner"),
            requireString(object, "semantic_kind"),
            requireEnum(object, "placement_role", PlacementRole.class),
            requireEnum(object, "mode", WriteMode.class),
            requireOptionalString(object, "supplemental_variant_id"),
            requireEnum(object, "minecraft_mirror", MinecraftMirror.class),
            requireEnum(object, "minecraft_rotation", MinecraftRotation.class),
            requireBoolean(object, "has_block_entity_data"),
            requireBoolean(object, "contains_fluid"),
            requireBoolean(object, "requires_scheduled_tick"));
    }

    /**
     * The two corners are rebuilt as voxels from flat members.
     */
    private static ProtectedVoxelSpan readSpan(final JsonObject object)
    {
        requireExactFields(object, SPAN_FIELDS, "protected voxel span");
        return new ProtectedVoxelSpan(
            requireString(object, "protection_id"),
            new Voxel(
                requireInt(object, "minimum_x"),
                requireInt(object, "minimum_y"),
                requireInt(object, "minimum_z")),
            new Voxel(
                requireInt(object, "maximum_x"),
                requireInt(object, "maximum_y"),
                requireInt(object, "maximum_z")),
            requireString(object, "owner"),
            requireString(object, "semantic_kind"));
    }

    /**
     * Returns the decoded text only if the byte count is within 1 to MAX_JSON_BYTES and every byte
     * sequence is valid UTF-8.
     */
    private static String strictUtf8(final byte[] encoded)
    {
        Objects.requireNonNull(encoded, "execution-plan JSON bytes");
        if (encoded.length == 0 || encoded.length > MAX_JSON_BYTES)
        {
            throw new IllegalArgumentException("Execution-plan JSON byte count is outside bounds");
        }
        final CharBuffer decoded;
        try
        {
            // REPORT makes the decoder throw on malformed sequences, such as a stray continuation
            // byte or a truncated multi-byte character, instead of substituting replacement
            // characters.
            decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(encoded));
        }
        catch (final CharacterCodingException exception)
        {
            throw new IllegalArgumentException("Execution-plan JSON is not strict UTF-8", exception);
        }
        // Java's UTF-8 decoder keeps a leading byte-order mark as U+FEFF, so it can be detected on
        // the first decoded character.
        if (decoded.length() > 0 && decoded.charAt(0) == '\uFEFF')
        {
            throw new IllegalArgumentException("Execution-plan JSON must not contain a BOM");
        }
        return decoded.toString();
    }

    /**
     * Runs the bounded scan first, then parses the same text again into a tree; the tree parse
     * runs only on text that has already passed every budget and the duplicate-name check.
     */
    private static JsonObject strictObject(final String json)
    {
        scanStrictJson(json);
        try (JsonReader reader = new JsonReader(new StringReader(json)))
        {
            reader.setLenient(false);
            final JsonElement element = JsonParser.parseReader(reader);
            // Checking END_DOCUMENT after the element rejects trailing values, and the object
            // check rejects a top-level array, string or number.
            if (reader.peek() != JsonToken.END_DOCUMENT || !element.isJsonObject())
            {
                throw new IllegalArgumentException("Execution-plan JSON must be one object with no trailing input");
            }
            return element.getAsJsonObject();
        }
        catch (final IOException | IllegalStateException | JsonParseException exception)
        {
            throw new IllegalArgumentException("Malformed execution-plan JSON", exception);
        }
    }

    /**
     * A pass over the whole document through a non-lenient streaming reader, which rejects
     * comments, unquoted names and non-finite number literals before any tree is built.
     */
    private static void scanStrictJson(final String json)
    {
        try (JsonReader reader = new JsonReader(new StringReader(json)))
        {
            reader.setLenient(false);
            // One budget object is shared by the whole recursive scan, so token and element counts
            // are totals for the document.
            final ScanBudget budget = new ScanBudget();
            scanValue(reader, 0, ArrayKind.GENERIC, budget);
            // Rejects text after the first complete value, such as a second object.
            if (reader.peek() != JsonToken.END_DOCUMENT)
            {
                throw new IllegalArgumentException("Execution-plan JSON has trailing input");
            }
        }
        catch (final IOException | IllegalStateException | JsonParseException exception)
        {
            throw new IllegalArgumentException("Malformed execution-plan JSON", exception);
        }
    }

    /**
     * Recursively walks one value. Each call costs one token, the array kind is chosen by the
     * member name that led to the value, and the depth is checked before any children are read.
     */
    private static void scanValue(
        final JsonReader reader,
        final int depth,
        final ArrayKind arrayKind,
        final ScanBudget budget)
        throws IOException
    {
        budget.useToken();
        if (depth > MAX_NESTING_DEPTH)
        {
            throw new IllegalArgumentException("Execution-plan JSON nesting exceeds budget");
        }
        switch (reader.peek())
        {
            case BEGIN_OBJECT ->
            {
                reader.beginObject();
                // Gson's tree builder keeps only one value per repeated name, so duplicate names
                // are detected here, per object, before the tree is built.
                final Set<String> names = new HashSet<>();
                while (reader.hasNext())
                {
                    final String name = reader.nextName();
                    // Member names cost a token in addition to their value's token, so an object
                    // with n members uses 2n + 1 tokens.
                    budget.useToken();
                    if (name.length() > MAX_MEMBER_NAME_CHARACTERS)
                    {
                        throw new IllegalArgumentException("Execution-plan JSON member name exceeds budget");
                    }
                    if (!names.add(name))
                    {
                        throw new IllegalArgumentException("Execution-plan JSON contains duplicate member " + name);
                    }
                    // The member name decides the budget category of an array value: a value under
                    // "writes" is counted as writes wherever that name appears in the document.
                    scanValue(reader, depth + 1, arrayKindFor(name), budget);
                }
                reader.endObject();
            }
            case BEGIN_ARRAY ->
            {
                reader.beginArray();
                int members = 0;
                while (reader.hasNext())
                {
                    // The shared total is charged before the per-array check, so each member
                    // counts against both limits.
                    budget.useArrayMember(arrayKind);
                    // Post-increment admits exactly perArrayLimit members: with a limit of 1, the
                    // first member sees 0 and passes, and the second sees 1 and throws.
                    if (members++ >= arrayKind.perArrayLimit)
                    {
                        throw new IllegalArgumentException("Execution-plan JSON array cardinality exceeds budget");
                    }
                    // Elements are scanned as GENERIC, so an array placed directly inside another
                    // array gets only the generic per-array cap.
                    scanValue(reader, depth + 1, ArrayKind.GENERIC, budget);
                }
                reader.endArray();
            }
            case STRING ->
            {
                if (reader.nextString().length() > MAX_STRING_CHARACTERS)
                {
                    throw new IllegalArgumentException("Execution-plan JSON string exceeds budget");
                }
            }
            case NUMBER ->
            {
                // For a number token, nextString returns the literal text, so the length limit
                // applies to what was written, such as a long digit run, before any numeric
                // parsing.
                if (reader.nextString().length() > MAX_NUMBER_CHARACTERS)
                {
                    throw new IllegalArgumentException("Execution-plan JSON number exceeds budget");
                }
            }
            case BOOLEAN -> reader.nextBoolean();
            case NULL -> reader.nextNull();
            default -> throw new IllegalArgumentException("Unexpected execution-plan JSON token");
        }
    }

    /**
     * Maps the six plan array names to their limits; every other name, including unknown ones that
     * requireExactFields will reject later, gets GENERIC.
     */
    private static ArrayKind arrayKindFor(final String name)
    {
        return switch (name)
        {
            case "building_placements" -> ArrayKind.BUILDING_PLACEMENTS;
            case "chunks" -> ArrayKind.CHUNKS;
            case "tiles" -> ArrayKind.TILES;
            case "native_tile_actions" -> ArrayKind.NATIVE_TILE_ACTIONS;
            case "writes" -> ArrayKind.WRITES;
            case "protected_spans" -> ArrayKind.PROTECTED_SPANS;
            default -> ArrayKind.GENERIC;
        };
    }

    /**
     * Running totals stop at the first category that goes over. Example: chunks with 20000, 20000,
     * 20000 and 10000 writes reach 70000 at the fourth chunk and throw, while the first three
     * total 60000 and pass.
     */
    private static void enforceCodecBudgets(final TerracedCityExecutionPlan plan)
    {
        // Counters are long so adding list sizes cannot overflow before the comparison.
        long tiles = 0;
        long nativeActions = 0;
        long writes = 0;
        long spans = 0;
        for (final BuildingPlacementElevation placement : plan.buildingPlacements())
        {
            tiles += placement.tiles().size();
            if (tiles > MAX_PERSISTED_TILES)
            {
                throw new IllegalArgumentException("Execution plan exceeds v4 persisted tile budget");
            }
        }
        for (final ChunkExecution chunk : plan.chunks())
        {
            nativeActions += chunk.nativeTileActions().size();
            writes += chunk.writes().size();
            spans += chunk.protectedSpans().size();
            if (writes > MAX_PERSISTED_WRITES)
            {
                throw new IllegalArgumentException("Execution plan exceeds v4 persisted write budget");
            }
            if (nativeActions > MAX_PERSISTED_NATIVE_TILE_ACTIONS)
            {
                throw new IllegalArgumentException(
                    "Execution plan exceeds v4 persisted native-tile-action budget");
            }
            if (spans > MAX_PERSISTED_PROTECTED_SPANS)
            {
                throw new IllegalArgumentException("Execution plan exceeds v4 persisted protected-span budget");
            }
        }
    }

    /**
     * A missing member yields null from get and is reported as not an object, the same as a wrong
     * type.
     */
    private static JsonObject requireObject(final JsonObject object, final String name)
    {
        return requireObject(object.get(name), name);
    }

    private static JsonObject requireObject(final JsonElement element, final String name)
    {
        if (element == null || !element.isJsonObject())
        {
            throw new IllegalArgumentException(name + " is not an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Both bounds are inclusive; a missing member and a non-array member fail the same way.
     */
    private static JsonArray requireArray(
        final JsonObject object,
        final String name,
        final int minimum,
        final int maximum)
    {
        final JsonElement element = object.get(name);
        if (element == null || !element.isJsonArray())
        {
            throw new IllegalArgumentException(name + " is not an array");
        }
        final JsonArray array = element.getAsJsonArray();
        if (array.size() < minimum || array.size() > maximum)
        {
            throw new IllegalArgumentException(name + " cardinality is outside bounds");
        }
        return array;
    }

    /**
     * Only JSON strings pass; a number or boolean is rejected even though Gson could render it as
     * text.
     */
    private static String requireString(final JsonObject object, final String name)
    {
        final JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
        {
            throw new IllegalArgumentException(name + " is not a string");
        }
        return element.getAsString();
    }

    /**
     * Returns empty only for an explicit JSON null; a missing member throws, so encoders must
     * always emit the member.
     */
    private static Optional<String> requireOptionalString(final JsonObject object, final String name)
    {
        if (!object.has(name))
        {
            throw new IllegalArgumentException(name + " is missing");
        }
        final JsonElement element = object.get(name);
        if (element.isJsonNull())
        {
            return Optional.empty();
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString())
        {
            throw new IllegalArgumentException(name + " is neither a string nor null");
        }
        return Optional.of(element.getAsString());
    }

    /**
     * Overload for fixed values such as schema and stage; the value must first be a string and
     * then equal the expected text exactly.
     */
    private static void requireString(
        final JsonObject object,
        final String name,
        final String expected)
    {
        if (!expected.equals(requireString(object, name)))
        {
            throw new IllegalArgumentException(name + " has an unsupported value");
        }
    }

    /**
     * Checks form only: a value of 64 lowercase hex characters passes here, and whether it is the
     * right digest is decided by requireRootEquals.
     */
    private static String requireDigest(final JsonObject object, final String name)
    {
        final String value = requireString(object, name);
        if (!SHA256.matcher(value).matches())
        {
            throw new IllegalArgumentException(name + " is not a lowercase SHA-256 root digest");
        }
        return value;
    }

    /**
     * Accepts only JSON true or false; a string "false" or the number 0 fails.
     */
    private static boolean requireBoolean(final JsonObject object, final String name)
    {
        final JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean())
        {
            throw new IllegalArgumentException(name + " is not a boolean");
        }
        return element.getAsBoolean();
    }

    /**
     * Narrows through requireLong, so canonical text and the long range are checked first, then
     * the int range: 2147483648 is a valid long but throws here.
     */
    private static int requireInt(final JsonObject object, final String name)
    {
        final long value = requireLong(object, name);
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE)
        {
            throw new IllegalArgumentException(name + " is outside the integer range");
        }
        return (int) value;
    }

    /**
     * Compares a stored derived value with the recomputed one and throws on any difference.
     */
    private static void requireDerivedInt(
        final JsonObject object,
        final String name,
        final int expected)
    {
        if (requireInt(object, name) != expected)
        {
            throw new IllegalArgumentException(
                name + " does not match Lost Cities 10.0.4 vertical arithmetic");
        }
    }

    /**
     * Merges groups into one immutable set for the static field constants; an error here is raised
     * during class initialization, so it shows up when the class is first used.
     */
    @SafeVarargs
    private static Set<String> fields(final Set<String>... groups)
    {
        final Set<String> fields = new HashSet<>();
        for (final Set<String> group : groups)
        {
            // addAll returns false when no name of the group was new, which ends class
            // initialization with an error.
            if (!fields.addAll(group))
            {
                throw new ExceptionInInitializerError("Duplicate execution-plan JSON field");
            }
        }
        return Set.copyOf(fields);
    }

    /**
     * Overload for fixed integer values such as schema_version.
     */
    private static void requireInt(
        final JsonObject object,
        final String name,
        final int expected)
    {
        if (requireInt(object, name) != expected)
        {
            throw new IllegalArgumentException(name + " has an unsupported value");
        }
    }

    /**
     * Reads the number's original text, checks it against the canonical pattern, then parses it.
     * Example: "9223372036854775808" matches the pattern but overflows Long.parseLong and is
     * reported as outside the long range.
     */
    private static long requireLong(final JsonObject object, final String name)
    {
        final JsonElement element = object.get(name);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber())
        {
            throw new IllegalArgumentException(name + " is not a number");
        }
        // getAsString on a parsed number yields its source text, so the canonical check sees
        // exactly what was written, not a reformatted value.
        final String text = element.getAsString();
        if (!CANONICAL_INTEGER.matcher(text).matches())
        {
            throw new IllegalArgumentException(name + " is not a canonical integer");
        }
        try
        {
            return Long.parseLong(text);
        }
        catch (final NumberFormatException exception)
        {
            throw new IllegalArgumentException(name + " is outside the long range", exception);
        }
    }

    /**
     * Enum.valueOf needs the exact constant name; the library's IllegalArgumentException is
     * rewrapped with the member name for context.
     */
    private static <E extends Enum<E>> E requireEnum(
        final JsonObject object,
        final String name,
        final Class<E> type)
    {
        final String raw = requireString(object, name);
        try
        {
            return Enum.valueOf(type, raw);
        }
        catch (final IllegalArgumentException exception)
        {
            throw new IllegalArgumentException(name + " has an unsupported enum value", exception);
        }
    }

    /**
     * Set equality catches missing and unexpected names in one check; the message lists both sets
     * to show the difference.
     */
    private static void requireExactFields(
        final JsonObject object,
        final Set<String> expected,
        final String context)
    {
        if (!object.keySet().equals(expected))
        {
            throw new IllegalArgumentException(
                context + " fields differ; expected=" + expected + ", actual=" + object.keySet());
        }
    }

    /**
     * The stored digest comes first, so a stored value is compared to a recomputed one; only exact
     * string equality passes.
     */
    private static void requireRootEquals(
        final String expected,
        final String actual,
        final String context)
    {
        if (!expected.equals(actual))
        {
            throw new IllegalArgumentException(context + " root digest is stale or mismatched");
        }
    }

    /**
     * Per-array member caps for the scan pass; the six named kinds repeat the maxima that decode
     * later passes to requireArray, so both passes agree.
     */
    private enum ArrayKind
    {
        GENERIC(MAX_GENERIC_ARRAY_MEMBERS),
        BUILDING_PLACEMENTS(4096),
        CHUNKS(8192),
        TILES(Math.min(4096, MAX_PERSISTED_TILES)),
        NATIVE_TILE_ACTIONS(1),
        WRITES(Math.min(16384, MAX_PERSISTED_WRITES)),
        PROTECTED_SPANS(Math.min(512, MAX_PERSISTED_PROTECTED_SPANS));

        /**
         * Maximum members in one array instance; totals across arrays are kept separately in
         * ScanBudget.
         */
        private final int perArrayLimit;

        ArrayKind(final int perArrayLimit)
        {
            this.perArrayLimit = perArrayLimit;
        }
    }

    /**
     * Mutable counters for one scan, created per document and never shared across decodes.
     */
    private static final class ScanBudget
    {
        /**
         * Counts every value and member name scanned so far.
         */
        private int tokens;
        private int tiles;
        private int nativeTileActions;
        private int writes;
        private int protectedSpans;

        /**
         * Post-increment admits exactly MAX_JSON_TOKENS tokens; the next one throws.
         */
        private void useToken()
        {
            if (tokens++ >= MAX_JSON_TOKENS)
            {
                throw new IllegalArgumentException("Execution-plan JSON token budget exceeded");
            }
        }

        /**
         * Adds one member to the running total of its category; GENERIC, CHUNKS and
         * BUILDING_PLACEMENTS have no document-wide total.
         */
        private void useArrayMember(final ArrayKind kind)
        {
            switch (kind)
            {
                case TILES ->
                {
                    if (tiles++ >= MAX_PERSISTED_TILES)
                    {
                        throw new IllegalArgumentException("Execution-plan JSON exceeds persisted tile budget");
                    }
                }
                case NATIVE_TILE_ACTIONS ->
                {
                    if (nativeTileActions++ >= MAX_PERSISTED_NATIVE_TILE_ACTIONS)
                    {
                        throw new IllegalArgumentException(
                            "Execution-plan JSON exceeds persisted native-tile-action budget");
                    }
                }
                case WRITES ->
                {
                    if (writes++ >= MAX_PERSISTED_WRITES)
                    {
                        throw new IllegalArgumentException("Execution-plan JSON exceeds persisted write budget");
                    }
                }
                case PROTECTED_SPANS ->
                {
                    if (protectedSpans++ >= MAX_PERSISTED_PROTECTED_SPANS)
                    {
                        throw new IllegalArgumentException(
                            "Execution-plan JSON exceeds persisted protected-span budget");
                    }
                }
                default ->
                {
                    // Other arrays are bounded only by their per-array limit.
                }
            }
        }
    }

    /**
     * Collects encoded bytes in memory and throws SizeLimitIOException as soon as a write would
     * pass the maximum, so oversized output is never fully buffered.
     */
    private static final class BoundedOutputStream extends OutputStream
    {
        private final int maximum;
        /**
         * Starts at 16 KiB and grows as needed, up to the maximum enforced by ensureCapacity.
         */
        private final ByteArrayOutputStream delegate = new ByteArrayOutputStream(16 * 1024);

        private BoundedOutputStream(final int maximum)
        {
            this.maximum = maximum;
        }

        @Override
        public void write(final int value) throws IOException
        {
            ensureCapacity(1);
            delegate.write(value);
        }

        @Override
        public void write(final byte[] bytes, final int offset, final int length) throws IOException
        {
            // Bounds are checked before capacity, so an invalid slice fails with
            // IndexOutOfBoundsException and is never counted as a size overflow.
            Objects.checkFromIndexSize(offset, length, bytes.length);
            ensureCapacity(length);
            delegate.write(bytes, offset, length);
        }

        private void ensureCapacity(final int additionalBytes) throws SizeLimitIOException
        {
            // Written as a subtraction so the sum cannot overflow an int. Example: with a maximum
            // of 33554432 and 33554000 bytes held, 500 more bytes exceed the 432 remaining and
            // throw.
            if (additionalBytes > maximum - delegate.size())
            {
                throw new SizeLimitIOException();
            }
        }

        /**
         * Returns a copy of the bytes written so far; encode calls it only after the writer has
         * been closed and flushed.
         */
        private byte[] toByteArray()
        {
            return delegate.toByteArray();
        }
    }

    /**
     * A separate IOException subtype lets encode tell a size-cap breach apart from other write
     * failures and report it as an argument error.
     */
    private static final class SizeLimitIOException extends IOException
    {
        private static final long serialVersionUID = 1L;
    }
}
