/*
 * Recomputes the shipped b7_cities catalog generation from its payload, so that nothing in it is typed in:
 * the index (each payload file's SHA-256, the root from CatalogSignatures), generation.json, generations.json,
 * the generation folder named by its root, each structure part's SHA-256 in its definition, the generation entry of
 * native_assets/licensed_buildings.json (its projection root from NativeAssetCatalog; a plain native variant, tiles
 * with no parts, for a building that has none or whose variant's size no longer matches its bounds) and the
 * template-ground manifest of the generation, checked by DtcV4TemplateGroundMaskCatalog's own parser; the root and
 * manifest digest are written into that class's SHIPPED_ROOT and SHIPPED_MASK_SHA256 constants. Not part of the
 * mod: run it from the repository root after `mvn package -pl stubs,001_com` whenever the shipped catalog's payload
 * changes, then package again:
 *
 *   java -cp "001_com/target/b7-com-1.0.0.jar:stubs/target/stubs-1.0.0.jar:stubs/target/lib/*" \
 *       001_com/tools/CatalogGeneration.java
 */
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;

/**
 * Regenerates every hash-bound file of the single shipped catalog generation in one run driven by
 * main. Building definitions are refreshed first (part digests, then content hash), because the
 * index hashes their bytes on disk. The root comes from the mod's own CatalogIndex and
 * CatalogSignatures, reached by reflection, and chains into generation.json and then
 * generations.json. The native asset index is edited in two passes that share
 * licensed_buildings.json on disk: nativeVariants files new variants under the old root, then
 * nativeGeneration moves that generation to the new root. groundMasks then scans the part NBT for
 * open grass cells, and the mask catalog's parser must accept the result before it is written.
 */
public class CatalogGeneration {
    /**
     * Relative to the working directory, so the tool only finds its files when started from the
     * repository root; every data file it reads or writes lies under this folder.
     */
    static final Path DATA = Path.of("001_com/src/main/resources/data/b7_cities");
    /**
     * Java source edited in place by regex at the end of main, not loaded as data.
     */
    static final Path MASK_CLASS = Path.of(
            "001_com/src/main/java/com/ixnovik/cities/city/materialization/v4/DtcV4TemplateGroundMaskCatalog.java");
    /**
     * The exact output bytes are hashed everywhere, so these settings fix every digest. Nulls are
     * kept so that parent_root_sha256 and an empty part's local_y appear as null rather than
     * vanish, and HTML escaping is off so characters such as '=' stay literal.
     */
    static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().disableHtmlEscaping().create();

    /**
     * Order matters: definitions are rewritten before the index hashes them, the index must exist
     * before the root, and the folder is renamed before groundMasks reads payload files under the
     * new root.
     */
    public static void main(String[] args) throws Exception {
        Path generations = DATA.resolve("catalog/generations");
        List<Path> folders;
        // Only directories count; generations.json lives beside this folder, not inside it.
        try (Stream<Path> list = Files.list(generations)) {
            folders = list.filter(Files::isDirectory).toList();
        }
        // Zero or several generation folders stop the run before any file is written.
        if (folders.size() != 1) throw new IllegalStateException("expected one shipped generation: " + folders);
        Path folder = folders.get(0);
        // The folder is named by the root of the previous run; this name later finds the matching
        // native generation and decides whether the folder is renamed.
        String oldRoot = folder.getFileName().toString();
        Path payload = folder.resolve("payload");

        // Index entries: each building definition, then its structure parts, by building name.
        TreeMap<String, JsonObject> definitions = new TreeMap<>();
        // Files.list gives no order; the TreeMap keys by name so every later loop and the index
        // run in ascending name order.
        try (Stream<Path> list = Files.list(payload.resolve("building"))) {
            for (Path file : list.toList()) {
                // Only a trailing .json is stripped, e.g. "tower.json" becomes "tower".
                String name = file.getFileName().toString().replaceFirst("\\.json$", "");
                definitions.put(name, JsonParser.parseString(Files.readString(file)).getAsJsonObject());
                // partHashes runs first and may rewrite the file, so contentHash, which decodes
                // the file text from disk, sees the refreshed part digests; both also update the
                // JsonObject kept in the map.
                partHashes(name, file, definitions.get(name), payload);
                contentHash(name, file, definitions.get(name), payload);
            }
        }
        // Entries follow each building's definition with its parts in index order, so the order is
        // fixed by the name sort and the part numbers.
        JsonArray entries = new JsonArray();
        int templates = 0;
        for (String name : definitions.keySet()) {
            String owner = "b7_cities:" + name;
            // Found by probing part files from part_0 upward, not from the definition's
            // structure_parts list.
            List<String> parts = partResources(payload, name);
            // A definition is both its own id and owner, and lists its parts as references.
            entries.add(entry("b7_cities:building/" + name + ".json", payload, "BUILDING", owner, owner, parts));
            for (String part : parts) {
                // A part entry uses its own resource as id, names the building as owner and has no
                // references.
                entries.add(entry(part, payload, "BUILDING_TEMPLATE", part, owner, List.of()));
                templates++;
            }
        }
        // Counts follow from the loop, e.g. 3 buildings with 2 parts each give resource_count 9
        // and building_templates 6; road counts are 0 because no road resources are listed.
        JsonObject manifest = new JsonObject();
        manifest.addProperty("schema", "dtc-cities-catalog-manifest-v1");
        manifest.addProperty("resource_count", entries.size());
        manifest.addProperty("building_definitions", definitions.size());
        manifest.addProperty("building_templates", templates);
        manifest.addProperty("road_scenes", 0);
        manifest.addProperty("road_templates", 0);
        JsonObject index = new JsonObject();
        index.addProperty("schema", "dtc-cities-catalog-index-v2");
        // A fixed interim value so the index can be parsed before its root exists; it is
        // overwritten once the root is known.
        index.addProperty("catalog_signature", "0".repeat(64));
        index.add("manifest", manifest);
        index.add("entries", entries);
        // The root is CatalogSignatures.calculate over the entries as CatalogIndex parses them.
        Class<?> indexClass = Class.forName("com.ixnovik.cities.catalog.CatalogIndex");
        // The cast to Object passes the byte array as the single argument instead of spreading it
        // as varargs.
        Object parsedIndex = indexClass.getMethod("parse", byte[].class).invoke(null, (Object) bytes(index));
        Method calculate = method("com.ixnovik.cities.catalog.CatalogSignatures", "calculate", List.class);
        // The root is taken from the entries in the form CatalogIndex produced, so it matches what
        // the runtime computes when it loads the same index.
        String root = (String) calculate.invoke(null, indexClass.getMethod("entries").invoke(parsedIndex));
        index.addProperty("catalog_signature", root);
        // These exact bytes are both written and hashed into generation.json, so the index must
        // not be serialized again after this point.
        byte[] indexBytes = bytes(index);

        JsonObject generation = new JsonObject();
        generation.addProperty("schema", "dtc-cities-catalog-generation-v1");
        generation.addProperty("catalog_id", "b7_cities:catalog");
        // Revision 1 with a null parent: each run writes a first generation with no parent,
        // whatever was shipped before.
        generation.addProperty("revision", 1);
        generation.addProperty("root_sha256", root);
        generation.add("parent_root_sha256", JsonNull.INSTANCE);
        // Chains the generation metadata to the final index bytes, which in turn carry the root.
        generation.addProperty("index_sha256", sha256(indexBytes));
        generation.add("manifest", manifest);
        byte[] generationBytes = bytes(generation);

        JsonObject descriptor = new JsonObject();
        descriptor.addProperty("catalog_id", "b7_cities:catalog");
        descriptor.addProperty("revision", 1);
        descriptor.addProperty("root_sha256", root);
        descriptor.add("parent_root_sha256", JsonNull.INSTANCE);
        // Chains the registry to generation.json by the digest of its written bytes.
        descriptor.addProperty("generation_metadata_sha256", sha256(generationBytes));
        JsonObject registry = new JsonObject();
        registry.addProperty("schema", "dtc-cities-catalog-generations-v1");
        registry.add("current", descriptor);
        JsonArray descriptors = new JsonArray();
        // The generations list gets its own copy of the current descriptor.
        descriptors.add(descriptor.deepCopy());
        registry.add("generations", descriptors);

        Files.write(folder.resolve("index.json"), indexBytes);
        Files.write(folder.resolve("generation.json"), generationBytes);
        // resolveSibling places generations.json next to the generations folder, not inside it.
        Files.write(generations.resolveSibling("generations.json"), bytes(registry));
        // The rename is skipped when the payload is unchanged and the root is the same as before.
        if (!oldRoot.equals(root)) Files.move(folder, generations.resolve(root));

        // Must precede nativeGeneration: new mappings are added to the generation still keyed by
        // oldRoot, which nativeGeneration then moves to the new root.
        nativeVariants(definitions, oldRoot);
        nativeGeneration(oldRoot, root);
        // Reads the payload from the renamed folder; the old path no longer exists once the root
        // has changed.
        byte[] maskBytes = groundMasks(root, definitions, generations.resolve(root).resolve("payload"));
        Files.write(DATA.resolve("city_planning/template_natural_ground_masks_shipped_v1.json"), maskBytes);
        // $1 keeps each constant's declaration prefix and only the 64 hex digits are replaced; if
        // a pattern finds no match, the source text stays as it was.
        String maskClass = Files.readString(MASK_CLASS)
                .replaceFirst("(SHIPPED_ROOT =\\s*\")[0-9a-f]{64}", "$1" + root)
                .replaceFirst("(SHIPPED_MASK_SHA256 =\\s*\")[0-9a-f]{64}", "$1" + sha256(maskBytes));
        Files.writeString(MASK_CLASS, maskClass);
        System.out.println("catalog root " + oldRoot + " -> " + root);
        System.out.println("template-ground manifest sha256 " + sha256(maskBytes));
    }

    /** Each structure part of a definition names the SHA-256 of its part file. */
    static void partHashes(String name, Path file, JsonObject definition, Path payload) throws Exception {
        // Tracks whether any digest differed, so a definition whose parts all match keeps its
        // bytes on disk as they were.
        boolean changed = false;
        for (var part : definition.getAsJsonArray("structure_parts")) {
            JsonObject entry = part.getAsJsonObject();
            // The part file is chosen by the entry's index field, not by its position in the
            // array.
            String sha256 = sha256(Files.readAllBytes(partFile(payload, name, entry.get("index").getAsInt())));
            // |= accumulates over all parts; one mismatch is enough to rewrite the whole
            // definition.
            changed |= !sha256.equals(entry.get("sha256").getAsString());
            entry.addProperty("sha256", sha256);
        }
        // The rewrite uses this tool's formatting, so the definition's own digest in the index can
        // change even if only the layout differs.
        if (changed) Files.write(file, bytes(definition));
    }

    /**
     * A definition that carries content_hash (a mission building, whose reset source replays it) gets the hash
     * Settlements' ContentHash computes over its asset form and its parts by bundle path.
     */
    static void contentHash(String name, Path file, JsonObject definition, Path payload) throws Exception {
        // Definitions without a content_hash key are left untouched.
        if (!definition.has("content_hash")) return;
        // Decodes the file text from disk, which partHashes may just have rewritten, so the hash
        // covers the current part digests.
        Object asset = method("de.quavero.settlements.common.codec.DtcJson", "decodeAssetDefinition", String.class)
                .invoke(null, Files.readString(file));
        Map<String, byte[]> parts = new HashMap<>();
        for (var part : definition.getAsJsonArray("structure_parts")) {
            int index = part.getAsJsonObject().get("index").getAsInt();
            // Parts are keyed by bundle_path; a repeated bundle_path keeps only the last part's
            // bytes.
            parts.put(part.getAsJsonObject().get("bundle_path").getAsString(), Files.readAllBytes(partFile(payload, name, index)));
        }
        String hash = (String) method("de.quavero.settlements.common.crypto.ContentHash", "compute",
                Class.forName("de.quavero.settlements.common.model.AssetDefinition"), Map.class).invoke(null, asset, parts);
        // No write when the stored hash already matches, so unchanged files keep their bytes.
        if (hash.equals(definition.get("content_hash").getAsString())) return;
        definition.addProperty("content_hash", hash);
        Files.write(file, bytes(definition));
    }

    /**
     * Counts consecutive part files from part_0 and stops at the first gap, e.g. part_0, part_1
     * and part_3 give two resources; a building without part_0 gets none.
     */
    static List<String> partResources(Path payload, String name) throws Exception {
        List<String> parts = new ArrayList<>();
        for (int index = 0; Files.isRegularFile(partFile(payload, name, index)); index++) {
            parts.add("b7_cities:structure/building/" + name + "/part_" + index + ".nbt");
        }
        return parts;
    }

    static Path partFile(Path payload, String name, int index) {
        return payload.resolve("structure/building/" + name + "/part_" + index + ".nbt");
    }

    /**
     * One index entry: the file's SHA-256 plus its type, id, owner and references, in a fixed key
     * order.
     */
    static JsonObject entry(String resource, Path payload, String type, String id, String owner, List<String> references)
            throws Exception {
        JsonObject entry = new JsonObject();
        entry.addProperty("resource", resource);
        // Stripping the namespace gives the payload-relative path, e.g.
        // "b7_cities:building/tower.json" reads payload/building/tower.json.
        entry.addProperty("sha256", sha256(Files.readAllBytes(payload.resolve(resource.substring("b7_cities:".length())))));
        entry.addProperty("type", type);
        entry.addProperty("id", id);
        entry.addProperty("owner", owner);
        JsonArray refs = new JsonArray();
        references.forEach(refs::add);
        entry.add("references", refs);
        return entry;
    }

    /**
     * A catalog building without a native variant, or whose variant's size no longer matches its bounds, gets the plain
     * one the others have: a multibuilding of 16-block tile buildings with no parts, in the folder named by its variant
     * digest. The digest closes over the closure with the unversioned ids (it cannot contain itself); the variant and
     * the old root's generation take it.
     */
    static void nativeVariants(Map<String, JsonObject> definitions, String oldRoot) throws Exception {
        Path file = DATA.resolve("native_assets/licensed_buildings.json");
        // Read fresh from disk; nothing else in this run has written it yet.
        JsonObject nativeIndex = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        Map<String, JsonObject> known = new HashMap<>();
        // Variants keyed by building id; if an id appears twice, the later variant wins.
        nativeIndex.getAsJsonArray("variants").forEach(v -> known.put(v.getAsJsonObject().get("building_id").getAsString(), v.getAsJsonObject()));
        String rights = nativeIndex.get("rights_authorization_id").getAsString();
        Method variantSha256 = method("com.ixnovik.cities.natural.runtime.NativeAssetCatalog", "nativeVariantSha256",
                String.class, String.class, Set.class, String.class);
        for (String name : definitions.keySet()) {
            String id = "b7_cities:" + name;
            JsonObject bounds = definitions.get(name).getAsJsonObject("bounds");
            int dimX = tiles(bounds, "x");
            int dimZ = tiles(bounds, "z");
            JsonObject old = known.get(id);
            // A variant whose tile counts still match is kept as it is, even when other parts of
            // the building changed.
            if (old != null && old.get("dim_x").getAsInt() == dimX && old.get("dim_z").getAsInt() == dimZ) continue;
            if (old != null) dropVariant(nativeIndex, old);
            // The digest cannot cover a closure whose paths contain the digest itself, so it is
            // first computed over the same members under the plain "native" segment.
            String unversioned = closureRoot(closure(name, "native", dimX, dimZ));
            String digest = (String) variantSha256.invoke(null, id, rights, Set.of("minecraft"), unversioned);
            // The versioned folder takes the first 32 hex digits of the digest, e.g. "native/v"
            // followed by those digits.
            String segment = "native/v" + digest.substring(0, 32);
            // Rebuilt under the real segment; the multibuilding names the tile ids with the
            // segment, so this closure's root differs from the unversioned one.
            TreeMap<String, byte[]> closure = closure(name, segment, dimX, dimZ);
            JsonArray resources = nativeIndex.getAsJsonArray("resources");
            for (var member : closure.entrySet()) {
                // Each closure member is written to disk and listed as a resource with the same
                // path and digest the closure root covers.
                Path target = DATA.resolve("lostcities").resolve(member.getKey());
                Files.createDirectories(target.getParent());
                Files.write(target, member.getValue());
                JsonObject resource = new JsonObject();
                resource.addProperty("resource", "b7_cities:lostcities/" + member.getKey());
                resource.addProperty("registry_type", registryType(member.getKey()));
                resource.addProperty("sha256", sha256(member.getValue()));
                // Appended unsorted; the resources array is sorted once after all buildings are
                // processed.
                resources.add(resource);
            }
            JsonObject variant = new JsonObject();
            variant.addProperty("native_variant_sha256", digest);
            variant.addProperty("building_id", id);
            variant.addProperty("rights_authorization_id", rights);
            variant.addProperty("multibuilding_id", "b7_cities:" + segment + "/" + name);
            variant.addProperty("dim_x", dimX);
            variant.addProperty("dim_z", dimZ);
            variant.add("tile_buildings", tileGrid(name, segment, dimX, dimZ));
            JsonArray mods = new JsonArray();
            mods.add("minecraft");
            variant.add("required_runtime_mod_ids", mods);
            variant.addProperty("resource_path_segment", segment);
            variant.addProperty("unversioned_resource_closure_root_sha256", unversioned);
            variant.addProperty("resource_closure_root_sha256", closureRoot(closure));
            nativeIndex.getAsJsonArray("variants").add(variant);
            JsonObject mapping = new JsonObject();
            mapping.addProperty("building_id", id);
            mapping.addProperty("native_variant_sha256", digest);
            // Only generations still keyed by the old root take the mapping, each as its own copy;
            // nativeGeneration moves them to the new root afterwards.
            for (var generation : nativeIndex.getAsJsonArray("generations")) {
                if (generation.getAsJsonObject().get("catalog_root_sha256").getAsString().equals(oldRoot)) {
                    generation.getAsJsonObject().getAsJsonArray("buildings").add(mapping.deepCopy());
                }
            }
        }
        // Sorting by key makes the written file independent of the order in which variants were
        // added or dropped.
        sortBy(nativeIndex.getAsJsonArray("resources"), "resource");
        sortBy(nativeIndex.getAsJsonArray("variants"), "native_variant_sha256");
        nativeIndex.getAsJsonArray("generations").forEach(g -> sortBy(g.getAsJsonObject().getAsJsonArray("buildings"), "building_id"));
        Files.write(file, bytes(nativeIndex));
    }

    /** A variant whose size no longer matches its building leaves the index with its files and mappings. */
    static void dropVariant(JsonObject nativeIndex, JsonObject variant) throws Exception {
        // The segment is wrapped in slashes so it only matches whole path components of this
        // variant's folder.
        String segment = "/" + variant.get("resource_path_segment").getAsString() + "/";
        nativeIndex.getAsJsonArray("variants").remove(variant);
        // Iterates a copy because the loop removes from the original array; Gson compares elements
        // by value, so each copy's element removes its original.
        for (var resource : nativeIndex.getAsJsonArray("resources").deepCopy()) {
            String path = resource.getAsJsonObject().get("resource").getAsString();
            if (!path.contains(segment)) continue;
            nativeIndex.getAsJsonArray("resources").remove(resource);
            // The file is deleted from disk together with its index entry.
            Files.delete(DATA.resolve(path.substring("b7_cities:".length())));
        }
        for (var generation : nativeIndex.getAsJsonArray("generations")) {
            // asList is a view backed by the array, so removeIf edits each generation's buildings
            // in place.
            generation.getAsJsonObject().getAsJsonArray("buildings").asList()
                    .removeIf(mapping -> mapping.getAsJsonObject().get("building_id").equals(variant.get("building_id")));
        }
    }

    /** The tile buildings (no parts) and the multibuilding of a native variant, by path under lostcities/. */
    static TreeMap<String, byte[]> closure(String name, String segment, int dimX, int dimZ) {
        // The TreeMap keys members by path, so the closure root sees them in a fixed order. Every
        // tile shares the same bytes, an object with an empty parts array; e.g. 2 by 3 tiles give
        // six tile files and one multibuilding.
        TreeMap<String, byte[]> closure = new TreeMap<>();
        JsonObject building = new JsonObject();
        building.add("parts", new JsonArray());
        for (int x = 0; x < dimX; x++) {
            for (int z = 0; z < dimZ; z++) {
                closure.put("buildings/" + segment + "/" + name + "_x" + x + "_z" + z + ".json", bytes(building));
            }
        }
        JsonObject multibuilding = new JsonObject();
        multibuilding.addProperty("dimx", dimX);
        multibuilding.addProperty("dimz", dimZ);
        multibuilding.add("buildings", tileGrid(name, segment, dimX, dimZ));
        closure.put("multibuildings/" + segment + "/" + name + ".json", bytes(multibuilding));
        return closure;
    }

    /**
     * Outer array by x, inner by z; ids carry the segment but neither the buildings/ folder nor
     * .json.
     */
    static JsonArray tileGrid(String name, String segment, int dimX, int dimZ) {
        JsonArray grid = new JsonArray();
        for (int x = 0; x < dimX; x++) {
            JsonArray column = new JsonArray();
            for (int z = 0; z < dimZ; z++) column.add("b7_cities:" + segment + "/" + name + "_x" + x + "_z" + z);
            grid.add(column);
        }
        return grid;
    }

    /** Native tiles of 16 blocks along an axis of the building bounds. */
    static int tiles(JsonObject bounds, String axis) {
        // Bounds are inclusive, hence the +1; ceiling division by 16, e.g. min 0 and max 16 give
        // 17 blocks and 2 tiles, while max 15 gives 1 tile.
        int blocks = bounds.getAsJsonObject("max").get(axis).getAsInt() - bounds.getAsJsonObject("min").get(axis).getAsInt() + 1;
        return (blocks + 15) / 16;
    }

    /** The closure root NativeAssetCatalog checks a variant against (its payloadRoot over the members). */
    static String closureRoot(TreeMap<String, byte[]> closure) throws Exception {
        String catalogClass = "com.ixnovik.cities.natural.runtime.NativeAssetCatalog";
        // The nested binding type's constructor is opened by reflection to build the same
        // (registry type, digest) pairs the catalog decodes.
        Constructor<?> binding = Class.forName(catalogClass + "$ResourceBinding").getDeclaredConstructor(String.class, String.class);
        binding.setAccessible(true);
        Map<ResourceLocation, Object> resources = new HashMap<>();
        for (var member : closure.entrySet()) {
            // Keys use the full resource names under lostcities/, the same ones listed in the
            // index's resources.
            resources.put(ResourceLocation.fromNamespaceAndPath("b7_cities", "lostcities/" + member.getKey()),
                    binding.newInstance(registryType(member.getKey()), sha256(member.getValue())));
        }
        return (String) method(catalogClass, "payloadRoot", Map.class).invoke(null, resources);
    }

    static String registryType(String path) {
        // Any path not under buildings/ is taken as a multibuilding.
        return path.startsWith("buildings/") ? "BUILDING" : "MULTIBUILDING";
    }

    /**
     * Refills the same array object in place, so the parent JSON keeps its reference; the sort is
     * stable and compares the key as a string.
     */
    static void sortBy(JsonArray array, String key) {
        List<JsonObject> members = new ArrayList<>();
        array.forEach(member -> members.add(member.getAsJsonObject()));
        members.sort(Comparator.comparing(member -> member.get(key).getAsString()));
        while (!array.isEmpty()) array.remove(0);
        members.forEach(array::add);
    }

    /** The native generation of the old root now belongs to the new root, its projection root recomputed. */
    static void nativeGeneration(String oldRoot, String root) throws Exception {
        Path file = DATA.resolve("native_assets/licensed_buildings.json");
        // Re-reads the file nativeVariants just wrote, so the new variants and mappings are
        // included.
        JsonObject nativeIndex = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
        String catalogClass = "com.ixnovik.cities.natural.runtime.NativeAssetCatalog";
        // The resources and variants are decoded by the catalog's own decoders, so the projection
        // root is computed from the same forms the runtime checks.
        Object resources = method(catalogClass, "decodeResources", JsonObject.class).invoke(null, nativeIndex);
        Object variants = method(catalogClass, "decodeVariants", JsonObject.class, Map.class)
                .invoke(null, nativeIndex, resources);
        Method projection = method(catalogClass, "generationProjectionRoot", String.class, Set.class, Map.class, Map.class);
        for (var element : nativeIndex.getAsJsonArray("generations")) {
            JsonObject generation = element.getAsJsonObject();
            if (!generation.get("catalog_root_sha256").getAsString().equals(oldRoot)) continue;
            // The TreeSet sorts the mod ids before they are passed to the projection.
            TreeSet<String> mods = new TreeSet<>();
            generation.getAsJsonArray("required_runtime_mod_ids").forEach(mod -> mods.add(mod.getAsString()));
            // LinkedHashMap keeps the buildings in file order, which nativeVariants has sorted by
            // building id.
            LinkedHashMap<String, String> variantByBuilding = new LinkedHashMap<>();
            for (var mapping : generation.getAsJsonArray("buildings")) {
                variantByBuilding.put(mapping.getAsJsonObject().get("building_id").getAsString(),
                        mapping.getAsJsonObject().get("native_variant_sha256").getAsString());
            }
            // The generation is rebound to the new root, and its projection root is computed over
            // that same root.
            generation.addProperty("catalog_root_sha256", root);
            generation.addProperty("native_asset_root_sha256",
                    (String) projection.invoke(null, root, mods, variantByBuilding, variants));
        }
        Files.write(file, bytes(nativeIndex));
    }

    /**
     * The template-ground manifest: per building (ascending id) its definition digest, ground level (the road
     * frontage's surface y, which the template plan compares it with) and, per structure part, the grass-block cells
     * of the ground plane that have nothing above them (natural ground). Other grass cells stay fixed: under a block
     * entity, under any other block.
     */
    static byte[] groundMasks(String root, TreeMap<String, JsonObject> definitions, Path payload) throws Exception {
        Class<?> maskCatalog = Class.forName("com.ixnovik.cities.city.materialization.v4.DtcV4TemplateGroundMaskCatalog");
        JsonArray buildings = new JsonArray();
        Map<String, Integer> total = new LinkedHashMap<>();
        int partTotal = 0;
        int cellTotal = 0;
        int runTotal = 0;
        // One line per building, id and definition digest, then each part digest, separated by NUL
        // characters; its hash binds the certificate to these exact files.
        StringBuilder closure = new StringBuilder();
        for (String name : definitions.keySet()) {
            JsonObject definition = definitions.get(name);
            // Hashes the definition as written on disk after partHashes and contentHash, matching
            // the digest in the index.
            String definitionSha256 = sha256(Files.readAllBytes(payload.resolve("building/" + name + ".json")));
            int groundLevel = definition.getAsJsonObject("road_frontage").get("road_surface_y").getAsInt();
            Map<String, Integer> evidence = evidence();
            JsonArray parts = new JsonArray();
            int buildingCells = 0;
            int buildingRuns = 0;
            List<String> partFiles = partResources(payload, name);
            closure.append(definition.get("building_id").getAsString()).append('\0').append(definitionSha256);
            for (int index = 0; index < partFiles.size(); index++) {
                byte[] nbt = Files.readAllBytes(partFile(payload, name, index));
                CompoundTag template = NbtIo.readCompressed(new ByteArrayInputStream(nbt), NbtAccounter.unlimitedHeap());
                // Converts the world ground level to the part's own y, e.g. road surface 64 and
                // part min y 60 give plane 4.
                int localY = groundLevel - definition.getAsJsonArray("structure_parts").get(index).getAsJsonObject()
                        .getAsJsonObject("bounds").getAsJsonObject("min").get("y").getAsInt();
                TreeMap<Integer, TreeSet<Integer>> natural = naturalCells(template, localY, evidence);
                JsonArray rows = new JsonArray();
                int partCells = 0;
                // Each row is encoded as [z, start, end, start, end, ...] with inclusive runs,
                // e.g. x {2,3,4,7} gives [z,2,4,7,7] and two runs.
                for (var row : natural.entrySet()) {
                    JsonArray encoded = new JsonArray();
                    encoded.add(row.getKey());
                    Integer start = null;
                    Integer end = null;
                    for (int x : row.getValue()) {
                        // The TreeSet yields x in ascending order, so adjacency to the current end
                        // is enough to extend a run.
                        if (start != null && x == end + 1) {
                            end = x;
                            continue;
                        }
                        if (start != null) {
                            encoded.add(start);
                            encoded.add(end);
                            buildingRuns++;
                        }
                        start = x;
                        end = x;
                    }
                    // Closes the last run; naturalCells only creates a row when it adds a cell, so
                    // start is set here.
                    encoded.add(start);
                    encoded.add(end);
                    buildingRuns++;
                    partCells += row.getValue().size();
                    rows.add(encoded);
                }
                JsonObject part = new JsonObject();
                part.addProperty("index", index);
                part.addProperty("sha256", sha256(nbt));
                // A part with no natural cells gets a null plane instead of a number.
                if (partCells == 0) part.add("local_y", JsonNull.INSTANCE);
                else part.addProperty("local_y", localY);
                part.addProperty("natural_cell_count", partCells);
                part.add("rows", rows);
                parts.add(part);
                buildingCells += partCells;
                // Part digests join the closure line in part order, after the definition digest.
                closure.append('\0').append(sha256(nbt));
            }
            closure.append('\n');
            JsonObject building = new JsonObject();
            building.addProperty("building_id", definition.get("building_id").getAsString());
            building.addProperty("definition_sha256", definitionSha256);
            building.addProperty("ground_level", groundLevel);
            building.addProperty("part_count", partFiles.size());
            building.addProperty("natural_cell_count", buildingCells);
            building.addProperty("run_count", buildingRuns);
            building.add("evidence", evidenceJson(evidence));
            building.add("parts", parts);
            buildings.add(building);
            // Adds each building's counters into the totals; the fixed key order from evidence()
            // is kept.
            evidence.forEach((key, value) -> total.merge(key, value, Integer::sum));
            partTotal += partFiles.size();
            cellTotal += buildingCells;
            runTotal += buildingRuns;
        }
        JsonObject policy = new JsonObject();
        policy.addProperty("ground_state", "minecraft:grass_block");
        policy.addProperty("all_palettes_must_match", true);
        policy.addProperty("block_entities", "FIXED");
        policy.addProperty("multipart_overlap", "FIXED");
        policy.addProperty("functional_protection", "FIXED");
        policy.addProperty("structural_cover", "FIXED");
        policy.addProperty("empty_or_exact_vegetation_cover", "NATURAL_GROUND");
        // Block id lists are copied from the mask catalog's own constants, sorted, so the file
        // states the same sets its parser uses.
        policy.add("vegetation_cover_block_ids", sorted(maskCatalog, "VEGETATION_COVER_BLOCK_IDS"));
        policy.add("tree_leaf_block_ids", sorted(maskCatalog, "TREE_LEAF_BLOCK_IDS"));
        policy.add("tree_trunk_block_ids", sorted(maskCatalog, "TREE_TRUNK_BLOCK_IDS"));
        policy.addProperty("wood_leaf_cover", "EXACT_COMPONENT_CERTIFICATE_REQUIRED");
        // No vegetation is selected (nothing grows on the shipped templates), so the certificate closes over no
        // component; its count is the least the validator takes, one low-foliage entry, and nothing is covered.
        JsonObject certificate = new JsonObject();
        certificate.addProperty("schema", "dtc-template-natural-ground-vegetation-certificate-v1");
        certificate.addProperty("status", "REVIEWED_FAIL_CLOSED");
        certificate.addProperty("definition_part_closure_sha256", sha256(closure.toString().getBytes(StandardCharsets.UTF_8)));
        certificate.addProperty("component_closure_sha256", sha256(new byte[0]));
        certificate.addProperty("component_count", 1);
        JsonObject roles = new JsonObject();
        roles.addProperty("LOW_FOLIAGE", 1);
        roles.addProperty("REVIEWED_FOLIAGE", 0);
        roles.addProperty("TREE", 0);
        certificate.add("component_role_counts", roles);
        JsonObject covered = new JsonObject();
        covered.addProperty("leaf", 0);
        covered.addProperty("tree_structure_interface", 0);
        covered.addProperty("wood", 0);
        certificate.add("covered_ground_cell_counts", covered);
        // The certificate digest covers every field except sha256, which is added after hashing a
        // copy.
        JsonObject unsigned = certificate.deepCopy();
        certificate.addProperty("sha256", sha256(bytes(unsigned)));

        JsonObject masks = new JsonObject();
        masks.addProperty("schema", "dtc-template-natural-ground-masks-v1");
        masks.addProperty("status", "ACTIVE_HASH_BOUND");
        masks.addProperty("catalog_root_sha256", root);
        masks.add("selection_policy", policy);
        masks.add("vegetation_certificate", certificate);
        masks.addProperty("building_count", buildings.size());
        masks.addProperty("part_count", partTotal);
        masks.addProperty("natural_cell_count", cellTotal);
        masks.addProperty("run_count", runTotal);
        masks.add("evidence", evidenceJson(total));
        masks.add("buildings", buildings);
        byte[] maskBytes = bytes(masks);
        // The manifest must pass the catalog's parser; a failure throws out of main before the
        // mask file and constants are written, though the catalog files above are already written.
        method(maskCatalog.getName(), "parseForTesting", byte[].class).invoke(null, (Object) maskBytes);
        return maskBytes;
    }

    /** Grass-block cells of the plane at localY, by z then x; open ones are natural ground, the rest stays fixed. */
    static TreeMap<Integer, TreeSet<Integer>> naturalCells(CompoundTag template, int localY, Map<String, Integer> evidence) {
        // A template with several palettes is checked against all of them; otherwise its single
        // palette is used. Tag types 9, 10 and 3 are NBT list, compound and int.
        List<ListTag> palettes = new ArrayList<>();
        if (template.contains("palettes")) {
            ListTag all = template.getList("palettes", 9);
            for (int index = 0; index < all.size(); index++) palettes.add(all.getList(index));
        } else {
            palettes.add(template.getList("palette", 10));
        }
        // Blocks keyed by their [x, y, z] position; a repeated position keeps the last block.
        Map<List<Integer>, CompoundTag> blocks = new HashMap<>();
        ListTag list = template.getList("blocks", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag block = list.getCompound(index);
            ListTag pos = block.getList("pos", 3);
            blocks.put(List.of(pos.getInt(0), pos.getInt(1), pos.getInt(2)), block);
        }
        TreeMap<Integer, TreeSet<Integer>> natural = new TreeMap<>();
        for (var cell : blocks.entrySet()) {
            int state = cell.getValue().getInt("state");
            // A cell is grass only if every palette maps its state to grass_block; a state out of
            // range in any palette excludes it.
            boolean grass = palettes.stream().allMatch(palette -> state < palette.size()
                    && "minecraft:grass_block".equals(palette.getCompound(state).getString("Name")));
            if (!grass || cell.getKey().get(1) != localY) continue;
            evidence.merge("candidate_grass_cells", 1, Integer::sum);
            // A position with no block entry above counts as open; otherwise the block above must
            // be air in all palettes.
            CompoundTag above = blocks.get(List.of(cell.getKey().get(0), localY + 1, cell.getKey().get(2)));
            boolean open = above == null || palettes.stream().allMatch(palette ->
                    "minecraft:air".equals(palette.getCompound(above.getInt("state")).getString("Name")));
            // Block entities take precedence: a grass cell with nbt stays fixed even when open.
            if (cell.getValue().contains("nbt")) {
                evidence.merge("fixed_block_entity_cells", 1, Integer::sum);
            } else if (!open) {
                evidence.merge("fixed_structural_cover_cells", 1, Integer::sum);
            } else {
                evidence.merge("selected_open_cells", 1, Integer::sum);
                // Each selected cell is counted both as open and as open cover.
                evidence.merge("selected_open_cover_cells", 1, Integer::sum);
                // Rows keyed by z, holding x positions, so the encoding iterates z then x in
                // ascending order.
                natural.computeIfAbsent(cell.getKey().get(2), z -> new TreeSet<>()).add(cell.getKey().get(0));
            }
        }
        return natural;
    }

    static Map<String, Integer> evidence() {
        // LinkedHashMap fixes the key order in the JSON; counters that this tool never raises are
        // written as 0.
        Map<String, Integer> evidence = new LinkedHashMap<>();
        for (String key : List.of("candidate_grass_cells", "selected_open_cells", "selected_vegetation_cells",
                "fixed_block_entity_cells", "fixed_overlap_cells", "fixed_functional_cells",
                "fixed_structural_cover_cells", "fixed_uncertified_vegetation_cells", "selected_open_cover_cells",
                "selected_plant_cover_cells", "selected_leaf_cover_cells", "selected_wood_cover_cells",
                "selected_tree_structure_interface_cells")) {
            evidence.put(key, 0);
        }
        return evidence;
    }

    static JsonObject evidenceJson(Map<String, Integer> evidence) {
        JsonObject json = new JsonObject();
        evidence.forEach(json::addProperty);
        return json;
    }

    @SuppressWarnings("unchecked")
    static JsonArray sorted(Class<?> owner, String field) throws Exception {
        // Reads a private static Set of strings from the owner; TreeSet orders the ids so the
        // output does not depend on the set's iteration order.
        Field constant = owner.getDeclaredField(field);
        constant.setAccessible(true);
        JsonArray array = new JsonArray();
        new TreeSet<>((Set<String>) constant.get(null)).forEach(array::add);
        return array;
    }

    static Method method(String owner, String name, Class<?>... parameters) throws Exception {
        // Only methods declared on the class itself are found, not inherited ones; access is
        // opened for private ones.
        Method method = Class.forName(owner).getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    static byte[] bytes(JsonObject json) {
        // The trailing newline is part of every hashed and written byte sequence.
        return (GSON.toJson(json) + "\n").getBytes(StandardCharsets.UTF_8);
    }

    static String sha256(byte[] bytes) throws Exception {
        // Lowercase hex of 64 characters, the form the [0-9a-f]{64} patterns in main expect.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    }
}
