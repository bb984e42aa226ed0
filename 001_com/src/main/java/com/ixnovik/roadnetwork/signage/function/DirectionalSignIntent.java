/*
 * Describes one directional sign at a junction approach, with its site, junction, approach edge,
 * purpose, variant and one to eight destination node ids. The compact constructor validates every
 * id and sorts the destinations, so two intents listing the same destinations in different orders
 * are equal. canonicalToken hashes every field into a stable digest, and CANONICAL_ORDER uses that
 * digest as the final tiebreak so that sorting a collection of intents always gives the same
 * sequence.
 */
package com.ixnovik.roadnetwork.signage.function;

import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record DirectionalSignIntent(
        String siteId,
        String junctionNodeId,
        String approachEdgeId,
        PhysicalSignPurpose purpose,
        DirectionalSignVariant variant,
        List<String> destinationNodeIds) {
    /**
     * Purpose and variant are compared by enum name rather than ordinal, so the order does not
     * change if constants are reordered; the token tiebreak only separates intents whose other
     * fields are all equal.
     */
    public static final Comparator<DirectionalSignIntent> CANONICAL_ORDER =
            Comparator.comparing(DirectionalSignIntent::siteId)
                    .thenComparing(DirectionalSignIntent::junctionNodeId)
                    .thenComparing(DirectionalSignIntent::approachEdgeId)
                    .thenComparing(intent -> intent.purpose().name())
                    .thenComparing(intent -> intent.variant().name())
                    .thenComparing(DirectionalSignIntent::canonicalToken);

    public DirectionalSignIntent {
        siteId = requireSiteId(siteId);
        junctionNodeId = requireDigest(junctionNodeId, "junctionNodeId");
        approachEdgeId = requireDigest(approachEdgeId, "approachEdgeId");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(variant, "variant");
        Objects.requireNonNull(destinationNodeIds, "destinationNodeIds");
        // The count is checked before the stream runs, so an oversized list is rejected without
        // validating any of its entries.
        if (destinationNodeIds.isEmpty() || destinationNodeIds.size() > 8) {
            throw new IllegalArgumentException("invalid directional sign destination count");
        }
        // Sorting makes the stored list independent of caller order and produces an unmodifiable
        // list; ["b","a"] and ["a","b"] both become ["a","b"].
        destinationNodeIds = destinationNodeIds.stream()
                .map(destination -> requireDigest(destination, "destinationNodeId"))
                .sorted()
                .toList();
        // Duplicates are detected only after every entry has passed the digest check, so a
        // malformed id reports as invalid rather than duplicate.
        if (new HashSet<>(destinationNodeIds).size() != destinationNodeIds.size()) {
            throw new IllegalArgumentException("duplicate directional sign destination");
        }
    }

    /**
     * The destination count is hashed ahead of the ids themselves, and because the list is already
     * sorted, equal intents always yield the same token.
     */
    public String canonicalToken() {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:directional-sign-intent:v1")
                .put(siteId)
                .put(junctionNodeId)
                .put(approachEdgeId)
                .put(purpose.name())
                .put(variant.name())
                .put(destinationNodeIds.size());
        destinationNodeIds.forEach(sha::put);
        return sha.finish();
    }

    private static String requireSiteId(String value) {
        Objects.requireNonNull(value, "siteId");
        if (value.isBlank() || value.length() > 256 || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid siteId");
        }
        return value;
    }

    /**
     * CanonicalSha256.isSha256 decides the accepted digest format, and the same helper guards the
     * junction, approach and destination ids.
     */
    private static String requireDigest(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
