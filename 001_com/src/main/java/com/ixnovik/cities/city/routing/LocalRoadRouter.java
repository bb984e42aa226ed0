/*
 * Routes one surveyed road connection by trying natural geometry first and engineered fallbacks
 * after it, and returns diagnostics together with an optional validated plan. route builds a
 * Snapshot, which caches and budgets terrain and access reads and derives one combined SHA-256
 * root. It then builds a Search, which tries short direct and bow candidates and runs a best-first
 * search over heading and grade states ordered by cost plus estimate. After that it tries a
 * one-off recovery direct line and then the switchbacks it deferred during the search. Every
 * candidate passes through Search.validate, which applies endpoint landings, calls the shared
 * planner's choose, checks the spans and shape against the stage, and filters excluded route
 * choices. Hard budgets throw HardLimit, and route turns it into a trace entry for the stage held
 * in Search.activeStage, with complete and terminal filling one attempt per Variant.
 */
package com.ixnovik.cities.city.routing;

import com.ixnovik.cities.city.corridor.CorridorLimits;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner.Variant;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.TreeSet;

/**
 * Validation-guarded local road routing.
 *
 * <p>The router works inside one caller-bounded survey envelope. Terrain and
 * access are read through deterministic caches, and the snapshot root is bound
 * to the terrain and access roots, the router policy, the bounds, the endpoint
 * landing runs and any route-choice exclusions. Search expansions, queued
 * states, candidate evaluations and distinct column and cell reads are
 * hard-limited.</p>
 *
 * <p>The search walks a heading-aware state lattice with quantized dominance
 * keys and deterministic tie-breaking. Every candidate must pass the shared
 * planner's validation. Contour and switchback stages are tried before tunnel
 * and bridge, and a natural candidate whose geometry folds back is classified
 * as a switchback rather than a contour. When both natural stages are
 * exhausted, the direct connection is validated as a tunnel and then as a
 * bridge.</p>
 *
 * <p>An accepted value is only provisional; the router never commits it.</p>
 */
public final class LocalRoadRouter {
    /**
     * Holds only static entry points and helpers, so no instance is ever created.
     */
    private LocalRoadRouter() {}

    /** Final outcome of one routing request. */
    public enum Outcome {
        /**
         * Reported exactly when the result carries a validation receipt; see Result.outcome.
         */
        VALIDATED_CORRIDOR,
        REJECTED
    }

    /** Outcome of one stage in the decision order. */
    public enum AttemptOutcome {
        /**
         * The stage produced a validated plan, so every later stage is recorded as not attempted.
         */
        ACCEPTED,
        /**
         * The stage ended without a validated plan, and the next stage may still run.
         */
        EXHAUSTED,
        /**
         * An engineered stage validated the direct connection and failed; the reason is the first
         * failure that validation added.
         */
        REJECTED,
        /**
         * A hard read, queue, expansion, station or candidate limit stopped the run in this stage,
         * as does an endpoint landing run beyond the corridor limits.
         */
        TERMINAL_BUDGET,
        /** The terrain and access binding was missing or invalid; no search ran. */
        TERMINAL_CONTEXT,
        /**
         * Filler for the stages after a terminal outcome.
         */
        NOT_ATTEMPTED
    }

    /**
     * One canonical stage decision. The reason is a token of at most 128
     * upper-case letters, digits and underscores.
     */
    public record DecisionAttempt(Variant stage, AttemptOutcome outcome, String reason) {
        /**
         * Rejects a null stage or outcome and any reason that is not a non-empty token; HardLimit
         * messages such as QUEUE_BUDGET pass, while a lowercase or empty reason throws.
         */
        public DecisionAttempt {
            Objects.requireNonNull(stage);
            Objects.requireNonNull(outcome);
            if (reason == null || reason.length() > 128 || !reason.matches("[A-Z0-9_]+")) {
                throw new IllegalArgumentException("Noncanonical road-decision reason");
            }
        }
    }

    /**
     * Exactly one complete trace, one attempt per stage in variant order. An
     * accepted, budget or context outcome must be followed only by
     * non-attempted stages.
     */
    public record DecisionTrace(List<DecisionAttempt> attempts) {
        /**
         * Copies the list so later edits by the caller cannot change a checked trace, then checks
         * size, order and the stop rule in one pass.
         */
        public DecisionTrace {
            attempts = List.copyOf(attempts);
            // Needs one entry per Variant constant; semanticFailure handles four constants, so a
            // valid trace has four entries.
            if (attempts.size() != Variant.values().length) throw new IllegalArgumentException("Incomplete road-decision trace");
            // Becomes true after the first accepted, budget or context outcome; after that only
            // NOT_ATTEMPTED is allowed, and before it NOT_ATTEMPTED is forbidden.
            boolean terminated = false;
            for (int i = 0; i < attempts.size(); i++) {
                DecisionAttempt attempt = attempts.get(i);
                if (attempt.stage() != Variant.values()[i]) throw new IllegalArgumentException("Road-decision trace is out of priority order");
                if (!terminated && attempt.outcome() == AttemptOutcome.NOT_ATTEMPTED)
                    throw new IllegalArgumentException("Road-decision skipped a stage before stopping");
                if (terminated && attempt.outcome() != AttemptOutcome.NOT_ATTEMPTED)
                    throw new IllegalArgumentException("Road-decision continued after a terminal outcome");
                // REJECTED and EXHAUSTED do not stop the trace, so a tunnel rejection can be
                // followed by a bridge attempt.
                if (attempt.outcome() == AttemptOutcome.ACCEPTED
                        || attempt.outcome() == AttemptOutcome.TERMINAL_BUDGET
                        || attempt.outcome() == AttemptOutcome.TERMINAL_CONTEXT) terminated = true;
            }
        }

        /**
         * Indexing by ordinal works because the constructor proved that entry i has the stage with
         * ordinal i.
         */
        public DecisionAttempt forStage(Variant stage) {
            return attempts.get(stage.ordinal());
        }

        /**
         * True for a hard-limit stop, including the endpoint landing budget; a TERMINAL_CONTEXT
         * stop does not count.
         */
        public boolean terminalBudget() {
            return attempts.stream().anyMatch(a -> a.outcome() == AttemptOutcome.TERMINAL_BUDGET);
        }
    }

    /**
     * Immutable two-dimensional local survey envelope. The coordinates and the
     * covered area are bounded.
     */
    public record Bounds(int minX, int minZ, int maxX, int maxZ) {
        private static final long MAX_AREA = 1_048_576L / 4L; // 256 Ki XZ coordinates.
        /**
         * Each coordinate bound must lie within plus or minus this value.
         */
        private static final int HORIZONTAL_LIMIT = 30_000_000;

        /**
         * The area test divides instead of multiplying, so the product never overflows. With 512 z
         * rows the allowed width is 262144 / 512 = 512, so 512 by 512 passes and 513 by 512
         * throws. When the row count does not divide evenly, integer division rounds the allowance
         * down.
         */
        public Bounds {
            if (minX > maxX || minZ > maxZ
                    || minX < -HORIZONTAL_LIMIT || maxX > HORIZONTAL_LIMIT
                    || minZ < -HORIZONTAL_LIMIT || maxZ > HORIZONTAL_LIMIT
                    || (long) maxX - minX + 1L > MAX_AREA / ((long) maxZ - minZ + 1L)) {
                throw new IllegalArgumentException("Invalid bounded routing survey");
            }
        }

        /**
         * Inclusive on all four edges, in whole block coordinates.
         */
        public boolean contains(int x, int z) {
            return x >= minX && x <= maxX && z >= minZ && z <= maxZ;
        }

        /**
         * Floors each coordinate first, so x = -0.5 falls in column -1, which must be at or above
         * minX.
         */
        private boolean contains(RoadCorridorPlanner.Point point) {
            return contains(floor(point.x()), floor(point.z()));
        }
    }

    /**
     * One surveyed connection with optional endpoint landing runs.
     *
     * <p>The convenience constructor uses no landing runs. Landing runs must be
     * finite, non-negative and at most 12286.5; both endpoints must lie inside
     * the bounds.</p>
     */
    public record Request(
            String id, RoadCorridorPlanner.Connection connection, Bounds bounds,
            double startLandingRun, double endLandingRun) {
        /**
         * Both landing runs default to zero, and with zero runs withEndpointLandings returns
         * candidates unchanged.
         */
        public Request(String id, RoadCorridorPlanner.Connection connection, Bounds bounds) {
            this(id, connection, bounds, 0.0D, 0.0D);
        }

        public Request {
            // Two parts joined by one colon, at most 224 characters; this ID also prefixes every
            // candidate ID and failure.
            if (id == null || id.length() > 224 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
                throw new IllegalArgumentException("Noncanonical routing request ID");
            }
            Objects.requireNonNull(connection);
            Objects.requireNonNull(bounds);
            // Endpoints are tested by their floored columns, so an endpoint at maxX + 0.9 is still
            // accepted.
            if (!bounds.contains(connection.start()) || !bounds.contains(connection.end())) {
                throw new IllegalArgumentException("Routing endpoint lies outside its complete survey");
            }
            double maximum = 12286.5D;
            if (!Double.isFinite(startLandingRun) || !Double.isFinite(endLandingRun)
                    || startLandingRun < 0.0D || endLandingRun < 0.0D
                    || startLandingRun > maximum || endLandingRun > maximum) {
                throw new IllegalArgumentException("Invalid bounded endpoint landing run");
            }
            // Turns -0.0 into 0.0, since -0.0 == 0.0 is true; without this, Double.toHexString
            // would put a different text into the snapshot root for an equal run.
            startLandingRun = startLandingRun == 0.0D ? 0.0D : startLandingRun;
            endLandingRun = endLandingRun == 0.0D ? 0.0D : endLandingRun;
        }
    }

    /**
     * Caller-composed set of excluded route choices. Each choice root is the
     * SHA-256 identity of one plan; a validated plan whose root is in the set
     * is rejected.
     */
    public static final class RouteChoiceExclusions {
        /**
         * Cap on excluded roots, checked against the input size and again after duplicates are
         * removed.
         */
        private static final int MAXIMUM_CHOICES = 4_096;
        /**
         * Shared empty set, returned by none() and by ofChoiceRoots for an empty collection.
         */
        private static final RouteChoiceExclusions NONE = new RouteChoiceExclusions(List.of());

        private final List<String> choiceRootsSha256;
        private final String bindingRootSha256;

        /**
         * Checks that every root is 64 lowercase hex digits, then stores the roots sorted and
         * without duplicates. Equal sets built in any order therefore get equal lists and equal
         * binding roots.
         */
        private RouteChoiceExclusions(Collection<String> choiceRootsSha256) {
            Objects.requireNonNull(choiceRootsSha256, "choice roots");
            if (choiceRootsSha256.size() > MAXIMUM_CHOICES)
                throw new IllegalArgumentException("Route-choice exclusion budget exceeded");
            TreeSet<String> sorted = new TreeSet<>();
            for (String root : choiceRootsSha256) {
                if (root == null || !root.matches("[0-9a-f]{64}"))
                    throw new IllegalArgumentException("Route-choice exclusion is not a canonical SHA-256 digest");
                sorted.add(root);
            }
            if (sorted.size() > MAXIMUM_CHOICES)
                throw new IllegalArgumentException("Route-choice exclusion budget exceeded");
            // The list stays sorted, which the binary search in excludesChoiceRoot depends on.
            this.choiceRootsSha256 = List.copyOf(sorted);
            // Hashes a domain label, the count and then each root, each followed by a zero byte;
            // the snapshot root mixes this value in only when the set is non-empty.
            this.bindingRootSha256 = digest(digest -> {
                put(digest, "dtc-cities:local-road-route-choice-exclusions:v1");
                put(digest, Integer.toString(this.choiceRootsSha256.size()));
                this.choiceRootsSha256.forEach(root -> put(digest, root));
            });
        }

        public static RouteChoiceExclusions none() {
            return NONE;
        }

        public static RouteChoiceExclusions ofChoiceRoots(Collection<String> choiceRootsSha256) {
            Objects.requireNonNull(choiceRootsSha256, "choice roots");
            // An empty input returns NONE without building a set; a null input throws first.
            return choiceRootsSha256.isEmpty() ? NONE : new RouteChoiceExclusions(choiceRootsSha256);
        }

        public static RouteChoiceExclusions excluding(
                RoadCorridorPlanner.Plan first, RoadCorridorPlanner.Plan... remaining) {
            Objects.requireNonNull(first, "first excluded plan");
            Objects.requireNonNull(remaining, "remaining excluded plans");
            // The remaining plans plus first must not exceed the cap: 4095 remaining gives 4096
            // roots and passes, while 4096 remaining throws.
            if (remaining.length >= MAXIMUM_CHOICES)
                throw new IllegalArgumentException("Route-choice exclusion budget exceeded");
            List<String> roots = new ArrayList<>(remaining.length + 1);
            roots.add(choiceRootSha256(first));
            for (RoadCorridorPlanner.Plan plan : remaining) roots.add(choiceRootSha256(plan));
            return new RouteChoiceExclusions(roots);
        }

        /** Returns the same instance for an already-excluded equal route choice. */
        public RouteChoiceExclusions with(RoadCorridorPlanner.Plan plan) {
            // Hashes the plan first. A root already present returns this; otherwise a new set is
            // built with one more root, and this throws only when the set is already full.
            String root = choiceRootSha256(plan);
            if (excludesChoiceRoot(root)) return this;
            if (choiceRootsSha256.size() >= MAXIMUM_CHOICES)
                throw new IllegalArgumentException("Route-choice exclusion budget exceeded");
            List<String> roots = new ArrayList<>(choiceRootsSha256);
            roots.add(root);
            return new RouteChoiceExclusions(roots);
        }

        public boolean excludes(RoadCorridorPlanner.Plan plan) {
            return excludesChoiceRoot(choiceRootSha256(plan));
        }

        /**
         * Throws for a malformed root instead of returning false, then looks the root up by binary
         * search in the sorted list.
         */
        public boolean excludesChoiceRoot(String choiceRootSha256) {
            if (choiceRootSha256 == null || !choiceRootSha256.matches("[0-9a-f]{64}"))
                throw new IllegalArgumentException("Route-choice exclusion is not a canonical SHA-256 digest");
            return Collections.binarySearch(choiceRootsSha256, choiceRootSha256) >= 0;
        }

        public boolean isEmpty() {
            return choiceRootsSha256.isEmpty();
        }

        /**
         * Unmodifiable sorted list, as produced by List.copyOf.
         */
        public List<String> choiceRootsSha256() {
            return choiceRootsSha256;
        }

        /** Stable SHA-256 root of the complete immutable exclusion set. */
        public String bindingRootSha256() {
            return bindingRootSha256;
        }

        /** SHA-256 over the plan's candidate ID, variant, geometry, construction, spans and cost. */
        public static String choiceRootSha256(RoadCorridorPlanner.Plan plan) {
            // Each section is a label, then its element count, then its fields, with doubles in
            // exact hex form. The labels and counts keep the entries of one section from being
            // read as part of the next.
            Objects.requireNonNull(plan, "route plan");
            return digest(digest -> {
                put(digest, "dtc-cities:local-road-route-choice:v1");
                // A null candidate ID or variant throws NullPointerException naming the field,
                // instead of hashing the text null.
                put(digest, Objects.requireNonNull(plan.candidateId(), "candidate ID"));
                put(digest, Objects.requireNonNull(plan.variant(), "variant").name());
                put(digest, "centerline");
                put(digest, Integer.toString(plan.centerline().size()));
                for (RoadCorridorPlanner.Point point : plan.centerline()) {
                    Objects.requireNonNull(point, "centerline point");
                    put(digest, canonicalDouble(point.x()));
                    put(digest, canonicalDouble(point.surfaceY()));
                    put(digest, canonicalDouble(point.z()));
                }
                put(digest, "surfaces");
                put(digest, Integer.toString(plan.surfaces().size()));
                for (RoadCorridorPlanner.Surface surface : plan.surfaces()) {
                    Objects.requireNonNull(surface, "road surface");
                    put(digest, Integer.toString(surface.x()));
                    put(digest, Integer.toString(surface.z()));
                    put(digest, canonicalDouble(surface.surfaceY()));
                    put(digest, surface.segment().name());
                }
                put(digest, "interventions");
                put(digest, Integer.toString(plan.interventions().size()));
                for (RoadCorridorPlanner.Intervention intervention : plan.interventions()) {
                    Objects.requireNonNull(intervention, "road intervention");
                    put(digest, Integer.toString(intervention.x()));
                    put(digest, Integer.toString(intervention.minY()));
                    put(digest, Integer.toString(intervention.maxY()));
                    put(digest, Integer.toString(intervention.z()));
                    put(digest, intervention.action().name());
                }
                put(digest, "protections");
                put(digest, Integer.toString(plan.protections().size()));
                for (RoadCorridorPlanner.Protection protection : plan.protections()) {
                    Objects.requireNonNull(protection, "road protection");
                    put(digest, Integer.toString(protection.x()));
                    put(digest, Integer.toString(protection.minY()));
                    put(digest, Integer.toString(protection.maxY()));
                    put(digest, Integer.toString(protection.z()));
                    put(digest, protection.kind().name());
                }
                put(digest, "spans");
                put(digest, Integer.toString(plan.spans().size()));
                for (RoadCorridorPlanner.Span span : plan.spans()) {
                    Objects.requireNonNull(span, "road span");
                    put(digest, span.segment().name());
                    put(digest, Integer.toString(span.firstStation()));
                    put(digest, Integer.toString(span.lastStation()));
                    put(digest, Integer.toString(span.entryConnection()));
                    put(digest, Integer.toString(span.exitConnection()));
                    put(digest, canonicalDouble(span.length()));
                }
                put(digest, "cost");
                put(digest, canonicalDouble(plan.cost()));
            });
        }

        /**
         * Compares only the sorted roots; the binding root is derived from them, so it matches
         * whenever they match.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof RouteChoiceExclusions exclusions
                    && choiceRootsSha256.equals(exclusions.choiceRootsSha256);
        }

        @Override
        public int hashCode() {
            return choiceRootsSha256.hashCode();
        }

        @Override
        public String toString() {
            return "RouteChoiceExclusions[choiceRootsSha256=" + choiceRootsSha256
                    + ", bindingRootSha256=" + bindingRootSha256 + "]";
        }

        @FunctionalInterface
        private interface DigestWriter {
            void write(MessageDigest digest);
        }

        /**
         * Runs the writer on a fresh SHA-256 instance and returns lowercase hex, the same
         * 64-character form the constructor accepts for roots.
         */
        private static String digest(DigestWriter writer) {
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                writer.write(digest);
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException exception) {
                // Every Java platform must provide SHA-256, so this turns the checked exception
                // into an unchecked one.
                throw new IllegalStateException(exception);
            }
        }

        /**
         * UTF-8 text followed by a zero byte, so the field pairs ab, c and a, bc hash differently.
         */
        private static void put(MessageDigest digest, String value) {
            digest.update(value.getBytes(java.nio.charset.StandardCharsets.UTF_8));
            digest.update((byte) 0);
        }

        /**
         * Maps both zeros to one text because -0.0 == 0.0; other values use Double.toHexString,
         * which keeps every bit.
         */
        private static String canonicalDouble(double value) {
            return value == 0.0D ? "0x0.0p0" : Double.toHexString(value);
        }
    }

    /** Search diagnostics and the optional validated corridor. */
    public static final class Result {
        /**
         * plan is derived from validatedPlan, so the two are either both present or both empty.
         */
        private final java.util.Optional<RoadCorridorPlanner.Plan> plan;
        private final java.util.Optional<RoadCorridorPlanner.ValidatedPlan> validatedPlan;
        private final List<RoadCorridorPlanner.Failure> failures;
        private final DecisionTrace decisionTrace;
        private final int expansions;
        private final int queuedStates;
        private final int candidatesEvaluated;
        private final int columnReads;
        private final int cellReads;

        /**
         * A null checked value means no corridor. The failures are copied so the search's list can
         * keep growing without changing this result.
         */
        private Result(Checked checked, List<RoadCorridorPlanner.Failure> failures,
                       DecisionTrace decisionTrace, int expansions, int queuedStates,
                       int candidatesEvaluated, int columnReads, int cellReads) {
            this.validatedPlan = checked == null
                    ? java.util.Optional.empty()
                    : java.util.Optional.of(checked.receipt());
            this.plan = validatedPlan.map(RoadCorridorPlanner.ValidatedPlan::plan);
            this.failures = List.copyOf(failures);
            this.decisionTrace = Objects.requireNonNull(decisionTrace);
            this.expansions = expansions;
            this.queuedStates = queuedStates;
            this.candidatesEvaluated = candidatesEvaluated;
            this.columnReads = columnReads;
            this.cellReads = cellReads;
        }

        /** The shared-validated corridor plan when one exists. */
        public java.util.Optional<RoadCorridorPlanner.Plan> plan() {
            return plan;
        }

        /** The shared-validation receipt for the optional corridor. */
        public java.util.Optional<RoadCorridorPlanner.ValidatedPlan> validatedPlan() {
            return validatedPlan;
        }

        public List<RoadCorridorPlanner.Failure> failures() {
            return failures;
        }

        /** Prioritized evidence for contour, switchback, tunnel, and bridge. */
        public DecisionTrace decisionTrace() {
            return decisionTrace;
        }

        /** SHA-256 validation root of the validated plan, when one exists. */
        public java.util.Optional<String> validationRootSha256() {
            return validatedPlan.map(RoadCorridorPlanner.ValidatedPlan::validationRootSha256);
        }

        public int expansions() {
            return expansions;
        }

        public int queuedStates() {
            return queuedStates;
        }

        public int candidatesEvaluated() {
            return candidatesEvaluated;
        }

        public int columnReads() {
            return columnReads;
        }

        public int cellReads() {
            return cellReads;
        }

        /**
         * Depends only on the receipt, not on failures; a validated result can still list failures
         * from earlier rejected candidates.
         */
        public Outcome outcome() {
            return validatedPlan.isPresent() ? Outcome.VALIDATED_CORRIDOR : Outcome.REJECTED;
        }

        /** Always true: the router never commits a result. */
        public boolean provisionalOnly() {
            return true;
        }

        /**
         * Compares the plan, the failures, the trace, the validation root taken from the receipt,
         * and all five counters.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Result result
                    && plan.equals(result.plan)
                    && failures.equals(result.failures)
                    && decisionTrace.equals(result.decisionTrace)
                    && validationRootSha256().equals(result.validationRootSha256())
                    && expansions == result.expansions
                    && queuedStates == result.queuedStates
                    && candidatesEvaluated == result.candidatesEvaluated
                    && columnReads == result.columnReads
                    && cellReads == result.cellReads;
        }

        @Override
        public int hashCode() {
            return Objects.hash(
                    plan, failures, decisionTrace, validationRootSha256(), expansions, queuedStates,
                    candidatesEvaluated, columnReads, cellReads);
        }

        @Override
        public String toString() {
            return "Result[plan=" + plan + ", failures=" + failures + ", decisionTrace=" + decisionTrace
                    + ", expansions=" + expansions + ", queuedStates=" + queuedStates
                    + ", candidatesEvaluated=" + candidatesEvaluated + ", columnReads=" + columnReads
                    + ", cellReads=" + cellReads + "]";
        }
    }

    /**
     * Routes with no excluded route choices.
     */
    public static Result route(
            Request request, RoadCorridorPlanner.TerrainProbe probe,
            RoadCorridorPlanner.AccessPolicy access, RouterPolicy policy) {
        return route(request, probe, access, policy, RouteChoiceExclusions.none());
    }

    /**
     * Returns a zero-count result when the landing runs exceed the corridor limits, and a
     * TERMINAL_CONTEXT trace when the snapshot root cannot be built. Otherwise it tries the
     * natural stages, then tunnel and bridge, recording one attempt per stage.
     */
    public static Result route(
            Request request, RoadCorridorPlanner.TerrainProbe probe,
            RoadCorridorPlanner.AccessPolicy access, RouterPolicy policy,
            RouteChoiceExclusions routeChoiceExclusions) {
        Objects.requireNonNull(request);
        Objects.requireNonNull(probe);
        Objects.requireNonNull(access);
        Objects.requireNonNull(policy);
        Objects.requireNonNull(routeChoiceExclusions);
        // The same landing value is checked here and then passed into every planner call.
        RoadCorridorPlanner.EndpointConstructionLanding landing =
                new RoadCorridorPlanner.EndpointConstructionLanding(
                        request.startLandingRun(), request.endLandingRun());
        // Checked before any survey is built, so this rejection reads no terrain and reports zero
        // for every counter.
        if (!RoadCorridorPlanner.endpointConstructionLandingWithinLimits(
                landing, policy.corridorLimits())) {
            String reason = "ENDPOINT_CONSTRUCTION_LANDING_BUDGET";
            // terminal with an empty list and CONTOUR records CONTOUR as TERMINAL_BUDGET and the
            // other three stages as NOT_ATTEMPTED with reason TERMINAL_BUDGET.
            return new Result(
                    null, List.of(new RoadCorridorPlanner.Failure(request.id(), reason)),
                    terminal(List.of(), Variant.CONTOUR, reason), 0, 0, 0, 0, 0);
        }
        // The snapshot serves as both terrain probe and access policy for the planner, so every
        // read counted in the result goes through its caches.
        Snapshot survey = new Snapshot(request, probe, access, policy, routeChoiceExclusions);
        Search search = new Search(request, survey, policy, landing, routeChoiceExclusions);
        List<DecisionAttempt> attempts = new ArrayList<>();
        // Without a root no planner call is made, and every counter stays zero because the
        // Snapshot constructor reads no terrain.
        if (!survey.bound()) {
            search.failures.add(new RoadCorridorPlanner.Failure(request.id(), "UNBOUND_VALIDATION_CONTEXT"));
            attempts.add(attempt(Variant.CONTOUR, AttemptOutcome.TERMINAL_CONTEXT, "UNBOUND_VALIDATION_CONTEXT"));
            return search.result(null, complete(attempts, "TERMINAL_CONTEXT"));
        }

        // Only HardLimit is caught; it can come from the natural search or from an engineered
        // validation.
        try {
            Checked natural = search.natural();
            if (natural != null) {
                // A natural result labelled SWITCHBACK only comes from the deferred switchbacks,
                // after every contour try failed. CONTOUR is therefore recorded as exhausted
                // before SWITCHBACK is recorded as accepted.
                if (natural.plan().variant() == Variant.CONTOUR) {
                    attempts.add(attempt(Variant.CONTOUR, AttemptOutcome.ACCEPTED, "VALIDATED_CONTOUR"));
                } else {
                    // The reason separates a stop caused by candidate allocation from a search
                    // that simply found nothing.
                    attempts.add(attempt(Variant.CONTOUR, AttemptOutcome.EXHAUSTED,
                            search.naturalAllocationReached()
                                    ? "NATURAL_CANDIDATE_ALLOCATION_EXHAUSTED" : "NO_VALID_CONTOUR"));
                    attempts.add(attempt(Variant.SWITCHBACK, AttemptOutcome.ACCEPTED, "VALIDATED_SWITCHBACK"));
                }
                return search.result(natural, complete(attempts, "EARLIER_STAGE_ACCEPTED"));
            }

            // Both natural stages share one search, so a null natural result exhausts both with
            // the same allocation test.
            attempts.add(attempt(Variant.CONTOUR, AttemptOutcome.EXHAUSTED,
                    search.naturalAllocationReached() ? "NATURAL_CANDIDATE_ALLOCATION_EXHAUSTED" : "NO_VALID_CONTOUR"));
            attempts.add(attempt(Variant.SWITCHBACK, AttemptOutcome.EXHAUSTED,
                    search.naturalAllocationReached() ? "NATURAL_CANDIDATE_ALLOCATION_EXHAUSTED" : "NO_VALID_SWITCHBACK"));

            // Engineered stages validate the direct connection, tunnel first, then bridge.
            List<RoadCorridorPlanner.Point> engineered =
                    direct(request.connection(), policy.corridorLimits().maxSampleGap());
            // Both engineered stages validate the same straight centerline. semanticFailure then
            // requires tunnel spans without bridge spans for TUNNEL, and a bridge span for BRIDGE.
            for (Variant variant : ENGINEERED_STAGES) {
                // Set before validating, so a HardLimit thrown here is recorded against this
                // engineered stage.
                search.activeStage = variant;
                Validation validation = search.validate(new RoadCorridorPlanner.Candidate(
                        request.id() + "/fallback/" + variant.name().toLowerCase(), variant, engineered));
                if (validation.checked() != null) {
                    attempts.add(attempt(variant, AttemptOutcome.ACCEPTED, "VALIDATED_" + variant.name()));
                    return search.result(validation.checked(), complete(attempts, "EARLIER_STAGE_ACCEPTED"));
                }
                // A rejection is not terminal, so the loop goes on to BRIDGE after TUNNEL.
                attempts.add(attempt(variant, AttemptOutcome.REJECTED, validation.reason()));
            }
            // Both engineered stages were rejected, so every stage already has an entry and none
            // is filled in.
            return search.result(null, complete(attempts, "NO_FURTHER_STAGE"));
        } catch (HardLimit limit) {
            // The HardLimit message becomes both the failure reason and the trace reason. terminal
            // marks earlier stages that have no entry as exhausted.
            search.failures.add(new RoadCorridorPlanner.Failure(request.id(), limit.getMessage()));
            return search.result(null, terminal(attempts, search.activeStage, limit.getMessage()));
        }
    }

    /**
     * Mutable state of one routing run: the open queue, the best cost per quantized key, the
     * failures and the counters. A new instance is made for each call.
     */
    private static final class Search {
        final Request request;
        final Snapshot survey;
        final RouterPolicy policy;
        final RoadCorridorPlanner.EndpointConstructionLanding endpointConstructionLanding;
        final RouteChoiceExclusions routeChoiceExclusions;
        /**
         * Ordered by NODE_ORDER, which gives a deterministic total order.
         */
        final PriorityQueue<Node> open =
                new PriorityQueue<>(NODE_ORDER);
        /**
         * Lowest cost seen for each quantized key. offer uses it to drop dominated states, and the
         * search loop uses it to skip stale queue entries.
         */
        final Map<Key, Double> best = new HashMap<>();
        final List<RoadCorridorPlanner.Failure> failures = new ArrayList<>();
        /**
         * expansions counts nodes actually expanded, queued counts nodes admitted to the queue,
         * and candidates counts validate calls.
         */
        int expansions;
        int queued;
        int candidates;
        /**
         * Numbers lattice candidates for their IDs, including deferred switchbacks that are never
         * validated.
         */
        int generatedCandidates;
        /**
         * Records that the lattice loop ended because no natural slot was left.
         */
        boolean naturalAllocationStopped;
        /**
         * Stage charged with any HardLimit; route and natural update it as the stage changes.
         */
        Variant activeStage = Variant.CONTOUR;

        Search(Request request, Snapshot survey, RouterPolicy policy,
               RoadCorridorPlanner.EndpointConstructionLanding endpointConstructionLanding,
               RouteChoiceExclusions routeChoiceExclusions) {
            this.request = request;
            this.survey = survey;
            this.policy = policy;
            this.endpointConstructionLanding = Objects.requireNonNull(
                    endpointConstructionLanding, "endpoint construction landing");
            this.routeChoiceExclusions = Objects.requireNonNull(
                    routeChoiceExclusions, "route-choice exclusions");
        }

        /**
         * Holds back the last two evaluations for tunnel and bridge: with 10 evaluations, the
         * natural stages may use at most 8.
         */
        int naturalCandidateLimit() {
            return policy.maxCandidateEvaluations() - ENGINEERED_STAGES.size();
        }

        /**
         * True when the loop stopped for lack of slots, or when validations alone used up the
         * natural share.
         */
        boolean naturalAllocationReached() {
            return naturalAllocationStopped || candidates >= naturalCandidateLimit();
        }

        /**
         * Counts deferred switchbacks as already used, so each collected switchback can still be
         * validated later within the natural share. With a limit of 8, 5 validated and 2 pending,
         * one slot remains.
         */
        boolean naturalSlotAvailable(List<RoadCorridorPlanner.Candidate> pending) {
            return candidates + pending.size() < naturalCandidateLimit();
        }

        /**
         * Tries a direct line and bows for close endpoints, then a best-first lattice search that
         * validates contours at once and collects switchbacks. It then makes one recovery direct
         * try and validates the collected switchbacks in order, returning null when none
         * validates.
         */
        Checked natural() {
            RoadCorridorPlanner.Point start = request.connection().start();
            RoadCorridorPlanner.Point target = request.connection().end();
            List<RoadCorridorPlanner.Candidate> switchbacks = new ArrayList<>();
            activeStage = Variant.CONTOUR;

            // Horizontal distance only; height is handled by each candidate's profile.
            double distance = StrictMath.hypot(target.x() - start.x(), target.z() - start.z());
            // Endpoints within two corridor widths first try the straight
            // connection before the lattice search.
            if (distance <= Math.multiplyExact(2, policy.corridorLimits().totalWidth()) + 1.0e-9D) {
                Validation direct = validate(new RoadCorridorPlanner.Candidate(
                        request.id() + "/natural/direct", Variant.CONTOUR,
                        direct(request.connection(), policy.corridorLimits().maxSampleGap())));
                // A validated direct line ends the natural stage before any lattice state is
                // queued.
                if (direct.checked() != null) {
                    return direct.checked();
                }
                // Then up to two pairs of short left and right bows are tried.
                int bowCount = distance < 1.0e-7D ? 0
                        : StrictMath.min(2, StrictMath.max(
                                0, (policy.maxCandidateEvaluations() - candidates - 3) / 2));
                // Same radius the lattice uses for its curved primitives: with minCurveRadius 8,
                // maxCurveChange 0.25 and a sample gap of 1 it is max(12, 6) = 12.
                double preferredRadius = StrictMath.max(policy.corridorLimits().minCurveRadius() * 1.5,
                        1.5D / (policy.corridorLimits().maxCurveChange()
                                * StrictMath.min(1.0, policy.corridorLimits().maxSampleGap())));
                // bowCount keeps three evaluations in reserve beyond the bows. With 10 evaluations
                // and one used by the direct try, (10 - 1 - 3) / 2 = 3, capped to 2 bows, which
                // gives four bow candidates; coincident endpoints get no bows.
                for (int bow = 0; bow < bowCount; bow++) {
                    // A radius of at least 0.55 times the distance keeps the ratio baseline / (2 *
                    // radius) in shortBow at most 1 / 1.1, so its arcsine is defined. The first
                    // bow uses the preferred radius and the second a tighter 1.1 times the
                    // minimum.
                    double radius = StrictMath.max(
                            distance * 0.55D,
                            bow == 0 ? preferredRadius : policy.corridorLimits().minCurveRadius() * 1.1D);
                    // Left bow first, then right; the first one to validate is returned.
                    for (int sign : new int[] {1, -1}) {
                        Validation side = validate(new RoadCorridorPlanner.Candidate(
                                request.id() + "/natural/bow_" + bow + (sign > 0 ? "_left" : "_right"),
                                Variant.CONTOUR, shortBow(start, target, radius, sign)));
                        if (side.checked() != null) return side.checked();
                    }
                }
            }
            // Skips the lattice when the direct and bow tries have used up the natural share.
            if (naturalAllocationReached()) return null;

            // Goal bearing from start to end, in the same atan2 convention as headingAngle.
            double goal = StrictMath.atan2(target.z() - start.z(), target.x() - start.x());
            // Seeds one state per heading and grade band, all at the start point. For example, 16
            // headings and 2 grade bands give 16 * 5 = 80 seeds, each with a distinct key and each
            // counted against the queue budget.
            for (int heading = 0; heading < policy.headings(); heading++) {
                for (int gradeBand = -policy.gradeBands(); gradeBand <= policy.gradeBands(); gradeBand++) {
                    // Seeds that face away from the goal start with a cost equal to their angular
                    // distance times the turning penalty, so seeds facing the goal are expanded
                    // first.
                    double heuristic = angleDistance(headingAngle(heading, policy.headings()), goal)
                            * policy.turningPenalty();
                    // A seed has no parent and no leg, which is where candidate() stops walking
                    // back.
                    offer(new Node(
                            start.x(), start.surfaceY(), start.z(), heading, gradeBand,
                            heuristic, heuristic(start.x(), start.surfaceY(), start.z()), null, null, queued));
                }
            }

            // Runs until the queue empties, a hard limit throws, a candidate validates, or no
            // natural slot is left.
            while (!open.isEmpty() && naturalSlotAvailable(switchbacks)) {
                // Each expansion is counted against the hard expansion budget.
                if (expansions >= policy.maxExpansions()) throw new HardLimit("EXPANSION_BUDGET");
                Node current = open.remove();
                // A popped state whose cost exceeds the best recorded for its key was superseded
                // after it was queued; it is dropped without counting as an expansion.
                Double optimum = best.get(key(current));
                if (optimum != null && current.cost > optimum + 1.0e-9D) continue;
                expansions++;

                // A state already at the target, within 1e-7 horizontally and in height, becomes a
                // candidate with an empty closing leg.
                if (StrictMath.hypot(target.x() - current.x, target.z() - current.z) < 1.0e-7D
                        && StrictMath.abs(target.surfaceY() - current.y) < 1.0e-7D) {
                    Checked checked = considerNatural(
                            candidate(current, new Leg(
                                    List.of(), 0.0D, headingAngle(current.heading, policy.headings()),
                                    headingAngle(current.heading, policy.headings()))),
                            switchbacks);
                    if (checked != null) {
                        return checked;
                    }
                }
                // Checked again because considerNatural may have used or reserved the last slot.
                if (!naturalSlotAvailable(switchbacks)) break;
                // Tries to close on the target from this state with one straight or circular leg.
                Leg terminal = connector(current, request.connection().end());
                // Only connectors whose corridor passes the column, cut, fill and write checks
                // become candidates.
                if (terminal != null && acceptable(terminal)) {
                    Checked checked = considerNatural(candidate(current, terminal), switchbacks);
                    if (checked != null) {
                        return checked;
                    }
                }
                if (!naturalSlotAvailable(switchbacks)) break;

                // Expand every turn direction combined with every grade-band step.
                for (int curve = -1; curve <= 1; curve++) {
                    for (int nextGrade = -1; nextGrade <= 1; nextGrade++) {
                        // The grade index moves by at most one band per leg, which limits the
                        // grade change between legs.
                        int gradeIndex = current.grade + nextGrade;
                        // Skips steps outside the configured bands.
                        if (StrictMath.abs(gradeIndex) > policy.gradeBands()) continue;
                        Leg leg = primitive(current, curve, gradeIndex);
                        if (!acceptable(leg)) continue;
                        RoadCorridorPlanner.Point end = leg.points.getLast();
                        // Edge cost adds the leg length, the average height mismatch with the
                        // ground and one turning penalty per curved leg.
                        double edgeCost = terrainCost(leg)
                                + StrictMath.abs(curve) * policy.turningPenalty();
                        // The new heading index advances by the curve and wraps into 0 to headings
                        // - 1; order takes the current queued count, used for tie-breaking.
                        offer(new Node(
                                end.x(), end.surfaceY(), end.z(), wrap(current.heading + curve, policy.headings()),
                                gradeIndex, current.cost + leg.length + edgeCost,
                                heuristic(end.x(), end.surfaceY(), end.z()), current, leg, queued));
                    }
                }
            }
            // Recorded so route can report allocation exhaustion even when deferred switchbacks
            // reserved the last slots.
            naturalAllocationStopped = !naturalSlotAvailable(switchbacks);

            // Upper distance for the recovery try: two corridor widths plus one primitive length.
            double directDebtLength = Math.multiplyExact(2, policy.corridorLimits().totalWidth())
                    + policy.primitiveLength();
            // Runs only when no candidate was evaluated at all, a slot remains, and the distance
            // lies just past the early-direct range. For width 5 and primitive length 8 that means
            // above 10 and at most 18.
            if (candidates == 0 && naturalSlotAvailable(switchbacks)
                    && distance > Math.multiplyExact(2, policy.corridorLimits().totalWidth()) + 1.0e-9D
                    && distance <= directDebtLength + 1.0e-9D) {
                // When nothing was evaluated and the endpoints lie within one
                // primitive beyond two corridor widths, try the straight
                // connection once.
                Validation debt = validate(new RoadCorridorPlanner.Candidate(
                        request.id() + "/natural/recovery_direct", Variant.CONTOUR,
                        direct(request.connection(), policy.corridorLimits().maxSampleGap())));
                if (debt.checked() != null) {
                    return debt.checked();
                }
            }

            // Moves the stage charged with hard limits to SWITCHBACK before the deferred
            // switchbacks are validated.
            activeStage = Variant.SWITCHBACK;
            // Validated in the order they were found, which follows the deterministic queue order.
            for (RoadCorridorPlanner.Candidate candidate : switchbacks)
                {
                    Validation validation = validate(candidate);
                    if (validation.checked() != null) {
                        return validation.checked();
                    }
                }
            // Every natural try failed.
            return null;
        }

        /**
         * Builds a circular arc from start to target that bulges to one side, with height
         * interpolated linearly; the first and last points are the exact endpoints.
         */
        List<RoadCorridorPlanner.Point> shortBow(
                RoadCorridorPlanner.Point start, RoadCorridorPlanner.Point target,
                double radius, int sign) {
            double dx = target.x() - start.x();
            double dz = target.z() - start.z();
            double baseline = StrictMath.hypot(dx, dz);
            // Half the central angle subtended by the chord, so the arc length is 2 * radius *
            // half.
            double half = StrictMath.asin(baseline / (2.0D * radius));
            // At most one unit of arc per step. A chord of 6 with radius 12 gives half =
            // asin(0.25) ≈ 0.253 and an arc of about 6.06, so 7 steps and 8 points.
            int stations = (int) StrictMath.ceil(
                    (2.0D * radius * half)
                            / StrictMath.min(1.0, policy.corridorLimits().maxSampleGap()));
            // Counts both endpoints, and is checked before any point is made.
            if (stations + 1 > policy.corridorLimits().maxStations()) throw new HardLimit("STATION_BUDGET");
            // Distance from the chord midpoint to the circle's center.
            double center = StrictMath.sqrt(radius * radius - baseline * baseline / 4.0D);
            List<RoadCorridorPlanner.Point> points = new ArrayList<>(stations + 1);
            points.add(start);
            for (int index = 1; index < stations; index++) {
                double progress = (double) index / stations;
                // Sweeps from -half to +half as progress goes from 0 to 1.
                double angle = (2.0D * progress - 1.0D) * half;
                // Position along the chord: 0 at the start and baseline at the target.
                double chord = baseline / 2.0D + radius * StrictMath.sin(angle);
                // Offset from the chord: zero at both ends and largest, radius - center, in the
                // middle; sign picks the side.
                double normal = sign * (radius * StrictMath.cos(angle) - center);
                // Rotates the chord and offset values into world axes using the unit direction
                // (dx, dz) / baseline and its perpendicular.
                points.add(new RoadCorridorPlanner.Point(
                        start.x() + (chord * dx - normal * dz) / baseline,
                        start.surfaceY() + progress * (target.surfaceY() - start.surfaceY()),
                        start.z() + (chord * dz + normal * dx) / baseline));
            }
            points.add(target);
            return List.copyOf(points);
        }

        /** Contours are validated immediately; switchbacks are deferred until the search ends. */
        Checked considerNatural(RoadCorridorPlanner.Candidate candidate,
                                List<RoadCorridorPlanner.Candidate> switchbacks) {
            // A switchback is kept only while a slot is free; otherwise it is dropped and the
            // search continues.
            if (candidate.variant() == Variant.SWITCHBACK) {
                if (naturalSlotAvailable(switchbacks)) {
                    switchbacks.add(candidate);
                }
                return null;
            }
            // A contour uses a validation slot at once; a failure returns null so the search goes
            // on.
            Validation validation = validate(candidate);
            return validation.checked();
        }

        /**
         * Admits a state unless the same quantized key already has a cost no more than 1e-9 above
         * it; the queue budget is checked only for admitted states.
         */
        void offer(Node candidate) {
            Key key = key(candidate);
            Double optimum = best.get(key);
            // For equal keys with 10 recorded, a new cost of 10 is dropped, while 9.5 replaces it
            // and is queued; the older entry stays in the queue as stale.
            if (optimum != null && optimum <= candidate.cost + 1.0e-9D) return;
            if (queued >= policy.maxQueuedStates()) throw new HardLimit("QUEUE_BUDGET");
            best.put(key, candidate.cost);
            open.add(candidate);
            // queued never decreases, so it also serves as the insertion order of the next node.
            queued++;
        }

        /**
         * Rebuilds the centerline from the request start through every leg on the parent chain,
         * then the closing leg, and labels it by its shape.
         */
        RoadCorridorPlanner.Candidate candidate(Node terminal, Leg terminalLeg) {
            List<Leg> reversed = new ArrayList<>();
            // Walks back until a seed, which has no leg; the legs come out last first.
            for (Node node = terminal; node != null && node.leg != null; node = node.parent)
                reversed.add(node.leg);
            List<RoadCorridorPlanner.Point> points = new ArrayList<>();
            // Legs leave out their start point, so the route start is added once here.
            points.add(request.connection().start());
            for (int index = reversed.size() - 1; index >= 0; index--)
                append(points, reversed.get(index).points);
            append(points, terminalLeg.points);
            // The label comes from the geometry, not from the search, so a path that folds back is
            // deferred as a switchback.
            Variant variant = classifyNaturalGeometry(points, policy.corridorLimits());
            return new RoadCorridorPlanner.Candidate(
                    request.id() + "/natural/" + (generatedCandidates++), variant, points);
        }

        /**
         * Spends one evaluation, applies the landing runs, and asks the shared planner to choose
         * among this one candidate. The plan must then match the stage and must not be excluded.
         * The reason is the first failure this call added, or NO_VALID_PLAN.
         */
        Validation validate(RoadCorridorPlanner.Candidate candidate) {
            // This total cap includes the two engineered evaluations that the natural limit holds
            // back.
            if (candidates >= policy.maxCandidateEvaluations()) {
                throw new HardLimit("CANDIDATE_BUDGET");
            }
            // Counted before any work, so a candidate rejected for its landing runs still uses an
            // evaluation.
            candidates++;
            // Marks where this call's failures begin in the shared list.
            int priorFailures = failures.size();
            RoadCorridorPlanner.Candidate validationCandidate = withEndpointLandings(
                    candidate, request.startLandingRun(), request.endLandingRun(), policy.corridorLimits().maxStations());
            if (validationCandidate == null) {
                String reason = "ENDPOINT_LANDING_RUN";
                failures.add(new RoadCorridorPlanner.Failure(request.id(), reason));
                return new Validation(null, reason);
            }
            // The snapshot is passed as both terrain and access, so every read the planner makes
            // is cached and counted.
            RoadCorridorPlanner.Result result = RoadCorridorPlanner.choose(
                    request.connection(), List.of(validationCandidate), survey, survey,
                    policy.corridorLimits(), endpointConstructionLanding);
            failures.addAll(result.failures());
            RoadCorridorPlanner.ValidatedPlan validated = result.validatedPlan().orElse(null);
            if (validated != null) {
                // A receipt still fails when its spans or its shape disagree with the variant it
                // was checked as.
                String semantic = semanticFailure(validationCandidate.variant(), validated.plan(), policy.corridorLimits());
                if (semantic == null) {
                    // An excluded choice becomes a failure, so the search keeps looking for a
                    // different plan.
                    if (routeChoiceExclusions.excludes(validated.plan())) {
                        failures.add(new RoadCorridorPlanner.Failure(
                                validationCandidate.id(), "NETWORK_FINITE_RETAINING_FEEDBACK"));
                    } else {
                        return new Validation(
                                new Checked(validated), "VALIDATED_" + validationCandidate.variant().name());
                    }
                } else {
                    failures.add(new RoadCorridorPlanner.Failure(validationCandidate.id(), semantic));
                }
            } else if (result.plan().isPresent() && result.failures().isEmpty()) {
                // A plan with no receipt and no failure is reported as an unbound context.
                failures.add(new RoadCorridorPlanner.Failure(
                        validationCandidate.id(), "UNBOUND_VALIDATION_CONTEXT"));
            }
            // Takes the first new failure, so the trace names the earliest cause.
            String reason = failures.size() > priorFailures
                    ? failures.get(priorFailures).reason() : "NO_VALID_PLAN";
            return new Validation(null, reason);
        }

        /**
         * Quick corridor test during search. At each centerline point, every lane column must be
         * readable and known, and free of fluid unless fill is enabled. Its cut and fill must be
         * within limits, and every cell in its working height range must be writable.
         */
        boolean acceptable(Leg leg) {
            for (int index = 0; index < leg.points.size(); index++) {
                RoadCorridorPlanner.Point point = leg.points.get(index);
                // Heading at this point, interpolated along the leg.
                double heading = leg.headingAt(index);
                // A throwaway surface at (0, 0), used only for its bodyY and isLowerSlab values at
                // this surfaceY.
                RoadCorridorPlanner.Surface trial = new RoadCorridorPlanner.Surface(
                        0, 0, point.surfaceY(), RoadCorridorPlanner.Segment.SURFACE);
                int bodyY = trial.bodyY();
                int width = policy.corridorLimits().totalWidth();
                for (int lane = 0; lane < width; lane++) {
                    // Lane offsets are centered on the line: width 3 gives -1, 0, 1, and width 4
                    // gives -1.5, -0.5, 0.5, 1.5.
                    double offset = lane - (width - 1) / 2.0D;
                    // Offsets along the heading's perpendicular (-sin, cos), then floors to a
                    // column.
                    int x = floor(point.x() - StrictMath.sin(heading) * offset);
                    int z = floor(point.z() + StrictMath.cos(heading) * offset);
                    RoadCorridorPlanner.Column column = survey.optionalColumn(x, z);
                    // A missing, out-of-bounds or unreadable column, or one with an unknown
                    // feature, rejects the leg.
                    if (column == null || column.feature() == RoadCorridorPlanner.Feature.UNKNOWN) {
                        return false;
                    }
                    // Without fill, any fluid top other than Integer.MIN_VALUE rejects the column.
                    if (!policy.corridorLimits().fillLimits().enabled()
                            && column.fluidTopY() != Integer.MIN_VALUE) {
                        return false;
                    }
                    // A lower slab needs one more block of cut: ground 70 and body 68 give a cut
                    // of 2, or 3 for a lower slab.
                    int cut = column.groundY() - bodyY + (trial.isLowerSlab() ? 1 : 0);
                    int fill = bodyY - column.groundY();
                    if (cut > policy.corridorLimits().maxOpenCutDepth()
                            || fill > policy.corridorLimits().maximumSurfaceFillDepth()) {
                        return false;
                    }
                    // With fill enabled, the range starts at the lower of one above ground and the
                    // body. Otherwise it reaches foundationDepth below the lower of ground and
                    // body - 1: ground 64, body 66 and depth 3 give 64 - 3 + 1 = 62.
                    int minY = policy.corridorLimits().fillLimits().enabled()
                            ? StrictMath.min(column.groundY() + 1, bodyY)
                            : StrictMath.min(column.groundY(), bodyY - 1)
                                    - policy.corridorLimits().foundationDepth()
                                    + 1;
                    // The top covers the higher of the ground and the body plus clearance.
                    int maxY = StrictMath.max(column.groundY(), bodyY + policy.corridorLimits().clearance());
                    for (int y = minY; y <= maxY; y++) {
                        // Write checks go through the snapshot's access cache and do not use the
                        // cell read budget.
                        if (!survey.mayWriteCell(x, y, z)) return false;
                    }
                }
            }
            return true;
        }

        /**
         * Average absolute gap between profile height and ground over the readable samples, times
         * the terrain penalty. Gaps of 1 and 3 with penalty 0.5 give 2 * 0.5 = 1; no readable
         * samples give 0.
         */
        double terrainCost(Leg leg) {
            double total = 0.0D;
            int samples = 0;
            for (RoadCorridorPlanner.Point point : leg.points) {
                RoadCorridorPlanner.Column column = survey.optionalColumn(floor(point.x()), floor(point.z()));
                if (column != null) {
                    total += StrictMath.abs(point.surfaceY() - column.groundY());
                    samples++;
                }
            }
            return samples == 0 ? 0.0D : total / samples * policy.terrainPenalty();
        }

        /**
         * Builds one lattice step: a straight leg of primitiveLength, or an arc that turns by
         * exactly one heading step. Its height comes from the average of the old and new grades.
         */
        Leg primitive(Node current, int curve, int nextGrade) {
            double heading = headingAngle(current.heading, policy.headings());
            double length;
            double endX;
            double endZ;
            double endHeading;
            // Straight legs keep the heading.
            if (curve == 0) {
                length = policy.primitiveLength();
                endHeading = heading;
                endX = current.x + StrictMath.cos(heading) * length;
                endZ = current.z + StrictMath.sin(heading) * length;
            } else {
                // One heading index per curved step, so the new state's heading lands on the
                // lattice.
                double delta = curve * 2.0D * StrictMath.PI / policy.headings();
                double radius = StrictMath.max(
                        policy.corridorLimits().minCurveRadius() * 1.5D,
                        1.5D / (policy.corridorLimits().maxCurveChange()
                                * StrictMath.min(1.0, policy.corridorLimits().maxSampleGap())));
                // Arc length is turn angle times radius: 16 headings and radius 12 give π/8 * 12 ≈
                // 4.71.
                length = StrictMath.abs(delta) * radius;
                endHeading = heading + delta;
                // Arc endpoint about a center on the side chosen by curve, using the same formula
                // leg() uses for each sample.
                endX = current.x + curve * radius * (StrictMath.sin(endHeading) - StrictMath.sin(heading));
                endZ = current.z - curve * radius * (StrictMath.cos(endHeading) - StrictMath.cos(heading));
            }
            double startGrade = grade(current.grade);
            double endGrade = grade(nextGrade);
            // Trapezoid rule for a grade that changes linearly: grades 0.05 and 0.1 over 8 units
            // rise 0.075 * 8 = 0.6.
            double endY = current.y + (startGrade + endGrade) * 0.5D * length;
            return leg(
                    current.x, current.y, current.z, heading, endX, endY, endZ, endHeading,
                    length, curve != 0);
        }

        /**
         * Closes from a state to the target with a straight leg when it already points at the
         * target, otherwise with a circular arc tangent to the current heading. Returns null when
         * the target is too close, too far, too sharp or too steep.
         */
        Leg connector(Node current, RoadCorridorPlanner.Point target) {
            double dx = target.x() - current.x;
            double dz = target.z() - current.z;
            double distance = StrictMath.hypot(dx, dz);
            // Accepts distances from 0.1 up to 1.6 primitive lengths; with a primitive length of
            // 8, targets beyond 12.8 need further expansions.
            if (distance < 0.1D || distance > policy.primitiveLength() * 1.6D) return null;
            double bearing = StrictMath.atan2(dz, dx);
            double heading = headingAngle(current.heading, policy.headings());
            double turn = signedAngle(bearing - heading);
            boolean curved = StrictMath.abs(turn) > 1.0e-8D;
            if (curved) {
                // A chord leaving the tangent at angle turn ends an arc whose
                // heading changes by twice that angle.
                if (StrictMath.abs(turn) >= StrictMath.PI / 2.0D) return null;
                // A chord of length d at angle turn gives radius d / (2 sin turn): d = 10 and a
                // turn of 30 degrees give radius 10.
                double radius = StrictMath.abs(distance / (2.0D * StrictMath.sin(turn)));
                if (radius < policy.corridorLimits().minCurveRadius() * 1.5D) return null;
                // Replaces the chord length with the arc length, 10 * π/3 ≈ 10.47 in that example,
                // and the end heading becomes heading + 60 degrees.
                distance = radius * StrictMath.abs(2.0D * turn);
                bearing = heading + 2.0D * turn;
            }
            // The slope over the actual path length must stay within the maximum grade and within
            // the allowed change from the state's current grade.
            double slope = (target.surfaceY() - current.y) / distance;
            if (StrictMath.abs(slope) > policy.corridorLimits().maxGrade()
                    || StrictMath.abs(slope - grade(current.grade))
                            > policy.corridorLimits().maxGradeChange()) return null;
            // An arc starts at the state's heading and ends at its exit bearing; a straight leg
            // uses the bearing at both ends.
            return leg(
                    current.x, current.y, current.z, curved ? heading : bearing,
                    target.x(), target.surfaceY(), target.z(), bearing, distance, curved);
        }

        /**
         * Samples a leg at most one unit apart, leaving out its start and ending exactly on the
         * given end.
         */
        Leg leg(double startX, double startY, double startZ, double startHeading,
                double endX, double endY, double endZ, double endHeading, double length,
                boolean curved) {
            // At least one sample: a length of 4.2 with gap 2 gives ceil(4.2 / 1) = 5 samples.
            int splits = StrictMath.max(1, (int) StrictMath.ceil(
                    length / StrictMath.min(1.0, policy.corridorLimits().maxSampleGap())));
            List<RoadCorridorPlanner.Point> points = new ArrayList<>();
            if (!curved) {
                for (int index = 1; index <= splits; index++) {
                    double progress = index / (double) splits;
                    points.add(new RoadCorridorPlanner.Point(
                            startX + (endX - startX) * progress,
                            startY + (endY - startY) * progress,
                            startZ + (endZ - startZ) * progress));
                }
            } else {
                // Turn normalized to (-π, π]; the radius follows from length over turn, matching
                // the radius the caller used.
                double delta = signedAngle(endHeading - startHeading);
                double radius = length / StrictMath.abs(delta);
                // Sign picks the side of the center, so the samples follow the same arc formula as
                // primitive.
                int sign = delta < 0.0D ? -1 : 1;
                for (int index = 1; index <= splits; index++) {
                    double progress = index / (double) splits;
                    double heading = startHeading + delta * progress;
                    points.add(new RoadCorridorPlanner.Point(
                            startX + sign * radius * (StrictMath.sin(heading) - StrictMath.sin(startHeading)),
                            startY + (endY - startY) * progress,
                            startZ - sign * radius * (StrictMath.cos(heading) - StrictMath.cos(startHeading))));
                }
            }
            // Overwrites the last sample with the exact end, so rounding cannot leave a gap where
            // the next leg or the target starts.
            points.set(points.size() - 1, new RoadCorridorPlanner.Point(endX, endY, endZ));
            return new Leg(List.copyOf(points), length, startHeading, endHeading);
        }

        /**
         * Scales the band index linearly: with maxGrade 0.1 and 2 bands, indices -2 to 2 map to
         * -0.1 to 0.1 in steps of 0.05.
         */
        double grade(int gradeIndex) {
            return gradeIndex * policy.corridorLimits().maxGrade() / policy.gradeBands();
        }

        /**
         * Estimate of remaining distance: the larger of the horizontal distance and the horizontal
         * run needed to climb the height gap at maximum grade. A gap of 5 at grade 0.1 needs 50
         * even when only 20 remain horizontally.
         */
        double heuristic(double x, double y, double z) {
            RoadCorridorPlanner.Point target = request.connection().end();
            return StrictMath.max(
                    StrictMath.hypot(target.x() - x, target.z() - z),
                    StrictMath.abs(target.surfaceY() - y) / policy.corridorLimits().maxGrade());
        }

        /**
         * Quantizes position and height so nearby states share a key: with positionQuantum 0.5, x
         * = 3.2 rounds 6.4 to 6.
         */
        Key key(Node node) {
            return new Key(
                    Math.round(node.x / policy.positionQuantum()),
                    Math.round(node.z / policy.positionQuantum()),
                    Math.round(node.y / policy.heightQuantum()),
                    node.heading, node.grade);
        }

        /**
         * Takes the counters from the search and the snapshot at the moment of the call.
         */
        Result result(Checked checked, DecisionTrace trace) {
            return new Result(
                    checked, failures, trace, expansions, queued, candidates,
                    survey.columnReads, survey.cellReads);
        }
    }

    /**
     * Wraps a planner receipt, so only validated plans can become results.
     */
    private record Checked(RoadCorridorPlanner.ValidatedPlan receipt) {
        RoadCorridorPlanner.Plan plan() {
            return receipt.plan();
        }
    }
    /**
     * checked is null on failure, and reason then names the first cause.
     */
    private record Validation(Checked checked, String reason) {}
    /**
     * Ordered field by field in x, z, y, heading, grade, so NODE_ORDER can break ties by position
     * without depending on hashing.
     */
    private record Key(long x, long z, long y, int heading, int grade) implements Comparable<Key> {
        @Override
        public int compareTo(Key other) {
            int result = Long.compare(x, other.x);
            if (result == 0) result = Long.compare(z, other.z);
            if (result == 0) result = Long.compare(y, other.y);
            if (result == 0) result = Integer.compare(heading, other.heading);
            return result == 0 ? Integer.compare(grade, other.grade) : result;
        }
    }
    /**
     * A lattice state. parent and leg chain back to the seed, and order is the queued count when
     * the node was made.
     */
    private record Node(
            double x, double y, double z, int heading, int grade, double cost, double heuristic,
            Node parent, Leg leg, long order) {}
    /**
     * Leg samples leave out the start point; length is the path length, which is the arc length
     * for curves.
     */
    private record Leg(
            List<RoadCorridorPlanner.Point> points, double length, double startHeading,
            double endHeading) {
        /**
         * Heading at a sample, interpolated by the fraction of the leg that sample ends: with 4
         * samples and a turn of 0.4, sample 0 gets start + 0.1.
         */
        double headingAt(int index) {
            if (points.isEmpty()) return startHeading;
            double progress = (index + 1) / (double) points.size();
            return startHeading + signedAngle(endHeading - startHeading) * progress;
        }
    }

    /**
     * Lowest cost plus estimate first, then lowest cost, then position quantized to 1/1024 through
     * Key, then insertion order, so equal runs pop states in the same order.
     */
    private static final Comparator<Node> NODE_ORDER =
            Comparator.comparingDouble((Node node) -> node.cost + node.heuristic)
                    .thenComparingDouble(node -> node.cost)
                    .thenComparing(node -> new Key(
                            Math.round(node.x * 1024.0D), Math.round(node.z * 1024.0D),
                            Math.round(node.y * 1024.0D), node.heading, node.grade))
                    .thenComparingLong(node -> node.order);

    /** Caches terrain and access reads within the router's read budgets. */
    private static final class Snapshot implements
            RoadCorridorPlanner.BoundTerrainProbe,
            RoadCorridorPlanner.BoundNetworkUnionAccessPolicy {
        /**
         * Inputs captured at construction; the root is computed from them once.
         */
        final Bounds bounds;
        final RoadCorridorPlanner.TerrainProbe terrain;
        final RoadCorridorPlanner.AccessPolicy access;
        final RouterPolicy policy;
        final String requestId;
        final double startLandingRun;
        final double endLandingRun;
        final RouteChoiceExclusions routeChoiceExclusions;
        // Access decisions keep insertion order so the oldest entry is evicted
        // first once a cache reaches its limit.
        final Map<Xz, RoadCorridorPlanner.Column> columns = new HashMap<>();
        /**
         * Like the column cache, keeps every value read, so repeated reads of one cell use no
         * further budget.
         */
        final Map<Xyz, RoadCorridorPlanner.Cell> cells = new HashMap<>();
        /**
         * Permission answers from the access policy, with each cache capped at its matching read
         * limit.
         */
        final Map<Xz, Boolean> readableColumns = new LinkedHashMap<>();
        final Map<Xyz, Boolean> readableCells = new LinkedHashMap<>();
        final Map<Xyz, Boolean> writableCells = new LinkedHashMap<>();
        /**
         * The combined root, or null when the context cannot be bound.
         */
        final String root;
        /**
         * Distinct columns and cells fetched from the terrain, reported in the result.
         */
        int columnReads;
        int cellReads;

        /**
         * Snapshot with no route-choice exclusions.
         */
        Snapshot(Request request, RoadCorridorPlanner.TerrainProbe terrain,
                 RoadCorridorPlanner.AccessPolicy access, RouterPolicy policy) {
            this(request, terrain, access, policy, RouteChoiceExclusions.none());
        }

        Snapshot(Request request, RoadCorridorPlanner.TerrainProbe terrain,
                 RoadCorridorPlanner.AccessPolicy access, RouterPolicy policy,
                 RouteChoiceExclusions routeChoiceExclusions) {
            this.bounds = request.bounds();
            this.terrain = terrain;
            this.access = access;
            this.policy = policy;
            this.requestId = request.id();
            this.startLandingRun = request.startLandingRun();
            this.endLandingRun = request.endLandingRun();
            this.routeChoiceExclusions = Objects.requireNonNull(
                    routeChoiceExclusions, "route-choice exclusions");
            // Computed after every other field is set, because wrapperRoot reads them.
            this.root = wrapperRoot();
        }

        /**
         * Out-of-bounds and unreadable columns return null. An in-bounds readable column is
         * fetched once and cached, and that first fetch counts against the column budget.
         */
        RoadCorridorPlanner.Column optionalColumn(int x, int z) {
            if (!bounds.contains(x, z)) return null;
            Xz key = new Xz(x, z);
            // Uses containsKey instead of a null test, so a cached null column is not fetched
            // again.
            if (columns.containsKey(key)) return columns.get(key);
            // The permission check comes before the budget check, so unreadable columns use no
            // read budget.
            if (!cachedMayReadColumn(key)) return null;
            // Throws when a new fetch would pass the budget: with a limit of 100, the 101st
            // distinct column throws.
            if (columnReads >= policy.maxColumnReads()) {
                throw new HardLimit("COLUMN_PROBE_BUDGET");
            }
            columnReads++;
            RoadCorridorPlanner.Column column = terrain.column(x, z);
            columns.put(key, column);
            return column;
        }

        /**
         * Planner-facing read, with the same caching and budget as optionalColumn.
         */
        @Override
        public RoadCorridorPlanner.Column column(int x, int z) {
            return optionalColumn(x, z);
        }

        /**
         * Like optionalColumn, but unreadable or out-of-bounds cells come back as UNKNOWN instead
         * of null.
         */
        @Override
        public RoadCorridorPlanner.Cell cell(int x, int y, int z) {
            if (!bounds.contains(x, z)) return RoadCorridorPlanner.Cell.UNKNOWN;
            Xyz key = new Xyz(x, y, z);
            if (cells.containsKey(key)) return cells.get(key);
            if (!cachedMayReadCell(key)) return RoadCorridorPlanner.Cell.UNKNOWN;
            if (cellReads >= policy.maxCellReads()) {
                throw new HardLimit("CELL_PROBE_BUDGET");
            }
            cellReads++;
            RoadCorridorPlanner.Cell value = terrain.cell(x, y, z);
            // A null cell from the terrain is stored as UNKNOWN.
            if (value == null) value = RoadCorridorPlanner.Cell.UNKNOWN;
            cells.put(key, value);
            return value;
        }
        /**
         * Out-of-bounds coordinates are refused without asking the access policy.
         */
        @Override
        public boolean mayReadColumn(int x, int z) {
            return bounds.contains(x, z) && cachedMayReadColumn(new Xz(x, z));
        }

        @Override
        public boolean mayReadCell(int x, int y, int z) {
            return bounds.contains(x, z) && cachedMayReadCell(new Xyz(x, y, z));
        }

        @Override
        public boolean mayWriteCell(int x, int y, int z) {
            return bounds.contains(x, z) && cachedMayWriteCell(new Xyz(x, y, z));
        }

        /**
         * Asks the access policy once per key for as long as the key stays in the cache.
         */
        private boolean cachedMayReadColumn(Xz key) {
            Boolean known = readableColumns.get(key);
            if (known != null) return known;
            boolean value = access.mayReadColumn(key.x(), key.z());
            remember(readableColumns, key, value, policy.maxColumnReads());
            return value;
        }

        private boolean cachedMayReadCell(Xyz key) {
            Boolean known = readableCells.get(key);
            if (known != null) return known;
            boolean value = access.mayReadCell(key.x(), key.y(), key.z());
            remember(readableCells, key, value, policy.maxCellReads());
            return value;
        }

        private boolean cachedMayWriteCell(Xyz key) {
            Boolean known = writableCells.get(key);
            if (known != null) return known;
            boolean value = access.mayWriteCell(key.x(), key.y(), key.z());
            // Write answers use the cell read limit as their cache size.
            remember(writableCells, key, value, policy.maxCellReads());
            return value;
        }

        /**
         * When the cache is full, removes the first key in iteration order, the oldest insert for
         * a LinkedHashMap, before adding. An evicted key is asked again the next time it is
         * needed.
         */
        private static <K> void remember(Map<K, Boolean> cache, K key, boolean value, int limit) {
            if (cache.size() >= limit) {
                Iterator<K> oldest = cache.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
            cache.put(key, value);
        }

        /**
         * Terrain and access report the same combined root, which covers both input roots, the
         * policy and the request's bindings.
         */
        @Override
        public String terrainRootSha256() {
            return root;
        }

        @Override
        public String accessRootSha256() {
            return root;
        }

        /**
         * Forwards to a network-union access policy; otherwise defers for this request's own ID.
         */
        @Override
        public String deferredRequestId() {
            return access instanceof RoadCorridorPlanner.BoundNetworkUnionAccessPolicy union
                    ? union.deferredRequestId() : requestId;
        }

        /**
         * False unless the access policy is a network union that defers the start cap.
         */
        @Override
        public boolean deferStartRetainingCapToNetworkUnion() {
            return access instanceof RoadCorridorPlanner.BoundNetworkUnionAccessPolicy union
                    && union.deferStartRetainingCapToNetworkUnion();
        }

        @Override
        public boolean deferEndRetainingCapToNetworkUnion() {
            return access instanceof RoadCorridorPlanner.BoundNetworkUnionAccessPolicy union
                    && union.deferEndRetainingCapToNetworkUnion();
        }

        /**
         * False when wrapperRoot could not bind the context.
         */
        boolean bound() {
            return root != null;
        }

        /**
         * Hashes a domain label, the terrain, access and policy roots, the bounds, the landing
         * runs and, when present, the union deferrals and exclusions, each followed by a zero
         * byte. Returns null when terrain or access is not bound, or when a root is not 64
         * lowercase hex digits.
         */
        private String wrapperRoot() {
            if (!(terrain instanceof RoadCorridorPlanner.BoundTerrainProbe boundTerrain)
                    || !(access instanceof RoadCorridorPlanner.BoundAccessPolicy boundAccess)) {
                return null;
            }
            String terrainRoot = boundTerrain.terrainRootSha256();
            String accessRoot = boundAccess.accessRootSha256();
            String policyRoot = policy.bindingRootSha256();
            if (terrainRoot == null || accessRoot == null
                    || !terrainRoot.matches("[0-9a-f]{64}")
                    || !accessRoot.matches("[0-9a-f]{64}")
                    || !policyRoot.matches("[0-9a-f]{64}")) {
                return null;
            }
            try {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                // Bounds go in as decimal text, in the order minX, minZ, maxX, maxZ.
                for (String part : List.of(
                        "dtc-cities:local-road-router-snapshot:v5-endpoint-construction-landing",
                        terrainRoot, accessRoot, policyRoot,
                        Integer.toString(bounds.minX()), Integer.toString(bounds.minZ()),
                        Integer.toString(bounds.maxX()), Integer.toString(bounds.maxZ()))) {
                    digest.update(part.getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                }
                // Landing runs in hex form; Request has already turned -0.0 into 0.0.
                for (String endpointLanding : List.of(
                        "endpoint-landings:profile-and-construction:v2",
                        Double.toHexString(startLandingRun),
                        Double.toHexString(endLandingRun))) {
                    digest.update(endpointLanding.getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                }
                // Network-union access must defer for this very request; its
                // endpoint cap deferrals are bound into the root.
                if (access instanceof RoadCorridorPlanner.BoundNetworkUnionAccessPolicy union) {
                    // A union access bound to another request's ID leaves the snapshot unbound.
                    if (!requestId.equals(union.deferredRequestId())) return null;
                    for (String exemption : List.of(
                            "network-union-endpoint-cap-deferral:v1",
                            union.deferredRequestId(),
                            Boolean.toString(union.deferStartRetainingCapToNetworkUnion()),
                            Boolean.toString(union.deferEndRetainingCapToNetworkUnion()))) {
                        digest.update(exemption.getBytes(StandardCharsets.UTF_8));
                        digest.update((byte) 0);
                    }
                }
                // Non-empty route-choice exclusions are bound into the root as well.
                if (!routeChoiceExclusions.isEmpty()) {
                    // An empty set adds nothing, so routing with none() gives the same root as the
                    // shorter overloads.
                    for (String exclusion : List.of(
                            "network-finite-retaining-route-choice-feedback:v1",
                            routeChoiceExclusions.bindingRootSha256())) {
                        digest.update(exclusion.getBytes(StandardCharsets.UTF_8));
                        digest.update((byte) 0);
                    }
                }
                // Lowercase hex, the same form the input roots were checked against.
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException failure) {
                throw new IllegalStateException(failure);
            }
        }
    }

    /**
     * Cache keys for columns and cells.
     */
    private record Xz(int x, int z) {}
    private record Xyz(int x, int y, int z) {}

    /**
     * Budget stop carried by an exception; its message is the reason token placed in both the
     * failure and the trace.
     */
    private static final class HardLimit extends RuntimeException {
        HardLimit(String message) {
            // Caught inside route as a normal outcome, so no stack trace or suppression is
            // recorded.
            super(message, null, false, false);
        }
    }

    /**
     * Holds the centerline level over the start and end landing runs and eases
     * the height in between. Returns the candidate unchanged when no run is set
     * or the centerline is flat, and null when the centerline or the runs do
     * not fit.
     */
    static RoadCorridorPlanner.Candidate withEndpointLandings(
            RoadCorridorPlanner.Candidate candidate, double startRun, double endRun,
            int maximumStations) {
        // No runs means no change, even for a centerline that the later checks would refuse.
        if (startRun == 0.0D && endRun == 0.0D) return candidate;
        List<RoadCorridorPlanner.Point> points = candidate.centerline();
        // A centerline with fewer than two points or more than the station limit cannot be
        // reshaped.
        if (points.size() < 2 || points.size() > maximumStations) return null;
        // Cumulative horizontal path length from each end, filled in one pass from both
        // directions.
        double[] fromStart = new double[points.size()];
        double[] fromEnd = new double[points.size()];
        boolean flat = true;
        boolean sameDirection = true;
        // Sign of the overall rise. The profile counts as monotone only when every step moves that
        // way, or stays level when the rise is zero.
        double direction = points.getLast().surfaceY() - points.getFirst().surfaceY();
        for (int index = 1; index < points.size(); index++) {
            RoadCorridorPlanner.Point previous = points.get(index - 1);
            RoadCorridorPlanner.Point current = points.get(index);
            fromStart[index] = fromStart[index - 1] + StrictMath.hypot(
                    current.x() - previous.x(), current.z() - previous.z());
            // Flat when every point has the first point's height; holding levels would then change
            // nothing.
            flat &= Double.compare(current.surfaceY(), points.getFirst().surfaceY()) == 0;
            sameDirection &= direction > 0.0D
                    ? current.surfaceY() >= previous.surfaceY()
                    : direction < 0.0D
                            ? current.surfaceY() <= previous.surfaceY()
                            : current.surfaceY() == previous.surfaceY();
            // mirror walks the same loop from the end, so fromEnd[mirror - 1] builds on
            // fromEnd[mirror].
            int mirror = points.size() - index;
            RoadCorridorPlanner.Point nextToEnd = points.get(mirror);
            previous = points.get(mirror - 1);
            fromEnd[mirror - 1] = fromEnd[mirror] + StrictMath.hypot(
                    previous.x() - nextToEnd.x(), previous.z() - nextToEnd.z());
        }
        if (flat) return candidate;
        double pathLength = fromStart[fromStart.length - 1];
        // Length left to ease between the runs: a path of 20 with runs of 4 and 4 leaves 12.
        double blend = pathLength - startRun - endRun;
        // A zero, negative or NaN blend means the runs use up the whole path.
        if (!(blend > 0.0D)) return null;

        List<RoadCorridorPlanner.Point> adjusted = new ArrayList<>(points.size());
        double rise = points.getLast().surfaceY() - points.getFirst().surfaceY();
        // Only moves forward, because the eased target grows along the path.
        int lowerIndex = 1;
        for (int index = 0; index < points.size(); index++) {
            RoadCorridorPlanner.Point point = points.get(index);
            double level;
            // Points within startRun of the start hold the start height; the end run is checked
            // next.
            if (fromStart[index] <= startRun) {
                level = points.getFirst().surfaceY();
            } else if (fromEnd[index] <= endRun) {
                level = points.getLast().surfaceY();
            } else {
                // Progress through the blend, clamped to [0, 1]: in the example, a point 10 from
                // the start gives (10 - 4) / 12 = 0.5.
                double progress = StrictMath.max(0.0D, StrictMath.min(
                        1.0D, (fromStart[index] - startRun) / blend));
                // Smoothstep 3p² - 2p³, with zero slope at both ends; 0.5 maps to 0.5 and 0.25 to
                // about 0.156.
                double eased = progress * progress * (3.0D - 2.0D * progress);
                // A monotone profile is replaced by a smooth ramp from the start height to the end
                // height.
                if (sameDirection) {
                    level = points.getFirst().surfaceY() + rise * eased;
                } else {
                    // Otherwise the original profile is resampled at the eased distance along the
                    // path, so the whole profile is squeezed into the blend section.
                    double target = pathLength * eased;
                    while (lowerIndex < fromStart.length - 1 && fromStart[lowerIndex] < target) {
                        lowerIndex++;
                    }
                    double segmentLength = fromStart[lowerIndex] - fromStart[lowerIndex - 1];
                    // Two coinciding points on the lookup segment leave the position undefined, so
                    // the candidate is refused.
                    if (!(segmentLength > 0.0D)) return null;
                    double segmentProgress = (target - fromStart[lowerIndex - 1]) / segmentLength;
                    level = points.get(lowerIndex - 1).surfaceY() + segmentProgress
                            * (points.get(lowerIndex).surfaceY() - points.get(lowerIndex - 1).surfaceY());
                }
            }
            adjusted.add(new RoadCorridorPlanner.Point(point.x(), level, point.z()));
        }
        // Keeps the candidate's ID and variant; only the heights change.
        return new RoadCorridorPlanner.Candidate(candidate.id(), candidate.variant(), adjusted);
    }

    /**
     * Samples the straight connection at most one unit apart; endpoints closer
     * than 0.1 horizontally yield just the two endpoints.
     */
    private static List<RoadCorridorPlanner.Point> direct(
            RoadCorridorPlanner.Connection connection, double maximumSampleGap) {
        RoadCorridorPlanner.Point start = connection.start();
        RoadCorridorPlanner.Point end = connection.end();
        // Horizontal distance; nearly coincident endpoints skip sampling.
        double distance = StrictMath.hypot(end.x() - start.x(), end.z() - start.z());
        if (distance < 0.1D) return List.of(start, end);
        // Segment count: a distance of 5.5 with gap 2 gives ceil(5.5 / 1) = 6 segments and 7
        // points including both ends.
        int count = Math.max(1, (int) StrictMath.ceil(
                distance / StrictMath.min(1.0, maximumSampleGap)));
        List<RoadCorridorPlanner.Point> points = new ArrayList<>();
        for (int index = 0; index <= count; index++) {
            double progress = index / (double) count;
            points.add(new RoadCorridorPlanner.Point(
                    start.x() + (end.x() - start.x()) * progress,
                    start.surfaceY() + (end.surfaceY() - start.surfaceY()) * progress,
                    start.z() + (end.z() - start.z()) * progress));
        }
        return List.copyOf(points);
    }

    /**
     * Classifies natural geometry as a switchback when its total turning and
     * its range of accumulated heading change both reach 120 degrees and it
     * runs against the overall direction for long enough; otherwise as a
     * contour.
     */
    static Variant classifyNaturalGeometry(
            List<RoadCorridorPlanner.Point> points, CorridorLimits limits) {
        Objects.requireNonNull(points);
        Objects.requireNonNull(limits);
        // With fewer than three points there is no turn between segments, so the result is a
        // contour.
        if (points.size() < 3) return Variant.CONTOUR;
        RoadCorridorPlanner.Point first = points.getFirst();
        RoadCorridorPlanner.Point last = points.getLast();
        double directionX = last.x() - first.x();
        double directionZ = last.z() - first.z();
        double directionLength = StrictMath.hypot(directionX, directionZ);
        // With endpoints within 0.1 horizontally there is no overall direction to run against.
        if (directionLength < 0.1D) return Variant.CONTOUR;
        directionX /= directionLength;
        directionZ /= directionLength;
        double previousHeading = Double.NaN;
        double signedCurvature = 0.0D;
        double minimumCurvature = 0.0D;
        double maximumCurvature = 0.0D;
        double totalCurvature = 0.0D;
        double opposedRun = 0.0D;
        double maximumOpposedRun = 0.0D;
        for (int index = 1; index < points.size(); index++) {
            RoadCorridorPlanner.Point previous = points.get(index - 1);
            RoadCorridorPlanner.Point current = points.get(index);
            double segmentX = current.x() - previous.x();
            double segmentZ = current.z() - previous.z();
            double segmentLength = StrictMath.hypot(segmentX, segmentZ);
            // Repeated points carry no heading and are skipped without resetting the opposed run.
            if (segmentLength < 1.0e-9D) continue;
            double heading = StrictMath.atan2(segmentZ, segmentX);
            // The first segment only sets the reference heading.
            if (Double.isFinite(previousHeading)) {
                double delta = signedAngle(heading - previousHeading);
                totalCurvature += StrictMath.abs(delta);
                signedCurvature += delta;
                // Total turning alone also counts back-and-forth wiggles. The range of the running
                // signed sum requires the heading to move 120 degrees away from some earlier
                // heading.
                minimumCurvature = StrictMath.min(minimumCurvature, signedCurvature);
                maximumCurvature = StrictMath.max(maximumCurvature, signedCurvature);
            }
            double progress = segmentX * directionX + segmentZ * directionZ;
            // A segment opposes when its cosine to the overall direction is below -0.25, about
            // 104.5 degrees away; consecutive opposed lengths add up.
            if (progress / segmentLength < -0.25D) {
                opposedRun += segmentLength;
                maximumOpposedRun = StrictMath.max(maximumOpposedRun, opposedRun);
            } else {
                // Any segment that does not oppose resets the run.
                opposedRun = 0.0D;
            }
            previousHeading = heading;
        }

        // The opposed run must reach 4 units or half the minimum curve radius, whichever is
        // larger: a radius of 12 needs 6.
        double minimumReversalRun = StrictMath.max(
                4.0D, limits.minCurveRadius() / 2.0D);
        // All three tests must pass. With radius 12, a path that turns 180 degrees one way with 6
        // units running against its start-to-end direction qualifies, while 5 such units leave it
        // a contour.
        return totalCurvature >= 2.0D * StrictMath.PI / 3.0D
                        && maximumCurvature - minimumCurvature >= 2.0D * StrictMath.PI / 3.0D
                        && maximumOpposedRun >= minimumReversalRun
                ? Variant.SWITCHBACK : Variant.CONTOUR;
    }

    /**
     * Checks a receipt's plan against the stage it was validated as, returning a failure token, or
     * null when it fits.
     */
    private static String semanticFailure(
            Variant variant, RoadCorridorPlanner.Plan plan, CorridorLimits limits) {
        boolean tunnel = plan.spans().stream().anyMatch(
                span -> span.segment() == RoadCorridorPlanner.Segment.TUNNEL);
        boolean bridge = plan.spans().stream().anyMatch(
                span -> span.segment() == RoadCorridorPlanner.Segment.BRIDGE);
        return switch (variant) {
            // Contours must have no tunnel or bridge span and must not fold back.
            case CONTOUR -> tunnel || bridge ? "ENGINEERED_SPAN_FOR_CONTOUR"
                    : classifyNaturalGeometry(plan.centerline(), limits) == Variant.SWITCHBACK
                            ? "SWITCHBACK_MISLABELED_AS_CONTOUR" : null;
            // Switchbacks must also have no engineered span, and they must fold back.
            case SWITCHBACK -> tunnel || bridge ? "ENGINEERED_SPAN_FOR_SWITCHBACK"
                    : classifyNaturalGeometry(plan.centerline(), limits) != Variant.SWITCHBACK
                            ? "SWITCHBACK_GEOMETRY_REQUIRED" : null;
            // A tunnel plan needs a tunnel span and no bridge span; a bridge plan needs at least
            // one bridge span and may also contain tunnels.
            case TUNNEL -> tunnel && !bridge ? null : "TUNNEL_SPAN_REQUIRED";
            case BRIDGE -> bridge ? null : "BRIDGE_SPAN_REQUIRED";
        };
    }

    private static DecisionAttempt attempt(Variant stage, AttemptOutcome outcome, String reason) {
        return new DecisionAttempt(stage, outcome, reason);
    }

    /**
     * Adds NOT_ATTEMPTED for every stage missing from the evidence, then sorts by stage order;
     * DecisionTrace then enforces the stop rule.
     */
    private static DecisionTrace complete(List<DecisionAttempt> evidence, String unattemptedReason) {
        List<DecisionAttempt> complete = new ArrayList<>(evidence);
        for (Variant stage : Variant.values()) {
            if (!contains(complete, stage)) {
                complete.add(attempt(stage, AttemptOutcome.NOT_ATTEMPTED, unattemptedReason));
            }
        }
        complete.sort(Comparator.comparing(DecisionAttempt::stage));
        return new DecisionTrace(complete);
    }

    /**
     * Marks stages before the stopping stage that have no entry as exhausted, marks the stopping
     * stage TERMINAL_BUDGET, and leaves later stages as not attempted.
     */
    private static DecisionTrace terminal(List<DecisionAttempt> evidence, Variant stage, String reason) {
        List<DecisionAttempt> terminal = new ArrayList<>(evidence);
        for (Variant earlier : Variant.values()) {
            if (earlier.ordinal() >= stage.ordinal()) break;
            if (!contains(terminal, earlier)) {
                terminal.add(attempt(earlier, AttemptOutcome.EXHAUSTED, "NO_VALID_" + earlier.name()));
            }
        }
        if (!contains(terminal, stage)) terminal.add(attempt(stage, AttemptOutcome.TERMINAL_BUDGET, reason));
        return complete(terminal, "TERMINAL_BUDGET");
    }

    /**
     * Linear scan; a trace holds at most one entry per stage.
     */
    private static boolean contains(List<DecisionAttempt> evidence, Variant stage) {
        return evidence.stream().anyMatch(attempt -> attempt.stage() == stage);
    }

    /**
     * Appends points, skipping any point equal to the current last one, so joined legs do not
     * repeat their shared end; the output must already hold at least one point.
     */
    private static void append(
            List<RoadCorridorPlanner.Point> output, List<RoadCorridorPlanner.Point> segment) {
        for (RoadCorridorPlanner.Point point : segment) if (!point.equals(output.getLast())) output.add(point);
    }

    /**
     * Tunnel before bridge; the list's size also sets how many evaluations naturalCandidateLimit
     * holds back.
     */
    private static final List<Variant> ENGINEERED_STAGES = List.of(Variant.TUNNEL, Variant.BRIDGE);

    /**
     * Wraps heading indices into 0 to headings - 1, negatives included: -1 with 16 headings gives
     * 15.
     */
    private static int wrap(int heading, int headings) { return Math.floorMod(heading, headings); }
    /**
     * Index 0 points along -π; with 8 headings, index 2 is -π/2 and index 4 is 0.
     */
    private static double headingAngle(int heading, int headings) {
        return -StrictMath.PI + heading * (2.0D * StrictMath.PI) / headings;
    }
    private static double angleDistance(double left, double right) {
        return StrictMath.abs(signedAngle(left - right));
    }
    /**
     * Normalizes any angle into (-π, π] through atan2 of its sine and cosine.
     */
    private static double signedAngle(double angle) {
        return StrictMath.atan2(StrictMath.sin(angle), StrictMath.cos(angle));
    }
    /**
     * Floors toward negative infinity, so -0.5 maps to -1 rather than 0.
     */
    private static int floor(double value) { return (int) StrictMath.floor(value); }
}
