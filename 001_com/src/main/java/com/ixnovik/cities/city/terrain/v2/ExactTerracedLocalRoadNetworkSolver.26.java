package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Finite exact sequence owner for local roads across every level. */
public final class ExactTerracedLocalRoadNetworkSolver {

    /** Reasons a road attempt is rejected as geometrically infeasible. */
    public enum GeometricReason {
        MANDATORY_JUNCTION_INTERVAL_EMPTY,
        NO_VALIDATED_LOCAL_ROUTE,
        NETWORK_PROTECTION_CONFLICT,
        PUBLIC_CONNECTOR_GRADE_UNBUILDABLE,
        PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE,
        FINITE_RETAINING_CLOSURE_UNBUILDABLE
    }

    /** Outcome of one S6 portfolio attempt. */
    public enum RoadAttemptOutcome {
        RESOLVED,
        GEOMETRICALLY_INFEASIBLE
    }

    /** Portfolio attempt result. */
    public sealed interface Attempt permits ResolvedAttempt, GeometricallyInfeasibleAttempt {
        /**
         * Every attempt carries evidence, whatever its outcome, so callers can read work and
         * lineage without checking the subtype.
         */
        AttemptEvidence evidence();
    }

    /** Per-attempt work, top-level exact lineage, and rolling spend receipt. */
    public static final class AttemptEvidence {
        private final int attemptNumber;
        private final String coarseLayoutReceiptRootSha256;
        private final String exactTerrainDerivationIntentRootSha256;
        private final String exactTerraceSnapshotDerivationRootSha256;
        private final String exactTerracePadResolutionRootSha256;
        private final RoadAttemptOutcome outcome;
        private final String resultRootSha256;
        private final WorkCounters attemptWork;
        private final WorkCounters aggregateWork;
        private final String rootSha256;

        private AttemptEvidence(
            int attemptNumber,
            String coarseLayoutReceiptRootSha256,
            String exactTerrainDerivationIntentRootSha256,
            String exactTerraceSnapshotDerivationRootSha256,
            String exactTerracePadResolutionRootSha256,
            RoadAttemptOutcome outcome,
            String resultRootSha256,
            WorkCounters attemptWork,
            WorkCounters aggregateWork,
            String rootSha256
        ) {
            // Attempt numbers start at 1 and share the allowance cap of 4096.
            require(attemptNumber >= 1
                && attemptNumber <= 4096,
                "S6 attempt number exceeds its bounded portfolio");
            this.attemptNumber = attemptNumber;
            this.coarseLayoutReceiptRootSha256 = requireRoot(
                coarseLayoutReceiptRootSha256,
                "attempt coarse layout");
            this.exactTerrainDerivationIntentRootSha256 = requireRoot(
                exactTerrainDerivationIntentRootSha256,
                "attempt exact intent");
            this.exactTerraceSnapshotDerivationRootSha256 = requireRoot(
                exactTerraceSnapshotDerivationRootSha256,
                "attempt exact snapshot");
            this.exactTerracePadResolutionRootSha256 = requireRoot(
                exactTerracePadResolutionRootSha256,
                "attempt exact pads");
            this.outcome = Objects.requireNonNull(outcome, "S6 attempt outcome");
            this.resultRootSha256 = requireRoot(resultRootSha256, "S6 attempt result");
            this.attemptWork = Objects.requireNonNull(attemptWork, "S6 attempt work");
            this.aggregateWork = Objects.requireNonNull(aggregateWork, "aggregate S6 work");
            // The aggregate covers every attempt up to and including this one, so it can never be
            // smaller than this attempt's own work.
            require(workContains(this.aggregateWork, this.attemptWork),
                "Aggregate S6 work is smaller than current-attempt work");
            this.rootSha256 = requireRoot(rootSha256, "S6 attempt portfolio");
        }

        public int attemptNumber() { return attemptNumber; }
        public String coarseLayoutReceiptRootSha256() {
            return coarseLayoutReceiptRootSha256;
        }
        public String exactTerrainDerivationIntentRootSha256() {
            return exactTerrainDerivationIntentRootSha256;
        }
        public String exactTerraceSnapshotDerivationRootSha256() {
            return exactTerraceSnapshotDerivationRootSha256;
        }
        public String exactTerracePadResolutionRootSha256() {
            return exactTerracePadResolutionRootSha256;
        }
        public RoadAttemptOutcome outcome() { return outcome; }
        public String resultRootSha256() { return resultRootSha256; }
        public WorkCounters attemptWork() { return attemptWork; }
        public WorkCounters aggregateWork() { return aggregateWork; }
        public String rootSha256() { return rootSha256; }
    }

    /** Accepted spatial rejection of a road attempt. */
    public static final class GeometricallyInfeasibleAttempt implements Attempt {
        private final GeometricReason reason;
        private final String subjectId;
        private final double minimumFeasibleY;
        private final double maximumFeasibleY;
        private final List<RoadCorridorPlanner.Failure> routerFailures;
        private final LocalRoadRouter.DecisionTrace decisionTrace;
        private final LandingRouteFeedbackPortfolio landingRouteFeedbackPortfolio;
        private final FiniteRetainingFailureWitness finiteRetainingFailureWitness;
        private final String relocatedTopologyRootSha256;
        private final String rootSha256;
        private final String message;
        private final AttemptEvidence evidence;

        private GeometricallyInfeasibleAttempt(
            ExpectedGeometricFailure failure,
            String relocatedTopologyRootSha256,
            String rootSha256,
            AttemptEvidence evidence
        ) {
            // The failure must be non-null. Its fields are taken as given, and only the two roots
            // and the evidence are checked here.
            this.reason = failure.reason;
            this.subjectId = failure.subjectId;
            this.minimumFeasibleY = failure.minimumFeasibleY;
            this.maximumFeasibleY = failure.maximumFeasibleY;
            this.routerFailures = failure.routerFailures;
            this.decisionTrace = failure.decisionTrace;
            this.landingRouteFeedbackPortfolio = failure.landingRouteFeedbackPortfolio;
            this.finiteRetainingFailureWitness = failure.finiteRetainingFailureWitness;
            this.relocatedTopologyRootSha256 = requireRoot(
                relocatedTopologyRootSha256, "relocated local-road topology");
            this.rootSha256 = requireRoot(rootSha256, "geometric road-attempt rejection");
            this.message = failure.getMessage();
            this.evidence = Objects.requireNonNull(evidence, "geometrically infeasible S6 attempt evidence");
            // The evidence must record a geometric rejection whose result root equals this
            // rejection's root. Otherwise the evidence could describe a different attempt.
            require(evidence.outcome() == RoadAttemptOutcome.GEOMETRICALLY_INFEASIBLE
                    && this.rootSha256.equals(evidence.resultRootSha256()),
                "Geometric S6 attempt evidence differs from its rejection");
        }

        public GeometricReason reason() { return reason; }
        public String subjectId() { return subjectId; }
        public boolean hasMandatoryJunctionInterval() {
            return reason == GeometricReason.MANDATORY_JUNCTION_INTERVAL_EMPTY;
        }
        public double minimumFeasibleY() { return minimumFeasibleY; }
        public double maximumFeasibleY() { return maximumFeasibleY; }
        public List<RoadCorridorPlanner.Failure> routerFailures() { return routerFailures; }
        public LocalRoadRouter.DecisionTrace decisionTrace() { return decisionTrace; }
        /**
         * The feedback portfolio and the retaining witness may be absent from the failure, so they
         * are exposed as Optional.
         */
        public Optional<LandingRouteFeedbackPortfolio> landingRouteFeedbackPortfolio() {
            return Optional.ofNullable(landingRouteFeedbackPortfolio);
        }
        public Optional<FiniteRetainingFailureWitness> finiteRetainingFailureWitness() {
            return Optional.ofNullable(finiteRetainingFailureWitness);
        }
        public String relocatedTopologyRootSha256() { return relocatedTopologyRootSha256; }
        public String rootSha256() { return rootSha256; }
        public String message() { return message; }
        @Override public AttemptEvidence evidence() { return evidence; }
    }

    /** Explicit per-attempt allowance and immutable portfolio evidence. */
    public static final class AttemptWorkAllowance {
        /**
         * This cap matches the 1 to 4096 range that AttemptEvidence accepts for attemptNumber.
         */
        private static final int MAX_ATTEMPTS = 4096;

        private final long[] counters = new long[16];
        private String portfolioRootSha256 = initialAttemptPortfolioRoot();
        private int completedAttempts;
        private boolean active;
        private boolean terminal;
        private String coarseRoot;
        private String intentRoot;
        private String snapshotRoot;
        private String padRoot;

        private AttemptWorkAllowance() {}

        /**
         * A new attempt needs an allowance that is neither terminal nor already active and has
         * fewer than 4096 completed attempts. If a root is rejected partway through, active stays
         * false and the next begin overwrites any roots already stored.
         */
        private synchronized void begin(
            String coarseRootSha256,
            String exactTerrainDerivationIntentRootSha256,
            String exactTerraceSnapshotDerivationRootSha256,
            String exactTerracePadResolutionRootSha256
        ) {
            require(!terminal, "S6 attempt allowance is terminal");
            require(!active, "S6 attempt allowance is already active");
            require(completedAttempts < MAX_ATTEMPTS,
                "S6 attempt portfolio count exceeds its hard budget");
            // These roots are held until finish stamps them into the evidence and then clears
            // them.
            this.coarseRoot = requireRoot(
                coarseRootSha256, "attempt coarse layout");
            this.intentRoot = requireRoot(
                exactTerrainDerivationIntentRootSha256, "attempt exact intent");
            this.snapshotRoot = requireRoot(
                exactTerraceSnapshotDerivationRootSha256, "attempt exact snapshot");
            this.padRoot = requireRoot(
                exactTerracePadResolutionRootSha256, "attempt exact pads");
            active = true;
        }

        /**
         * Charging is legal only between begin and finish and never after the allowance turns
         * terminal. The counter index must fall within the 16 slots of the counters array. The
         * limit test is written as maximum minus current so that the test itself cannot overflow a
         * long. For example, with a maximum of 100 and a current value of 90, a delta of 10 is
         * accepted and a delta of 11 makes the allowance terminal.
         */
        private synchronized void charge(int counter, long delta, String message) {
            require(active && !terminal, "S6 attempt work was charged outside an active attempt");
            long maximum = workMaximum(counter);
            // Any negative or overflowing charge makes the allowance terminal.
            if (delta < 0L || counters[counter] < 0L
                    || counters[counter] > maximum || delta > maximum - counters[counter]) {
                active = false;
                terminal = true;
                throw new IllegalArgumentException(message);
            }
            // Counters are never reset between attempts, so each slot holds the running total over
            // the whole portfolio.
            counters[counter] += delta;
        }

        /**
         * Evidence is built before any field changes. If attemptPortfolioRoot or the
         * AttemptEvidence checks throw, the count, the root and the active roots stay as they were
         * and the attempt remains active.
         */
        private synchronized AttemptEvidence finish(
            WorkCounters attemptWork,
            RoadAttemptOutcome outcome,
            String resultRootSha256
        ) {
            require(active && !terminal, "S6 attempt allowance cannot finish");
            RoadAttemptOutcome nonNullOutcome = Objects.requireNonNull(
                outcome, "S6 attempt outcome");
            // The aggregate is read before the attempt is recorded, and it already includes this
            // attempt's charges. It must therefore cover attemptWork in every slot.
            WorkCounters aggregate = snapshot();
            require(workContains(aggregate, attemptWork),
                "Aggregate S6 allowance lost current-attempt work");
            // This cannot exceed 4096 because begin refuses to start once 4096 attempts have
            // completed. addExact still throws instead of wrapping.
            int attemptNumber = Math.addExact(completedAttempts, 1);
            // The previous portfolio root is an input, so each root is built on the one before it.
            // Starting from initialAttemptPortfolioRoot, the root after attempt N follows from
            // every recorded attempt in order.
            String nextPortfolioRoot = attemptPortfolioRoot(
                portfolioRootSha256,
                attemptNumber,
                coarseRoot,
                intentRoot,
                snapshotRoot,
                padRoot,
                nonNullOutcome,
                resultRootSha256,
                attemptWork,
                aggregate);
            AttemptEvidence evidence = new AttemptEvidence(
                attemptNumber,
                coarseRoot,
                intentRoot,
                snapshotRoot,
                padRoot,
                nonNullOutcome,
                resultRootSha256,
                attemptWork,
                aggregate,
                nextPortfolioRoot);
            completedAttempts = attemptNumber;
            portfolioRootSha256 = nextPortfolioRoot;
            active = false;
            clearActiveRoots();
            return evidence;
        }

        /**
         * After failHard, begin, charge and finish all reject further use. Only the read accessors
         * still work.
         */
        private synchronized void failHard() {
            active = false;
            terminal = true;
            clearActiveRoots();
        }

        /**
         * This method has no lock of its own. It is called only from synchronized begin-related
         * paths, namely finish and failHard.
         */
        private void clearActiveRoots() {
            coarseRoot = null;
            intentRoot = null;
            snapshotRoot = null;
            padRoot = null;
        }

        /**
         * Each call returns a fresh WorkCounters, so callers cannot change the live counters
         * through it.
         */
        public synchronized WorkCounters work() { return snapshot(); }
        public synchronized String rootSha256() { return portfolioRootSha256; }
        public synchronized int completedAttempts() { return completedAttempts; }
        public synchronized boolean terminal() { return terminal; }

        /**
         * The method takes no lock itself, and every caller holds the allowance lock. Each call
         * builds a new WorkCounters from the 16 slots in index order.
         */
        private WorkCounters snapshot() {
            return new WorkCounters(
                counters[0], counters[1], counters[2], counters[3], counters[4], counters[5], counters[6],
                counters[7], counters[8], counters[9], counters[10], counters[11], counters[12], counters[13],
                counters[14], counters[15]);
        }
    }

    /** Resolved local-road network receipt and its upstream lineage. */
    public static final class Receipt {
        private final String coarseLayoutReceiptRootSha256;
        private final String exactTerrainDerivationIntentRootSha256;
        private final String exactTerraceSnapshotDerivationRootSha256;
        private final String exactTerracePadResolutionRootSha256;
        private final String planningBasisRootSha256;
        private final String catalogDemandReceiptRootSha256;
        private final String exactSourceDescriptorRootSha256;
        private final String exactReadClosureRootSha256;
        private final String naturalTerrainProfileRootSha256;
        private final String terraceTerrainSnapshotRootSha256;
        private final String terracedCityPolicyRootSha256;
        private final RouterPolicy routerPolicy;
        private final String routerPolicyRootSha256;
        private final SidewalkEngineeringContext sidewalkEngineering;
        private final String sidewalkEngineeringRootSha256;
        private final String corridorDomainRootSha256;
        private final JunctionLandingPolicyEvidence junctionLandingPolicy;
        private final String naturalTopologyRootSha256;
        private final String relocatedTopologyRootSha256;
        private final List<LandingEdgeDecision> landingEdgeDecisions;
        private final LandingHeightCouplingPortfolio landingHeightCouplingPortfolio;
        private final List<LandingHeightCouplingEvidence> landingHeightCouplings;
        private final LandingRouteFeedbackPortfolio landingRouteFeedbackPortfolio;
        private final HorizontalTopologyFeedbackPortfolio horizontalTopologyFeedbackPortfolio;
        private final PublicCityExitNode publicCityExitNode;
        private final List<AccessNode> accessNodes;
        private final List<SidewalkPort> sidewalkPorts;
        private final List<JunctionLanding> junctionLandings;
        private final List<RoutedLink> routedLinks;
        private final TerraceCorridorNetwork.Network network;
        private final FiniteRetainingClosure finiteRetainingClosure;
        private final WorkCounters workCounters;
        private final String rootSha256;
    }
}
