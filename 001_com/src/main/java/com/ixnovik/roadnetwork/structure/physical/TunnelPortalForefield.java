/*
 * Checks and fingerprints the strip of access rows that runs straight outward from a tunnel portal
 * to an outer handoff point. The compact constructor checks the identity fields and requires each
 * row to sit exactly one step further along the outward direction. Heights are in half-block units
 * and may change by at most two per step, from the top of the portal block through every row to
 * the handoff. It then fills in the SHA-256 root from these fields, or checks a supplied root
 * against them; create always takes the computing path.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/// Immutable identity of a tunnel portal and its outward access rows
public record TunnelPortalForefield(String routeId, String manifestRootSha256, long routeRevision,
                                    int portalStation, RoadPosition portal, int outwardX,
                                    int outwardZ, List<Row> rows, RoadPosition outerHandoff,
                                    int outerTopHalfY, String routeSurfaceRootSha256, String rootSha256) {
    /**
     * Upper bound on rows; with at least one row required, accessBlocks ranges from 1 to 4096.
     */
    public static final int MAX_ROWS = 4_096;
    /// Form of one access row
    public enum Form { ORDINARY_STAGED, OPEN_SUPPORTED, BOXED }
    /**
     * topHalfY is the row's top surface in half blocks, and center.y must be the block that
     * matches it; the earthwork root depends on form.
     */
    public record Row(RoadPosition center, int topHalfY, Form form, String profileRootSha256,
                      String earthworkRootSha256) {
        public Row {
            Objects.requireNonNull(center, "center"); Objects.requireNonNull(form, "form");
            TunnelPortalForefield.requireRoot(profileRootSha256, "profileRootSha256");
            // Ordinary staged rows must carry an empty earthwork root, and the other two forms
            // need a valid SHA-256.
            if (form == Form.ORDINARY_STAGED) {
                if (!earthworkRootSha256.isEmpty())
                    throw new IllegalArgumentException("ordinary row has earthwork root");
            } else {
                TunnelPortalForefield.requireRoot(earthworkRootSha256, "earthworkRootSha256");
            }
            // An even top means a full block ending at that height, an odd one a half block:
            // topHalfY 130 requires y 64 and 131 requires y 65, with floorDiv keeping negative
            // heights consistent.
            int lower = Math.floorDiv(topHalfY, 2) - 1;
            if (center.y() != ((topHalfY & 1) == 0 ? lower : Math.floorDiv(topHalfY, 2)))
                throw new IllegalArgumentException("forefield row half-height mismatch");
        }
    }
    public TunnelPortalForefield {
        Objects.requireNonNull(routeId, "routeId");
        if (routeId.isBlank() || routeId.length() > 256)
            throw new IllegalArgumentException("invalid forefield route id");
        TunnelPortalForefield.requireRoot(manifestRootSha256, "manifestRootSha256");
        TunnelPortalForefield.requireRoot(routeSurfaceRootSha256, "routeSurfaceRootSha256");
        Objects.requireNonNull(portal, "portal"); Objects.requireNonNull(outerHandoff, "outerHandoff");
        // The rows are copied to an immutable list before the checks, so the caller's list cannot
        // change them afterwards.
        rows = List.copyOf(rows);
        if (routeRevision < 1L || portalStation < 0 || rows.isEmpty()
                || rows.size() > MAX_ROWS || Math.abs(outwardX) + Math.abs(outwardZ) != 1
                || !portal.dimension().equals(outerHandoff.dimension()))
            throw new IllegalArgumentException("invalid portal forefield identity");
        // The height chain starts at the top of the portal block: a portal at y 64 gives 130.
        int previous = Math.multiplyExact(Math.addExact(portal.y(), 1), 2);
        // Rows must step outward one block at a time, changing by at most two half-blocks each.
        for (int index = 0; index < rows.size(); index++) {
            var row = Objects.requireNonNull(rows.get(index), "row");
            // Row index i must sit i+1 steps out; the long subtraction keeps the
            // at-most-two-half-block check from overflowing.
            if (!portal.dimension().equals(row.center().dimension())
                    || row.center().x() != Math.addExact(portal.x(),
                        Math.multiplyExact(outwardX, index + 1))
                    || row.center().z() != Math.addExact(portal.z(),
                        Math.multiplyExact(outwardZ, index + 1))
                    || Math.abs((long) row.topHalfY() - previous) > 2L)
                throw new IllegalArgumentException("non-contiguous or oversteep forefield");
            previous = row.topHalfY();
        }
        // The handoff sits one step past the last row and obeys the same height-step and
        // half-height rules as a row.
        if (outerHandoff.x() != Math.addExact(portal.x(), Math.multiplyExact(outwardX, rows.size() + 1))
                || outerHandoff.z() != Math.addExact(portal.z(),
                    Math.multiplyExact(outwardZ, rows.size() + 1))
                || Math.abs((long) outerTopHalfY - previous) > 2L
                || outerHandoff.y() != ((outerTopHalfY & 1) == 0
                    ? Math.floorDiv(outerTopHalfY, 2) - 1 : Math.floorDiv(outerTopHalfY, 2)))
            throw new IllegalArgumentException("invalid outer forefield handoff");
        String computed = root(routeId, manifestRootSha256, routeRevision, portalStation, portal,
            outwardX, outwardZ, rows, outerHandoff, outerTopHalfY, routeSurfaceRootSha256);
        // A null or empty root is replaced by the computed one; any other value must equal it, so
        // stored forefields are re-checked when rebuilt.
        if (rootSha256 == null || rootSha256.isEmpty()) rootSha256 = computed;
        else if (!computed.equals(rootSha256)) throw new IllegalArgumentException(
            "portal forefield root mismatch");
    }
    public static TunnelPortalForefield create(String routeId, String manifestRootSha256,
            long routeRevision, int portalStation, RoadPosition portal, int outwardX,
            int outwardZ, List<Row> rows, RoadPosition outerHandoff, int outerTopHalfY,
            String routeSurfaceRootSha256) {
        return new TunnelPortalForefield(routeId, manifestRootSha256, routeRevision, portalStation,
            portal, outwardX, outwardZ, rows, outerHandoff, outerTopHalfY, routeSurfaceRootSha256, "");
    }
    /**
     * One access block per row; the portal and the handoff are not counted.
     */
    public int accessBlocks() { return rows.size(); }
    private static String root(String routeId, String manifestRootSha256, long revision, int station,
                               RoadPosition portal, int outwardX, int outwardZ, List<Row> rows,
                               RoadPosition outerHandoff, int outerTopHalfY, String surfaceRoot) {
        // Fields enter in a fixed order under a versioned tag, with the row count before the rows;
        // forms go in by name, so renaming a Form constant changes roots.
        var hash = new CanonicalSha256("dtc-road-network:tunnel-portal-forefield:v1").put(routeId)
            .put(manifestRootSha256).put(revision).put(station).put(portal.canonicalToken())
            .put(outwardX).put(outwardZ).put(outerHandoff.canonicalToken()).put(outerTopHalfY)
            .put(surfaceRoot);
        hash.put(rows.size());
        for (var row: rows) hash.put(row.center().canonicalToken()).put(row.topHalfY())
            .put(row.form().name()).put(row.profileRootSha256()).put(row.earthworkRootSha256());
        return hash.finish();
    }
    /**
     * Shared by Row and the main record; the exception names the field that failed the SHA-256
     * format check.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("invalid " + name);
    }
}
