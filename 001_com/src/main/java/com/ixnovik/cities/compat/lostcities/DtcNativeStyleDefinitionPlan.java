/*
 * Builds a checked, hashed plan of exactly the Lost Cities style definitions that one selected
 * world style needs. Supplied snapshots are counted, size-limited and grouped by kind. The code
 * then walks from the world style to city styles and their parent chains, then to styles, palettes
 * and variants. For each kind, the supplied set must equal the referenced set, with nothing
 * missing and no orphans. Plan copies the result into ID-sorted immutable collections and computes
 * a SHA-256 over length-prefixed fields in a fixed order. Failed checks in this class throw
 * IllegalArgumentException through require.
 */
package com.ixnovik.cities.compat.lostcities;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;
import mcjty.lostcities.worldgen.lost.regassets.StyleRE;
import mcjty.lostcities.worldgen.lost.regassets.VariantRE;
import mcjty.lostcities.worldgen.lost.regassets.WorldStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.data.BlockEntry;
import mcjty.lostcities.worldgen.lost.regassets.data.CityStyleSelector;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteEntry;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteSelector;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceLocation;

public final class DtcNativeStyleDefinitionPlan {
    /**
     * Hashed first into every plan's rootSha256, so changing this string changes every resulting
     * hash.
     */
    public static final String SCHEMA = "dtc-cities:native-style-definition-plan:v1";
    /**
     * Applied separately to additional roots, to supplied snapshots, and to the size of the
     * city-style closure.
     */
    static final int MAX_DEFINITIONS = 4_096;
    /**
     * 8 × 1024 × 1024 = 8,388,608 bytes, checked against the running total of every snapshot's
     * canonical JSON encoded as UTF-8.
     */
    static final long MAX_SOURCE_BYTES = 8L * 1024L * 1024L;
    /**
     * One counter for each prepare call, shared by world selectors, palette groups, palette
     * choices, palette entries and variant blocks.
     */
    static final int MAX_CHOICES = 65_536;
    /**
     * Orders IDs by their "namespace:path" text, so "a:b" sorts before "a:c"; every sorted set and
     * map below iterates in this order, which keeps the hash input deterministic.
     */
    private static final Comparator<ResourceLocation> ID_ORDER = Comparator.comparing(ResourceLocation::toString);

    private DtcNativeStyleDefinitionPlan() {}

    /**
     * Uses no additional roots and decodes the world style without a registry lookup.
     */
    public static Plan prepare(ResourceLocation worldStyleId, List<DtcNativeDefinitionSnapshot> supplied) {
        return prepareInternal(worldStyleId, Set.of(), supplied, null);
    }

    /**
     * The lookup must be non-null and is passed only when decoding the world style; the other
     * kinds are decoded without it.
     */
    public static Plan prepare(ResourceLocation worldStyleId, List<DtcNativeDefinitionSnapshot> supplied,
            HolderLookup.Provider lookupProvider) {
        return prepareInternal(
                worldStyleId, Set.of(), supplied,
                Objects.requireNonNull(lookupProvider, "explicit native style registry lookup"));
    }

    public static Plan prepare(
            ResourceLocation worldStyleId, Set<ResourceLocation> additionalCityStyleRoots,
            List<DtcNativeDefinitionSnapshot> supplied) {
        return prepareInternal(worldStyleId, additionalCityStyleRoots, supplied, null);
    }

    public static Plan prepare(
            ResourceLocation worldStyleId, Set<ResourceLocation> additionalCityStyleRoots,
            List<DtcNativeDefinitionSnapshot> supplied, HolderLookup.Provider lookupProvider) {
        return prepareInternal(
                worldStyleId, additionalCityStyleRoots, supplied,
                Objects.requireNonNull(lookupProvider, "explicit native style registry lookup"));
    }

    /**
     * Checks proceed in the order roots, snapshots, world, city styles, styles, palettes,
     * variants, because each stage's required set comes from the definitions that the previous
     * stage accepted.
     */
    private static Plan prepareInternal(
            ResourceLocation worldStyleId, Set<ResourceLocation> additionalCityStyleRoots,
            List<DtcNativeDefinitionSnapshot> supplied, HolderLookup.Provider lookupProvider) {
        requireId(worldStyleId);
        Objects.requireNonNull(supplied, "native style definitions");
        Objects.requireNonNull(additionalCityStyleRoots, "explicit additional city-style roots");
        TreeSet<ResourceLocation> additional = new TreeSet<>(ID_ORDER);
        int extraBudget = 0;
        for (ResourceLocation extra : additionalCityStyleRoots) {
            // The pre-increment makes the 4,097th root fail before its ID is checked.
            require(++extraBudget <= MAX_DEFINITIONS, "Additional city-style root budget exceeded");
            requireId(extra);
            // Duplicates are detected by text form under ID_ORDER.
            require(additional.add(extra), "Duplicate additional native city-style root");
        }
        EnumMap<DtcNativeDefinitionSnapshot.Kind, Map<ResourceLocation, DtcNativeDefinitionSnapshot>> kinds =
                new EnumMap<>(DtcNativeDefinitionSnapshot.Kind.class);
        TreeMap<ResourceLocation, DtcNativeDefinitionSnapshot> resources = new TreeMap<>(ID_ORDER);
        int count = 0;
        long sourceBytes = 0L;
        for (DtcNativeDefinitionSnapshot snapshot : supplied) {
            // Counting happens before the null check, so null entries also use up the budget.
            require(++count <= MAX_DEFINITIONS, "Native style definition count budget exceeded");
            require(snapshot != null && supported(snapshot.kind()),
                    "Style closure accepts only WorldStyle/CityStyle/Style/Palette/Variant snapshots");
            // The byte total accumulates across all kinds and is checked after each addition.
            sourceBytes += snapshot.canonicalSourceJson().getBytes(StandardCharsets.UTF_8).length;
            require(sourceBytes <= MAX_SOURCE_BYTES, "Native style source budget exceeded");
            // Keys span all kinds, so two snapshots with the same kind and ID map to the same
            // resource path and fail here. The per-kind map below can therefore never silently
            // overwrite an entry.
            ResourceLocation logicalId = resourceId(snapshot.kind(), snapshot.id());
            require(resources.putIfAbsent(logicalId, snapshot) == null,
                    "Duplicate native style resource: " + logicalId);
            kinds.computeIfAbsent(snapshot.kind(), unused -> new TreeMap<>(ID_ORDER))
                    .put(snapshot.id(), snapshot);
        }

        Map<ResourceLocation, DtcNativeDefinitionSnapshot> worlds = kind(kinds, DtcNativeDefinitionSnapshot.Kind.WORLD_STYLE);
        // Rejects a missing selected world, any second world, and a single world whose ID differs
        // from the selected one.
        require(worlds.size() == 1 && worlds.containsKey(worldStyleId),
                "Exactly the selected native WorldStyle must be supplied");
        DtcNativeDefinitionSnapshot worldSnapshot = worlds.get(worldStyleId);
        // Assumes a WORLD_STYLE snapshot decodes to WorldStyleRE; the lookup, when given, affects
        // only this decode.
        WorldStyleRE worldStyle = (WorldStyleRE) (lookupProvider == null
                ? worldSnapshot.freshRawDefinition()
                : worldSnapshot.freshRawDefinition(lookupProvider)
        );
        Budget budget = new Budget();
        // Seeds are the additional roots plus the city styles named by the world's selectors; the
        // same ID from both sources merges into one seed.
        TreeSet<ResourceLocation> citySeeds = new TreeSet<>(ID_ORDER);
        citySeeds.addAll(additional);
        for (CityStyleSelector selector : worldStyle.getCityStyleSelectors()) {
            budget.next();
            require(selector != null, "Null native world city-style selector");
            citySeeds.add(nativeId(selector.citystyle(), "world city-style"));
        }
        // This can only fail when there are no additional roots and the world has no selectors.
        require(!citySeeds.isEmpty(), "Native city style plan requires at least one selected city style");

        Map<ResourceLocation, DtcNativeDefinitionSnapshot> cityStyles = kind(kinds, DtcNativeDefinitionSnapshot.Kind.CITY_STYLE);
        // Every supplied city style goes through the inheritance plan, not only the required ones.
        DtcNativeCityStyleInheritancePlan.Plan cityPlan = DtcNativeCityStyleInheritancePlan.prepare(new ArrayList<>(cityStyles.values()));
        Map<ResourceLocation, ResourceLocation> parents = new HashMap<>();
        Map<ResourceLocation, String> effectiveStyles = new HashMap<>();
        for (DtcNativeDefinitionSnapshot snapshot : cityPlan.orderedDefinitions()) {
            CityStyleRE style = (CityStyleRE) snapshot.freshRawDefinition();
            // The parent reference is parsed, and therefore validated, for every supplied city
            // style.
            ResourceLocation parent = style.getInherit() == null ? null : nativeId(style.getInherit(), "city-style parent");
            if (parent != null) parents.put(snapshot.id(), parent);
            String ownStyle = style.getStyle();
            // Inherits the parent's value only if the parent was handled earlier in
            // orderedDefinitions. Example: if A inherits B, B's style is "s" and A has none, A's
            // effective style is "s"; if neither has a style, A's effective style is null.
            effectiveStyles.put(snapshot.id(), ownStyle != null ? ownStyle : parent == null ? null : effectiveStyles.get(parent));
        }
        TreeSet<ResourceLocation> requiredCityStyles = new TreeSet<>(ID_ORDER);
        ArrayDeque<ResourceLocation> queue = new ArrayDeque<>();
        queue.addAll(citySeeds);
        // Breadth-first walk up the parent chains. A repeated ID fails add, so its parent is not
        // queued again; a chain shared by many seeds is walked only once.
        while (!queue.isEmpty()) {
            ResourceLocation current = queue.removeFirst();
            // Checked before add, so a parent that was never supplied fails here even when the
            // child that names it is valid.
            require(cityStyles.containsKey(current), "Missing selected/parent native city style: " + current);
            if (requiredCityStyles.add(current)) {
                require(requiredCityStyles.size() <= MAX_DEFINITIONS, "Native city-style closure budget exceeded");
                ResourceLocation parent = parents.get(current);
                if (parent != null) queue.addLast(parent);
            }
        }
        // Any supplied city style that no seed reaches through parents is rejected as an orphan.
        exact(cityStyles, requiredCityStyles, "city style");

        TreeSet<ResourceLocation> requiredStyles = new TreeSet<>(ID_ORDER);
        // Only the outside style and the seeds' effective styles are required; parents contribute
        // only through inheritance. A seed whose effective style is null fails in nativeId.
        requiredStyles.add(nativeId(worldStyle.getOutsideStyle(), "outside style"));
        for (ResourceLocation city : citySeeds) {
            requiredStyles.add(nativeId(effectiveStyles.get(city),
                    "effective style of selected city " + city));
        }
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> styles = kind(kinds, DtcNativeDefinitionSnapshot.Kind.STYLE);
        exact(styles, requiredStyles, "style");
        TreeSet<ResourceLocation> requiredPalettes = new TreeSet<>(ID_ORDER);
        // Every style must have at least one group, and every group must have at least one choice
        // with a finite, positive factor.
        for (DtcNativeDefinitionSnapshot snapshot : styles.values()) {
            StyleRE style = (StyleRE) snapshot.freshRawDefinition();
            boolean hasPaletteChoice = false;
            for (List<PaletteSelector> group : style.getRandomPaletteChoices()) {
                budget.next();
                require(group != null, "Null native random-palette group");
                hasPaletteChoice = true;
                boolean groupIsNonEmpty = false;
                float groupWeight = 0.0f;
                for (PaletteSelector selector : group) {
                    budget.next();
                    require(selector != null && Float.isFinite(selector.factor()) && selector.factor() > 0f,
                            "Native palette choice must have a finite positive factor");
                    groupWeight += selector.factor();
                    // The sum can overflow even when each factor is finite; for example, two
                    // factors of 3e38 add up to more than Float.MAX_VALUE (about 3.4e38) and
                    // produce infinity.
                    require(Float.isFinite(groupWeight), "Native palette group float factor sum overflow");
                    groupIsNonEmpty = true;
                    requiredPalettes.add(nativeId(selector.palette(), "style palette"));
                }
                // Once a group is non-empty, a positive weight already follows from the per-choice
                // checks.
                require(groupIsNonEmpty && groupWeight > 0f, "Empty native random-palette group");
            }
            require(hasPaletteChoice, "Native style has no random-palette groups");
        }
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> palettes = kind(kinds, DtcNativeDefinitionSnapshot.Kind.PALETTE);
        exact(palettes, requiredPalettes, "palette");
        TreeSet<ResourceLocation> requiredVariants = new TreeSet<>(ID_ORDER);
        for (DtcNativeDefinitionSnapshot snapshot : palettes.values()) {
            for (PaletteEntry entry : ((PaletteRE) snapshot.freshRawDefinition()).getPaletteEntries()) {
                budget.next();
                require(entry != null, "Null native palette entry");
                // Entries with no variant add no requirement; only the referenced variants must be
                // supplied.
                if (entry.getVariant() != null) requiredVariants.add(nativeId(entry.getVariant(), "palette variant"));
            }
        }
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> variants = kind(kinds, DtcNativeDefinitionSnapshot.Kind.VARIANT);
        exact(variants, requiredVariants, "variant");
        for (DtcNativeDefinitionSnapshot snapshot : variants.values()) {
            // Blocks reference nothing further, so they are only counted and checked for null.
            for (BlockEntry block : ((VariantRE) snapshot.freshRawDefinition()).getBlocks()) {
                budget.next();
                require(block != null, "Null native variant block choice");
            }
        }
        // Passes the map keyed by logical resource path, not the per-kind maps, as the plan's
        // definitions.
        return new Plan(worldStyleId, additional, resources, cityPlan, requiredStyles, requiredPalettes, requiredVariants);
    }

    // Immutable, hashed summary of the resolved style closure; it never authorizes materialization.
    public static final class Plan {
        private final ResourceLocation worldStyleId;
        private final Set<ResourceLocation> additionalCityStyleRoots;
        private final Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions;
        private final DtcNativeCityStyleInheritancePlan.Plan cityStylePlan;
        private final Set<ResourceLocation> styles;
        private final Set<ResourceLocation> palettes;
        private final Set<ResourceLocation> variants;
        /**
         * Lowercase hex produced by HexFormat.of(), 64 characters for a SHA-256 digest.
         */
        private final String rootSha256;

        private Plan(
                ResourceLocation worldStyleId, Set<ResourceLocation> additionalCityStyleRoots,
                Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions,
                DtcNativeCityStyleInheritancePlan.Plan cityStylePlan, Set<ResourceLocation> styles,
                Set<ResourceLocation> palettes, Set<ResourceLocation> variants
        ) {
            this.worldStyleId = worldStyleId;
            this.additionalCityStyleRoots = immutableIds(additionalCityStyleRoots);
            // Re-sorted by ID_ORDER, so hash input and iteration order do not depend on the order
            // of the caller's map.
            TreeMap<ResourceLocation, DtcNativeDefinitionSnapshot> copy = new TreeMap<>(ID_ORDER);
            copy.putAll(definitions);
            this.definitions = Collections.unmodifiableMap(copy);
            this.cityStylePlan = cityStylePlan;
            this.styles = immutableIds(styles);
            this.palettes = immutableIds(palettes);
            this.variants = immutableIds(variants);
            MessageDigest digest;
            // Every Java platform is required to provide SHA-256, so the wrapped exception marks a
            // broken runtime rather than bad input.
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException error) { throw new IllegalStateException(error); }
            // The field order defines the hash, so reordering these calls changes every
            // rootSha256.
            field(digest, SCHEMA);
            field(digest, worldStyleId.toString());
            fields(digest, "additional_city_style_roots", this.additionalCityStyleRoots);
            field(digest, cityStylePlan.rootSha256());
            // Writing the count before the entries separates the definition list from the sets
            // hashed after it.
            field(digest, Integer.toString(this.definitions.size()));
            for (Map.Entry<ResourceLocation, DtcNativeDefinitionSnapshot> entry : this.definitions.entrySet()) {
                field(digest, entry.getKey().toString());
                field(digest, entry.getValue().sourceSha256());
                field(digest, entry.getValue().snapshotRootSha256());
            }
            fields(digest, "referenced_styles", this.styles);
            fields(digest, "palettes", this.palettes);
            fields(digest, "variants", this.variants);
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        public ResourceLocation worldStyleId() { return worldStyleId; }
        public Set<ResourceLocation> additionalCityStyleRoots() { return additionalCityStyleRoots; }
        public Map<ResourceLocation, DtcNativeDefinitionSnapshot> definitions() { return definitions; }
        public DtcNativeCityStyleInheritancePlan.Plan inheritancePlan() { return cityStylePlan; }
        public Set<ResourceLocation> referencedStyleIds() { return styles; }
        public Set<ResourceLocation> paletteIds() { return palettes; }
        public Set<ResourceLocation> variantIds() { return variants; }
        public String rootSha256() { return rootSha256; }
        /**
         * Both flags are constant false; building a plan never grants either one.
         */
        public boolean authorizesMaterialization() { return false; }
        public boolean provenanceVerified() { return false; }
    }

    /**
     * A kind with no snapshots yields an empty map, so exact then accepts it only if nothing of
     * that kind is required.
     */
    private static Map<ResourceLocation, DtcNativeDefinitionSnapshot> kind(
            Map<DtcNativeDefinitionSnapshot.Kind, Map<ResourceLocation, DtcNativeDefinitionSnapshot>> kinds,
            DtcNativeDefinitionSnapshot.Kind kind) { return kinds.getOrDefault(kind, Map.of()); }

    private static boolean supported(DtcNativeDefinitionSnapshot.Kind kind) {
        return kind == DtcNativeDefinitionSnapshot.Kind.WORLD_STYLE
                || kind == DtcNativeDefinitionSnapshot.Kind.CITY_STYLE
                || kind == DtcNativeDefinitionSnapshot.Kind.STYLE
                || kind == DtcNativeDefinitionSnapshot.Kind.PALETTE
                || kind == DtcNativeDefinitionSnapshot.Kind.VARIANT;
    }

    /**
     * Example: ID "x:y" whose kind registry path is "p" becomes "x:lostcities/p/y.json".
     */
    private static ResourceLocation resourceId(DtcNativeDefinitionSnapshot.Kind kind, ResourceLocation id) {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "lostcities/" + kind.registryId().getPath() + "/" + id.getPath() + ".json");
    }

    private static ResourceLocation nativeId(String raw, String role) {
        // Accepts 1 to 256 characters; any RuntimeException from parsing is rethrown as
        // IllegalArgumentException naming the role and the raw text.
        require(raw != null && !raw.isEmpty() && raw.length() <= 256, "Missing/invalid native " + role + " reference");
        try { return DataTools.fromName(raw); }
        catch (RuntimeException error) {
            throw new IllegalArgumentException("Invalid native " + role + " reference: " + raw, error);
        }
    }

    private static void requireId(ResourceLocation id) {
        require(id != null && id.toString().length() <= 256, "Invalid native style root ID");
    }

    /**
     * Checks both directions: the first loop reports missing definitions, the second reports
     * supplied ones that nothing references.
     */
    private static void exact(
            Map<ResourceLocation, DtcNativeDefinitionSnapshot> snapshots, Set<ResourceLocation> required, String role) {
        for (ResourceLocation id : required) require(snapshots.containsKey(id), "Missing native " + role + ": " + id);
        for (ResourceLocation id : snapshots.keySet()) require(required.contains(id), "Orphan native " + role + ": " + id);
    }

    /**
     * Sorted, read-only copy, so later changes to the source set do not reach the plan.
     */
    private static Set<ResourceLocation> immutableIds(Set<ResourceLocation> values) {
        TreeSet<ResourceLocation> copy = new TreeSet<>(ID_ORDER); copy.addAll(values);
        return Collections.unmodifiableSet(copy);
    }

    /**
     * One instance is created per prepare call, and each next() consumes one unit; the 65,537th
     * call throws.
     */
    private static final class Budget {
        private int choices;
        void next() { require(++choices <= MAX_CHOICES, "Native style choice/entry budget exceeded"); }
    }

    /**
     * Writes the name and the element count before the elements, so an empty set and an absent set
     * hash differently.
     */
    private static void fields(MessageDigest digest, String name, Set<ResourceLocation> values) {
        field(digest, name); field(digest, Integer.toString(values.size()));
        for (ResourceLocation value : values) field(digest, value.toString());
    }

    private static void field(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // The 4-byte big-endian length prefix keeps field boundaries unambiguous, so hashing "ab"
        // then "c" differs from "a" then "bc"; "ab" is preceded by the bytes 0, 0, 0, 2.
        digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
