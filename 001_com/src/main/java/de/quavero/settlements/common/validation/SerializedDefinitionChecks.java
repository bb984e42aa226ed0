/*
 * Finds fields in the source JSON that decoding dropped, by re-encoding the decoded definition and
 * walking both trees side by side from the root path $. Each source object key missing from the
 * re-encoded object becomes an unknown_field error with its path, such as
 * $.structure_parts[0].extra.
 */
package de.quavero.settlements.common.validation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.codec.DtcJson;
import de.quavero.settlements.common.model.AssetDefinition;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Reports source JSON fields that the decoded definition does not carry (serialized drift). */
public final class SerializedDefinitionChecks {
    private SerializedDefinitionChecks() {
    }

    public static List<ValidationIssue> validate(byte[] sourceJson, AssetDefinition definition) {
        // Malformed source JSON makes the Gson parser throw instead of producing issues.
        JsonElement source = JsonParser.parseString(new String(sourceJson, StandardCharsets.UTF_8));
        JsonElement decoded = JsonParser.parseString(DtcJson.encodeAssetDefinition(definition));
        List<ValidationIssue> issues = new ArrayList<>();
        compare(source, decoded, "$", issues);
        return issues;
    }

    private static void compare(JsonElement source, JsonElement decoded, String path, List<ValidationIssue> issues) {
        if (source.isJsonObject() && decoded.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : source.getAsJsonObject().entrySet()) {
                JsonElement other = decoded.getAsJsonObject().get(entry.getKey());
                if (other == null) {
                    // Keys whose source value is an explicit JSON null are not reported.
                    if (!entry.getValue().isJsonNull())
                        issues.add(new ValidationIssue(ValidationIssue.Severity.ERROR, "unknown_field",
                                path + "." + entry.getKey(), "field is not part of the definition schema"));
                } else {
                    compare(entry.getValue(), other, path + "." + entry.getKey(), issues);
                }
            }
        } else if (source.isJsonArray() && decoded.isJsonArray()) {
            // Only the shared prefix of two arrays is compared. Extra elements on either side,
            // differing primitive values and mismatched element kinds go unreported.
            int size = Math.min(source.getAsJsonArray().size(), decoded.getAsJsonArray().size());
            for (int index = 0; index < size; index++)
                compare(source.getAsJsonArray().get(index), decoded.getAsJsonArray().get(index),
                        path + "[" + index + "]", issues);
        }
    }
}
