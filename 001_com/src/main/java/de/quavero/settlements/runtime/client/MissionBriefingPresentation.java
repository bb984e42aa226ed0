/*
 * Builds translation keys and text for trader mission briefings, POI names and tier labels,
 * preferring the most specific key the loaded language provides. descriptionKey may return a
 * composite marker instead of a real key, and text turns that marker back into the POI story and
 * the objective list joined by a blank line, so keys from descriptionKey should be rendered
 * through text.
 */
package de.quavero.settlements.runtime.client;

import java.util.Locale;
import java.util.Set;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

final class MissionBriefingPresentation {
    static final Set<String> REVIEWED_POIS = Set.of("cabin_01", "cabin_06", "coffee_shop_02", "diner1", "gas_station_01", "haus1", "haus2", "mediumhouse", "warehouse1");
    static final Set<String> REVIEWED_TYPES = Set.of("FETCH_SUPPLIES", "FETCH_MEDICAL", "FETCH_TOOLS", "CLEAR", "CLEAR_AND_FETCH");

    private static final String ZUSAMMEN = "#b7_auftrag|";
    private static final String BRIEFING = "gui.b7_settlements.trader.mission_briefing.";
    private static final String BESCHREIBUNG = "gui.b7_settlements.trader.mission_description.";
    private static final String ZIELE = "gui.b7_settlements.trader.mission_objectives.";
    private static final String NAME = "poi.b7_settlements.";
    private static final String GESCHICHTE = "poi_story.b7_settlements.";

    private MissionBriefingPresentation() {
    }

    /**
     * Tries, in order, a briefing key for the POI and type, then a composite marker when both a
     * story key and an objectives key exist, then the generic description key. Example: poiId
     * b7_settlements:diner1 with type CLEAR first checks
     * gui.b7_settlements.trader.mission_briefing.diner1.clear.
     */
    static String descriptionKey(String poiId, String type) {
        var musterId = nativePoiId(poiId);
        var musterTyp = type.toLowerCase(Locale.ROOT);
        var details = BRIEFING + musterId + "." + musterTyp;
        if (vorhanden(details)) {
            return details;
        }
        if (vorhanden(GESCHICHTE + musterId) && vorhanden(ZIELE + musterTyp)) {
            return ZUSAMMEN + musterId + "|" + musterTyp;
        }
        return BESCHREIBUNG + musterTyp;
    }

    static String poiNameKey(String poiId) {
        var name = NAME + nativePoiId(poiId);
        return vorhanden(name) ? name : "";
    }

    static String trackerDescriptionKey(String poiId, String type, String state) {
        // States after the objective is done point to the return instructions; other states use
        // the objectives key when present, else the description key.
        return switch (state.toUpperCase(Locale.ROOT)) {
            case "OBJECTIVE_COMPLETE", "RETURN_TO_TRADER", "REWARD_AVAILABLE" ->
                    "gui.b7_settlements.trader.mission_return_instructions";
            default -> {
                var zielTyp = type.toLowerCase(Locale.ROOT);
                yield vorhanden(ZIELE + zielTyp) ? ZIELE + zielTyp : BESCHREIBUNG + zielTyp;
            }
        };
    }

    static Component poiName(String poiId) {
        var key = poiNameKey(poiId);
        // Without a name key, the path after the namespace is shown in readable form through
        // lesbar.
        return key.isEmpty() ? Component.literal(lesbar(nativePoiId(poiId))) : Component.translatable(key);
    }

    private static String nativePoiId(String raw) {
        if (raw == null) {
            return "";
        }
        var separator = raw.indexOf(':');
        // Strips everything up to the first colon, so a namespaced id and a bare path give the
        // same key part.
        return separator >= 0 ? raw.substring(separator + 1) : raw;
    }

    static MutableComponent text(String key) {
        if (key == null || !key.startsWith(ZUSAMMEN)) {
            return Component.translatable(key);
        }
        // The split limit of 2 keeps everything after the second '|' in the type part; a marker
        // with no further '|' is passed to translatable unchanged.
        var parts = key.substring(ZUSAMMEN.length()).split("\\|", 2);
        if (parts.length != 2) {
            return Component.translatable(key);
        }
        return Component.translatable(GESCHICHTE + parts[0]).append("\n\n").append(Component.translatable(ZIELE + parts[1]));
    }

    static MutableComponent stufe(String tier) {
        // A tier such as T3 becomes the short tier key with argument 3 when that key exists;
        // anything else is shown literally.
        if (tier != null && tier.length() >= 2 && tier.charAt(0) == 'T' && vorhanden("gui.b7_settlements.trader.tier_short")) {
            return Component.translatable("gui.b7_settlements.trader.tier_short", tier.substring(1));
        }
        return Component.literal(tier == null ? "" : tier);
    }

    static int kopfStufeX() {
        return vorhanden("gui.b7_settlements.trader.tier_short") ? 84 : 74;
    }


    /**
     * Turns a path into title-case words: dtc_gas_station_t2 loses the dtc_ prefix and the
     * trailing _t2, then gives Gas Station; '_' and '/' both start a new word.
     */
    static String lesbar(String path) {
        var value = path.startsWith("dtc_") ? path.substring(4) : path;
        value = value.replaceFirst("_t[0-9]$", "");
        var result = new StringBuilder(value.length());
        var newWord = true;
        for (var index = 0; index < value.length(); index++) {
            var character = value.charAt(index);
            if (character == '_' || character == '/') {
                result.append(' ');
                newWord = true;
            } else {
                result.append(newWord ? Character.toUpperCase(character) : character);
                newWord = false;
            }
        }
        return result.toString();
    }

    private static boolean vorhanden(String key) {
        // A missing language instance or a failing lookup counts as absent, so callers fall back
        // to the generic keys.
        try {
            return Language.getInstance().has(key);
        } catch (RuntimeException | LinkageError ignored) {
            return false;
        }
    }
}
