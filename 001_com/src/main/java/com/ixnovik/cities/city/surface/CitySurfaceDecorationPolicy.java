/*
 * Reads the urban surface policy JSON from one resource that must come from one specific mod pack,
 * then checks its exact field set, schema tag, disabled powered lighting and bounded geometry
 * values, and keeps the SHA-256 of the raw bytes as its root. From the
 * CitySurfaceGeometry.Material states under the provider mod id it builds a sorted list of
 * registry-state requirements. A state capability captured from those requirements must match them
 * exactly before its root is combined with the policy root into a length-framed SHA-256 semantic
 * identity. Callers load or decode first, then capture the capability, then derive or compare
 * identities with it.
 */
package com.ixnovik.cities.city.surface;

import com.ixnovik.cities.city.materialization.ReferencedSupplementalStateCapability;
import com.ixnovik.cities.city.materialization.SupplementalBlockStateContract;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Validated, source-owned post-apocalyptic decoration controls bound to the planned city.
 *
 * <p>Powered lighting is deliberately closed: a policy that declares it as anything other than
 * {@code false} is rejected.
 */
public record CitySurfaceDecorationPolicy(
        String profileId,
        String rootSha256,
        int groundY,
        int minimumWalkWidth,
        int foundationDepth,
        int clearHeight,
        int decorationSpacing,
        int roadWeatheringPercent,
        int lineDashBlocks,
        int lineGapBlocks,
        String decorationProviderModId,
        String decorationProviderBinding
) {
    public static final ResourceLocation RESOURCE_ID =
            ResourceLocation.fromNamespaceAndPath(
                    "b7_cities",
                    "city_planning/urban_surface_policy.json"
            );
    /**
     * The only profile id the constructor accepts; any other profile_id in the JSON fails
     * construction.
     */
    public static final String PROFILE_ID = "b7_cities:postapocalyptic_surface_v1";
    public static final String REGISTRY_STATE_BINDING = "REGISTRY_STATES";
    /**
     * Hashed first into every semantic identity, so changing this text changes all derived
     * identities and previously persisted ones stop being accepted.
     */
    public static final String SEMANTIC_IDENTITY_SCHEMA =
            "dtc-cities:urban-surface-semantic-identity:v9-local-collapse-scenes-3-7-3-road";

    private static final String DOOMSDAY_PROVIDER = "doomsday_decoration";

    /**
     * 16384 bytes; load reads one byte past this so an oversized file is seen as too long rather
     * than silently truncated.
     */
    private static final int MAX_BYTES = 16 * 1024;
    /**
     * decode requires the key set to equal this set exactly, so a missing or extra key is rejected
     * and every later root.get on these names returns a value.
     */
    private static final Set<String> FIELDS = Set.of(
            "schema",
            "profile_id",
            "ground_y",
            "minimum_walk_width",
            "foundation_depth",
            "clear_height",
            "decoration_spacing",
            "road_weathering_percent",
            "line_dash_blocks",
            "line_gap_blocks",
            "powered_lighting",
            "decoration_provider_mod_id",
            "decoration_provider_binding"
    );

    /**
     * A null profileId or provider field fails its equals check with IllegalArgumentException,
     * while a null rootSha256 throws NullPointerException from requireNonNull; the root must be
     * exactly 64 lowercase hex digits.
     */
    public CitySurfaceDecorationPolicy {
        if (!PROFILE_ID.equals(profileId)
                || !Objects.requireNonNull(rootSha256).matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Unsupported surface policy identity");
        }
        if (!DOOMSDAY_PROVIDER.equals(decorationProviderModId)
                || !REGISTRY_STATE_BINDING.equals(decorationProviderBinding)) {
            throw new IllegalArgumentException(
                    "Surface decorations require the registry-state-bound "
                            + "Doomsday provider"
            );
        }
        // Keeps every geometry control inside fixed bounds.
        if (groundY < -48 || groundY > 280
                || minimumWalkWidth < 3 || minimumWalkWidth > 5
                || foundationDepth < 1 || foundationDepth > 8
                || clearHeight < 3 || clearHeight > 12
                || decorationSpacing < 8 || decorationSpacing > 64
                || roadWeatheringPercent < 1 || roadWeatheringPercent > 30
                || lineDashBlocks < 2 || lineDashBlocks > 8
                || lineGapBlocks < 2 || lineGapBlocks > 8) {
            throw new IllegalArgumentException("Surface policy is outside bounded geometry limits");
        }
    }

    /** Loads the policy, rejecting resources that are not owned by the Cities pack. */
    public static CitySurfaceDecorationPolicy load(ResourceManager manager) {
        // The method reference adapts ResourceManager.getResource, which returns an Optional, to
        // the lookup function used by the overload below.
        return load(manager::getResource);
    }

    /** Package-private variant taking the resource lookup directly. */
    static CitySurfaceDecorationPolicy load(
            Function<ResourceLocation, Optional<Resource>> provider
    ) {
        Resource resource = provider.apply(RESOURCE_ID)
                .orElseThrow(() -> new IllegalArgumentException("Missing source-bound urban surface policy"));
        // Both the resource's source pack id and its known pack info must match; a resource
        // without known pack info leaves the filtered Optional empty and is rejected.
        if (!"mod/b7_cities,b7_settlements,b7_roads,b7_biomes".equals(resource.sourcePackId())
                || resource.knownPackInfo()
                        .filter(pack -> "neoforge".equals(pack.namespace())
                                && "mod/b7_cities,b7_settlements,b7_roads,b7_biomes".equals(pack.id()))
                        .isEmpty()) {
            throw new IllegalArgumentException("Urban surface policy is not owned by the Cities pack");
        }
        try (InputStream stream = resource.open()) {
            // Reads at most 16385 bytes: a 20000-byte file yields 16385 bytes, which decode then
            // rejects by length.
            return decode(stream.readNBytes(MAX_BYTES + 1));
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot read urban surface policy", exception);
        }
    }

    public static CitySurfaceDecorationPolicy decode(byte[] rawBytes) {
        // Rejects an empty input as well as one over the budget, so the digest below never covers
        // zero bytes.
        if (rawBytes.length == 0 || rawBytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Urban surface policy byte budget exceeded");
        }
        // Malformed JSON makes Gson throw a parse exception, and a non-object root makes
        // getAsJsonObject throw IllegalStateException, neither wrapped here.
        JsonObject root = JsonParser.parseString(new String(rawBytes, StandardCharsets.UTF_8))
                .getAsJsonObject();
        // Key order does not matter because sets are compared; the schema value must also be a
        // JSON string equal to the expected tag.
        if (!root.keySet().equals(FIELDS)
                || !"dtc-cities-urban-surface-policy-v2".equals(string(root, "schema"))) {
            throw new IllegalArgumentException("Invalid urban surface policy schema/fields");
        }
        JsonElement lighting = root.get("powered_lighting");
        // Only the literal boolean false passes: true, the string "false", a number or null are
        // all rejected.
        if (!lighting.isJsonPrimitive()
                || !lighting.getAsJsonPrimitive().isBoolean()
                || lighting.getAsBoolean()) {
            throw new IllegalArgumentException("Postapocalyptic Cities must not activate powered lighting");
        }
        // The root hashes the exact bytes, so reformatting or reordering keys yields a different
        // rootSha256 even when every value is unchanged.
        return new CitySurfaceDecorationPolicy(
                string(root, "profile_id"),
                digest(rawBytes),
                number(root, "ground_y"),
                number(root, "minimum_walk_width"),
                number(root, "foundation_depth"),
                number(root, "clear_height"),
                number(root, "decoration_spacing"),
                number(root, "road_weathering_percent"),
                number(root, "line_dash_blocks"),
                number(root, "line_gap_blocks"),
                string(root, "decoration_provider_mod_id"),
                string(root, "decoration_provider_binding")
        );
    }

    /**
     * Exactly the externally referenced provider states reachable from {@link
     * CitySurfaceGeometry.Material}, sorted by requirement id.
     */
    public List<ReferencedSupplementalStateCapability.Requirement> semanticRequirements() {
        // Builds one requirement for each Material whose serialized state starts with the provider
        // mod id followed by a colon; materials with a null state or another namespace are
        // skipped.
        List<ReferencedSupplementalStateCapability.Requirement> requirements = new ArrayList<>();
        for (CitySurfaceGeometry.Material material : CitySurfaceGeometry.Material.values()) {
            String state = material.serializedState();
            if (state != null && state.startsWith(decorationProviderModId + ":")) {
                // Requirement ids come from the lowercased enum constant name, so a constant named
                // X_Y becomes b7_cities:surface_material/x_y.
                requirements.add(new ReferencedSupplementalStateCapability.Requirement(
                        "b7_cities:surface_material/"
                                + material.name().toLowerCase(Locale.ROOT),
                        decorationProviderModId,
                        state,
                        SupplementalBlockStateContract.Role.DECORATION,
                        TerraceMaterialPalette.RotationPolicy.HORIZONTAL
                ));
            }
        }
        // Sorting by id makes the list independent of enum declaration order;
        // requireExactCapability sorts the same way so the lists compare element by element.
        requirements.sort(Comparator.comparing(
                ReferencedSupplementalStateCapability.Requirement::requirementId));
        // An empty list is treated as a broken enum/provider pairing and fails instead of
        // producing a capability with no states.
        if (requirements.isEmpty()) {
            throw new IllegalStateException("Surface policy references no provider registry states");
        }
        // The returned copy cannot be modified by callers.
        return List.copyOf(requirements);
    }

    public ReferencedSupplementalStateCapability captureSemanticCapability() {
        return ReferencedSupplementalStateCapability.capture(semanticRequirements());
    }

    public CapitalSurfacePlan.SurfacePolicyIdentity semanticIdentity(
            ReferencedSupplementalStateCapability stateCapability
    ) {
        // Runs first so an identity is never derived from a capability whose states differ from
        // this policy's requirements.
        requireExactCapability(stateCapability);
        return new CapitalSurfacePlan.SurfacePolicyIdentity(
                profileId,
                semanticIdentityRoot(rootSha256, stateCapability.canonicalRootSha256())
        );
    }

    /**
     * Accepts a persisted identity only when it equals the identity derived from this policy and
     * the given state capability.
     */
    public boolean acceptsPersistedIdentity(
            CapitalSurfacePlan.SurfacePolicyIdentity persisted,
            ReferencedSupplementalStateCapability stateCapability
    ) {
        Objects.requireNonNull(persisted, "persisted surface policy identity");
        // A capability that does not match the requirements makes this throw rather than return
        // false; only an exact match with a differing identity returns false.
        return semanticIdentity(stateCapability).equals(persisted);
    }

    private void requireExactCapability(
            ReferencedSupplementalStateCapability stateCapability
    ) {
        // A null capability throws NullPointerException; extra, missing or duplicate states change
        // the list and fail the equals check below.
        List<ReferencedSupplementalStateCapability.Requirement> observed =
                Objects.requireNonNull(stateCapability, "surface state capability").states().stream()
                        .map(ReferencedSupplementalStateCapability.StateCapability::requirement)
                        .sorted(Comparator.comparing(
                                ReferencedSupplementalStateCapability.Requirement::requirementId))
                        .toList();
        if (!semanticRequirements().equals(observed)) {
            throw new IllegalArgumentException(
                    "Surface state capability differs from the exact referenced provider states");
        }
    }

    static String semanticIdentityRoot(String contractRootSha256, String stateCapabilityRootSha256) {
        // Both inputs must be 64 lowercase hex digits, the same form digest produces for the
        // policy root.
        if (contractRootSha256 == null || !contractRootSha256.matches("[0-9a-f]{64}")
                || stateCapabilityRootSha256 == null
                || !stateCapabilityRootSha256.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("Surface semantic identity requires exact roots");
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The order schema, policy root, capability root is part of the hash; swapping the two
            // roots gives a different identity.
            frame(digest, SEMANTIC_IDENTITY_SCHEMA);
            frame(digest, contractRootSha256);
            frame(digest, stateCapabilityRootSha256);
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch marks an impossible state.
            throw new AssertionError(exception);
        }
    }

    private static void frame(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Prefixes each value with its length as four big-endian bytes, so adjacent values cannot
        // run together; a 64-character root is preceded by 00 00 00 40.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static int number(JsonObject root, String name) {
        JsonElement element = root.get(name);
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Surface policy " + name + " must be an integer");
        }
        try {
            // Accepts whole values in any JSON number form, such as 3.0 or 1e2, but 3.5 or
            // 3000000000 throw ArithmeticException and are rejected.
            return element.getAsBigDecimal().intValueExact();
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "Surface policy " + name + " must be a bounded integer",
                    exception
            );
        }
    }

    private static String string(JsonObject root, String name) {
        JsonElement element = root.get(name);
        // A number is rejected here even though Gson could convert it to text, so fields keep the
        // type the schema expects.
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("Surface policy " + name + " must be a string");
        }
        return element.getAsString();
    }

    private static String digest(byte[] bytes) {
        try {
            // HexFormat.of() emits lowercase hex, which is what the constructor's root pattern
            // requires.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }
}
