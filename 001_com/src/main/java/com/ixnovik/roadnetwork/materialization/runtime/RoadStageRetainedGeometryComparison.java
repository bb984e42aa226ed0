/*
 * Checks that every route kept from one evidence stage to the next has unchanged plans, height
 * data, structure runs, corridors, turns, driveability and per-chunk written geometry. A Check is
 * built from a prepared comparison. Its constructor orders the current bundles plus the candidate
 * as stages and compares the metadata of each adjacent pair. accept then takes one chunk's
 * snapshots at a time, and finish folds the state into an immutable Result. Every step is charged
 * against a work budget, and a failure unwinds through Stop once the outcome is recorded. compare
 * runs this loop over all chunks.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfaceClaim;
import com.ixnovik.roadnetwork.materialization.DecodedRouteSurfaceBundle;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.coverage.PhysicalStructureWriteCoverageBinding;
import com.ixnovik.roadnetwork.materialization.coverage.SourceManifestSliceRef;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleDriveabilitySet;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleTurnProfileSet;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorSetIndexEntry;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleTurnDescriptor;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.structure.StructureKind;
import com.ixnovik.roadnetwork.structure.StructureManifest;
import com.ixnovik.roadnetwork.structure.StructurePart;
import com.ixnovik.roadnetwork.structure.StructureRouteGeometryBinding;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureClaim;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureRole;
import com.ixnovik.roadnetwork.structure.physical.TunnelPortalForefield;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

/**
 * Compares the retained route geometry of consecutive evidence stages. A result never authorizes
 * an append or a world write.
 */
final class RoadStageRetainedGeometryComparison {

  private RoadStageRetainedGeometryComparison() {}

  /**
   * MATCHED means no difference was found and REJECTED means a retained geometry fact differs.
   * UNPROVEN means equality could not be shown: a chunk was not read, the budget ran out, or only
   * a turn sweep hash or the forefield rows differ.
   */
  enum Outcome {
    MATCHED,
    REJECTED,
    UNPROVEN
  }

  /**
   * NONE pairs only with MATCHED, because note always replaces the outcome and the code together
   * and is never passed NONE.
   */
  enum Reason {
    NONE,
    INPUT_BINDING,
    INCOMPLETE_ARCHIVES,
    DUPLICATE_CHUNK,
    WORK_LIMIT,
    ARCHIVE_READ,
    ROUTE_OR_HEIGHT_CHANGED,
    STRUCTURE_CHANGED,
    PHYSICAL_CLAIMS_CHANGED,
    SURFACE_CHANGED,
    CORRIDOR_CHANGED,
    TURN_CHANGED,
    TURN_SOURCE_UNPROVEN,
    FOREFIELD_CHANGED,
    FOREFIELD_SOURCE_UNPROVEN,
    DRIVEABILITY_CHANGED
  }

  /**
   * Immutable snapshot of a finished Check, keeping the prepared comparison it was built from.
   */
  static final class Result {
    private final RoadStageChunkDeltaComparison.PreparedComparison input;
    private final Outcome outcome;
    private final Reason reason;
    private final String detail;
    private final int chunksCompared;
    /**
     * Work units used before the comparison finished or stopped; this never exceeds the limit the
     * Check began with.
     */
    private final long work;

    private Result(RoadStageChunkDeltaComparison.PreparedComparison input, Outcome outcome,
        Reason reason, String detail, int chunksCompared, long work) {
      this.input = input;
      this.outcome = outcome;
      this.reason = reason;
      this.detail = detail;
      this.chunksCompared = chunksCompared;
      this.work = work;
    }

    Outcome outcome() {
      return outcome;
    }

    Reason reason() {
      return reason;
    }

    String detail() {
      return detail;
    }

    int chunksCompared() {
      return chunksCompared;
    }

    long workUnits() {
      return work;
    }

    /**
     * Uses reference equality, so an equal but distinct PreparedComparison does not count as
     * bound.
     */
    boolean boundTo(RoadStageChunkDeltaComparison.PreparedComparison other) {
      return input == other;
    }

    boolean matched() {
      return outcome == Outcome.MATCHED;
    }

    boolean authorizesAppend() {
      return false;
    }

    boolean authorizesWorldWrite() {
      return false;
    }
  }

  /**
   * Uses the largest budget the Check constructor accepts, 32,000,000 units.
   */
  static Check begin(RoadStageChunkDeltaComparison.PreparedComparison prepared) {
    return begin(prepared, 32_000_000L);
  }

  /**
   * Metadata comparison runs inside this call, so the returned Check may already be REJECTED or
   * out of budget before any chunk is accepted.
   */
  static Check begin(RoadStageChunkDeltaComparison.PreparedComparison prepared, long workUnits) {
    return new Check(prepared, workUnits);
  }

  /**
   * A TreeSet copy visits chunks in ChunkKey order, so the chunk named in a rejection does not
   * depend on the iteration order of prepared.chunks(). Reading stops as soon as the Check is
   * stopped.
   */
  static Result compare(RoadStageChunkDeltaComparison.PreparedComparison prepared) {
    Check check = begin(prepared);
    try {
      for (ChunkKey key : new TreeSet<>(prepared.chunks())) {
        if (check.stopped()) {
          break;
        }
        check.accept(prepared.readChunk(key));
      }
    } catch (IOException | RuntimeException exception) {
      check.note(Outcome.UNPROVEN, Reason.ARCHIVE_READ,
          exception.getClass().getSimpleName());
    }
    return check.finish();
  }

  /**
   * Holds a mutable outcome that only note changes. Once finish has built a Result, further accept
   * calls throw.
   */
  static final class Check {
    private final RoadStageChunkDeltaComparison.PreparedComparison prepared;
    /**
     * Current bundles in order, then the candidate. Index i here lines up with index i of each
     * chunk's snapshot list.
     */
    private final List<ReopenedNativeEvidenceBundle> stages;
    /**
     * One Pair per adjacent stage pair, so n stages yield n - 1 pairs; pair i compares stage i
     * with stage i + 1.
     */
    private final List<Pair> pairs = new ArrayList<>();
    /**
     * Chunks already accepted. This set rejects a repeated chunk and, in finish, shows whether
     * every required chunk was compared.
     */
    private final Set<ChunkKey> seen = new HashSet<>();
    private final long limit;
    private long work;
    private Outcome outcome = Outcome.MATCHED;
    private Reason reason = Reason.NONE;
    private String detail = "";
    private Result finished;

    private Check(RoadStageChunkDeltaComparison.PreparedComparison prepared, long workUnits) {
      this.prepared = Objects.requireNonNull(prepared, "prepared");
      // Example: begin(prepared, 0) and begin(prepared, 40_000_000L) both throw here, before any
      // stage is read.
      if (workUnits < 1L || workUnits > 32_000_000L) {
        throw new IllegalArgumentException("INVALID_RETAINED_GEOMETRY_WORK_LIMIT");
      }
      this.limit = workUnits;
      ArrayList<ReopenedNativeEvidenceBundle> values = new ArrayList<>(
          prepared.current().bundles());
      values.add(prepared.candidate());
      this.stages = List.copyOf(values);
      // Stop is thrown only after a rejection or an exhausted budget, so swallowing it still
      // leaves the Check stopped and accept returns early.
      try {
        for (int index = 1; index < stages.size(); index++) {
          Pair pair = new Pair(stages.get(index - 1), stages.get(index));
          pairs.add(pair);
          compareMetadata(pair);
        }
      } catch (Stop ignored) {
        // The top-level outcome has already been recorded.
      }
    }

    /**
     * Rejects inputs bound to another comparison or stage list, a short snapshot list, or a chunk
     * outside the required set. It then compares each stage pair's retained surface and physical
     * geometry for the chunk.
     */
    void accept(RoadStageChunkDeltaComparison.ChunkInputs inputs) {
      if (finished != null) {
        throw new IllegalStateException("COMPARISON_ALREADY_FINISHED");
      }
      if (stopped()) {
        return;
      }
      try {
        // A null inputs short-circuits to false and is rejected as INPUT_BINDING. The snapshot
        // size check keeps get(index + 1) below in range.
        require(inputs != null && inputs.prepared() == prepared
                && inputs.stages().equals(stages)
                && inputs.snapshots().size() == stages.size()
                && prepared.chunks().contains(inputs.chunk()), Reason.INPUT_BINDING,
            "chunk source");
        // Runs after the binding check, so only chunks known to belong here are marked seen.
        require(seen.add(inputs.chunk()), Reason.DUPLICATE_CHUNK, inputs.chunk().toString());
        charge(1L);
        for (int index = 0; index < pairs.size(); index++) {
          Pair pair = pairs.get(index);
          // An empty Optional becomes null, and null gives an empty set. So a chunk absent in both
          // stages matches, and a chunk present in only one stage matches only if it holds no
          // retained claims.
          var older = inputs.snapshots().get(index).orElse(null);
          var newer = inputs.snapshots().get(index + 1).orElse(null);
          // The detail names the newer stage of the pair. With two current bundles and a
          // candidate, a difference between the second bundle and the candidate reports stage=2.
          require(surface(older, pair.routes).equals(surface(newer, pair.routes)),
              Reason.SURFACE_CHANGED, "stage=" + (index + 1)
                  + " chunk=" + inputs.chunk());
          // Each stage's claims are resolved against that stage's own manifest map, because
          // manifest hashes may differ between stages while the run key stays equal.
          require(physical(older, pair.oldManifests, pair.routes).equals(
              physical(newer, pair.newManifests, pair.routes)),
              Reason.PHYSICAL_CLAIMS_CHANGED, "stage=" + (index + 1)
                  + " chunk=" + inputs.chunk());
        }
      } catch (Stop ignored) {
        // The top-level outcome has already been recorded.
      }
    }

    /**
     * Repeated calls return the same Result. Coverage is checked only while still MATCHED: 3
     * required chunks with 2 accepted becomes UNPROVEN with detail compared=2 required=3. An
     * earlier reason is kept.
     */
    Result finish() {
      if (finished == null) {
        if (outcome == Outcome.MATCHED && !seen.equals(prepared.chunks())) {
          note(Outcome.UNPROVEN, Reason.INCOMPLETE_ARCHIVES,
              "compared=" + seen.size() + " required=" + prepared.chunks().size());
        }
        finished = new Result(prepared, outcome, reason, detail, seen.size(), work);
      }
      return finished;
    }

    /**
     * Only a rejection or an exhausted budget halts work. Other UNPROVEN reasons let comparison
     * continue, so a later difference can still reject.
     */
    private boolean stopped() {
      return outcome == Outcome.REJECTED || reason == Reason.WORK_LIMIT;
    }

    private void charge(long units) {
      // Checks against the remaining budget instead of adding first, so work + units cannot
      // overflow. Example: limit 10 with work 8 leaves 2, so charging 3 records WORK_LIMIT and
      // adds nothing, while charging 2 reaches exactly 10.
      if (units < 0L || units > limit - work) {
        note(Outcome.UNPROVEN, Reason.WORK_LIMIT, "limit=" + limit);
        throw new Stop();
      }
      work += units;
    }

    /**
     * Records REJECTED with this reason and detail, then unwinds to the Stop catch in the
     * constructor or accept.
     */
    private void require(boolean condition, Reason value, String fact) {
      if (!condition) {
        note(Outcome.REJECTED, value, fact);
        throw new Stop();
      }
    }

    /**
     * A recorded REJECTED is final and MATCHED is replaced by anything. REJECTED or WORK_LIMIT
     * replaces an earlier UNPROVEN. Any later UNPROVEN keeps the first reason and detail.
     */
    private void note(Outcome value, Reason code, String fact) {
      if (outcome == Outcome.REJECTED) {
        return;
      }
      if (outcome == Outcome.MATCHED || value == Outcome.REJECTED
          || code == Reason.WORK_LIMIT) {
        outcome = value;
        reason = code;
        detail = fact;
      }
    }

    /**
     * Only routes present in the older stage enter pair.routes. A route dropped or replanned by
     * the newer stage is rejected, while a route added by it is outside every later check.
     */
    private void compareMetadata(Pair pair) {
      ReopenedNativeEvidenceBundle oldStage = pair.before;
      ReopenedNativeEvidenceBundle newStage = pair.after;
      Map<String, String> newPlans = new HashMap<>();
      for (EngineeredRoute route : newStage.baseBundle().engineeredNetwork().routes()) {
        charge(1L + route.segments().size());
        newPlans.put(route.edgeId(), route.canonicalToken());
      }
      for (EngineeredRoute route : oldStage.baseBundle().engineeredNetwork().routes()) {
        charge(1L + route.segments().size());
        String routeId = route.edgeId();
        pair.routes.add(routeId);
        DecodedRouteSurfaceBundle.RouteHeightData oldData =
            oldStage.routeSurface().route(routeId);
        charge(oldData == null ? 1L : oldData.stations().size());
        // The older route must exist in the newer plan with the same canonical token, and its
        // height data must be present and equal in both stages.
        require(route.canonicalToken().equals(newPlans.get(routeId)) && oldData != null
                && oldData.equals(newStage.routeSurface().route(routeId)),
            Reason.ROUTE_OR_HEIGHT_CHANGED, routeId);
      }
      // Both stages are mapped with the older stage's route set.
      mapManifests(oldStage, pair.routes, pair.oldManifests);
      mapManifests(newStage, pair.routes, pair.newManifests);
      Map<StructureKey, ManifestShape> oldShapes = byKey(pair.oldManifests);
      Map<StructureKey, ManifestShape> newShapes = byKey(pair.newManifests);
      // Runs are keyed by route, first and last segment ordinal, and kind. The run sets must match
      // before geometry is compared run by run.
      require(oldShapes.keySet().equals(newShapes.keySet()), Reason.STRUCTURE_CHANGED, "runs");
      for (var entry : oldShapes.entrySet()) {
        ManifestShape oldShape = entry.getValue();
        ManifestShape newShape = newShapes.get(entry.getKey());
        // newShapes.get cannot return null here, since the key sets were just required to be
        // equal.
        charge((long) oldShape.manifest.partCount() + newShape.manifest.partCount());
        // Neither helper compares manifest hashes or revisions, so a re-hashed manifest with
        // unchanged geometry still matches.
        require(sameBindingGeometry(oldShape.binding, newShape.binding)
                && sameManifestGeometry(oldShape.manifest, newShape.manifest),
            Reason.STRUCTURE_CHANGED, entry.getKey().toString());
      }

      // Sorted order makes the first reported route stable.
      for (String routeId : new TreeSet<>(pair.routes)) {
        charge(1L);
        Optional<VehicleCorridorSetIndexEntry> oldCorridor = oldStage.corridors()
            .entry(routeId);
        Optional<VehicleCorridorSetIndexEntry> newCorridor = newStage.corridors()
            .entry(routeId);
        require(oldCorridor.isPresent() == newCorridor.isPresent(),
            Reason.CORRIDOR_CHANGED, routeId);
        if (oldCorridor.isPresent()) {
          VehicleCorridorSetIndexEntry oldValue = oldCorridor.orElseThrow();
          VehicleCorridorSetIndexEntry newValue = newCorridor.orElseThrow();
          // Corridors are compared by schema version, counts and evidence root hash rather than by
          // decoded contents.
          require(oldValue.preparedSchemaVersion() == newValue.preparedSchemaVersion()
                  && oldValue.stationCount() == newValue.stationCount()
                  && oldValue.claimCount() == newValue.claimCount()
                  && oldValue.preparedEvidenceRootSha256().equals(
                      newValue.preparedEvidenceRootSha256()),
              Reason.CORRIDOR_CHANGED, routeId);
        }
        compareTurns(pair, routeId);
        compareDrive(pair, routeId);
      }
      compareForefields(pair);
    }

    /**
     * A profile must exist in both stages or in neither. When both exist, the stage-wide limits,
     * policy hash and turn count must be equal, and turns are compared by position.
     */
    private void compareTurns(Pair pair, String routeId) {
      ReopenedNativeEvidenceBundle oldStage = pair.before;
      ReopenedNativeEvidenceBundle newStage = pair.after;
      var oldProfile = oldStage.turns().profile(routeId);
      var newProfile = newStage.turns().profile(routeId);
      require(oldProfile.isPresent() == newProfile.isPresent(),
          Reason.TURN_CHANGED, routeId);
      if (oldProfile.isEmpty()) {
        return;
      }
      DecodedVehicleTurnProfileSet.Profile oldValue = oldProfile.orElseThrow();
      DecodedVehicleTurnProfileSet.Profile newValue = newProfile.orElseThrow();
      require(oldStage.turns().limits().equals(newStage.turns().limits()),
          Reason.TURN_CHANGED, routeId + " aggregateLimits before="
              + oldStage.turns().limits() + " after="
              + newStage.turns().limits());
      require(oldStage.turns().policy().rootSha256().equals(
              newStage.turns().policy().rootSha256()),
          Reason.TURN_CHANGED, routeId + " policy");
      require(oldValue.turns().size() == newValue.turns().size(),
          Reason.TURN_CHANGED, routeId + " count before=" + oldValue.turns().size()
              + " after=" + newValue.turns().size());
      for (int index = 0; index < oldValue.turns().size(); index++) {
        charge(1L);
        VehicleTurnDescriptor oldTurn = oldValue.turns().get(index);
        VehicleTurnDescriptor newTurn = newValue.turns().get(index);
        // Any geometry difference rejects with both descriptors in the detail. A sweep hash
        // difference on equal geometry only records UNPROVEN, and the loop goes on.
        Outcome result = compareTurn(oldTurn, newTurn);
        require(result != Outcome.REJECTED, Reason.TURN_CHANGED,
            routeId + " turn=" + index + " before=" + oldTurn
                + " after=" + newTurn);
        if (result == Outcome.UNPROVEN) {
          note(Outcome.UNPROVEN, Reason.TURN_SOURCE_UNPROVEN,
              routeId + " turn=" + index);
        }
      }
    }

    /**
     * Presence must agree. When a proof exists, the stage-wide limits and the proof's direction,
     * counts, top half Y range and policy hash must all be equal.
     */
    private void compareDrive(Pair pair, String routeId) {
      ReopenedNativeEvidenceBundle oldStage = pair.before;
      ReopenedNativeEvidenceBundle newStage = pair.after;
      var oldDrive = oldStage.driveability().proof(routeId);
      var newDrive = newStage.driveability().proof(routeId);
      require(oldDrive.isPresent() == newDrive.isPresent(),
          Reason.DRIVEABILITY_CHANGED, routeId);
      if (oldDrive.isEmpty()) {
        return;
      }
      DecodedVehicleDriveabilitySet.Proof oldValue = oldDrive.orElseThrow();
      DecodedVehicleDriveabilitySet.Proof newValue = newDrive.orElseThrow();
      require(oldStage.driveability().limits().equals(newStage.driveability().limits()),
          Reason.DRIVEABILITY_CHANGED, routeId + " aggregateLimits before="
              + oldStage.driveability().limits() + " after="
              + newStage.driveability().limits());
      require(oldValue.direction() == newValue.direction()
              && oldValue.turnCount() == newValue.turnCount()
              && oldValue.stationCount() == newValue.stationCount()
              && oldValue.claimCount() == newValue.claimCount()
              && oldValue.minimumTopHalfY() == newValue.minimumTopHalfY()
              && oldValue.maximumTopHalfY() == newValue.maximumTopHalfY()
              && oldValue.policyRootSha256().equals(newValue.policyRootSha256()),
          Reason.DRIVEABILITY_CHANGED, routeId);
    }

    /**
     * Forefields are filtered to retained routes. A different count rejects, while equal counts
     * with different rows or row order only record UNPROVEN.
     */
    private void compareForefields(Pair pair) {
      List<TunnelPortalForefield> oldForefields = pair.before.physicalPlan()
          .portalForefields().stream()
          .filter(value -> pair.routes.contains(value.routeId())).toList();
      List<TunnelPortalForefield> newForefields = pair.after.physicalPlan()
          .portalForefields().stream()
          .filter(value -> pair.routes.contains(value.routeId())).toList();
      require(oldForefields.size() == newForefields.size(),
          Reason.FOREFIELD_CHANGED, "count");
      if (!oldForefields.equals(newForefields)) {
        note(Outcome.UNPROVEN, Reason.FOREFIELD_SOURCE_UNPROVEN, "portal rows");
      }
      charge((long) oldForefields.size() + newForefields.size());
    }

    /**
     * Pairs each manifest of a retained route with exactly one binding and stores the pair in
     * destination under the manifest root hash. Every such manifest must end up bound.
     */
    private void mapManifests(ReopenedNativeEvidenceBundle stage, Set<String> routes,
        Map<String, ManifestShape> destination) {
      Map<String, StructureManifest> manifests = new HashMap<>();
      for (StructureManifest manifest : stage.baseBundle().structureManifests()) {
        charge(1L);
        if (routes.contains(manifest.routeId())) {
          manifests.put(manifest.rootSha256(), manifest);
        }
      }
      for (StructureRouteGeometryBinding binding : stage.baseBundle()
          .structureRouteGeometry().bindings()) {
        charge(1L);
        if (!routes.contains(binding.routeId())) {
          continue;
        }
        // Removing rather than reading means a second binding to the same manifest finds null and
        // is rejected.
        StructureManifest manifest = manifests.remove(binding.manifestRootSha256());
        // The manifest's revision must equal the stage manifest's revision. The binding must agree
        // with the manifest on revision, route, kind, dimension and part count.
        require(manifest != null
                && manifest.routeRevision() == stage.baseBundle()
                .manifest().revision()
                && binding.routeRevision() == manifest.routeRevision()
                && binding.routeId().equals(manifest.routeId())
                && binding.kind() == manifest.kind()
                && binding.dimension().equals(manifest.dimension())
                && binding.partCount() == manifest.partCount(),
            Reason.STRUCTURE_CHANGED, "manifest binding");
        require(destination.put(binding.manifestRootSha256(),
                new ManifestShape(binding, manifest)) == null,
            Reason.STRUCTURE_CHANGED, "duplicate manifest");
      }
      // Manifests left here had no binding on a retained route.
      require(manifests.isEmpty(), Reason.STRUCTURE_CHANGED, "unbound manifest");
    }

    /**
     * Re-keys shapes by run. Two manifests of one stage with the same route, segment range and
     * kind are rejected as ambiguous.
     */
    private Map<StructureKey, ManifestShape> byKey(Map<String, ManifestShape> manifests) {
      Map<StructureKey, ManifestShape> result = new HashMap<>();
      for (ManifestShape shape : manifests.values()) {
        require(result.put(shape.key, shape) == null,
            Reason.STRUCTURE_CHANGED, "ambiguous run");
      }
      return result;
    }

    /**
     * Keeps the writes that touch at least one retained route, each with only its retained route
     * ids in their original order. A set makes the comparison order-free and merges equal claims.
     */
    private Set<SurfaceGeometry> surface(
        RoadStageChunkDeltaComparison.StageChunkSnapshot snapshot, Set<String> routes) {
      Set<SurfaceGeometry> result = new HashSet<>();
      if (snapshot == null) {
        return result;
      }
      for (CompiledRouteSurfaceClaim claim : snapshot.surfaceClaims().values()) {
        charge(1L + claim.routeIds().size());
        List<String> retained = claim.routeIds().stream()
            .filter(routes::contains).toList();
        if (!retained.isEmpty()) {
          result.add(new SurfaceGeometry(claim.write(), retained, claim.vehicleCapable()));
        }
      }
      return result;
    }

    /**
     * Builds rows from the chunk's verified physical-coverage bindings on retained routes. Rows
     * hold the run key instead of the manifest hash, so equal geometry matches across stages even
     * when hashes differ. A snapshot without a physical proof yields an empty set.
     */
    private Set<PhysicalGeometry> physical(
        RoadStageChunkDeltaComparison.StageChunkSnapshot snapshot,
        Map<String, ManifestShape> manifests, Set<String> routes) {
      Set<PhysicalGeometry> result = new HashSet<>();
      if (snapshot == null) {
        return result;
      }
      Optional<VerifiedPhysicalStructureSlice> physicalProof = snapshot.work().slice()
          .structureProof().physicalCoverage();
      if (physicalProof.isEmpty()) {
        return result;
      }
      // Caches each manifest's parts per source chunk, so they are charged and copied once per
      // manifest and chunk in this call.
      Map<String, Map<ChunkKey, Set<StructurePart>>> partsByManifest = new HashMap<>();
      for (PhysicalStructureWriteCoverageBinding value : physicalProof.orElseThrow().bindings()) {
        charge(1L);
        PhysicalStructureClaim claim = value.claim();
        if (!routes.contains(claim.routeId())) {
          continue;
        }
        ManifestShape shape = manifests.get(claim.manifestRootSha256());
        // A claim whose manifest was not mapped for this stage rejects the whole comparison.
        require(shape != null, Reason.PHYSICAL_CLAIMS_CHANGED, "unmapped manifest");
        SourceManifestSliceRef ref = value.sourceSlice();
        StructureManifest manifest = shape.manifest;
        Map<ChunkKey, Set<StructurePart>> sourceChunks = partsByManifest.computeIfAbsent(
            manifest.rootSha256(), ignored -> new HashMap<>());
        Set<StructurePart> sourceParts = sourceChunks.get(ref.sourceChunk());
        if (sourceParts == null) {
          charge(manifest.partsForChunk(ref.sourceChunk()).size());
          sourceParts = Set.copyOf(manifest.partsForChunk(ref.sourceChunk()));
          sourceChunks.put(ref.sourceChunk(), sourceParts);
        }
        // The slice must name the same manifest, revision, route, kind and dimension. Its part
        // count must equal the cached set's size, its slice hash must equal the manifest's hash
        // for that chunk, and the claimed part must be in that set.
        require(ref.manifestRootSha256().equals(manifest.rootSha256())
                && ref.routeRevision() == manifest.routeRevision()
                && ref.routeId().equals(manifest.routeId())
                && ref.structureKind() == manifest.kind()
                && ref.dimension().equals(manifest.dimension())
                && ref.sourcePartCount() == sourceParts.size()
                && manifest.chunkSha256(ref.sourceChunk())
                .filter(ref.sliceRootSha256()::equals).isPresent()
                && sourceParts.contains(value.sourcePart()),
            Reason.PHYSICAL_CLAIMS_CHANGED, "source part");
        // add returns false when an equal row is already present, which rejects as a duplicate
        // claim.
        require(result.add(new PhysicalGeometry(shape.key, claim.write(),
                claim.structureStation(), claim.role(), claim.sourceGroupId(),
                claim.vehicleCapable(), value.sourcePart(), ref.sourceChunk(),
                ref.sourcePartCount())), Reason.PHYSICAL_CLAIMS_CHANGED,
            "duplicate claim");
      }
      return result;
    }
  }

  /**
   * Compares geometry only: schema version, route, kind, dimension, part count, the chunk set and
   * each chunk's parts. Root hashes and revisions are ignored.
   */
  static boolean sameManifestGeometry(StructureManifest left, StructureManifest right) {
    if (left.schemaVersion() != right.schemaVersion()
        || !left.routeId().equals(right.routeId())
        || left.kind() != right.kind()
        || !left.dimension().equals(right.dimension())
        || left.partCount() != right.partCount()
        || !left.chunkKeys().equals(right.chunkKeys())) {
      return false;
    }
    for (ChunkKey key : left.chunkKeys()) {
      if (!left.partsForChunk(key).equals(right.partsForChunk(key))) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares the run key and alignment facts, leaving out routeRevision and the manifest hash.
   */
  static boolean sameBindingGeometry(StructureRouteGeometryBinding left,
      StructureRouteGeometryBinding right) {
    return key(left).equals(key(right))
        && left.dimension().equals(right.dimension())
        && left.engineeredRouteSha256().equals(right.engineeredRouteSha256())
        && left.structuralSegmentIds().equals(right.structuralSegmentIds())
        && left.alignmentStart().equals(right.alignmentStart())
        && left.alignmentEnd().equals(right.alignmentEnd())
        && left.alignmentStations() == right.alignmentStations()
        && left.partCount() == right.partCount();
  }

  /**
   * Compares every turn field except the sweep hash, which compareTurn treats separately.
   */
  static boolean sameTurnGeometry(VehicleTurnDescriptor left,
      VehicleTurnDescriptor right) {
    return left.routeId().equals(right.routeId())
        && left.centerOrdinal() == right.centerOrdinal()
        && left.incomingDirection() == right.incomingDirection()
        && left.outgoingDirection() == right.outgoingDirection()
        && left.radiusBlocks() == right.radiusBlocks()
        && left.topHalfY() == right.topHalfY()
        && left.sweepCellCount() == right.sweepCellCount();
  }

  /**
   * Equal geometry and equal sweep hashes give MATCHED, and equal geometry with different hashes
   * gives UNPROVEN. Any geometry difference gives REJECTED whatever the hashes.
   */
  static Outcome compareTurn(VehicleTurnDescriptor left, VehicleTurnDescriptor right) {
    if (!sameTurnGeometry(left, right)) {
      return Outcome.REJECTED;
    }
    return left.sweepRootSha256().equals(right.sweepRootSha256())
        ? Outcome.MATCHED : Outcome.UNPROVEN;
  }

  private static StructureKey key(StructureRouteGeometryBinding binding) {
    return new StructureKey(binding.routeId(), binding.firstSegmentOrdinal(),
        binding.lastSegmentOrdinal(), binding.kind());
  }

  private record StructureKey(String route, int firstSegment, int lastSegment,
      StructureKind kind) {}

  /**
   * retainedRoutes keeps list order, so the same routes in another order count as a different
   * claim.
   */
  private record SurfaceGeometry(PreparedBlockWrite write,
      List<String> retainedRoutes, boolean vehicle) {}

  private record PhysicalGeometry(StructureKey structure,
      PreparedBlockWrite write, int station,
      PhysicalStructureRole role, String group, boolean vehicle, StructurePart source,
      ChunkKey sourceChunk, int sourceCount) {}

  private static final class ManifestShape {
    final StructureRouteGeometryBinding binding;
    final StructureManifest manifest;
    final StructureKey key;

    ManifestShape(StructureRouteGeometryBinding binding, StructureManifest manifest) {
      this.binding = binding;
      this.manifest = manifest;
      this.key = key(binding);
    }
  }

  /**
   * compareMetadata fills routes, which accept then reads. The manifest maps hold the older and
   * newer stage's shapes under the manifest root hash.
   */
  private static final class Pair {
    final ReopenedNativeEvidenceBundle before;
    final ReopenedNativeEvidenceBundle after;
    final Set<String> routes = new HashSet<>();
    final Map<String, ManifestShape> oldManifests = new HashMap<>();
    final Map<String, ManifestShape> newManifests = new HashMap<>();

    Pair(ReopenedNativeEvidenceBundle before, ReopenedNativeEvidenceBundle after) {
      this.before = before;
      this.after = after;
    }
  }

  /**
   * A control-flow exception with no message, cause, suppression or stack trace. It is caught in
   * the constructor and accept, so it never leaves a Check.
   */
  private static final class Stop extends RuntimeException {
    Stop() {
      super(null, null, false, false);
    }
  }
}
