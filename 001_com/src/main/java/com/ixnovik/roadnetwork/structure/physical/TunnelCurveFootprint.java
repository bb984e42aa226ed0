/*
 * Builds the flat floor, wall and end-opening layout of a curved tunnel from a list of unit-step
 * centre positions, and hashes that layout into a root. compile checks the radii and asks
 * TunnelCenterline for turn ordinals. It stamps a square chamber around each turn centre, then
 * stamps a perpendicular cross-section for each centre that is far enough, by index, from every
 * turn. It marks an open row one step beyond each end of the line. Every empty 4-neighbour of
 * floor that is not an opening becomes a wall, and wallOwner picks which station owns it. Result
 * stores every collection in Cell order, so rootSha256 always reads them in the same sequence.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.TunnelCenterline;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/// Pure two-dimensional footprint of a curved tunnel.
/// Corner chambers are square hulls around the turn station centres; crossings between straight
/// stretches are kept as floor when their roles agree.
final class TunnelCurveFootprint {
    enum FloorRole { CARRIAGEWAY, FOOTPATH }
    /**
     * Cells sort by x and then by z; this order fixes how the sorted maps and sets iterate, and so
     * fixes the hash.
     */
    record Cell(int x, int z) implements Comparable<Cell> {
        @Override public int compareTo(Cell other) {
            int byX = Integer.compare(x, other.x); return byX != 0 ? byX : Integer.compare(z, other.z);
        }
    }
    /**
     * stationOrdinal is the index in centers of the station that first claimed the cell; turnCore
     * is true only for cells stamped by a turn chamber, not by a straight cross-section.
     */
    record Floor(int stationOrdinal, FloorRole role, boolean turnCore) {}
    record Result(String dimension, int roadY, int usableRadius,
                  int carriagewayRadius, int minimumTurnRadius, List<RoadPosition> orderedCenters,
                  Map<Cell, Floor> floor, Map<Cell, Integer> wallOwner, Set<Cell> portalOpenings,
                  List<Integer> turnOrdinals) {
        /**
         * Copying into TreeMap and TreeSet puts the contents in Cell order whatever order they
         * were inserted in, so equal contents give equal roots; List.copyOf also rejects null
         * elements.
         */
        Result {
            orderedCenters = List.copyOf(orderedCenters);
            floor = Collections.unmodifiableMap(new TreeMap<>(floor));
            wallOwner = Collections.unmodifiableMap(new TreeMap<>(wallOwner));
            portalOpenings = Collections.unmodifiableSet(new TreeSet<>(portalOpenings));
            turnOrdinals = List.copyOf(turnOrdinals);
        }
        String rootSha256() {
            // Each collection's size is hashed before its entries, so entries cannot shift between
            // neighbouring collections unnoticed; roles go in by name, so renaming a FloorRole
            // constant changes every root.
            var hash = new CanonicalSha256("dtc-road-network:tunnel-curve-footprint:v1")
                .put(dimension).put(roadY).put(usableRadius).put(carriagewayRadius)
                .put(minimumTurnRadius)
                .put(orderedCenters.size());
            orderedCenters.forEach(center -> hash.put(center.x()).put(center.z()));
            hash.put(floor.size()); floor.forEach((cell, entry) -> hash.put(cell.x()).put(cell.z())
                .put(entry.stationOrdinal()).put(entry.role().name()).put(entry.turnCore()));
            hash.put(wallOwner.size()); wallOwner.forEach((cell, ordinal) ->
                hash.put(cell.x()).put(cell.z()).put(ordinal.intValue()));
            hash.put(portalOpenings.size()); portalOpenings.forEach(cell ->
                hash.put(cell.x()).put(cell.z()));
            hash.put(turnOrdinals.size()); turnOrdinals.forEach(hash::put);
            return hash.finish();
        }
    }
    private TunnelCurveFootprint() {}
    /**
     * Needs at least three centres, 1 ≤ carriagewayRadius < usableRadius and 1 ≤ minimumTurnRadius
     * ≤ usableRadius, or it throws IllegalArgumentException; coordinate overflow throws
     * ArithmeticException through the exact arithmetic.
     */
    static Result compile(final List<RoadPosition> centers, final int usableRadius,
                          final int carriagewayRadius, final int minimumTurnRadius) {
        Objects.requireNonNull(centers, "centers");
        if (centers.size() < 3 || usableRadius < 1 || carriagewayRadius < 1
                || carriagewayRadius >= usableRadius || minimumTurnRadius < 1
                || minimumTurnRadius > usableRadius)
            throw new IllegalArgumentException("invalid bounded curve geometry");
        var centerline = TunnelCenterline.fromCenters(centers, minimumTurnRadius);
        // Dimension and road height are taken from the first centre only.
        var dimension = centers.getFirst().dimension();
        int roadY = centers.getFirst().y();
        var turns = centerline.turnOrdinals();
        if (turns.isEmpty()) throw new IllegalArgumentException("no curve to compile");
        var floor = new TreeMap<Cell, Floor>();
        for (int ordinal : turns) {
            RoadPosition center = centers.get(ordinal);
            // Each chamber is a (2·usableRadius+1)² square whose carriageway forms a plus shape;
            // with usableRadius 3 and carriagewayRadius 1, 33 of the 49 cells are carriageway and
            // the four 2×2 corners are footpath.
            for (int dx = -usableRadius; dx <= usableRadius; dx++) {
                for (int dz = -usableRadius; dz <= usableRadius; dz++) {
                    var cell = new Cell(Math.addExact(center.x(), dx),
                        Math.addExact(center.z(), dz));
                    var entry = new Floor(ordinal, Math.abs(dx) <= carriagewayRadius
                        || Math.abs(dz) <= carriagewayRadius ? FloorRole.CARRIAGEWAY
                            : FloorRole.FOOTPATH, true);
                    // Turn squares may not share even one cell, so each chamber cell has exactly
                    // one turn owner.
                    if (floor.putIfAbsent(cell, entry) != null)
                        throw new IllegalArgumentException("overlapping turn chambers");
                }
            }
        }
        for (int index = 0; index < centers.size(); index++) {
            boolean inTurn = false;
            // Exclusion uses index distance, not spatial distance: with usableRadius 3 and a turn
            // at index 10, indices 7 to 13 get no cross-section and the chamber alone covers that
            // stretch.
            for (int turn : turns) if (Math.abs(index - turn) <= usableRadius) { inTurn = true; break; }
            if (inTurn) continue;
            RoadPosition center = centers.get(index);
            // The last centre has no successor, so it reuses the step arriving from its
            // predecessor; direction throws unless consecutive centres are exactly one cardinal
            // step apart.
            int[] direction = index + 1 < centers.size()
                ? direction(center, centers.get(index + 1))
                : direction(centers.get(index - 1), center);
            // Cross-section perpendicular to the travel direction.
            for (int offset = -usableRadius; offset <= usableRadius; offset++) {
                // Rotating (dx, dz) to (-dz, dx) gives the sideways axis: heading (1,0) with
                // offset 2 lands at (x, z+2). A cell that is already claimed keeps its first
                // ordinal and turnCore flag.
                var previous = floor.putIfAbsent(new Cell(Math.addExact(center.x(), -direction[1] * offset),
                    Math.addExact(center.z(), direction[0] * offset)), new Floor(index,
                    Math.abs(offset) <= carriagewayRadius ? FloorRole.CARRIAGEWAY
                        : FloorRole.FOOTPATH, false));
                // A crossing is accepted only when the existing cell already has the role this
                // cross-section would give it; carriageway meeting footpath throws.
                if (previous != null && previous.role() != (Math.abs(offset) <= carriagewayRadius
                        ? FloorRole.CARRIAGEWAY : FloorRole.FOOTPATH))
                    throw new IllegalArgumentException("incompatible crossing floor roles");
            }
        }
        var openings = new TreeSet<Cell>();
        // Outward is opposite the first step at the start and along the last step at the end.
        int[] first = direction(centers.get(0), centers.get(1));
        int[] last = direction(centers.get(centers.size() - 2), centers.getLast());
        addOpening(openings, centers.getFirst(), -first[0], -first[1], usableRadius);
        addOpening(openings, centers.getLast(), last[0], last[1], usableRadius);
        var candidates = new TreeMap<Cell, TreeSet<Integer>>();
        // Each floor cell adds the station ordinal of that floor to every empty, non-opening
        // neighbour, so a wall cell ends up with the set of all stations it borders.
        for (var entry : floor.entrySet()) for (int[] delta : new int[][] { {1,0},{-1,0},{0,1},{0,-1} }) {
            var cell = new Cell(Math.addExact(entry.getKey().x(), delta[0]),
                Math.addExact(entry.getKey().z(), delta[1]));
            if (!floor.containsKey(cell) && !openings.contains(cell))
                candidates.computeIfAbsent(cell, key -> new TreeSet<>()).add(entry.getValue().stationOrdinal());
        }
        var walls = new TreeMap<Cell, Integer>();
        candidates.forEach((cell, owners) -> walls.put(cell, wallOwner(owners, turns)));
        return new Result(dimension, roadY, usableRadius, carriagewayRadius, minimumTurnRadius,
            centers, floor, walls, openings, turns);
    }
    /**
     * One owner wins outright; otherwise the single turn strictly between the lowest and highest
     * owner wins, else the lowest: {4,7} with turns [5] gives 5, with no turn between gives 4, and
     * two turns between throw.
     */
    private static int wallOwner(final Set<Integer> owners, final List<Integer> turns) {
        if (owners.isEmpty()) throw new IllegalArgumentException("wall without floor owner");
        if (owners.size() == 1) return owners.iterator().next();
        int first = Collections.min(owners);
        int last = Collections.max(owners);
        Integer between = null;
        for (int turn : turns) if (turn > first && turn < last) {
            if (between != null) throw new IllegalArgumentException("ambiguous curve wall owner");
            between = turn;
        }
        return between == null ? first : between;
    }
    /**
     * Places a row of 2·radius+1 cells one step outward from position, spread along the
     * perpendicular; position (5,5), outward (0,-1) and radius 1 give (4,4), (5,4) and (6,4).
     */
    private static void addOpening(final Set<Cell> openings, final RoadPosition position,
                                   final int outwardX, final int outwardZ, final int radius) {
        for (int offset = -radius; offset <= radius; offset++)
            openings.add(new Cell(Math.addExact(position.x(),
                outwardX - outwardZ * offset), Math.addExact(position.z(),
                outwardZ + outwardX * offset)));
    }
    private static int[] direction(final RoadPosition from, final RoadPosition to) {
        int dx = Math.subtractExact(to.x(), from.x()), dz = Math.subtractExact(to.z(), from.z());
        if (Math.abs(dx) + Math.abs(dz) != 1)
            throw new IllegalArgumentException("non-cardinal or skipped curve cell");
        return new int[] { dx, dz };
    }
}
