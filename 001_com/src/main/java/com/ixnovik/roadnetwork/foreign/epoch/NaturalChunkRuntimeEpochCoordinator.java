/*
 * Records the outcome of each per-chunk structure capture callback for one runtime epoch, then
 * seals the epoch into a receipt and, if nothing went wrong, into a verified epoch. Each call to
 * record checks the epoch state, its budgets and the callback result, turns the result into a
 * ledger entry, counts its provenance and keeps one stored entry per ordinal. Any violation calls
 * fault, which moves the epoch from OPEN to FAULTED and freezes the first failure and its
 * evidence. Close compiles the successful captures into a capture set within the remaining work
 * budget, builds the receipt through finishClose and caches the result. Calls to record made after
 * a fault or after close are refused without changing any counter.
 */
package com.ixnovik.roadnetwork.foreign.epoch;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.foreign.ForeignStructureStartLimits;
import com.ixnovik.roadnetwork.foreign.ForeignStructureWorldScope;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureResult;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetCompiler;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetFailure;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetLimits;
import com.ixnovik.roadnetwork.foreign.NaturalChunkStructureCaptureSetReceipt;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCapture;
import com.ixnovik.roadnetwork.foreign.VerifiedNaturalChunkStructureCaptureSet;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * All mutable state is guarded by the instance monitor: record(long, ...), close and open are
 * synchronized, and record(result) delegates to the synchronized overload.
 */
public final class NaturalChunkRuntimeEpochCoordinator {
  /**
   * Passed to VerifiedNaturalChunkRuntimeEpoch.issue; its constructor is private, so only this
   * coordinator can create the token.
   */
  private static final EpochIssueProof ISSUE_PROOF = new EpochIssueProof();
  /**
   * One unit is always held back from maxWorkUnits for closing, so record work can never take the
   * last unit of the budget.
   */
  private static final long CLOSE_BASE_WORK_RESERVATION = 1L;
  /**
   * Each recorded callback costs this base amount plus one unit per detail character.
   */
  private static final long RECORD_BASE_WORK_RESERVATION = 48L;
  /**
   * floorDiv by 16 gives -1,875,000 here and 1,875,000 for the maximum, so the span is 3,750,001
   * values per axis.
   */
  private static final int MIN_CHUNK_COORDINATE =
      Math.floorDiv(-30_000_000, 16);
  private static final int MAX_CHUNK_COORDINATE =
      Math.floorDiv(30_000_000, 16);
  private static final long CHUNK_COORDINATE_SPAN =
      (long) MAX_CHUNK_COORDINATE - MIN_CHUNK_COORDINATE + 1L;
  /**
   * Fixed roots placed in the receipt when no capture set was produced.
   */
  private static final String EMPTY_CAPTURE_SET_SEMANTIC_ROOT =
      new CanonicalSha256(
              "dtc-road-network:unissued-runtime-epoch-capture-set:semantic:v1")
          .finish();
  private static final String EMPTY_CAPTURE_SET_PROVENANCE_ROOT =
      new CanonicalSha256(
              "dtc-road-network:unissued-runtime-epoch-capture-set:provenance:v1")
          .finish();
  /**
   * Stays as the terminal evidence root unless fault replaces it.
   */
  private static final String EMPTY_TERMINAL_EVIDENCE_ROOT =
      new CanonicalSha256(
              "dtc-road-network:clean-natural-chunk-runtime-epoch:v1")
          .finish();

  private final String runtimeSessionLabelRootSha256;
  private final long epochOrdinal;
  private final ForeignStructureWorldScope worldScope;
  private final ResourceId dimension;
  private final ForeignStructureStartLimits startLimits;
  private final NaturalChunkRuntimeEpochLimits limits;
  private final NaturalChunkStructureCaptureSetLimits captureSetLimits;
  private final NaturalChunkStructureCaptureSetCompiler captureSetCompiler;
  /**
   * Binds every identity input. Callback identities and fault evidence are hashed over it, so they
   * differ between epochs that differ in any of these inputs.
   */
  private final String epochRootSha256;
  /**
   * Keyed by callback ordinal; TreeMap ordering makes the ledger in finishClose come out in
   * ascending ordinal order.
   */
  private final TreeMap<Long, StoredCallback> uniqueCallbacks = new TreeMap<>();
  /**
   * Counts each attempt root, including identical and conflicting replays; the sorted keys make
   * the expanded provenance list independent of arrival order.
   */
  private final TreeMap<String, Integer> provenanceMultiplicities =
      new TreeMap<>();
  /**
   * Also receives the capture again on each identical replay of a successful callback, so the
   * compiler sees repeats.
   */
  private final ArrayList<VerifiedNaturalChunkStructureCapture> successfulAttempts =
      new ArrayList<>();

  private State state = State.OPEN;
  /**
   * Counts every record call that gets past the state check, including rejected ones.
   */
  private int submittedCallbacks;
  /**
   * Counts attempts that were canonicalized into a ledger entry; this equals the sum of
   * provenanceMultiplicities.
   */
  private int provenanceCallbacks;
  private int identicalReplays;
  private int conflictingReplays;
  private int rejectedCallbacks;
  private int successfulResultCallbacks;
  private int failedResultCallbacks;
  private int successfulUniqueCallbacks;
  private int failedUniqueCallbacks;
  /**
   * Work charged by record calls; it excludes the close reservation.
   */
  private long recordWorkUnits;
  private long captureSetWorkReservation;
  private long captureSetActualWorkUnits;
  private NaturalChunkRuntimeEpochFailure terminalFailure =
      NaturalChunkRuntimeEpochFailure.NONE;
  private String terminalDetail = "";
  private String terminalEvidenceRootSha256 = EMPTY_TERMINAL_EVIDENCE_ROOT;
  private NaturalChunkRuntimeEpochCloseResult closedResult;

  public NaturalChunkRuntimeEpochCoordinator(
      String runtimeSessionLabelRootSha256,
      long epochOrdinal,
      ForeignStructureWorldScope worldScope,
      ResourceId dimension,
      ForeignStructureStartLimits startLimits) {
    this(
        runtimeSessionLabelRootSha256,
        epochOrdinal,
        worldScope,
        dimension,
        startLimits,
        NaturalChunkRuntimeEpochLimits.defaults(),
        NaturalChunkStructureCaptureSetLimits.defaults());
  }

  public NaturalChunkRuntimeEpochCoordinator(
      String runtimeSessionLabelRootSha256,
      long epochOrdinal,
      ForeignStructureWorldScope worldScope,
      ResourceId dimension,
      ForeignStructureStartLimits startLimits,
      NaturalChunkRuntimeEpochLimits epochLimits,
      NaturalChunkStructureCaptureSetLimits captureSetLimits) {
    // Both the session label root and the epoch ordinal must be valid before any hashing uses
    // them.
    if (!CanonicalSha256.isSha256(runtimeSessionLabelRootSha256)
        || epochOrdinal < 0) {
      throw new IllegalArgumentException(
          "INVALID_NATURAL_CHUNK_RUNTIME_EPOCH_IDENTITY");
    }
    this.runtimeSessionLabelRootSha256 = runtimeSessionLabelRootSha256;
    this.epochOrdinal = epochOrdinal;
    this.worldScope = Objects.requireNonNull(worldScope, "worldScope");
    this.dimension = Objects.requireNonNull(dimension, "dimension");
    this.startLimits = Objects.requireNonNull(startLimits, "startLimits");
    limits = Objects.requireNonNull(epochLimits, "limits");
    this.captureSetLimits =
        Objects.requireNonNull(captureSetLimits, "captureSetLimits");
    // Both the submitted and the successful epoch bounds are compared against the capture set's
    // submitted-callback bound, because every successful attempt may be passed to the compiler.
    if (
        epochLimits.maxSubmittedCallbacks()
                > captureSetLimits.maxSubmittedCallbacks()
            || epochLimits.maxSuccessfulCallbacks()
                > captureSetLimits.maxSubmittedCallbacks()) {
      throw new IllegalArgumentException(
          "RUNTIME_EPOCH_EXCEEDS_CAPTURE_SET_CALLBACK_LIMIT");
    }
    captureSetCompiler = new NaturalChunkStructureCaptureSetCompiler();
    epochRootSha256 =
        new CanonicalSha256(
                "dtc-road-network:natural-chunk-runtime-epoch-identity:v1")
            .put(runtimeSessionLabelRootSha256)
            .put(epochOrdinal)
            .put(worldScope.rootSha256())
            .put(dimension.toString())
            .put(startLimits.canonicalSha256())
            .put(epochLimits.rootSha256())
            .put(captureSetLimits.rootSha256())
            .finish();
  }

  public synchronized NaturalChunkRuntimeEpochRecordResult record(
      long ordinal, NaturalChunkStructureCaptureResult result) {
    // The identity is computed before any check, so even refused or negative-ordinal calls report
    // the identity in their result.
    final var identity = callbackIdentity(ordinal);
    // A refusal here leaves every counter unchanged and returns EPOCH_NOT_OPEN; the terminal
    // failure is not repeated.
    if (state != State.OPEN) {
      return recordResult(
          false,
          false,
          NaturalChunkRuntimeEpochFailure.EPOCH_NOT_OPEN,
          identity);
    }
    // The call that goes over the bound is still counted as submitted and rejected before the
    // epoch faults.
    if (submittedCallbacks >= limits.maxSubmittedCallbacks()) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.CALLBACK_COUNT_BUDGET_EXCEEDED,
          "callback count exceeds the epoch bound",
          identity,
          "");
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    if (ordinal < 0) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.INVALID_CALLBACK_ORDINAL,
          "callback ordinal must be non-negative",
          identity,
          "");
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    if (result == null) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.INVALID_CALLBACK_RESULT,
          "callback result is null",
          identity,
          "");
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    // Length is counted in UTF-16 chars. Any ISO control code point also rejects the detail,
    // whatever its length.
    final var detailCharacters = result.detail().length();
    if (detailCharacters > limits.maxFailureDetailChars()
        || result.detail().codePoints().anyMatch(Character::isISOControl)) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.FAILURE_DETAIL_BUDGET_EXCEEDED,
          "callback detail exceeds its bounded audit form",
          identity,
          result.receipt().receiptRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    // A successful capture must carry an empty detail; detail text is only allowed on failures.
    if (result.captured() && !result.detail().isEmpty()) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.INVALID_CALLBACK_RESULT,
          "successful callback has failure detail",
          identity,
          result.receipt().receiptRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    // These per-outcome budgets count every result, including later replays, not just unique
    // ordinals.
    if (result.captured()
        && successfulResultCallbacks >= limits.maxSuccessfulCallbacks()) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.SUCCESS_CALLBACK_BUDGET_EXCEEDED,
          "successful callback count exceeds the epoch bound",
          identity,
          result.receipt().receiptRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    if (!result.captured()
        && failedResultCallbacks >= limits.maxFailedCallbacks()) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.FAILURE_CALLBACK_BUDGET_EXCEEDED,
          "failed callback count exceeds the epoch bound",
          identity,
          result.receipt().receiptRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    // For example, a failure with a 10-char detail reserves 48 + 10 = 58 units.
    final var recordWorkReservation =
        Math.addExact(RECORD_BASE_WORK_RESERVATION, detailCharacters);
    if (!chargeRecordWork(recordWorkReservation)) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.WORK_BUDGET_EXCEEDED,
          "callback recording exhausts the epoch work bound",
          identity,
          result.receipt().receiptRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    final NaturalChunkRuntimeCallbackLedgerEntry entry;
    // If canonicalization throws, the work already charged stays in recordWorkUnits and the epoch
    // faults.
    try {
      entry = NaturalChunkRuntimeCallbackLedgerEntry.create(
          ordinal, identity, result);
    } catch (RuntimeException ignored) {
      submittedCallbacks++;
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.INVALID_CALLBACK_RESULT,
          "callback result cannot be canonicalized",
          identity,
          result.receipt().receiptRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    // Reached only by calls that passed every check and produced a ledger entry.
    submittedCallbacks++;
    if (result.captured()) {
      successfulResultCallbacks++;
    } else {
      failedResultCallbacks++;
    }

    // Hashes identity together with outcome, so an identical replay yields the same attempt root
    // and only raises its multiplicity.
    final var attemptRoot = new CanonicalSha256(
            "dtc-road-network:natural-chunk-runtime-callback-attempt:v1")
        .put(identity)
        .put(entry.outcomeRootSha256())
        .finish();
    // Provenance is recorded before the replay and uniqueness checks, so conflicting replays and
    // over-limit callbacks still appear in it.
    provenanceMultiplicities.merge(attemptRoot, 1, Math::addExact);
    provenanceCallbacks++;

    final var existing = uniqueCallbacks.get(ordinal);
    // A replayed ordinal skips the unique-callback limit and the scope checks below. Only the
    // outcome root decides between an accepted replay and a conflict.
    if (existing != null) {
      if (existing.entry().outcomeRootSha256()
          .equals(entry.outcomeRootSha256())) {
        identicalReplays++;
        if (result.captured()) {
          // The replayed capture is appended again, not deduplicated.
          successfulAttempts.add(result.capture().orElseThrow());
        }
        return recordResult(
            true,
            true,
            NaturalChunkRuntimeEpochFailure.NONE,
            identity);
      }
      conflictingReplays++;
      fault(
          NaturalChunkRuntimeEpochFailure.CONFLICTING_CALLBACK_REPLAY,
          "callback ordinal was replayed with different evidence",
          identity,
          entry.outcomeRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }
    // Only new ordinals count against this bound. submittedCallbacks was already incremented
    // above, so only the rejection is counted here.
    if (uniqueCallbacks.size() >= limits.maxUniqueCallbacks()) {
      rejectedCallbacks++;
      fault(
          NaturalChunkRuntimeEpochFailure.UNIQUE_CALLBACK_BUDGET_EXCEEDED,
          "unique callback count exceeds the epoch bound",
          identity,
          entry.outcomeRootSha256());
      return recordResult(
          false,
          false,
          terminalFailure,
          identity);
    }

    // Only successes carry a capture to check. Each scope check compares against the epoch's own
    // world scope, dimension and start-limits hash.
    if (result.captured()) {
      final var capture = result.capture().orElseThrow();
      if (!capture.worldScope().equals(worldScope)) {
        rejectedCallbacks++;
        fault(
            NaturalChunkRuntimeEpochFailure.SUCCESS_WORLD_SCOPE_MISMATCH,
            "successful callback belongs to another world scope",
            identity,
            entry.outcomeRootSha256());
        return recordResult(
            false,
            false,
            terminalFailure,
            identity);
      }
      if (!capture.dimension().equals(dimension)) {
        rejectedCallbacks++;
        fault(
            NaturalChunkRuntimeEpochFailure.SUCCESS_DIMENSION_MISMATCH,
            "successful callback belongs to another dimension",
            identity,
            entry.outcomeRootSha256());
        return recordResult(
            false,
            false,
            terminalFailure,
            identity);
      }
      if (!capture.startLimits().canonicalSha256()
          .equals(startLimits.canonicalSha256())) {
        rejectedCallbacks++;
        fault(
            NaturalChunkRuntimeEpochFailure.SUCCESS_START_LIMITS_MISMATCH,
            "successful callback used different start limits",
            identity,
            entry.outcomeRootSha256());
        return recordResult(
            false,
            false,
            terminalFailure,
            identity);
      }
      successfulUniqueCallbacks++;
      successfulAttempts.add(capture);
      // Only now is the ordinal stored, so a scope mismatch leaves no stored entry for it.
      uniqueCallbacks.put(ordinal, new StoredCallback(entry));
    } else {
      failedUniqueCallbacks++;
      uniqueCallbacks.put(ordinal, new StoredCallback(entry));
    }
    return recordResult(
        true,
        false,
        NaturalChunkRuntimeEpochFailure.NONE,
        identity);
  }

  public NaturalChunkRuntimeEpochRecordResult record(
      NaturalChunkStructureCaptureResult callbackResult) {
    // The ordinal comes from the receipt's chunk. An out-of-bounds chunk throws
    // IllegalArgumentException from callbackOrdinalForChunk and does not fault the epoch.
    Objects.requireNonNull(callbackResult, "callbackResult");
    return record(
        callbackOrdinalForChunk(callbackResult.receipt().chunk()),
        callbackResult);
  }

  public synchronized NaturalChunkRuntimeEpochCloseResult close() {
    // Close is idempotent: later calls return the same cached result.
    if (closedResult != null) {
      return closedResult;
    }
    // fault ignores every call after the first, so an empty epoch takes priority over the
    // failed-capture check below.
    if (state == State.OPEN && submittedCallbacks == 0) {
      fault(
          NaturalChunkRuntimeEpochFailure.EMPTY_EPOCH,
          "an empty epoch cannot prove callback coverage",
          epochRootSha256,
          "");
    }
    // A single failed unique callback is enough to fail the epoch, even if every other capture
    // succeeded.
    if (state == State.OPEN && failedUniqueCallbacks > 0) {
      fault(
          NaturalChunkRuntimeEpochFailure.CAPTURE_FAILURE_RECORDED,
          "one or more callback captures failed",
          epochRootSha256,
          "");
    }

    var captureSet =
        Optional.<VerifiedNaturalChunkStructureCaptureSet>empty();
    var captureSetReceipt =
        Optional.<NaturalChunkStructureCaptureSetReceipt>empty();
    var captureFailure = NaturalChunkStructureCaptureSetFailure.NONE;
    // Compilation runs only on an unfaulted epoch; a faulted one goes straight to finishClose with
    // empty capture results.
    if (state == State.OPEN) {
      final long upperBound;
      try {
        upperBound = captureSetWorkUpperBound(successfulAttempts);
      } catch (ArithmeticException ignored) {
        fault(
            NaturalChunkRuntimeEpochFailure.WORK_BUDGET_EXCEEDED,
            "capture-set work reservation overflowed",
            epochRootSha256,
            "");
        return finishClose(
            captureSet,
            captureSetReceipt,
            captureFailure);
      }
      // The bound must fit in what remains after record work and the close reservation; otherwise
      // the compiler is not called at all.
      if (upperBound > limits.maxWorkUnits() - CLOSE_BASE_WORK_RESERVATION
          - recordWorkUnits) {
        fault(
            NaturalChunkRuntimeEpochFailure.WORK_BUDGET_EXCEEDED,
            "capture-set closure exceeds the epoch work bound",
            epochRootSha256,
            "");
      } else {
        // The reservation, not the actual work, counts toward totalWorkUnits, and it stays charged
        // even if the compiler then fails or throws.
        captureSetWorkReservation = upperBound;
        try {
          // A copied snapshot goes to the compiler; successfulAttempts keeps every attempt, in
          // arrival order.
          final var result = captureSetCompiler.compile(
              List.copyOf(successfulAttempts),
              worldScope,
              dimension,
              startLimits,
              captureSetLimits);
          captureSetReceipt = Optional.of(result.receipt());
          captureSetActualWorkUnits = result.receipt().workUnits();
          captureFailure = result.failure();
          if (!result.accepted()) {
            fault(
                NaturalChunkRuntimeEpochFailure.CAPTURE_SET_REJECTED,
                "capture-set compiler rejected the closed ledger",
                epochRootSha256,
                result.receipt().receiptRootSha256());
          } else {
            // This is the only place captureSet becomes non-empty, and it happens only when the
            // compiler accepted and no fault was raised.
            captureSet = result.captureSet();
          }
        } catch (RuntimeException ignored) {
          fault(
              NaturalChunkRuntimeEpochFailure.CAPTURE_SET_REJECTED,
              "capture-set compiler failed closed",
              epochRootSha256,
              "");
        }
      }
    }
    return finishClose(captureSet, captureSetReceipt, captureFailure);
  }

  public synchronized boolean open() {
    return state == State.OPEN;
  }

  public String epochRootSha256() {
    return epochRootSha256;
  }

  public ForeignStructureWorldScope worldScope() {
    return worldScope;
  }

  public ResourceId dimension() {
    return dimension;
  }

  public long epochOrdinal() {
    return epochOrdinal;
  }

  /**
   * Unlike the private helper, this rejects negative ordinals instead of hashing them.
   */
  public String callbackIdentityRootSha256(long ordinal) {
    if (ordinal < 0) {
      throw new IllegalArgumentException("INVALID_CALLBACK_ORDINAL");
    }
    return callbackIdentity(ordinal);
  }

  public String callbackIdentityRootSha256(ChunkKey chunk) {
    return callbackIdentity(callbackOrdinalForChunk(chunk));
  }

  // Maps a chunk inside the hard world border to a unique non-negative ordinal.
  public static long callbackOrdinalForChunk(ChunkKey chunk) {
    // Ordinal = (x - min) * span + (z - min). For example, chunk (0, 0) gives 1,875,000 *
    // 3,750,001 + 1,875,000 = 7,031,253,750,000, and the minimum corner gives 0. Because z offsets
    // stay below the span, no two in-bound chunks collide.
    Objects.requireNonNull(chunk, "chunk");
    if (
        chunk.x() < MIN_CHUNK_COORDINATE
            || chunk.x() > MAX_CHUNK_COORDINATE
            || chunk.z() < MIN_CHUNK_COORDINATE
            || chunk.z() > MAX_CHUNK_COORDINATE) {
      throw new IllegalArgumentException(
          "RUNTIME_CALLBACK_CHUNK_OUTSIDE_HARD_WORLD_BOUNDS");
    }
    final long offsetX = (long) chunk.x() - MIN_CHUNK_COORDINATE;
    final long offsetZ = (long) chunk.z() - MIN_CHUNK_COORDINATE;
    return Math.addExact(
        Math.multiplyExact(offsetX, CHUNK_COORDINATE_SPAN),
        offsetZ);
  }

  private NaturalChunkRuntimeEpochCloseResult finishClose(
      Optional<VerifiedNaturalChunkStructureCaptureSet> captureSet,
      Optional<NaturalChunkStructureCaptureSetReceipt> captureReceipt,
      NaturalChunkStructureCaptureSetFailure captureFailure) {
    // Entries come out in ascending ordinal order from the TreeMap.
    final var ledger =
        uniqueCallbacks.values().stream().map(StoredCallback::entry).toList();
    // Each attempt root is repeated once per recorded attempt, in sorted root order; the capacity
    // equals the total multiplicity.
    final var provenance = new ArrayList<String>(provenanceCallbacks);
    provenanceMultiplicities.forEach(
        (root, count) -> {
          for (int index = 0; index < count; index++) {
            provenance.add(root);
          }
        });
    final var ledgerRootSha256 = VerifiedNaturalChunkRuntimeEpoch.ledgerRoot(ledger);
    final var provenanceRootSha256 =
        VerifiedNaturalChunkRuntimeEpoch.provenanceRoot(provenance);
    final var captureSemanticRoot = captureSet
        .map(VerifiedNaturalChunkStructureCaptureSet::semanticRootSha256)
        .orElse(EMPTY_CAPTURE_SET_SEMANTIC_ROOT);
    final var captureProvenanceRoot = captureSet
        .map(VerifiedNaturalChunkStructureCaptureSet::provenanceRootSha256)
        .orElse(EMPTY_CAPTURE_SET_PROVENANCE_ROOT);
    // Total work is 1 + recordWorkUnits + the capture-set reservation; the compiler's actual units
    // are reported separately.
    final var totalWorkUnits = Math.addExact(
        CLOSE_BASE_WORK_RESERVATION,
        Math.addExact(recordWorkUnits, captureSetWorkReservation));
    final var receipt = NaturalChunkRuntimeEpochReceipt.create(
        terminalFailure,
        captureFailure,
        submittedCallbacks,
        provenanceCallbacks,
        uniqueCallbacks.size(),
        identicalReplays,
        conflictingReplays,
        rejectedCallbacks,
        successfulResultCallbacks,
        failedResultCallbacks,
        successfulUniqueCallbacks,
        failedUniqueCallbacks,
        recordWorkUnits,
        captureSetWorkReservation,
        captureSetActualWorkUnits,
        totalWorkUnits,
        epochOrdinal,
        dimension.toString(),
        runtimeSessionLabelRootSha256,
        worldScope.rootSha256(),
        startLimits.canonicalSha256(),
        limits.rootSha256(),
        captureSetLimits.rootSha256(),
        epochRootSha256,
        ledgerRootSha256,
        provenanceRootSha256,
        captureSemanticRoot,
        captureProvenanceRoot,
        terminalEvidenceRootSha256);
    var epoch = Optional.<VerifiedNaturalChunkRuntimeEpoch>empty();
    // A verified epoch is issued only when no fault was raised. In that case captureSet holds the
    // compiler's accepted set.
    if (terminalFailure == NaturalChunkRuntimeEpochFailure.NONE) {
      epoch = Optional.of(VerifiedNaturalChunkRuntimeEpoch.issue(
          ISSUE_PROOF,
          worldScope,
          dimension,
          startLimits,
          captureSet.orElseThrow(),
          ledger,
          provenance,
          receipt));
    }
    closedResult = new NaturalChunkRuntimeEpochCloseResult(
        epoch,
        terminalFailure,
        terminalDetail,
        receipt,
        ledger,
        provenance,
        captureReceipt);
    // The state becomes CLOSED only after the result is cached, so later record calls see a closed
    // epoch and close returns the cache.
    state = State.CLOSED;
    return closedResult;
  }

  private void fault(
      NaturalChunkRuntimeEpochFailure failure,
      String detail,
      String subjectRoot,
      String detailRoot) {
    // The first fault wins. Later faults, and any fault after close, leave the recorded failure
    // and evidence untouched.
    if (state != State.OPEN) {
      return;
    }
    terminalFailure = Objects.requireNonNull(failure, "failure");
    terminalDetail = Objects.requireNonNull(detail, "detail");
    // The evidence binds the failure name, the submitted count at the time of the fault, and the
    // subject and detail roots.
    terminalEvidenceRootSha256 =
        new CanonicalSha256(
                "dtc-road-network:natural-chunk-runtime-epoch-terminal:v1")
            .put(epochRootSha256)
            .put(failure.name())
            .put(submittedCallbacks)
            .put(subjectRoot)
            .put(detailRoot)
            .finish();
    state = State.FAULTED;
  }

  private boolean chargeRecordWork(long units) {
    // For example, with maxWorkUnits 1000 and 900 units already recorded, 99 are available, so a
    // 108-unit charge fails and nothing is added.
    final long available = limits.maxWorkUnits()
        - CLOSE_BASE_WORK_RESERVATION - recordWorkUnits;
    if (units < 0 || units > available) {
      return false;
    }
    recordWorkUnits += units;
    return true;
  }

  private NaturalChunkRuntimeEpochRecordResult recordResult(
      boolean accepted,
      boolean replay,
      NaturalChunkRuntimeEpochFailure failure,
      String identity) {
    // The reported work includes the close reservation, so it is the minimum total if the epoch
    // closed now.
    return new NaturalChunkRuntimeEpochRecordResult(
        accepted,
        replay,
        failure,
        identity,
        submittedCallbacks,
        uniqueCallbacks.size(),
        Math.addExact(CLOSE_BASE_WORK_RESERVATION, recordWorkUnits));
  }

  private String callbackIdentity(long ordinal) {
    // The identity depends on the epoch root, so the same ordinal has different identities in
    // different epochs.
    return new CanonicalSha256(
            "dtc-road-network:natural-chunk-runtime-callback-identity:v1")
        .put(epochRootSha256)
        .put(ordinal)
        .finish();
  }

  // Conservative work estimate for compiling the capture set, reserved before compilation.
  private static long captureSetWorkUpperBound(
      List<VerifiedNaturalChunkStructureCapture> captures) {
    // depth is ceil(log2(count)). For example, count 5 gives depth 3, a sort reservation of 5*3*2
    // + 5*6 = 60, and with 10 starts in total the bound is 10 + (120 + 10) + (16 + 10) = 166. Any
    // overflow throws ArithmeticException, which close turns into WORK_BUDGET_EXCEEDED.
    final int count = captures.size();
    final int depth = count < 2
        ? 0
        : 32 - Integer.numberOfLeadingZeros(count - 1);
    final long sortReservation =
        count < 2
            ? 0L
            : Math.addExact(
                Math.multiplyExact(
                    Math.multiplyExact((long) count, depth), 2L),
                Math.multiplyExact((long) count, 6L));
    long starts = 0L;
    for (var capture : captures) {
      starts = Math.addExact(starts, capture.starts().size());
    }
    return Math.addExact(
        Math.addExact(
            Math.multiplyExact((long) count, 2L),
            Math.addExact(Math.multiplyExact(sortReservation, 2L), starts)),
        Math.addExact(16L, Math.multiplyExact((long) count, 2L)));
  }

  /**
   * OPEN accepts calls to record. FAULTED and CLOSED refuse them, and CLOSED also means a result
   * is cached.
   */
  private enum State {
    OPEN,
    FAULTED,
    CLOSED
  }

  /**
   * Lets the coordinator prove to VerifiedNaturalChunkRuntimeEpoch.issue that it is the issuer.
   */
  static final class EpochIssueProof
      implements VerifiedNaturalChunkRuntimeEpoch.IssueProof {
    private EpochIssueProof() {}
  }

  /**
   * Wraps the first accepted ledger entry for an ordinal; replays are compared against it.
   */
  private record StoredCallback(NaturalChunkRuntimeCallbackLedgerEntry entry) {}
}
