/*
 * Binds one access ID and dimension to a route alignment root and its endpoint route attachments.
 * The constructor validates the IDs and root, copies and sorts the attachments into canonical
 * order, and rejects an empty list, too many entries or a repeated endpoint. The result is
 * immutable. Its digest and ordering therefore do not depend on the order the caller supplied.
 */
package com.ixnovik.roadnetwork.access.topology;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;

/** Canonical set of one to two semantic endpoint attachments for one Access. */
public record AccessTopologyReference(String accessId, String dimension,
        String routeAlignmentRootSha256, List<AccessRouteAttachment> routeAttachments)
        implements Comparable<AccessTopologyReference> {
    /**
     * The final tiebreak is the full digest, so references agreeing on ID, dimension and alignment
     * root still order by their attachments.
     */
    public static final Comparator<AccessTopologyReference> CANONICAL_ORDER =
            Comparator.comparing(AccessTopologyReference::accessId)
                    .thenComparing(AccessTopologyReference::dimension)
                    .thenComparing(AccessTopologyReference::routeAlignmentRootSha256)
                    .thenComparing(AccessTopologyReference::rootSha256);

    public AccessTopologyReference {
        accessId = requireResourceId(accessId, "accessId");
        dimension = requireResourceId(dimension, "dimension");
        if (!CanonicalSha256.isSha256(routeAlignmentRootSha256)) {
            throw new IllegalArgumentException(
                    "routeAlignmentRootSha256 must be a lowercase SHA-256 root");
        }
        Objects.requireNonNull(routeAttachments, "routeAttachments");
        // Sorting a copy leaves the caller's list untouched and makes the stored order, and thus
        // the digest, independent of input order.
        List<AccessRouteAttachment> sorted = new ArrayList<>(routeAttachments);
        sorted.sort(AccessRouteAttachment.CANONICAL_ORDER);
        // The upper bound is the number of AccessEndpoint constants, so each endpoint can appear
        // at most once.
        if (sorted.isEmpty() || sorted.size() > AccessEndpoint.values().length) {
            throw new IllegalArgumentException(
                    "one or two route attachments are required");
        }
        // EnumSet.add returns false on a repeat, so two attachments on one endpoint fail even when
        // their routes differ.
        EnumSet<AccessEndpoint> endpoints = EnumSet.noneOf(AccessEndpoint.class);
        for (AccessRouteAttachment attachment : sorted) {
            if (attachment == null || !endpoints.add(attachment.endpoint())) {
                throw new IllegalArgumentException(
                        "duplicate access endpoint attachment");
            }
        }
        // List.copyOf stores an unmodifiable list.
        routeAttachments = List.copyOf(sorted);
    }

    /**
     * The digest covers the attachment count, then each attachment's digest in canonical order.
     */
    public String rootSha256() {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:access-topology-reference:v1")
                .put(accessId)
                .put(dimension)
                .put(routeAlignmentRootSha256)
                .put(routeAttachments.size());
        routeAttachments.forEach(attachment -> sha.put(attachment.rootSha256()));
        return sha.finish();
    }

    @Override
    public int compareTo(AccessTopologyReference reference) {
        return CANONICAL_ORDER.compare(this, reference);
    }

    /**
     * Requires lowercase namespace:path form; "core:overworld" passes, while "Overworld" and
     * "core:" fail.
     */
    private static String requireResourceId(String id, String name) {
        if (id == null || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(name
                    + " must be a canonical resource ID");
        }
        return id;
    }
}
