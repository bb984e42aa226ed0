/*
 * One Gson instance converts the pack's asset definitions and other values to and from JSON. Asset
 * decoding parses the tree first, reads asset_type, and hands the same object to Gson with the
 * matching concrete record class. Encoding writes whatever the definition's runtime class holds.
 * ContentHash relies on encodeAssetDefinition together with toJsonBytes to get its hash input.
 */
package de.quavero.settlements.common.codec;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.model.AssetDefinition;
import de.quavero.settlements.common.model.AssetType;
import de.quavero.settlements.common.model.BuildingDefinition;
import de.quavero.settlements.common.model.RoadDefinition;

import java.nio.charset.StandardCharsets;

/** The pack's JSON form: snake_case field names, enums by name, no HTML escaping. */
public final class DtcJson {
    /**
     * A Java field such as assetId maps to asset_id in both directions; a Gson instance is
     * thread-safe, so this one is shared by all calls.
     */
    private static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
            .disableHtmlEscaping()
            .create();

    private DtcJson() {
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static String toJson(Object value) {
        // A JsonElement is written as the tree it already is, which lets ContentHash pass back a
        // parsed and edited JsonObject.
        return value instanceof JsonElement element ? GSON.toJson(element) : GSON.toJson(value);
    }

    public static byte[] toJsonBytes(Object value) {
        return toJson(value).getBytes(StandardCharsets.UTF_8);
    }

    public static AssetDefinition decodeAssetDefinition(byte[] json) {
        // Bytes are always read as UTF-8, matching toJsonBytes.
        return decodeAssetDefinition(new String(json, StandardCharsets.UTF_8));
    }

    /** Picks the definition type from asset_type. */
    public static AssetDefinition decodeAssetDefinition(String json) {
        // getAsJsonObject throws IllegalStateException when the root is not a JSON object.
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        JsonElement type = object.get("asset_type");
        if (type == null || !type.isJsonPrimitive()) throw new JsonParseException("asset_type is required");
        AssetType assetType;
        try {
            // valueOf is case-sensitive, so asset_type must be the exact constant name, such as
            // BUILDING; "building" fails as unknown.
            assetType = AssetType.valueOf(type.getAsString());
        } catch (IllegalArgumentException exception) {
            throw new JsonParseException("unknown asset_type " + type.getAsString(), exception);
        }
        // The switch is exhaustive over AssetType, so adding a constant fails compilation until it
        // gets a definition class here.
        return switch (assetType) {
            case BUILDING -> GSON.fromJson(object, BuildingDefinition.class);
            case ROAD -> GSON.fromJson(object, RoadDefinition.class);
        };
    }

    public static String encodeAssetDefinition(AssetDefinition definition) {
        return GSON.toJson(definition);
    }
}
