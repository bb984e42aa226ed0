package com.ixnovik.roadnetwork.corridor;

import com.ixnovik.roadnetwork.roadsign.RoadSignContent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

/**
 * Player-facing names for corridor road signs.
 */
public final class CorridorSignage {

    /**
     * Index 0 feeds the city-name methods and index 1 the region and biome methods.
     */
    private static final Map<String, String[]> NAMES = Map.of(
            "pine-forest", new String[]{"Kiefernwald", "Kiefernwald"},
            "snow", new String[]{"Schneegebiet", "Schneegebiet"},
            "desert", new String[]{"Wüste", "Wüste"},
            "burnt-forest", new String[]{"Verbrannter Wald", "Verbrannter Wald"},
            "radioactive-wasteland", new String[]{"Radioaktives Ödland", "Radioaktives Ödland"});

    /**
     * Keys mirror NAMES; localizedCityName looks the English name up only for keys found there.
     */
    private static final Map<String, String> ENGLISH = Map.of(
            "pine-forest", "Pine Forest",
            "snow", "Snowlands",
            "desert", "Desert",
            "burnt-forest", "Burnt Forest",
            "radioactive-wasteland", "Radioactive Wasteland");

    /** Maximum number of characters on one sign line. */
    private static final int SIGN_LINE_CHARS = 15;

    /** Splits a name into exactly 3 sign lines: each " / " part is word-wrapped,
     *  a word longer than a line is cut hard, surplus text is dropped and
     *  missing lines are left empty. */
    static String[] nameLines(String name) {
        List<String> lines = new ArrayList<>(3);
        // Each " / " part starts a fresh line, and at most 3 lines are ever collected.
        for (String part : name.split(" / ")) {
            String rest = part.trim();
            while (!rest.isEmpty() && lines.size() < 3) {
                if (rest.length() <= SIGN_LINE_CHARS) {
                    lines.add(rest);
                    break;
                }
                int split = rest.lastIndexOf(' ', SIGN_LINE_CHARS);
                // With that fallback the line can be longer than SIGN_LINE_CHARS. For example, an
                // 18-letter first word followed by a space is kept whole.
                if (split <= 0) {
                    // No space within the line width: break at the first space instead.
                    split = rest.indexOf(' ');
                }
                if (split <= 0) {
                    // No space at all: cut hard at 15 characters and continue with the remainder.
                    lines.add(rest.substring(0, SIGN_LINE_CHARS));
                    rest = rest.substring(SIGN_LINE_CHARS).trim();
                } else {
                    lines.add(rest.substring(0, split));
                    rest = rest.substring(split + 1).trim();
                }
            }
        }
        while (lines.size() < 3) {
            lines.add("");
        }
        return lines.subList(0, 3).toArray(new String[0]);
    }

    /**
     * Volatile so that a lookup bound on one thread is seen by others. The default resolves
     * nothing, leaving every id to the parsing below.
     */
    private static volatile Function<String, Optional<CorridorNetwork.SettlementEntry>> settlements =
            id -> Optional.empty();

    private CorridorSignage() {
    }

    static void bindSettlements(Function<String, Optional<CorridorNetwork.SettlementEntry>> lookup) {
        settlements = lookup;
    }

    public static String cityName(String cityId) {
        // A settlement match wins over all id parsing and is retried at every recursion level.
        Optional<CorridorNetwork.SettlementEntry> entry = settlements.apply(cityId);
        if (entry.isPresent()) {
            return entry.orElseThrow().name();
        }
        if (cityId.startsWith("network:")) {
            // network:a->b — show both endpoints, each resolved recursively.
            String road = cityId.substring("network:".length());
            int arrow = road.indexOf("->");
            // With the arrow at index 0, the plain-arrow branch takes over. "network:->b" then
            // shows "? / " plus b's name, unless a settlement exists for the empty id.
            if (arrow > 0) {
                return cityName(road.substring(0, arrow)) + " / " + cityName(road.substring(arrow + 2));
            }
            return cityName(road);
        }
        if (cityId.contains("->")) {
            // Splits at the first arrow; further arrows on the right resolve recursively, so
            // a->b->c yields three names.
            int arrow = cityId.indexOf("->");
            return cityName(cityId.substring(0, arrow)) + " / " + cityName(cityId.substring(arrow + 2));
        }
        if (cityId.startsWith("feeder:") || cityId.startsWith("link:")) {
            // Name what follows the prefix; a capital's trailing ":<suffix>" is dropped.
            String rest = cityId.substring(cityId.indexOf(':') + 1);
            int colon = rest.lastIndexOf(':');
            // "feeder:capital-desert:2" resolves "capital-desert", giving "Wüste". Without the
            // capital prefix the colon stays part of the name.
            return cityName(colon > 0 && rest.startsWith("capital-") ? rest.substring(0, colon) : rest);
        }
        // Unknown keys are prettified: "old_mill-road" becomes "Old mill road".
        String key = cityId.startsWith("capital-") ? cityId.substring("capital-".length()) : cityId;
        String[] names = NAMES.get(key);
        return names == null ? prettify(key) : names[0];
    }

    /**
     * The same name as {@link #cityName}, but known region names are paired
     * with their English variant through {@link RoadSignContent#pair}, and a
     * joined id pairs both of its parts.
     */
    public static String localizedCityName(String cityId) {
        Optional<CorridorNetwork.SettlementEntry> entry = settlements.apply(cityId);
        if (entry.isPresent()) {
            return entry.orElseThrow().name();
        }
        if (cityId.startsWith("network:")) {
            String road = cityId.substring("network:".length());
            int arrow = road.indexOf("->");
            return arrow > 0
                    ? joined(road.substring(0, arrow), road.substring(arrow + 2))
                    : localizedCityName(road);
        }
        if (cityId.contains("->")) {
            int arrow = cityId.indexOf("->");
            return joined(cityId.substring(0, arrow), cityId.substring(arrow + 2));
        }
        if (cityId.startsWith("feeder:") || cityId.startsWith("link:")) {
            String rest = cityId.substring(cityId.indexOf(':') + 1);
            int colon = rest.lastIndexOf(':');
            return localizedCityName(colon > 0 && rest.startsWith("capital-") ? rest.substring(0, colon) : rest);
        }
        String key = cityId.startsWith("capital-") ? cityId.substring("capital-".length()) : cityId;
        String[] names = NAMES.get(key);
        return names == null
                ? prettify(key)
                : RoadSignContent.pair(names[0], ENGLISH.get(key));
    }

    /**
     * Localizes both ids and pairs their German halves and their English
     * halves, each joined by " / ".
     */
    private static String joined(String a, String b) {
        String first = localizedCityName(a);
        String second = localizedCityName(b);
        return RoadSignContent.pair(
                RoadSignContent.german(first) + " / " + RoadSignContent.german(second),
                RoadSignContent.english(first) + " / " + RoadSignContent.english(second));
    }

    /**
     * The localized region name for a city id: a known settlement maps through
     * its biome role, other ids through their optional "capital-" prefix.
     * Unknown keys fall back to {@link #prettify}.
     */
    public static String localizedRegion(String cityId) {
        Optional<CorridorNetwork.SettlementEntry> entry = settlements.apply(cityId);
        // A settlement is named by its biome role, not by its id. Prefixed or arrowed ids are not
        // parsed here.
        String key = entry.isPresent()
                ? FeederPlanner.roleKey(entry.orElseThrow().biomeRole())
                : cityId.startsWith("capital-") ? cityId.substring("capital-".length()) : cityId;
        String[] names = NAMES.get(key);
        String de = names == null ? prettify(key) : names[1];
        String en = ENGLISH.getOrDefault(key, prettify(key));
        // A German name that already ends in "gebiet" stands bare; others get "Gebiet" prepended.
        String region = de.toLowerCase(java.util.Locale.ROOT).endsWith("gebiet")
                ? de
                : "Gebiet " + de;
        return RoadSignContent.pair(region, en + " Region");
    }

    /**
     * The German biome name for a city id, resolved like {@link #localizedRegion};
     * unknown keys fall back to {@link #prettify}.
     */
    public static String biomeName(String cityId) {
        Optional<CorridorNetwork.SettlementEntry> entry = settlements.apply(cityId);
        String key = entry.isPresent()
                ? FeederPlanner.roleKey(entry.orElseThrow().biomeRole())
                : cityId.startsWith("capital-") ? cityId.substring("capital-".length()) : cityId;
        String[] names = NAMES.get(key);
        return names == null ? prettify(key) : names[1];
    }

    private static String prettify(String key) {
        String text = key.replace('-', ' ').replace('_', ' ');
        // Only the first character is upper-cased; an empty key shows as "?".
        return text.isEmpty() ? "?" : Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }

    /** Rounded distance for the sign — 10 m steps within a kilometre, km beyond. */
    public static String distanceText(double blocks) {
        if (blocks < 1000) {
            // 994 gives "990 m". Values from 995 up to below 1000 round to "1000 m" instead of
            // switching to km.
            return (Math.round(blocks / 10) * 10) + " m";
        }
        // The German locale gives a decimal comma: 2340 blocks gives "2,3 km".
        return String.format(Locale.GERMANY, "%.1f km", blocks / 1000);
    }
}
