/*
 * Holds the rule for whether two material sources that meet in one place may be merged, and which
 * of them stands for the merge. select turns each ViewpointMaterialSourceIntent into a SourceKey,
 * and selectIndex applies the rule to those keys and returns a position in the list. A pair with
 * the same material keeps the first source. A full-cube stair landing paired with a vehicle ramp
 * surface keeps the surface, but only under MERGE_TRAVERSABLE. Every other case yields no choice.
 * policyId and rootSha256 expose fixed identifiers for this rule set.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentKind;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeKind;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

public final class ViewpointMaterialMergePolicy {
    private static final String POLICY_ID = "dtc-road-network:viewpoint-material-merge-policy:v1";
    /**
     * The digest is computed once at class load from the policy id, fixed labels and the names of
     * two enum constants, so renaming those constants feeds different text into it.
     */
    private static final String ROOT_SHA256 = new CanonicalSha256("dtc-road-network:viewpoint-material-merge-policy:v1")
            .put("MERGE_KINDS_ONLY").put("IDENTICAL_MATERIAL").put("MERGE_TRAVERSABLE")
            .put("STAIR_LANDING+VEHICLE_RAMP_SURFACE").put(MaterialRole.ROAD_SURFACE.name())
            .put(ViewpointPhysicalShapeKind.FULL_CUBE.name())
            .finish();
    private ViewpointMaterialMergePolicy() {}
    public static String policyId() { return POLICY_ID; }
    public static String rootSha256() { return ROOT_SHA256; }

    /**
     * The returned intent is taken from the same copy that was described, so the index always
     * refers to the right element. List.copyOf throws on a null element, and an empty list reaches
     * selectIndex and yields Optional.empty().
     */
    static Optional<ViewpointMaterialSourceIntent> select(ViewpointAccessTransitionProof.ResolutionKind kind,
                                                          List<ViewpointMaterialSourceIntent> sources) {
        Objects.requireNonNull(kind, "kind");
        List<ViewpointMaterialSourceIntent> copied = List.copyOf(Objects.requireNonNull(sources, "sources"));
        OptionalInt index = selectIndex(kind,
                copied.stream()
                        .map(ViewpointMaterialMergePolicy::describe)
                        .toList());
        return index.isPresent() ? Optional.of(copied.get(index.getAsInt())) : Optional.empty();
    }

    static SourceKey describe(ViewpointMaterialSourceIntent intent) {
        Objects.requireNonNull(intent, "source");
        return new SourceKey(intent.semanticKind(),
                intent.sourceShape().kind(),
                intent.materialRole(),
                intent.clearanceReservation());
    }

    /**
     * The kind must be one of the three MERGE_* values and there must be exactly two keys. The
     * result is 0 or 1, or empty when this policy gives no merge.
     */
    static OptionalInt selectIndex(ViewpointAccessTransitionProof.ResolutionKind kind,
                                   List<SourceKey> sources) {
        Objects.requireNonNull(kind, "kind");
        List<SourceKey> copied = List.copyOf(Objects.requireNonNull(sources, "sources"));
        boolean merging = switch (kind) {
            case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> true;
            default -> false;
        };
        // A list of one or three keys returns empty even under a merging kind, because the rule
        // only pairs two sources.
        if (!merging || copied.size() != 2) return OptionalInt.empty();
        SourceKey first = copied.getFirst();
        SourceKey last = copied.getLast();
        // Equal role and equal reservation flag pick index 0 whatever the shapes and semantic
        // kinds are, and under any of the three merging kinds. Two clearance reservations match
        // here because both roles are empty.
        if (sameMaterial(first, last)) return OptionalInt.of(0);
        // Sources of different material are only resolved for traversable merges in which both
        // shapes are FULL_CUBE.
        if (kind != ViewpointAccessTransitionProof.ResolutionKind.MERGE_TRAVERSABLE
                || first.shapeKind() != ViewpointPhysicalShapeKind.FULL_CUBE
                || last.shapeKind() != ViewpointPhysicalShapeKind.FULL_CUBE) {
            return OptionalInt.empty();
        }
        // Example: for [STAIR_LANDING/LANDING, VEHICLE_RAMP_SURFACE/ROAD_SURFACE], both FULL_CUBE,
        // landing is 0 and surface is 1, so the result is 1. With the order reversed the result is
        // 0, so the surface wins either way.
        int landing = semanticIndex(copied, ViewpointPhysicalIntentKind.STAIR_LANDING);
        int surface = semanticIndex(copied, ViewpointPhysicalIntentKind.VEHICLE_RAMP_SURFACE);
        if (landing >= 0 && surface >= 0 && landing != surface
                && copied.get(landing).materialRole().orElse(null) == MaterialRole.LANDING
                && copied.get(surface).materialRole().orElse(null) == MaterialRole.ROAD_SURFACE
                && !copied.get(landing).clearanceReservation()
                && !copied.get(surface).clearanceReservation()) {
            return OptionalInt.of(surface);
        }
        return OptionalInt.empty();
    }

    /**
     * Returns the first position whose semantic kind matches, or -1 when there is none.
     */
    private static int semanticIndex(List<SourceKey> sources, ViewpointPhysicalIntentKind kind) {
        for (int i = 0; i < sources.size(); i++) if (sources.get(i).semanticKind() == kind) return i;
        return -1;
    }

    /**
     * Optional.equals compares the contained roles, and two empty Optionals count as equal.
     */
    private static boolean sameMaterial(SourceKey left, SourceKey right) {
        return left.materialRole().equals(right.materialRole())
                && left.clearanceReservation() == right.clearanceReservation();
    }

    /**
     * The compact constructor requires exactly one of a material role and a clearance reservation.
     * A role combined with a reservation, or neither of them, throws IllegalArgumentException.
     */
    record SourceKey(ViewpointPhysicalIntentKind semanticKind,
                     ViewpointPhysicalShapeKind shapeKind,
                     Optional<MaterialRole> materialRole,
                     boolean clearanceReservation) {
        SourceKey {
            Objects.requireNonNull(semanticKind, "semanticKind");
            Objects.requireNonNull(shapeKind, "shapeKind");
            materialRole = Objects.requireNonNull(materialRole, "materialRole");
            if (materialRole.isPresent() == clearanceReservation) {
                throw new IllegalArgumentException("INVALID_VIEWPOINT_MATERIAL_MERGE_SOURCE");
            }
        }
    }
}
