/*
 * Checks that a submitted list of exit dispositions covers a full gateway inventory exactly, with
 * one admitted or rejected decision per gateway, and reduces the result to per-city counts and two
 * SHA-256 roots. The inventory is checked first: every publication must share one world seed,
 * world root and dimension, city ids must be unique, and gateway ids must be unique across all
 * cities. Each disposition is then matched to its gateway and checked. After that, cities are
 * walked in city-id order and gateways in gateway-id order. This ordering makes the inventory root
 * and the audit root independent of input order. The records check their own fields when they are
 * built.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TreeMap;

/** Complete-city exact mapping from full gateway inventory to route or blocked disposition. */
public final class GatewayExitDispositionAudit {
    private GatewayExitDispositionAudit() {
    }

    public enum Decision {
        ADMITTED,
        REJECTED
    }

    /**
     * An ADMITTED decision must carry an empty reason code. A REJECTED one needs an uppercase code
     * of 1 to 64 characters that starts with a letter, so "NO_ROUTE" passes and "" or "no_route"
     * throws.
     */
    public record ExitDisposition(String cityId, String contractRootSha256,
            String gatewayId, String gatewayRootSha256,
            Decision decision, String reasonCode) {
        public ExitDisposition {
            Objects.requireNonNull(cityId, "cityId");
            Objects.requireNonNull(gatewayId, "gatewayId");
            if (!CanonicalSha256.isSha256(contractRootSha256)
                    || !CanonicalSha256.isSha256(gatewayRootSha256)) {
                throw new IllegalArgumentException("invalid exit disposition root");
            }
            Objects.requireNonNull(decision, "decision");
            Objects.requireNonNull(reasonCode, "reasonCode");
            // Because && binds tighter than ||, each decision is checked against its own reason
            // rule.
            if (decision == Decision.ADMITTED && !reasonCode.isEmpty()
                    || decision == Decision.REJECTED && !reasonCode.matches("[A-Z][A-Z0-9_]{0,63}")) {
                throw new IllegalArgumentException("invalid exit disposition reason");
            }
        }
    }

    /**
     * Counts must add up, and a city must have at least one exit: examined 5 with 3 admitted and 2
     * rejected passes, while 5 with 3 and 3 throws.
     */
    public record CityCoverage(String cityId, String dimension, String contractRootSha256,
            int exitsExamined, int exitsAdmitted, int exitsRejected) {
        public CityCoverage {
            if (exitsExamined < 1 || exitsAdmitted < 0 || exitsRejected < 0
                    || exitsAdmitted + exitsRejected != exitsExamined) {
                throw new IllegalArgumentException("invalid city exit disposition counts");
            }
        }
    }

    public record Coverage(long worldSeed, String worldIdentityRootSha256,
            List<CityCoverage> cities, List<ExitDisposition> exits,
            String fullInventoryRootSha256, String rootSha256) {
        public Coverage {
            // List.copyOf gives immutable lists and throws on null elements.
            cities = List.copyOf(cities);
            exits = List.copyOf(exits);
        }

        public boolean globalCityCensusVerified() {
            return false;
        }

        public boolean liveExitSafetyVerified() {
            return false;
        }

        public boolean subsetAttachmentAuthorized() {
            return false;
        }

        public boolean materializationAuthorized() {
            return false;
        }
    }

    /**
     * With no expected dimension, the first publication's dimension becomes the one every
     * publication must share.
     */
    public static Coverage compare(List<VerifiedGatewayPublication> fullPublications,
            List<ExitDisposition> submittedDispositions) {
        return compareInternal(null, fullPublications, submittedDispositions);
    }

    /**
     * The same audit, but the inventory's dimension must also equal expectedDimension.
     */
    public static Coverage compare(String expectedDimension,
            List<VerifiedGatewayPublication> fullPublications,
            List<ExitDisposition> submittedDispositions) {
        return compareInternal(Objects.requireNonNull(expectedDimension, "expectedDimension"),
                fullPublications, submittedDispositions);
    }

    private static Coverage compareInternal(String expectedDimension,
            List<VerifiedGatewayPublication> fullPublications,
            List<ExitDisposition> submittedDispositions) {
        Objects.requireNonNull(fullPublications, "fullPublications");
        Objects.requireNonNull(submittedDispositions, "submittedDispositions");
        // Allows 1 to 16,384 city publications and at most 65,536 dispositions; an empty inventory
        // is rejected.
        if (fullPublications.isEmpty() || fullPublications.size() > 16_384
                || submittedDispositions.size() > 65_536)
            throw new IllegalArgumentException("exit disposition budget or city inventory");
        // Cities go in a TreeMap so hashing follows sorted city id. Gateways go in a HashMap,
        // since they are only looked up by id.
        TreeMap<String, VerifiedGatewayPublication> cities = new TreeMap<>();
        HashMap<String, CityGatewayEndpoint> full = new HashMap<>();
        // The first publication sets the reference seed, world root and dimension that every later
        // publication must repeat.
        VerifiedGatewayPublication first = Objects.requireNonNull(
                fullPublications.getFirst(), "publication");
        long seed = first.worldSeed();
        String worldRoot = first.worldIdentityRootSha256();
        String dimension = first.dimension();
        if (expectedDimension != null && !expectedDimension.equals(dimension))
            throw new IllegalArgumentException("unexpected gateway inventory dimension");
        for (VerifiedGatewayPublication publication : fullPublications) {
            Objects.requireNonNull(publication, "publication");
            if (publication.worldSeed() != seed
                    || !publication.worldIdentityRootSha256().equals(worldRoot)
                    || !publication.dimension().equals(dimension)
                    || cities.putIfAbsent(publication.cityId(), publication) != null)
                throw new IllegalArgumentException("mixed world or dimension, or duplicate city publication");
            // Testing full.size() before each insert caps the whole inventory at 65,536 gateways,
            // the same as the disposition budget. Each endpoint must repeat its publication's
            // city, contract root and dimension.
            for (CityGatewayEndpoint endpoint : publication.endpoints())
                if (full.size() == 65_536 || !publication.cityId().equals(endpoint.cityId())
                        || !publication.contractRootSha256().equals(endpoint.contractRootSha256())
                        || !publication.dimension().equals(endpoint.node().dimension())
                        || !CanonicalSha256.isSha256(endpoint.gatewayRootSha256())
                        || full.putIfAbsent(endpoint.gatewayId(), endpoint) != null)
                    throw new IllegalArgumentException("invalid or duplicate full gateway inventory");
        }
        TreeMap<String, ExitDisposition> disposition = new TreeMap<>();
        for (ExitDisposition candidate : submittedDispositions) {
            Objects.requireNonNull(candidate, "disposition");
            // A disposition must name a known gateway and repeat its city, contract root and
            // gateway root exactly. Unknown, mismatched or repeated gateway ids all throw.
            CityGatewayEndpoint bound = full.get(candidate.gatewayId());
            if (bound == null || !bound.cityId().equals(candidate.cityId())
                    || !bound.contractRootSha256().equals(candidate.contractRootSha256())
                    || !bound.gatewayRootSha256().equals(candidate.gatewayRootSha256())
                    || disposition.putIfAbsent(candidate.gatewayId(), candidate) != null)
                throw new IllegalArgumentException("extra, duplicate or mismatched exit disposition");
        }
        // Every stored disposition is a distinct key of full, so equal sizes mean each gateway has
        // exactly one. For example, 10 gateways with 9 dispositions throws here.
        if (disposition.size() != full.size())
            throw new IllegalArgumentException("missing exit disposition");
        // The inventory digest starts with seed, world root and city count; the audit digest uses
        // its own domain tag.
        CanonicalSha256 inventory = new CanonicalSha256("dtc-road-network:gateway-exit-full-inventory:v1")
                .put(seed).put(worldRoot).put(cities.size());
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:gateway-exit-disposition-audit:v1");
        ArrayList<CityCoverage> cityCoverage = new ArrayList<>(cities.size());
        ArrayList<ExitDisposition> exits = new ArrayList<>(full.size());
        for (VerifiedGatewayPublication publication : cities.values()) {
            // Sorting by gateway id makes hashing independent of the order endpoints were
            // published in.
            List<CityGatewayEndpoint> endpoints = publication.endpoints().stream()
                    .sorted(Comparator.comparing(CityGatewayEndpoint::gatewayId)).toList();
            inventory.put(publication.cityId()).put(publication.dimension())
                    .put(publication.contractRootSha256()).put(endpoints.size());
            int admitted = 0;
            for (CityGatewayEndpoint endpoint : endpoints) {
                // Never null here, because the size check above proved every gateway has a
                // disposition.
                ExitDisposition value = disposition.get(endpoint.gatewayId());
                inventory.put(endpoint.gatewayId()).put(endpoint.gatewayRootSha256());
                // The audit digest covers only id, decision and reason. City and root bindings
                // enter it through the inventory root appended at the end.
                digest.put(value.gatewayId()).put(value.decision().name()).put(value.reasonCode());
                exits.add(value);
                if (value.decision() == Decision.ADMITTED) admitted++;
            }
            // Rejected is derived as examined minus admitted. Because CityCoverage needs at least
            // one exit, a city publishing no endpoints throws here.
            cityCoverage.add(new CityCoverage(publication.cityId(), publication.dimension(),
                    publication.contractRootSha256(), endpoints.size(), admitted, endpoints.size() - admitted));
        }
        String inventoryRoot = inventory.finish();
        // The audit root chains the decisions, then the inventory root, the city count and the
        // exit count.
        String root = digest.put(inventoryRoot).put(cityCoverage.size()).put(exits.size()).finish();
        return new Coverage(seed, worldRoot, cityCoverage, exits, inventoryRoot, root);
    }
}
