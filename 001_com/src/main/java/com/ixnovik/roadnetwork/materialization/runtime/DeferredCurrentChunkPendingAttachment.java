/*
 * Keeps a per-chunk record, stored as a NeoForge chunk attachment, that tracks deferred road
 * writes through a PENDING phase and an APPLIED_RECHECK phase. A PENDING record is stamped only
 * when a newly generated chunk loads. It is then promoted to APPLIED_RECHECK with the write count
 * and root of an applied but uncommitted transaction, restored to PENDING when that transaction
 * rolls back, or removed when a fresh V4 record is cleared after queue rejection. Each operation
 * has a full form that ties the marker to a prepared slice and preflight, and a V4 form that
 * checks only dimension and chunk coordinates. The record persists as one Base64 string of
 * DeferredCurrentChunkStateCodec bytes, and register must run on the mod event bus before any
 * chunk operation can find the attachment.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.util.Base64;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

public final class DeferredCurrentChunkPendingAttachment {
  /**
   * Upper bound on the stored Base64 string; decodeStatePayload rejects longer payloads with a
   * length check before any decoding work.
   */
  private static final int MAX_BASE64_CHARS = 940;
  /**
   * Persists State as a single string field named road_chunk_state_v4; flatXmap lets decode
   * failures and absent states surface as DataResult errors rather than exceptions.
   */
  private static final MapCodec<State> STATE_CODEC = Codec.STRING.fieldOf("road_chunk_state_v4").flatXmap(
      DeferredCurrentChunkPendingAttachment::decodeState, DeferredCurrentChunkPendingAttachment::encodeState);
  /**
   * Attachment types are registered under the b7_roads namespace; entries resolve only after
   * register has handed this register to the mod event bus.
   */
  private static final DeferredRegister<AttachmentType<?>> TYPES = DeferredRegister.create(
      NeoForgeRegistries.Keys.ATTACHMENT_TYPES, "b7_roads");
  /**
   * State::absent is the default for chunks without data, and the present predicate keeps that
   * default from being serialized, so only stamped chunks carry the field. The methods below read
   * with getExistingDataOrNull, so a read never creates the default.
   */
  private static final DeferredHolder<AttachmentType<?>, AttachmentType<State>> CHUNK_STATE = TYPES.register(
      "deferred_current_chunk_pending",
      () -> AttachmentType.builder(State::absent).serialize(STATE_CODEC.codec(), State::present).build());

  private DeferredCurrentChunkPendingAttachment() {
  }

  /**
   * Must be called with the mod event bus during startup; until then CHUNK_STATE.get() fails, and
   * each chunk operation reports attachment unavailability or returns empty.
   */
  public static void register(IEventBus modEventBus) {
    TYPES.register(Objects.requireNonNull(modEventBus, "modEventBus"));
  }

  /**
   * Stamping results; the two ALREADY values mean the chunk already holds a record with an equal
   * marker, one in PENDING and the other in any other phase.
   */
  enum Outcome { STAMPED_PENDING, ALREADY_PENDING_EXACT, ALREADY_APPLIED_RECHECK_EXACT, REJECTED_NO_FIRST_GENERATION_PROOF, REJECTED_NOT_SERVER_THREAD, REJECTED_ROAD_SLICE, REJECTED_FOREIGN_MARKER, REJECTED_ATTACHMENT_UNAVAILABLE }

  /**
   * Promotion results; REJECTED_PROMOTION_READBACK means the new record was written but re-reading
   * it did not show the expected phase, marker, count and root.
   */
  enum RecheckOutcome { MARKED_APPLIED_RECHECK, ALREADY_APPLIED_RECHECK_EXACT,
    REJECTED_NOT_SERVER_THREAD, REJECTED_ROAD_SLICE, REJECTED_NOT_APPLIED_UNCOMMITTED,
    REJECTED_NO_EXACT_PENDING, REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH,
    REJECTED_ATTACHMENT_UNAVAILABLE, REJECTED_PROMOTION_READBACK }

  /**
   * Rollback results; ALREADY_PENDING_EXACT lets a repeated rollback of the same marker count as
   * done instead of failing.
   */
  enum RollbackOutcome { RESTORED_PENDING, ALREADY_PENDING_EXACT, REJECTED_NOT_SERVER_THREAD,
    REJECTED_ROAD_SLICE, REJECTED_NOT_APPLIED_UNCOMMITTED,
    REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH, REJECTED_NO_EXACT_APPLIED_RECHECK,
    REJECTED_ATTACHMENT_UNAVAILABLE, REJECTED_RESTORE_READBACK }

  /**
   * Results of removing a fresh V4 stamp; REJECTED_CLEAR_READBACK means data was still present
   * after removal.
   */
  enum ClearOutcome { CLEARED_PENDING, REJECTED_NOT_SERVER_THREAD, REJECTED_ROAD_SLICE,
    REJECTED_NO_EXACT_PENDING, REJECTED_ATTACHMENT_UNAVAILABLE, REJECTED_CLEAR_READBACK }

  /**
   * First generation is proven by requiring a Load event flagged as a new chunk, a server level,
   * and a LevelChunk that belongs to that level; only then are the thread and slice checked. An
   * existing record is never overwritten: an equal marker reports its phase, and any other marker
   * is rejected as foreign. A new record starts PENDING with zero writes and the empty write root,
   * which is exactly what readPendingExact later requires.
   */
  static Outcome stampPendingAtFirstGeneration(ChunkEvent.Load event, VerifiedChunkArchivePreflight preflight,
      PreparedChunkSlice slice, DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (event == null || !event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level) || Port211.levelChunk(event.getChunk()) == null
        || Port211.levelChunk(event.getChunk()).getLevel() != level) return Outcome.REJECTED_NO_FIRST_GENERATION_PROOF;
    if (!level.getServer().isSameThread()) return Outcome.REJECTED_NOT_SERVER_THREAD;
    LevelChunk chunk = Port211.levelChunk(event.getChunk());
    if (!matchesRoadSlice(chunk, level, preflight, slice, marker)) return Outcome.REJECTED_ROAD_SLICE;
    AttachmentType<State> attachment;
    try { attachment = CHUNK_STATE.get(); }
    catch (RuntimeException exception) { return Outcome.REJECTED_ATTACHMENT_UNAVAILABLE; }
    State existing = chunk.getExistingDataOrNull(attachment);
    if (existing != null) return marker.equals(existing.marker()) ? (existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
        ? Outcome.ALREADY_PENDING_EXACT : Outcome.ALREADY_APPLIED_RECHECK_EXACT) : Outcome.REJECTED_FOREIGN_MARKER;
    chunk.setData(attachment, new State(DeferredCurrentChunkStateCodec.Phase.PENDING, marker, 0, CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
    // Marks the chunk dirty so the new attachment is written out with the next chunk save.
    chunk.setUnsaved(true);
    return Outcome.STAMPED_PENDING;
  }

  /**
   * Same flow as stampPendingAtFirstGeneration, but the marker is checked with matchesV4, so no
   * slice or preflight is needed and only the dimension and chunk position must agree.
   */
  static Outcome stampV4PendingAtFirstGeneration(ChunkEvent.Load event, DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (event == null || !event.isNewChunk() || !(event.getLevel() instanceof ServerLevel level) || Port211.levelChunk(event.getChunk()) == null
        || Port211.levelChunk(event.getChunk()).getLevel() != level) return Outcome.REJECTED_NO_FIRST_GENERATION_PROOF;
    if (!level.getServer().isSameThread()) return Outcome.REJECTED_NOT_SERVER_THREAD;
    LevelChunk chunk = Port211.levelChunk(event.getChunk());
    if (!matchesV4(chunk, level, marker)) return Outcome.REJECTED_ROAD_SLICE;
    AttachmentType<State> attachment;
    try { attachment = CHUNK_STATE.get(); } catch (RuntimeException exception) { return Outcome.REJECTED_ATTACHMENT_UNAVAILABLE; }
    State existing = chunk.getExistingDataOrNull(attachment);
    if (existing != null) return marker.equals(existing.marker()) ? (existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
        ? Outcome.ALREADY_PENDING_EXACT : Outcome.ALREADY_APPLIED_RECHECK_EXACT) : Outcome.REJECTED_FOREIGN_MARKER;
    chunk.setData(attachment, new State(DeferredCurrentChunkStateCodec.Phase.PENDING, marker, 0, CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
    chunk.setUnsaved(true);
    return Outcome.STAMPED_PENDING;
  }

  /**
   * Removes a record only while it is still an untouched stamp: PENDING, zero writes, empty root
   * and an equal marker, so a promoted record is left in place. Unlike stamping, the marker match
   * is checked before the thread. Removal is confirmed by re-reading, and any runtime failure
   * inside the block, not only the lookup, is reported as attachment unavailability.
   */
  static ClearOutcome clearFreshV4PendingAfterQueueRejection(LevelChunk chunk, ServerLevel level,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (!matchesV4(chunk, level, marker)) return ClearOutcome.REJECTED_ROAD_SLICE;
    if (!level.getServer().isSameThread()) return ClearOutcome.REJECTED_NOT_SERVER_THREAD;
    try {
      AttachmentType<State> attachment = CHUNK_STATE.get();
      State existing = chunk.getExistingDataOrNull(attachment);
      if (existing == null || existing.phase() != DeferredCurrentChunkStateCodec.Phase.PENDING || existing.writesAttempted() != 0
          || !CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(existing.attemptedWriteRootSha256())
          || !marker.equals(existing.marker())) return ClearOutcome.REJECTED_NO_EXACT_PENDING;
      chunk.removeData(attachment); chunk.setUnsaved(true);
      return chunk.getExistingDataOrNull(attachment) == null ? ClearOutcome.CLEARED_PENDING : ClearOutcome.REJECTED_CLEAR_READBACK;
    } catch (RuntimeException exception) { return ClearOutcome.REJECTED_ATTACHMENT_UNAVAILABLE; }
  }

  /**
   * Returns the given marker only when the full slice match holds on the server thread and the
   * stored record is an untouched PENDING stamp with that marker. Every other case, including a
   * failed lookup, yields empty rather than an outcome code.
   */
  static Optional<DeferredCurrentChunkMarkerCodec.Marker> readPendingExact(LevelChunk chunk, ServerLevel level,
      VerifiedChunkArchivePreflight preflight, PreparedChunkSlice slice,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (!matchesRoadSlice(chunk, level, preflight, slice, marker) || !level.getServer().isSameThread()) return Optional.empty();
    try {
      State existing = chunk.getExistingDataOrNull(CHUNK_STATE.get());
      return existing != null && existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
          && existing.writesAttempted() == 0
          && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(existing.attemptedWriteRootSha256())
          && marker.equals(existing.marker()) ? Optional.of(marker) : Optional.empty();
    } catch (RuntimeException exception) { return Optional.empty(); }
  }

  /**
   * V4 counterpart of readPendingExact, matching only dimension and chunk coordinates.
   */
  static Optional<DeferredCurrentChunkMarkerCodec.Marker> readV4PendingExact(LevelChunk chunk, ServerLevel level,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (!matchesV4(chunk, level, marker) || !level.getServer().isSameThread()) return Optional.empty();
    try { State existing = chunk.getExistingDataOrNull(CHUNK_STATE.get());
      return existing != null && existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
        && existing.writesAttempted() == 0
        && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(existing.attemptedWriteRootSha256())
        && marker.equals(existing.marker()) ? Optional.of(marker) : Optional.empty();
    } catch (RuntimeException exception) { return Optional.empty(); }
  }

  /** Promotion is valid only from {@code PENDING} and never from a foreign marker. */
  static RecheckOutcome markAppliedRecheck(LevelChunk chunk, ServerLevel level, VerifiedChunkArchivePreflight preflight,
      PreparedChunkSlice slice, DeferredCurrentChunkMarkerCodec.Marker marker,
      CurrentChunkWriteTransaction.Result transaction) {
    // Checks run in the order slice, thread, transaction, so a mismatched slice is reported even
    // off the server thread. A record already in APPLIED_RECHECK is an idempotent repeat if its
    // count and root equal the transaction's; otherwise it is rejected, not overwritten. For a
    // transaction of 12 writes with root R, the promoted record stores 12 and R, and the re-read
    // must show APPLIED_RECHECK, the same marker, 12 and R.
    if (!matchesRoadSlice(chunk, level, preflight, slice, marker)) return RecheckOutcome.REJECTED_ROAD_SLICE;
    if (!level.getServer().isSameThread()) return RecheckOutcome.REJECTED_NOT_SERVER_THREAD;
    if (!validAppliedTransaction(transaction)) return RecheckOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
    AttachmentType<State> attachment;
    try { attachment = CHUNK_STATE.get(); }
    catch (RuntimeException exception) { return RecheckOutcome.REJECTED_ATTACHMENT_UNAVAILABLE; }
    State existing = chunk.getExistingDataOrNull(attachment);
    if (existing == null || !marker.equals(existing.marker())) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
    if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK)
      return matchesAppliedTransaction(existing.writesAttempted(), existing.attemptedWriteRootSha256(), transaction)
          ? RecheckOutcome.ALREADY_APPLIED_RECHECK_EXACT
          : RecheckOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
    // Reaching here means the phase is not APPLIED_RECHECK, so anything other than PENDING is
    // refused as having no exact pending record.
    if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.PENDING) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
    chunk.setData(attachment, new State(DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK, marker,
        transaction.writesAttempted(), transaction.attemptedWriteRootSha256()));
    chunk.setUnsaved(true);
    State reread = chunk.getExistingDataOrNull(attachment);
    return reread != null && reread.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
        && marker.equals(reread.marker()) && reread.writesAttempted() == transaction.writesAttempted()
        && reread.attemptedWriteRootSha256().equals(transaction.attemptedWriteRootSha256())
        ? RecheckOutcome.MARKED_APPLIED_RECHECK : RecheckOutcome.REJECTED_PROMOTION_READBACK;
  }

  /**
   * V4 counterpart of markAppliedRecheck. The whole attachment access sits inside the try, so a
   * failure while reading or writing also reports attachment unavailability.
   */
  static RecheckOutcome markV4AppliedRecheck(LevelChunk chunk, ServerLevel level,
      DeferredCurrentChunkMarkerCodec.Marker marker, CurrentChunkWriteTransaction.Result transaction) {
    if (!matchesV4(chunk, level, marker)) return RecheckOutcome.REJECTED_ROAD_SLICE;
    if (!level.getServer().isSameThread()) return RecheckOutcome.REJECTED_NOT_SERVER_THREAD;
    if (!validAppliedTransaction(transaction)) return RecheckOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
    try {
      AttachmentType<State> attachment = CHUNK_STATE.get();
      State existing = chunk.getExistingDataOrNull(attachment);
      if (existing == null || !marker.equals(existing.marker())) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
      if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK)
        return matchesAppliedTransaction(existing.writesAttempted(), existing.attemptedWriteRootSha256(), transaction)
            ? RecheckOutcome.ALREADY_APPLIED_RECHECK_EXACT
            : RecheckOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
      if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.PENDING) return RecheckOutcome.REJECTED_NO_EXACT_PENDING;
      chunk.setData(attachment, new State(DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK, marker,
          transaction.writesAttempted(), transaction.attemptedWriteRootSha256()));
      chunk.setUnsaved(true);
      State reread = chunk.getExistingDataOrNull(attachment);
      return reread != null && reread.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
          && marker.equals(reread.marker()) && reread.writesAttempted() == transaction.writesAttempted()
          && reread.attemptedWriteRootSha256().equals(transaction.attemptedWriteRootSha256())
          ? RecheckOutcome.MARKED_APPLIED_RECHECK : RecheckOutcome.REJECTED_PROMOTION_READBACK;
    } catch (RuntimeException exception) { return RecheckOutcome.REJECTED_ATTACHMENT_UNAVAILABLE; }
  }

  /** Rollback restores only the exact promotion that wrote nonempty current blocks. */
  static RollbackOutcome restorePendingAfterTransactionRollback(LevelChunk chunk, ServerLevel level,
      VerifiedChunkArchivePreflight preflight, PreparedChunkSlice slice,
      DeferredCurrentChunkMarkerCodec.Marker marker, CurrentChunkWriteTransaction.Result transaction) {
    // Reverses a promotion only for a valid applied transaction whose count and root equal the
    // stored ones, so only the transaction that promoted the record can undo it. A record already
    // PENDING with the same marker counts as done, which makes repeated rollbacks harmless. The
    // reset record is the exact fresh stamp, zero writes and the empty root, and it is confirmed
    // by re-reading.
    if (!matchesRoadSlice(chunk, level, preflight, slice, marker)) return RollbackOutcome.REJECTED_ROAD_SLICE;
    if (!level.getServer().isSameThread()) return RollbackOutcome.REJECTED_NOT_SERVER_THREAD;
    if (!validAppliedTransaction(transaction)) return RollbackOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
    try {
      AttachmentType<State> attachment = CHUNK_STATE.get();
      State existing = chunk.getExistingDataOrNull(attachment);
      if (existing == null || !marker.equals(existing.marker())) return RollbackOutcome.REJECTED_NO_EXACT_APPLIED_RECHECK;
      if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING) return RollbackOutcome.ALREADY_PENDING_EXACT;
      // Here a phase other than PENDING or APPLIED_RECHECK is reported as having no applied
      // record, separately from an attribution mismatch.
      if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK) return RollbackOutcome.REJECTED_NO_EXACT_APPLIED_RECHECK;
      if (!matchesAppliedTransaction(existing.writesAttempted(), existing.attemptedWriteRootSha256(), transaction))
        return RollbackOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
      chunk.setData(attachment, new State(DeferredCurrentChunkStateCodec.Phase.PENDING, marker,
          0, CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
      chunk.setUnsaved(true);
      State reread = chunk.getExistingDataOrNull(attachment);
      return reread != null && reread.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
          && reread.writesAttempted() == 0
          && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(reread.attemptedWriteRootSha256())
          && marker.equals(reread.marker()) ? RollbackOutcome.RESTORED_PENDING
          : RollbackOutcome.REJECTED_RESTORE_READBACK;
    } catch (RuntimeException exception) { return RollbackOutcome.REJECTED_ATTACHMENT_UNAVAILABLE; }
  }

  /**
   * V4 counterpart of restorePendingAfterTransactionRollback using matchesV4, so rollback needs no
   * slice or preflight.
   */
  static RollbackOutcome restoreV4PendingAfterTransactionRollback(LevelChunk chunk, ServerLevel level,
      DeferredCurrentChunkMarkerCodec.Marker marker, CurrentChunkWriteTransaction.Result transaction) {
    if (!matchesV4(chunk, level, marker)) return RollbackOutcome.REJECTED_ROAD_SLICE;
    if (!level.getServer().isSameThread()) return RollbackOutcome.REJECTED_NOT_SERVER_THREAD;
    if (!validAppliedTransaction(transaction)) return RollbackOutcome.REJECTED_NOT_APPLIED_UNCOMMITTED;
    try {
      AttachmentType<State> attachment = CHUNK_STATE.get();
      State existing = chunk.getExistingDataOrNull(attachment);
      if (existing == null || !marker.equals(existing.marker())) return RollbackOutcome.REJECTED_NO_EXACT_APPLIED_RECHECK;
      if (existing.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING) return RollbackOutcome.ALREADY_PENDING_EXACT;
      // Unlike the full variant, a phase other than APPLIED_RECHECK and a count or root mismatch
      // share one outcome.
      if (existing.phase() != DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
          || !matchesAppliedTransaction(existing.writesAttempted(), existing.attemptedWriteRootSha256(), transaction))
        return RollbackOutcome.REJECTED_APPLIED_WRITE_ATTRIBUTION_MISMATCH;
      chunk.setData(attachment, new State(DeferredCurrentChunkStateCodec.Phase.PENDING, marker, 0,
          CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
      chunk.setUnsaved(true);
      State reread = chunk.getExistingDataOrNull(attachment);
      return reread != null && reread.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING
          && reread.writesAttempted() == 0 && CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(reread.attemptedWriteRootSha256())
          && marker.equals(reread.marker()) ? RollbackOutcome.RESTORED_PENDING : RollbackOutcome.REJECTED_RESTORE_READBACK;
    } catch (RuntimeException exception) { return RollbackOutcome.REJECTED_ATTACHMENT_UNAVAILABLE; }
  }

  /**
   * The transaction must first pass validAppliedTransaction. A stored 5 with root R then matches a
   * transaction of 5 writes with root R, but never one with 0 writes or the empty root.
   */
  static boolean matchesAppliedTransaction(int writesAttempted, String candidateRoot,
      CurrentChunkWriteTransaction.Result transaction) {
    return validAppliedTransaction(transaction) && writesAttempted == transaction.writesAttempted()
        && transaction.attemptedWriteRootSha256().equals(candidateRoot);
  }

  /**
   * Accepts only APPLIED_UNCOMMITTED results with 1 to 4096 attempted writes and a root other than
   * the empty write root. A result with 0 or 4097 writes, or with the empty root, fails, so every
   * promotion records at least one write.
   */
  private static boolean validAppliedTransaction(CurrentChunkWriteTransaction.Result transaction) {
    return transaction != null && transaction.outcome() == CurrentChunkWriteTransaction.Outcome.APPLIED_UNCOMMITTED
        && transaction.writesAttempted() >= 1 && transaction.writesAttempted() <= 4096
        && !CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(transaction.attemptedWriteRootSha256());
  }

  /**
   * Returns the stored attribution when the full slice matches on the server thread and the record
   * is APPLIED_RECHECK with the marker and a positive count. Building AppliedEvidence re-checks
   * the count range and root format, and its IllegalArgumentException is caught below. As a
   * result, a stored count above 4096 or a malformed or empty root also yields empty.
   */
  static Optional<AppliedEvidence> readAppliedRecheckExact(LevelChunk chunk, ServerLevel level,
      VerifiedChunkArchivePreflight preflight, PreparedChunkSlice slice,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (!matchesRoadSlice(chunk, level, preflight, slice, marker) || !level.getServer().isSameThread()) return Optional.empty();
    try {
      State existing = chunk.getExistingDataOrNull(CHUNK_STATE.get());
      return existing != null && existing.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
          && marker.equals(existing.marker()) && existing.writesAttempted() > 0
          ? Optional.of(new AppliedEvidence(marker, existing.writesAttempted(), existing.attemptedWriteRootSha256())) : Optional.empty();
    } catch (RuntimeException exception) { return Optional.empty(); }
  }

  /**
   * V4 counterpart of readAppliedRecheckExact, with the same evidence checks.
   */
  static Optional<AppliedEvidence> readV4AppliedRecheckExact(LevelChunk chunk, ServerLevel level,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (!matchesV4(chunk, level, marker) || !level.getServer().isSameThread()) return Optional.empty();
    try {
      State existing = chunk.getExistingDataOrNull(CHUNK_STATE.get());
      return existing != null && existing.phase() == DeferredCurrentChunkStateCodec.Phase.APPLIED_RECHECK
          && marker.equals(existing.marker()) && existing.writesAttempted() > 0
          ? Optional.of(new AppliedEvidence(marker, existing.writesAttempted(), existing.attemptedWriteRootSha256())) : Optional.empty();
    } catch (RuntimeException exception) { return Optional.empty(); }
  }

  /**
   * Ties the marker to each thing it names: the chunk's level, the dimension id string of both the
   * level and the slice, the coordinates of both chunk and slice, the plan and slice SHA-256
   * roots, and finally the preflight's own slice check. Any null argument fails before a field is
   * read.
   */
  private static boolean matchesRoadSlice(LevelChunk chunk, ServerLevel level,
      VerifiedChunkArchivePreflight preflight, PreparedChunkSlice slice,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    return chunk != null && level != null && preflight != null && slice != null && marker != null
        && chunk.getLevel() == level && marker.dimension().equals(level.dimension().location().toString())
        && marker.dimension().equals(slice.dimension()) && marker.chunkX() == chunk.getPos().x
        && marker.chunkZ() == chunk.getPos().z && marker.chunkX() == slice.chunk().x()
        && marker.chunkZ() == slice.chunk().z() && marker.roadPlanRootSha256().equals(slice.planRootSha256())
        && marker.chunkSliceRootSha256().equals(slice.rootSha256())
        && preflight.matchesSlice(slice);
  }

  /**
   * Weaker match used by the V4 paths: the marker's dimension and coordinates are compared with
   * the chunk and its level only, with no root or preflight checks.
   */
  private static boolean matchesV4(LevelChunk chunk, ServerLevel level,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    return chunk != null && level != null && marker != null
        && chunk.getLevel() == level
        && marker.dimension().equals(level.dimension().location().toString())
        && marker.chunkX() == chunk.getPos().x && marker.chunkZ() == chunk.getPos().z;
  }

  /**
   * Decode side of the attachment codec; every payload rejection collapses into the same single
   * error message.
   */
  private static DataResult<State> decodeState(String payload) {
    return decodeStatePayload(payload).map(DataResult::success).orElseGet(() ->
        DataResult.error(() -> "INVALID_DEFERRED_CHUNK_STATE_NBT"));
  }

  /**
   * Refuses to encode the absent default; the attachment's present predicate normally keeps such
   * states from reaching this method.
   */
  private static DataResult<String> encodeState(State state) {
    if (state == null || !state.present()) return DataResult.error(() -> "ABSENT_DEFERRED_CHUNK_STATE");
    return DataResult.success(encodeStatePayload(state));
  }

  /**
   * Builds the payload that a freshly stamped chunk would store, PENDING with zero writes and the
   * empty root, without touching any chunk.
   */
  static String encodePayload(DeferredCurrentChunkMarkerCodec.Marker marker) {
    return encodeStatePayload(new State(DeferredCurrentChunkStateCodec.Phase.PENDING, marker, 0, CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
  }

  /**
   * Inverse of encodePayload for PENDING records only; a well-formed payload in any other phase
   * yields empty.
   */
  static Optional<DeferredCurrentChunkMarkerCodec.Marker> decodePayload(String payload) {
    return decodeStatePayload(payload).filter(state -> state.phase() == DeferredCurrentChunkStateCodec.Phase.PENDING).map(State::marker);
  }

  /**
   * Only PENDING can be encoded without attribution. Any other phase throws
   * IllegalArgumentException and must use the overload that carries a write count and root.
   */
  static String encodeStatePayload(DeferredCurrentChunkStateCodec.Phase phase,
      DeferredCurrentChunkMarkerCodec.Marker marker) {
    if (phase != DeferredCurrentChunkStateCodec.Phase.PENDING) throw new IllegalArgumentException("APPLIED_STATE_REQUIRES_WRITE_ATTRIBUTION");
    return encodeStatePayload(new State(phase, marker, 0, CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT));
  }

  /**
   * Encodes any phase with a caller-supplied write count and root, through the same path the
   * attachment codec uses.
   */
  static String encodeStatePayload(DeferredCurrentChunkStateCodec.Phase phase,
      DeferredCurrentChunkMarkerCodec.Marker marker, int writesAttempted, String attemptedWriteRootSha256) {
    return encodeStatePayload(new State(phase, marker, writesAttempted, attemptedWriteRootSha256));
  }

  /**
   * Keeps the decoded state only if its phase and marker both equal the expected ones. The result
   * is converted to the codec's State type because this class's State record is private.
   */
  static Optional<DeferredCurrentChunkStateCodec.State> decodeStatePayloadExact(String payload,
      DeferredCurrentChunkStateCodec.Phase phase, DeferredCurrentChunkMarkerCodec.Marker marker) {
    return decodeStatePayload(payload)
        .filter(state -> state.phase() == phase && state.marker().equals(marker))
        .map(state -> new DeferredCurrentChunkStateCodec.State(state.phase(), state.marker(), state.writesAttempted(), state.attemptedWriteRootSha256()));
  }

  /**
   * Shared by the attachment codec and the static encoders, so both produce identical strings:
   * codec bytes, then standard Base64 with padding.
   */
  private static String encodeStatePayload(State state) {
    return Base64.getEncoder().encodeToString(DeferredCurrentChunkStateCodec.encode(
        new DeferredCurrentChunkStateCodec.State(state.phase(), state.marker(), state.writesAttempted(), state.attemptedWriteRootSha256())));
  }

  /**
   * Rejects null, empty and over-940-character strings before decoding. Malformed Base64 and codec
   * failures arrive as IllegalArgumentException or IOException and become empty.
   */
  private static Optional<State> decodeStatePayload(String payload) {
    if (payload == null || payload.length() > MAX_BASE64_CHARS || payload.isEmpty()) return Optional.empty();
    try {
      // The basic decoder accepts input without padding, so a successful decode is compared below
      // against its re-encoding. An unpadded string decodes but re-encodes with padding and is
      // dropped, which leaves exactly one accepted string per state.
      byte[] bytes = Base64.getDecoder().decode(payload);
      // Only the canonical Base64 form is accepted.
      if (!Base64.getEncoder().encodeToString(bytes).equals(payload)) return Optional.empty();
      DeferredCurrentChunkStateCodec.State state = DeferredCurrentChunkStateCodec.decode(bytes);
      return Optional.of(new State(state.phase(), state.marker(), state.writesAttempted(), state.attemptedWriteRootSha256()));
    } catch (IllegalArgumentException | IOException exception) {
      return Optional.empty();
    }
  }

  /**
   * Attribution handed to callers. The compact constructor requires a non-null marker, 1 to 4096
   * writes, a root that CanonicalSha256 accepts as SHA-256, and a root other than the empty write
   * root.
   */
  record AppliedEvidence(DeferredCurrentChunkMarkerCodec.Marker marker, int writesAttempted, String attemptedWriteRootSha256) {
    AppliedEvidence { if (marker == null || writesAttempted < 1 || writesAttempted > 4096 || !CanonicalSha256.isSha256(attemptedWriteRootSha256)
        || CurrentChunkWriteTransaction.EMPTY_ATTEMPTED_WRITE_ROOT.equals(attemptedWriteRootSha256)) throw new IllegalArgumentException("INVALID_APPLIED_WRITER_EVIDENCE"); }
  }

  /**
   * In-memory attachment value; phase and marker are null only in the absent default, and the
   * serializer and encodeState both test for this through present.
   */
  private record State(DeferredCurrentChunkStateCodec.Phase phase, DeferredCurrentChunkMarkerCodec.Marker marker,
      int writesAttempted, String attemptedWriteRootSha256) {
    static State absent() { return new State(null, null, 0, null); }
    boolean present() { return phase != null && marker != null; }
  }
}
