/*
 * Produces a digest identifying a trader provider configuration: a capital layout, progression and
 * native family roots, and trader sites. root assembles these into a JSON object with sites sorted
 * by siteId and hashes the canonical JSON form. canonical rebuilds that tree with object keys
 * sorted at every level, and sorts arrays only under the field names listed in UNORDERED_FIELDS.
 * Equal inputs therefore give the same digest regardless of map or collection order, while every
 * value still contributes.
 */
package com.ixnovik.cities.compat.settlements;

import com.ixnovik.cities.city.model.CapitalSettlementLayout;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Canonical fingerprint over the capital layout, native family roots and trader sites,
 * normalizing order-insensitive collections instead of discarding their exact values.
 */
final class CitiesTraderProviderFingerprint {

    /**
     * Embedded in the digested JSON, so changing it changes every fingerprint.
     */
    static final String SCHEMA = "dtc-cities-settlements-provider-canonical-v2";

    /** Native family root left out of the fingerprint. */
    static final String RUNTIME_ASSETS_FAMILY = "RUNTIME_ASSETS";

    /**
     * serializeNulls keeps fields that are null in the digest rather than dropping them, so a null
     * and an absent value are not conflated.
     */
    private static final Gson JSON = new GsonBuilder()
            .serializeNulls().disableHtmlEscaping().create();
    /**
     * Arrays are treated as sets only under these field names.
     */
    private static final Set<String> UNORDERED_FIELDS = Set.of(
            "poiUuids", "missionCapabilities", "flags", "tags");

    private CitiesTraderProviderFingerprint() {
    }

    static String root(
            final CapitalSettlementLayout layout,
            final List<CitiesTraderSiteProjection.Site> sites,
            final String progressionRootSha256,
            final Map<String, String> nativeFamilyRoots) {
        // The TreeMap copy sorts the roots and leaves the caller's map untouched.
        final Map<String, String> nativeRoots = new TreeMap<>(nativeFamilyRoots);
        nativeRoots.remove(RUNTIME_ASSETS_FAMILY);
        final var root = new JsonObject();
        root.addProperty("schema", SCHEMA);
        root.addProperty("world_seed", layout.worldSeed());
        root.addProperty("catalog_root_sha256", layout.catalogRootSha256());
        root.addProperty("native_asset_root_sha256", layout.nativeAssetRootSha256());
        root.addProperty("progression_root_sha256", progressionRootSha256);
        root.add("native_family_roots", JSON.toJsonTree(nativeRoots));
        final var array = new JsonArray();
        // Sorting by siteId makes the order of the sites list irrelevant.
        sites.stream().sorted(Comparator.comparing(
                        CitiesTraderSiteProjection.Site::siteId)).forEach(site -> {
            final var item = new JsonObject();
            item.addProperty("occurrence_id", site.occurrenceId());
            item.addProperty("site_id", site.siteId());
            item.add("identity", JSON.toJsonTree(site.identity()));
            item.add("settlement", JSON.toJsonTree(site.settlement()));
            item.add("poi", JSON.toJsonTree(site.poi()));
            array.add(item);
        });
        root.add("sites", array);
        return CitiesTraderSiteProjection.digest(canonicalJson(root));
    }

    static String canonicalJson(final JsonElement value) {
        return JSON.toJson(canonical(value, ""));
    }

    /**
     * fieldName is the key under which the value sits. Array elements are passed an empty name, so
     * an array nested directly in an unordered array keeps its own order.
     */
    private static JsonElement canonical(final JsonElement value, final String fieldName) {
        if (value.isJsonObject()) {
            final var object = new JsonObject();
            value.getAsJsonObject().keySet().stream().sorted().forEach(key ->
                    object.add(key, canonical(value.getAsJsonObject().get(key), key)));
            return object;
        }
        if (value.isJsonArray()) {
            var values = value.getAsJsonArray().asList().stream()
                    .map(item -> canonical(item, ""));
            if (UNORDERED_FIELDS.contains(fieldName)) {
                // Elements are ordered by their canonical JSON text; for example, ["b","a"] under
                // "tags" becomes ["a","b"].
                values = values.sorted(Comparator.comparing(JSON::toJson));
            }
            final var array = new JsonArray();
            values.forEach(array::add);
            return array;
        }
        // Primitives and nulls are copied as they are.
        return value.deepCopy();
    }
}
