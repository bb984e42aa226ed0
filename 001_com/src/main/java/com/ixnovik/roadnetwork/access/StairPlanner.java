/*
 * Checks a straight, three-block-wide stair against read-only site facts and returns either a
 * reason code or a plan whose cells, chunks, endpoints, SHA-256 root and authorization are
 * cross-checked. plan(request, facts) derives the canonical endpoints and passes them to
 * plan(request, facts, endpoints), which applies the route, endpoint, connection and guard rules
 * before planPrepared builds rows in order: lower landing, treads with inserted landings, then
 * upper landing. Each row checks its surface, supports, headroom and guards. Failures inside row
 * building are thrown as Rejected, and coordinate overflow as ArithmeticException; both are caught
 * and turned into REJECTED results.
 */
package com.ixnovik.roadnetwork.access;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Deterministically validates a rectangular stair geometry and emits a canonical, bounded plan.
 * The planner never writes the world; it returns a plan only after every tread, landing, support,
 * headroom and guard cell has been checked through read-only facts.
 *
 * <p>The grammar is a three-block-wide straight stair with guards on both sides.  Mid-run landings
 * are inserted after a bounded number of treads.  Vehicle routes are rejected.</p>
 */
public final class StairPlanner {
    /**
     * Rows span lateral offsets -1, 0 and 1 around the centre line, which gives this width; guards
     * sit outside it at offsets -2 and 2.
     */
    public static final int REQUIRED_PATH_WIDTH = 3;
    public static final int LANDING_LENGTH = 3;
    /**
     * Upper bound on cell count, enforced after building in planPrepared and again when a Plan is
     * constructed.
     */
    public static final int MAX_CELLS = 131072;

    /**
     * Unit steps on the x/z grid; NORTH is negative z and EAST is positive x.
     */
    public enum Direction {
        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int dx;
        private final int dz;

        Direction(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        public int dx() { return dx; }
        public int dz() { return dz; }
    }

    public enum RouteUse {
        /** Walkable stair path. */
        PEDESTRIAN_PATH,

        /** Vehicle traffic; stairs are rejected for it. */
        VEHICLE_ROUTE
    }

    public enum Status { PLANNED, REJECTED }
    public enum Role {
        TREAD,
        LANDING,
        SUPPORT,
        CLEARANCE,
        LEFT_GUARD,
        RIGHT_GUARD
    }

    /** A block coordinate, ordered by x, then z, then y. */
    public record Position(int x, int y, int z) implements Comparable<Position> {
        @Override
        public int compareTo(Position other) {
            // Compares y last, so once cells are sorted, the blocks of one x/z column sit next to
            // each other from bottom to top.
            int result = Integer.compare(x, other.x);
            if (result == 0) {
                result = Integer.compare(z, other.z);
            }
            if (result == 0) {
                result = Integer.compare(y, other.y);
            }
            return result;
        }

        /**
         * The chunk depends only on x and z, so a whole column of cells falls in one chunk.
         */
        public ChunkKey chunk() {
            return ChunkKey.containing(x, z);
        }
    }

    /** One planned cell with its role and the stair's ascending direction. */
    public record Cell(Position position, Role role, Direction ascendingDirection) {
        public Cell {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(role, "role");
            Objects.requireNonNull(ascendingDirection, "ascendingDirection");
        }
    }

    /** Immutable stair request. */
    public record Request(
            String accessId,
            Position lowerLandingOrigin,
            Direction direction,
            int rise,
            int run,
            int headroom,
            int maximumTreadsBetweenLandings,
            RouteUse routeUse,
            boolean guardLeft,
            boolean guardRight) {
        public Request {
            if (accessId == null || !accessId.matches("b7_roads:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_ACCESS_ID");
            }
            Objects.requireNonNull(lowerLandingOrigin);
            Objects.requireNonNull(direction);
            Objects.requireNonNull(routeUse);
            // Requiring run >= rise keeps floor(index * rise / run) from rising by more than one
            // block between consecutive treads; for example, rise 2 and run 4 gives heights 0, 1,
            // 1, 2.
            if (rise < 1 || run < rise || run > 4096 || headroom < 2 || headroom > 16
                    || maximumTreadsBetweenLandings < LANDING_LENGTH
                    || maximumTreadsBetweenLandings > 64) {
                throw new IllegalArgumentException("INVALID_STAIR_GEOMETRY");
            }
        }

        /**
         * Convenience form: true maps to VEHICLE_ROUTE, which plan always rejects.
         */
        public Request(
                String accessId,
                Position lowerLandingOrigin,
                Direction direction,
                int rise,
                int run,
                int headroom,
                int maximumTreadsBetweenLandings,
                boolean vehicleRoute,
                boolean guardLeft,
                boolean guardRight) {
            this(
                    accessId,
                    lowerLandingOrigin,
                    direction,
                    rise,
                    run,
                    headroom,
                    maximumTreadsBetweenLandings,
                    vehicleRoute ? RouteUse.VEHICLE_ROUTE : RouteUse.PEDESTRIAN_PATH,
                    guardLeft,
                    guardRight);
        }

        public boolean vehicleLane() {
            return routeUse == RouteUse.VEHICLE_ROUTE;
        }
    }

    /**
     * Read-only queries about the building site.  By default a cell is writable when it is not
     * protected.
     */
    public interface SiteFacts {
        boolean canSupport(Position position);
        boolean isClear(Position position);
        boolean isProtected(Position position);
        /**
         * Writability defaults to "not protected", and row building checks both, so an override
         * can only make site checks stricter.
         */
        default boolean isWritable(Position position) { return !isProtected(position); }

        /** Whether this endpoint may be connected to; denied by default. */
        default boolean isAuthorizedConnection(Position position) { return false; }
    }

    /** The stair's lower and upper endpoint cells; they must differ. */
    public record EndpointConnections(Position lowerExternalCell, Position upperExternalCell) {
        public EndpointConnections {
            Objects.requireNonNull(lowerExternalCell, "lowerExternalCell");
            Objects.requireNonNull(upperExternalCell, "upperExternalCell");
            if (lowerExternalCell.equals(upperExternalCell)) {
                throw new IllegalArgumentException("IDENTICAL_STAIR_ENDPOINTS");
            }
        }
    }

    /** A validated plan: cells are canonically ordered, positions are unique and the root and authorization match. */
    public record Plan(
            Request request,
            String accessId,
            List<Cell> cells,
            Set<ChunkKey> chunks,
            String rootSha256,
            EndpointConnections endpointConnections,
            AccessAuthorization authorization) {
        public Plan {
            Objects.requireNonNull(request, "request");
            Objects.requireNonNull(accessId, "accessId");
            Objects.requireNonNull(cells, "cells");
            Objects.requireNonNull(chunks, "chunks");
            Objects.requireNonNull(endpointConnections, "endpointConnections");
            Objects.requireNonNull(authorization, "authorization");
            if (!request.accessId().equals(accessId)) {
                throw new IllegalArgumentException("STAIR_PLAN_ACCESS_ID_MISMATCH");
            }
            // The copy is what gets stored and validated, so later changes to the caller's list
            // cannot affect the plan.
            cells = List.copyOf(cells);
            if (cells.isEmpty() || cells.size() > MAX_CELLS) {
                throw new IllegalArgumentException("STAIR_CELL_BUDGET");
            }
            Set<Position> positions = new HashSet<>();
            Cell previous = null;
            TreeSet<ChunkKey> verifiedChunks = new TreeSet<>();
            for (Cell cell : cells) {
                if (cell == null || cell.ascendingDirection() != request.direction()) {
                    throw new IllegalArgumentException("INVALID_STAIR_CELL");
                }
                // Ordering must be strictly increasing, so the list has to arrive already sorted
                // by CELL_ORDER, as planPrepared does before building the plan.
                if (previous != null && CELL_ORDER.compare(previous, cell) >= 0) {
                    throw new IllegalArgumentException("NON_CANONICAL_STAIR_CELLS");
                }
                if (!positions.add(cell.position())) {
                    throw new IllegalArgumentException("DUPLICATE_STAIR_CELL_POSITION");
                }
                verifiedChunks.add(cell.position().chunk());
                previous = cell;
            }
            // The chunk set must be exactly the set implied by the cells; a missing or extra chunk
            // fails.
            if (!verifiedChunks.equals(chunks)) {
                throw new IllegalArgumentException("STAIR_CHUNK_SET_MISMATCH");
            }
            // The stored set is the recomputed sorted set, wrapped read-only, not the caller's
            // set.
            chunks = Collections.unmodifiableSet(verifiedChunks);
            if (!expectedEndpointConnections(request).equals(endpointConnections)) {
                throw new IllegalArgumentException("STAIR_ENDPOINT_MISMATCH");
            }
            // The root is recomputed from the validated cells, so any change to a cell, role,
            // endpoint or request field changes it.
            if (!planRoot(request, cells, chunks, endpointConnections).equals(rootSha256)) {
                throw new IllegalArgumentException("STAIR_PLAN_ROOT_MISMATCH");
            }
            if (!authorization.matches(accessId, AccessAuthorization.Mode.PEDESTRIAN_STAIRS,
                    accessPosition(endpointConnections.lowerExternalCell()),
                    accessPosition(endpointConnections.upperExternalCell()),
                    cells.size(), rootSha256)) {
                throw new IllegalArgumentException("STAIR_AUTHORIZATION_MISMATCH");
            }
        }
    }

    public record Result(Status status, Plan plan, String reasonCode) {
        /**
         * A planned result carries a plan and no reason; a rejected one carries no plan and a
         * reason of 1 to 128 characters from A-Z, 0-9 and underscore.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            if (status == Status.PLANNED) {
                if (plan == null || reasonCode != null) {
                    throw new IllegalArgumentException("INVALID_PLANNED_STAIR_RESULT");
                }
            } else if (plan != null || reasonCode == null || reasonCode.isBlank()
                    || reasonCode.length() > 128 || !reasonCode.matches("[A-Z0-9_]+")) {
                throw new IllegalArgumentException("INVALID_REJECTED_STAIR_RESULT");
            }
        }

        static Result reject(String reasonCode) {
            return new Result(Status.REJECTED, null, reasonCode);
        }

        static Result planned(Plan plan) {
            return new Result(Status.PLANNED, plan, null);
        }
    }

    /**
     * Catches overflow that can occur while deriving endpoints, before the three-argument overload
     * has its own handler.
     */
    public Result plan(Request request, SiteFacts facts) {
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(facts, "facts");
        try {
            return plan(request, facts, expectedEndpointConnections(request));
        } catch (ArithmeticException ignored) {
            return Result.reject("STAIR_COORDINATE_OVERFLOW");
        }
    }

    public Result plan(Request request, SiteFacts facts, EndpointConnections endpoints) {
        Objects.requireNonNull(request);
        Objects.requireNonNull(facts);
        Objects.requireNonNull(endpoints);
        try {
            // The order of these checks decides which reason is reported when several apply: route
            // use, then endpoint match, then connection authorization, then guards.
            if (request.routeUse() != RouteUse.PEDESTRIAN_PATH) {
                return Result.reject("VEHICLE_ROUTE_STAIRS_FORBIDDEN");
            }
            EndpointConnections expected = expectedEndpointConnections(request);
            if (!expected.lowerExternalCell().equals(endpoints.lowerExternalCell())
                    || !expected.upperExternalCell().equals(endpoints.upperExternalCell())) {
                return Result.reject("STAIR_ENDPOINT_MISMATCH");
            }
            if (!facts.isAuthorizedConnection(endpoints.lowerExternalCell())
                    || !facts.isAuthorizedConnection(endpoints.upperExternalCell())) {
                return Result.reject("UNAUTHORIZED_STAIR_ENDPOINT");
            }
            // Both guards are required, so every planned row carries guard cells on both sides.
            if (!request.guardLeft() || !request.guardRight()) {
                return Result.reject("INCOMPLETE_STAIR_GUARDS");
            }
            return planPrepared(request, facts, endpoints);
        } catch (ArithmeticException ignored) {
            return Result.reject("STAIR_COORDINATE_OVERFLOW");
        }
    }

    private Result planPrepared(Request request, SiteFacts facts, EndpointConnections endpoints) {
        ArrayList<Cell> cells = new ArrayList<>();
        HashSet<Position> seen = new HashSet<>();
        try {
            // Lower landing: rows along 0, 1 and 2 at height 0; its centre cell at along 0 is the
            // lower external endpoint.
            addLanding(request, facts, 0, 0, cells, seen);
            int walked = 0;
            int vertical = 0;
            // Each index places one tread row. With run 4, rise 2 and a maximum of 3 treads, the
            // treads go at along 3, 4 and 5 (heights 0, 1, 1), then landing rows at 6 to 8 (height
            // 1), then the last tread at along 9 (height 2).
            for (int index = 1; index <= request.run(); index++) {
                // The product is computed in long and floored by integer division, so the height
                // reaches exactly rise at index == run.
                int risen = (int) ((long) index * request.rise() / request.run());
                // vertical counts landing rows inserted so far and shifts every later tread
                // forward by that many rows; despite the name, it is a horizontal offset.
                int along = LANDING_LENGTH + index - 1 + vertical;
                addRow(request, facts, along, risen, Role.TREAD, cells, seen);
                walked++;
                // No landing is inserted after the final tread, because the upper landing follows
                // it directly.
                boolean splitBeforeTop = index < request.run() && walked >= request.maximumTreadsBetweenLandings();
                if (splitBeforeTop) {
                    for (int i = 1; i <= LANDING_LENGTH; i++) {
                        addRow(request, facts, along + i, risen, Role.LANDING, cells, seen);
                    }
                    // Landing rows stay at the tread's height, so the next tread climbs at most
                    // one block from it.
                    vertical += LANDING_LENGTH;
                    walked = 0;
                }
            }
            // Upper landing starts at run + 3 + inserted landing rows, which matches upperAnchor
            // in expectedEndpointConnections; in the example above that is along 10 at height 2.
            addLanding(request, facts, request.run() + LANDING_LENGTH + vertical, request.rise(), cells, seen);
            // Each row adds up to 3 * (2 + headroom) + 2 cells, so long runs with tall headroom
            // can exceed the budget.
            if (cells.size() > MAX_CELLS) {
                return Result.reject("STAIR_CELL_BUDGET");
            }
            // Sorting must happen before hashing and building the Plan; the root hashes cells in
            // list order, and Plan rejects unsorted input.
            cells.sort(CELL_ORDER);
            TreeSet<ChunkKey> chunks = new TreeSet<>();
            for (Cell cell : cells) {
                chunks.add(cell.position().chunk());
            }
            String root = planRoot(request, cells, chunks, endpoints);
            // The authorization covers the same endpoints, cell count and root that the Plan
            // constructor later checks with matches.
            AccessAuthorization authorization = AccessAuthorization.issue(AUTHORIZATION_PROOF,
                    request.accessId(), AccessAuthorization.Mode.PEDESTRIAN_STAIRS,
                    accessPosition(endpoints.lowerExternalCell()),
                    accessPosition(endpoints.upperExternalCell()), cells.size(), root);
            return Result.planned(new Plan(request, request.accessId(), cells, chunks, root,
                    endpoints, authorization));
        } catch (Rejected reason) {
            return Result.reject(reason.getMessage());
        } catch (ArithmeticException ignored) {
            return Result.reject("STAIR_COORDINATE_OVERFLOW");
        }
    }

    /** Canonical endpoints of the derived stair grammar, independent of world facts. */
    public static EndpointConnections expectedEndpointConnections(Request request) {
        Objects.requireNonNull(request);
        // Counts the landings inserted between treads, the same way the loop does. Run 4 with a
        // maximum of 3 gives floorDiv(3, 3) = 1; run 3 gives 0, because no landing follows the
        // last tread.
        int landings = Math.floorDiv(request.run() - 1, request.maximumTreadsBetweenLandings());
        // Along offset of the first upper-landing row; the endpoint is that landing's last centre
        // row, at offset upperAnchor + 2.
        int upperAnchor = request.run() + LANDING_LENGTH
                + (int) ((long) landings * LANDING_LENGTH);
        return new EndpointConnections(
                positionAt(request, 0, 0, 0),
                positionAt(request, upperAnchor + LANDING_LENGTH - 1, request.rise(), 0));
    }

    static String planRoot(
            Request request,
            List<Cell> cells,
            Set<ChunkKey> chunks,
            EndpointConnections endpoints) {
        // Fields are fed in a fixed order after a tag string, so callers must pass cells in
        // canonical order for the same plan to give the same root.
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:stair-plan:v2")
                .put(request.accessId())
                .put(request.lowerLandingOrigin().x())
                .put(request.lowerLandingOrigin().y())
                .put(request.lowerLandingOrigin().z())
                .put(request.direction().name())
                .put(request.rise())
                .put(request.run())
                .put(request.headroom())
                .put(request.maximumTreadsBetweenLandings())
                .put(request.routeUse().name())
                .put(request.guardLeft())
                .put(request.guardRight())
                .put(endpoints.lowerExternalCell().x())
                .put(endpoints.lowerExternalCell().y())
                .put(endpoints.lowerExternalCell().z())
                .put(endpoints.upperExternalCell().x())
                .put(endpoints.upperExternalCell().y())
                .put(endpoints.upperExternalCell().z())
                .put(AccessAuthorization.Mode.PEDESTRIAN_STAIRS.name())
                .put(cells.size());
        for (Cell cell : cells) {
            hash.put(cell.position().x())
                    .put(cell.position().y())
                    .put(cell.position().z())
                    .put(cell.role().name())
                    .put(cell.ascendingDirection().name());
        }
        hash.put(chunks.size());
        // Chunks are copied into a TreeSet first, so the hash does not depend on the iteration
        // order of the set passed in.
        for (ChunkKey chunk : new TreeSet<>(chunks)) {
            hash.put(chunk.x()).put(chunk.z());
        }
        return hash.finish();
    }

    private static void addLanding(
            Request request, SiteFacts facts, int along, int rise, List<Cell> cells, Set<Position> seen) {
        for (int offset = 0; offset < LANDING_LENGTH; offset++) {
            addRow(request, facts, along + offset, rise, Role.LANDING, cells, seen);
        }
    }

    private static void addRow(
            Request request,
            SiteFacts facts,
            int along,
            int rise,
            Role role,
            List<Cell> cells,
            Set<Position> seen) {
        // Lateral -1 to 1 are the three walking cells; positionAt puts positive lateral to the
        // right of the ascending direction.
        for (int lateral = -1; lateral <= 1; lateral++) {
            Position surface = positionAt(request, along, rise, lateral);
            requireSurfaceWritable(surface, facts);
            // If a position is already recorded, its first role is kept, and the cell list holds
            // no duplicate positions.
            if (seen.add(surface)) {
                cells.add(new Cell(surface, role, request.direction()));
            }

            // subtractExact turns a y underflow into ArithmeticException, which callers map to
            // STAIR_COORDINATE_OVERFLOW.
            Position support = new Position(surface.x(), Math.subtractExact(surface.y(), 1), surface.z());
            // The block under each walking cell must bear load, be unprotected and be writable; it
            // is recorded as a SUPPORT cell.
            if (!facts.canSupport(support) || facts.isProtected(support) || !facts.isWritable(support)) {
                throw new Rejected("UNSAFE_STAIR_SUPPORT");
            }
            if (seen.add(support)) {
                cells.add(new Cell(support, Role.SUPPORT, request.direction()));
            }

            // Each block from 1 up to headroom above the surface must be clear and unprotected;
            // with headroom 2 that is two CLEARANCE cells per lateral position.
            for (int height = 1; height <= request.headroom(); height++) {
                Position clearance =
                        new Position(surface.x(), Math.addExact(surface.y(), height), surface.z());
                if (!facts.isClear(clearance) || facts.isProtected(clearance)) {
                    throw new Rejected("INSUFFICIENT_STAIR_HEADROOM");
                }
                if (seen.add(clearance)) {
                    cells.add(new Cell(clearance, Role.CLEARANCE, request.direction()));
                }
            }
        }
        // Guards sit one lateral step outside the walking width on each side, at -2 on the left
        // and 2 on the right.
        addGuard(request, facts, along, rise, -2, Role.LEFT_GUARD,
                request.guardLeft(), cells, seen);
        addGuard(request, facts, along, rise, 2, Role.RIGHT_GUARD,
                request.guardRight(), cells, seen);
    }

    private static void addGuard(
            Request request, SiteFacts facts, int along, int rise, int lateral, Role role,
            boolean enabled, List<Cell> cells, Set<Position> seen) {
        if (!enabled) {
            return;
        }
        // A guard is one block above the row's surface height, level with the first clearance
        // block.
        Position guard = positionAt(request, along, Math.addExact(rise, 1), lateral);
        requireSurfaceWritable(guard, facts);
        if (seen.add(guard)) {
            cells.add(new Cell(guard, role, request.direction()));
        }
    }

    /**
     * Checks run in this order, so a protected cell reports PROTECTED_STAIR_CELL even when it is
     * also occupied.
     */
    private static void requireSurfaceWritable(Position position, SiteFacts facts) {
        if (facts.isProtected(position)) {
            throw new Rejected("PROTECTED_STAIR_CELL");
        }
        if (!facts.isClear(position)) {
            throw new Rejected("OCCUPIED_STAIR_SURFACE");
        }
        if (!facts.isWritable(position)) {
            throw new Rejected("UNWRITABLE_STAIR_CELL");
        }
    }

    private static Position positionAt(Request request, int along, int rise, int lateral) {
        // The lateral axis is the direction rotated a quarter turn. For NORTH (0, -1) it gives (1,
        // 0), so positive lateral is +x, to the right of a walker heading north.
        int px = -request.direction().dz();
        int pz = request.direction().dx();
        // Every step uses exact arithmetic, so an origin near the int limits raises
        // ArithmeticException instead of wrapping around.
        return new Position(
                Math.addExact(
                        Math.addExact(
                                request.lowerLandingOrigin().x(),
                                Math.multiplyExact(request.direction().dx(), along)),
                        Math.multiplyExact(px, lateral)),
                Math.addExact(request.lowerLandingOrigin().y(), rise),
                Math.addExact(
                        Math.addExact(
                                request.lowerLandingOrigin().z(),
                                Math.multiplyExact(request.direction().dz(), along)),
                        Math.multiplyExact(pz, lateral)));
    }

    private static AccessAuthorization.BlockPosition accessPosition(Position position) {
        return new AccessAuthorization.BlockPosition(position.x(), position.y(), position.z());
    }

    /**
     * Carries a reason code out of nested row building to planPrepared, which turns it into a
     * rejected result.
     */
    private static final class Rejected extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Suppression and stack trace capture are disabled, so throwing it for an ordinary
         * rejection stays cheap.
         */
        Rejected(String reason) { super(reason, null, false, false); }
    }

    /**
     * Positions are unique in a valid plan, so in practice the order comes from Position; role and
     * direction only break ties between equal positions.
     */
    private static final Comparator<Cell> CELL_ORDER =
            Comparator.comparing(Cell::position)
                    .thenComparing(Cell::role)
                    .thenComparing(Cell::ascendingDirection);

    /**
     * The only instance is created here, since the constructor is private; planPrepared passes it
     * to AccessAuthorization.issue.
     */
    private static final AuthorizationProof AUTHORIZATION_PROOF = new AuthorizationProof();

    static final class AuthorizationProof implements AccessAuthorization.IssueProof {
        private AuthorizationProof() {}
    }
}
