/*
 * Gives each requested target a German display name that depends only on the world seed and the
 * target's stable id, kind and biome, and seals the results with a SHA-256 root. plan() first
 * orders the requests by stable id. It then hashes each request to pick a biome-specific prefix
 * and a kind-specific suffix, and appends a Roman numeral when a base name repeats. Plan.create
 * sorts the entries and computes the root over them. The Plan constructor then re-checks budget,
 * uniqueness and root, so any Plan built directly must carry the root that calculateRoot gives for
 * its sorted entries.
 */
package com.ixnovik.roadnetwork.naming;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Builds unique German display names for named targets, derived
 * deterministically from the world seed, the target's stable id, kind and biome.
 */
public final class DeterministicNamePlanner {
    /**
     * Upper bound on the UTF-8 size of one text value; LocalizedNamePlanCodec uses the same limit
     * for every length-prefixed string it writes or reads.
     */
    public static final int MAX_TEXT_UTF8_BYTES = 1024;
    public static final int MAX_DISPLAY_NAME_CODE_POINTS = 96;
    /**
     * Both Request and Entry treat the keys of this map as the set of accepted biome ids, and
     * Entry requires its biome display name to equal the value stored here.
     */
    public static final Map<String, String> BIOME_DISPLAY_NAMES = Map.of(
            "b7_biomes:pine_forest", "Kiefernwald",
            "b7_biomes:burnt_forest", "Verbrannter Wald",
            "b7_biomes:desert", "Wüste",
            "b7_biomes:snow", "Schneeland",
            "b7_biomes:radioactive_wasteland", "Radioaktives Ödland");
    public static final int MAX_TARGETS = 16_384;

    /**
     * Matches a namespace:path token only when it is not embedded in a longer token, because the
     * lookbehind and lookahead forbid neighbouring id characters; for example "Wald
     * b7_biomes:desert" contains a match, so the text is rejected.
     */
    private static final Pattern RAW_RESOURCE_ID = Pattern.compile(
            "(?<![A-Za-z0-9_.-])[a-z0-9_.-]+:[a-z0-9_./-]+(?![A-Za-z0-9_./-])");

    public enum Kind {CAPITAL, NATURAL_CITY, ROAD, VIEWPOINT}

    /**
     * Requests are ordered by stable id alone, so two requests with the same id but a different
     * kind or biome compare as equal.
     */
    public record Request(String stableId, Kind kind, String biomeId)
            implements Comparable<Request> {
        public Request {
            requireIdentifier(stableId, "stable target id");
            Objects.requireNonNull(kind);
            if (!BIOME_DISPLAY_NAMES.containsKey(biomeId)) {
                throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
            }
        }
        @Override public int compareTo(Request other) { return stableId.compareTo(other.stableId); }
    }

    public record Entry(
            String stableId,
            Kind kind,
            String displayName,
            String biomeId,
            String biomeDisplayName)
            implements Comparable<Entry> {
        public Entry {
            requireIdentifier(stableId, "stable target id");
            Objects.requireNonNull(kind, "kind");
            requireCanonicalDisplayText(displayName, "display name");
            if (!BIOME_DISPLAY_NAMES.containsKey(biomeId)) {
                throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
            }
            if (!BIOME_DISPLAY_NAMES.get(biomeId).equals(biomeDisplayName)) {
                throw new IllegalArgumentException("BIOME_DISPLAY_NAME_MISMATCH");
            }
        }
        @Override public int compareTo(Entry other) { return stableId.compareTo(other.stableId); }
    }

    public record Plan(long worldSeed, List<Entry> entries, String rootSha256) {
        public Plan {
            Objects.requireNonNull(entries, "entries");
            if (entries.isEmpty() || entries.size() > MAX_TARGETS) {
                throw new IllegalArgumentException("NAME_TARGET_BUDGET");
            }
            // The entries are sorted by stable id before the checks, so the root and the stored
            // list do not depend on the caller's order; the resulting list is unmodifiable.
            List<Entry> canonical = entries.stream().sorted().toList();
            Set<String> ids = new HashSet<>();
            Set<String> names = new HashSet<>();
            for (Entry entry : canonical) {
                Objects.requireNonNull(entry, "entry");
                if (!ids.add(entry.stableId())) {
                    throw new IllegalArgumentException("DUPLICATE_NAME_TARGET");
                }
                // Display names must be unique ignoring case under Locale.ROOT, so "Harzfurt" and
                // "harzfurt" count as duplicates.
                if (!names.add(entry.displayName().toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("DUPLICATE_DISPLAY_NAME");
                }
            }
            // The root is recomputed from the sorted list and must equal the supplied value
            // exactly, which ties every field of every entry to rootSha256.
            if (!calculateRoot(worldSeed, canonical).equals(rootSha256)) {
                throw new IllegalArgumentException("NAME_PLAN_ROOT_MISMATCH");
            }
            entries = canonical;
        }

        public static Plan create(long worldSeed, Collection<Entry> entries) {
            Objects.requireNonNull(entries, "entries");
            // The root is computed over the same sorted order that the constructor will recompute,
            // so this path always passes the root check.
            List<Entry> canonical = entries.stream().sorted().toList();
            return new Plan(worldSeed, canonical, calculateRoot(worldSeed, canonical));
        }

        /**
         * Looks the id up with a linear scan, so each call costs time proportional to the number
         * of entries.
         */
        public Entry require(String stableId) {
            return entries.stream()
                    .filter(entry -> entry.stableId().equals(stableId))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException("UNKNOWN_NAMED_TARGET"));
        }
    }

    public Plan plan(long worldSeed, Collection<Request> requests) {
        Objects.requireNonNull(requests);
        if (requests.isEmpty() || requests.size() > MAX_TARGETS) {
            throw new IllegalArgumentException("NAME_TARGET_BUDGET");
        }
        // The TreeMap orders requests by stable id, which fixes the order in which repeated base
        // names are numbered; a null request or a second request with the same id is reported as
        // DUPLICATE_NAME_TARGET.
        TreeMap<String, Request> ordered = new TreeMap<>();
        for (Request request : requests) {
            if (request == null || ordered.put(request.stableId(), request) != null) {
                throw new IllegalArgumentException("DUPLICATE_NAME_TARGET");
            }
        }

        Map<String, Integer> occurrences = new LinkedHashMap<>();
        List<Entry> entries = new ArrayList<>(ordered.size());
        for (Request request : ordered.values()) {
            String base = baseName(worldSeed, request);
            // Counts are keyed by the lowercased base name. For three ids that hash to "Harzfurt",
            // the lowest id keeps "Harzfurt", the next gets "Harzfurt II" and the third gets
            // "Harzfurt III".
            int count = occurrences.merge(base.toLowerCase(Locale.ROOT), 1, Integer::sum);
            String display = count == 1 ? base : base + " " + roman(count);
            entries.add(new Entry(request.stableId(), request.kind(), display,
                    request.biomeId(), BIOME_DISPLAY_NAMES.get(request.biomeId())));
        }
        return Plan.create(worldSeed, entries);
    }

    private static String baseName(long worldSeed, Request request) {
        String[] first = firstParts(request.biomeId());
        String[] second = secondParts(request.kind());
        // The hash is domain-separated and covers the seed, id, kind name and biome, so changing
        // any of them can change the chosen parts.
        String choices = new CanonicalSha256("dtc-road-network:name-choice:v1")
                .put(worldSeed)
                .put(request.stableId())
                .put(request.kind().name())
                .put(request.biomeId())
                .finish();
        // The first 8 hex characters are read as an unsigned 32-bit value and reduced modulo the
        // prefix count. For example, "0000000c" gives 12, 12 mod 5 is 2, and in pine forest the
        // prefix is "Fichten".
        int firstIndex = Integer.remainderUnsigned(
                Integer.parseUnsignedInt(choices.substring(0, 8), 16), first.length);
        // The next 8 hex characters choose the suffix independently, so each biome and kind pair
        // has 5 × 5 = 25 base names.
        int secondIndex = Integer.remainderUnsigned(
                Integer.parseUnsignedInt(choices.substring(8, 16), 16), second.length);
        return first[firstIndex] + second[secondIndex];
    }

    private static String[] firstParts(String biomeId) {
        return switch (biomeId) {
            case "b7_biomes:pine_forest" -> new String[]{
                    "Tannen", "Harz", "Fichten", "Nord", "Wald"};
            case "b7_biomes:burnt_forest" -> new String[]{
                    "Aschen", "Glut", "Brand", "Kohlen", "Rauch"};
            case "b7_biomes:desert" -> new String[]{
                    "Dünen", "Sonnen", "Oasen", "Sand", "Wüsten"};
            case "b7_biomes:snow" -> new String[]{
                    "Frost", "Eis", "Winter", "Schnee", "Nordlicht"};
            case "b7_biomes:radioactive_wasteland" -> new String[]{
                    "Gamma", "Neon", "Fallout", "Isotop", "Sperr"};
            default -> throw new IllegalArgumentException("UNKNOWN_DTC_BIOME");
        };
    }

    private static String[] secondParts(Kind kind) {
        return switch (kind) {
            case NATURAL_CITY -> new String[]{"furt", "feld", "hain", "brück", "tal"};
            case ROAD -> new String[]{"route", "achse", "pass", "ring", "linie"};
            case VIEWPOINT -> new String[]{"blick", "höhe", "warte", "kanzel", "grat"};
            case CAPITAL -> new String[]{"hafen", "wacht", "burg", "heim", "krone"};
        };
    }

    /**
     * Counts outside 2 to 3999 are returned as decimal digits, so a 4000th repeat of one base name
     * is suffixed "4000".
     */
    private static String roman(int value) {
        if (value < 2 || value > 3999) {
            return Integer.toString(value);
        }
        int[] numbers = {1000, 900, 500, 400, 100, 90, 50, 40, 10, 9, 5, 4, 1};
        String[] symbols = {
                "M", "CM", "D", "CD", "C", "XC", "L", "XL", "X", "IX", "V", "IV", "I"};
        StringBuilder output = new StringBuilder();
        for (int index = 0; index < numbers.length; index++) {
            // The loop subtracts greedily from largest to smallest: 14 takes X (leaving 4), then
            // IV, giving "XIV".
            while (value >= numbers[index]) {
                output.append(symbols[index]);
                value -= numbers[index];
            }
        }
        return output.toString();
    }

    static void requireIdentifier(String value, String description) {
        // Requires a namespace:path shape of at most 256 chars, with lowercase letters, digits,
        // '_', '.' and '-' on both sides and '/' also allowed after the colon.
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid " + description);
        }
    }

    static void requireCanonicalDisplayText(String value, String description) {
        // Display text must be non-blank and at most 1024 UTF-8 bytes and 96 code points. It must
        // contain no ISO control characters, already be in NFKC form, have no leading or trailing
        // whitespace, and contain no raw resource-id token.
        if (value == null || value.isBlank()
                || value.getBytes(StandardCharsets.UTF_8).length
                > MAX_TEXT_UTF8_BYTES
                || value.codePointCount(0, value.length()) > MAX_DISPLAY_NAME_CODE_POINTS
                || value.codePoints().anyMatch(Character::isISOControl)
                || !Normalizer.isNormalized(value, Normalizer.Form.NFKC)
                || !value.equals(value.strip())
                || RAW_RESOURCE_ID.matcher(value).find()) {
            throw new IllegalArgumentException("Invalid " + description);
        }
    }

    /**
     * The hash covers the seed, the entry count and then five fields per entry in list order, so
     * the same entries in a different order give a different root; callers pass the sorted list.
     */
    private static String calculateRoot(long worldSeed, List<Entry> entries) {
        CanonicalSha256 root = new CanonicalSha256("dtc-road-network:name-plan:v1")
                .put(worldSeed)
                .put(entries.size());
        entries.forEach(entry -> root.put(entry.stableId())
                .put(entry.kind().name())
                .put(entry.displayName())
                .put(entry.biomeId())
                .put(entry.biomeDisplayName()));
        return root.finish();
    }
}
