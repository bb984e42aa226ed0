/*
 * Builds an OceanRelaySpanDemand from a start, an end and the caller's interior relay positions,
 * reporting bad input as a failure result rather than throwing. compile() checks the endpoints and
 * route length, then estimates work from the relay count before touching the relays. It copies the
 * relays into its own list while guarding against a list that changes size or throws. Each relay
 * is then checked to lie strictly inside the route, the relays are sorted by distance from start,
 * and spans are cut between consecutive points. The estimated work, not a measured count, is what
 * the demand and result carry.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Splits a straight horizontal route at caller-selected interior joints.
 *
 * <p>A dangerous or obstructed span is never repaired by inventing a new joint;
 * the finite split set supplied by the caller must already be complete. Exact
 * duplicate stations are rejected rather than collapsed.
 */
public final class OceanRelaySpanDemandCompiler {
    public OceanRelaySpanDemandResult compile(
            RoadPosition start,
            RoadPosition end,
            List<RoadPosition> orderedRelays,
            OceanRelaySpanDemandLimits limits
    ) {
        // Null limits throws; a null endpoint or relay list is reported as INVALID_ENDPOINTS.
        Objects.requireNonNull(limits, "limits");
        // Endpoints must share dimension and height and differ on exactly one horizontal axis, so
        // equal points and diagonals both fail.
        if (start == null || end == null || orderedRelays == null
                || !start.dimension().equals(end.dimension())
                || start.y() != end.y()
                || (start.x() == end.x()) == (start.z() == end.z())) {
            return rejected(OceanRelaySpanDemandFailure.INVALID_ENDPOINTS, 0);
        }

        boolean alongZ = start.z() == end.z();
        long signedLength = alongZ
                ? (long) end.x() - start.x()
                : (long) end.z() - start.z();
        long unsignedLength = Math.abs(signedLength);
        // Checked before the relays are read, so an overlong route is rejected with zero work.
        if (unsignedLength > limits.maxTotalLengthBlocks()) {
            return rejected(OceanRelaySpanDemandFailure.ROUTE_TOO_LONG, 0);
        }
        // size() is read once and kept; a RuntimeException from it is reported as
        // UNSTABLE_RELAY_INPUT instead of escaping.
        final int providedCount;
        try {
            providedCount = orderedRelays.size();
        } catch (RuntimeException failure) {
            return rejected(OceanRelaySpanDemandFailure.UNSTABLE_RELAY_INPUT, 0);
        }
        if (providedCount < 0 || providedCount > limits.maxRelays()) {
            return rejected(OceanRelaySpanDemandFailure.RELAY_LIMIT_EXCEEDED, 0);
        }
        // Work is charged from the count alone before iteration, so every later rejection reports
        // the same work figure.
        long work = projectedWork(providedCount);
        if (work > limits.maxWorkUnits()) {
            return rejected(OceanRelaySpanDemandFailure.WORK_BUDGET_EXCEEDED, 0);
        }

        ArrayList<RoadPosition> sortableRelays = new ArrayList<>(providedCount);
        try {
            Iterator<RoadPosition> iterator = orderedRelays.iterator();
            if (iterator == null) {
                return rejected(OceanRelaySpanDemandFailure.UNSTABLE_RELAY_INPUT, work);
            }
            while (iterator.hasNext()) {
                // An iterator that yields more elements than size() announced is cut off here,
                // before the copy grows past the expected length.
                if (sortableRelays.size() >= providedCount) {
                    return rejected(
                            OceanRelaySpanDemandFailure.UNSTABLE_RELAY_INPUT,
                            work
                    );
                }
                RoadPosition relay = iterator.next();
                if (relay == null) {
                    return rejected(OceanRelaySpanDemandFailure.INVALID_RELAY, work);
                }
                sortableRelays.add(relay);
            }
            // After iteration, both the copied count and a fresh size() must still equal the first
            // reading; this catches lists that shrink or change size during the copy.
            if (sortableRelays.size() != providedCount
                    || orderedRelays.size() != providedCount) {
                return rejected(OceanRelaySpanDemandFailure.UNSTABLE_RELAY_INPUT, work);
            }
        } catch (RuntimeException failure) {
            return rejected(OceanRelaySpanDemandFailure.UNSTABLE_RELAY_INPUT, work);
        }
        // sign turns each relay's coordinate difference into a distance measured toward end.
        // Stations therefore grow from 0 at start to the route length at end, whichever way the
        // route points.
        int sign = Long.signum(signedLength);
        for (RoadPosition relay : sortableRelays) {
            long station = station(start, relay, alongZ, sign);
            // Each relay must lie on the route line and strictly between the endpoints; a relay at
            // start or end is reported as INVALID_RELAY, not as a duplicate.
            if (!start.dimension().equals(relay.dimension())
                    || relay.y() != start.y()
                    || (alongZ && relay.z() != start.z())
                    || (!alongZ && relay.x() != start.x())
                    || station <= 0 || station >= unsignedLength) {
                return rejected(OceanRelaySpanDemandFailure.INVALID_RELAY, work);
            }
        }
        // Sorted by station, so relays with equal stations end up next to each other, which the
        // span loop relies on to detect duplicates.
        sortableRelays.sort(Comparator.comparingLong(
                relay -> station(start, relay, alongZ, sign)
        ));

        ArrayList<OceanRelaySpan> spans = new ArrayList<>(sortableRelays.size() + 1);
        RoadPosition cursor = start;
        long cursorStation = 0;
        // Runs once per relay, plus once more for the final span to end; only the first span
        // starts at land and only the last ends at land.
        for (int ordinal = 0; ordinal <= sortableRelays.size(); ordinal++) {
            RoadPosition endpoint = ordinal == sortableRelays.size()
                    ? end
                    : sortableRelays.get(ordinal);
            long endpointStation = ordinal == sortableRelays.size()
                    ? unsignedLength
                    : station(start, endpoint, alongZ, sign);
            // After sorting, a zero-length step can only come from two relays at the same station,
            // so it is reported as DUPLICATE_RELAY rather than collapsed.
            if (endpointStation == cursorStation) {
                return rejected(OceanRelaySpanDemandFailure.DUPLICATE_RELAY, work);
            }
            long spanLength = endpointStation - cursorStation;
            // A span longer than maxSpanLengthBlocks is rejected; no extra joint is inserted to
            // shorten it.
            if (spanLength < 1 || spanLength > limits.maxSpanLengthBlocks()) {
                return rejected(OceanRelaySpanDemandFailure.SPAN_TOO_LONG, work);
            }
            spans.add(new OceanRelaySpan(
                    ordinal,
                    cursor,
                    endpoint,
                    ordinal == 0
                            ? OceanRelaySpan.EndpointRole.LAND_ABUTMENT
                            : OceanRelaySpan.EndpointRole.RELAY_JOINT,
                    ordinal == sortableRelays.size()
                            ? OceanRelaySpan.EndpointRole.LAND_ABUTMENT
                            : OceanRelaySpan.EndpointRole.RELAY_JOINT,
                    Math.toIntExact(spanLength)
            ));
            cursor = endpoint;
            cursorStation = endpointStation;
        }
        OceanRelaySpanDemand demand = new OceanRelaySpanDemand(start, end, spans, limits, work);
        return new OceanRelaySpanDemandResult(
                Optional.of(demand), OceanRelaySpanDemandFailure.NONE, work);
    }

    /**
     * Example: start x=10 and end x=0 with equal z gives alongZ true, signed length -10 and sign
     * -1; a relay at x=4 has a signed offset of -6 and so a station of 6.
     */
    private static long station(
            RoadPosition start,
            RoadPosition point,
            boolean alongZ,
            int sign
    ) {
        long signed = alongZ
                ? (long) point.x() - start.x()
                : (long) point.z() - start.z();
        return signed * sign;
    }

    /**
     * Estimate: relayCount times (the bit length of relayCount + 1, plus 6), plus 1. For 3 relays,
     * the bit length of 4 is 3, so the result is 3 × 9 + 1 = 28; with no relays it is 1.
     * multiplyExact and addExact throw on overflow instead of wrapping.
     */
    static long projectedWork(int relayCount) {
        long sortComparisons = Math.multiplyExact(relayCount,
                64 - Long.numberOfLeadingZeros(relayCount + 1L) + 6L);
        return Math.addExact(1L, sortComparisons);
    }

    private static OceanRelaySpanDemandResult rejected(
            OceanRelaySpanDemandFailure failure,
            long workUnits
    ) {
        return new OceanRelaySpanDemandResult(Optional.empty(), failure, workUnits);
    }
}
