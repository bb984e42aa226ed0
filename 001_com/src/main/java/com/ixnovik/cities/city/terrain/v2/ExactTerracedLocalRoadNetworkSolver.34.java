package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.catalog.CityBuildingMetadataAdapter;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityPlanningBasis;
import com.ixnovik.cities.city.terrain.NaturalTerrainProfile;

import java.security.MessageDigest;
import java.util.List;
import java.util.Objects;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum GeometricReason {
        MANDATORY_JUNCTION_INTERVAL_EMPTY,
        NO_VALIDATED_LOCAL_ROUTE,
        NETWORK_PROTECTION_CONFLICT,
        PUBLIC_CONNECTOR_GRADE_UNBUILDABLE,
        PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE,
        FINITE_RETAINING_CLOSURE_UNBUILDABLE
    }

    // Upper bound for each S6 work counter, by counter index.
    private static long workMaximum(int index) {
        // Indices 0 to 15 each have a fixed ceiling, and any other index throws instead of
        // defaulting to a bound.
        return switch (index) {
            case 0 -> 4_000_000L;
            case 1 -> 64_000_000L;
            case 2 -> 2_000_000L;
            case 3 -> 8_000_000L;
            case 4 -> 65_536L;
            case 5 -> 1_048_576L;
            case 6 -> 16_777_216L;
            case 7 -> 1_048_576L;
            case 8 -> 16_777_216L;
            case 9 -> 8_192L;
            case 10 -> 16_777_216L;
            case 11 -> 16_777_216L;
            case 12 -> 16_384L;
            case 13 -> 262_144L;
            case 14 -> 16_777_216L;
            case 15 -> 4_000_000L;
            default -> throw new IllegalArgumentException("Unknown S6 work-counter index");
        };
    }

    /**
     * The key is written before the value, so swapping them changes the digest. Each overload
     * picks the put overload matching the value's static type, so passing an int where a long was
     * used selects a different put.
     */
    private static void field(MessageDigest digest, String key, String value) {
        ExactTerrainSourceDescriptor.put(digest, key);
        ExactTerrainSourceDescriptor.put(digest, value);
    }
    private static void field(MessageDigest digest, String key, int value) {
        ExactTerrainSourceDescriptor.put(digest, key);
        ExactTerrainSourceDescriptor.put(digest, value);
    }
    private static void field(MessageDigest digest, String key, long value) {
        ExactTerrainSourceDescriptor.put(digest, key);
        ExactTerrainSourceDescriptor.put(digest, value);
    }

    private static void require(boolean condition, String reason) {
        if (!condition) throw new IllegalArgumentException(reason);
    }

    /**
     * Built with no message, no cause, suppression off and no stack trace, so constructing it is
     * cheap and only its type carries meaning.
     */
    private static final class RouteChoiceFeedbackExhausted extends RuntimeException {
        private RouteChoiceFeedbackExhausted() { super(null, null, false, false); }
    }

    private record PublicConnectorGradeFailureWitness(
            String padId, String accessNodeId, String sidewalkPortRootSha256,
            ExactTerracePadResolver.ResolvedPublicSpacePad pad,
            CatalogPlacementTransform.WorldPosition start,
            CatalogPlacementTransform.WorldPosition end,
            CityBuildingMetadataAdapter.Direction outward) {
        /**
         * The stored values are the ones returned by requireDtcId and requireRoot. The resolved
         * pad's id must equal padId, so the witness cannot pair one pad's identity with another
         * pad's geometry.
         */
        private PublicConnectorGradeFailureWitness {
            padId = requireDtcId(padId, "public connector grade pad");
            accessNodeId = requireDtcId(accessNodeId, "public connector grade access node");
            sidewalkPortRootSha256 = requireRoot(sidewalkPortRootSha256, "public connector grade sidewalk port");
            pad = Objects.requireNonNull(pad, "public connector grade resolved pad");
            require(pad.id().equals(padId), "Public connector grade witness pad identity differs");
            Objects.requireNonNull(start, "public connector grade start");
            Objects.requireNonNull(end, "public connector grade end");
            Objects.requireNonNull(outward, "public connector grade outward direction");
        }

        /**
         * Returns whether the pad's connector could be built if the end were moved to this Y, with
         * X, Z and the outward direction kept. A non-integral, infinite, NaN or out-of-int-range
         * value throws and never returns false. The range check makes the int cast exact: 71.0 is
         * tried as 71, and 71.5 is rejected.
         */
        private boolean acceptsElevation(double elevation) {
            require(Double.isFinite(elevation)
                    && Double.compare(elevation, StrictMath.rint(elevation)) == 0
                    && elevation >= Integer.MIN_VALUE
                    && elevation <= Integer.MAX_VALUE,
                    "Public connector feedback elevation is not an integral world Y");
            // Only Y is replaced, and the start is then derived again from the pad for that end,
            // so start and end stay consistent.
            var candidateEnd = new CatalogPlacementTransform.WorldPosition(
                    end.x(), (int) elevation, end.z());
            var candidateStart = ExactAuthoredPublicAccessClosure.engineeredPublicConnectorStart(
                    pad, candidateEnd, outward);
            return ExactAuthoredPublicAccessClosure.hasLandingSafeConnectorGradeCapacity(
                    candidateStart, candidateEnd, outward);
        }
    }

    /**
     * As a subclass of IllegalArgumentException, this is also caught by any handler for the
     * failures require() throws. Only the type distinguishes an expected geometric rejection from
     * a broken precondition.
     */
    private static final class ExpectedGeometricFailure
            extends IllegalArgumentException {
        private final GeometricReason reason;
        private final String subjectId;
        private final double minimumFeasibleY;
        private final double maximumFeasibleY;
        private final List<RoadCorridorPlanner.Failure> routerFailures;
        private final LocalRoadRouter.DecisionTrace decisionTrace;
        private final LandingRouteFeedbackPortfolio landingRouteFeedbackPortfolio;
        private final FiniteRetainingFailureWitness finiteRetainingFailureWitness;
        private final PublicConnectorGradeFailureWitness publicConnectorGradeFailureWitness;
        private final ExactAuthoredPublicAccessClosure.PublicConnectorScopeFailure
                publicConnectorScopeFailure;

        private ExpectedGeometricFailure(GeometricReason reason, String subjectId,
                                         double minimumFeasibleY, double maximumFeasibleY,
                                         List<RoadCorridorPlanner.Failure> routerFailures,
                                         LocalRoadRouter.DecisionTrace decisionTrace,
                                         String diagnostic) {
            this(reason, subjectId, minimumFeasibleY, maximumFeasibleY, routerFailures,
                    decisionTrace, null, null, null, diagnostic);
        }

        private ExpectedGeometricFailure(GeometricReason reason, String subjectId,
                                         double minimumFeasibleY, double maximumFeasibleY,
                                         List<RoadCorridorPlanner.Failure> routerFailures,
                                         LocalRoadRouter.DecisionTrace decisionTrace,
                                         LandingRouteFeedbackPortfolio
                                                 landingRouteFeedbackPortfolio,
                                         String diagnostic) {
            this(reason, subjectId, minimumFeasibleY, maximumFeasibleY, routerFailures,
                    decisionTrace, landingRouteFeedbackPortfolio, null, null, diagnostic);
        }

        private ExpectedGeometricFailure(GeometricReason reason, String subjectId,
                                         double minimumFeasibleY, double maximumFeasibleY,
                                         List<RoadCorridorPlanner.Failure> routerFailures,
                                         LocalRoadRouter.DecisionTrace decisionTrace,
                                         LandingRouteFeedbackPortfolio
                                                 landingRouteFeedbackPortfolio,
                                         FiniteRetainingFailureWitness
                                                 finiteRetainingWitness,
                                         String diagnostic) {
            this(reason, subjectId, minimumFeasibleY, maximumFeasibleY, routerFailures,
                    decisionTrace, landingRouteFeedbackPortfolio, finiteRetainingWitness,
                    null, diagnostic);
        }

        private ExpectedGeometricFailure(GeometricReason reason, String subjectId,
                                         double minimumFeasibleY, double maximumFeasibleY,
                                         List<RoadCorridorPlanner.Failure> routerFailures,
                                         LocalRoadRouter.DecisionTrace decisionTrace,
                                         LandingRouteFeedbackPortfolio
                                                 landingRouteFeedbackPortfolio,
                                         FiniteRetainingFailureWitness
                                                 finiteRetainingWitness,
                                         PublicConnectorGradeFailureWitness
                                                 publicGradeFailureWitness,
                                         String diagnostic) {
            this(reason, subjectId, minimumFeasibleY, maximumFeasibleY, routerFailures,
                    decisionTrace, landingRouteFeedbackPortfolio, finiteRetainingWitness,
                    publicGradeFailureWitness, null, diagnostic);
        }

        private ExpectedGeometricFailure(GeometricReason reason, String subjectId,
                                         double minimumFeasibleY, double maximumFeasibleY,
                                         List<RoadCorridorPlanner.Failure> routerFailures,
                                         LocalRoadRouter.DecisionTrace decisionTrace,
                                         LandingRouteFeedbackPortfolio
                                                 landingRouteFeedbackPortfolio,
                                         FiniteRetainingFailureWitness
                                                 finiteRetainingFailureWitness,
                                         PublicConnectorGradeFailureWitness
                                                 publicGradeFailureWitness,
                                         ExactAuthoredPublicAccessClosure.PublicConnectorScopeFailure
                                                 publicConnectorScopeFailure,
                                         String diagnostic) {
            // Every constructor funnels here, so these checks also run again when
            // withLandingRouteFeedbackPortfolio rebuilds a failure. The evidence fields must match
            // the reason exactly, or construction throws a plain IllegalArgumentException in place
            // of the typed failure.
            super(diagnostic);
            this.reason = Objects.requireNonNull(reason, "geometric road failure reason");
            this.subjectId = requireDtcId(subjectId, "geometric road failure subject");
            this.minimumFeasibleY = minimumFeasibleY;
            this.maximumFeasibleY = maximumFeasibleY;
            // The copy detaches the evidence from the caller's list, and List.copyOf rejects null
            // elements. At most 65,536 failures are kept.
            this.routerFailures = List.copyOf(Objects.requireNonNull(routerFailures, "geometric router failures"));
            require(this.routerFailures.size() <= 65_536,
                    "Geometric router failure evidence exceeds its bound");
            this.decisionTrace = decisionTrace;
            this.landingRouteFeedbackPortfolio = landingRouteFeedbackPortfolio;
            this.finiteRetainingFailureWitness = finiteRetainingFailureWitness;
            this.publicConnectorGradeFailureWitness = publicGradeFailureWitness;
            this.publicConnectorScopeFailure = publicConnectorScopeFailure;
            require((publicConnectorScopeFailure != null)
                    == (reason == GeometricReason.PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE),
                    "Public connector scope failure typing is inconsistent");
            if (publicConnectorScopeFailure != null) {
                // This string must equal, character for character, the one publicConnectorScope
                // builds: "PUBLIC_CONNECTOR_SCOPE;WITNESS_ROOT=" plus the witness root. Changing
                // either side alone makes every scope rejection fail this check.
                require(this.subjectId.equals(publicConnectorScopeFailure.accessLinkId())
                                && this.routerFailures.size() == 1
                                && this.routerFailures.getFirst().candidateId().equals(this.subjectId)
                                && this.routerFailures.getFirst().reason().equals(
                                "PUBLIC_CONNECTOR_SCOPE;WITNESS_ROOT="
                                        + publicConnectorScopeFailure.rootSha256()),
                        "Public connector scope failure differs from its private actual witness");
            }
            // A mandatory-junction rejection carries a real but empty interval: both bounds finite
            // and minimum above maximum. It has no router failures, no trace and no witnesses.
            // Every other reason uses NaN bounds and must have a decision trace.
            if (reason == GeometricReason.MANDATORY_JUNCTION_INTERVAL_EMPTY) {
                require(Double.isFinite(minimumFeasibleY) && Double.isFinite(maximumFeasibleY)
                                && minimumFeasibleY > maximumFeasibleY
                                && this.routerFailures.isEmpty()
                                && decisionTrace == null
                                && finiteRetainingFailureWitness == null
                                && publicGradeFailureWitness == null,
                        "Invalid mandatory-junction interval rejection");
            } else {
                require(Double.isNaN(minimumFeasibleY) && Double.isNaN(maximumFeasibleY)
                                && decisionTrace != null,
                        "Invalid local-router geometric rejection");
                // A retaining witness is present exactly when the reason is
                // FINITE_RETAINING_CLOSURE_UNBUILDABLE and the single router failure reads
                // "FINITE_RETAINING_HEIGHT". The same reason with another failure text must have
                // no witness.
                require((finiteRetainingFailureWitness != null)
                                == (reason == GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE
                                && this.routerFailures.size() == 1
                                && this.routerFailures.getFirst().reason()
                                .equals("FINITE_RETAINING_HEIGHT")),
                        "Finite retaining failure witness typing is inconsistent");
                // The PAD and PORT_ROOT fields are parsed back out of the failure reason and
                // compared with the witness. The reason text and the witness therefore cannot
                // describe different pads or ports.
                if (reason == GeometricReason.PUBLIC_CONNECTOR_GRADE_UNBUILDABLE) {
                    require(this.routerFailures.size() == 1
                                    && this.routerFailures.getFirst().candidateId().equals(this.subjectId)
                                    && this.routerFailures.getFirst().reason()
                                    .startsWith("PUBLIC_CONNECTOR_GRADE_CAPACITY;")
                                    && finiteRetainingFailureWitness == null
                                    && publicGradeFailureWitness != null
                                    && publicGradeFailureWitness.padId().equals(
                                    extractPublicGradeReasonField(
                                            this.routerFailures.getFirst().reason(), "PAD"))
                                    && publicGradeFailureWitness.sidewalkPortRootSha256()
                                    .equals(extractPublicGradeReasonField(
                                            this.routerFailures.getFirst().reason(), "PORT_ROOT")),
                            "Public connector grade rejection evidence is inconsistent");
                } else {
                    require(publicGradeFailureWitness == null,
                            "Non-public geometric rejection retained public connector evidence");
                }
            }
        }

        /**
         * This can be applied only once, since the existing portfolio must be null, and only with
         * an exhausted portfolio. Mandatory-junction rejections are excluded. It returns a new
         * failure with the same message, and the original is unchanged.
         */
        private ExpectedGeometricFailure withLandingRouteFeedbackPortfolio(
                LandingRouteFeedbackPortfolio portfolio) {
            require((reason == GeometricReason.NO_VALIDATED_LOCAL_ROUTE
                            || reason == GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE
                            || reason == GeometricReason.NETWORK_PROTECTION_CONFLICT
                            || reason == GeometricReason.PUBLIC_CONNECTOR_GRADE_UNBUILDABLE
                            || reason == GeometricReason.PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE)
                            && landingRouteFeedbackPortfolio == null
                            && Objects.requireNonNull(portfolio, "landing route-feedback portfolio").exhausted(),
                    "Only an exhausted routed-network rejection can bind feedback evidence");
            return new ExpectedGeometricFailure(reason, subjectId, minimumFeasibleY,
                    maximumFeasibleY, routerFailures, decisionTrace, portfolio,
                    finiteRetainingFailureWitness, publicConnectorGradeFailureWitness,
                    publicConnectorScopeFailure, getMessage());
        }

        /**
         * The constructor requires minimum strictly above maximum. For example, minimum 70.0 and
         * maximum 65.0 is valid, while equal bounds throw.
         */
        private static ExpectedGeometricFailure mandatoryJunctionIntervalEmpty(String linkId,
                                                                               double minimum,
                                                                               double maximum) {
            return new ExpectedGeometricFailure(GeometricReason.MANDATORY_JUNCTION_INTERVAL_EMPTY,
                    linkId, minimum, maximum, List.of(), null,
                    "Junction landing has no common elevation within cut/fill policy: minimum="
                            + minimum + ", maximum=" + maximum);
        }

        /**
         * The failed router result must carry a non-null decision trace and at most 65,536
         * failures, or construction throws.
         */
        private static ExpectedGeometricFailure noValidatedLocalRoute(
                RouteSpec specification, LocalRoadRouter.Result failed,
                String landingFeedbackEvidence) {
            return new ExpectedGeometricFailure(
                    GeometricReason.NO_VALIDATED_LOCAL_ROUTE, specification.id(),
                    Double.NaN, Double.NaN, failed.failures(), failed.decisionTrace(),
                    "No exact local route accepted within the bounded search for "
                            + specification.id() + ": "
                            + specification.from().id() + " "
                            + specification.from().position() + " -> "
                            + specification.to().id() + " "
                            + specification.to().position() + "; coarse_path="
                            + specification.coarseEnvelopePath()
                            + "; exact_envelopes="
                            + specification.coarseEngineeringEnvelopes()
                            + "; landing_evidence=" + landingFeedbackEvidence
                            + "; " + failed.failures());
        }

        /**
         * The subject is the protected link, not the writer, and the conflict must name the same
         * link as the routed evidence.
         */
        private static ExpectedGeometricFailure networkProtectionConflict(
                TerraceCorridorNetwork.ProtectionWriteConflict conflict,
                RoutedLink routed) {
            Objects.requireNonNull(conflict, "network protection conflict");
            Objects.requireNonNull(routed, "network protection-conflict routed evidence");
            require(routed.id().equals(conflict.protectedLinkId()),
                    "Network protection conflict differs from its routed evidence");
            var reason = "PROTECTED_TERRAIN_CONFLICT_WITH=" + conflict.writerLinkId()
                    + ";WITNESS_ROOT=" + conflict.rootSha256()
                    + ";PROTECTION=" + conflict.protection()
                    + ";INTERVENTION=" + conflict.intervention();
            return new ExpectedGeometricFailure(
                    GeometricReason.NETWORK_PROTECTION_CONFLICT,
                    conflict.protectedLinkId(), Double.NaN, Double.NaN,
                    List.of(new RoadCorridorPlanner.Failure(
                            conflict.protectedLinkId(), reason)), routed.decisionTrace(),
                    "Complete exact local-road layout preserves " + conflict.protectedLinkId()
                            + " but " + conflict.writerLinkId()
                            + " would overwrite it: " + conflict.protection()
                            + " vs " + conflict.intervention()
                            + "; witness_root=" + conflict.rootSha256());
        }

        /**
         * The witness must match the network root, the link id and the link's routed root. Its
         * single failure reason follows the format the constructor re-checks.
         */
        private static ExpectedGeometricFailure publicConnectorScope(
                ExactAuthoredPublicAccessClosure.PublicConnectorScopeFailure witness,
                TerraceCorridorNetwork.Network network, RoutedLink routed) {
            require(witness.networkRootSha256().equals(network.rootSha256())
                            && witness.accessLinkId().equals(routed.id())
                            && witness.routedLinkRootSha256().equals(routed.rootSha256()),
                    "Public connector scope rejection differs from its actual network/link");
            return new ExpectedGeometricFailure(
                    GeometricReason.PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE, routed.id(),
                    Double.NaN, Double.NaN,
                    List.of(new RoadCorridorPlanner.Failure(routed.id(),
                            "PUBLIC_CONNECTOR_SCOPE;WITNESS_ROOT=" + witness.rootSha256())),
                    routed.decisionTrace(), null, null, null, witness,
                    "Public-space connector has no full-width in-scope shape on the selected "
                            + "road height: pad=" + witness.padId()
                            + "; access_node=" + witness.accessNodeId()
                            + "; scope_root=" + witness.scopeRootSha256()
                            + "; witness_root=" + witness.rootSha256()
                            + "; attempts=" + witness.candidateAttemptCount()
                            + "; visits=" + witness.candidateCellVisitCount()
                            + "; reasons=" + witness.rejectionReasons()
                            + "; " + witness.getMessage());
        }

        private static ExpectedGeometricFailure publicConnectorGrade(
                SidewalkPort port, ExactTerracePadResolver.ResolvedPublicSpacePad pad,
                CatalogPlacementTransform.WorldPosition start,
                CatalogPlacementTransform.WorldPosition end, RoutedLink routed) {
            Objects.requireNonNull(port, "public connector grade sidewalk port");
            Objects.requireNonNull(pad, "public connector grade resolved pad");
            Objects.requireNonNull(start, "public connector grade start");
            Objects.requireNonNull(end, "public connector grade end");
            Objects.requireNonNull(routed, "public connector grade routed link");
            // The port must belong to this routed link and its root, centre exactly on the end
            // position, with a root equal to its canonical root. Any mismatch throws before
            // evidence is built.
            require(port.accessLinkId().equals(routed.id())
                            && port.routedLinkRootSha256().equals(routed.rootSha256())
                            && port.center().x() == end.x()
                            && port.center().y() == end.y()
                            && port.center().z() == end.z()
                            && port.rootSha256().equals(port.canonicalRootSha256()),
                    "Public connector grade rejection differs from its exact S6 port/link");
            // A grade rejection may only be built for geometry that really lacks capacity. The
            // same start, end and facing that pass this test would make the rejection throw.
            require(!ExactAuthoredPublicAccessClosure.hasLandingSafeConnectorGradeCapacity(
                            start, end, port.facing()),
                    "Public connector grade rejection was forged for buildable geometry");
            // subtractExact throws ArithmeticException on int overflow, not a wrapped rise. With
            // start Y 64 and end Y 71, rise is 7, and with the ends swapped it is still 7.
            var rise = Math.abs(Math.subtractExact(end.y(), start.y()));
            var witness = new PublicConnectorGradeFailureWitness(
                    port.padId(), port.accessNodeId(), port.rootSha256(), pad,
                    start, end, port.facing());
            // PAD and PORT_ROOT are written as separate ';'-delimited fields because the
            // constructor reads them back by splitting on ';'. A value containing ';' or a
            // reordered prefix would break that round trip.
            var reason = "PUBLIC_CONNECTOR_GRADE_CAPACITY;PAD=" + port.padId()
                    + ";PORT_ROOT=" + port.rootSha256()
                    + ";START=" + start
                    + ";END=" + end
                    + ";OUTWARD=" + port.facing()
                    + ";RISE=" + rise;
            return new ExpectedGeometricFailure(
                    GeometricReason.PUBLIC_CONNECTOR_GRADE_UNBUILDABLE, routed.id(),
                    Double.NaN, Double.NaN,
                    List.of(new RoadCorridorPlanner.Failure(routed.id(), reason)),
                    routed.decisionTrace(), null, null, witness,
                    "Public-space connector has no landing-safe block-grade capacity for "
                            + port.padId() + " on " + routed.id() + ": start=" + start
                            + ", end=" + end + ", outward=" + port.facing()
                            + ", rise=" + rise);
        }

        /**
         * The first ';'-separated component starting with "field=" wins, and a missing field
         * throws. For "PUBLIC_CONNECTOR_GRADE_CAPACITY;PAD=p1;PORT_ROOT=r9" and field PAD, this
         * returns "p1".
         */
        private static String extractPublicGradeReasonField(String reason, String field) {
            var prefix = field + "=";
            for (var component : reason.split(";")) {
                if (component.startsWith(prefix)) return component.substring(prefix.length());
            }
            throw new IllegalArgumentException("Public connector grade reason lacks " + field);
        }

        private static ExpectedGeometricFailure finiteRetaining(String ownerLinkId, RoutedLink routed,
                                                                String reason) {
            return finiteRetaining(ownerLinkId, routed, reason, null);
        }

        private static ExpectedGeometricFailure finiteRetaining(
                String ownerLinkId, RoutedLink routed, String reason,
                FiniteRetainingFailureWitness witness) {
            return finiteRetaining(ownerLinkId, routed, reason, witness, null);
        }

        /**
         * A witness is required exactly when the reason is "FINITE_RETAINING_HEIGHT", and it must
         * name the same owner link. A null reason throws NullPointerException at the equals call.
         */
        private static ExpectedGeometricFailure finiteRetaining(
                String ownerLinkId, RoutedLink routed, String reason,
                FiniteRetainingFailureWitness witness, String reachabilityDiagnostic) {
            Objects.requireNonNull(routed, "finite retaining routed link");
            require((witness != null) == reason.equals("FINITE_RETAINING_HEIGHT")
                            && (witness == null || witness.ownerLinkId().equals(ownerLinkId)),
                    "Finite retaining failure witness differs from its typed reason");
            return new ExpectedGeometricFailure(
                    GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE, ownerLinkId,
                    Double.NaN, Double.NaN,
                    List.of(new RoadCorridorPlanner.Failure(ownerLinkId, reason)),
                    routed.decisionTrace(), null, witness,
                    "No exact local route with a buildable finite retaining boundary for "
                            + ownerLinkId + ": " + reason
                            + (witness == null ? "" : "; " + witness.diagnostic())
                            + (reachabilityDiagnostic == null ? "" : "; "
                            + reachabilityDiagnostic));
        }
    }

    private record BoundEvidence(
            TerracedCityPlanningBasis basis,
            TerraceTerrainSnapshot snapshot,
            NaturalTerrainProfile terrain,
            ExactTerrainPatch exactPatch) {}

    /**
     * Orders by x, then z, so (1, 5) sorts before (2, 0) and (2, 0) before (2, 3).
     */
    private record DiagnosticXz(int x, int z) implements Comparable<DiagnosticXz> {
        @Override public int compareTo(DiagnosticXz other) {
            var comparison = Integer.compare(x, other.x);
            return comparison != 0 ? comparison : Integer.compare(z, other.z);
        }
    }

    private record DiagnosticWrite(String linkId, RoadCorridorPlanner.Intervention intervention) {}

}
