/*
 * Identifies who holds a reserved position: a sign ID, its purpose and kind, and two SHA-256 roots
 * for its authorization and geometry. Owners order and hash over these five fields in one fixed
 * sequence, which lets CoreRoadReservation sort and hash its owners deterministically.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

/** Typed owner of a destination column. */
public record CoreRoadReservationOwner(
        String signId,
        PhysicalSignPurpose purpose,
        CoreRoadReservationKind kind,
        String authorizationRootSha256,
        String geometryRootSha256) implements Comparable<CoreRoadReservationOwner> {

    /**
     * Enums compare by declaration order, so reordering PhysicalSignPurpose or
     * CoreRoadReservationKind constants changes owner order and therefore reservation roots.
     */
    public static final Comparator<CoreRoadReservationOwner> CANONICAL_ORDER =
            Comparator.comparing(CoreRoadReservationOwner::signId)
                    .thenComparing(CoreRoadReservationOwner::purpose)
                    .thenComparing(CoreRoadReservationOwner::kind)
                    .thenComparing(CoreRoadReservationOwner::authorizationRootSha256)
                    .thenComparing(CoreRoadReservationOwner::geometryRootSha256);

    public CoreRoadReservationOwner {
        // The reassignment keeps the same string; the helper only validates it.
        signId = requireIdentifier(signId);
        Objects.requireNonNull(purpose, "purpose");
        Objects.requireNonNull(kind, "kind");
        requireRoot(authorizationRootSha256, "authorizationRootSha256");
        requireRoot(geometryRootSha256, "geometryRootSha256");
    }

    public String rootSha256() {
        // Enums are hashed by name, so renaming a constant changes roots, while reordering
        // constants changes only the sort order.
        return new CanonicalSha256("dtc-road-network:core-road-reservation-owner:v1")
                .put(signId)
                .put(purpose.name())
                .put(kind.name())
                .put(authorizationRootSha256)
                .put(geometryRootSha256)
                .finish();
    }

    @Override
    public int compareTo(CoreRoadReservationOwner other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    private static String requireIdentifier(String value) {
        // Rejects null, blank and over-256-character IDs, and any ID containing an ISO control
        // character such as a tab or newline.
        if (value == null || value.isBlank() || value.length() > 256
                || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("invalid physical-sign owner ID");
        }
        return value;
    }

    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }
}
