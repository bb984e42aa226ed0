/*
 * Checks a decoded source-shape material record by re-deriving its meaning and role from the
 * shape, then recomputing its hash binding and comparing it with the supplied roots. The
 * constructor checks the shape root and decodes the semantic intent from the shape's source claim.
 * It then resolves the expected role and clearance through ViewpointMaterialRolePolicy and rejects
 * any mismatch before it hashes. matches compares the decoded record field by field with a live
 * ViewpointMaterialSourceIntent, including both roots. Of the boolean flags, descriptive and
 * materialRoleResolved return true and every other flag returns false.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.ViewpointPhysicalIntentKind;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalSourceShape;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointPhysicalSourceShape;

import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * Source-shape material disposition after decoding. {@code rootSha256} is a descriptive local
 * binding over the decoded record and grants no authority.
 */
public final class DecodedViewpointMaterialSourceIntent
    implements Comparable<DecodedViewpointMaterialSourceIntent> {
  /**
   * Orders by the decoded source shape alone, and compareTo delegates here. sourceShapeIndex plays
   * no part in the order, so two intents with equal shapes compare as 0 whatever their indexes.
   */
  public static final Comparator<DecodedViewpointMaterialSourceIntent> CANONICAL_ORDER =
      Comparator.comparing(DecodedViewpointMaterialSourceIntent::sourceShape);

  /**
   * Position of the shape in the decoded sequence. It is only checked to be non-negative, and it
   * is left out of both rootSha256 and matches.
   */
  private final int sourceShapeIndex;
  private final DecodedViewpointPhysicalSourceShape sourceShape;
  private final ViewpointPhysicalIntentKind semanticKind;
  private final Optional<StairPlanner.Direction> semanticStairDirection;
  private final Optional<MaterialRole> materialRole;
  private final boolean clearanceReservation;
  private final String rootSha256;

  /**
   * Fails with IllegalArgumentException unless every supplied value agrees with the decoded shape.
   * The steps run in order: shape root check, semantic decode, policy check, then root calculation
   * from the checked fields, compared last against materialSourceRootSha256.
   */
  DecodedViewpointMaterialSourceIntent(
      int sourceShapeIndex,
      DecodedViewpointPhysicalSourceShape sourceShape,
      String sourceShapeRootSha256,
      Optional<MaterialRole> materialRole,
      boolean clearanceReservation,
      String materialSourceRootSha256) {
    if (sourceShapeIndex < 0) {
      throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_SOURCE_INDEX");
    }
    this.sourceShapeIndex = sourceShapeIndex;
    this.sourceShape = Objects.requireNonNull(sourceShape, "sourceShape");
    // requireRoot checks the format first, so a malformed root fails with "invalid
    // sourceShapeRootSha256" before any mismatch code.
    requireEqual(
        this.sourceShape.rootSha256(),
        requireRoot(sourceShapeRootSha256, "sourceShapeRootSha256"),
        "DECODED_VIEWPOINT_MATERIAL_SOURCE_SHAPE_ROOT_MISMATCH");
    // The semantic kind and stair direction come from the shape's source claim, not from the
    // caller, so they cannot disagree with the shape.
    ViewpointPhysicalIntentKind.Semantic semantic =
        ViewpointPhysicalIntentKind.decode(this.sourceShape.sourceClaim());
    this.semanticKind = semantic.kind();
    this.semanticStairDirection = semantic.stairDirection();
    this.materialRole = Objects.requireNonNull(materialRole, "materialRole");
    this.clearanceReservation = clearanceReservation;
    // The policy sees the semantic, the shape kind and the ascending direction. On failure, the
    // failure's enum name is appended to the message.
    ViewpointMaterialRolePolicy.Resolution resolution =
        ViewpointMaterialRolePolicy.resolve(
            semantic, this.sourceShape.kind(), this.sourceShape.ascendingDirection());
    if (!resolution.successful()) {
      throw new IllegalArgumentException(
          "DECODED_VIEWPOINT_MATERIAL_SOURCE_POLICY_REJECTED:" + resolution.failure().name());
    }
    // The caller's role and clearance flag must equal the policy result exactly. For example, a
    // supplied Optional.empty() role fails here when the policy resolved a role.
    if (!this.materialRole.equals(resolution.materialRole())
        || this.clearanceReservation != resolution.clearanceReservation()) {
      throw new IllegalArgumentException("DECODED_VIEWPOINT_MATERIAL_SOURCE_ROLE_MISMATCH");
    }
    // Runs only after every field is assigned, because calculateRoot reads semanticKind,
    // semanticStairDirection, materialRole and clearanceReservation.
    this.rootSha256 = calculateRoot();
    requireEqual(
        this.rootSha256,
        requireRoot(materialSourceRootSha256, "materialSourceRootSha256"),
        "DECODED_VIEWPOINT_MATERIAL_SOURCE_ROOT_MISMATCH");
  }

  public int sourceShapeIndex() {
    return sourceShapeIndex;
  }

  public DecodedViewpointPhysicalSourceShape sourceShape() {
    return sourceShape;
  }

  public ViewpointPhysicalIntentKind semanticKind() {
    return semanticKind;
  }

  public Optional<StairPlanner.Direction> semanticStairDirection() {
    return semanticStairDirection;
  }

  public Optional<MaterialRole> materialRole() {
    return materialRole;
  }

  public boolean clearanceReservation() {
    return clearanceReservation;
  }

  public String rootSha256() {
    return rootSha256;
  }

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

  /** True when the given live source intent describes the same decoded record. */
  boolean matches(ViewpointMaterialSourceIntent intent) {
    // A null intent gives false rather than throwing.
    if (intent == null) {
      return false;
    }
    ViewpointPhysicalSourceShape shape = intent.sourceShape();
    // The live shape is a different type, so it is compared through its claim, kind, ascending
    // direction and root. sourceShapeIndex is not compared.
    return sourceShape.sourceClaim().equals(shape.sourceClaim())
        && sourceShape.kind() == shape.kind()
        && sourceShape.ascendingDirection().equals(shape.ascendingDirection())
        && sourceShape.rootSha256().equals(shape.rootSha256())
        && semanticKind == intent.semanticKind()
        && semanticStairDirection.equals(intent.semanticStairDirection())
        && materialRole.equals(intent.materialRole())
        && clearanceReservation == intent.clearanceReservation()
        && rootSha256.equals(intent.rootSha256());
  }

  @Override
  public int compareTo(DecodedViewpointMaterialSourceIntent other) {
    // A null other throws NullPointerException.
    return CANONICAL_ORDER.compare(this, Objects.requireNonNull(other, "other"));
  }

  /** Recompute the decoded source-role binding. */
  private String calculateRoot() {
    // Hash input order is: shape root, semantic kind name, direction name or "NONE", role name or
    // "NONE", clearance flag, then a fixed false. Changing any item or the order changes every
    // root, and the constructor's check against supplied roots then fails.
    return new CanonicalSha256("dtc-road-network:viewpoint-material-source-intent:v1")
        .put(sourceShape.rootSha256())
        .put(semanticKind.name())
        .put(semanticStairDirection.map(Enum::name).orElse("NONE"))
        .put(materialRole.map(Enum::name).orElse("NONE"))
        .put(clearanceReservation)
        .put(false)
        .finish();
  }

  /**
   * Returns the root unchanged when CanonicalSha256.isSha256 accepts it, and otherwise throws with
   * the parameter name in the message.
   */
  private static String requireRoot(String root, String name) {
    if (!CanonicalSha256.isSha256(root)) {
      throw new IllegalArgumentException("invalid " + name);
    }
    return root;
  }

  /**
   * Uses String.equals, so any character difference, including letter case, counts as a mismatch.
   */
  private static void requireEqual(String expected, String actual, String failure) {
    if (!expected.equals(actual)) {
      throw new IllegalArgumentException(failure);
    }
  }
}
