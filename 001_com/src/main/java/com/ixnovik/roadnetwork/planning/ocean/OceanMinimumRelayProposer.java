/*
 * Turns two endpoints on one straight x or z line into a relay plan: it checks their alignment,
 * measures the axis length, tests length, relay and work limits in that order, and places relays
 * so span lengths differ by at most one block before passing start, end and relays to the
 * compiler.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Converts exactly one aligned ocean coast-to-coast axis into a minimum-relay span demand.
 *
 * <p>The supplied endpoints are preserved. Relays are spaced evenly along the axis, and
 * compilation, including its limits, is delegated to {@link OceanRelaySpanDemandCompiler}.
 */
public final class OceanMinimumRelayProposer {
    private final OceanRelaySpanDemandCompiler compiler = new OceanRelaySpanDemandCompiler();

    public OceanRelaySpanDemandResult propose(
            RoadPosition start, RoadPosition end, OceanRelaySpanDemandLimits limits) {
        Objects.requireNonNull(limits, "limits");
        // Exactly one of x and z must differ: the same column and a diagonal pair both make the
        // two equality tests agree, so both are rejected.
        if (start == null || end == null || !start.dimension().equals(end.dimension())
                || start.y() != end.y() || (start.x() == end.x()) == (start.z() == end.z())) {
            return rejected(OceanRelaySpanDemandFailure.INVALID_ENDPOINTS);
        }

        boolean xAxis = start.z() == end.z();
        long from = xAxis ? start.x() : start.z();
        long to = xAxis ? end.x() : end.z();
        long length = Math.abs(to - from);
        if (length > limits.maxTotalLengthBlocks()) {
            return rejected(OceanRelaySpanDemandFailure.ROUTE_TOO_LONG);
        }
        // Ceiling division: fewest spans that keep every span within the maximum length.
        long spans = (length + limits.maxSpanLengthBlocks() - 1L) / limits.maxSpanLengthBlocks();
        // Example: length 10 with a maximum span of 4 gives (10 + 3) / 4 = 3 spans and 2 relays.
        long relays = spans - 1L;
        if (relays > limits.maxRelays()) {
            return rejected(OceanRelaySpanDemandFailure.RELAY_LIMIT_EXCEEDED);
        }
        if (OceanRelaySpanDemandCompiler.projectedWork((int) relays) > limits.maxWorkUnits()) {
            return rejected(OceanRelaySpanDemandFailure.WORK_BUDGET_EXCEEDED);
        }

        long low = Math.min(from, to);
        long base = length / spans;
        // The first extra spans get one more block: length 10 over 3 spans gives base 3 and extra
        // 1, so relays sit at low + 4 and low + 7 and spans are 4, 3, 3. Relays ascend from the
        // lower coordinate whichever endpoint is start.
        long extra = length % spans;
        ArrayList<RoadPosition> intermediate = new ArrayList<>((int) relays);
        for (int index = 1; index < spans; index++) {
            int coordinate = Math.toIntExact(low + index * base + Math.min(index, extra));
            intermediate.add(xAxis
                    ? new RoadPosition(start.dimension(), coordinate, start.y(), start.z())
                    : new RoadPosition(start.dimension(), start.x(), start.y(), coordinate));
        }
        return compiler.compile(start, end, intermediate, limits);
    }

    private static OceanRelaySpanDemandResult rejected(OceanRelaySpanDemandFailure failure) {
        return new OceanRelaySpanDemandResult(Optional.empty(), failure, 0L);
    }
}
