package de.quavero.settlements.runtime.persistence;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import de.quavero.settlements.common.codec.DtcJson;

import java.lang.reflect.RecordComponent;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Strict reading of trader saved-data JSON into one payload shape. A key the shape does not
 * declare is refused, so a payload of another shape fails instead of half-decoding, and the
 * caller can try the next, older shape.
 */
public final class TraderSavedDataJson {
    private TraderSavedDataJson() {
    }

    /**
     * @param requireAllComponents when true, every component of the shape must also be present
     */
    public static <T extends Record> T decode(String json, Class<T> shape, boolean requireAllComponents) {
        Objects.requireNonNull(json, "saved data JSON");
        Objects.requireNonNull(shape, "payload shape");
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        Set<String> declared = new LinkedHashSet<>();
        for (RecordComponent component : shape.getRecordComponents()) {
            try {
                declared.add(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES.translateName(
                        shape.getDeclaredField(component.getName())));
            } catch (NoSuchFieldException exception) {
                throw new IllegalStateException("record component without field: " + component.getName(), exception);
            }
        }
        for (String key : object.keySet()) {
            if (!declared.contains(key)) {
                throw new JsonParseException(shape.getSimpleName() + " does not declare " + key);
            }
        }
        if (requireAllComponents) {
            for (String name : declared) {
                if (!object.has(name)) {
                    throw new JsonParseException(shape.getSimpleName() + " payload lacks " + name);
                }
            }
        }
        return Objects.requireNonNull(DtcJson.fromJson(json, shape), "decoded payload");
    }

    /** Progression payloads have one shape, and it must be complete. */
    public static <T extends Record> T decodeProgression(String json, Class<T> shape) {
        return decode(json, shape, true);
    }
}
