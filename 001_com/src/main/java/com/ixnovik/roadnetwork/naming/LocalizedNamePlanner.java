/*
 * Assigns each road-network target a German/English display name, deterministically from the world
 * seed, so that no two targets in a plan share a German or an English name, compared
 * case-insensitively. plan() validates and orders the requests, then picks each name by hashing
 * the request to a start index in a fixed per-biome pool and probing forward until both language
 * keys are free; when a pool runs out, most kinds fall back to a numbered overflow series. The
 * finished entries go into an immutable Plan, which checks them again and fixes them with a
 * SHA-256 root over the seed and the entries sorted by id.
 */
package com.ixnovik.roadnetwork.naming;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.network.chat.Component;

/**
 * Deterministic German/English road-label selection.
 *
 * <p>Selected German and English surface names are globally distinct within a plan. A plan
 * authorizes no persistence, materialization or world access.</p>
 */
public final class LocalizedNamePlanner {
    /**
     * Hashed into every plan root, so changing it changes the root of every plan, including ones
     * being reopened.
     */
    public static final int FORMAT_VERSION = 2;
    /**
     * Caps the number of requests or entries accepted per call (see captureStable) and also the
     * number of overflow ordinals handed out per name series.
     */
    public static final int MAX_TARGETS = 16_384;
    /**
     * Must equal the 8 qualifiers times the 12 base names per biome that qualifiedCityNames
     * builds; that method throws if the product differs.
     */
    public static final int MAX_AUTHENTIC_CITIES_PER_BIOME = 96;
    public static final int MAX_NON_CITY_SELECTION_PROBES = 9_999;
    /**
     * Highway numbers in the pool run from 1 to this value; overflow numbers continue above it.
     */
    private static final int MAX_HIGHWAY_NUMBERS = 999;
    private static final int MAX_REGIONAL_ROAD_NUMBERS = 9_999;

    /**
     * Declaration order is not selection order; priority() decides the order in which kinds claim
     * names.
     */
    public enum Kind {
        CAPITAL, NATURAL_CITY, INTERREGIONAL_HIGHWAY, REGIONAL_ROAD,
        CITY_APPROACH, LOCAL_STREET, VIEWPOINT, TRAIL;

        /**
         * Only these two kinds may be the target of a city reference, as checked in plan() and in
         * the Plan constructor.
         */
        public boolean isCity() { return this == CAPITAL || this == NATURAL_CITY; }

        /**
         * Exactly these kinds must carry a city reference and all others must not, as enforced by
         * the Request and Entry constructors.
         */
        public boolean requiresCityReference() { return this == CITY_APPROACH || this == LOCAL_STREET; }
    }

    /**
     * Its key set is the set of accepted biome ids: requireBiome rejects any other id, and Entry
     * requires its biome display name to equal the value stored here.
     */
    public static final Map<String, LocalizedText> BIOME_DISPLAY_NAMES = Map.of(
            "b7_biomes:pine_forest", pair("Kiefernwald", "Pine Forest"),
            "b7_biomes:burnt_forest", pair("Verbrannter Wald", "Burnt Forest"),
            "b7_biomes:desert", pair("Wüste", "Desert"),
            "b7_biomes:snow", pair("Schneeland", "Snowlands"),
            "b7_biomes:radioactive_wasteland", pair("Radioaktives Ödland", "Radioactive Wasteland"));

    /**
     * Holds the same five biome ids as BIOME_DISPLAY_NAMES, so any Entry that passed requireBiome
     * finds a key here.
     */
    public static final Map<String, String> BIOME_TRANSLATION_KEYS = Map.of(
            "b7_biomes:pine_forest", "biome.b7_roads.pine_forest",
            "b7_biomes:burnt_forest", "biome.b7_roads.burnt_forest",
            "b7_biomes:desert", "biome.b7_roads.desert",
            "b7_biomes:snow", "biome.b7_roads.snow",
            "b7_biomes:radioactive_wasteland", "biome.b7_roads.radioactive_wasteland");

    /**
     * Orders by stableId alone, which is what the TreeMap in plan() uses; the cross-request checks
     * (duplicates, city kind and biome) happen in plan(), not here.
     */
    public record Request(String stableId, Kind kind, String biomeId,
                          Optional<String> cityReference) implements Comparable<Request> {
        public Request {
            DeterministicNamePlanner.requireIdentifier(stableId, "stable localized-name target id");
            Objects.requireNonNull(kind, "kind");
            requireBiome(biomeId);
            Objects.requireNonNull(cityReference, "cityReference");
            cityReference.ifPresent(reference -> DeterministicNamePlanner.requireIdentifier(
                    reference, "localized-name city reference"));
            // Rejects a mismatch between kind and reference: LOCAL_STREET without a reference
            // gives true == true and throws, and VIEWPOINT with a reference gives false == false
            // and throws; a reference to its own id is also rejected.
            if (kind.requiresCityReference() == cityReference.isEmpty()
                    || cityReference.filter(stableId::equals).isPresent()) {
                throw new IllegalArgumentException("INVALID_CITY_NAME_REFERENCE");
            }
        }

        public Request(String stableId, Kind kind, String biomeId) {
            this(stableId, kind, biomeId, Optional.empty());
        }

        public static Request cityApproach(
                String stableId, String biomeId, String cityTargetId) {
            return new Request(stableId, Kind.CITY_APPROACH, biomeId, Optional.of(cityTargetId));
        }

        public static Request localStreet(
                String stableId, String biomeId, String cityTargetId) {
            return new Request(stableId, Kind.LOCAL_STREET, biomeId, Optional.of(cityTargetId));
        }

        /**
         * Natural String order of the ids, so "b" sorts after "a10".
         */
        @Override public int compareTo(Request other) { return stableId.compareTo(other.stableId); }
    }

    /**
     * One selected name as stored in a Plan, carrying its own digest that feeds the plan root.
     */
    public record Entry(String stableId, Kind kind, LocalizedText displayName,
                        String biomeId, LocalizedText biomeDisplayName,
                        Optional<String> cityReference) implements Comparable<Entry> {
        public Entry {
            DeterministicNamePlanner.requireIdentifier(stableId, "stable localized-name target id");
            Objects.requireNonNull(kind, "kind");
            Objects.requireNonNull(displayName, "displayName");
            // requireBiome both rejects an unknown biome id and returns the expected display pair,
            // so a caller-supplied biome name that differs from the table fails here.
            if (!requireBiome(biomeId).equals(biomeDisplayName)) {
                throw new IllegalArgumentException("LOCALIZED_BIOME_DISPLAY_NAME_MISMATCH");
            }
            Objects.requireNonNull(cityReference, "cityReference");
            cityReference.ifPresent(reference -> DeterministicNamePlanner.requireIdentifier(
                    reference, "localized-name city reference"));
            if (kind.requiresCityReference() == cityReference.isEmpty()
                    || cityReference.filter(stableId::equals).isPresent()) {
                throw new IllegalArgumentException("INVALID_CITY_NAME_REFERENCE");
            }
        }

        /**
         * Non-null for every constructed Entry, because the constructor only accepts ids present
         * in the display-name table, which has the same keys.
         */
        public String biomeTranslationKey() { return BIOME_TRANSLATION_KEYS.get(biomeId); }

        public Component displayComponent() { return displayName.component(); }

        /**
         * Builds a translatable chat component from the key, so the client resolves the biome name
         * from its language files instead of from biomeDisplayName.
         */
        public Component biomeComponent() { return Component.translatable(biomeTranslationKey()); }

        /**
         * Hashes the fields in a fixed order under a versioned domain tag, with the two localized
         * names contributing their own digests; changing any field or the order changes the plan
         * root.
         */
        public String rootSha256() {
            return new CanonicalSha256("dtc-road-network:localized-name-entry:v2")
                    .put(stableId).put(kind.name()).put(displayName.rootSha256())
                    .put(biomeId).put(biomeDisplayName.rootSha256())
                    .put(cityReference.isPresent()).put(cityReference.orElse("")).finish();
        }

        @Override public int compareTo(Entry other) { return stableId.compareTo(other.stableId); }
    }

    /**
     * Immutable result: entries sorted by stableId, an id index, and a root that equals() and
     * hashCode() use as the plan's identity.
     */
    public static final class Plan {
        private final long worldSeed;
        private final List<Entry> entries;
        private final Map<String, Entry> entriesById;
        private final String rootSha256;

        /**
         * Shared by create and reopen, so a reopened plan passes the same checks as a new one:
         * size budget, unique ids, unique German and English names, valid city references, and a
         * matching root.
         */
        private Plan(long seed, Collection<Entry> entries, String expectedRoot) {
            List<Entry> sortedEntries = captureStable(entries, "entries",
                    "UNSTABLE_LOCALIZED_NAME_ENTRY_COLLECTION");
            sortedEntries.sort(Entry::compareTo);
            this.entries = List.copyOf(sortedEntries);
            Map<String, Entry> indexed = new HashMap<>();
            Set<String> englishNames = new HashSet<>();
            Set<String> germanNames = new HashSet<>();
            for (Entry entry : this.entries) {
                Objects.requireNonNull(entry, "entry");
                // A null entry would already have failed in requireNonNull above; put returning a
                // previous value means two entries share a stableId.
                if (indexed.put(entry.stableId(), entry) != null) {
                    throw new IllegalArgumentException("DUPLICATE_LOCALIZED_NAME_TARGET");
                }
                // Uniqueness is checked per language and case-insensitively via key(), so
                // "Tannenweg" and "tannenweg" clash, and an English name may repeat a German one.
                if (!germanNames.add(key(entry.displayName().german()))
                        || !englishNames.add(key(entry.displayName().english()))) {
                    throw new IllegalArgumentException("DUPLICATE_LOCALIZED_DISPLAY_NAME");
                }
            }
            // Runs as a second pass because a reference may point to an entry that sorts later and
            // is not yet indexed in the first loop.
            for (Entry entry : this.entries) {
                if (entry.cityReference().isPresent()) {
                    Entry city = indexed.get(entry.cityReference().orElseThrow());
                    if (city == null || !city.kind().isCity()
                            || !city.biomeId().equals(entry.biomeId())) {
                        throw new IllegalArgumentException(
                                "UNKNOWN_OR_FOREIGN_CITY_NAME_REFERENCE");
                    }
                }
            }
            this.worldSeed = seed;
            this.entriesById = Map.copyOf(indexed);
            // calculateRoot hashes the sorted list, so the root does not depend on the order of
            // the caller's collection.
            if (!calculateRoot(seed, this.entries).equals(expectedRoot)) {
                throw new IllegalArgumentException("LOCALIZED_NAME_PLAN_ROOT_MISMATCH");
            }
            this.rootSha256 = expectedRoot;
        }

        /**
         * Sorts before hashing so the computed root matches the one the constructor recomputes;
         * the check there then fails only if validation itself fails.
         */
        public static Plan create(long worldSeed, Collection<Entry> entries) {
            List<Entry> sortedEntries = captureStable(entries, "entries",
                    "UNSTABLE_LOCALIZED_NAME_ENTRY_COLLECTION");
            sortedEntries.sort(Entry::compareTo);
            return new Plan(worldSeed, sortedEntries,
                    calculateRoot(worldSeed, sortedEntries));
        }

        /**
         * Rebuilds a plan from stored entries and verifies it against the expected root.
         */
        static Plan reopen(long worldSeed, Collection<Entry> entries,
                           String expectedRoot) {
            // Unlike create, the root comes from the caller, and the constructor throws
            // LOCALIZED_NAME_PLAN_ROOT_MISMATCH if the stored entries no longer produce it.
            return new Plan(worldSeed, entries, expectedRoot);
        }

        public long worldSeed() { return worldSeed; }

        public List<Entry> entries() { return entries; }

        /**
         * A null id throws instead of returning empty; an unknown id returns empty.
         */
        public Optional<Entry> entry(String stableId) {
            return Optional.ofNullable(entriesById.get(Objects.requireNonNull(stableId, "stableId")));
        }

        /**
         * Throwing variant of entry(), for callers that treat a missing target as an error.
         */
        public Entry require(String stableId) {
            return entry(stableId).orElseThrow(
                    () -> new IllegalArgumentException("UNKNOWN_LOCALIZED_NAME_TARGET"));
        }

        public String rootSha256() { return rootSha256; }

        /**
         * This and the next two flags are constant false: a plan only describes names and carries
         * no permission to store, build or touch the world.
         */
        public boolean persistenceAuthorized() { return false; }

        public boolean materializationAuthorized() { return false; }

        public boolean worldAccessAuthorized() { return false; }

        /**
         * Two plans are equal when their roots match, which covers the seed, format version and
         * every entry digest.
         */
        @Override public boolean equals(Object value) {
            return value instanceof Plan other && rootSha256.equals(other.rootSha256);
        }

        @Override public int hashCode() { return rootSha256.hashCode(); }
    }

    /**
     * Cities are named first so approach names can reuse their city's display name, and every kind
     * draws from the same two name sets, so earlier kinds get first pick; the result is
     * deterministic for a given seed and set of requests, whatever their order.
     */
    public Plan plan(long worldSeed, Collection<Request> requests) {
        List<Request> input = captureStable(requests, "requests",
                "UNSTABLE_LOCALIZED_NAME_REQUEST_COLLECTION");
        TreeMap<String, Request> byId = new TreeMap<>();
        for (Request request : input) {
            // A null request and a repeated stableId both raise DUPLICATE_LOCALIZED_NAME_TARGET.
            if (request == null || byId.put(request.stableId(), request) != null) {
                throw new IllegalArgumentException("DUPLICATE_LOCALIZED_NAME_TARGET");
            }
        }
        // The referenced city must be among the requests, be CAPITAL or NATURAL_CITY, and lie in
        // the same biome; a local street pointing at a viewpoint fails here.
        for (Request request : byId.values()) {
            request.cityReference().ifPresent(reference -> {
                Request city = byId.get(reference);
                if (city == null || !city.kind().isCity()
                        || !city.biomeId().equals(request.biomeId())) {
                    throw new IllegalArgumentException(
                            "UNKNOWN_OR_FOREIGN_CITY_NAME_REFERENCE");
                }
            });
        }

        // Sorting by priority places every city (priority 0 and 1) before any CITY_APPROACH (4),
        // so the entries.get lookup in the approach branch finds the city's already chosen name;
        // ties break by stableId for determinism.
        List<Request> ordered = byId.values().stream().sorted(
                Comparator.<Request>comparingInt(request -> priority(request.kind()))
                        .thenComparing(Request::stableId)).toList();
        Map<String, Entry> entries = new HashMap<>();
        Set<String> germanNames = new HashSet<>();
        Set<String> englishNames = new HashSet<>();
        // Last overflow ordinal handed out per name series.
        Map<SeriesKey, Integer> overflowOrdinals = new HashMap<>();
        // Each branch reserves its chosen name in germanNames and englishNames before returning,
        // so later requests see it as taken.
        for (Request request : ordered) {
            LocalizedText displayName = switch (request.kind()) {
                case CAPITAL -> selectUnique(worldSeed, request, cityBases(request.biomeId()),
                        germanNames, englishNames, "AUTHENTIC_CAPITAL_NAME_POOL_EXHAUSTED");
                case NATURAL_CITY -> selectUnique(worldSeed, request,
                        qualifiedCityNames(request.biomeId()), germanNames, englishNames,
                        "AUTHENTIC_CITY_NAME_POOL_EXHAUSTED");
                case INTERREGIONAL_HIGHWAY -> selectRoadNumber(worldSeed, request,
                        MAX_HIGHWAY_NUMBERS, true, germanNames, englishNames, overflowOrdinals);
                case REGIONAL_ROAD -> selectRoadNumber(worldSeed, request,
                        MAX_REGIONAL_ROAD_NUMBERS, false, germanNames, englishNames,
                        overflowOrdinals);
                // The approach pool and overflow prefix are built from the city's chosen display
                // name, giving six city-specific candidates before "Zufahrt <city> 1" style
                // overflow.
                case CITY_APPROACH -> selectUniqueWithOverflow(worldSeed, request,
                        approachNames(entries.get(request.cityReference().orElseThrow())
                                .displayName()), germanNames, englishNames,
                        overflowOrdinals,
                        entries.get(request.cityReference().orElseThrow()).displayName(),
                        "AUTHENTIC_CITY_APPROACH_NAME_POOL_EXHAUSTED");
                case LOCAL_STREET -> selectUniqueWithOverflow(worldSeed, request,
                        streetNames(request.biomeId()), germanNames, englishNames,
                        overflowOrdinals, null, "AUTHENTIC_STREET_NAME_POOL_EXHAUSTED");
                case VIEWPOINT -> selectUniqueWithOverflow(worldSeed, request,
                        viewpointNames(request.biomeId()), germanNames, englishNames,
                        overflowOrdinals, null, "AUTHENTIC_VIEWPOINT_NAME_POOL_EXHAUSTED");
                case TRAIL -> selectUniqueWithOverflow(worldSeed, request,
                        trailNames(request.biomeId()), germanNames, englishNames,
                        overflowOrdinals, null, "AUTHENTIC_TRAIL_NAME_POOL_EXHAUSTED");
            };
            // The biome display name comes from the same table the Entry constructor checks
            // against, so this construction never fails that check.
            entries.put(request.stableId(), new Entry(request.stableId(), request.kind(),
                    displayName, request.biomeId(), BIOME_DISPLAY_NAMES.get(request.biomeId()),
                    request.cityReference()));
        }
        // Plan.create re-sorts by stableId, checks everything again and computes the root.
        return Plan.create(worldSeed, entries.values());
    }

    /**
     * Copies a collection while guarding against one that changes or misreports its size during
     * the copy; also enforces the 1 to MAX_TARGETS budget, so an empty input is rejected.
     */
    private static <T> ArrayList<T> captureStable(
            Collection<T> source, String label, String errorCode) {
        Objects.requireNonNull(source, label);
        int size = source.size();
        if (size < 1 || size > MAX_TARGETS) {
            throw new IllegalArgumentException("LOCALIZED_NAME_TARGET_BUDGET");
        }
        ArrayList<T> copy = new ArrayList<>(size);
        for (T element : source) {
            // Stops as soon as iteration yields more elements than size() reported, instead of
            // copying without bound.
            if (copy.size() >= size) {
                throw new IllegalArgumentException(errorCode);
            }
            copy.add(element);
        }
        // Catches an iteration that yielded fewer elements than reported, or a size that changed
        // while copying.
        if (copy.size() != size || source.size() != size) {
            throw new IllegalArgumentException(errorCode);
        }
        return copy;
    }

    /**
     * Scopes the series to the whole world per kind, so the first overflow request exhausts the
     * shared pool for every later road of that kind.
     */
    private static LocalizedText selectRoadNumber(
            long seed, Request request, int poolSize, boolean highway,
            Set<String> germanNames, Set<String> englishNames,
            Map<SeriesKey, Integer> overflowOrdinals) {
        SeriesKey series = new SeriesKey(request.kind(), "WORLD");
        if (!overflowOrdinals.containsKey(series)) {
            // Example: if the hashed start is 998 with a pool of 999, attempt 0 tries number 999,
            // and attempt 1 wraps to (999 % 999) + 1 = 1.
            int start = choiceIndex(seed, request, poolSize);
            for (int attempt = 0; attempt < poolSize; attempt++) {
                // The +1 makes road numbers 1-based, so the range is 1 to poolSize, never 0.
                int number = ((start + attempt) % poolSize) + 1;
                LocalizedText name = roadNumber(number, highway);
                if (reserve(name, germanNames, englishNames)) return name;
            }
        }
        // Overflow numbers continue above the pool: the first highway overflow gets 999 + 1 =
        // 1000, so "Autobahn A 1000", and the next 1001.
        int ordinal = Math.addExact(poolSize, nextOverflowOrdinal(series, overflowOrdinals,
                highway ? "AUTHENTIC_HIGHWAY_NUMBER_POOL_EXHAUSTED"
                        : "AUTHENTIC_REGIONAL_ROAD_NUMBER_POOL_EXHAUSTED"));
        return reserveOverflow(roadNumber(ordinal, highway), germanNames, englishNames);
    }

    /**
     * Used only for cities, which have no overflow series: an exhausted pool fails the whole plan
     * with the given code.
     */
    private static LocalizedText selectUnique(
            long seed, Request request, List<LocalizedText> pool,
            Set<String> germanNames, Set<String> englishNames, String exhaustedCode) {
        LocalizedText selected = trySelectUnique(
                seed, request, pool, germanNames, englishNames);
        if (selected != null) return selected;
        throw new IllegalArgumentException(exhaustedCode);
    }

    /**
     * Once a series has overflowed, later requests in it skip the pool and take the next numbered
     * overflow name, since the failed probe showed every pool name was taken.
     */
    private static LocalizedText selectUniqueWithOverflow(
            long seed, Request request, List<LocalizedText> pool,
            Set<String> germanNames, Set<String> englishNames,
            Map<SeriesKey, Integer> overflowOrdinals, LocalizedText parent,
            String exhaustedCode) {
        // Approach series are per referenced city, so each city gets its own 1, 2, 3 numbering;
        // the other kinds number per biome.
        SeriesKey series = seriesKey(request);
        if (!overflowOrdinals.containsKey(series)) {
            LocalizedText selected = trySelectUnique(
                    seed, request, pool, germanNames, englishNames);
            if (selected != null) return selected;
        }
        int ordinal = nextOverflowOrdinal(series, overflowOrdinals, exhaustedCode);
        return reserveOverflow(overflowName(request, parent, ordinal), germanNames, englishNames);
    }

    /**
     * Returns the first pool name, starting at the hashed index and wrapping around, whose German
     * and English keys are both unused, and reserves it; returns null when every candidate
     * clashes.
     */
    private static LocalizedText trySelectUnique(
            long seed, Request request, List<LocalizedText> pool,
            Set<String> germanNames, Set<String> englishNames) {
        int start = choiceIndex(seed, request, pool.size());
        for (int attempt = 0; attempt < pool.size(); attempt++) {
            // Example: with a 6-name pool and start 4, the probe order is indices 4, 5, 0, 1, 2,
            // 3.
            LocalizedText candidate = pool.get((start + attempt) % pool.size());
            if (reserve(candidate, germanNames, englishNames)) return candidate;
        }
        return null;
    }

    /**
     * Produces a German and an English label for the same number, both checked for uniqueness by
     * reserve.
     */
    private static LocalizedText roadNumber(int number, boolean highway) {
        return highway ? pair("Autobahn A " + number, "A" + number + " Motorway")
                : pair("Landstraße L " + number, "L" + number + " Regional Road");
    }

    /**
     * Keeps approach numbering per city and the other overflowing kinds per biome.
     */
    private static SeriesKey seriesKey(Request request) {
        return new SeriesKey(request.kind(), request.kind() == Kind.CITY_APPROACH
                ? request.cityReference().orElseThrow() : request.biomeId());
    }

    /**
     * Starts each series at 1 and refuses to go beyond MAX_TARGETS, throwing the series' exhausted
     * code instead.
     */
    private static int nextOverflowOrdinal(
            SeriesKey series, Map<SeriesKey, Integer> overflowOrdinals, String exhaustedCode) {
        int current = overflowOrdinals.getOrDefault(series, 0);
        // Because at most MAX_TARGETS requests exist, this guard also keeps the highway and
        // regional ordinals well inside int range before the addExact in selectRoadNumber.
        if (current >= MAX_TARGETS) {
            throw new IllegalArgumentException(exhaustedCode);
        }
        int next = Math.addExact(current, 1);
        overflowOrdinals.put(series, next);
        return next;
    }

    /**
     * Approach overflow embeds the city name, e.g. "Zufahrt Tannenberg 2" and "Firhill Access 2";
     * other kinds use the biome series prefix plus the ordinal.
     */
    private static LocalizedText overflowName(
            Request request, LocalizedText parent, int ordinal) {
        if (request.kind() == Kind.CITY_APPROACH) {
            Objects.requireNonNull(parent, "cityName");
            return pair("Zufahrt " + parent.german() + " " + ordinal,
                    parent.english() + " Access " + ordinal);
        }
        // Reached only for LOCAL_STREET, VIEWPOINT and TRAIL; overflowSeries throws for any other
        // kind.
        OverflowSeries series = overflowSeries(request.kind(), request.biomeId());
        return pair(series.german() + " " + ordinal, series.english() + " " + ordinal);
    }

    /**
     * Gives each biome and kind a distinct German and English prefix so overflow names from
     * different series cannot collide with each other.
     */
    private static OverflowSeries overflowSeries(Kind kind, String biomeId) {
        return switch (kind) {
            case LOCAL_STREET -> switch (biomeId) {
                case "b7_biomes:pine_forest" -> new OverflowSeries(
                        "Kiefernwaldring", "Pine Forest Ring");
                case "b7_biomes:burnt_forest" -> new OverflowSeries(
                        "Brandwaldring", "Burnt Forest Ring");
                case "b7_biomes:desert" -> new OverflowSeries("Wüstenring", "Desert Ring");
                case "b7_biomes:snow" -> new OverflowSeries("Winterring", "Winter Ring");
                case "b7_biomes:radioactive_wasteland" -> new OverflowSeries(
                        "Grenzring", "Frontier Ring");
                default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
            };
            case VIEWPOINT -> switch (biomeId) {
                case "b7_biomes:pine_forest" -> new OverflowSeries(
                        "Kiefernwald-Aussicht", "Pine Forest Lookout");
                case "b7_biomes:burnt_forest" -> new OverflowSeries(
                        "Brandwald-Aussicht", "Burnt Forest Lookout");
                case "b7_biomes:desert" -> new OverflowSeries(
                        "Wüstenaussicht", "Desert Lookout");
                case "b7_biomes:snow" -> new OverflowSeries(
                        "Winteraussicht", "Snowlands Lookout");
                case "b7_biomes:radioactive_wasteland" -> new OverflowSeries(
                        "Grenzlandaussicht", "Frontier Lookout");
                default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
            };
            case TRAIL -> switch (biomeId) {
                case "b7_biomes:pine_forest" -> new OverflowSeries(
                        "Kiefernwald-Wanderweg", "Pine Forest Trail");
                case "b7_biomes:burnt_forest" -> new OverflowSeries(
                        "Brandwald-Wanderweg", "Burnt Forest Trail");
                case "b7_biomes:desert" -> new OverflowSeries(
                        "Wüstenwanderweg", "Desert Trail");
                case "b7_biomes:snow" -> new OverflowSeries(
                        "Winterwanderweg", "Snowlands Trail");
                case "b7_biomes:radioactive_wasteland" -> new OverflowSeries(
                        "Grenzlandweg", "Frontier Trail");
                default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
            };
            default -> throw new IllegalArgumentException(
                    "UNSUPPORTED_LOCALIZED_NAME_OVERFLOW_SERIES");
        };
    }

    /**
     * Overflow names are not probed: if the computed name is already taken, for instance by a pool
     * name from another series, the plan fails instead of skipping ahead.
     */
    private static LocalizedText reserveOverflow(
            LocalizedText name, Set<String> germanNames, Set<String> englishNames) {
        if (!reserve(name, germanNames, englishNames)) {
            throw new IllegalArgumentException("LOCALIZED_NAME_OVERFLOW_SERIES_COLLISION");
        }
        return name;
    }

    /**
     * Reserves both languages together or neither, so a name whose English form is free but whose
     * German form is taken leaves both sets unchanged.
     */
    private static boolean reserve(
            LocalizedText name, Set<String> germanNames, Set<String> englishNames) {
        String germanKey = key(name.german());
        String englishKey = key(name.english());
        if (germanNames.contains(germanKey) || englishNames.contains(englishKey)) return false;
        germanNames.add(germanKey);
        englishNames.add(englishKey);
        return true;
    }

    /**
     * Hashes every request field under a versioned tag so the start index depends only on the seed
     * and the request, not on list order or on other requests.
     */
    private static int choiceIndex(long seed, Request request, int poolSize) {
        String digest = new CanonicalSha256("dtc-road-network:localized-name-choice:v2")
                .put(seed).put(request.stableId()).put(request.kind().name())
                .put(request.biomeId())
                .put(request.cityReference().isPresent())
                .put(request.cityReference().orElse("")).finish();
        // Reads the first 8 hex digits as an unsigned 32-bit value and reduces it unsigned; e.g. a
        // digest starting "0000012c" gives 300, and 300 mod 96 = 12.
        return Integer.remainderUnsigned(Integer.parseUnsignedInt(digest.substring(0, 8), 16), poolSize);
    }

    /**
     * Builds the 96-name natural-city pool, qualifier-major: the first 12 entries are the bare
     * bases, so a capital's name also blocks the matching unqualified natural-city name.
     */
    private static List<LocalizedText> qualifiedCityNames(String biomeId) {
        List<LocalizedText> bases = cityBases(biomeId);
        List<Qualifier> qualifiers = List.of(
                new Qualifier("", ""), new Qualifier("Neu", "New "),
                new Qualifier("Alt", "Old "), new Qualifier("Ober", "Upper "),
                new Qualifier("Unter", "Lower "), new Qualifier("Nord", "North "),
                new Qualifier("Süd", "South "), new Qualifier("Klein", "Little "));
        List<LocalizedText> pool = new ArrayList<>(bases.size() * qualifiers.size());
        // Example: qualifier Neu/"New " with base Tannenberg/Firhill yields "Neutannenberg" and
        // "New Firhill".
        for (Qualifier qualifier : qualifiers) {
            for (LocalizedText base : bases) {
                pool.add(pair(germanCompound(qualifier.german(), base.german()),
                        qualifier.english() + base.english()));
            }
        }
        // Guards the fixed size that MAX_AUTHENTIC_CITIES_PER_BIOME promises; editing a base list
        // without keeping 12 pairs per biome fails here at plan time.
        if (pool.size() != MAX_AUTHENTIC_CITIES_PER_BIOME) {
            throw new IllegalStateException("invalid authentic city-name pool");
        }
        return List.copyOf(pool);
    }

    /**
     * Each list alternates German and English, giving 12 pairs per biome; capitals draw directly
     * from these 12, so a biome supports at most 12 capitals.
     */
    private static List<LocalizedText> cityBases(String biomeId) {
        return switch (biomeId) {
            case "b7_biomes:pine_forest" -> names(
                    "Tannenberg","Firhill","Kiefernhain","Pinegrove","Fichtenau","Sprucemeadow",
                    "Hohenforst","Highwood","Falkenried","Falconmoor","Silberwald","Silverwood",
                    "Waldbrück","Forestbridge","Grünfels","Greenrock","Eichenfurt","Oakford",
                    "Kronenbach","Crownbrook","Forstheim","Foresthome","Tannenrode","Firstead");
            case "b7_biomes:burnt_forest" -> names(
                    "Aschenhain","Ashgrove","Schwarzforst","Blackwood","Rabenfels","Ravenrock",
                    "Kohlenfurt","Coalford","Dunkelried","Darkmoor","Brandheide","Emberheath",
                    "Aschenbrück","Ashbridge","Glutberg","Emberhill","Rauchfurt","Smokeford",
                    "Schieferhain","Shalegrove","Finsterau","Duskmeadow","Brandfurt","Emberford");
            case "b7_biomes:desert" -> names(
                    "Dünenfels","Dunerock","Sonnenfurt","Sunford","Oasenheim","Oasishaven",
                    "Sandhafen","Sandhaven","Trockental","Dryvale","Goldquell","Goldspring",
                    "Morgenfels","Dawnrock","Rotklamm","Redgorge","Steinbrunn","Stonewell",
                    "Weitfeld","Widefield","Salzfurt","Saltford","Windfels","Windrock");
            case "b7_biomes:snow" -> names(
                    "Winterberg","Winterhill","Frosthafen","Frosthaven","Schneefeld","Snowfield",
                    "Eisfurt","Iceford","Nordwacht","Northwatch","Weißtal","Whitevale",
                    "Kaltbrunn","Coldspring","Tannenfels","Firrock","Winterau","Wintermeadow",
                    "Silberpass","Silverpass","Eisbach","Icebrook","Hochwinter","Highwinter");
            case "b7_biomes:radioactive_wasteland" -> names(
                    "Hoffnungsau","Hopehaven","Graufeld","Greyfield","Grenzwacht","Borderwatch",
                    "Stillhain","Stillgrove","Aschmark","Ashmarch","Brückenfeld","Bridgefield",
                    "Steinmark","Stonemarch","Morgenau","Dawnmeadow","Hoffnungsfeld","Hopefield",
                    "Klarquell","Clearspring","Fernwacht","Farwatch","Grünquell","Greenspring");
            default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
        };
    }

    /**
     * Six candidates per city, each built from the city's already selected German and English
     * names.
     */
    private static List<LocalizedText> approachNames(LocalizedText city) {
        return names(
                "Zubringer " + city.german(), city.english() + " Approach",
                "Stadtring " + city.german(), city.english() + " Ring Road",
                "Hauptzufahrt " + city.german(), city.english() + " Main Approach",
                "Torstraße " + city.german(), city.english() + " Gate Road",
                "Landweg " + city.german(), city.english() + " Country Link",
                "Verbindungsstraße " + city.german(), city.english() + " Link Road");
    }

    /**
     * Twelve German/English street pairs per biome; once they are taken, streets in that biome
     * fall back to the biome's ring series.
     */
    private static List<LocalizedText> streetNames(String biomeId) {
        return switch (biomeId) {
            case "b7_biomes:pine_forest" -> names("Tannenweg","Fir Lane","Kiefernstraße","Pine Street",
                    "Forstweg","Forest Road","Fichtenallee","Spruce Avenue","Waldstraße","Woodland Street",
                    "Jägerpfad","Hunter's Path","Kronenweg","Canopy Lane","Mühlenweg","Mill Lane",
                    "Eichenallee","Oak Avenue","Harzweg","Harz Road","Silberforststraße","Silverwood Road",
                    "Falkenweg","Falcon Lane");
            case "b7_biomes:burnt_forest" -> names("Aschenweg","Ash Lane","Rabenstraße","Raven Street",
                    "Kohlenweg","Coal Road","Schiefergasse","Shale Lane","Schwarzforstweg","Blackwood Road",
                    "Alte Forststraße","Old Forest Road","Brandheideweg","Emberheath Road","Dunkelweg","Dark Lane",
                    "Rauchhangstraße","Smokehill Road","Rußgasse","Soot Lane","Steinbruchweg","Quarry Road",
                    "Wachturmstraße","Watchtower Road");
            case "b7_biomes:desert" -> names("Dünenweg","Dune Road","Oasenallee","Oasis Avenue",
                    "Sonnenstraße","Sun Street","Karawanenweg","Caravan Road","Salzweg","Salt Road",
                    "Sandsteinweg","Sandstone Lane","Quellenstraße","Spring Street","Morgenallee","Dawn Avenue",
                    "Windweg","Wind Road","Felsenstraße","Rock Street","Palmenallee","Palm Avenue",
                    "Weitblickstraße","Longview Road");
            case "b7_biomes:snow" -> names("Winterweg","Winter Road","Froststraße","Frost Street",
                    "Schneefeldweg","Snowfield Road","Nordallee","North Avenue","Eisbachweg","Icebrook Road",
                    "Bergpassstraße","Mountain Pass Road","Weißtalweg","Whitevale Road","Kaltbrunnweg","Coldspring Road",
                    "Silberweg","Silver Lane","Nordlichtallee","Northern Lights Avenue","Gletscherweg","Glacier Road",
                    "Winterhafenstraße","Winterhaven Street");
            case "b7_biomes:radioactive_wasteland" -> names("Grenzstraße","Border Road","Aschmarkweg","Ashmarch Road",
                    "Steinmarkweg","Stonemarch Road","Wachtstraße","Watch Street","Pionierallee","Pioneer Avenue",
                    "Hoffnungsweg","Hope Road","Klarquellstraße","Clearspring Street","Westtorstraße","Westgate Street",
                    "Werkstraße","Works Road","Bunkerstraße","Bunker Road","Graufeldweg","Greyfield Road",
                    "Siedlerweg","Settlers' Road");
            default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
        };
    }

    /**
     * Six viewpoint pairs per biome before the lookout overflow series takes over.
     */
    private static List<LocalizedText> viewpointNames(String biomeId) {
        return switch (biomeId) {
            case "b7_biomes:pine_forest" -> names("Tannenblick","Fir View","Falkenhöhe","Falcon Heights",
                    "Forstwarte","Forest Lookout","Kronenblick","Canopy View","Waldhöhe","Woodland Heights",
                    "Silberwarte","Silver Lookout");
            case "b7_biomes:burnt_forest" -> names("Aschenblick","Ash View","Rabenhöhe","Raven Heights",
                    "Brandwarte","Ember Lookout","Schieferblick","Shale View","Dunkelhöhe","Darkwood Heights",
                    "Rauchwarte","Smoke Lookout");
            case "b7_biomes:desert" -> names("Dünenblick","Dune View","Sonnenhöhe","Sun Heights",
                    "Oasenwarte","Oasis Lookout","Weitblick","Long View","Windhöhe","Wind Heights",
                    "Morgenwarte","Dawn Lookout");
            case "b7_biomes:snow" -> names("Winterblick","Winter View","Frosthöhe","Frost Heights",
                    "Nordwarte","North Lookout","Eisblick","Ice View","Schneehöhe","Snow Heights",
                    "Frostwarte","Frost Lookout");
            case "b7_biomes:radioactive_wasteland" -> names("Grenzblick","Border View",
                    "Fernwarte","Far Lookout","Grauhöhe","Grey Heights","Morgenblick","Dawn View",
                    "Steinwarte","Stone Lookout","Klarblick","Clear View");
            default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
        };
    }

    /**
     * Six trail pairs per biome before the trail overflow series takes over.
     */
    private static List<LocalizedText> trailNames(String biomeId) {
        return switch (biomeId) {
            case "b7_biomes:pine_forest" -> names("Tannenpfad","Fir Trail","Kronensteig","Canopy Trail",
                    "Falkenpfad","Falcon Trail","Forststeig","Forest Trail",
                    "Silberwaldpfad","Silverwood Trail","Eichensteig","Oak Trail");
            case "b7_biomes:burnt_forest" -> names("Aschenpfad","Ash Trail","Rabensteig","Raven Trail",
                    "Schieferpfad","Shale Trail","Glutsteig","Ember Trail",
                    "Rauchpfad","Smoke Trail","Steinbruchsteig","Quarry Trail");
            case "b7_biomes:desert" -> names("Dünenpfad","Dune Trail","Oasensteig","Oasis Trail",
                    "Karawanenpfad","Caravan Trail","Salzsteig","Salt Trail",
                    "Felsenpfad","Rock Trail","Morgensteig","Dawn Trail");
            case "b7_biomes:snow" -> names("Winterpfad","Winter Trail","Froststeig","Frost Trail",
                    "Nordpfad","North Trail","Gletschersteig","Glacier Trail",
                    "Eisbachpfad","Icebrook Trail","Silberpasssteig","Silverpass Trail");
            case "b7_biomes:radioactive_wasteland" -> names(
                    "Grenzpfad","Border Trail","Fernwachtsteig","Farwatch Trail",
                    "Steinmarkpfad","Stonemarch Trail","Hoffnungssteig","Hope Trail",
                    "Graufeldpfad","Greyfield Trail","Klarquellsteig","Clearspring Trail");
            default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
        };
    }

    /**
     * Turns an alternating German, English argument list into pairs; an odd or empty list is
     * rejected so the pairing cannot shift.
     */
    private static List<LocalizedText> names(String... germanEnglishPairs) {
        if (germanEnglishPairs.length == 0 || germanEnglishPairs.length % 2 != 0) {
            throw new IllegalArgumentException("invalid localized name pool");
        }
        List<LocalizedText> names = new ArrayList<>(germanEnglishPairs.length / 2);
        for (int index = 0; index < germanEnglishPairs.length; index += 2) {
            names.add(pair(germanEnglishPairs[index], germanEnglishPairs[index + 1]));
        }
        return List.copyOf(names);
    }

    private static LocalizedText pair(String german, String english) {
        return new LocalizedText(german, english);
    }

    /**
     * An empty qualifier leaves the base unchanged; otherwise the base's first code point is
     * lowercased so the two parts read as one word.
     */
    private static String germanCompound(String qualifier, String base) {
        if (qualifier.isEmpty()) return base;
        // Measures the first character in code points, not chars, so a leading surrogate pair is
        // never split.
        int firstEnd = base.offsetByCodePoints(0, 1);
        return qualifier + base.substring(0, firstEnd).toLowerCase(Locale.ROOT)
                + base.substring(firstEnd);
    }

    /**
     * Shared by the Request and Entry constructors, so both reject any biome id missing from the
     * display-name table.
     */
    private static LocalizedText requireBiome(String biomeId) {
        LocalizedText result = BIOME_DISPLAY_NAMES.get(biomeId);
        if (result == null) throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
        return result;
    }

    /**
     * Lower numbers claim names first; trails (6) come before viewpoints (7) even though the enum
     * declares them the other way round.
     */
    private static int priority(Kind kind) {
        return switch (kind) {
            case CAPITAL -> 0;
            case NATURAL_CITY -> 1;
            case INTERREGIONAL_HIGHWAY -> 2;
            case REGIONAL_ROAD -> 3;
            case CITY_APPROACH -> 4;
            case LOCAL_STREET -> 5;
            case TRAIL -> 6;
            case VIEWPOINT -> 7;
        };
    }

    /**
     * Locale.ROOT keeps the lowercasing the same on every machine, independent of the default
     * locale, so uniqueness and roots do not vary by system.
     */
    private static String key(String text) { return text.toLowerCase(Locale.ROOT); }

    /**
     * The entry count is hashed before the entry digests, and the list must already be in stableId
     * order for the root to match across create and reopen.
     */
    private static String calculateRoot(long worldSeed, List<Entry> entries) {
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:localized-name-plan:v2")
                .put((long) FORMAT_VERSION).put(worldSeed).put(entries.size());
        entries.forEach(entry -> digest.put(entry.rootSha256()));
        return digest.finish();
    }

    private record Qualifier(String german, String english) {}

    /**
     * scope is "WORLD" for road numbers, the city's stableId for approaches and the biome id for
     * the other overflowing kinds.
     */
    private record SeriesKey(Kind kind, String scope) {}

    private record OverflowSeries(String german, String english) {}
}
