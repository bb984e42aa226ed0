/*
 * Converts a gateway publication index to and from compact UTF-8 JSON that has exactly one
 * accepted byte form. Encoding writes fields in a fixed order through Gson. Decoding walks the
 * same order with a non-lenient streaming reader and rebuilds the index through
 * GatewayPublicationIndexV1.create, so all its validation runs. It then checks the embedded
 * canonical root against the recomputed one, and re-encodes to demand identical bytes. Reordered
 * keys, extra whitespace, non-canonical numbers or trailing data all end in
 * IllegalArgumentException.
 */
package com.ixnovik.cities.city.gateway;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** Strict JSON codec for gateway publication indexes. */
public final class GatewayPublicationIndexCodecV1 {
    /**
     * 128 KiB, i.e. 131072 bytes. The limit applies both to encoded output and to decode input
     * before any parsing.
     */
    public static final int MAX_UTF8_BYTES = 128 * 1024;

    /**
     * Keeps characters such as <, > and & literal in the output. Because decode compares its input
     * against this encoder's output, this setting decides which spelling of a string is accepted.
     */
    private static final Gson JSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Accepts only plain decimal integers: no leading zeros, plus sign, fraction, exponent or
     * "-0". Example: "12" and "-7" pass, while "012", "1.0", "1e3" and "-0" fail.
     */
    private static final Pattern INTEGER = Pattern.compile("0|-?[1-9][0-9]*");

    private GatewayPublicationIndexCodecV1() {
    }

    public static byte[] encode(GatewayPublicationIndexV1 index) {
        Objects.requireNonNull(index, "gateway publication index");
        // Property insertion order becomes the serialized order, and it must match the sequence of
        // expectName calls in decode.
        JsonObject object = new JsonObject();
        object.addProperty("schema", GatewayPublicationIndexV1.SCHEMA);
        object.addProperty("schema_version", GatewayPublicationIndexV1.SCHEMA_VERSION);
        GatewayPublicationIndexV1.Generation generation = index.generation();

        JsonObject world = new JsonObject();
        world.addProperty("world_seed", generation.world().worldSeed());
        world.addProperty("dimension_id", generation.world().dimensionId());
        world.addProperty("minimum_y", generation.world().minimumY());
        world.addProperty("maximum_y_exclusive", generation.world().maximumYExclusive());
        world.addProperty("world_identity_root_sha256", generation.world().worldIdentityRootSha256());
        object.add("world", world);

        JsonObject catalog = new JsonObject();
        catalog.addProperty("catalog_id", generation.catalog().catalogId());
        catalog.addProperty("catalog_generation", generation.catalog().generation());
        catalog.addProperty("catalog_root_sha256", generation.catalog().rootSha256());
        object.add("catalog", catalog);

        JsonObject capital = new JsonObject();
        capital.addProperty("source_plan_schema", generation.capitalPlan().schema());
        capital.addProperty("source_plan_version", generation.capitalPlan().version());
        capital.addProperty("source_plan_root_sha256", generation.capitalPlan().rootSha256());
        object.add("capital_plan", capital);

        JsonArray planned = new JsonArray();
        // The IDs come out sorted because Generation sorts plannedCityIds in its constructor.
        generation.plannedCityIds().forEach(planned::add);
        object.add("planned_city_ids", planned);

        JsonArray cities = new JsonArray();
        // The index already holds cities sorted by city ID, so the array order is deterministic.
        for (GatewayPublicationIndexV1.CityEntry entry : index.cities()) {
            JsonObject city = new JsonObject();
            city.addProperty("city_id", entry.cityId());
            city.addProperty("runtime_binding_root_sha256", entry.runtimeBindingRootSha256());
            city.addProperty("contract_root_sha256", entry.contractRootSha256());
            cities.add(city);
        }
        object.add("cities", cities);
        // The root is written after all the content it covers.
        object.addProperty("canonical_root_sha256", index.canonicalRootSha256());

        byte[] bytes = JSON.toJson(object).getBytes(StandardCharsets.UTF_8);
        // Applies the same bounds decode enforces, so encode never returns bytes that decode would
        // refuse for size.
        if (bytes.length == 0 || bytes.length > MAX_UTF8_BYTES) {
            throw new IllegalArgumentException("Gateway index exceeds its UTF-8 byte budget");
        }
        return bytes;
    }

    public static GatewayPublicationIndexV1 decode(byte[] bytes) {
        Objects.requireNonNull(bytes, "gateway index bytes");
        // The size is checked before UTF-8 decoding or parsing, which caps the work done on
        // oversized input.
        if (bytes.length == 0 || bytes.length > MAX_UTF8_BYTES) {
            throw new IllegalArgumentException("Gateway index is empty or exceeds its UTF-8 byte budget");
        }
        // The strict decoder reports malformed byte sequences instead of replacing them with
        // U+FFFD, so invalid UTF-8 is rejected rather than silently altered.
        String json = strictUtf8(bytes);
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            // Non-lenient mode rejects JSON extensions such as comments, unquoted names and
            // single-quoted strings.
            reader.setLenient(false);
            reader.beginObject();
            // Each expectName call requires the next key to be exactly the named one, so fields
            // cannot be missing, reordered or supplemented.
            expectName(reader, "schema");
            require(GatewayPublicationIndexV1.SCHEMA.equals(readString(reader)), "Unsupported gateway index schema");
            expectName(reader, "schema_version");
            require(readInt(reader) == GatewayPublicationIndexV1.SCHEMA_VERSION, "Unsupported gateway index version");

            expectName(reader, "world");
            reader.beginObject();
            expectName(reader, "world_seed");
            long worldSeed = readLong(reader);
            expectName(reader, "dimension_id");
            String dimension = readString(reader);
            expectName(reader, "minimum_y");
            int minimumY = readInt(reader);
            expectName(reader, "maximum_y_exclusive");
            int maximumY = readInt(reader);
            expectName(reader, "world_identity_root_sha256");
            String worldRoot = readString(reader);
            reader.endObject();

            expectName(reader, "catalog");
            reader.beginObject();
            expectName(reader, "catalog_id");
            String catalogId = readString(reader);
            expectName(reader, "catalog_generation");
            long catalogGeneration = readLong(reader);
            expectName(reader, "catalog_root_sha256");
            String catalogRoot = readString(reader);
            reader.endObject();

            expectName(reader, "capital_plan");
            reader.beginObject();
            expectName(reader, "source_plan_schema");
            String planSchema = readString(reader);
            expectName(reader, "source_plan_version");
            int planVersion = readInt(reader);
            expectName(reader, "source_plan_root_sha256");
            String planRoot = readString(reader);
            reader.endObject();

            expectName(reader, "planned_city_ids");
            List<String> planned = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                // The limit is checked before adding, so at most MAX_CITIES (256) IDs are read. A
                // 257th element fails without being parsed.
                require(planned.size() < GatewayPublicationIndexV1.MAX_CITIES,
                    "Gateway index planned city count exceeds its budget");
                planned.add(readString(reader));
            }
            reader.endArray();

            expectName(reader, "cities");
            List<GatewayPublicationIndexV1.CityEntry> cities = new ArrayList<>();
            reader.beginArray();
            while (reader.hasNext()) {
                require(cities.size() < GatewayPublicationIndexV1.MAX_CITIES,
                    "Gateway index city count exceeds its budget");
                reader.beginObject();
                expectName(reader, "city_id");
                String cityId = readString(reader);
                expectName(reader, "runtime_binding_root_sha256");
                String bindingRoot = readString(reader);
                expectName(reader, "contract_root_sha256");
                String contractRoot = readString(reader);
                reader.endObject();
                cities.add(new GatewayPublicationIndexV1.CityEntry(cityId, bindingRoot, contractRoot));
            }
            reader.endArray();

            expectName(reader, "canonical_root_sha256");
            String expectedRoot = readString(reader);
            reader.endObject();
            // Rejects a second value after the closing brace. Trailing whitespace passes peek but
            // is caught by the byte comparison below.
            require(reader.peek() == JsonToken.END_DOCUMENT, "Gateway index has trailing JSON");

            // Building through create runs every constructor and record check on the parsed
            // values. These cover ID and root formats, sorting, duplicates, and that the cities
            // equal the planned set.
            GatewayPublicationIndexV1 index = GatewayPublicationIndexV1.create(
                new GatewayPublicationIndexV1.Generation(
                    new CityRoadGatewayContractV1.WorldIdentity(
                        worldSeed, dimension, minimumY, maximumY, worldRoot),
                    new GatewayPublicationIndexV1.Catalog(catalogId, catalogGeneration, catalogRoot),
                    new GatewayPublicationIndexV1.CapitalPlan(planSchema, planVersion, planRoot),
                    planned),
                cities);
            // The stored root must equal the one recomputed from the parsed content, so edited
            // fields paired with a stale root are rejected.
            require(index.canonicalRootSha256().equals(expectedRoot),
                "Gateway index canonical root differs from content");
            // Re-encoding and comparing bytes rejects any other spelling of the same data, such as
            // added spaces, escaped characters, or unsorted planned IDs that create would
            // otherwise have sorted.
            require(Arrays.equals(bytes, encode(index)), "Gateway index is not byte-canonical JSON");
            return index;
        } catch (IOException | IllegalStateException exception) {
            throw new IllegalArgumentException("Malformed gateway publication index", exception);
        }
    }

    private static void expectName(JsonReader reader, String expected) throws IOException {
        // hasNext is evaluated first, so hitting a closing brace early reports the missing field
        // name rather than a reader error.
        require(reader.hasNext() && expected.equals(reader.nextName()),
            "Gateway index field differs from canonical order: " + expected);
    }

    private static String readString(JsonReader reader) throws IOException {
        require(reader.peek() == JsonToken.STRING, "Gateway index field is not a string");
        String value = reader.nextString();
        // The limit counts UTF-16 chars, not UTF-8 bytes.
        require(value.length() <= 512, "Gateway index string exceeds budget");
        return value;
    }

    private static long readLong(JsonReader reader) throws IOException {
        require(reader.peek() == JsonToken.NUMBER, "Gateway index field is not a number");
        // nextString on a NUMBER token returns the literal as written, which lets the pattern
        // inspect its exact form.
        String literal = reader.nextString();
        require(INTEGER.matcher(literal).matches(), "Gateway index number is not canonical integer");
        try {
            return Long.parseLong(literal);
        } catch (NumberFormatException exception) {
            // A literal such as 9223372036854775808 matches the pattern but overflows long, so it
            // is rejected here.
            throw new IllegalArgumentException("Gateway index number exceeds long range", exception);
        }
    }

    private static int readInt(JsonReader reader) throws IOException {
        long value = readLong(reader);
        // Example: 2147483648 parses as a long but fails this range check.
        require(value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE,
            "Gateway index number exceeds int range");
        return (int) value;
    }

    private static String strictUtf8(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException("Gateway index is not strict UTF-8", exception);
        }
    }

    private static void require(boolean condition, String message) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
