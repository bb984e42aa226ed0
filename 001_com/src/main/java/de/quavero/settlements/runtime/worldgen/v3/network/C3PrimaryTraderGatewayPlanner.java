/*
 * Chooses a primary trader gateway for one city proposal in two tiers: city-edge candidates first,
 * then roadside candidates. In each tier, validCandidate filters the candidates and compareRank
 * orders the survivors. The ExactAuthority is then asked about each survivor in that order. ACCEPT
 * or UNKNOWN ends the search at once; only a tier that is wholly rejected lets the roadside tier
 * run. One evaluatedIds list is shared by both tiers, so the outcome records every candidate
 * asked, in asking order. rankedCandidates produces the same filtered order without consulting the
 * authority.
 */
package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.v3.CityWorldV3Math;
import de.quavero.settlements.runtime.worldgen.v3.plan.WorldBlueprintV3;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Pure C3 primary-trader/city-gateway selection policy.
 *
 * <p>This class supplies legal bounds distance, canonical tie-breaking, and tiered
 * ranked selection, asking an exact authority to evaluate each ranked candidate.</p>
 */
final class C3PrimaryTraderGatewayPlanner {

    /**
     * The gap is the straight-line distance between the nearest edges of the city bounds and the
     * outpost bounds. The legal band of 50 to 100 filters candidates, while the preferred band of
     * 64 to 80 only ranks them.
     */
    static final int MINIMUM_BOUNDS_GAP_BLOCKS = 50;
    static final int PREFERRED_MINIMUM_BOUNDS_GAP_BLOCKS = 64;
    static final int PREFERRED_MAXIMUM_BOUNDS_GAP_BLOCKS = 80;
    static final int MAXIMUM_BOUNDS_GAP_BLOCKS = 100;

    /**
     * These salts scatter each input of stableTie before mixing; the FNV values feed
     * stableTextHash.
     */
    private static final long PROPOSAL_SALT = -7046029254386353131L;
    private static final long CANDIDATE_SALT = -3335678366873096957L;
    private static final long ZONE_SALT = -7723592293110705685L;
    private static final long FNV_OFFSET_BASIS = -3750763034362895579L;
    private static final long FNV_PRIME = 1099511628211L;

    /**
     * Sorting by id makes the stored candidate lists independent of the caller's input order.
     */
    private static final Comparator<GatewayCandidate> CANONICAL_CANDIDATE_ORDER =
            Comparator.comparing(GatewayCandidate::candidateId);

    private C3PrimaryTraderGatewayPlanner() {
    }

    /**
     * Gives the rounded Euclidean gap for display or checks. For example, a gap of dx 30 and dz 40
     * gives hypot 50.0, so the result is 50; math.toIntExact throws if the rounded value leaves
     * the int range.
     */
    static int horizontalBoundsDistance(
            final WorldBlueprintV3.Bounds first,
            final WorldBlueprintV3.Bounds second) {
        final BoundsDelta delta = boundsDelta(first, second);
        final double distance = Math.hypot(delta.dx(), delta.dz());
        return Math.toIntExact(Math.round(distance));
    }

    static boolean legalBoundsDistance(
            final WorldBlueprintV3.Bounds first,
            final WorldBlueprintV3.Bounds second) {
        return boundsDistanceInBand(
                first,
                second,
                MINIMUM_BOUNDS_GAP_BLOCKS,
                MAXIMUM_BOUNDS_GAP_BLOCKS);
    }

    static boolean preferredBoundsDistance(
            final WorldBlueprintV3.Bounds first,
            final WorldBlueprintV3.Bounds second) {
        return boundsDistanceInBand(
                first,
                second,
                PREFERRED_MINIMUM_BOUNDS_GAP_BLOCKS,
                PREFERRED_MAXIMUM_BOUNDS_GAP_BLOCKS);
    }

    /**
     * Returns the first ACCEPT or the first UNKNOWN across both tiers, or REJECT with every
     * evaluated id when both tiers fail.
     */
    static SelectionOutcome selectCandidates(
            final long worldSeed,
            final CityProposal city,
            final ExactAuthority authority) {
        Objects.requireNonNull(city, "primary-trader city proposal");
        Objects.requireNonNull(authority, "primary-trader exact authority");
        final ArrayList<String> evaluatedIds = new ArrayList<>();

        final SelectionOutcome cityEdge = selectTier(
                worldSeed,
                city,
                city.cityEdgeCandidates(),
                true,
                authority,
                evaluatedIds);
        // Only a full REJECT of the city-edge tier may fall through; an UNKNOWN result must not
        // lead to roadside candidates.
        if (cityEdge.status() != ExactStatus.REJECT) {
            return cityEdge;
        }

        final SelectionOutcome roadside = selectTier(
                worldSeed,
                city,
                city.roadsideCandidates(),
                false,
                authority,
                evaluatedIds);
        if (roadside.status() != ExactStatus.REJECT) {
            return roadside;
        }
        return new SelectionOutcome(ExactStatus.REJECT, null, evaluatedIds);
    }

    /**
     * City-edge candidates always come before all roadside ones, matching the order in which
     * selectCandidates asks the authority.
     */
    static List<GatewayCandidate> rankedCandidates(
            final long worldSeed,
            final CityProposal city) {
        Objects.requireNonNull(city, "primary-trader ranked city proposal");
        final ArrayList<GatewayCandidate> ranked = new ArrayList<>();
        appendRankedTier(worldSeed, city, city.cityEdgeCandidates(), true, ranked);
        appendRankedTier(worldSeed, city, city.roadsideCandidates(), false, ranked);
        return List.copyOf(ranked);
    }

    private static void appendRankedTier(
            final long worldSeed,
            final CityProposal city,
            final List<GatewayCandidate> candidates,
            final boolean requireOnCityBoundary,
            final ArrayList<GatewayCandidate> ranked) {
        final ArrayList<GatewayCandidate> valid = new ArrayList<>();
        for (final GatewayCandidate candidate : candidates) {
            if (validCandidate(city, candidate, requireOnCityBoundary)) {
                valid.add(candidate);
            }
        }
        valid.sort((left, right) -> compareRank(worldSeed, city, left, right));
        ranked.addAll(valid);
    }

    private static SelectionOutcome selectTier(
            final long worldSeed,
            final CityProposal city,
            final List<GatewayCandidate> candidates,
            final boolean requireOnCityBoundary,
            final ExactAuthority authority,
            final ArrayList<String> evaluatedIds) {
        final ArrayList<GatewayCandidate> valid = new ArrayList<>();
        for (final GatewayCandidate candidate : candidates) {
            if (validCandidate(city, candidate, requireOnCityBoundary)) {
                valid.add(candidate);
            }
        }
        // The comparator depends on worldSeed and city, so the same candidates can rank
        // differently in another world or city.
        valid.sort((left, right) -> compareRank(worldSeed, city, left, right));
        for (final GatewayCandidate candidate : valid) {
            // The id is recorded before evaluation so that an accepted candidate is the last id,
            // as SelectionOutcome requires.
            evaluatedIds.add(candidate.candidateId());
            // A null decision from the authority throws here rather than being treated as REJECT.
            final ExactStatus status = Objects.requireNonNull(
                    authority.evaluate(city, candidate),
                    "primary-trader exact decision");
            if (status == ExactStatus.ACCEPT) {
                return new SelectionOutcome(status, candidate, evaluatedIds);
            }
            if (status == ExactStatus.UNKNOWN) {
                // An unknown result is not a rejection and must never authorize a weaker fallback.
                return new SelectionOutcome(status, null, evaluatedIds);
            }
        }
        return new SelectionOutcome(ExactStatus.REJECT, null, evaluatedIds);
    }

    /**
     * Ranks preferred-band candidates first, then by the unsigned seeded hash, then by id; the id
     * decides only when two hashes are equal.
     */
    private static int compareRank(
            final long worldSeed,
            final CityProposal city,
            final GatewayCandidate left,
            final GatewayCandidate right) {
        final boolean leftPreferred = preferredBoundsDistance(city.cityBuiltBounds(), left.outpostBounds());
        final boolean rightPreferred = preferredBoundsDistance(city.cityBuiltBounds(), right.outpostBounds());
        // Swapping the arguments puts true (preferred) before false.
        final int preferredCompare = Boolean.compare(rightPreferred, leftPreferred);
        if (preferredCompare != 0) {
            return preferredCompare;
        }

        final int stableCompare = Long.compareUnsigned(
                stableTie(worldSeed, city, left),
                stableTie(worldSeed, city, right));
        if (stableCompare != 0) {
            return stableCompare;
        }
        return left.candidateId().compareTo(right.candidateId());
    }

    // Checks reachability, distance band, envelope containment, gateway road placement and,
    // when a spawn reservation exists, clearance from the spawn gateway and dry corridor.
    static boolean validCandidate(
            final CityProposal city,
            final GatewayCandidate candidate,
            final boolean requireOnCityBoundary) {
        // A candidate fails if routing cannot reach it, if its gap is outside 50 to 100, or if its
        // reserved envelope does not fully cover the outpost bounds. It also fails if the road
        // envelope does not contain the gateway point or does not touch the reserved envelope.
        if (!candidate.routingReachable()
                || !legalBoundsDistance(city.cityBuiltBounds(), candidate.outpostBounds())
                || !reservedEnvelopeContainsBounds(
                        candidate.reservedOutpostEnvelope(),
                        candidate.outpostBounds())
                || !candidate.gatewayRoadEnvelope().contains(
                        candidate.traderGateway().point().x(),
                        candidate.traderGateway().point().z())
                || !candidate.gatewayRoadEnvelope()
                        .overlaps(candidate.reservedOutpostEnvelope())) {
            return false;
        }

        // Only the city-edge tier requires the gateway point to lie on the edge of the city's
        // built bounds.
        if (requireOnCityBoundary
                && !city.cityBuiltBounds().onEdge(candidate.traderGateway().point())) {
            return false;
        }

        // With no spawn reservation there is nothing to keep clear, so a candidate that passes the
        // checks above is valid.
        if (city.startSpawnGateway().isEmpty()) {
            return true;
        }

        // Neither orElseThrow can throw here, because the CityProposal constructor requires the
        // gateway and the corridor to be present together.
        final WorldBlueprintV3.EntranceSpec spawnGateway = city.startSpawnGateway().orElseThrow();
        final LocalPlaceEnvelope.PlacedEnvelope spawnCorridor =
                city.drySpawnCorridor().orElseThrow();
        // The trader gateway may not share the spawn gateway's point. The outpost bounds, reserved
        // envelope and road envelope must all stay off the dry spawn corridor.
        return !candidate.traderGateway().point().equals(spawnGateway.point())
                && !boundsOverlapEnvelope(candidate.outpostBounds(), spawnCorridor)
                && !candidate.reservedOutpostEnvelope().overlaps(spawnCorridor)
                && !candidate.gatewayRoadEnvelope().overlaps(spawnCorridor);
    }

    /**
     * A cheap rectangle test comes first; after it, each Z row of the bounds must be covered by
     * the envelope's X intervals at that row, queried with a dilation argument of 0.
     */
    private static boolean reservedEnvelopeContainsBounds(
            final LocalPlaceEnvelope.PlacedEnvelope envelope,
            final WorldBlueprintV3.Bounds bounds) {
        final LocalPlaceEnvelope.Bounds envelopeBounds = envelope.bounds();
        if (bounds.minX() < envelopeBounds.minX()
                || bounds.maxX() > envelopeBounds.maxX()
                || bounds.minZ() < envelopeBounds.minZ()
                || bounds.maxZ() > envelopeBounds.maxZ()) {
            return false;
        }
        // A long counter keeps z++ from overflowing when maxZ is Integer.MAX_VALUE.
        for (long z = bounds.minZ(); z <= bounds.maxZ(); z++) {
            final List<LocalPlaceEnvelope.XInterval> intervals =
                    envelope.dilatedIntervalsAtZ((int) z, 0);
            if (!intervalsContainRange(intervals, bounds.minX(), bounds.maxX())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Walks the intervals greedily and needs them sorted by minX. For example, a range of 10 to 20
     * against [5,12] and [13,25] gives nextNeeded 13, then 26, which is past 20, so it returns
     * true. Against [5,12] and [14,25], 14 is greater than 13, so the gap makes it return false.
     */
    private static boolean intervalsContainRange(
            final List<LocalPlaceEnvelope.XInterval> intervals,
            final int minX,
            final int maxX) {
        long nextNeeded = minX;
        for (final LocalPlaceEnvelope.XInterval interval : intervals) {
            // Intervals that end before the still-uncovered point add nothing and are skipped.
            if (interval.maxX() < nextNeeded) {
                continue;
            }
            if (interval.minX() > nextNeeded) {
                return false;
            }
            // The addition is done in long because maxX + 1 would overflow int at
            // Integer.MAX_VALUE.
            nextNeeded = (long) interval.maxX() + 1L;
            if (nextNeeded > maxX) {
                return true;
            }
        }
        // The intervals ran out before reaching maxX, so part of the range is uncovered.
        return false;
    }

    /**
     * After the overlap rectangle is checked, this reports true as soon as any envelope interval
     * in a shared Z row meets the bounds' X range.
     */
    private static boolean boundsOverlapEnvelope(
            final WorldBlueprintV3.Bounds bounds,
            final LocalPlaceEnvelope.PlacedEnvelope envelope) {
        final LocalPlaceEnvelope.Bounds envelopeBounds = envelope.bounds();
        final int firstZ = Math.max(bounds.minZ(), envelopeBounds.minZ());
        final int lastZ = Math.min(bounds.maxZ(), envelopeBounds.maxZ());
        if (firstZ > lastZ
                || bounds.maxX() < envelopeBounds.minX()
                || bounds.minX() > envelopeBounds.maxX()) {
            return false;
        }
        for (long z = firstZ; z <= lastZ; z++) {
            final List<LocalPlaceEnvelope.XInterval> intervals =
                    envelope.dilatedIntervalsAtZ((int) z, 0);
            for (final LocalPlaceEnvelope.XInterval interval : intervals) {
                if (interval.maxX() >= bounds.minX() && interval.minX() <= bounds.maxX()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Compares squared distances so the band test is exact integer math without rounding. For
     * example, dx 30 and dz 40 give 2500, which is legal (2500 to 10000) but not preferred (4096
     * to 6400).
     */
    private static boolean boundsDistanceInBand(
            final WorldBlueprintV3.Bounds first,
            final WorldBlueprintV3.Bounds second,
            final int minimumGapBlocks,
            final int maximumGapBlocks) {
        final BoundsDelta delta = boundsDelta(first, second);
        // Rejecting any axis that already exceeds the maximum keeps dx and dz small enough that
        // squaring cannot overflow a long.
        if (delta.dx() > maximumGapBlocks || delta.dz() > maximumGapBlocks) {
            return false;
        }
        final long squaredDistance = delta.dx() * delta.dx() + delta.dz() * delta.dz();
        return squaredDistance >= (long) minimumGapBlocks * minimumGapBlocks
                && squaredDistance <= (long) maximumGapBlocks * maximumGapBlocks;
    }

    /**
     * Each axis gap is how far one range lies beyond the other, clamped to 0 when the ranges
     * overlap or touch. Long arithmetic avoids int overflow on the subtractions.
     */
    private static BoundsDelta boundsDelta(
            final WorldBlueprintV3.Bounds first,
            final WorldBlueprintV3.Bounds second) {
        Objects.requireNonNull(first, "left primary-trader bounds");
        Objects.requireNonNull(second, "right primary-trader bounds");
        final long dx = Math.max(
                0L,
                Math.max(
                        (long) second.minX() - first.maxX(),
                        (long) first.minX() - second.maxX()));
        final long dz = Math.max(
                0L,
                Math.max(
                        (long) second.minZ() - first.maxZ(),
                        (long) first.minZ() - second.maxZ()));
        return new BoundsDelta(dx, dz);
    }

    /**
     * Combines the seed, the hashed proposal id, the hashed candidate id and the zone's
     * progression index. The resulting tie order is reproducible for the same world but varies
     * between worlds, cities and zones.
     */
    private static long stableTie(
            final long worldSeed,
            final CityProposal city,
            final GatewayCandidate candidate) {
        return CityWorldV3Math.mix64(
                worldSeed
                        ^ stableTextHash(city.candidateId()) * PROPOSAL_SALT
                        ^ stableTextHash(candidate.candidateId()) * CANDIDATE_SALT
                        ^ city.zone().progressionIndex() * ZONE_SALT);
    }

    /**
     * FNV-1a style hashing applied to UTF-16 chars rather than bytes; an empty string returns the
     * offset basis.
     */
    private static long stableTextHash(final String value) {
        long hash = FNV_OFFSET_BASIS;
        for (int index = 0; index < value.length(); index++) {
            hash ^= value.charAt(index);
            hash *= FNV_PRIME;
        }
        return hash;
    }

    /**
     * Rejects a null list or null members, then sorts by id; duplicate ids survive here and are
     * caught by the CityProposal constructor.
     */
    private static List<GatewayCandidate> canonicalCandidates(
            final List<GatewayCandidate> candidates,
            final String label) {
        Objects.requireNonNull(candidates, label);
        return candidates.stream()
                .map(candidate -> Objects.requireNonNull(candidate, label + " member"))
                .sorted(CANONICAL_CANDIDATE_ORDER)
                .toList();
    }

    /**
     * Returns the stripped value, so the ids stored in records never carry leading or trailing
     * whitespace.
     */
    private static String requireNonBlank(final String value, final String description) {
        Objects.requireNonNull(value, description);
        final String trimmed = value.strip();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException(description + " must not be blank");
        }
        return trimmed;
    }

    /**
     * Result of an exact authority evaluation of one candidate.
     */
    enum ExactStatus {
        ACCEPT,
        REJECT,
        UNKNOWN
    }

    @FunctionalInterface
    interface ExactAuthority {
        ExactStatus evaluate(CityProposal city, GatewayCandidate candidate);
    }

    record CityProposal(
            String candidateId,
            MacroZone zone,
            WorldBlueprintV3.Bounds cityBuiltBounds,
            Optional<WorldBlueprintV3.EntranceSpec> startSpawnGateway,
            Optional<LocalPlaceEnvelope.PlacedEnvelope> drySpawnCorridor,
            List<GatewayCandidate> cityEdgeCandidates,
            List<GatewayCandidate> roadsideCandidates) {

        /**
         * Besides the null checks, the spawn gateway and dry corridor must be both present or both
         * absent, and START_FOREST must have them. Candidate ids must also be unique across both
         * tiers.
         */
        CityProposal(
                String candidateId,
                final MacroZone zone,
                final WorldBlueprintV3.Bounds cityBuiltBounds,
                final Optional<WorldBlueprintV3.EntranceSpec> startSpawnGateway,
                final Optional<LocalPlaceEnvelope.PlacedEnvelope> drySpawnCorridor,
                List<GatewayCandidate> cityEdgeCandidates,
                List<GatewayCandidate> roadsideCandidates) {
            candidateId = requireNonBlank(candidateId, "primary-trader city candidate id");
            this.zone = Objects.requireNonNull(zone, "primary-trader city zone");
            this.cityBuiltBounds = Objects.requireNonNull(
                    cityBuiltBounds,
                    "primary-trader owning city bounds");
            this.startSpawnGateway = Objects.requireNonNull(
                    startSpawnGateway,
                    "primary-trader start gateway");
            this.drySpawnCorridor = Objects.requireNonNull(
                    drySpawnCorridor,
                    "primary-trader dry spawn corridor");
            if (this.startSpawnGateway.isPresent() != this.drySpawnCorridor.isPresent()) {
                throw new IllegalArgumentException(
                        "start gateway and complete dry corridor must be present together");
            }
            if (zone == MacroZone.START_FOREST && this.startSpawnGateway.isEmpty()) {
                throw new IllegalArgumentException(
                        "START_FOREST city proposal requires its spawn reservation");
            }
            cityEdgeCandidates = canonicalCandidates(
                    cityEdgeCandidates,
                    "primary-trader city-edge candidates");
            roadsideCandidates = canonicalCandidates(
                    roadsideCandidates,
                    "primary-trader roadside candidates");
            // A single set spans both tiers, so an id used in both is rejected; this keeps
            // evaluatedIds free of duplicates, which SelectionOutcome enforces.
            final Set<String> ids = new HashSet<>();
            for (final GatewayCandidate candidate : cityEdgeCandidates) {
                if (!ids.add(candidate.candidateId())) {
                    throw new IllegalArgumentException(
                            "duplicate primary-trader candidate id " + candidate.candidateId());
                }
            }
            for (final GatewayCandidate candidate : roadsideCandidates) {
                if (!ids.add(candidate.candidateId())) {
                    throw new IllegalArgumentException(
                            "duplicate primary-trader candidate id " + candidate.candidateId());
                }
            }
            this.candidateId = candidateId;
            this.cityEdgeCandidates = cityEdgeCandidates;
            this.roadsideCandidates = roadsideCandidates;
        }
    }

    record GatewayCandidate(
            String candidateId,
            WorldBlueprintV3.EntranceSpec traderGateway,
            WorldBlueprintV3.Bounds outpostBounds,
            LocalPlaceEnvelope.PlacedEnvelope reservedOutpostEnvelope,
            LocalPlaceEnvelope.PlacedEnvelope gatewayRoadEnvelope,
            boolean routingReachable) {

        /**
         * Every field except routingReachable is required, and the id is stored stripped.
         */
        GatewayCandidate {
            candidateId = requireNonBlank(candidateId, "primary-trader gateway candidate id");
            traderGateway = Objects.requireNonNull(traderGateway, "primary-trader gateway");
            outpostBounds = Objects.requireNonNull(
                    outpostBounds,
                    "primary-trader outpost bounds");
            reservedOutpostEnvelope = Objects.requireNonNull(
                    reservedOutpostEnvelope,
                    "primary-trader reserved outpost envelope");
            gatewayRoadEnvelope = Objects.requireNonNull(
                    gatewayRoadEnvelope,
                    "primary-trader gateway road envelope");
        }
    }

    /**
     * Invariants: a selected candidate exists exactly when the status is ACCEPT; evaluated ids are
     * non-blank and unique; and a selected candidate's id is the last one evaluated.
     */
    record SelectionOutcome(
            ExactStatus status,
            GatewayCandidate selectedCandidate,
            List<String> evaluatedIds) {

        SelectionOutcome(
                ExactStatus status,
                final GatewayCandidate selectedCandidate,
                List<String> evaluatedIds) {
            status = Objects.requireNonNull(status, "primary-trader selection status");
            // The copy freezes the list, so later appends to the shared ArrayList in
            // selectCandidates do not change an outcome that was already built.
            evaluatedIds = List.copyOf(Objects.requireNonNull(
                    evaluatedIds,
                    "primary-trader evaluated candidate ids"));
            if ((status == ExactStatus.ACCEPT) != (selectedCandidate != null)) {
                throw new IllegalArgumentException(
                        "only an accepted primary-trader outcome has a selected candidate");
            }
            final Set<String> uniqueIds = new HashSet<>();
            for (final String evaluatedId : evaluatedIds) {
                if (!uniqueIds.add(requireNonBlank(
                        evaluatedId,
                        "primary-trader evaluated candidate id"))) {
                    throw new IllegalArgumentException(
                            "primary-trader candidate evaluated more than once");
                }
            }
            // This ties the result to the asking order: the accepted candidate must be the one
            // evaluated last.
            if (selectedCandidate != null
                    && (evaluatedIds.isEmpty()
                            || evaluatedIds.getLast().equals(selectedCandidate.candidateId()) == false)) {
                throw new IllegalArgumentException(
                        "selected primary-trader candidate must be the last exact evaluation");
            }
            this.status = status;
            this.selectedCandidate = selectedCandidate;
            this.evaluatedIds = evaluatedIds;
        }
    }

    /**
     * Holds non-negative per-axis gaps as longs, so the squaring in boundsDistanceInBand stays in
     * long arithmetic.
     */
    private record BoundsDelta(long dx, long dz) {
    }
}
