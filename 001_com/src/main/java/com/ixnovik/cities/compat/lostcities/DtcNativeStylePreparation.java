/*
 * Gathers and cross-checks every native Lost Cities definition that one selected city style
 * depends on, without touching terrain. prepare first checks that it runs on the server thread
 * against the server's Overworld with the given seed. Closure then walks from the profile world
 * style through city styles, their inheritance chains, effective styles, random palettes and
 * palette variants, reading each definition once under count, byte and work budgets. The captured
 * snapshots feed a definition plan, a source receipt that re-reads the bytes, and a palette
 * resolver that is prepared and resolved once for the seed, and each stage must carry the previous
 * stage's root digest. Before returning, the resource manager, registry access and catalog digests
 * are compared with those seen at the start, and the prepared resolver is closed on any failure.
 */
package com.ixnovik.cities.compat.lostcities;

import com.ixnovik.cities.natural.runtime.NativeAssetCatalog;
import com.ixnovik.cities.natural.runtime.NaturalCityMaterializationContract;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.CityStyle;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.level.Level;

/**
 * Closed construction façade for the exact selected native style closure.
 *
 * <p>The façade captures the source closure once, derives the
 * definition/resource plan from that bounded closure, binds the palette
 * owner, verifies the palette resolution, and revalidates the same actual
 * server and resource-manager identities on the way out.  The returned
 * handles are evidence only, not authority to materialize terrain.
 */
public final class DtcNativeStylePreparation {
    /**
     * Cap on distinct definition files per closure; Closure.read checks it before adding a
     * snapshot, so at most 4,096 are kept.
     */
    private static final int MAX_DEFINITIONS = 4_096;
    /**
     * Per-file cap of 131,072 bytes; an empty file is also rejected.
     */
    private static final int MAX_MEMBER_BYTES = 128 * 1024;
    /**
     * Cumulative cap of 8,388,608 bytes over every file the closure reads.
     */
    private static final long MAX_TOTAL_BYTES = 8L * 1024L * 1024L;
    /**
     * Cap on JSON array elements visited while following references; each visit costs one unit
     * through Closure.next.
     */
    private static final int MAX_CHOICES = 65_536;

    private DtcNativeStylePreparation() {}

    /**
     * Evidence bundle returned by prepare; it owns the prepared palette resolver from the moment
     * it is built, so callers should close it, for example with try-with-resources.
     */
    public static final class Result implements AutoCloseable {
        private final DtcNativeStylePaletteResolver.Prepared sourceOwner;
        private final DtcNativeStylePaletteResolver.Resolution resolution;
        private final DtcNativeStyleSourceReceipt sourceReceipt;
        private final DtcNativeStyleDefinitionPlan.Plan styleDefinitionPlan;
        private final CityStyle cityStyle;
        private final ResourceLocation styleId;
        private final String catalogRootSha256;
        private final String nativeAssetRootSha256;
        private final String nativeIndexSha256;

        private Result(
            DtcNativeStylePaletteResolver.Prepared sourceOwner,
            DtcNativeStylePaletteResolver.Resolution resolution,
            DtcNativeStyleSourceReceipt sourceReceipt,
            DtcNativeStyleDefinitionPlan.Plan styleDefinitionPlan,
            CityStyle cityStyle,
            ResourceLocation styleId,
            String catalogRootSha256,
            String nativeAssetRootSha256,
            String nativeIndexSha256
        ) {
            // Every handle is required non-null, so a Result never holds a partial preparation.
            this.sourceOwner = Objects.requireNonNull(sourceOwner);
            this.resolution = Objects.requireNonNull(resolution);
            this.sourceReceipt = Objects.requireNonNull(sourceReceipt);
            this.styleDefinitionPlan = Objects.requireNonNull(styleDefinitionPlan);
            this.cityStyle = Objects.requireNonNull(cityStyle);
            this.styleId = Objects.requireNonNull(styleId);
            this.catalogRootSha256 = Objects.requireNonNull(catalogRootSha256);
            this.nativeAssetRootSha256 = Objects.requireNonNull(nativeAssetRootSha256);
            this.nativeIndexSha256 = Objects.requireNonNull(nativeIndexSha256);
        }

        public DtcNativeStylePaletteResolver.Prepared sourceOwner() { return sourceOwner; }
        public DtcNativeStylePaletteResolver.Resolution resolution() { return resolution; }
        public DtcNativeStyleSourceReceipt sourceReceipt() { return sourceReceipt; }
        public DtcNativeStyleDefinitionPlan.Plan styleDefinitionPlan() { return styleDefinitionPlan; }
        public CityStyle cityStyle() { return cityStyle; }
        public ResourceLocation styleId() { return styleId; }
        public String catalogRootSha256() { return catalogRootSha256; }
        public String nativeAssetRootSha256() { return nativeAssetRootSha256; }
        public String nativeIndexSha256() { return nativeIndexSha256; }

        public String sourceReceiptRootSha256() {
            return sourceReceipt.rootSha256();
        }

        public String styleDefinitionPlanRootSha256() {
            return styleDefinitionPlan.rootSha256();
        }
        /** Preparation/verification is not terrain authorization. */
        public boolean authorizesMaterialization() { return false; }

        @Override
        public void close() {
            // Closing releases only the prepared resolver; the getters still return the other
            // values afterwards.
            sourceOwner.close();
        }
    }

    public static Result prepare(
        ServerLevel level, NativeAssetCatalog catalog, String cityStyleName,
        ResourceLocation actualProfileWorldStyle, long seed
    ) throws IOException {
        // cityStyleName is checked later, when it is parsed.
        Objects.requireNonNull(level, "actual native Overworld");
        Objects.requireNonNull(catalog, "current bound native catalog");
        Objects.requireNonNull(actualProfileWorldStyle, "actual native profile WorldStyle");
        MinecraftServer server = level.getServer();
        require(server.isSameThread(),
            "Native style preparation requires the owning server thread");
        // The level must be the server's Overworld instance by identity, not merely an equal
        // dimension key, and its seed must be the seed that the resolver will use.
        require(level == server.overworld()
                && level.dimension().equals(Level.OVERWORLD)
                && level.getSeed() == seed,
            "Native style preparation differs from the actual Overworld/seed");

        // These catalog digests are read now so that they can be compared again just before
        // returning, to detect a catalog change during preparation.
        String catalogRoot = catalog.boundCatalogRootSha256();
        String assetRoot = catalog.assetRootSha256();
        String indexSha = catalog.indexSha256();
        // ResourceLocation.parse throws on a malformed name, before any resource is read.
        ResourceLocation selectedCityStyle =
            ResourceLocation.parse(Objects.requireNonNull(cityStyleName, "exact city style"));
        ResourceManager resources = server.getResourceManager();
        // The pinned DTC bytes are keyed by typed resource id, so the selected city style must
        // itself be one of the pinned files; for example, b7_cities:foo is looked up as
        // b7_cities:lostcities/<kind registry path>/foo.json.
        var dtcBytes =
            NaturalCityMaterializationContract.sourceBoundDtcStyleBytes(resources::getResource);
        require(dtcBytes.containsKey(resourceId(
                DtcNativeDefinitionSnapshot.Kind.CITY_STYLE, selectedCityStyle)),
            "Selected native CityStyle is outside the pinned DTC style sources");

        // capture fills closure.snapshots in sorted id order, and the plan below is built from
        // exactly that list.
        Closure closure = new Closure(resources, level.registryAccess(), dtcBytes);
        closure.capture(actualProfileWorldStyle, selectedCityStyle);
        DtcNativeStyleDefinitionPlan.Plan definitionPlan =
            DtcNativeStyleDefinitionPlan.prepare(
                actualProfileWorldStyle,
                Set.of(selectedCityStyle),
                List.copyOf(closure.snapshots.values()),
                level.registryAccess());
        // The plan may neither add nor drop a definition relative to what the closure read.
        require(definitionPlan.definitions().keySet().equals(closure.snapshots.keySet()),
            "Style definition plan differs from the captured active closure");
        // The receipt re-reads the bytes through the same resource manager, and it must name this
        // plan's root and the same id set.
        DtcNativeStyleSourceReceipt sourceReceipt =
            DtcNativeStyleSourceReceipt.capture(definitionPlan, resources::getResource);
        require(sourceReceipt.definitionPlanRootSha256()
                .equals(definitionPlan.rootSha256())
                && sourceReceipt.resourceIds()
                .equals(definitionPlan.definitions().keySet()),
            "Native style source receipt differs from its exact definition plan");
        // Reuses the closure's decoded city styles, so the effective style follows the same
        // inheritance chain that was captured.
        ResourceLocation selectedStyle =
            closure.effectiveStyle(selectedCityStyle);
        CityStyle cityStyle = AssetRegistries.CITYSTYLES.getOrThrow(
            level, selectedCityStyle.toString());
        // The exact class check rejects any subclass of CityStyle, and the registry entry's id and
        // effective style must agree with the captured JSON.
        require(cityStyle.getClass() == CityStyle.class
                && selectedCityStyle.equals(cityStyle.getId())
                && selectedStyle.equals(nativeId(cityStyle.getStyle())),
            "Selected native CityStyle identity/effective Style differs from captured sources");

        // From here on, prepared is owned by this method until it is handed to Result, which is
        // why every failure below must close it.
        DtcNativeStylePaletteResolver.Prepared prepared =
            DtcNativeStylePaletteResolver.prepare(
                definitionPlan, sourceReceipt, selectedStyle);
        try {
            // The counters checked next must show exactly one preparation pass and one resolution,
            // namely this call.
            DtcNativeStylePaletteResolver.Resolution resolution =
                prepared.resolve(seed);
            resolution.verifyPalette();
            require(prepared.sourceBound()
                    && prepared.preparationPasses() == 1
                    && prepared.resolutionInvocationCount() == 1L
                    && prepared.sourceReceiptRootSha256()
                    .equals(sourceReceipt.rootSha256())
                    && resolution.sourcePlanRootSha256()
                    .equals(definitionPlan.rootSha256())
                    && resolution.preparedRootSha256()
                    .equals(prepared.rootSha256())
                    && resolution.styleId().equals(selectedStyle),
                "Native style preparation/resolution lost its exact source binding");
            // If the server's resource manager or the level's registry access is a different
            // instance from the one captured, or any catalog digest changed, the gathered evidence
            // is rejected.
            require(server.getResourceManager() == resources
                    && level.registryAccess() == closure.registries
                    && catalog.boundCatalogRootSha256().equals(catalogRoot)
                    && catalog.assetRootSha256().equals(assetRoot)
                    && catalog.indexSha256().equals(indexSha),
                "Native style catalog or resource-manager epoch changed during preparation");
            DtcNativeStylePaletteResolver.requireNoGlobalOperation();
            DtcNativeReferencePaletteLease.requireNoGlobalRegistryOperation();
            return new Result(
                prepared, resolution, sourceReceipt, definitionPlan,
                cityStyle, selectedStyle, catalogRoot, assetRoot, indexSha);
        } catch (RuntimeException | Error e) {
            try {
                prepared.close();
            } catch (RuntimeException | Error suppressed) {
                if (suppressed != e) e.addSuppressed(suppressed);
            }
            throw e;
        }
    }

    /**
     * Mutable state of a single capture: snapshots and decoded share typed-resource-id keys in
     * sorted TreeMaps, while bytes and choices accumulate toward the budgets across the whole
     * walk.
     */
    private static final class Closure {
        private final ResourceManager resources;
        private final HolderLookup.Provider registries;
        private final Map<ResourceLocation, byte[]> dtc;
        private final Map<ResourceLocation, DtcNativeDefinitionSnapshot> snapshots =
            new TreeMap<>();
        private final Map<ResourceLocation, JsonObject> decoded = new TreeMap<>();
        private long bytes;
        private int choices;

        private Closure(
            ResourceManager resources, HolderLookup.Provider registries,
            Map<ResourceLocation, byte[]> dtc
        ) {
            this.resources = resources;
            this.registries = registries;
            this.dtc = dtc;
        }

        /**
         * Reads in dependency order, namely world style, city styles, styles, palettes and
         * variants, so that each step only reads ids found in definitions already decoded.
         */
        private void capture(
            ResourceLocation worldStyle, ResourceLocation selectedCityStyle
        ) throws IOException {
            JsonObject style = read(
                DtcNativeDefinitionSnapshot.Kind.WORLD_STYLE, worldStyle);
            // The selected city style is included even when the world style does not list it.
            var cityStyles = new java.util.TreeSet<ResourceLocation>();
            cityStyles.add(selectedCityStyle);
            for (JsonElement one : style.getAsJsonArray("citystyles")) {
                next();
                cityStyles.add(nativeId(
                    one.getAsJsonObject().get("citystyle").getAsString()));
            }
            // Breadth-first walk over inherit links; an id already decoded is skipped, so a cycle
            // such as A→B→A reads A and B once and then stops.
            var pending = new java.util.ArrayDeque<>(cityStyles);
            while (!pending.isEmpty()) {
                ResourceLocation current = pending.removeFirst();
                if (decoded.containsKey(resourceId(
                        DtcNativeDefinitionSnapshot.Kind.CITY_STYLE, current))) continue;
                JsonObject object = read(
                    DtcNativeDefinitionSnapshot.Kind.CITY_STYLE, current);
                if (present(object, "inherit"))
                    pending.addLast(nativeId(object.get("inherit").getAsString()));
            }
            // The style set contains the world's outside style plus the effective style of each
            // listed or selected city style; ancestors reached only through inheritance add no
            // style of their own.
            var styles = new java.util.TreeSet<ResourceLocation>();
            styles.add(nativeId(style.get("outsidestyle").getAsString()));
            for (ResourceLocation one : cityStyles)
                styles.add(effectiveStyle(one));
            // randompalettes is an array of arrays, and each inner entry names one palette; both
            // levels count toward the work budget.
            var palettes = new java.util.TreeSet<ResourceLocation>();
            for (ResourceLocation styleId : styles) {
                for (JsonElement random : read(
                        DtcNativeDefinitionSnapshot.Kind.STYLE, styleId)
                        .getAsJsonArray("randompalettes")) {
                    next();
                    for (JsonElement entry : random.getAsJsonArray()) {
                        next();
                        palettes.add(nativeId(entry.getAsJsonObject()
                            .get("palette").getAsString()));
                    }
                }
            }
            // Only palette entries with a non-null variant contribute variant definitions.
            var variants = new java.util.TreeSet<ResourceLocation>();
            for (ResourceLocation paletteId : palettes) {
                for (JsonElement entry : read(
                        DtcNativeDefinitionSnapshot.Kind.PALETTE, paletteId)
                        .getAsJsonArray("palette")) {
                    next();
                    JsonObject object = entry.getAsJsonObject();
                    if (present(object, "variant"))
                        variants.add(nativeId(object.get("variant").getAsString()));
                }
            }
            // Variants are read only so that they are snapshotted and counted; their content is
            // not followed further.
            for (ResourceLocation variant : variants)
                read(DtcNativeDefinitionSnapshot.Kind.VARIANT, variant);
            // read already rejects b7_cities ids outside the pinned map, and this equality also
            // fails when a pinned file is never reached by the walk.
            var dtcSnapshots = new java.util.TreeSet<ResourceLocation>();
            for (ResourceLocation id : snapshots.keySet())
                if (id.getNamespace().equals("b7_cities")) dtcSnapshots.add(id);
            require(dtcSnapshots.equals(dtc.keySet()),
                "Selected native closure differs from the pinned DTC style subset");
        }

        /**
         * Returns the first non-null style found while walking up the inherit chain; for example,
         * A without a style that inherits B with style S yields S. Each ancestor must already be
         * decoded, and more than 64 steps or a repeated id fails.
         */
        private ResourceLocation effectiveStyle(ResourceLocation cityStyle) {
            var visited = new TreeSet<ResourceLocation>();
            ResourceLocation current = cityStyle;
            while (current != null) {
                require(visited.size() < 64 && visited.add(current),
                    "Native CityStyle inheritance cycles or exceeds depth bound");
                JsonObject object = Objects.requireNonNull(decoded.get(resourceId(
                        DtcNativeDefinitionSnapshot.Kind.CITY_STYLE, current)),
                    "captured CityStyle ancestor");
                if (present(object, "style"))
                    return nativeId(object.get("style").getAsString());
                current = present(object, "inherit")
                    ? nativeId(object.get("inherit").getAsString()) : null;
            }
            throw new IllegalArgumentException(
                "Selected native CityStyle has no effective Style: " + cityStyle);
        }

        /**
         * Memoized: a repeated id returns the decoded object without using any budget. b7_cities
         * ids come only from the pinned map, lostcities ids come from the live resource manager,
         * and any other namespace is rejected.
         */
        private JsonObject read(
            DtcNativeDefinitionSnapshot.Kind kind, ResourceLocation id
        ) throws IOException {
            ResourceLocation resourceId = resourceId(kind, id);
            JsonObject existing = decoded.get(resourceId);
            if (existing != null) return existing;
            require(snapshots.size() < MAX_DEFINITIONS,
                "Native style closure definition budget exceeded");
            byte[] source;
            if (id.getNamespace().equals("b7_cities")) {
                source = Objects.requireNonNull(
                    dtc.get(resourceId), "native style outside pinned DTC subset");
            } else {
                require(id.getNamespace().equals("lostcities"),
                    "Unsupported native style source namespace");
                Resource resource = resources.getResource(resourceId)
                    .orElseThrow(() -> new IllegalArgumentException(
                        "Missing active native style resource " + resourceId));
                try (var stream = resource.open()) {
                    // Reading one byte past the cap lets an oversized file show up as 131,073
                    // bytes and fail, without reading the rest of it.
                    source = stream.readNBytes(MAX_MEMBER_BYTES + 1);
                }
            }
            require(source.length > 0 && source.length <= MAX_MEMBER_BYTES,
                "Native style member byte budget exceeded");
            // addExact throws on overflow instead of wrapping past the total cap.
            bytes = Math.addExact(bytes, source.length);
            require(bytes <= MAX_TOTAL_BYTES,
                "Native style closure byte budget exceeded");
            DtcNativeDefinitionSnapshot snapshot =
                DtcNativeDefinitionSnapshot.capture(
                    kind, id, source, sha256(source), registries);
            // The decoded JSON comes from the snapshot's canonical form, not from the raw bytes,
            // so later lookups see what the snapshot recorded.
            JsonObject object = JsonParser.parseString(snapshot.canonicalSourceJson())
                .getAsJsonObject();
            // Both maps are updated only after every check and parse succeeds, so a failed read
            // leaves no partial entry.
            snapshots.put(resourceId, snapshot);
            decoded.put(resourceId, object);
            return object;
        }

        private void next() {
            // Pre-increment: the 65,536th element is allowed and the 65,537th fails.
            require(++choices <= MAX_CHOICES,
                "Native style dependency work budget exceeded");
        }
    }

    /**
     * A missing key and an explicit JSON null are treated the same.
     */
    private static boolean present(JsonObject object, String key) {
        return object.has(key) && !object.get(key).isJsonNull();
    }

    /**
     * Rejects null, blank or over-256-character references before DataTools.fromName, and also
     * rejects a null result from it.
     */
    private static ResourceLocation nativeId(String value) {
        require(value != null && !value.isBlank() && value.length() <= 256,
            "Invalid native style reference");
        return Objects.requireNonNull(DataTools.fromName(value), "native style reference ID");
    }

    private static ResourceLocation resourceId(
        DtcNativeDefinitionSnapshot.Kind kind, ResourceLocation id
    ) {
        // The namespace is kept and the path is wrapped; for example, b7_cities:old with a kind
        // whose registry path is p becomes b7_cities:lostcities/p/old.json.
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
            "lostcities/" + kind.registryId().getPath() + "/" + id.getPath() + ".json");
    }

    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-256, so this branch signals an impossible state
            // rather than bad input.
            throw new AssertionError(e);
        }
    }

    private static void require(boolean condition, String message) {
        // Every budget and identity failure is an IllegalArgumentException, which prepare's catch
        // handles as a RuntimeException.
        if (!condition) throw new IllegalArgumentException(message);
    }
}
