/*
 * Replays one Lost Cities Style's random palette-group selection against private, pre-verified
 * copies of its palettes instead of the shared asset registries. `prepare` checks a definition
 * plan, and optionally a source receipt whose fresh bytes are rehashed. It then reads the style's
 * palette groups and loads each palette and referenced variant snapshot from the plan under byte
 * and entry budgets. It builds one merge fragment per palette and hashes everything into a root
 * digest. `Prepared.resolve` installs a thread-local `Scope` and runs the style's random choice
 * through a proxy provider whose only allowed method is `getWorld`, plus a proxy world that
 * rejects every call; the static `lookup` hook serves each group's palette from that scope. The
 * `requireNo*` guards throw and poison the active scope when global registry work happens during a
 * resolution.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import mcjty.lostcities.api.ILostCityAsset;
import mcjty.lostcities.worldgen.IDimensionInfo;
import mcjty.lostcities.worldgen.lost.cityassets.AssetRegistries;
import mcjty.lostcities.worldgen.lost.cityassets.Palette;
import mcjty.lostcities.worldgen.lost.cityassets.RegistryAssetRegistry;
import mcjty.lostcities.worldgen.lost.cityassets.Style;
import mcjty.lostcities.worldgen.lost.regassets.StyleRE;
import mcjty.lostcities.worldgen.lost.regassets.data.DataTools;
import mcjty.lostcities.worldgen.lost.regassets.data.PaletteSelector;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.CommonLevelAccessor;
import net.minecraft.world.level.WorldGenLevel;

/**
 * Deterministic owner-thread-scoped replay of one Style palette-group selection.
 * It never reads or writes the process asset registries and has no global fallback.
 */
public final class DtcNativeStylePaletteResolver {
    /**
     * First field hashed into every `Resolution` digest, so changing it changes every resolution
     * root.
     */
    public static final String SCHEMA = "dtc-cities:native-style-palette-resolution:v1";
    /**
     * Scope of the resolution running on this thread. `lookup` reads it to serve palettes, and
     * `resolve` refuses to start while it is set, so resolutions cannot nest on one thread.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();
    /**
     * Orders ids by their string form so the tree sets and maps iterate in a stable order; the
     * closure, the fragment order and the digest inputs all depend on that order.
     */
    private static final Comparator<ResourceLocation> ID_ORDER =
            Comparator.comparing(ResourceLocation::toString);
    /**
     * Caps on palette groups. `MAX_CHOICES` caps selectors across all groups and is reused for
     * inspected palette entries, bindings and (times four) weighted entries.
     */
    private static final int MAX_GROUPS = 8192;
    private static final int MAX_CHOICES = 65536;
    /**
     * Caps the number of distinct palettes a style may reach.
     */
    private static final int MAX_PALETTES = 4096;
    /**
     * Per-`Prepared` limit on cached merge plans before the least recently used one is evicted.
     */
    private static final int MAX_MERGE_CACHE_ENTRIES = 256;
    /**
     * 8L * 1024L * 1024L = 8,388,608 bytes of UTF-8 source JSON, summed over distinct definitions
     * at prepare time and over fragment source sizes in `Costs`.
     */
    private static final long MAX_SOURCE_BYTES = 8L * 1024L * 1024L;

    /**
     * Holds only static entry points and nested types; never instantiated.
     */
    private DtcNativeStylePaletteResolver() {
    }

    /**
     * Prepares an executed style from the plan's retained definitions without
     * binding it to a source receipt.
     */
    @Deprecated(forRemoval = true)
    public static Prepared prepare(DtcNativeStyleDefinitionPlan.Plan plan, ResourceLocation styleId) {
        // A null receipt root makes the digest record "UNBOUND_ANALYTICAL_INPUT" and makes
        // `Prepared.sourceBound()` report false.
        return prepareInternal(plan, null, styleId);
    }

    /**
     * Binds Style and every private child palette to a source receipt whose
     * fresh bytes are checked against the plan before extracting the selection closure.
     */
    public static Prepared prepare(DtcNativeStyleDefinitionPlan.Plan plan,
                                   DtcNativeStyleSourceReceipt receipt,
                                   ResourceLocation styleId) {
        // Receipt and plan are validated before any style data is read, so a mismatched receipt
        // fails with `IllegalArgumentException` and nothing is prepared.
        Objects.requireNonNull(receipt, "source-bound native style receipt");
        Objects.requireNonNull(plan, "closed native style source plan");
        require(plan.rootSha256().equals(receipt.definitionPlanRootSha256()),
                "Native style receipt belongs to a different definition plan");
        // The receipt must cover exactly the plan's resource ids: no extra and no missing
        // definitions.
        require(plan.definitions().keySet().equals(receipt.resourceIds()),
                "Native style receipt resource closure differs from its definition plan");
        for (var source : plan.definitions().entrySet()) {
            // If the receipt has no digest for a key, this is null and the equals check below
            // fails instead of throwing a NullPointerException.
            String receiptSha = receipt.sourceSha256s().get(source.getKey());
            require(source.getValue().sourceSha256().equals(receiptSha),
                    "Native style receipt source digest differs for " + source.getKey());
            // Rehashes the receipt's fresh bytes with SHA-256 and compares the lowercase hex
            // against the recorded digest, so the bytes must still match what the plan was built
            // from.
            require(receiptSha.equals(HexFormat.of().formatHex(digest().digest(
                            receipt.freshBytes(source.getKey())))),
                    "Native style receipt bytes differ for " + source.getKey());
        }
        // The receipt's own root hash becomes part of the prepared digest, binding the result to
        // this receipt.
        return prepareInternal(plan, receipt.rootSha256(), styleId);
    }

    private static Prepared prepareInternal(DtcNativeStyleDefinitionPlan.Plan plan,
                                            String receiptRootSha256, ResourceLocation styleId) {
        // Holds the start time; it is turned into a duration at the end and clamped to zero.
        long elapsed = System.nanoTime();
        // Preparing during a private resolution on this thread poisons that resolution and throws.
        requireNoGlobalOperation();
        DtcNativeReferencePaletteLease.requireNoGlobalRegistryOperation();
        Objects.requireNonNull(plan, "closed native style source plan");
        // A null id fails here too, because of the short-circuit before `contains`.
        require(styleId != null && plan.referencedStyleIds().contains(styleId),
                "Native style is not an executed style dependency of this source plan");
        DtcCitiesMixinPlugin.requireReferencePaletteLeaseApplied();
        // The style is rebuilt from the plan's snapshot, not from the process registry.
        StyleRE style = (StyleRE) source(plan, DtcNativeDefinitionSnapshot.Kind.STYLE, styleId).freshRawDefinition();
        List<Set<ResourceLocation>> groups = new ArrayList<>();
        Set<ResourceLocation> closure = new TreeSet<>(ID_ORDER);
        int choices = 0;
        // Each inner list is one palette group. Groups keep the style's order because `lookup`
        // matches the n-th lookup against the n-th group.
        for (List<PaletteSelector> wire : style.getRandomPaletteChoices()) {
            // Checked before adding, so at most 8192 groups are accepted; a null group also fails
            // here.
            require(groups.size() < MAX_GROUPS && wire != null, "Native style group budget exceeded");
            Set<ResourceLocation> group = new TreeSet<>(ID_ORDER);
            for (PaletteSelector selector : wire) {
                // The counter runs across all groups: the 65,536th selector passes and the
                // 65,537th fails. The increment happens before the null check.
                require(++choices <= MAX_CHOICES && selector != null,
                        "Native style choice budget exceeded");
                ResourceLocation paletteId = DataTools.fromName(selector.palette());
                // Every chosen palette must already be part of the plan's palette closure.
                require(plan.paletteIds().contains(paletteId),
                        "Native style palette escaped its source closure");
                // Duplicate ids within a group collapse because the group is a set.
                group.add(paletteId);
                closure.add(paletteId);
            }
            // A group can only be empty if its selector list was empty.
            require(!group.isEmpty(), "Empty native style palette group");
            // `Set.copyOf` yields an immutable set without the tree order, which is why the digest
            // loop re-sorts each group.
            groups.add(Set.copyOf(group));
        }
        // A style with no groups, or with more than 4096 distinct palettes, is rejected.
        require(!groups.isEmpty() && closure.size() <= MAX_PALETTES,
                "Empty or excessive native style palette closure");

        // `palettes` and `sources` are id-ordered, while `variants` is keyed by palette in closure
        // order.
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> palettes = new TreeMap<>(ID_ORDER);
        Map<ResourceLocation, Map<ResourceLocation, DtcNativeDefinitionSnapshot>> variants =
                new LinkedHashMap<>();
        Map<ResourceLocation, DtcNativeDefinitionSnapshot> sources = new TreeMap<>(ID_ORDER);
        int inspectedEntries = 0;
        long sourceBytes = 0L;
        for (ResourceLocation id : closure) {
            DtcNativeDefinitionSnapshot palette = source(plan, DtcNativeDefinitionSnapshot.Kind.PALETTE, id);
            palettes.put(id, palette);
            // `putIfAbsent` on the resource path deduplicates definitions, so a variant shared by
            // two palettes adds its bytes to the budget only once.
            if (sources.putIfAbsent(resourceId(palette.kind(), id), palette) == null) {
                sourceBytes += byteCount(palette);
                require(sourceBytes <= MAX_SOURCE_BYTES,
                        "Native style palette source budget exceeded");
            }
            TreeMap<ResourceLocation, DtcNativeDefinitionSnapshot> locals = new TreeMap<>(ID_ORDER);
            // Reads the palette's canonical JSON; `getAsJsonArray` returns null when "palette" is
            // absent, and the next check turns that into an error.
            JsonArray entries = JsonParser.parseString(palette.canonicalSourceJson())
                    .getAsJsonObject().getAsJsonArray("palette");
            require(entries != null, "Missing native palette entries");
            for (JsonElement value : entries) {
                // This counter spans all palettes in the closure, not each palette separately.
                require(++inspectedEntries <= MAX_CHOICES,
                        "Native style palette dependency work budget exceeded");
                JsonObject entry = value.getAsJsonObject();
                // Entries without a "variant" key, or with a JSON null there, contribute no
                // dependency.
                if (entry.has("variant") && !entry.get("variant").isJsonNull()) {
                    ResourceLocation variantId = DataTools.fromName(entry.get("variant").getAsString());
                    // Each referenced variant must be in the plan's variant closure and present as
                    // a VARIANT snapshot.
                    require(plan.variantIds().contains(variantId),
                            "Native palette variant escaped its source closure");
                    DtcNativeDefinitionSnapshot variant = source(plan,
                            DtcNativeDefinitionSnapshot.Kind.VARIANT, variantId);
                    locals.put(variantId, variant);
                    if (sources.putIfAbsent(resourceId(variant.kind(), variantId), variant) == null) {
                        sourceBytes += byteCount(variant);
                        require(sourceBytes <= MAX_SOURCE_BYTES,
                                "Native style variant source budget exceeded");
                    }
                }
            }
            // Each palette gets an immutable map of only the variants its own entries name.
            variants.put(id, Map.copyOf(locals));
        }
        // One merge fragment per palette, in id order. Charging `Costs` here enforces the
        // aggregate budgets over the whole closure at prepare time.
        Map<ResourceLocation, DtcNativeOwnedPalette.MergeFragment> fragments = new LinkedHashMap<>();
        Costs costs = new Costs();
        for (var entry : palettes.entrySet()) {
            var fragment = DtcNativeOwnedPalette.prepareMergeFragment(entry.getValue(),
                    variants.get(entry.getKey()));
            costs.charge(fragment);
            fragments.put(entry.getKey(), fragment);
        }

        // The private `Style` is built from the raw definition and later driven only through the
        // proxies in `Scope`.
        Style privateStyle = new Style(style);
        MessageDigest digest = digest();
        // Digest fields in order: schema tag, plan root, receipt root or the unbound marker, style
        // id, group count, each group's size and ids, then each fragment's id and root.
        field(digest, "dtc-cities:native-style-palette-prepared:v1");
        field(digest, plan.rootSha256());
        field(digest, receiptRootSha256 == null ? "UNBOUND_ANALYTICAL_INPUT" : receiptRootSha256);
        field(digest, styleId.toString());
        field(digest, Integer.toString(groups.size()));
        for (Set<ResourceLocation> group : groups) {
            // Restores id order that `Set.copyOf` dropped, so the digest does not depend on set
            // iteration order.
            Set<ResourceLocation> ordered = new TreeSet<>(ID_ORDER);
            ordered.addAll(group);
            field(digest, Integer.toString(ordered.size()));
            for (ResourceLocation id : ordered) field(digest, id.toString());
        }
        field(digest, Integer.toString(fragments.size()));
        for (var entry : fragments.entrySet()) {
            field(digest, entry.getKey().toString());
            field(digest, entry.getValue().rootSha256());
        }
        // The `+ 1` counts the style definition itself, because `sources` holds only palettes and
        // variants. For example, 3 palettes sharing 2 variants give 5 + 1 = 6.
        return new Prepared(privateStyle, groups, fragments, plan.rootSha256(),
                receiptRootSha256, styleId, sources.size() + 1, fragments.size(),
                inspectedEntries, Math.max(0L, System.nanoTime() - elapsed),
                HexFormat.of().formatHex(digest.digest()));
    }

    /**
     * Prepared selection data for one style, reusable across seeds. `resolve` and the cache
     * accessors are synchronized, so one instance runs one resolution at a time; `close` drops the
     * style, groups, fragments and cached merge plans.
     */
    public static final class Prepared implements AutoCloseable {
        private Style style;
        private List<Set<ResourceLocation>> groups;
        private Map<ResourceLocation, DtcNativeOwnedPalette.MergeFragment> fragments;
        private final String sourcePlanRootSha256;
        private final String sourceReceiptRootSha256;
        private final ResourceLocation styleId;
        private final int sourceDefinitionCount;
        private final int fragmentPreparationCount;
        private final int inspectedPaletteEntryCount;
        private final long preparationNanos;
        private final String rootSha256;
        private final AtomicLong resolutionInvocations = new AtomicLong();
        /**
         * Access-ordered map (the third constructor argument is true), so `get` moves a hit to the
         * end and the iterator's first key is the least recently used.
         */
        private final LinkedHashMap<List<ResourceLocation>, DtcNativeOwnedPalette.MergePlan>
                mergePlans = new LinkedHashMap<>(16, 0.75f, true);
        /**
         * Hit and miss counters saturate at `Long.MAX_VALUE` through `increment`.
         */
        private long mergeCacheHits;
        private long mergeCacheMisses;
        private boolean closed;

        private Prepared(Style style, List<Set<ResourceLocation>> groups,
                         Map<ResourceLocation, DtcNativeOwnedPalette.MergeFragment> fragments,
                         String sourcePlanRootSha256, String sourceReceiptRootSha256,
                         ResourceLocation styleId, int sourceDefinitionCount,
                         int fragmentPreparationCount, int inspectedPaletteEntryCount,
                         long preparationNanos, String rootSha256) {
            this.style = style;
            this.groups = List.copyOf(groups);
            this.fragments = Map.copyOf(fragments);
            this.sourcePlanRootSha256 = sourcePlanRootSha256;
            this.sourceReceiptRootSha256 = sourceReceiptRootSha256;
            this.styleId = styleId;
            this.sourceDefinitionCount = sourceDefinitionCount;
            this.fragmentPreparationCount = fragmentPreparationCount;
            this.inspectedPaletteEntryCount = inspectedPaletteEntryCount;
            this.preparationNanos = preparationNanos;
            this.rootSha256 = rootSha256;
        }

        /**
         * Builds a fresh `Scope`, seeds `java.util.Random` with `seed` and lets the private style
         * choose a palette through the proxy provider. Each group must be satisfied by exactly one
         * `getWorld` followed by one `lookup`. It then verifies every selected copy and the merged
         * result, and returns a `Resolution` hashing the choices and the random state left
         * afterwards.
         */
        public synchronized Resolution resolve(long seed) {
            requireOpen();
            requireNoGlobalOperation();
            DtcNativeReferencePaletteLease.requireNoGlobalRegistryOperation();
            // Saturating count of calls that passed the open and no-global checks, including calls
            // that later fail.
            resolutionInvocations.getAndUpdate(
                    current -> current == Long.MAX_VALUE ? current : current + 1L);
            long started = System.nanoTime();
            // Created before the try so the catch and finally can poison and close it.
            Scope scope = new Scope(this);
            try {
                // A nested attempt poisons only the new scope; its `close` leaves the outer scope
                // in `ACTIVE`, because `ACTIVE` does not point to the new scope.
                scope.check(ACTIVE.get() == null, "Nested private native style resolution");
                ACTIVE.set(scope);
                scope.requireActive();
                // Same seed gives the same random sequence, so the same prepared style always
                // replays the same selection.
                Random random = new Random(seed);
                Palette selectedCopy = scope.style.getRandomPalette(scope.provider, random);
                scope.requireActive();
                // Example: with 3 groups the style must have made 3 `getWorld` calls and 3
                // lookups, with no lookup pending or in progress.
                scope.check(!scope.awaitingLookup && !scope.inLookup
                                && scope.lookupCount == groups.size()
                                && scope.providerWorldCalls == scope.lookupCount,
                        "Native style did not perform exactly one private palette lookup per group");
                scope.verifyCopies();
                // Merge plans are cached by the ordered list of selected ids, so seeds that pick
                // the same palettes reuse one plan.
                DtcNativeOwnedPalette.MergePlan merge = mergePlan(scope.selectedIds, scope.selected);
                // The palette returned by the style must match the merge of the fragments that
                // were actually looked up.
                merge.verifyPalette(selectedCopy);
                scope.requireActive();
                // The next value after selection is recorded so the digest also pins how many
                // random draws the style consumed.
                long randomContinuation = random.nextLong();
                long resolutionNanos = Math.max(0L, System.nanoTime() - started);
                return new Resolution(selectedCopy, merge, rootSha256, sourcePlanRootSha256,
                        styleId, seed, scope.selectedIds,
                        scope.selected.stream().map(DtcNativeOwnedPalette.MergeFragment::rootSha256).toList(),
                        scope.lookupCount, scope.providerWorldCalls, randomContinuation,
                        resolutionNanos);
            } catch (RuntimeException | Error thrown) {
                // Records the first failure on the scope, then rethrows the original throwable
                // unchanged.
                scope.poison("Private native Style resolution failed", thrown);
                throw thrown;
            } finally {
                // Always runs, so `ACTIVE` is cleared and the scope's lists are emptied even on
                // failure.
                scope.close();
            }
        }

        public int preparationPasses() {
            return 1;
        }

        public int sourceDefinitionCount() {
            return sourceDefinitionCount;
        }

        public int fragmentPreparationCount() {
            return fragmentPreparationCount;
        }

        public int inspectedPaletteEntryCount() {
            return inspectedPaletteEntryCount;
        }

        public long preparationNanos() {
            return preparationNanos;
        }

        public long resolutionInvocationCount() {
            return resolutionInvocations.get();
        }

        public int mergeCacheCapacity() {
            return MAX_MERGE_CACHE_ENTRIES;
        }

        public synchronized int mergeCacheSize() {
            return mergePlans.size();
        }

        public synchronized long mergeCacheHitCount() {
            return mergeCacheHits;
        }

        public synchronized long mergeCacheMissCount() {
            return mergeCacheMisses;
        }

        public String rootSha256() {
            return rootSha256;
        }

        public String sourcePlanRootSha256() {
            return sourcePlanRootSha256;
        }

        public String sourceReceiptRootSha256() {
            return sourceReceiptRootSha256;
        }

        public boolean sourceBound() {
            return sourceReceiptRootSha256 != null;
        }

        public ResourceLocation styleId() {
            return styleId;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        public boolean provenanceVerified() {
            return false;
        }
        /**
         * Runs under the same monitor as `resolve` (monitors are reentrant). On a miss it builds a
         * plan and, if the cache already holds 256 entries, evicts the least recently used one
         * first, so the size never exceeds 256.
         */
        private synchronized DtcNativeOwnedPalette.MergePlan mergePlan(
                List<ResourceLocation> ids,
                List<DtcNativeOwnedPalette.MergeFragment> selected) {
            requireOpen();
            // Copied because the scope's `selectedIds` list is cleared in `resolve`'s finally
            // block; keying on it directly would corrupt the cache.
            List<ResourceLocation> key = List.copyOf(ids);
            DtcNativeOwnedPalette.MergePlan existing = mergePlans.get(key);
            if (existing != null) {
                mergeCacheHits = increment(mergeCacheHits);
                return existing;
            }
            DtcNativeOwnedPalette.MergePlan created =
                    DtcNativeOwnedPalette.prepareMerge(selected);
            if (mergePlans.size() == MAX_MERGE_CACHE_ENTRIES) {
                Iterator<List<ResourceLocation>> eldest = mergePlans.keySet().iterator();
                if (eldest.hasNext()) {
                    eldest.next();
                    eldest.remove();
                }
            }
            mergePlans.put(key, created);
            mergeCacheMisses = increment(mergeCacheMisses);
            return created;
        }

        private void requireOpen() {
            require(!closed, "Closed native Style prepared arena");
        }

        @Override
        public synchronized void close() {
            if (closed) {
                return;
            }
            requireNoGlobalOperation();
            DtcNativeReferencePaletteLease.requireNoGlobalRegistryOperation();
            closed = true;
            mergePlans.clear();
            fragments = Map.of();
            groups = List.of();
            style = null;
        }

        public synchronized boolean isClosed() {
            return closed;
        }
    }

    /**
     * Immutable result of one resolution; its root hash is computed once in the constructor from
     * all recorded fields.
     */
    public static final class Resolution {
        private final Palette palette;
        private final DtcNativeOwnedPalette.MergePlan mergePlan;
        private final String preparedRootSha256;
        private final String sourcePlanRootSha256;
        private final ResourceLocation styleId;
        private final long seed;
        private final List<ResourceLocation> selectedPaletteIds;
        private final List<String> selectedFragmentRoots;
        private final int lookupCount;
        private final int providerWorldCalls;
        private final long rngNextLongAfterSelection;
        private final long resolutionNanos;
        private final String rootSha256;

        private Resolution(Palette palette, DtcNativeOwnedPalette.MergePlan mergePlan,
                           String preparedRootSha256, String sourcePlanRootSha256,
                           ResourceLocation styleId, long seed,
                           List<ResourceLocation> selectedPaletteIds,
                           List<String> selectedFragmentRoots, int lookupCount,
                           int providerWorldCalls, long rngNextLongAfterSelection,
                           long resolutionNanos) {
            this.palette = palette;
            this.mergePlan = mergePlan;
            this.preparedRootSha256 = preparedRootSha256;
            this.sourcePlanRootSha256 = sourcePlanRootSha256;
            this.styleId = styleId;
            this.seed = seed;
            // Copies are needed because the scope lists passed in are cleared as soon as `resolve`
            // returns.
            this.selectedPaletteIds = List.copyOf(selectedPaletteIds);
            this.selectedFragmentRoots = List.copyOf(selectedFragmentRoots);
            this.lookupCount = lookupCount;
            this.providerWorldCalls = providerWorldCalls;
            this.rngNextLongAfterSelection = rngNextLongAfterSelection;
            this.resolutionNanos = resolutionNanos;
            MessageDigest digest;
            try { digest = MessageDigest.getInstance("SHA-256"); }
            catch (NoSuchAlgorithmException missing) { throw new IllegalStateException(missing); }
            field(digest, SCHEMA);
            field(digest, preparedRootSha256);
            field(digest, sourcePlanRootSha256);
            field(digest, styleId.toString());
            field(digest, Long.toString(seed));
            field(digest, mergePlan.rootSha256());
            field(digest, Integer.toString(selectedPaletteIds.size()));
            // Ids and fragment roots are paired by index; both lists grow together in `lookup`, so
            // their lengths match.
            for (int index = 0; index < selectedPaletteIds.size(); index++) {
                field(digest, selectedPaletteIds.get(index).toString());
                field(digest, selectedFragmentRoots.get(index));
            }
            field(digest, Integer.toString(lookupCount));
            field(digest, Integer.toString(providerWorldCalls));
            field(digest, Long.toString(rngNextLongAfterSelection));
            rootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        public Palette palette() { return palette; }
        public DtcNativeOwnedPalette.MergePlan mergePlan() { return mergePlan; }
        public String preparedRootSha256() { return preparedRootSha256; }
        public String sourcePlanRootSha256() { return sourcePlanRootSha256; }
        public ResourceLocation styleId() { return styleId; }
        public long seed() { return seed; }
        public List<ResourceLocation> selectedPaletteIds() { return selectedPaletteIds; }
        public List<String> selectedFragmentRoots() { return selectedFragmentRoots; }
        public int lookupCount() { return lookupCount; }
        public int providerWorldCalls() { return providerWorldCalls; }
        public long rngNextLongAfterSelection() { return rngNextLongAfterSelection; }
        public long resolutionNanos() { return resolutionNanos; }
        public String rootSha256() { return rootSha256; }
        /**
         * Rechecks the stored palette against the merge plan on demand.
         */
        public void verifyPalette() { mergePlan.verifyPalette(palette); }
        public boolean authorizesMaterialization() { return false; }
        public boolean provenanceVerified() { return false; }
    }

    /**
     * Per-resolution state bound to the thread that created it. The style, groups and fragments
     * are taken from `Prepared`, and the two proxies route the style's world access back here.
     */
    private static final class Scope {
        private final Thread owner = Thread.currentThread();
        /**
         * Keeps only the first failure; later `poison` calls return that same exception, so every
         * subsequent check rethrows it.
         */
        private final AtomicReference<IllegalStateException> failure = new AtomicReference<>();
        private final RegistryAssetRegistry<?, ?> paletteRegistry;
        private final WorldGenLevel world;
        private final IDimensionInfo provider;
        private Style style;
        private List<Set<ResourceLocation>> groups;
        private Map<ResourceLocation, DtcNativeOwnedPalette.MergeFragment> fragments;
        private final List<DtcNativeOwnedPalette.MergeFragment> selected = new ArrayList<>();
        private final List<ResourceLocation> selectedIds = new ArrayList<>();
        private final List<Palette> copies = new ArrayList<>();
        private final Costs selectedCosts = new Costs();
        private volatile boolean closed;
        private boolean awaitingLookup;
        private boolean inLookup;
        private int lookupCount;
        private int providerWorldCalls;

        private Scope(Prepared prepared) {
            this.groups = prepared.groups;
            this.fragments = prepared.fragments;
            // Held only for identity comparison in `lookup`; the registry is never queried.
            this.paletteRegistry = AssetRegistries.PALETTES;
            this.style = prepared.style;
            // The world facade rejects every method, while the provider hands it out from
            // `getWorld` for each lookup.
            world = (WorldGenLevel) Proxy.newProxyInstance(WorldGenLevel.class.getClassLoader(),
                    new Class<?>[]{WorldGenLevel.class}, new Facade(this));
            provider = (IDimensionInfo) Proxy.newProxyInstance(IDimensionInfo.class.getClassLoader(),
                    new Class<?>[]{IDimensionInfo.class}, new Provider(this));
        }

        /**
         * The thread check comes first, so a foreign thread poisons the scope and breaks the
         * owner's resolution too.
         */
        private void requireActive() {
            check(Thread.currentThread() == owner, "Foreign thread accessed private native Style scope");
            check(!closed, "Closed private native Style scope");
            IllegalStateException captured = failure.get();
            if (captured != null) throw captured;
            check(ACTIVE.get() == this, "Native Style scope is not active on its owner thread");
        }

        /**
         * Index i of `copies` is the palette produced from fragment i of `selected`; both are
         * appended together in `lookup`.
         */
        private void verifyCopies() {
            requireActive();
            check(copies.size() == selected.size(), "Native Style selected-copy trace differs");
            for (int index = 0; index < copies.size(); index++) {
                selected.get(index).verifyPalette(copies.get(index));
            }
            requireActive();
        }

        /**
         * Failed checks throw `IllegalStateException`, while preparation's `require` throws
         * `IllegalArgumentException`.
         */
        private void check(boolean condition, String message) {
            if (!condition) throw poison(message, null);
        }

        private IllegalStateException poison(String message, Throwable cause) {
            failure.compareAndSet(null, new IllegalStateException(message, cause));
            return failure.get();
        }

        /**
         * Removes `ACTIVE` only when it points to this scope, which protects an outer resolution
         * from a rejected nested one.
         */
        private void close() {
            closed = true;
            if (ACTIVE.get() == this) ACTIVE.remove();
            awaitingLookup = false;
            inLookup = false;
            selected.clear();
            selectedIds.clear();
            copies.clear();
            fragments = Map.of();
            groups = List.of();
            style = null;
        }
    }

    /**
     * Proxy handler for `IDimensionInfo`. Because `Proxy` also routes `equals`, `hashCode` and
     * `toString` through `invoke`, those calls fail the check as well.
     */
    private static final class Provider implements InvocationHandler {
        private final Scope scope;
        private Provider(Scope scope) { this.scope = scope; }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            scope.requireActive();
            // Allowed only when no lookup is pending and groups remain; for example, a second
            // `getWorld` before the lookup poisons the scope.
            scope.check(method.getName().equals("getWorld") && method.getParameterCount() == 0
                            && method.getReturnType() == WorldGenLevel.class
                            && proxy == scope.provider && !scope.awaitingLookup
                            && !scope.inLookup && scope.lookupCount < scope.groups.size(),
                        "Private native Style provider allows only one getWorld before each lookup");
            // Marks that the next call must be a `lookup`; `lookup` clears the flag after serving
            // a palette.
            scope.awaitingLookup = true;
            scope.providerWorldCalls++;
            return scope.world;
        }
    }

    /**
     * Proxy handler for `WorldGenLevel` that fails on every method, including `Object` methods
     * routed by `Proxy`. `facadeScope` recognises it by handler type.
     */
    private static final class Facade implements InvocationHandler {
        private final Scope scope;
        private Facade(Scope scope) { this.scope = scope; }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) {
            scope.requireActive();
            throw scope.poison("Private native Style attempted forbidden world method "
                    + method.getName(), null);
        }
    }

    /**
     * Running totals that throw once a sum passes its cap: 8192 entries, 65,536 bindings, 262,144
     * weighted entries or 8 MiB of source. Prepare uses one instance over all fragments; each
     * scope uses another over the palettes it selects.
     */
    private static final class Costs {
        private long entries;
        private long bindings;
        private long weighted;
        private long sourceBytes;

        private void charge(DtcNativeOwnedPalette.MergeFragment fragment) {
            entries += fragment.entryCount();
            bindings += fragment.bindingCount();
            weighted += fragment.weightedEntryCount();
            sourceBytes += fragment.sourceByteCount();
            require(entries <= 8192L && bindings <= MAX_CHOICES
                            && weighted <= MAX_CHOICES * 4L && sourceBytes <= MAX_SOURCE_BYTES,
                    "Native Style aggregate entry/binding/weight/source work budget exceeded");
        }
    }

    /**
     * True while this thread is resolving, or when the level is one of this class's facade
     * proxies.
     */
    public static boolean hasPrivateLookup(CommonLevelAccessor level) {
        return ACTIVE.get() != null || facadeScope(level) != null;
    }

    /** Serves one palette lookup from the active private scope; the wrapped registry operation is never called. */
    public static ILostCityAsset lookup(RegistryAssetRegistry<?, ?> registry, CommonLevelAccessor level,
                                        ResourceLocation id,
                                        Operation<ILostCityAsset> delegator) {
        Scope scope = ACTIVE.get();
        Scope facade = facadeScope(level);
        // A facade without an active scope on this thread means the world escaped its resolution;
        // that poisons the scope the facade belongs to.
        if (scope == null) {
            if (facade != null) throw facade.poison("Native style facade used outside its private resolution", null);
            throw new IllegalStateException("Native style lookup routed without a private scope");
        }
        try {
            Objects.requireNonNull(delegator, "native registry operation");
            scope.requireActive();
            // Uses identity checks: the exact facade, world and palette registry of this scope,
            // after a `getWorld` and with groups remaining.
            scope.check(facade == scope && level == scope.world && registry == scope.paletteRegistry
                            && scope.awaitingLookup && !scope.inLookup
                            && scope.lookupCount < scope.groups.size(),
                    "Native style lookup escaped its exact registry/world/group scope");
            // `lookupCount` indexes the group being served, so the first lookup must pick from
            // group 0, the second from group 1, and so on.
            scope.check(id != null && scope.groups.get(scope.lookupCount).contains(id),
                    "Native palette ID is not a choice of the next Style group");
            DtcNativeOwnedPalette.MergeFragment fragment = scope.fragments.get(id);
            scope.check(fragment != null, "Missing private native Style palette; no global fallback");
            // Charged before copying, so a budget overrun fails before a palette is built.
            scope.selectedCosts.charge(fragment);
            // While set, a nested `getWorld` or `lookup` triggered by palette setup fails its
            // checks.
            scope.inLookup = true;
            Palette copy;
            try {
                copy = fragment.freshPaletteForMerge();
                fragment.verifyPalette(copy);
                // `init` receives the facade world, so any world method it calls poisons the
                // scope.
                copy.init(level);
                scope.requireActive();
                // Verified again after `init` so changes made during setup are caught.
                fragment.verifyPalette(copy);
            } finally {
                // Reset even on failure; the outer catch still poisons the scope.
                scope.inLookup = false;
            }
            scope.selected.add(fragment);
            scope.selectedIds.add(id);
            scope.copies.add(copy);
            scope.lookupCount++;
            scope.awaitingLookup = false;
            return copy;
        } catch (RuntimeException | Error thrown) {
            // A failure here also fails the surrounding `resolve`, because `requireActive`
            // rethrows the stored failure.
            scope.poison("Private native Style palette lookup failed", thrown);
            throw thrown;
        }
    }

    /**
     * Guard for global registry work; it poisons and aborts any private resolution active on this
     * thread.
     */
    public static void requireNoGlobalOperation() {
        Scope active = ACTIVE.get();
        if (active != null) {
            throw active.poison("Global native operation during private Style resolution", null);
        }
    }

    /**
     * Also rejects a facade level even when no scope is active on this thread.
     */
    public static void requireNoGlobalOperation(CommonLevelAccessor level) {
        requireNoGlobalOperation();
        Scope scope = facadeScope(level);
        if (scope != null) {
            throw scope.poison("Global native operation with a private Style facade", null);
        }
    }

    /**
     * Checks the active scope first, then the level's facade, and each poisons the scope it finds.
     */
    public static void requireNoAssetGetter(CommonLevelAccessor level) {
        Scope active = ACTIVE.get();
        if (active != null) {
            throw active.poison("Native asset getter during private Style resolution", null);
        }
        Scope facade = facadeScope(level);
        if (facade != null) {
            throw facade.poison("Native asset getter with a private Style facade", null);
        }
    }

    /**
     * Non-proxy levels and proxies with other handlers yield null.
     */
    private static Scope facadeScope(CommonLevelAccessor level) {
        if (level == null || !Proxy.isProxyClass(level.getClass())) {
            return null;
        }
        return Proxy.getInvocationHandler(level) instanceof Facade facade ? facade.scope : null;
    }

    /**
     * Looks up the snapshot by its resource path and also requires its kind and id to match the
     * request.
     */
    private static DtcNativeDefinitionSnapshot source(DtcNativeStyleDefinitionPlan.Plan plan,
                                                      DtcNativeDefinitionSnapshot.Kind kind,
                                                      ResourceLocation id) {
        DtcNativeDefinitionSnapshot snapshot = plan.definitions().get(resourceId(kind, id));
        require(snapshot != null && snapshot.kind() == kind && snapshot.id().equals(id),
                "Missing/mismatched native Style source dependency: " + kind + "/" + id);
        return snapshot;
    }

    /**
     * Example: id "mod:foo" with a kind whose registry path is "palettes" maps to
     * "mod:lostcities/palettes/foo.json".
     */
    private static ResourceLocation resourceId(DtcNativeDefinitionSnapshot.Kind kind, ResourceLocation id) {
        return ResourceLocation.fromNamespaceAndPath(id.getNamespace(),
                "lostcities/" + kind.registryId().getPath() + "/" + id.getPath() + ".json");
    }

    /**
     * Counts UTF-8 bytes, not characters, so multi-byte characters weigh more against the budget.
     */
    private static long byteCount(DtcNativeDefinitionSnapshot snapshot) {
        return snapshot.canonicalSourceJson().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Each value is preceded by its byte length as 4 big-endian bytes, so fields "ab","c" and
     * "a","bc" produce different digests.
     */
    private static void field(MessageDigest digest, String value) {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static MessageDigest digest() {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException missing) { throw new IllegalStateException(missing); }
    }

    /**
     * Saturating add: stays at `Long.MAX_VALUE` instead of wrapping negative.
     */
    private static long increment(long value) {
        return value == Long.MAX_VALUE ? value : value + 1L;
    }

    /**
     * Preparation failures are `IllegalArgumentException`, which keeps them distinct from the
     * `IllegalStateException` scope failures.
     */
    private static void require(boolean condition, String message) {
        if (!condition) throw new IllegalArgumentException(message);
    }
}
