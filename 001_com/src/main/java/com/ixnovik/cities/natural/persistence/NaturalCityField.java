/*
 * Records, for one world, the planner and worldgen revisions, the seed, four SHA-256 roots and the
 * full natural-city policy with its own SHA-256, and persists them as NBT through a Codec. Every
 * instance goes through the private constructor. That constructor rejects unsupported revisions,
 * malformed digests and any stored policy hash that does not equal a fresh hash of the policy.
 * create and createWithPlannerRevision compute that hash themselves, while decode reads it back
 * from storage. Decoding demands exact key sets and exact tag types before it builds anything.
 * encodePolicy and policySha256 walk the policy fields in the same order, so they and decodePolicy
 * must change together.
 */
package com.ixnovik.cities.natural.persistence;

import com.ixnovik.cities.biome.DtcBiomeRole;
import com.ixnovik.cities.natural.model.NaturalCityPlan;
import com.ixnovik.cities.natural.model.NaturalCitySize;
import com.ixnovik.cities.natural.planning.NaturalCityPolicy;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import de.calsator.world.port211.Port211;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Immutable, versioned provenance for one new world's natural-city field.
 */
public final class NaturalCityField extends Port211.CodecSavedData {
    /**
     * Written under the schema key by encode and compared as an exact string by decode.
     */
    public static final String SCHEMA = "dtc-cities-natural-city-field-v3";
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("b7_cities", "natural_city_field");

    /**
     * Used with matches(), so only a whole string of exactly 64 lowercase hex digits passes;
     * uppercase or shorter digests are rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * decode requires the stored tag's key set to equal this set exactly, so a missing or an extra
     * key fails; it must list the same keys that encode writes.
     */
    private static final Set<String> FIELDS = Set.of(
            "schema",
            "planner_revision",
            "provider_worldgen_revision",
            "biome_worldgen_root_schema",
            "biome_worldgen_root_revision",
            "world_seed",
            "catalog_root_sha256",
            "capital_anchor_root_sha256",
            "biome_worldgen_root_sha256",
            "structure_policy_root_sha256",
            "policy",
            "policy_sha256");
    /**
     * The key set decodePolicy requires of the nested policy tag; it must match what encodePolicy
     * writes, including one allow_ key per role from allowField, or saved policies stop decoding.
     */
    private static final Set<String> POLICY_FIELDS = Set.of(
            "schema",
            "cell_size_blocks",
            "minimum_city_spacing_blocks",
            "minimum_capital_spacing_blocks",
            "maximum_candidate_cells_per_query",
            "maximum_results_per_query",
            "allow_pine_forest",
            "allow_burnt_forest",
            "allow_desert",
            "allow_snow",
            "allow_radioactive_wasteland",
            "small_weight",
            "medium_weight",
            "large_weight",
            "small_radius_blocks",
            "medium_radius_blocks",
            "large_radius_blocks");

    /**
     * flatXmap keeps both directions as DataResult, so decode failures come back as error results
     * instead of exceptions; encode always succeeds.
     */
    public static final Codec<NaturalCityField> CODEC = CompoundTag.CODEC.flatXmap(
            NaturalCityField::decode,
            NaturalCityField::encode);
    /**
     * The default factory throws, so this saved type never makes an empty instance; a field only
     * exists after create, createWithPlannerRevision or a successful decode.
     */
    public static final Port211.SavedType<NaturalCityField> TYPE = new Port211.SavedType<>(ID, () -> {
        throw new NaturalCityFieldBindingException(
                "Natural-city fields may only be created from one validated new-world policy");
    }, CODEC);

    /**
     * Each value is set once in the constructor, right after its check, so an instance cannot
     * change after creation.
     */
    private final int plannerRevision;
    private final int providerWorldgenRevision;
    private final String biomeWorldgenRootSchema;
    private final int biomeWorldgenRootRevision;
    private final long worldSeed;
    private final String catalogRootSha256;
    private final String capitalAnchorRootSha256;
    private final String biomeWorldgenRootSha256;
    private final String structurePolicyRootSha256;
    private final NaturalCityPolicy policy;
    private final String policySha256;

    private NaturalCityField(int plannerRevision, int providerWorldgenRevision,
            String biomeWorldgenRootSchema, int biomeWorldgenRootRevision, long worldSeed,
            String catalogRoot, String capitalAnchorRoot, String biomeWorldgenRoot,
            String structurePolicyRoot, NaturalCityPolicy policy, String policySha) {
        // Whether a planner revision is supported is decided by NaturalCityPlan; the checks below
        // pin provider worldgen to revision 1, the root schema to one exact string and the
        // biome-worldgen root to revision 3.
        if (!NaturalCityPlan.supportsPlannerRevision(plannerRevision)) {
            throw new IllegalArgumentException("Unsupported natural-city planner revision: " + plannerRevision);
        }
        this.plannerRevision = plannerRevision;
        if (providerWorldgenRevision != 1) {
            throw new IllegalArgumentException(
                    "Unsupported provider worldgen revision: " + providerWorldgenRevision);
        }
        this.providerWorldgenRevision = providerWorldgenRevision;
        if (!"dtc-cities-natural-biome-worldgen-root-v3".equals(biomeWorldgenRootSchema)) {
            throw new IllegalArgumentException(
                    "Unsupported biome-worldgen root schema: " + biomeWorldgenRootSchema);
        }
        this.biomeWorldgenRootSchema = biomeWorldgenRootSchema;
        if (biomeWorldgenRootRevision != 3) {
            throw new IllegalArgumentException(
                    "Unsupported biome-worldgen root revision: " + biomeWorldgenRootRevision);
        }
        this.biomeWorldgenRootRevision = biomeWorldgenRootRevision;
        this.worldSeed = worldSeed;
        this.catalogRootSha256 = requireSha256(catalogRoot, "catalog root");
        this.capitalAnchorRootSha256 = requireSha256(capitalAnchorRoot, "capital-anchor root");
        this.biomeWorldgenRootSha256 = requireSha256(biomeWorldgenRoot, "biome-worldgen root");
        this.structurePolicyRootSha256 = requireSha256(
                structurePolicyRoot, "potential-structure-start policy root");
        // The policy is checked for null before its stated hash is validated and then compared
        // with a recomputed one.
        this.policy = Objects.requireNonNull(policy, "policy");
        this.policySha256 = requireSha256(policySha, "policy");
        // Recomputing the hash ties the stored digest to the full policy: a policy_sha256 saved
        // for other policy values, or under another line layout in policySha256, fails here with
        // IllegalArgumentException, which decode turns into an error result.
        String computedPolicySha256 = policySha256(policy);
        if (!policySha256.equals(computedPolicySha256)) {
            throw new IllegalArgumentException(
                    "Natural-city policy SHA-256 does not match the complete persisted policy");
        }
    }

    /**
     * Binds a new field at planner revision 1 with the fixed provider and biome-worldgen
     * revisions.
     */
    public static NaturalCityField create(long worldSeed, String catalogRoot, String capitalAnchorRoot,
            String biomeWorldgenRoot, String structurePolicyRoot, NaturalCityPolicy policy) {
        return createWithPlannerRevision(1, worldSeed, catalogRoot, capitalAnchorRoot,
                biomeWorldgenRoot, structurePolicyRoot, policy);
    }

    /**
     * The policy hash is computed from the policy itself, so the constructor's hash comparison
     * holds by construction; only the planner revision and the four root digests can still be
     * rejected.
     */
    public static NaturalCityField createWithPlannerRevision(int plannerRevision, long worldSeed,
            String catalogRoot, String capitalAnchorRoot, String biomeWorldgenRoot,
            String structurePolicyRoot, NaturalCityPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        return new NaturalCityField(plannerRevision,
                1,
                "dtc-cities-natural-biome-worldgen-root-v3",
                3,
                worldSeed, catalogRoot, capitalAnchorRoot, biomeWorldgenRoot, structurePolicyRoot,
                policy, policySha256(policy));
    }

    public int plannerRevision() {
        return plannerRevision;
    }

    public int providerWorldgenRevision() {
        return providerWorldgenRevision;
    }

    public String biomeWorldgenRootSchema() {
        return biomeWorldgenRootSchema;
    }

    public int biomeWorldgenRootRevision() {
        return biomeWorldgenRootRevision;
    }

    public long worldSeed() {
        return worldSeed;
    }

    public String catalogRootSha256() {
        return catalogRootSha256;
    }

    public String capitalAnchorRootSha256() {
        return capitalAnchorRootSha256;
    }

    public String biomeWorldgenRootSha256() {
        return biomeWorldgenRootSha256;
    }

    public String structurePolicyRootSha256() {
        return structurePolicyRootSha256;
    }

    public NaturalCityPolicy policy() {
        return policy;
    }

    public String policySha256() {
        return policySha256;
    }

    /**
     * Hashes a canonical text form of the policy: one name=value line per field in a fixed order,
     * with the schema first, then the five sizing limits, one allow flag per role in
     * DtcBiomeRole.ordered() order, and then three weights and three radii. The digest is SHA-256
     * over the UTF-8 bytes, written as lowercase hex so that requireSha256 accepts it.
     */
    public static String policySha256(NaturalCityPolicy policy) {
        Objects.requireNonNull(policy, "policy");
        StringBuilder builder = new StringBuilder(512);
        append(builder, "schema", "dtc-cities-natural-city-policy-v1");
        append(builder, "cell_size_blocks", policy.cellSizeBlocks());
        append(builder, "minimum_city_spacing_blocks", policy.minimumCitySpacingBlocks());
        append(builder, "minimum_capital_spacing_blocks", policy.minimumCapitalSpacingBlocks());
        append(builder, "maximum_candidate_cells_per_query", policy.maximumCandidateCellsPerQuery());
        append(builder, "maximum_results_per_query", policy.maximumResultsPerQuery());
        // Allowed roles are written as 1 and the others as 0, the same as encodePolicy; for
        // example, a policy allowing only deserts yields allow_desert=1 and a 0 line for each
        // other role listed by ordered().
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            append(builder, allowField(role), policy.allowedBiomeRoles().contains(role) ? 1 : 0);
        }
        // The size maps are read by key, so the line order stays fixed whatever order the maps
        // iterate in.
        append(builder, "small_weight", policy.sizeWeights().get(NaturalCitySize.SMALL));
        append(builder, "medium_weight", policy.sizeWeights().get(NaturalCitySize.MEDIUM));
        append(builder, "large_weight", policy.sizeWeights().get(NaturalCitySize.LARGE));
        append(builder, "small_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.SMALL));
        append(builder, "medium_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.MEDIUM));
        append(builder, "large_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.LARGE));
        // SHA-256 is an algorithm every Java platform must provide, so this catch only wraps a
        // runtime that lacks it.
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(builder.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }

    /**
     * Validates in stages and stops at the first failure: key set, then tag types, then the file
     * schema, then the nested policy, and last the constructor's own checks.
     */
    private static DataResult<NaturalCityField> decode(CompoundTag tag) {
        // Set equality ignores key order, but a tag with any extra key fails even when every
        // expected key is present.
        if (!tag.getAllKeys().equals(FIELDS)) {
            return DataResult.error(
                    () -> "Natural-city field fields differ; expected=" + FIELDS
                            + ", actual=" + tag.getAllKeys());
        }
        // Types must match exactly, so for example a world_seed stored as an IntTag is rejected
        // instead of widened. Because the failing branch returns, policyTag is bound after this
        // if.
        if (!(tag.get("schema") instanceof StringTag)
                || !(tag.get("planner_revision") instanceof IntTag)
                || !(tag.get("provider_worldgen_revision") instanceof IntTag)
                || !(tag.get("biome_worldgen_root_schema") instanceof StringTag)
                || !(tag.get("biome_worldgen_root_revision") instanceof IntTag)
                || !(tag.get("world_seed") instanceof LongTag)
                || !(tag.get("catalog_root_sha256") instanceof StringTag)
                || !(tag.get("capital_anchor_root_sha256") instanceof StringTag)
                || !(tag.get("biome_worldgen_root_sha256") instanceof StringTag)
                || !(tag.get("structure_policy_root_sha256") instanceof StringTag)
                || !(tag.get("policy") instanceof CompoundTag policyTag)
                || !(tag.get("policy_sha256") instanceof StringTag)) {
            return DataResult.error(() -> "Natural-city field values do not use exact v3 NBT types");
        }
        if (!SCHEMA.equals(Port211.getString(tag, "schema").orElse(""))) {
            return DataResult.error(
                    () -> "Unsupported natural-city field schema: "
                            + Port211.getString(tag, "schema").orElse(""));
        }
        // A policy error is copied into a new error result so that its message reaches the caller.
        DataResult<NaturalCityPolicy> decodedPolicy = decodePolicy(policyTag);
        if (decodedPolicy.error().isPresent()) {
            return DataResult.error(() -> decodedPolicy.error().orElseThrow().message());
        }
        // The constructor rechecks the revisions, digests and policy hash; its exceptions become
        // error results instead of escaping the codec.
        try {
            return DataResult.success(new NaturalCityField(
                    Port211.getInt(tag, "planner_revision").orElseThrow(),
                    Port211.getInt(tag, "provider_worldgen_revision").orElseThrow(),
                    Port211.getString(tag, "biome_worldgen_root_schema").orElseThrow(),
                    Port211.getInt(tag, "biome_worldgen_root_revision").orElseThrow(),
                    Port211.getLong(tag, "world_seed").orElseThrow(),
                    Port211.getString(tag, "catalog_root_sha256").orElseThrow(),
                    Port211.getString(tag, "capital_anchor_root_sha256").orElseThrow(),
                    Port211.getString(tag, "biome_worldgen_root_sha256").orElseThrow(),
                    Port211.getString(tag, "structure_policy_root_sha256").orElseThrow(),
                    decodedPolicy.result().orElseThrow(),
                    Port211.getString(tag, "policy_sha256").orElseThrow()));
        } catch (IllegalArgumentException | NullPointerException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /**
     * Mirrors decode for the nested policy tag: exact key set, schema as a StringTag, every other
     * key as an IntTag, exact schema string, then the allow flags, with NaturalCityPolicy's own
     * constructor as the final check.
     */
    private static DataResult<NaturalCityPolicy> decodePolicy(CompoundTag tag) {
        if (!tag.getAllKeys().equals(POLICY_FIELDS)) {
            return DataResult.error(() -> "Natural-city policy fields differ; expected="
                    + POLICY_FIELDS + ", actual=" + tag.getAllKeys());
        }
        if (!(tag.get("schema") instanceof StringTag)) {
            return DataResult.error(() -> "Natural-city policy schema is not a StringTag");
        }
        // All types are checked before any value is read, so the reads below only touch keys known
        // to hold an IntTag.
        for (String policyField : POLICY_FIELDS) {
            if (!policyField.equals("schema") && !(tag.get(policyField) instanceof IntTag)) {
                return DataResult.error(() -> "Natural-city policy field is not an exact IntTag: "
                        + policyField);
            }
        }
        String schema = Port211.getString(tag, "schema").orElse("");
        if (!"dtc-cities-natural-city-policy-v1".equals(schema)) {
            return DataResult.error(() -> "Unsupported natural-city policy schema: " + schema);
        }
        try {
            EnumSet<DtcBiomeRole> allowedRoles = EnumSet.noneOf(DtcBiomeRole.class);
            for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
                int allowed = Port211.getInt(tag, allowField(role)).orElseThrow();
                // Only 0 and 1 are accepted; for example, allow_snow=2 is rejected instead of
                // being read as allowed, so a decoded policy re-encodes and rehashes to the same
                // flags.
                if (allowed != 0 && allowed != 1) {
                    throw new IllegalArgumentException(
                            "Natural-city biome allow flag must be exactly 0 or 1: " + role);
                }
                if (allowed == 1) {
                    allowedRoles.add(role);
                }
            }
            // Exceptions from NaturalCityPolicy's constructor or from reading a value are turned
            // into error results.
            return DataResult.success(new NaturalCityPolicy(
                    requiredInt(tag, "cell_size_blocks"),
                    requiredInt(tag, "minimum_city_spacing_blocks"),
                    requiredInt(tag, "minimum_capital_spacing_blocks"),
                    requiredInt(tag, "maximum_candidate_cells_per_query"),
                    requiredInt(tag, "maximum_results_per_query"),
                    allowedRoles,
                    Map.of(
                            NaturalCitySize.SMALL, requiredInt(tag, "small_weight"),
                            NaturalCitySize.MEDIUM, requiredInt(tag, "medium_weight"),
                            NaturalCitySize.LARGE, requiredInt(tag, "large_weight")),
                    Map.of(
                            NaturalCitySize.SMALL, requiredInt(tag, "small_radius_blocks"),
                            NaturalCitySize.MEDIUM, requiredInt(tag, "medium_radius_blocks"),
                            NaturalCitySize.LARGE, requiredInt(tag, "large_radius_blocks"))));
        } catch (IllegalArgumentException | NullPointerException e) {
            return DataResult.error(e::getMessage);
        }
    }

    /**
     * Writes exactly the keys in FIELDS, with the tag types decode checks, so decode finds the key
     * set and types it expects.
     */
    private static DataResult<CompoundTag> encode(NaturalCityField field) {
        CompoundTag tag = new CompoundTag();
        tag.putString("schema", SCHEMA);
        tag.putInt("planner_revision", field.plannerRevision);
        tag.putInt("provider_worldgen_revision", field.providerWorldgenRevision);
        tag.putString("biome_worldgen_root_schema", field.biomeWorldgenRootSchema);
        tag.putInt("biome_worldgen_root_revision", field.biomeWorldgenRootRevision);
        tag.putLong("world_seed", field.worldSeed);
        tag.putString("catalog_root_sha256", field.catalogRootSha256);
        tag.putString("capital_anchor_root_sha256", field.capitalAnchorRootSha256);
        tag.putString("biome_worldgen_root_sha256", field.biomeWorldgenRootSha256);
        tag.putString("structure_policy_root_sha256", field.structurePolicyRootSha256);
        // The stored policy_sha256 is the value held by the field; decode recomputes the hash and
        // compares it on load.
        tag.put("policy", encodePolicy(field.policy));
        tag.putString("policy_sha256", field.policySha256);
        return DataResult.success(tag);
    }

    /**
     * Writes the same names and values as the lines hashed by policySha256; changing one without
     * the other makes the hash check fail on the next load.
     */
    private static CompoundTag encodePolicy(NaturalCityPolicy policy) {
        CompoundTag tag = new CompoundTag();
        tag.putString("schema", "dtc-cities-natural-city-policy-v1");
        tag.putInt("cell_size_blocks", policy.cellSizeBlocks());
        tag.putInt("minimum_city_spacing_blocks", policy.minimumCitySpacingBlocks());
        tag.putInt("minimum_capital_spacing_blocks", policy.minimumCapitalSpacingBlocks());
        tag.putInt("maximum_candidate_cells_per_query", policy.maximumCandidateCellsPerQuery());
        tag.putInt("maximum_results_per_query", policy.maximumResultsPerQuery());
        for (DtcBiomeRole role : DtcBiomeRole.ordered()) {
            tag.putInt(allowField(role), policy.allowedBiomeRoles().contains(role) ? 1 : 0);
        }
        tag.putInt("small_weight", policy.sizeWeights().get(NaturalCitySize.SMALL));
        tag.putInt("medium_weight", policy.sizeWeights().get(NaturalCitySize.MEDIUM));
        tag.putInt("large_weight", policy.sizeWeights().get(NaturalCitySize.LARGE));
        tag.putInt("small_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.SMALL));
        tag.putInt("medium_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.MEDIUM));
        tag.putInt("large_radius_blocks", policy.sizeRadiiBlocks().get(NaturalCitySize.LARGE));
        return tag;
    }

    private static int requiredInt(CompoundTag tag, String name) {
        return Port211.getInt(tag, name).orElseThrow();
    }

    /**
     * A switch expression over the enum with no default must cover every DtcBiomeRole, so a new
     * role will not compile until it gets a key here, and that key must also join POLICY_FIELDS.
     */
    private static String allowField(DtcBiomeRole role) {
        return switch (role) {
            case PINE_FOREST -> "allow_pine_forest";
            case BURNT_FOREST -> "allow_burnt_forest";
            case DESERT -> "allow_desert";
            case SNOW -> "allow_snow";
            case RADIOACTIVE_WASTELAND -> "allow_radioactive_wasteland";
        };
    }

    /**
     * Produces one line such as cell_size_blocks=256 followed by a newline, with the value
     * rendered through String.valueOf.
     */
    private static void append(StringBuilder builder, String name, Object value) {
        builder.append(name).append('=').append(value).append('\n');
    }

    /**
     * A null value gets a NullPointerException and any other non-digest gets an
     * IllegalArgumentException; decode catches both.
     */
    private static String requireSha256(String value, String label) {
        Objects.requireNonNull(value, label + "Sha256");
        if (!SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(
                    "Natural-city " + label + " is not a lowercase SHA-256 digest");
        }
        return value;
    }

    /**
     * Compares every stored value, and the policy through NaturalCityPolicy's own equality;
     * hashCode uses the same fields.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof NaturalCityField other
                && plannerRevision == other.plannerRevision
                && providerWorldgenRevision == other.providerWorldgenRevision
                && biomeWorldgenRootSchema.equals(other.biomeWorldgenRootSchema)
                && biomeWorldgenRootRevision == other.biomeWorldgenRootRevision
                && worldSeed == other.worldSeed
                && catalogRootSha256.equals(other.catalogRootSha256)
                && capitalAnchorRootSha256.equals(other.capitalAnchorRootSha256)
                && biomeWorldgenRootSha256.equals(other.biomeWorldgenRootSha256)
                && structurePolicyRootSha256.equals(other.structurePolicyRootSha256)
                && policy.equals(other.policy)
                && policySha256.equals(other.policySha256);
    }

    @Override
    public int hashCode() {
        return Objects.hash(plannerRevision, providerWorldgenRevision, biomeWorldgenRootSchema,
                biomeWorldgenRootRevision, worldSeed, catalogRootSha256, capitalAnchorRootSha256,
                biomeWorldgenRootSha256, structurePolicyRootSha256, policy, policySha256);
    }

    /**
     * Shows the revisions, the structure-policy root, the policy hash and the seed; the catalog,
     * capital-anchor and biome-worldgen roots are left out.
     */
    @Override
    public String toString() {
        return "natural-city-field@" + plannerRevision + "/provider-worldgen@"
                + providerWorldgenRevision + "/worldgen-root@" + biomeWorldgenRootRevision
                + "/structure-policy=" + structurePolicyRootSha256 + "/"
                + policySha256 + "/seed=" + worldSeed;
    }
}
