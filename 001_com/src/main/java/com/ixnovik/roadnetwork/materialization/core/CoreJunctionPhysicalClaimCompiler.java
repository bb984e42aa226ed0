/*
 * Merges decoded junction plans into a core road write plan and produces a plan bound to both the
 * junction set and the physical structure plan, or a rejection. compile first checks that the
 * shared roots and declared counts agree and that the declared counts fit the limits. It then
 * makes three passes: junction metadata is indexed by encounter, source chunk slices are totalled
 * against the chunk and claim budgets, and each write occurrence is checked against the core claim
 * at its cell. Underpass writes backed by physical-structure claims are also checked against the
 * tunnel claims of the physical plan. Two mutable receipts count progress and work units
 * throughout, and every exit freezes both so the result reports how far the merge got.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionChunkSlice;
import com.ixnovik.roadnetwork.junction.JunctionKind;
import com.ixnovik.roadnetwork.junction.JunctionLeg;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.JunctionWriteCell;
import com.ixnovik.roadnetwork.junction.JunctionWritePlacement;
import com.ixnovik.roadnetwork.junction.JunctionWriteRole;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.materialization.MaterialRole;
import com.ixnovik.roadnetwork.materialization.MaterialVariant;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.WritePhase;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * Package-private and stateless apart from the shared proof constant, so one instance can serve
 * repeated compile calls; all per-call state lives in locals and the two receipts created inside
 * compile.
 */
final class CoreJunctionPhysicalClaimCompiler {
  /**
   * PhysicalIssueProof has a private constructor, so instances come only from this compiler; this
   * single instance is handed to PhysicalStructureBoundCoreJunctionPlan.issue at the end of a
   * successful compile.
   */
  private static final PhysicalIssueProof ISSUE_PROOF = new PhysicalIssueProof();

  /**
   * Returns a result that carries the issued plan only on success. On rejection exactly one of the
   * two failure enums is set (the other is NONE), the detail names the offending item, and both
   * receipts are frozen at the point of failure. Checks run in a fixed order: bindings,
   * declared-count preflight, junction metadata, source slice totals, per-write backing, then
   * final totals.
   */
  CoreJunctionPhysicalMergeResult compile(
      CoreRoadWritePlan basePlan,
      DecodedJunctionPlanSet junctions,
      VerifiedJunctionTopology verified,
      PhysicalStructurePlan physical,
      CoreJunctionMergeLimits junctionLimits,
      CoreJunctionPhysicalMergeLimits physicalLimits) {
    // Null arguments throw NullPointerException before any receipt exists; every later problem is
    // reported through the result instead.
    Objects.requireNonNull(basePlan, "basePlan");
    Objects.requireNonNull(junctions, "junctions");
    Objects.requireNonNull(verified, "verified");
    Objects.requireNonNull(physical, "physical");
    Objects.requireNonNull(junctionLimits, "junctionLimits");
    Objects.requireNonNull(physicalLimits, "physicalLimits");

    // Both receipts are built before any validation so that even the earliest rejection can return
    // frozen snapshots; their constructors copy roots and declared counts from the inputs.
    MutableJunctionReceipt junctionReceipt =
        new MutableJunctionReceipt(basePlan, junctions, verified, junctionLimits);
    MutablePhysicalReceipt physicalReceipt =
        new MutablePhysicalReceipt(basePlan, physical, physicalLimits);
    // Junction bindings are checked before physical bindings, so when both disagree the junction
    // failure is the one reported.
    CoreJunctionMergeFailure junctionFailure =
        validateJunctionBindings(basePlan, junctions, verified, junctionReceipt);
    if (junctionFailure != CoreJunctionMergeFailure.NONE) {
      return rejectJunction(
          junctionFailure, junctionReceipt.detail, junctionReceipt, physicalReceipt);
    }
    CoreJunctionPhysicalMergeFailure physicalFailure =
        validatePhysicalBindings(basePlan, physical, physicalReceipt);
    if (physicalFailure != CoreJunctionPhysicalMergeFailure.NONE) {
      return rejectPhysical(
          physicalFailure, physicalReceipt.detail, junctionReceipt, physicalReceipt);
    }

    // Preflight uses only the declared counts, so inputs too large for the limits are rejected
    // before any plan, junction or slice is walked.
    junctionFailure =
        preflightJunctionCounts(junctions.binding(), junctionLimits, junctionReceipt);
    if (junctionFailure != CoreJunctionMergeFailure.NONE) {
      return rejectJunction(
          junctionFailure, junctionReceipt.detail, junctionReceipt, physicalReceipt);
    }
    physicalFailure = preflightPhysicalCounts(physical, physicalLimits, physicalReceipt);
    if (physicalFailure != CoreJunctionPhysicalMergeFailure.NONE) {
      return rejectPhysical(
          physicalFailure, physicalReceipt.detail, junctionReceipt, physicalReceipt);
    }

    // The encounter map is keyed by plan root, dimension and encounter id, and it is sized from
    // the declared junction count so filling it does not rehash.
    List<JunctionPlan> plans = junctions.plans();
    Map<EncounterAddress, JunctionMetadata> encounters =
        new HashMap<>(capacityFor(junctions.binding().junctionCount()));
    // Identity omits the plan root, so the same dimension and encounter id appearing in two
    // different plans is still rejected as a duplicate.
    Set<JunctionIdentity> duplicateJunctions =
        new HashSet<>(capacityFor(junctions.binding().junctionCount()));
    for (JunctionPlan plan : plans) {
      // Each plan and each junction costs one work unit here, matching the planCount and
      // junctionCount terms of the preflight minimum.
      if (!junctionReceipt.charge(junctionLimits, 1L)) {
        return rejectJunction(
            CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
            "junction plan metadata",
            junctionReceipt,
            physicalReceipt);
      }
      junctionReceipt.plansExamined++;
      for (PlannedJunction junction : plan.junctions()) {
        if (!junctionReceipt.charge(junctionLimits, 1L)) {
          return rejectJunction(
              CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
              "junction metadata",
              junctionReceipt,
              physicalReceipt);
        }
        junctionReceipt.junctionsExamined++;
        JunctionIdentity identity =
            new JunctionIdentity(junction.dimension(), junction.encounterId());
        if (!duplicateJunctions.add(identity)) {
          return rejectJunction(
              CoreJunctionMergeFailure.DUPLICATE_JUNCTION,
              identity.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        // Any overpass junction rejects the whole merge as a physical failure; only non-overpass
        // kinds continue.
        if (junction.kind() == JunctionKind.OVERPASS) {
          return rejectPhysical(
              CoreJunctionPhysicalMergeFailure.OVERPASS_CLEARANCE_PROOF_MISSING,
              identity.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        // The set holds the routes of all legs and is used later to require that each backing core
        // claim shares at least one route with its junction.
        Set<String> routes =
            junction.legs().stream()
                .map(JunctionLeg::routeId)
                .collect(Collectors.toUnmodifiableSet());
        // Collects the distinct Y levels of the legs on the primary route. Exactly one must
        // remain: legs at y 64 and 64 give [64] and pass, legs at 64 and 65 give two levels and
        // fail, and a primary route with no legs gives none and also fails.
        List<Integer> levels =
            junction.legs().stream()
                .filter(leg -> leg.routeId().equals(junction.primaryRouteId()))
                .map(JunctionLeg::levelY)
                .distinct()
                .toList();
        if (levels.size() != 1) {
          return rejectJunction(
              CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
              identity.canonicalToken() + ":primary-level",
              junctionReceipt,
              physicalReceipt);
        }
        // The stored level is the single primary level proven above; validatePhysicalBacking
        // compares write heights against it.
        EncounterAddress encounterAddress =
            new EncounterAddress(plan.rootSha256(), junction.dimension(), junction.encounterId());
        JunctionMetadata previous =
            encounters.putIfAbsent(
                encounterAddress,
                new JunctionMetadata(
                    junction.rootSha256(),
                    routes,
                    junction.kind(),
                    junction.primaryRouteId(),
                    levels.getFirst()));
        if (previous != null) {
          return rejectJunction(
              CoreJunctionMergeFailure.DUPLICATE_JUNCTION,
              identity.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        // Underpasses are counted as submitted here and must each reach a complete physical
        // binding before the final totals pass.
        if (junction.kind() == JunctionKind.UNDERPASS) {
          physicalReceipt.underpassesSubmitted++;
        }
      }
    }

    // The second pass walks every declared chunk of every plan in order, keeping the slices for
    // the third pass and tying placement totals to the declared write count.
    List<SourceSlice> sourceSlices = new ArrayList<>(junctions.binding().chunkCount());
    // Maps each chunk address to the placements counted so far; several plans can contribute
    // slices to one chunk, and their counts add up against the per-chunk claim limit.
    TreeMap<ChunkAddress, Integer> seenSlices = new TreeMap<>();
    int runningWriteOccurrences = 0;
    for (JunctionPlan plan : plans) {
      for (ChunkKey chunk : plan.chunkKeys()) {
        if (!junctionReceipt.charge(junctionLimits, 1L)) {
          return rejectJunction(
              CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
              "junction source chunk",
              junctionReceipt,
              physicalReceipt);
        }
        junctionReceipt.sourceChunkSlicesExamined++;
        // A chunk listed by the plan with no slice for it is reported with the plan root and chunk
        // coordinates, since no slice address is available.
        Optional<JunctionChunkSlice> found = plan.sliceForChunk(chunk);
        if (found.isEmpty()) {
          return rejectJunction(
              CoreJunctionMergeFailure.SOURCE_CHUNK_MISSING,
              plan.rootSha256() + ":" + chunk.x() + ":" + chunk.z(),
              junctionReceipt,
              physicalReceipt);
        }
        JunctionChunkSlice slice = found.orElseThrow();
        if (!chunk.equals(slice.chunk())) {
          return rejectJunction(
              CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
              plan.rootSha256() + ":chunk-key",
              junctionReceipt,
              physicalReceipt);
        }
        ChunkAddress address = new ChunkAddress(slice.dimension(), slice.chunk());
        Integer currentCount = seenSlices.get(address);
        if (currentCount == null) {
          // Only a newly seen address counts against the output-chunk limit, and the check runs
          // before insertion; with maxOutputChunks 4, the fifth distinct address is rejected.
          if (seenSlices.size() >= junctionLimits.maxOutputChunks()) {
            return rejectJunction(
                CoreJunctionMergeFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                address.canonicalToken(),
                junctionReceipt,
                physicalReceipt);
          }
          currentCount = 0;
        }
        // Written as a subtraction so the sum cannot overflow int. With maxClaimsPerChunk 10 and 7
        // placements already counted, a slice of 4 gives 4 > 3 and is rejected.
        if (slice.placements().size() > junctionLimits.maxClaimsPerChunk() - currentCount) {
          return rejectJunction(
              CoreJunctionMergeFailure.OUTPUT_CHUNK_CLAIM_BUDGET_EXCEEDED,
              address.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        seenSlices.put(address, currentCount + slice.placements().size());
        // Placements must never run past the declared write count. With 20 declared writes and 18
        // already counted, a slice of 3 placements is rejected because 3 > 2.
        if (slice.placements().size()
            > junctionReceipt.writeOccurrencesSubmitted - runningWriteOccurrences) {
          return rejectJunction(
              CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
              "junction slice write totals",
              junctionReceipt,
              physicalReceipt);
        }
        runningWriteOccurrences += slice.placements().size();
        sourceSlices.add(new SourceSlice(plan.rootSha256(), slice));
      }
    }
    // Both totals must match exactly, so declared counts larger than what the plans actually hold
    // are caught here and not only overshoots.
    if (junctionReceipt.sourceChunkSlicesExamined
            != junctionReceipt.sourceChunkSlicesSubmitted
        || runningWriteOccurrences != junctionReceipt.writeOccurrencesSubmitted) {
      return rejectJunction(
          CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
          "junction source slice totals",
          junctionReceipt,
          physicalReceipt);
    }

    // The core and physical chunk indexes are built lazily, once per address, and cached across
    // slices. Output keyed by cell detects duplicate writes across all plans, and outputByChunk
    // groups retained claims in ChunkAddress order.
    TreeMap<ChunkAddress, IndexedCoreChunk> coreChunks = new TreeMap<>();
    TreeMap<ChunkAddress, IndexedPhysicalChunk> physicalChunks = new TreeMap<>();
    TreeMap<Cell, CoreJunctionClaim> output = new TreeMap<>();
    TreeMap<ChunkAddress, List<CoreJunctionClaim>> outputByChunk = new TreeMap<>();
    for (SourceSlice sourceSlice : sourceSlices) {
      JunctionChunkSlice slice = sourceSlice.slice();
      ChunkAddress address = new ChunkAddress(slice.dimension(), slice.chunk());
      IndexedCoreChunk core = coreChunks.get(address);
      if (core == null) {
        // indexCoreChunk checks the affected-claim, reservation and work budgets and charges one
        // work unit per claim and per reservation it indexes.
        CoreIndexResult coreIndex = indexCoreChunk(basePlan, address, junctionLimits, junctionReceipt);
        if (coreIndex.failure != CoreJunctionMergeFailure.NONE) {
          return rejectJunction(
              coreIndex.failure, coreIndex.detail, junctionReceipt, physicalReceipt);
        }
        core = coreIndex.chunk;
        coreChunks.put(address, core);
      }
      for (JunctionWritePlacement placement : slice.placements()) {
        // One unit per write occurrence here and one more per retained claim further down, which
        // is why preflight counts writes twice.
        if (!junctionReceipt.charge(junctionLimits, 1L)) {
          return rejectJunction(
              CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
              "junction write occurrence",
              junctionReceipt,
              physicalReceipt);
        }
        junctionReceipt.writeOccurrencesExamined++;
        JunctionWriteCell write = placement.write();
        RoadPosition position = write.position();
        // The write must lie in the slice's own dimension and in the chunk that contains its x and
        // z, so a slice cannot place writes outside itself.
        if (!slice.dimension().equals(position.dimension())
            || !slice.chunk().equals(ChunkKey.containing(position.x(), position.z()))) {
          return rejectJunction(
              CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
              position.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        // The lookup uses the plan root of the slice, so a placement can only refer to a junction
        // declared in the same plan.
        JunctionMetadata junction =
            encounters.get(
                new EncounterAddress(
                    sourceSlice.planRootSha256(),
                    slice.dimension(),
                    placement.encounterId()));
        if (junction == null) {
          return rejectJunction(
              CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH,
              placement.encounterId() + ":missing-junction",
              junctionReceipt,
              physicalReceipt);
        }
        Cell cell = new Cell(position.dimension(), position.x(), position.y(), position.z());
        // Every junction write must overlay an existing core claim at the same cell; junctions
        // cannot add blocks the core plan does not already claim.
        CoreRoadWriteClaim backing = core.claims.get(cell);
        if (backing == null) {
          return rejectJunction(
              CoreJunctionMergeFailure.BACKING_CLAIM_MISSING,
              cell.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        if (backing.source() == CoreRoadWriteSource.PHYSICAL_SIGN) {
          return rejectJunction(
              CoreJunctionMergeFailure.PHYSICAL_SIGN_WRITE_COLLISION,
              cell.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        // The backing claim must carry at least one route that is among the junction's leg routes.
        if (backing.routeIds().stream().noneMatch(junction.routeIds::contains)) {
          return rejectJunction(
              CoreJunctionMergeFailure.BACKING_ROUTE_PROVENANCE_MISMATCH,
              cell.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        // A cell reserved in the core plan can only take a clearance-reservation write; any other
        // role there is rejected.
        if (core.reservations.containsKey(cell)
            && write.role() != JunctionWriteRole.CLEARANCE_RESERVATION) {
          return rejectJunction(
              CoreJunctionMergeFailure.SIGN_RESERVATION_COLLISION,
              cell.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        // Physically backed cells are allowed only for underpass junctions. The physical chunk
        // index is built the first time such a cell appears in a chunk, and then each occurrence
        // is checked against the physical claim at that exact cell.
        if (backing.source() == CoreRoadWriteSource.PHYSICAL_STRUCTURE) {
          if (junction.kind != JunctionKind.UNDERPASS) {
            return rejectPhysical(
                CoreJunctionPhysicalMergeFailure.PHYSICAL_ROLE_MISMATCH,
                cell.canonicalToken() + ":non-underpass",
                junctionReceipt,
                physicalReceipt);
          }
          IndexedPhysicalChunk physicalChunk = physicalChunks.get(address);
          if (physicalChunk == null) {
            PhysicalIndexResult physicalIndex =
                indexPhysicalChunk(physical, address, physicalLimits, physicalReceipt);
            if (physicalIndex.failure != CoreJunctionPhysicalMergeFailure.NONE) {
              return rejectPhysical(
                  physicalIndex.failure, physicalIndex.detail, junctionReceipt, physicalReceipt);
            }
            physicalChunk = physicalIndex.chunk;
            physicalChunks.put(address, physicalChunk);
          }
          CoreJunctionPhysicalMergeFailure occurrenceFailure =
              validatePhysicalBacking(
                  write,
                  backing,
                  physicalChunk.claims.get(cell),
                  junction,
                  physicalLimits,
                  physicalReceipt);
          if (occurrenceFailure != CoreJunctionPhysicalMergeFailure.NONE) {
            return rejectPhysical(
                occurrenceFailure, physicalReceipt.detail, junctionReceipt, physicalReceipt);
          }
        } else {
          // All other backing sources are checked only by matching the write role against the
          // phase, material role and variant of the core write.
          CoreJunctionMergeFailure backingFailure =
              validateNonPhysicalBacking(write, backing, junctionReceipt);
          if (backingFailure != CoreJunctionMergeFailure.NONE) {
            return rejectJunction(backingFailure, junctionReceipt.detail, junctionReceipt, physicalReceipt);
          }
        }
        // Checked across all slices and plans, so two placements that resolve to the same cell are
        // rejected even when they come from different junctions.
        if (output.containsKey(cell)) {
          return rejectJunction(
              CoreJunctionMergeFailure.DUPLICATE_WRITE_POSITION,
              cell.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        List<CoreJunctionClaim> chunkClaims = outputByChunk.get(address);
        if (chunkClaims == null) {
          // The output-chunk and per-chunk limits are checked again against the retained output,
          // since pass two counted placements rather than the claims actually kept.
          if (outputByChunk.size() >= junctionLimits.maxOutputChunks()) {
            return rejectJunction(
                CoreJunctionMergeFailure.OUTPUT_CHUNK_BUDGET_EXCEEDED,
                address.canonicalToken(),
                junctionReceipt,
                physicalReceipt);
          }
          chunkClaims = new ArrayList<>();
          outputByChunk.put(address, chunkClaims);
        }
        if (chunkClaims.size() >= junctionLimits.maxClaimsPerChunk()) {
          return rejectJunction(
              CoreJunctionMergeFailure.OUTPUT_CHUNK_CLAIM_BUDGET_EXCEEDED,
              address.canonicalToken(),
              junctionReceipt,
              physicalReceipt);
        }
        if (!junctionReceipt.charge(junctionLimits, 1L)) {
          return rejectJunction(
              CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
              "retained junction claim",
              junctionReceipt,
              physicalReceipt);
        }
        // A retained claim records the write, its encounter, the junction root, the plan root and
        // the backing core claim.
        CoreJunctionClaim retained =
            new CoreJunctionClaim(
                write,
                placement.encounterId(),
                junction.junctionRootSha256,
                sourceSlice.planRootSha256(),
                backing);
        output.put(cell, retained);
        chunkClaims.add(retained);
        // retain increments the overall retained count and the per-role count for this write.
        junctionReceipt.retain(write.role());
      }
    }
    // Every declared item must have been examined, every write retained, every submitted underpass
    // fully bound, and every examined physical occurrence bound. An incomplete underpass binding
    // is reported ahead of the generic mismatch.
    if (junctionReceipt.plansExamined != junctionReceipt.plansSubmitted
        || junctionReceipt.junctionsExamined != junctionReceipt.junctionsSubmitted
        || junctionReceipt.sourceChunkSlicesExamined
            != junctionReceipt.sourceChunkSlicesSubmitted
        || junctionReceipt.writeOccurrencesExamined
            != junctionReceipt.writeOccurrencesSubmitted
        || junctionReceipt.claimsRetained
            != junctionReceipt.writeOccurrencesSubmitted
        || physicalReceipt.underpassesBound != physicalReceipt.underpassesSubmitted
        || physicalReceipt.physicalOccurrencesBound
            != physicalReceipt.physicalOccurrencesExamined) {
      if (physicalReceipt.underpassesBound != physicalReceipt.underpassesSubmitted) {
        return rejectPhysical(
            CoreJunctionPhysicalMergeFailure.INCOMPLETE_UNDERPASS_BINDING,
            "incomplete-underpass-binding",
            junctionReceipt,
            physicalReceipt);
      }
      return rejectJunction(
          CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
          "junction decoded totals changed after verification",
          junctionReceipt,
          physicalReceipt);
    }
    // outputByChunk is a TreeMap, so the chunk list comes out in dimension-then-chunk order
    // whatever order the slices were read in.
    List<CoreJunctionClaimChunk> ordinal = new ArrayList<>(outputByChunk.size());
    outputByChunk.forEach(
        (address, claims) ->
            ordinal.add(new CoreJunctionClaimChunk(address.dimension, address.chunk, claims)));
    // Set before freezing so the issued receipt carries the chunk count.
    junctionReceipt.outputChunksCompiled = ordinal.size();
    CoreJunctionMergeReceipt coreReceipt = junctionReceipt.freeze();
    CoreJunctionPhysicalMergeReceipt plannedReceipt = physicalReceipt.freeze();
    // The junction-bound plan is issued first and then wrapped in the physical-structure binding;
    // both use the receipts frozen just above.
    JunctionBoundCoreRoadWritePlan junctionBound =
        CoreJunctionClaimCompiler.issueBoundPlan(
            basePlan,
            junctions.binding().setRootSha256(),
            junctions.artifactSha256(),
            verified.rootSha256(),
            junctionLimits,
            coreReceipt,
            ordinal);
    PhysicalStructureBoundCoreJunctionPlan issued =
        PhysicalStructureBoundCoreJunctionPlan.issue(
            ISSUE_PROOF, junctionBound, physical, physicalLimits, plannedReceipt);
    // Success is the only path that sets both failure enums to NONE with an empty detail.
    return new CoreJunctionPhysicalMergeResult(
        Optional.of(issued),
        CoreJunctionMergeFailure.NONE,
        CoreJunctionPhysicalMergeFailure.NONE,
        "",
        coreReceipt,
        plannedReceipt);
  }

  static final class PhysicalIssueProof
      implements PhysicalStructureBoundCoreJunctionPlan.IssueProof {
    private PhysicalIssueProof() {}
  }

  /**
   * The junction set must match the verified topology in roots and in all four declared counts,
   * the decoded plan list must hold the declared number of plans, and the base plan must share the
   * verified graph, engineering and alignment roots. Any single difference gives one
   * INPUT_ROOT_MISMATCH.
   */
  private static CoreJunctionMergeFailure validateJunctionBindings(
      CoreRoadWritePlan basePlan,
      DecodedJunctionPlanSet junctions,
      VerifiedJunctionTopology verified,
      MutableJunctionReceipt receipt) {
    JunctionPlanSetBinding binding = junctions.binding();
    if (!binding.setRootSha256().equals(verified.junctionSetRootSha256())
        || !junctions.artifactSha256().equals(verified.junctionArtifactSha256())
        || binding.planCount() != verified.planCount()
        || binding.junctionCount() != verified.junctionCount()
        || binding.writeCount() != verified.writeCount()
        || binding.chunkCount() != verified.chunkCount()
        || junctions.plans().size() != binding.planCount()
        || !basePlan.graphRootSha256().equals(verified.graphRootSha256())
        || !basePlan
            .engineeringRootSha256()
            .equals(verified.engineeringRootSha256())
        || !basePlan
            .alignmentRootSha256()
            .equals(verified.alignmentRootSha256())) {
      return receipt.fail(
          CoreJunctionMergeFailure.INPUT_ROOT_MISMATCH,
          "junction/core roots or declared counts");
    }
    return CoreJunctionMergeFailure.NONE;
  }

  /**
   * The base plan must name this physical plan's root and share each of its graph, engineering,
   * surface, height, geometry-policy, geometry-binding and manifest-set roots.
   */
  private static CoreJunctionPhysicalMergeFailure validatePhysicalBindings(
      CoreRoadWritePlan basePlan,
      PhysicalStructurePlan physical,
      MutablePhysicalReceipt receipt) {
    if (!basePlan.physicalStructurePlanRootSha256().equals(physical.rootSha256())
        || !basePlan.graphRootSha256().equals(physical.graphRootSha256())
        || !basePlan
            .engineeringRootSha256()
            .equals(physical.engineeringRootSha256())
        || !basePlan.surfacePlanRootSha256().equals(physical.routeSurfaceRootSha256())
        || !basePlan
            .heightProfileRootSha256()
            .equals(physical.routeHeightProfileRootSha256())
        || !basePlan
            .geometryPolicyRootSha256()
            .equals(physical.geometryPolicyRootSha256())
        || !basePlan
            .physicalGeometryBindingRootSha256()
            .equals(physical.geometryBindingRootSha256())
        || !basePlan
            .physicalManifestSetRootSha256()
            .equals(physical.manifestSetRootSha256())) {
      return receipt.fail(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_PLAN_ROOT_MISMATCH,
          "physical/core roots");
    }
    return CoreJunctionPhysicalMergeFailure.NONE;
  }

  /**
   * Rejects on the first declared count over its limit. The write count is also checked against
   * the affected-core-claim limit, because each write needs its own backing claim.
   */
  private static CoreJunctionMergeFailure preflightJunctionCounts(
      JunctionPlanSetBinding binding,
      CoreJunctionMergeLimits limits,
      MutableJunctionReceipt receipt) {
    if (binding.planCount() > limits.maxPlans()) {
      return receipt.fail(CoreJunctionMergeFailure.PLAN_BUDGET_EXCEEDED, "junction plans");
    }
    if (binding.junctionCount() > limits.maxJunctions()) {
      return receipt.fail(CoreJunctionMergeFailure.JUNCTION_BUDGET_EXCEEDED, "junctions");
    }
    if (binding.writeCount() > limits.maxWriteOccurrences()) {
      return receipt.fail(
          CoreJunctionMergeFailure.WRITE_OCCURRENCE_BUDGET_EXCEEDED,
          "junction write occurrences");
    }
    if (binding.chunkCount() > limits.maxSourceChunkSlices()) {
      return receipt.fail(
          CoreJunctionMergeFailure.SOURCE_CHUNK_BUDGET_EXCEEDED,
          "junction source chunk slices");
    }
    if (binding.writeCount() > limits.maxAffectedCoreClaims()) {
      return receipt.fail(
          CoreJunctionMergeFailure.AFFECTED_CORE_CLAIM_BUDGET_EXCEEDED,
          "minimum affected core claims");
    }
    // Minimum work is plans + junctions + chunks + 2 × writes; for 2 plans, 3 junctions, 4 chunks
    // and 10 writes that is 2 + 3 + 4 + 20 = 29. Saturating arithmetic makes huge declared counts
    // compare as Long.MAX_VALUE instead of wrapping to a small value.
    long minimumWork =
        saturatingAdd(
            saturatingAdd(binding.planCount(), binding.junctionCount()),
            saturatingAdd(binding.chunkCount(), saturatingMultiply(2L, binding.writeCount())));
    if (minimumWork > limits.maxWorkUnits()) {
      return receipt.fail(
          CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED, "minimum junction overlay work");
    }
    return CoreJunctionMergeFailure.NONE;
  }

  /**
   * Only the physical plan's declared chunk and write totals are checked here; per-chunk physical
   * limits are enforced when chunks are indexed.
   */
  private static CoreJunctionPhysicalMergeFailure preflightPhysicalCounts(
      PhysicalStructurePlan physical,
      CoreJunctionPhysicalMergeLimits limits,
      MutablePhysicalReceipt receipt) {
    if (physical.chunkCount() > limits.maxPlanChunks()) {
      return receipt.fail(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_PLAN_CHUNK_BUDGET_EXCEEDED,
          "physical plan chunks");
    }
    if (physical.totalWrites() > limits.maxPlanClaims()) {
      return receipt.fail(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_PLAN_CLAIM_BUDGET_EXCEEDED,
          "physical plan claims");
    }
    return CoreJunctionPhysicalMergeFailure.NONE;
  }

  /**
   * Indexes one chunk of the base plan by cell. A missing core chunk means the junction writes
   * there have no backing. The reservation slice is optional and counts as zero reservations when
   * absent.
   */
  private static CoreIndexResult indexCoreChunk(
      CoreRoadWritePlan basePlan,
      ChunkAddress address,
      CoreJunctionMergeLimits limits,
      MutableJunctionReceipt receipt) {
    Optional<CoreRoadWriteChunk> found = basePlan.slice(address.dimension, address.chunk);
    if (found.isEmpty()) {
      return CoreIndexResult.failure(
          CoreJunctionMergeFailure.BACKING_CLAIM_MISSING, address.canonicalToken());
    }
    CoreRoadWriteChunk core = found.orElseThrow();
    CoreRoadReservationChunk reservations =
        basePlan.reservationSlice(address.dimension, address.chunk).orElse(null);
    int claimCount = core.claims().size();
    int reservationCount = reservations == null ? 0 : reservations.reservations().size();
    // The running totals across all chunks indexed so far must stay within the affected-claim and
    // affected-reservation limits.
    if (exceeds(receipt.affectedCoreClaimsExamined, claimCount, limits.maxAffectedCoreClaims())) {
      return CoreIndexResult.failure(
          CoreJunctionMergeFailure.AFFECTED_CORE_CLAIM_BUDGET_EXCEEDED,
          address.canonicalToken());
    }
    if (exceeds(
        receipt.affectedReservationsExamined,
        reservationCount,
        limits.maxAffectedReservations())) {
      return CoreIndexResult.failure(
          CoreJunctionMergeFailure.AFFECTED_RESERVATION_BUDGET_EXCEEDED,
          address.canonicalToken());
    }
    // This only checks affordability without charging; the loops below add one unit per claim and
    // per reservation, so a completed index charges exactly the amount checked.
    if (!receipt.canCharge(limits, Math.addExact((long) claimCount, (long) reservationCount))) {
      return CoreIndexResult.failure(
          CoreJunctionMergeFailure.WORK_BUDGET_EXCEEDED,
          address.canonicalToken() + ":affected-index");
    }
    TreeMap<Cell, CoreRoadWriteClaim> claims = new TreeMap<>();
    for (CoreRoadWriteClaim claim : core.claims()) {
      PreparedBlockWrite write = claim.write();
      // The cell takes its dimension from the chunk address; each claim must lie inside this chunk
      // and occupy a distinct cell.
      Cell cell =
          new Cell(address.dimension, write.x(), write.y(), write.z());
      if (!address.chunk.equals(ChunkKey.containing(write.x(), write.z()))
          || claims.putIfAbsent(cell, claim) != null) {
        return CoreIndexResult.failure(
            CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH, cell.canonicalToken());
      }
      receipt.workUnits++;
      receipt.affectedCoreClaimsExamined++;
    }
    TreeMap<Cell, CoreRoadReservation> reservationIndex = new TreeMap<>();
    if (reservations != null) {
      for (CoreRoadReservation reservation : reservations.reservations()) {
        RoadPosition position = reservation.position();
        Cell cell =
            new Cell(
                position.dimension(), position.x(), position.y(), position.z());
        // A reservation must lie in the chunk's dimension and chunk and must not share a cell with
        // another reservation.
        if (!address.dimension.equals(position.dimension())
            || !address.chunk.equals(ChunkKey.containing(position.x(), position.z()))
            || reservationIndex.putIfAbsent(cell, reservation) != null) {
          return CoreIndexResult.failure(
              CoreJunctionMergeFailure.SOURCE_ADDRESS_MISMATCH, cell.canonicalToken());
        }
        receipt.workUnits++;
        receipt.affectedReservationsExamined++;
      }
    }
    return CoreIndexResult.success(new IndexedCoreChunk(claims, reservationIndex));
  }

  /**
   * Indexes one physical chunk by cell. The charge is one unit for the chunk plus one per claim,
   * so a chunk of 5 claims needs 6 units.
   */
  private static PhysicalIndexResult indexPhysicalChunk(
      PhysicalStructurePlan physical,
      ChunkAddress address,
      CoreJunctionPhysicalMergeLimits limits,
      MutablePhysicalReceipt receipt) {
    Optional<PhysicalStructureChunk> found = physical.slice(address.dimension, address.chunk);
    if (found.isEmpty()) {
      return PhysicalIndexResult.failure(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_SOURCE_CHUNK_MISSING,
          address.canonicalToken());
    }
    PhysicalStructureChunk chunk = found.orElseThrow();
    if (!address.dimension.equals(chunk.dimension()) || !address.chunk.equals(chunk.chunk())) {
      return PhysicalIndexResult.failure(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_SOURCE_ADDRESS_MISMATCH,
          address.canonicalToken());
    }
    int count = chunk.claims().size();
    // Uses >= because this chunk has not yet been counted; with maxAffectedPhysicalChunks 3, a
    // fourth chunk is rejected.
    if (receipt.affectedPhysicalChunksExamined >= limits.maxAffectedPhysicalChunks()) {
      return PhysicalIndexResult.failure(
          CoreJunctionPhysicalMergeFailure.AFFECTED_PHYSICAL_CHUNK_BUDGET_EXCEEDED,
          address.canonicalToken());
    }
    if (count > limits.maxPhysicalClaimsPerChunk()) {
      return PhysicalIndexResult.failure(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_CHUNK_CLAIM_BUDGET_EXCEEDED,
          address.canonicalToken());
    }
    if (exceeds(
        receipt.affectedPhysicalClaimsExamined,
        count,
        limits.maxAffectedPhysicalClaims())) {
      return PhysicalIndexResult.failure(
          CoreJunctionPhysicalMergeFailure.AFFECTED_PHYSICAL_CLAIM_BUDGET_EXCEEDED,
          address.canonicalToken());
    }
    if (!receipt.canCharge(limits, 1L + count)) {
      return PhysicalIndexResult.failure(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_WORK_BUDGET_EXCEEDED,
          address.canonicalToken() + ":physical-index");
    }
    // Counters change only after every budget check has passed, so a chunk rejected here leaves
    // the receipt unchanged.
    receipt.affectedPhysicalChunksExamined++;
    receipt.workUnits++;
    TreeMap<Cell, PhysicalStructureClaim> claims = new TreeMap<>();
    for (PhysicalStructureClaim claim : chunk.claims()) {
      PreparedBlockWrite write = claim.write();
      Cell cell =
          new Cell(address.dimension, write.x(), write.y(), write.z());
      if (!address.chunk.equals(ChunkKey.containing(write.x(), write.z()))
          || claims.putIfAbsent(cell, claim) != null) {
        return PhysicalIndexResult.failure(
            CoreJunctionPhysicalMergeFailure.PHYSICAL_SOURCE_ADDRESS_MISMATCH,
            cell.canonicalToken());
      }
      receipt.affectedPhysicalClaimsExamined++;
      receipt.workUnits++;
    }
    return PhysicalIndexResult.success(new IndexedPhysicalChunk(claims));
  }

  /**
   * Checks one physically backed junction write and accumulates the roles the underpass has bound
   * so far. The occurrence is counted as examined before the null check, so a missing physical
   * claim still shows up in the receipt.
   */
  private static CoreJunctionPhysicalMergeFailure validatePhysicalBacking(
      JunctionWriteCell write,
      CoreRoadWriteClaim backing,
      PhysicalStructureClaim physical,
      JunctionMetadata junction,
      CoreJunctionPhysicalMergeLimits limits,
      MutablePhysicalReceipt receipt) {
    String address = write.position().canonicalToken();
    if (receipt.physicalOccurrencesExamined >= limits.maxPhysicalBackedOccurrences()) {
      return receipt.fail(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_OCCURRENCE_BUDGET_EXCEEDED, address);
    }
    if (!receipt.charge(limits, 1L)) {
      return receipt.fail(
          CoreJunctionPhysicalMergeFailure.PHYSICAL_WORK_BUDGET_EXCEEDED,
          address + ":physical-occurrence");
    }
    receipt.physicalOccurrencesExamined++;
    if (physical == null) {
      return receipt.fail(CoreJunctionPhysicalMergeFailure.PHYSICAL_CLAIM_MISSING, address);
    }
    // The core and physical claims must describe the same block write, the same claim and manifest
    // roots, exactly the one physical route, and the same vehicle flag. The physical route must be
    // the junction's primary route, and the structure must be a tunnel.
    if (!backing.write().equals(physical.write())
        || backing.physicalClaimRootSha256().isEmpty()
        || !backing.physicalClaimRootSha256().orElseThrow().equals(physical.rootSha256())
        || backing.manifestRootSha256().isEmpty()
        || !backing.manifestRootSha256().orElseThrow().equals(physical.manifestRootSha256())
        || !backing.routeIds().equals(List.of(physical.routeId()))
        || backing.vehicleCapable() != physical.vehicleCapable()
        || !junction.primaryRouteId.equals(physical.routeId())
        || physical.structureKind() != StructureKind.TUNNEL) {
      return receipt.fail(CoreJunctionPhysicalMergeFailure.PHYSICAL_CLAIM_PROVENANCE_MISMATCH, address);
    }
    PhysicalStructureRole role = physical.role();
    // Matches write role to tunnel role by height. With primaryLevel 64, a road surface at y 64
    // must sit on TUNNEL_FLOOR, and a clearance at y 65 must be TUNNEL_INTERIOR; a clearance at y
    // 64 fails. Markings and supports never match a physical claim.
    boolean roleMatch =
        switch (write.role()) {
          case ROAD_SURFACE, PEDESTRIAN_SURFACE ->
              role == PhysicalStructureRole.TUNNEL_FLOOR
                  && write.position().y() == junction.primaryLevel;
          case CLEARANCE_RESERVATION ->
              role == PhysicalStructureRole.TUNNEL_INTERIOR
                  && write.position().y() > junction.primaryLevel;
          case TUNNEL_SHELL -> isTunnelShell(role);
          case MARKING, SUPPORT -> false;
        };
    if (!roleMatch) {
      return receipt.fail(CoreJunctionPhysicalMergeFailure.PHYSICAL_ROLE_MISMATCH, address + ":" + role.name());
    }
    // The first bound occurrence fixes the junction's manifest root, and every later occurrence of
    // that junction must carry the same one.
    if (junction.manifestRootSha256 == null) {
      junction.manifestRootSha256 = physical.manifestRootSha256();
    } else if (!junction.manifestRootSha256.equals(physical.manifestRootSha256())) {
      return receipt.fail(CoreJunctionPhysicalMergeFailure.PHYSICAL_MANIFEST_MISMATCH, address);
    }
    junction.physicalRoles.add(role);
    receipt.bind(role);
    // A junction counts as bound once it has a floor, an interior and at least one shell lining
    // role. The flag ensures underpassesBound increases at most once per junction, however many
    // more occurrences arrive.
    if (!junction.physicalBindingComplete
        && junction.manifestRootSha256 != null
        && junction.physicalRoles.contains(PhysicalStructureRole.TUNNEL_FLOOR)
        && junction.physicalRoles.contains(PhysicalStructureRole.TUNNEL_INTERIOR)
        && junction.physicalRoles.stream().anyMatch(CoreJunctionPhysicalClaimCompiler::isTunnelShell)) {
      junction.physicalBindingComplete = true;
      receipt.underpassesBound++;
    }
    return CoreJunctionPhysicalMergeFailure.NONE;
  }

  /**
   * Allowed combinations depend on the write role. Every role except tunnel shell requires a
   * full-block write, and the surface and marking roles also require a route-surface or
   * gateway-transition source.
   */
  private static CoreJunctionMergeFailure validateNonPhysicalBacking(
      JunctionWriteCell write,
      CoreRoadWriteClaim backing,
      MutableJunctionReceipt receipt) {
    PreparedBlockWrite prepared = backing.write();
    boolean match =
        switch (write.role()) {
          case ROAD_SURFACE ->
              isSurfaceSource(backing)
                  && prepared.phase() == WritePhase.SURFACE
                  && (prepared.materialRole() == MaterialRole.ROAD_SURFACE
                      || prepared.materialRole() == MaterialRole.ROAD_MARKING
                      || prepared.materialRole() == MaterialRole.TRAIL_SURFACE)
                  && prepared.materialVariant() == MaterialVariant.FULL_BLOCK;
          // Pedestrian surfaces accept everything road surfaces do plus gateway paving, footpath
          // variants and landings.
          case PEDESTRIAN_SURFACE ->
              isSurfaceSource(backing)
                  && prepared.phase() == WritePhase.SURFACE
                  && (prepared.materialRole() == MaterialRole.ROAD_SURFACE
                      || prepared.materialRole() == MaterialRole.ROAD_MARKING
                      || prepared.materialRole() == MaterialRole.TRAIL_SURFACE
                      || prepared.materialRole() == MaterialRole.GATEWAY_PAVING
                      || prepared.materialRole() == MaterialRole.ROAD_FOOTPATH
                      || prepared.materialRole() == MaterialRole.ROAD_FOOTPATH_CRACKED
                      || prepared.materialRole() == MaterialRole.ROAD_FOOTPATH_PATCHED
                      || prepared.materialRole() == MaterialRole.LANDING)
                  && prepared.materialVariant() == MaterialVariant.FULL_BLOCK;
          // Clearance needs an excavation of air at the cell, whatever the source of the backing
          // claim.
          case CLEARANCE_RESERVATION ->
              prepared.phase() == WritePhase.EXCAVATE
                  && prepared.materialRole() == MaterialRole.EXCAVATED_AIR
                  && prepared.materialVariant() == MaterialVariant.FULL_BLOCK;
          // Tunnel shells may only be backed by physical-structure claims.
          case TUNNEL_SHELL -> false;
          case MARKING ->
              isSurfaceSource(backing)
                  && prepared.phase() == WritePhase.SURFACE
                  && (prepared.materialRole() == MaterialRole.ROAD_SURFACE
                      || prepared.materialRole() == MaterialRole.ROAD_MARKING)
                  && prepared.materialVariant() == MaterialVariant.FULL_BLOCK;
          // Supports need a road-subgrade write in the support phase.
          case SUPPORT ->
              prepared.phase() == WritePhase.SUPPORT
                  && prepared.materialRole() == MaterialRole.ROAD_SUBGRADE
                  && prepared.materialVariant() == MaterialVariant.FULL_BLOCK;
        };
    if (!match) {
      return receipt.fail(
          CoreJunctionMergeFailure.BACKING_WRITE_MISMATCH,
          write.position().canonicalToken());
    }
    return CoreJunctionMergeFailure.NONE;
  }

  private static boolean isSurfaceSource(CoreRoadWriteClaim claim) {
    return claim.source() == CoreRoadWriteSource.ROUTE_SURFACE
        || claim.source() == CoreRoadWriteSource.GATEWAY_TRANSITION;
  }

  /**
   * Any of these three roles satisfies the shell requirement for a complete underpass binding.
   */
  private static boolean isTunnelShell(PhysicalStructureRole role) {
    return role == PhysicalStructureRole.TUNNEL_SIDE_LINING
        || role == PhysicalStructureRole.TUNNEL_ROOF_LINING
        || role == PhysicalStructureRole.TUNNEL_PORTAL_RING;
  }

  /**
   * Written as a subtraction to avoid int overflow, assuming current does not exceed limit. With
   * current 8, addition 3 and limit 10, 3 > 2 exceeds.
   */
  private static boolean exceeds(int current, int addition, int limit) {
    return addition > limit - current;
  }

  /**
   * Sizes a HashMap so the given count fits under its default 0.75 load factor without rehashing:
   * 12 elements give 12 × 4 / 3 + 1 = 17, small counts give count + 1 with a minimum of 1, and
   * counts at or above the threshold give Integer.MAX_VALUE.
   */
  private static int capacityFor(int elements) {
    if (elements < 3) {
      return Math.max(1, elements + 1);
    }
    return elements >= 1431655765 ? Integer.MAX_VALUE : (int) ((elements * 4L) / 3L + 1L);
  }

  /**
   * For non-negative operands, clamps at Long.MAX_VALUE instead of wrapping.
   */
  private static long saturatingAdd(long left, long right) {
    return right > Long.MAX_VALUE - left ? Long.MAX_VALUE : left + right;
  }

  /**
   * Clamps at Long.MAX_VALUE when the product would overflow; the only caller passes left = 2.
   */
  private static long saturatingMultiply(long left, long right) {
    return right > Long.MAX_VALUE / left ? Long.MAX_VALUE : left * right;
  }

  /**
   * Rejects with a junction failure and leaves the physical failure as NONE. An empty or null
   * detail is replaced by the failure name, so the result detail is never empty. Both receipts are
   * frozen so the partial counts are kept.
   */
  private static CoreJunctionPhysicalMergeResult rejectJunction(
      CoreJunctionMergeFailure failure,
      String detail,
      MutableJunctionReceipt junctionReceipt,
      MutablePhysicalReceipt physicalReceipt) {
    if (detail == null || detail.isEmpty()) {
      detail = failure.name();
    }
    return new CoreJunctionPhysicalMergeResult(
        Optional.empty(),
        failure,
        CoreJunctionPhysicalMergeFailure.NONE,
        detail,
        junctionReceipt.freeze(),
        physicalReceipt.freeze());
  }

  /**
   * Mirror of rejectJunction, setting the physical failure and leaving the junction failure as
   * NONE.
   */
  private static CoreJunctionPhysicalMergeResult rejectPhysical(
      CoreJunctionPhysicalMergeFailure failure,
      String detail,
      MutableJunctionReceipt junctionReceipt,
      MutablePhysicalReceipt physicalReceipt) {
    if (detail == null || detail.isEmpty()) {
      detail = failure.name();
    }
    return new CoreJunctionPhysicalMergeResult(
        Optional.empty(),
        CoreJunctionMergeFailure.NONE,
        failure,
        detail,
        junctionReceipt.freeze(),
        physicalReceipt.freeze());
  }

  /**
   * Identity without the plan root, used to reject the same encounter appearing anywhere in the
   * set.
   */
  private record JunctionIdentity(String dimension, String encounterId) {
    private String canonicalToken() {
      return dimension + ":" + encounterId;
    }
  }

  /**
   * Full key for junction metadata, including the plan root, so placements resolve only within
   * their own plan.
   */
  private record EncounterAddress(
      String planRoot, String dimension, String encounterId) {}

  /**
   * Final fields hold the metadata from pass one. The role set, manifest root and completion flag
   * are updated by every physical occurrence of the same junction and accumulate across slices.
   */
  private static final class JunctionMetadata {
    private final String junctionRootSha256;
    private final Set<String> routeIds;
    private final JunctionKind kind;
    private final String primaryRouteId;
    private final int primaryLevel;
    private final EnumSet<PhysicalStructureRole> physicalRoles =
        EnumSet.noneOf(PhysicalStructureRole.class);
    private String manifestRootSha256;
    private boolean physicalBindingComplete;

    private JunctionMetadata(
        String junctionRootSha256,
        Set<String> routeIds,
        JunctionKind kind,
        String primaryRouteId,
        int primaryLevel) {
      this.junctionRootSha256 = junctionRootSha256;
      this.routeIds = routeIds;
      this.kind = kind;
      this.primaryRouteId = primaryRouteId;
      this.primaryLevel = primaryLevel;
    }
  }

  /**
   * Orders by dimension, then by ChunkKey's own ordering; this fixes the order of the output
   * chunks.
   */
  private record ChunkAddress(String dimension, ChunkKey chunk)
      implements Comparable<ChunkAddress> {
    @Override
    public int compareTo(ChunkAddress other) {
      int dimensionOrder = dimension.compareTo(other.dimension);
      return dimensionOrder != 0 ? dimensionOrder : chunk.compareTo(other.chunk);
    }

    private String canonicalToken() {
      return dimension + ":" + chunk.x() + ":" + chunk.z();
    }
  }

  /**
   * Keeps the plan root beside the slice because the slice alone cannot resolve encounter ids to
   * metadata.
   */
  private record SourceSlice(String planRootSha256, JunctionChunkSlice slice) {}

  /**
   * Orders by dimension, then y, then z, then x, so cells sort layer by layer.
   */
  private record Cell(String dimension, int x, int y, int z)
      implements Comparable<Cell> {
    @Override
    public int compareTo(Cell other) {
      int dimensionOrder = dimension.compareTo(other.dimension);
      if (dimensionOrder != 0) {
        return dimensionOrder;
      }
      int y = Integer.compare(this.y, other.y);
      if (y != 0) {
        return y;
      }
      int z = Integer.compare(this.z, other.z);
      return z != 0 ? z : Integer.compare(x, other.x);
    }

    private String canonicalToken() {
      return dimension + ":" + x + ":" + y + ":" + z;
    }
  }

  /**
   * Per-chunk cell indexes of core claims and reservations, built by indexCoreChunk.
   */
  private record IndexedCoreChunk(
      TreeMap<Cell, CoreRoadWriteClaim> claims,
      TreeMap<Cell, CoreRoadReservation> reservations) {}

  /**
   * Either a failure with detail and no chunk, or NONE with an empty detail and the chunk.
   */
  private static final class CoreIndexResult {
    private final CoreJunctionMergeFailure failure;
    private final String detail;
    private final IndexedCoreChunk chunk;

    private CoreIndexResult(
        CoreJunctionMergeFailure failure, String detail, IndexedCoreChunk chunk) {
      this.failure = failure;
      this.detail = detail;
      this.chunk = chunk;
    }

    private static CoreIndexResult success(IndexedCoreChunk chunk) {
      return new CoreIndexResult(CoreJunctionMergeFailure.NONE, "", chunk);
    }

    private static CoreIndexResult failure(
        CoreJunctionMergeFailure failure, String detail) {
      return new CoreIndexResult(failure, detail, null);
    }
  }

  /**
   * Per-chunk cell index of physical claims, built by indexPhysicalChunk.
   */
  private record IndexedPhysicalChunk(TreeMap<Cell, PhysicalStructureClaim> claims) {}

  /**
   * Same shape as CoreIndexResult, carrying a physical failure.
   */
  private static final class PhysicalIndexResult {
    private final CoreJunctionPhysicalMergeFailure failure;
    private final String detail;
    private final IndexedPhysicalChunk chunk;

    private PhysicalIndexResult(
        CoreJunctionPhysicalMergeFailure failure,
        String detail,
        IndexedPhysicalChunk chunk) {
      this.failure = failure;
      this.detail = detail;
      this.chunk = chunk;
    }

    private static PhysicalIndexResult success(IndexedPhysicalChunk chunk) {
      return new PhysicalIndexResult(CoreJunctionPhysicalMergeFailure.NONE, "", chunk);
    }

    private static PhysicalIndexResult failure(
        CoreJunctionPhysicalMergeFailure failure, String detail) {
      return new PhysicalIndexResult(failure, detail, null);
    }
  }

  /**
   * The submitted counts come from the junction binding at construction and stay fixed; the
   * examined and retained counters grow during compile and are compared against them at the end.
   */
  private static final class MutableJunctionReceipt {
    private final String basePlanRoot;
    private final String junctionSetRoot;
    private final String junctionArtifact;
    private final String verifiedTopologyRoot;
    private final String limitsRoot;
    private final int plansSubmitted;
    private final int junctionsSubmitted;
    private final int writeOccurrencesSubmitted;
    private final int sourceChunkSlicesSubmitted;
    private int plansExamined;
    private int junctionsExamined;
    private int writeOccurrencesExamined;
    private int sourceChunkSlicesExamined;
    private int affectedCoreClaimsExamined;
    private int affectedReservationsExamined;
    private int claimsRetained;
    private int roadSurfaceClaimsRetained;
    private int pedestrianSurfaceClaimsRetained;
    private int clearanceClaimsRetained;
    private int markingClaimsRetained;
    private int supportClaimsRetained;
    private int tunnelShellClaimsRetained;
    private int outputChunksCompiled;
    private long workUnits;
    /**
     * Set by fail; compile reads it when a helper returns a failure, so it holds the detail of the
     * most recent failure.
     */
    private String detail = "";

    private MutableJunctionReceipt(
        CoreRoadWritePlan basePlan,
        DecodedJunctionPlanSet junctions,
        VerifiedJunctionTopology verified,
        CoreJunctionMergeLimits limits) {
      JunctionPlanSetBinding binding = junctions.binding();
      this.basePlanRoot = basePlan.rootSha256();
      this.junctionSetRoot = binding.setRootSha256();
      this.junctionArtifact = junctions.artifactSha256();
      this.verifiedTopologyRoot = verified.rootSha256();
      this.limitsRoot = limits.rootSha256();
      this.plansSubmitted = binding.planCount();
      this.junctionsSubmitted = binding.junctionCount();
      this.writeOccurrencesSubmitted = binding.writeCount();
      this.sourceChunkSlicesSubmitted = binding.chunkCount();
    }

    /**
     * Records the detail and returns the failure, so callers can return its result directly.
     */
    private CoreJunctionMergeFailure fail(
        CoreJunctionMergeFailure failure, String detail) {
      this.detail = detail;
      return failure;
    }

    /**
     * Rejects negative amounts and uses subtraction to avoid overflow; with maxWorkUnits 100 and
     * 95 used, 5 can be charged but 6 cannot.
     */
    private boolean canCharge(CoreJunctionMergeLimits limits, long amount) {
      return amount >= 0 && amount <= limits.maxWorkUnits() - workUnits;
    }

    /**
     * Charges nothing when the amount does not fit, so the recorded work never exceeds the limit
     * through this method.
     */
    private boolean charge(CoreJunctionMergeLimits limits, long amount) {
      if (!canCharge(limits, amount)) {
        return false;
      }
      workUnits += amount;
      return true;
    }

    /**
     * Adds one to the total and one to the counter for the write's role; each of the six roles has
     * its own counter.
     */
    private void retain(JunctionWriteRole role) {
      claimsRetained++;
      switch (role) {
        case ROAD_SURFACE -> roadSurfaceClaimsRetained++;
        case PEDESTRIAN_SURFACE -> pedestrianSurfaceClaimsRetained++;
        case CLEARANCE_RESERVATION -> clearanceClaimsRetained++;
        case TUNNEL_SHELL -> tunnelShellClaimsRetained++;
        case MARKING -> markingClaimsRetained++;
        case SUPPORT -> supportClaimsRetained++;
      }
    }

    /**
     * Snapshots every counter into the immutable receipt; it is called once on success or once per
     * rejection.
     */
    private CoreJunctionMergeReceipt freeze() {
      return new CoreJunctionMergeReceipt(
          basePlanRoot,
          junctionSetRoot,
          junctionArtifact,
          verifiedTopologyRoot,
          limitsRoot,
          plansSubmitted,
          plansExamined,
          junctionsSubmitted,
          junctionsExamined,
          writeOccurrencesSubmitted,
          writeOccurrencesExamined,
          sourceChunkSlicesSubmitted,
          sourceChunkSlicesExamined,
          affectedCoreClaimsExamined,
          affectedReservationsExamined,
          claimsRetained,
          roadSurfaceClaimsRetained,
          pedestrianSurfaceClaimsRetained,
          clearanceClaimsRetained,
          markingClaimsRetained,
          supportClaimsRetained,
          tunnelShellClaimsRetained,
          outputChunksCompiled,
          workUnits);
    }
  }

  /**
   * Only the physical plan's root, chunk-index root, limits root and declared totals are fixed at
   * construction. underpassesSubmitted is counted during the first junction pass, and the binding
   * counters grow as occurrences bind.
   */
  private static final class MutablePhysicalReceipt {
    private final String basePlanRoot;
    private final String physicalPlanRoot;
    private final String physicalChunkIndexRoot;
    private final String limitsRoot;
    private final int planChunksSubmitted;
    private final int planClaimsSubmitted;
    private int underpassesSubmitted;
    private int underpassesBound;
    private int affectedPhysicalChunksExamined;
    private int affectedPhysicalClaimsExamined;
    private int physicalOccurrencesExamined;
    private int physicalOccurrencesBound;
    private int tunnelFloorBindings;
    private int tunnelInteriorBindings;
    private int tunnelSideLiningBindings;
    private int tunnelRoofLiningBindings;
    private int tunnelPortalRingBindings;
    private long workUnits;
    private String detail = "";

    private MutablePhysicalReceipt(
        CoreRoadWritePlan basePlan,
        PhysicalStructurePlan physical,
        CoreJunctionPhysicalMergeLimits limits) {
      this.basePlanRoot = basePlan.rootSha256();
      this.physicalPlanRoot = physical.rootSha256();
      this.physicalChunkIndexRoot = physical.chunkIndexRootSha256();
      this.limitsRoot = limits.rootSha256();
      this.planChunksSubmitted = physical.chunkCount();
      this.planClaimsSubmitted = physical.totalWrites();
    }

    /**
     * Same contract as the junction receipt's fail: record the detail and return the failure.
     */
    private CoreJunctionPhysicalMergeFailure fail(
        CoreJunctionPhysicalMergeFailure failure, String detail) {
      this.detail = detail;
      return failure;
    }

    /**
     * Same rule as the junction receipt, applied to the physical work limit, which is counted
     * separately.
     */
    private boolean canCharge(
        CoreJunctionPhysicalMergeLimits limits, long amount) {
      return amount >= 0 && amount <= limits.maxWorkUnits() - workUnits;
    }

    private boolean charge(CoreJunctionPhysicalMergeLimits limits, long amount) {
      if (!canCharge(limits, amount)) {
        return false;
      }
      workUnits += amount;
      return true;
    }

    /**
     * validatePhysicalBacking calls this only after its role match has passed, and that match
     * accepts only the five roles handled here.
     */
    private void bind(PhysicalStructureRole role) {
      physicalOccurrencesBound++;
      switch (role) {
        case TUNNEL_FLOOR -> tunnelFloorBindings++;
        case TUNNEL_INTERIOR -> tunnelInteriorBindings++;
        case TUNNEL_SIDE_LINING -> tunnelSideLiningBindings++;
        case TUNNEL_ROOF_LINING -> tunnelRoofLiningBindings++;
        case TUNNEL_PORTAL_RING -> tunnelPortalRingBindings++;
        default -> throw new IllegalArgumentException("unsupported bound physical junction role");
      }
    }

    /**
     * Snapshots the physical counters in the same way as the junction receipt's freeze.
     */
    private CoreJunctionPhysicalMergeReceipt freeze() {
      return new CoreJunctionPhysicalMergeReceipt(
          basePlanRoot,
          physicalPlanRoot,
          physicalChunkIndexRoot,
          limitsRoot,
          planChunksSubmitted,
          planClaimsSubmitted,
          underpassesSubmitted,
          underpassesBound,
          affectedPhysicalChunksExamined,
          affectedPhysicalClaimsExamined,
          physicalOccurrencesExamined,
          physicalOccurrencesBound,
          tunnelFloorBindings,
          tunnelInteriorBindings,
          tunnelSideLiningBindings,
          tunnelRoofLiningBindings,
          tunnelPortalRingBindings,
          workUnits);
    }
  }
}
