/*
 * Compares a list of accepted city IDs with the city IDs of a verified reachability result, and
 * reports which accepted IDs have no publication and which submitted IDs are not accepted.
 * canonicalCityIds validates each list, sorts it and rejects duplicates. One merge pass then walks
 * both lists together. setRoot digests each sorted set, and those digests, the reachability root
 * and the missing and extra counts are hashed into the audit root carried by Coverage. Invalid
 * input throws IllegalArgumentException instead of giving a partial result.
 */
package com.ixnovik.roadnetwork.connectivity;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

/** Deterministic, fail-closed identifier-set comparison between a city inventory and verified publications. */
public final class CityPublicationCoverageAudit {

    public static final int HARD_MAX_CITY_IDS = 16_384;
    private static final int MAX_CITY_ID_CHARS = 256;
    /**
     * The whole ID must match: this prefix, then at least one lowercase letter, digit, underscore,
     * dot, slash or hyphen.
     */
    private static final Pattern CITY_ID = Pattern.compile("b7_cities:[a-z0-9_./-]+");

    public Coverage compare(final List<String> acceptedCitiesCityIds, final VerifiedNetworkReachability reachability) {
        Objects.requireNonNull(reachability, "reachability");
        return compareIds(acceptedCitiesCityIds, reachability.cityIds(), reachability.rootSha256());
    }

    /**
     * Both lists arrive sorted ascending, so one two-pointer walk sorts every ID in linear time.
     * For example, with accepted a,b,d and submitted b,c, a goes to missing, b matches and c goes
     * to extra. The loop then stops because submitted is used up, and d is added by the tail step.
     */
    static Coverage compareIds(final List<String> acceptedCitiesCityIds,
                               final List<String> submittedPublicationCityIds,
                               final String networkReachabilityRootSha256) {
        if (!CanonicalSha256.isSha256(networkReachabilityRootSha256)) throw new IllegalArgumentException("invalid reachability root");
        final var accepted = canonicalCityIds(acceptedCitiesCityIds, "acceptedCitiesCityIds");
        final var submitted = canonicalCityIds(submittedPublicationCityIds, "submittedPublicationCityIds");
        final var missing = new ArrayList<String>();
        final var extra = new ArrayList<String>();
        int left = 0;
        int right = 0;
        while (left < accepted.size() && right < submitted.size()) {
            final String acceptedId = accepted.get(left);
            final String submittedId = submitted.get(right);
            final int comparison = acceptedId.compareTo(submittedId);
            if (comparison < 0) { missing.add(acceptedId); left++; }
            else if (comparison > 0) { extra.add(submittedId); right++; }
            else { left++; right++; }
        }
        // After the loop at most one of these tails is non-empty, because it stops as soon as
        // either list runs out.
        missing.addAll(accepted.subList(left, accepted.size()));
        extra.addAll(submitted.subList(right, submitted.size()));
        final String acceptedRoot = setRoot("accepted-cities-id-inventory", accepted);
        final String submittedRoot = setRoot("submitted-city-publications", submitted);
        // The audit root binds the reachability root and both set digests but records only the
        // sizes of missing and extra, whose contents follow from the two set digests.
        final String root = new CanonicalSha256("dtc-road-network:city-publication-coverage-audit:v1")
                .put(networkReachabilityRootSha256).put(acceptedRoot).put(submittedRoot)
                .put(missing.size()).put(extra.size()).finish();
        return new Coverage(accepted.size(), submitted.size(), missing, extra, acceptedRoot, submittedRoot,
                networkReachabilityRootSha256, root);
    }

    /**
     * Returns an unmodifiable, naturally sorted copy. The limit check inside the loop and the size
     * comparison after it reject a list whose length changes while it is being iterated.
     */
    private static List<String> canonicalCityIds(final List<String> cityIds, final String name) {
        Objects.requireNonNull(cityIds, name);
        if (cityIds.size() > HARD_MAX_CITY_IDS) throw new IllegalArgumentException(name + " exceeds city limit");
        final var copy = new ArrayList<String>(cityIds.size());
        for (final String id : cityIds) {
            if (copy.size() == HARD_MAX_CITY_IDS) throw new IllegalArgumentException(name + " exceeds city limit");
            if (id == null || id.length() > MAX_CITY_ID_CHARS || !CITY_ID.matcher(id).matches()) {
                throw new IllegalArgumentException(name + " contains invalid Cities ID");
            }
            copy.add(id);
        }
        if (copy.size() != cityIds.size()) throw new IllegalArgumentException(name + " changed during comparison");
        // Sorting with String.compareTo matches the comparison used in the merge walk and puts
        // equal IDs side by side, so one adjacent pass finds every duplicate.
        copy.sort(Comparator.naturalOrder());
        for (int i = 1; i < copy.size(); i++) if (copy.get(i - 1).equals(copy.get(i))) {
            throw new IllegalArgumentException(name + " contains duplicate Cities ID");
        }
        return List.copyOf(copy);
    }

    /**
     * The size is hashed before the IDs, and the domain string keeps the accepted and submitted
     * digests distinct even for identical lists.
     */
    private static String setRoot(final String domain, final List<String> ids) {
        final var root = new CanonicalSha256("dtc-road-network:city-publication-coverage:" + domain + ":v1");
        root.put(ids.size());
        ids.forEach(root::put);
        return root.finish();
    }

    public record Coverage(
            int acceptedCityCount,
            int submittedPublicationCityCount,
            List<String> missingPublicationCityIds,
            List<String> extraPublicationCityIds,
            String acceptedInventoryRootSha256,
            String submittedPublicationsRootSha256,
            String reachabilityRootSha256,
            String rootSha256) {
        public Coverage {
            missingPublicationCityIds = List.copyOf(missingPublicationCityIds);
            extraPublicationCityIds = List.copyOf(extraPublicationCityIds);
        }
        public int missingPublicationCount() { return missingPublicationCityIds.size(); }
        public int extraPublicationCount() { return extraPublicationCityIds.size(); }
        public boolean sameSubmittedIdSet() {
            return missingPublicationCityIds.isEmpty() && extraPublicationCityIds.isEmpty();
        }
        /**
         * These three flags are constant false, so a Coverage never claims an authenticated
         * inventory, a full city census or permission to materialize.
         */
        public boolean acceptedInventoryAuthenticated() { return false; }
        public boolean globalCityCensusVerified() { return false; }
        public boolean materializationAuthorized() { return false; }
    }
}
