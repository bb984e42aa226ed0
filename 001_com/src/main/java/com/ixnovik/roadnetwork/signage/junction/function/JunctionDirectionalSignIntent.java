/*
 * Describes one directional sign wanted at a junction approach: a site, a junction routing node,
 * an approach arc, a purpose, a variant and one to eight destination node ids. The compact
 * constructor checks every component and replaces the destination list with a sorted,
 * duplicate-free immutable copy. Because of that, two intents built from the same destinations in
 * any order hash the same. rootSha256 hashes all components and doubles as the canonical token and
 * as the last key of CANONICAL_ORDER.
 */
package com.ixnovik.roadnetwork.signage.junction.function;

import com.ixnovik.roadnetwork.signage.function.DirectionalSignVariant;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;

public record JunctionDirectionalSignIntent(String siteId, String junctionRoutingNodeId,
                                            String approachArcId, PhysicalSignPurpose purpose,
                                            DirectionalSignVariant variant,
                                            List<String> destinationNodeIds) {
    /**
     * Intents that match on every named field differ only in destinations, so the root hash is the
     * final tiebreak.
     */
    public static final Comparator<JunctionDirectionalSignIntent> CANONICAL_ORDER =
            Comparator.comparing(JunctionDirectionalSignIntent::siteId)
                    .thenComparing(JunctionDirectionalSignIntent::junctionRoutingNodeId)
                    .thenComparing(JunctionDirectionalSignIntent::approachArcId)
                    .thenComparing(intent -> intent.purpose().name())
                    .thenComparing(intent -> intent.variant().name())
                    .thenComparing(JunctionDirectionalSignIntent::rootSha256);

    public JunctionDirectionalSignIntent {
        siteId = requireSiteId(siteId);
        junctionRoutingNodeId = requireRoot(junctionRoutingNodeId, "junctionRoutingNodeId");
        approachArcId = requireRoot(approachArcId, "approachArcId");
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(variant, "variant");
        destinationNodeIds = stableDestinations(destinationNodeIds);
    }

    /**
     * The destination count is hashed before the ids so the stream marks where the list ends; it
     * is recomputed on every call rather than cached.
     */
    public String rootSha256() {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:junction-directional-sign-intent:v2")
                .put(siteId).put(junctionRoutingNodeId).put(approachArcId).put(purpose.name())
                .put(variant.name()).put(destinationNodeIds.size());
        destinationNodeIds.forEach(sha::put);
        return sha.finish();
    }

    public String canonicalToken() {
        return rootSha256();
    }

    /**
     * The size is read once, and iteration must yield exactly that many elements. A list that
     * grows during iteration fails at the inner check, and one that shrinks or changes fails after
     * the loop.
     */
    private static List<String> stableDestinations(List<String> values) {
        Objects.requireNonNull(values, "destinationNodeIds");
        int originalSize = values.size();
        if (originalSize <= 0 || originalSize > 8) {
            throw new IllegalArgumentException("invalid junction sign destination count");
        }
        ArrayList<String> checked = new ArrayList<>(originalSize);
        try {
            for (String value : values) {
                if (checked.size() >= originalSize) {
                    throw new IllegalArgumentException("unstable junction sign destinations");
                }
                checked.add(requireRoot(value, "destinationNodeId"));
            }
            if (checked.size() != originalSize || values.size() != originalSize) {
                throw new IllegalArgumentException("unstable junction sign destinations");
            }
        } catch (RuntimeException ex) {
            if (ex instanceof IllegalArgumentException iae) throw iae;
            throw new IllegalArgumentException("unstable junction sign destinations", ex);
        }
        // Sorting makes the result order-independent: ["b…", "a…"] becomes ["a…", "b…"].
        // Duplicates are rejected only after this step.
        checked.sort(String::compareTo);
        if (new HashSet<>(checked).size() != checked.size()) {
            throw new IllegalArgumentException("duplicate junction sign destination");
        }
        return List.copyOf(checked);
    }

    private static String requireSiteId(String value) {
        Objects.requireNonNull(value, "siteId");
        // A site id must be non-blank, at most 256 chars and free of ISO control code points.
        if (value.isBlank() || value.length() > 256 || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid siteId");
        }
        return value;
    }

    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }
}
