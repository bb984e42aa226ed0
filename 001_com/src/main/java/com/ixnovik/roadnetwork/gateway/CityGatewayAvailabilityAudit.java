/*
 * Audits a submitted city census against a list of verified gateway publications and produces a
 * hashed Coverage record. compare validates sizes and roots and indexes the planned cities,
 * imports and submitted states in sorted maps. It then requires each state's contract root and
 * status to agree with the import for its city. Three chained digests follow: a census root over
 * world, dimension, generation and city IDs; an import root over the census root and each imported
 * contract; and a summary root over both plus every state. Iteration is by sorted city ID, so the
 * roots do not depend on input order.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Read-only comparison between a submitted world census and contracts imported into an explicit
 * set. It never discovers, trusts or constructs external contracts, so unknown imports can only
 * produce an audit failure.
 */
public final class CityGatewayAvailabilityAudit {
    public enum Status { AVAILABLE, UNAVAILABLE, INCOMPLETE }
    /**
     * Caps the census and the imported contract list at 256 entries each.
     */
    private static final int MAX_CITIES = 256;
    private static final Pattern CITY_ID =
        Pattern.compile("b7_cities:[a-z0-9_./-]+");
    /**
     * Reason codes start with an uppercase letter and run to at most 64 characters of uppercase
     * letters, digits and underscores.
     */
    private static final Pattern REASON = Pattern.compile("[A-Z][A-Z0-9_]{0,63}");

    private CityGatewayAvailabilityAudit() { }

    public record SubmittedCityState(
        String cityId, Status status, String contractRootSha256, String reasonCode) {
        public SubmittedCityState {
            requireCityId(cityId);
            Objects.requireNonNull(status, "status");
            // The contract root is either empty, which is what a city without an import must
            // state, or a well-formed SHA-256 string; null is rejected.
            if (contractRootSha256 == null
                || !contractRootSha256.isEmpty() && !CanonicalSha256.isSha256(contractRootSha256)) {
                throw new IllegalArgumentException("invalid submitted contract root");
            }
            // AVAILABLE states must carry an empty reason, and every other status must carry a
            // reason matching REASON; for example UNAVAILABLE with reason "" fails.
            if (reasonCode == null || status == Status.AVAILABLE && !reasonCode.isEmpty()
                || status != Status.AVAILABLE && !REASON.matcher(reasonCode).matches()) {
                throw new IllegalArgumentException("invalid city availability reason");
            }
        }
    }

    public record Coverage(
        long worldSeed, String worldIdentityRootSha256, String submittedDimension,
        String submittedGenerationRootSha256, List<SubmittedCityState> cities,
        String submittedCensusRootSha256, String importedContractInventoryRootSha256,
        String rootSha256) {
        public Coverage {
            // Copies the city list so the record's contents cannot change after construction.
            cities = List.copyOf(cities);
        }
        /**
         * Fixed false answers: a Coverage records agreement between submitted data and imports but
         * grants none of these.
         */
        public boolean submittedCensusAuthenticated() { return false; }
        public boolean submittedGenerationAuthenticated() { return false; }
        public boolean liveExitSafetyVerified() { return false; }
        public boolean subsetRouteAuthorized() { return false; }
        public boolean readyPublicationAuthorized() { return false; }
        public boolean materializationAuthorized() { return false; }
    }

    public static Coverage compare(
        final long worldSeed, final String worldIdentityRootSha256,
        final String generationRootSha256, final List<String> submittedPlannedCityIds,
        final List<VerifiedGatewayPublication> importedContracts,
        final List<SubmittedCityState> submittedStates) {
        // Passing a null dimension lets the first imported contract set the dimension.
        return compareInternal(null, worldSeed, worldIdentityRootSha256, generationRootSha256,
            submittedPlannedCityIds, importedContracts, submittedStates);
    }

    public static Coverage compare(
        final String expectedDimension, final long worldSeed,
        final String worldIdentityRootSha256, final String generationRootSha256,
        final List<String> submittedPlannedCityIds,
        final List<VerifiedGatewayPublication> importedContracts,
        final List<SubmittedCityState> submittedStates) {
        Objects.requireNonNull(expectedDimension, "expectedDimension");
        return compareInternal(expectedDimension, worldSeed, worldIdentityRootSha256,
            generationRootSha256, submittedPlannedCityIds, importedContracts, submittedStates);
    }

    private static Coverage compareInternal(
        final String expectedDimension, final long worldSeed,
        final String worldIdentityRootSha256, final String generationRootSha256,
        final List<String> submittedPlannedCityIds,
        final List<VerifiedGatewayPublication> importedContracts,
        final List<SubmittedCityState> submittedStates) {
        if (!CanonicalSha256.isSha256(worldIdentityRootSha256)
            || !CanonicalSha256.isSha256(generationRootSha256)) {
            throw new IllegalArgumentException("invalid world or generation root");
        }
        Objects.requireNonNull(submittedPlannedCityIds, "submittedPlannedCityIds");
        Objects.requireNonNull(importedContracts, "importedContracts");
        Objects.requireNonNull(submittedStates, "submittedStates");
        // An empty census is rejected. Each planned city needs exactly one state, so the state
        // count must equal the census count.
        if (submittedPlannedCityIds.isEmpty()
            || submittedPlannedCityIds.size() > MAX_CITIES
            || importedContracts.size() > MAX_CITIES
            || submittedStates.size() != submittedPlannedCityIds.size()) {
            throw new IllegalArgumentException("incomplete or oversized city inventory");
        }
        // The TreeMap rejects duplicate IDs through putIfAbsent and also fixes the sorted order
        // later used for hashing.
        final var planned = new TreeMap<String, Boolean>();
        for (final String cityId : submittedPlannedCityIds) {
            requireCityId(cityId);
            if (planned.putIfAbsent(cityId, true) != null) {
                throw new IllegalArgumentException("duplicate census city");
            }
        }
        final var imports = new TreeMap<String, VerifiedGatewayPublication>();
        String dimension = expectedDimension;
        for (final var publication : importedContracts) {
            Objects.requireNonNull(publication, "publication");
            // Without an expected dimension, the first publication sets it and every later one
            // must match it.
            if (dimension == null) dimension = publication.dimension();
            // Each import must match the world seed, world identity and dimension, name a planned
            // city, and be the only import for that city. Any breach fails the whole audit rather
            // than being skipped.
            if (publication.worldSeed() != worldSeed
                || !publication.worldIdentityRootSha256().equals(worldIdentityRootSha256)
                || !publication.dimension().equals(dimension)
                || !planned.containsKey(publication.cityId())
                || imports.putIfAbsent(publication.cityId(), publication) != null) {
                throw new IllegalArgumentException(
                    "foreign, mixed-dimension or duplicate imported contract");
            }
        }
        final var states = new TreeMap<String, SubmittedCityState>();
        for (final var state : submittedStates) {
            Objects.requireNonNull(state, "state");
            if (!planned.containsKey(state.cityId())
                || states.putIfAbsent(state.cityId(), state) != null) {
                throw new IllegalArgumentException("unknown or duplicate city state");
            }
        }
        // Together with the count check above, this confirms that every planned city has a state.
        if (!states.keySet().equals(planned.keySet())) {
            throw new IllegalArgumentException("missing city state");
        }
        // With no expected dimension and no imports, the dimension stays null and is hashed as the
        // empty string.
        final String deterministicDimension = dimension == null ? "" : dimension;
        final var censusSha = new CanonicalSha256(
                "dtc-road-network:submitted-city-gateway-census:v1")
            .put(worldSeed).put(worldIdentityRootSha256).put(deterministicDimension)
            .put(generationRootSha256).put(planned.size());
        // City IDs are hashed in sorted order after the count.
        planned.keySet().forEach(censusSha::put);
        final String censusRoot = censusSha.finish();
        final var importSha = new CanonicalSha256(
                "dtc-road-network:imported-city-gateway-contracts:v1")
            .put(censusRoot).put(imports.size());
        for (final var publication : imports.values()) {
            importSha.put(publication.cityId()).put(publication.contractRootSha256());
        }
        final String importRoot = importSha.finish();
        final var summary = new CanonicalSha256(
            "dtc-road-network:city-gateway-availability-audit:v1")
            .put(censusRoot).put(importRoot).put(states.size());
        final var ordered = new ArrayList<SubmittedCityState>(states.size());
        // Walking the planned IDs in sorted order checks each city and builds the ordered output
        // and the summary digest in that same order.
        for (final String cityId : planned.keySet()) {
            final var state = states.get(cityId);
            final var imported = imports.get(cityId);
            // A city without an import must state an empty contract root, and an imported city
            // must state exactly that import's root; AVAILABLE also needs an import. Example: a
            // city with no import and state (UNAVAILABLE, "", NOT_IMPORTED) passes, while
            // (AVAILABLE, "", "") fails.
            final String importedRoot = imported == null ? "" : imported.contractRootSha256();
            if (!importedRoot.equals(state.contractRootSha256())
                || state.status() == Status.AVAILABLE && imported == null) {
                throw new IllegalArgumentException("city state differs from imported contract");
            }
            summary.put(cityId).put(state.status().name())
                .put(state.contractRootSha256()).put(state.reasonCode());
            ordered.add(state);
        }
        return new Coverage(worldSeed, worldIdentityRootSha256, deterministicDimension,
            generationRootSha256, ordered, censusRoot, importRoot, summary.finish());
    }

    private static void requireCityId(final String cityId) {
        // IDs must be the fixed prefix followed by lowercase letters, digits or the characters _ .
        // / -, and are capped at 256 characters.
        if (cityId == null || cityId.length() > 256 || !CITY_ID.matcher(cityId).matches()) {
            throw new IllegalArgumentException("invalid Cities city ID");
        }
    }
}
