/*
 * Loads and checks the local city layout policy: one chunk envelope and one natural weight for
 * each city size class. load finds the resource through a lookup, accepts it only from one named
 * pack, and reads at most MAX_BYTES + 1 bytes. decode then parses the JSON strictly, builds the
 * size rules in enum order, and hashes the raw bytes. The private constructor enforces the rules
 * that hold across classes. Once built, a policy is immutable. Its rootSha256 is mixed into every
 * entropy draw in CityShapePlanner, so changing any byte of the file changes every planned city.
 */
package com.ixnovik.cities.city.planning;

import com.ixnovik.cities.city.model.CitySizeClass;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/** Canonical local policy defining the chunk envelope and natural weight of each city size class. */
public final class CityLayoutPolicy {
    /**
     * decode rejects any schema value that differs from this text, even by case or spacing.
     */
    public static final String SCHEMA = "dtc-cities-local-layout-policy-v1";
    public static final int REVISION = 1;
    public static final String RESOURCE_PATH = "data/b7_cities/city_planning/layout_policy.json";
    public static final ResourceLocation RESOURCE_ID =
            ResourceLocation.fromNamespaceAndPath("b7_cities", "city_planning/layout_policy.json");
    /**
     * 32 KiB; decode and load both enforce this limit, and load enforces it before decode runs.
     */
    public static final int MAX_BYTES = 32 * 1024;
    /**
     * load requires the resource's known-pack namespace to equal this value and both its pack IDs
     * to equal DTC_PACK_ID.
     */
    private static final String PACK_NAMESPACE = "neoforge";
    private static final String DTC_PACK_ID = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";

    /**
     * exactObject compares key sets for equality, so a missing key or an extra key fails
     * regardless of key order.
     */
    private static final Set<String> ROOT_FIELDS = Set.of("schema", "revision", "size_classes");
    private static final Set<String> RULE_FIELDS =
            Set.of("id", "minimum_chunks", "maximum_chunks", "natural_weight");
    /** Largest city span in chunks a size rule may allow, bounding planner allocation. */
    static final int MAX_SAFE_PLANNING_SPAN_CHUNKS = 128;

    private final int revision;
    private final Map<CitySizeClass, CitySizeRule> rules;
    /**
     * Lowercase hex SHA-256 of the exact bytes that were decoded; whitespace or key-order changes
     * give a different root.
     */
    private final String rootSha256;

    /**
     * Checks the rules that span all classes: exactly one rule per enum constant, each filed under
     * its own class, every maximum at most 128, and non-decreasing envelopes in enum order.
     */
    private CityLayoutPolicy(int revision, Map<CitySizeClass, CitySizeRule> rules, String rootSha256) {
        if (revision != REVISION) {
            throw new IllegalArgumentException("Unsupported city layout policy revision: " + revision);
        }
        // The EnumMap copy makes the loop below visit classes in declaration order.
        var copied = new EnumMap<CitySizeClass, CitySizeRule>(CitySizeClass.class);
        copied.putAll(Objects.requireNonNull(rules, "city size rules"));
        if (!copied.keySet().equals(Set.of(CitySizeClass.values()))) {
            throw new IllegalArgumentException("City layout policy must define every size class exactly once");
        }
        // Both bounds start at 0, so the first class passes trivially; a later class with minimum
        // 3 after one with minimum 4 is rejected.
        int previousMinimum = 0;
        int previousMaximum = 0;
        for (var sizeClass : CitySizeClass.values()) {
            var rule = Objects.requireNonNull(copied.get(sizeClass), sizeClass.name());
            if (rule.sizeClass() != sizeClass) {
                throw new IllegalArgumentException("City size rule is stored under the wrong class: " + sizeClass);
            }
            if (rule.maximumChunks() > MAX_SAFE_PLANNING_SPAN_CHUNKS) {
                throw new IllegalArgumentException("City size rule exceeds the bounded planner allocation budget: "
                        + sizeClass);
            }
            if (rule.minimumChunks() < previousMinimum || rule.maximumChunks() < previousMaximum) {
                throw new IllegalArgumentException("City size classes must remain monotonically ordered: " + sizeClass);
            }
            previousMinimum = rule.minimumChunks();
            previousMaximum = rule.maximumChunks();
        }
        // Summing in long cannot overflow. The sum must fit in an int and be at least 1, because
        // CityShapePlanner sums the weights as an int and uses the total as a floorMod divisor.
        long totalWeight = copied.values().stream().mapToLong(CitySizeRule::naturalWeight).sum();
        if (totalWeight < 1 || totalWeight > Integer.MAX_VALUE) {
            throw new IllegalArgumentException("Natural-city weights have no bounded positive sum");
        }
        this.revision = revision;
        // Map.copyOf makes the stored map unmodifiable, so rule and orderedRules return fixed
        // data.
        this.rules = Map.copyOf(copied);
        this.rootSha256 = requireSha256(rootSha256);
    }

    /**
     * Parses bytes of at most MAX_BYTES and rejects empty input. Validation runs strictly in this
     * order: root keys, schema, revision, array length, then each rule's keys, ID, order and
     * numbers. CitySizeRule and the constructor then apply their own checks.
     */
    public static CityLayoutPolicy decode(byte[] bytes) {
        Objects.requireNonNull(bytes, "city layout policy bytes");
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("City layout policy exceeds its byte budget");
        }
        JsonElement parsed;
        try {
            // The bytes are read as UTF-8. Gson parse failures are runtime exceptions, and they
            // are rewrapped here so callers see only IllegalArgumentException.
            parsed = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8));
        } catch (RuntimeException invalid) {
            throw new IllegalArgumentException("City layout policy is not valid JSON", invalid);
        }
        var root = exactObject(parsed, ROOT_FIELDS, "city layout policy");
        if (!SCHEMA.equals(requireString(root, "schema"))) {
            throw new IllegalArgumentException("Unsupported city layout policy schema");
        }
        // The revision is parsed here but compared with REVISION only in the constructor.
        int revision = requireCanonicalInt(root, "revision");
        var classesElement = root.get("size_classes");
        if (classesElement == null || !classesElement.isJsonArray()) {
            throw new IllegalArgumentException("City size_classes is not an array");
        }
        JsonArray classes = classesElement.getAsJsonArray();
        if (classes.size() != CitySizeClass.values().length) {
            throw new IllegalArgumentException("City layout policy has the wrong size-class count");
        }
        var rules = new EnumMap<CitySizeClass, CitySizeRule>(CitySizeClass.class);
        for (int index = 0; index < classes.size(); index++) {
            var object = exactObject(classes.get(index), RULE_FIELDS, "city size rule " + index);
            CitySizeClass sizeClass = CitySizeClass.fromSerializedName(requireString(object, "id"));
            // Element 0 must name the first enum constant, element 1 the second, and so on; a
            // correct set in another order is rejected.
            if (sizeClass != CitySizeClass.values()[index]) {
                throw new IllegalArgumentException("City size rules must use canonical enum order");
            }
            if (rules.put(sizeClass, new CitySizeRule(
                    sizeClass,
                    requireCanonicalInt(object, "minimum_chunks"),
                    requireCanonicalInt(object, "maximum_chunks"),
                    requireCanonicalInt(object, "natural_weight"))) != null) {
                throw new IllegalArgumentException("Duplicate city size class " + sizeClass);
            }
        }
        // The hash is taken over the raw input, not a re-serialised form.
        return new CityLayoutPolicy(revision, rules, sha256(bytes));
    }

    /**
     * Adapts the resource manager's lookup to the function form that the overload below uses.
     */
    public static CityLayoutPolicy load(ResourceManager resources) {
        Objects.requireNonNull(resources, "resource manager");
        return load(identifier -> resources.getResource(identifier));
    }

    /**
     * Looks up RESOURCE_ID and checks both the source pack ID and the known-pack info before the
     * stream is opened, then decodes the bytes. Every failure surfaces as
     * IllegalArgumentException.
     */
    static CityLayoutPolicy load(Function<ResourceLocation, Optional<Resource>> lookup) {
        Objects.requireNonNull(lookup, "city layout policy lookup");
        var resource = lookup.apply(RESOURCE_ID)
                .orElseThrow(() -> new IllegalArgumentException("Missing city layout policy " + RESOURCE_ID));
        var trustedPack = resource.knownPackInfo()
                .filter(pack -> PACK_NAMESPACE.equals(pack.namespace()))
                .filter(pack -> DTC_PACK_ID.equals(pack.id()))
                .isPresent();
        // Only the mod's own known pack may supply the policy; reject before opening any data.
        if (!DTC_PACK_ID.equals(resource.sourcePackId()) || !trustedPack) {
            throw new IllegalArgumentException("Untrusted city layout policy pack; expected="
                    + DTC_PACK_ID + ", actual=" + resource.sourcePackId());
        }
        try (InputStream stream = resource.open()) {
            // Reading one byte past the budget is enough to detect an oversized resource without
            // draining the whole stream; an exact 32768-byte file still passes.
            byte[] bytes = stream.readNBytes(MAX_BYTES + 1);
            if (bytes.length > MAX_BYTES) {
                throw new IllegalArgumentException("City layout policy exceeds its byte budget");
            }
            return decode(bytes);
        } catch (IOException invalid) {
            throw new IllegalArgumentException("Could not read city layout policy", invalid);
        }
    }

    public int revision() {
        return revision;
    }

    /**
     * Never returns null for a non-null class, because the constructor requires a rule for every
     * enum constant.
     */
    public CitySizeRule rule(CitySizeClass sizeClass) {
        return rules.get(Objects.requireNonNull(sizeClass, "city size class"));
    }

    /**
     * Returns rules in enum declaration order; weighted selection depends on this order.
     */
    public List<CitySizeRule> orderedRules() {
        return java.util.Arrays.stream(CitySizeClass.values()).map(rules::get).toList();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * Rejects null and non-object elements, and any object whose keys are not exactly the given
     * set.
     */
    private static JsonObject exactObject(JsonElement element, Set<String> fields, String description) {
        if (element == null || !element.isJsonObject()) {
            throw new IllegalArgumentException(description + " is not an object");
        }
        var object = element.getAsJsonObject();
        if (!object.keySet().equals(fields)) {
            throw new IllegalArgumentException(description + " fields differ; expected="
                    + fields + ", actual=" + object.keySet());
        }
        return object;
    }

    /**
     * Accepts only JSON strings that are not blank and have no leading or trailing whitespace;
     * numbers and booleans are rejected even when they would convert to text.
     */
    private static String requireString(JsonObject object, String field) {
        var element = object.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new IllegalArgumentException("City layout policy " + field + " is not text");
        }
        String value = element.getAsString();
        if (value.isBlank() || !value.equals(value.strip())) {
            throw new IllegalArgumentException("City layout policy " + field + " is not canonical text");
        }
        return value;
    }

    /**
     * Accepts only non-negative base-10 integers written in minimal form that fit in an int. The
     * check applies the pattern to the number's text as parsed.
     */
    private static int requireCanonicalInt(JsonObject object, String field) {
        var element = object.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("City layout policy " + field + " is not an integer");
        }
        String text = element.getAsJsonPrimitive().getAsString();
        // This rejects "-1", "01", "1.0" and "1e2". "0" and "42" pass.
        if (!text.matches("0|[1-9][0-9]*")) {
            throw new IllegalArgumentException("City layout policy " + field + " is not canonical");
        }
        try {
            // "2147483648" matches the pattern but overflows int, so it is reported as out of
            // range.
            return Integer.parseInt(text);
        } catch (NumberFormatException invalid) {
            throw new IllegalArgumentException("City layout policy " + field + " is out of range", invalid);
        }
    }

    /**
     * HexFormat.of() yields 64 lowercase hex characters, which is the form requireSha256 accepts.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", impossible);
        }
    }

    private static String requireSha256(String value) {
        Objects.requireNonNull(value, "city layout policy root");
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("City layout policy root is not SHA-256");
        }
        return value;
    }
}
