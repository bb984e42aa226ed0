/*
 * Parses a trader catalog JSON document with Gson into a TraderCatalogDocument. read walks the
 * top-level fields and hands each element of "entries" to entry, which reads its fields through
 * string, optionalInt and map. map and plain turn the free-form objects into LinkedHashMaps, lists
 * and plain values. Required numeric fields have no default: when one is absent, object.get
 * returns null and the call on it throws NullPointerException.
 */
package de.quavero.settlements.runtime.economy;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a trader catalog document. Free-form values (component rules, analysis) keep whole numbers as
 * {@link Integer} or {@link Long}, so the component rules can compare them exactly.
 */
public final class TraderCatalogJson {
    private TraderCatalogJson() {}

    public static TraderCatalogDocument read(Reader reader) {
        JsonElement root = JsonParser.parseReader(reader);
        // A JSON null root yields no document at all; a root that is not an object makes
        // getAsJsonObject throw.
        if (root == null || root.isJsonNull()) return null;
        JsonObject object = root.getAsJsonObject();
        List<TraderCatalogEntry> entries = new ArrayList<>();
        // An absent "entries" key leaves the document's entry list null, while an empty array
        // gives an empty list, so the two cases stay distinguishable.
        JsonArray array = object.has("entries") ? object.getAsJsonArray("entries") : null;
        if (array != null) {
            for (JsonElement element : array) entries.add(entry(element.getAsJsonObject()));
        }
        return new TraderCatalogDocument(
                object.get("schemaVersion").getAsInt(),
                string(object, "currency"),
                object.has("currencyExclusive") && object.get("currencyExclusive").getAsBoolean(),
                string(object, "currencyFallback"),
                object.get("minimumNamespacesPerStock").getAsInt(),
                object.get("maximumNamespaceShare").getAsDouble(),
                array == null ? null : List.copyOf(entries));
    }

    private static TraderCatalogEntry entry(JsonObject object) {
        List<String> specializations = new ArrayList<>();
        if (object.has("specializations")) {
            object.getAsJsonArray("specializations").forEach(value -> specializations.add(value.getAsString()));
        }
        // Absent flags default to false, except active, which defaults to true. An absent
        // sellMultiplier becomes 0.0; with no sellPackagePrice either, TraderQuoteRules.terms then
        // computes a package price of floor(price * 0 * size) = 0, which disables selling.
        return new TraderCatalogEntry(
                string(object, "item"),
                string(object, "modId"),
                string(object, "displayName"),
                string(object, "category"),
                object.get("minTraderTier").getAsInt(),
                object.get("maxTraderTier").getAsInt(),
                object.get("weight").getAsInt(),
                object.get("buyBasePrice").getAsInt(),
                object.has("sellMultiplier") ? object.get("sellMultiplier").getAsDouble() : 0.0D,
                object.get("minQuantity").getAsInt(),
                object.get("maxQuantity").getAsInt(),
                object.has("guaranteed") && object.get("guaranteed").getAsBoolean(),
                object.has("rotating") && object.get("rotating").getAsBoolean(),
                string(object, "rarity"),
                List.copyOf(specializations),
                map(object, "componentRules"),
                !object.has("active") || object.get("active").getAsBoolean(),
                map(object, "analysis"),
                optionalInt(object, "sellPackageSize"),
                optionalInt(object, "sellPackagePrice"));
    }

    /**
     * An absent key or a JSON null gives null; numbers and booleans come back as their text.
     */
    private static String string(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /**
     * Null here means the package terms fall back to the sell multiplier in
     * TraderQuoteRules.terms.
     */
    private static Integer optionalInt(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsInt();
    }

    /**
     * Keeps the keys in file order. A value that is present but not an object is refused, not
     * ignored.
     */
    private static Map<String, Object> map(JsonObject object, String key) {
        JsonElement value = object.get(key);
        if (value == null || value.isJsonNull()) return Map.of();
        if (!value.isJsonObject()) throw new JsonParseException(key + " must be an object");
        Map<String, Object> result = new LinkedHashMap<>();
        value.getAsJsonObject().entrySet().forEach(entry -> result.put(entry.getKey(), plain(entry.getValue())));
        return result;
    }

    /**
     * Recurses through arrays and objects, so nested rules become plain Java lists and maps
     * throughout.
     */
    private static Object plain(JsonElement value) {
        if (value.isJsonNull()) return null;
        if (value.isJsonArray()) {
            List<Object> list = new ArrayList<>();
            value.getAsJsonArray().forEach(element -> list.add(plain(element)));
            return list;
        }
        if (value.isJsonObject()) {
            Map<String, Object> map = new LinkedHashMap<>();
            value.getAsJsonObject().entrySet().forEach(entry -> map.put(entry.getKey(), plain(entry.getValue())));
            return map;
        }
        JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isString()) return primitive.getAsString();
        // Examples: 3 and 3.0 both become Integer 3; 3000000000 becomes Long; 2.5 stays Double.
        // Values of 2^53 or more stay Double, because above that limit a double no longer holds
        // every whole number exactly.
        double number = primitive.getAsDouble();
        if (number == Math.rint(number) && Math.abs(number) <= Integer.MAX_VALUE) return (int) number;
        if (number == Math.rint(number) && Math.abs(number) < 0x1p53) return (long) number;
        return number;
    }
}
