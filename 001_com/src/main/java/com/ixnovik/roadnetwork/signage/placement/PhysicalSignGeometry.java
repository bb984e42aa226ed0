/*
 * Describes the cells a physical sign occupies and the cells it needs clear: structure, vehicle
 * envelope, pedestrian envelope and sight-line cells. The constructor turns each collection into a
 * sorted, duplicate-free list, rejecting null elements and repeated positions. It then hashes all
 * four lists in a fixed order into one root. requiredProbePositions merges the four lists into a
 * single set of positions to check.
 */
package com.ixnovik.roadnetwork.signage.placement;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * The structure, envelope and sight-line cells of a physical sign.
 * The evidence is copied on construction; all collections returned afterward
 * are immutable and canonically ordered.
 */
public final class PhysicalSignGeometry {
    private final List<SignStructureCell> structureCells;
    private final List<RoadPosition> vehicleEnvelopeCells;
    private final List<RoadPosition> pedestrianEnvelopeCells;
    private final List<RoadPosition> sightLineCells;
    private final String rootSha256;

    public PhysicalSignGeometry(Collection<SignStructureCell> structureCells,
            Collection<RoadPosition> vehicleEnvelopeCells,
            Collection<RoadPosition> pedestrianEnvelopeCells,
            Collection<RoadPosition> sightLineCells) {
        // Structure cells sort by their natural order and are deduplicated by position. The other
        // three lists sort by RoadPosition.CANONICAL_ORDER and are deduplicated by equals on
        // neighbouring entries.
        this.structureCells = canonicalStructures(structureCells);
        this.vehicleEnvelopeCells = canonicalPositions(
                vehicleEnvelopeCells, "vehicleEnvelopeCells");
        this.pedestrianEnvelopeCells = canonicalPositions(
                pedestrianEnvelopeCells, "pedestrianEnvelopeCells");
        this.sightLineCells = canonicalPositions(sightLineCells, "sightLineCells");

        // Each list's size goes before its entries, so the digest records where one list ends and
        // the next begins. For example, vehicle [a] with pedestrian [] hashes differently from
        // vehicle [] with pedestrian [a].
        CanonicalSha256 sha256 = new CanonicalSha256("dtc-road-network:physical-sign-geometry:v1")
                .put(this.structureCells.size());
        this.structureCells.forEach(cell -> sha256.put(cell.rootSha256()));
        sha256.put(this.vehicleEnvelopeCells.size());
        this.vehicleEnvelopeCells.forEach(position -> sha256.put(position.canonicalToken()));
        sha256.put(this.pedestrianEnvelopeCells.size());
        this.pedestrianEnvelopeCells.forEach(position -> sha256.put(position.canonicalToken()));
        sha256.put(this.sightLineCells.size());
        this.sightLineCells.forEach(position -> sha256.put(position.canonicalToken()));
        this.rootSha256 = sha256.finish();
    }

    public List<SignStructureCell> structureCells() {
        return structureCells;
    }

    public List<RoadPosition> vehicleEnvelopeCells() {
        return vehicleEnvelopeCells;
    }

    public List<RoadPosition> pedestrianEnvelopeCells() {
        return pedestrianEnvelopeCells;
    }

    public List<RoadPosition> sightLineCells() {
        return sightLineCells;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * One position can appear in several lists, for example a structure cell that is also on the
     * sight line. The set collapses such overlaps so each position is probed once, and sorting
     * gives a stable order. For instance, a structure cell at p plus sight line {p, q} yields just
     * p and q.
     */
    public List<RoadPosition> requiredProbePositions() {
        Set<RoadPosition> positions = new HashSet<>();
        structureCells.forEach(cell -> positions.add(cell.position()));
        positions.addAll(vehicleEnvelopeCells);
        positions.addAll(pedestrianEnvelopeCells);
        positions.addAll(sightLineCells);
        return positions.stream().sorted(RoadPosition.CANONICAL_ORDER).toList();
    }

    private static List<SignStructureCell> canonicalStructures(
            Collection<SignStructureCell> input) {
        Objects.requireNonNull(input, "structureCells");
        // Null elements fail before sorting. Duplicates are found by position through a HashSet,
        // so two structure cells at one position are rejected even if their other fields differ.
        List<SignStructureCell> cells = input.stream()
                .map(cell -> Objects.requireNonNull(cell, "structureCell"))
                .sorted()
                .toList();
        var seen = new HashSet<RoadPosition>();
        for (SignStructureCell cell : cells) {
            if (!seen.add(cell.position())) {
                throw new IllegalArgumentException("duplicate physical sign structure position");
            }
        }
        return cells;
    }

    private static List<RoadPosition> canonicalPositions(Collection<RoadPosition> input,
            String field) {
        Objects.requireNonNull(input, field);
        ArrayList<RoadPosition> positions = new ArrayList<>(input.size());
        for (RoadPosition position : input) {
            positions.add(Objects.requireNonNull(position, field + " element"));
        }
        positions.sort(RoadPosition.CANONICAL_ORDER);
        // This loop compares only neighbours, relying on the sort to place equal positions side by
        // side.
        for (int i = 1; i < positions.size(); i++) {
            if (positions.get(i - 1).equals(positions.get(i))) {
                throw new IllegalArgumentException("duplicate position in " + field);
            }
        }
        return List.copyOf(positions);
    }
}
