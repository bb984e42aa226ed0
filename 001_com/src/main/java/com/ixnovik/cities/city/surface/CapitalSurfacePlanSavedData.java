/*
 * Persists a capital surface plan as a self-checking NBT compound and restores it through a Codec.
 * Encoding builds a canonical body (schema, identity, policy and per-connection road data) and
 * adds a SHA-256 of that body. Decoding checks the exact field sets, the schema and the hash,
 * rebuilds the plan, and then re-encodes it to confirm the stored tag is exactly that canonical
 * form. The hash comes from a recursive length-prefixed walk of the tag tree, not from any
 * serialized byte stream. Instances are immutable wrappers compared by their plan.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.model.CityBlockPoint;
import com.ixnovik.cities.city.model.CityChunk;
import com.ixnovik.cities.city.model.PrimaryTraderSite;
import com.ixnovik.cities.city.planning.BuildingRoadConnectionPlanner;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

public final class CapitalSurfacePlanSavedData extends Port211.CodecSavedData {
    /**
     * Written into every body and required verbatim on decode, so changing this string makes all
     * previously saved plans fail to load.
     */
    public static final String SCHEMA = "dtc-cities-capital-surface-plan-v1";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath(
            "b7_cities", "capital_surface_plan"
    );
    /**
     * Decode requires the root key set to equal this set exactly, so both a missing key and an
     * extra key are rejected.
     */
    private static final Set<String> ROOT_FIELDS = Set.of(
            "schema", "identity", "policy", "connections", "plan_root_sha256"
    );
    /**
     * Must stay in step with encodeConnection: a key written there but not listed here makes every
     * saved connection fail the exact-key check.
     */
    private static final Set<String> CONNECTION_FIELDS = Set.of(
            "placement_id", "building_id", "entrance_anchor_id", "authored_entrance",
            "entrance_direction", "frontage_id", "authored_frontage",
            "frontage_direction", "road_profile_id", "width_blocks",
            "native_vertical_offset", "road_access_chunk_x", "road_access_chunk_z",
            "road_access_position", "centerline", "surface_cells"
    );
    /**
     * flatXmap lets decode (tag to data) and encode (data to tag) each report failure through a
     * DataResult instead of throwing.
     */
    public static final Codec<CapitalSurfacePlanSavedData> CODEC =
            net.minecraft.nbt.CompoundTag.CODEC.flatXmap(CapitalSurfacePlanSavedData::decode,
                    CapitalSurfacePlanSavedData::encode);
    public static final Port211.SavedType<CapitalSurfacePlanSavedData> TYPE =
            new Port211.SavedType<>(ID, () -> {
                // The default factory always throws, so this type never makes an empty plan; a
                // plan can only come from from() or from decoding a saved tag.
                throw new IllegalStateException(
                        "Surface plans require explicit new-world authorization"
                );
            }, CODEC);
    private final CapitalSurfacePlan plan;

    private CapitalSurfacePlanSavedData(CapitalSurfacePlan plan) {
        this.plan = Objects.requireNonNull(plan, "capital surface plan");
    }

    public static CapitalSurfacePlanSavedData from(CapitalSurfacePlan plan) {
        return new CapitalSurfacePlanSavedData(plan);
    }

    public CapitalSurfacePlan plan() {
        return plan;
    }

    /**
     * Matches the plan_root_sha256 that encode stores, because both hash body(plan) before the
     * hash field is added.
     */
    public String rootSha256() {
        return digest(body(plan));
    }

    private static DataResult<net.minecraft.nbt.CompoundTag> encode(
            CapitalSurfacePlanSavedData data
    ) {
        net.minecraft.nbt.CompoundTag tag = body(data.plan);
        // The hash covers every other root field, and the key itself is added only after hashing.
        tag.putString("plan_root_sha256", digest(tag));
        return DataResult.success(tag);
    }

    private static DataResult<CapitalSurfacePlanSavedData> decode(net.minecraft.nbt.CompoundTag tag) {
        try {
            // Runs first, so a tag with an extra or missing root key fails before any hashing.
            fields(tag, ROOT_FIELDS);
            if (!SCHEMA.equals(string(tag, "schema"))) {
                throw new IllegalArgumentException("Unsupported capital surface schema");
            }
            String expected = CapitalSurfacePlan.requireSha256(
                    string(tag, "plan_root_sha256"), "surface plan root"
            );
            // The hash is checked against a copy without its own field, which mirrors how encode
            // computed it. The original tag is left unchanged.
            net.minecraft.nbt.CompoundTag unsigned = tag.copy();
            unsigned.remove("plan_root_sha256");
            if (!expected.equals(digest(unsigned))) {
                throw new IllegalArgumentException("Capital surface plan digest differs");
            }
            net.minecraft.nbt.CompoundTag identityTag = compound(tag, "identity");
            fields(identityTag, Set.of("world_seed", "layout_root_sha256",
                    "catalog_root_sha256", "native_asset_root_sha256"));
            // Only a LongTag is accepted here. An IntTag seed is rejected even though its value
            // could fit.
            if (!(identityTag.get("world_seed") instanceof LongTag)) {
                throw new IllegalArgumentException("Surface world seed is not a LongTag");
            }
            net.minecraft.nbt.CompoundTag policyTag = compound(tag, "policy");
            fields(policyTag, Set.of("id", "root_sha256"));
            // Lists of up to 4096 connections pass; 4097 fails. The other lists use their own
            // bounds: 2048 centerline steps and 262144 surface cells.
            ListTag list = list(tag, "connections", 4096);
            Map<String, BuildingRoadConnectionPlanner.ConnectionPlan> connections = new TreeMap<>();
            for (Tag element : list) {
                if (!(element instanceof net.minecraft.nbt.CompoundTag connectionTag)) {
                    throw new IllegalArgumentException("Surface connection is not a CompoundTag");
                }
                var connection = decodeConnection(connectionTag);
                // Connections are keyed by placement id, so two stored entries with the same
                // placement id fail here instead of one silently replacing the other.
                if (connections.put(connection.placementId(), connection) != null) {
                    throw new IllegalArgumentException("Duplicate persisted surface connection");
                }
            }
            var plan = new CapitalSurfacePlan(
                    new CapitalSurfacePlan.Identity(Port211.getLong(identityTag, "world_seed").orElseThrow(),
                            string(identityTag, "layout_root_sha256"),
                            string(identityTag, "catalog_root_sha256"),
                            string(identityTag, "native_asset_root_sha256")),
                    new CapitalSurfacePlan.SurfacePolicyIdentity(
                            string(policyTag, "id"), string(policyTag, "root_sha256")
                    ), connections
            );
            // The rebuilt plan is encoded again and must equal the stored tag structurally. Any
            // connection order other than the one body produces from plan.connections() fails,
            // even when the hash matched, so each plan has only one accepted encoding.
            if (!body(plan).equals(unsigned)) {
                throw new IllegalArgumentException(
                        "Surface list/write ordering or canonical encoding differs"
                );
            }
            return DataResult.success(from(plan));
        } catch (RuntimeException error) {
            return DataResult.error(() -> "Invalid capital surface plan: " + error.getMessage());
        }
    }

    /**
     * Builds the canonical unsigned body that encode, rootSha256 and decode's comparison all
     * share. Connections are written in the iteration order of plan.connections().
     */
    private static net.minecraft.nbt.CompoundTag body(CapitalSurfacePlan plan) {
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("schema", SCHEMA);
        var identity = new net.minecraft.nbt.CompoundTag();
        identity.putLong("world_seed", plan.identity().worldSeed());
        identity.putString("layout_root_sha256", plan.identity().layoutRootSha256());
        identity.putString("catalog_root_sha256", plan.identity().catalogRootSha256());
        identity.putString("native_asset_root_sha256", plan.identity().nativeAssetRootSha256());
        tag.put("identity", identity);
        var policy = new net.minecraft.nbt.CompoundTag();
        policy.putString("id", plan.policy().id());
        policy.putString("root_sha256", plan.policy().rootSha256());
        tag.put("policy", policy);
        var connections = new ListTag();
        plan.connections().values().forEach(connection -> connections.add(encodeConnection(connection)));
        tag.put("connections", connections);
        return tag;
    }

    private static net.minecraft.nbt.CompoundTag encodeConnection(
            BuildingRoadConnectionPlanner.ConnectionPlan connection
    ) {
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putString("placement_id", connection.placementId());
        tag.putString("building_id", connection.buildingId());
        tag.putString("entrance_anchor_id", connection.entranceAnchorId());
        tag.put("authored_entrance", point(connection.authoredEntrance()));
        tag.putString("entrance_direction", connection.entranceDirection().name());
        tag.putString("frontage_id", connection.frontageId());
        tag.put("authored_frontage", point(connection.authoredFrontage()));
        tag.putString("frontage_direction", connection.frontageDirection().name());
        tag.putString("road_profile_id", connection.roadProfileId());
        tag.putInt("width_blocks", connection.widthBlocks());
        tag.putInt("native_vertical_offset", connection.nativeVerticalOffset());
        tag.putInt("road_access_chunk_x", connection.roadAccessChunk().x());
        tag.putInt("road_access_chunk_z", connection.roadAccessChunk().z());
        tag.put("road_access_position", point(connection.roadAccessPosition()));
        var centerline = new ListTag();
        for (BuildingRoadConnectionPlanner.CorridorStep step : connection.centerline()) {
            var segment = new net.minecraft.nbt.CompoundTag();
            segment.put("position", point(step.traversalPosition()));
            // Booleans are stored as IntTag 0 or 1, and bool() rejects any other value on read.
            segment.putInt("authored_template", step.authoredTemplate() ? 1 : 0);
            segment.putInt("descending_step", step.descendingStep() ? 1 : 0);
            centerline.add(segment);
        }
        tag.put("centerline", centerline);
        var surface = new ListTag();
        for (BuildingRoadConnectionPlanner.SurfaceCell cell : connection.generatedSurfaceCells()) {
            var segment = new net.minecraft.nbt.CompoundTag();
            segment.put("position", point(cell.position()));
            segment.putString("kind", cell.kind().name());
            // An absent stair direction is stored as an empty string. Decode maps the empty string
            // back to Optional.empty(), and any other value must be a Direction name.
            segment.putString("stair_ascending_direction",
                    cell.stairAscendingDirection().map(PrimaryTraderSite.Direction::name).orElse(""));
            segment.putInt("clearance_blocks", cell.clearanceBlocks());
            surface.add(segment);
        }
        tag.put("surface_cells", surface);
        return tag;
    }

    private static BuildingRoadConnectionPlanner.ConnectionPlan decodeConnection(
            net.minecraft.nbt.CompoundTag tag
    ) {
        // Each connection must have exactly the CONNECTION_FIELDS keys. The nested step and cell
        // compounds are then checked against their own fixed key sets.
        fields(tag, CONNECTION_FIELDS);
        List<BuildingRoadConnectionPlanner.CorridorStep> centerline = new ArrayList<>();
        for (Tag element : list(tag, "centerline", 2048)) {
            if (!(element instanceof net.minecraft.nbt.CompoundTag segment)) {
                throw new IllegalArgumentException("Surface centerline step is not a compound");
            }
            fields(segment, Set.of("position", "authored_template", "descending_step"));
            centerline.add(new BuildingRoadConnectionPlanner.CorridorStep(
                    point(segment, "position"),
                    bool(segment, "authored_template"),
                    bool(segment, "descending_step")
            ));
        }
        List<BuildingRoadConnectionPlanner.SurfaceCell> cells = new ArrayList<>();
        for (Tag element : list(tag, "surface_cells", 262144)) {
            if (!(element instanceof net.minecraft.nbt.CompoundTag segment)) {
                throw new IllegalArgumentException("Surface support cell is not a compound");
            }
            fields(segment, Set.of("position", "kind", "stair_ascending_direction", "clearance_blocks"));
            // The key is read before the cell is built, so a missing or non-string direction fails
            // here like any other field.
            String ascending = string(segment, "stair_ascending_direction");
            cells.add(new BuildingRoadConnectionPlanner.SurfaceCell(
                    point(segment, "position"),
                    BuildingRoadConnectionPlanner.SurfaceKind.valueOf(string(segment, "kind")),
                    ascending.isEmpty()
                            ? Optional.empty()
                            : Optional.of(PrimaryTraderSite.Direction.valueOf(ascending)),
                    integer(segment, "clearance_blocks")
            ));
        }
        return new BuildingRoadConnectionPlanner.ConnectionPlan(
                string(tag, "placement_id"),
                string(tag, "building_id"),
                string(tag, "entrance_anchor_id"),
                point(tag, "authored_entrance"),
                PrimaryTraderSite.Direction.valueOf(string(tag, "entrance_direction")),
                string(tag, "frontage_id"),
                point(tag, "authored_frontage"),
                PrimaryTraderSite.Direction.valueOf(string(tag, "frontage_direction")),
                string(tag, "road_profile_id"),
                integer(tag, "width_blocks"),
                integer(tag, "native_vertical_offset"),
                new CityChunk(integer(tag, "road_access_chunk_x"),
                        integer(tag, "road_access_chunk_z")),
                point(tag, "road_access_position"),
                centerline,
                cells
        );
    }

    /**
     * A point is stored as a three-element int array in x, y, z order, for example [4, 64, -2].
     */
    private static net.minecraft.nbt.IntArrayTag point(CityBlockPoint value) {
        return new net.minecraft.nbt.IntArrayTag(new int[]{value.x(), value.y(), value.z()});
    }

    private static CityBlockPoint point(net.minecraft.nbt.CompoundTag tag, String key) {
        Tag raw = tag.get(key);
        // Both a non-array tag and an int array of any other length, for example two or four
        // elements, are rejected.
        if (!(raw instanceof net.minecraft.nbt.IntArrayTag array) || array.getAsIntArray().length != 3) {
            throw new IllegalArgumentException(key + " is not a three-int point");
        }
        var values = array.getAsIntArray();
        return new CityBlockPoint(values[0], values[1], values[2]);
    }

    private static void fields(net.minecraft.nbt.CompoundTag tag, Set<String> expected) {
        // Compares whole key sets, so order does not matter but every name must match. The error
        // message lists the keys that were actually found.
        if (!tag.getAllKeys().equals(expected)) {
            throw new IllegalArgumentException("Surface NBT field set differs: " + tag.getAllKeys());
        }
    }

    private static net.minecraft.nbt.CompoundTag compound(
            net.minecraft.nbt.CompoundTag parent, String key
    ) {
        if (!(parent.get(key) instanceof net.minecraft.nbt.CompoundTag tag)) {
            throw new IllegalArgumentException(key + " is not a CompoundTag");
        }
        return tag;
    }

    private static ListTag list(net.minecraft.nbt.CompoundTag parent, String key, int maximum) {
        // A missing key, a value of another tag type and a list longer than the maximum all fail
        // with the same message.
        if (!(parent.get(key) instanceof ListTag list) || list.size() > maximum) {
            throw new IllegalArgumentException(key + " is not a bounded ListTag");
        }
        return list;
    }

    private static String string(net.minecraft.nbt.CompoundTag parent, String key) {
        if (!(parent.get(key) instanceof StringTag tag)) {
            throw new IllegalArgumentException(key + " is not a StringTag");
        }
        return tag.getAsString();
    }

    private static int integer(net.minecraft.nbt.CompoundTag parent, String key) {
        // The explicit IntTag check rejects other numeric tags, such as a ByteTag or a LongTag,
        // before the value is read.
        if (!(parent.get(key) instanceof IntTag)) {
            throw new IllegalArgumentException(key + " is not an IntTag");
        }
        return Port211.getInt(parent, key).orElseThrow();
    }

    private static boolean bool(net.minecraft.nbt.CompoundTag parent, String key) {
        // For example, 1 gives true, 0 gives false, and 2 or -1 throws.
        int value = integer(parent, key);
        if (value != 0 && value != 1) {
            throw new IllegalArgumentException(key + " is not a canonical zero/one boolean");
        }
        return value == 1;
    }

    /**
     * Public, so callers can hash any tag with the same scheme used for plan_root_sha256. The
     * result is a lowercase hex string.
     */
    public static String digest(Tag tag) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // A fixed prefix goes into the hash before the tag, so the same tag hashed under
            // another prefix gives a different digest.
            update(digest, "dtc-cities:canonical-surface-nbt:v1\0");
            update(digest, tag);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256", e);
        }
    }

    // Length-prefixed canonical encoding; compound keys are hashed in sorted order.
    private static void update(MessageDigest digest, Tag tag) {
        // The tag's type id comes first, so values with the same text but different tag types hash
        // differently.
        digest.update(tag.getId());
        if (tag instanceof net.minecraft.nbt.CompoundTag compound) {
            // Sizes are written as 4-byte big-endian counts, the ByteBuffer default, which keeps
            // differently nested trees from hashing alike.
            digest.update(ByteBuffer.allocate(4).putInt(compound.size()).array());
            compound.getAllKeys().stream().sorted().forEach(
                    key -> {
                        update(digest, key);
                        update(digest, Objects.requireNonNull(compound.get(key)));
                    }
            );
        } else if (tag instanceof ListTag list) {
            digest.update(ByteBuffer.allocate(4).putInt(list.size()).array());
            // List elements are hashed in stored order, so reordering a list changes the digest.
            list.forEach(element -> update(digest, element));
        } else {
            // Scalar and array tags are hashed through their toString text form, as a
            // length-prefixed string.
            update(digest, tag.toString());
        }
    }

    private static void update(MessageDigest digest, String value) {
        // For example, "id" hashes as the four bytes 00 00 00 02 followed by its two UTF-8 bytes.
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hashCode depend only on the wrapped plan, so two instances with equal plans
        // are interchangeable.
        return other instanceof CapitalSurfacePlanSavedData data && plan.equals(data.plan);
    }

    @Override
    public int hashCode() {
        return plan.hashCode();
    }
}
