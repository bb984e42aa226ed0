/*
 * Turns a UTF-8 byte array into a ProfileParseResult that either accepts one
 * StructureConnectionProfile or names a single skip reason. The bytes pass a size cap and strict
 * UTF-8 decoding. A strict Gson JsonReader walk then builds plain maps of String, Integer, Boolean
 * and nested map values, limited by the field sets in OBJECT_FIELDS. validate turns those maps
 * into value objects in a fixed order, mapping each constructor rejection to its own reason, and
 * the accepted profile's canonical JSON is compared byte for byte with the input. Internal
 * failures are DecodeFailure instances carrying the reason, caught once in parse.
 */
package com.ixnovik.roadnetwork.profile;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Fail-closed JSON parser for foreign structure connection profiles. Version 1 accepts only a
 * complete profile whose JSON text already equals its canonical encoding
 * ({@link ProfileCanonicalJson}) byte for byte, with no trailing content.
 */
public final class StructureProfileJsonParser {
    /** Rejects leading zeros, a plus sign, "-0", fractions and exponents. */
    private static final Pattern CANONICAL_INTEGER = Pattern.compile("0|-?[1-9][0-9]*");
    /** Each set is both the allowed and the required set of its object. */
    private static final Map<String, Set<String>> OBJECT_FIELDS = Map.of(
        "", Set.of("schema", "version", "structure_id", "dimension", "bounding_box", "entry",
            "road_class", "role", "footprint", "cluster", "vehicle", "terrain"),
        "bounding_box", Set.of("min_x", "min_y", "min_z", "max_x", "max_y", "max_z"),
        "entry", Set.of("x", "y", "z", "orientation", "width"),
        "footprint", Set.of("width", "height", "depth"),
        "cluster", Set.of("member_count", "radius_blocks"),
        "vehicle", Set.of("access", "clearance_width", "clearance_height"),
        "terrain", Set.of("connection_distance", "slope_per_mille", "safe_surface",
            "protected_area_conflict", "requires_large_scale_grading"));

    /** The byte cap is checked before decoding; malformed UTF-8 is INVALID_UTF8. */
    public ProfileParseResult parse(byte[] utf8) {
        // A null array and a zero-length array both give EMPTY_INPUT.
        if (utf8 == null || utf8.length == 0) {
            return ProfileParseResult.skip(ProfileSkipReason.EMPTY_INPUT);
        }
        // The cap applies to raw bytes, so oversized input is rejected without being decoded.
        if (utf8.length > ProfileLimits.MAX_JSON_BYTES) {
            return ProfileParseResult.skip(ProfileSkipReason.INPUT_TOO_LARGE);
        }
        String text;
        try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced, so a
            // lossy decode never reaches the JSON reader.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(utf8))
                .toString();
        } catch (CharacterCodingException ignored) {
            return ProfileParseResult.skip(ProfileSkipReason.INVALID_UTF8);
        }
        // Structural read, end of document, semantic validation, then the byte comparison with
        // the canonical form: semantic errors win over NON_CANONICAL_INPUT.
        int[] fields = {0};
        // readObject is given the one-element counter declared above, shared by every nested call,
        // so MAX_JSON_FIELDS bounds the names of the whole document rather than of each object.
        try (JsonReader reader = new JsonReader(new StringReader(text))) {
            // Strict mode refuses comments, unquoted names and other lenient syntax; such input
            // surfaces as an IOException and becomes INVALID_JSON.
            reader.setLenient(false);
            // The root must be an object (requireToken gives WRONG_TYPE otherwise), and its key in
            // OBJECT_FIELDS is the empty string.
            Map<String, Object> raw = readObject(reader, "", fields);
            // Any second value after the root object is INVALID_JSON, decided before any semantic
            // check runs.
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                return ProfileParseResult.skip(ProfileSkipReason.INVALID_JSON);
            }
            StructureConnectionProfile profile = validate(raw);
            // The original bytes are compared, not the decoded text, so a valid profile with other
            // spacing or field order gets NON_CANONICAL_INPUT; a non-canonical number already
            // failed with the same reason during the structural read.
            if (!Arrays.equals(utf8, profile.canonicalJson().getBytes(StandardCharsets.UTF_8))) {
                return ProfileParseResult.skip(ProfileSkipReason.NON_CANONICAL_INPUT);
            }
            return ProfileParseResult.accepted(profile);
        } catch (DecodeFailure failure) {
            return ProfileParseResult.skip(failure.reason);
        } catch (IOException | IllegalStateException | NumberFormatException ignored) {
            return ProfileParseResult.skip(ProfileSkipReason.INVALID_JSON);
        }
    }

    /** Checks run in a fixed order, and the first failure decides the skip reason. */
    private static StructureConnectionProfile validate(Map<String, Object> root) throws DecodeFailure {
        // Schema is checked before version, so input with both wrong reports UNKNOWN_SCHEMA; a
        // schema of another JSON type fails first as WRONG_TYPE from string().
        if (!StructureConnectionProfile.SCHEMA.equals(string(root, "schema"))) {
            throw new DecodeFailure(ProfileSkipReason.UNKNOWN_SCHEMA);
        }
        // integer unboxes the stored Integer; any value other than VERSION is UNSUPPORTED_VERSION.
        if (integer(root, "version") != StructureConnectionProfile.VERSION) {
            throw new DecodeFailure(ProfileSkipReason.UNSUPPORTED_VERSION);
        }
        // Inside build, an IllegalArgumentException from ResourceId.of becomes
        // INVALID_REGISTRY_ID, while a non-string value still fails as WRONG_TYPE from string().
        ResourceId structureId = build(ProfileSkipReason.INVALID_REGISTRY_ID,
            () -> ResourceId.of(string(root, "structure_id")));
        ResourceId dimension = build(ProfileSkipReason.INVALID_DIMENSION_ID,
            () -> ResourceId.of(string(root, "dimension")));
        // object() runs outside build, so a bounding_box that isn't a JSON object is WRONG_TYPE,
        // not INVALID_BOUNDING_BOX.
        Map<String, Object> box = object(root, "bounding_box");
        BlockBox boundingBox = build(ProfileSkipReason.INVALID_BOUNDING_BOX, () -> new BlockBox(
            integer(box, "min_x"), integer(box, "min_y"), integer(box, "min_z"),
            integer(box, "max_x"), integer(box, "max_y"), integer(box, "max_z")));
        Map<String, Object> rawEntry = object(root, "entry");
        EntryOrientation orientation = build(ProfileSkipReason.UNKNOWN_ORIENTATION,
            () -> EntryOrientation.valueOf(string(rawEntry, "orientation")));
        // Width is range-checked on its own before EntryPoint is built, so an out-of-range width
        // reports INVALID_ENTRY_WIDTH rather than INVALID_ENTRY.
        int width = integer(rawEntry, "width");
        if (width < ProfileLimits.MIN_ENTRY_WIDTH || width > ProfileLimits.MAX_ENTRY_WIDTH) {
            throw new DecodeFailure(ProfileSkipReason.INVALID_ENTRY_WIDTH);
        }
        EntryPoint entry = build(ProfileSkipReason.INVALID_ENTRY, () -> new EntryPoint(
            integer(rawEntry, "x"), integer(rawEntry, "y"), integer(rawEntry, "z"), orientation, width));
        // An entry that constructs but fails isExactOutwardFaceOf against the bounding box is also
        // INVALID_ENTRY.
        if (!entry.isExactOutwardFaceOf(boundingBox)) {
            throw new DecodeFailure(ProfileSkipReason.INVALID_ENTRY);
        }
        // "AUTO" maps to an empty road class; any other value must name a RoadClass constant.
        String roadClassName = string(root, "road_class");
        // The AUTO test is case-sensitive, so "auto" goes to valueOf; a name that is no RoadClass
        // constant makes valueOf throw IllegalArgumentException, which build maps to
        // UNKNOWN_ROAD_CLASS.
        Optional<RoadClass> roadClass = "AUTO".equals(roadClassName) ? Optional.empty()
            : Optional.of(build(ProfileSkipReason.UNKNOWN_ROAD_CLASS, () -> RoadClass.valueOf(roadClassName)));
        StructureRole role = build(ProfileSkipReason.UNKNOWN_ROLE,
            () -> StructureRole.valueOf(string(root, "role")));
        Map<String, Object> rawFootprint = object(root, "footprint");
        Footprint footprint = build(ProfileSkipReason.INVALID_FOOTPRINT, () -> new Footprint(
            integer(rawFootprint, "width"), integer(rawFootprint, "height"), integer(rawFootprint, "depth")));
        Map<String, Object> rawCluster = object(root, "cluster");
        ClusterConstraints cluster = build(ProfileSkipReason.INVALID_CLUSTER, () -> new ClusterConstraints(
            integer(rawCluster, "member_count"), integer(rawCluster, "radius_blocks")));
        Map<String, Object> rawVehicle = object(root, "vehicle");
        // Access is resolved before VehicleConstraints is built, so an unknown access name reports
        // UNKNOWN_VEHICLE_ACCESS before any clearance is checked.
        VehicleAccess access = build(ProfileSkipReason.UNKNOWN_VEHICLE_ACCESS,
            () -> VehicleAccess.valueOf(string(rawVehicle, "access")));
        VehicleConstraints vehicle = build(ProfileSkipReason.INVALID_VEHICLE_CONSTRAINTS,
            () -> new VehicleConstraints(access, integer(rawVehicle, "clearance_width"),
                integer(rawVehicle, "clearance_height")));
        Map<String, Object> rawTerrain = object(root, "terrain");
        TerrainConstraints terrain = build(ProfileSkipReason.INVALID_TERRAIN_CONSTRAINTS,
            () -> new TerrainConstraints(integer(rawTerrain, "connection_distance"),
                integer(rawTerrain, "slope_per_mille"), bool(rawTerrain, "safe_surface"),
                bool(rawTerrain, "protected_area_conflict"), bool(rawTerrain, "requires_large_scale_grading")));
        // Cross-field rejections of the profile constructor become INVALID_PROFILE.
        return build(ProfileSkipReason.INVALID_PROFILE, () -> new StructureConnectionProfile(
            StructureConnectionProfile.VERSION, structureId, dimension, boundingBox, entry, roadClass,
            role, footprint, cluster, vehicle, terrain));
    }

    /**
     * Reads one object whose allowed and required names are OBJECT_FIELDS[path]. A repeated or
     * unknown name fails where it first appears; a missing one after the object closes.
     */
    private static Map<String, Object> readObject(JsonReader reader, String path, int[] fields)
        throws IOException, DecodeFailure {
        // The token is checked before beginObject, so a non-object value reports WRONG_TYPE
        // instead of making the reader throw.
        requireToken(reader, JsonToken.BEGIN_OBJECT);
        // path is always a key of OBJECT_FIELDS: the root passes the empty string, and nested
        // calls pass only a field name already checked with containsKey.
        Set<String> allowed = OBJECT_FIELDS.get(path);
        Map<String, Object> values = new HashMap<>();
        reader.beginObject();
        while (reader.hasNext()) {
            String field = reader.nextName();
            // The prefix increment counts this name before the test, so the name one past
            // MAX_JSON_FIELDS anywhere in the document fails; an over-long name fails the same way
            // before its duplicate or allowed status is looked at.
            if (++fields[0] > ProfileLimits.MAX_JSON_FIELDS || field.length() > ProfileLimits.MAX_STRING_CHARS) {
                throw new DecodeFailure(ProfileSkipReason.PROFILE_LIMIT_EXCEEDED);
            }
            // Duplicates are tested before membership, so a repeated known name is DUPLICATE_FIELD
            // and an unknown name is EXTRA_FIELD at its first occurrence.
            if (values.containsKey(field)) throw new DecodeFailure(ProfileSkipReason.DUPLICATE_FIELD);
            if (!allowed.contains(field)) throw new DecodeFailure(ProfileSkipReason.EXTRA_FIELD);
            Object value = switch (reader.peek()) {
                case BEGIN_OBJECT -> {
                    // Nesting is allowed one level deep and only under names with their own field
                    // set, such as "entry" at the root; an object inside "entry", or under
                    // "schema", is WRONG_TYPE.
                    if (!path.isEmpty() || !OBJECT_FIELDS.containsKey(field)) {
                        throw new DecodeFailure(ProfileSkipReason.WRONG_TYPE);
                    }
                    yield readObject(reader, field, fields);
                }
                case STRING -> {
                    String text = reader.nextString();
                    if (text.length() > ProfileLimits.MAX_STRING_CHARS) {
                        throw new DecodeFailure(ProfileSkipReason.PROFILE_LIMIT_EXCEEDED);
                    }
                    yield text;
                }
                case NUMBER -> readInteger(reader);
                case BOOLEAN -> reader.nextBoolean();
                // Arrays and JSON null land here, so neither can appear anywhere in a profile.
                default -> throw new DecodeFailure(ProfileSkipReason.WRONG_TYPE);
            };
            values.put(field, value);
        }
        reader.endObject();
        // Unknown names were refused above, so passing this check means the key set equals the
        // allowed set exactly.
        if (!values.keySet().containsAll(allowed)) throw new DecodeFailure(ProfileSkipReason.MISSING_FIELD);
        return values;
    }

    /** The literal text of a NUMBER is checked for canonical form before it is parsed. */
    private static Integer readInteger(JsonReader reader) throws IOException, DecodeFailure {
        // nextString gives the number's text: "12" passes, while "-0", "1.0" and "1e3" fail the
        // pattern as NON_CANONICAL_INPUT.
        String text = reader.nextString();
        if (!CANONICAL_INTEGER.matcher(text).matches()) {
            throw new DecodeFailure(ProfileSkipReason.NON_CANONICAL_INPUT);
        }
        try {
            // Parsing as a long separates range from form: "2147483648" parses but fails the int
            // range check, and a literal too long for a long throws NumberFormatException; both
            // are WRONG_TYPE.
            long value = Long.parseLong(text);
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
                throw new DecodeFailure(ProfileSkipReason.WRONG_TYPE);
            }
            return (int) value;
        } catch (NumberFormatException ignored) {
            throw new DecodeFailure(ProfileSkipReason.WRONG_TYPE);
        }
    }

    private static void requireToken(JsonReader reader, JsonToken expected) throws IOException, DecodeFailure {
        if (reader.peek() != expected) throw new DecodeFailure(ProfileSkipReason.WRONG_TYPE);
    }

    /**
     * A missing field reads as null, which is an instance of no type, so it also gives WRONG_TYPE;
     * readObject stores numbers as Integer and booleans as Boolean, the classes the accessors
     * below ask for.
     */
    private static <T> T typed(Map<String, Object> object, String field, Class<T> type) throws DecodeFailure {
        Object value = object.get(field);
        if (!type.isInstance(value)) throw new DecodeFailure(ProfileSkipReason.WRONG_TYPE);
        return type.cast(value);
    }

    private static String string(Map<String, Object> object, String field) throws DecodeFailure {
        return typed(object, field, String.class);
    }

    private static int integer(Map<String, Object> object, String field) throws DecodeFailure {
        return typed(object, field, Integer.class);
    }

    private static boolean bool(Map<String, Object> object, String field) throws DecodeFailure {
        return typed(object, field, Boolean.class);
    }

    /**
     * The raw Map check accepts the HashMap built by readObject, which holds String keys and
     * Object values, so the unchecked cast matches what was stored.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> object(Map<String, Object> object, String field) throws DecodeFailure {
        return typed(object, field, Map.class);
    }

    /** Runs one value constructor; a wrong type passes through, any other rejection becomes reason. */
    private static <T> T build(ProfileSkipReason reason, Step<T> step) throws DecodeFailure {
        // A DecodeFailure raised inside the step, such as WRONG_TYPE from integer() in an argument
        // list, is rethrown unchanged; only unchecked exceptions from constructors or valueOf are
        // replaced by reason.
        try {
            return step.get();
        } catch (DecodeFailure failure) {
            throw failure;
        } catch (RuntimeException ignored) {
            throw new DecodeFailure(reason);
        }
    }

    /**
     * Unlike a Supplier, a Step may throw the checked DecodeFailure, so the typed accessors can be
     * called inside it.
     */
    @FunctionalInterface
    private interface Step<T> {
        T get() throws DecodeFailure;
    }

    /** Carries the skip reason; caught only in parse. */
    private static final class DecodeFailure extends Exception {
        private final ProfileSkipReason reason;

        private DecodeFailure(ProfileSkipReason reason) {
            // No message or cause is kept, and suppression and stack-trace capture are off, so
            // each failure only carries reason and needs no stack walk.
            super(null, null, false, false);
            this.reason = reason;
        }
    }
}
