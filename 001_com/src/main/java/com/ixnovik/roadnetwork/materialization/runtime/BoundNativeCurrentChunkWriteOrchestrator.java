/*
 * Guards and runs writes of a bound road plan into one live server chunk, turning each failed
 * check into a distinct outcome. execute walks a fixed chain: the binding must be current, the
 * demand slice must resolve and be issued for the package, the reopened native demand must match
 * it, and a gateway publication must exist. It then captures native evidence and revalidates it,
 * and only inside the revalidation callback claims admission and calls
 * CurrentChunkWriteExecutor.apply. executeV4 is a single guard in front of applyV4. Failures and
 * diagnostics are logged once per phase and reason through static budgets shared by every call.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.gateway.v4.V4FirstConnectionPlan;
import com.ixnovik.roadnetwork.materialization.AuthorizedChunkWork;
import com.ixnovik.roadnetwork.materialization.ChunkMaterializationContext;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.structure.physical.evidence.ReopenedNativeCurrentChunkDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceCaptor;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

final class BoundNativeCurrentChunkWriteOrchestrator {
  private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();
  /**
   * Both budgets are static, so they are shared across all chunks and calls; once a budget holds
   * its limit of distinct keys (16 here, 256 for diagnostics), no new key is logged again.
   */
  private static final FailureLogBudget FAILURE_LOGS = new FailureLogBudget();
  private static final FailureLogBudget DIAGNOSTIC_LOGS = new FailureLogBudget(256);

  private BoundNativeCurrentChunkWriteOrchestrator() {}

  /**
   * The first seven values are produced by checks in this class; the last four pass an executor
   * outcome through unchanged.
   */
  enum Outcome {
    NATIVE_BUNDLE_UNAVAILABLE,
    REJECTED_DEMAND_BINDING,
    REJECTED_REOPENED_DEMAND,
    REJECTED_WORLD_AUTHORITY,
    REJECTED_NATIVE_CAPTURE,
    REJECTED_NATIVE_REVALIDATION,
    REJECTED_EXECUTOR,
    STAGE_COMMITTED_PENDING,
    STAGE_WAITING,
    JOURNAL_TARGETS_RECHECK,
    APPLIED_RECHECK_UNCOMMITTED
  }

  record Result(
      Outcome outcome,
      int writesAttempted,
      CurrentChunkWriteExecutor.OwnershipObstruction obstruction) {
    /**
     * The invariant is 0 to 4096 attempted writes, with an obstruction allowed only on
     * REJECTED_EXECUTOR with zero writes; for example (STAGE_WAITING, 3, obstruction) throws.
     */
    Result {
      outcome = Objects.requireNonNull(outcome, "outcome");
      if (writesAttempted < 0
          || writesAttempted > 4096
          || (obstruction != null
              && !(outcome == Outcome.REJECTED_EXECUTOR && writesAttempted == 0))) {
        throw new IllegalArgumentException("INVALID_BOUND_NATIVE_WRITE_RESULT");
      }
    }

    Result(Outcome outcome, int writesAttempted) {
      this(outcome, writesAttempted, null);
    }
  }

  /**
   * The checks short-circuit in order, so later ones can assume non-null arguments; it must run on
   * the server thread, and the marker must equal both the binding's marker for this chunk key and
   * the pending attachment. Any failure returns REJECTED_LIVE_BINDING with zero counts and an
   * empty list.
   */
  static CurrentChunkWriteExecutor.V4Result executeV4(
      V4RoadRuntimePlanBinding.Binding binding,
      ServerLevel level,
      LevelChunk chunk,
      List<V4FirstConnectionPlan.RoadColumn> columns,
      DeferredCurrentChunkMarkerCodec.Marker marker,
      RoadDeferredCurrentChunkQueue.FirstGenerationWitness witness) {
    if (binding == null
        || level == null
        || chunk == null
        || columns == null
        || marker == null
        || witness == null
        || chunk.getLevel() != level
        || level.getServer() == null
        || !level.getServer().isSameThread()
        || !binding.sessionStillBound(level)
        || !marker.equals(binding.markerFor(new ChunkKey(chunk.getPos().x, chunk.getPos().z)))
        || DeferredCurrentChunkPendingAttachment.readV4PendingExact(chunk, level, marker).isEmpty()
        || !witness.validFor(level, chunk)) {
      return new CurrentChunkWriteExecutor.V4Result(
          CurrentChunkWriteExecutor.V4Outcome.REJECTED_LIVE_BINDING, 0, 0, 0, 0, List.of());
    }
    return CurrentChunkWriteExecutor.applyV4(binding, level, chunk, columns, marker, witness);
  }

  /**
   * requireCurrent is checked again after each step that reads outside state, so a binding
   * replaced midway rejects before any write; the order of the checks decides which Outcome is
   * reported.
   */
  static Result execute(
      RoadRuntimePlanBinding.Binding binding,
      ServerLevel level,
      LevelChunk chunk,
      PreparedChunkWorkPackage pcwp,
      DeferredCurrentChunkMarkerCodec.Marker marker,
      DeferredFirstGenerationAdmission admission,
      ChunkMaterializationContext context,
      AuthorizedChunkWork work) {
    if (binding == null
        || level == null
        || chunk == null
        || pcwp == null
        || marker == null
        || admission == null
        || context == null
        || work == null
        || !binding.requireCurrent(level)) {
      return reject(Outcome.REJECTED_DEMAND_BINDING);
    }
    String dimension = pcwp.slice().dimension();
    var exactChunk = pcwp.slice().chunk();
    var slice =
        BoundNativeDemandSliceResolver.resolve(binding, pcwp, dimension, exactChunk);
    // Only the resolver's bundle-unavailable failure gets its own outcome; every other resolver
    // failure counts as a demand-binding rejection.
    if (slice.failure() == BoundNativeDemandSliceResolver.Failure.NATIVE_BUNDLE_UNAVAILABLE) {
      return reject(Outcome.NATIVE_BUNDLE_UNAVAILABLE);
    }
    if (slice.failure() != BoundNativeDemandSliceResolver.Failure.NONE
        || !binding.requireCurrent(level)) {
      return reject(Outcome.REJECTED_DEMAND_BINDING);
    }
    // This sits outside the try, so if a NONE failure ever came with no slice, the exception would
    // leave execute instead of becoming a Result.
    BoundNativeDemandSliceResolver.ExactDemandSlice exact = slice.slice().orElseThrow();
    if (!exact.issuedFor(binding, pcwp)) {
      return reject(Outcome.REJECTED_DEMAND_BINDING);
    }
    ReopenedNativeEvidenceBundle nativeBundle = binding.nativeBundle().orElse(null);
    if (nativeBundle == null) {
      return reject(Outcome.NATIVE_BUNDLE_UNAVAILABLE);
    }
    ReopenedNativeCurrentChunkDemand reopened =
        ReopenedNativeCurrentChunkDemand.reopen(
                nativeBundle.completeDemand(), dimension, exactChunk)
            .orElse(null);
    if (reopened == null || !exact.matchesReopened(reopened) || !binding.requireCurrent(level)) {
      return reject(Outcome.REJECTED_REOPENED_DEMAND);
    }
    // Only the first publication in stream order is used; an empty set rejects as a
    // world-authority failure.
    VerifiedGatewayPublication publication =
        binding.bundle().verifiedGatewayPublications().stream().findFirst().orElse(null);
    if (publication == null) {
      return reject(Outcome.REJECTED_WORLD_AUTHORITY);
    }

    // The tick is clamped so the captor never receives a negative snapshot tick.
    long snapshotTick = Math.max(0L, level.getServer().getTickCount());
    // try-with-resources closes the captor on every return and on the exceptions caught below.
    try (var captor = new NativeCurrentChunkEvidenceCaptor(snapshotTick)) {
      var safety =
          CurrentChunkOwnershipEvidenceGate.captureSafety(
              binding, level, chunk, reopened, pcwp, work);
      var capture =
          captor.captureCurrent(binding, level, chunk, publication, binding.ready(), reopened, safety);
      if (!capture.accepted() || !binding.requireCurrent(level)) {
        // An accepted capture can still fail here when the binding changed, which is logged as
        // CURRENT_BINDING_CHANGED rather than as a capture failure name.
        reportFailure(
            "NATIVE_CAPTURE",
            capture.accepted() ? "CURRENT_BINDING_CHANGED" : capture.failure().name(),
            capture.detail(),
            binding.bundle().manifest().rootSha256(),
            exactChunk.x(),
            exactChunk.z());
        return reject(Outcome.REJECTED_NATIVE_CAPTURE);
      }

      // A one-element array lets the callback hand back the executor result, since a lambda can
      // only capture effectively final locals.
      CurrentChunkWriteExecutor.Result[] executed = new CurrentChunkWriteExecutor.Result[1];
      var used =
          captor.revalidateAndUse(
              capture.pending().orElseThrow(),
              level,
              chunk,
              publication,
              binding.ready(),
              revalidated -> {
                // Throwing here keeps the executor from running on evidence revalidated for a
                // different demand scope or binding.
                if (!revalidated.issuedFor(reopened) || !binding.requireCurrent(level)) {
                  throw new IllegalStateException("REOPENED_NATIVE_DEMAND_SCOPE_CHANGED");
                }
                // Admission is claimed and then confirmed as claimed; both must hold before any
                // write is attempted.
                if (!admission.claimFor(binding.bundle(), context, pcwp.slice())
                    || !admission.claimedFor(binding.bundle(), context, pcwp.slice())) {
                  throw new IllegalStateException(
                      "DEFERRED_FIRST_GENERATION_ADMISSION_CHANGED");
                }
                executed[0] =
                    CurrentChunkWriteExecutor.apply(
                        binding,
                        level,
                        chunk,
                        pcwp,
                        marker,
                        admission,
                        context,
                        work,
                        revalidated,
                        exact,
                        reopened);
              });
      // Both conditions are needed, and the detail records whether the executor returned, so a
      // rejection after apply can be told apart from one before it.
      if (!used.accepted() || executed[0] == null) {
        reportFailure(
            "NATIVE_REVALIDATION",
            used.failure().name(),
            used.detail() + ";executor_returned=" + (executed[0] != null),
            binding.bundle().manifest().rootSha256(),
            exactChunk.x(),
            exactChunk.z());
        return reject(Outcome.REJECTED_NATIVE_REVALIDATION);
      }
      CurrentChunkWriteExecutor.Result result = executed[0];
      // The four pass-through outcomes keep their write count. Any other executor outcome
      // collapses into REJECTED_EXECUTOR and is logged under its own name.
      Outcome outcome =
          switch (result.outcome()) {
            case STAGE_COMMITTED_PENDING -> Outcome.STAGE_COMMITTED_PENDING;
            case STAGE_WAITING -> Outcome.STAGE_WAITING;
            case JOURNAL_TARGETS_RECHECK -> Outcome.JOURNAL_TARGETS_RECHECK;
            case APPLIED_RECHECK_UNCOMMITTED -> Outcome.APPLIED_RECHECK_UNCOMMITTED;
            default -> Outcome.REJECTED_EXECUTOR;
          };
      if (outcome == Outcome.REJECTED_EXECUTOR) {
        reportFailure(
            "NATIVE_EXECUTOR",
            result.outcome().name(),
            "writes_attempted=" + result.writesAttempted(),
            binding.bundle().manifest().rootSha256(),
            exactChunk.x(),
            exactChunk.z());
      }
      // If the executor returns an obstruction with any other outcome or a nonzero write count,
      // this constructor throws and the catch below turns it into REJECTED_NATIVE_CAPTURE.
      return new Result(outcome, result.writesAttempted(), result.obstruction());
    } catch (RuntimeException exception) {
      reportFailure(
          "NATIVE_SCOPE_EXCEPTION",
          exception.getClass().getSimpleName(),
          exception.getMessage(),
          binding.bundle().manifest().rootSha256(),
          exactChunk.x(),
          exactChunk.z());
      return reject(Outcome.REJECTED_NATIVE_CAPTURE);
    }
  }

  /**
   * Rejections always carry zero writes and no obstruction, which the Result invariant accepts.
   */
  private static Result reject(Outcome outcome) {
    return new Result(outcome, 0);
  }

  /**
   * Only the first report of each owner:reason key is logged, and runtime exceptions are swallowed
   * so that logging cannot change a write's outcome.
   */
  static void reportFailure(
      String owner, String reason, String detail, String manifestSha256, int chunkX, int chunkZ) {
    try {
      if (!FAILURE_LOGS.first(owner + ":" + reason)) {
        return;
      }
      LOGGER.warn(
          "DTC Road writer rejected phase={} outcome={} chunk={},{} manifest={} detail={}",
          owner,
          reason,
          chunkX,
          chunkZ,
          manifestSha256,
          boundedFailureDetail(detail));
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * This works like reportFailure but logs at info level, omits the manifest and draws on the
   * larger 256-key budget.
   */
  static void reportDiagnostic(
      String owner, String reason, String detail, int chunkX, int chunkZ) {
    try {
      if (!DIAGNOSTIC_LOGS.first(owner + ":" + reason)) {
        return;
      }
      LOGGER.info(
          "DTC Road writer diagnostic phase={} outcome={} chunk={},{} detail={}",
          owner,
          reason,
          chunkX,
          chunkZ,
          boundedFailureDetail(detail));
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * The detail is cut to 256 characters and each ISO control character becomes '?', so "a\nb" logs
   * as "a?b"; a null detail logs as "UNAVAILABLE".
   */
  static String boundedFailureDetail(String detail) {
    if (detail == null) {
      return "UNAVAILABLE";
    }
    int limit = Math.min(256, detail.length());
    var builder = new StringBuilder(limit);
    for (int index = 0; index < limit; index++) {
      char value = detail.charAt(index);
      builder.append(Character.isISOControl(value) ? '?' : value);
    }
    return builder.toString();
  }

  /**
   * Holds the set of keys already logged, capped at a fixed number of distinct keys; entries are
   * never removed.
   */
  static final class FailureLogBudget {
    private final HashSet<String> reported = new HashSet<>();
    private final int limit;

    FailureLogBudget() {
      this(16);
    }

    FailureLogBudget(int limit) {
      this.limit = limit;
    }

    /**
     * It is synchronized because the static budgets are shared across threads. A null key or one
     * over 160 characters is refused, a repeated key fails the add, and with a limit of 16 the
     * seventeenth distinct key is refused.
     */
    synchronized boolean first(String key) {
      return key != null
          && key.length() <= 160
          && reported.size() < limit
          && reported.add(key);
    }
  }
}
