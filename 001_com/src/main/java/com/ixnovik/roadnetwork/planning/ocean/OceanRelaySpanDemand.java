/*
 * Holds one route's validated split into spans, together with a SHA-256 root over it. The
 * package-private constructor rechecks every invariant instead of trusting its caller. The
 * endpoints must lie on one horizontal axis at one height, and the spans must be numbered by
 * position and chained end to start. Land abutments may appear only at the two ends and relay
 * joints only inside, each span must be within the length limit, and the lengths must sum exactly
 * to the route length. Any violation throws IllegalArgumentException, so any instance that exists
 * has passed all of these checks.
 */
package com.ixnovik.roadnetwork.planning.ocean;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * Canonical split of one straight, axis-aligned open-water route. It contains
 * no world inspection result, no material list, and no placement authority.
 */
public final class OceanRelaySpanDemand {
    /**
     * Mixed into the root ahead of the route data.
     */
    public static final int FORMAT_VERSION = 1;

    private final RoadPosition start;
    private final RoadPosition end;
    private final List<OceanRelaySpan> spans;
    /**
     * Only the hash of the limits is kept, not the limits object itself.
     */
    private final String limitsRootSha256;
    private final long workUnits;
    private final String rootSha256;

    OceanRelaySpanDemand(
            RoadPosition start,
            RoadPosition end,
            List<OceanRelaySpan> submittedSpans,
            OceanRelaySpanDemandLimits limits,
            long workUnits
    ) {
        this.start = Objects.requireNonNull(start, "start");
        this.end = Objects.requireNonNull(end, "end");
        // Immutable copy, so later changes to the caller's list cannot alter a validated demand.
        this.spans = List.copyOf(Objects.requireNonNull(submittedSpans, "spans"));
        limitsRootSha256 = Objects.requireNonNull(limits, "limits").rootSha256();
        this.workUnits = workUnits;

        boolean alongZ = start.z() == end.z();
        // alongZ means z is constant and x varies. Requiring the x-equal test to differ from
        // alongZ rejects both a zero-length route (both coordinates equal) and a diagonal one
        // (neither equal). The relay count, spans minus one, must be at most maxRelays, and
        // workUnits must lie between 1 and maxWorkUnits.
        if (!start.dimension().equals(end.dimension())
                || start.y() != end.y()
                || alongZ == (start.x() == end.x())
                || spans.isEmpty()
                || spans.size() - 1 > limits.maxRelays()
                || workUnits < 1
                || workUnits > limits.maxWorkUnits()
                || !spans.getFirst().start().equals(start)
                || !spans.getLast().end().equals(end)) {
            throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_SPAN_DEMAND");
        }
        long total = 0;
        for (int index = 0; index < spans.size(); index++) {
            OceanRelaySpan span = spans.get(index);
            // For each span: its ordinal equals its list index, its length is within
            // maxSpanLengthBlocks, it has the route's dimension and height, it stays constant on
            // the route's fixed axis, and its length equals its distance along the moving axis.
            if (span.ordinal() != index
                    || span.lengthBlocks() > limits.maxSpanLengthBlocks()
                    || !start.dimension().equals(span.start().dimension())
                    || !start.dimension().equals(span.end().dimension())
                    || span.start().y() != start.y()
                    || span.end().y() != start.y()
                    || (alongZ && span.start().z() != span.end().z())
                    || (!alongZ && span.start().x() != span.end().x())
                    || Math.abs(alongZ
                            ? (long) span.end().x() - span.start().x()
                            : (long) span.end().z() - span.start().z())
                            != span.lengthBlocks()) {
                throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_SPAN_DEMAND");
            }
            // Only the first span may start at land and only the last may end at land; every
            // interior endpoint is a relay joint. Adjacent spans must share the exact joint
            // position, so gaps and overlaps are rejected.
            boolean expectedStartRole = index == 0
                    ? span.startRole() == OceanRelaySpan.EndpointRole.LAND_ABUTMENT
                    : span.startRole() == OceanRelaySpan.EndpointRole.RELAY_JOINT;
            boolean expectedEndRole = index == spans.size() - 1
                    ? span.endRole() == OceanRelaySpan.EndpointRole.LAND_ABUTMENT
                    : span.endRole() == OceanRelaySpan.EndpointRole.RELAY_JOINT;
            if (!expectedStartRole || !expectedEndRole
                    || (index > 0 && !spans.get(index - 1).end().equals(span.start()))) {
                throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_SPAN_DEMAND");
            }
            // addExact throws ArithmeticException rather than wrapping on overflow.
            total = Math.addExact(total, span.lengthBlocks());
        }
        long routeLength = Math.abs(alongZ
                ? (long) end.x() - start.x()
                : (long) end.z() - start.z());
        // The spans must cover the route exactly: for example, spans of 40 and 60 blocks on a
        // 100-block route pass, while 40 and 50 fail. The covered length is also checked against
        // maxTotalLengthBlocks.
        if (total != routeLength || total > limits.maxTotalLengthBlocks()) {
            throw new IllegalArgumentException("OCEAN_RELAY_DEMAND_LENGTH_LIMIT");
        }
        long axisLength = start.x() == end.x()
                ? Math.abs((long) end.z() - start.z())
                : Math.abs((long) end.x() - start.x());
        if (!start.dimension().equals(end.dimension())
                || start.y() != end.y()
                || (start.x() == end.x()) == (start.z() == end.z())
                || total != axisLength) {
            throw new IllegalArgumentException("INCOMPLETE_OCEAN_RELAY_SPAN_DEMAND");
        }

        // The root covers the route endpoints, the limits root, the charged work, the span count
        // and each span's own root in order, so reordering or editing any span changes it.
        CanonicalSha256 canonical = new CanonicalSha256(
                "dtc-road-network:ocean-relay-span-demand:v1"
        ).put((long) FORMAT_VERSION)
                .put(start.canonicalToken())
                .put(end.canonicalToken())
                .put(limitsRootSha256)
                .put(workUnits)
                .put(spans.size());
        spans.forEach(span -> canonical.put(span.rootSha256()));
        rootSha256 = canonical.finish();
    }

    public RoadPosition start() { return start; }
    public RoadPosition end() { return end; }
    public List<OceanRelaySpan> spans() { return spans; }
    /**
     * Number of interior joints, one fewer than the number of spans.
     */
    public int relayCount() { return spans.size() - 1; }
    public long workUnits() { return workUnits; }
    public String limitsRootSha256() { return limitsRootSha256; }
    public String rootSha256() { return rootSha256; }
    public boolean sourceAuthenticated() { return false; }
    public boolean safetyVerified() { return false; }
    public boolean worldWriteAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}
