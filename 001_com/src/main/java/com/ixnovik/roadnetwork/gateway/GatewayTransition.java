/*
 * Validates a straight width taper that carries a route's committed cross-section (left footpath,
 * vehicle lanes, right footpath) outward to a gateway's target profile, and hashes an accepted
 * plan into a canonical root. The compact constructor checks the scalar widths first. It then
 * walks the sections in ordinal order, checking each section's centerline position, its lateral
 * footprint, each cell's merge action and the size of the step from the previous section. Finally
 * it pins the first section to the source band and the last to the target band. It relies on
 * GatewayTransitionSection having already enforced contiguous active cells of a single height.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * A verified fixed-length width taper between one already committed route width and a gateway target profile.
 *
 * <p>
 * Sections are in ascending route progress. Between neighbouring sections the active band edges move by at most one
 * lateral block. This plan never authorizes materialization by itself.
 */
public record GatewayTransition(
        String gatewayId,
        String gatewayRootSha256,
        String attachmentRootSha256,
        String routeId,
        GatewayDirection outwardDirection,
        GatewayRouteAttachment.EndpointSide endpointSide,
        RoadClass effectiveRoadClass,
        int sourceRoadWidthBlocks,
        int sourceLeftFootpathWidthBlocks,
        int sourceRightFootpathWidthBlocks,
        int targetProfileWidthBlocks,
        int targetLeftFootpathWidthBlocks,
        int targetRightFootpathWidthBlocks,
        List<GatewayTransitionSection> sections) {
    /**
     * Any failed check throws IllegalArgumentException, so an existing instance has passed every
     * check below. Sections are copied, so later changes to the caller's list do not reach the
     * validated record.
     */
    public GatewayTransition {
        gatewayId = requireText(gatewayId, "gatewayId");
        gatewayRootSha256 = requireRoot(gatewayRootSha256, "gatewayRootSha256");
        attachmentRootSha256 = requireRoot(attachmentRootSha256, "attachmentRootSha256");
        routeId = requireText(routeId, "routeId");
        Objects.requireNonNull(outwardDirection, "outwardDirection");
        Objects.requireNonNull(endpointSide, "endpointSide");
        Objects.requireNonNull(effectiveRoadClass, "effectiveRoadClass");
        sections = List.copyOf(Objects.requireNonNull(sections, "sections"));

        // Exact arithmetic turns an int overflow in the width sums into an ArithmeticException
        // rather than a wrapped value that could pass the later range checks.
        int sourceWidth = Math.addExact(sourceRoadWidthBlocks, Math.addExact(sourceLeftFootpathWidthBlocks, sourceRightFootpathWidthBlocks));
        int targetWidth = Math.addExact(
                targetProfileWidthBlocks,
                Math.addExact(targetLeftFootpathWidthBlocks, targetRightFootpathWidthBlocks));
        // A target footpath is either absent (0) or 3 to 8 blocks wide, so widths of 2 or 9 are
        // rejected.
        boolean targetLeftCompliant = targetLeftFootpathWidthBlocks == 0
                || targetLeftFootpathWidthBlocks >= 3
                        && targetLeftFootpathWidthBlocks <= 8;
        boolean targetRightCompliant = targetRightFootpathWidthBlocks == 0
                || targetRightFootpathWidthBlocks >= 3
                        && targetRightFootpathWidthBlocks <= 8;
        // The target vehicle profile must be odd so that it centres on offset 0. Target footpaths
        // come as a pair or not at all, a TRAIL has none, and the whole target is at most 48
        // blocks. The source only needs a positive road width and non-negative footpaths.
        if (effectiveRoadClass == RoadClass.NONE
                || sourceRoadWidthBlocks < 1
                || sourceLeftFootpathWidthBlocks < 0
                || sourceRightFootpathWidthBlocks < 0
                || targetProfileWidthBlocks < 1
                || (targetProfileWidthBlocks & 1) == 0
                || !targetLeftCompliant
                || !targetRightCompliant
                || (targetLeftFootpathWidthBlocks == 0) != (targetRightFootpathWidthBlocks == 0)
                || (effectiveRoadClass == RoadClass.TRAIL && targetLeftFootpathWidthBlocks != 0)
                || targetWidth > 48
                || sections.isEmpty()) {
            throw new IllegalArgumentException("invalid gateway transition");
        }

        // Lateral offset 0 is the middle of the road band. A source with road 5 and footpaths 3
        // and 3 gives sourceLeftStart 3 + 2 = 5, so the source band runs from -5 to 11 - 5 - 1 =
        // 5.
        int sourceLeftStart = Math.addExact(sourceLeftFootpathWidthBlocks, sourceRoadWidthBlocks / 2);
        int firstMin = -sourceLeftStart;
        int firstMax = sourceWidth - sourceLeftStart - 1;
        // The target uses the same derivation: profile 7 with footpaths 3 and 3 gives
        // targetLeftStart 6, a band of -6..6 and vehicle cells at -3..3.
        int targetLeftStart = Math.addExact(targetLeftFootpathWidthBlocks, targetProfileWidthBlocks / 2);
        int lastMin = -targetLeftStart;
        int lastMax = targetWidth - targetLeftStart - 1;
        int vehicleStart = -(targetProfileWidthBlocks / 2);
        int vehicleEnd = vehicleStart + targetProfileWidthBlocks - 1;
        // Lateral offsets step perpendicular to the outward direction: (-stepZ, stepX) per block.
        int uxPerNegativeSide = -outwardDirection.stepZ();
        int uxPerLongitudinal = outwardDirection.stepX();
        GatewayTransitionSection previous = null;
        for (int index = 0; index < sections.size(); index++) {
            GatewayTransitionSection section = sections.get(index);
            // Ordinals must be exactly 0, 1, 2 and so on in list order, which also rules out
            // duplicates and reordering.
            if (section.longitudinalOrdinal() != index) {
                throw new IllegalArgumentException("transition section ordinal gap");
            }
            // Section i's center must lie exactly i blocks outward from the first center, in the
            // same dimension. y is not compared here, so the road may climb or fall, but only as
            // far as the step rule below allows.
            RoadPosition start = sections.getFirst().center();
            long expectedX = start.x() + (long) outwardDirection.stepX() * index;
            long expectedZ = start.z() + (long) outwardDirection.stepZ() * index;
            if (section.center().x() != expectedX
                    || section.center().z() != expectedZ
                    || !section.center().dimension().equals(start.dimension())) {
                throw new IllegalArgumentException("transition centerline is not straight");
            }
            List<GatewayTransitionCell> activeCells = section.activeCells();
            int firstActive = activeCells.getFirst().lateralOffset();
            int lastActive = activeCells.getLast().lateralOffset();
            // Each section's cells must cover exactly the union of its own active band and the
            // target band. For example, an active band of -5..5 against a target of -6..6 requires
            // cells -6..6, which is 13 cells, with the two outer ones inactive.
            int expectedMin = Math.min(firstActive, lastMin);
            int expectedMax = Math.max(lastActive, lastMax);
            if (section.minimumLateralOffset() != expectedMin
                    || section.maximumLateralOffset() != expectedMax
                    || section.cells().size() != expectedMax - expectedMin + 1) {
                throw new IllegalArgumentException("transition union footprint is incomplete");
            }
            int sectionGenericTop = section.genericTopHalfY();
            for (GatewayTransitionCell cell : section.cells()) {
                // With stepX 1 and stepZ 0, offset +2 must land at z + 2 with x unchanged. With
                // stepX 0 and stepZ 1, offset +2 lands at x - 2 with z unchanged.
                long laneX = section.center().x() + (long) uxPerNegativeSide * cell.lateralOffset();
                long laneZ = section.center().z() + (long) uxPerLongitudinal * cell.lateralOffset();
                if (cell.surfaceBlock().x() != laneX || cell.surfaceBlock().z() != laneZ) {
                    throw new IllegalArgumentException("transition lateral geometry mismatch");
                }
                // Membership is tested against the target band, not against this section's active
                // band.
                boolean belongsToTarget = cell.lateralOffset() >= lastMin && cell.lateralOffset() <= lastMax;
                GatewayTransitionAction expectedAction;
                // The expected action follows from the cell alone. Inactive cells suppress generic
                // surface, and active cells outside the target band add transition surface. Active
                // cells inside the target band keep the generic surface only when both their use
                // and their height already match what the target profile would give; otherwise
                // they replace it.
                if (!cell.active()) {
                    expectedAction = GatewayTransitionAction.SUPPRESS_GENERIC;
                } else if (!belongsToTarget) {
                    expectedAction = GatewayTransitionAction.ADD_TRANSITION;
                } else {
                    GatewayTransitionUse existingUse = targetUse(effectiveRoadClass, cell.lateralOffset(), vehicleStart, vehicleEnd);
                    expectedAction = cell.use() == existingUse && cell.topHalfY() == sectionGenericTop
                            ? GatewayTransitionAction.KEEP_GENERIC
                            : GatewayTransitionAction.REPLACE_GENERIC;
                }
                // An inactive cell is further allowed only inside the target band and only at the
                // section's generic height.
                if (cell.action() != expectedAction
                        || !cell.active()
                        && (!belongsToTarget || cell.topHalfY() != sectionGenericTop)) {
                    throw new IllegalArgumentException("invalid transition merge action");
                }
            }
            // Between neighbouring sections each active edge may move one block, and each height
            // may move two half-blocks (one full block). Widening from -5..5 to -7..7 therefore
            // needs at least two steps.
            if (previous != null
                    && (Math.abs(section.minimumActiveLateralOffset() - previous.minimumActiveLateralOffset()) > 1
                            || Math.abs(section.maximumActiveLateralOffset() - previous.maximumActiveLateralOffset()) > 1
                            || Math.abs(section.topHalfY() - previous.topHalfY()) > 2
                            || Math.abs(section.genericTopHalfY() - previous.genericTopHalfY()) > 2)) {
                throw new IllegalArgumentException("unsafe gateway taper step");
            }
            previous = section;
        }
        GatewayTransitionSection first = sections.getFirst();
        List<GatewayTransitionCell> firstActive = first.activeCells();
        // The first section must reproduce the source band exactly and sit within one half-block
        // of the generic height, so the taper starts level with the committed route.
        if (first.minimumActiveLateralOffset() != firstMin
                || first.maximumActiveLateralOffset() != firstMax
                || firstActive.size() != sourceWidth
                || Math.abs(first.topHalfY() - first.genericTopHalfY()) > 1) {
            throw new IllegalArgumentException("transition does not preserve source width");
        }
        // Active cells are contiguous, so index i is offset firstMin + i. With footpaths 3 and a
        // road of 5, indices 0-2 must be LEFT_FOOTPATH, 3-7 VEHICLE and 8-10 RIGHT_FOOTPATH.
        for (int index = 0; index < firstActive.size(); index++) {
            GatewayTransitionUse collapsedUse = index < sourceLeftFootpathWidthBlocks
                    ? GatewayTransitionUse.LEFT_FOOTPATH
                    : index < sourceLeftFootpathWidthBlocks + sourceRoadWidthBlocks
                            ? GatewayTransitionUse.VEHICLE
                            : GatewayTransitionUse.RIGHT_FOOTPATH;
            if (firstActive.get(index).use() != collapsedUse) {
                throw new IllegalArgumentException("transition does not preserve source bands");
            }
        }
        GatewayTransitionSection last = sections.getLast();
        List<GatewayTransitionCell> lastActive = last.activeCells();
        // The last section must be exactly the target band, with every cell's use as targetUse
        // assigns it. Unlike the first section, its height is not compared with the generic height
        // here.
        if (last.minimumActiveLateralOffset() != lastMin
                || last.maximumActiveLateralOffset() != lastMax
                || lastActive.size() != targetWidth
                || lastActive.stream().anyMatch(cell ->
                        cell.use() != targetUse(effectiveRoadClass, cell.lateralOffset(), vehicleStart, vehicleEnd))) {
            throw new IllegalArgumentException("transition does not reach target profile");
        }

    }

    /**
     * Form for targets without footpaths: it passes 0 for both, which the main constructor accepts
     * because zero footpaths are both compliant and paired.
     */
    public GatewayTransition(
            String gatewayId,
            String gatewayRootSha256,
            String attachmentRootSha256,
            String routeId,
            GatewayDirection outwardDirection,
            GatewayRouteAttachment.EndpointSide endpointSide,
            RoadClass effectiveRoadClass,
            int sourceRoadWidthBlocks,
            int sourceLeftFootpathWidthBlocks,
            int sourceRightFootpathWidthBlocks,
            int targetWidthBlocks,
            List<GatewayTransitionSection> sections) {
        this(gatewayId, gatewayRootSha256, attachmentRootSha256, routeId, outwardDirection, endpointSide,
                effectiveRoadClass, sourceRoadWidthBlocks, sourceLeftFootpathWidthBlocks, sourceRightFootpathWidthBlocks,
                targetWidthBlocks, 0, 0, sections);
    }

    /** Number of taper steps between the first and the last section. */
    public int transitionLengthBlocks() {
        // Five sections give a taper of 4 blocks. The constructor rejects an empty list, so the
        // result is never negative.
        return sections.size() - 1;
    }

    /** This taper model never authorizes materialization by itself. */
    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Binds every scalar field and each section root, in list order, into one digest. The section
     * count is hashed ahead of the section roots.
     */
    public String rootSha256() {
        // Transitions without target footpaths keep the v3 root; otherwise v4 adds the two target footpath fields.
        boolean symmetric = targetLeftFootpathWidthBlocks == 0 && targetRightFootpathWidthBlocks == 0;
        var digest = new CanonicalSha256(symmetric
                ? "dtc-road-network:gateway-transition:v3"
                : "dtc-road-network:gateway-transition:v4")
                .put(gatewayId).put(gatewayRootSha256).put(attachmentRootSha256).put(routeId)
                .put(outwardDirection.name()).put(endpointSide.name()).put(effectiveRoadClass.name())
                .put(sourceRoadWidthBlocks).put(sourceLeftFootpathWidthBlocks).put(sourceRightFootpathWidthBlocks)
                .put(targetProfileWidthBlocks);
        if (!symmetric) {
            digest.put(targetLeftFootpathWidthBlocks).put(targetRightFootpathWidthBlocks);
        }
        digest.put(sections.size());
        sections.forEach(section -> digest.put(section.rootSha256()));
        return digest.finish();
    }

    /**
     * Maps a lateral offset to the use the target profile gives it. A TRAIL road is TRAIL
     * everywhere; otherwise offsets left of the vehicle band are left footpath, offsets right of
     * it are right footpath, and the rest are vehicle. With a vehicle band of -3..3, offset -4 is
     * LEFT_FOOTPATH and offset 3 is VEHICLE.
     */
    private static GatewayTransitionUse targetUse(
            RoadClass roadClass,
            int lateralOffset,
            int vehicleStart,
            int vehicleEnd) {
        if (roadClass == RoadClass.TRAIL) {
            return GatewayTransitionUse.TRAIL;
        }
        if (lateralOffset < vehicleStart) {
            return GatewayTransitionUse.LEFT_FOOTPATH;
        }
        if (lateralOffset > vehicleEnd) {
            return GatewayTransitionUse.RIGHT_FOOTPATH;
        }
        return GatewayTransitionUse.VEHICLE;
    }

    /**
     * Accepts non-blank text of at most 512 UTF-16 chars that contains no ISO control code point,
     * such as a newline or tab.
     */
    private static String requireText(String value, String field) {
        if (value == null || value.isBlank() || value.length() > 512 || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return value;
    }

    /**
     * Leaves the hash-format rule to CanonicalSha256.isSha256 and returns the value unchanged.
     */
    private static String requireRoot(String value, String field) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + field);
        }
        return value;
    }
}
