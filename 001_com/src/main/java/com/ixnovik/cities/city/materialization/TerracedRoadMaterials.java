/*
 * Loads a JSON road-material document from a resource and validates it strictly, then turns it
 * into a resolved set of block states for road surfaces. load checks where the resource comes from
 * and reads a bounded number of bytes. decode parses the schema, the surface families, the
 * functional variants and the marking policy, rejecting unknown, duplicate or missing fields.
 * resolve must run on a decoded instance: for each family it picks the primary pair or the vanilla
 * fallback, depending on which blocks DecorStandIns knows. It then collects provider digests and
 * registry-state requirements and captures live snapshots into a Resolved, whose root hash covers
 * the canonical content.
 */
package com.ixnovik.cities.city.materialization;

import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette;
import com.ixnovik.cities.city.terrace.material.TerraceMaterialPalette.ProviderBinding;
import com.ixnovik.cities.compat.DecorStandIns;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Strictly parsed road material document, loaded only from the built-in
 * Cities pack. It is never runtime eligible.
 */
public final class TerracedRoadMaterials {
    /**
     * Must equal the document's "schema" value exactly. It is also the first line hashed into
     * Resolved's root, so changing it changes every root.
     */
    public static final String SCHEMA = "dtc-cities:terraced-road-materials:v3";
    public static final ResourceLocation RESOURCE_ID = ResourceLocation
            .parse("b7_cities:city_planning/terrace_road_materials.json");
    /**
     * Upper bound on the raw document size, checked in decode after load reads at most one byte
     * more than this.
     */
    public static final int MAX_BYTES = 16 * 1024;

    /**
     * Holds one Choice per Family; families() refuses a document that leaves any family out.
     */
    private final Map<Family, Choice> choices;
    private final Map<Functional, String> functionalVariants;
    private final MarkingPolicy markingPolicy;
    /**
     * Lowercase hex SHA-256 of the raw document bytes, carried into Resolved's root hash.
     */
    private final String sourceDigest;

    /**
     * Maps are copied immutably here, so later changes to the parser's EnumMaps cannot reach this
     * instance.
     */
    private TerracedRoadMaterials(Map<Family, Choice> choices,
            Map<Functional, String> functionalVariants,
            MarkingPolicy markingPolicy, byte[] source) {
        this.choices = Map.copyOf(choices);
        this.functionalVariants = Map.copyOf(functionalVariants);
        this.markingPolicy = markingPolicy;
        this.sourceDigest = digest(source);
    }

    public static TerracedRoadMaterials load(ResourceManager resources) {
        // Delegates through a method reference so the package-level overload can be driven by any
        // lookup function.
        return load(Objects.requireNonNull(resources)::getResource);
    }

    static TerracedRoadMaterials load(
            Function<ResourceLocation, Optional<Resource>> access) {
        // An absent resource becomes an IllegalArgumentException rather than an empty result.
        Resource resource = access.apply(RESOURCE_ID).orElseThrow(
                () -> new IllegalArgumentException(
                        "Missing terraced road materials"));
        // Both checks must pass: the source pack id must equal the listed pack, and known pack
        // info must exist with namespace "neoforge" and the same id. An empty knownPackInfo
        // rejects the resource.
        if (!"mod/b7_cities,b7_settlements,b7_roads,b7_biomes".equals(
                resource.sourcePackId())
                || resource.knownPackInfo().filter(pack -> pack.namespace()
                        .equals("neoforge") && pack.id().equals(
                                "mod/b7_cities,b7_settlements,b7_roads,b7_biomes"))
                        .isEmpty()) {
            throw new IllegalArgumentException(
                    "Road materials must come from the built-in Cities pack");
        }
        try (var input = resource.open()) {
            // Reading MAX_BYTES + 1 bytes lets decode detect oversize. A 20000-byte file yields
            // 16385 bytes, which exceeds 16384 and is rejected instead of being parsed truncated.
            return decode(input.readNBytes(MAX_BYTES + 1));
        } catch (IOException exception) {
            throw new IllegalArgumentException(
                    "Cannot read road materials", exception);
        }
    }

    static TerracedRoadMaterials decode(byte[] bytes) {
        Objects.requireNonNull(bytes);
        // Zero bytes is rejected before parsing, as is anything over MAX_BYTES.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Road material byte budget");
        }
        // The clone means later writes to the caller's array cannot change what was parsed or what
        // gets hashed in the constructor.
        bytes = bytes.clone();
        // A fresh UTF-8 decoder reports malformed input by throwing CharacterCodingException, an
        // IOException, which the catch below turns into IllegalArgumentException.
        try (var reader = new JsonReader(new StringReader(
                StandardCharsets.UTF_8.newDecoder().decode(
                        ByteBuffer.wrap(bytes)).toString()))) {
            // Non-lenient mode rejects JSON extensions such as comments or unquoted names. Token
            // mismatches from beginObject and similar calls throw IllegalStateException, also
            // caught below.
            reader.setLenient(false);
            reader.beginObject();
            var fields = new HashSet<String>();
            String schema = null;
            Map<Family, Choice> families = null;
            Map<Functional, String> variants = null;
            MarkingPolicy markings = null;
            while (reader.hasNext()) {
                // Field names are checked for duplicates before dispatch, so a repeated section
                // fails even if both copies are valid.
                String field = unique(reader, fields);
                switch (field) {
                    case "schema" -> schema = string(reader);
                    case "families" -> families = families(reader);
                    case "functional_variants" -> variants = functionalVariants(reader);
                    case "markings" -> markings = markings(reader);
                    default -> throw new IllegalArgumentException(
                            "Unknown road material field: " + field);
                }
            }
            reader.endObject();
            // Any section left null means it was absent. The END_DOCUMENT check rejects trailing
            // input after the top-level object.
            if (!SCHEMA.equals(schema) || families == null || variants == null
                    || markings == null || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException(
                        "Incomplete/wrong road material schema or trailing input");
            }
            return new TerracedRoadMaterials(families, variants, markings, bytes);
        } catch (IllegalStateException | IOException exception) {
            throw new IllegalArgumentException(
                    "Invalid strict road materials document", exception);
        }
    }

    private static MarkingPolicy markings(JsonReader reader) throws IOException {
        reader.beginObject();
        var fields = new HashSet<String>();
        Integer dash = null, gap = null, clearance = null;
        while (reader.hasNext()) {
            String field = unique(reader, fields);
            // nextString returns a number's literal text, so the pattern below sees exactly what
            // was written.
            if (reader.peek() != JsonToken.NUMBER) {
                throw new IllegalArgumentException("Expected marking integer");
            }
            String text = reader.nextString();
            // Accepts one or two digits only, so "-3", "1e1", "4.0" and "100" fail here. Range
            // limits are enforced later by MarkingPolicy.
            if (!text.matches("[0-9]{1,2}")) {
                throw new IllegalArgumentException("Noncanonical marking integer");
            }
            int value = Integer.parseInt(text);
            // The value is consumed before the name is checked, so an unknown key fails only after
            // its number is read.
            switch (field) {
                case "dash_blocks" -> dash = value;
                case "gap_blocks" -> gap = value;
                case "junction_clearance_blocks" -> clearance = value;
                default -> throw new IllegalArgumentException("Unknown marking field");
            }
        }
        reader.endObject();
        // Each of the three keys is required; there are no defaults.
        if (dash == null || gap == null || clearance == null) {
            throw new IllegalArgumentException("Incomplete marking policy");
        }
        return new MarkingPolicy(dash, gap, clearance);
    }

    private static Map<Functional, String> functionalVariants(JsonReader reader)
            throws IOException {
        reader.beginObject();
        var fields = new HashSet<String>();
        var values = new EnumMap<Functional, String>(Functional.class);
        while (reader.hasNext()) {
            // valueOf needs the exact constant name, for example "STAIR". Any other key throws
            // IllegalArgumentException.
            var functional = Functional.valueOf(unique(reader, fields));
            var id = string(reader);
            // Each variant must be a b7_cities id with a non-empty lowercase path.
            if (!id.matches("b7_cities:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException(
                        "Functional material must select an exact Cities palette variant");
            }
            values.put(functional, id);
        }
        reader.endObject();
        // Duplicates are already rejected and names are limited to the enum, so a size of 4 proves
        // every Functional constant is present.
        if (values.size() != Functional.values().length) {
            throw new IllegalArgumentException(
                    "Incomplete functional material variants");
        }
        return values;
    }

    private static Map<Family, Choice> families(JsonReader reader)
            throws IOException {
        reader.beginObject();
        var names = new HashSet<String>();
        var values = new EnumMap<Family, Choice>(Family.class);
        while (reader.hasNext()) {
            // Family keys follow the same rule: exact constant names, each at most once.
            var family = Family.valueOf(unique(reader, names));
            reader.beginObject();
            var fields = new HashSet<String>();
            Pair primary = null, fallback = null;
            while (reader.hasNext()) {
                switch (unique(reader, fields)) {
                    case "primary" -> primary = pair(reader);
                    case "fallback" -> fallback = pair(reader);
                    default -> throw new IllegalArgumentException(
                            "Unknown road material selection");
                }
            }
            reader.endObject();
            // && binds tighter than ||, so this rejects a missing primary, or a fallback present
            // outside the "minecraft" namespace. Omitting the fallback is allowed.
            if (primary == null || fallback != null
                    && !fallback.provider().equals("minecraft")) {
                throw new IllegalArgumentException(
                        "A surface family needs a primary and only a Vanilla fallback");
            }
            values.put(family, new Choice(primary, fallback));
        }
        reader.endObject();
        // As with functional variants, the size equals the enum count only when all three families
        // are present.
        if (values.size() != Family.values().length) {
            throw new IllegalArgumentException("Incomplete road material families");
        }
        return values;
    }

    private static Pair pair(JsonReader reader) throws IOException {
        reader.beginObject();
        var fields = new HashSet<String>();
        String full = null, slab = null, digest = null, bindingValue = null;
        while (reader.hasNext()) {
            switch (unique(reader, fields)) {
                case "full_state" -> full = string(reader);
                case "lower_slab_state" -> slab = string(reader);
                case "provider_sha256" -> digest = string(reader);
                case "provider_binding" -> bindingValue = string(reader);
                default -> throw new IllegalArgumentException("Unknown road surface pair field");
            }
        }
        reader.endObject();

        // blockId also rejects a missing state field, since full or slab stays null when its key
        // is absent.
        var fullId = blockId(full);
        var slabId = blockId(slab);
        var provider = fullId.getNamespace();
        // With no binding given, a digest implies ARTIFACT_SHA256 and no digest implies PLATFORM.
        // An explicit binding is parsed as is.
        var binding = bindingValue == null
                ? digest == null
                        ? ProviderBinding.PLATFORM
                        : ProviderBinding.ARTIFACT_SHA256
                : parseProviderBinding(bindingValue);
        // Both halves need the same namespace and different state strings. "minecraft" needs
        // PLATFORM with no digest. The other named namespace needs REGISTRY_STATES with no digest.
        // Every other namespace needs ARTIFACT_SHA256 and a 64-char lowercase hex digest, so an
        // uppercase digest fails.
        if (!provider.equals(slabId.getNamespace())
                || full.equals(slab)
                || provider.equals("minecraft")
                        && (binding != ProviderBinding.PLATFORM || digest != null)
                || provider.equals("doomsday_decoration")
                        && (binding != ProviderBinding.REGISTRY_STATES || digest != null)
                || !provider.equals("minecraft") && !provider.equals("doomsday_decoration")
                        && (binding != ProviderBinding.ARTIFACT_SHA256
                                || digest == null || !digest.matches("[0-9a-f]{64}"))) {
            throw new IllegalArgumentException(
                    "Surface pair has inconsistent provider/state/artifact binding");
        }
        return new Pair(full, slab, fullId, slabId, provider, binding, digest);
    }

    private static ProviderBinding parseProviderBinding(String value) {
        try {
            // Only exact enum constant names are accepted; the cause is kept on the rethrown
            // exception.
            return ProviderBinding.valueOf(value);
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException(
                    "Unknown road material provider binding: " + value, exception);
        }
    }

    private static ResourceLocation blockId(String value) {
        // Null, blank, padded or over-512-char values fail before any parsing.
        if (value == null || value.isBlank() || !value.equals(value.trim())
                || value.length() > 512) {
            throw new IllegalArgumentException("Missing/bounded road material state");
        }
        // Properties after the first "[" are dropped for the id check.
        // "minecraft:stone_slab[type=bottom]" yields "minecraft:stone_slab".
        String id = value.split("\\[", 2)[0];
        // The namespace may not contain "/", and both parts must be lowercase, so ids without an
        // explicit namespace fail.
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid explicit block identifier");
        }
        return ResourceLocation.parse(id);
    }

    /**
     * Each JSON object passes its own set, so the same key may appear in different objects but
     * only once within one.
     */
    private static String unique(JsonReader reader, Set<String> names)
            throws IOException {
        String name = reader.nextName();
        if (!names.add(name)) {
            throw new IllegalArgumentException("Duplicate road material field: " + name);
        }
        return name;
    }

    private static String string(JsonReader reader) throws IOException {
        // Numbers, booleans and nulls are refused here rather than coerced to text.
        if (reader.peek() != JsonToken.STRING) {
            throw new IllegalArgumentException("Expected a road material string");
        }
        String value = reader.nextString();
        if (value.length() > 512) {
            throw new IllegalArgumentException("Road material string budget");
        }
        return value;
    }

    /**
     * Produces a fresh Resolved on each call. Every call re-checks availability and captures new
     * snapshots, so results can differ if providers or the registry change in between.
     */
    public Resolved resolve() {
        var resolved = new EnumMap<Family, ResolvedPair>(Family.class);
        var digests = new TreeMap<String, String>();
        var bindings = new HashSet<String>();
        var stateRequirements = new ArrayList<ReferencedSupplementalStateCapability.Requirement>();
        for (var family : Family.values()) {
            var choice = choices.get(family);
            // present throws if only one half of the primary exists, so a half-available primary
            // is never replaced by the fallback.
            boolean fallback = !present(choice.primary());
            var selected = fallback ? choice.fallback() : choice.primary();
            // Fails when the primary is absent and there is no fallback, or the fallback's blocks
            // are absent too.
            if (selected == null || !present(selected)) {
                throw new IllegalArgumentException(
                        "No complete available road pair for " + family);
            }
            // Each half is resolved under its own role, full block for ROAD_SURFACE and slab for
            // LOWER_SLAB_SURFACE.
            var full = SupplementalBlockStateContract.resolve(
                    selected.full(), SupplementalBlockStateContract.Role.ROAD_SURFACE);
            var lower = SupplementalBlockStateContract.resolve(
                    selected.slab(), SupplementalBlockStateContract.Role.LOWER_SLAB_SURFACE);
            resolved.put(family, new ResolvedPair(full, lower, fallback));
            if (selected.binding() == ProviderBinding.ARTIFACT_SHA256) {
                // Digests are keyed by provider namespace in a sorted map. Two families using one
                // provider must declare the same digest or resolution fails.
                var previous = digests.putIfAbsent(selected.provider(), selected.providerDigest());
                if (previous != null && !previous.equals(selected.providerDigest())) {
                    throw new IllegalArgumentException(
                            "Conflicting road material provider digests");
                }
            } else if (selected.binding() == ProviderBinding.REGISTRY_STATES) {
                bindings.add(selected.provider());
                // For family SIDEWALK the atom is "b7_cities:road_material/sidewalk". Two
                // requirements follow, suffixed "/full" and "/lower_slab". PLATFORM-bound pairs
                // add neither digests nor requirements.
                String atom = "b7_cities:road_material/" + family.name().toLowerCase(Locale.ROOT);
                stateRequirements.add(new ReferencedSupplementalStateCapability.Requirement(
                        atom + "/full", selected.provider(),
                        full.serializedState(), SupplementalBlockStateContract.Role.ROAD_SURFACE,
                        TerraceMaterialPalette.RotationPolicy.NONE));
                stateRequirements.add(new ReferencedSupplementalStateCapability.Requirement(
                        atom + "/lower_slab", selected.provider(),
                        lower.serializedState(), SupplementalBlockStateContract.Role.LOWER_SLAB_SURFACE,
                        TerraceMaterialPalette.RotationPolicy.NONE));
            }
        }
        var artifacts = LiveSupplementalProviderArtifactSnapshot.captureRequiredProviders(digests);
        // A capability is captured only when some family used REGISTRY_STATES. Resolved checks
        // that this matches the non-empty provider set.
        var stateCapability = stateRequirements.isEmpty()
                ? Optional.<ReferencedSupplementalStateCapability>empty()
                : Optional.of(ReferencedSupplementalStateCapability.capture(stateRequirements));
        var registrySnapshot = ActiveBlockRegistrySnapshot.capture();
        return new Resolved(sourceDigest, resolved, functionalVariants,
                markingPolicy, artifacts, stateCapability, Set.copyOf(bindings), registrySnapshot);
    }

    /**
     * Availability comes from DecorStandIns for both ids, and a mismatch between halves is an
     * error rather than a false.
     */
    private static boolean present(Pair pair) {
        boolean full = DecorStandIns.known(pair.fullId());
        boolean slab = DecorStandIns.known(pair.slabId());
        if (full != slab) {
            throw new IllegalArgumentException("Only one half of a road material pair exists");
        }
        return full;
    }

    public String sourceSha256() {
        return sourceDigest;
    }

    /**
     * Always false; the loaded document is never runtime eligible.
     */
    public boolean runtimeEligible() {
        return false;
    }

    /**
     * Every Java platform must provide SHA-256, so NoSuchAlgorithmException is treated as
     * impossible.
     */
    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * fallback may be null; primary is always set once families() accepts the entry.
     */
    private record Choice(Pair primary, Pair fallback) {
    }

    /**
     * full and slab keep the raw state strings with properties. The ids are the parsed block ids,
     * and provider is the shared namespace.
     */
    private record Pair(String full, String slab, ResourceLocation fullId,
            ResourceLocation slabId, String provider, ProviderBinding binding, String providerDigest) {
    }

    public enum Family {
        VEHICLE, SIDEWALK, MARKING
    }

    public enum Functional {
        FOUNDATION, STAIR, GUARD, PARK_SURFACE
    }

    public record MarkingPolicy(int dashBlocks, int gapBlocks,
            int junctionClearanceBlocks) {
        /**
         * Bounds are dash and gap 2 to 8 and clearance 1 to 16; decode's two-digit check limits
         * input to 0 to 99 first.
         */
        public MarkingPolicy {
            if (dashBlocks < 2 || dashBlocks > 8 || gapBlocks < 2 || gapBlocks > 8
                    || junctionClearanceBlocks < 1 || junctionClearanceBlocks > 16) {
                throw new IllegalArgumentException("Road marking policy exceeds bounded geometry");
            }
        }
    }

    public record ResolvedPair(SupplementalBlockStateContract.ResolvedState full,
            SupplementalBlockStateContract.ResolvedState lowerSlab, boolean usedFallback) {
        /**
         * true selects the lower slab state, false the full block.
         */
        public SupplementalBlockStateContract.ResolvedState forHalfHeight(boolean halfHeight) {
            return halfHeight ? lowerSlab : full;
        }
    }

    /**
     * Immutable result of resolve whose root hash identifies the selected states, variants,
     * markings, source and provider captures.
     */
    public static final class Resolved {
        private final Map<Family, ResolvedPair> pairs;
        private final Map<Functional, String> functionalVariants;
        private final MarkingPolicy markingPolicy;
        private final LiveSupplementalProviderArtifactSnapshot artifacts;
        private final Optional<ReferencedSupplementalStateCapability> stateCapability;
        private final Set<String> registryStateProviders;
        private final ActiveBlockRegistrySnapshot registrySnapshot;
        private final String registryRoot;
        private final String root;

        private Resolved(String sourceDigest, Map<Family, ResolvedPair> pairs,
                Map<Functional, String> functionalVariants,
                MarkingPolicy markingPolicy, LiveSupplementalProviderArtifactSnapshot artifacts,
                Optional<ReferencedSupplementalStateCapability> stateCapability,
                Set<String> registryStateProviders, ActiveBlockRegistrySnapshot registrySnapshot) {
            this.pairs = Map.copyOf(pairs);
            this.functionalVariants = Map.copyOf(functionalVariants);
            this.markingPolicy = markingPolicy;
            this.artifacts = artifacts;
            this.stateCapability = Objects.requireNonNull(stateCapability,
                    "optional road registry-state capability");
            this.registryStateProviders = Set.copyOf(Objects.requireNonNull(
                    registryStateProviders, "road registry-state providers"));
            // The capability must be present exactly when some provider was registry-state bound;
            // anything else is rejected.
            if (this.stateCapability.isPresent() != !this.registryStateProviders.isEmpty()) {
                throw new IllegalArgumentException(
                        "Road registry-state providers and capability disagree");
            }
            this.registrySnapshot = Objects.requireNonNull(registrySnapshot, "captured road registry");
            // The registry snapshot root is exposed separately and is not part of the root hash
            // built below.
            this.registryRoot = registrySnapshot.rootSha256();
            // Hash input is newline-joined: schema, source digest, artifact root, then the
            // capability root or "none".
            StringBuilder builder = new StringBuilder(SCHEMA).append('\n').append(sourceDigest)
                    .append('\n').append(artifacts.canonicalRootSha256()).append('\n')
                    .append(this.stateCapability
                            .map(ReferencedSupplementalStateCapability::canonicalRootSha256)
                            .orElse("none"));
            // Families, then functional variants, are appended in enum declaration order so the
            // same content always hashes the same. The fallback flag is included, so switching to
            // a fallback changes the root.
            for (var family : Family.values()) {
                var pair = pairs.get(family);
                builder.append('\n').append(family).append('\n').append(pair.full().serializedState())
                        .append('\n').append(pair.lowerSlab().serializedState()).append('\n')
                        .append(pair.usedFallback());
            }
            for (var functional : Functional.values()) {
                builder.append('\n').append(functional).append('\n')
                        .append(functionalVariants.get(functional));
            }
            // Markings end the input as "dash:gap:clearance", for example "4:3:2".
            builder.append('\n').append(markingPolicy.dashBlocks()).append(':')
                    .append(markingPolicy.gapBlocks()).append(':')
                    .append(markingPolicy.junctionClearanceBlocks());
            root = TerracedRoadMaterials.digest(
                    builder.toString().getBytes(StandardCharsets.UTF_8));
        }

        /**
         * The returned map is the immutable copy made in the constructor.
         */
        public Map<Family, ResolvedPair> pairs() {
            return pairs;
        }

        public ResolvedPair pair(Family family) {
            // A null family throws NullPointerException instead of returning null.
            return pairs.get(Objects.requireNonNull(family));
        }

        public String functionalVariantId(Functional functional) {
            return functionalVariants.get(Objects.requireNonNull(functional));
        }

        public MarkingPolicy markingPolicy() {
            return markingPolicy;
        }

        public LiveSupplementalProviderArtifactSnapshot providerArtifacts() {
            return artifacts;
        }

        public Optional<ReferencedSupplementalStateCapability> stateCapability() {
            return stateCapability;
        }

        public Set<String> registryStateBoundProviderIds() {
            return registryStateProviders;
        }

        /**
         * Package-private, so the captured snapshot itself stays within this package.
         */
        ActiveBlockRegistrySnapshot registrySnapshot() {
            return registrySnapshot;
        }

        public String activeRegistryRootSha256() {
            return registryRoot;
        }

        public String rootSha256() {
            return root;
        }

        public boolean runtimeEligible() {
            return false;
        }
    }
}
