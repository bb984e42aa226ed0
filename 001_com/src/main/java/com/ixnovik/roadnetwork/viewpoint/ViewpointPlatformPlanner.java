/*
 * Plans a rectangular viewing platform as a set of cells, each tagged with a role, and issues an
 * authorization rooted in a hash when every site check passes. plan first checks that the
 * viewpoint lies on the surface and that the chosen pedestrian access endpoint touches exactly one
 * surface cell. It then builds each surface column (surface, foundation, supports, clearance) and
 * a guard ring around the rectangle, leaving a gap above the access endpoint. Every cell passes
 * through addCell, which consults SiteFacts and the cell budget and throws Rejected on failure;
 * coordinate overflow surfaces as ArithmeticException, and plan turns both into a REJECTED Result.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Plans the exact terrain and visitor-relative geometry of an elevated viewpoint platform.
 *
 * <p>The origin is the lowest-numbered surface cell. The viewpoint terminal must be an actual authorized pedestrian access
 * connection, and supported pedestrian headroom plus guard geometry never blocks that endpoint.</p>
 */
public final class ViewpointPlatformPlanner {
    /** Absolute ceiling for geometry cells in one viewpoint platform. */
    public static final int MAX_CELLS = 16_384;
    /**
     * Sorts by Position order (x, then z, then y) and then by Role declaration order, giving the
     * fixed sequence that planRoot hashes.
     */
    static final Comparator<Cell> CELL_ORDER = Comparator.comparing(Cell::position).thenComparing(Cell::role);
    private static final AuthorizationProof AUTHORIZATION_PROOF = new AuthorizationProof();

    /**
     * Its constructor is private, so only code inside this planner can create the proof instance
     * that ViewpointPlatformAuthorization.issue receives.
     */
    static final class AuthorizationProof implements ViewpointPlatformAuthorization.IssueProof { private AuthorizationProof() { } }

    public enum Status { AUTHORIZED, REJECTED }
    public enum AccessEnd { SOURCE, DESTINATION }
    public enum Role { SURFACE, FOUNDATION, SUPPORT, CLEARANCE, GUARD }

    public record Position(int x, int y, int z) implements Comparable<Position> {
        /**
         * Compares x first, then z, then y, so the cells of one vertical column sort together from
         * bottom to top.
         */
        @Override public int compareTo(Position o) {
            int value = Integer.compare(x, o.x);
            if (value == 0) value = Integer.compare(z, o.z);
            return value == 0 ? Integer.compare(y, o.y) : value;
        }
        /**
         * Uses only x and z, so every cell of a column falls in the same chunk.
         */
        public ChunkKey chunk() { return ChunkKey.containing(x, z); }
    }

    public record Cell(Position position, Role role) {
        public Cell { Objects.requireNonNull(position, "position"); Objects.requireNonNull(role, "role"); }
    }

    public record Request(String platformId, Position surfaceOrigin, int width, int length,
                          Position viewpointPosition, AccessAuthorization pedestrianAccess, AccessEnd accessEnd) {
        /**
         * Width and length must each be 3 to 64, and the access must be fully authorized and not
         * vehicle-capable; a bad request throws here instead of producing a REJECTED result.
         */
        public Request {
            requireId(platformId); Objects.requireNonNull(surfaceOrigin, "surfaceOrigin");
            Objects.requireNonNull(viewpointPosition, "viewpointPosition");
            Objects.requireNonNull(pedestrianAccess, "pedestrianAccess"); Objects.requireNonNull(accessEnd, "accessEnd");
            if (width < 3 || width > 64 || length < 3 || length > 64) throw new IllegalArgumentException("INVALID_VIEWPOINT_PLATFORM_DIMENSIONS");
            if (pedestrianAccess.mode().vehicleCapable() || !pedestrianAccess.fullyAuthorized())
                throw new IllegalArgumentException("AUTHORIZED_PEDESTRIAN_ACCESS_REQUIRED");
        }
    }

    public record Policy(int headroom, int supportDepth, int guardHeight, int maximumCells) {
        public Policy {
            // Allowed ranges: headroom 2 to 8, supportDepth 1 to 16, guardHeight 1 to 3, and
            // maximumCells 1 to MAX_CELLS.
            if (headroom < 2 || headroom > 8 || supportDepth < 1 || supportDepth > 16 || guardHeight < 1 || guardHeight > 3
                    || maximumCells < 1 || maximumCells > MAX_CELLS)
                throw new IllegalArgumentException("INVALID_VIEWPOINT_PLATFORM_POLICY");
        }
    }

    /** Current state of the site. By default, protected cells are not writable. */
    public interface SiteFacts {
        boolean isProtected(Position position);
        /**
         * With this default, a cell that has passed the protection check in addCell is always
         * writable; an override can forbid more.
         */
        default boolean isWritable(Position position) { return !isProtected(position); }
        boolean isClear(Position position);
        /**
         * plan asks this only for the deepest support cell of each column.
         */
        boolean canSupport(Position foundation);
    }

    public record Result(Status status, ViewpointPlatformAuthorization authorization, String reasonCode) {
        public Result {
            Objects.requireNonNull(status, "status");
            // An authorized result has an authorization and no reason; a rejected one has no
            // authorization and a reason of at most 128 upper-case letters, digits or underscores,
            // which every code raised in this planner satisfies.
            if (status == Status.AUTHORIZED) {
                if (authorization == null || reasonCode != null)
                    throw new IllegalArgumentException("INVALID_AUTHORIZED_PLATFORM_RESULT");
            } else if (authorization != null || reasonCode == null || reasonCode.isBlank()
                    || reasonCode.length() > 128 || !reasonCode.matches("[A-Z0-9_]+"))
                throw new IllegalArgumentException("INVALID_REJECTED_PLATFORM_RESULT");
        }
        static Result reject(String reason) { return new Result(Status.REJECTED, null, reason); }
        static Result authorized(ViewpointPlatformAuthorization value) { return new Result(Status.AUTHORIZED, value, null); }
    }

    public Result plan(Request request, Policy policy, SiteFacts facts) {
        Objects.requireNonNull(request, "request"); Objects.requireNonNull(policy, "policy"); Objects.requireNonNull(facts, "facts");
        try {
            final Position access = accessEndpoint(request);
            if (!insideSurface(request, request.viewpointPosition()))
                return Result.reject("VIEWPOINT_POSITION_OUTSIDE_PLATFORM");
            // With origin (0,64,0) and a 3 by 3 surface, an endpoint at (-1,64,1) touches only
            // (0,64,1) and passes; (-1,64,-1) touches nothing, and a cell on the surface touches
            // two to four, so both fail. Exactly one therefore means the endpoint sits at surface
            // height just outside one side, not beside a corner.
            if (adjacentSurfaceCells(request, access) != 1)
                return Result.reject("VIEWPOINT_ACCESS_ENDPOINT_MISMATCH");
            final Map<Position, Role> cells = new HashMap<>();
            // addExact makes an origin near Integer.MAX_VALUE fail as coordinate overflow instead
            // of wrapping around.
            int maxX = Math.addExact(request.surfaceOrigin().x(), request.width() - 1);
            int maxZ = Math.addExact(request.surfaceOrigin().z(), request.length() - 1);
            int y = request.surfaceOrigin().y();
            // Breaking on equality before the increment lets the last coordinate equal
            // Integer.MAX_VALUE without addExact throwing.
            for (int x = request.surfaceOrigin().x(); true; x = Math.addExact(x, 1)) {
                for (int z = request.surfaceOrigin().z(); true; z = Math.addExact(z, 1)) {
                    final Position surface = new Position(x, y, z);
                    // Each column holds the surface at y, the foundation at y-1, supports from y-2
                    // down to y-(supportDepth+1), and clearance from y+1 to y+headroom. Only
                    // surface and clearance cells must be clear. With supportDepth 1 and headroom
                    // 2 that is 5 cells, so a 3 by 3 surface gives 45 cells.
                    addCell(cells, surface, Role.SURFACE, true, facts, policy);
                    addCell(cells, offset(surface, 0, -1, 0), Role.FOUNDATION, false, facts, policy);
                    for (int depth = 2; depth <= policy.supportDepth() + 1; depth++) {
                        final Position support = offset(surface, 0, -depth, 0);
                        addCell(cells, support, Role.SUPPORT, false, facts, policy);
                        // Only the deepest support is tested for bearing; with supportDepth 3 that
                        // is the cell at y-4.
                        if (depth == policy.supportDepth() + 1 && !facts.canSupport(support))
                            throw new Rejected("UNSUPPORTED_VIEWPOINT_PLATFORM");
                    }
                    for (int height = 1; height <= policy.headroom(); height++)
                        addCell(cells, offset(surface, 0, height, 0), Role.CLEARANCE, true, facts, policy);
                    if (z == maxZ) break;
                }
                if (x == maxX) break;
            }
            // Guards sit one cell outside each side at heights y+1 to y+guardHeight and skip the
            // four diagonal corners. The accepted endpoint lies on this ring, so one guard column
            // is skipped at each height: a 3 by 3 surface with guardHeight 1 gets 12 - 1 = 11
            // guards, 56 cells in all.
            for (int height = 1; height <= policy.guardHeight(); height++) {
                int guardY = Math.addExact(y, height);
                for (int guardX = request.surfaceOrigin().x(); true; guardX = Math.addExact(guardX, 1)) {
                    addGuardUnlessAccess(cells, new Position(guardX, guardY, Math.subtractExact(request.surfaceOrigin().z(), 1)), access, facts, policy);
                    addGuardUnlessAccess(cells, new Position(guardX, guardY, Math.addExact(maxZ, 1)), access, facts, policy);
                    if (guardX == maxX) break;
                }
                for (int guardZ = request.surfaceOrigin().z(); true; guardZ = Math.addExact(guardZ, 1)) {
                    addGuardUnlessAccess(cells, new Position(Math.subtractExact(request.surfaceOrigin().x(), 1), guardY, guardZ), access, facts, policy);
                    addGuardUnlessAccess(cells, new Position(Math.addExact(maxX, 1), guardY, guardZ), access, facts, policy);
                    if (guardZ == maxZ) break;
                }
            }
            // Sorting makes the geometry, and so the hash, independent of HashMap iteration order,
            // with one cell per position.
            final List<Cell> geometry = cells.entrySet().stream().map(e -> new Cell(e.getKey(), e.getValue()))
                    .sorted(CELL_ORDER).toList();
            // The TreeSet removes duplicate chunks and keeps them in sorted order.
            final TreeSet<ChunkKey> chunks = new TreeSet<>();
            geometry.forEach(cell -> chunks.add(cell.position().chunk()));
            final String root = planRoot(request, policy, geometry, chunks);
            return Result.authorized(ViewpointPlatformAuthorization.issue(AUTHORIZATION_PROOF, request, policy, geometry, chunks, root));
        } catch (Rejected rejected) {
            return Result.reject(rejected.getMessage());
        } catch (ArithmeticException overflow) {
            return Result.reject("VIEWPOINT_PLATFORM_COORDINATE_OVERFLOW");
        }
    }

    /**
     * Hashes the request and policy roots, then the cell count and each cell's coordinates and
     * role name, then the chunk count and coordinates. Cells are hashed in the order given, so
     * callers must pass them in CELL_ORDER; chunks are copied into a TreeSet, so they are
     * re-sorted whatever Set is passed.
     */
    static String planRoot(Request request, Policy policy, List<Cell> cells, Set<ChunkKey> chunks) {
        final CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:viewpoint-platform:v1")
                .put(requestRoot(request)).put(policyRoot(policy)).put(cells.size());
        for (Cell cell : cells) digest.put(cell.position().x()).put(cell.position().y())
                .put(cell.position().z()).put(cell.role().name());
        digest.put(chunks.size());
        for (ChunkKey chunk : new TreeSet<>(chunks)) digest.put(chunk.x()).put(chunk.z());
        return digest.finish();
    }

    /**
     * Includes the bound access's id, mode, both connections, cell count and plan hash, so binding
     * a different access changes the platform root.
     */
    static String requestRoot(Request request) {
        final AccessAuthorization a = request.pedestrianAccess();
        return new CanonicalSha256("dtc-road-network:viewpoint-platform-request:v1")
                .put(request.platformId()).put(request.surfaceOrigin().x()).put(request.surfaceOrigin().y())
                .put(request.surfaceOrigin().z()).put(request.width()).put(request.length())
                .put(request.viewpointPosition().x()).put(request.viewpointPosition().y()).put(request.viewpointPosition().z())
                .put(request.accessEnd().name()).put(a.accessId()).put(a.mode().name())
                .put(a.sourceConnection().x()).put(a.sourceConnection().y()).put(a.sourceConnection().z())
                .put(a.destinationConnection().x()).put(a.destinationConnection().y()).put(a.destinationConnection().z())
                .put(a.geometryCellCount()).put(a.planSha256()).finish();
    }

    static String policyRoot(Policy policy) {
        return new CanonicalSha256("dtc-road-network:viewpoint-platform-policy:v1")
                .put(policy.headroom()).put(policy.supportDepth()).put(policy.guardHeight())
                .put(policy.maximumCells()).finish();
    }

    /**
     * SOURCE selects the access's source connection and DESTINATION selects its destination
     * connection.
     */
    static Position accessEndpoint(Request request) {
        final AccessAuthorization.BlockPosition value = request.accessEnd() == AccessEnd.SOURCE
                ? request.pedestrianAccess().sourceConnection() : request.pedestrianAccess().destinationConnection();
        return new Position(value.x(), value.y(), value.z());
    }

    private static boolean insideSurface(Request request, Position cell) {
        // Long arithmetic keeps this bounds check itself from overflowing.
        long maximumX = (long) request.surfaceOrigin().x() + request.width() - 1L;
        long maximumZ = (long) request.surfaceOrigin().z() + request.length() - 1L;
        return cell.y() == request.surfaceOrigin().y()
                && cell.x() >= request.surfaceOrigin().x() && cell.x() <= maximumX
                && cell.z() >= request.surfaceOrigin().z() && cell.z() <= maximumZ;
    }

    /**
     * Counts the four orthogonal neighbours at the same height that lie on the surface. A
     * neighbour whose coordinate would overflow is not counted, and any cell off the surface
     * height gives 0.
     */
    private static int adjacentSurfaceCells(Request request, Position cell) {
        if (cell.y() != request.surfaceOrigin().y()) return 0;
        int count = 0;
        for (int[] delta : new int[][] { {1, 0}, {-1, 0}, {0, 1}, {0, -1} }) {
            try {
                if (insideSurface(request, new Position(Math.addExact(cell.x(), delta[0]), cell.y(), Math.addExact(cell.z(), delta[1])))) count++;
            } catch (ArithmeticException ignored) { }
        }
        return count;
    }

    private static void addGuardUnlessAccess(Map<Position, Role> cells, Position guard,
                                            Position access, SiteFacts facts, Policy policy) {
        // Skips the endpoint's x,z column at every guard height, which leaves the walk-on gap.
        if (guard.x() != access.x() || guard.z() != access.z()) addCell(cells, guard, Role.GUARD, true, facts, policy);
    }

    private static void addCell(Map<Position, Role> cells, Position position, Role role, boolean mustBeClear,
                                SiteFacts facts, Policy policy) {
        // Checks run in this order: protection, writability (skipped for clearance), clearness,
        // role conflict, then budget. The same position added twice with the same role is kept
        // once; a different role rejects.
        if (facts.isProtected(position)) throw new Rejected("PROTECTED_VIEWPOINT_PLATFORM_CELL");
        if (role != Role.CLEARANCE && !facts.isWritable(position)) throw new Rejected("UNWRITABLE_VIEWPOINT_PLATFORM_CELL");
        if (mustBeClear && !facts.isClear(position)) throw new Rejected("OCCUPIED_VIEWPOINT_PLATFORM_CELL");
        final Role existing = cells.putIfAbsent(position, role);
        if (existing != null && existing != role) throw new Rejected("CONFLICTING_VIEWPOINT_PLATFORM_GEOMETRY");
        // Runs after the insert, so a cell that pushes the count past min(maximumCells, MAX_CELLS)
        // fails; a duplicate does not raise the count.
        if (cells.size() > Math.min(policy.maximumCells(), MAX_CELLS)) throw new Rejected("VIEWPOINT_PLATFORM_CELL_BUDGET");
    }

    private static Position offset(Position source, int dx, int dy, int dz) {
        return new Position(Math.addExact(source.x(), dx), Math.addExact(source.y(), dy), Math.addExact(source.z(), dz));
    }
    private static void requireId(String id) {
        // Allows up to 256 characters: the literal prefix shown, then lowercase letters, digits,
        // underscore, dot, slash or hyphen.
        if (id == null || id.length() > 256 || !id.matches("b7_roads:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("INVALID_VIEWPOINT_PLATFORM_ID");
    }
    /**
     * Stack trace and suppression are turned off because this exception only unwinds plan with a
     * reason code.
     */
    private static final class Rejected extends RuntimeException { private static final long serialVersionUID = 1L; Rejected(String reason) { super(reason, null, false, false); } }
}
