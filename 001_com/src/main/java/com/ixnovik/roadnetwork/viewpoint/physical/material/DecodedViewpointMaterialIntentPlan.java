/*
 * Holds a decoded material-intent plan and rebuilds every derived view and digest from its
 * intents, rejecting input whose claimed counts, roots or receipt disagree with what those intents
 * yield. The constructor walks the intents once to check their order, provenance and counts
 * against the source shape plan. It then groups them into per-chunk slices keyed by dimension and
 * chunk and checks the receipt envelope. Finally it recomputes the plan root from the slices and
 * the sidecar root from everything, and requires both to equal the supplied values. After
 * construction the state sits in unmodifiable collections that the lookups, identity checks and
 * live-plan comparison read.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.material;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalShapeIntent;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.DecodedViewpointPhysicalShapePlan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class DecodedViewpointMaterialIntentPlan {
  /**
   * Sort and lookup key for a chunk slice; its natural order is the dimension string first, then
   * the chunk, which fixes the order of the chunks list and so the order of the plan and sidecar
   * digests.
   */
  private record Address(
      String dimension, ChunkKey chunk) implements Comparable<Address> {
    private Address {
      // The dimension must be a namespace:path id of at most 256 characters, using lowercase
      // letters, digits and _.- with the path also allowing /; a null or mismatching value throws,
      // so a slice lookup with a bad dimension throws instead of returning empty.
      if (dimension == null
          || dimension.length() > 256
          || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
        throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_DIMENSION");
      Objects.requireNonNull(chunk, "chunk");
    }

    @Override
    public int compareTo(Address other) {
      int order = dimension.compareTo(other.dimension);
      return order != 0 ? order : chunk.compareTo(other.chunk);
    }
  }

  /**
   * The shape plan the intents must come from; each intent is tied to it by object identity of its
   * shape intent as well as by root.
   */
  private final DecodedViewpointPhysicalShapePlan sourceShapeSidecar;
  private final String shapePlanRootSha256;
  private final String shapeSidecarRootSha256;
  private final String shapeArtifactSha256;
  private final String physicalPlanRootSha256;
  private final String structurePlanRootSha256;
  private final String accessSetRootSha256;
  private final String accessArtifactSha256;
  private final String materialMergePolicyRootSha256;
  private final ViewpointMaterialIntentLimits materialLimits;
  private final ViewpointMaterialIntentReceipt materialReceipt;
  private final List<DecodedViewpointMaterialIntent> intents;
  private final List<DecodedViewpointMaterialIntentChunk> chunks;
  private final Map<RoadPosition, DecodedViewpointMaterialIntent> intentsByPosition;
  private final Map<Address, DecodedViewpointMaterialIntentChunk> chunksByAddress;
  /**
   * These three counts are derived from the intents in the constructor and stored only after
   * matching both the caller's claimed counts and the receipt.
   */
  private final int sourceMaterialCount;
  private final int activeReferenceCount;
  private final int transitionCount;
  private final String planRootSha256;
  private final String sidecarRootSha256;
  private final String artifactSha256;
  private final long codecWorkUnits;
  private final String codecLimitsRootSha256;

  /**
   * Validates in a fixed order: shape roots against the source plan, the merge policy root, the
   * intents against the shape plan and receipt, the chunk grouping, the receipt envelope, and
   * finally the recomputed plan and sidecar roots against the supplied ones; any mismatch throws,
   * so no partly checked instance exists.
   */
  DecodedViewpointMaterialIntentPlan(
      DecodedViewpointPhysicalShapePlan sourceShapeSidecar,
      String shapePlanRootSha256,
      String shapeSidecarRootSha256,
      String shapeArtifactSha256,
      String materialMergePolicyRootSha256,
      ViewpointMaterialIntentLimits materialLimits,
      ViewpointMaterialIntentReceipt materialReceipt,
      List<DecodedViewpointMaterialIntent> intents,
      int chunkCount,
      int sourceMaterialCount,
      int activeReferenceCount,
      int transitionCount,
      String materialPlanRootSha256,
      String materialSidecarRootSha256,
      String materialArtifactSha256,
      long codecWorkUnits,
      String codecLimitsRootSha256) {
    this.sourceShapeSidecar =
        Objects.requireNonNull(sourceShapeSidecar, "sourceShapeSidecar");
    this.shapePlanRootSha256 =
        requireRoot(shapePlanRootSha256, "shapePlanRootSha256");
    this.shapeSidecarRootSha256 =
        requireRoot(shapeSidecarRootSha256, "shapeSidecarRootSha256");
    this.shapeArtifactSha256 =
        requireRoot(shapeArtifactSha256, "shapeArtifactSha256");
    requireEqual(
        this.shapePlanRootSha256,
        sourceShapeSidecar.planRootSha256(),
        "DECODED_VIEWPOINT_MATERIAL_SHAPE_PLAN_ROOT_MISMATCH");
    requireEqual(
        this.shapeSidecarRootSha256,
        sourceShapeSidecar.sidecarRootSha256(),
        "DECODED_VIEWPOINT_MATERIAL_SHAPE_SIDECAR_ROOT_MISMATCH");
    requireEqual(
        this.shapeArtifactSha256,
        sourceShapeSidecar.artifactSha256(),
        "DECODED_VIEWPOINT_MATERIAL_SHAPE_ARTIFACT_ROOT_MISMATCH");
    // Upstream roots are read from the source plan rather than passed in, so they cannot disagree
    // with it.
    this.physicalPlanRootSha256 = sourceShapeSidecar.physicalPlanRootSha256();
    this.structurePlanRootSha256 = sourceShapeSidecar.structurePlanRootSha256();
    this.accessSetRootSha256 = sourceShapeSidecar.accessSetRootSha256();
    this.accessArtifactSha256 = sourceShapeSidecar.accessArtifactSha256();
    this.materialMergePolicyRootSha256 =
        requireRoot(materialMergePolicyRootSha256, "materialMergePolicyRootSha256");
    // The policy root must equal the one ViewpointMaterialMergePolicy reports, so a plan made
    // under a different policy is refused.
    requireEqual(
        this.materialMergePolicyRootSha256,
        ViewpointMaterialMergePolicy.rootSha256(),
        "DECODED_VIEWPOINT_MATERIAL_POLICY_ROOT_MISMATCH");
    this.materialLimits = Objects.requireNonNull(materialLimits, "materialLimits");
    this.materialReceipt = Objects.requireNonNull(materialReceipt, "materialReceipt");
    // The caller's list is copied before the checks, so later changes to it cannot alter the
    // validated data.
    var copied = new ArrayList<>(Objects.requireNonNull(intents, "intents"));
    var digests = new HashMap<RoadPosition, DecodedViewpointMaterialIntent>();
    var materials = new HashSet<Object>();
    var active = new HashSet<Object>();
    // previous holds the last accepted intent for the strict-order check; the counters below feed
    // the receipt comparison.
    DecodedViewpointMaterialIntent previous = null;
    int transitions = 0;
    int materialCells = 0, reservations = 0, fullCubes = 0, stairs = 0, guards = 0;
    for (DecodedViewpointMaterialIntent value : copied) {
      var intent = Objects.requireNonNull(value, "intent");
      int shapeIndex = intent.shapeIntentIndex();
      // An intent is rejected if it is not strictly after the previous one (so the list is sorted
      // with no duplicates), names another shape plan, has a shape index outside the source list,
      // does not hold the very same shape intent object at that index, or repeats a position; &&
      // binds tighter than ||, so the order test applies only from the second intent on.
      if (previous != null && previous.compareTo(intent) >= 0
          || !this.shapePlanRootSha256.equals(intent.shapePlanRootSha256())
          || shapeIndex < 0
          || shapeIndex >= sourceShapeSidecar.intents().size()
          || intent.sourceIntent() != sourceShapeSidecar.intents().get(shapeIndex)
          || digests.putIfAbsent(intent.position(), intent) != null)
        throw new IllegalArgumentException("NON_CANONICAL_DECODED_VIEWPOINT_MATERIAL_INTENTS");
      // Each source shape may be claimed by only one material across all intents; a second claim
      // throws.
      for (var material : intent.sourceMaterials())
        if (!materials.add(material.sourceShape()))
          throw new IllegalArgumentException(
              "DUPLICATE_DECODED_VIEWPOINT_MATERIAL_SOURCE_PROVENANCE");
      // The same one-claim rule holds separately for active references.
      for (var claim : intent.activeSourceMaterials())
        if (!active.add(claim.sourceShape()))
          throw new IllegalArgumentException(
              "DUPLICATE_DECODED_VIEWPOINT_MATERIAL_ACTIVE_PROVENANCE");
      // Math.addExact makes a counter overflow throw ArithmeticException instead of wrapping to a
      // wrong count that might then match a receipt.
      transitions = Math.addExact(transitions, intent.transitionResolution().isPresent() ? 1 : 0);
      materialCells = Math.addExact(materialCells, intent.materialCell() ? 1 : 0);
      reservations = Math.addExact(reservations, intent.clearanceReservation() ? 1 : 0);
      // Only material cells are split by shape kind; a cell whose kind is not full cube, ascending
      // stair or guard barrier is refused.
      if (intent.disposition() instanceof ViewpointMaterialCell cell)
        switch (cell.shapeKind()) {
          case FULL_CUBE -> fullCubes = Math.addExact(fullCubes, 1);
          case ASCENDING_STAIR -> stairs = Math.addExact(stairs, 1);
          case GUARD_BARRIER -> guards = Math.addExact(guards, 1);
          default -> throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_FINAL_FORM");
        }
      previous = intent;
    }
    // The immutable copy and the unmodifiable position map are taken only after every intent has
    // passed the loop.
    this.intents = List.copyOf(copied);
    this.intentsByPosition = Collections.unmodifiableMap(digests);
    this.sourceMaterialCount = materials.size();
    this.activeReferenceCount = active.size();
    this.transitionCount = transitions;
    // The union of source and active shapes over all of the shape plan's intents, which the
    // claimed provenance must cover exactly.
    var hostMaterials = new HashSet<Object>();
    var hostActive = new HashSet<Object>();
    for (DecodedViewpointPhysicalShapeIntent hostIntent : sourceShapeSidecar.intents()) {
      hostMaterials.addAll(hostIntent.sourceShapes());
      hostActive.addAll(hostIntent.activeSourceShapes());
    }
    // Set equality with those unions, together with the one-claim rule above, makes provenance a
    // one-to-one match. The bare names sourceMaterialCount, activeReferenceCount and
    // transitionCount here are the constructor parameters, so the derived fields are checked
    // against the caller's claims as well as the receipt. Example: 10 intents with 7 material
    // cells and 3 reservations pass only if the receipt reports 10, 7 and 3.
    if (!materials.equals(hostMaterials)
        || !active.equals(hostActive)
        || digests.keySet().size() != sourceShapeSidecar.intentCount()
        || this.sourceMaterialCount != sourceMaterialCount
        || this.activeReferenceCount != activeReferenceCount
        || this.transitionCount != transitionCount
        || this.intents.size() != materialReceipt.outputIntents()
        || this.sourceMaterialCount != materialReceipt.sourceMaterialsDerived()
        || this.activeReferenceCount != materialReceipt.activeSourceMaterialsAttested()
        || this.transitionCount != materialReceipt.transitionIntents()
        || materialCells != materialReceipt.materialCells()
        || reservations != materialReceipt.clearanceReservations()
        || fullCubes != materialReceipt.fullCubeCells()
        || stairs != materialReceipt.stairCells()
        || guards != materialReceipt.guardCells())
      throw new IllegalArgumentException("DECODED_VIEWPOINT_MATERIAL_BIJECTION_MISMATCH");

    // The TreeMap keeps slices in Address order, and each slice keeps its intents in their
    // validated order; ChunkKey.containing picks the chunk from x and z.
    var grouped = new TreeMap<Address, ArrayList<DecodedViewpointMaterialIntent>>();
    for (var intent : this.intents) {
      var position = intent.position();
      var list =
          grouped.computeIfAbsent(
              new Address(position.dimension(), ChunkKey.containing(position.x(), position.z())),
              ignored -> new ArrayList<>());
      // The size check runs before the add, so a chunk holds at most maxIntentsPerChunk intents;
      // with a limit of 4, the fifth intent for one chunk throws.
      if (list.size() >= materialLimits.maxIntentsPerChunk())
        throw new IllegalArgumentException("DECODED_VIEWPOINT_MATERIAL_PER_CHUNK_LIMIT");
      list.add(intent);
    }
    var built = new ArrayList<DecodedViewpointMaterialIntentChunk>(grouped.size());
    var bySlice = new TreeMap<Address, DecodedViewpointMaterialIntentChunk>();
    // forEach on the TreeMap visits addresses in ascending order, so the chunks list and the
    // lookup map agree in order and content.
    grouped.forEach(
        (address, list) -> {
          var slice =
              new DecodedViewpointMaterialIntentChunk(
                  address.dimension(), address.chunk(), list);
          built.add(slice);
          bySlice.put(address, slice);
        });
    this.chunks = List.copyOf(built);
    this.chunksByAddress = Collections.unmodifiableMap(bySlice);
    // The slice count must agree three ways: with the caller's count, the source plan's count and
    // the receipt.
    if (chunks.size() != chunkCount
        || chunks.size() != sourceShapeSidecar.chunkCount()
        || chunks.size() != materialReceipt.outputChunks())
      throw new IllegalArgumentException("DECODED_VIEWPOINT_MATERIAL_CHUNK_MISMATCH");
    // Runs only here because the required work is computed from the built chunk count.
    validateReceiptEnvelope();
    // The plan root reads the chunks field, so it must follow the grouping; the result must then
    // equal the supplied root.
    this.planRootSha256 = calculatePlanRoot();
    requireEqual(
        planRootSha256,
        requireRoot(materialPlanRootSha256, "materialPlanRootSha256"),
        "DECODED_VIEWPOINT_MATERIAL_PLAN_ROOT_MISMATCH");
    // The sidecar root covers the plan root, upstream roots, limits, receipt and every intent and
    // chunk root, and is recomputed here rather than taken from the caller.
    this.sidecarRootSha256 =
        calculateSidecarRoot(
            planRootSha256,
            this.shapePlanRootSha256,
            this.shapeSidecarRootSha256,
            this.shapeArtifactSha256,
            this.materialMergePolicyRootSha256,
            materialLimits.rootSha256(),
            materialReceipt.rootSha256(),
            this.intents,
            this.chunks,
            sourceMaterialCount,
            activeReferenceCount,
            transitionCount);
    requireEqual(
        sidecarRootSha256,
        requireRoot(materialSidecarRootSha256, "materialSidecarRootSha256"),
        "DECODED_VIEWPOINT_MATERIAL_SIDECAR_ROOT_MISMATCH");
    this.artifactSha256 =
        requireRoot(materialArtifactSha256, "artifactSha256");
    // Work units must be positive; zero or a negative value throws.
    if (codecWorkUnits <= 0)
      throw new IllegalArgumentException("INVALID_DECODED_VIEWPOINT_MATERIAL_CODEC_WORK");
    this.codecWorkUnits = codecWorkUnits;
    this.codecLimitsRootSha256 =
        requireRoot(codecLimitsRootSha256, "codecLimitsRootSha256");
  }

  public DecodedViewpointPhysicalShapePlan sourceShapeSidecar() {
    return sourceShapeSidecar;
  }

  public String shapePlanRootSha256() {
    return shapePlanRootSha256;
  }

  public String shapeSidecarRootSha256() {
    return shapeSidecarRootSha256;
  }

  public String shapeArtifactSha256() {
    return shapeArtifactSha256;
  }

  public String physicalPlanRootSha256() {
    return physicalPlanRootSha256;
  }

  public String structurePlanRootSha256() {
    return structurePlanRootSha256;
  }

  public String accessSetRootSha256() {
    return accessSetRootSha256;
  }

  public String accessArtifactSha256() {
    return accessArtifactSha256;
  }

  public String materialMergePolicyRootSha256() {
    return materialMergePolicyRootSha256;
  }

  public ViewpointMaterialIntentLimits limits() {
    return materialLimits;
  }

  public ViewpointMaterialIntentReceipt receipt() {
    return materialReceipt;
  }

  public List<DecodedViewpointMaterialIntent> intents() {
    return intents;
  }

  public List<DecodedViewpointMaterialIntentChunk> chunks() {
    return chunks;
  }

  public int intentCount() {
    return intents.size();
  }

  public int chunkCount() {
    return chunks.size();
  }

  public int sourceMaterialCount() {
    return sourceMaterialCount;
  }

  public int activeReferenceCount() {
    return activeReferenceCount;
  }

  public int transitionCount() {
    return transitionCount;
  }

  public String planRootSha256() {
    return planRootSha256;
  }

  public String sidecarRootSha256() {
    return sidecarRootSha256;
  }

  /**
   * Returns the sidecar root, not the plan root.
   */
  public String rootSha256() {
    return sidecarRootSha256;
  }

  public String artifactSha256() {
    return artifactSha256;
  }

  public long codecWorkUnits() {
    return codecWorkUnits;
  }

  public String codecLimitsRootSha256() {
    return codecLimitsRootSha256;
  }

  /**
   * A null position throws NullPointerException; a position with no intent yields empty.
   */
  public Optional<DecodedViewpointMaterialIntent> intentAt(RoadPosition position) {
    return Optional.ofNullable(intentsByPosition.get(Objects.requireNonNull(position, "position")));
  }

  /**
   * An invalid dimension or a null chunk throws from the Address constructor rather than yielding
   * empty.
   */
  public Optional<DecodedViewpointMaterialIntentChunk> slice(String dimension, ChunkKey chunk) {
    return Optional.ofNullable(chunksByAddress.get(new Address(dimension, chunk)));
  }

  /**
   * True only when given the exact source plan object and its three roots still equal the recorded
   * ones.
   */
  public boolean issuedFor(DecodedViewpointPhysicalShapePlan shapeSidecar) {
    return sourceShapeSidecar == Objects.requireNonNull(shapeSidecar, "shapeSidecar")
        && shapePlanRootSha256.equals(shapeSidecar.planRootSha256())
        && shapeSidecarRootSha256.equals(shapeSidecar.sidecarRootSha256())
        && shapeArtifactSha256.equals(shapeSidecar.artifactSha256());
  }

  /**
   * Compares upstream roots, limits, receipt and this plan root (against the live rootSha256),
   * then counts, then each intent and slice looked up in the live plan. Equal counts plus a match
   * for every local entry give an entry-for-entry correspondence. A missing live entry passes null
   * to the element's matches method.
   */
  public boolean matches(ViewpointMaterialIntentPlan live) {
    Objects.requireNonNull(live, "live");
    if (!shapePlanRootSha256.equals(live.shapePlanRootSha256())
        || !physicalPlanRootSha256.equals(live.physicalPlanRootSha256())
        || !structurePlanRootSha256.equals(live.structurePlanRootSha256())
        || !accessSetRootSha256.equals(live.accessSetRootSha256())
        || !accessArtifactSha256.equals(live.accessArtifactSha256())
        || !materialMergePolicyRootSha256.equals(live.materialMergePolicyRootSha256())
        || !materialLimits.equals(live.limits())
        || !materialReceipt.equals(live.receipt())
        || !planRootSha256.equals(live.rootSha256())
        || intents.size() != live.intentCount()
        || chunks.size() != live.chunkCount()) return false;
    for (var intent : intents)
      if (!intent.matches(live.intentAt(intent.position()).orElse(null))) return false;
    for (var slice : chunks)
      if (!slice.matches(live.slice(slice.dimension(), slice.chunk()).orElse(null))) return false;
    return true;
  }

  /**
   * The flags from here to materializationAuthorized are constants; each returns the same value
   * for every instance regardless of its data.
   */
  public boolean canonicalArtifactVerified() {
    return true;
  }

  public boolean expectedRootsMatched() {
    return true;
  }

  public boolean sourceAuthenticated() {
    return false;
  }

  public boolean transitionSafetyAuthenticated() {
    return false;
  }

  public boolean descriptive() {
    return true;
  }

  public boolean materialRolesResolved() {
    return true;
  }

  public boolean exactBlockStatesResolved() {
    return false;
  }

  public boolean exactWritesResolved() {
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
   * Feeds a version number, the roots, the three counts and each intent and chunk root in list
   * order into one digest. Each list's size precedes its entries, so the same roots split
   * differently between intents and chunks give a different input sequence. Reordering the puts
   * would make previously recorded sidecar roots fail to match.
   */
  static String calculateSidecarRoot(
      String planRootSha256,
      String shapePlanRootSha256,
      String shapeSidecarRootSha256,
      String shapeArtifactSha256,
      String materialMergePolicyRootSha256,
      String materialLimitsRootSha256,
      String materialReceiptRootSha256,
      List<DecodedViewpointMaterialIntent> intents,
      List<DecodedViewpointMaterialIntentChunk> chunks,
      int sourceMaterialCount,
      int activeReferenceCount,
      int transitionCount) {
    var digest =
        new CanonicalSha256(
                "dtc-road-network:viewpoint-material-intent-sidecar-index:v1")
            .put(1L)
            .put(planRootSha256)
            .put(shapePlanRootSha256)
            .put(shapeSidecarRootSha256)
            .put(shapeArtifactSha256)
            .put(materialMergePolicyRootSha256)
            .put(materialLimitsRootSha256)
            .put(materialReceiptRootSha256)
            .put(sourceMaterialCount)
            .put(activeReferenceCount)
            .put(transitionCount)
            .put(intents.size());
    intents.forEach(intent -> digest.put(intent.rootSha256()));
    digest.put(chunks.size());
    chunks.forEach(chunk -> digest.put(chunk.rootSha256()));
    return digest.finish();
  }

  private void validateReceiptEnvelope() {
    // Required work comes from ViewpointMaterialIntentCompiler.requiredWorkUnits over the built
    // chunk, intent, source, active and transition counts.
    long requiredWork =
        ViewpointMaterialIntentCompiler.requiredWorkUnits(
            chunks.size(), intents.size(), sourceMaterialCount, activeReferenceCount, transitionCount);
    // The receipt must agree with the limits root, the source plan's counts and the built chunks.
    // Derived counts must equal input counts, and each count must stay within its limit. Reserved
    // and spent work must both equal the required work. Sums are taken in long so large int counts
    // cannot overflow into a false match: 7 material cells plus 3 reservations must equal 10
    // output intents, and full cube, stair and guard cells must sum to those 7.
    if (!materialReceipt
                .limitsRootSha256()
                .equals(materialLimits.rootSha256())
        || materialReceipt.inputIntents() != sourceShapeSidecar.intentCount()
        || materialReceipt.inputSourceMaterials()
            != sourceShapeSidecar.shapeReceipt().sourceClaimsAttested()
        || materialReceipt.inputActiveSourceMaterials()
            != sourceShapeSidecar.shapeReceipt().activeClaimsAttested()
        || materialReceipt.inputTransitions()
            != sourceShapeSidecar.shapeReceipt().transitionIntents()
        || materialReceipt.inputChunks() != sourceShapeSidecar.chunkCount()
        || materialReceipt.sourceMaterialsDerived()
            != materialReceipt.inputSourceMaterials()
        || materialReceipt.activeSourceMaterialsAttested()
            != materialReceipt.inputActiveSourceMaterials()
        || materialReceipt.transitionIntents()
            != materialReceipt.inputTransitions()
        || materialReceipt.outputIntents() != sourceShapeSidecar.intentCount()
        || materialReceipt.outputChunks() != chunks.size()
        || (long) materialReceipt.materialCells()
                + materialReceipt.clearanceReservations()
            != materialReceipt.outputIntents()
        || (long) materialReceipt.fullCubeCells()
                + materialReceipt.stairCells()
                + materialReceipt.guardCells()
            != materialReceipt.materialCells()
        || materialReceipt.outputIntents() > materialLimits.maxInputIntents()
        || materialReceipt.sourceMaterialsDerived()
              > materialLimits.maxSourceMaterials()
        || materialReceipt.activeSourceMaterialsAttested()
              > materialLimits.maxActiveSourceMaterials()
        || materialReceipt.transitionIntents()
              > materialLimits.maxTransitions()
        || materialReceipt.outputChunks() > materialLimits.maxChunks()
        || materialReceipt.reservedWorkUnits() != requiredWork
        || materialReceipt.workUnits() != requiredWork
        || materialReceipt.workUnits() > materialLimits.maxWorkUnits())
      throw new IllegalArgumentException("DECODED_VIEWPOINT_MATERIAL_RECEIPT_MISMATCH");
  }

  /**
   * Digests the upstream roots, the chunk count and each chunk root, then the limits, policy and
   * receipt roots and two fixed false values; intents enter only through their chunk roots.
   */
  private String calculatePlanRoot() {
    var digest =
        new CanonicalSha256("dtc-road-network:viewpoint-material-intent-plan:v1")
            .put(shapePlanRootSha256)
            .put(physicalPlanRootSha256)
            .put(structurePlanRootSha256)
            .put(accessSetRootSha256)
            .put(accessArtifactSha256)
            .put(chunks.size());
    chunks.forEach(chunk -> digest.put(chunk.rootSha256()));
    return digest
        .put(materialLimits.rootSha256())
        .put(materialMergePolicyRootSha256)
        .put(materialReceipt.rootSha256())
        .put(false)
        .put(false)
        .finish();
  }

  /**
   * Returns the value unchanged when CanonicalSha256.isSha256 accepts it; otherwise the exception
   * message names the field.
   */
  private static String requireRoot(String value, String name) {
    if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
    return value;
  }

  /**
   * actual must be non-null; a null expected value simply fails the equals check and throws with
   * the given code.
   */
  private static void requireEqual(String actual, String expected, String code) {
    if (!actual.equals(expected)) throw new IllegalArgumentException(code);
  }
}
