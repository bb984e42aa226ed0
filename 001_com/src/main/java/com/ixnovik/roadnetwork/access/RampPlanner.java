/*
 * Turns an ordered centerline of stations into a sorted set of block cells for a ramp or
 * switchback, checking each cell against caller-supplied site facts. plan() first checks
 * endpoints, endpoint authorization and guard flags, then validates the centerline's shape. It
 * then stages surface, support and clearance stacks for every station, adds guard cells in a
 * second pass, sorts the cells and collects their chunks. Finally it hashes everything with
 * planRoot and issues an authorization over that root. Plan's constructor recomputes the geometry
 * kind, cell order, chunk set, root and authorization match. Geometry failures travel as Rejected
 * and come back as REJECTED results with a reason code.
 */
package com.ixnovik.roadnetwork.access;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Pure ordered-centerline ramp and switchback planner with explicit access authorization.
 */
public final class RampPlanner {
    /**
     * Request also caps width at 15 and requires it to be odd, so pedestrian widths are 3, 5, …,
     * 15 and vehicle widths are 5, 7, …, 15.
     */
    public static final int MIN_PEDESTRIAN_WIDTH = 3;
    public static final int MIN_VEHICLE_WIDTH = 5;
    /**
     * MAX_STATIONS bounds the centerline length in Request. MAX_CELLS bounds the staged cell map
     * during planning and the cell list accepted by Plan.
     */
    public static final int MAX_STATIONS = 8192;
    public static final int MAX_CELLS = 262144;

    /**
     * Orders by position (x, then z, then y) and then by role. plan() uses it to produce the
     * canonical cell order, and Plan requires its cells to be strictly increasing under it.
     */
    private static final Comparator<Cell> CELL_ORDER =
            Comparator.comparing(Cell::position).thenComparing(Cell::role);
    /**
     * The single proof instance handed to AccessAuthorization.issue. Because AuthorizationProof's
     * constructor is private, only this class can create one.
     */
    private static final AuthorizationProof AUTHORIZATION_PROOF = new AuthorizationProof();

    static final class AuthorizationProof implements AccessAuthorization.IssueProof {
        private AuthorizationProof() {
        }
    }

    /**
     * validateCenterline requires TURNING_LANDING on exactly those interior stations where the
     * horizontal direction changes, and RAMP on every other interior station.
     */
    public enum StationRole {
        RAMP, TURNING_LANDING
    }

    public enum CellRole {
        SURFACE, TURNING_LANDING, SUPPORT, CLEARANCE, LEFT_GUARD, RIGHT_GUARD, TURNING_GUARD
    }

    /**
     * validateCenterline reports SWITCHBACK when the centerline has at least one turn, and RAMP
     * otherwise.
     */
    public enum RouteKind {
        RAMP, SWITCHBACK
    }

    public enum Status {
        PLANNED, REJECTED
    }

    public record Position(int x, int y, int z) implements Comparable<Position> {
        /**
         * Compares y last, so all cells of one vertical column sort next to each other. For
         * example, (0,2,0) < (0,3,0) < (0,0,1) < (1,0,0).
         */
        @Override
        public int compareTo(Position other) {
            int horizontal = Integer.compare(this.x, other.x);
            if (horizontal == 0) {
                horizontal = Integer.compare(this.z, other.z);
            }
            return horizontal != 0 ? horizontal : Integer.compare(this.y, other.y);
        }

        /**
         * Uses only x and z, so cells that differ only in height always fall in the same chunk.
         */
        public ChunkKey chunk() {
            return ChunkKey.containing(x, z);
        }
    }

    public record Station(Position center, StationRole role) {
        public Station {
            Objects.requireNonNull(center);
            Objects.requireNonNull(role);
        }
    }

    /**
     * The two cells must differ. Both plan() and Plan also require them to equal the first and
     * last centerline centers.
     */
    public record EndpointConnections(Position sourceCell, Position destinationCell) {
        public EndpointConnections {
            Objects.requireNonNull(sourceCell, "sourceCell");
            Objects.requireNonNull(destinationCell, "destinationCell");
            if (sourceCell.equals(destinationCell)) {
                throw new IllegalArgumentException("IDENTICAL_RAMP_ENDPOINTS");
            }
        }
    }

    public record Request(
            String accessId,
            List<Station> centerline,
            int width,
            int headroom,
            int minimumHorizontalRunPerRise,
            boolean vehicleRoute,
            boolean guardLeft,
            boolean guardRight,
            EndpointConnections endpointConnections) {

        /**
         * The access id must look like "b7_roads:" followed by lowercase letters, digits or
         * "_./-". List.copyOf makes the centerline immutable and throws on a null list or a null
         * element.
         */
        public Request {
            if (accessId == null || !accessId.matches("b7_roads:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("INVALID_ACCESS_ID");
            }
            centerline = List.copyOf(centerline);
            Objects.requireNonNull(endpointConnections);
            // Vehicle routes need width ≥ 5, headroom 3..16 and a run per rise of 1..32.
            // Pedestrian routes need width ≥ 3, headroom 2..16 and a run per rise of 2..32. For
            // example, a vehicle request with width 7, headroom 4 and run 1 passes, while width 6
            // fails the odd-width test.
            int requiredWidth = vehicleRoute ? MIN_VEHICLE_WIDTH : MIN_PEDESTRIAN_WIDTH;
            int requiredRun = vehicleRoute ? 1 : 2;
            if (centerline.size() < 2 || centerline.size() > MAX_STATIONS
                    || width < requiredWidth || width > 15 || (width & 1) == 0
                    || headroom < (vehicleRoute ? 3 : 2) || headroom > 16
                    || minimumHorizontalRunPerRise < requiredRun
                    || minimumHorizontalRunPerRise > 32) {
                throw new IllegalArgumentException("INVALID_RAMP_GEOMETRY");
            }
        }
    }

    /**
     * The planner asks these questions about individual positions. Every answer that blocks a cell
     * ends planning with a reason code rather than an exception to the caller.
     */
    public interface SiteFacts {
        boolean isClear(Position cell);

        boolean isProtected(Position cell);

        default boolean isWritable(Position cell) {
            return !isProtected(cell);
        }

        /** Endpoints are unauthorized unless the implementation says otherwise. */
        default boolean isAuthorizedConnection(Position cell) {
            return false;
        }

        /**
         * Asked for the block directly below each surface cell.
         */
        boolean canSupport(Position support);
    }

    public record Cell(Position position, CellRole role) {
        public Cell {
            Objects.requireNonNull(position, "position");
            Objects.requireNonNull(role, "role");
        }
    }

    public record Plan(
            Request request,
            String accessId,
            RouteKind routeKind,
            boolean vehicleRoute,
            List<Cell> cells,
            Set<ChunkKey> chunks,
            String rootSha256,
            EndpointConnections endpointConnections,
            AccessAuthorization authorization) {

        /**
         * Rebuilds a plan's derived facts from its request and rejects any mismatch. Invalid
         * centerline geometry throws Rejected from validateCenterline here, not
         * IllegalArgumentException.
         */
        public Plan {
            Objects.requireNonNull(request, "request");
            Objects.requireNonNull(accessId, "accessId");
            Objects.requireNonNull(routeKind, "routeKind");
            Objects.requireNonNull(cells, "cells");
            Objects.requireNonNull(chunks, "chunks");
            Objects.requireNonNull(endpointConnections, "endpointConnections");
            Objects.requireNonNull(authorization, "authorization");
            if (!request.accessId().equals(accessId)) {
                throw new IllegalArgumentException("RAMP_PLAN_ACCESS_ID_MISMATCH");
            }
            if (request.vehicleRoute() != vehicleRoute) {
                throw new IllegalArgumentException("RAMP_PLAN_MODE_MISMATCH");
            }
            Geometry geometry = validateCenterline(request);
            if (geometry.kind() != routeKind) {
                throw new IllegalArgumentException("RAMP_PLAN_MODE_MISMATCH");
            }
            // The list is copied before it is checked, so later changes to the caller's list
            // cannot affect the plan. An empty list or one longer than MAX_CELLS is refused.
            cells = List.copyOf(cells);
            if (cells.isEmpty() || cells.size() > MAX_CELLS) {
                throw new IllegalArgumentException("RAMP_CELL_BUDGET");
            }
            Set<Position> positions = new HashSet<>();
            Cell previous = null;
            TreeSet<ChunkKey> recomputedChunks = new TreeSet<>();
            // Requiring each cell to be strictly greater than the previous one rejects both
            // unsorted input and adjacent repeats. The position set additionally catches two roles
            // given for one position.
            for (Cell cell : cells) {
                if (cell == null) {
                    throw new IllegalArgumentException("NULL_RAMP_CELL");
                }
                if (previous != null && CELL_ORDER.compare(previous, cell) >= 0) {
                    throw new IllegalArgumentException("NON_CANONICAL_RAMP_CELLS");
                }
                if (!positions.add(cell.position())) {
                    throw new IllegalArgumentException("DUPLICATE_RAMP_CELL_POSITION");
                }
                recomputedChunks.add(cell.position().chunk());
                previous = cell;
            }
            // The supplied chunk set must match exactly. The stored field is replaced by an
            // unmodifiable view of the recomputed TreeSet, so it iterates in ChunkKey order.
            if (!recomputedChunks.equals(chunks)) {
                throw new IllegalArgumentException("RAMP_CHUNK_SET_MISMATCH");
            }
            chunks = Collections.unmodifiableSet(recomputedChunks);
            if (!request.endpointConnections().equals(endpointConnections)
                    || !request.centerline().getFirst().center().equals(endpointConnections.sourceCell())
                    || !request.centerline().getLast().center().equals(
                            endpointConnections.destinationCell())) {
                throw new IllegalArgumentException("RAMP_ENDPOINT_MISMATCH");
            }
            // Recomputing the root from every field means a change to any cell, chunk, station or
            // parameter fails here. The authorization must then match the id, mode, endpoints,
            // cell count and that same root.
            AccessAuthorization.Mode mode = authorizationMode(vehicleRoute, routeKind);
            String recomputedRoot = planRoot(
                    request, routeKind, cells, chunks, endpointConnections, mode);
            if (!recomputedRoot.equals(rootSha256)) {
                throw new IllegalArgumentException("RAMP_PLAN_ROOT_MISMATCH");
            }
            if (!authorization.matches(accessId, mode,
                    accessPosition(endpointConnections.sourceCell()),
                    accessPosition(endpointConnections.destinationCell()),
                    cells.size(), rootSha256)) {
                throw new IllegalArgumentException("RAMP_AUTHORIZATION_MISMATCH");
            }
        }
    }

    public record Result(Status status, Plan plan, String reasonCode) {
        /**
         * PLANNED needs a plan and no reason. REJECTED needs no plan and a reason of 1 to 128
         * characters drawn from A–Z, 0–9 and underscore, which the reason codes used in this class
         * satisfy.
         */
        public Result {
            Objects.requireNonNull(status, "status");
            if (status == Status.PLANNED) {
                if (plan == null || reasonCode != null) {
                    throw new IllegalArgumentException("INVALID_PLANNED_RAMP_RESULT");
                }
            } else if (plan != null || reasonCode == null || reasonCode.isBlank()
                    || reasonCode.length() > 128
                    || !reasonCode.matches("[A-Z0-9_]+")) {
                throw new IllegalArgumentException("INVALID_REJECTED_RAMP_RESULT");
            }
        }

        static Result reject(String reasonCode) {
            return new Result(Status.REJECTED, null, reasonCode);
        }

        static Result planned(Plan plan) {
            return new Result(Status.PLANNED, plan, null);
        }
    }

    public Result plan(Request request, SiteFacts facts) {
        // Cheap request-level checks come before any geometry work. Once the guard check passes,
        // both guard flags are true for the rest of planning.
        Objects.requireNonNull(request);
        Objects.requireNonNull(facts);
        EndpointConnections endpoints = request.endpointConnections();
        if (!request.centerline().getFirst().center().equals(endpoints.sourceCell())
                || !request.centerline().getLast().center().equals(endpoints.destinationCell())) {
            return Result.reject("RAMP_ENDPOINT_MISMATCH");
        }
        if (!facts.isAuthorizedConnection(endpoints.sourceCell())
                || !facts.isAuthorizedConnection(endpoints.destinationCell())) {
            return Result.reject("UNAUTHORIZED_RAMP_ENDPOINT");
        }
        if (!request.guardLeft() || !request.guardRight()) {
            return Result.reject("INCOMPLETE_RAMP_GUARDS");
        }
        // Rejected and the ArithmeticException thrown by offset's addExact are the two failure
        // paths. Both become REJECTED results.
        try {
            Geometry geometry = validateCenterline(request);
            Map<Position, CellRole> cells = new HashMap<>();

            // Stage every surface, support, and clearance cell before installing guards,
            // so guard overwrite/merge decisions see the whole route's ground.
            for (int i = 0; i < request.centerline().size(); i++) {
                addCrossSectionSurfaces(
                        request, facts, request.centerline().get(i), directionAt(request.centerline(), i), cells);
                // The budget is checked after each station, so an oversized route stops early. The
                // map counts distinct positions, so overlapping cross-sections count once.
                if (cells.size() > MAX_CELLS) {
                    throw new Rejected("RAMP_CELL_BUDGET");
                }
            }

            for (int i = 0; i < request.centerline().size(); i++) {
                Direction outgoing = directionAt(request.centerline(), i);
                // The first station has no predecessor and reuses its outgoing direction. For
                // example, a station reached heading EAST that leaves heading SOUTH gets incoming
                // EAST and outgoing SOUTH.
                Direction incoming = i == 0 ? outgoing
                        : direction(
                                request.centerline().get(i - 1).center(),
                                request.centerline().get(i).center());
                addCrossSectionGuards(
                        request, facts, request.centerline().get(i), incoming, outgoing, cells);
                if (cells.size() > MAX_CELLS) {
                    throw new Rejected("RAMP_CELL_BUDGET");
                }
            }

            // Map keys are unique positions, so sorting by CELL_ORDER gives one fixed order
            // regardless of HashMap iteration. Plan depends on that order.
            List<Cell> canonicalCells = cells.entrySet().stream()
                    .map(entry -> new Cell(entry.getKey(), entry.getValue()))
                    .sorted(CELL_ORDER)
                    .toList();
            TreeSet<ChunkKey> chunks = new TreeSet<>();
            for (Cell cell : canonicalCells) {
                chunks.add(cell.position().chunk());
            }
            // The authorization is issued over the same mode, endpoints, cell count and root that
            // Plan's constructor re-checks, so these three calls must agree.
            AccessAuthorization.Mode mode = authorizationMode(request.vehicleRoute(), geometry.kind());
            String rootSha256 = planRoot(
                    request, geometry.kind(), canonicalCells, chunks, endpoints, mode);
            AccessAuthorization authorization = AccessAuthorization.issue(
                    AUTHORIZATION_PROOF,
                    request.accessId(),
                    mode,
                    accessPosition(endpoints.sourceCell()),
                    accessPosition(endpoints.destinationCell()),
                    canonicalCells.size(),
                    rootSha256);
            return Result.planned(new Plan(
                    request,
                    request.accessId(),
                    geometry.kind(),
                    request.vehicleRoute(),
                    canonicalCells,
                    chunks,
                    rootSha256,
                    endpoints,
                    authorization));
        } catch (Rejected rejected) {
            return Result.reject(rejected.getMessage());
        } catch (ArithmeticException ex) {
            return Result.reject("RAMP_COORDINATE_OVERFLOW");
        }
    }

    /**
     * Feeds a domain tag, the request parameters, every station, the endpoints, the mode, a count
     * followed by each cell, and a count followed by each chunk into CanonicalSha256 in a fixed
     * order. Prefixing each list with its size keeps different splits of the same values from
     * hashing alike. Changing the tag or the order changes every root, so roots computed earlier
     * would then fail Plan's check.
     */
    static String planRoot(
            Request request,
            RouteKind routeKind,
            List<Cell> cells,
            Set<ChunkKey> chunks,
            EndpointConnections endpoints,
            AccessAuthorization.Mode mode) {
        CanonicalSha256 hash = new CanonicalSha256("dtc-road-network:ramp-plan:v2")
                .put(request.accessId())
                .put(routeKind.name())
                .put(request.vehicleRoute())
                .put(request.width())
                .put(request.headroom())
                .put(request.minimumHorizontalRunPerRise())
                .put(request.guardLeft())
                .put(request.guardRight())
                .put(request.centerline().size());
        for (Station station : request.centerline()) {
            hash.put(station.center().x()).put(station.center().y())
                    .put(station.center().z()).put(station.role().name());
        }
        hash.put(endpoints.sourceCell().x()).put(endpoints.sourceCell().y())
                .put(endpoints.sourceCell().z()).put(endpoints.destinationCell().x())
                .put(endpoints.destinationCell().y()).put(endpoints.destinationCell().z())
                .put(mode.name()).put(cells.size());
        for (Cell cell : cells) {
            hash.put(cell.position().x()).put(cell.position().y()).put(cell.position().z())
                    .put(cell.role().name());
        }
        hash.put(chunks.size());
        // Copying into a TreeSet makes chunk order independent of the Set implementation the
        // caller passed.
        for (ChunkKey chunk : new TreeSet<>(chunks)) {
            hash.put(chunk.x()).put(chunk.z());
        }
        return hash.finish();
    }

    /**
     * Pedestrian routes always map to PEDESTRIAN_RAMP, even when they switch back. Only vehicle
     * routes distinguish ramp from switchback.
     */
    private static AccessAuthorization.Mode authorizationMode(boolean vehicleRoute, RouteKind routeKind) {
        if (!vehicleRoute) {
            return AccessAuthorization.Mode.PEDESTRIAN_RAMP;
        }
        return routeKind == RouteKind.SWITCHBACK
                ? AccessAuthorization.Mode.VEHICLE_SWITCHBACK
                : AccessAuthorization.Mode.VEHICLE_RAMP;
    }

    /**
     * Each step must move exactly one block north, south, east or west and at most one block up or
     * down. An exact position may appear only once, though a path may pass over itself at another
     * height.
     */
    private static Geometry validateCenterline(Request request) {
        List<Station> line = request.centerline();
        Set<Position> seen = new HashSet<>();
        // The overall climb direction comes from the end heights. When the ends are level, no step
        // may change height; otherwise no step may go against the overall climb.
        int climbSign = Integer.compare(
                line.getLast().center().y(), line.getFirst().center().y());
        int minimumRun = 0;
        int turns = 0;
        for (int i = 0; i < line.size(); i++) {
            if (!seen.add(line.get(i).center())) {
                throw new Rejected("RAMP_SELF_INTERSECTION");
            }
            if (i == 0) {
                continue;
            }
            Position previous = line.get(i - 1).center();
            Position current = line.get(i).center();
            long dx = (long) current.x() - previous.x();
            long dz = (long) current.z() - previous.z();
            long dy = (long) current.y() - previous.y();
            if (Math.abs(dx) + Math.abs(dz) != 1 || Math.abs(dy) > 1) {
                throw new Rejected("DISCONTINUOUS_RAMP_CENTERLINE");
            }
            int segmentClimb = (int) dy;
            if (climbSign == 0 ? segmentClimb != 0 : Integer.signum(segmentClimb) == -climbSign) {
                throw new Rejected("NON_MONOTONIC_RAMP");
            }
            // minimumRun counts horizontal steps since the last rise, including the rising step
            // itself. With a required run of 2, the pattern "flat, up" gives 2 and passes. "Up,
            // up" gives 1 on the second rise and fails. A pedestrian ramp that rises on its very
            // first step also fails, because the count there is 1.
            minimumRun++;
            if (segmentClimb != 0) {
                if (minimumRun < request.minimumHorizontalRunPerRise()) {
                    throw new Rejected("RAMP_GRADE_EXCEEDED");
                }
                minimumRun = 0;
            }
            // Only interior stations are tested for turns, so the roles of the first and last
            // stations are not checked here.
            if (i < line.size() - 1) {
                boolean turn = direction(previous, current)
                        != direction(current, line.get(i + 1).center());
                if (turn && line.get(i).role() != StationRole.TURNING_LANDING) {
                    throw new Rejected("MISSING_SWITCHBACK_LANDING");
                }
                if (!turn && line.get(i).role() == StationRole.TURNING_LANDING) {
                    throw new Rejected("UNJUSTIFIED_SWITCHBACK_LANDING");
                }
                if (turn) {
                    turns++;
                }
            }
        }
        return new Geometry(turns == 0 ? RouteKind.RAMP : RouteKind.SWITCHBACK);
    }

    private static void addCrossSectionSurfaces(
            Request request,
            SiteFacts facts,
            Station station,
            Direction forward,
            Map<Position, CellRole> cells) {
        // Integer division gives the half-width: width 5 gives radius 2.
        int radius = request.width() / 2;
        // A landing covers a full square, (2·2+1)² = 25 columns for width 5. A ramp station covers
        // one line perpendicular to travel. Heading EAST (dx=1, dz=0), the offsets are (0, side),
        // a line along z. Heading NORTH, they are (side, 0), a line along x.
        if (station.role() == StationRole.TURNING_LANDING) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    addSurfaceStack(
                            offset(station.center(), dx, 0, dz),
                            CellRole.TURNING_LANDING,
                            request.headroom(),
                            facts,
                            cells);
                }
            }
        } else {
            for (int side = -radius; side <= radius; side++) {
                addSurfaceStack(
                        offset(station.center(), -forward.dz * side, 0, forward.dx * side),
                        CellRole.SURFACE,
                        request.headroom(),
                        facts,
                        cells);
            }
        }
    }

    private static void addCrossSectionGuards(
            Request request,
            SiteFacts facts,
            Station station,
            Direction incoming,
            Direction outgoing,
            Map<Position, CellRole> cells) {
        // Guards stand one block above the surface, one block beyond the cross-section. Heading
        // EAST, LEFT_GUARD lands at z − (radius+1), the north side. Ramp stations use only the
        // outgoing direction.
        int radius = request.width() / 2;
        if (station.role() == StationRole.TURNING_LANDING) {
            if (request.guardLeft() && request.guardRight()) {
                addTurningGuards(station.center(), radius, incoming, outgoing, facts, cells);
            }
        } else {
            addGuard(
                    station.center(),
                    outgoing,
                    -(radius + 1),
                    CellRole.LEFT_GUARD,
                    request.guardLeft(),
                    facts,
                    cells);
            addGuard(
                    station.center(),
                    outgoing,
                    radius + 1,
                    CellRole.RIGHT_GUARD,
                    request.guardRight(),
                    facts,
                    cells);
        }
    }

    private static void addTurningGuards(
            Position center,
            int radius,
            Direction incoming,
            Direction outgoing,
            SiteFacts facts,
            Map<Position, CellRole> cells) {
        // Guards every edge of the landing square except the side the route arrives from and the
        // side it leaves by. For example, arriving heading EAST and leaving SOUTH guards the NORTH
        // and EAST edges. Each edge has 2·radius+1 cells, so the corner cells of the ring are not
        // added.
        Direction reverse = incoming.opposite();
        for (Direction direction : Direction.values()) {
            if (direction == reverse || direction == outgoing) {
                continue;
            }
            for (int side = -radius; side <= radius; side++) {
                Position guard = offset(
                        center,
                        direction.dx * (radius + 1) - direction.dz * side,
                        1,
                        direction.dz * (radius + 1) + direction.dx * side);
                addGuardCell(guard, CellRole.TURNING_GUARD, facts, cells);
            }
        }
    }

    private static void addSurfaceStack(
            Position surface,
            CellRole role,
            int headroom,
            SiteFacts facts,
            Map<Position, CellRole> cells) {
        // The surface is recorded before its support is checked. This is harmless, because any
        // throw discards the whole map.
        requireWritableClear(surface, facts, "UNSAFE_RAMP_SURFACE");
        putCell(cells, surface, role);
        Position support = offset(surface, 0, -1, 0);
        if (!facts.canSupport(support) || facts.isProtected(support) || !facts.isWritable(support)) {
            throw new Rejected("UNSAFE_RAMP_SUPPORT");
        }
        putCell(cells, support, CellRole.SUPPORT);
        // For a surface at y=10 with headroom 3, the support is y=9 and the clearance cells are
        // y=11 through 13. Clearance needs only to be clear and unprotected.
        for (int y = 1; y <= headroom; y++) {
            Position clearance = offset(surface, 0, y, 0);
            if (!facts.isClear(clearance) || facts.isProtected(clearance)) {
                throw new Rejected("INSUFFICIENT_RAMP_HEADROOM");
            }
            putCell(cells, clearance, CellRole.CLEARANCE);
        }
    }

    private static void addGuard(
            Position surface,
            Direction forward,
            int offset,
            CellRole role,
            boolean enabled,
            SiteFacts facts,
            Map<Position, CellRole> cells) {
        // plan() has already rejected requests without both guards, so this early return does not
        // trigger from plan().
        if (!enabled) {
            return;
        }
        Position guard = offset(
                surface,
                -forward.dz * offset,
                1,
                forward.dx * offset);
        addGuardCell(guard, role, facts, cells);
    }

    private static void addGuardCell(
            Position guard, CellRole role, SiteFacts facts, Map<Position, CellRole> cells) {
        requireWritableClear(guard, facts, "UNSAFE_RAMP_GUARD");
        // A guard landing on a SUPPORT, a SURFACE, or a CLEARANCE that is not directly above a
        // surface reaches putCell. putCell rejects it there with CONFLICTING_RAMP_GEOMETRY.
        CellRole existingGuard = cells.get(guard);
        CellRole groundUnderGuard = cells.get(offset(guard, 0, -1, 0));
        // When the guard rail stands directly in play space, keep the clearance
        // rather than turning the walkable route into a solid wall.
        if (existingGuard == CellRole.CLEARANCE && isSurface(groundUnderGuard)) {
            return;
        }
        putCell(cells, guard, role);
    }

    private static void requireWritableClear(
            Position position, SiteFacts facts, String reasonCode) {
        if (!facts.isClear(position) || facts.isProtected(position)
                || !facts.isWritable(position)) {
            throw new Rejected(reasonCode);
        }
    }

    private static void putCell(Map<Position, CellRole> cells, Position position, CellRole role) {
        // Merge rules: a repeat of the same role does nothing. SURFACE and TURNING_LANDING resolve
        // to TURNING_LANDING in either order. Two different guard roles, such as LEFT_GUARD
        // meeting RIGHT_GUARD, become TURNING_GUARD. Any other pair, such as SUPPORT meeting
        // CLEARANCE, rejects the plan.
        CellRole existing = cells.putIfAbsent(position, role);
        if (existing == null || existing == role) {
            return;
        }
        boolean bothSurfaces = isSurface(existing) && isSurface(role);
        if (bothSurfaces) {
            if (role == CellRole.TURNING_LANDING) {
                cells.put(position, role);
            }
            return;
        }
        boolean bothGuards = isGuard(existing) && isGuard(role);
        if (bothGuards) {
            cells.put(position, CellRole.TURNING_GUARD);
            return;
        }
        throw new Rejected("CONFLICTING_RAMP_GEOMETRY");
    }

    private static boolean isSurface(CellRole role) {
        return role == CellRole.SURFACE || role == CellRole.TURNING_LANDING;
    }

    private static boolean isGuard(CellRole role) {
        return role == CellRole.LEFT_GUARD || role == CellRole.RIGHT_GUARD
                || role == CellRole.TURNING_GUARD;
    }

    private static Direction directionAt(List<Station> stations, int index) {
        // The last station reuses the direction of the final segment. This needs at least two
        // stations, which Request guarantees.
        return index < stations.size() - 1
                ? direction(stations.get(index).center(), stations.get(index + 1).center())
                : direction(stations.get(index - 1).center(), stations.get(index).center());
    }

    private static Direction direction(Position from, Position to) {
        // Only the sign of each difference is kept. A diagonal or zero move matches no Direction
        // and is rejected. validateCenterline's continuity check already rules these out for
        // consecutive stations.
        int dx = Integer.compare(to.x(), from.x());
        int dz = Integer.compare(to.z(), from.z());
        for (Direction direction : Direction.values()) {
            if (direction.dx == dx && direction.dz == dz) {
                return direction;
            }
        }
        throw new Rejected("NON_CARDINAL_RAMP_CENTERLINE");
    }

    /**
     * addExact throws ArithmeticException on int overflow, for example x = Integer.MAX_VALUE with
     * dx = 1. plan() reports this as RAMP_COORDINATE_OVERFLOW.
     */
    private static Position offset(Position position, int dx, int dy, int dz) {
        return new Position(
                Math.addExact(position.x(), dx),
                Math.addExact(position.y(), dy),
                Math.addExact(position.z(), dz));
    }

    private static AccessAuthorization.BlockPosition accessPosition(Position position) {
        return new AccessAuthorization.BlockPosition(position.x(), position.y(), position.z());
    }

    private enum Direction {
        /**
         * Axes: x grows east and z grows south, so NORTH steps to z − 1.
         */
        NORTH(0, -1), EAST(1, 0), SOUTH(0, 1), WEST(-1, 0);

        private final int dx;
        private final int dz;

        Direction(int dx, int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        Direction opposite() {
            return switch (this) {
                case NORTH -> SOUTH;
                case EAST -> WEST;
                case SOUTH -> NORTH;
                case WEST -> EAST;
            };
        }
    }

    /**
     * Carries the route kind that validateCenterline derives from the turn count.
     */
    private record Geometry(RouteKind kind) {
    }

    /**
     * Used to carry a reason code out of nested geometry code. The four-argument constructor
     * disables suppression and stack-trace capture, so throwing one stays cheap.
     */
    private static final class Rejected extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Rejected(String reasonCode) {
            super(reasonCode, null, false, false);
        }
    }
}
