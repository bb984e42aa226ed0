/*
 * Turns one native Lost Cities definition file into an immutable snapshot. capture checks the raw
 * bytes against the expected digest, parses them strictly into one JSON object, reduces that to
 * canonical text through append, and proves that the text decodes once with the kind's codec. Kind
 * gives each registry its codec and a naming step that stamps the snapshot id onto a decoded
 * object. After capture only the canonical string is held, and each decode starts again from it.
 * snapshotRootSha256 digests the kind, id, source digest and canonical text together.
 */
package com.ixnovik.cities.compat.lostcities;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;

import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;
import java.util.function.BiConsumer;

import mcjty.lostcities.worldgen.lost.regassets.BuildingPartRE;
import mcjty.lostcities.worldgen.lost.regassets.BuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.CityStyleRE;
import mcjty.lostcities.worldgen.lost.regassets.MultiBuildingRE;
import mcjty.lostcities.worldgen.lost.regassets.PaletteRE;
import mcjty.lostcities.worldgen.lost.regassets.StyleRE;
import mcjty.lostcities.worldgen.lost.regassets.VariantRE;
import mcjty.lostcities.worldgen.lost.regassets.WorldStyleRE;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceLocation;

/**
 * One native Lost Cities definition captured from its source bytes: the bytes must match the
 * indexed SHA-256, they are kept as canonical JSON (keys sorted, no whitespace), and every
 * {@link #freshRawDefinition()} decodes a new raw object from that JSON, so no caller can change
 * what another one sees.
 */
public final class DtcNativeDefinitionSnapshot {

    /** The native registries a definition can come from, with their data folder and codec. */
    public enum Kind {
        /**
         * Each constant pairs a data folder with its codec and a naming step. For WORLD_STYLE and
         * VARIANT the naming step does nothing, so their decoded objects are not stamped with the
         * id.
         */
        BUILDING("buildings", BuildingRE.CODEC, (raw, id) -> ((BuildingRE) raw).setRegistryName(id)),
        PART("parts", BuildingPartRE.CODEC, (raw, id) -> ((BuildingPartRE) raw).setRegistryName(id)),
        PALETTE("palettes", PaletteRE.CODEC, (raw, id) -> ((PaletteRE) raw).setRegistryName(id)),
        MULTI_BUILDING("multibuildings", MultiBuildingRE.CODEC, (raw, id) -> ((MultiBuildingRE) raw).setRegistryName(id)),
        WORLD_STYLE("worldstyles", WorldStyleRE.CODEC, (raw, id) -> { }),
        CITY_STYLE("citystyles", CityStyleRE.CODEC, (raw, id) -> ((CityStyleRE) raw).setRegistryName(id)),
        STYLE("styles", StyleRE.CODEC, (raw, id) -> ((StyleRE) raw).setRegistryName(id)),
        VARIANT("variants", VariantRE.CODEC, (raw, id) -> { });

        private final ResourceLocation registryId;
        private final Codec<?> codec;
        /**
         * Casts the decoded object to the kind's raw type, so a codec that produced another type
         * would fail here with a ClassCastException.
         */
        private final BiConsumer<Object, ResourceLocation> naming;

        Kind(String folder, Codec<?> codec, BiConsumer<Object, ResourceLocation> naming) {
            // For example, the folder palettes gives lostcities:palettes.
            this.registryId = ResourceLocation.fromNamespaceAndPath("lostcities", folder);
            this.codec = codec;
            this.naming = naming;
        }

        /** The registry's id; its path is the data folder under {@code lostcities/}. */
        public ResourceLocation registryId() {
            return registryId;
        }
    }

    private final Kind kind;
    private final ResourceLocation id;
    /**
     * A digest of the bytes as given, not of the canonical text. Two files that differ only in
     * whitespace keep different source digests but the same canonical JSON.
     */
    private final String sourceSha256;
    private final String canonicalSourceJson;
    /**
     * May be null. Decoding then uses plain JsonOps without a registry lookup.
     */
    private final HolderLookup.Provider registries;

    private DtcNativeDefinitionSnapshot(Kind kind, ResourceLocation id, String sourceSha256,
            String canonicalSourceJson, HolderLookup.Provider registries) {
        this.kind = kind;
        this.id = id;
        this.sourceSha256 = sourceSha256;
        this.canonicalSourceJson = canonicalSourceJson;
        this.registries = registries;
    }

    /**
     * Checks the source bytes against their digest, parses them as strict JSON and decodes them once,
     * so a definition the native codec rejects fails here and not at a later read.
     */
    public static DtcNativeDefinitionSnapshot capture(Kind kind, ResourceLocation id, byte[] source,
            String expectedSha256, HolderLookup.Provider registries) {
        Objects.requireNonNull(kind, "native definition kind");
        Objects.requireNonNull(id, "native definition ID");
        Objects.requireNonNull(source, "native definition bytes");
        String actual = sha256(source);
        // The comparison is an exact string match against lowercase hex as HexFormat writes it. A
        // null expected digest never matches and throws.
        if (!actual.equals(expectedSha256)) {
            throw new IllegalArgumentException("Native definition digest differs for " + kind + "/" + id);
        }
        JsonElement parsed;
        // The bytes are read as UTF-8, and the strict setting refuses lenient syntax such as
        // comments or unquoted names.
        try (JsonReader reader = new JsonReader(new StringReader(new String(source, StandardCharsets.UTF_8)))) {
            reader.setStrictness(Strictness.STRICT);
            parsed = JsonParser.parseReader(reader);
        } catch (java.io.IOException | RuntimeException exception) {
            throw new IllegalArgumentException("Native definition is no strict JSON: " + kind + "/" + id, exception);
        }
        // A top-level array or primitive is refused, because each definition must be one JSON
        // object.
        if (!parsed.isJsonObject()) {
            throw new IllegalArgumentException("Native definition is no JSON object: " + kind + "/" + id);
        }
        DtcNativeDefinitionSnapshot snapshot =
                new DtcNativeDefinitionSnapshot(kind, id, actual, canonical(parsed), registries);
        // The result is discarded; the call is made only so that a codec rejection throws inside
        // capture.
        snapshot.freshRawDefinition();
        return snapshot;
    }

    public Kind kind() {
        return kind;
    }

    public ResourceLocation id() {
        return id;
    }

    public String sourceSha256() {
        return sourceSha256;
    }

    public String canonicalSourceJson() {
        return canonicalSourceJson;
    }

    /** The digest of what this snapshot holds: its kind, ID, source digest and canonical JSON. */
    public String snapshotRootSha256() {
        // The four fields are joined with newlines and hashed again on each call.
        return sha256((kind.name() + "\n" + id + "\n" + sourceSha256 + "\n" + canonicalSourceJson)
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A newly decoded raw definition (BuildingRE, PaletteRE, ...) named with this snapshot's ID. */
    public Object freshRawDefinition() {
        return freshRawDefinition(registries);
    }

    /** As {@link #freshRawDefinition()}, decoding with the given registries in place of the captured ones. */
    public Object freshRawDefinition(HolderLookup.Provider lookup) {
        // Parsing again from the canonical string gives each call its own JSON tree and decoded
        // object.
        JsonElement json = JsonParser.parseString(canonicalSourceJson);
        // A decode error becomes an IllegalArgumentException carrying the codec's message and the
        // kind and id.
        Object raw = kind.codec.parse(lookup == null ? JsonOps.INSTANCE : RegistryOps.create(JsonOps.INSTANCE, lookup), json)
                .getOrThrow(message -> new IllegalArgumentException(
                        "Native definition does not decode: " + kind + "/" + id + ": " + message));
        // The name is applied after decoding, so the id comes from the snapshot and not from the
        // JSON.
        kind.naming.accept(raw, id);
        return raw;
    }

    private static String canonical(JsonElement element) {
        StringBuilder out = new StringBuilder();
        append(out, element);
        return out.toString();
    }

    /**
     * Object keys are sorted in natural String order and array order is kept, with no whitespace
     * anywhere. For example, {"b": 1, "a": [2, 1]} becomes {"a":[2,1],"b":1}.
     */
    private static void append(StringBuilder out, JsonElement element) {
        if (element.isJsonObject()) {
            Map<String, JsonElement> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) element).entrySet()) {
                sorted.put(entry.getKey(), entry.getValue());
            }
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, JsonElement> entry : sorted.entrySet()) {
                if (!first) {
                    out.append(',');
                }
                first = false;
                // Wrapping the key in a JsonPrimitive makes its toString write it quoted and
                // escaped.
                out.append(new com.google.gson.JsonPrimitive(entry.getKey())).append(':');
                append(out, entry.getValue());
            }
            out.append('}');
        } else if (element.isJsonArray()) {
            out.append('[');
            JsonArray array = (JsonArray) element;
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                append(out, array.get(i));
            }
            out.append(']');
        } else {
            out.append(element);
        }
    }

    /**
     * Returns lowercase hex, the same form that capture compares expectedSha256 against.
     */
    private static String sha256(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("JVM has no SHA-256 implementation", exception);
        }
    }
}
