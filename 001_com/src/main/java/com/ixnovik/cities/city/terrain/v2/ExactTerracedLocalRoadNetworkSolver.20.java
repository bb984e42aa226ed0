package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.List;
import java.util.Objects;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum Status { PROVISIONAL_NON_AUTHORIZING }

    /**
     * Immutable exit node at the edge of a city's local road network. Every instance passes the
     * full exit check before its root is computed.
     */
    public static final class PublicCityExitNode {

        private final String id;

        private final String cityId;

        private final String exactTerrainDerivationIntentRootSha256;

        private final String exactTerraceSnapshotDerivationRootSha256;

        private final String publicCityExitIntentRootSha256;

        private final String sourceHintId;

        private final TerracedCityRequirementSet.ChunkCell attachmentChunk;

        private final String attachmentNodeId;

        private final CityBuildingMetadataAdapter.Direction outwardDirection;

        private final RoadCorridorPlanner.Point position;

        private final int vehicleWidthBlocks;

        private final int leftFootpathWidthBlocks;

        private final int rightFootpathWidthBlocks;

        private final int transitionBlocks;

        private final int clearanceBlocks;

        private final int foundationDepthBlocks;

        private final int bridgeDeckThicknessBlocks;

        private final CoarseSurfaceSurveyor.Bounds travelBounds;

        private final CoarseSurfaceSurveyor.Bounds constructionCandidateBounds;

        private final CoarseSurfaceSurveyor.Bounds ownershipCandidateBounds;

        private final CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlaneBounds;

        private final CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds;

        private final CoarseSurfaceSurveyor.Bounds exactReadBounds;

        private final List<CoarseSurfaceSurveyor.Bounds> retainingSupportCandidateBounds;

        private final CoarseSurfaceSurveyor.Bounds leftFootpathBounds;

        private final CoarseSurfaceSurveyor.Bounds vehicleBounds;

        private final CoarseSurfaceSurveyor.Bounds rightFootpathBounds;

        private final List<CoarseSurfaceSurveyor.Bounds> engineeringReadBounds;

        private final String rootSha256;

        private PublicCityExitNode(
                String rawCityId,
                String rawExactTerrainDerivationIntentRootSha256,
                String rawExactTerraceSnapshotDerivationRootSha256,
                ExactTerrainDerivationIntent.PublicCityExitIntent intent,
                String rawAttachmentNodeId,
                RoadCorridorPlanner.Point rawPosition,
                List<CoarseSurfaceSurveyor.Bounds> rawEngineeringReadBounds) {
            // The id is the same for every exit node, so a city has one public exit id.
            this.id = "b7_cities:local_road/public_city_exit";
            this.cityId = requireDtcId(rawCityId, "public city-exit city");
            this.exactTerrainDerivationIntentRootSha256 = requireRoot(
                    rawExactTerrainDerivationIntentRootSha256,
                    "public city-exit exact terrain intent");
            this.exactTerraceSnapshotDerivationRootSha256 = requireRoot(
                    rawExactTerraceSnapshotDerivationRootSha256,
                    "public city-exit exact snapshot derivation");
            ExactTerrainDerivationIntent.PublicCityExitIntent exitIntent =
                    Objects.requireNonNull(intent, "public city-exit intent");
            this.publicCityExitIntentRootSha256 =
                    requireRoot(exitIntent.rootSha256(), "public city-exit intent");
            this.sourceHintId = requireDtcId(exitIntent.sourceHintId(), "public city-exit source hint");
            this.attachmentChunk =
                    Objects.requireNonNull(exitIntent.lastCityStreetChunk(), "public city-exit attachment chunk");
            this.attachmentNodeId =
                    requireDtcId(rawAttachmentNodeId, "public city-exit attachment node");
            this.outwardDirection =
                    Objects.requireNonNull(exitIntent.outwardDirection(), "public city-exit outward direction");
            this.position = Objects.requireNonNull(rawPosition, "public city-exit position");
            this.vehicleWidthBlocks = exitIntent.vehicleWidthBlocks();
            this.leftFootpathWidthBlocks = exitIntent.leftFootpathWidthBlocks();
            this.rightFootpathWidthBlocks = exitIntent.rightFootpathWidthBlocks();
            this.transitionBlocks = exitIntent.transitionBlocks();
            this.clearanceBlocks = exitIntent.clearanceBlocks();
            this.foundationDepthBlocks = exitIntent.foundationDepthBlocks();
            this.bridgeDeckThicknessBlocks = exitIntent.bridgeDeckThicknessBlocks();
            this.travelBounds = exitIntent.travelBounds();
            this.constructionCandidateBounds = exitIntent.constructionCandidateZone().bounds();
            this.ownershipCandidateBounds = exitIntent.ownershipCandidateBounds();
            this.lastCitiesOwnedCandidatePlaneBounds =
                    exitIntent.lastCitiesOwnedCandidatePlaneBounds();
            this.firstExternalTakeoverPlaneBounds =
                    exitIntent.firstExternalTakeoverPlaneBounds();
            this.exactReadBounds = exitIntent.exactReadBounds();
            // List.copyOf gives an unmodifiable list and throws on null elements, so a null
            // retaining support fails here.
            this.retainingSupportCandidateBounds =
                    List.copyOf(exitIntent.retainingSupportCandidateBounds());
            this.leftFootpathBounds = exitIntent.leftFootpathBounds();
            this.vehicleBounds = exitIntent.vehicleBounds();
            this.rightFootpathBounds = exitIntent.rightFootpathBounds();
            this.engineeringReadBounds = normalizedBounds(rawEngineeringReadBounds);
            // The intent must belong to the same city, and the attachment node cannot be the exit
            // node itself, whose id is fixed.
            require(exitIntent.cityId().equals(cityId)
                            && !id.equals(attachmentNodeId),
                    "Public city-exit node differs from its city or attachment");
            // Only the 3 + 6 + 3 cross-section is accepted, so any other width profile fails here
            // even if its total is 12.
            require(vehicleWidthBlocks == 6
                            && leftFootpathWidthBlocks == 3
                            && rightFootpathWidthBlocks == 3
                            && totalWidthBlocks() == 12,
                    "Public city-exit node cross-section differs from 3 + 6 + 3");
            // Transition, clearance, foundation depth and deck thickness are pinned to one
            // profile; every value other than 32, 5, 2 and 2 is rejected.
            require(transitionBlocks == 32
                            && clearanceBlocks == 5
                            && foundationDepthBlocks == 2
                            && bridgeDeckThicknessBlocks == 2,
                    "Public city-exit node policy profile differs from S3");
            int endpointX = floor(rawPosition.x());
            int endpointZ = floor(rawPosition.z());
            // The exit endpoint must sit on whole-block x and z, since comparing each coordinate
            // with its floored value fails for any fraction. Its surface height must be finite and
            // whole. It must lie on the last Cities-owned plane, inside both the vehicle and
            // travel bounds, and off the first external takeover plane. The exact read bounds must
            // hold the travel bounds, be covered by the engineering read bounds and contain each
            // of them. Exactly two retaining supports are allowed, and they must not overlap each
            // other. Construction area must equal travel area plus both supports, for example 384
            // + 64 + 64 = 512, and addExact throws on overflow rather than wrapping.
            require(Double.compare(rawPosition.x(), endpointX) == 0
                            && Double.compare(rawPosition.z(), endpointZ) == 0
                            && Double.isFinite(rawPosition.surfaceY())
                            && Double.compare(
                            rawPosition.surfaceY(),
                            floor(rawPosition.surfaceY())) == 0
                            && contains(lastCitiesOwnedCandidatePlaneBounds, endpointX, endpointZ)
                            && contains(vehicleBounds, endpointX, endpointZ)
                            && contains(travelBounds, endpointX, endpointZ)
                            && !contains(firstExternalTakeoverPlaneBounds, endpointX, endpointZ)
                            && exactReadBounds.contains(travelBounds)
                            && boundsCoveredBy(exactReadBounds, engineeringReadBounds)
                            && engineeringReadBounds.stream().allMatch(exactReadBounds::contains)
                            && retainingSupportCandidateBounds.size() == 2
                            && retainingSupportCandidateBounds.stream()
                            .allMatch(bounds -> constructionCandidateBounds.contains(bounds)
                                    && exactReadBounds.contains(bounds)
                                    && !intersects(bounds, travelBounds)
                                    && !intersects(bounds, firstExternalTakeoverPlaneBounds))
                            && !intersects(
                            retainingSupportCandidateBounds.get(0),
                            retainingSupportCandidateBounds.get(1))
                            && horizontalArea(constructionCandidateBounds)
                            == Math.addExact(
                                    horizontalArea(travelBounds),
                            Math.addExact(
                                    horizontalArea(retainingSupportCandidateBounds.get(0)),
                            horizontalArea(retainingSupportCandidateBounds.get(1)))),
                    "Public city-exit node is not on the final Cities-owned vehicle plane");
            // The root is computed last because it reads this node, so every field must already be
            // assigned.
            this.rootSha256 = publicCityExitNodeRoot(this);
        }

        /**
         * Returns a copy that differs only in position. Bounds and widths are shared with a node
         * that already passed full validation.
         */
        private PublicCityExitNode withPosition(RoadCorridorPlanner.Point selectedPosition) {
            return new PublicCityExitNode(this, selectedPosition);
        }

        private PublicCityExitNode(
                PublicCityExitNode source,
                RoadCorridorPlanner.Point selectedPosition) {
            PublicCityExitNode exit = Objects.requireNonNull(source, "source public city-exit node");
            this.id = exit.id;
            this.cityId = exit.cityId;
            this.exactTerrainDerivationIntentRootSha256 =
                    exit.exactTerrainDerivationIntentRootSha256;
            this.exactTerraceSnapshotDerivationRootSha256 =
                    exit.exactTerraceSnapshotDerivationRootSha256;
            this.publicCityExitIntentRootSha256 = exit.publicCityExitIntentRootSha256;
            this.sourceHintId = exit.sourceHintId;
            this.attachmentChunk = exit.attachmentChunk;
            this.attachmentNodeId = exit.attachmentNodeId;
            this.outwardDirection = exit.outwardDirection;
            this.position = Objects.requireNonNull(selectedPosition, "selected public city-exit position");
            this.vehicleWidthBlocks = exit.vehicleWidthBlocks;
            this.leftFootpathWidthBlocks = exit.leftFootpathWidthBlocks;
            this.rightFootpathWidthBlocks = exit.rightFootpathWidthBlocks;
            this.transitionBlocks = exit.transitionBlocks;
            this.clearanceBlocks = exit.clearanceBlocks;
            this.foundationDepthBlocks = exit.foundationDepthBlocks;
            this.bridgeDeckThicknessBlocks = exit.bridgeDeckThicknessBlocks;
            this.travelBounds = exit.travelBounds;
            this.constructionCandidateBounds = exit.constructionCandidateBounds;
            this.ownershipCandidateBounds = exit.ownershipCandidateBounds;
            this.lastCitiesOwnedCandidatePlaneBounds =
                    exit.lastCitiesOwnedCandidatePlaneBounds;
            this.firstExternalTakeoverPlaneBounds = exit.firstExternalTakeoverPlaneBounds;
            this.exactReadBounds = exit.exactReadBounds;
            this.retainingSupportCandidateBounds = exit.retainingSupportCandidateBounds;
            this.leftFootpathBounds = exit.leftFootpathBounds;
            this.vehicleBounds = exit.vehicleBounds;
            this.rightFootpathBounds = exit.rightFootpathBounds;
            this.engineeringReadBounds = exit.engineeringReadBounds;
            // Only the endpoint rules are re-checked here. The bounds relations are copied
            // unchanged from the validated source node, so they still hold.
            int endpointX = floor(position.x());
            int endpointZ = floor(position.z());
            require(Double.compare(position.x(), endpointX) == 0
                            && Double.compare(position.z(), endpointZ) == 0
                            && Double.isFinite(position.surfaceY())
                            && Double.compare(
                            position.surfaceY(),
                            floor(position.surfaceY())) == 0
                            && contains(lastCitiesOwnedCandidatePlaneBounds, endpointX, endpointZ)
                            && contains(vehicleBounds, endpointX, endpointZ)
                            && contains(travelBounds, endpointX, endpointZ)
                            && !contains(firstExternalTakeoverPlaneBounds, endpointX, endpointZ),
                    "Selected public city-exit position changed its exact endpoint");
            // The root is recomputed because the position changed; the copied root from the source
            // would be stale.
            this.rootSha256 = publicCityExitNodeRoot(this);
        }

        public String id() {
            return id;
        }

        public String cityId() {
            return cityId;
        }

        public String exactTerrainDerivationIntentRootSha256() {
            return exactTerrainDerivationIntentRootSha256;
        }

        public String exactTerraceSnapshotDerivationRootSha256() {
            return exactTerraceSnapshotDerivationRootSha256;
        }

        public String publicCityExitIntentRootSha256() {
            return publicCityExitIntentRootSha256;
        }

        public String sourceHintId() {
            return sourceHintId;
        }

        public TerracedCityRequirementSet.ChunkCell attachmentChunk() {
            return attachmentChunk;
        }

        public String attachmentNodeId() {
            return attachmentNodeId;
        }

        public CityBuildingMetadataAdapter.Direction outwardDirection() {
            return outwardDirection;
        }

        public RoadCorridorPlanner.Point position() {
            return position;
        }

        public int vehicleWidthBlocks() {
            return vehicleWidthBlocks;
        }

        public int leftFootpathWidthBlocks() {
            return leftFootpathWidthBlocks;
        }

        public int rightFootpathWidthBlocks() {
            return rightFootpathWidthBlocks;
        }

        public int totalWidthBlocks() {
            return Math.addExact(
                    vehicleWidthBlocks,
                    Math.addExact(leftFootpathWidthBlocks, rightFootpathWidthBlocks));
        }

        public int transitionBlocks() {
            return transitionBlocks;
        }

        public int clearanceBlocks() {
            return clearanceBlocks;
        }

        public int foundationDepthBlocks() {
            return foundationDepthBlocks;
        }

        public int bridgeDeckThicknessBlocks() {
            return bridgeDeckThicknessBlocks;
        }

        public CoarseSurfaceSurveyor.Bounds travelBounds() {
            return travelBounds;
        }

        public CoarseSurfaceSurveyor.Bounds constructionCandidateBounds() {
            return constructionCandidateBounds;
        }

        public CoarseSurfaceSurveyor.Bounds ownershipCandidateBounds() {
            return ownershipCandidateBounds;
        }

        public CoarseSurfaceSurveyor.Bounds lastCitiesOwnedCandidatePlaneBounds() {
            return lastCitiesOwnedCandidatePlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds firstExternalTakeoverPlaneBounds() {
            return firstExternalTakeoverPlaneBounds;
        }

        public CoarseSurfaceSurveyor.Bounds exactReadBounds() {
            return exactReadBounds;
        }

        public List<CoarseSurfaceSurveyor.Bounds> retainingSupportCandidateBounds() {
            return retainingSupportCandidateBounds;
        }

        public CoarseSurfaceSurveyor.Bounds leftFootpathBounds() {
            return leftFootpathBounds;
        }

        public CoarseSurfaceSurveyor.Bounds vehicleBounds() {
            return vehicleBounds;
        }

        public CoarseSurfaceSurveyor.Bounds rightFootpathBounds() {
            return rightFootpathBounds;
        }

        public List<CoarseSurfaceSurveyor.Bounds> engineeringReadBounds() {
            return engineeringReadBounds;
        }

        public String rootSha256() {
            return rootSha256;
        }

        /**
         * The three flags are false for every node, matching the single provisional,
         * non-authorizing status.
         */
        public boolean runtimeEligible() {
            return false;
        }

        public boolean authorizesMaterialization() {
            return false;
        }

        public boolean gatewayV1Published() {
            return false;
        }
    }

    /**
     * Block cell of a sidewalk port. The horizontal limit is ±30,000,000 and the vertical range is
     * -4096 to 4095 inclusive.
     */
    public record SidewalkCell(int x, int y, int z)
            implements Comparable<SidewalkCell> {
        public SidewalkCell {
            // Widening to long before abs keeps Integer.MIN_VALUE from staying negative and
            // slipping past the limit.
            require(
                    Math.abs((long) x) <= 30_000_000L
                            && Math.abs((long) z) <= 30_000_000L,
                    "Sidewalk-port cell exceeds the world domain");
            require(
                    y >= -4096 && y <= 4095,
                    "Sidewalk-port cell exceeds the supported vertical domain");
        }

        /**
         * Orders by x, then z, then y. For example, (0, 5, 100) comes before (1, 0, -50), and y
         * only breaks ties within one column.
         */
        @Override
        public int compareTo(SidewalkCell other) {
            int horizontal = Integer.compare(x, other.x);
            if (horizontal == 0) {
                horizontal = Integer.compare(z, other.z);
            }
            return horizontal == 0 ? Integer.compare(y, other.y) : horizontal;
        }
    }

    public enum LandingSampleKind {
        CORRIDOR_NODE,
        ACCESS_NODE
    }

    public enum LandingSelectionRule {
        FULL_WIDTH_FEASIBLE_INTEGER_PROFILE_WITH_PUBLIC_PAD_PREFERENCE
    }

    public enum LandingJoinOutcome {
        NOT_REQUESTED,
        ACCEPTED,
        ALREADY_JOINED,
        REJECTED_COMPONENT_SPAN,
        REJECTED_SAMPLE_LIMIT,
        REJECTED_CUT_FILL_INTERVAL
    }

    private enum LandingHeightCouplingDecisionOutcome {
        EDGE_NOT_SHORT,
        SAME_SPATIAL_COMPONENT,
        AMBIGUOUS_COMPONENT_GRAPH,
        SAMPLE_LIMIT,
        COMBINED_SPAN,
        SAME_INDEPENDENT_ELEVATION,
        INDEPENDENT_GRADE_FITS,
        DISJOINT_FEASIBLE_INTERVALS,
        ACCEPTED
    }

    public record AccessNode(
            String id,
            String padId,
            String ownerId,
            ExactTerracePadResolver.PadKind padKind,
            CityBuildingMetadataAdapter.Direction facing,
            RoadCorridorPlanner.Point position,
            TerracedCoarseLayoutSolver.RoadAccessAnchor roadAccessAnchor,
            boolean primaryTrader,
            boolean insideCity,
            int distanceFromCityBorderBlocks) {

        /**
         * An access node must land on a whole-block cell matching its road-access anchor in x, z
         * and facing.
         */
        public AccessNode {
            requireDtcId(id, "local access node");
            requireDtcId(padId, "local access pad");
            requireDtcId(ownerId, "local access owner");
            Objects.requireNonNull(padKind, "local access pad kind");
            Objects.requireNonNull(facing, "local road-access facing");
            Objects.requireNonNull(position, "local access position");
            Objects.requireNonNull(
                    roadAccessAnchor,
                    "local S2/S5 road-access anchor");
            SidewalkCell accessCell = integralCell(position, "local access position");
            require(roadAccessAnchor.facing() == facing
                            && roadAccessAnchor.blockX() == accessCell.x()
                            && roadAccessAnchor.blockZ() == accessCell.z(),
                    "Local access node differs from its exact S2/S5 road-access anchor");
            // A distance of 0 means the node is on the border.
            require(distanceFromCityBorderBlocks >= 0,
                    "Local access border distance cannot be negative");
            // For a primary trader, being inside the city must coincide with a border distance of
            // exactly 0. Other kinds are not held to this.
            require(!primaryTrader || insideCity == (distanceFromCityBorderBlocks == 0),
                    "PRIMARY_TRADER access classification is inconsistent");
        }
    }

    public record LandingEdgeDecision(
            String firstNodeId,
            String secondNodeId,
            int firstIncidence,
            int secondIncidence,
            double naturalRun,
            double naturalRise,
            int landingEndpointCount,
            double requiredRun,
            LandingJoinOutcome outcome) {

        /**
         * The first node id must sort strictly before the second. Each edge therefore has one
         * canonical form, and an edge from a node to itself is rejected.
         */
        public LandingEdgeDecision {
            requireDtcId(firstNodeId, "junction-landing edge first node");
            requireDtcId(secondNodeId, "junction-landing edge second node");
            require(firstNodeId.compareTo(secondNodeId) < 0,
                    "Junction-landing edge endpoints are not canonical");
            // The natural run must be positive and finite, while the rise may be zero. At most two
            // endpoints, one per end, can be landings.
            require(firstIncidence >= 0
                            && secondIncidence >= 0
                            && Double.isFinite(naturalRun)
                            && naturalRun > 0.0
                            && Double.isFinite(naturalRise)
                            && naturalRise >= 0.0
                            && landingEndpointCount >= 0
                            && landingEndpointCount <= 2
                            && Double.isFinite(requiredRun)
                            && requiredRun >= 0.0,
                    "Junction-landing edge decision is invalid");
            Objects.requireNonNull(outcome, "junction-landing edge outcome");
            // The required run is zero exactly when no endpoint is a landing. A landing edge with
            // run 0.0, or a plain edge with run 1.5, is rejected.
            require((landingEndpointCount == 0) == (requiredRun == 0.0),
                    "Junction-landing required run differs from endpoint incidence");
            // Any outcome other than NOT_REQUESTED, including every rejection, requires at least
            // one landing endpoint.
            require(outcome == LandingJoinOutcome.NOT_REQUESTED
                            || landingEndpointCount > 0,
                    "Junction-landing edge was joined without a landing endpoint");
        }

        /**
         * Edges that were accepted or were already in the component both count as joined; every
         * rejected outcome does not.
         */
        public boolean joinsComponent() {
            return outcome == LandingJoinOutcome.ACCEPTED
                    || outcome == LandingJoinOutcome.ALREADY_JOINED;
        }
    }
}
