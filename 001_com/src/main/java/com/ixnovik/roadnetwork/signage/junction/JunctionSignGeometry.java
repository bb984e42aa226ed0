/*
 * Package-private static helpers for junction-sign geometry. One maps a node at one end of a
 * routing arc to the station ordinal one step inside the arc from that end. The other classifies
 * the turn formed by three road positions into a TurnArrow. They share no state and can be called
 * in any order.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingArc;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.signage.TurnArrow;

final class JunctionSignGeometry {
    private JunctionSignGeometry() {
    }

    static int adjacentStationOrdinal(
            JunctionRoutingArc arc, String nodeId, boolean towardEnd) {
        // The node must sit at exactly one end: an arc that does not touch the node, or a loop
        // whose two ends are both this node, makes the two flags equal and is rejected.
        boolean at_start = arc.startNodeId().equals(nodeId);
        boolean at_end = arc.endNodeId().equals(nodeId);
        if (at_start == at_end) {
            throw new IllegalArgumentException("routing arc is not incident");
        }
        if (towardEnd) {
            // The result is the node's own end moved one station into the arc, e.g. start ordinal
            // 4 gives 5 and end ordinal 9 gives 8.
            return at_end
                    ? arc.endStationOrdinal() - 1
                    : arc.startStationOrdinal() + 1;
        }
        return at_start
                ? arc.startStationOrdinal() + 1
                : arc.endStationOrdinal() - 1;
    }

    // Classifies the turn from the dot and cross products of the two
    // segment directions; returns null for a zero-length segment.
    static TurnArrow arrow(
            RoadPosition previous, RoadPosition current, RoadPosition next) {
        // Coordinates are widened to long before subtracting, and the exact-arithmetic calls throw
        // ArithmeticException instead of wrapping.
        long first_x = (long) current.x() - previous.x();
        long first_z = (long) current.z() - previous.z();
        long second_x = (long) next.x() - current.x();
        long second_z = (long) next.z() - current.z();
        if ((first_x == 0 && first_z == 0)
                || (second_x == 0 && second_z == 0)) {
            return null;
        }
        long dot = Math.addExact(
                Math.multiplyExact(first_x, second_x),
                Math.multiplyExact(first_z, second_z));
        long cross = Math.subtractExact(
                Math.multiplyExact(first_x, second_z),
                Math.multiplyExact(first_z, second_x));
        long absolute_cross = Math.abs(cross);
        // Ties at 45 degrees count as straight or U-turn: (1,0) then (1,1) gives dot 1 and cross
        // 1, so STRAIGHT, while (1,0) then (0,1) gives dot 0 and falls through to RIGHT.
        if (dot > 0 && absolute_cross <= dot) {
            return TurnArrow.STRAIGHT;
        }
        if (dot < 0 && absolute_cross <= -dot) {
            return TurnArrow.U_TURN;
        }
        return cross < 0 ? TurnArrow.LEFT : TurnArrow.RIGHT;
    }
}
