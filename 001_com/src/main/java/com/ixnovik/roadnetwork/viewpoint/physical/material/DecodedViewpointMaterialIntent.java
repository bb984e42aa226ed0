/*
 * Rebuilds one viewpoint material intent from decoded fields and accepts it only when every
 * supplied root, count and index agrees with what the linked shape intent and its own contents
 * produce. The constructor first checks the shape intent root. It then pairs one source material
 * with each source shape by index and identity, and picks the active materials through the shape
 * intent's active indexes. Next it rebuilds the disposition from the role or reservation flag and
 * validates it against the transition resolution. Last, it recomputes its own SHA-256 root and
 * compares it with the decoded one. Fields are final and its lists are unmodifiable copies;
 * matches compares a decoded intent with a canonical ViewpointMaterialIntent.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.stream.IntStream;

public final class DecodedViewpointMaterialIntent implements Comparable<DecodedViewpointMaterialIntent> {
    /**
     * Intents are ordered by position first, then by disposition root, then by their own root, so
     * two intents compare equal only when all three agree.
     */
    public static final Comparator<DecodedViewpointMaterialIntent> CANONICAL_ORDER =
            Comparator.comparing(DecodedViewpointMaterialIntent::position, RoadPosition.CANONICAL_ORDER)
                    .thenComparing(intent -> intent.disposition().rootSha256())
                    .thenComparing(DecodedViewpointMaterialIntent::rootSha256);

    private final String shapePlanRootSha256;
    private final int shapeIntentIndex;
    private final DecodedViewpointPhysicalShapeIntent sourceIntent;
    private final List<DecodedViewpointMaterialSourceIntent> sourceMaterials;
    private final List<DecodedViewpointMaterialSourceIntent> activeSourceMaterials;
    private final ViewpointMaterialDisposition disposition;
    private final String rootSha256;

    /**
     * Every root argument must pass CanonicalSha256.isSha256 and equal the value recomputed here.
     * Any failed check throws IllegalArgumentException with a reason code, so no partly checked
     * instance exists.
     */
    DecodedViewpointMaterialIntent(
            String shapePlanRootSha256,
            int shapeIntentIndex,
            DecodedViewpointPhysicalShapeIntent sourceIntent,
            String sourceIntentRootSha256,
            List<DecodedViewpointMaterialSourceIntent> sourceMaterials,
            Optional<MaterialRole> materialRole,
            boolean clearanceReservation,
            String dispositionRootSha256,
            String rootSha256
    ) {
        this.shapePlanRootSha256 = requireRoot(shapePlanRootSha256, "shapePlanRootSha256");
        if (shapeIntentIndex < 0) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_INTENT_INDEX");
        }
        this.shapeIntentIndex = shapeIntentIndex;
        this.sourceIntent = Objects.requireNonNull(sourceIntent, "sourceIntent");
        // The decoded shape intent root must equal the root reported by the attached shape intent,
        // which rejects a record naming a different shape intent.
        requireEqual(this.sourceIntent.rootSha256(), requireRoot(sourceIntentRootSha256, "shapeIntentRootSha256"),
                "DECODED_VIEWPOINT_MATERIAL_SHAPE_INTENT_ROOT_MISMATCH");
        ArrayList<DecodedViewpointMaterialSourceIntent> normalizedSources =
                new ArrayList<>(Objects.requireNonNull(sourceMaterials, "sourceMaterials"));
        // There is exactly one material per source shape; for example, three source shapes with
        // two materials are rejected.
        if (normalizedSources.size() != this.sourceIntent.sourceShapes().size()) {
            throw new IllegalArgumentException("DECODED_VIEWPOINT_MATERIAL_SOURCE_COUNT_MISMATCH");
        }
        for (int index = 0; index < normalizedSources.size(); index++) {
            DecodedViewpointMaterialSourceIntent source =
                    Objects.requireNonNull(normalizedSources.get(index), "sourceMaterial");
            // The check uses reference identity, not equals, so each material must point at the
            // very shape object at its own index; this fixes the list order to match sourceShapes
            // position for position.
            if (source.sourceShapeIndex() != index
                    || source.sourceShape() != this.sourceIntent.sourceShapes().get(index)) {
                throw new IllegalArgumentException("NON_CANONICAL_DECODED_VIEWPOINT_MATERIAL_SOURCES");
            }
        }
        this.sourceMaterials = List.copyOf(normalizedSources);
        ArrayList<DecodedViewpointMaterialSourceIntent> active =
                new ArrayList<>(this.sourceIntent.activeSourceIndexes().size());
        // Active materials follow the shape intent's active indexes in their given order. For
        // example, indexes [1] over two materials yields only the second; an out-of-range index is
        // rejected.
        for (int index : this.sourceIntent.activeSourceIndexes()) {
            if (index < 0 || index >= this.sourceMaterials.size()) {
                throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_ACTIVE_INDEX");
            }
            active.add(this.sourceMaterials.get(index));
        }
        this.activeSourceMaterials = List.copyOf(active);
        Optional<MaterialRole> normalizedRole = Objects.requireNonNull(materialRole, "finalMaterialRole");
        // Exactly one of role and reservation must hold: a present role with reservation true, or
        // an absent role with reservation false, is rejected.
        if (normalizedRole.isPresent() == clearanceReservation) {
            throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_DISPOSITION");
        }
        // A reservation uses the shared instance; a cell combines the role with the shape intent's
        // kind, ascending direction and guard profile, so the disposition root also depends on
        // those shape fields.
        this.disposition = clearanceReservation
                ? ViewpointClearanceReservation.instance()
                : new ViewpointMaterialCell(normalizedRole.orElseThrow(), this.sourceIntent.kind(),
                this.sourceIntent.ascendingDirection(), this.sourceIntent.guardProfile());
        requireEqual(this.disposition.rootSha256(),
                requireRoot(dispositionRootSha256, "materialDispositionRootSha256"),
                "DECODED_VIEWPOINT_MATERIAL_DISPOSITION_ROOT_MISMATCH");
        // The reservation flag must agree with whether the shape kind is reservation-only.
        if (clearanceReservation != this.sourceIntent.kind().reservationOnly()) {
            throw new IllegalArgumentException("DECODED_VIEWPOINT_MATERIAL_RESERVATION_MISMATCH");
        }
        // Validation runs before the root is computed, because the root hashes the disposition and
        // materials that validation checks.
        validateTransition();
        this.rootSha256 = calculateRoot();
        requireEqual(this.rootSha256, requireRoot(rootSha256, "materialIntentRootSha256"),
                "DECODED_VIEWPOINT_MATERIAL_INTENT_ROOT_MISMATCH");
    }

    public String shapePlanRootSha256() {
        return shapePlanRootSha256;
    }

    public int shapeIntentIndex() {
        return shapeIntentIndex;
    }

    public DecodedViewpointPhysicalShapeIntent sourceIntent() {
        return sourceIntent;
    }

    public RoadPosition position() {
        return sourceIntent.position();
    }

    public List<DecodedViewpointMaterialSourceIntent> sourceMaterials() {
        return sourceMaterials;
    }

    public List<DecodedViewpointMaterialSourceIntent> activeSourceMaterials() {
        return activeSourceMaterials;
    }

    /**
     * Claims and the transition resolution are not stored here; they are read through the shape
     * intent on each call.
     */
    public List<ViewpointAccessStructureClaim> sourceClaims() {
        return sourceIntent.sourceClaims();
    }

    public List<ViewpointAccessStructureClaim> activeClaims() {
        return sourceIntent.activeClaims();
    }

    public Optional<ViewpointAccessTransitionProof.Resolution> transitionResolution() {
        return sourceIntent.transitionResolution();
    }

    public ViewpointMaterialDisposition disposition() {
        return disposition;
    }

    public Optional<MaterialRole> materialRole() {
        return disposition.materialRole();
    }

    public boolean materialCell() {
        return disposition.materialCell();
    }

    public boolean clearanceReservation() {
        return disposition.clearanceReservation();
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * These capability flags are constants that do not depend on the contents: only descriptive
     * and materialRoleResolved report true.
     */
    public boolean descriptive() {
        return true;
    }

    public boolean materialRoleResolved() {
        return true;
    }

    public boolean sourceAuthenticated() {
        return false;
    }

    public boolean transitionSafetyAuthenticated() {
        return false;
    }

    public boolean exactBlockStateResolved() {
        return false;
    }

    public boolean exactWriteResolved() {
        return false;
    }

    public boolean vehicleDriveabilityVerified() {
        return false;
    }

    public boolean runtimeVehicleCapabilityVerified() {
        return false;
    }

    public boolean coreIntegrated() {
        return false;
    }

    public boolean vanillaStructureRegistered() {
        return false;
    }

    public boolean citiesOwnershipAuthenticated() {
        return false;
    }

    public boolean runtimeWorldIdentityVerified() {
        return false;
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
     * A null canonical gives false. The list sizes are compared before the per-index loops, so
     * canonical get(index) calls stay in range.
     */
    boolean matches(ViewpointMaterialIntent canonical) {
        return canonical != null
                && shapePlanRootSha256.equals(canonical.shapePlanRootSha256())
                && matchesSourceIntent(canonical.sourceIntent())
                && sourceMaterials.size() == canonical.sourceMaterials().size()
                && activeSourceMaterials.size() == canonical.activeSourceMaterials().size()
                && sameDisposition(disposition, canonical.disposition())
                && rootSha256.equals(canonical.rootSha256())
                && IntStream.range(0, sourceMaterials.size()).allMatch(index ->
                sourceMaterials.get(index).matches(canonical.sourceMaterials().get(index)))
                && IntStream.range(0, activeSourceMaterials.size()).allMatch(index ->
                activeSourceMaterials.get(index).matches(canonical.activeSourceMaterials().get(index)));
    }

    @Override
    public int compareTo(DecodedViewpointMaterialIntent other) {
        return CANONICAL_ORDER.compare(this, Objects.requireNonNull(other, "other"));
    }

    /**
     * There are three cases. With no resolution, there must be exactly one source and one active
     * material whose role and reservation flag equal the disposition. Merge kinds pick a source
     * through the merge policy. Every other kind is treated as clipped and needs exactly one
     * active material that agrees with the disposition.
     */
    private void validateTransition() {
        Optional<ViewpointAccessTransitionProof.Resolution> resolution = sourceIntent.transitionResolution();
        if (resolution.isEmpty()) {
            if (sourceMaterials.size() != 1
                    || activeSourceMaterials.size() != 1
                    || !sameDisposition(sourceMaterials.getFirst(), disposition)) {
                throw new IllegalArgumentException("INVALID_DECODED_NON_TRANSITION_MATERIAL_INTENT");
            }
            return;
        }
        // Only MERGE_TRAVERSABLE, MERGE_SUPPORT and MERGE_CLEARANCE count as merges; any other
        // resolution kind falls to the clipped branch.
        boolean merged = switch (resolution.orElseThrow().kind()) {
            case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> true;
            default -> false;
        };
        if (merged) {
            // Keys are built from all source materials in source order, not only the active ones,
            // so the selected index refers into sourceMaterials.
            List<ViewpointMaterialMergePolicy.SourceKey> keys = sourceMaterials.stream()
                    .map(source -> new ViewpointMaterialMergePolicy.SourceKey(
                            source.semanticKind(),
                            source.sourceShape().kind(),
                            source.materialRole(),
                            source.clearanceReservation()))
                    .toList();
            OptionalInt selected = ViewpointMaterialMergePolicy.selectIndex(
                    resolution.orElseThrow().kind(), keys);
            // A merge also needs the shape intent to have proved an identical merge form, and the
            // policy must select some source.
            if (!sourceIntent.identicalMergeFormProved()
                    || selected.isEmpty()
                    || !sameDisposition(sourceMaterials.get(selected.getAsInt()), disposition)) {
                throw new IllegalArgumentException("INVALID_DECODED_MERGED_MATERIAL_INTENT");
            }
        } else if (activeSourceMaterials.size() != 1
                || !sameDisposition(activeSourceMaterials.getFirst(), disposition)) {
            throw new IllegalArgumentException("INVALID_DECODED_CLIPPED_MATERIAL_INTENT");
        }
    }

    /**
     * Hash input order: domain tag, shape plan root, shape intent root, source count and each
     * source root, active count and each active root, disposition root, merge policy root,
     * resolution root or the literal NONE, then two false values. The counts before each list keep
     * list boundaries unambiguous. Changing this order changes every root and breaks equality with
     * stored roots.
     */
    private String calculateRoot() {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:viewpoint-material-intent:v1")
                .put(shapePlanRootSha256)
                .put(sourceIntent.rootSha256())
                .put(sourceMaterials.size());
        sourceMaterials.forEach(source -> sha.put(source.rootSha256()));
        sha.put(activeSourceMaterials.size());
        activeSourceMaterials.forEach(source -> sha.put(source.rootSha256()));
        return sha.put(disposition.rootSha256())
                .put(ViewpointMaterialMergePolicy.rootSha256())
                .put(sourceIntent.transitionResolution()
                        .map(ViewpointAccessTransitionProof.Resolution::rootSha256)
                        .orElse("NONE"))
                .put(false)
                .put(false)
                .finish();
    }

    /**
     * The source and active shape lists are compared only by size here, alongside equality of the
     * two shape intent roots; every other field is compared directly.
     */
    private boolean matchesSourceIntent(ViewpointPhysicalShapeIntent canonical) {
        return canonical != null
                && sourceIntent.physicalPlanRootSha256().equals(canonical.physicalPlanRootSha256())
                && sourceIntent.structurePlanRootSha256().equals(canonical.structurePlanRootSha256())
                && sourceIntent.unitRootSha256().equals(canonical.unitRootSha256())
                && sourceIntent.semanticIntentRootSha256().equals(canonical.semanticIntentRootSha256())
                && sourceIntent.position().equals(canonical.position())
                && sourceIntent.kind() == canonical.kind()
                && sourceIntent.ascendingDirection().equals(canonical.ascendingDirection())
                && sourceIntent.guardProfile().equals(canonical.guardProfile())
                && sourceIntent.identicalMergeFormProved() == canonical.identicalMergeFormProved()
                && sourceIntent.transitionResolution().equals(canonical.transitionResolution())
                && sourceIntent.sourceShapes().size() == canonical.sourceShapes().size()
                && sourceIntent.activeSourceShapes().size() == canonical.activeSourceShapes().size()
                && sourceIntent.rootSha256().equals(canonical.rootSha256());
    }

    /**
     * Source materials are compared only on role and reservation flag, since they are checked
     * against the disposition without a shape kind or root of their own.
     */
    private static boolean sameDisposition(
            DecodedViewpointMaterialSourceIntent source,
            ViewpointMaterialDisposition disposition
    ) {
        return source.materialRole().equals(disposition.materialRole())
                && source.clearanceReservation() == disposition.clearanceReservation();
    }

    /**
     * The full comparison also covers shape kind and disposition root.
     */
    private static boolean sameDisposition(
            ViewpointMaterialDisposition first,
            ViewpointMaterialDisposition second
    ) {
        return first.shapeKind() == second.shapeKind()
                && first.materialRole().equals(second.materialRole())
                && first.clearanceReservation() == second.clearanceReservation()
                && first.rootSha256().equals(second.rootSha256());
    }

    /**
     * The exception message names the field, not the rejected value.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
        return value;
    }

    private static void requireEqual(String actual, String expected, String reason) {
        if (!actual.equals(expected)) {
            throw new IllegalArgumentException(reason);
        }
    }
}
