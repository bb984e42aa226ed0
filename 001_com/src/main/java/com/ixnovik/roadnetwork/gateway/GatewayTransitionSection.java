/*
 * Validates one cross-section of a transition: the cells at one longitudinal ordinal, which must
 * form a gap-free lateral run at the center's block height. The active cells must themselves form
 * a gap-free band of one height that includes the center. GatewayTransition relies on these
 * guarantees when it reads active bands and heights across sections, and each section's hash feeds
 * the transition root.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Cells sharing one longitudinal ordinal on the transition centerline. */
public record GatewayTransitionSection(
        int longitudinalOrdinal,
        RoadPosition center,
        int genericTopHalfY,
        List<GatewayTransitionCell> cells) {
    public GatewayTransitionSection {
        Objects.requireNonNull(center, "center");
        Objects.requireNonNull(cells, "cells");
        // Cells are sorted into canonical order on a copy, so the caller may pass them in any
        // order.
        List<GatewayTransitionCell> sorted = new ArrayList<>(cells);
        sorted.sort(null);
        cells = List.copyOf(sorted);
        // genericTopHalfY must be 2y + 1 or 2y + 2 for the center's y, for example 129 or 130 at y
        // = 64.
        long centerTopHalfY = Math.addExact(Math.multiplyExact(center.y(), 2L), 1L);
        if (longitudinalOrdinal < 0
                || cells.isEmpty()
                || genericTopHalfY != centerTopHalfY && genericTopHalfY != centerTopHalfY + 1L) {
            throw new IllegalArgumentException("invalid gateway transition section");
        }

        // After sorting, each cell must carry the next lateral offset. Offsets -2, -1, 0, 1 pass,
        // while -2, -1, 1 fails, and a repeated offset fails too.
        int expectedLateral = cells.getFirst().lateralOffset();
        Integer activeTopHalfY = null;
        Integer previousActiveLateral = null;
        boolean activeCenter = false;
        for (GatewayTransitionCell cell : cells) {
            Objects.requireNonNull(cell, "cell");
            // Every cell shares the section's ordinal, and its surface block shares the center's
            // dimension and y. Only topHalfY may differ between cells, by the slab half-block.
            if (cell.longitudinalOrdinal() != longitudinalOrdinal
                    || cell.lateralOffset() != expectedLateral
                    || !center.dimension().equals(cell.surfaceBlock().dimension())
                    || center.y() != cell.surfaceBlock().y()) {
                throw new IllegalArgumentException("non-contiguous transition section");
            }
            if (cell.active()) {
                // The first active cell fixes the height that every later active cell must match.
                if (activeTopHalfY == null) {
                    activeTopHalfY = cell.topHalfY();
                } else if (activeTopHalfY != cell.topHalfY()) {
                    throw new IllegalArgumentException("transition section has mixed active heights");
                }
                // Inactive cells may sit on either side of the active run but never inside it.
                if (previousActiveLateral != null && cell.lateralOffset() != Math.addExact(previousActiveLateral, 1)) {
                    throw new IllegalArgumentException("transition section has an active gap");
                }
                previousActiveLateral = cell.lateralOffset();
                // The center counts only when an active cell at offset 0 is the center block
                // itself.
                if (cell.lateralOffset() == 0 && cell.surfaceBlock().equals(center)) {
                    activeCenter = true;
                }
            }
            expectedLateral = Math.addExact(expectedLateral, 1);
        }
        if (!activeCenter) {
            throw new IllegalArgumentException("transition section omits its active center");
        }
    }

    public List<GatewayTransitionCell> activeCells() {
        return cells.stream().filter(GatewayTransitionCell::active).toList();
    }

    public int minimumLateralOffset() {
        return cells.getFirst().lateralOffset();
    }

    public int maximumLateralOffset() {
        return cells.getLast().lateralOffset();
    }

    /**
     * The active-center rule guarantees a constructed section has at least one active cell, so
     * this accessor and the two below never reach their IllegalStateException.
     */
    public int minimumActiveLateralOffset() {
        return cells.stream()
                .filter(GatewayTransitionCell::active)
                .findFirst()
                .map(GatewayTransitionCell::lateralOffset)
                .orElseThrow(() -> new IllegalStateException("transition section has no active cells"));
    }

    /**
     * Scans from the end because the cells are sorted by lateral offset.
     */
    public int maximumActiveLateralOffset() {
        for (int index = cells.size() - 1; index >= 0; index--) {
            GatewayTransitionCell cell = cells.get(index);
            if (cell.active()) {
                return cell.lateralOffset();
            }
        }
        throw new IllegalStateException("transition section has no active cells");
    }

    /** Common height of the active cells. The constructor rejects mixed active heights. */
    public int topHalfY() {
        return cells.stream()
                .filter(GatewayTransitionCell::active)
                .findFirst()
                .map(GatewayTransitionCell::topHalfY)
                .orElseThrow(() -> new IllegalStateException("transition section has no active cells"));
    }

    /**
     * The cell count is hashed ahead of the cell roots, which follow in sorted order.
     */
    public String rootSha256() {
        var digest = new CanonicalSha256("dtc-road-network:gateway-transition-section:v3")
                .put(longitudinalOrdinal)
                .put(center.canonicalToken())
                .put(genericTopHalfY)
                .put(cells.size());
        cells.forEach(cell -> digest.put(cell.rootSha256()));
        return digest.finish();
    }
}
