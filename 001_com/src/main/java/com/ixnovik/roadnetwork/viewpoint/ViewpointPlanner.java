/*
 * Decides which scenic viewpoint candidates are selected, and records a reason code for every one
 * that is not. select deduplicates the input and walks it from highest to lowest score, rejecting
 * a candidate at the first failing check: safety, minimum score, then the count, spacing and
 * shared budget limits. It builds a Plan from the results. The Plan constructor re-checks that
 * every candidate is decided exactly once, that selections and rejections are ordered by id, and
 * that the SHA-256 root matches one recomputed from candidates, policy and outcomes. The nested
 * records check their own ranges when built, so the selection loop assumes they are already in
 * range.
 */
package com.ixnovik.roadnetwork.viewpoint;

import com.ixnovik.roadnetwork.access.AccessAuthorization;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Scenic viewpoint planner that gates on access and safety evidence rather than on scenery.
 *
 * <p>A viewpoint can be selected only if the caller supplies a fully authorized pedestrian
 * access proof. A vehicle-connected stop must also supply a fully authorized vehicle access
 * proof together with a safe road junction, a pull-out or parking area and a separate footpath.
 * Viewpoints closer to tunnel portals, bridge edges or blind curves than the policy allows, and
 * obscured viewpoints, are rejected before the score is consulted. Every candidate also needs a
 * fully safe platform authorization bound to the same pedestrian access and the same position.
 * Scenic score only ranks candidates for the remaining limits and budgets.</p>
 */
public final class ViewpointPlanner {
    /**
     * Upper bound on candidates per call, enforced both by select and by the Plan constructor.
     */
    public static final int MAX_INPUT_CANDIDATES = 8_192;

    /**
     * Caps one candidate's access plus platform geometry, and also serves as the upper bound for
     * Policy.minimumSpacing.
     */
    public static final int MAX_GEOMETRY_CELLS_PER_CANDIDATE = 16_384;
    public static final int MAX_TOTAL_GEOMETRY_CELLS = 262_144;
    /**
     * Per-candidate presentation limits are checked in PresentationRequest; the MAX_TOTAL values
     * are the highest budgets a Policy may allow across all selected candidates.
     */
    public static final int MAX_DECORATIONS_PER_CANDIDATE = 64;
    public static final int MAX_TOTAL_DECORATIONS = 1_024;
    public static final int MAX_NBT_BYTES_PER_CANDIDATE = 8_192;
    public static final int MAX_TOTAL_NBT_BYTES = 131_072;
    public static final int MAX_SIGNS_PER_CANDIDATE = 16;

    /** A deliberately large sentinel for “no tunnel/bridge/curve hazard in range.” */
    public static final int NO_HAZARD_IN_RANGE = 1_000_000;

    /** Integer world position used by the deterministic planner and its plan root. */
    public record Position(int x, int y, int z) { }

    /**
     * Access evidence for a viewpoint. Every viewpoint cites a pedestrian authorization.
     * A vehicle-connected viewpoint must also cite a vehicle authorization and declare its
     * road junction, pull-out/parking and footpath facts; roadside geometry is bounded.
     */
    public record AccessProof(
            AccessAuthorization pedestrianAccess,
            AccessAuthorization vehicleAccess,
            boolean connectedToVehicleRoad,
            boolean safeRoadJunction,
            boolean pulloutOrParkingProvided,
            boolean separateFootpathProvided,
            int roadsideGeometryCells
    ) {
        /**
         * Accepts only non-vehicle pedestrian access, requires a vehicle-capable vehicle proof
         * exactly when the stop is road-connected, and bounds the roadside cells to
         * 0..MAX_GEOMETRY_CELLS_PER_CANDIDATE.
         */
        public AccessProof {
            Objects.requireNonNull(pedestrianAccess);
            if (pedestrianAccess.mode().vehicleCapable()) {
                throw new IllegalArgumentException("PEDESTRIAN_ACCESS_REQUIRED");
            }
            if (roadsideGeometryCells < 0
                    || roadsideGeometryCells > MAX_GEOMETRY_CELLS_PER_CANDIDATE) {
                throw new IllegalArgumentException("VIEWPOINT_ACCESS_GEOMETRY_BUDGET");
            }
            // Because of this branch, vehicleAccess is non-null if and only if
            // connectedToVehicleRoad is true, which the other methods here rely on.
            if (connectedToVehicleRoad) {
                if (vehicleAccess == null || !vehicleAccess.mode().vehicleCapable()) {
                    throw new IllegalArgumentException("VEHICLE_ACCESS_PROOF_REQUIRED");
                }
            } else if (vehicleAccess != null) {
                throw new IllegalArgumentException("UNEXPECTED_VEHICLE_ACCESS_PROOF");
            }
        }

        /**
         * A stop not connected to a road needs only the pedestrian authorization. A connected stop
         * also needs the vehicle authorization and all three road-side facts. The constructor
         * guarantees vehicleAccess is present whenever it is dereferenced here.
         */
        public boolean fullyAuthorized() {
            return pedestrianAccess.fullyAuthorized()
                    && (!connectedToVehicleRoad
                    || (vehicleAccess.fullyAuthorized()
                    && safeRoadJunction
                    && pulloutOrParkingProvided
                    && separateFootpathProvided));
        }

        /**
         * Sums in a long and saturates at Integer.MAX_VALUE, so several large authorizations
         * cannot wrap to a negative count.
         */
        public int geometryCellCount() {
            long total = (long) pedestrianAccess.geometryCellCount() + roadsideGeometryCells;
            if (vehicleAccess != null) {
                total += vehicleAccess.geometryCellCount();
            }
            return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
        }
    }

    /**
     * Each distance must be in 0..NO_HAZARD_IN_RANGE. Policy minimums are at most 4,096, so the
     * sentinel always passes the hazard checks in safetyRejection.
     */
    public record HazardDistances(int tunnelPortal, int bridgeEdge, int blindCurve) {
        public HazardDistances {
            if (!validDistance(tunnelPortal)
                    || !validDistance(bridgeEdge)
                    || !validDistance(blindCurve)) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_HAZARD_DISTANCE");
            }
        }

        private static boolean validDistance(int value) {
            return value >= 0 && value <= NO_HAZARD_IN_RANGE;
        }
    }

    /**
     * Optional naming and signage a candidate asks for, along with its decoration and NBT byte
     * costs. NONE asks for nothing.
     */
    public record PresentationRequest(
            String requestedName,
            int requestedSigns,
            int decorations,
            int nbtBytes
    ) {
        public static final PresentationRequest NONE = new PresentationRequest(null, 0, 0, 0);

        public PresentationRequest {
            // A null name means no name is requested. A name that is present must be non-blank, at
            // most 80 characters long, and free of ISO control characters.
            if (requestedName != null
                    && (requestedName.isBlank()
                    || requestedName.length() > 80
                    || requestedName.chars().anyMatch(Character::isISOControl))) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_NAME");
            }
            if (requestedSigns < 0 || requestedSigns > MAX_SIGNS_PER_CANDIDATE
                    || decorations < 0 || decorations > MAX_DECORATIONS_PER_CANDIDATE
                    || nbtBytes < 0 || nbtBytes > MAX_NBT_BYTES_PER_CANDIDATE) {
                throw new IllegalArgumentException("VIEWPOINT_PRESENTATION_BUDGET");
            }
        }

        public boolean requestsName() {
            return requestedName != null;
        }

        public boolean requestsSignage() {
            return requestedSigns > 0;
        }

        /**
         * Signs count against the decoration budget. For example, 10 decorations with 3 signs use
         * 13 units of Policy.maximumTotalDecorations.
         */
        public int decorationUnits() {
            return decorations + requestedSigns;
        }
    }

    /**
     * One viewpoint with its scenery facts and the evidence that gates it. The constructor ties
     * the platform authorization to the same pedestrian access and block position, so a candidate
     * that exists is already internally consistent.
     */
    public record Candidate(
            String id,
            String regionId,
            String roadId,
            Position position,
            int heightAdvantage,
            int openDirectionCount,
            boolean coastal,
            boolean bridgeView,
            boolean namedTargetVisible,
            int accessLength,
            AccessProof accessProof,
            ViewpointPlatformAuthorization platformAuthorization,
            HazardDistances hazardDistances,
            PresentationRequest presentationRequest
    ) {
        public Candidate {
            requireId(id);
            requireId(regionId);
            requireId(roadId);
            Objects.requireNonNull(position);
            Objects.requireNonNull(accessProof);
            Objects.requireNonNull(platformAuthorization);
            Objects.requireNonNull(hazardDistances);
            Objects.requireNonNull(presentationRequest);
            // These bounds keep score() small: its largest absolute value is about 41,000 (40,960
            // + 320 + 240 + 320 + 200), well within a long.
            if (heightAdvantage < -4_096 || heightAdvantage > 4_096
                    || openDirectionCount < 0 || openDirectionCount > 4
                    || accessLength < 0 || accessLength > 8_192) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_FACTS");
            }
            // The platform authorization must be fully safe, and its access must equal this
            // candidate's pedestrian access by equals, not by identity.
            if (!platformAuthorization.fullySafe()
                    || !platformAuthorization.accessAuthorization()
                    .equals(accessProof.pedestrianAccess())) {
                throw new IllegalArgumentException("VIEWPOINT_PLATFORM_ACCESS_MISMATCH");
            }
            // The platform uses its own Position type, so the two positions are compared
            // coordinate by coordinate.
            ViewpointPlatformPlanner.Position authorizedBlock =
                    platformAuthorization.viewpointPosition();
            if (authorizedBlock.x() != position.x()
                    || authorizedBlock.y() != position.y()
                    || authorizedBlock.z() != position.z()) {
                throw new IllegalArgumentException("VIEWPOINT_POSITION_PLATFORM_MISMATCH");
            }
            // Access geometry and platform geometry together must fit the per-candidate cap. As a
            // result, geometryCellCount below never needs to saturate for a candidate that was
            // built successfully.
            long totalGeometry = (long) accessProof.geometryCellCount()
                    + platformAuthorization.geometryCellCount();
            if (totalGeometry > MAX_GEOMETRY_CELLS_PER_CANDIDATE) {
                throw new IllegalArgumentException("VIEWPOINT_GEOMETRY_BUDGET");
            }
        }

        /**
         * Linear ranking score in which longer access lowers the result. Example: height 12, 3
         * open directions, coastal, no bridge view, named target visible, access length 40 gives
         * 120 + 240 + 240 + 0 + 320 - 40 = 880.
         */
        long score() {
            return 10L * heightAdvantage
                    + 80L * openDirectionCount
                    + (coastal ? 240 : 0)
                    + (bridgeView ? 200 : 0)
                    + (namedTargetVisible ? 320 : 0)
                    - accessLength;
        }

        /**
         * Counts access and platform geometry together. This is the value select charges against
         * the policy's total geometry budget.
         */
        public int geometryCellCount() {
            long total = (long) accessProof.geometryCellCount()
                    + platformAuthorization.geometryCellCount();
            return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
        }
    }

    /**
     * Limits for one planning run. A per-region, per-road or selected maximum of 0 makes every
     * safe candidate that meets the minimum score fail that limit, and minimumScore has no range
     * check, so negative minimums are allowed.
     */
    public record Policy(
            int maximumPerRegion,
            int maximumPerRoad,
            int minimumSpacing,
            int minimumScore,
            int maximumSelected,
            int minimumTunnelPortalDistance,
            int minimumBridgeEdgeDistance,
            int minimumBlindCurveDistance,
            int maximumTotalGeometryCells,
            int maximumTotalDecorations,
            int maximumTotalNbtBytes
    ) {
        public Policy {
            // minimumSpacing must be at least 1. Global budgets may not exceed the class-wide
            // MAX_TOTAL constants.
            if (maximumPerRegion < 0 || maximumPerRegion > 64
                    || maximumPerRoad < 0 || maximumPerRoad > 64
                    || minimumSpacing < 1 || minimumSpacing > MAX_GEOMETRY_CELLS_PER_CANDIDATE
                    || maximumSelected < 0 || maximumSelected > 1_024
                    || minimumTunnelPortalDistance < 0
                    || minimumTunnelPortalDistance > 4_096
                    || minimumBridgeEdgeDistance < 0
                    || minimumBridgeEdgeDistance > 4_096
                    || minimumBlindCurveDistance < 0
                    || minimumBlindCurveDistance > 4_096
                    || maximumTotalGeometryCells < 0
                    || maximumTotalGeometryCells > MAX_TOTAL_GEOMETRY_CELLS
                    || maximumTotalDecorations < 0
                    || maximumTotalDecorations > MAX_TOTAL_DECORATIONS
                    || maximumTotalNbtBytes < 0
                    || maximumTotalNbtBytes > MAX_TOTAL_NBT_BYTES) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_POLICY");
            }
        }

        /** Uses default hazard distances and the maximum global budgets. */
        public Policy(
                int maximumPerRegion,
                int maximumPerRoad,
                int minimumSpacing,
                int minimumScore,
                int maximumSelected
        ) {
            // Default hazard minimums are 16 blocks for tunnel portals, 8 for bridge edges and 16
            // for blind curves.
            this(
                    maximumPerRegion,
                    maximumPerRoad,
                    minimumSpacing,
                    minimumScore,
                    maximumSelected,
                    16,
                    8,
                    16,
                    MAX_TOTAL_GEOMETRY_CELLS,
                    MAX_TOTAL_DECORATIONS,
                    MAX_TOTAL_NBT_BYTES
            );
        }
    }

    /**
     * Pairs a chosen candidate with its score and publication facts. The Plan constructor checks
     * that the score equals candidate.score().
     */
    public record Selection(
            Candidate candidate,
            long score,
            PublicationAuthorization publicationAuthorization
    ) {
        public Selection {
            Objects.requireNonNull(candidate, "candidate");
            Objects.requireNonNull(publicationAuthorization, "publicationAuthorization");
        }
    }

    /**
     * Planner-issued publication facts. It records whether the selected name and signage
     * requests are released and names the pedestrian access plan that made the viewpoint
     * publishable.
     */
    public static final class PublicationAuthorization {
        /**
         * The constructor is private, so within the code shown only select creates instances, and
         * each one carries the pedestrian access plan hash of its candidate.
         */
        private final boolean nameReleased;
        private final boolean signageReleased;
        private final String accessPlanSha256;

        /**
         * Rejects any hash string that CanonicalSha256.isSha256 does not accept, so a publication
         * authorization always names a well-formed plan hash.
         */
        private PublicationAuthorization(
                boolean nameReleased,
                boolean signageReleased,
                String accessPlanSha256
        ) {
            if (!CanonicalSha256.isSha256(accessPlanSha256)) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_PUBLICATION_AUTHORIZATION");
            }
            this.nameReleased = nameReleased;
            this.signageReleased = signageReleased;
            this.accessPlanSha256 = accessPlanSha256;
        }

        public boolean nameReleased() {
            return nameReleased;
        }

        public boolean signageReleased() {
            return signageReleased;
        }

        public String accessPlanSha256() {
            return accessPlanSha256;
        }

        /**
         * Value equality over all three fields, which Selection's record equals relies on.
         */
        @Override
        public boolean equals(Object other) {
            return this == other
                    || other instanceof PublicationAuthorization that
                    && nameReleased == that.nameReleased
                    && signageReleased == that.signageReleased
                    && accessPlanSha256.equals(that.accessPlanSha256);
        }

        @Override
        public int hashCode() {
            return Objects.hash(nameReleased, signageReleased, accessPlanSha256);
        }

        @Override
        public String toString() {
            return "PublicationAuthorization[nameReleased=" + nameReleased
                    + ", signageReleased=" + signageReleased
                    + ", accessPlanSha256=" + accessPlanSha256 + "]";
        }
    }

    /**
     * The reason code is limited to uppercase letters, digits and underscores, at most 128
     * characters long, matching the codes select emits.
     */
    public record Rejection(String candidateId, String reasonCode) {
        public Rejection {
            requireId(candidateId);
            if (reasonCode == null || reasonCode.isBlank()
                    || reasonCode.length() > 128
                    || !reasonCode.matches("[A-Z0-9_]+")) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_REJECTION");
            }
        }
    }

    /**
     * Immutable planning result whose constructor accepts only outcomes that are canonically
     * ordered, complete and consistent with the root hash.
     */
    public record Plan(
            List<Candidate> candidates,
            Policy policy,
            List<Selection> selections,
            List<Rejection> rejections,
            String rootSha256
    ) {
        /**
         * An explicit canonical constructor is used so that the lists are copied before validation
         * and the copies are what get stored.
         */
        public Plan(
                List<Candidate> candidates,
                Policy policy,
                List<Selection> selections,
                List<Rejection> rejections,
                String rootSha256
        ) {
            Objects.requireNonNull(candidates, "candidates");
            Objects.requireNonNull(policy, "policy");
            Objects.requireNonNull(selections, "selections");
            Objects.requireNonNull(rejections, "rejections");
            // List.copyOf also rejects null elements with an exception, before the per-element
            // checks below run.
            candidates = List.copyOf(candidates);
            selections = List.copyOf(selections);
            rejections = List.copyOf(rejections);
            if (candidates.size() > MAX_INPUT_CANDIDATES) {
                throw new IllegalArgumentException("VIEWPOINT_CANDIDATE_BUDGET");
            }
            Map<String, Candidate> inputs = new HashMap<>();
            String inputPrevious = null;
            // Candidates must be in strictly ascending id order. This also rules out duplicates,
            // which the map insert catches as well.
            for (Candidate candidate : candidates) {
                if (candidate == null
                        || (inputPrevious != null && inputPrevious.compareTo(candidate.id()) >= 0)
                        || inputs.put(candidate.id(), candidate) != null) {
                    throw new IllegalArgumentException("NON_CANONICAL_VIEWPOINT_CANDIDATES");
                }
                inputPrevious = candidate.id();
            }
            Set<String> decided = new HashSet<>();
            String selectionPrevious = null;
            // Each selection must refer to exactly the equal input candidate, carry its recomputed
            // score, and appear in strictly ascending id order. decided records the id so that it
            // cannot also be rejected.
            for (Selection selection : selections) {
                if (selection == null
                        || !selection.candidate().equals(inputs.get(selection.candidate().id()))
                        || selection.score() != selection.candidate().score()
                        || (selectionPrevious != null
                        && selectionPrevious.compareTo(selection.candidate().id()) >= 0)
                        || !decided.add(selection.candidate().id())) {
                    throw new IllegalArgumentException("INVALID_VIEWPOINT_SELECTION");
                }
                PresentationRequest request = selection.candidate().presentationRequest();
                PublicationAuthorization authorization = selection.publicationAuthorization();
                // The release flags must mirror what the candidate asked for, and the hash must be
                // the candidate's pedestrian access plan hash.
                if (authorization == null
                        || authorization.nameReleased() != request.requestsName()
                        || authorization.signageReleased() != request.requestsSignage()
                        || !authorization.accessPlanSha256().equals(
                        selection.candidate().accessProof().pedestrianAccess().planSha256())) {
                    throw new IllegalArgumentException("VIEWPOINT_PUBLICATION_MISMATCH");
                }
                selectionPrevious = selection.candidate().id();
            }
            String rejectionPrevious = null;
            // Rejections must name known candidates in ascending id order, with no candidate
            // repeated and none already selected. Together with the two checks before it, this
            // means an id equal to the previous one is refused.
            for (Rejection rejection : rejections) {
                if (rejection == null
                        || !inputs.containsKey(rejection.candidateId())
                        || rejection.reasonCode() == null
                        || rejection.reasonCode().isBlank()
                        || rejection.reasonCode().length() > 128
                        || !rejection.reasonCode().matches("[A-Z0-9_]+")
                        || (rejectionPrevious != null
                        && rejectionPrevious.compareTo(rejection.candidateId()) > 0)
                        || rejectionPrevious != null
                        && rejectionPrevious.equals(rejection.candidateId())
                        || !decided.add(rejection.candidateId())) {
                    throw new IllegalArgumentException("INVALID_VIEWPOINT_REJECTION");
                }
                rejectionPrevious = rejection.candidateId();
            }
            // Each candidate must appear exactly once across selections and rejections. A
            // candidate missing from both makes the size differ.
            if (decided.size() != candidates.size()) {
                throw new IllegalArgumentException("VIEWPOINT_PLAN_ROOT_MISMATCH");
            }
            // The root is recomputed from the validated lists, so any change to the policy, a
            // candidate or an outcome changes the root and is refused here.
            if (!CanonicalSha256.isSha256(rootSha256)
                    || !rootSha256.equals(
                    planRoot(candidates, policy, selections, rejections))) {
                throw new IllegalArgumentException("VIEWPOINT_PLAN_ROOT_MISMATCH");
            }
            // Stores the defensive copies rather than the caller's lists.
            this.candidates = candidates;
            this.policy = policy;
            this.selections = selections;
            this.rejections = rejections;
            this.rootSha256 = rootSha256;
        }
    }

    /** Plan candidate viewpoints; this method is pure and never mutates Minecraft state. */
    public Plan select(Collection<Candidate> candidates, Policy policy) {
        Objects.requireNonNull(candidates);
        Objects.requireNonNull(policy);
        // The size is checked before iteration, so an oversized collection is refused before any
        // candidate is examined.
        if (candidates.size() > MAX_INPUT_CANDIDATES) {
            throw new IllegalArgumentException("VIEWPOINT_CANDIDATE_BUDGET");
        }
        // A null element or a repeated id aborts the whole call instead of producing a rejection.
        Map<String, Candidate> unique = new HashMap<>();
        for (Candidate candidate : candidates) {
            if (candidate == null || unique.put(candidate.id(), candidate) != null) {
                throw new IllegalArgumentException("DUPLICATE_VIEWPOINT_CANDIDATE");
            }
        }

        // Processing order: highest score first, with ties broken by ascending id. This is why a
        // better-scoring candidate claims region, road, spacing and budget capacity before weaker
        // ones. Example: scores 900 (id b), 900 (id a) and 500 are visited in the order a, b, then
        // the 500 candidate.
        List<Candidate> certified = unique.values().stream()
                .sorted(Comparator.comparingLong(Candidate::score)
                        .reversed()
                        .thenComparing(Candidate::id))
                .toList();
        // Id order is the order the Plan constructor requires for its candidate list.
        List<Candidate> ordered = unique.values().stream()
                .sorted(Comparator.comparing(Candidate::id))
                .toList();
        Map<String, Integer> perRegion = new HashMap<>();
        Map<String, Integer> perRoad = new HashMap<>();
        List<Selection> selected = new ArrayList<>();
        List<Rejection> rejected = new ArrayList<>();
        int totalGeometry = 0;
        int totalDecorations = 0;
        int totalNbtBytes = 0;

        // The counters and totals below change only when a candidate is selected, so a rejected
        // candidate never uses up capacity.
        for (Candidate candidate : certified) {
            // Safety is checked first, so an unsafe candidate is reported with its safety reason
            // even when its score or a limit would also have failed it.
            String certificationReason = safetyRejection(candidate, policy);
            if (certificationReason != null) {
                rejected.add(new Rejection(candidate.id(), certificationReason));
                continue;
            }

            if (candidate.score() < policy.minimumScore()) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_SCORE_BELOW_MINIMUM"));
                continue;
            }
            // Once the limit is reached, every remaining candidate gets this reason unless it
            // fails an earlier check.
            if (selected.size() >= policy.maximumSelected()) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_SELECTION_LIMIT"));
                continue;
            }
            // Region is checked before road. A candidate that exceeds both is reported only as
            // VIEWPOINT_REGION_LIMIT.
            if (perRegion.getOrDefault(candidate.regionId(), 0) >= policy.maximumPerRegion()) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_REGION_LIMIT"));
                continue;
            }
            if (perRoad.getOrDefault(candidate.roadId(), 0) >= policy.maximumPerRoad()) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_ROAD_LIMIT"));
                continue;
            }
            // Compares the candidate only against viewpoints already selected, so a rejected
            // candidate never blocks a lower-scored one nearby.
            if (selected.stream().anyMatch(previous -> withinSpacing(
                    previous.candidate().position(),
                    candidate.position(),
                    policy.minimumSpacing()))) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_SPACING"));
                continue;
            }
            // All three totals are computed before any is tested. Saturation at Integer.MAX_VALUE
            // always exceeds a policy budget, because policy budgets are at most the MAX_TOTAL
            // constants.
            int nextGeometry = boundedAdd(totalGeometry, candidate.geometryCellCount());
            int nextDecorations = boundedAdd(
                    totalDecorations,
                    candidate.presentationRequest().decorationUnits());
            int nextNbtBytes = boundedAdd(
                    totalNbtBytes,
                    candidate.presentationRequest().nbtBytes());
            // Budgets are tested in the order geometry, decorations, NBT. The first one exceeded
            // gives the reason, and the running totals stay unchanged.
            if (nextGeometry > policy.maximumTotalGeometryCells()) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_TOTAL_GEOMETRY_BUDGET"));
                continue;
            }
            if (nextDecorations > policy.maximumTotalDecorations()) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_TOTAL_DECORATION_BUDGET"));
                continue;
            }
            if (nextNbtBytes > policy.maximumTotalNbtBytes()) {
                rejected.add(new Rejection(candidate.id(), "VIEWPOINT_TOTAL_NBT_BUDGET"));
                continue;
            }

            // Name and signage are released exactly when requested; by this point the candidate
            // has passed the safety checks.
            PresentationRequest request = candidate.presentationRequest();
            PublicationAuthorization publicationAuthorization =
                    new PublicationAuthorization(
                            request.requestsName(),
                            request.requestsSignage(),
                            candidate.accessProof().pedestrianAccess().planSha256());
            // The score is stored here because the Plan constructor compares it against the
            // candidate's recomputed score.
            selected.add(new Selection(candidate, candidate.score(), publicationAuthorization));
            perRegion.merge(candidate.regionId(), 1, Integer::sum);
            perRoad.merge(candidate.roadId(), 1, Integer::sum);
            totalGeometry = nextGeometry;
            totalDecorations = nextDecorations;
            totalNbtBytes = nextNbtBytes;
        }

        // Re-sorting into id order satisfies the Plan constructor's ordering checks. Ties between
        // rejections cannot occur, since each candidate is rejected at most once.
        selected.sort(Comparator.comparing(selection -> selection.candidate().id()));
        rejected.sort(Comparator.comparing(Rejection::candidateId)
                .thenComparing(Rejection::reasonCode));
        // The Plan constructor recomputes the root and compares it with this one, so planRoot runs
        // twice for each call.
        return new Plan(
                ordered,
                policy,
                selected,
                rejected,
                planRoot(ordered, policy, selected, rejected));
    }

    /**
     * Hashes a domain label, the policy digest, the candidate count, each candidate digest in
     * score order, then the selection and rejection counts and entries in the order given. The
     * counts before each group keep entries from one group from being read as part of another.
     */
    static String planRoot(
            List<Candidate> candidates,
            Policy policy,
            List<Selection> selections,
            List<Rejection> rejections
    ) {
        // Candidate digests are taken in the same score-then-id order select uses for processing,
        // whatever order the list arrives in.
        List<Candidate> certifiedOrder = candidates.stream()
                .sorted(Comparator.comparingLong(Candidate::score)
                        .reversed()
                        .thenComparing(Candidate::id))
                .toList();
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:viewpoint-plan:v3")
                .put(policyRoot(policy))
                .put(certifiedOrder.size());
        certifiedOrder.forEach(candidate -> digest.put(candidateRoot(candidate)));
        digest.put(selections.size()).put(rejections.size());
        for (Selection selection : selections) {
            digest.put(candidateRoot(selection.candidate()))
                    .put(selection.score())
                    .put(selection.publicationAuthorization().nameReleased())
                    .put(selection.publicationAuthorization().signageReleased())
                    .put(selection.publicationAuthorization().accessPlanSha256());
        }
        // The rejection entries finish the digest, so a different reason code for a single
        // candidate gives a different root.
        rejections.forEach(rejection -> digest.put(rejection.candidateId())
                .put(rejection.reasonCode()));
        return digest.finish();
    }

    /**
     * Hashes every policy field in declaration order under its own label, so any change to a limit
     * changes the plan root.
     */
    static String policyRoot(Policy policy) {
        return new CanonicalSha256("dtc-road-network:viewpoint-policy:v1")
                .put(policy.maximumPerRegion())
                .put(policy.maximumPerRoad())
                .put(policy.minimumSpacing())
                .put(policy.minimumScore())
                .put(policy.maximumSelected())
                .put(policy.minimumTunnelPortalDistance())
                .put(policy.minimumBridgeEdgeDistance())
                .put(policy.minimumBlindCurveDistance())
                .put(policy.maximumTotalGeometryCells())
                .put(policy.maximumTotalDecorations())
                .put(policy.maximumTotalNbtBytes())
                .finish();
    }

    /**
     * Hashes every candidate fact, the full access proof, the platform authorization's root,
     * hazard distances and the presentation request. Changing any of these changes both the
     * candidate root and the plan root.
     */
    static String candidateRoot(Candidate candidate) {
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:viewpoint-candidate:v1")
                .put(candidate.id())
                .put(candidate.regionId())
                .put(candidate.roadId())
                .put(candidate.position().x())
                .put(candidate.position().y())
                .put(candidate.position().z())
                .put(candidate.heightAdvantage())
                .put(candidate.openDirectionCount())
                .put(candidate.coastal())
                .put(candidate.bridgeView())
                .put(candidate.namedTargetVisible())
                .put(candidate.accessLength());
        putAccessProof(digest, candidate.accessProof());
        digest.put(candidate.platformAuthorization().rootSha256())
                .put(candidate.hazardDistances().tunnelPortal())
                .put(candidate.hazardDistances().bridgeEdge())
                .put(candidate.hazardDistances().blindCurve())
                .put(candidate.presentationRequest().requestedName() == null
                        ? ""
                        : candidate.presentationRequest().requestedName())
                .put(candidate.presentationRequest().requestsName())
                .put(candidate.presentationRequest().requestedSigns())
                .put(candidate.presentationRequest().decorations())
                .put(candidate.presentationRequest().nbtBytes());
        return digest.finish();
    }

    private static void putAccessProof(
            CanonicalSha256 digest,
            AccessProof access
    ) {
        putAuthorization(digest, access.pedestrianAccess());
        // The presence flag goes in before the optional vehicle authorization, so a proof without
        // one cannot hash the same as a proof whose fields happen to continue the stream.
        digest.put(access.vehicleAccess() != null);
        if (access.vehicleAccess() != null) {
            putAuthorization(digest, access.vehicleAccess());
        }
        digest.put(access.connectedToVehicleRoad())
                .put(access.safeRoadJunction())
                .put(access.pulloutOrParkingProvided())
                .put(access.separateFootpathProvided())
                .put(access.roadsideGeometryCells());
    }

    /**
     * Hashes the identifying fields, both connection endpoints, each safety flag, the cell count
     * and the plan hash of one authorization, in a fixed order.
     */
    private static void putAuthorization(
            CanonicalSha256 digest,
            AccessAuthorization access
    ) {
        digest.put(access.accessId())
                .put(access.mode().name())
                .put(access.sourceConnection().x())
                .put(access.sourceConnection().y())
                .put(access.sourceConnection().z())
                .put(access.destinationConnection().x())
                .put(access.destinationConnection().y())
                .put(access.destinationConnection().z())
                .put(access.exactEndpointConnections())
                .put(access.continuous())
                .put(access.writableSurfaces())
                .put(access.completeSupport())
                .put(access.clearHeadroom())
                .put(access.completeRequiredGuards())
                .put(access.geometryCellCount())
                .put(access.planSha256());
    }

    /**
     * Returns the first failing safety reason, or null when the candidate passes. Checks run in
     * order: pedestrian access, road connection, open directions, then the tunnel, bridge and
     * curve distances.
     */
    private static String safetyRejection(Candidate candidate, Policy policy) {
        if (!candidate.accessProof().pedestrianAccess().fullyAuthorized()) {
            return "INCOMPLETE_SAFE_FOOT_ACCESS";
        }
        // For a road-connected stop, AccessProof.fullyAuthorized adds the vehicle authorization
        // and the junction, pull-out and footpath facts to the pedestrian check already passed.
        if (candidate.accessProof().connectedToVehicleRoad()
                && !candidate.accessProof().fullyAuthorized()) {
            return "UNSAFE_VEHICLE_ROAD_CONNECTION";
        }
        if (candidate.openDirectionCount() == 0) {
            return "OBSCURED_VIEWPOINT";
        }
        // A distance equal to the policy minimum passes; only strictly smaller distances are
        // rejected.
        if (candidate.hazardDistances().tunnelPortal() < policy.minimumTunnelPortalDistance()) {
            return "VIEWPOINT_TOO_CLOSE_TO_TUNNEL_PORTAL";
        }
        if (candidate.hazardDistances().bridgeEdge() < policy.minimumBridgeEdgeDistance()) {
            return "VIEWPOINT_TOO_CLOSE_TO_BRIDGE_EDGE";
        }
        if (candidate.hazardDistances().blindCurve() < policy.minimumBlindCurveDistance()) {
            return "VIEWPOINT_TOO_CLOSE_TO_BLIND_CURVE";
        }
        return null;
    }

    /**
     * Checks horizontal spacing on x and z only, so two viewpoints stacked at different heights
     * still conflict.
     */
    private static boolean withinSpacing(
            Position left,
            Position right,
            int spacing
    ) {
        long dx = Math.abs((long) left.x() - right.x());
        long dz = Math.abs((long) left.z() - right.z());
        // The per-axis test short-circuits before squaring. Squares are therefore taken only for
        // deltas below spacing (at most 16,384), which avoids long overflow for far-apart
        // coordinates. Example with spacing 10: dx 6 and dz 8 give 100, which is not below 100, so
        // the viewpoints are allowed; dx 6 and dz 7 give 85, which is too close.
        return dx < spacing
                && dz < spacing
                && dx * dx + dz * dz < (long) spacing * spacing;
    }

    /**
     * Adds in a long and saturates at Integer.MAX_VALUE instead of wrapping, so an overflowing
     * total is still seen as over budget.
     */
    private static int boundedAdd(int current, int delta) {
        long total = (long) current + delta;
        return total > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) total;
    }

    /**
     * An id is at most 256 characters: lowercase letters, digits, underscore, dot or hyphen, then
     * a colon, then the same characters plus slash. For example "coast:north/view_1" passes, while
     * "Coast:x" and an id without a colon fail.
     */
    private static void requireId(String id) {
        if (id == null || id.length() > 256 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_ID");
        }
    }

}
