/*
 * Turns JSON text or UTF-8 bytes into a reusable structure connection template, or into a skip
 * result that names one reason; it never throws for bad input. Parsing goes in stages: size and
 * encoding checks; a strict streaming read into raw holder objects, with a shared budget on fields
 * and string lengths; a semantic check that builds the typed template; and finally re-encoding
 * that template to compare it byte-for-byte with the input. Each nested object has a fixed set of
 * names that are both allowed and required. Duplicates, extra names and missing names are each
 * reported separately.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.EntryOrientation;
import com.ixnovik.roadnetwork.profile.Footprint;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureRole;
import com.ixnovik.roadnetwork.profile.VehicleAccess;
import com.ixnovik.roadnetwork.profile.VehicleConstraints;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Fail-closed JSON parser for reusable structure templates. Version 1 accepts only a complete,
 * exact template whose JSON text is already canonical and has no trailing content.
 */
public final class ReusableStructureTemplateJsonParser {
    /**
     * The `schema` field must equal this text exactly, or the template is rejected with
     * UNKNOWN_SCHEMA.
     */
    public static final String SCHEMA = "b7_roads:reusable_structure_connection_template";
    /**
     * Accepts integers such as "0", "7" and "-12". It rejects "-0", "007", "+3", "1.0" and "1e2",
     * which would otherwise be read as numbers.
     */
    private static final Pattern CANONICAL_INTEGER = Pattern.compile("0|-?[1-9][0-9]*");
    /**
     * Each field set is both the allow-list and the required list for its object: a name outside
     * it gives EXTRA_FIELD, and a name never seen gives MISSING_FIELD.
     */
    private static final Set<String> ROOT_FIELDS = Set.of(
        "schema", "version", "structure_id", "dimension", "footprint", "piece_count",
        "normalized_piece_geometry_sha256", "relative_entry", "road_class", "role", "vehicle"
    );
    private static final Set<String> FOOTPRINT_FIELDS = Set.of("width", "height", "depth");
    private static final Set<String> ENTRY_FIELDS = Set.of("x", "y", "z", "orientation", "width");
    private static final Set<String> VEHICLE_FIELDS = Set.of("access", "clearance_width", "clearance_height");

    /**
     * Null or empty input gives EMPTY_INPUT. More than 32768 bytes gives INPUT_TOO_LARGE; this is
     * checked before decoding. The decoder reports malformed sequences instead of replacing them,
     * so bad UTF-8 gives INVALID_UTF8. The original bytes are kept for the final canonical
     * comparison.
     */
    public ReusableStructureTemplateParseResult parse(byte[] utf8) {
        if (utf8 == null || utf8.length == 0) {
            return skip(ReusableStructureTemplateSkipReason.EMPTY_INPUT);
        }
        if (utf8.length > 32768) {
            return skip(ReusableStructureTemplateSkipReason.INPUT_TOO_LARGE);
        }
        String text;
        try {
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(utf8))
                .toString();
        } catch (CharacterCodingException ignored) {
            return skip(ReusableStructureTemplateSkipReason.INVALID_UTF8);
        }
        return parseBounded(text, utf8);
    }

    /**
     * The limit applies to the encoded byte count, not to the character count. For example, 11000
     * three-byte characters encode to 33000 bytes and are rejected. A string that cannot be
     * encoded, such as one holding an unpaired surrogate, gives INVALID_UTF8.
     */
    public ReusableStructureTemplateParseResult parse(String jsonText) {
        if (jsonText == null || jsonText.isEmpty()) {
            return skip(ReusableStructureTemplateSkipReason.EMPTY_INPUT);
        }
        final ByteBuffer encoded;
        try {
            encoded = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(jsonText));
        } catch (CharacterCodingException ignored) {
            return skip(ReusableStructureTemplateSkipReason.INVALID_UTF8);
        }
        if (encoded.remaining() > 32768) {
            return skip(ReusableStructureTemplateSkipReason.INPUT_TOO_LARGE);
        }
        // Copies the encoded bytes into an array so they can be compared with the canonical bytes
        // through `Arrays.equals`.
        byte[] copy = new byte[encoded.remaining()];
        encoded.get(copy);
        return parseBounded(jsonText, copy);
    }

    /**
     * Null is rejected here; the JSON text itself comes from
     * `ReusableStructureTemplateCanonicalJson.encode`.
     */
    public String canonicalJson(ReusableStructureConnectionTemplate template) {
        if (template == null) throw new IllegalArgumentException("template is null");
        return ReusableStructureTemplateCanonicalJson.encode(template);
    }

    public byte[] canonicalUtf8(ReusableStructureConnectionTemplate template) {
        return canonicalJson(template).getBytes(StandardCharsets.UTF_8);
    }

    private ReusableStructureTemplateParseResult parseBounded(String text, byte[] originalUtf8) {
        // A fresh budget is used for each parse, so its limits count one document at a time.
        DecodeBudget budget = new DecodeBudget();
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            reader.setLenient(false);
            RawTemplate raw = readTemplate(reader, budget);
            // Anything after the top-level object is refused. This happens either through this
            // check or through the strict reader throwing, and both paths end in INVALID_JSON.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return skip(ReusableStructureTemplateSkipReason.INVALID_JSON);
            }
            ReusableStructureConnectionTemplate template = validate(raw);
            // Even a fully valid template is refused unless the input matches its canonical
            // encoding byte for byte. Extra whitespace, a different key order or a different
            // escape all give NON_CANONICAL_INPUT.
            if (!Arrays.equals(originalUtf8, canonicalUtf8(template))) {
                return skip(ReusableStructureTemplateSkipReason.NON_CANONICAL_INPUT);
            }
            return ReusableStructureTemplateParseResult.accepted(template);
        } catch (DecodeFailure failure) {
            return skip(failure.reason);
        } catch (IOException | IllegalStateException | NumberFormatException ignored) {
            return skip(ReusableStructureTemplateSkipReason.INVALID_JSON);
        }
    }

    /**
     * The token type is checked before opening, so a top-level array or scalar gives WRONG_TYPE
     * rather than a reader exception. Fields may come in any order. Each name passes the budget,
     * duplicate and allow-list checks before its value is read.
     */
    private RawTemplate readTemplate(JsonReader reader, DecodeBudget budget) throws IOException, DecodeFailure {
        requireToken(reader, JsonToken.BEGIN_OBJECT);
        RawTemplate raw = new RawTemplate();
        Set<String> seen = beginObject(reader);
        while (reader.hasNext()) {
            String field = nextUniqueField(reader, seen, ROOT_FIELDS, budget);
            switch (field) {
                case "schema" -> raw.schema = readString(reader, budget);
                case "version" -> raw.version = readInteger(reader);
                case "structure_id" -> raw.structureId = readString(reader, budget);
                case "dimension" -> raw.dimension = readString(reader, budget);
                case "footprint" -> raw.footprint = readFootprint(reader, budget);
                case "piece_count" -> raw.pieceCount = readInteger(reader);
                case "normalized_piece_geometry_sha256" -> raw.normalizedPieceGeometrySha256 = readString(reader, budget);
                case "relative_entry" -> raw.entry = readEntry(reader, budget);
                case "road_class" -> raw.roadClass = readString(reader, budget);
                case "role" -> raw.role = readString(reader, budget);
                case "vehicle" -> raw.vehicle = readVehicle(reader, budget);
                // This branch cannot be reached, because `nextUniqueField` already rejected every
                // name outside ROOT_FIELDS.
                default -> throw new AssertionError(field);
            }
        }
        reader.endObject();
        // Unset primitive fields would read as 0. This check ensures every field was actually
        // present before `validate` uses them.
        requireComplete(seen, ROOT_FIELDS);
        return raw;
    }

    private RawFootprint readFootprint(JsonReader reader, DecodeBudget budget) throws IOException, DecodeFailure {
        requireToken(reader, JsonToken.BEGIN_OBJECT);
        RawFootprint raw = new RawFootprint();
        Set<String> seen = beginObject(reader);
        while (reader.hasNext()) {
            String field = nextUniqueField(reader, seen, FOOTPRINT_FIELDS, budget);
            // All three footprint fields are integers, so the value is read once before the
            // switch.
            int value = readInteger(reader);
            switch (field) {
                case "width" -> raw.width = value;
                case "height" -> raw.height = value;
                case "depth" -> raw.depth = value;
                default -> throw new AssertionError(field);
            }
        }
        reader.endObject();
        requireComplete(seen, FOOTPRINT_FIELDS);
        return raw;
    }

    private RawEntry readEntry(JsonReader reader, DecodeBudget budget) throws IOException, DecodeFailure {
        requireToken(reader, JsonToken.BEGIN_OBJECT);
        RawEntry raw = new RawEntry();
        Set<String> seen = beginObject(reader);
        while (reader.hasNext()) {
            String field = nextUniqueField(reader, seen, ENTRY_FIELDS, budget);
            switch (field) {
                case "x" -> raw.x = readInteger(reader);
                case "y" -> raw.y = readInteger(reader);
                case "z" -> raw.z = readInteger(reader);
                case "orientation" -> raw.orientation = readString(reader, budget);
                case "width" -> raw.width = readInteger(reader);
                default -> throw new AssertionError(field);
            }
        }
        reader.endObject();
        requireComplete(seen, ENTRY_FIELDS);
        return raw;
    }

    private RawVehicle readVehicle(JsonReader reader, DecodeBudget budget) throws IOException, DecodeFailure {
        requireToken(reader, JsonToken.BEGIN_OBJECT);
        RawVehicle raw = new RawVehicle();
        Set<String> seen = beginObject(reader);
        while (reader.hasNext()) {
            String field = nextUniqueField(reader, seen, VEHICLE_FIELDS, budget);
            switch (field) {
                case "access" -> raw.access = readString(reader, budget);
                case "clearance_width" -> raw.clearanceWidth = readInteger(reader);
                case "clearance_height" -> raw.clearanceHeight = readInteger(reader);
                default -> throw new AssertionError(field);
            }
        }
        reader.endObject();
        requireComplete(seen, VEHICLE_FIELDS);
        return raw;
    }

    /**
     * Checks run in a fixed order and the first failure wins. For example, an input with both an
     * unknown schema and a bad piece count reports UNKNOWN_SCHEMA. Each constructor's runtime
     * exception is turned into the reason for the field that constructor handles.
     */
    private ReusableStructureConnectionTemplate validate(RawTemplate raw) throws DecodeFailure {
        if (!SCHEMA.equals(raw.schema)) throw failure(ReusableStructureTemplateSkipReason.UNKNOWN_SCHEMA);
        // Only version 1 is accepted.
        if (raw.version != 1) {
            throw failure(ReusableStructureTemplateSkipReason.UNSUPPORTED_VERSION);
        }
        ResourceId structureId;
        try { structureId = ResourceId.of(raw.structureId); }
        catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.INVALID_REGISTRY_ID); }
        ResourceId dimension;
        try { dimension = ResourceId.of(raw.dimension); }
        catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.INVALID_DIMENSION_ID); }
        Optional<Footprint> footprint;
        // The `Footprint` constructor decides which sizes are valid; any exception it throws
        // becomes INVALID_FOOTPRINT.
        try { footprint = Optional.of(new Footprint(raw.footprint.width, raw.footprint.height, raw.footprint.depth)); }
        catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.INVALID_FOOTPRINT); }
        Optional<Footprint> sourceFootprint = footprint;
        // This repeats the identity's 1 to 4096 range so that the specific reason is reported,
        // instead of the catch-all INVALID_TEMPLATE at the end.
        if (raw.pieceCount < 1 || raw.pieceCount > 4096) {
            throw failure(ReusableStructureTemplateSkipReason.INVALID_PIECE_COUNT);
        }
        if (!CanonicalSha256.isSha256(raw.normalizedPieceGeometrySha256)) {
            throw failure(ReusableStructureTemplateSkipReason.INVALID_NORMALIZED_PIECE_GEOMETRY_SHA256);
        }
        Optional<EntryOrientation> orientation;
        // `valueOf` needs the exact constant name, including case; any other text gives
        // UNKNOWN_ORIENTATION.
        try { orientation = Optional.of(EntryOrientation.valueOf(raw.entry.orientation)); }
        catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.UNKNOWN_ORIENTATION); }
        Optional<EntryOrientation> entryOrientation = orientation;
        // The entry width must be between 1 and 32 inclusive.
        if (raw.entry.width < 1 || raw.entry.width > 32) {
            throw failure(ReusableStructureTemplateSkipReason.INVALID_ENTRY_WIDTH);
        }
        Optional<RelativeStructureEntry> entry;
        try {
            entry = Optional.of(new RelativeStructureEntry(
                raw.entry.x,
                raw.entry.y,
                raw.entry.z,
                entryOrientation.orElseThrow(),
                raw.entry.width
            ));
        } catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.INVALID_RELATIVE_ENTRY); }
        Optional<RelativeStructureEntry> presentEntry = entry;
        // The entry must be an exact outward face of the footprint, as `isExactOutwardFaceOf`
        // judges it. Failing this gives the same reason as a constructor failure.
        if (!presentEntry.orElseThrow().isExactOutwardFaceOf(sourceFootprint.orElseThrow())) {
            throw failure(ReusableStructureTemplateSkipReason.INVALID_RELATIVE_ENTRY);
        }
        Optional<RoadClass> roadClass;
        // The text "AUTO" means no declared road class and becomes an empty Optional; any other
        // text must name a RoadClass constant.
        if ("AUTO".equals(raw.roadClass)) {
            roadClass = Optional.empty();
        } else {
            try { roadClass = Optional.of(RoadClass.valueOf(raw.roadClass)); }
            catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.UNKNOWN_ROAD_CLASS); }
        }
        Optional<RoadClass> declaredRoadClass = roadClass;
        StructureRole role;
        try { role = StructureRole.valueOf(raw.role); }
        catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.UNKNOWN_ROLE); }
        VehicleAccess access;
        try { access = VehicleAccess.valueOf(raw.vehicle.access); }
        catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.UNKNOWN_VEHICLE_ACCESS); }
        Optional<VehicleConstraints> constraints;
        try { constraints = Optional.of(new VehicleConstraints(access, raw.vehicle.clearanceWidth, raw.vehicle.clearanceHeight)); }
        catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.INVALID_VEHICLE_CONSTRAINTS); }
        Optional<VehicleConstraints> presentConstraints = constraints;
        // The clearance width may not exceed the entry width, and the entry y plus the clearance
        // height may not exceed the footprint height. The sum is done in long so it cannot wrap.
        // Example: y 2 and clearance height 4 give 6, which fails against height 5 and passes
        // against height 6.
        if (presentConstraints.orElseThrow().clearanceWidth() > presentEntry.orElseThrow().width()
            || (long) presentEntry.orElseThrow().y() + presentConstraints.orElseThrow().clearanceHeight()
                > sourceFootprint.orElseThrow().height()) {
            throw failure(ReusableStructureTemplateSkipReason.INVALID_VEHICLE_CONSTRAINTS);
        }
        // Any remaining rejection by the identity or template constructors becomes
        // INVALID_TEMPLATE.
        try {
            ReusableStructureTemplateIdentity identity = new ReusableStructureTemplateIdentity(
                structureId,
                dimension,
                sourceFootprint.orElseThrow(),
                raw.pieceCount,
                raw.normalizedPieceGeometrySha256
            );
            return new ReusableStructureConnectionTemplate(
                identity,
                presentEntry.orElseThrow(),
                declaredRoadClass,
                role,
                presentConstraints.orElseThrow()
            );
        } catch (RuntimeException ignored) { throw failure(ReusableStructureTemplateSkipReason.INVALID_TEMPLATE); }
    }

    /** Opens an object and returns the set used to detect duplicate field names in it. */
    private static Set<String> beginObject(JsonReader reader) throws IOException {
        reader.beginObject();
        return new HashSet<>();
    }

    private static String nextUniqueField(
        JsonReader reader,
        Set<String> seen,
        Set<String> required,
        DecodeBudget budget
    ) throws IOException, DecodeFailure {
        String field = reader.nextName();
        // The budget is charged before the duplicate and allow-list checks, so over-long or excess
        // names give TEMPLATE_LIMIT_EXCEEDED first. An unknown name fails as EXTRA_FIELD the first
        // time it appears, so DUPLICATE_FIELD only arises for allowed names.
        budget.field(field);
        if (!seen.add(field)) throw failure(ReusableStructureTemplateSkipReason.DUPLICATE_FIELD);
        if (!required.contains(field)) throw failure(ReusableStructureTemplateSkipReason.EXTRA_FIELD);
        return field;
    }

    private static void requireComplete(Set<String> actual, Set<String> expected) throws DecodeFailure {
        // The seen set can only hold allowed names, so `containsAll` here means the two sets are
        // equal.
        if (!actual.containsAll(expected)) throw failure(ReusableStructureTemplateSkipReason.MISSING_FIELD);
    }

    /**
     * Requiring a STRING token stops a bare number from being accepted as text, since the reader's
     * `nextString` would otherwise turn numbers into strings.
     */
    private static String readString(JsonReader reader, DecodeBudget budget)
        throws IOException, DecodeFailure {
        requireToken(reader, JsonToken.STRING);
        String value = reader.nextString();
        budget.string(value);
        return value;
    }

    /**
     * Requiring a NUMBER token rejects quoted numbers such as "5" with WRONG_TYPE. For numbers,
     * `nextString` returns the literal text, which the pattern then checks. For example,
     * 3000000000 matches the pattern and fits a long but exceeds the int range, so it gives
     * WRONG_TYPE. Digits too many for a long fail to parse and also give WRONG_TYPE.
     */
    private static int readInteger(JsonReader reader) throws IOException, DecodeFailure {
        requireToken(reader, JsonToken.NUMBER);
        String text = reader.nextString();
        if (!CANONICAL_INTEGER.matcher(text).matches()) {
            throw failure(ReusableStructureTemplateSkipReason.NON_CANONICAL_INPUT);
        }
        try {
            long value = Long.parseLong(text);
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                throw failure(ReusableStructureTemplateSkipReason.WRONG_TYPE);
            }
            return (int) value;
        } catch (NumberFormatException ignored) {
            throw failure(ReusableStructureTemplateSkipReason.WRONG_TYPE);
        }
    }

    private static void requireToken(JsonReader reader, JsonToken expected) throws IOException, DecodeFailure {
        if (reader.peek() != expected) throw failure(ReusableStructureTemplateSkipReason.WRONG_TYPE);
    }

    private static ReusableStructureTemplateParseResult skip(ReusableStructureTemplateSkipReason reason) {
        return ReusableStructureTemplateParseResult.skip(reason);
    }

    private static DecodeFailure failure(ReusableStructureTemplateSkipReason reason) {
        return new DecodeFailure(reason);
    }

    /** Limits the number of fields and the length of field names and string values. */
    private static final class DecodeBudget {
        private int fields;

        void field(String name) throws DecodeFailure {
            fields++;
            if (fields > 64 || name.length() > 255) {
                throw ReusableStructureTemplateJsonParser.failure(
                    ReusableStructureTemplateSkipReason.TEMPLATE_LIMIT_EXCEEDED
                );
            }
        }

        void string(String value) throws DecodeFailure {
            if (value.length() > 255) {
                throw ReusableStructureTemplateJsonParser.failure(
                    ReusableStructureTemplateSkipReason.TEMPLATE_LIMIT_EXCEEDED
                );
            }
        }
    }

    /**
     * This checked exception carries its reason up through the readers and `validate` to
     * `parseBounded`, which turns it into a skip result.
     */
    private static final class DecodeFailure extends Exception {
        private final ReusableStructureTemplateSkipReason reason;

        private DecodeFailure(ReusableStructureTemplateSkipReason reason) {
            this.reason = reason;
        }
    }

    /**
     * These mutable holders keep values as read, before any semantic check. Strings stay null and
     * ints stay 0 until their field is read.
     */
    private static final class RawTemplate {
        String schema;
        int version;
        String structureId;
        String dimension;
        RawFootprint footprint;
        int pieceCount;
        String normalizedPieceGeometrySha256;
        RawEntry entry;
        String roadClass;
        String role;
        RawVehicle vehicle;
    }

    private static final class RawFootprint {
        int width;
        int height;
        int depth;
    }

    private static final class RawEntry {
        int x;
        int y;
        int z;
        String orientation;
        int width;
    }

    private static final class RawVehicle {
        String access;
        int clearanceWidth;
        int clearanceHeight;
    }
}
