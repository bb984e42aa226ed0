/*
 * Checks that a transition plan, its route attachments, the compiled route surface and the
 * geometry policy all agree on their root hashes. It then walks every cell of every transition and
 * turns each into block mutations that add into empty space, or retain, replace or remove a claim
 * the surface plan already holds. PlannerState holds the state shared by one compile call:
 * mutations keyed by block, per-chunk counts, the receipt counters and the detail text of the
 * latest failure. The first failure stops the run and returns an empty result with a frozen
 * receipt. On success, mutations are grouped by dimension and chunk in sorted order and issued as
 * a write plan bound to all five input roots.
 */
package com.ixnovik.roadnetwork.gateway;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.v4.V4RoadSurfacePalette;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialSlot;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.RoadCenterlineMarking;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.TreeSet;

/** Compiles verified gateway transitions into chunk-indexed mutations against the compiled route surface. */
public final class GatewayTransitionWritePlanner {
  /**
   * The single proof instance handed to VerifiedGatewayTransitionWritePlan.issue; because its
   * class has a private constructor, no other class can build one.
   */
  private static final WriteIssueProof WRITE_ISSUE_PROOF = new WriteIssueProof();

  /**
   * Marker type for VerifiedGatewayTransitionWritePlan.IssueProof; its private constructor leaves
   * the outer class as the only place instances can be created.
   */
  static final class WriteIssueProof implements VerifiedGatewayTransitionWritePlan.IssueProof {
    private WriteIssueProof() {}
  }

  /**
   * Same as the five-argument overload, using GatewayTransitionWriteLimits.defaults() as the
   * budget.
   */
  public GatewayTransitionWriteResult compile(
      VerifiedGatewayTransitionPlan plan,
      VerifiedGatewayRouteAttachments attachments,
      CompiledRouteSurfacePlan surfacePlan,
      RouteSurfaceGeometryPolicy policy) {
    return compile(
        plan, attachments, surfacePlan, policy, GatewayTransitionWriteLimits.defaults());
  }

  /**
   * Checks run in a fixed order: null arguments, root hashes, transition/attachment count,
   * transition budget, then each transition and cell. The first failing check returns at once;
   * there is no partial plan.
   */
  public GatewayTransitionWriteResult compile(
      VerifiedGatewayTransitionPlan plan,
      VerifiedGatewayRouteAttachments attachments,
      CompiledRouteSurfacePlan surfacePlan,
      RouteSurfaceGeometryPolicy policy,
      GatewayTransitionWriteLimits limits) {
    Objects.requireNonNull(plan, "transitions");
    Objects.requireNonNull(attachments, "attachments");
    Objects.requireNonNull(surfacePlan, "surface");
    Objects.requireNonNull(policy, "policy");
    Objects.requireNonNull(limits, "limits");
    // Created before any check so that even an early rejection reports how many transitions were
    // submitted.
    MutableReceipt receipt = new MutableReceipt(plan.transitionCount());
    var rootFailure = verifyRoots(plan, attachments, surfacePlan, policy);
    if (rootFailure != GatewayTransitionWriteFailure.NONE) {
      return reject(rootFailure, "gateway transition write input roots", receipt);
    }
    // Each transition is later looked up by gateway id, so a count difference means some
    // transition or attachment has no partner.
    if (plan.transitionCount() != attachments.attachments().size()) {
      return reject(
          GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH,
          "transition/attachment cardinality",
          receipt);
    }
    if (plan.transitionCount() > limits.maxTransitions()) {
      return reject(
          GatewayTransitionWriteFailure.TRANSITION_BUDGET_EXCEEDED,
          "transition count",
          receipt);
    }
    PlannerState state =
        new PlannerState(surfacePlan, attachments, policy, limits, receipt);
    // transitionsExamined is incremented before the checks, so on rejection it includes the
    // failing transition, while transitionsCompiled does not.
    for (GatewayTransition transition : plan.transitions()) {
      receipt.transitionsExamined++;
      GatewayRouteAttachment attachment =
          attachments.attachment(transition.gatewayId()).orElse(null);
      if (attachment == null) {
        return reject(
            GatewayTransitionWriteFailure.MISSING_ATTACHMENT,
            transition.gatewayId(),
            receipt);
      }
      // Guards against a transition built for a different version of the attachment, with
      // different widths, direction or road class.
      if (!matches(transition, attachment)) {
        return reject(
            GatewayTransitionWriteFailure.TRANSITION_ATTACHMENT_MISMATCH,
            transition.gatewayId(),
            receipt);
      }
      // The profile tapers headroom and support depth along the transition; fits() rejects tapers
      // that would need to drop more than one block per block of length.
      TransitionColumnProfile profile =
          TransitionColumnProfile.create(attachment, transition, policy);
      if (!profile.fits()) {
        return reject(
            GatewayTransitionWriteFailure.INSUFFICIENT_PROFILE_TAPER,
            transition.gatewayId(),
            receipt);
      }
      for (GatewayTransitionSection section : transition.sections()) {
        for (GatewayTransitionCell cell : section.cells()) {
          // Checked before record(), so cellsExamined never goes past maxCells; with maxCells 10,
          // the eleventh cell is rejected while the receipt still shows 10 cells.
          if (receipt.cellsExamined >= limits.maxCells()) {
            return reject(
                GatewayTransitionWriteFailure.CELL_BUDGET_EXCEEDED,
                transition.gatewayId(),
                receipt);
          }
          // Counted before compiling, so a cell that fails is still included in cellsExamined and
          // in its action's counter.
          receipt.record(cell.action());
          // Duplicate column writes and a NONE use reaching surfaceRole throw
          // IllegalArgumentException rather than returning a failure.
          var failure =
              state.compileCell(transition, attachment, profile, section, cell);
          if (failure != GatewayTransitionWriteFailure.NONE) {
            // state.detail holds whatever the last fail() call recorded; every failure returned by
            // compileCell passes through fail().
            return reject(failure, state.detail, receipt);
          }
        }
      }
      receipt.transitionsCompiled++;
    }
    // Mutations are read in CellAddress order, so each chunk's list keeps that order; the TreeMap
    // then sorts the chunks by dimension and chunk key.
    TreeMap<ChunkAddress, List<PreparedGatewayTransitionMutation>> grouped = new TreeMap<>();
    for (PreparedGatewayTransitionMutation mutation : state.mutations.values()) {
      ChunkAddress address = new ChunkAddress(
          mutation.dimension(), ChunkKey.containing(mutation.x(), mutation.z()));
      grouped
          .computeIfAbsent(address, ignored -> new ArrayList<>())
          .add(mutation);
    }
    ArrayList<GatewayTransitionMutationChunk> chunks = new ArrayList<>(grouped.size());
    grouped.forEach(
        (address, mutations) ->
            chunks.add(
                new GatewayTransitionMutationChunk(
                    address.dimension, address.chunk, mutations)));
    // Overwrites the running count kept by append() with the final number of chunk groups; both
    // count the same distinct chunks.
    receipt.chunksIndexed = chunks.size();
    // The same frozen receipt goes into both the issued plan and the result.
    GatewayTransitionWriteReceipt frozenReceipt = receipt.freeze();
    // Binds the plan to the root hashes of every input, including the limits, so a consumer can
    // tell which inputs produced it.
    VerifiedGatewayTransitionWritePlan writePlan =
        VerifiedGatewayTransitionWritePlan.issue(
            WRITE_ISSUE_PROOF,
            plan.rootSha256(),
            attachments.rootSha256(),
            surfacePlan.rootSha256(),
            policy.rootSha256(),
            limits.rootSha256(),
            frozenReceipt,
            chunks);
    return new GatewayTransitionWriteResult(
        Optional.of(writePlan), GatewayTransitionWriteFailure.NONE, "", frozenReceipt);
  }

  /**
   * Cross-input mismatches are tested first, so when both kinds are wrong INPUT_ROOT_MISMATCH is
   * reported rather than POLICY_ROOT_MISMATCH.
   */
  private static GatewayTransitionWriteFailure verifyRoots(
      VerifiedGatewayTransitionPlan plan,
      VerifiedGatewayRouteAttachments attachments,
      CompiledRouteSurfacePlan surface,
      RouteSurfaceGeometryPolicy policy) {
    // Each input carries the hashes of the inputs it was built from; all of them must point at the
    // same surface plan, attachment set, graph, engineering and alignment roots.
    if (!plan.attachmentSetRootSha256().equals(attachments.rootSha256())
        || !plan.routeSurfacePlanRootSha256().equals(surface.rootSha256())
        || !plan.alignmentRootSha256().equals(surface.alignmentRootSha256())
        || !attachments.graphRootSha256().equals(surface.graphRootSha256())
        || !attachments.engineeringRootSha256().equals(surface.engineeringRootSha256())
        || !attachments.alignmentRootSha256().equals(surface.alignmentRootSha256())) {
      return GatewayTransitionWriteFailure.INPUT_ROOT_MISMATCH;
    }
    if (!attachments.geometryPolicyRootSha256().equals(policy.rootSha256())
        || !surface.geometryPolicyRootSha256().equals(policy.rootSha256())) {
      return GatewayTransitionWriteFailure.POLICY_ROOT_MISMATCH;
    }
    return GatewayTransitionWriteFailure.NONE;
  }

  /**
   * Every attribute the transition recorded from its attachment must equal the attachment's
   * current value: hashes and route id through equals, enums and widths through ==.
   */
  private static boolean matches(
      GatewayTransition transition, GatewayRouteAttachment attachment) {
    return transition.gatewayRootSha256().equals(attachment.gatewayRootSha256())
        && transition.attachmentRootSha256().equals(attachment.rootSha256())
        && transition.routeId().equals(attachment.routeId())
        && transition.outwardDirection() == attachment.outwardDirection()
        && transition.endpointSide() == attachment.endpointSide()
        && transition.effectiveRoadClass() == attachment.effectiveRoadClass()
        && transition.sourceRoadWidthBlocks() == attachment.gatewayRoadWidthBlocks()
        && transition.sourceLeftFootpathWidthBlocks()
            == attachment.leftFootpathWidthBlocks()
        && transition.sourceRightFootpathWidthBlocks()
            == attachment.rightFootpathWidthBlocks()
        && transition.targetProfileWidthBlocks()
            == attachment.routeProfileWidthBlocks()
        && transition.targetLeftFootpathWidthBlocks()
            == attachment.routeLeftFootpathWidthBlocks()
        && transition.targetRightFootpathWidthBlocks()
            == attachment.routeRightFootpathWidthBlocks();
  }

  /**
   * Freezes the receipt with the counters reached so far and attaches the failure and its detail.
   */
  private static GatewayTransitionWriteResult reject(
      GatewayTransitionWriteFailure failure,
      String detail,
      MutableReceipt receipt) {
    return new GatewayTransitionWriteResult(
        Optional.empty(), failure, detail, receipt.freeze());
  }

  /**
   * VEHICLE cells get a marking when RoadCenterlineMarking selects this offset and position;
   * whether the direction steps along x is passed as its axis flag. Footpaths use the palette's
   * position-based role only when footpaths are allowed, otherwise gateway paving. NONE throws.
   */
  private static MaterialRole surfaceRole(
      GatewayTransitionUse use,
      RoadClass roadClass,
      int lateralOffset,
      GatewayDirection direction,
      RoadPosition position,
      boolean routeFootpathCapable) {
    return switch (use) {
      case VEHICLE ->
          RoadCenterlineMarking.marked(
                  roadClass,
                  lateralOffset,
                  direction.stepX() != 0,
                  position.x(),
                  position.z())
              ? MaterialRole.ROAD_MARKING
              : MaterialRole.ROAD_SURFACE;
      case LEFT_FOOTPATH, RIGHT_FOOTPATH ->
          routeFootpathCapable
              ? V4RoadSurfacePalette.normalFootpathRole(
                  position.x(), position.z())
              : MaterialRole.GATEWAY_PAVING;
      case TRAIL -> MaterialRole.TRAIL_SURFACE;
      case NONE ->
          throw new IllegalArgumentException("NONE has no surface material");
    };
  }

  /**
   * Even half-heights give a full block and odd ones a bottom slab; topHalfY 8 gives FULL_BLOCK,
   * while 7 and -3 both give BOTTOM_SLAB, since & 1 also works for negative numbers.
   */
  private static MaterialVariant variant(int topHalfY) {
    return (topHalfY & 1) == 0
        ? MaterialVariant.FULL_BLOCK
        : MaterialVariant.BOTTOM_SLAB;
  }

  /**
   * Created once per compile call and discarded afterwards; its mutation map is what the
   * successful plan is built from.
   */
  private static final class PlannerState {
    private final CompiledRouteSurfacePlan surface;
    private final VerifiedGatewayRouteAttachments attachments;
    private final RouteSurfaceGeometryPolicy policy;
    private final GatewayTransitionWriteLimits limits;
    private final MutableReceipt receipt;
    /**
     * Keyed by block, so each block gets at most one mutation across all transitions; a second
     * attempt is a CONFLICTING_MUTATION.
     */
    private final TreeMap<CellAddress, PreparedGatewayTransitionMutation> mutations =
        new TreeMap<>();
    /**
     * Its size is the number of distinct chunks touched, which maxChunks bounds; each value is
     * bounded by maxMutationsPerChunk.
     */
    private final TreeMap<ChunkAddress, Integer> mutationCountsByChunk =
        new TreeMap<>();
    /**
     * Set by fail() and read by compile() after a failure.
     */
    private String detail = "";

    private PlannerState(
        CompiledRouteSurfacePlan surface,
        VerifiedGatewayRouteAttachments attachments,
        RouteSurfaceGeometryPolicy policy,
        GatewayTransitionWriteLimits limits,
        MutableReceipt receipt) {
      this.surface = surface;
      this.attachments = attachments;
      this.policy = policy;
      this.limits = limits;
      this.receipt = receipt;
    }

    /**
     * The generic column is built for every action, even ADD_TRANSITION, which ignores it, so its
     * claim lookup still counts against the claim budget. ArithmeticException from the exact
     * arithmetic in the column builders becomes COORDINATE_OVERFLOW.
     */
    private GatewayTransitionWriteFailure compileCell(
        GatewayTransition transition,
        GatewayRouteAttachment attachment,
        TransitionColumnProfile profile,
        GatewayTransitionSection section,
        GatewayTransitionCell cell) {
      GenericColumn generic;
      try {
        generic = genericColumn(attachment, section, cell);
      } catch (ArithmeticException exception) {
        return fail(
            GatewayTransitionWriteFailure.COORDINATE_OVERFLOW,
            cell.surfaceBlock().canonicalToken());
      }
      if (generic.failure != GatewayTransitionWriteFailure.NONE) {
        return generic.failure;
      }
      return switch (cell.action()) {
        case KEEP_GENERIC, REPLACE_GENERIC ->
            mergeActiveColumn(
                transition,
                attachment,
                profile,
                section,
                cell,
                generic.writes);
        case ADD_TRANSITION ->
            addColumn(transition, attachment, profile, section, cell);
        case SUPPRESS_GENERIC -> suppressColumn(transition, cell, generic.writes);
      };
    }

    /**
     * Used for KEEP_GENERIC and REPLACE_GENERIC. It compares the column the generic route wrote
     * with the tapered transition column block by block and emits one mutation per block found in
     * either.
     */
    private GatewayTransitionWriteFailure mergeActiveColumn(
        GatewayTransition transition,
        GatewayRouteAttachment attachment,
        TransitionColumnProfile profile,
        GatewayTransitionSection section,
        GatewayTransitionCell cell,
        List<PreparedBlockWrite> genericWrites) {
      List<PreparedBlockWrite> target;
      try {
        target =
            transitionColumn(
                attachment,
                cell,
                profile.supportDepthAt(section.longitudinalOrdinal()),
                profile.headroomAt(section.longitudinalOrdinal()));
      } catch (ArithmeticException exception) {
        return fail(
            GatewayTransitionWriteFailure.COORDINATE_OVERFLOW,
            cell.surfaceBlock().canonicalToken());
      }
      // Both column builders put the surface write first. If this spot would be a centreline
      // marking but the generic column already settled on plain surface, the transition keeps that
      // plain surface instead of painting a marking.
      if (RoadCenterlineMarking.marked(
              attachment.effectiveRoadClass(),
              cell.lateralOffset(),
              attachment.outwardDirection().stepX() != 0,
              cell.surfaceBlock().x(),
              cell.surfaceBlock().z())
          && genericWrites.getFirst().materialRole() == MaterialRole.ROAD_SURFACE
          && target.getFirst().materialRole() == MaterialRole.ROAD_MARKING) {
        ArrayList<PreparedBlockWrite> adjusted = new ArrayList<>(target);
        adjusted.set(0, genericWrites.getFirst());
        target = List.copyOf(adjusted);
      }
      // KEEP_GENERIC only requires the surface block to match; support and headroom blocks may
      // still differ and be replaced, added or removed below.
      if (cell.action() == GatewayTransitionAction.KEEP_GENERIC
          && !target.getFirst().equals(genericWrites.getFirst())) {
        return fail(
            GatewayTransitionWriteFailure.EXPECTED_CLAIM_MISMATCH,
            cell.surfaceBlock().canonicalToken() + ":keep-surface");
      }
      // The writes themselves carry no dimension, so the surface block's dimension is used for
      // every address in the column.
      String dimension = cell.surfaceBlock().dimension();
      TreeMap<CellAddress, PreparedBlockWrite> baseline =
          new TreeMap<>();
      for (PreparedBlockWrite write : genericWrites) {
        if (baseline.putIfAbsent(
                new CellAddress(dimension, write.x(), write.y(), write.z()),
                write)
            != null) {
          throw new IllegalArgumentException("duplicate gateway column write");
        }
      }
      TreeMap<CellAddress, PreparedBlockWrite> projected =
          new TreeMap<>();
      for (PreparedBlockWrite write : target) {
        if (projected.putIfAbsent(
                new CellAddress(dimension, write.x(), write.y(), write.z()),
                write)
            != null) {
          throw new IllegalArgumentException("duplicate gateway column write");
        }
      }
      // All addresses share dimension, x and z, so CellAddress order visits the column from the
      // lowest y upward: support, then surface, then headroom.
      TreeSet<CellAddress> union = new TreeSet<>();
      union.addAll(baseline.keySet());
      union.addAll(projected.keySet());
      for (CellAddress address : union) {
        PreparedBlockWrite baselineWrite = baseline.get(address);
        PreparedBlockWrite targetWrite = projected.get(address);
        // A block only the transition writes must be unclaimed. Any claim is rejected, reported as
        // shared, as foreign, or as this route's own unexpected write, in that order.
        if (baselineWrite == null) {
          ExistingClaim current =
              lookup(dimension, targetWrite.x(), targetWrite.y(), targetWrite.z());
          if (current.failure != GatewayTransitionWriteFailure.NONE) {
            return current.failure;
          }
          if (current.claim != null) {
            if (current.claim.routeIds().size() > 1) {
              return fail(
                  GatewayTransitionWriteFailure.SHARED_CONTRIBUTOR,
                  address.canonicalToken());
            }
            if (!current.claim.contributedBy(transition.routeId())) {
              return fail(
                  GatewayTransitionWriteFailure.FOREIGN_WRITE,
                  address.canonicalToken());
            }
            return fail(
                GatewayTransitionWriteFailure
                    .UNEXPECTED_EXISTING_WRITE,
                address.canonicalToken());
          }
          GatewayTransitionWriteFailure failure =
              append(
                  transition,
                  cell,
                  GatewayTransitionMutationOperation.ADD_IF_EMPTY,
                  null,
                  targetWrite);
          if (failure != GatewayTransitionWriteFailure.NONE) {
            return failure;
          }
          continue;
        }
        // removal is false here, so shared claims pass this check; whether a shared claim may stay
        // is decided once retain is known.
        ExpectedClaim expected =
            expected(transition.routeId(), dimension, baselineWrite, false);
        if (expected.failure != GatewayTransitionWriteFailure.NONE) {
          return expected.failure;
        }
        // A block is retained only if the write is identical and the claim's vehicle capability
        // matches the cell's use; an identical write under a footpath cell over a vehicle-capable
        // claim is replaced, not retained.
        boolean retain =
            targetWrite != null
                && baselineWrite.equals(targetWrite)
                && expected.claim.vehicleCapable()
                    == (cell.use() == GatewayTransitionUse.VEHICLE);
        // A claim shared with other routes may be kept as is but never changed or removed by this
        // route.
        if (!retain && expected.claim.routeIds().size() > 1) {
          return fail(
              GatewayTransitionWriteFailure.SHARED_CONTRIBUTOR,
              address.canonicalToken());
        }
        // No target write means removal, an identical write means retain, anything else means
        // replace.
        GatewayTransitionWriteFailure failure =
            append(
                transition,
                cell,
                targetWrite == null
                    ? GatewayTransitionMutationOperation.REMOVE_EXPECTED
                    : retain
                        ? GatewayTransitionMutationOperation.RETAIN_EXPECTED
                        : GatewayTransitionMutationOperation.REPLACE_EXPECTED,
                expected.claim,
                targetWrite);
        if (failure != GatewayTransitionWriteFailure.NONE) {
          return failure;
        }
      }
      return GatewayTransitionWriteFailure.NONE;
    }

    /**
     * Every generic block must be a claim held by this route alone and equal to the generic write;
     * removal set to true rejects shared claims. Each block becomes a REMOVE_EXPECTED mutation
     * with no target.
     */
    private GatewayTransitionWriteFailure suppressColumn(
        GatewayTransition transition,
        GatewayTransitionCell cell,
        List<PreparedBlockWrite> expectedColumn) {
      for (PreparedBlockWrite expectedWrite : expectedColumn) {
        ExpectedClaim expected =
            expected(
                transition.routeId(),
                cell.surfaceBlock().dimension(),
                expectedWrite,
                true);
        if (expected.failure != GatewayTransitionWriteFailure.NONE) {
          return expected.failure;
        }
        GatewayTransitionWriteFailure failure =
            append(
                transition,
                cell,
                GatewayTransitionMutationOperation.REMOVE_EXPECTED,
                expected.claim,
                null);
        if (failure != GatewayTransitionWriteFailure.NONE) {
          return failure;
        }
      }
      return GatewayTransitionWriteFailure.NONE;
    }

    /**
     * Only the tapered transition column is written, and every one of its blocks must be unclaimed
     * in the surface plan, because ADD_IF_EMPTY carries no expected claim.
     */
    private GatewayTransitionWriteFailure addColumn(
        GatewayTransition transition,
        GatewayRouteAttachment attachment,
        TransitionColumnProfile profile,
        GatewayTransitionSection section,
        GatewayTransitionCell cell) {
      List<PreparedBlockWrite> target;
      try {
        target =
            transitionColumn(
                attachment,
                cell,
                profile.supportDepthAt(section.longitudinalOrdinal()),
                profile.headroomAt(section.longitudinalOrdinal()));
      } catch (ArithmeticException exception) {
        return fail(
            GatewayTransitionWriteFailure.COORDINATE_OVERFLOW,
            cell.surfaceBlock().canonicalToken());
      }
      for (PreparedBlockWrite write : target) {
        ExistingClaim existing =
            lookup(
                cell.surfaceBlock().dimension(),
                write.x(),
                write.y(),
                write.z());
        if (existing.failure != GatewayTransitionWriteFailure.NONE) {
          return existing.failure;
        }
        if (existing.claim != null) {
          if (existing.claim.routeIds().size() > 1) {
            return fail(
                GatewayTransitionWriteFailure.SHARED_CONTRIBUTOR,
                address(cell.surfaceBlock().dimension(), write));
          }
          if (!existing.claim.contributedBy(transition.routeId())) {
            return fail(
                GatewayTransitionWriteFailure.FOREIGN_WRITE,
                address(cell.surfaceBlock().dimension(), write));
          }
          return fail(
              GatewayTransitionWriteFailure.UNEXPECTED_EXISTING_WRITE,
              address(cell.surfaceBlock().dimension(), write));
        }
        GatewayTransitionWriteFailure failure =
            append(
                transition,
                cell,
                GatewayTransitionMutationOperation.ADD_IF_EMPTY,
                null,
                write);
        if (failure != GatewayTransitionWriteFailure.NONE) {
          return failure;
        }
      }
      return GatewayTransitionWriteFailure.NONE;
    }

    /**
     * Check order decides which failure is reported: budget, missing claim, shared claim (only for
     * removals), another route's claim, then any difference between the stored write and the
     * expected one.
     */
    private ExpectedClaim expected(
        String routeId,
        String dimension,
        PreparedBlockWrite expected,
        boolean removal) {
      ExistingClaim existing =
          lookup(dimension, expected.x(), expected.y(), expected.z());
      if (existing.failure != GatewayTransitionWriteFailure.NONE) {
        return ExpectedClaim.failure(existing.failure);
      }
      if (existing.claim == null) {
        return ExpectedClaim.failure(
            fail(
                GatewayTransitionWriteFailure.MISSING_EXPECTED_CLAIM,
                address(dimension, expected)));
      }
      CompiledRouteSurfaceClaim claim = existing.claim;
      if (removal && claim.routeIds().size() > 1) {
        return ExpectedClaim.failure(
            fail(
                GatewayTransitionWriteFailure.SHARED_CONTRIBUTOR,
                address(dimension, expected)));
      }
      if (!claim.contributedBy(routeId)) {
        return ExpectedClaim.failure(
            fail(GatewayTransitionWriteFailure.FOREIGN_WRITE, address(dimension, expected)));
      }
      if (!claim.write().equals(expected)) {
        return ExpectedClaim.failure(
            fail(
                GatewayTransitionWriteFailure.EXPECTED_CLAIM_MISMATCH,
                address(dimension, expected)));
      }
      return ExpectedClaim.found(claim);
    }

    /**
     * Every call counts against maxClaimsExamined, even when nothing is found. The budget is
     * tested before incrementing, so claimsExamined stops at the limit. A missing chunk slice
     * counts as an unclaimed block.
     */
    private ExistingClaim lookup(String dimension, int x, int y, int z) {
      if (receipt.claimsExamined >= limits.maxClaimsExamined()) {
        return ExistingClaim.failure(
            fail(
                GatewayTransitionWriteFailure
                    .CLAIM_EXAMINATION_BUDGET_EXCEEDED,
                dimension + ":" + x + ":" + y + ":" + z));
      }
      receipt.claimsExamined++;
      var claim =
          surface
              .slice(dimension, ChunkKey.containing(x, z))
              .flatMap(chunk -> chunk.claimAt(x, y, z));
      return ExistingClaim.found(claim.orElse(null));
    }

    /**
     * Mutations are checked in this order: mutation budget, vehicle capability for retains, city
     * ownership, block conflicts, then chunk budgets. Only if all pass does the mutation and its
     * chunk count get recorded.
     */
    private GatewayTransitionWriteFailure append(
        GatewayTransition transition,
        GatewayTransitionCell cell,
        GatewayTransitionMutationOperation operation,
        CompiledRouteSurfaceClaim expected,
        PreparedBlockWrite target) {
      if (mutations.size() >= limits.maxMutations()) {
        return fail(
            GatewayTransitionWriteFailure.MUTATION_BUDGET_EXCEEDED,
            cell.surfaceBlock().canonicalToken());
      }
      PreparedBlockWrite expectedWrite =
          expected == null ? null : expected.write();
      // Removals have no target and adds have no expected claim, so the position comes from
      // whichever one is present.
      PreparedBlockWrite world =
          expectedWrite != null ? expectedWrite : target;
      boolean vehicle = cell.use() == GatewayTransitionUse.VEHICLE;
      // Repeats the capability test from mergeActiveColumn, so a RETAIN_EXPECTED mutation is never
      // recorded with a mismatched claim.
      if (operation
              == GatewayTransitionMutationOperation.RETAIN_EXPECTED
          && expected.vehicleCapable() != vehicle) {
        return fail(
            GatewayTransitionWriteFailure.EXPECTED_CLAIM_MISMATCH,
            cell.surfaceBlock().canonicalToken() + ":vehicle-capability");
      }
      RoadPosition position =
          new RoadPosition(
              cell.surfaceBlock().dimension(),
              world.x(),
              world.y(),
              world.z());
      // Blocks that the attachments reserve for cities cannot be touched by any operation,
      // including removal.
      if (attachments.citiesWriteForbidden(position)) {
        return fail(
            GatewayTransitionWriteFailure.CITIES_OWNERSHIP_VIOLATION,
            position.canonicalToken());
      }
      CellAddress address =
          new CellAddress(position.dimension(), position.x(), position.y(), position.z());
      if (mutations.containsKey(address)) {
        return fail(
            GatewayTransitionWriteFailure.CONFLICTING_MUTATION,
            address.canonicalToken());
      }
      ChunkAddress chunk =
          new ChunkAddress(position.dimension(), ChunkKey.containing(position.x(), position.z()));
      Integer chunkCount = mutationCountsByChunk.get(chunk);
      // A new chunk is accepted only while fewer than maxChunks distinct chunks are in use; with
      // maxChunks 4, a fifth chunk fails, while more writes into the existing four are still
      // allowed.
      if (chunkCount == null && mutationCountsByChunk.size() >= limits.maxChunks()) {
        return fail(
            GatewayTransitionWriteFailure.CHUNK_BUDGET_EXCEEDED,
            chunk.canonicalToken());
      }
      // chunkCount is null for a chunk's first mutation, so only chunks that already hold
      // mutations are tested against maxMutationsPerChunk.
      if (chunkCount != null
          && chunkCount >= limits.maxMutationsPerChunk()) {
        return fail(
            GatewayTransitionWriteFailure
                .CHUNK_MUTATION_BUDGET_EXCEEDED,
            chunk.canonicalToken());
      }
      // The expected root is empty for adds. The vehicle flag is null when there is no target,
      // which is the case for removals.
      mutations.put(
          address,
          new PreparedGatewayTransitionMutation(
              transition.gatewayId(),
              transition.routeId(),
              cell.rootSha256(),
              cell.action(),
              position.dimension(),
              position.x(),
              position.y(),
              position.z(),
              operation,
              expected == null ? "" : expected.rootSha256(),
              expectedWrite,
              target,
              target == null ? null : Boolean.valueOf(vehicle)));
      mutationCountsByChunk.put(
          chunk,
          chunkCount == null ? 1 : chunkCount + 1);
      receipt.mutationsCompiled++;
      // Kept current during compilation so that a rejected receipt still shows how many chunks had
      // been touched.
      receipt.chunksIndexed = mutationCountsByChunk.size();
      return GatewayTransitionWriteFailure.NONE;
    }

    /**
     * Rebuilds the column the generic route would have written at this cell. Use is derived from
     * the route profile width, not the cell: width 7 gives centre 3, so offsets -3..3 are VEHICLE,
     * -4 is LEFT_FOOTPATH and 4 is RIGHT_FOOTPATH. TRAIL road class overrides all of this.
     */
    private GenericColumn genericColumn(
        GatewayRouteAttachment attachment,
        GatewayTransitionSection section,
        GatewayTransitionCell cell) {
      ArrayList<PreparedBlockWrite> writes = new ArrayList<>();
      RoadPosition surfacePosition = cell.surfaceBlock();
      int centre = attachment.routeProfileWidthBlocks() / 2;
      GatewayTransitionUse use =
          attachment.effectiveRoadClass() == RoadClass.TRAIL
              ? GatewayTransitionUse.TRAIL
              : cell.lateralOffset() < -centre
                  ? GatewayTransitionUse.LEFT_FOOTPATH
                  : cell.lateralOffset() > centre
                      ? GatewayTransitionUse.RIGHT_FOOTPATH
                      : GatewayTransitionUse.VEHICLE;
      MaterialRole surfaceRole =
          surfaceRole(
              use,
              attachment.effectiveRoadClass(),
              cell.lateralOffset(),
              attachment.outwardDirection(),
              surfacePosition,
              attachment.routeFootpathCapable());
      // Where a marking would go, an existing SURFACE-phase ROAD_SURFACE claim at that block means
      // the generic route laid plain surface, so that is what is expected; this lookup uses the
      // claim budget.
      if (surfaceRole == MaterialRole.ROAD_MARKING) {
        ExistingClaim existing =
            lookup(
                surfacePosition.dimension(),
                surfacePosition.x(),
                surfacePosition.y(),
                surfacePosition.z());
        if (existing.failure != GatewayTransitionWriteFailure.NONE) {
          return new GenericColumn(existing.failure, List.of());
        }
        CompiledRouteSurfaceClaim priorClaim = existing.claim;
        if (priorClaim != null
            && priorClaim.write().phase() == WritePhase.SURFACE
            && priorClaim.write().materialRole()
                == MaterialRole.ROAD_SURFACE) {
          surfaceRole = MaterialRole.ROAD_SURFACE;
        }
      }
      writes.add(
          new PreparedBlockWrite(
              surfacePosition.x(),
              surfacePosition.y(),
              surfacePosition.z(),
              WritePhase.SURFACE,
              new MaterialSlot(
                  surfaceRole,
                  variant(section.genericTopHalfY()))));
      // Support and headroom come straight from the policy here, without the taper used in
      // transitionColumn.
      appendSubgrade(writes, surfacePosition, policy.subgradeDepthBlocks());
      appendHeadroom(
          writes,
          surfacePosition,
          policy.headroomBlocks(attachment.effectiveRoadClass()));
      return new GenericColumn(
          GatewayTransitionWriteFailure.NONE, List.copyOf(writes));
    }

    /**
     * Builds the column the transition wants: its own surface, then support and headroom sized by
     * the profile at this section's ordinal.
     */
    private List<PreparedBlockWrite> transitionColumn(
        GatewayRouteAttachment attachment,
        GatewayTransitionCell cell,
        int supportDepth,
        int headroom) {
      ArrayList<PreparedBlockWrite> writes = new ArrayList<>();
      RoadPosition surfacePosition = cell.surfaceBlock();
      writes.add(transitionSurface(attachment, cell));
      appendSubgrade(writes, surfacePosition, supportDepth);
      appendHeadroom(writes, surfacePosition, headroom);
      return List.copyOf(writes);
    }

    /**
     * Adds support blocks from y-1 down to y-depthBlocks; a depth of zero or less adds none.
     * subtractExact throws ArithmeticException near the integer minimum, which callers turn into
     * COORDINATE_OVERFLOW.
     */
    private void appendSubgrade(
        List<PreparedBlockWrite> writes,
        RoadPosition surfacePosition,
        int depthBlocks) {
      for (int depth = 1; depth <= depthBlocks; depth++) {
        writes.add(
            new PreparedBlockWrite(
                surfacePosition.x(),
                Math.subtractExact(surfacePosition.y(), depth),
                surfacePosition.z(),
                WritePhase.SUPPORT,
                MaterialSlot.fullBlock(MaterialRole.ROAD_SUBGRADE)));
      }
    }

    /**
     * Adds air blocks from y+1 up to y+headroomBlocks; addExact throws ArithmeticException on
     * overflow.
     */
    private static void appendHeadroom(
        List<PreparedBlockWrite> writes,
        RoadPosition surfacePosition,
        int headroomBlocks) {
      for (int offset = 1; offset <= headroomBlocks; offset++) {
        writes.add(
            new PreparedBlockWrite(
                surfacePosition.x(),
                Math.addExact(surfacePosition.y(), offset),
                surfacePosition.z(),
                WritePhase.EXCAVATE,
                MaterialSlot.fullBlock(MaterialRole.EXCAVATED_AIR)));
      }
    }

    /**
     * Unlike the generic column, this takes use and half-height from the cell itself, and footpath
     * capability from the policy for the road class rather than from the attachment.
     */
    private PreparedBlockWrite transitionSurface(
        GatewayRouteAttachment attachment, GatewayTransitionCell cell) {
      RoadPosition surfacePosition = cell.surfaceBlock();
      return new PreparedBlockWrite(
          surfacePosition.x(),
          surfacePosition.y(),
          surfacePosition.z(),
          WritePhase.SURFACE,
          new MaterialSlot(
              surfaceRole(
                  cell.use(),
                  attachment.effectiveRoadClass(),
                  cell.lateralOffset(),
                  attachment.outwardDirection(),
                  surfacePosition,
                  policy.hasVehicleFootpaths(
                      attachment.effectiveRoadClass())),
              variant(cell.topHalfY())));
    }

    /**
     * Records the detail and returns the failure unchanged, so callers can return fail(...) in a
     * single expression.
     */
    private GatewayTransitionWriteFailure fail(
        GatewayTransitionWriteFailure failure, String detail) {
      this.detail = detail;
      return failure;
    }

    /**
     * Same dimension:x:y:z format as CellAddress.canonicalToken.
     */
    private static String address(String dimension, PreparedBlockWrite expected) {
      return dimension
          + ":"
          + expected.x()
          + ":"
          + expected.y()
          + ":"
          + expected.z();
    }

    /**
     * On failure, writes is an empty list.
     */
    private record GenericColumn(
        GatewayTransitionWriteFailure failure,
        List<PreparedBlockWrite> writes) {}
  }

  /**
   * Ordered by dimension, then y, z and x, so sorted mutations run through y first; within one
   * column this means ascending height.
   */
  private record CellAddress(String dimension, int x, int y, int z)
      implements Comparable<CellAddress> {
    @Override
    public int compareTo(CellAddress other) {
      int result = dimension.compareTo(other.dimension);
      if (result != 0) return result;
      result = Integer.compare(y, other.y);
      if (result != 0) return result;
      result = Integer.compare(z, other.z);
      return result != 0 ? result : Integer.compare(x, other.x);
    }

    private String canonicalToken() {
      return dimension + ":" + x + ":" + y + ":" + z;
    }
  }

  /**
   * Ordered by dimension, then by ChunkKey's own ordering; this decides the order of chunks in the
   * issued plan.
   */
  private record ChunkAddress(String dimension, ChunkKey chunk)
      implements Comparable<ChunkAddress> {
    @Override
    public int compareTo(ChunkAddress other) {
      int result = dimension.compareTo(other.dimension);
      return result != 0 ? result : chunk.compareTo(other.chunk);
    }

    private String canonicalToken() {
      return dimension + ":" + chunk.x() + ":" + chunk.z();
    }
  }

  /**
   * Headroom and support depth at the gateway end (source) and the route end (target), plus the
   * length of the taper between them.
   */
  private record TransitionColumnProfile(
      int sourceHeadroomBlocks,
      int targetHeadroomBlocks,
      int sourceSupportDepthBlocks,
      int targetSupportDepthBlocks,
      int taperLengthBlocks) {
    /**
     * Source headroom is at least the headroom for the gateway's vehicle or pedestrian capability,
     * and source support is at least the policy's subgrade depth. As a result, support only ever
     * tapers down or stays level.
     */
    private static TransitionColumnProfile create(
        GatewayRouteAttachment attachment,
        GatewayTransition transition,
        RouteSurfaceGeometryPolicy policy) {
      int targetHeadroom = policy.headroomBlocks(attachment.effectiveRoadClass());
      int capability =
          attachment.gatewayVehicleCapable()
              ? policy.vehicleHeadroomBlocks()
              : policy.pedestrianHeadroomBlocks();
      int sourceHeadroom = Math.max(attachment.verticalClearanceBlocks(), capability);
      int targetSupport = policy.subgradeDepthBlocks();
      int sourceSupport = Math.max(attachment.supportDepthBlocks(), targetSupport);
      return new TransitionColumnProfile(
          sourceHeadroom,
          targetHeadroom,
          sourceSupport,
          targetSupport,
          transition.transitionLengthBlocks());
    }

    /**
     * Allows a drop of at most one block per block of length: source headroom 8, target 4 and
     * length 3 fails because 4 > 3. A source lower than its target always passes.
     */
    private boolean fits() {
      return sourceHeadroomBlocks - targetHeadroomBlocks <= taperLengthBlocks
          && sourceSupportDepthBlocks - targetSupportDepthBlocks
              <= taperLengthBlocks;
    }

    /**
     * Headroom at the given section ordinal, where ordinal 0 means the full source value.
     */
    private int headroomAt(int ordinal) {
      return interpolateDown(
          sourceHeadroomBlocks,
          targetHeadroomBlocks,
          ordinal,
          taperLengthBlocks);
    }

    /**
     * Support depth at the given section ordinal, computed the same way as headroomAt.
     */
    private int supportDepthAt(int ordinal) {
      return interpolateDown(
          sourceSupportDepthBlocks,
          targetSupportDepthBlocks,
          ordinal,
          taperLengthBlocks);
    }

    /** Tapers linearly from source toward target over the given length. */
    private static int interpolateDown(
        int source, int target, int ordinal, int length) {
      // Avoids division by zero; with length 0, fits() has already required source to be no
      // greater than target.
      if (length == 0) return target;
      // Source 8, target 4, length 4: ordinal 1 gives 7 and ordinal 3 gives 5. Source 6, target 4,
      // length 4: ordinal 1 gives 6, because floorDiv(2, 4) is 0, and ordinal 2 gives 5.
      // multiplyExact throws on overflow.
      return source
          - Math.floorDiv(Math.multiplyExact(source - target, ordinal), length);
    }
  }

  /**
   * A found result always carries a non-null claim; a failure carries none.
   */
  private record ExpectedClaim(
      GatewayTransitionWriteFailure failure,
      CompiledRouteSurfaceClaim claim) {
    private static ExpectedClaim found(CompiledRouteSurfaceClaim claim) {
      return new ExpectedClaim(
          GatewayTransitionWriteFailure.NONE, Objects.requireNonNull(claim));
    }

    private static ExpectedClaim failure(GatewayTransitionWriteFailure failure) {
      return new ExpectedClaim(failure, null);
    }
  }

  /**
   * A NONE failure with a null claim means the block is unclaimed.
   */
  private record ExistingClaim(
      GatewayTransitionWriteFailure failure,
      CompiledRouteSurfaceClaim claim) {
    private static ExistingClaim found(CompiledRouteSurfaceClaim claim) {
      return new ExistingClaim(GatewayTransitionWriteFailure.NONE, claim);
    }

    private static ExistingClaim failure(GatewayTransitionWriteFailure failure) {
      return new ExistingClaim(failure, null);
    }
  }

  /**
   * Counters updated during compilation; transitionsSubmitted is fixed at creation.
   */
  private static final class MutableReceipt {
    private final int transitionsSubmitted;
    private int transitionsExamined;
    private int transitionsCompiled;
    private int cellsExamined;
    private int claimsExamined;
    private int keepCells;
    private int replaceCells;
    private int addCells;
    private int suppressCells;
    private int mutationsCompiled;
    private int chunksIndexed;

    private MutableReceipt(int transitionsSubmitted) {
      this.transitionsSubmitted = transitionsSubmitted;
    }

    /**
     * Increments cellsExamined plus the counter for this cell's action.
     */
    private void record(GatewayTransitionAction action) {
      cellsExamined++;
      switch (action) {
        case KEEP_GENERIC -> keepCells++;
        case REPLACE_GENERIC -> replaceCells++;
        case ADD_TRANSITION -> addCells++;
        case SUPPRESS_GENERIC -> suppressCells++;
      }
    }

    /**
     * Copies the current int values into a GatewayTransitionWriteReceipt, so later increments do
     * not change a receipt that has already been frozen.
     */
    private GatewayTransitionWriteReceipt freeze() {
      return new GatewayTransitionWriteReceipt(
          transitionsSubmitted,
          transitionsExamined,
          transitionsCompiled,
          cellsExamined,
          claimsExamined,
          keepCells,
          replaceCells,
          addCells,
          suppressCells,
          mutationsCompiled,
          chunksIndexed);
    }
  }
}
