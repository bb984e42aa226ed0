/*
 * Holds one buried-supplies search as an immutable value: its identity, the center and hidden
 * target cells, every accepted dig, and the dig counts at which each of four ring reductions
 * happened. The compact constructor rejects any history that the ring rules could not have
 * produced. afterConfirmedDig builds the next value by appending one dig and, once enough digs
 * have piled up for the player's rank, closing a stage. ring() maps the number of closed stages to
 * a circle. That circle slides from the center toward the target and shrinks from radius 5 to 1.
 */
package de.quavero.settlements.runtime.mission;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public record BuriedMissionRun(
        UUID missionId,
        UUID ownerId,
        UUID poiId,
        String dimension,
        BuriedSupplySearch.Cell center,
        BuriedSupplySearch.Cell target,
        List<BuriedSupplySearch.Cell> accepted,
        List<Integer> stageEnds
) {
    public static final String TYPE = "BURIED_SUPPLIES";
    public static final int INITIAL_RADIUS = 5;
    public static final int FINAL_RADIUS = 1;
    public static final int STAGES = 4;

    public BuriedMissionRun {
        Objects.requireNonNull(missionId);
        Objects.requireNonNull(ownerId);
        Objects.requireNonNull(poiId);
        Objects.requireNonNull(center);
        Objects.requireNonNull(target);
        // The target always lies exactly two blocks below the center.
        if (dimension == null || dimension.isBlank() || dimension.length() > 256
                || target.y() != center.y() - 2 || !safe(center) || !safe(target))
            throw new IllegalArgumentException("invalid buried search identity");
        // Horizontal distance only. For example, a target at offset (2, 2) gives about 2.83 and is
        // allowed, while offset (0, 0) gives 0 and is rejected.
        var xyDistance = Math.hypot(target.x() - center.x(), target.z() - center.z());
        if (xyDistance < 1.0 || xyDistance > 3.0)
            throw new IllegalArgumentException("target is not nested in search");
        var cells = List.copyOf(accepted);
        var boundaries = List.copyOf(stageEnds);
        // Limits are 4 stages of at most 10 digs each, so at most 40 digs. Duplicate cells are
        // refused.
        if (cells.size() > 10 * STAGES || boundaries.size() > STAGES
                || new HashSet<>(cells).size() != cells.size())
            throw new IllegalArgumentException("invalid buried dig history");
        var previous = 0;
        for (var boundary : boundaries) {
            // stageEnds are cumulative dig counts. Each stage must hold 3 to 10 digs, which
            // matches the range digsPerReduction can return.
            if (boundary - previous < 3 || boundary - previous > 10 || boundary > cells.size())
                throw new IllegalArgumentException("invalid buried refinement boundary");
            previous = boundary;
        }
        // A run with all four stages ends exactly at its last boundary. An unfinished run holds at
        // most 9 digs past its last boundary, because the tenth would have closed a stage.
        if (boundaries.size() == STAGES ? previous != cells.size()
                : cells.size() - previous > 9)
            throw new IllegalArgumentException("invalid unfinished refinement");
        // Every dig must lie inside the ring that was active when it was made.
        var stage = 0;
        for (var index = 0; index < cells.size(); ++index) {
            var cell = cells.get(index);
            if (!safe(cell) || cell.y() < target.y() || cell.y() > center.y() || cell.equals(target)
                    || !ring(center, target, stage).contains(cell.x() + 0.5, cell.z() + 0.5))
                throw new IllegalArgumentException("dig outside its preceding ring");
            // The stage advances after the dig that closes it. With stageEnds [3], digs 0 to 2 are
            // checked against ring 0 and dig 3 onward against ring 1.
            if (stage < boundaries.size() && boundaries.get(stage) == index + 1) ++stage;
        }
        accepted = cells;
        stageEnds = boundaries;
    }

    private static boolean safe(final BuriedSupplySearch.Cell cell) {
        // The long cast keeps Math.abs from overflowing on Integer.MIN_VALUE.
        return cell != null && Math.abs((long) cell.x()) <= 30_000_000L
                && Math.abs((long) cell.z()) <= 30_000_000L
                && cell.y() >= -2048
                && cell.y() <= 2048;
    }

    /**
     * Rank 0, negative ranks and ranks above 5 all fall to the default of 10 digs.
     */
    public static int digsPerReduction(final int prospectingRank) {
        return switch (prospectingRank) {
            case 1 -> 7;
            case 2 -> 5;
            case 3, 4, 5 -> 3;
            default -> 10;
        };
    }

    public BuriedSupplySearch.Ring ring() {
        return ring(center, target, stageEnds.size());
    }

    private static BuriedSupplySearch.Ring ring(
            final BuriedSupplySearch.Cell center,
            final BuriedSupplySearch.Cell target,
            final int acceptedStages
    ) {
        // Progress 0, 0.25, 0.5, 0.75 or 1 gives radius 5, 4, 3, 2 or 1. The center moves from the
        // middle of the center cell to the middle of the target cell. For example, center x 10 and
        // target x 12 at two stages gives 11.5.
        var progress = acceptedStages / (double) STAGES;
        return new BuriedSupplySearch.Ring(
                center.x() + 0.5 + (target.x() - center.x()) * progress,
                center.z() + 0.5 + (target.z() - center.z()) * progress,
                INITIAL_RADIUS - (INITIAL_RADIUS - FINAL_RADIUS) * progress
        );
    }

    public BuriedMissionRun afterConfirmedDig(BuriedSupplySearch.Cell cell, int prospectingRank) {
        if (stageEnds.size() == STAGES || cell == null || accepted.contains(cell)
                || cell.equals(target) || cell.y() < target.y() || cell.y() > center.y()
                || !ring().contains(cell.x() + 0.5, cell.z() + 0.5)) return this;
        var next = new ArrayList<>(accepted);
        next.add(cell);
        var boundaries = new ArrayList<>(stageEnds);
        var previous = boundaries.isEmpty() ? 0 : boundaries.getLast();
        // Counts digs since the last boundary. With rank 2, a last boundary of 5 and the tenth
        // dig, 10 - 5 ≥ 5 closes a stage at 10.
        if (next.size() - previous >= digsPerReduction(prospectingRank))
            boundaries.add(next.size());
        return new BuriedMissionRun(
                missionId,
                ownerId,
                poiId,
                dimension,
                center,
                target,
                next,
                boundaries
        );
    }
}
