/*
 * Blends each verified gateway's outer surface plane into its route's generic road surface by
 * building a short taper of cross-sections. If any attachment fails, the whole batch is rejected
 * with one failure code. compile first requires that the attachments, alignment and surface plan
 * share the same root hashes. It then compiles the attachments one at a time, in a fixed sorted
 * order, through compileTransition. Each transition checks for a straight run of alignment
 * stations with small height steps, verifies the existing generic surface at each station, and
 * emits cells that keep, replace, suppress or add to that surface. A lazily filled SurfaceIndex,
 * shared sets of claimed cells and chunks, and one MutableReceipt of counters live for the whole
 * call, so budgets and cell conflicts are counted over the batch, and the first failure returns
 * the counters reached so far.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceChunk;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.RoadCenterlineMarking;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/** Compiles local road-surface transitions around already verified gateways. */
public final class GatewayTransitionCompiler {
    /**
     * Single instance passed to VerifiedGatewayTransitionPlan.issue as its proof argument. Its
     * constructor is private, so code outside this class cannot make another.
     */
    private static final TransitionIssueProof TRANSITION_ISSUE_PROOF = new TransitionIssueProof();
    /** Largest absolute horizontal block coordinate a lateral cell may reach. */
    private static final long MAX_HORIZONTAL_BLOCK = 60_000_000L;

    /**
     * Uses GatewayTransitionLimits.defaults() as the budget.
     */
    public GatewayTransitionResult compile(VerifiedGatewayRouteAttachments attachments, VerifiedRouteAlignment alignment,
            CompiledRouteSurfacePlan routeSurfacePlan) {
        return compile(attachments, alignment, routeSurfacePlan, GatewayTransitionLimits.defaults());
    }

    public GatewayTransitionResult compile(VerifiedGatewayRouteAttachments attachments, VerifiedRouteAlignment alignment,
            CompiledRouteSurfacePlan routeSurfacePlan, GatewayTransitionLimits limits) {
        Objects.requireNonNull(attachments, "attachments");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(routeSurfacePlan, "routeSurfacePlan");
        Objects.requireNonNull(limits, "limits");
        // Created before any check so that even the earliest rejection carries counters;
        // transitionsSubmitted is taken from the raw attachment count.
        MutableReceipt receipt = new MutableReceipt(attachments.attachments().size());
        // These comparisons tie all three inputs to one graph, engineering, alignment and
        // geometry-policy root. Any single mismatch rejects the batch before any attachment is
        // examined.
        if (!attachments.alignmentRootSha256().equals(alignment.rootSha256())
                || !attachments.graphRootSha256().equals(alignment.graphRootSha256())
                || !attachments.engineeringRootSha256().equals(alignment.engineeringRootSha256())
                || !attachments.graphRootSha256().equals(routeSurfacePlan.graphRootSha256())
                || !attachments.engineeringRootSha256().equals(routeSurfacePlan.engineeringRootSha256())
                || !attachments.alignmentRootSha256().equals(routeSurfacePlan.alignmentRootSha256())
                || !attachments.geometryPolicyRootSha256().equals(routeSurfacePlan.geometryPolicyRootSha256())) {
            return reject(GatewayTransitionFailure.INPUT_ROOT_MISMATCH, "gateway, alignment and route-surface roots differ", receipt);
        }
        // Checked against the submitted count up front, so an oversized batch fails before any
        // surface chunk is indexed.
        if (receipt.transitionsSubmitted > limits.maxTransitions()) {
            return reject(GatewayTransitionFailure.TRANSITION_BUDGET_EXCEEDED, "gateway transition count exceeds the configured bound", receipt);
        }
        // Sorting by gateway id, then by gateway root, makes the compile order, the first reported
        // failure and which transition claims a shared cell independent of the input list order.
        List<GatewayRouteAttachment> sortedAttachments = attachments.attachments().stream()
                .sorted(Comparator.comparing(GatewayRouteAttachment::gatewayId).thenComparing(GatewayRouteAttachment::gatewayRootSha256)).toList();
        // One index, one cell set and one chunk set serve every attachment. A cell claimed by an
        // earlier transition is a conflict for a later one, and the chunk and write budgets are
        // spent across the whole batch.
        SurfaceIndex surfaceIndex = new SurfaceIndex(routeSurfacePlan, limits, receipt);
        Set<CellAddress> cellAddresses = new HashSet<>();
        Set<ChunkAddress> chunkAddresses = new TreeSet<>();
        List<GatewayTransition> transitions = new ArrayList<>(sortedAttachments.size());
        for (GatewayRouteAttachment attachment : sortedAttachments) {
            receipt.transitionsExamined++;
            CompiledTransition compiled = compileTransition(attachment, attachments, alignment, surfaceIndex,
                    limits, cellAddresses, chunkAddresses, receipt);
            // A failure drops the transitions compiled so far; the result keeps only the failure,
            // its detail and the counters.
            if (compiled.failure() != GatewayTransitionFailure.NONE) {
                return reject(compiled.failure(), compiled.detail(), receipt);
            }
            transitions.add(compiled.transition());
            receipt.transitionsCompiled++;
        }
        // Set again here so the frozen receipt counts every distinct chunk used by transition
        // cells.
        receipt.chunksIndexed = chunkAddresses.size();
        GatewayTransitionReceipt frozenReceipt = receipt.freeze();
        // The plan binds the input roots and the limits root to the frozen receipt and to the
        // transitions in sorted order.
        VerifiedGatewayTransitionPlan plan = VerifiedGatewayTransitionPlan.issue(TRANSITION_ISSUE_PROOF,
                attachments.rootSha256(), alignment.rootSha256(), routeSurfacePlan.rootSha256(), limits.rootSha256(),
                frozenReceipt, transitions);
        return new GatewayTransitionResult(Optional.of(plan), GatewayTransitionFailure.NONE, "", frozenReceipt);
    }

    /**
     * Compiles one attachment into taperLength + 1 sections, numbered from the gateway side. It
     * validates the endpoint against the alignment and height profile, and sizes the taper from
     * how far the gateway band edges sit from the route band edges. It then checks that the taper
     * stations lie on a straight line with small height steps and builds each section's cells.
     * Budgets are checked against the shared receipt before work is counted. The detail string
     * names the gateway and, where known, the section, station ordinal or offset.
     */
    private static CompiledTransition compileTransition(GatewayRouteAttachment attachment,
            VerifiedGatewayRouteAttachments attachments, VerifiedRouteAlignment alignment, SurfaceIndex surfaceIndex,
            GatewayTransitionLimits limits, Set<CellAddress> cellAddresses, Set<ChunkAddress> chunkAddresses,
            MutableReceipt receipt) {
        List<VerifiedRouteAlignment.AlignedStation> stations = alignment.stationsForRoute(attachment.routeId());
        if (stations.isEmpty()) {
            return CompiledTransition.reject(GatewayTransitionFailure.MISSING_ROUTE_ALIGNMENT, attachment.gatewayId());
        }
        // The ordinal must index the route's stations, and the station it names must sit exactly
        // at the attachment's endpoint.
        int endpointOrdinal = attachment.endpointStationOrdinal();
        if (endpointOrdinal < 0 || endpointOrdinal >= stations.size()
                || !stations.get(endpointOrdinal).position().equals(attachment.routeEndpoint())) {
            return CompiledTransition.reject(GatewayTransitionFailure.ALIGNMENT_ENDPOINT_MISMATCH, attachment.gatewayId());
        }
        int gatewayBandWidth;
        int externalLeftOffset;
        int externalTopHalfY;
        // Offsets are measured from the band's centre cell, and externalLeftOffset is that
        // centre's index in firstExternalPlane. Example: road 5 with footpaths 1 and 1 gives band
        // width 7 and centre index 1 + 5 / 2 = 3, so the band spans offsets -3..3 and the road
        // -2..2. With an even road width the centre falls right of the middle: road 4 gives road
        // offsets -2..1.
        try {
            gatewayBandWidth = Math.addExact(attachment.gatewayRoadWidthBlocks(), Math.addExact(
                    attachment.leftFootpathWidthBlocks(), attachment.rightFootpathWidthBlocks()));
            externalLeftOffset = Math.addExact(attachment.leftFootpathWidthBlocks(), attachment.gatewayRoadWidthBlocks() / 2);
            externalTopHalfY = attachment.firstExternalPlane().get(externalLeftOffset).topHalfY();
        } catch (ArithmeticException exception) {
            return CompiledTransition.reject(GatewayTransitionFailure.COORDINATE_OVERFLOW, attachment.gatewayId());
        }
        // Both a missing height entry and an entry recorded at another position reject before any
        // geometry is built.
        Optional<VerifiedRouteSurfaceHeightProfile.HeightStation> endpointHeightOptional =
                surfaceIndex.heightStation(attachment.routeId(), endpointOrdinal);
        if (endpointHeightOptional.isEmpty()) {
            return CompiledTransition.reject(GatewayTransitionFailure.HEIGHT_PROFILE_GAP,
                    attachment.gatewayId() + ":" + endpointOrdinal);
        }
        VerifiedRouteSurfaceHeightProfile.HeightStation endpointHeight = endpointHeightOptional.orElseThrow();
        if (!endpointHeight.alignmentPosition().equals(attachment.routeEndpoint())) {
            return CompiledTransition.reject(GatewayTransitionFailure.HEIGHT_PROFILE_STATION_MISMATCH,
                    attachment.gatewayId() + ":" + endpointOrdinal);
        }
        // The route's endpoint may sit at most one topHalfY unit above or below the gateway
        // plane's centre cell. Long arithmetic keeps the difference from overflowing.
        if (Math.abs((long) endpointHeight.topHalfY() - (long) externalTopHalfY) > 1L) {
            return CompiledTransition.reject(GatewayTransitionFailure.UNSAFE_HEIGHT_TRANSITION,
                    attachment.gatewayId() + ":source-interface");
        }
        // Band edges as offsets from the centre cell, negative to the left. The route edges below
        // use the same formula with the route's widths.
        int externalLeft = -externalLeftOffset;
        int externalRight = gatewayBandWidth - externalLeftOffset - 1;
        int externalRoadLeft = -(attachment.gatewayRoadWidthBlocks() / 2);
        int externalRoadRight = externalRoadLeft + attachment.gatewayRoadWidthBlocks() - 1;
        // Example: route road 3 with footpaths 1 and 1 gives width 5, centre index 2, band -2..2
        // and road -1..1.
        int routeBandWidth = Math.addExact(attachment.routeProfileWidthBlocks(), Math.addExact(
                attachment.routeLeftFootpathWidthBlocks(), attachment.routeRightFootpathWidthBlocks()));
        int routeLeftOffset = Math.addExact(attachment.routeLeftFootpathWidthBlocks(), attachment.routeProfileWidthBlocks() / 2);
        int routeLeft = -routeLeftOffset;
        int routeRight = routeBandWidth - routeLeftOffset - 1;
        int routeRoadLeft = -(attachment.routeProfileWidthBlocks() / 2);
        int routeRoadRight = routeRoadLeft + attachment.routeProfileWidthBlocks() - 1;
        // The taper has one section per block of the largest edge shift. With a gateway band of
        // -3..3 and road of -2..2, against a route band of -2..2 and road of -1..1, every edge
        // moves by 1. So taperLength is 1 and two sections are compiled. Identical bands give 0
        // and a single section.
        int taperLength = maximumDifference(externalLeft, externalRight, externalRoadLeft, externalRoadRight,
                routeLeft, routeRight, routeRoadLeft, routeRoadRight);
        // A height change or a road-class change still needs one section past the endpoint, so in
        // those cases the taper is at least one.
        if (externalTopHalfY != endpointHeight.topHalfY() || attachment.classTransitionRequired()) {
            taperLength = Math.max(taperLength, 1);
        }
        if (taperLength > limits.maxTaperLengthBlocks()) {
            return CompiledTransition.reject(GatewayTransitionFailure.TAPER_LENGTH_BUDGET_EXCEEDED, attachment.gatewayId());
        }
        // Written as a subtraction so the running count plus taperLength + 1 is never formed. The
        // count is shared by all transitions in the batch.
        if (receipt.sectionsCompiled > limits.maxSections() - (taperLength + 1)) {
            return CompiledTransition.reject(GatewayTransitionFailure.SECTION_BUDGET_EXCEEDED, attachment.gatewayId());
        }
        // A START endpoint walks to higher station ordinals and an END endpoint to lower ones, so
        // section n uses station endpointOrdinal + n * direction.
        int direction = attachment.endpointSide() == GatewayRouteAttachment.EndpointSide.START ? 1 : -1;
        if (!hasStations(stations, endpointOrdinal, direction, taperLength)) {
            return CompiledTransition.reject(GatewayTransitionFailure.INSUFFICIENT_STRAIGHT_LEVEL_APPROACH,
                    attachment.gatewayId());
        }
        RoadPosition endpoint = attachment.routeEndpoint();
        List<VerifiedRouteSurfaceHeightProfile.HeightStation> targetHeights = new ArrayList<>(taperLength + 1);
        Integer previousTopHalfY = null;
        // In this first pass, every taper station, endpoint included, must lie exactly section
        // blocks along the outward direction from the endpoint, in the same dimension. Successive
        // station heights may differ by at most two topHalfY units. The heights are kept for the
        // second pass.
        for (int section = 0; section <= taperLength; section++) {
            int stationOrdinal = endpointOrdinal + section * direction;
            VerifiedRouteAlignment.AlignedStation station = stations.get(stationOrdinal);
            RoadPosition stationPosition = station.position();
            // The long cast keeps the step product and the sum from overflowing int before the
            // comparison.
            long expectedX = endpoint.x() + (long) attachment.outwardDirection().stepX() * section;
            long expectedZ = endpoint.z() + (long) attachment.outwardDirection().stepZ() * section;
            if (stationPosition.x() != expectedX || stationPosition.z() != expectedZ
                    || !stationPosition.dimension().equals(endpoint.dimension())) {
                return CompiledTransition.reject(GatewayTransitionFailure.INSUFFICIENT_STRAIGHT_LEVEL_APPROACH,
                        attachment.gatewayId() + ":" + section);
            }
            Optional<VerifiedRouteSurfaceHeightProfile.HeightStation> heightOptional =
                    surfaceIndex.heightStation(attachment.routeId(), stationOrdinal);
            if (heightOptional.isEmpty()) {
                return CompiledTransition.reject(GatewayTransitionFailure.HEIGHT_PROFILE_GAP,
                        attachment.gatewayId() + ":" + stationOrdinal);
            }
            VerifiedRouteSurfaceHeightProfile.HeightStation height = heightOptional.orElseThrow();
            if (!height.alignmentPosition().equals(stationPosition)) {
                return CompiledTransition.reject(GatewayTransitionFailure.HEIGHT_PROFILE_STATION_MISMATCH,
                        attachment.gatewayId() + ":" + stationOrdinal);
            }
            if (previousTopHalfY != null && Math.abs((long) height.topHalfY() - previousTopHalfY) > 2L) {
                return CompiledTransition.reject(GatewayTransitionFailure.UNSAFE_HEIGHT_TRANSITION,
                        attachment.gatewayId() + ":" + stationOrdinal);
            }
            targetHeights.add(height);
            previousTopHalfY = height.topHalfY();
        }
        List<GatewayTransitionSection> sections = new ArrayList<>(taperLength + 1);
        // The lateral axis is the outward direction turned a quarter turn: outward (1, 0) gives
        // axle (0, 1), and outward (0, 1) gives (-1, 0). Positive offsets step along this axis.
        int axleX = -attachment.outwardDirection().stepZ();
        int axleZ = attachment.outwardDirection().stepX();
        Integer previousSectionTopHalfY = null;
        for (int section = 0; section <= taperLength; section++) {
            VerifiedRouteSurfaceHeightProfile.HeightStation targetHeight = targetHeights.get(section);
            RoadPosition targetCenter = targetHeight.surfaceBlock();
            int targetTopHalfY = targetHeight.topHalfY();
            // Before a section is built, the route's generic surface across its full band at this
            // station must already match what the route would place there.
            GatewayTransitionFailure surfaceFailure = verifyGenericSurface(attachment, targetCenter,
                    targetHeight.surfaceBody(), axleX, axleZ, surfaceIndex);
            if (surfaceFailure != GatewayTransitionFailure.NONE) {
                return CompiledTransition.reject(surfaceFailure, attachment.gatewayId() + ":" + section);
            }
            // Edges move from the gateway value at section 0 to the route value at section
            // taperLength. interpolate rounds toward the gateway value, so with taperLength 2 an
            // edge going from -3 to -2 is still -3 at section 1.
            int left = interpolate(externalLeft, routeLeft, section, taperLength);
            int right = interpolate(externalRight, routeRight, section, taperLength);
            int roadLeft = interpolate(externalRoadLeft, routeRoadLeft, section, taperLength);
            int roadRight = interpolate(externalRoadRight, routeRoadRight, section, taperLength);
            // The interpolated edges must stay in footpath, road, footpath order. A crossing is
            // reported as COORDINATE_OVERFLOW with a ":bands" detail.
            if (left > roadLeft || roadLeft > roadRight || roadRight > right) {
                return CompiledTransition.reject(GatewayTransitionFailure.COORDINATE_OVERFLOW,
                        attachment.gatewayId() + ":bands");
            }
            // Cells cover the union of the current transition band and the full route band, so
            // route cells outside a narrower transition band are visited in order to be
            // suppressed. Example: a band of -3..3 against a route of -2..2 gives offsets -3..3,
            // seven cells.
            int minimumOffset = Math.min(left, routeLeft);
            int maximumOffset = Math.max(right, routeRight);
            int sectionCellCount = maximumOffset - minimumOffset + 1;
            // Subtraction form again, against cells counted across the whole batch.
            if (receipt.cellsCompiled > limits.maxCells() - sectionCellCount) {
                return CompiledTransition.reject(GatewayTransitionFailure.CELL_BUDGET_EXCEEDED, attachment.gatewayId());
            }
            List<GatewayTransitionCell> cells = new ArrayList<>(sectionCellCount);
            for (int offset = minimumOffset; offset <= maximumOffset; offset++) {
                boolean inTransitionBand = offset >= left && offset <= right;
                boolean inRouteBand = offset >= routeLeft && offset <= routeRight;
                GatewayTransitionUse targetUse = targetUse(attachment.effectiveRoadClass(), offset, routeRoadLeft, routeRoadRight);
                RoadPosition cell;
                int cellTopHalfY;
                GatewayTransitionUse use;
                // At step 0, interpolate returns the gateway edges, so the transition band is
                // exactly the gateway band. offset - externalLeft then indexes firstExternalPlane
                // from 0, and the gateway's own block, height and use are taken as they are.
                if (section == 0 && inTransitionBand) {
                    GatewaySurfaceCell external = attachment.firstExternalPlane().get(offset - externalLeft);
                    cell = external.surfaceBlock();
                    cellTopHalfY = external.topHalfY();
                    use = sourceUse(external.use());
                } else {
                    // Every other cell lies on the lateral line through the station's surface
                    // block, at the station height. Its use follows the interpolated road edges,
                    // while targetUse is what the route itself has at that offset.
                    cell = lateral(targetCenter, axleX, axleZ, offset);
                    if (cell == null) {
                        return CompiledTransition.reject(GatewayTransitionFailure.COORDINATE_OVERFLOW,
                                attachment.gatewayId() + ":" + section + ":" + offset);
                    }
                    cellTopHalfY = targetTopHalfY;
                    use = !inTransitionBand ? GatewayTransitionUse.NONE
                            : offset < roadLeft ? GatewayTransitionUse.LEFT_FOOTPATH
                            : offset > roadRight ? GatewayTransitionUse.RIGHT_FOOTPATH
                            : targetUse;
                }
                // The comparison is with the previous section's station height, not with a
                // neighbouring cell, so steps between sections stay within two topHalfY units.
                // Section 0 has no predecessor and is not checked here.
                if (inTransitionBand && previousSectionTopHalfY != null
                        && Math.abs((long) cellTopHalfY - previousSectionTopHalfY) > 2L) {
                    return CompiledTransition.reject(GatewayTransitionFailure.UNSAFE_HEIGHT_TRANSITION,
                            attachment.gatewayId() + ":" + section);
                }
                // Outside the transition band the generic surface is suppressed, and inside it but
                // beyond the route band a new cell is added. Inside both bands, the generic cell
                // is kept only when use and height already equal the route's, and is otherwise
                // replaced. Example: at section 0 of a -3..3 gateway over a -2..2 route, offset 3
                // is added. Offset -2, a route footpath, is replaced if the gateway plane marks it
                // as vehicle or gives it another height.
                GatewayTransitionAction action = !inTransitionBand
                        ? GatewayTransitionAction.SUPPRESS_GENERIC
                        : !inRouteBand ? GatewayTransitionAction.ADD_TRANSITION
                        : use == targetUse && cellTopHalfY == targetTopHalfY
                        ? GatewayTransitionAction.KEEP_GENERIC : GatewayTransitionAction.REPLACE_GENERIC;
                // Checks that the action fits the existing surface claim at this block; the rules
                // are in SurfaceIndex.mutation.
                SurfaceMutation mutation = surfaceIndex.mutation(attachment.routeId(), cell, action);
                if (mutation == SurfaceMutation.BUDGET) {
                    return CompiledTransition.reject(GatewayTransitionFailure.SURFACE_SCAN_BUDGET_EXCEEDED,
                            attachment.gatewayId() + ":" + section + ":" + offset);
                }
                if (mutation == SurfaceMutation.CONFLICT) {
                    return CompiledTransition.reject(GatewayTransitionFailure.SHARED_GENERIC_SURFACE_CONFLICT,
                            attachment.gatewayId() + ":" + section + ":" + offset);
                }
                // Checked after the surface checks, so a cell that both conflicts and is forbidden
                // reports the surface conflict.
                if (attachments.citiesWriteForbidden(cell)) {
                    return CompiledTransition.reject(GatewayTransitionFailure.CITIES_OWNERSHIP_VIOLATION,
                            attachment.gatewayId() + ":" + section + ":" + offset);
                }
                // The dimension is part of the key, so equal x, y, z in two dimensions do not
                // collide. A repeat anywhere in the batch, from this or an earlier transition, is
                // rejected with the cell's canonical token as detail.
                CellAddress cellAddress = new CellAddress(cell.dimension(), cell.x(), cell.y(), cell.z());
                if (!cellAddresses.add(cellAddress)) {
                    return CompiledTransition.reject(GatewayTransitionFailure.CONFLICTING_TRANSITION_CELL,
                            cell.canonicalToken());
                }
                // Only a chunk not yet used counts against maxChunks; chunks already in the set
                // pass even at the limit.
                ChunkAddress chunk = new ChunkAddress(cell.dimension(), ChunkKey.containing(cell.x(), cell.z()));
                if (!chunkAddresses.contains(chunk) && chunkAddresses.size() >= limits.maxChunks()) {
                    return CompiledTransition.reject(GatewayTransitionFailure.CHUNK_BUDGET_EXCEEDED,
                            attachment.gatewayId());
                }
                chunkAddresses.add(chunk);
                receipt.chunksIndexed = chunkAddresses.size();
                cells.add(new GatewayTransitionCell(section, offset, action, use, cell, cellTopHalfY));
                receipt.cellsCompiled++;
            }
            sections.add(new GatewayTransitionSection(section, targetCenter, targetTopHalfY, cells));
            // The section's station height, not any per-cell height, is the baseline for the next
            // section's step check.
            previousSectionTopHalfY = sections.getLast().topHalfY();
            receipt.sectionsCompiled++;
        }
        return CompiledTransition.accept(new GatewayTransition(attachment.gatewayId(), attachment.gatewayRootSha256(),
                attachment.rootSha256(), attachment.routeId(), attachment.outwardDirection(), attachment.endpointSide(),
                attachment.effectiveRoadClass(), attachment.gatewayRoadWidthBlocks(), attachment.leftFootpathWidthBlocks(),
                attachment.rightFootpathWidthBlocks(), attachment.routeProfileWidthBlocks(),
                attachment.routeLeftFootpathWidthBlocks(), attachment.routeRightFootpathWidthBlocks(), sections));
    }

    /**
     * Returns NONE only when every route-band cell at this station, checked from left to right, is
     * claimed by this route in the surface phase with the expected role and variant. It stops at
     * the first failing cell. The body type sets the variant for the whole row: BOTTOM_SLAB
     * expects slabs, and any other body expects full blocks.
     */
    private static GatewayTransitionFailure verifyGenericSurface(GatewayRouteAttachment attachment,
            RoadPosition center, VerifiedRouteSurfaceHeightProfile.SurfaceBody surfaceBody,
            int axleX, int axleZ, SurfaceIndex surfaceIndex) {
        int routeBandWidth = Math.addExact(attachment.routeProfileWidthBlocks(), Math.addExact(
                attachment.routeLeftFootpathWidthBlocks(), attachment.routeRightFootpathWidthBlocks()));
        int routeLeftOffset = Math.addExact(attachment.routeLeftFootpathWidthBlocks(), attachment.routeProfileWidthBlocks() / 2);
        int routeLeft = -routeLeftOffset;
        int routeRight = routeBandWidth - routeLeftOffset - 1;
        int roadLeft = -(attachment.routeProfileWidthBlocks() / 2);
        int roadRight = roadLeft + attachment.routeProfileWidthBlocks() - 1;
        MaterialVariant expectedVariant = surfaceBody == VerifiedRouteSurfaceHeightProfile.SurfaceBody.BOTTOM_SLAB
                ? MaterialVariant.BOTTOM_SLAB : MaterialVariant.FULL_BLOCK;
        for (int offset = routeLeft; offset <= routeRight; offset++) {
            RoadPosition cell = lateral(center, axleX, axleZ, offset);
            if (cell == null) {
                return GatewayTransitionFailure.COORDINATE_OVERFLOW;
            }
            // targetUse never returns NONE, so that arm only completes the switch. Vehicle cells
            // expect a marking where RoadCenterlineMarking marks this class, offset, axis and
            // position. Footpath cells expect whatever role the palette gives their coordinates.
            MaterialRole expectedRole = switch (targetUse(attachment.effectiveRoadClass(), offset, roadLeft, roadRight)) {
                case VEHICLE -> RoadCenterlineMarking.marked(attachment.effectiveRoadClass(), offset,
                        attachment.outwardDirection().stepX() != 0, cell.x(), cell.z())
                        ? MaterialRole.ROAD_MARKING : MaterialRole.ROAD_SURFACE;
                case LEFT_FOOTPATH, RIGHT_FOOTPATH -> V4RoadSurfacePalette.normalFootpathRole(cell.x(), cell.z());
                case TRAIL -> MaterialRole.TRAIL_SURFACE;
                case NONE -> throw new IllegalStateException("generic target cannot contain NONE");
            };
            // A match, a gap or a role mismatch is decided by SurfaceIndex.match; a budget stop
            // there ends the scan at once.
            SurfaceMatch match = surfaceIndex.match(attachment.routeId(), cell, expectedRole, expectedVariant);
            if (match == SurfaceMatch.BUDGET) {
                return GatewayTransitionFailure.SURFACE_SCAN_BUDGET_EXCEEDED;
            }
            if (match == SurfaceMatch.MISSING) {
                return GatewayTransitionFailure.GENERIC_SURFACE_GAP;
            }
            if (match == SurfaceMatch.ROLE_MISMATCH) {
                return GatewayTransitionFailure.GENERIC_SURFACE_ROLE_MISMATCH;
            }
        }
        return GatewayTransitionFailure.NONE;
    }

    /**
     * Checks that the station count steps away in the given direction exists. Long arithmetic
     * keeps a large count from wrapping; for ordinal 3, direction -1 and count 4, the last ordinal
     * is -1, so the result is false.
     */
    private static boolean hasStations(List<VerifiedRouteAlignment.AlignedStation> stations, int ordinal, int direction, int count) {
        long last = (long) ordinal + (long) direction * count;
        return last >= 0L && last < stations.size();
    }

    /**
     * Largest absolute shift among the four matching pairs of edges, used as the taper length in
     * blocks.
     */
    private static int maximumDifference(int externalLeft, int externalRight, int externalRoadLeft, int externalRoadRight,
            int routeLeft, int routeRight, int routeRoadLeft, int routeRoadRight) {
        return Math.max(Math.max(Math.abs(externalLeft - routeLeft), Math.abs(externalRight - routeRight)),
                Math.max(Math.abs(externalRoadLeft - routeRoadLeft), Math.abs(externalRoadRight - routeRoadRight)));
    }

    /**
     * Trail routes use TRAIL across the whole band. Other classes split at the road edges into
     * left footpath, vehicle and right footpath.
     */
    private static GatewayTransitionUse targetUse(RoadClass roadClass, int offset, int roadLeft, int roadRight) {
        if (roadClass == RoadClass.TRAIL) {
            return GatewayTransitionUse.TRAIL;
        }
        if (offset < roadLeft) {
            return GatewayTransitionUse.LEFT_FOOTPATH;
        }
        return offset > roadRight ? GatewayTransitionUse.RIGHT_FOOTPATH : GatewayTransitionUse.VEHICLE;
    }

    /**
     * Linear point step/total of the way from start to end, floored toward start. Example: start
     * -3, end 1, step 1, total 3 gives 4 * 1 = 4, and 4 / 3 = 1, so -2. At step == total the
     * result equals end. A total of 0 returns end, which covers the single-section taper.
     * multiplyExact throws if the product overflows int.
     */
    private static int interpolate(int start, int end, int step, int total) {
        if (total == 0) {
            return end;
        }
        int distance = Math.multiplyExact(Math.abs(end - start), step);
        int value = Math.floorDiv(distance, total);
        return end >= start ? start + value : start - value;
    }

    /**
     * The switch has no NONE arm, so a cell taken from the gateway plane always carries a concrete
     * use.
     */
    private static GatewayTransitionUse sourceUse(GatewaySurfaceUse use) {
        return switch (use) {
            case LEFT_FOOTPATH -> GatewayTransitionUse.LEFT_FOOTPATH;
            case VEHICLE -> GatewayTransitionUse.VEHICLE;
            case RIGHT_FOOTPATH -> GatewayTransitionUse.RIGHT_FOOTPATH;
        };
    }

    /**
     * Returns the block multiple steps along the axle from center, at the same y. It returns null
     * when a coordinate would pass MAX_HORIZONTAL_BLOCK or the long arithmetic overflows. Example:
     * center x 10, z 20 with axle (0, 1) and multiple -3 gives x 10, z 17.
     */
    private static RoadPosition lateral(RoadPosition center, int axleX, int axleZ, int multiple) {
        try {
            long x = Math.addExact(center.x(), Math.multiplyExact((long) axleX, multiple));
            long z = Math.addExact(center.z(), Math.multiplyExact((long) axleZ, multiple));
            if (Math.abs(x) > MAX_HORIZONTAL_BLOCK || Math.abs(z) > MAX_HORIZONTAL_BLOCK) {
                return null;
            }
            return new RoadPosition(center.dimension(), Math.toIntExact(x), center.y(), Math.toIntExact(z));
        } catch (ArithmeticException exception) {
            return null;
        }
    }

    /**
     * Freezes the counters reached so far, so the caller sees how far compilation got before the
     * failure.
     */
    private static GatewayTransitionResult reject(GatewayTransitionFailure failure, String detail, MutableReceipt receipt) {
        return new GatewayTransitionResult(Optional.empty(), failure, detail, receipt.freeze());
    }

    /**
     * BUDGET means indexing the chunk that holds the cell would exceed a limit.
     */
    private enum SurfaceMatch { MATCH, MISSING, ROLE_MISMATCH, BUDGET }

    private enum SurfaceLookupStatus { FOUND, MISSING, BUDGET }

    /**
     * Whether a planned action may go ahead against the existing claim at a cell.
     */
    private enum SurfaceMutation { ALLOWED, CONFLICT, BUDGET }

    /**
     * claim is set only when status is FOUND; found rejects a null claim.
     */
    private record SurfaceLookup(SurfaceLookupStatus status, CompiledRouteSurfaceClaim claim) {
        private static SurfaceLookup found(CompiledRouteSurfaceClaim claim) {
            return new SurfaceLookup(SurfaceLookupStatus.FOUND, Objects.requireNonNull(claim, "claim"));
        }

        private static SurfaceLookup missing() {
            return new SurfaceLookup(SurfaceLookupStatus.MISSING, null);
        }

        private static SurfaceLookup budget() {
            return new SurfaceLookup(SurfaceLookupStatus.BUDGET, null);
        }
    }

    /**
     * Key within one indexed chunk; the dimension is already part of that chunk's ChunkAddress.
     */
    private record SurfaceCell(int x, int y, int z) {
    }

    private record CellAddress(String dimension, int x, int y, int z) {
    }

    /**
     * Ordered by dimension, then by chunk, which gives the TreeSet of used chunks a stable order.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int result = dimension.compareTo(other.dimension);
            return result != 0 ? result : chunk.compareTo(other.chunk);
        }
    }

    private record IndexedSurfaceChunk(Map<SurfaceCell, CompiledRouteSurfaceClaim> claims) {
    }

    /**
     * Indexes route-surface claims lazily, one chunk at a time, and caches them by dimension and
     * chunk, including chunks for which the plan has no slice. The chunk and surface-write budgets
     * are charged when a chunk is first indexed and are recorded on the shared receipt.
     */
    private static final class SurfaceIndex {
        private final CompiledRouteSurfacePlan plan;
        private final GatewayTransitionLimits limits;
        private final MutableReceipt receipt;
        private final Map<ChunkAddress, Optional<IndexedSurfaceChunk>> chunks = new HashMap<>();

        private SurfaceIndex(CompiledRouteSurfacePlan plan, GatewayTransitionLimits limits, MutableReceipt receipt) {
            this.plan = plan;
            this.limits = limits;
            this.receipt = receipt;
        }

        /**
         * A claim that exists but is not contributed by this route counts as MISSING, not as a
         * mismatch. The write must be in the SURFACE phase with the expected variant. A plain
         * ROAD_SURFACE is accepted where ROAD_MARKING was expected, so an unmarked centerline cell
         * still matches.
         */
        private SurfaceMatch match(String routeId, RoadPosition position, MaterialRole expectedRole,
                MaterialVariant expectedVariant) {
            SurfaceLookup lookup = lookup(position);
            if (lookup.status() == SurfaceLookupStatus.BUDGET) {
                return SurfaceMatch.BUDGET;
            }
            if (lookup.status() == SurfaceLookupStatus.MISSING || !lookup.claim().contributedBy(routeId)) {
                return SurfaceMatch.MISSING;
            }
            PreparedBlockWrite write = lookup.claim().write();
            MaterialRole actualRole = write.materialRole();
            boolean markedCenterline = expectedRole == MaterialRole.ROAD_MARKING
                    && actualRole == MaterialRole.ROAD_SURFACE;
            return write.phase() == WritePhase.SURFACE && (actualRole == expectedRole || markedCenterline)
                    && write.materialVariant() == expectedVariant
                    ? SurfaceMatch.MATCH : SurfaceMatch.ROLE_MISMATCH;
        }

        private Optional<VerifiedRouteSurfaceHeightProfile.HeightStation> heightStation(String routeId, int stationOrdinal) {
            return plan.heightStation(routeId, stationOrdinal);
        }

        /**
         * KEEP_GENERIC needs no lookup, and ADD_TRANSITION requires an empty block. Any other
         * action, here REPLACE_GENERIC or SUPPRESS_GENERIC, requires an existing claim that
         * belongs to this route alone. A claim shared with another route, or no claim at all, is a
         * CONFLICT.
         */
        private SurfaceMutation mutation(String routeId, RoadPosition position, GatewayTransitionAction action) {
            if (action == GatewayTransitionAction.KEEP_GENERIC) {
                return SurfaceMutation.ALLOWED;
            }
            SurfaceLookup lookup = lookup(position);
            if (lookup.status() == SurfaceLookupStatus.BUDGET) {
                return SurfaceMutation.BUDGET;
            }
            if (action == GatewayTransitionAction.ADD_TRANSITION) {
                return lookup.status() == SurfaceLookupStatus.MISSING
                        ? SurfaceMutation.ALLOWED : SurfaceMutation.CONFLICT;
            }
            if (lookup.status() == SurfaceLookupStatus.MISSING) {
                return SurfaceMutation.CONFLICT;
            }
            CompiledRouteSurfaceClaim claim = lookup.claim();
            return claim.routeIds().size() == 1 && claim.contributedBy(routeId)
                    ? SurfaceMutation.ALLOWED : SurfaceMutation.CONFLICT;
        }

        /**
         * The chunk comes from x and z only; y is matched inside the chunk.
         */
        private SurfaceLookup lookup(RoadPosition position) {
            ChunkAddress address = new ChunkAddress(position.dimension(), ChunkKey.containing(position.x(), position.z()));
            Optional<IndexedSurfaceChunk> indexed = chunks.get(address);
            // A null entry means the chunk was never looked at. An empty Optional means it was
            // looked at and the plan has no slice, and it is cached so the slice is not fetched
            // again.
            if (indexed == null) {
                // Every cached chunk, empty or not, counts toward maxChunks. This count is
                // separate from the used-chunk set in compileTransition, though both use the same
                // limit.
                if (chunks.size() >= limits.maxChunks()) {
                    return SurfaceLookup.budget();
                }
                Optional<CompiledRouteSurfaceChunk> source = plan.slice(address.dimension(), address.chunk());
                if (source.isEmpty()) {
                    indexed = Optional.empty();
                } else {
                    List<CompiledRouteSurfaceClaim> claims = source.orElseThrow().claims();
                    // All of the chunk's claims are charged before indexing, in subtraction form
                    // so the sum is never formed. A chunk that would exceed the budget is left
                    // uncached, so any later lookup of it tests the budget again.
                    if (receipt.surfaceWritesExamined > limits.maxSurfaceWritesExamined() - claims.size()) {
                        return SurfaceLookup.budget();
                    }
                    Map<SurfaceCell, CompiledRouteSurfaceClaim> byCell = new HashMap<>();
                    for (CompiledRouteSurfaceClaim claim : claims) {
                        receipt.surfaceWritesExamined++;
                        PreparedBlockWrite write = claim.write();
                        // Claims at the same x, y, z replace earlier ones, so the last such claim
                        // in slice order is the one found.
                        byCell.put(new SurfaceCell(write.x(), write.y(), write.z()), claim);
                    }
                    receipt.surfaceChunksIndexed++;
                    indexed = Optional.of(new IndexedSurfaceChunk(Map.copyOf(byCell)));
                }
                chunks.put(address, indexed);
            }
            if (indexed.isEmpty()) {
                return SurfaceLookup.missing();
            }
            CompiledRouteSurfaceClaim claim = indexed.orElseThrow().claims()
                    .get(new SurfaceCell(position.x(), position.y(), position.z()));
            return claim == null ? SurfaceLookup.missing() : SurfaceLookup.found(claim);
        }
    }

    /**
     * transition is null exactly when failure is not NONE.
     */
    private record CompiledTransition(GatewayTransitionFailure failure, String detail, GatewayTransition transition) {
        private static CompiledTransition accept(GatewayTransition transition) {
            return new CompiledTransition(GatewayTransitionFailure.NONE, "", transition);
        }

        private static CompiledTransition reject(GatewayTransitionFailure failure, String detail) {
            return new CompiledTransition(failure, detail, null);
        }
    }

    /**
     * Counters shared by every step of one compile call, frozen into a GatewayTransitionReceipt on
     * success and on every rejection.
     */
    private static final class MutableReceipt {
        private final int transitionsSubmitted;
        private int transitionsExamined;
        private int transitionsCompiled;
        private int sectionsCompiled;
        private int cellsCompiled;
        private int surfaceChunksIndexed;
        private int surfaceWritesExamined;
        private int chunksIndexed;

        private MutableReceipt(int transitionsSubmitted) {
            // Clamped so the submitted count is never negative.
            this.transitionsSubmitted = Math.max(0, transitionsSubmitted);
        }

        private GatewayTransitionReceipt freeze() {
            return new GatewayTransitionReceipt(transitionsSubmitted, transitionsExamined, transitionsCompiled,
                    sectionsCompiled, cellsCompiled, surfaceChunksIndexed, surfaceWritesExamined, chunksIndexed);
        }
    }

    /**
     * Package-visible type with a private constructor. TRANSITION_ISSUE_PROOF holds the instance
     * this class creates, which is passed to VerifiedGatewayTransitionPlan.issue.
     */
    static final class TransitionIssueProof implements VerifiedGatewayTransitionPlan.IssueProof {
        private TransitionIssueProof() {
        }
    }
}
