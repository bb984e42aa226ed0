/*
 * Walks an exact terrain portfolio's ranked candidates in order. For each one it narrows one
 * shared union capture to that candidate's read closure, derives a natural profile, a feature
 * classification and a terrace snapshot, and asks the pad resolver for a layout under a single
 * work allowance that is advanced after each failed rank. The single-stage evaluate stops at the
 * first resolved pad attempt. evaluateComplete instead hands each resolved candidate to a caller
 * evaluator, which must accept it with a completed value or reject it with typed road (S6) or
 * access (S7) infeasibility. Every attempt and outcome is hashed into a SHA-256 root, and outcome
 * constructors re-check that the attempts form a contiguous rank prefix whose work counters sum to
 * the recorded totals.
 */
package com.ixnovik.cities.city.terrain.v2;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

/** Binds concrete source captures to ranked candidates and returns the first complete terrain-derived pad solution. */
public final class ExactTerrainCandidateSelection {
    /**
     * Schema string and revision that baseDigest hashes first into every single-stage outcome
     * root; changing either changes every Selected and Rejected root.
     */
    public static final String SCHEMA = "dtc-cities:exact-terrain-candidate-selection:v1";
    public static final int REVISION = 1;
    /**
     * Schema and revision hashed first into every complete attempt root and complete outcome root,
     * so complete roots are computed over a different field sequence than single-stage roots for
     * the same portfolio and capture.
     */
    public static final String COMPLETE_SCHEMA = "dtc-cities:complete-exact-terrain-candidate-selection:v3";
    public static final int COMPLETE_REVISION = 3;

    /**
     * Only the static entry points and nested types are used; this private constructor is never
     * called.
     */
    private ExactTerrainCandidateSelection() {}

    /**
     * Shared by both outcome families: SELECTED when some rank succeeded, REJECTED when every rank
     * failed. Its name() is hashed into each outcome root, so renaming a constant changes the
     * roots.
     */
    public enum Status { SELECTED, REJECTED }

    /** Observes each attempt before the portfolio chooses whether to continue to the next ranked candidate. */
    public record Observation(
        ExactTerrainIntentPortfolio.Candidate candidate,
        CapturedExactTerrainSource captured,
        ExactNaturalTerrainProfileDerivation.Receipt profile,
        ExactTerracePadResolver.Attempt attempt) {
        /**
         * Rejects any missing part with NullPointerException; the attempt may be either a resolved
         * or an infeasible pad attempt, since observations are built for both.
         */
        public Observation {
            Objects.requireNonNull(candidate, "observed candidate");
            Objects.requireNonNull(captured, "observed capture");
            Objects.requireNonNull(profile, "observed profile");
            Objects.requireNonNull(attempt, "observed attempt");
        }

        /**
         * Constant flags: an observation is evidence only and never reports itself as
         * runtime-eligible or as permission to materialize. The same pair of false answers appears
         * on every receipt-like type in this class.
         */
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Called once per candidate whose pad attempt resolved, never for pad-infeasible ranks. The
     * returned decision must come from accept, reject or rejectAccess on the very
     * ResolvedCandidate passed in, because evaluateComplete compares the decision's owner by
     * identity.
     */
    @FunctionalInterface
    public interface CompleteEvaluator<T> {
        /** Receives only a fully resolved pad layout and must either retain a completed result or reject it. */
        CompleteDecision<T> evaluate(ResolvedCandidate candidate);
    }

    /**
     * Bundle of one ranked candidate's derived evidence after a successful pad resolution. The
     * constructor is private, so only evaluateComplete creates it. It is the only way a caller can
     * obtain a CompleteDecision, which ties every decision to the candidate that produced it.
     */
    public static final class ResolvedCandidate {
        private final ExactTerrainIntentPortfolio.Candidate candidate;
        private final CapturedExactTerrainSource projectedCapture;
        private final ExactNaturalTerrainProfileDerivation.Receipt profile;
        private final ExactTerrainFeatureClassification.Receipt features;
        private final ExactTerraceTerrainSnapshotDerivation.Receipt terrain;
        private final ExactTerracePadResolver.ResolvedAttempt pads;

        private ResolvedCandidate(
            ExactTerrainIntentPortfolio.Candidate candidate,
            CapturedExactTerrainSource projectedCapture,
            ExactNaturalTerrainProfileDerivation.Receipt profile,
            ExactTerrainFeatureClassification.Receipt features,
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
            ExactTerracePadResolver.ResolvedAttempt pads) {
            this.candidate = Objects.requireNonNull(candidate, "resolved ranked candidate");
            this.projectedCapture = Objects.requireNonNull(projectedCapture, "resolved projected capture");
            this.profile = Objects.requireNonNull(profile, "resolved natural profile");
            this.features = Objects.requireNonNull(features, "resolved terrain features");
            this.terrain = Objects.requireNonNull(terrain, "resolved terrain snapshot");
            this.pads = Objects.requireNonNull(pads, "resolved pad attempt");
            // Cross-checks roots: the pad receipt must name this candidate's coarse layout and
            // derivation intent, the terrain snapshot must name the same intent, and the projected
            // capture must carry block states whose read-closure root is the intent's read
            // closure. Any mismatch throws, so an evaluator never sees evidence mixed from
            // different ranks.
            require(pads.receipt().coarseLayoutReceiptRootSha256().equals(candidate.layout().rootSha256())
                && pads.receipt().exactTerrainDerivationIntentRootSha256().equals(candidate.intent().rootSha256())
                && terrain.exactTerrainDerivationIntentRootSha256().equals(candidate.intent().rootSha256())
                && projectedCapture.blockStates().isPresent()
                && projectedCapture.blockStates().orElseThrow()
                    .readClosureRootSha256().equals(candidate.intent().readClosure().rootSha256()),
                "Resolved complete candidate differs from its ranked exact evidence");
        }

        public ExactTerrainIntentPortfolio.Candidate candidate() { return candidate; }
        public CapturedExactTerrainSource projectedCapture() { return projectedCapture; }
        public ExactNaturalTerrainProfileDerivation.Receipt profile() { return profile; }
        public ExactTerrainFeatureClassification.Receipt features() { return features; }
        public ExactTerraceTerrainSnapshotDerivation.Receipt terrain() { return terrain; }
        public ExactTerracePadResolver.ResolvedAttempt padAttempt() { return pads; }
        /**
         * Shortcut to the receipt inside the resolved pad attempt; padAttempt returns the attempt
         * itself.
         */
        public ExactTerracePadResolver.Receipt pads() { return pads.receipt(); }

        /** Accepts a geometrically complete S6 receipt and its deterministic downstream completed-result root. */
        public <T> CompleteDecision<T> accept(ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads, T completed,
                                              String completedRootSha256) {
            // requireRoot rejects a null or malformed completed root with
            // IllegalArgumentException, while the completed value only has to be non-null. The
            // decision constructor then checks that the road attempt is bound to this candidate.
            return new CompleteDecision<>(this, roads, Objects.requireNonNull(completed, "completed exact candidate"),
                requireRoot(completedRootSha256, "completed exact candidate"), true);
        }

        /** Records a typed S6 geometric refusal and permits ranked fallback without upgrading it to artifact error. */
        public <T> CompleteDecision<T> reject(ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt roads) {
            // Leaves the completed value and root null with accepted false, which the
            // CompleteDecision constructor requires for every rejection. The road attempt must
            // still carry evidence bound to this candidate.
            return new CompleteDecision<>(this, Objects.requireNonNull(roads,
                "typed geometric S6 rejection"), null, null, false);
        }

        /** Records exhausted S7 connector ownership only after the actual S6 stage resolved. */
        public <T> CompleteDecision<T> rejectAccess(
            ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads,
            ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible access) {
            // Unlike reject, this keeps a resolved S6 attempt and adds the S7 rejection. The
            // constructor verifies that the rejection names this candidate's layout, terrain, pad
            // receipt and road receipt, and that it counts at least one attempted and one rejected
            // connector candidate.
            return new CompleteDecision<>(this, Objects.requireNonNull(roads,
                "resolved S6 before access rejection"), null, null, false,
                Objects.requireNonNull(access, "typed geometric S7 rejection"));
        }

        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * A caller's verdict on one ResolvedCandidate in exactly one of three shapes: accepted, with a
     * resolved road attempt plus a completed value and root; road-rejected, with a geometrically
     * infeasible road attempt; or access-rejected, with a resolved road attempt plus an S7
     * rejection. The constructors refuse any other combination.
     */
    public static final class CompleteDecision<T> {
        private final ResolvedCandidate owner;
        private final ExactTerracedLocalRoadNetworkSolver.Attempt roads;
        private final T completed;
        private final String completedRootSha256;
        private final boolean accepted;
        /**
         * Non-null only for the access-rejected shape; toAttempt uses its presence to tell access
         * rejection apart from road rejection.
         */
        private final ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible accessRejection;

        private CompleteDecision(
            ResolvedCandidate owner,
            ExactTerracedLocalRoadNetworkSolver.Attempt roads,
            T completed, String completedRootSha256, boolean accepted) {
            // Five-argument form for accepted and road-rejected decisions, which carry no S7
            // rejection.
            this(owner, roads, completed, completedRootSha256, accepted, null);
        }

        private CompleteDecision(
            ResolvedCandidate owner,
            ExactTerracedLocalRoadNetworkSolver.Attempt roads,
            T completed, String completedRootSha256, boolean accepted,
            ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible accessRejection) {
            this.owner = Objects.requireNonNull(owner, "complete decision owner");
            this.roads = Objects.requireNonNull(roads, "complete decision road attempt");
            this.completed = completed;
            this.completedRootSha256 = completedRootSha256;
            this.accepted = accepted;
            this.accessRejection = accessRejection;
            // The road attempt's evidence must name this owner's layout, intent, terrain snapshot
            // and pad receipt before its type is examined.
            requireRoadBinding(owner, roads);
            // Ties accepted to the retained value in both directions. An accepted decision needs
            // both the completed value and its root, and a rejection must hold neither. Example:
            // accepted true with a null root fails here.
            require(accepted == (completed != null) && accepted == (completedRootSha256 != null),
                "Complete decision stage or retained value is inconsistent");
            // With an S7 rejection present, the road stage must have resolved and the decision
            // cannot be accepted. The cast below is guarded by the instanceof in the same require.
            if (accessRejection != null) {
                require(!accepted && roads instanceof ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt,
                    "An access rejection must follow a resolved S6 and retain no completed plan");
                requireAccessBinding(owner,
                    (ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt)roads, accessRejection);
            } else {
                // Without an S7 rejection, the road attempt type must match the verdict: accepted
                // needs ResolvedAttempt, and rejected needs GeometricallyInfeasibleAttempt.
                require(accepted
                    ? roads instanceof ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt
                    : roads instanceof ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt,
                    "Only resolved S6 or typed geometric S6/S7 evidence may decide a candidate");
            }
        }

        /**
         * Turns the verdict into its sealed attempt type. Each cast matches a shape the
         * constructor already proved, so these three branches cover every constructible decision.
         */
        private CompleteAttempt toAttempt() {
            if (accepted) {
                return new CompleteAccepted(owner,
                    (ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt)roads, completedRootSha256);
            }
            if (accessRejection != null) {
                return new CompleteAccessRejected(owner,
                    (ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt)roads, accessRejection);
            }
            return new CompleteRoadRejected(owner,
                (ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt)roads);
        }
    }

    /** Pairs a selected all-system terminal state with its caller-derived artifact value, if any candidate was accepted. */
    public static final class CompleteEvaluation<T> {
        /**
         * Never null. selectedValue is non-null exactly when the outcome is CompleteSelected,
         * which the constructor below enforces.
         */
        private final CompleteOutcome outcome;
        private final T selectedValue;

        private CompleteEvaluation(CompleteOutcome outcome, T selectedValue) {
            this.outcome = Objects.requireNonNull(outcome, "complete selection outcome");
            this.selectedValue = selectedValue;
            // Holds both ways: a selected outcome must carry the caller's completed value, and a
            // rejected outcome must carry none.
            require(outcome instanceof CompleteSelected == (selectedValue != null),
                "Complete selection outcome and retained value disagree");
        }

        public CompleteOutcome outcome() { return outcome; }

        /**
         * Throws IllegalArgumentException for a rejected outcome instead of returning null, so
         * callers should inspect outcome() first.
         */
        public T selectedValue() {
            require(outcome instanceof CompleteSelected,
                "An all-ranks rejection has no completed candidate");
            return selectedValue;
        }

        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Ordered by how far a candidate got: pads failed; pads resolved but roads failed; roads
     * resolved but access failed; or everything accepted. The name is hashed into the attempt
     * root.
     */
    public enum CompleteAttemptStatus { PAD_INFEASIBLE, ROAD_INFEASIBLE, ACCESS_INFEASIBLE, ACCEPTED }

    /** One candidate's complete ownership chain. The declared subtypes make invalid combinations unrepresentable. */
    public sealed interface CompleteAttempt permits AbstractCompleteAttempt {
        /**
         * The candidate's 1-based position in the portfolio; validateCompletePrefix requires the
         * attempt at list index i to report rank i + 1.
         */
        int rank();
        ExactTerrainIntentPortfolio.Candidate candidate();
        CompleteAttemptStatus status();
        ExactTerracePadResolver.Attempt padAttempt();
        /**
         * Hex SHA-256 over the complete schema, the status and every upstream root of the
         * candidate; canonicalRootSha256 returns the same value.
         */
        String rootSha256();
        default String canonicalRootSha256() { return rootSha256(); }
        default boolean runtimeEligible() { return false; }
        default boolean authorizesMaterialization() { return false; }
    }

    /**
     * Shared base for the four attempt kinds, and the sealed permits list keeps CompleteAttempt
     * limited to them. It stores only the candidate, the pad attempt and the root, and hashes the
     * rest of the evidence without keeping it.
     */
    private abstract static sealed class AbstractCompleteAttempt implements CompleteAttempt
        permits CompletePadRejected, CompleteRoadRejected, CompleteAccessRejected, CompleteAccepted {
        /**
         * Package-private so that subclasses can narrow padAttempt by casting the stored pad
         * attempt.
         */
        final ExactTerrainIntentPortfolio.Candidate candidate;
        final ExactTerracePadResolver.Attempt pads;
        final String rootSha256;

        AbstractCompleteAttempt(
            ResolvedCandidate resolved,
            ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads,
            ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible access) {
            // Used only by CompleteAccessRejected. It pulls all evidence from the resolved
            // candidate and hashes the S7 rejection root in the access slot, while the completed
            // slot stays empty.
            this(resolved.candidate, resolved.projectedCapture, resolved.profile, resolved.features,
                resolved.terrain, resolved.pads, CompleteAttemptStatus.ACCESS_INFEASIBLE, roads, null,
                access.rootSha256());
        }

        AbstractCompleteAttempt(
            ExactTerrainIntentPortfolio.Candidate candidate,
            CapturedExactTerrainSource source,
            ExactNaturalTerrainProfileDerivation.Receipt profile,
            ExactTerrainFeatureClassification.Receipt features,
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
            ExactTerracePadResolver.Attempt pads,
            CompleteAttemptStatus status,
            ExactTerracedLocalRoadNetworkSolver.Attempt roads,
            String completedRootSha256) {
            // Delegates with no access root; this path covers pad-rejected, road-rejected and
            // accepted attempts.
            this(candidate, source, profile, features, terrain, pads, status, roads,
                completedRootSha256, null);
        }

        AbstractCompleteAttempt(
            ExactTerrainIntentPortfolio.Candidate candidate,
            CapturedExactTerrainSource source,
            ExactNaturalTerrainProfileDerivation.Receipt profile,
            ExactTerrainFeatureClassification.Receipt features,
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
            ExactTerracePadResolver.Attempt pads,
            CompleteAttemptStatus status,
            ExactTerracedLocalRoadNetworkSolver.Attempt roads,
            String completedRootSha256,
            String accessRootSha256) {
            this.candidate = Objects.requireNonNull(candidate, "complete attempt candidate");
            // The capture, profile, features and terrain are null-checked and hashed but not
            // stored; only their roots survive inside rootSha256.
            Objects.requireNonNull(source, "complete attempt projected capture");
            Objects.requireNonNull(profile, "complete attempt natural profile");
            Objects.requireNonNull(features, "complete attempt terrain features");
            Objects.requireNonNull(terrain, "complete attempt terrain snapshot");
            this.pads = Objects.requireNonNull(pads, "complete attempt pads");
            // The hash order is fixed: schema, revision, status, rank, candidate id, layout and
            // intent roots, capture and block-state roots, profile, features, terrain, pads, then
            // the road, access and completed roots. Reordering these lines changes every complete
            // attempt root.
            MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
            put(digest, COMPLETE_SCHEMA); put(digest, COMPLETE_REVISION); put(digest, status.name());
            put(digest, candidate.rank()); put(digest, candidate.candidateId());
            put(digest, candidate.layout().rootSha256()); put(digest, candidate.intent().rootSha256());
            put(digest, source.rootSha256());
            // orElseThrow requires the projected capture to carry block states. For resolved
            // candidates the ResolvedCandidate constructor has already checked this.
            put(digest, source.blockStates().orElseThrow().rootSha256());
            put(digest, profile.rootSha256());
            put(digest, features.rootSha256()); put(digest, terrain.rootSha256());
            put(digest, pads.rootSha256());
            // Absent road, access or completed roots are hashed as an empty string, so every
            // status feeds the same sequence of fields and the statuses differ only in their
            // contents.
            put(digest, roads == null ? "" : roads.evidence().rootSha256());
            put(digest, accessRootSha256 == null ? "" : accessRootSha256);
            put(digest, completedRootSha256 == null ? "" : completedRootSha256);
            // HexFormat.of() produces lowercase hex, which is the only form requireRoot accepts.
            this.rootSha256 = HexFormat.of().formatHex(digest.digest());
        }

        /**
         * Derived from the stored candidate rather than kept separately, so the rank and the
         * candidate cannot disagree.
         */
        @Override public int rank() { return candidate.rank(); }
        @Override public ExactTerrainIntentPortfolio.Candidate candidate() { return candidate; }
        @Override public ExactTerracePadResolver.Attempt padAttempt() { return pads; }
        @Override public String rootSha256() { return rootSha256; }
    }

    /**
     * Attempt whose pads could not be resolved. No road or access stage ran, so only pad-level
     * evidence is hashed and both later slots stay empty. evaluateComplete builds it directly, not
     * through a CompleteDecision.
     */
    public static final class CompletePadRejected extends AbstractCompleteAttempt {
        private CompletePadRejected(
            ExactTerrainIntentPortfolio.Candidate candidate,
            CapturedExactTerrainSource source,
            ExactNaturalTerrainProfileDerivation.Receipt profile,
            ExactTerrainFeatureClassification.Receipt features,
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
            ExactTerracePadResolver.InfeasibleRejection pads) {
            super(candidate, source, profile, features, terrain, pads,
                CompleteAttemptStatus.PAD_INFEASIBLE, null, null);
        }

        @Override public CompleteAttemptStatus status() { return CompleteAttemptStatus.PAD_INFEASIBLE; }
        /**
         * The constructor only accepts an InfeasibleRejection, so the stored pad attempt always
         * has this type and the cast holds.
         */
        @Override public ExactTerracePadResolver.InfeasibleRejection padAttempt() {
            return (ExactTerracePadResolver.InfeasibleRejection)pads;
        }
    }

    /**
     * Attempt whose pads resolved but whose S6 road solver reported geometric infeasibility;
     * evaluateComplete moves on to the next rank after recording it.
     */
    public static final class CompleteRoadRejected extends AbstractCompleteAttempt {
        private final ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt roads;

        private CompleteRoadRejected(
            ResolvedCandidate resolved,
            ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt roads) {
            super(resolved.candidate, resolved.projectedCapture,
                resolved.profile, resolved.features, resolved.terrain, resolved.pads,
                CompleteAttemptStatus.ROAD_INFEASIBLE, roads, null);
            this.roads = roads;
        }

        @Override public CompleteAttemptStatus status() { return CompleteAttemptStatus.ROAD_INFEASIBLE; }
        /**
         * The pad attempt comes from ResolvedCandidate, which only holds a ResolvedAttempt, so
         * this cast always holds. The same applies to the access-rejected and accepted subtypes.
         */
        @Override public ExactTerracePadResolver.ResolvedAttempt padAttempt() {
            return (ExactTerracePadResolver.ResolvedAttempt)pads;
        }
        public ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt roadAttempt() { return roads; }
    }

    /**
     * Attempt whose pads and roads resolved but whose S7 connector portfolio was exhausted; the S7
     * rejection root is part of its attempt root.
     */
    public static final class CompleteAccessRejected extends AbstractCompleteAttempt {
        private final ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads;
        private final ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible access;

        private CompleteAccessRejected(
            ResolvedCandidate resolved,
            ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads,
            ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible access) {
            super(resolved, roads, access);
            this.roads = roads;
            this.access = access;
        }

        @Override public CompleteAttemptStatus status() { return CompleteAttemptStatus.ACCESS_INFEASIBLE; }
        @Override public ExactTerracePadResolver.ResolvedAttempt padAttempt() {
            return (ExactTerracePadResolver.ResolvedAttempt)pads;
        }
        public ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roadAttempt() { return roads; }
        public ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible accessRejection() { return access; }
    }

    /**
     * Successful attempt: resolved pads and roads plus the caller's completed-result root, which
     * is validated again here before hashing.
     */
    public static final class CompleteAccepted extends AbstractCompleteAttempt {
        private final ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads;
        private final String completedRootSha256;

        private CompleteAccepted(
            ResolvedCandidate resolved,
            ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads,
            String completedRootSha256) {
            super(resolved.candidate, resolved.projectedCapture,
                resolved.profile, resolved.features, resolved.terrain, resolved.pads,
                CompleteAttemptStatus.ACCEPTED, roads,
                requireRoot(completedRootSha256, "completed exact candidate"));
            this.roads = roads;
            this.completedRootSha256 = completedRootSha256;
        }

        @Override public CompleteAttemptStatus status() { return CompleteAttemptStatus.ACCEPTED; }
        @Override public ExactTerracePadResolver.ResolvedAttempt padAttempt() {
            return (ExactTerracePadResolver.ResolvedAttempt)pads;
        }
        public ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roadAttempt() { return roads; }
        public String completedRootSha256() { return completedRootSha256; }
    }

    /**
     * Emitted once per complete attempt in rank order, after the attempt is appended and before
     * the loop returns or continues.
     */
    public record CompleteObservation(CompleteAttempt attempt) {
        public CompleteObservation { Objects.requireNonNull(attempt, "complete exact attempt"); }
        public boolean runtimeEligible() { return false; }
        public boolean authorizesMaterialization() { return false; }
    }

    /**
     * Final result of evaluateComplete. attempts is the ranked prefix actually tried, and
     * evaluatedCandidates and cellVisits are the summed pad-stage work of those attempts.
     */
    public sealed interface CompleteOutcome permits CompleteSelected, CompleteRejected {
        Status status();
        ExactTerrainIntentPortfolio.Receipt portfolio();
        List<CompleteAttempt> attempts();
        long evaluatedCandidates();
        long cellVisits();
        String rootSha256();
        default String canonicalRootSha256() { return rootSha256(); }
        default boolean runtimeEligible() { return false; }
        default boolean authorizesMaterialization() { return false; }
    }

    /**
     * Outcome for the first fully accepted rank. Its attempts list ends with that accepted
     * attempt, and every earlier entry is a pad, road or access infeasibility.
     */
    public static final class CompleteSelected implements CompleteOutcome {
        private final ExactTerrainIntentPortfolio.Receipt portfolio;
        private final CompleteAccepted acceptedAttempt;
        private final List<CompleteAttempt> attempts;
        private final long evaluatedCandidates;
        private final long cellVisits;
        /**
         * Copied from the accepted candidate's terrain snapshot; the same root also enters
         * rootSha256 indirectly through the accepted attempt's root.
         */
        private final String selectedTerrainRootSha256;
        private final String rootSha256;

        private CompleteSelected(
            ExactTerrainIntentPortfolio.Receipt portfolio,
            CapturedExactTerrainSource unionCapture,
            ResolvedCandidate acceptedCandidate,
            CompleteAccepted acceptedAttempt,
            List<CompleteAttempt> attempts,
            long evaluatedCandidates,
            long cellVisits) {
            this.portfolio = portfolio; this.acceptedAttempt = acceptedAttempt;
            this.attempts = List.copyOf(attempts);
            this.evaluatedCandidates = evaluatedCandidates; this.cellVisits = cellVisits;
            this.selectedTerrainRootSha256 = acceptedCandidate.terrain.rootSha256();
            // The accepted candidate's rank fixes the prefix length. For example, acceptance at
            // rank 3 requires exactly three attempts, the first two of them geometric rejections.
            validateCompletePrefix(portfolio, this.attempts,
                acceptedCandidate.candidate.rank(), true);
            // Identity checks: the last attempt must be the very accepted object passed in, and it
            // must share its candidate and pad-attempt objects with the resolved candidate. The
            // totals must equal the sums taken over the pad attempts.
            require(this.attempts.getLast() == acceptedAttempt
                    && acceptedAttempt.candidate() == acceptedCandidate.candidate
                    && acceptedAttempt.padAttempt() == acceptedCandidate.pads &&
                    sumCompleteEvaluations(this.attempts) == evaluatedCandidates
                    && sumCompleteVisits(this.attempts) == cellVisits,
                "Complete selected evidence differs from its ranked attempt prefix");
            // Hashed only after validation, so an inconsistent prefix throws before any root
            // exists.
            this.rootSha256 = completeOutcomeRoot(status(), portfolio, unionCapture,
                this.attempts, evaluatedCandidates, cellVisits);
        }

        @Override public Status status() { return Status.SELECTED; }
        @Override public ExactTerrainIntentPortfolio.Receipt portfolio() { return portfolio; }
        @Override public List<CompleteAttempt> attempts() { return attempts; }
        @Override public long evaluatedCandidates() { return evaluatedCandidates; }
        @Override public long cellVisits() { return cellVisits; }
        @Override public String rootSha256() { return rootSha256; }

        public ExactTerrainIntentPortfolio.Candidate candidate() { return acceptedAttempt.candidate(); }
        public int selectedRank() { return acceptedAttempt.rank(); }
        public String selectedTerrainRootSha256() { return selectedTerrainRootSha256; }
        public ExactTerracePadResolver.ResolvedAttempt padAttempt() { return acceptedAttempt.padAttempt(); }
        public ExactTerracePadResolver.Receipt pads() { return acceptedAttempt.padAttempt().receipt(); }
        public ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roadAttempt() { return acceptedAttempt.roadAttempt(); }
        public ExactTerracedLocalRoadNetworkSolver.Receipt roads() { return acceptedAttempt.roadAttempt().receipt(); }
        public CompleteAccepted acceptedAttempt() { return acceptedAttempt; }
        public String completedRootSha256() { return acceptedAttempt.completedRootSha256(); }
    }

    /**
     * Outcome when every rank in the portfolio failed geometrically; the attempts must then cover
     * all candidates.
     */
    public static final class CompleteRejected implements CompleteOutcome {
        private final ExactTerrainIntentPortfolio.Receipt portfolio;
        private final List<CompleteAttempt> attempts;
        private final long evaluatedCandidates;
        private final long cellVisits;
        private final String rootSha256;

        private CompleteRejected(
            ExactTerrainIntentPortfolio.Receipt portfolio,
            CapturedExactTerrainSource unionCapture,
            List<CompleteAttempt> attempts,
            long evaluatedCandidates,
            long cellVisits) {
            this.portfolio = portfolio; this.attempts = List.copyOf(attempts);
            this.evaluatedCandidates = evaluatedCandidates; this.cellVisits = cellVisits;
            // Passing the candidate count with selected false makes every attempt a required
            // rejection. For example, a three-candidate portfolio needs three non-accepted
            // attempts in rank order.
            validateCompletePrefix(portfolio, this.attempts,
                portfolio.candidates().size(), false);
            require(sumCompleteEvaluations(this.attempts) == evaluatedCandidates &&
                sumCompleteVisits(this.attempts) == cellVisits,
                "Complete rejected work ledger differs from its ranked attempts");
            this.rootSha256 = completeOutcomeRoot(status(), portfolio, unionCapture,
                this.attempts, evaluatedCandidates, cellVisits);
        }

        @Override public Status status() { return Status.REJECTED; }
        @Override public ExactTerrainIntentPortfolio.Receipt portfolio() { return portfolio; }
        @Override public List<CompleteAttempt> attempts() { return attempts; }
        @Override public long evaluatedCandidates() { return evaluatedCandidates; }
        @Override public long cellVisits() { return cellVisits; }
        @Override public String rootSha256() { return rootSha256; }

        /**
         * Builds a single-line report: the outcome root, then for each attempt its rank, stage and
         * attempt root plus stage-specific details. Example fragment:
         * complete_selection_root=<root>;rank=1,stage=PAD_INFEASIBLE,attempt_root=<root>,pad=<id>,rejections=<list>.
         */
        public String diagnosticSummary() {
            StringBuilder text = new StringBuilder().append("complete_selection_root=")
                .append(rootSha256);
            for (CompleteAttempt attempt : attempts) {
                text.append(";rank=").append(attempt.rank())
                    .append(",stage=").append(attempt.status())
                    .append(",attempt_root=").append(attempt.rootSha256());
                // A CompleteAccepted attempt cannot appear in a rejected outcome, so three
                // branches cover every entry. The pad, road and access details are appended in
                // their string form.
                if (attempt instanceof CompletePadRejected pads) {
                    text.append(",pad=").append(pads.padAttempt().failingPadId())
                        .append(",rejections=").append(pads.padAttempt().rejections());
                } else if (attempt instanceof CompleteRoadRejected roads) {
                    text.append(",road_reason=").append(roads.roadAttempt().reason())
                        .append(",road_attempt_root=")
                        .append(roads.roadAttempt().evidence().rootSha256());
                } else if (attempt instanceof CompleteAccessRejected access) {
                    text.append(",access_pad=")
                        .append(access.accessRejection().padId())
                        .append(",access_rejections=")
                        .append(access.accessRejection().rejectionReasons())
                        .append(",access_root=")
                        .append(access.accessRejection().rootSha256());
                }
            }
            return text.toString();
        }
    }

    /**
     * Single-stage result of evaluate; attempts holds pad attempts only, with no road or access
     * stage involved.
     */
    public sealed interface Outcome permits Selected, Rejected {
        Status status();
        ExactTerrainIntentPortfolio.Receipt portfolio();
        List<ExactTerracePadResolver.Attempt> attempts();
        long evaluatedCandidates();
        long cellVisits();
        String rootSha256();
        default String canonicalRootSha256() { return rootSha256(); }
        default boolean runtimeEligible() { return false; }
        default boolean authorizesMaterialization() { return false; }
    }

    /**
     * Single-stage outcome for the first rank whose pads resolved. It keeps all of that rank's
     * derived evidence, together with the union capture used to hash the root.
     */
    public static final class Selected implements Outcome {
        private final ExactTerrainIntentPortfolio.Receipt portfolio;
        private final CapturedExactTerrainSource unionCapture;
        private final ExactTerrainIntentPortfolio.Candidate candidate;
        private final CapturedExactTerrainSource projectedCapture;
        private final ExactNaturalTerrainProfileDerivation.Receipt profile;
        private final ExactTerrainFeatureClassification.Receipt features;
        private final ExactTerraceTerrainSnapshotDerivation.Receipt terrain;
        private final ExactTerracePadResolver.ResolvedAttempt pads;
        private final List<ExactTerracePadResolver.Attempt> attempts;
        private final long evaluatedCandidates;
        private final long cellVisits;
        private final String rootSha256;

        private Selected(
            ExactTerrainIntentPortfolio.Receipt portfolio,
            CapturedExactTerrainSource unionCapture,
            ExactTerrainIntentPortfolio.Candidate candidate,
            CapturedExactTerrainSource projectedCapture,
            ExactNaturalTerrainProfileDerivation.Receipt profile,
            ExactTerrainFeatureClassification.Receipt features,
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain,
            ExactTerracePadResolver.ResolvedAttempt pads,
            List<ExactTerracePadResolver.Attempt> attempts,
            long evaluatedCandidates,
            long cellVisits) {
            this.portfolio = portfolio;
            this.unionCapture = unionCapture;
            this.candidate = candidate;
            this.projectedCapture = projectedCapture;
            this.profile = profile;
            this.features = features;
            this.terrain = terrain;
            this.pads = pads;
            this.attempts = List.copyOf(attempts);
            this.evaluatedCandidates = evaluatedCandidates;
            this.cellVisits = cellVisits;
            // The candidate's rank must equal the attempt count. Every earlier attempt must be an
            // infeasible rejection bound to its own candidate, and the last one must be resolved.
            validateAttemptPrefix(portfolio, this.attempts, candidate.rank(), true);
            // The last attempt must be the very resolved pad attempt stored here, and both its
            // receipt and the terrain snapshot must name this candidate's layout and intent roots.
            require(this.attempts.getLast() == pads
                    && pads.receipt().coarseLayoutReceiptRootSha256().equals(candidate.layout().rootSha256())
                    && pads.receipt().exactTerrainDerivationIntentRootSha256().equals(candidate.intent().rootSha256())
                    && terrain.exactTerrainDerivationIntentRootSha256().equals(candidate.intent().rootSha256()),
                "Selected exact attempt differs from its ranked candidate");
            // The projected capture must carry block states read through exactly this candidate's
            // read closure, not through the whole union.
            require(projectedCapture.blockStates().isPresent()
                    && projectedCapture.blockStates().orElseThrow()
                        .readClosureRootSha256().equals(candidate.intent().readClosure().rootSha256()),
                "Selected exact capture lacks candidate-bound concrete states");
            // The work totals must be the exact sums over the attempt prefix, matching the ledger
            // that evaluate accumulated.
            require(sumEvaluations(this.attempts) == evaluatedCandidates
                    && sumVisits(this.attempts) == cellVisits,
                "Selected exact work ledger differs from its attempt prefix");
            this.rootSha256 = selectedRoot();
        }

        @Override public Status status() { return Status.SELECTED; }
        @Override public ExactTerrainIntentPortfolio.Receipt portfolio() { return portfolio; }
        @Override public List<ExactTerracePadResolver.Attempt> attempts() { return attempts; }
        @Override public long evaluatedCandidates() { return evaluatedCandidates; }
        @Override public long cellVisits() { return cellVisits; }
        @Override public String rootSha256() { return rootSha256; }
        public ExactTerrainIntentPortfolio.Candidate candidate() { return candidate; }
        public int selectedRank() { return candidate.rank(); }
        public CapturedExactTerrainSource projectedCapture() { return projectedCapture; }
        public ExactNaturalTerrainProfileDerivation.Receipt profile() { return profile; }
        public ExactTerrainFeatureClassification.Receipt features() { return features; }
        public ExactTerraceTerrainSnapshotDerivation.Receipt terrain() { return terrain; }
        public ExactTerracePadResolver.ResolvedAttempt padAttempt() { return pads; }
        public ExactTerracePadResolver.Receipt pads() { return pads.receipt(); }

        /**
         * Extends the shared base digest (schema, status, portfolio, union capture, attempt roots
         * and totals) with the selected candidate's rank, id and every derived root. Rejected
         * hashes the base alone.
         */
        private String selectedRoot() {
            MessageDigest digest = baseDigest(status(), portfolio, unionCapture, attempts,
                evaluatedCandidates, cellVisits);
            put(digest, candidate.rank());
            put(digest, candidate.candidateId());
            put(digest, candidate.layout().rootSha256());
            put(digest, candidate.intent().rootSha256());
            put(digest, projectedCapture.rootSha256());
            put(digest, projectedCapture.blockStates().orElseThrow().rootSha256());
            put(digest, profile.rootSha256());
            put(digest, features.rootSha256());
            put(digest, terrain.rootSha256());
            put(digest, pads.rootSha256());
            return HexFormat.of().formatHex(digest.digest());
        }
    }

    /**
     * Single-stage outcome when no rank resolved its pads.
     */
    public static final class Rejected implements Outcome {
        private final ExactTerrainIntentPortfolio.Receipt portfolio;
        private final CapturedExactTerrainSource unionCapture;
        private final List<ExactTerracePadResolver.Attempt> attempts;
        private final long evaluatedCandidates;
        private final long cellVisits;
        private final String rootSha256;

        private Rejected(
            ExactTerrainIntentPortfolio.Receipt portfolio,
            CapturedExactTerrainSource unionCapture,
            List<ExactTerracePadResolver.Attempt> attempts,
            long evaluatedCandidates,
            long cellVisits) {
            this.portfolio = portfolio;
            this.unionCapture = unionCapture;
            this.attempts = List.copyOf(attempts);
            this.evaluatedCandidates = evaluatedCandidates;
            this.cellVisits = cellVisits;
            validateAttemptPrefix(portfolio, this.attempts, portfolio.candidates().size(), false);
            require(sumEvaluations(this.attempts) == evaluatedCandidates && sumVisits(this.attempts) == cellVisits,
                "Rejected exact work ledger differs from its attempts");
            // Root is the base digest alone, while Selected appends its candidate evidence before
            // finishing.
            this.rootSha256 = HexFormat.of().formatHex(baseDigest(status(), portfolio, unionCapture,
                this.attempts, evaluatedCandidates, cellVisits).digest());
        }

        @Override public Status status() { return Status.REJECTED; }
        @Override public ExactTerrainIntentPortfolio.Receipt portfolio() { return portfolio; }
        @Override public List<ExactTerracePadResolver.Attempt> attempts() { return attempts; }
        @Override public long evaluatedCandidates() { return evaluatedCandidates; }
        @Override public long cellVisits() { return cellVisits; }
        @Override public String rootSha256() { return rootSha256; }

        /**
         * Every attempt here is an InfeasibleRejection, as validateAttemptPrefix proved with
         * selected false, so the cast holds. rank counts from 1 to match the attempt order.
         */
        public String diagnosticSummary() {
            StringBuilder text = new StringBuilder().append("selection_root=").append(rootSha256);
            int rank = 1;
            for (ExactTerracePadResolver.Attempt attempt : attempts) {
                ExactTerracePadResolver.InfeasibleRejection rejection =
                    (ExactTerracePadResolver.InfeasibleRejection)attempt;
                text.append(";rank=").append(rank++)
                    .append(",pad=").append(rejection.failingPadId())
                    .append(",rejections=").append(rejection.rejections())
                    .append(",attempt_root=").append(rejection.rootSha256());
            }
            return text.toString();
        }
    }

    /** Validates selection before evaluation. The portfolio must already know the exact concrete capture. */
    public static Outcome evaluate(
        ExactTerrainIntentPortfolio.Receipt portfolio,
        CapturedExactTerrainSource unionCapture) {
        // Convenience form whose observer ignores every observation.
        return evaluate(portfolio, unionCapture, ignored -> {});
    }

    /**
     * Runs ranks in order and returns at the first resolved pad attempt, so later ranks are never
     * derived or attempted. Example: with three candidates, where rank 1 is infeasible and rank 2
     * resolves, the result is Selected at rank 2 with two attempts and the summed work of both.
     */
    public static Outcome evaluate(
        ExactTerrainIntentPortfolio.Receipt portfolio,
        CapturedExactTerrainSource unionCapture,
        Consumer<Observation> observer) {
        Objects.requireNonNull(observer, "exact attempt observer");
        ExactTerrainIntentPortfolio.Receipt exact =
            Objects.requireNonNull(portfolio, "exact terrain intent portfolio");
        CapturedExactTerrainSource capture =
            Objects.requireNonNull(unionCapture, "detached portfolio capture");
        // The portfolio must be canonical and must report neither runtime eligibility nor
        // materialization authority.
        require(exact.rootSha256().equals(exact.canonicalRootSha256())
                && !exact.runtimeEligible() && !exact.authorizesMaterialization(),
            "Exact terrain portfolio has an eligible or mutable stage");
        // The capture must come from the same source descriptor and cover exactly the portfolio's
        // union read closure, so every candidate closure can be projected from it.
        require(capture.descriptor().equals(exact.descriptor())
                && capture.readClosureRootSha256().equals(exact.unionClosure().rootSha256())
                && capture.coverage().equals(exact.unionClosure().coverage()),
            "Detached capture differs from the complete exact portfolio union");
        // Concrete block states are mandatory and must bind to the same descriptor, union closure,
        // coverage and capture root. A capture without them throws IllegalArgumentException here.
        capture.blockStates().orElseThrow(() -> new IllegalArgumentException(
            "Detached portfolio capture omitted concrete block states"))
            .requireBinding(exact.descriptor(), exact.unionClosure().rootSha256(),
                exact.unionClosure().coverage(), capture.rootSha256());
        // One allowance serves the whole portfolio. It is created from the portfolio policy and
        // replaced via after() following each failed rank, so later ranks work from what earlier
        // ranks left.
        ExactTerracePadResolver.WorkAllowance allowance =
            ExactTerracePadResolver.WorkAllowance.complete(exact.policy());
        List<ExactTerracePadResolver.Attempt> attempts = new ArrayList<>(exact.candidates().size());
        long evaluatedCandidates = 0L;
        long cellVisits = 0L;
        for (ExactTerrainIntentPortfolio.Candidate candidate : exact.candidates()) {
            // Narrows the union capture to this candidate's own read closure; the check below
            // confirms that the projection kept that closure's root and coverage.
            CapturedExactTerrainSource projected =
                capture.project(candidate.intent().readClosure());
            require(projected.readClosureRootSha256().equals(candidate.intent().readClosure().rootSha256())
                    && projected.coverage().equals(candidate.intent().readClosure().coverage()),
                "Projected candidate capture changed its exact closure");
            // The profile reads the projected capture through the candidate's read closure and
            // applies its column dispositions. Features use the layout's planning-basis policy,
            // and the terrace snapshot combines intent, profile and features.
            ExactNaturalTerrainProfileDerivation.Receipt profile =
                ExactNaturalTerrainProfileDerivation.derive(
                    candidate.intent().readClosure().readCaptured(projected),
                    candidate.intent().columnDispositions());
            ExactTerrainFeatureClassification.Receipt features =
                ExactTerrainFeatureClassification.classify(profile,
                    candidate.layout().planningBasis().featurePolicy());
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain =
                ExactTerraceTerrainSnapshotDerivation.derive(candidate.intent(), profile, features);
            ExactTerracePadResolver.Attempt attempt =
                ExactTerracePadResolver.attempt(candidate.layout(), candidate.intent(), terrain,
                    allowance);
            // The attempt is recorded and counted before the limit check, so a rank that pushes
            // the totals over the policy maximum throws instead of being observed.
            attempts.add(attempt);
            // Math.addExact throws ArithmeticException on long overflow rather than wrapping.
            evaluatedCandidates = Math.addExact(evaluatedCandidates, attempt.evaluatedCandidates());
            cellVisits = Math.addExact(cellVisits, attempt.cellVisits());
            // Totals are checked against the portfolio's shared limits after every rank, not per
            // rank. For example, two ranks of 60 evaluations each fail a maxEvaluations of 100 on
            // the second rank.
            require(evaluatedCandidates <= exact.policy().limits().maxEvaluations()
                    && cellVisits <= exact.policy().limits().maxCellVisits(),
                "Exact candidate portfolio exceeded its shared work ledger");
            // The observer sees every attempt, including the winning one, before the loop decides;
            // an exception from the observer aborts the search.
            observer.accept(new Observation(candidate, projected, profile, attempt));
            if (attempt instanceof ExactTerracePadResolver.ResolvedAttempt resolved) {
                return new Selected(exact, capture, candidate, projected, profile, features,
                    terrain, resolved, List.copyOf(attempts), evaluatedCandidates, cellVisits);
            }
            // Any pad outcome other than resolved or infeasible is an error, not a reason to try
            // the next rank.
            require(attempt instanceof ExactTerracePadResolver.InfeasibleRejection,
                "Exact candidate attempt returned an unknown outcome");
            // Ranks are 1-based, so the allowance advances after every rank except the last. With
            // three candidates it advances after ranks 1 and 2 only.
            if (candidate.rank() < exact.candidates().size()) {
                allowance = allowance.after(attempt.evaluatedCandidates(), attempt.cellVisits());
            }
        }
        // Reached only when every candidate produced an infeasible rejection.
        return new Rejected(exact, capture, List.copyOf(attempts), evaluatedCandidates, cellVisits);
    }

    /**
     * Evaluates the entire resolved road/access system behind each ranked candidate. It continues
     * only after an exact geometric infeasibility receipt; malformed or artifact failures remain errors.
     */
    public static <T> CompleteEvaluation<T> evaluateComplete(
        ExactTerrainIntentPortfolio.Receipt portfolio,
        CapturedExactTerrainSource unionCapture,
        CompleteEvaluator<T> evaluator) {
        // Runs the complete search with both observers ignoring everything.
        return evaluateComplete(portfolio, unionCapture, ignored -> {}, ignored -> {}, evaluator);
    }

    /**
     * Uses the same pad pipeline as evaluate, but a resolved pad attempt is handed to the
     * evaluator instead of ending the search; the search ends at the first accepted decision.
     */
    public static <T> CompleteEvaluation<T> evaluateComplete(
        ExactTerrainIntentPortfolio.Receipt portfolio,
        CapturedExactTerrainSource unionCapture,
        Consumer<Observation> padObserver,
        Consumer<CompleteObservation> completeObserver,
        CompleteEvaluator<T> evaluator) {
        Objects.requireNonNull(padObserver, "exact pad attempt observer");
        Objects.requireNonNull(completeObserver, "complete exact attempt observer");
        Objects.requireNonNull(evaluator, "complete candidate evaluator");
        ExactTerrainIntentPortfolio.Receipt exact =
            Objects.requireNonNull(portfolio, "exact terrain intent portfolio");
        CapturedExactTerrainSource capture =
            Objects.requireNonNull(unionCapture, "detached portfolio capture");
        // Same preconditions on portfolio and capture as the single-stage evaluate.
        require(exact.rootSha256().equals(exact.canonicalRootSha256())
                && !exact.runtimeEligible() && !exact.authorizesMaterialization(),
            "Exact terrain portfolio has an eligible or mutable stage");
        require(capture.descriptor().equals(exact.descriptor())
                && capture.readClosureRootSha256().equals(exact.unionClosure().rootSha256())
                && capture.coverage().equals(exact.unionClosure().coverage()),
            "Detached capture differs from the complete exact portfolio union");
        capture.blockStates().orElseThrow(() -> new IllegalArgumentException(
            "Detached portfolio capture omitted concrete block states"))
            .requireBinding(exact.descriptor(), exact.unionClosure().rootSha256(),
                exact.unionClosure().coverage(), capture.rootSha256());
        // Pad allowance handling mirrors evaluate. Road work is not totalled here;
        // validateCompletePrefix checks it afterwards through each S6 attempt's evidence.
        ExactTerracePadResolver.WorkAllowance allowance =
            ExactTerracePadResolver.WorkAllowance.complete(exact.policy());
        List<CompleteAttempt> attempts = new ArrayList<>(exact.candidates().size());
        long evaluatedCandidates = 0L; long cellVisits = 0L;
        for (ExactTerrainIntentPortfolio.Candidate candidate : exact.candidates()) {
            CapturedExactTerrainSource projected =
                capture.project(candidate.intent().readClosure());
            require(projected.readClosureRootSha256().equals(candidate.intent().readClosure().rootSha256())
                    && projected.coverage().equals(candidate.intent().readClosure().coverage()),
                "Projected candidate capture changed its exact closure");
            ExactNaturalTerrainProfileDerivation.Receipt profile =
                ExactNaturalTerrainProfileDerivation.derive(
                    candidate.intent().readClosure().readCaptured(projected),
                    candidate.intent().columnDispositions());
            ExactTerrainFeatureClassification.Receipt features =
                ExactTerrainFeatureClassification.classify(profile,
                    candidate.layout().planningBasis().featurePolicy());
            ExactTerraceTerrainSnapshotDerivation.Receipt terrain =
                ExactTerraceTerrainSnapshotDerivation.derive(candidate.intent(), profile, features);
            ExactTerracePadResolver.Attempt pads =
                ExactTerracePadResolver.attempt(candidate.layout(), candidate.intent(), terrain,
                    allowance);
            // Only pad-stage work feeds these totals and the shared limits; road and access work
            // stays inside their own evidence.
            evaluatedCandidates = Math.addExact(evaluatedCandidates, pads.evaluatedCandidates());
            cellVisits = Math.addExact(cellVisits, pads.cellVisits());
            require(evaluatedCandidates <= exact.policy().limits().maxEvaluations()
                    && cellVisits <= exact.policy().limits().maxCellVisits(),
                "Complete exact candidate portfolio exceeded its shared pad-work ledger");
            // The pad observer runs before the complete observer for the same rank.
            padObserver.accept(new Observation(candidate, projected, profile, pads));
            // A pad infeasibility is recorded without calling the evaluator, and the allowance is
            // advanced exactly as in evaluate.
            if (pads instanceof ExactTerracePadResolver.InfeasibleRejection rejected) {
                CompletePadRejected attempt = new CompletePadRejected(candidate, projected,
                    profile, features, terrain, rejected);
                attempts.add(attempt);
                completeObserver.accept(new CompleteObservation(attempt));
                if (candidate.rank() < exact.candidates().size()) {
                    allowance = allowance.after(pads.evaluatedCandidates(), pads.cellVisits());
                }
                continue;
            }
            require(pads instanceof ExactTerracePadResolver.ResolvedAttempt,
                "Complete exact candidate pad attempt returned an unknown outcome");
            // Wrapping re-checks that the pad receipt, the snapshot and the projected capture all
            // belong to this candidate.
            ResolvedCandidate resolved = new ResolvedCandidate(candidate, projected, profile,
                features, terrain, (ExactTerracePadResolver.ResolvedAttempt)pads);
            // A null decision throws NullPointerException. The identity check then rejects a
            // decision made from any other ResolvedCandidate, such as one kept from an earlier
            // rank.
            CompleteDecision<T> decision = Objects.requireNonNull(evaluator.evaluate(resolved),
                "complete candidate decision");
            require(decision.owner == resolved,
                "Complete evaluator returned a decision for another candidate");
            CompleteAttempt attempt = decision.toAttempt();
            attempts.add(attempt);
            completeObserver.accept(new CompleteObservation(attempt));
            // The first accepted rank ends the search. CompleteSelected re-validates the whole
            // prefix, and the caller's completed value travels beside the outcome.
            if (decision.accepted) {
                CompleteSelected selected = new CompleteSelected(exact, capture, resolved,
                    (CompleteAccepted)attempt, List.copyOf(attempts), evaluatedCandidates,
                    cellVisits);
                return new CompleteEvaluation<>(selected, decision.completed);
            }
            // A non-accepted decision maps to a road or access rejection, so the search continues
            // to the next rank with an advanced allowance.
            require(attempt instanceof CompleteRoadRejected
                    || attempt instanceof CompleteAccessRejected,
                "Only typed geometric road/access infeasibility may continue complete selection");
            if (candidate.rank() < exact.candidates().size()) {
                allowance = allowance.after(pads.evaluatedCandidates(), pads.cellVisits());
            }
        }
        // Every rank failed at pads, roads or access; the rejected outcome carries no completed
        // value.
        return new CompleteEvaluation<>(new CompleteRejected(exact, capture,
            List.copyOf(attempts), evaluatedCandidates, cellVisits), null);
    }

    /**
     * Checks that attempts are the first selectedRank candidates in order. Without a selection,
     * selectedRank is the candidate count and every entry must be an infeasible rejection; with a
     * selection, all entries but the last must be rejections and the last must be resolved.
     */
    private static void validateAttemptPrefix(
        ExactTerrainIntentPortfolio.Receipt portfolio,
        List<ExactTerracePadResolver.Attempt> attempts,
        int selectedRank,
        boolean selected) {
        // Rejects an empty prefix or a rank beyond the portfolio, and requires exactly one attempt
        // per rank up to selectedRank.
        require(selectedRank >= 1 && selectedRank <= portfolio.candidates().size()
                && attempts.size() == selectedRank,
            "Exact selection attempt list is not a contiguous rank prefix");
        for (int index = 0; index < attempts.size(); index++) {
            ExactTerracePadResolver.Attempt attempt = attempts.get(index);
            ExactTerrainIntentPortfolio.Candidate candidate =
                portfolio.candidates().get(index);
            // index + 1 converts the 0-based list index into the candidate's 1-based rank.
            if (index + 1 < selectedRank || !selected) {
                ExactTerracePadResolver.InfeasibleRejection rejection = attempt instanceof
                    ExactTerracePadResolver.InfeasibleRejection typed ? typed : null;
                // A rejection is matched to its candidate by layout and intent roots, so swapping
                // two rejections between ranks fails here.
                require(rejection != null
                        && rejection.coarseLayoutReceiptRootSha256().equals(candidate.layout().rootSha256())
                        && rejection.exactTerrainDerivationIntentRootSha256().equals(candidate.intent().rootSha256()),
                    "Exact selection skipped or reordered an infeasible candidate");
            } else {
                require(attempt instanceof ExactTerracePadResolver.ResolvedAttempt,
                    "Selected exact attempt prefix does not end in success");
            }
        }
    }

    /**
     * Complete-outcome counterpart of validateAttemptPrefix; it also audits the S6 road ledger
     * shared across ranks.
     */
    private static void validateCompletePrefix(
        ExactTerrainIntentPortfolio.Receipt portfolio,
        List<CompleteAttempt> attempts,
        int selectedRank, boolean selected) {
        require(selectedRank >= 1 && selectedRank <= portfolio.candidates().size()
                && attempts.size() == selectedRank,
            "Complete exact selection attempt list is not a contiguous rank prefix");
        int roadAttempts = 0;
        ExactTerracedLocalRoadNetworkSolver.WorkCounters roadWork = zeroRoadWork();
        for (int index = 0; index < attempts.size(); index++) {
            CompleteAttempt attempt = attempts.get(index);
            ExactTerrainIntentPortfolio.Candidate candidate =
                portfolio.candidates().get(index);
            // Each attempt must hold the portfolio's own candidate object at its rank, with pad
            // evidence naming that candidate's layout and intent.
            require(attempt.rank() == index + 1 && attempt.candidate() == candidate
                    && padLayoutRoot(attempt.padAttempt()).equals(candidate.layout().rootSha256())
                    && padIntentRoot(attempt.padAttempt()).equals(candidate.intent().rootSha256()),
                "Complete exact selection skipped, replaced, or reordered a candidate");
            if (index + 1 < selectedRank || !selected) {
                require(attempt.status() == CompleteAttemptStatus.PAD_INFEASIBLE
                        || attempt.status() == CompleteAttemptStatus.ROAD_INFEASIBLE
                        || attempt.status() == CompleteAttemptStatus.ACCESS_INFEASIBLE,
                    "Complete exact selection continued after a non-geometric outcome");
            } else {
                require(attempt instanceof CompleteAccepted,
                    "Complete selected attempt prefix does not end in full success");
            }
            // Pad-rejected attempts never reached S6, so they contribute no road attempt.
            ExactTerracedLocalRoadNetworkSolver.Attempt road =
                attempt instanceof CompleteRoadRejected rejected ? rejected.roadAttempt()
                    : attempt instanceof CompleteAccessRejected access ? access.roadAttempt()
                    : attempt instanceof CompleteAccepted accepted ? accepted.roadAttempt() : null;
            if (road != null) {
                // Road attempts are numbered only among ranks that reached S6. Example: with rank
                // 1 pad-rejected, rank 2 road-rejected and rank 3 accepted, the road attempt
                // numbers are 1 and 2, and rank 3's aggregate work must equal the attempt work of
                // ranks 2 and 3 combined.
                roadAttempts = Math.addExact(roadAttempts, 1);
                roadWork = addRoadWork(roadWork, road.evidence().attemptWork());
                require(road.evidence().attemptNumber() == roadAttempts
                        && road.evidence().aggregateWork().equals(roadWork),
                    "Complete selection did not use one fresh shared S6 work allowance");
            }
        }
    }

    /**
     * Starting point for the running road-work sum, with one zero for each of the sixteen
     * counters.
     */
    private static ExactTerracedLocalRoadNetworkSolver.WorkCounters zeroRoadWork() {
        return new ExactTerracedLocalRoadNetworkSolver.WorkCounters(0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L, 0L,
            0L, 0L, 0L, 0L, 0L, 0L, 0L);
    }

    /**
     * Adds two counter sets field by field with overflow checks. The argument order must follow
     * the WorkCounters constructor, because the sum is compared with equals against each road
     * attempt's aggregate work.
     */
    private static ExactTerracedLocalRoadNetworkSolver.WorkCounters addRoadWork(
        ExactTerracedLocalRoadNetworkSolver.WorkCounters left,
        ExactTerracedLocalRoadNetworkSolver.WorkCounters right) {
        return new ExactTerracedLocalRoadNetworkSolver.WorkCounters(
            Math.addExact(left.graphOperations(), right.graphOperations()),
            Math.addExact(left.accessPolicyChecks(), right.accessPolicyChecks()),
            Math.addExact(left.routerExpansions(), right.routerExpansions()),
            Math.addExact(left.routerQueuedStates(), right.routerQueuedStates()),
            Math.addExact(left.routerCandidatesEvaluated(), right.routerCandidatesEvaluated()),
            Math.addExact(left.routerColumnReads(), right.routerColumnReads()),
            Math.addExact(left.routerCellReads(), right.routerCellReads()),
            Math.addExact(left.validationColumnReads(), right.validationColumnReads()),
            Math.addExact(left.validationCellReads(), right.validationCellReads()),
            Math.addExact(left.sidewalkEngineeringDerivations(), right.sidewalkEngineeringDerivations()),
            Math.addExact(left.sidewalkEngineeringCellReads(), right.sidewalkEngineeringCellReads()),
            Math.addExact(left.sidewalkOwnershipChecks(), right.sidewalkOwnershipChecks()),
            Math.addExact(left.sidewalkEndpointIndexEntries(), right.sidewalkEndpointIndexEntries()),
            Math.addExact(left.sidewalkPadIndexEntries(), right.sidewalkPadIndexEntries()),
            Math.addExact(left.sidewalkPortCandidateReads(), right.sidewalkPortCandidateReads()),
            Math.addExact(left.sidewalkSpatialChecks(), right.sidewalkSpatialChecks()));
    }

    /**
     * Reads the coarse-layout root from either pad outcome; any attempt that is not resolved is
     * read as an InfeasibleRejection.
     */
    private static String padLayoutRoot(ExactTerracePadResolver.Attempt attempt) {
        return attempt instanceof ExactTerracePadResolver.ResolvedAttempt resolved
            ? resolved.receipt().coarseLayoutReceiptRootSha256()
            : ((ExactTerracePadResolver.InfeasibleRejection)attempt).coarseLayoutReceiptRootSha256();
    }

    /**
     * Intent-root counterpart of padLayoutRoot, with the same two-way split.
     */
    private static String padIntentRoot(ExactTerracePadResolver.Attempt attempt) {
        return attempt instanceof ExactTerracePadResolver.ResolvedAttempt resolved
            ? resolved.receipt().exactTerrainDerivationIntentRootSha256()
            : ((ExactTerracePadResolver.InfeasibleRejection)attempt).exactTerrainDerivationIntentRootSha256();
    }

    /**
     * Binds an S6 attempt to its candidate through four roots; a resolved attempt must also hold a
     * receipt whose root equals the evidence's result root.
     */
    private static void requireRoadBinding(
        ResolvedCandidate candidate,
        ExactTerracedLocalRoadNetworkSolver.Attempt attempt) {
        ExactTerracedLocalRoadNetworkSolver.AttemptEvidence evidence = attempt.evidence();
        require(evidence.coarseLayoutReceiptRootSha256().equals(candidate.candidate.layout().rootSha256())
                && evidence.exactTerrainDerivationIntentRootSha256().equals(candidate.candidate.intent().rootSha256())
                && evidence.exactTerraceSnapshotDerivationRootSha256().equals(candidate.terrain.rootSha256())
                && evidence.exactTerracePadResolutionRootSha256().equals(candidate.pads.receipt().rootSha256()),
            "S6 attempt differs from the exact candidate that produced it");
        if (attempt instanceof ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt resolved) {
            require(resolved.receipt().rootSha256().equals(evidence.resultRootSha256()),
                "Resolved S6 receipt differs from its attempt evidence");
        } else {
            require(attempt instanceof ExactTerracedLocalRoadNetworkSolver.GeometricallyInfeasibleAttempt,
                "Unknown S6 attempt type");
        }
    }

    /**
     * Binds an S7 rejection to the candidate and to the resolved S6 receipt, requires at least one
     * rejected and one attempted connector candidate, and checks that its edge-scope and own roots
     * are well-formed.
     */
    private static void requireAccessBinding(
        ResolvedCandidate candidate,
        ExactTerracedLocalRoadNetworkSolver.ResolvedAttempt roads,
        ExactAuthoredPublicAccessClosure.ConnectorPortfolioInfeasible access) {
        require(access.coarseLayoutReceiptRootSha256().equals(candidate.candidate.layout().rootSha256())
                && access.terrainDerivationRootSha256().equals(candidate.terrain.rootSha256())
                && access.padResolutionRootSha256().equals(candidate.pads.receipt().rootSha256())
                && access.roadNetworkReceiptRootSha256().equals(roads.receipt().rootSha256())
                && access.rejectedCandidateCount() > 0L && access.candidateAttemptCount() > 0L,
            "S7 rejection differs from the actual resolved candidate evidence");
        requireRoot(access.connectorEdgeScopeRootSha256(), "bound S7 edge scope");
        requireRoot(access.rootSha256(), "bound S7 geometric rejection");
    }

    /**
     * Parallel to baseDigest, but it starts with the complete schema and hashes complete attempt
     * roots, so the two outcome families hash different field sequences.
     */
    private static String completeOutcomeRoot(
        Status status,
        ExactTerrainIntentPortfolio.Receipt portfolio,
        CapturedExactTerrainSource unionCapture,
        List<CompleteAttempt> attempts,
        long evaluatedCandidates,
        long cellVisits) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        put(digest, COMPLETE_SCHEMA); put(digest, COMPLETE_REVISION); put(digest, status.name());
        put(digest, portfolio.rootSha256());
        put(digest, unionCapture.readClosureRootSha256());
        put(digest, unionCapture.rootSha256());
        put(digest, unionCapture.blockStates().orElseThrow().rootSha256());
        // The attempt count is hashed before the attempt roots, which fixes where the list ends
        // before the totals follow.
        put(digest, attempts.size());
        for (CompleteAttempt attempt : attempts) put(digest, attempt.rootSha256());
        put(digest, evaluatedCandidates); put(digest, cellVisits);
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Overflow-checked sum of pad-stage evaluations, reached through each complete attempt's pad
     * attempt.
     */
    private static long sumCompleteEvaluations(List<CompleteAttempt> attempts) {
        long total = 0L;
        for (CompleteAttempt attempt : attempts) total = Math.addExact(total, attempt.padAttempt().evaluatedCandidates());
        return total;
    }

    private static long sumCompleteVisits(List<CompleteAttempt> attempts) {
        long total = 0L;
        for (CompleteAttempt attempt : attempts) total = Math.addExact(total, attempt.padAttempt().cellVisits());
        return total;
    }

    /**
     * Returns the digest unfinished so that Selected can append its candidate evidence before
     * finishing it.
     */
    private static MessageDigest baseDigest(
        Status status,
        ExactTerrainIntentPortfolio.Receipt portfolio,
        CapturedExactTerrainSource unionCapture,
        List<ExactTerracePadResolver.Attempt> attempts,
        long evaluatedCandidates,
        long cellVisits) {
        MessageDigest digest = ExactTerrainSourceDescriptor.sha256();
        put(digest, SCHEMA); put(digest, REVISION); put(digest, status.name());
        put(digest, portfolio.rootSha256());
        put(digest, unionCapture.readClosureRootSha256());
        put(digest, unionCapture.rootSha256());
        put(digest, unionCapture.blockStates().orElseThrow().rootSha256());
        put(digest, attempts.size());
        for (ExactTerracePadResolver.Attempt attempt : attempts) put(digest, attempt.rootSha256());
        put(digest, evaluatedCandidates); put(digest, cellVisits);
        return digest;
    }

    /**
     * Overflow-checked sum matching the ledger that evaluate accumulates.
     */
    private static long sumEvaluations(List<ExactTerracePadResolver.Attempt> attempts) {
        long total = 0L;
        for (ExactTerracePadResolver.Attempt attempt : attempts)
            total = Math.addExact(total, attempt.evaluatedCandidates());
        return total;
    }

    private static long sumVisits(List<ExactTerracePadResolver.Attempt> attempts) {
        long total = 0L;
        for (ExactTerracePadResolver.Attempt attempt : attempts)
            total = Math.addExact(total, attempt.cellVisits());
        return total;
    }

    /**
     * All hashing delegates to ExactTerrainSourceDescriptor.put, so the byte encoding of each
     * value is defined there.
     */
    private static void put(MessageDigest digest, String value) { ExactTerrainSourceDescriptor.put(digest, value); }
    private static void put(MessageDigest digest, int value) { ExactTerrainSourceDescriptor.put(digest, value); }
    private static void put(MessageDigest digest, long value) { ExactTerrainSourceDescriptor.put(digest, value); }
    /**
     * Accepts exactly 64 lowercase hex characters and returns the input for inline use; uppercase,
     * shorter or null values throw.
     */
    private static String requireRoot(String value, String name) {
        require(value != null && value.matches("[0-9a-f]{64}"), name + " root must be lowercase SHA-256");
        return value;
    }
    /**
     * Every invariant failure in this class is reported as an IllegalArgumentException carrying
     * the given message.
     */
    private static void require(boolean condition, String message) { if (!condition) throw new IllegalArgumentException(message); }
}
