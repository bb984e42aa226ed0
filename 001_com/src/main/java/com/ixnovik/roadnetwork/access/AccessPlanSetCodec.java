/*
 * Serializes collections of stair and ramp plans into one bounded binary artifact, and reads it
 * back only when every part can be re-derived. Encoding first builds a canonical list, with
 * entries sorted by access id then kind plus aggregate cell, station and chunk totals. It then
 * writes a fixed header, each entry's kind, id, root and planner inputs and outputs, and closes
 * with a set root digested over that same list. Decoding checks the artifact hash, header and
 * bounds, then rebuilds each plan by rerunning the planner against site facts taken only from the
 * recorded cells, and requires the rebuilt plan to equal what was stored. It then recomputes the
 * set root, re-encodes the rebuilt plans and demands byte equality with the input. Rejections are
 * reported as IllegalArgumentException carrying an upper-case reason code.
 */
package com.ixnovik.roadnetwork.access;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/// Canonical, independently decodable artifact for access plans.
///
/// Planner geometry is the only source of truth. A decoded artifact regenerates every stair/ramp plan,
/// recomputes the artifact and set roots, and accepts no mutable caller-supplied metadata.
public final class AccessPlanSetCodec {
    /**
     * Opening bytes of every artifact; decode compares them byte for byte before reading anything
     * else, and requireSize counts their length toward the minimum size.
     */
    private static final byte[] MAGIC = "DTCACCS1".getBytes(StandardCharsets.US_ASCII);
    /// This decoder consumes exactly artifact schema 1; other versions reject.
    public static final int FORMAT_VERSION = 1;
    /// Total bounded stair/ramp plans.
    public static final int MAX_PLANS = 4_096;
    /// Total cell/station/chunk ceilings.
    public static final int MAX_TOTAL_CELLS = 524_288;
    /**
     * Stations are counted as each ramp centerline point, and as run + 1 per stair, as
     * stairStationCount computes.
     */
    public static final int MAX_TOTAL_REQUEST_STATIONS = 262_144;
    /**
     * Bounds both the sum of chunk-set sizes across all plans and a single plan's chunk count in
     * readChunks.
     */
    public static final int MAX_TOTAL_CHUNKS = 131_072;
    /**
     * Limit on an access id's encoded UTF-8 length, not its char count; a three-byte code point
     * uses three of the 512.
     */
    public static final int MAX_TEXT_UTF8_BYTES = 512;
    /**
     * Absolute artifact ceiling of 67,108,864 bytes; encode accepts a smaller per-call limit, and
     * requireSize rejects larger inputs before hashing.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;

    /**
     * Static utility; never instantiated.
     */
    private AccessPlanSetCodec() {
    }

    /// Encodes both plan kinds in stable `(accessId, kind)` order. Duplicate ids fail.
    public static byte[] encode(Collection<StairPlanner.Plan> stairPlans,
                                Collection<RampPlanner.Plan> rampPlans) {
        // Uses the absolute MAX_BYTES ceiling; decode relies on this overload when it re-encodes
        // for its canonical-bytes check.
        return encode(stairPlans, rampPlans, MAX_BYTES);
    }

    /**
     * Same as the two-argument form but with a caller-chosen limit passed to a
     * BoundedByteArrayOutputStream. Layout, big-endian as DataOutputStream writes: magic, version,
     * plan count, total cells, total stations, total chunks, then per entry a kind byte,
     * length-prefixed id, plan root and kind-specific body, then the set root.
     */
    public static byte[] encode(Collection<StairPlanner.Plan> stairPlans,
                                Collection<RampPlanner.Plan> rampPlans,
                                int maximumArtifactBytes) {
        // The limit must be in 1..MAX_BYTES, so a caller cannot raise the ceiling above what
        // requireSize accepts on decode.
        if (maximumArtifactBytes < 1 || maximumArtifactBytes > MAX_BYTES) {
            throw new IllegalArgumentException("INVALID_ACCESS_ARTIFACT_BYTE_LIMIT");
        }
        // Canonicalization runs before any byte is written, so ordering, duplicate-id and
        // total-limit errors never leave a partial artifact.
        CanonicalPlans plans = canonical(stairPlans, rampPlans);
        try {
            BoundedByteArrayOutputStream bytes = new BoundedByteArrayOutputStream(
                maximumArtifactBytes, "ACCESS_ARTIFACT_SIZE_LIMIT");
            DataOutputStream out = new DataOutputStream(bytes);
            out.write(MAGIC);
            out.writeInt(FORMAT_VERSION);
            // These header counts are the same values decode recomputes from the rebuilt plans and
            // compares against.
            out.writeInt(plans.entries().size());
            out.writeInt(plans.totalCells());
            out.writeInt(plans.totalRequestStations());
            out.writeInt(plans.totalChunks());
            for (Entry entry : plans.entries()) {
                // Kind is stored as its ordinal, so reordering EntryKind constants changes the
                // byte for existing artifacts.
                out.writeByte(entry.kind().ordinal());
                writeText(out, entry.accessId());
                // Each plan's own root precedes its body so decode can compare it with the root
                // the planner produces on replay.
                writeRoot(out, entry.rootSha256());
                if (entry.kind() == EntryKind.STAIR) {
                    writeStair(out, entry.stairPlan());
                } else {
                    writeRamp(out, entry.rampPlan());
                }
            }
            // The set root comes from the same canonical list, and writing it last lets decode
            // recompute and compare it after consuming all entries.
            writeRoot(out, setRoot(plans));
            out.flush();
            return bytes.toByteArray();
        } catch (IOException exception) {
            // Any IOException from the in-memory stream surfaces as an unchecked AssertionError.
            throw new AssertionError(exception);
        }
    }

    /// Canonical set root for any requested input order.
    public static String setRootSha256(Collection<StairPlanner.Plan> stairPlans,
                                       Collection<RampPlanner.Plan> rampPlans) {
        // Example: a ramp "b" and a stair "a" sort to a then b whatever order the collections
        // yield them in, so the root is the same; duplicates and limit breaches throw just as in
        // encode.
        return setRoot(canonical(stairPlans, rampPlans));
    }

    /// SHA-256 of the exact artifact bytes after the size check.
    public static String artifactSha256(byte[] artifact) {
        // Rejects null, under-minimum or over-MAX_BYTES input before hashing, so oversize arrays
        // are never digested.
        requireSize(artifact);
        return CanonicalSha256.bytes(artifact);
    }

    /// Decodes after checking byte hash, schema, exact consumption, canonical order/bytes, and complete
    /// set root. Every nested planner result is independently rebuilt before it is returned.
    public static DecodedAccessPlanSet decode(byte[] artifact,
                                              String expectedArtifactSha256,
                                              String expectedSetRootSha256) {
        // Cheap structural checks run first: size, then that both expected values pass the SHA-256
        // format check, before any hashing.
        requireSize(artifact);
        requireRoot(expectedArtifactSha256, "INVALID_EXPECTED_ACCESS_ARTIFACT_SHA256");
        requireRoot(expectedSetRootSha256, "INVALID_EXPECTED_ACCESS_SET_ROOT");
        // The whole artifact is hashed and compared with the caller's expectation before parsing
        // begins.
        String actualArtifactSha256 = CanonicalSha256.bytes(artifact);
        if (!actualArtifactSha256.equals(expectedArtifactSha256)) {
            throw new IllegalArgumentException("ACCESS_ARTIFACT_SHA256_MISMATCH");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(artifact))) {
            // readNBytes returns fewer bytes on a short array, which fails the equals check and
            // reports a schema mismatch rather than truncation.
            if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)
                || in.readInt() != FORMAT_VERSION) {
                throw new IllegalArgumentException("ACCESS_ARTIFACT_SCHEMA_MISMATCH");
            }
            // Declared totals are range-checked here but only trusted after the loop, where they
            // must equal the sums of the rebuilt plans.
            int planCount = readCount(in, MAX_PLANS, "ACCESS_PLAN_COUNT_LIMIT");
            int declaredCells = readCount(in, MAX_TOTAL_CELLS,
                "ACCESS_TOTAL_CELL_COUNT_LIMIT");
            int declaredStations = readCount(in, MAX_TOTAL_REQUEST_STATIONS,
                "ACCESS_TOTAL_STATION_COUNT_LIMIT");
            int declaredChunks = readCount(in, MAX_TOTAL_CHUNKS,
                "ACCESS_TOTAL_CHUNK_COUNT_LIMIT");
            List<StairPlanner.Plan> stairPlans = new ArrayList<>();
            List<RampPlanner.Plan> rampPlans = new ArrayList<>();
            // Holds the previous id so entries must appear in strictly ascending String order;
            // equal ids, including a stair and a ramp sharing one, are rejected.
            String previousAccessId = null;
            int cells = 0;
            int stations = 0;
            int chunks = 0;
            for (int index = 0; index < planCount; index++) {
                EntryKind kind = readEnum(in, EntryKind.class, "UNKNOWN_ACCESS_PLAN_KIND");
                String accessId = readText(in);
                // compareTo is the same natural order canonical sorts by, so output from encode
                // passes; because ids are unique, the kind tiebreak in canonical never decides
                // order here.
                if (previousAccessId != null
                    && previousAccessId.compareTo(accessId) >= 0) {
                    throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_ACCESS_PLANS");
                }
                previousAccessId = accessId;
                // The root is format-checked here and compared with the replayed plan's root
                // inside readStair or readRamp.
                String storedRoot = readRoot(in);
                if (kind == EntryKind.STAIR) {
                    StairPlanner.Plan plan = readStair(in, accessId, storedRoot);
                    stairPlans.add(plan);
                    // Running sums use the rebuilt plan, and each step is bounded so a header
                    // cannot hide an oversize set. Example: 524,000 cells plus a 300-cell plan
                    // gives 524,300, above 524,288, and fails.
                    cells = boundedAdd(cells, plan.cells().size(), MAX_TOTAL_CELLS,
                        "ACCESS_TOTAL_CELL_COUNT_LIMIT");
                    // Stair stations are run + 1, via the same helper canonical uses.
                    stations = boundedAdd(stations, stairStationCount(plan.request()),
                        MAX_TOTAL_REQUEST_STATIONS,
                        "ACCESS_TOTAL_STATION_COUNT_LIMIT");
                    chunks = boundedAdd(chunks, plan.chunks().size(), MAX_TOTAL_CHUNKS,
                        "ACCESS_TOTAL_CHUNK_COUNT_LIMIT");
                } else {
                    RampPlanner.Plan plan = readRamp(in, accessId, storedRoot);
                    rampPlans.add(plan);
                    cells = boundedAdd(cells, plan.cells().size(), MAX_TOTAL_CELLS,
                        "ACCESS_TOTAL_CELL_COUNT_LIMIT");
                    // Ramp stations are the centerline length.
                    stations = boundedAdd(stations, plan.request().centerline().size(),
                        MAX_TOTAL_REQUEST_STATIONS,
                        "ACCESS_TOTAL_STATION_COUNT_LIMIT");
                    chunks = boundedAdd(chunks, plan.chunks().size(), MAX_TOTAL_CHUNKS,
                        "ACCESS_TOTAL_CHUNK_COUNT_LIMIT");
                }
            }
            // Example: a header claiming 10 cells for plans that rebuild to 12 fails here even
            // though both values are within limits.
            if (cells != declaredCells || stations != declaredStations
                || chunks != declaredChunks) {
                throw new IllegalArgumentException("ACCESS_DECLARED_TOTAL_MISMATCH");
            }
            // The set root is read before the trailing-byte check, so read() sees any byte that
            // follows it.
            String storedSetRoot = readRoot(in);
            if (in.read() != -1) {
                throw new IllegalArgumentException("TRAILING_ACCESS_ARTIFACT_BYTES");
            }
            // Recomputed from the rebuilt plans; it must equal both the stored root and the
            // caller's expected root.
            String actualSetRoot = setRoot(canonical(stairPlans, rampPlans));
            if (!actualSetRoot.equals(storedSetRoot)
                || !actualSetRoot.equals(expectedSetRootSha256)) {
                throw new IllegalArgumentException("ACCESS_SET_ROOT_MISMATCH");
            }
            // Re-encoding the rebuilt plans must reproduce the input exactly, so any byte that
            // differs from what encode would write, including fields not compared one by one, is
            // rejected.
            if (!Arrays.equals(artifact, encode(stairPlans, rampPlans))) {
                throw new IllegalArgumentException("NON_CANONICAL_ACCESS_ARTIFACT_BYTES");
            }
            // Returns the planner-built plans and the summed cell total; the artifact hash is the
            // one computed on entry.
            return new DecodedAccessPlanSet(stairPlans, rampPlans, cells,
                actualSetRoot, actualArtifactSha256);
        } catch (EOFException exception) {
            throw new IllegalArgumentException("TRUNCATED_ACCESS_ARTIFACT", exception);
        } catch (IOException | ArithmeticException exception) {
            throw new IllegalArgumentException("INVALID_ACCESS_ARTIFACT", exception);
        }
    }

    /**
     * Writes the stair request fields, the two external endpoint cells, the recorded cells with
     * role and ascending direction, the sorted chunks and the authorization; readStair reads them
     * back in exactly this order.
     */
    private static void writeStair(DataOutputStream out, StairPlanner.Plan plan)
        throws IOException {
        StairPlanner.Request request = plan.request();
        writeStairPosition(out, request.lowerLandingOrigin());
        // Enums are stored as ordinal bytes, so reordering Direction, RouteUse or Role constants
        // changes stored artifacts.
        out.writeByte(request.direction().ordinal());
        out.writeInt(request.rise());
        out.writeInt(request.run());
        out.writeInt(request.headroom());
        out.writeInt(request.maximumTreadsBetweenLandings());
        out.writeByte(request.routeUse().ordinal());
        writeBoolean(out, request.guardLeft());
        writeBoolean(out, request.guardRight());
        writeStairPosition(out, plan.endpointConnections().lowerExternalCell());
        writeStairPosition(out, plan.endpointConnections().upperExternalCell());
        out.writeInt(plan.cells().size());
        for (StairPlanner.Cell cell : plan.cells()) {
            writeStairPosition(out, cell.position());
            out.writeByte(cell.role().ordinal());
            out.writeByte(cell.ascendingDirection().ordinal());
        }
        writeChunks(out, plan.chunks());
        writeAuthorization(out, plan.authorization());
    }

    /**
     * Rebuilds a stair plan by rerunning StairPlanner on the stored inputs. The stored cells,
     * chunks and authorization serve only as replay facts and as values the new plan must equal,
     * and the planner's own plan is what gets returned.
     */
    private static StairPlanner.Plan readStair(DataInputStream in,
                                                String accessId,
                                                String storedRoot) throws IOException {
        StairPlanner.Position lowerOrigin = readStairPosition(in);
        StairPlanner.Direction direction = readEnum(in, StairPlanner.Direction.class,
            "UNKNOWN_STAIR_DIRECTION");
        int rise = in.readInt();
        int run = in.readInt();
        int headroom = in.readInt();
        int maximumTreads = in.readInt();
        StairPlanner.RouteUse routeUse = readEnum(in, StairPlanner.RouteUse.class,
            "UNKNOWN_STAIR_ROUTE_USE");
        boolean guardLeft = readBoolean(in);
        boolean guardRight = readBoolean(in);
        // Java evaluates arguments left to right, so the lower external cell is read before the
        // upper, matching writeStair.
        StairPlanner.EndpointConnections endpoints = new StairPlanner.EndpointConnections(
            readStairPosition(in), readStairPosition(in));
        // The access id comes from the entry header, so the request's id is the one already
        // checked for sort order.
        StairPlanner.Request request = new StairPlanner.Request(
            accessId, lowerOrigin, direction, rise, run, headroom, maximumTreads,
            routeUse, guardLeft, guardRight);
        // Zero cells is rejected; the per-plan cap of 131,072 sits below the 524,288 total.
        int count = readPositiveCount(in, 131_072, "STAIR_CELL_COUNT_LIMIT");
        List<StairPlanner.Cell> cells = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            // Left-to-right evaluation reads position, role, then direction, matching writeStair.
            cells.add(new StairPlanner.Cell(readStairPosition(in),
                readEnum(in, StairPlanner.Role.class, "UNKNOWN_STAIR_CELL_ROLE"),
                readEnum(in, StairPlanner.Direction.class,
                    "UNKNOWN_STAIR_ASCENDING_DIRECTION")));
        }
        Set<ChunkKey> chunks = readChunks(in);
        AuthorizationDescriptor descriptor = readAuthorization(in);
        // Replay facts come only from the recorded cells, so the planner succeeds only if its
        // geometry fits exactly those positions.
        StairPlanner.SiteFacts facts = stairReplayFacts(cells, endpoints);
        StairPlanner.Result result = new StairPlanner().plan(request, facts, endpoints);
        // Any status other than PLANNED is rejected with the planner's reason code appended.
        if (result.status() != StairPlanner.Status.PLANNED) {
            throw new IllegalArgumentException("INVALID_PERSISTED_STAIR_GEOMETRY:"
                + result.reasonCode());
        }
        StairPlanner.Plan plan = result.plan();
        // All five comparisons must hold; cells compare as ordered lists, so the stored cell order
        // must match the planner's order.
        if (!plan.rootSha256().equals(storedRoot)
            || !plan.cells().equals(cells)
            || !plan.chunks().equals(chunks)
            || !plan.endpointConnections().equals(endpoints)
            || !descriptor.matches(plan.authorization())) {
            throw new IllegalArgumentException("PERSISTED_STAIR_PLAN_MISMATCH");
        }
        return plan;
    }

    /**
     * Writes the ramp centerline stations, request dimensions and flags, route kind, endpoints,
     * recorded cells with roles, chunks and authorization, in the order readRamp consumes them.
     */
    private static void writeRamp(DataOutputStream out, RampPlanner.Plan plan)
        throws IOException {
        RampPlanner.Request request = plan.request();
        out.writeInt(request.centerline().size());
        for (RampPlanner.Station station : request.centerline()) {
            writeRampPosition(out, station.center());
            out.writeByte(station.role().ordinal());
        }
        out.writeInt(request.width());
        out.writeInt(request.headroom());
        out.writeInt(request.minimumHorizontalRunPerRise());
        writeBoolean(out, request.vehicleRoute());
        writeBoolean(out, request.guardLeft());
        writeBoolean(out, request.guardRight());
        // Route kind comes from the plan rather than the request; decode requires the replayed
        // plan to produce the same kind.
        out.writeByte(plan.routeKind().ordinal());
        writeRampPosition(out, plan.endpointConnections().sourceCell());
        writeRampPosition(out, plan.endpointConnections().destinationCell());
        out.writeInt(plan.cells().size());
        for (RampPlanner.Cell cell : plan.cells()) {
            writeRampPosition(out, cell.position());
            out.writeByte(cell.role().ordinal());
        }
        writeChunks(out, plan.chunks());
        writeAuthorization(out, plan.authorization());
    }

    /**
     * Follows the same replay scheme as readStair, except that the endpoints are part of the ramp
     * request and plan takes no separate endpoint argument.
     */
    private static RampPlanner.Plan readRamp(DataInputStream in,
                                              String accessId,
                                              String storedRoot) throws IOException {
        // The centerline needs 1 to 8,192 stations.
        int stationCount = readPositiveCount(in, 8_192,
            "RAMP_STATION_COUNT_LIMIT");
        List<RampPlanner.Station> centerline = new ArrayList<>(stationCount);
        for (int index = 0; index < stationCount; index++) {
            centerline.add(new RampPlanner.Station(readRampPosition(in),
                readEnum(in, RampPlanner.StationRole.class, "UNKNOWN_RAMP_STATION_ROLE")));
        }
        int width = in.readInt();
        int headroom = in.readInt();
        int minimumHorizontalRun = in.readInt();
        boolean vehicle = readBoolean(in);
        boolean guardLeft = readBoolean(in);
        boolean guardRight = readBoolean(in);
        RampPlanner.RouteKind routeKind = readEnum(in, RampPlanner.RouteKind.class,
            "UNKNOWN_RAMP_ROUTE_KIND");
        // Left-to-right evaluation reads the source cell before the destination, matching
        // writeRamp.
        RampPlanner.EndpointConnections endpoints = new RampPlanner.EndpointConnections(
            readRampPosition(in), readRampPosition(in));
        RampPlanner.Request request = new RampPlanner.Request(
            accessId, centerline, width, headroom, minimumHorizontalRun,
            vehicle, guardLeft, guardRight, endpoints);
        // Per-plan cap of 262,144 cells, half the total ceiling.
        int cellCount = readPositiveCount(in, 262_144,
            "RAMP_CELL_COUNT_LIMIT");
        List<RampPlanner.Cell> cells = new ArrayList<>(cellCount);
        for (int index = 0; index < cellCount; index++) {
            cells.add(new RampPlanner.Cell(readRampPosition(in),
                readEnum(in, RampPlanner.CellRole.class, "UNKNOWN_RAMP_CELL_ROLE")));
        }
        Set<ChunkKey> chunks = readChunks(in);
        AuthorizationDescriptor descriptor = readAuthorization(in);
        RampPlanner.SiteFacts facts = rampReplayFacts(cells, endpoints);
        RampPlanner.Result result = new RampPlanner().plan(request, facts);
        if (result.status() != RampPlanner.Status.PLANNED) {
            throw new IllegalArgumentException("INVALID_PERSISTED_RAMP_GEOMETRY:"
                + result.reasonCode());
        }
        RampPlanner.Plan plan = result.plan();
        // Route kind is compared on top of the checks readStair makes.
        if (plan.routeKind() != routeKind
            || !plan.rootSha256().equals(storedRoot)
            || !plan.cells().equals(cells)
            || !plan.chunks().equals(chunks)
            || !plan.endpointConnections().equals(endpoints)
            || !descriptor.matches(plan.authorization())) {
            throw new IllegalArgumentException("PERSISTED_RAMP_PLAN_MISMATCH");
        }
        return plan;
    }

    /**
     * Builds SiteFacts for a world holding only the recorded cells. Those positions are clear and
     * writable, only SUPPORT-role cells can support, every other position is protected, and only
     * the two external endpoint cells count as authorized connections.
     */
    private static StairPlanner.SiteFacts stairReplayFacts(
        List<StairPlanner.Cell> cells, StairPlanner.EndpointConnections endpoints) {
        Map<StairPlanner.Position, StairPlanner.Role> roles = new HashMap<>();
        for (StairPlanner.Cell cell : cells) {
            // Map.put returns the earlier role when a position repeats, so a second cell at the
            // same position is rejected.
            if (roles.put(cell.position(), cell.role()) != null) {
                throw new IllegalArgumentException("DUPLICATE_STAIR_CELL_POSITION");
            }
        }
        return new StairPlanner.SiteFacts() {
            @Override public boolean canSupport(StairPlanner.Position position) {
                // Unknown positions map to null, which never equals SUPPORT.
                return roles.get(position) == StairPlanner.Role.SUPPORT;
            }
            @Override public boolean isClear(StairPlanner.Position position) {
                return roles.containsKey(position);
            }
            @Override public boolean isProtected(StairPlanner.Position position) {
                // Exact complement of isClear and isWritable.
                return !roles.containsKey(position);
            }
            @Override public boolean isWritable(StairPlanner.Position position) {
                return roles.containsKey(position);
            }
            @Override public boolean isAuthorizedConnection(StairPlanner.Position position) {
                return endpoints.lowerExternalCell().equals(position)
                    || endpoints.upperExternalCell().equals(position);
            }
        };
    }

    /**
     * Ramp counterpart of stairReplayFacts with the same rules; authorized connections are the
     * source and destination cells.
     */
    private static RampPlanner.SiteFacts rampReplayFacts(
        List<RampPlanner.Cell> cells, RampPlanner.EndpointConnections endpoints) {
        Map<RampPlanner.Position, RampPlanner.CellRole> roles = new HashMap<>();
        for (RampPlanner.Cell cell : cells) {
            if (roles.put(cell.position(), cell.role()) != null) {
                throw new IllegalArgumentException("DUPLICATE_RAMP_CELL_POSITION");
            }
        }
        return new RampPlanner.SiteFacts() {
            @Override public boolean canSupport(RampPlanner.Position position) {
                return roles.get(position) == RampPlanner.CellRole.SUPPORT;
            }
            @Override public boolean isClear(RampPlanner.Position position) {
                return roles.containsKey(position);
            }
            @Override public boolean isProtected(RampPlanner.Position position) {
                return !roles.containsKey(position);
            }
            @Override public boolean isWritable(RampPlanner.Position position) {
                return roles.containsKey(position);
            }
            @Override public boolean isAuthorizedConnection(RampPlanner.Position position) {
                return endpoints.sourceCell().equals(position)
                    || endpoints.destinationCell().equals(position);
            }
        };
    }

    /**
     * Writes each AccessAuthorization field that AuthorizationDescriptor.matches compares, in the
     * order readAuthorization reads them.
     */
    private static void writeAuthorization(DataOutputStream out,
                                            AccessAuthorization authorization)
        throws IOException {
        out.writeByte(authorization.mode().ordinal());
        writeBlockPosition(out, authorization.sourceConnection());
        writeBlockPosition(out, authorization.destinationConnection());
        writeBoolean(out, authorization.exactEndpointConnections());
        writeBoolean(out, authorization.continuous());
        writeBoolean(out, authorization.writableSurfaces());
        writeBoolean(out, authorization.completeSupport());
        writeBoolean(out, authorization.clearHeadroom());
        writeBoolean(out, authorization.completeRequiredGuards());
        out.writeInt(authorization.geometryCellCount());
        writeRoot(out, authorization.planSha256());
    }

    /**
     * Returns a descriptor rather than an AccessAuthorization; decoded values are only compared
     * against the replayed plan's authorization, never returned.
     */
    private static AuthorizationDescriptor readAuthorization(DataInputStream in)
        throws IOException {
        AccessAuthorization.Mode mode = readEnum(in, AccessAuthorization.Mode.class,
            "UNKNOWN_ACCESS_AUTHORIZATION_MODE");
        AccessAuthorization.BlockPosition source = readBlockPosition(in);
        AccessAuthorization.BlockPosition destination = readBlockPosition(in);
        boolean endpointsExact = readBoolean(in);
        boolean continuous = readBoolean(in);
        boolean writable = readBoolean(in);
        boolean complete = readBoolean(in);
        boolean headroom = readBoolean(in);
        boolean guards = readBoolean(in);
        // The geometry cell count must be 1 to 262,144.
        int cells = readPositiveCount(in, 262_144,
            "ACCESS_AUTHORIZATION_CELL_COUNT_LIMIT");
        String root = readRoot(in);
        return new AuthorizationDescriptor(mode, source, destination,
            endpointsExact, continuous, writable, complete, headroom, guards, cells, root);
    }

    /**
     * Writes the size, then each key's x and z in TreeSet order, which is the ChunkKey natural
     * ordering that readChunks requires.
     */
    private static void writeChunks(DataOutputStream out, Set<ChunkKey> chunks)
        throws IOException {
        out.writeInt(chunks.size());
        // Copying into a TreeSet gives one order whatever the input set's iteration order is.
        for (ChunkKey chunk : new TreeSet<>(chunks)) {
            out.writeInt(chunk.x());
            out.writeInt(chunk.z());
        }
    }

    /**
     * Accepts only strictly ascending keys, so unsorted or repeated keys are rejected rather than
     * merged; a count of zero is rejected by readPositiveCount.
     */
    private static Set<ChunkKey> readChunks(DataInputStream in) throws IOException {
        int count = readPositiveCount(in, MAX_TOTAL_CHUNKS, "ACCESS_CHUNK_COUNT_LIMIT");
        TreeSet<ChunkKey> chunks = new TreeSet<>();
        ChunkKey previous = null;
        for (int index = 0; index < count; index++) {
            // Left-to-right evaluation reads x before z, matching writeChunks.
            ChunkKey chunk = new ChunkKey(in.readInt(), in.readInt());
            if (previous != null && previous.compareTo(chunk) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_ACCESS_CHUNKS");
            }
            chunks.add(chunk);
            previous = chunk;
        }
        // Returned as an unmodifiable Set; Set equality lets it match the planner's chunk set
        // whatever that set's implementation.
        return Set.copyOf(chunks);
    }

    /**
     * Three big-endian ints, 12 bytes, x then y then z; the ramp and block position helpers share
     * this layout.
     */
    private static void writeStairPosition(DataOutputStream out,
                                           StairPlanner.Position position)
        throws IOException {
        out.writeInt(position.x());
        out.writeInt(position.y());
        out.writeInt(position.z());
    }

    /**
     * No range check here; a value is kept only if the later replay reproduces it.
     */
    private static StairPlanner.Position readStairPosition(DataInputStream in)
        throws IOException {
        return new StairPlanner.Position(in.readInt(), in.readInt(), in.readInt());
    }

    private static void writeRampPosition(DataOutputStream out,
                                          RampPlanner.Position position)
        throws IOException {
        out.writeInt(position.x());
        out.writeInt(position.y());
        out.writeInt(position.z());
    }

    private static RampPlanner.Position readRampPosition(DataInputStream in)
        throws IOException {
        return new RampPlanner.Position(in.readInt(), in.readInt(), in.readInt());
    }

    private static void writeBlockPosition(DataOutputStream out,
                                           AccessAuthorization.BlockPosition position)
        throws IOException {
        out.writeInt(position.x());
        out.writeInt(position.y());
        out.writeInt(position.z());
    }

    private static AccessAuthorization.BlockPosition readBlockPosition(DataInputStream in)
        throws IOException {
        return new AccessAuthorization.BlockPosition(
            in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * One byte, 0 or 1.
     */
    private static void writeBoolean(DataOutputStream out, boolean value)
        throws IOException {
        out.writeByte(value ? 1 : 0);
    }

    /**
     * Values 2 to 255 are rejected, so each boolean has exactly one encoding.
     */
    private static boolean readBoolean(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value > 1) {
            throw new IllegalArgumentException("NON_CANONICAL_ACCESS_BOOLEAN");
        }
        return value == 1;
    }

    /**
     * Length-prefixed strict UTF-8: an int byte count, then the bytes. Empty text, text over 512
     * bytes and text with control characters are rejected.
     */
    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] encoded = strictUtf8(text);
        if (encoded.length < 1
            || encoded.length > MAX_TEXT_UTF8_BYTES
            || text.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("ACCESS_TEXT_LIMIT");
        }
        out.writeInt(encoded.length);
        out.write(encoded);
    }

    /**
     * Applies the same limits, also rejects blank text, and rejects any bytes strictUtf8 would not
     * reproduce, so each accepted id has a single byte form.
     */
    private static String readText(DataInputStream in) throws IOException {
        int length = readPositiveCount(in, MAX_TEXT_UTF8_BYTES,
            "ACCESS_TEXT_LIMIT");
        byte[] encoded = in.readNBytes(length);
        // A short read signals truncation through EOFException, which decode maps to
        // TRUNCATED_ACCESS_ARTIFACT.
        if (encoded.length != length) {
            throw new EOFException("TRUNCATED_ACCESS_TEXT");
        }
        String text;
        try {
            // REPORT makes malformed or unmappable bytes throw instead of being replaced with
            // U+FFFD.
            text = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(encoded)).toString();
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException("MALFORMED_ACCESS_UTF8", exception);
        }
        // Re-encoding and comparing rejects any byte sequence that decodes to valid text but
        // differs from the encoder's output.
        if (text.isBlank()
            || text.codePoints().anyMatch(Character::isISOControl)
            || !Arrays.equals(encoded, strictUtf8(text))) {
            throw new IllegalArgumentException("NON_CANONICAL_ACCESS_TEXT");
        }
        return text;
    }

    /**
     * Encodes with REPORT, so unpaired surrogates throw MALFORMED_ACCESS_TEXT instead of being
     * replaced; null text throws NullPointerException.
     */
    private static byte[] strictUtf8(String text) {
        Objects.requireNonNull(text, "value");
        try {
            ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(text));
            // Copies only the remaining bytes, because the encoder's backing array can be longer
            // than its output.
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
            return bytes;
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException("MALFORMED_ACCESS_TEXT", exception);
        }
    }

    /**
     * Validates the root, then writes it as ASCII with no length prefix; readRoot reads a fixed 64
     * bytes back.
     */
    private static void writeRoot(DataOutputStream out, String root) throws IOException {
        requireRoot(root, "INVALID_ACCESS_ROOT");
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Fixed 64-byte field; a short read counts as truncation, and the decoded text must pass the
     * same SHA-256 format check as on write.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] encoded = in.readNBytes(64);
        if (encoded.length != 64) {
            throw new EOFException("TRUNCATED_ACCESS_ROOT");
        }
        String root = new String(encoded, StandardCharsets.US_ASCII);
        requireRoot(root, "INVALID_ACCESS_ROOT");
        return root;
    }

    /**
     * Format check only, delegated to CanonicalSha256.isSha256; the message names the value that
     * failed.
     */
    private static void requireRoot(String root, String message) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException(message);
        }
    }

    /**
     * Like readCount, but zero is also rejected with the same message.
     */
    private static int readPositiveCount(DataInputStream in, int maximum,
                                         String message) throws IOException {
        int count = readCount(in, maximum, message);
        if (count == 0) {
            throw new IllegalArgumentException(message);
        }
        return count;
    }

    /**
     * Reads a big-endian int and rejects negatives and values above maximum; a value with its top
     * bit set reads as negative.
     */
    private static int readCount(DataInputStream in, int maximum, String message)
        throws IOException {
        int count = in.readInt();
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException(message);
        }
        return count;
    }

    /**
     * The ordinal is one unsigned byte, 0 to 255, and any value at or past the constant count is
     * rejected. Example: byte 2 for EntryKind, which has two constants, fails.
     */
    private static <E extends Enum<E>> E readEnum(DataInputStream in, Class<E> type,
                                                  String message) throws IOException {
        int ordinal = in.readUnsignedByte();
        E[] constants = type.getEnumConstants();
        if (ordinal >= constants.length) {
            throw new IllegalArgumentException(message);
        }
        return constants[ordinal];
    }

    /**
     * addExact throws ArithmeticException on int overflow before the maximum check runs; decode
     * maps that to INVALID_ACCESS_ARTIFACT.
     */
    private static int boundedAdd(int left, int right, int maximum, String message) {
        int value = Math.addExact(left, right);
        if (value > maximum) {
            throw new IllegalArgumentException(message);
        }
        return value;
    }

    /**
     * A stair counts run + 1 stations, so run 5 gives 6; addExact throws when run is
     * Integer.MAX_VALUE.
     */
    private static int stairStationCount(StairPlanner.Request request) {
        return Math.addExact(request.run(), 1);
    }

    /**
     * Validates and orders the inputs shared by encode, setRootSha256 and decode: null checks, the
     * plan count limit, a sort by access id then kind, ids unique across both kinds, and bounded
     * totals.
     */
    private static CanonicalPlans canonical(Collection<StairPlanner.Plan> stairPlans,
                                            Collection<RampPlanner.Plan> rampPlans) {
        Objects.requireNonNull(stairPlans, "stairPlans");
        Objects.requireNonNull(rampPlans, "rampPlans");
        int requestedStairs = stairPlans.size();
        int requestedRamps = rampPlans.size();
        // addExact keeps two huge sizes from wrapping to a small or negative sum.
        if (Math.addExact(requestedStairs, requestedRamps) > MAX_PLANS) {
            throw new IllegalArgumentException("ACCESS_PLAN_COUNT_LIMIT");
        }
        List<Entry> entries = new ArrayList<>(
            Math.addExact(requestedStairs, requestedRamps));
        int observedStairs = 0;
        for (StairPlanner.Plan plan : stairPlans) {
            // Bounding inside the loop stops iteration when a collection yields more elements than
            // size() reported.
            if (entries.size() >= MAX_PLANS) {
                throw new IllegalArgumentException("ACCESS_PLAN_COUNT_LIMIT");
            }
            entries.add(Entry.stair(Objects.requireNonNull(plan, "stairPlan")));
            observedStairs++;
        }
        int observedRamps = 0;
        for (RampPlanner.Plan plan : rampPlans) {
            if (entries.size() >= MAX_PLANS) {
                throw new IllegalArgumentException("ACCESS_PLAN_COUNT_LIMIT");
            }
            entries.add(Entry.ramp(Objects.requireNonNull(plan, "rampPlan")));
            observedRamps++;
        }
        // A collection whose iteration count differs from its earlier size() is rejected.
        if (observedStairs != requestedStairs || observedRamps != requestedRamps) {
            throw new IllegalArgumentException("UNSTABLE_ACCESS_PLAN_COLLECTION");
        }
        // String natural order compares UTF-16 code units, so "B" sorts before "a"; the kind
        // tiebreak follows EntryKind declaration order, STAIR before RAMP.
        entries.sort(Comparator.comparing(Entry::accessId).thenComparing(Entry::kind));
        Set<String> accessIds = new HashSet<>();
        int cells = 0;
        int stations = 0;
        int chunks = 0;
        for (Entry entry : entries) {
            // Ids must be unique across stairs and ramps combined; after sorting, a duplicate is
            // caught whichever collection held it.
            if (!accessIds.add(entry.accessId())) {
                throw new IllegalArgumentException("DUPLICATE_ACCESS_PLAN_ID");
            }
            cells = boundedAdd(cells, entry.cellCount(), MAX_TOTAL_CELLS,
                "ACCESS_TOTAL_CELL_COUNT_LIMIT");
            stations = boundedAdd(stations, entry.requestStationCount(),
                MAX_TOTAL_REQUEST_STATIONS,
                "ACCESS_TOTAL_STATION_COUNT_LIMIT");
            chunks = boundedAdd(chunks, entry.chunkCount(), MAX_TOTAL_CHUNKS,
                "ACCESS_TOTAL_CHUNK_COUNT_LIMIT");
        }
        // List.copyOf makes the entry list unmodifiable.
        return new CanonicalPlans(List.copyOf(entries), cells, stations, chunks);
    }

    /**
     * Digests a domain label and the four totals, then for each entry its kind name, id, plan root
     * and three counts. Kind is hashed by name, so renaming an EntryKind constant changes every
     * set root.
     */
    private static String setRoot(CanonicalPlans plans) {
        CanonicalSha256 digest = new CanonicalSha256(
            "dtc-road-network:access-plan-set:v1")
            .put(plans.entries().size())
            .put(plans.totalCells())
            .put(plans.totalRequestStations())
            .put(plans.totalChunks());
        for (Entry entry : plans.entries()) {
            digest.put(entry.kind().name())
                .put(entry.accessId())
                .put(entry.rootSha256())
                .put(entry.cellCount())
                .put(entry.requestStationCount())
                .put(entry.chunkCount());
        }
        return digest.finish();
    }

    private static void requireSize(byte[] artifact) {
        // The smallest legal artifact is an empty set: 8 magic bytes, five ints (20 bytes) and a
        // 64-byte set root, 92 bytes in all.
        int minimum = MAGIC.length + 5 * Integer.BYTES + 64;
        if (artifact == null
            || artifact.length < minimum
            || artifact.length > MAX_BYTES) {
            throw new IllegalArgumentException("ACCESS_ARTIFACT_SIZE_LIMIT");
        }
    }

    /**
     * Declaration order fixes both the stored kind byte and the sort tiebreak.
     */
    private enum EntryKind { STAIR, RAMP }

    /**
     * Tagged union over the two plan types: the factories set only the field matching kind, and
     * each derived accessor dispatches on kind.
     */
    private record Entry(EntryKind kind,
                         StairPlanner.Plan stairPlan,
                         RampPlanner.Plan rampPlan) {
        static Entry stair(StairPlanner.Plan plan) {
            return new Entry(EntryKind.STAIR, plan, null);
        }

        static Entry ramp(RampPlanner.Plan plan) {
            return new Entry(EntryKind.RAMP, null, plan);
        }

        String accessId() {
            return kind == EntryKind.STAIR ? stairPlan.accessId() : rampPlan.accessId();
        }

        String rootSha256() {
            return kind == EntryKind.STAIR
                ? stairPlan.rootSha256() : rampPlan.rootSha256();
        }

        int cellCount() {
            return kind == EntryKind.STAIR
                ? stairPlan.cells().size() : rampPlan.cells().size();
        }

        /**
         * Stairs count run + 1; ramps count their centerline stations.
         */
        int requestStationCount() {
            return kind == EntryKind.STAIR
                ? stairStationCount(stairPlan.request())
                : rampPlan.request().centerline().size();
        }

        int chunkCount() {
            return kind == EntryKind.STAIR
                ? stairPlan.chunks().size() : rampPlan.chunks().size();
        }
    }

    /**
     * Sorted entries plus totals computed once, shared by encode's header and setRoot.
     */
    private record CanonicalPlans(List<Entry> entries,
                                  int totalCells,
                                  int totalRequestStations,
                                  int totalChunks) {
    }

    /**
     * Decoded authorization fields, held only for comparison with the replayed plan's
     * authorization.
     */
    private record AuthorizationDescriptor(
        AccessAuthorization.Mode mode,
        AccessAuthorization.BlockPosition sourceConnection,
        AccessAuthorization.BlockPosition destinationConnection,
        boolean exactEndpointConnections,
        boolean continuous,
        boolean writableSurfaces,
        boolean completeSupport,
        boolean clearHeadroom,
        boolean completeRequiredGuards,
        int geometryCellCount,
        String planSha256) {
        /**
         * True only when every field equals the authorization's; positions and the plan hash
         * compare with equals, the rest with ==.
         */
        boolean matches(AccessAuthorization authorization) {
            return mode == authorization.mode()
                && sourceConnection.equals(authorization.sourceConnection())
                && destinationConnection.equals(authorization.destinationConnection())
                && exactEndpointConnections == authorization.exactEndpointConnections()
                && continuous == authorization.continuous()
                && writableSurfaces == authorization.writableSurfaces()
                && completeSupport == authorization.completeSupport()
                && clearHeadroom == authorization.clearHeadroom()
                && completeRequiredGuards == authorization.completeRequiredGuards()
                && geometryCellCount == authorization.geometryCellCount()
                && planSha256.equals(authorization.planSha256());
        }
    }
}
