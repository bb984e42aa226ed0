/*
 * Binds one resolved physical shape intent to the material disposition chosen for it and to the
 * source material intents behind it. Instances come only through issue, which takes an IssueProof;
 * the sealed interface permits only ViewpointMaterialIntentCompiler.IntentIssueProof. The
 * constructor sorts the source materials and checks them against the shape intent's source shapes,
 * then picks out the active ones. It then validates the disposition form and the transition rules
 * before hashing everything into rootSha256. Most accessors forward to the shape intent or the
 * disposition, and the authorization flags return fixed values.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessStructureClaim;
import com.ixnovik.roadnetwork.viewpoint.structure.ViewpointAccessTransitionProof;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/** Exact descriptive material disposition for one resolved physical intent. */
public final class ViewpointMaterialIntent {
  /**
   * Intents at the same position are ordered next by disposition root, then by the intent's own
   * root.
   */
  public static final Comparator<ViewpointMaterialIntent> CANONICAL_ORDER =
      Comparator.comparing(ViewpointMaterialIntent::position, RoadPosition.CANONICAL_ORDER)
          .thenComparing(intent -> intent.disposition().rootSha256())
          .thenComparing(ViewpointMaterialIntent::rootSha256);

  private final String shapePlanRootSha256;
  private final ViewpointPhysicalShapeIntent sourceIntent;
  private final List<ViewpointMaterialSourceIntent> sourceMaterials;
  /**
   * Subset of sourceMaterials chosen by identity with the shape intent's active shapes, kept in
   * canonical order.
   */
  private final List<ViewpointMaterialSourceIntent> activeSourceMaterials;
  private final ViewpointMaterialDisposition disposition;
  private final String rootSha256;

  private ViewpointMaterialIntent(
      IssueProof proof,
      String shapePlanRootSha256,
      ViewpointPhysicalShapeIntent sourceIntent,
      List<ViewpointMaterialSourceIntent> sourceMaterials,
      ViewpointMaterialDisposition disposition) {
    // The proof is only checked for null; needing a value of the sealed type is what limits who
    // can call issue.
    Objects.requireNonNull(proof, "proof");
    if (!CanonicalSha256.isSha256(shapePlanRootSha256)) {
      throw new IllegalArgumentException("invalid shapePlanRootSha256");
    }
    this.shapePlanRootSha256 = shapePlanRootSha256;
    this.sourceIntent = Objects.requireNonNull(sourceIntent, "sourceIntent");
    var sources = new ArrayList<>(Objects.requireNonNull(sourceMaterials, "sourceMaterials"));
    // Sorting first lets the caller pass sources in any order. The sorted shapes must then equal
    // sourceIntent.sourceShapes() element by element, so a missing, extra or duplicated source
    // fails.
    sources.sort(ViewpointMaterialSourceIntent.CANONICAL_ORDER);
    this.sourceMaterials = List.copyOf(sources);
    if (!this.sourceMaterials.stream()
        .map(ViewpointMaterialSourceIntent::sourceShape)
        .toList()
        .equals(sourceIntent.sourceShapes())) {
      throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SOURCE_PROVENANCE_MISMATCH");
    }
    // Each active shape is matched by reference (==), not equals, to the first source material
    // holding that same object. An active shape with no such source throws.
    activeSourceMaterials =
        sourceIntent.activeSourceShapes().stream()
            .map(
                active ->
                    this.sourceMaterials.stream()
                        .filter(source -> source.sourceShape() == active)
                        .findFirst()
                        .orElseThrow(
                            () ->
                                new IllegalArgumentException(
                                    "VIEWPOINT_MATERIAL_ACTIVE_PROVENANCE_MISMATCH")))
            .sorted(ViewpointMaterialSourceIntent.CANONICAL_ORDER)
            .toList();
    this.disposition = Objects.requireNonNull(disposition, "disposition");
    // Both checks read sourceMaterials, activeSourceMaterials and disposition, so they must run
    // after those fields are assigned.
    validateDispositionForm();
    validateTransition();
    // The size is hashed before each list, which keeps the boundary between the source list and
    // the active list part of the root. The merge policy root and the transition root, or "NONE",
    // follow the disposition root.
    var hash =
        new CanonicalSha256("dtc-road-network:viewpoint-material-intent:v1")
            .put(shapePlanRootSha256)
            .put(sourceIntent.rootSha256())
            .put(this.sourceMaterials.size());
    this.sourceMaterials.forEach(source -> hash.put(source.rootSha256()));
    hash.put(activeSourceMaterials.size());
    activeSourceMaterials.forEach(active -> hash.put(active.rootSha256()));
    this.rootSha256 =
        hash.put(disposition.rootSha256())
            .put(ViewpointMaterialMergePolicy.rootSha256())
            .put(
                sourceIntent
                    .transitionResolution()
                    .map(ViewpointAccessTransitionProof.Resolution::rootSha256)
                    .orElse("NONE"))
            .put(false)
            .put(false)
            .finish();
  }

  static ViewpointMaterialIntent issue(
      IssueProof proof,
      String shapePlanRootSha256,
      ViewpointPhysicalShapeIntent sourceIntent,
      List<ViewpointMaterialSourceIntent> sourceMaterials,
      ViewpointMaterialDisposition disposition) {
    return new ViewpointMaterialIntent(
        proof, shapePlanRootSha256, sourceIntent, sourceMaterials, disposition);
  }

  public String shapePlanRootSha256() {
    return shapePlanRootSha256;
  }

  public ViewpointPhysicalShapeIntent sourceIntent() {
    return sourceIntent;
  }

  public RoadPosition position() {
    return sourceIntent.position();
  }

  /** Source material intents in canonical order, one per source shape. */
  public List<ViewpointMaterialSourceIntent> sourceMaterials() {
    return sourceMaterials;
  }

  /** Source dispositions represented by the exact disposition after clipping/merging. */
  public List<ViewpointMaterialSourceIntent> activeSourceMaterials() {
    return activeSourceMaterials;
  }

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

  public boolean descriptive() {
    return true;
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

  public String rootSha256() {
    return rootSha256;
  }

  /**
   * The shape kinds must match. A material cell must also carry the same ascending direction and
   * guard profile as the shape intent. Any other disposition must be the
   * ViewpointClearanceReservation singleton, compared by reference, on a reservation-only shape
   * intent.
   */
  private void validateDispositionForm() {
    if (disposition.shapeKind() != sourceIntent.kind()) {
      throw new IllegalArgumentException("VIEWPOINT_MATERIAL_SHAPE_MISMATCH");
    }
    if (disposition instanceof ViewpointMaterialCell cell) {
      if (!cell.ascendingDirection().equals(sourceIntent.ascendingDirection())
          || !cell.guardProfile().equals(sourceIntent.guardProfile())) {
        throw new IllegalArgumentException("VIEWPOINT_MATERIAL_FORM_MISMATCH");
      }
    } else if (disposition != ViewpointClearanceReservation.instance()
        || !sourceIntent.reservationOnly()) {
      throw new IllegalArgumentException("VIEWPOINT_MATERIAL_RESERVATION_MISMATCH");
    }
  }

  /**
   * With no transition, there must be exactly one source and one active source, and that source
   * must agree with the disposition. With a MERGE_TRAVERSABLE, MERGE_SUPPORT or MERGE_CLEARANCE
   * transition, the merge policy picks a predecessor from all sources, and the shape intent must
   * have proved an identical merge form. Any other transition kind needs exactly one active source
   * that agrees with the disposition.
   */
  private void validateTransition() {
    Optional<ViewpointAccessTransitionProof.Resolution> transition =
        sourceIntent.transitionResolution();
    if (transition.isEmpty()) {
      if (sourceMaterials.size() == 1
          && activeSourceMaterials.size() == 1
          && sameDisposition(sourceMaterials.getFirst(), disposition)) {
        return;
      }
      throw new IllegalArgumentException("INVALID_NON_TRANSITION_MATERIAL_INTENT");
    }
    boolean merged =
        switch (transition.orElseThrow().kind()) {
          case MERGE_TRAVERSABLE, MERGE_SUPPORT, MERGE_CLEARANCE -> true;
          default -> false;
        };
    if (merged) {
      var predecessor =
          ViewpointMaterialMergePolicy.select(transition.orElseThrow().kind(), sourceMaterials)
              .orElse(null);
      if (!sourceIntent.identicalMergeFormProved()
          || predecessor == null
          || !sameDisposition(predecessor, disposition)) {
        throw new IllegalArgumentException("INVALID_MERGED_MATERIAL_INTENT");
      }
    } else if (activeSourceMaterials.size() != 1
        || !sameDisposition(activeSourceMaterials.getFirst(), disposition)) {
      throw new IllegalArgumentException("INVALID_CLIPPED_MATERIAL_INTENT");
    }
  }

  /**
   * Compares only the role and the clearance flag, not the shape form, so a source agrees with any
   * disposition that has the same role and flag.
   */
  private static boolean sameDisposition(
      ViewpointMaterialSourceIntent source, ViewpointMaterialDisposition disposition) {
    return source.materialRole().equals(disposition.materialRole())
        && source.clearanceReservation() == disposition.clearanceReservation();
  }

  sealed interface IssueProof
      permits ViewpointMaterialIntentCompiler.IntentIssueProof {}
}
