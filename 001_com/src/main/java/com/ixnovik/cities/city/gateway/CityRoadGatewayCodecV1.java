/*
 * Converts a road-gateway contract to and from one compact UTF-8 JSON document, and refuses any
 * input that differs from what the encoder would write. Encoding walks the contract from the top
 * down and builds a Gson tree in which the order of the add calls fixes the key order, then
 * serializes it without HTML escaping and checks the size budget. Decoding runs in fixed stages: a
 * byte budget, strict UTF-8, a streaming scan that limits depth, tokens, fields, array sizes and
 * string sizes and rejects duplicate names, a strict parse into one object, and then exact field
 * sets and typed readers at each level. Each nested decoder rebuilds its value and compares the
 * published canonical root with the rebuilt value's root. Finally the whole contract is re-encoded
 * and compared byte for byte with the input. Apart from immutable statics, all state lives in one
 * call, so calls need no particular order.
 */
package com.ixnovik.cities.city.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Strict bounded canonical JSON authority for {@link CityRoadGatewayContractV1}. Encoding is a
 * deterministic compact projection; decoding rejects unknown/duplicate fields, out-of-budget
 * collections and scalars, non-canonical integers, unsupported enum constants, malformed UTF-8 or
 * JSON, missing/tampered nested roots, and any non-byte-identical representation.
 */
public final class CityRoadGatewayCodecV1 {
    /** Published UTF-8 document budget. */
    public static final int MAX_UTF8_BYTES = 16 * 1024 * 1024;

    /** Maximum nesting depth enforced before Gson parses the document. */
    public static final int MAX_JSON_DEPTH = 32;

    /** Maximum JSON tokens enforced before Gson materializes the document. */
    public static final int MAX_JSON_TOKENS = 2_000_000;

    /** Maximum elements in any scanned array. */
    public static final int MAX_ARRAY_ELEMENTS = 20_000;

    /** Maximum direct fields accepted in one JSON object. */
    public static final int MAX_OBJECT_FIELDS = 64;

    /** Maximum JSON string size; this caps malicious scalars. */
    public static final int MAX_STRING_CHARACTERS = 512;

    /**
     * Accepts 0, or an integer with an optional minus sign and no leading zero. So 0, 7 and -12
     * match, while 007, -0, +5, 1.0 and 1e3 do not. A match says nothing about size:
     * 9223372036854775808 matches here and is rejected later by Long.parseLong.
     */
    private static final Pattern CANONICAL_INTEGER = Pattern.compile("0|-?[1-9][0-9]*");
    /**
     * Exactly 64 lowercase hexadecimal characters, with nothing before or after. Uppercase digits
     * fail, so each root has only one accepted spelling.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * One shared immutable Gson instance serializes every encoded tree. Without
     * disableHtmlEscaping, characters such as <, > and & inside strings would be written as
     * unicode escapes. Both encode and the re-encode inside decode use this same instance, so the
     * decoder's byte comparison always sees the same escaping rules.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();

    /**
     * Every method is static and works only on its arguments and the immutable constants, so no
     * instance is ever needed.
     */
    private CityRoadGatewayCodecV1() {
    }

    public static byte[] encode(CityRoadGatewayContractV1 contract) {
        // A null contract fails here with a named NullPointerException, rather than inside the
        // first accessor call.
        Objects.requireNonNull(contract, "road-gateway contract");
        // Properties are written in insertion order, so the order of the add and addProperty calls
        // below is the canonical key order. Moving any of them changes the bytes, and documents
        // encoded before the change then fail the decoder's final comparison.
        JsonObject root = new JsonObject();
        // This schema string and version must stay identical to the literals that decode checks,
        // or encode output would no longer decode.
        root.addProperty("schema", "dtc-cities:city-road-gateway:v1");
        root.addProperty("schema_version", 1);
        root.add("world", encodeWorld(contract.world()));
        root.add("city_plan", encodeCityPlan(contract.cityPlan()));
        root.add("ownership", encodeOwnership(contract.ownership()));
        JsonArray gateways = new JsonArray();
        // Gateways are written in the contract's list order, and decode keeps that order, so list
        // order is part of the canonical form.
        contract.gateways().forEach(gateway -> gateways.add(encodeGateway(gateway)));
        root.add("gateways", gateways);
        // The contract's own root is written last. Decode always recomputes it from the rebuilt
        // contract and compares the two, so the input never supplies this value unchecked.
        root.addProperty("canonical_root_sha256", contract.canonicalRootSha256());
        // strictUtf8Bytes is used instead of String.getBytes so that an unpaired surrogate in any
        // string raises an error instead of being replaced silently.
        byte[] bytes = strictUtf8Bytes(JSON.toJson(root));
        // This is the same 16,777,216-byte budget that decode enforces, so encode never returns a
        // document that decode would refuse on size alone.
        if (bytes.length == 0 || bytes.length > MAX_UTF8_BYTES) {
            throw new IllegalArgumentException("Road-gateway JSON exceeds its UTF-8 byte budget");
        }
        return bytes;
    }

    /** Same as {@link #encode}: the versioned canonical JSON projection. */
    public static byte[] toCanonicalJsonBytes(CityRoadGatewayContractV1 contract) {
        return encode(contract);
    }

    /**
     * Returns a contract only when the input bytes equal encode of that contract exactly.
     * Rejections raised in this class are IllegalArgumentException, and null input gives
     * NullPointerException.
     */
    public static CityRoadGatewayContractV1 decode(byte[] utf8Json) {
        Objects.requireNonNull(utf8Json, "road-gateway JSON");
        // The size is checked on the raw bytes before any character decoding, so an oversized
        // input costs no conversion work. An empty array is refused here because it cannot hold an
        // object.
        if (utf8Json.length == 0 || utf8Json.length > MAX_UTF8_BYTES) {
            throw new IllegalArgumentException("Road-gateway JSON is empty or exceeds its UTF-8 byte budget");
        }
        // The REPORT actions make malformed byte sequences fail here with a specific message,
        // instead of turning into replacement characters.
        String text = strictUtf8(utf8Json);
        // The streaming budget scan runs first, and only then does Gson build a tree. An
        // oversized, deeply nested or duplicate-keyed document is therefore refused before it is
        // materialized.
        JsonObject root = strictObject(text);
        // The key set must match exactly, so a missing or extra top-level field fails. Key order
        // is not checked here; the final byte comparison enforces it.
        requireFields(root, "road-gateway document", "schema", "schema_version", "world", "city_plan", "ownership",
            "gateways", "canonical_root_sha256");
        requireExactString(root, "schema", "dtc-cities:city-road-gateway:v1");
        // requireInt accepts only the canonical spelling, so 1.0 or 01 fails before this
        // comparison with 1 is reached.
        if (requireInt(root, "schema_version") != 1) {
            throw new IllegalArgumentException("Unsupported road-gateway schema version");
        }

        // Each section is decoded in full, including its own root check, before the next one
        // starts. The first failing section stops the whole decode.
        CityRoadGatewayContractV1.WorldIdentity world = decodeWorld(requireObject(root, "world"));
        CityRoadGatewayContractV1.CityPlanBinding cityPlan = decodeCityPlan(requireObject(root, "city_plan"));
        CityRoadGatewayContractV1.OwnershipSnapshot ownership = decodeOwnership(requireObject(root, "ownership"));
        List<CityRoadGatewayContractV1.RoadGateway> gateways = new ArrayList<>();
        // Between 1 and 64 gateways are allowed, so an empty list is refused. Each element must
        // itself be an object.
        for (JsonElement element : requireArray(root, "gateways", 64, false)) {
            gateways.add(decodeGateway(requireObject(element, "gateway")));
        }
        // The contract is rebuilt from the decoded parts through create. Its canonical root is the
        // value that the published top-level root is checked against.
        CityRoadGatewayContractV1 contract = CityRoadGatewayContractV1.create(world, cityPlan, ownership, gateways);
        // Comparing the published root with the rebuilt contract's root gives a specific error
        // before the more general byte comparison runs.
        requirePublishedRoot(root, contract.canonicalRootSha256(), "road-gateway document");
        byte[] canonical = encode(contract);
        if (!Arrays.equals(utf8Json, canonical)) {
            throw new IllegalArgumentException("Road-gateway JSON is not the canonical UTF-8 representation");
        }
        return contract;
    }

    /** Alias for the same validating decoder. */
    public static CityRoadGatewayContractV1 parse(byte[] utf8Json) {
        return decode(utf8Json);
    }

    /**
     * The key order here is canonical. decodeWorld checks the same names only as a set, and the
     * final comparison is what checks this order.
     */
    private static JsonObject encodeWorld(CityRoadGatewayContractV1.WorldIdentity world) {
        JsonObject object = new JsonObject();
        object.addProperty("world_seed", world.worldSeed());
        object.addProperty("dimension_id", world.dimensionId());
        object.addProperty("minimum_y", world.minimumY());
        object.addProperty("maximum_y_exclusive", world.maximumYExclusive());
        object.addProperty("world_identity_root_sha256", world.worldIdentityRootSha256());
        // Every rooted object ends with canonical_root_sha256. It is written through addRoot so
        // the key always matches the one that requirePublishedRoot reads.
        addRoot(object, world.canonicalRootSha256());
        return object;
    }

    /**
     * Builds the identity from typed fields, then requires the published root to equal the root
     * that the built value reports. A tampered field and a tampered root both fail at that check.
     */
    private static CityRoadGatewayContractV1.WorldIdentity decodeWorld(JsonObject object) {
        requireFields(object, "world identity", "world_seed", "dimension_id", "minimum_y",
            "maximum_y_exclusive", "world_identity_root_sha256", "canonical_root_sha256");
        CityRoadGatewayContractV1.WorldIdentity world = new CityRoadGatewayContractV1.WorldIdentity(
            requireLong(object, "world_seed"),
            requireString(object, "dimension_id"),
            requireInt(object, "minimum_y"),
            requireInt(object, "maximum_y_exclusive"),
            requireRoot(object, "world_identity_root_sha256"));
        // The expected value comes from the rebuilt identity and never from the input, so the
        // input root only has to match it.
        requirePublishedRoot(object, world.canonicalRootSha256(), "world identity");
        return world;
    }

    private static JsonObject encodeCityPlan(CityRoadGatewayContractV1.CityPlanBinding binding) {
        JsonObject object = new JsonObject();
        object.addProperty("city_id", binding.cityId());
        object.addProperty("source_plan_schema", binding.sourcePlanSchema());
        object.addProperty("source_plan_version", binding.sourcePlanVersion());
        object.addProperty("source_plan_root_sha256", binding.sourcePlanRootSha256());
        object.addProperty("runtime_binding_root_sha256", binding.runtimeBindingRootSha256());
        object.addProperty("catalog_id", binding.catalogId());
        // catalog_generation is read back with requireLong, so it may use the full 64-bit range.
        // source_plan_version is read with requireInt, so it must fit in 32 bits.
        object.addProperty("catalog_generation", binding.catalogGeneration());
        object.addProperty("catalog_root_sha256", binding.catalogRootSha256());
        object.addProperty("coarse_layout_root_sha256", binding.coarseLayoutRootSha256());
        object.addProperty("exact_local_road_root_sha256", binding.exactLocalRoadRootSha256());
        object.addProperty("exact_functional_geometry_root_sha256", binding.exactFunctionalGeometryRootSha256());
        addRoot(object, binding.canonicalRootSha256());
        return object;
    }

    private static CityRoadGatewayContractV1.CityPlanBinding decodeCityPlan(JsonObject object) {
        requireFields(object, "city-plan binding", "city_id", "source_plan_schema", "source_plan_version",
            "source_plan_root_sha256", "runtime_binding_root_sha256", "catalog_id", "catalog_generation",
            "catalog_root_sha256", "coarse_layout_root_sha256", "exact_local_road_root_sha256",
            "exact_functional_geometry_root_sha256", "canonical_root_sha256");
        // The argument order must match the CityPlanBinding constructor. Several neighbouring
        // arguments are root strings, so swapping two of them would still compile.
        CityRoadGatewayContractV1.CityPlanBinding binding = new CityRoadGatewayContractV1.CityPlanBinding(
            requireString(object, "city_id"),
            requireString(object, "source_plan_schema"),
            requireInt(object, "source_plan_version"),
            requireRoot(object, "source_plan_root_sha256"),
            requireRoot(object, "runtime_binding_root_sha256"),
            requireString(object, "catalog_id"),
            requireLong(object, "catalog_generation"),
            requireRoot(object, "catalog_root_sha256"),
            requireRoot(object, "coarse_layout_root_sha256"),
            requireRoot(object, "exact_local_road_root_sha256"),
            requireRoot(object, "exact_functional_geometry_root_sha256"));
        requirePublishedRoot(object, binding.canonicalRootSha256(), "city-plan binding");
        return binding;
    }

    /**
     * Three arrays are written in list order, then the snapshot root. The order of the lists
     * inside each array is part of the canonical bytes.
     */
    private static JsonObject encodeOwnership(CityRoadGatewayContractV1.OwnershipSnapshot ownership) {
        JsonObject object = new JsonObject();
        JsonArray footprint = new JsonArray();
        ownership.cityMaskChunks().forEach(chunk -> footprint.add(encodeChunk(chunk)));
        object.add("city_mask_chunks", footprint);
        JsonArray planning = new JsonArray();
        ownership.planningWorkMaskChunks().forEach(chunk -> planning.add(encodeChunk(chunk)));
        object.add("planning_work_mask_chunks", planning);
        JsonArray volumes = new JsonArray();
        ownership.exactCitiesOwnedVolumes().forEach(volume -> volumes.add(encodeOwnedVolume(volume)));
        object.add("exact_cities_owned_volumes", volumes);
        addRoot(object, ownership.canonicalRootSha256());
        return object;
    }

    private static CityRoadGatewayContractV1.OwnershipSnapshot decodeOwnership(JsonObject object) {
        requireFields(object, "ownership snapshot", "city_mask_chunks", "planning_work_mask_chunks",
            "exact_cities_owned_volumes", "canonical_root_sha256");
        // Both chunk masks require between 1 and 8192 entries, so an empty footprint or planning
        // mask is refused.
        List<CityRoadGatewayContractV1.ChunkPosition> footprint = decodeChunks(
            requireArray(object, "city_mask_chunks", 8192, false));
        List<CityRoadGatewayContractV1.ChunkPosition> planning = decodeChunks(
            requireArray(object, "planning_work_mask_chunks", 8192, false));
        List<CityRoadGatewayContractV1.OwnedVolume> volumes = new ArrayList<>();
        // Owned volumes form the only array in the snapshot that may be empty, and it may hold up
        // to 16,384 entries. This stays below the scan's 20,000-element ceiling, so that ceiling
        // never clips it.
        for (JsonElement element : requireArray(object, "exact_cities_owned_volumes", 16384, true)) {
            volumes.add(decodeOwnedVolume(requireObject(element, "owned volume")));
        }
        CityRoadGatewayContractV1.OwnershipSnapshot ownership =
            new CityRoadGatewayContractV1.OwnershipSnapshot(footprint, planning, volumes);
        requirePublishedRoot(object, ownership.canonicalRootSha256(), "ownership snapshot");
        return ownership;
    }

    /**
     * Unlike most objects in this document, chunk positions carry no canonical_root_sha256 field.
     */
    private static JsonObject encodeChunk(CityRoadGatewayContractV1.ChunkPosition chunk) {
        JsonObject object = new JsonObject();
        object.addProperty("x", chunk.x());
        object.addProperty("z", chunk.z());
        return object;
    }

    /**
     * Each element must be an object with exactly the fields x and z, both canonical 32-bit
     * integers. The result keeps the array's order.
     */
    private static List<CityRoadGatewayContractV1.ChunkPosition> decodeChunks(JsonArray array) {
        List<CityRoadGatewayContractV1.ChunkPosition> chunks = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            JsonObject object = requireObject(element, "chunk position");
            requireFields(object, "chunk position", "x", "z");
            chunks.add(new CityRoadGatewayContractV1.ChunkPosition(requireInt(object, "x"), requireInt(object, "z")));
        }
        return chunks;
    }

    private static JsonObject encodeOwnedVolume(CityRoadGatewayContractV1.OwnedVolume volume) {
        JsonObject object = new JsonObject();
        object.addProperty("volume_id", volume.volumeId());
        // Enum constants are written with name(), which matches the Enum.valueOf lookup in
        // requireEnum. Renaming a constant therefore changes the bytes, and documents that use the
        // old name stop decoding.
        object.addProperty("purpose", volume.purpose().name());
        object.add("bounds", encodeBox(volume.bounds()));
        addRoot(object, volume.canonicalRootSha256());
        return object;
    }

    /**
     * The bounds are decoded through decodeBox, which checks its own root. The volume's root is
     * checked after that, so a tampered box fails first with the block-box message.
     */
    private static CityRoadGatewayContractV1.OwnedVolume decodeOwnedVolume(JsonObject object) {
        requireFields(object, "owned volume", "volume_id", "purpose", "bounds", "canonical_root_sha256");
        CityRoadGatewayContractV1.OwnedVolume volume = new CityRoadGatewayContractV1.OwnedVolume(
            requireString(object, "volume_id"),
            requireEnum(object, "purpose", CityRoadGatewayContractV1.OwnedPurpose.class),
            decodeBox(requireObject(object, "bounds")));
        requirePublishedRoot(object, volume.canonicalRootSha256(), "owned volume");
        return volume;
    }

    /**
     * The maximum coordinates are stored as exclusive bounds, next to inclusive minimums, and the
     * box root comes last.
     */
    private static JsonObject encodeBox(CityRoadGatewayContractV1.BlockBox box) {
        JsonObject object = new JsonObject();
        object.addProperty("minimum_x", box.minimumX());
        object.addProperty("minimum_y", box.minimumY());
        object.addProperty("minimum_z", box.minimumZ());
        object.addProperty("maximum_x_exclusive", box.maximumXExclusive());
        object.addProperty("maximum_y_exclusive", box.maximumYExclusive());
        object.addProperty("maximum_z_exclusive", box.maximumZExclusive());
        addRoot(object, box.canonicalRootSha256());
        return object;
    }

    /**
     * Only the form and the 32-bit range of the six coordinates are checked in this method; how
     * the coordinates relate to each other is not checked here.
     */
    private static CityRoadGatewayContractV1.BlockBox decodeBox(JsonObject object) {
        requireFields(object, "block box", "minimum_x", "minimum_y", "minimum_z",
            "maximum_x_exclusive", "maximum_y_exclusive", "maximum_z_exclusive", "canonical_root_sha256");
        CityRoadGatewayContractV1.BlockBox box = new CityRoadGatewayContractV1.BlockBox(
            requireInt(object, "minimum_x"),
            requireInt(object, "minimum_y"),
            requireInt(object, "minimum_z"),
            requireInt(object, "maximum_x_exclusive"),
            requireInt(object, "maximum_y_exclusive"),
            requireInt(object, "maximum_z_exclusive"));
        requirePublishedRoot(object, box.canonicalRootSha256(), "block box");
        return box;
    }

    /**
     * Nested objects are written in the same order in which decodeGateway reads them. Each object
     * that has a root ends with it, so a gateway root follows several nested roots.
     */
    private static JsonObject encodeGateway(CityRoadGatewayContractV1.RoadGateway gateway) {
        JsonObject object = new JsonObject();
        object.addProperty("gateway_id", gateway.gatewayId());
        object.addProperty("city_id", gateway.cityId());
        object.add("boundary", encodeBoundary(gateway.boundary()));
        object.addProperty("outward_direction", gateway.outwardDirection().name());
        object.addProperty("road_class", gateway.roadClass().name());
        object.addProperty("vehicle_capable", gateway.vehicleCapable());
        object.addProperty("footpath_capable", gateway.footpathCapable());
        object.add("local_slope", encodeSlope(gateway.localSlope()));
        object.add("clearance", encodeClearance(gateway.clearance()));
        object.add("transition", encodeTransition(gateway.transition()));
        object.add("takeover", encodeTakeover(gateway.takeover()));
        // source_link_ids is written as an array of plain strings in list order.
        object.add("source_link_ids", encodeStrings(gateway.sourceLinkIds()));
        object.addProperty("internal_reachability_root_sha256", gateway.internalReachabilityRootSha256());
        addRoot(object, gateway.canonicalRootSha256());
        return object;
    }

    /**
     * Exactly fourteen fields are required. The nested boundary, slope, clearance, transition and
     * takeover objects each check their own roots before the gateway root is compared.
     */
    private static CityRoadGatewayContractV1.RoadGateway decodeGateway(JsonObject object) {
        requireFields(object, "road gateway", "gateway_id", "city_id", "boundary", "outward_direction",
            "road_class", "vehicle_capable", "footpath_capable", "local_slope", "clearance",
            "transition", "takeover", "source_link_ids", "internal_reachability_root_sha256",
            "canonical_root_sha256");
        // source_link_ids must hold 1 to 4096 strings of at most 512 characters each. Duplicate
        // IDs are not rejected in this method.
        CityRoadGatewayContractV1.RoadGateway gateway = new CityRoadGatewayContractV1.RoadGateway(
            requireString(object, "gateway_id"),
            requireString(object, "city_id"),
            decodeBoundary(requireObject(object, "boundary")),
            requireEnum(object, "outward_direction", CityRoadGatewayContractV1.Direction.class),
            requireEnum(object, "road_class", CityRoadGatewayContractV1.RoadClass.class),
            requireBoolean(object, "vehicle_capable"),
            requireBoolean(object, "footpath_capable"),
            decodeSlope(requireObject(object, "local_slope")),
            decodeClearance(requireObject(object, "clearance")),
            decodeTransition(requireObject(object, "transition")),
            decodeTakeover(requireObject(object, "takeover")),
            decodeStrings(requireArray(object, "source_link_ids", 4096, false),
                "source-link ID"),
            requireRoot(object, "internal_reachability_root_sha256"));
        requirePublishedRoot(object, gateway.canonicalRootSha256(), "road gateway");
        return gateway;
    }

    /**
     * A boundary crossing pairs two full cross-sections, each with its own root, and then adds the
     * crossing's own root.
     */
    private static JsonObject encodeBoundary(CityRoadGatewayContractV1.BoundaryCrossing boundary) {
        JsonObject object = new JsonObject();
        object.add("last_city_mask_plane", encodeCrossSection(boundary.lastCityMaskPlane()));
        object.add("first_cities_work_plane", encodeCrossSection(boundary.firstCitiesWorkPlane()));
        addRoot(object, boundary.canonicalRootSha256());
        return object;
    }

    private static CityRoadGatewayContractV1.BoundaryCrossing decodeBoundary(JsonObject object) {
        requireFields(object, "boundary crossing", "last_city_mask_plane", "first_cities_work_plane", "canonical_root_sha256");
        CityRoadGatewayContractV1.BoundaryCrossing boundary = new CityRoadGatewayContractV1.BoundaryCrossing(
            decodeCrossSection(requireObject(object, "last_city_mask_plane")),
            decodeCrossSection(requireObject(object, "first_cities_work_plane")));
        requirePublishedRoot(object, boundary.canonicalRootSha256(), "boundary crossing");
        return boundary;
    }

    /**
     * Cells are written in list order, after the three width fields and before the geometry root.
     */
    private static JsonObject encodeCrossSection(CityRoadGatewayContractV1.RoadCrossSection section) {
        JsonObject object = new JsonObject();
        object.addProperty("cross_section_id", section.crossSectionId());
        object.addProperty("outward_direction", section.outwardDirection().name());
        object.addProperty("road_class", section.roadClass().name());
        object.addProperty("road_width_blocks", section.roadWidthBlocks());
        object.addProperty("left_footpath_width_blocks", section.leftFootpathWidthBlocks());
        object.addProperty("right_footpath_width_blocks", section.rightFootpathWidthBlocks());
        JsonArray cells = new JsonArray();
        // The cell order in the list becomes the array order. Decoding keeps it, so reordering
        // cells changes the bytes and the roots.
        section.cells().forEach(cell -> cells.add(encodeCrossSectionCell(cell)));
        object.add("cells", cells);
        object.addProperty("source_geometry_root_sha256", section.sourceGeometryRootSha256());
        addRoot(object, section.canonicalRootSha256());
        return object;
    }

    /**
     * The cells are decoded before the scalar fields. Because the whole object is already parsed,
     * this order only changes which error is reported first when several fields are bad.
     */
    private static CityRoadGatewayContractV1.RoadCrossSection decodeCrossSection(JsonObject object) {
        requireFields(object, "road cross-section", "cross_section_id", "outward_direction", "road_class",
            "road_width_blocks", "left_footpath_width_blocks", "right_footpath_width_blocks", "cells",
            "source_geometry_root_sha256", "canonical_root_sha256");
        List<CityRoadGatewayContractV1.CrossSectionCell> cells = new ArrayList<>();
        // A cross-section needs between 1 and 48 cells, and each cell must be an object.
        for (JsonElement element : requireArray(object, "cells", 48, false)) {
            cells.add(decodeCrossSectionCell(requireObject(element, "cross-section cell")));
        }
        CityRoadGatewayContractV1.RoadCrossSection section = new CityRoadGatewayContractV1.RoadCrossSection(
            requireString(object, "cross_section_id"),
            requireEnum(object, "outward_direction", CityRoadGatewayContractV1.Direction.class),
            requireEnum(object, "road_class", CityRoadGatewayContractV1.RoadClass.class),
            requireInt(object, "road_width_blocks"),
            requireInt(object, "left_footpath_width_blocks"),
            requireInt(object, "right_footpath_width_blocks"),
            cells,
            requireRoot(object, "source_geometry_root_sha256"));
        requirePublishedRoot(object, section.canonicalRootSha256(), "road cross-section");
        return section;
    }

    /**
     * Cells have no canonical_root_sha256 field. The surface point nested inside a cell has none
     * either.
     */
    private static JsonObject encodeCrossSectionCell(CityRoadGatewayContractV1.CrossSectionCell cell) {
        JsonObject object = new JsonObject();
        object.addProperty("lateral_index", cell.lateralIndex());
        object.addProperty("use", cell.use().name());
        object.add("surface", encodeSurface(cell.surface()));
        return object;
    }

    private static CityRoadGatewayContractV1.CrossSectionCell decodeCrossSectionCell(JsonObject object) {
        requireFields(object, "cross-section cell", "lateral_index", "use", "surface");
        return new CityRoadGatewayContractV1.CrossSectionCell(
            requireInt(object, "lateral_index"),
            requireEnum(object, "use", CityRoadGatewayContractV1.SurfaceUse.class),
            decodeSurface(requireObject(object, "surface")));
    }

    /**
     * A surface point pairs a block position with top_half_y. Neither of them carries a root.
     */
    private static JsonObject encodeSurface(CityRoadGatewayContractV1.SurfacePoint surface) {
        JsonObject object = new JsonObject();
        object.add("body", encodePosition(surface.body()));
        // top_half_y is stored as an integer, and decodeSurface reads it back with requireInt.
        object.addProperty("top_half_y", surface.topHalfY());
        return object;
    }

    private static CityRoadGatewayContractV1.SurfacePoint decodeSurface(JsonObject object) {
        requireFields(object, "surface point", "body", "top_half_y");
        return new CityRoadGatewayContractV1.SurfacePoint(
            decodePosition(requireObject(object, "body")),
            requireInt(object, "top_half_y"));
    }

    /**
     * Block positions hold three ints and no root. They appear only inside surface points.
     */
    private static JsonObject encodePosition(CityRoadGatewayContractV1.BlockPosition position) {
        JsonObject object = new JsonObject();
        object.addProperty("x", position.x());
        object.addProperty("y", position.y());
        object.addProperty("z", position.z());
        return object;
    }

    private static CityRoadGatewayContractV1.BlockPosition decodePosition(JsonObject object) {
        requireFields(object, "block position", "x", "y", "z");
        return new CityRoadGatewayContractV1.BlockPosition(
            requireInt(object, "x"),
            requireInt(object, "y"),
            requireInt(object, "z"));
    }

    /**
     * The slope is stored as a rise counted in half blocks over a run counted in whole blocks,
     * followed by its root.
     */
    private static JsonObject encodeSlope(CityRoadGatewayContractV1.ExactSlope slope) {
        JsonObject object = new JsonObject();
        // The rise is kept as an integer count of half blocks, so no fractional number ever
        // appears in the JSON. Fractions would fail the canonical-integer check.
        object.addProperty("rise_half_blocks", slope.riseHalfBlocks());
        object.addProperty("run_blocks", slope.runBlocks());
        addRoot(object, slope.canonicalRootSha256());
        return object;
    }

    private static CityRoadGatewayContractV1.ExactSlope decodeSlope(JsonObject object) {
        requireFields(object, "exact slope", "rise_half_blocks", "run_blocks", "canonical_root_sha256");
        CityRoadGatewayContractV1.ExactSlope slope = new CityRoadGatewayContractV1.ExactSlope(
            requireInt(object, "rise_half_blocks"),
            requireInt(object, "run_blocks"));
        requirePublishedRoot(object, slope.canonicalRootSha256(), "exact slope");
        return slope;
    }

    /**
     * The three clearance measures are written in a fixed order, then the root. All of them are
     * decoded as 32-bit ints.
     */
    private static JsonObject encodeClearance(CityRoadGatewayContractV1.ClearanceProfile clearance) {
        JsonObject object = new JsonObject();
        object.addProperty("vertical_clearance_blocks", clearance.verticalClearanceBlocks());
        object.addProperty("support_depth_blocks", clearance.supportDepthBlocks());
        object.addProperty("bridge_deck_thickness_blocks", clearance.bridgeDeckThicknessBlocks());
        addRoot(object, clearance.canonicalRootSha256());
        return object;
    }

    private static CityRoadGatewayContractV1.ClearanceProfile decodeClearance(JsonObject object) {
        requireFields(object, "clearance profile", "vertical_clearance_blocks", "support_depth_blocks",
            "bridge_deck_thickness_blocks", "canonical_root_sha256");
        CityRoadGatewayContractV1.ClearanceProfile clearance = new CityRoadGatewayContractV1.ClearanceProfile(
            requireInt(object, "vertical_clearance_blocks"),
            requireInt(object, "support_depth_blocks"),
            requireInt(object, "bridge_deck_thickness_blocks"));
        requirePublishedRoot(object, clearance.canonicalRootSha256(), "clearance profile");
        return clearance;
    }

    /**
     * A transition corridor holds two full cross-sections, each with its own root, plus the IDs of
     * the owned volumes it uses.
     */
    private static JsonObject encodeTransition(CityRoadGatewayContractV1.TransitionCorridor transition) {
        JsonObject object = new JsonObject();
        object.addProperty("corridor_id", transition.corridorId());
        object.addProperty("owner_id", transition.ownerId());
        object.add("first_cities_owned_plane", encodeCrossSection(transition.firstCitiesOwnedPlane()));
        object.add("last_cities_owned_plane", encodeCrossSection(transition.lastCitiesOwnedPlane()));
        object.addProperty("length_blocks", transition.lengthBlocks());
        // The volume IDs are written as given. Whether they name entries in the ownership snapshot
        // is not checked in this class.
        object.add("owned_volume_ids", encodeStrings(transition.ownedVolumeIds()));
        object.addProperty("source_geometry_root_sha256", transition.sourceGeometryRootSha256());
        addRoot(object, transition.canonicalRootSha256());
        return object;
    }

    /**
     * Exactly eight fields are required. Both planes go through decodeCrossSection, so each one is
     * checked against its own root.
     */
    private static CityRoadGatewayContractV1.TransitionCorridor decodeTransition(JsonObject object) {
        requireFields(object, "transition corridor", "corridor_id", "owner_id", "first_cities_owned_plane",
            "last_cities_owned_plane", "length_blocks", "owned_volume_ids", "source_geometry_root_sha256",
            "canonical_root_sha256");
        // owned_volume_ids must hold between 1 and 512 strings. The subject text is used only to
        // name the failing element in error messages.
        CityRoadGatewayContractV1.TransitionCorridor transition = new CityRoadGatewayContractV1.TransitionCorridor(
            requireString(object, "corridor_id"),
            requireString(object, "owner_id"),
            decodeCrossSection(requireObject(object, "first_cities_owned_plane")),
            decodeCrossSection(requireObject(object, "last_cities_owned_plane")),
            requireInt(object, "length_blocks"),
            decodeStrings(requireArray(object, "owned_volume_ids", 512, false),
                "owned-volume ID"),
            requireRoot(object, "source_geometry_root_sha256"));
        requirePublishedRoot(object, transition.canonicalRootSha256(), "transition corridor");
        return transition;
    }

    /**
     * The takeover box goes through encodeBox, so the envelope carries its own root inside the
     * takeover object.
     */
    private static JsonObject encodeTakeover(CityRoadGatewayContractV1.TakeoverPlane takeover) {
        JsonObject object = new JsonObject();
        object.addProperty("next_owner_id", takeover.nextOwnerId());
        object.add("last_cities_owned_plane", encodeCrossSection(takeover.lastCitiesOwnedPlane()));
        object.add("first_external_plane", encodeCrossSection(takeover.firstExternalPlane()));
        // The interface envelope is a block box, and decodeTakeover reads it back through
        // decodeBox.
        object.add("first_external_interface_envelope", encodeBox(takeover.firstExternalInterfaceEnvelope()));
        addRoot(object, takeover.canonicalRootSha256());
        return object;
    }

    /**
     * The two planes and the envelope each check their own root before the takeover root is
     * compared.
     */
    private static CityRoadGatewayContractV1.TakeoverPlane decodeTakeover(JsonObject object) {
        requireFields(object, "takeover plane", "next_owner_id", "last_cities_owned_plane", "first_external_plane",
            "first_external_interface_envelope", "canonical_root_sha256");
        CityRoadGatewayContractV1.TakeoverPlane takeover = new CityRoadGatewayContractV1.TakeoverPlane(
            requireString(object, "next_owner_id"),
            decodeCrossSection(requireObject(object, "last_cities_owned_plane")),
            decodeCrossSection(requireObject(object, "first_external_plane")),
            decodeBox(requireObject(object, "first_external_interface_envelope")));
        requirePublishedRoot(object, takeover.canonicalRootSha256(), "takeover plane");
        return takeover;
    }

    /**
     * Keeps the list order, and Gson escapes the string values when it serializes them.
     */
    private static JsonArray encodeStrings(List<String> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    /**
     * Each element must be a JSON string of at most 512 characters. Numbers and booleans are
     * refused, and the subject names the element kind in errors.
     */
    private static List<String> decodeStrings(JsonArray array, String subject) {
        List<String> values = new ArrayList<>(array.size());
        for (JsonElement element : array) {
            values.add(requireString(element, subject));
        }
        return values;
    }

    /**
     * Keeps the root key name in one place, so every encoder writes the name that
     * requirePublishedRoot expects.
     */
    private static void addRoot(JsonObject object, String root) {
        object.addProperty("canonical_root_sha256", root);
    }

    /**
     * The published root is read with requireRoot, so a badly formed value fails as a format error
     * before any comparison. The expected value always comes from the rebuilt object.
     */
    private static void requirePublishedRoot(JsonObject object, String expected, String subject) {
        String actual = requireRoot(object, "canonical_root_sha256");
        if (!actual.equals(expected)) {
            throw new IllegalArgumentException(subject + " canonical root differs from its content");
        }
    }

    /**
     * A new decoder is created on each call because CharsetDecoder instances keep state and are
     * not thread-safe.
     */
    private static String strictUtf8(byte[] bytes) {
        try {
            // REPORT raises an error on malformed or unmappable input instead of replacing it, so
            // invalid UTF-8 never reaches the parser.
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (CharacterCodingException failure) {
            throw new IllegalArgumentException("Road-gateway document is not strict UTF-8", failure);
        }
    }

    /**
     * A new encoder is created on each call for the same reason as in strictUtf8. REPORT turns an
     * unpaired surrogate into a failure instead of a substituted byte.
     */
    private static byte[] strictUtf8Bytes(String value) {
        try {
            ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value));
            // remaining() is the encoded length. The buffer returned by encode may have spare
            // capacity, so exactly that many bytes are copied out.
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            return bytes;
        } catch (CharacterCodingException failure) {
            throw new IllegalArgumentException("Road-gateway document contains malformed Unicode", failure);
        }
    }

    /**
     * This is the second pass over the text; it runs only after the budget scan has passed, so
     * Gson builds a tree only for text within every limit.
     */
    private static JsonObject strictObject(String text) {
        scanStrictJson(text);
        // STRICT turns off lenient Gson extensions such as comments and unquoted names, which
        // keeps the text inside plain JSON.
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setStrictness(Strictness.STRICT);
            JsonElement parsed = JsonParser.parseReader(reader);
            // A top-level array or scalar parses but is refused. The peek confirms that nothing
            // follows the object.
            if (!parsed.isJsonObject() || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Road-gateway document must be exactly one JSON object");
            }
            return parsed.getAsJsonObject();
        } catch (IOException | IllegalStateException | JsonParseException failure) {
            throw new IllegalArgumentException("Malformed road-gateway JSON", failure);
        }
    }

    /**
     * Reads every token once without building a tree, and fails on the first budget breach.
     */
    private static void scanStrictJson(String text) {
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setStrictness(Strictness.STRICT);
            // One ScanBudget spans the whole document, so tokens from every branch count toward
            // the same 2,000,000 limit.
            ScanBudget budget = new ScanBudget();
            scanValue(reader, 0, budget);
            // After the root value only the end of the document may follow, so two concatenated
            // objects are refused.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Road-gateway JSON has trailing input");
            }
        } catch (IOException | IllegalStateException | JsonParseException failure) {
            throw new IllegalArgumentException("Malformed road-gateway JSON", failure);
        }
    }

    /**
     * Recursive descent over one value. depth is 0 for the root and grows by one for each
     * enclosing object or array.
     */
    private static void scanValue(JsonReader reader, int depth, ScanBudget budget)
        throws IOException {
        // Every value costs one token, and each field name costs one more. For example,
        // {"a":[1,2]} uses 5 tokens: the object, the name, the array and the two numbers.
        budget.token();
        // The root is at depth 0 and depth 32 is still allowed, so a value inside 33 containers is
        // refused. The check runs before reading, so recursion never goes past that depth.
        if (depth > MAX_JSON_DEPTH) {
            throw new IllegalArgumentException("Road-gateway JSON nesting exceeds budget");
        }
        switch (reader.peek()) {
            case BEGIN_OBJECT -> {
                reader.beginObject();
                Set<String> names = new HashSet<>();
                while (reader.hasNext()) {
                    // The count is checked before the next name is read, so 64 fields pass and a
                    // 65th fails.
                    if (names.size() >= MAX_OBJECT_FIELDS) {
                        throw new IllegalArgumentException("Road-gateway object field count exceeds budget");
                    }
                    String name = reader.nextName();
                    // The name length is counted in UTF-16 units, the same measure that
                    // requireString applies to values.
                    if (name.length() > MAX_STRING_CHARACTERS) {
                        throw new IllegalArgumentException("Road-gateway field name exceeds budget");
                    }
                    // Duplicates are caught here because the parsed JsonObject's key set cannot
                    // show that a name occurred twice.
                    if (!names.add(name)) {
                        throw new IllegalArgumentException("Duplicate road-gateway JSON field " + name);
                    }
                    budget.token();
                    scanValue(reader, depth + 1, budget);
                }
                reader.endObject();
            }
            case BEGIN_ARRAY -> {
                reader.beginArray();
                int count = 0;
                while (reader.hasNext()) {
                    // count++ compares the old value, so 20,000 elements pass and the 20,001st
                    // fails. This ceiling applies to every array; the per-field limits in
                    // requireArray are tighter.
                    if (count++ >= MAX_ARRAY_ELEMENTS) {
                        throw new IllegalArgumentException("Road-gateway array cardinality exceeds scan budget");
                    }
                    scanValue(reader, depth + 1, budget);
                }
                reader.endArray();
            }
            case STRING, NUMBER -> {
                // For a NUMBER token, nextString returns the number's text. So a 600-digit number
                // is refused here just as a 600-character string is.
                if (reader.nextString().length() > MAX_STRING_CHARACTERS) {
                    throw new IllegalArgumentException("Road-gateway scalar exceeds character budget");
                }
            }
            case BOOLEAN -> reader.nextBoolean();
            // Null is refused everywhere, including as an array element, because no decoder in
            // this class reads a null value.
            case NULL -> throw new IllegalArgumentException("Road-gateway JSON cannot contain null");
            // Any other token, such as an end marker where a value is expected, is refused.
            default -> throw new IllegalArgumentException("Unexpected road-gateway JSON token");
        }
    }

    /**
     * A missing field makes get return null, which is then reported as not being an object.
     */
    private static JsonObject requireObject(JsonObject parent, String field) {
        return requireObject(parent.get(field), field);
    }

    private static JsonObject requireObject(JsonElement element, String field) {
        // An element that is present but is an array or a primitive is refused with the same
        // message as a missing one.
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(field + " is not an object");
        }
        return element.getAsJsonObject();
    }

    /**
     * Set.of throws IllegalArgumentException when the same name is passed twice, so every call
     * must list distinct names.
     */
    private static void requireFields(JsonObject object, String subject, String... fields) {
        Set<String> expected = Set.of(fields);
        // Set equality ignores key order, and the final byte comparison checks the order instead.
        if (!object.keySet().equals(expected)) {
            throw new IllegalArgumentException(subject + " fields differ; expected=" + expected
                + ", actual=" + object.keySet());
        }
    }

    /**
     * maximumSize is inclusive, and mayBeEmpty decides whether a size of zero is allowed. With
     * (64, false), for example, sizes 1 to 64 pass.
     */
    private static JsonArray requireArray(JsonObject parent, String field, int maximumSize, boolean mayBeEmpty) {
        JsonElement element = parent.get(field);
        if (element == null || !element.isJsonArray()) {
            throw new IllegalArgumentException(field + " is not an array");
        }
        JsonArray array = element.getAsJsonArray();
        // The scan has already limited every array to 20,000 elements, so this applies the tighter
        // limit for each field.
        if (array.size() > maximumSize || (!mayBeEmpty && array.isEmpty())) {
            throw new IllegalArgumentException(field + " cardinality is outside bounds");
        }
        return array;
    }

    private static String requireString(JsonObject parent, String field) {
        return requireString(parent.get(field), field);
    }

    /**
     * Numbers and booleans are refused even though getAsString could turn them into text, so 5 is
     * not accepted where "5" is expected.
     */
    private static String requireString(JsonElement element, String field) {
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(field + " is not a string");
        }
        String value = element.getAsString();
        // The length is counted in UTF-16 units, so 300 characters outside the Basic Multilingual
        // Plane take 600 units and fail.
        if (value.length() > MAX_STRING_CHARACTERS) {
            throw new IllegalArgumentException(field + " exceeds string budget");
        }
        return value;
    }

    private static void requireExactString(JsonObject parent, String field, String expected) {
        if (!expected.equals(requireString(parent, field))) {
            throw new IllegalArgumentException(field + " is unsupported");
        }
    }

    /**
     * Builds on requireString, so a root must first be a JSON string before the hex pattern is
     * applied.
     */
    private static String requireRoot(JsonObject parent, String field) {
        String root = requireString(parent, field);
        // matches() needs the whole string to fit the pattern, so 64 hex digits with extra text
        // around them fail.
        if (!SHA256.matcher(root).matches()) {
            throw new IllegalArgumentException(field + " is not a canonical SHA-256 root");
        }
        return root;
    }

    /**
     * Only JSON true or false is accepted. The string "true" or the number 1 fails.
     */
    private static boolean requireBoolean(JsonObject parent, String field) {
        JsonElement element = parent.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException(field + " is not a boolean");
        }
        return element.getAsBoolean();
    }

    /**
     * The value is parsed as a long and then narrowed. 2147483647 passes, while 2147483648 matches
     * the pattern and parses as a long but fails the range check here.
     */
    private static int requireInt(JsonObject parent, String field) {
        long value = requireLong(parent, field);
        // Without this check the cast below would wrap silently: 4294967296 would become 0.
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(field + " is outside the integer range");
        }
        return (int) value;
    }

    /**
     * Reads a JSON number whose text has the canonical integer form and fits in 64 bits.
     */
    private static long requireLong(JsonObject parent, String field) {
        JsonElement element = parent.get(field);
        // isNumber excludes strings, so a quoted "5" is refused even when its text is a valid
        // integer.
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(field + " is not a number");
        }
        // getAsString yields the number's text, so the pattern sees how the integer was written
        // and not just its value.
        String text = element.getAsString();
        // This rejects leading zeros, a plus sign, -0, fractions and exponents, so every integer
        // has exactly one accepted spelling.
        if (!CANONICAL_INTEGER.matcher(text).matches()) {
            throw new IllegalArgumentException(field + " is not a canonical integer");
        }
        // Text that fits the pattern can still be too large for a long, and NumberFormatException
        // reports that case.
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException failure) {
            throw new IllegalArgumentException(field + " is outside the long range", failure);
        }
    }

    /**
     * Enum.valueOf needs the exact constant name, including its case.
     */
    private static <E extends Enum<E>> E requireEnum(JsonObject parent, String field, Class<E> type) {
        String value = requireString(parent, field);
        try {
            // Its IllegalArgumentException is wrapped in one that names the field, and the
            // original is kept as the cause.
            return Enum.valueOf(type, value);
        } catch (IllegalArgumentException failure) {
            throw new IllegalArgumentException(field + " has an unsupported enum value", failure);
        }
    }

    /**
     * A mutable counter owned by one scanStrictJson call and passed down the recursion. It is
     * never shared between documents.
     */
    private static final class ScanBudget {
        private int tokens;

        void token() {
            // tokens++ tests the old count, so 2,000,000 tokens pass and the next one throws.
            // Counting stops there, so the int cannot overflow.
            if (tokens++ >= MAX_JSON_TOKENS) {
                throw new IllegalArgumentException("Road-gateway token budget exceeded");
            }
        }
    }
}
