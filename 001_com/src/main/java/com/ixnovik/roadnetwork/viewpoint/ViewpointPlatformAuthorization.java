/*
 * Checks a proposed platform footprint once and keeps the result immutable. The cell list must be
 * non-empty, hold at most 16384 cells, be strictly ascending by
 * ViewpointPlatformPlanner.CELL_ORDER and contain no repeated positions. The chunk set is
 * recomputed from the cell positions and must equal the one supplied. The root must match
 * ViewpointPlatformPlanner.planRoot over the request, policy, cells and derived chunks. Per-role
 * counts are tallied in the same pass, and construction goes only through issue, whose proof type
 * is sealed to ViewpointPlatformPlanner.AuthorizationProof.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/** Immutable platform footprint whose cells, chunks and root have been revalidated. */
public final class ViewpointPlatformAuthorization {
    private final ViewpointPlatformPlanner.Request request;
    private final ViewpointPlatformPlanner.Policy policy;
    private final List<ViewpointPlatformPlanner.Cell> cells;
    /**
     * The stored set is the derived TreeSet, not the caller's set, so iteration follows ChunkKey's
     * natural order.
     */
    private final Set<ChunkKey> chunks;
    private final int surfaceCellCount;
    private final int foundationCellCount;
    private final int supportCellCount;
    private final int clearanceCellCount;
    private final int guardCellCount;
    private final String rootSha256;

    private ViewpointPlatformAuthorization(ViewpointPlatformPlanner.Request request,
            ViewpointPlatformPlanner.Policy policy, List<ViewpointPlatformPlanner.Cell> cells,
            Set<ChunkKey> chunks, String rootSha256) {
        this.request = Objects.requireNonNull(request, "request");
        this.policy = Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(cells, "cells");
        Objects.requireNonNull(chunks, "chunks");
        // An empty list, or one longer than 16384 cells, fails before any per-cell work.
        if (cells.isEmpty() || cells.size() > 16384) {
            throw new IllegalArgumentException("VIEWPOINT_PLATFORM_CELL_BUDGET");
        }
        // Validation runs on this copy, and the same copy is stored, so later changes to the
        // caller's list cannot reach the checked data.
        List<ViewpointPlatformPlanner.Cell> copy = List.copyOf(cells);
        Set<ViewpointPlatformPlanner.Position> positions = new HashSet<>();
        TreeSet<ChunkKey> derived = new TreeSet<>();
        ViewpointPlatformPlanner.Cell previous = null;
        int surface = 0;
        int foundation = 0;
        int support = 0;
        int clearance = 0;
        int guard = 0;
        for (ViewpointPlatformPlanner.Cell cell : copy) {
            // cells must be non-null and strictly ascending in canonical order
            if (cell == null || previous != null && ViewpointPlatformPlanner.CELL_ORDER.compare(previous, cell) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_PLATFORM_CELLS");
            }
            // Even if CELL_ORDER separates two cells that share a position, this check still
            // rejects them.
            if (!positions.add(cell.position())) {
                throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_PLATFORM_CELL");
            }
            // Cells in the same chunk add it only once, because the TreeSet ignores repeats.
            derived.add(cell.position().chunk());
            switch (cell.role()) {
                case SURFACE -> surface++;
                case FOUNDATION -> foundation++;
                case SUPPORT -> support++;
                case CLEARANCE -> clearance++;
                case GUARD -> guard++;
                default -> {
                }
            }
            previous = cell;
        }
        // Set equality compares elements only, so the supplied set may be any Set implementation,
        // but an extra or missing chunk fails.
        if (!derived.equals(chunks)) {
            throw new IllegalArgumentException("VIEWPOINT_PLATFORM_CHUNK_SET_MISMATCH");
        }
        // The root is recomputed from the copied cells and derived chunks, so a root that was
        // valid for a different footprint is rejected.
        if (!CanonicalSha256.isSha256(rootSha256)
                || !rootSha256.equals(ViewpointPlatformPlanner.planRoot(request, policy, copy, derived))) {
            throw new IllegalArgumentException("VIEWPOINT_PLATFORM_ROOT_MISMATCH");
        }
        this.cells = copy;
        // A read-only view over the derived TreeSet, which no other code holds.
        this.chunks = Collections.unmodifiableSet(derived);
        surfaceCellCount = surface;
        foundationCellCount = foundation;
        supportCellCount = support;
        clearanceCellCount = clearance;
        guardCellCount = guard;
        this.rootSha256 = rootSha256;
    }

    static ViewpointPlatformAuthorization issue(IssueProof proof, ViewpointPlatformPlanner.Request request,
            ViewpointPlatformPlanner.Policy policy, List<ViewpointPlatformPlanner.Cell> cells,
            Set<ChunkKey> chunks, String rootSha256) {
        // The proof is only checked for null; its sealed type limits callers to holders of the
        // planner's proof.
        Objects.requireNonNull(proof, "proof");
        return new ViewpointPlatformAuthorization(request, policy, cells, chunks, rootSha256);
    }

    public String platformId() {
        return request.platformId();
    }

    public ViewpointPlatformPlanner.Request request() {
        return request;
    }

    public ViewpointPlatformPlanner.Policy policy() {
        return policy;
    }

    public List<ViewpointPlatformPlanner.Cell> cells() {
        return cells;
    }

    public Set<ChunkKey> chunks() {
        return chunks;
    }

    public AccessAuthorization accessAuthorization() {
        return request.pedestrianAccess();
    }

    /**
     * Computed from the request on every call rather than stored.
     */
    public ViewpointPlatformPlanner.Position accessEndpoint() {
        return ViewpointPlatformPlanner.accessEndpoint(request);
    }

    public ViewpointPlatformPlanner.Position viewpointPosition() {
        return request.viewpointPosition();
    }

    public int width() {
        return request.width();
    }

    public int length() {
        return request.length();
    }

    public int surfaceCellCount() {
        return surfaceCellCount;
    }

    public int foundationCellCount() {
        return foundationCellCount;
    }

    public int supportCellCount() {
        return supportCellCount;
    }

    public int clearanceCellCount() {
        return clearanceCellCount;
    }

    public int guardCellCount() {
        return guardCellCount;
    }

    /**
     * Counts all cells, whatever their role.
     */
    public int geometryCellCount() {
        return cells.size();
    }

    /**
     * Recomputed from the request on each call; only the plan root is stored.
     */
    public String requestRootSha256() {
        return ViewpointPlatformPlanner.requestRoot(request);
    }

    public String policyRootSha256() {
        return ViewpointPlatformPlanner.policyRoot(policy);
    }

    public String rootSha256() {
        return rootSha256;
    }

    public boolean fullySafe() {
        return true;
    }

    @Override
    public boolean equals(Object other) {
        // Role counts are left out because they follow from the cells.
        if (this == other) return true;
        if (!(other instanceof ViewpointPlatformAuthorization second)) return false;
        return request.equals(second.request) && policy.equals(second.policy)
                && cells.equals(second.cells) && chunks.equals(second.chunks)
                && rootSha256.equals(second.rootSha256);
    }

    @Override
    public int hashCode() {
        // Uses the same five fields as equals, which keeps the two consistent.
        return Objects.hash(request, policy, cells, chunks, rootSha256);
    }

    @Override
    public String toString() {
        return "ViewpointPlatformAuthorization[platformId=" + platformId()
                + ", geometryCellCount=" + geometryCellCount() + ", rootSha256=" + rootSha256 + "]";
    }

    /**
     * Sealed to the planner's proof type, which is what gates issue.
     */
    sealed interface IssueProof permits ViewpointPlatformPlanner.AuthorizationProof {
    }
}
