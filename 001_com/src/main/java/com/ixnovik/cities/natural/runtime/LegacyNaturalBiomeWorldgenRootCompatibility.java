/*
 * Loads a bounded JSON document that maps persisted legacy worldgen root hashes to optional
 * successor hashes, then decides whether a persisted root may stand in for the active one. load
 * checks where the resource came from, reads at most MAX_BYTES + 1 bytes and passes them to
 * decode. decode checks the exact field sets, schema, revision, mapping count, lowercase SHA-256
 * format and strictly ascending legacy roots before it builds an immutable instance. The instance
 * keeps the successor map and the SHA-256 of the raw document bytes. Every query method first
 * requires lowercase 64-hex input and throws IllegalArgumentException otherwise.
 */
package com.ixnovik.cities.natural.runtime;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.regex.Pattern;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Bounded, server-owned mapping from persisted legacy natural-biome worldgen roots to their successors. */
public final class LegacyNaturalBiomeWorldgenRootCompatibility implements BiPredicate<String, String> {
    public static final String SCHEMA = "dtc-cities-legacy-natural-biome-worldgen-root-compatibility-v1";
    public static final int REVISION = 1;
    public static final String RESOURCE_PATH = "data/b7_cities/natural/legacy_worldgen_root_compatibility.json";
    public static final ResourceLocation RESOURCE_ID = ResourceLocation.fromNamespaceAndPath("b7_cities",
            "natural/legacy_worldgen_root_compatibility.json");
    public static final String C13_LEGACY_ROOT_SHA256 =
            "baf891b7e27de823a993771af437f4daaf1afafc6cba04f9b5081160dc95e414";
    /**
     * 32768 bytes; load reads one byte past this so an oversized resource is detected without
     * reading all of it.
     */
    public static final int MAX_BYTES = 32 * 1024;
    /**
     * Upper bound on the mappings array; decode also rejects an empty array, so a valid count is 1
     * to 64.
     */
    public static final int MAX_MAPPINGS = 64;

    private static final String PACK_NAMESPACE = "neoforge";
    private static final String DTC_PACK_ID = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";
    /**
     * Exactly 64 lowercase hex characters; uppercase or shorter digests are rejected.
     */
    private static final Pattern SHA256 = Pattern.compile("[0-9a-f]{64}");
    /**
     * exactObject compares whole key sets, so both a missing key and an extra key fail.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("schema", "revision", "mappings");
    private static final Set<String> MAPPING_FIELDS = Set.of("legacy_root_sha256", "successor_root_sha256");

    /**
     * Keyed by legacy root; an empty value means the root is listed but has no successor, so
     * accepts then matches it only against itself.
     */
    private final Map<String, Optional<String>> successors;
    private final String documentRootSha256;

    private LegacyNaturalBiomeWorldgenRootCompatibility(
            Map<String, Optional<String>> successors,
            String documentRootSha256) {
        // Map.copyOf returns an unmodifiable map and rejects null keys or values; it does not keep
        // the ascending order that decode enforced, which only matters for validation.
        this.successors = Map.copyOf(Objects.requireNonNull(successors, "successors"));
        // The document hash goes through the same format check, which sha256() always satisfies
        // because HexFormat.of() emits lowercase hex.
        this.documentRootSha256 = requireSha256(documentRootSha256, "compatibility document root");
    }

    public static LegacyNaturalBiomeWorldgenRootCompatibility load(ResourceManager manager) {
        Objects.requireNonNull(manager, "resource manager");
        // Adapts ResourceManager.getResource to the lookup function, so the package-private
        // overload can also be driven by other lookups.
        return load(manager::getResource);
    }

    static LegacyNaturalBiomeWorldgenRootCompatibility load(
            Function<ResourceLocation, Optional<Resource>> lookup) {
        Objects.requireNonNull(lookup, "legacy-root compatibility lookup");
        // A missing resource is an error rather than an empty mapping.
        Resource resource = lookup.apply(RESOURCE_ID)
                .orElseThrow(() -> new IllegalArgumentException(
                        "Missing legacy natural-root compatibility resource " + RESOURCE_ID));
        // The resource must carry known pack info with the neoforge namespace and DTC_PACK_ID, and
        // its sourcePackId must also equal DTC_PACK_ID; failing either check throws.
        boolean trustedPack = resource.knownPackInfo()
                .filter(pack -> PACK_NAMESPACE.equals(pack.namespace()))
                .filter(pack -> DTC_PACK_ID.equals(pack.id()))
                .isPresent();
        if (!DTC_PACK_ID.equals(resource.sourcePackId()) || !trustedPack) {
            throw new IllegalArgumentException(
                    "Untrusted legacy natural-root compatibility pack; expected=" + DTC_PACK_ID
                            + ", actual=" + resource.sourcePackId());
        }
        try (InputStream stream = resource.open()) {
            // Reading at most 32769 bytes is enough to prove an overflow: for example, a
            // 40000-byte file yields 32769 bytes here and is rejected.
            byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) {
                throw new IllegalArgumentException("Legacy natural-root compatibility resource exceeds its byte budget");
            }
            return decode(bytes);
        } catch (IOException e) {
            // I/O failures are rewrapped so every load failure surfaces as
            // IllegalArgumentException.
            throw new IllegalArgumentException("Could not read legacy natural-root compatibility resource", e);
        }
    }

    static LegacyNaturalBiomeWorldgenRootCompatibility decode(byte[] bytes) {
        Objects.requireNonNull(bytes, "legacy-root compatibility bytes");
        // decode repeats the size check because it can be called directly; empty input is rejected
        // with the same message.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Legacy natural-root compatibility resource exceeds its byte budget");
        }
        JsonElement element;
        try {
            // Gson parse errors are runtime exceptions, so they are rewrapped here with the
            // invalid-JSON message.
            element = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Legacy natural-root compatibility resource is not valid JSON", e);
        }
        JsonObject object = exactObject(element, ROOT_FIELDS, "compatibility root");
        // requireString rejects blank or whitespace-padded text before the value is compared with
        // SCHEMA.
        if (!SCHEMA.equals(requireString(object, "schema"))) {
            throw new IllegalArgumentException("Unsupported legacy natural-root compatibility schema");
        }
        // The revision must be written as a plain decimal, so 1.0 or 01 is rejected even though
        // its numeric value is 1.
        if (requireCanonicalInt(object, "revision") != REVISION) {
            throw new IllegalArgumentException("Unsupported legacy natural-root compatibility revision");
        }
        // exactObject guarantees that the key exists, but its value may still be null or of
        // another type.
        JsonElement mappingsElement = object.get("mappings");
        if (mappingsElement == null || !mappingsElement.isJsonArray()) {
            throw new IllegalArgumentException("Legacy natural-root mappings is not an array");
        }
        JsonArray mappingArray = mappingsElement.getAsJsonArray();
        if (mappingArray.isEmpty() || mappingArray.size() > MAX_MAPPINGS) {
            throw new IllegalArgumentException("Legacy natural-root mappings has an invalid bounded count");
        }

        Map<String, Optional<String>> mappings = new LinkedHashMap<>();
        // Tracks the last legacy root so that the next one can be compared with it.
        String previousLegacyRoot = null;
        for (int i = 0; i < mappingArray.size(); i++) {
            JsonObject mapping = exactObject(
                    mappingArray.get(i), MAPPING_FIELDS, "compatibility mapping " + i);
            String legacyRootSha256 = requireSha256(
                    requireString(mapping, "legacy_root_sha256"), "legacy root");
            // Lowercase hex sorts lexically, so a single <= 0 check rejects both duplicates and
            // descending order: a repeated root compares as 0, and a root starting with "a" after
            // one starting with "b" compares as negative.
            if (previousLegacyRoot != null && legacyRootSha256.compareTo(previousLegacyRoot) <= 0) {
                throw new IllegalArgumentException(
                        "Legacy natural-root mappings must be unique and canonically sorted");
            }
            previousLegacyRoot = legacyRootSha256;
            // An explicit JSON null becomes an empty successor, which records a known legacy root
            // with no replacement.
            Optional<String> successor = requireNullableSha256(
                    mapping.get("successor_root_sha256"), "successor root");
            // A self-mapping is rejected; accepts already returns true for equal roots without
            // consulting the map.
            if (successor.filter(legacyRootSha256::equals).isPresent()) {
                throw new IllegalArgumentException("Legacy natural-root mapping cannot point to itself");
            }
            mappings.put(legacyRootSha256, successor);
        }
        // The hash covers the exact bytes, so a change to whitespace or key order alone yields a
        // different documentRootSha256.
        return new LegacyNaturalBiomeWorldgenRootCompatibility(mappings, sha256(bytes));
    }

    /**
     * Accepts equal roots, or a persisted legacy root whose listed successor is
     * the active root. A successor listed as null never matches.
     */
    public boolean accepts(String persistedRoot, String activeRoot) {
        // Both roots are validated first, so a malformed root throws even when both arguments are
        // equal.
        String persisted = requireSha256(persistedRoot, "persisted root");
        String active = requireSha256(activeRoot, "active root");
        if (persisted.equals(active)) {
            return true;
        }
        // Only a single step is followed: with A mapped to B, accepts(A, B) is true, but
        // accepts(B, A) is false, and A to B to C does not make accepts(A, C) true; unlisted roots
        // and null successors both give false.
        return successors.getOrDefault(persisted, Optional.empty())
                .filter(active::equals)
                .isPresent();
    }

    @Override
    public boolean test(String persistedRoot, String activeRoot) {
        // Delegates so the instance can be passed wherever a BiPredicate is expected; it throws
        // the same exceptions.
        return accepts(persistedRoot, activeRoot);
    }

    public Optional<String> mappedSuccessor(String legacyRoot) {
        String checkedLegacyRoot = requireSha256(legacyRoot, "legacy root");
        // Empty both for an unlisted root and for a root listed with a null successor;
        // containsLegacyRoot tells the two apart.
        return successors.getOrDefault(checkedLegacyRoot, Optional.empty());
    }

    public boolean containsLegacyRoot(String legacyRoot) {
        return successors.containsKey(requireSha256(legacyRoot, "legacy root"));
    }

    public String documentRootSha256() {
        return documentRootSha256;
    }

    private static JsonObject exactObject(JsonElement element, Set<String> expectedFields, String context) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(context + " is not an object");
        }
        JsonObject object = element.getAsJsonObject();
        // Set equality ignores key order but fails on any missing or extra key.
        if (!object.keySet().equals(expectedFields)) {
            throw new IllegalArgumentException(
                    context + " fields differ; expected=" + expectedFields + ", actual=" + object.keySet());
        }
        return object;
    }

    private static String requireString(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(field + " is not text");
        }
        String value = element.getAsString();
        // strip removes Unicode whitespace, so any leading or trailing whitespace marks the text
        // as non-canonical.
        if (value.isBlank() || !value.equals(value.strip())) {
            throw new IllegalArgumentException(field + " is not canonical text");
        }
        return value;
    }

    private static int requireCanonicalInt(JsonObject object, String field) {
        JsonElement element = object.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException(field + " is not an integer");
        }
        String raw = element.getAsJsonPrimitive().getAsString();
        // Rejects signs, leading zeros, fractions and exponents, reading the number's literal
        // text.
        if (!raw.matches("0|[1-9][0-9]*")) {
            throw new IllegalArgumentException(field + " is not a canonical integer");
        }
        try {
            // Digit strings that pass the pattern can still overflow int, for example 3000000000;
            // that case is reported as out of range.
            return Integer.parseInt(raw);
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(field + " is out of range", e);
        }
    }

    private static Optional<String> requireNullableSha256(JsonElement element, String label) {
        // A missing field is an error, unlike an explicit null, which means no successor.
        if (element == null) {
            throw new IllegalArgumentException(label + " field is missing");
        }
        if (element.isJsonNull()) {
            return Optional.empty();
        }
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException(label + " is neither null nor text");
        }
        return Optional.of(requireSha256(element.getAsString(), label));
    }

    private static String requireSha256(String value, String label) {
        if (value == null || !SHA256.matcher(value).matches()) {
            throw new IllegalArgumentException(label + " is not a lowercase SHA-256 digest/root hash");
        }
        return value;
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this path reports a broken
            // runtime rather than bad input.
            throw new IllegalStateException("JVM has no SHA-256 implementation", e);
        }
    }
}
