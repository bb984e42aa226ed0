/*
 * Turns a core road write plan into one verified work package per core chunk, and reports failures
 * as results instead of exceptions. Inputs are first checked against budgets and against the roots
 * in the expected binding. Each step is charged to a work receipt whose reservation caps how many
 * units may be spent. For every chunk, the junction protected volumes are projected into a
 * protection mask, physical coverage (plus optional bridge support coverage) is bound into a
 * structure proof, and the tunnel portal construction groups built earlier are attached. Aborts,
 * arithmetic overflow and argument errors inside the main try all become a rejected result that
 * carries the frozen receipt.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionProtectedVolume;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteChunk;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteClaim;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWritePlan;
import com.ixnovik.roadnetwork.materialization.core.CoreRoadWriteSource;
import com.ixnovik.roadnetwork.materialization.core.PhysicalStructureBoundCoreJunctionPlan;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageCompiler;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageIndex;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageReceipt;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageResult;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageView;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageCompiler;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageReceipt;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageResult;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.DecodedStructureManifestSet;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructureManifestBindingSet;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureChunk;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeSupportExtensionPlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/** Assembles prepared chunk work packages from bound core, junction and structure plans. */
public final class PreparedChunkWorkAssembler {
   /**
    * One shared, stateless implementation of the nested proof type, passed as the first argument
    * of VerifiedPreparedChunkWorkSet.issue when a verified set is built at the end of assemble.
    */
   private static final VerifiedPreparedChunkWorkSet.IssueProof ISSUE_PROOF = new VerifiedPreparedChunkWorkSet.IssueProof() {
   };

   /**
    * Shortest form: default limits, no bridge support extension plan and no evidence policy.
    * Without a policy, the chunk plan root comes from chunkPlanRoot and tunnel groups take the
    * cross-chunk portal path in tunnelConstructionGroups.
    */
   public PreparedChunkWorkAssemblyResult assemble(
      PreparedChunkWorkAssemblyBinding expectedBinding,
      PhysicalStructureBoundCoreJunctionPlan boundCoreJunctionPlan,
      DecodedJunctionPlanSet junctionPlanSet,
      DecodedStructureManifestSet structureManifestSet
   ) {
      return this.assemble(expectedBinding, boundCoreJunctionPlan, junctionPlanSet, structureManifestSet, PreparedChunkWorkAssemblyLimits.defaults());
   }

   /**
    * Same as the shortest form but with caller limits; the bridge support extension plan is passed
    * on as null, so the core plan must report no bound extensions or the bridge check aborts.
    */
   public PreparedChunkWorkAssemblyResult assemble(
      PreparedChunkWorkAssemblyBinding expectedBinding,
      PhysicalStructureBoundCoreJunctionPlan boundCoreJunctionPlan,
      DecodedJunctionPlanSet junctionPlanSet,
      DecodedStructureManifestSet structureManifestSet,
      PreparedChunkWorkAssemblyLimits limits
   ) {
      return this.assemble(expectedBinding, boundCoreJunctionPlan, junctionPlanSet, structureManifestSet, null, limits);
   }

   /**
    * Takes a bridge support extension plan with default limits and no evidence policy; a null plan
    * here means the same as leaving it out.
    */
   public PreparedChunkWorkAssemblyResult assemble(
      PreparedChunkWorkAssemblyBinding expectedBinding,
      PhysicalStructureBoundCoreJunctionPlan boundCoreJunctionPlan,
      DecodedJunctionPlanSet junctionPlanSet,
      DecodedStructureManifestSet structureManifestSet,
      BridgeSupportExtensionPlan bridgeSupportExtensionPlan
   ) {
      return this.assemble(expectedBinding, boundCoreJunctionPlan, junctionPlanSet,
         structureManifestSet, bridgeSupportExtensionPlan, PreparedChunkWorkAssemblyLimits.defaults());
   }

   /**
    * Passes a null evidence policy, which picks the plain chunk plan root and the cross-chunk
    * portal grouping rather than the per-station grouping.
    */
   public PreparedChunkWorkAssemblyResult assemble(
      PreparedChunkWorkAssemblyBinding expectedBinding,
      PhysicalStructureBoundCoreJunctionPlan boundCoreJunctionPlan,
      DecodedJunctionPlanSet junctionPlanSet,
      DecodedStructureManifestSet structureManifestSet,
      BridgeSupportExtensionPlan bridgeSupportExtensionPlan,
      PreparedChunkWorkAssemblyLimits limits
   ) {
      return this.assemble(expectedBinding, boundCoreJunctionPlan, junctionPlanSet,
         structureManifestSet, bridgeSupportExtensionPlan, limits, null);
   }

   /**
    * Full form: the bridge support extension plan and evidence policy may be null, the other
    * arguments may not. The steps run in a fixed order: budget checks, reserving and charging
    * preflight work, counting submitted producers and parts, reserving the full assembly budget,
    * source root and dimension checks, tunnel grouping, the bridge plan check, copying producers
    * and checking the projected volume total, indexing manifests, the per-chunk loop and a final
    * aggregate check. The first failure stops the run and returns a rejected result.
    */
   public PreparedChunkWorkAssemblyResult assemble(
      PreparedChunkWorkAssemblyBinding expectedBinding,
      PhysicalStructureBoundCoreJunctionPlan boundCoreJunctionPlan,
      DecodedJunctionPlanSet junctionPlanSet,
      DecodedStructureManifestSet structureManifestSet,
      BridgeSupportExtensionPlan bridgeSupportExtensionPlan,
      PreparedChunkWorkAssemblyLimits limits,
      PhysicalEvidencePolicy evidencePolicy
   ) {
      // These null checks and the two plan reads below run before the try, so a
      // NullPointerException from them reaches the caller instead of becoming a rejected result.
      Objects.requireNonNull(expectedBinding, "expectedBinding");
      Objects.requireNonNull(boundCoreJunctionPlan, "boundCoreJunctionPlan");
      Objects.requireNonNull(junctionPlanSet, "junctionPlanSet");
      Objects.requireNonNull(structureManifestSet, "structureManifestSet");
      Objects.requireNonNull(limits, "limits");
      CoreRoadWritePlan corePlan = boundCoreJunctionPlan.junctionPlan().basePlan();
      PhysicalStructurePlan physicalPlan = boundCoreJunctionPlan.physicalPlan();
      // With an evidence policy the root uses a different label and also hashes the policy root,
      // so the same binding and limits give a different chunk plan root for each policy. Every
      // slice, entry and tunnel group later carries this root.
      String chunkPlanRoot = evidencePolicy == null
         ? chunkPlanRoot(expectedBinding, limits)
         : new CanonicalSha256("dtc-road-network:prepared-chunk-plan:v2-station-groups")
            .put(8L).put(1L).put(LocalProtectionProducerInventory.rootSha256())
            .put(expectedBinding.rootSha256()).put(limits.rootSha256())
            .put(evidencePolicy.rootSha256()).finish();
      // Built before the try so every catch clause can freeze it into the rejected result. It
      // starts from the submitted chunk, claim and manifest counts and seeds the processed-prefix
      // hash chain.
      MutableReceipt receipt = new MutableReceipt(corePlan.chunkCount(), corePlan.totalClaims(),
         structureManifestSet.manifests().size(), expectedBinding, limits, chunkPlanRoot);

      try {
         // A plan with no chunks or no claims is rejected before any work is reserved.
         if (corePlan.chunkCount() == 0 || corePlan.totalClaims() == 0) {
            throw abort(PreparedChunkWorkAssemblyFailure.EMPTY_CORE_PLAN, "EMPTY_CORE_PLAN");
         }
         // The three budget checks below compare raw submitted counts with the limits, so an
         // oversized input fails before anything is iterated.
         if (corePlan.chunkCount() > limits.maxChunks()) {
            throw abort(PreparedChunkWorkAssemblyFailure.CORE_CHUNK_BUDGET_EXCEEDED,
               "CORE_CHUNK_BUDGET_EXCEEDED");
         }
         if (corePlan.totalClaims() > limits.maxCoreClaims()) {
            throw abort(PreparedChunkWorkAssemblyFailure.CORE_CLAIM_BUDGET_EXCEEDED,
               "CORE_CLAIM_BUDGET_EXCEEDED");
         }
         if (structureManifestSet.manifests().size() > limits.maxManifests()) {
            throw abort(PreparedChunkWorkAssemblyFailure.MANIFEST_BUDGET_EXCEEDED,
               "MANIFEST_BUDGET_EXCEEDED");
         }
         // The preflight reservation is 3 plus the plan, junction and manifest counts. With 2
         // plans, 5 junctions and 4 manifests it is 14. The charge of 3 below and the one-unit
         // charges in submittedCounts (2 + 5 + 4) then fill it exactly, and any extra element
         // would go over the reservation and abort.
         long preflightWorkUnits = preflightWorkUnits(junctionPlanSet.binding().planCount(),
            junctionPlanSet.binding().junctionCount(), structureManifestSet.manifests().size());
         receipt.reserve(preflightWorkUnits);
         receipt.charge(3L);

         // Walks every plan, junction and manifest once. It returns the summed producer volumes
         // and manifest parts and aborts if the walked plan or junction counts differ from the
         // counts stated in the junction set binding.
         PreflightCounts preflightCounts = submittedCounts(junctionPlanSet, structureManifestSet,
            receipt);
         // Producer volumes and manifest parts are only known after that walk, so their budgets
         // are checked here and not with the others above.
         if (preflightCounts.producerVolumes > limits.maxJunctionProducerVolumes()) {
            throw abort(PreparedChunkWorkAssemblyFailure.JUNCTION_PRODUCER_BUDGET_EXCEEDED,
               "JUNCTION_PRODUCER_BUDGET_EXCEEDED");
         }
         if (preflightCounts.manifestParts > limits.maxManifestParts()) {
            throw abort(PreparedChunkWorkAssemblyFailure.MANIFEST_PART_BUDGET_EXCEEDED,
               "MANIFEST_PART_BUDGET_EXCEEDED");
         }

         // Every core chunk is tested against every producer volume in projectedVolumeCount, so
         // the probe count is their product. For example, 200 chunks and 50 volumes give 10000
         // probes. An overflow here becomes MEASUREMENT_OVERFLOW.
         long projectionProbes = Math.multiplyExact((long)corePlan.chunkCount(),
            preflightCounts.producerVolumes);
         // The full budget for the rest of the run. reserve rejects a value below the units
         // already charged or below the preflight reservation. requiredWorkUnits already includes
         // the preflight term, so the new value should not be smaller.
         long assemblyWork = requiredWorkUnits(corePlan.chunkCount(), corePlan.totalClaims(),
            physicalPlan.chunkCount(), physicalPlan.totalWrites(), junctionPlanSet.binding().planCount(),
            junctionPlanSet.binding().junctionCount(), preflightCounts.producerVolumes,
            structureManifestSet.manifests().size(), preflightCounts.manifestParts);
         // On top of the 8 units per physical write counted in requiredWorkUnits, each physical
         // write is charged once more here. With an extension plan, its share from
         // bridgeSupportAssemblyWorkUnits is also added.
         assemblyWork = Math.addExact(assemblyWork, physicalPlan.totalWrites());
         if (bridgeSupportExtensionPlan != null) {
            assemblyWork = Math.addExact(assemblyWork, bridgeSupportAssemblyWorkUnits(
               corePlan, physicalPlan, bridgeSupportExtensionPlan));
         }
         receipt.reserve(assemblyWork);
         // Charges one unit per chunk of both plans. From here on every charge is checked against
         // the full assembly reservation.
         receipt.charge(Math.addExact(corePlan.chunkCount(), physicalPlan.chunkCount()));

         List<CoreRoadWriteChunk> coreChunks = corePlan.slices();
         List<PhysicalStructureChunk> physicalChunks = physicalPlan.slices();
         // The cost of the root comparison is charged before the comparison runs, so a mismatch
         // still shows that work in the receipt.
         receipt.charge(sourceBindingWorkUnits(structureManifestSet.manifests().size()));
         // Any differing root, or any runtime exception while the roots are read, ends the run as
         // SOURCE_BINDING_MISMATCH.
         if (!sourceRootsMatch(expectedBinding, boundCoreJunctionPlan, junctionPlanSet,
            structureManifestSet)) {
            throw abort(PreparedChunkWorkAssemblyFailure.SOURCE_BINDING_MISMATCH,
               "WORK_ASSEMBLY_SOURCE_BINDING_MISMATCH");
         }
         receipt.charge(dimensionValidationWorkUnits(coreChunks.size(), physicalChunks.size(),
            junctionPlanSet.binding().junctionCount(), structureManifestSet.manifests().size()));
         // Core chunks, physical chunks, manifests and all junctions must name the same dimension
         // as the binding. Empty collections pass.
         if (!singleDimension(expectedBinding.dimension(), coreChunks, junctionPlanSet,
            physicalChunks, structureManifestSet)) {
            throw abort(PreparedChunkWorkAssemblyFailure.DIMENSION_MISMATCH,
               "WORK_ASSEMBLY_DIMENSION_MISMATCH");
         }

         // Tunnel groups are built for the whole plan before the per-chunk loop and kept in a map
         // by chunk. Both grouping paths abort with OUTPUT_INVARIANT_MISMATCH on an incomplete or
         // inconsistent tunnel.
         Map<ChunkKey, List<PreparedTunnelPortalConstructionGroup>> tunnelConstructionGroups =
            tunnelConstructionGroups(expectedBinding, chunkPlanRoot, physicalPlan, physicalChunks,
            coreChunks, evidencePolicy, receipt);
         // && binds tighter than ||, so the second clause is checked only when an extension plan
         // is given. The core plan's bound flag must match whether a plan was passed. When a plan
         // is passed, its root must equal the extension root in the core plan's receipt, and its
         // physical plan root must equal the core plan's physical plan root.
         if (corePlan.bridgeSupportExtensionsBound() != (bridgeSupportExtensionPlan != null)
            || bridgeSupportExtensionPlan != null
               && (!corePlan.bridgeSupportExtensionReceipt().orElseThrow()
                  .extensionPlanRootSha256().equals(bridgeSupportExtensionPlan.rootSha256())
                  || !corePlan.physicalStructurePlanRootSha256()
                     .equals(bridgeSupportExtensionPlan.physicalPlanRootSha256()))) {
            throw abort(PreparedChunkWorkAssemblyFailure.BRIDGE_SUPPORT_EXTENSION_PROOF_REQUIRED,
               "BRIDGE_SUPPORT_EXTENSION_PLAN_BINDING_MISMATCH");
         }

         receipt.charge(producerCopyWorkUnits(junctionPlanSet.binding().planCount(),
            junctionPlanSet.binding().junctionCount(), preflightCounts.producerVolumes));
         // Copies all producer volumes into one immutable list, in plan and junction order. The
         // copy is checked against the preflight count, and the same list is used for every chunk
         // projection.
         List<JunctionProtectedVolume> producerVolumes = copyProducerVolumes(junctionPlanSet,
            preflightCounts.producerVolumes);
         // The expected number of chunk and volume overlaps is worked out before any mask is
         // built. The probe cost is charged after the count is computed. On failure the count is
         // recorded on the receipt, so the rejected receipt shows the overlap total that exceeded
         // the limit.
         long projectedVolumeCount = projectedVolumeCount(coreChunks, producerVolumes);
         receipt.charge(projectionProbes);
         if (projectedVolumeCount > limits.maxProjectedVolumes()) {
            receipt.projectedVolumes = projectedVolumeCount;
            throw abort(PreparedChunkWorkAssemblyFailure.PROJECTED_VOLUME_BUDGET_EXCEEDED,
               "PROJECTED_VOLUME_BUDGET_EXCEEDED_BEFORE_MASK_ALLOCATION");
         }

         receipt.charge(manifestIndexWorkUnits(structureManifestSet.manifests().size()));
         // Manifests are indexed by root. A second manifest with the same root aborts. The
         // examined part total is checked against the preflight parts in the final aggregate
         // check.
         TreeMap<String, StructureManifest> manifestsByRoot = new TreeMap<>();
         for (StructureManifest manifest : structureManifestSet.manifests()) {
            receipt.manifestsExamined++;
            receipt.manifestPartsExamined = Math.addExact(receipt.manifestPartsExamined,
               manifest.partCount());
            if (manifestsByRoot.putIfAbsent(manifest.rootSha256(), manifest) != null) {
               throw abort(PreparedChunkWorkAssemblyFailure.SOURCE_BINDING_MISMATCH,
                  "DUPLICATE_STRUCTURE_MANIFEST");
            }
         }
         receipt.producerVolumesExamined = producerVolumes.size();

         // Entries are added in core plan slice order, which also fixes the order of the prefix
         // hash chain below.
         ArrayList<PreparedChunkWorkAssemblyEntry> entries = new ArrayList<>(corePlan.chunkCount());
         PhysicalStructureWriteCoverageCompiler physicalCompiler =
            new PhysicalStructureWriteCoverageCompiler();
         BridgeSupportStructureWriteCoverageCompiler supportCompiler =
            new BridgeSupportStructureWriteCoverageCompiler();
         LocalProtectionMaskProjectionCompiler protectionCompiler =
            new LocalProtectionMaskProjectionCompiler();
         Set<ChunkKey> seenChunks = new HashSet<>();
         for (CoreRoadWriteChunk coreChunk : coreChunks) {
            receipt.coreChunksExamined++;
            receipt.coreClaimsExamined = Math.addExact(receipt.coreClaimsExamined,
               coreChunk.claims().size());
            // A chunk key may appear only once in the core plan. Otherwise two packages would be
            // issued for the same chunk.
            if (!seenChunks.add(coreChunk.chunk())) {
               throw abort(PreparedChunkWorkAssemblyFailure.DUPLICATE_CORE_CHUNK,
                  "DUPLICATE_CORE_CHUNK:" + coreChunk.chunk());
            }

            // Projects all producer volumes onto this one chunk. The mask is read only after
            // acceptance is confirmed. The charge covers one unit plus the volumes examined and
            // projected. The running projected total is checked against the limit after each
            // chunk, and after the loop it must equal the total from projectedVolumeCount.
            LocalProtectionMaskProjectionCompiler.Result projection =
               protectionCompiler.compile(expectedBinding.dimension(), coreChunk.chunk(), producerVolumes);
            if (!projection.accepted()) {
               throw abort(PreparedChunkWorkAssemblyFailure.PROTECTION_PROJECTION_REJECTED,
                  "PROTECTION_PROJECTION_REJECTED:" + projection.failure().name());
            }
            receipt.charge(Math.addExact(1L, Math.addExact(projection.producerVolumesExamined(),
               projection.projectedVolumes())));
            LocalWriteProtectionMask protectionMask = projection.mask().orElseThrow();
            receipt.projectedVolumes = Math.addExact(receipt.projectedVolumes,
               projection.projectedVolumes());
            if (receipt.projectedVolumes > limits.maxProjectedVolumes()) {
               throw abort(PreparedChunkWorkAssemblyFailure.PROJECTED_VOLUME_BUDGET_EXCEEDED,
                  "PROJECTED_VOLUME_BUDGET_EXCEEDED");
            }

            // The attempt is counted before binding, and the coverage cost is charged from the
            // receipt before acceptance is checked. A rejected binding therefore still appears in
            // the attempt count and the work units.
            receipt.physicalCoverageAttempts++;
            PhysicalStructureWriteCoverageResult coverageResult = physicalCompiler.bind(
               expectedBinding.dimension(), coreChunk.chunk(), physicalPlan, corePlan,
               structureManifestSet.manifests());
            receipt.charge(coverageWorkUnits(coverageResult.receipt()));
            // Any result that is not Accepted is cast to Rejected, and its failure name and detail
            // are copied into the abort message.
            if (!(coverageResult instanceof PhysicalStructureWriteCoverageResult.Accepted accepted)) {
               PhysicalStructureWriteCoverageResult.Rejected rejected =
                  (PhysicalStructureWriteCoverageResult.Rejected)coverageResult;
               throw abort(PreparedChunkWorkAssemblyFailure.PHYSICAL_COVERAGE_REJECTED,
                  "PHYSICAL_COVERAGE_REJECTED:" + rejected.failure().name() + ":"
                     + rejected.detail());
            }
            VerifiedPhysicalStructureSlice physicalCoverage = accepted.verifiedSlice();
            receipt.physicalCoverageAccepted++;
            receipt.physicalClaimsBound = Math.addExact(receipt.physicalClaimsBound,
               physicalCoverage.physicalClaimCount());
            // Stays null unless an extension plan is given and the captured index has at least one
            // binding. With null, bindStructureProof builds its proof from physical coverage
            // alone.
            BridgeSupportStructureWriteCoverageView supportCoverage = null;
            if (bridgeSupportExtensionPlan != null) {
               BridgeSupportStructureWriteCoverageResult supportResult = supportCompiler.bind(
                  expectedBinding.dimension(), coreChunk.chunk(), bridgeSupportExtensionPlan,
                  corePlan, physicalCoverage);
               receipt.charge(bridgeSupportCoverageWorkUnits(supportResult.receipt()));
               if (!(supportResult instanceof BridgeSupportStructureWriteCoverageResult.Accepted
                  acceptedSupport)) {
                  BridgeSupportStructureWriteCoverageResult.Rejected rejectedSupport =
                     (BridgeSupportStructureWriteCoverageResult.Rejected)supportResult;
                  throw abort(
                     PreparedChunkWorkAssemblyFailure.BRIDGE_SUPPORT_EXTENSION_PROOF_REQUIRED,
                     "BRIDGE_SUPPORT_COVERAGE_REJECTED:"
                        + rejectedSupport.failure().name() + ":" + rejectedSupport.detail());
               }
               // The support coverage is computed against this chunk's verified physical slice, so
               // it is bound only after physical coverage is accepted.
               BridgeSupportStructureWriteCoverageIndex capturedSupport =
                  BridgeSupportStructureWriteCoverageIndex.capture(acceptedSupport.verifiedSlice());
               if (capturedSupport.bindingCount() > 0) {
                  supportCoverage = capturedSupport;
               }
            }
            VerifiedStructureSliceSet structureProof = bindStructureProof(expectedBinding.dimension(),
               coreChunk, physicalCoverage, supportCoverage, receipt);
            receipt.structureProofsIssued++;
            // Chunks without tunnel groups get an empty list. The slice takes its material palette
            // root from the binding, its mask root from this chunk's projection and its writes
            // from the core chunk.
            PreparedChunkSlice slice = new PreparedChunkSlice(chunkPlanRoot,
               expectedBinding.dimension(), coreChunk.chunk(), expectedBinding.materialPaletteRootSha256(),
               protectionMask.rootSha256(), structureProof, coreChunk.vehicleCapable(), coreChunk.writes(),
               tunnelConstructionGroups.getOrDefault(coreChunk.chunk(), List.of()));
            PreparedChunkWorkPackage work = new PreparedChunkWorkPackage(slice, protectionMask);
            PreparedChunkWorkAssemblyEntry entry = new PreparedChunkWorkAssemblyEntry(work,
               coreChunk.rootSha256(), projection.projectionRootSha256(), physicalCoverage.rootSha256());
            // Four units per package plus one per core write, charged after the package objects
            // are built and before the entry is added.
            receipt.charge(Math.addExact(4L, coreChunk.writes().size()));
            entries.add(entry);
            receipt.packagesAssembled++;
            // Each step hashes the previous prefix root, this chunk's root and the new entry's
            // root. The final value depends on every entry and on their order, and a rejected
            // receipt shows the prefix up to the last assembled chunk.
            receipt.processedPrefixRootSha256 =
               new CanonicalSha256("dtc-road-network:prepared-work-assembly-prefix-step:v1")
                  .put(receipt.processedPrefixRootSha256).put(coreChunk.rootSha256())
                  .put(entry.rootSha256()).finish();
         }

         // Counters filled during the run must equal the submitted totals. In particular, the
         // per-chunk projected volumes must add up to the overlap count computed before the loop,
         // and the examined manifest parts must equal the preflight parts.
         if (receipt.coreChunksExamined != corePlan.chunkCount()
            || receipt.coreClaimsExamined != corePlan.totalClaims()
            || receipt.packagesAssembled != corePlan.chunkCount()
            || receipt.projectedVolumes != projectedVolumeCount
            || receipt.manifestsExamined != structureManifestSet.manifests().size()
            || receipt.manifestPartsExamined != preflightCounts.manifestParts) {
            throw abort(PreparedChunkWorkAssemblyFailure.FINAL_AGGREGATE_MISMATCH,
               "WORK_ASSEMBLY_FINAL_MISMATCH");
         }

         // snapshot copies the receipt without freezing it. If issue or the result constructor
         // throws IllegalArgumentException, the catch below can still freeze the receipt in
         // reject. seal runs only after both succeed.
         PreparedChunkWorkAssemblyReceipt frozen =
            receipt.snapshot(PreparedChunkWorkAssemblyFailure.NONE);
         VerifiedPreparedChunkWorkSet verified = VerifiedPreparedChunkWorkSet.issue(ISSUE_PROOF,
            expectedBinding, chunkPlanRoot, entries, frozen);
         PreparedChunkWorkAssemblyResult completed =
            new PreparedChunkWorkAssemblyResult(Optional.of(verified),
               PreparedChunkWorkAssemblyFailure.NONE, "", frozen);
         receipt.seal();
         return completed;
      } catch (Abort rejected) {
         return reject(rejected.failure, rejected.getMessage(), receipt);
      } catch (ArithmeticException overflow) {
         return reject(PreparedChunkWorkAssemblyFailure.MEASUREMENT_OVERFLOW,
            "WORK_ASSEMBLY_MEASUREMENT_OVERFLOW", receipt);
      } catch (IllegalArgumentException invalidOutput) {
         return reject(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
            "WORK_ASSEMBLY_OUTPUT_INVARIANT:" + stableMessage(invalidOutput), receipt);
      }
   }

   /**
    * Charges one unit per plan, junction and manifest while counting. The submitted producer and
    * part counters are updated as it goes, so a budget abort part way through leaves partial
    * totals in the receipt. The int counters use addExact, so an overflowing count becomes
    * MEASUREMENT_OVERFLOW.
    */
   private static PreflightCounts submittedCounts(
      DecodedJunctionPlanSet junctionPlanSet,
      DecodedStructureManifestSet structureManifestSet, MutableReceipt receipt
   ) {
      int planCount = 0;
      int junctionCount = 0;
      int producerCount = 0;
      for (JunctionPlan plan : junctionPlanSet.plans()) {
         receipt.charge(1L);
         planCount = Math.addExact(planCount, 1);
         for (PlannedJunction junction : plan.junctions()) {
            receipt.charge(1L);
            junctionCount = Math.addExact(junctionCount, 1);
            producerCount = Math.addExact(producerCount, junction.protectedVolumes().size());
            receipt.producerVolumesSubmitted = producerCount;
         }
      }
      long manifestParts = 0L;
      for (StructureManifest manifest : structureManifestSet.manifests()) {
         receipt.charge(1L);
         manifestParts = Math.addExact(manifestParts, manifest.partCount());
         receipt.manifestPartsSubmitted = manifestParts;
      }
      // The walked counts must match the counts stated in the set's binding. Producer volumes and
      // manifest parts have no stated count to compare against and are returned for the budget
      // checks.
      if (planCount != junctionPlanSet.binding().planCount()
         || junctionCount != junctionPlanSet.binding().junctionCount()) {
         throw abort(PreparedChunkWorkAssemblyFailure.SOURCE_BINDING_MISMATCH,
            "JUNCTION_SUBMITTED_COUNT_MISMATCH");
      }
      return new PreflightCounts(producerCount, manifestParts);
   }

   /**
    * A second walk over the same plans. If it gives a different number of volumes than the
    * preflight walk, the set did not return the same contents twice, and the run aborts.
    */
   private static List<JunctionProtectedVolume> copyProducerVolumes(
      DecodedJunctionPlanSet junctionPlanSet, int expectedCount
   ) {
      ArrayList<JunctionProtectedVolume> producers = new ArrayList<>(expectedCount);
      for (JunctionPlan plan : junctionPlanSet.plans()) {
         for (PlannedJunction junction : plan.junctions()) {
            producers.addAll(junction.protectedVolumes());
         }
      }
      if (producers.size() != expectedCount) {
         throw abort(PreparedChunkWorkAssemblyFailure.SOURCE_BINDING_MISMATCH,
            "UNSTABLE_JUNCTION_PRODUCER_SET");
      }
      return List.copyOf(producers);
   }

   /**
    * Each chunk covers 16 units on x and z starting at its key times 16, with an exclusive upper
    * bound, and volume maxima are exclusive as well. Chunk (1,-1) covers x 16..31 and z -16..-1. A
    * volume with minX 30, maxXExclusive 40, minZ -2 and maxZExclusive 5 overlaps it. One with minX
    * 32 does not, because 32 < 32 is false. Height is not compared.
    */
   private static long projectedVolumeCount(
      List<CoreRoadWriteChunk> coreChunks,
      List<JunctionProtectedVolume> producerVolumes
   ) {
      long projected = 0L;
      for (CoreRoadWriteChunk coreChunk : coreChunks) {
         long minimumX = Math.multiplyExact(coreChunk.chunk().x(), 16L);
         long minimumZ = Math.multiplyExact(coreChunk.chunk().z(), 16L);
         long maximumX = Math.addExact(minimumX, 16L);
         long maximumZ = Math.addExact(minimumZ, 16L);
         for (JunctionProtectedVolume producer : producerVolumes) {
            if (producer.maximumXExclusive() > minimumX
               && producer.minimumX() < maximumX
               && producer.maximumZExclusive() > minimumZ
               && producer.minimumZ() < maximumZ) {
               projected = Math.addExact(projected, 1L);
            }
         }
      }
      return projected;
   }

   /**
    * Charges one unit plus one per core write. Support coverage takes priority whenever it is
    * present. Otherwise an empty physical slice is allowed only when no core write has an
    * intrinsic structure material role, and it yields an empty proof for the chunk.
    */
   private static VerifiedStructureSliceSet bindStructureProof(
      String dimension, CoreRoadWriteChunk coreChunk,
      VerifiedPhysicalStructureSlice physicalCoverage,
      BridgeSupportStructureWriteCoverageView supportCoverage, MutableReceipt workReceipt
   ) {
      workReceipt.charge(Math.addExact(1L, coreChunk.writes().size()));
      // Computed before the support check, but only read on the empty physical coverage path.
      boolean intrinsicWrites = coreChunk.writes().stream()
         .anyMatch(write -> VerifiedStructureSliceSet.isIntrinsicStructureMaterial(write.materialRole()));
      if (supportCoverage != null) {
         // Charged by the support binding count on that path, or by the physical binding count
         // below, so proof cost follows the size of the proof actually built.
         workReceipt.charge(supportCoverage.bindingCount());
         return VerifiedStructureSliceSet.fromPhysicalAndBridgeSupportCoverage(
            physicalCoverage, supportCoverage);
      }
      if (physicalCoverage.empty()) {
         if (intrinsicWrites) {
            throw abort(PreparedChunkWorkAssemblyFailure.PHYSICAL_PROOF_NOT_REPRESENTABLE,
               "EMPTY_PHYSICAL_PROOF_CANNOT_COVER_STRUCTURE_CHUNK:" + coreChunk.chunk());
         }
         return VerifiedStructureSliceSet.empty(dimension, coreChunk.chunk());
      }
      workReceipt.charge(physicalCoverage.bindings().size());
      return VerifiedStructureSliceSet.fromPhysicalCoverage(physicalCoverage);
   }

   /**
    * Sums the three counters from the support coverage receipt. For example, 10 core claims, 4
    * extension claims and 3 foundation bindings cost 17 units.
    */
   private static long bridgeSupportCoverageWorkUnits(
      BridgeSupportStructureWriteCoverageReceipt receipt
   ) {
      return Math.addExact(Math.addExact((long)receipt.coreClaimsExamined(),
         (long)receipt.extensionClaimsExamined()), receipt.foundationBindingsExamined());
   }

   /**
    * Core claims plus physical writes plus twice the extension claims. For example, 100 claims, 40
    * writes and 6 extension claims give 152 units, which are added to the assembly reservation
    * before any support coverage is bound.
    */
   private static long bridgeSupportAssemblyWorkUnits(
      CoreRoadWritePlan corePlan, PhysicalStructurePlan physicalPlan,
      BridgeSupportExtensionPlan extensionPlan
   ) {
      return Math.addExact(Math.addExact((long)corePlan.totalClaims(),
         (long)physicalPlan.totalWrites()), Math.multiplyExact(2L, extensionPlan.claimCount()));
   }

   /**
    * A fixed 4 units plus every counter reported by the physical coverage compiler, so the charge
    * grows with what the compiler says it examined.
    */
   private static long coverageWorkUnits(PhysicalStructureWriteCoverageReceipt receipt) {
      long work = 4L;
      work = Math.addExact(work, receipt.manifestsExamined());
      work = Math.addExact(work, receipt.manifestChunksExamined());
      work = Math.addExact(work, receipt.manifestPartsExamined());
      work = Math.addExact(work, receipt.coreClaimsExamined());
      work = Math.addExact(work, receipt.physicalClaimsExamined());
      work = Math.addExact(work, receipt.sourcePartsResolved());
      work = Math.addExact(work, receipt.bindingsIssued());
      return work;
   }

   /**
    * One unit plus the manifests, expected parts, writes and bindings reported by a structure
    * write binding receipt.
    */
   private static long structureBindingWorkUnits(StructureWriteBindingReceipt receipt) {
      long work = 1L;
      work = Math.addExact(work, receipt.examinedManifests());
      work = Math.addExact(work, receipt.expectedParts());
      work = Math.addExact(work, receipt.examinedWrites());
      return Math.addExact(work, receipt.examinedBindings());
   }

   /**
    * Three kinds of checks. Each binding root must equal the matching source root. The decoded
    * junction set and the bound core plan must both report the same junction set root and
    * artifact. The core and physical plans must agree with each other on graph, engineering,
    * surface, height profile, geometry policy and manifest roots. The manifest binding root is
    * recomputed from the submitted manifests. The == checks require the bound plan to return the
    * same objects on repeated calls.
    */
   private static boolean sourceRootsMatch(
      PreparedChunkWorkAssemblyBinding binding,
      PhysicalStructureBoundCoreJunctionPlan bound,
      DecodedJunctionPlanSet junctions,
      DecodedStructureManifestSet structures
   ) {
      try {
         CoreRoadWritePlan core = bound.junctionPlan().basePlan();
         PhysicalStructurePlan physical = bound.physicalPlan();
         String physicalManifestRoot = StructureManifestBindingSet.rootSha256(structures.manifests());
         return binding.corePlanRootSha256().equals(core.rootSha256())
            && binding.graphRootSha256().equals(core.graphRootSha256())
            && binding.engineeringRootSha256().equals(core.engineeringRootSha256())
            && binding.alignmentRootSha256().equals(core.alignmentRootSha256())
            && binding.heightProfileRootSha256().equals(core.heightProfileRootSha256())
            && binding.surfacePlanRootSha256().equals(core.surfacePlanRootSha256())
            && binding.geometryPolicyRootSha256().equals(core.geometryPolicyRootSha256())
            && binding.coreJunctionBindingRootSha256().equals(bound.rootSha256())
            && binding.verifiedJunctionTopologyRootSha256().equals(bound.junctionPlan().verifiedJunctionTopologyRootSha256())
            && binding.junctionSetRootSha256().equals(junctions.binding().setRootSha256())
            && binding.junctionArtifactSha256().equals(junctions.artifactSha256())
            && binding.junctionSetRootSha256().equals(bound.junctionPlan().junctionSetRootSha256())
            && binding.junctionArtifactSha256().equals(bound.junctionPlan().junctionArtifactSha256())
            && binding.physicalPlanRootSha256().equals(physical.rootSha256())
            && bound.junctionPlan().basePlan() == core
            && bound.physicalPlan() == physical
            && binding.physicalManifestBindingRootSha256().equals(physicalManifestRoot)
            && binding.structureSetRootSha256().equals(structures.setRootSha256())
            && binding.structureArtifactSha256().equals(structures.artifactSha256())
            && core.physicalStructurePlanRootSha256().equals(physical.rootSha256())
            && core.physicalGeometryBindingRootSha256().equals(physical.geometryBindingRootSha256())
            && core.physicalManifestSetRootSha256().equals(physical.manifestSetRootSha256())
            && physical.manifestSetRootSha256().equals(physicalManifestRoot)
            && core.graphRootSha256().equals(physical.graphRootSha256())
            && core.engineeringRootSha256().equals(physical.engineeringRootSha256())
            && core.surfacePlanRootSha256().equals(physical.routeSurfaceRootSha256())
            && core.heightProfileRootSha256().equals(physical.routeHeightProfileRootSha256())
            && core.geometryPolicyRootSha256().equals(physical.geometryPolicyRootSha256());
      } catch (RuntimeException invalid) {
         return false;
      }
   }

   private static boolean singleDimension(
      String dimension, List<CoreRoadWriteChunk> coreChunks,
      DecodedJunctionPlanSet junctions, List<PhysicalStructureChunk> physicalChunks,
      DecodedStructureManifestSet structures
   ) {
      return coreChunks.stream().allMatch(chunk -> dimension.equals(chunk.dimension()))
         && physicalChunks.stream().allMatch(chunk -> dimension.equals(chunk.dimension()))
         && structures.manifests().stream().allMatch(manifest -> dimension.equals(manifest.dimension()))
         && junctions.plans().stream().flatMap(plan -> plan.junctions().stream())
            .allMatch(junction -> dimension.equals(junction.dimension()));
   }

   /**
    * Used when there is no evidence policy. Tunnel claims are grouped by manifest root and
    * station. A group is made only for stations that have a portal ring, span more than one chunk
    * and have exactly 13 floor cells. Such a station must also be a complete thirteen-wide portal
    * covering at most four chunks, and there may be at most 1024 groups. Stations with another
    * floor count are skipped, not rejected.
    */
   private static Map<ChunkKey, List<PreparedTunnelPortalConstructionGroup>> tunnelConstructionGroups(
      PreparedChunkWorkAssemblyBinding binding,
      String chunkPlanRoot,
      PhysicalStructurePlan physicalPlan,
      List<PhysicalStructureChunk> physicalChunks,
      List<CoreRoadWriteChunk> coreChunks,
      PhysicalEvidencePolicy evidencePolicy,
      MutableReceipt receipt
   ) {
      if (evidencePolicy != null) {
         return stationTunnelConstructionGroups(binding, chunkPlanRoot, physicalPlan,
            physicalChunks, coreChunks, evidencePolicy, receipt);
      }
      // The TreeMap fixes the iteration order by manifest root and station. groupCount and the
      // order of groups per chunk are therefore the same whatever order the chunks were submitted
      // in.
      TreeMap<PortalStation, ArrayList<PhysicalStructureClaim>> byStation = new TreeMap<>();
      for (PhysicalStructureChunk chunk : physicalChunks) {
         for (PhysicalStructureClaim claim : chunk.claims()) {
            receipt.charge(1L);
            if (claim.structureKind() == StructureKind.TUNNEL) {
               byStation.computeIfAbsent(new PortalStation(claim.manifestRootSha256(),
                  claim.structureStation()), ignored -> new ArrayList<>()).add(claim);
            }
         }
      }
      HashMap<ChunkKey, List<PreparedTunnelPortalConstructionGroup>> result = new HashMap<>();
      int groupCount = 0;
      for (Map.Entry<PortalStation, ArrayList<PhysicalStructureClaim>> entry : byStation.entrySet()) {
         List<PhysicalStructureClaim> claims = entry.getValue();
         if (claims.stream().noneMatch(claim -> claim.role()
               == PhysicalStructureRole.TUNNEL_PORTAL_RING
            || claim.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING)) {
            continue;
         }
         TreeSet<ChunkKey> members = new TreeSet<>();
         for (PhysicalStructureClaim claim : claims) {
            // floorDiv maps negative coordinates into the right chunk: x = -1 gives chunk -1,
            // where plain division would give 0.
            members.add(new ChunkKey(Math.floorDiv(claim.write().x(), 16),
               Math.floorDiv(claim.write().z(), 16)));
         }
         if (members.size() == 1) {
            // Portal construction groups are built only for stations that span several chunks.
            continue;
         }
         long floorCells = claims.stream().filter(claim -> claim.role()
            == PhysicalStructureRole.TUNNEL_FLOOR).count();
         if (floorCells != 13L) {
            continue;
         }
         // The count is incremented first, and only for stations that passed the three skip tests.
         // The 1025th qualifying station aborts even if it is complete.
         if (++groupCount > 1024 || members.size() > 4
            || !completeThirteenWidePortal(claims)) {
            throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
               "INCOMPLETE_CROSS_CHUNK_TUNNEL_PORTAL_STAGE");
         }
         // Sorting uses the claims' natural order, and members come sorted from the TreeSet. The
         // group root therefore depends only on the set of claims and not on their submitted
         // order.
         ArrayList<PhysicalStructureClaim> ordered = new ArrayList<>(claims);
         ordered.sort(null);
         CanonicalSha256 groupHash = new CanonicalSha256(
            "dtc-road-network:tunnel-construction-group:v1")
            .put(binding.worldIdentityRootSha256()).put(chunkPlanRoot).put(physicalPlan.rootSha256())
            .put(entry.getKey().manifestRootSha256())
            .put(binding.dimension()).put(physicalPlan.routeRevision()).put(entry.getKey().station())
            .put(members.size());
         members.forEach(member -> groupHash.put(member.x()).put(member.z()));
         groupHash.put(ordered.size());
         ordered.forEach(claim -> groupHash.put(claim.rootSha256()));
         String groupRoot = groupHash.finish();
         // Every member chunk gets its own group object. All of them carry the same root and the
         // full member list, but only the cells inside that chunk. Interior cells are staged as
         // natural closure, floor cells as underbuild and all other roles as shell.
         for (ChunkKey member : members) {
            ArrayList<PreparedTunnelPortalConstructionGroup.Cell> cells = new ArrayList<>();
            for (PhysicalStructureClaim claim : ordered) {
               PreparedBlockWrite write = claim.write();
               if (Math.floorDiv(write.x(), 16) == member.x()
                  && Math.floorDiv(write.z(), 16) == member.z()) {
                  PreparedTunnelPortalConstructionGroup.Stage stage = switch (claim.role()) {
                     case TUNNEL_INTERIOR -> PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE;
                     case TUNNEL_FLOOR -> PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD;
                     default -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
                  };
                  cells.add(new PreparedTunnelPortalConstructionGroup.Cell(
                     write.x(), write.y(), write.z(), stage, write.materialSlot()));
               }
            }
            PreparedTunnelPortalConstructionGroup group =
               new PreparedTunnelPortalConstructionGroup(groupRoot, binding.worldIdentityRootSha256(),
                  chunkPlanRoot, physicalPlan.rootSha256(),
                  entry.getKey().manifestRootSha256(), binding.dimension(),
                  physicalPlan.routeRevision(), entry.getKey().station(), member,
                  List.copyOf(members), cells);
            result.computeIfAbsent(member, ignored -> new ArrayList<>()).add(group);
         }
      }
      // The outer map is immutable. Each chunk's list holds one group per qualifying station that
      // touches it.
      return Map.copyOf(result);
   }

   /**
    * Used when an evidence policy is given. Every tunnel station gets a group, not only portals.
    * The first pass validates each section, checks the inward seam and outward access columns of
    * portals, and builds a hashed draft. A second pass links each draft to its previous and next
    * station and aborts when the chain is broken.
    */
   private static Map<ChunkKey, List<PreparedTunnelPortalConstructionGroup>> stationTunnelConstructionGroups(
      PreparedChunkWorkAssemblyBinding binding,
      String chunkPlanRoot,
      PhysicalStructurePlan physicalPlan,
      List<PhysicalStructureChunk> physicalChunks,
      List<CoreRoadWriteChunk> coreChunks,
      PhysicalEvidencePolicy evidencePolicy,
      MutableReceipt receipt
   ) {
      TreeMap<PortalStation, ArrayList<PhysicalStructureClaim>> byStation = new TreeMap<>();
      for (PhysicalStructureChunk chunk : physicalChunks) {
         for (PhysicalStructureClaim claim : chunk.claims()) {
            receipt.charge(1L);
            if (claim.structureKind() == StructureKind.TUNNEL) {
               byStation.computeIfAbsent(new PortalStation(claim.manifestRootSha256(),
                  claim.structureStation()), ignored -> new ArrayList<>()).add(claim);
            }
         }
      }
      // Curved geometry is compiled once per manifest from that manifest's stations in ascending
      // order. A null result means the manifest is treated as straight. An argument error from the
      // compiler becomes an output invariant abort.
      HashMap<String, CurvedTunnelGroupGeometry.Result> curvedByManifest = new HashMap<>();
      TreeMap<String, TreeMap<Integer, List<PhysicalStructureClaim>>> byManifest = new TreeMap<>();
      byStation.forEach((key, claims) -> byManifest.computeIfAbsent(key.manifestRootSha256(),
         ignored -> new TreeMap<>()).put(key.station(), claims));
      try {
         byManifest.forEach((manifest, stations) -> {
            CurvedTunnelGroupGeometry.Result curved =
               CurvedTunnelGroupGeometry.compile(manifest, stations);
            if (curved != null) {
               curvedByManifest.put(manifest, curved);
            }
         });
      } catch (IllegalArgumentException invalidCurve) {
         throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
            "INVALID_CURVED_TUNNEL_GROUP_GEOMETRY");
      }
      // Core claims are indexed by x and z column, so the access columns in front of a portal can
      // be read without scanning every chunk.
      HashMap<XzCell, ArrayList<CoreRoadWriteClaim>> coreByColumn = new HashMap<>();
      for (CoreRoadWriteChunk chunk : coreChunks) {
         for (CoreRoadWriteClaim claim : chunk.claims()) {
            PreparedBlockWrite write = claim.write();
            coreByColumn.computeIfAbsent(new XzCell(write.x(), write.z()), ignored -> new ArrayList<>()).add(claim);
         }
      }
      // Drafts are collected first because each group also needs its neighbours' group roots and
      // centre chunks, which exist only once every station has been hashed.
      TreeMap<PortalStation, StationDraft> drafts = new TreeMap<>();
      for (Map.Entry<PortalStation, ArrayList<PhysicalStructureClaim>> entry : byStation.entrySet()) {
         List<PhysicalStructureClaim> stationClaims = entry.getValue();
         CurvedTunnelGroupGeometry.Result curved = curvedByManifest.get(entry.getKey().manifestRootSha256());
         CurvedTunnelGroupGeometry.Section curvedSection =
            curved == null ? null : curved.sections().get(entry.getKey().station());
         boolean portal = stationClaims.stream().anyMatch(claim -> claim.role()
            == PhysicalStructureRole.TUNNEL_PORTAL_RING
            || claim.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING);
         // A straight station must be a complete portal or a complete interior. A curved station
         // is checked only when it is a portal, since its interior shape comes from the curve
         // geometry and not from the thirteen-wide test.
         if ((curvedSection == null && (portal ? !completeThirteenWidePortal(stationClaims)
            : !completeThirteenWideInterior(stationClaims)))
            || (curvedSection != null && portal && !completeThirteenWidePortal(stationClaims))) {
            throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
               "INCOMPLETE_TUNNEL_STATION_SECTION");
         }
         int station = entry.getKey().station();
         String routeId = stationClaims.getFirst().routeId();
         if (stationClaims.stream().anyMatch(claim -> !routeId.equals(claim.routeId()))) {
            throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
               "MIXED_ROUTE_TUNNEL_STATION");
         }
         // Floor claims are sorted by x then z, so index 6 is the middle of the 13 floor cells.
         // Curved sections instead use the section's own centre and floor height, with the
         // material slot of the first floor cell.
         ArrayList<PhysicalStructureClaim> stationFloor = floorClaims(stationClaims);
         PreparedBlockWrite center = curvedSection == null ? stationFloor.get(6).write()
            : new PreparedBlockWrite(curvedSection.centerX(), curvedSection.floorY(),
               curvedSection.centerZ(), WritePhase.SURFACE,
               stationFloor.getFirst().write().materialSlot());
         // When the physical plan format version is 4, a forefield must exist exactly for portal
         // stations. For other versions a portal may lack one and then takes its access length
         // from the policy.
         TunnelPortalForefield forefield = physicalPlan.portalForefield(binding.dimension(),
            entry.getKey().manifestRootSha256(), station).orElse(null);
         if (physicalPlan.formatVersion() == 4 && portal != (forefield != null)) {
            throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
               "MISSING_OR_UNEXPECTED_TUNNEL_FORE_FIELD");
         }
         // Non-portal stations keep -1 and a zero direction. These values are also hashed and
         // stored in the draft.
         int innerStation = -1;
         int outwardDx = 0;
         int outwardDz = 0;
         if (portal) {
            // On a curve the portal must be the first or last section, and the inner station is
            // its neighbour in the section order. Any other position gives -1, which finds no
            // claims and aborts below. On a straight tunnel station 0 looks inward to 1 and any
            // other station to the one before it, so station 7 pairs with 6.
            if (curved != null) {
               ArrayList<Integer> ordered = new ArrayList<>(curved.sections().keySet());
               int portalIndex = ordered.indexOf(station);
               innerStation = portalIndex == 0 && ordered.size() > 1 ? ordered.get(1)
                  : portalIndex == ordered.size() - 1 && portalIndex > 0
                     ? ordered.get(portalIndex - 1) : -1;
            } else {
               innerStation = station == 0 ? 1 : station - 1;
            }
            List<PhysicalStructureClaim> inner = byStation.get(new PortalStation(
               entry.getKey().manifestRootSha256(), innerStation));
            CurvedTunnelGroupGeometry.Section innerCurved = curved == null ? null
               : curved.sections().get(innerStation);
            // The inward station must exist, be a complete interior unless it has a curved
            // section, and belong to the same route. Without it the outward direction could not be
            // derived.
            if (inner == null || (innerCurved == null
               && !completeThirteenWideInterior(inner))
               || !routeId.equals(inner.getFirst().routeId())) {
               throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                  "MISSING_TUNNEL_INWARD_SEAM_STATION");
            }
            PreparedBlockWrite inside = innerCurved == null
               ? floorClaims(inner).get(6).write() : new PreparedBlockWrite(
                  innerCurved.centerX(), innerCurved.floorY(), innerCurved.centerZ(),
                  WritePhase.SURFACE, floorClaims(inner).getFirst().write().materialSlot());
            // The outward direction is the portal centre minus the inner centre, and it must be a
            // single step along one axis at the same height. Centre (10,64,5) and inner (9,64,5)
            // give dx 1 and dz 0.
            outwardDx = center.x() - inside.x();
            outwardDz = center.z() - inside.z();
            if (Math.abs(outwardDx) + Math.abs(outwardDz) != 1
               || center.y() != inside.y()) {
               throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                  "INVALID_TUNNEL_PORTAL_LONGITUDINAL_SEAM");
            }
            // A forefield must agree with the derived route, direction, portal centre and route
            // revision, so its rows line up with the columns walked below.
            if (forefield != null && (!forefield.routeId().equals(routeId)
               || forefield.outwardX() != outwardDx || forefield.outwardZ() != outwardDz
               || forefield.portal().x() != center.x() || forefield.portal().y() != center.y()
               || forefield.portal().z() != center.z()
               || forefield.routeRevision() != physicalPlan.routeRevision())) {
               throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                  "MISMATCHED_TUNNEL_FORE_FIELD");
            }
         }
         // Keyed by full position. addTunnelStageCell aborts on a second write to the same cell,
         // so an access write that lands on a station claim is rejected.
         HashMap<YxzCell, PreparedTunnelPortalConstructionGroup.Cell> staged = new HashMap<>();
         ArrayList<String> physicalRoots = new ArrayList<>();
         for (PhysicalStructureClaim claim : stationClaims) {
            addTunnelStageCell(staged, claim.write(), claim.role());
            physicalRoots.add(claim.rootSha256());
         }
         ArrayList<String> accessRoots = new ArrayList<>();
         // Non-portals stage no access. A portal uses the forefield's access length, or the
         // policy's when there is no forefield.
         int accessBlocks = portal ? forefield == null ? evidencePolicy.tunnelPortalAccessBlocks()
            : forefield.accessBlocks() : 0;
         // Row distance d is stored at index d - 1, and its centre must lie d steps outward from
         // the portal centre. With centre x 10, dx 1 and d 3, the row centre x must be 13.
         for (int distance = 1; portal && distance <= accessBlocks; distance++) {
            TunnelPortalForefield.Row row = forefield == null ? null
               : forefield.rows().get(distance - 1);
            if (row != null && (row.center().x() != Math.addExact(center.x(), outwardDx * distance)
               || row.center().z() != Math.addExact(center.z(), outwardDz * distance))) {
               throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                  "TUNNEL_FORE_FIELD_ROW_POSITION_MISMATCH");
            }
            // Each of the 13 floor cells is shifted outward by the distance, and only route
            // surface claims for the same route in that column count as access. When a row exists,
            // the surface must sit at the row centre height, as a full block when topHalfY is even
            // and a bottom slab otherwise. Excavation must be above that height and support below
            // it.
            for (PhysicalStructureClaim floor : stationFloor) {
               PreparedBlockWrite write = floor.write();
               XzCell address = new XzCell(Math.addExact(write.x(), outwardDx * distance),
                  Math.addExact(write.z(), outwardDz * distance));
               List<CoreRoadWriteClaim> column = coreByColumn.get(address);
               int surfaces = 0;
               int subgrade = 0;
               int clearance = 0;
               if (column != null) {
                  for (CoreRoadWriteClaim claim : column) {
                     if (claim.source() == CoreRoadWriteSource.ROUTE_SURFACE
                        && claim.routeIds().contains(routeId)) {
                        PreparedBlockWrite access = claim.write();
                        if (row != null && ((access.phase() == WritePhase.SURFACE
                           && (access.y() != row.center().y()
                              || access.materialVariant() != ((row.topHalfY() & 1) == 0
                                 ? MaterialVariant.FULL_BLOCK : MaterialVariant.BOTTOM_SLAB)))
                           || (access.phase() == WritePhase.EXCAVATE
                              && access.y() <= row.center().y())
                           || (access.phase() == WritePhase.SUPPORT
                              && access.y() >= row.center().y()))) {
                           throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                              "TUNNEL_FORE_FIELD_ROW_HEIGHT_MISMATCH");
                        }
                        // Surface, support and excavate writes are counted separately. Supports
                        // must be road subgrade, and any other phase aborts. Each counted write is
                        // staged and hashed into the access roots.
                        switch (access.phase()) {
                           case SURFACE -> surfaces++;
                           case SUPPORT -> {
                              if (access.materialRole() != MaterialRole.ROAD_SUBGRADE) {
                                 throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                                    "NON_SUBGRADE_PORTAL_ACCESS_SUPPORT");
                              }
                              subgrade++;
                           }
                           case EXCAVATE -> clearance++;
                           default -> throw abort(
                              PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                              "UNEXPECTED_PORTAL_ACCESS_WRITE_PHASE");
                        }
                        addTunnelStageCell(staged, access);
                        accessRoots.add(tunnelAccessWriteRoot(routeId, access));
                     }
                  }
               }
               // Every outward column needs exactly one surface, at least one subgrade write and
               // at least five clearance writes. The abort message reports the column, the
               // distance and the three counts.
               if (surfaces != 1 || subgrade < 1 || clearance < 5) {
                  throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
                     "INCOMPLETE_OUTWARD_PORTAL_ACCESS_COLUMN@" + address.x() + ","
                        + address.z() + ":d=" + distance + ":s=" + surfaces
                           + ":u=" + subgrade + ":a=" + clearance);
               }
            }
         }
         // Member chunks are the chunks of every staged cell, including access cells. Without a
         // forefield a station may touch at most 4 chunks, and with one at most 64.
         TreeSet<ChunkKey> members = new TreeSet<>();
         HashMap<ChunkKey, ArrayList<PreparedTunnelPortalConstructionGroup.Cell>> local = new HashMap<>();
         for (PreparedTunnelPortalConstructionGroup.Cell cell : staged.values()) {
            ChunkKey member = ChunkKey.containing(cell.x(), cell.z());
            members.add(member);
            local.computeIfAbsent(member, ignored -> new ArrayList<>()).add(cell);
         }
         if (members.isEmpty() || members.size() > (forefield == null ? 4 : 64)) {
            throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
               "TUNNEL_STATION_FOOTPRINT_CHUNK_LIMIT");
         }
         // Both root lists are sorted before hashing, so the group root does not depend on claim
         // or column order.
         physicalRoots.sort(null);
         accessRoots.sort(null);
         // The label depends on whether the station is curved, has no forefield, or has a
         // forefield. The hash then covers identity, station, inner station, route, policy, access
         // length and member count, followed by the forefield root, the curve and seam data, the
         // member chunks and both sorted root lists.
         CanonicalSha256 hash = new CanonicalSha256(curved != null
            ? "dtc-road-network:tunnel-construction-group:v5-curve"
            : forefield == null
            ? "dtc-road-network:tunnel-construction-group:v3-single-station"
            : "dtc-road-network:tunnel-construction-group:v4-forefield")
            .put(binding.worldIdentityRootSha256()).put(chunkPlanRoot)
            .put(physicalPlan.rootSha256()).put(entry.getKey().manifestRootSha256())
            .put(binding.dimension()).put(physicalPlan.routeRevision()).put(station)
            .put(innerStation).put(routeId).put(evidencePolicy.rootSha256()).put(accessBlocks)
            .put(members.size());
         if (forefield != null) {
            hash.put(forefield.rootSha256());
         }
         // Straight stations assume neighbours at station ± 1, so station 0 gets previous -1.
         // Curved stations use the nearest section keys below and above, or -1 when there is none.
         // Seam roots are read only for curves and are empty otherwise.
         int previousStation = curved == null ? station - 1 : previousStation(curved, station);
         int nextStation = curved == null ? station + 1 : nextStation(curved, station);
         String previousSeam = curved != null && previousStation >= 0
            ? curved.seam(previousStation, station).rootSha256() : "";
         String nextSeam = curved != null && nextStation >= 0
            ? curved.seam(station, nextStation).rootSha256() : "";
         if (curved != null) {
            hash.put(curvedSection.shape().name()).put(curvedSection.geometryRootSha256())
               .put(curvedSection.outerBoundaryRootSha256()).put(previousStation)
               .put(previousSeam).put(nextStation).put(nextSeam);
         }
         members.forEach(member -> hash.put(member.x()).put(member.z()));
         hash.put(physicalRoots.size());
         physicalRoots.forEach(hash::put);
         hash.put(accessRoots.size());
         accessRoots.forEach(hash::put);
         String groupRoot = hash.finish();
         drafts.put(entry.getKey(), new StationDraft(entry.getKey(), routeId, station, innerStation,
            accessBlocks, forefield == null ? "" : forefield.rootSha256(), center.x(), center.y(),
            center.z(), ChunkKey.containing(center.x(), center.z()), List.copyOf(members),
            Map.copyOf(local), groupRoot,
            curvedSection == null ? PreparedTunnelPortalConstructionGroup.PartitionShape.STRAIGHT_STATION
               : curvedSection.shape(),
            curvedSection == null ? "" : curvedSection.geometryRootSha256(),
            curvedSection == null ? "" : curvedSection.outerBoundaryRootSha256(),
            previousStation, previousSeam, nextStation, nextSeam));
      }
      HashMap<ChunkKey, List<PreparedTunnelPortalConstructionGroup>> result = new HashMap<>();
      for (StationDraft draft : drafts.values()) {
         StationDraft previous = draft.previousStation() < 0 ? null : drafts.get(new PortalStation(
            draft.key().manifestRootSha256(), draft.previousStation()));
         StationDraft next = draft.nextStation() < 0 ? null : drafts.get(new PortalStation(
            draft.key().manifestRootSha256(), draft.nextStation()));
         boolean curvedDraft = draft.partitionShape()
            != PreparedTunnelPortalConstructionGroup.PartitionShape.STRAIGHT_STATION;
         // Neighbouring drafts must share the route. Curved drafts must find a draft for each
         // neighbour index they name, and none where they name none before them. A station with no
         // previous or no next draft must have a non-zero access length, so chains can only end at
         // portals with access. Consecutive straight centres must differ by one step at the same
         // height; station 5 with station 6 one block away at equal height passes.
         if ((previous != null && !previous.routeId().equals(draft.routeId()))
            || (next != null && !next.routeId().equals(draft.routeId()))
            || (curvedDraft && draft.previousStation() >= 0 && previous == null)
            || (curvedDraft && draft.previousStation() < 0 && previous != null)
            || (curvedDraft && draft.nextStation() >= 0 && next == null)
            || (previous == null && draft.accessBlocks() == 0)
            || (next == null && draft.accessBlocks() == 0)
            || (draft.partitionShape() == PreparedTunnelPortalConstructionGroup.PartitionShape
               .STRAIGHT_STATION && next != null
               && (Math.abs((long)next.centerX() - draft.centerX())
                  + Math.abs((long)next.centerZ() - draft.centerZ()) != 1L
                  || next.centerY() != draft.centerY()))) {
            throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
               "INCOMPLETE_TUNNEL_STATION_CHAIN");
         }
         // Each member chunk gets a group with that chunk's staged cells. Missing neighbours are
         // passed as an empty root and a null centre chunk. Straight and curved drafts use
         // different constructors because only curves carry shape, seam and neighbour index data.
         for (ChunkKey member : draft.members()) {
            PreparedTunnelPortalConstructionGroup group =
               draft.partitionShape()
                  == PreparedTunnelPortalConstructionGroup.PartitionShape.STRAIGHT_STATION
                  ? new PreparedTunnelPortalConstructionGroup(draft.groupRootSha256(),
                     binding.worldIdentityRootSha256(), chunkPlanRoot, physicalPlan.rootSha256(),
                     draft.key().manifestRootSha256(), binding.dimension(),
                     physicalPlan.routeRevision(), draft.station(), draft.innerStation(),
                     draft.accessBlocks(), evidencePolicy.rootSha256(),
                     draft.forefieldRootSha256(), member,
                     draft.members(), draft.local().get(member),
                     previous == null ? "" : previous.groupRootSha256(),
                     previous == null ? null : previous.centerChunk(),
                     next == null ? "" : next.groupRootSha256(),
                     next == null ? null : next.centerChunk())
                  : new PreparedTunnelPortalConstructionGroup(draft.groupRootSha256(),
                     binding.worldIdentityRootSha256(), chunkPlanRoot, physicalPlan.rootSha256(),
                     draft.key().manifestRootSha256(), binding.dimension(),
                     physicalPlan.routeRevision(), draft.station(), draft.innerStation(),
                     draft.accessBlocks(), evidencePolicy.rootSha256(),
                     draft.forefieldRootSha256(), draft.partitionShape(),
                     draft.curveGeometryRootSha256(), draft.outerBoundaryRootSha256(),
                     draft.previousStation(), draft.previousSeamRootSha256(),
                     previous == null ? "" : previous.groupRootSha256(),
                     previous == null ? null : previous.centerChunk(),
                     draft.nextStation(), draft.nextSeamRootSha256(),
                     next == null ? "" : next.groupRootSha256(),
                     next == null ? null : next.centerChunk(), member, draft.members(),
                     draft.local().get(member));
            result.computeIfAbsent(member, ignored -> new ArrayList<>()).add(group);
         }
      }
      return Map.copyOf(result);
   }

   /**
    * Returns only floor claims, sorted by x then z so that list positions follow the row across
    * the tunnel.
    */
   private static ArrayList<PhysicalStructureClaim> floorClaims(List<PhysicalStructureClaim> claims) {
      ArrayList<PhysicalStructureClaim> floor = new ArrayList<>();
      for (PhysicalStructureClaim claim : claims) {
         if (claim.role() == PhysicalStructureRole.TUNNEL_FLOOR) floor.add(claim);
      }
      floor.sort(Comparator.comparing(claim -> new XzCell(claim.write().x(), claim.write().z())));
      return floor;
   }

   /**
    * Requires 13 floor cells at one height in a contiguous straight row, and at least five
    * interior levels. The levels must run without gaps from floor height plus one, and each must
    * cover exactly the floor columns. A floor at y 60 needs interior rows at 61 to 65 or higher,
    * with no level missing.
    */
   private static boolean completeThirteenWideInterior(List<PhysicalStructureClaim> claims) {
      ArrayList<PhysicalStructureClaim> floor = floorClaims(claims);
      if (floor.size() != 13) return false;
      TreeSet<XzCell> columns = new TreeSet<>();
      TreeMap<Integer, TreeSet<XzCell>> bore = new TreeMap<>();
      int y = floor.getFirst().write().y();
      for (PhysicalStructureClaim claim : floor) {
         if (claim.write().y() != y) return false;
         columns.add(new XzCell(claim.write().x(), claim.write().z()));
      }
      if (!contiguousThirteen(columns)) return false;
      for (PhysicalStructureClaim claim : claims) {
         if (claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR) {
            bore.computeIfAbsent(claim.write().y(), ignored -> new TreeSet<>())
               .add(new XzCell(claim.write().x(), claim.write().z()));
         }
      }
      if (bore.size() < 5) return false;
      int expectedY = y + 1;
      for (Map.Entry<Integer, TreeSet<XzCell>> level : bore.entrySet()) {
         if (level.getKey() != expectedY++ || !level.getValue().equals(columns)) return false;
      }
      return true;
   }

   /**
    * Used for access writes, which have no physical role, so only their phase and material role
    * decide the stage.
    */
   private static void addTunnelStageCell(HashMap<YxzCell, PreparedTunnelPortalConstructionGroup.Cell> staged, PreparedBlockWrite write) {
      addTunnelStageCell(staged, write, null);
   }

   /**
    * Surfaces are underbuild. Supports are underbuild when they are tunnel box or forefield
    * foundations or road subgrade, and shell otherwise. Excavations are natural closure and lights
    * are shell. Any other phase aborts. A second cell at the same position aborts as an overlap.
    */
   private static void addTunnelStageCell(
      HashMap<YxzCell, PreparedTunnelPortalConstructionGroup.Cell> staged,
      PreparedBlockWrite write, PhysicalStructureRole physicalRole
   ) {
      PreparedTunnelPortalConstructionGroup.Stage stage = switch (write.phase()) {
         case SURFACE -> PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD;
         case SUPPORT -> physicalRole == PhysicalStructureRole.TUNNEL_BOX_FOUNDATION
               || physicalRole == PhysicalStructureRole.TUNNEL_FORE_FIELD_FOUNDATION
               || write.materialRole() == MaterialRole.ROAD_SUBGRADE
            ? PreparedTunnelPortalConstructionGroup.Stage.UNDERBUILD
            : PreparedTunnelPortalConstructionGroup.Stage.SHELL;
         case EXCAVATE -> PreparedTunnelPortalConstructionGroup.Stage.NATURAL_CLOSURE;
         case LIGHT -> PreparedTunnelPortalConstructionGroup.Stage.SHELL;
         default -> throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
            "UNSUPPORTED_TUNNEL_STAGE_PHASE");
      };
      PreparedTunnelPortalConstructionGroup.Cell cell =
         new PreparedTunnelPortalConstructionGroup.Cell(write.x(), write.y(), write.z(),
            stage, write.materialSlot());
      if (staged.putIfAbsent(new YxzCell(write.x(), write.y(), write.z()), cell) != null) {
         throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
            "OVERLAPPING_TUNNEL_PORTAL_FOOTPRINT");
      }
   }

   /**
    * Hashes the route, position, phase, material role and variant of an access write, but not its
    * material slot.
    */
   private static String tunnelAccessWriteRoot(String routeId, PreparedBlockWrite write) {
      return new CanonicalSha256("dtc-road-network:tunnel-access-final-write:v1")
         .put(routeId).put(write.x()).put(write.y()).put(write.z())
         .put(write.phase().name()).put(write.materialRole().name())
         .put(write.materialVariant().name()).finish();
   }

   /**
    * Collects floor cells (with their material roles), interior cells by height and ring cells.
    * Any floor cell at a different height fails at once. Floor and bore must then pass the same
    * shape rules as an interior before the lane and ring checks run.
    */
   private static boolean completeThirteenWidePortal(List<PhysicalStructureClaim> claims) {
      TreeSet<XzCell> floor = new TreeSet<>();
      TreeMap<XzCell, MaterialRole> floorRoles = new TreeMap<>();
      TreeMap<Integer, TreeSet<XzCell>> boreByY = new TreeMap<>();
      HashSet<YxzCell> ring = new HashSet<>();
      Integer floorY = null;
      for (PhysicalStructureClaim claim : claims) {
         PreparedBlockWrite write = claim.write();
         XzCell xz = new XzCell(write.x(), write.z());
         if (claim.role() == PhysicalStructureRole.TUNNEL_FLOOR) {
            if (floorY != null && floorY != write.y()) return false;
            floorY = write.y();
            floor.add(xz);
            floorRoles.put(xz, write.materialRole());
         } else if (claim.role() == PhysicalStructureRole.TUNNEL_INTERIOR) {
            boreByY.computeIfAbsent(write.y(), ignored -> new TreeSet<>()).add(xz);
         } else if (claim.role() == PhysicalStructureRole.TUNNEL_PORTAL_RING
            || claim.role() == PhysicalStructureRole.TUNNEL_BOX_PORTAL_RING) {
            ring.add(new YxzCell(write.x(), write.y(), write.z()));
         }
      }
      // The || short-circuits, so contiguousThirteen only ever sees a non-empty floor set.
      if (floorY == null || floor.size() != 13 || boreByY.size() < 5 || !contiguousThirteen(floor)) {
         return false;
      }
      // Floor: three footpath cells on each edge, road surface in the middle seven,
      // with a road marking allowed only at the centre cell.
      int lateralIndex = 0;
      for (XzCell xz : floor) {
         MaterialRole role = floorRoles.get(xz);
         if (lateralIndex >= 3 && lateralIndex < 10) {
            if (role != MaterialRole.ROAD_SURFACE
               && !(lateralIndex == 6 && role == MaterialRole.ROAD_MARKING)) return false;
         } else if (role != MaterialRole.ROAD_FOOTPATH
            && role != MaterialRole.ROAD_FOOTPATH_CRACKED
            && role != MaterialRole.ROAD_FOOTPATH_PATCHED) return false;
         lateralIndex++;
      }
      // After this loop expectedY is one above the highest bore level, and that row is used as the
      // roof.
      int expectedY = floorY + 1;
      for (Map.Entry<Integer, TreeSet<XzCell>> level : boreByY.entrySet()) {
         if (level.getKey() != expectedY++ || !level.getValue().equals(floor)) return false;
      }
      // The ring must cover the row below the floor, the roof row, and both side columns between them.
      boolean sameX = floor.first().x() == floor.last().x();
      int crossMin = sameX ? floor.first().z() : floor.first().x();
      int fixed = sameX ? floor.first().x() : floor.first().z();
      int roofY = expectedY;
      // Below-floor and roof rows each cover offsets -1 to 13, which is 15 cells, and the side
      // columns add two cells per height from floor to roof. With floor 60 and bore 61 to 65, the
      // roof is 66 and the ring needs 15 + 15 + 2 × 6 = 42 cells.
      int expectedRingCells = 30 + 2 * (roofY - floorY);
      if (ring.size() != expectedRingCells) return false;
      for (int lateral = -1; lateral <= 13; lateral++) {
         int x = sameX ? fixed : crossMin + lateral;
         int z = sameX ? crossMin + lateral : fixed;
         if (!ring.contains(new YxzCell(x, floorY - 1, z))
            || !ring.contains(new YxzCell(x, roofY, z))) return false;
      }
      for (int y = floorY; y < roofY; y++) {
         for (int lateral : new int[] {-1, 13}) {
            int x = sameX ? fixed : crossMin + lateral;
            int z = sameX ? crossMin + lateral : fixed;
            if (!ring.contains(new YxzCell(x, y, z))) return false;
         }
      }
      return true;
   }

   /**
    * Checks that the cells lie on one line, with exactly one of x or z constant, and that the
    * varying coordinate increases by one each step in sorted order. A single cell fails because
    * both coordinates are constant. The count is not checked here, and callers confirm 13 cells
    * beforehand.
    */
   private static boolean contiguousThirteen(TreeSet<XzCell> cells) {
      XzCell first = cells.first();
      boolean sameX = cells.stream().allMatch(cell -> cell.x() == first.x());
      boolean sameZ = cells.stream().allMatch(cell -> cell.z() == first.z());
      if (sameX == sameZ) return false;
      int previous = Integer.MIN_VALUE;
      for (XzCell cell : cells) {
         int value = sameX ? cell.z() : cell.x();
         if (previous != Integer.MIN_VALUE && value != previous + 1) return false;
         previous = value;
      }
      return true;
   }

   /**
    * Largest section key below the station, or -1 for the first section.
    */
   private static int previousStation(CurvedTunnelGroupGeometry.Result curved, int station) {
      Integer previous = curved.sections().keySet().stream()
         .filter(value -> value < station).max(Integer::compareTo).orElse(null);
      return previous == null ? -1 : previous;
   }

   /**
    * Smallest section key above the station, or -1 for the last section.
    */
   private static int nextStation(CurvedTunnelGroupGeometry.Result curved, int station) {
      Integer next = curved.sections().keySet().stream()
         .filter(value -> value > station).min(Integer::compareTo).orElse(null);
      return next == null ? -1 : next;
   }

   /**
    * Ordered by manifest root and then station, so TreeMap iteration visits each manifest's
    * stations in ascending order.
    */
   private record PortalStation(String manifestRootSha256, int station)
      implements Comparable<PortalStation> {
      @Override public int compareTo(PortalStation other) {
         int byRoot = manifestRootSha256.compareTo(other.manifestRootSha256);
         return byRoot != 0 ? byRoot : Integer.compare(station, other.station);
      }
   }

   /**
    * Ordered by x and then z. This order sorts floor claims and the column sets that
    * contiguousThirteen and the portal lane checks walk through.
    */
   private record XzCell(int x, int z) implements Comparable<XzCell> {
      @Override public int compareTo(XzCell other) {
         int byX = Integer.compare(x, other.x);
         return byX != 0 ? byX : Integer.compare(z, other.z);
      }
   }

   /**
    * Used only as a hash key for position equality, so no ordering is defined.
    */
   private record YxzCell(int x, int y, int z) {
   }

   /**
    * First-pass result for one station. It keeps what the linking pass needs: route, centre and
    * centre chunk for neighbour checks, the group root for neighbours to reference, and the cells
    * of each member chunk.
    */
   private record StationDraft(
      PortalStation key, String routeId, int station, int innerStation, int accessBlocks,
      String forefieldRootSha256, int centerX, int centerY, int centerZ, ChunkKey centerChunk,
      List<ChunkKey> members,
      Map<ChunkKey, ArrayList<PreparedTunnelPortalConstructionGroup.Cell>> local, String groupRootSha256,
      PreparedTunnelPortalConstructionGroup.PartitionShape partitionShape,
      String curveGeometryRootSha256, String outerBoundaryRootSha256,
      int previousStation, String previousSeamRootSha256, int nextStation,
      String nextSeamRootSha256
   ) {
   }

   /**
    * Chunk plan root used when there is no evidence policy. It hashes two fixed numbers, the
    * producer inventory root, the binding root and the limits root.
    */
   static String chunkPlanRoot(
      PreparedChunkWorkAssemblyBinding binding, PreparedChunkWorkAssemblyLimits limits
   ) {
      return new CanonicalSha256("dtc-road-network:prepared-chunk-plan:v1").put(6L).put(1L)
         .put(LocalProtectionProducerInventory.rootSha256())
         .put(binding.rootSha256()).put(limits.rootSha256()).finish();
   }

   /**
    * The whole assembly budget in one sum. For 1 chunk and 4 claims with everything else 0: per
    * chunk is 32 units, claims cost 4 × (12 + 4) = 64, and preflight adds 3, source binding 24 and
    * dimension validation 5, for 128 in total. Negative inputs are argument errors, which assemble
    * reports as an output invariant mismatch.
    */
   static long requiredWorkUnits(
      int chunks, int claims, int physicalChunks, int physicalClaims, int junctionPlans,
      int junctions, int producerVolumes, int manifests, long manifestParts
   ) {
      if (chunks < 0 || claims < 0 || physicalChunks < 0 || physicalClaims < 0
         || junctionPlans < 0 || junctions < 0 || producerVolumes < 0
         || manifests < 0 || manifestParts < 0L) {
         throw new IllegalArgumentException("negative work assembly input");
      }
      // Math.max(2, …) keeps each sort factor at 2 or more even for 0 or 1 items, so small inputs
      // still pay for the sort.
      long manifestSortFactor = Math.multiplyExact(2L, ceilLog2(Math.max(2, manifests)));
      long claimSortFactor = Math.multiplyExact(2L, ceilLog2(Math.max(2, claims)));
      long perChunk = 32L;
      perChunk = Math.addExact(perChunk, Math.multiplyExact(3L, producerVolumes));
      perChunk = Math.addExact(perChunk, Math.multiplyExact(manifests, Math.addExact(4L,
         manifestSortFactor)));
      perChunk = Math.addExact(perChunk, Math.multiplyExact(4L, manifestParts));
      long total = Math.multiplyExact(chunks, perChunk);
      total = Math.addExact(total, Math.multiplyExact(claims, Math.addExact(12L, claimSortFactor)));
      total = Math.addExact(total, Math.multiplyExact(8L, physicalClaims));
      total = Math.addExact(total, preflightWorkUnits(junctionPlans, junctions, manifests));
      total = Math.addExact(total, sourceBindingWorkUnits(manifests));
      total = Math.addExact(total, dimensionValidationWorkUnits(
         chunks, physicalChunks, junctions, manifests));
      total = Math.addExact(total, producerCopyWorkUnits(junctionPlans, junctions, producerVolumes));
      total = Math.addExact(total, Math.multiplyExact((long)chunks, producerVolumes));
      total = Math.addExact(total, manifestIndexWorkUnits(manifests));
      return Math.addExact(total, manifestParts);
   }

   /**
    * 3 plus one unit per plan, junction and manifest. This matches exactly the charges made by
    * assemble and submittedCounts during preflight.
    */
   private static long preflightWorkUnits(int junctionPlans, int junctions, int manifests) {
      if (junctionPlans < 0 || junctions < 0 || manifests < 0) {
         throw new IllegalArgumentException("negative preflight work input");
      }
      return Math.addExact(3L, Math.addExact(Math.addExact((long)junctionPlans, (long)junctions),
         manifests));
   }

   /**
    * 24 plus, per manifest, 3 plus twice the ceiling log2 of the manifest count. For 4 manifests:
    * 24 + 4 × (3 + 4) = 52.
    */
   private static long sourceBindingWorkUnits(int manifests) {
      if (manifests < 0) {
         throw new IllegalArgumentException("negative manifest count");
      }
      long sortFactor = Math.multiplyExact(2L, ceilLog2(Math.max(2, manifests)));
      return Math.addExact(24L, Math.multiplyExact(manifests, Math.addExact(3L, sortFactor)));
   }

   /**
    * 4 plus one unit per core chunk, physical chunk, junction and manifest, matching the items
    * singleDimension compares.
    */
   private static long dimensionValidationWorkUnits(
      int chunks, int physicalChunks, int junctions, int manifests
   ) {
      if (chunks < 0 || physicalChunks < 0 || junctions < 0 || manifests < 0) {
         throw new IllegalArgumentException("negative dimension work input");
      }
      return Math.addExact(4L, Math.addExact(Math.addExact((long)chunks, (long)physicalChunks),
         Math.addExact((long)junctions, (long)manifests)));
   }

   /**
    * One unit per plan and junction walked, plus two per producer volume, covering both the copy
    * and the later immutable copy.
    */
   private static long producerCopyWorkUnits(int junctionPlans, int junctions, int producerVolumes) {
      if (junctionPlans < 0 || junctions < 0 || producerVolumes < 0) {
         throw new IllegalArgumentException("negative producer-copy work input");
      }
      return Math.addExact(Math.addExact((long)junctionPlans, (long)junctions),
         Math.multiplyExact(2L, producerVolumes));
   }

   /**
    * Per manifest, 2 plus the ceiling log2 of the manifest count (at least 1), to pay for
    * inserting into the TreeMap index.
    */
   private static long manifestIndexWorkUnits(int manifests) {
      if (manifests < 0) {
         throw new IllegalArgumentException("negative manifest-index work input");
      }
      return Math.multiplyExact(manifests, Math.addExact(2L, ceilLog2(Math.max(2, manifests))));
   }

   /**
    * Returns the number of bits needed for value - 1. For 5 that is 32 - 29 = 3, for 8 it is also
    * 3, and 1 or less gives 0.
    */
   private static long ceilLog2(int value) {
      if (value <= 1) return 0L;
      return 32 - Integer.numberOfLeadingZeros(value - 1);
   }

   /**
    * Freezes the receipt with the failure, so each receipt is frozen once and no later snapshot is
    * possible.
    */
   private static PreparedChunkWorkAssemblyResult reject(
      PreparedChunkWorkAssemblyFailure failure, String detail, MutableReceipt receipt
   ) {
      PreparedChunkWorkAssemblyReceipt frozen = receipt.freeze(failure);
      return new PreparedChunkWorkAssemblyResult(Optional.empty(), failure, detail, frozen);
   }

   /**
    * Returns the exception without throwing it. Callers write "throw abort(...)", which also works
    * inside switch arms that must yield a value.
    */
   private static Abort abort(PreparedChunkWorkAssemblyFailure failure, String detail) {
      return new Abort(failure, detail);
   }

   /**
    * Keeps the detail short and never empty: a blank message is replaced by the exception's simple
    * class name, and long messages are cut to 512 characters.
    */
   private static String stableMessage(RuntimeException failure) {
      String message = failure.getMessage();
      if (message == null || message.isBlank()) return failure.getClass().getSimpleName();
      return message.length() <= 512 ? message : message.substring(0, 512);
   }

   /**
    * Carries a failure code together with its detail message, so the catch in assemble can build
    * the rejected result without mapping types.
    */
   private static final class Abort extends RuntimeException {
      private static final long serialVersionUID = 1L;
      private final PreparedChunkWorkAssemblyFailure failure;

      private Abort(PreparedChunkWorkAssemblyFailure failure, String detail) {
         super(detail);
         this.failure = Objects.requireNonNull(failure, "failure");
      }
   }

   /**
    * Totals from the preflight walk. They are reused later for budgets, the producer copy check
    * and the final aggregate check.
    */
   private record PreflightCounts(
      int producerVolumes,
      long manifestParts
   ) { }

   /**
    * Work meter and counters for one assemble call. Every charge must stay within the limit and,
    * once a reservation is set, within the reservation. Counters are written directly by the
    * assembler. The receipt can be turned into a final result once, by freeze or seal.
    */
   private static final class MutableReceipt {
      private final int coreChunksSubmitted;
      private final long coreClaimsSubmitted;
      private final int manifestsSubmitted;
      private final String bindingRootSha256;
      private final String limitsRootSha256;
      private final String chunkPlanRootSha256;
      private final long maximumWorkUnits;
      private int coreChunksExamined;
      private int packagesAssembled;
      private long coreClaimsExamined;
      private int producerVolumesSubmitted;
      private int producerVolumesExamined;
      private long projectedVolumes;
      private int manifestsExamined;
      private long manifestPartsSubmitted;
      private long manifestPartsExamined;
      private int physicalCoverageAttempts;
      private int physicalCoverageAccepted;
      private long physicalClaimsBound;
      private int structureProofsIssued;
      private long reservedWorkUnits;
      private long workUnits;
      private String processedPrefixRootSha256;
      private boolean frozen;

      private MutableReceipt(
         int coreChunksSubmitted, int coreClaimsSubmitted, int manifestsSubmitted,
         PreparedChunkWorkAssemblyBinding binding, PreparedChunkWorkAssemblyLimits limits,
         String chunkPlanRootSha256
      ) {
         this.coreChunksSubmitted = coreChunksSubmitted;
         this.coreClaimsSubmitted = coreClaimsSubmitted;
         this.manifestsSubmitted = manifestsSubmitted;
         bindingRootSha256 = binding.rootSha256();
         limitsRootSha256 = limits.rootSha256();
         this.chunkPlanRootSha256 = chunkPlanRootSha256;
         maximumWorkUnits = limits.maxWorkUnits();
         processedPrefixRootSha256 =
            new CanonicalSha256("dtc-road-network:prepared-work-assembly-prefix:v1")
               .put(bindingRootSha256).put(chunkPlanRootSha256).put(0L).finish();
      }

      /**
       * Adds units only if the new total stays within both caps, so a failed charge leaves the
       * total unchanged. For example, with 10 units charged and 14 reserved, a charge of 5 would
       * give 15 and aborts, leaving 10. A reservation of 0 means no reservation has been made yet.
       */
      private void charge(long units) {
         if (units < 0L) {
            throw new ArithmeticException("negative work charge");
         }
         long next = Math.addExact(workUnits, units);
         if (next > maximumWorkUnits
            || (reservedWorkUnits != 0L && next > reservedWorkUnits)) {
            throw abort(PreparedChunkWorkAssemblyFailure.WORK_BUDGET_EXCEEDED,
               "WORK_ASSEMBLY_WORK_BUDGET_EXCEEDED");
         }
         workUnits = next;
      }

      /**
       * A reservation may not fall below units already charged or below an earlier reservation. It
       * is stored before the limit is checked, so a rejected receipt shows the reservation that
       * went over the maximum.
       */
      private void reserve(long units) {
         if (units < 0L) {
            throw new ArithmeticException("negative work reservation");
         }
         if (units < workUnits || units < reservedWorkUnits) {
            throw abort(PreparedChunkWorkAssemblyFailure.OUTPUT_INVARIANT_MISMATCH,
               "WORK_ASSEMBLY_RESERVATION_REGRESSION");
         }
         reservedWorkUnits = units;
         if (units > maximumWorkUnits) {
            throw abort(PreparedChunkWorkAssemblyFailure.WORK_BUDGET_EXCEEDED,
               "WORK_ASSEMBLY_RESERVATION_EXCEEDED");
         }
      }

      /**
       * Snapshot and freeze happen together for the rejection path. A second freeze, or a snapshot
       * after it, throws IllegalStateException.
       */
      private PreparedChunkWorkAssemblyReceipt freeze(PreparedChunkWorkAssemblyFailure outcome) {
         if (frozen) {
            throw new IllegalStateException("work assembly receipt frozen");
         }
         PreparedChunkWorkAssemblyReceipt result = snapshot(outcome);
         frozen = true;
         return result;
      }

      /**
       * Copies every counter and root into an immutable receipt and leaves this object open. The
       * success path therefore snapshots first and seals only after the verified set is built.
       */
      private PreparedChunkWorkAssemblyReceipt snapshot(PreparedChunkWorkAssemblyFailure outcome) {
         if (frozen) {
            throw new IllegalStateException("work assembly receipt frozen");
         }
         return new PreparedChunkWorkAssemblyReceipt(outcome, coreChunksSubmitted,
            coreChunksExamined, packagesAssembled, coreClaimsSubmitted,
            coreClaimsExamined, producerVolumesSubmitted, producerVolumesExamined,
            projectedVolumes, manifestsSubmitted, manifestsExamined,
            manifestPartsSubmitted, manifestPartsExamined, physicalCoverageAttempts,
            physicalCoverageAccepted, physicalClaimsBound, structureProofsIssued, reservedWorkUnits,
            workUnits, 0, 0, 0, 0, bindingRootSha256, limitsRootSha256,
            chunkPlanRootSha256, processedPrefixRootSha256);
      }

      /**
       * Closes the receipt after a successful snapshot, so it cannot be snapshotted or frozen
       * again.
       */
      private void seal() {
         if (frozen) {
            throw new IllegalStateException("work assembly receipt frozen");
         }
         frozen = true;
      }
   }
}
