/*
 * Parses and validates one JSON palette document of block variants, then exposes the result as an
 * immutable map sorted by id together with a root hash. load fetches the resource, requires it to
 * come from the built-in pack, and passes at most MAX_BYTES + 1 bytes to decode. decode drives a
 * strict Gson reader through the nested parsers variants, variant, support and cells. Each parser
 * rejects unknown and repeated field names through unique and bounds its strings through string,
 * while the record constructors enforce ranges and provider rules. Malformed input ends as
 * IllegalArgumentException, because decode wraps Gson's IllegalStateException and I/O or encoding
 * errors, so a palette either loads completely or not at all.
 */
package com.ixnovik.cities.city.terrace.material;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.ixnovik.cities.city.terrace.execution.TerracedCityExecutionPlan;

import java.io.IOException;
import java.io.StringReader;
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
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * The frozen v3 terrace material palette: strictly parsed supplemental block variants, loaded only
 * from the built-in Cities pack. Each variant names one block state, the role and rotation it may
 * be placed with, its provider binding and its footprint relative to the placement anchor.
 */
public final class TerraceMaterialPalette {
    /** The document's "schema" field must equal this exactly. It is also the first line of the root hash. */
    public static final String SCHEMA = "dtc-cities:terrace-material-palette:v3";
    /**
     * This is the only location load reads the palette from.
     */
    public static final ResourceLocation RESOURCE_ID = ResourceLocation
            .parse("b7_cities:city_planning/terrace_material_palette.json");
    /** 64 KiB. An empty document is also rejected. */
    public static final int MAX_BYTES = 64 * 1024;
    /**
     * load compares this value against both the resource's source pack id and its known-pack id,
     * and the known pack must also be in the "neoforge" namespace.
     */
    private static final String BUILT_IN_PACK = "mod/b7_cities,b7_settlements,b7_roads,b7_biomes";

    /**
     * Wrapped as unmodifiable over a TreeMap, so iteration, and therefore variants(), follows id
     * order.
     */
    private final Map<String, Variant> variants;
    /**
     * Hex SHA-256 computed once, at construction.
     */
    private final String root;

    private TerraceMaterialPalette(Map<String, Variant> variants, byte[] source) {
        // Copying into a fresh TreeMap keeps id order and stops the palette from sharing the
        // parser's map.
        this.variants = Collections.unmodifiableMap(new TreeMap<>(variants));
        // Root = hex SHA-256 of the UTF-8 bytes of SCHEMA, a newline and the hex SHA-256 of the
        // raw source. Any changed byte of the document therefore changes the root, whitespace
        // included, not just a change to the parsed content.
        this.root = digest((SCHEMA + '\n' + digest(source)).getBytes(StandardCharsets.UTF_8));
    }

    public static TerraceMaterialPalette load(ResourceManager resources) {
        // requireNonNull fails here at once rather than later, when the method reference is
        // applied. getResource already returns an Optional<Resource>, which matches the access
        // function.
        return load(Objects.requireNonNull(resources)::getResource);
    }

    /**
     * Taking the lookup as a function lets callers supply resources without a full
     * ResourceManager.
     */
    static TerraceMaterialPalette load(Function<ResourceLocation, Optional<Resource>> access) {
        Resource resource = access.apply(RESOURCE_ID).orElseThrow(
                () -> new IllegalArgumentException("Missing terrace material palette"));
        // Both the pack the resource came from and its known-pack info must match. A resource
        // without known-pack info yields an empty Optional and is rejected.
        if (!BUILT_IN_PACK.equals(resource.sourcePackId())
                || resource.knownPackInfo().filter(pack -> pack.namespace().equals("neoforge")
                        && pack.id().equals(BUILT_IN_PACK)).isEmpty()) {
            throw new IllegalArgumentException("Material palette must come from the built-in Cities pack");
        }
        try (var input = resource.open()) {
            // Reading one byte past MAX_BYTES lets decode see an oversized document as MAX_BYTES +
            // 1 bytes and reject it, without reading an unbounded stream.
            return decode(input.readNBytes(MAX_BYTES + 1));
        } catch (IOException exception) {
            throw new IllegalArgumentException("Cannot read terrace material palette", exception);
        }
    }

    static TerraceMaterialPalette decode(byte[] bytes) {
        Objects.requireNonNull(bytes);
        // Example: a 65,537-byte input fails here, while a 65,536-byte input passes.
        if (bytes.length == 0 || bytes.length > MAX_BYTES) {
            throw new IllegalArgumentException("Material palette byte budget");
        }
        // The clone is what gets hashed, so later changes to the caller's array cannot alter the
        // root.
        bytes = bytes.clone();
        // A decoder from newDecoder() reports malformed UTF-8 as CharacterCodingException, an
        // IOException, instead of substituting replacement characters. The catch below turns that
        // into IllegalArgumentException.
        try (var reader = new JsonReader(new StringReader(StandardCharsets.UTF_8.newDecoder()
                .decode(ByteBuffer.wrap(bytes)).toString()))) {
            // Non-lenient mode refuses JSON extensions such as comments, unquoted names and
            // single-quoted strings.
            reader.setLenient(false);
            reader.beginObject();
            var fields = new HashSet<String>();
            String schema = null;
            Map<String, Variant> variants = null;
            while (reader.hasNext()) {
                // Top-level fields may come in any order, but each name may appear only once.
                String field = unique(reader, fields);
                switch (field) {
                    case "schema" -> schema = string(reader);
                    case "variants" -> variants = variants(reader);
                    default -> throw new IllegalArgumentException("Unknown material palette field: " + field);
                }
            }
            reader.endObject();
            // A missing schema stays null and fails the equals check, and an empty variants array
            // is refused. The END_DOCUMENT check rejects anything after the root object.
            if (!SCHEMA.equals(schema) || variants == null || variants.isEmpty()
                    || reader.peek() != JsonToken.END_DOCUMENT) {
                throw new IllegalArgumentException("Incomplete/wrong material palette schema or trailing input");
            }
            // A VARIANT fallback must name another variant of the palette, provided by Vanilla.
            for (Variant variant : variants.values()) {
                Optional<String> target = variant.fallbackFor().variantId();
                // A variant may not fall back to itself, to an id absent from the palette, or to a
                // variant whose block namespace is not "minecraft". The check runs only after
                // every variant is parsed, so a fallback may name a variant listed later.
                if (target.isPresent() && (target.get().equals(variant.id())
                        || !variants.containsKey(target.get())
                        || !variants.get(target.get()).provider().modId().equals("minecraft"))) {
                    throw new IllegalArgumentException("Unresolved material fallback: " + variant.id());
                }
            }
            return new TerraceMaterialPalette(variants, bytes);
        } catch (IllegalStateException | IOException exception) {
            throw new IllegalArgumentException("Invalid strict material palette document", exception);
        }
    }

    private static Map<String, Variant> variants(JsonReader reader) throws IOException {
        // A TreeMap keeps id order. putIfAbsent returns the earlier entry when an id repeats, and
        // that repeat is rejected.
        var values = new TreeMap<String, Variant>();
        reader.beginArray();
        while (reader.hasNext()) {
            Variant variant = variant(reader);
            if (values.putIfAbsent(variant.id(), variant) != null) {
                throw new IllegalArgumentException("Duplicate material variant: " + variant.id());
            }
        }
        reader.endArray();
        return values;
    }

    private static Variant variant(JsonReader reader) throws IOException {
        reader.beginObject();
        var fields = new HashSet<String>();
        // binding, sha and fallback are optional and stay null when absent.
        String id = null, state = null, material = null, binding = null, sha = null, fallback = null;
        VariantKinds enums = new VariantKinds();
        SupportFootprint support = null;
        List<RelativeCell> occupied = null, writes = null, clearance = null;
        while (reader.hasNext()) {
            switch (unique(reader, fields)) {
                case "id" -> id = string(reader);
                case "state" -> state = string(reader);
                case "material" -> material = string(reader);
                // valueOf matches enum names exactly, so a wrong case or an unknown name throws
                // IllegalArgumentException.
                case "role" -> enums.role = TerracedCityExecutionPlan.PlacementRole.valueOf(string(reader));
                case "rotation" -> enums.rotation = RotationPolicy.valueOf(string(reader));
                case "selection" -> enums.selection = Selection.valueOf(string(reader));
                case "provider_binding" -> binding = string(reader);
                case "provider_sha256" -> sha = string(reader);
                case "fallback" -> fallback = string(reader);
                case "support" -> support = support(reader);
                case "occupied" -> occupied = cells(reader);
                case "writes" -> writes = cells(reader);
                case "clearance" -> clearance = cells(reader);
                default -> throw new IllegalArgumentException("Unknown material variant field");
            }
        }
        reader.endObject();
        // The id must carry the b7_cities namespace. Every field except provider_binding,
        // provider_sha256 and fallback is mandatory. writes needs at least one cell, while
        // occupied and clearance may be empty.
        if (id == null || !id.matches("b7_cities:[a-z0-9_./-]+") || state == null || material == null
                || enums.role == null || enums.rotation == null || enums.selection == null
                || support == null || occupied == null || writes == null || clearance == null
                || writes.isEmpty()) {
            throw new IllegalArgumentException("Incomplete material variant: " + id);
        }
        String blockId = blockId(state);
        // The provider's mod id is the block namespace: "minecraft:stone_stairs[facing=north]"
        // gives "minecraft".
        String modId = ResourceLocation.parse(blockId).getNamespace();
        // With neither field the binding is PLATFORM, with only a digest it is ARTIFACT_SHA256,
        // and an explicit name is used as given. The Provider constructor then checks the
        // combination, so a minecraft block that carries a digest becomes ARTIFACT_SHA256 and is
        // refused.
        ProviderBinding providerBinding = binding == null
                ? sha == null ? ProviderBinding.PLATFORM : ProviderBinding.ARTIFACT_SHA256
                : ProviderBinding.valueOf(binding);
        Provider provider = new Provider(modId, providerBinding, Optional.ofNullable(sha));
        Fallback fallbackFor = fallback == null ? Fallback.NONE
                : new Fallback(FallbackMode.VARIANT, Optional.of(fallback));
        // The same clearance list fills both clearanceVolume and requiredAirCells.
        return new Variant(id, blockId, state, enums.role, enums.rotation, provider, enums.selection,
                fallbackFor, material, support, occupied, writes, new ClearanceVolume(clearance),
                clearance);
    }

    /**
     * Holds the three enum values while their keys are read in any order.
     */
    private static final class VariantKinds {
        TerracedCityExecutionPlan.PlacementRole role;
        RotationPolicy rotation;
        Selection selection;
    }

    private static SupportFootprint support(JsonReader reader) throws IOException {
        reader.beginObject();
        var fields = new HashSet<String>();
        // The coordinates are boxed so that an absent one stays null and can be told apart from an
        // explicit 0.
        Integer minX = null, maxX = null, minZ = null, maxZ = null, y = null;
        while (reader.hasNext()) {
            switch (unique(reader, fields)) {
                case "min_x" -> minX = reader.nextInt();
                case "max_x" -> maxX = reader.nextInt();
                case "min_z" -> minZ = reader.nextInt();
                case "max_z" -> maxZ = reader.nextInt();
                case "y" -> y = reader.nextInt();
                default -> throw new IllegalArgumentException("Unknown support footprint field");
            }
        }
        reader.endObject();
        if (minX == null || maxX == null || minZ == null || maxZ == null || y == null) {
            throw new IllegalArgumentException("Incomplete support footprint");
        }
        return new SupportFootprint(minX, maxX, minZ, maxZ, y);
    }

    /** A cell list is an array of [x, y, z] triples, each coordinate within -16..16. */
    private static List<RelativeCell> cells(JsonReader reader) throws IOException {
        var cells = new ArrayList<RelativeCell>();
        reader.beginArray();
        while (reader.hasNext()) {
            reader.beginArray();
            // Each cell must have exactly three integers: a fourth element makes endArray fail
            // with IllegalStateException, and fewer make nextInt fail. The RelativeCell
            // constructor enforces the -16..16 range.
            cells.add(new RelativeCell(reader.nextInt(), reader.nextInt(), reader.nextInt()));
            reader.endArray();
        }
        reader.endArray();
        // Record equality compares coordinates, so listing [0, 1, 0] twice shrinks the set and the
        // list is rejected.
        if (Set.copyOf(cells).size() != cells.size()) {
            throw new IllegalArgumentException("Repeated material footprint cell");
        }
        // The returned list is immutable and keeps document order.
        return List.copyOf(cells);
    }

    private static String blockId(String state) {
        // Leading or trailing whitespace is rejected rather than trimmed.
        if (state.isBlank() || !state.equals(state.trim())) {
            throw new IllegalArgumentException("Missing/bounded material state");
        }
        // Everything from the first '[' is dropped: "minecraft:oak_fence[waterlogged=false]"
        // yields "minecraft:oak_fence". The property text itself is not validated here.
        String id = state.split("\\[", 2)[0];
        if (!id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid explicit block identifier");
        }
        return id;
    }

    /**
     * Each caller creates its own set per object, so a name may recur in different objects but not
     * twice within one.
     */
    private static String unique(JsonReader reader, Set<String> names) throws IOException {
        String name = reader.nextName();
        if (!names.add(name)) {
            throw new IllegalArgumentException("Duplicate material palette field: " + name);
        }
        return name;
    }

    private static String string(JsonReader reader) throws IOException {
        // Numbers, booleans and nulls are refused rather than coerced into strings the way
        // nextString would.
        if (reader.peek() != JsonToken.STRING) {
            throw new IllegalArgumentException("Expected a material palette string");
        }
        String value = reader.nextString();
        // The limit counts UTF-16 chars, not bytes.
        if (value.length() > 512) {
            throw new IllegalArgumentException("Material palette string budget");
        }
        return value;
    }

    private static String digest(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            // Every Java platform must provide SHA-256, so this branch is not expected to run.
            throw new AssertionError(exception);
        }
    }

    public String rootSha256() {
        return root;
    }

    public Optional<Variant> variant(String id) {
        return Optional.ofNullable(variants.get(id));
    }

    /** All variants, sorted by id. */
    public List<Variant> variants() {
        // Each call returns a fresh immutable copy in id order.
        return List.copyOf(variants.values());
    }

    public enum RotationPolicy {
        NONE, HORIZONTAL, NEIGHBOR_CONNECTED
    }

    /** A REQUIRED variant must be available; an OPTIONAL one only when a plan selects it. */
    public enum Selection {
        REQUIRED, OPTIONAL
    }

    public enum FallbackMode {
        NONE, VARIANT
    }

    /**
     * PLATFORM is Vanilla itself, REGISTRY_STATES binds a provider by its live registry states and
     * ARTIFACT_SHA256 by the SHA-256 of its mod file.
     */
    public enum ProviderBinding {
        PLATFORM, REGISTRY_STATES, ARTIFACT_SHA256
    }

    public record Fallback(FallbackMode mode, Optional<String> variantId) {
        static final Fallback NONE = new Fallback(FallbackMode.NONE, Optional.empty());
    }

    /**
     * "minecraft" must be PLATFORM, "doomsday_decoration" REGISTRY_STATES, and any other provider
     * ARTIFACT_SHA256 with 64 lowercase hex digits; only that binding carries a digest.
     */
    public record Provider(String modId, ProviderBinding binding, Optional<String> artifactSha256) {
        public Provider {
            Objects.requireNonNull(modId);
            Objects.requireNonNull(binding);
            Objects.requireNonNull(artifactSha256);
            boolean artifact = binding == ProviderBinding.ARTIFACT_SHA256;
            // The last two conditions require the digest to be present exactly when the binding is
            // ARTIFACT_SHA256. When present, it must be 64 lowercase hex characters, so an
            // uppercase digest is refused.
            if (modId.equals("minecraft") && binding != ProviderBinding.PLATFORM
                    || modId.equals("doomsday_decoration") && binding != ProviderBinding.REGISTRY_STATES
                    || !modId.equals("minecraft") && !modId.equals("doomsday_decoration") && !artifact
                    || artifact != artifactSha256.isPresent()
                    || artifactSha256.filter(sha -> !sha.matches("[0-9a-f]{64}")).isPresent()) {
                throw new IllegalArgumentException("Inconsistent material provider binding: " + modId);
            }
        }

        public boolean isRegistryStateBound() {
            return binding == ProviderBinding.REGISTRY_STATES;
        }

        public boolean isArtifactBound() {
            return binding == ProviderBinding.ARTIFACT_SHA256;
        }
    }

    public record RelativeCell(int x, int y, int z) {
        public RelativeCell {
            // The bound applies to each axis separately: (0, -16, 16) is accepted, (17, 0, 0) is
            // not.
            if (Math.abs(x) > 16 || Math.abs(y) > 16 || Math.abs(z) > 16) {
                throw new IllegalArgumentException("Material footprint cell out of bounds");
            }
        }
    }

    /** FULL support is required under every cell of minX..maxX by minZ..maxZ at relativeY. */
    public record SupportFootprint(int minX, int maxX, int minZ, int maxZ, int relativeY) {
        public SupportFootprint {
            // Each span may be at most 16, so a footprint covers at most 17 by 17 cells. A single
            // column has minX == maxX.
            if (minX > maxX || minZ > maxZ || maxX - minX > 16 || maxZ - minZ > 16) {
                throw new IllegalArgumentException("Invalid support footprint");
            }
        }

        public long cellCount() {
            // Example: minX -1, maxX 1, minZ 0, maxZ 2 gives 3 * 3 = 9 cells.
            return (long) (maxX - minX + 1) * (maxZ - minZ + 1);
        }
    }

    /** The cells that must be air for the variant to be placed. */
    public record ClearanceVolume(List<RelativeCell> cells) {
        public long cellCount() {
            // Counts the listed cells, which cells has already checked for repeats.
            return cells.size();
        }
    }

    public record Variant(String id, String blockId, String baseBlockState,
            TerracedCityExecutionPlan.PlacementRole placementRole, RotationPolicy rotationPolicy,
            Provider provider, Selection selection, Fallback fallbackFor, String materialKey,
            SupportFootprint supportFootprint, List<RelativeCell> reservedOccupiedCells,
            List<RelativeCell> blockStateWriteCells, ClearanceVolume clearanceVolume,
            List<RelativeCell> requiredAirCells) {
    }
}
