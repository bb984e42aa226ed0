/*
 * Describes one cell claimed by one viewpoint's structure component under a role token, and
 * validates every field on construction. Claims sort by position first, so claims for the same
 * cell sit next to each other; the chunk aggregate relies on this order to find duplicates and to
 * index cells. Each claim also yields its containing chunk, a SHA-256 root over all fields, a
 * handoff classification and a guard test, the last two derived from the role token.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.Objects;

public record ViewpointAccessStructureClaim(
        String viewpointId,
        ViewpointAccessStructureComponent component,
        String componentId,
        String componentRootSha256,
        RoadPosition position,
        String roleToken) implements Comparable<ViewpointAccessStructureClaim> {

    /**
     * Position comes first and the other fields follow as tie-breakers, so only claims equal in
     * all six fields compare as zero.
     */
    public static final Comparator<ViewpointAccessStructureClaim> CANONICAL_ORDER =
            Comparator.comparing(ViewpointAccessStructureClaim::position,
                            RoadPosition.CANONICAL_ORDER)
                    .thenComparing(ViewpointAccessStructureClaim::viewpointId)
                    .thenComparing(ViewpointAccessStructureClaim::component)
                    .thenComparing(ViewpointAccessStructureClaim::componentId)
                    .thenComparing(ViewpointAccessStructureClaim::roleToken)
                    .thenComparing(ViewpointAccessStructureClaim::componentRootSha256);

    public ViewpointAccessStructureClaim {
        viewpointId = requireResourceId(viewpointId, "viewpointId");
        Objects.requireNonNull(component, "component");
        componentId = requireResourceId(componentId, "componentId");
        if (!CanonicalSha256.isSha256(componentRootSha256)) {
            throw new IllegalArgumentException("invalid componentRootSha256");
        }
        Objects.requireNonNull(position, "position");
        // A role token must start with an uppercase letter and use only uppercase letters, digits,
        // underscores and colons, up to 128 characters; STAIR:TREAD:3 passes and ramp:surface
        // fails.
        if (roleToken == null
                || roleToken.length() > 128
                || !roleToken.matches("[A-Z][A-Z0-9_:]*")) {
            throw new IllegalArgumentException("invalid roleToken");
        }
    }

    /**
     * Only x and z pick the chunk; y is ignored.
     */
    public ChunkKey chunk() {
        return ChunkKey.containing(position.x(), position.z());
    }

    /**
     * Recomputed on every call from all fields, with the component hashed by its enum name.
     */
    public String rootSha256() {
        return new CanonicalSha256(
                "dtc-road-network:viewpoint-access-structure-claim:v1")
                .put(viewpointId)
                .put(component.name())
                .put(componentId)
                .put(componentRootSha256)
                .put(position.canonicalToken())
                .put(roleToken)
                .finish();
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Stair roles match by prefix and ramp roles by exact token. So STAIR:LANDING:2 is
     * TRAVERSABLE, but RAMP:SURFACE:1 falls through to INCOMPATIBLE, as does any other family such
     * as PLATFORM.
     */
    HandoffUse handoffUse() {
        if (roleToken.startsWith("STAIR:TREAD:") || roleToken.startsWith("STAIR:LANDING:")
                || roleToken.equals("RAMP:SURFACE") || roleToken.equals("RAMP:TURNING_LANDING")) {
            return HandoffUse.TRAVERSABLE;
        }
        if (roleToken.startsWith("STAIR:SUPPORT:") || roleToken.equals("RAMP:SUPPORT")) {
            return HandoffUse.SUPPORT;
        }
        if (roleToken.startsWith("STAIR:CLEARANCE:") || roleToken.equals("RAMP:CLEARANCE")) {
            return HandoffUse.CLEARANCE;
        }
        return HandoffUse.INCOMPATIBLE;
    }

    /**
     * Separate from handoffUse: every token accepted here is classified INCOMPATIBLE there.
     */
    boolean guard() {
        return roleToken.equals("PLATFORM:GUARD")
                || roleToken.startsWith("STAIR:LEFT_GUARD:")
                || roleToken.startsWith("STAIR:RIGHT_GUARD:")
                || roleToken.equals("RAMP:LEFT_GUARD")
                || roleToken.equals("RAMP:RIGHT_GUARD")
                || roleToken.equals("RAMP:TURNING_GUARD");
    }

    @Override
    public int compareTo(ViewpointAccessStructureClaim other) {
        return CANONICAL_ORDER.compare(this, other);
    }

    /**
     * Requires a lowercase namespace:path id of at most 512 characters, such as road:stair/main,
     * and returns it unchanged so callers can assign the result; the chunk uses it for its
     * dimension too.
     */
    static String requireResourceId(String value, String name) {
        if (value == null || value.length() > 512
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    enum HandoffUse {
        TRAVERSABLE,
        SUPPORT,
        CLEARANCE,
        INCOMPATIBLE
    }
}
