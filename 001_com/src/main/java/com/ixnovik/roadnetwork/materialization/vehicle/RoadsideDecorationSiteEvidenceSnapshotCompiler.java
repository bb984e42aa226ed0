/*
 * Checks caller-supplied physical evidence observations against a prepared decoration-site demand
 * and returns either a captured snapshot or a rejection, each with a receipt. compile first
 * records the demand's digests and counts in a DemandIdentity and checks the budgets and a minimum
 * work charge. It then iterates the observations into a cell-sorted map, charging each
 * observation's state characters to the budgets. Next it groups the cells by chunk and checks that
 * coverage matches the demand exactly in both directions, re-checking the demand identity between
 * phases. Every rule violation is thrown as the private Abort, and arithmetic overflow as
 * ArithmeticException; both become a rejected result whose Counters show how far capture got.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceObservation;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceSourceDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Atomically captures exact caller-supplied decoration evidence for prepared
 * demand.
 */
public final class RoadsideDecorationSiteEvidenceSnapshotCompiler {
   /**
    * Only this class can create a SnapshotIssueProof, because its constructor is private, so this
    * shared instance is the proof that CapturedRoadsideDecorationSiteEvidenceSnapshot.issue
    * receives from here.
    */
   private static final SnapshotIssueProof ISSUE_PROOF = new SnapshotIssueProof();

   /**
    * Uses RoadsideDecorationSiteEvidenceSnapshotLimits.defaults() as the budget.
    */
   public RoadsideDecorationSiteEvidenceSnapshotResult compile(
         PreparedRoadsideDecorationSiteDemand demand,
         PhysicalEvidenceSourceDescriptor sourceDescriptor,
         Collection<PhysicalEvidenceObservation> observations) {
      return compile(demand, sourceDescriptor, observations,
            RoadsideDecorationSiteEvidenceSnapshotLimits.defaults());
   }

   public RoadsideDecorationSiteEvidenceSnapshotResult compile(
         PreparedRoadsideDecorationSiteDemand demand,
         PhysicalEvidenceSourceDescriptor sourceDescriptor,
         Collection<PhysicalEvidenceObservation> observations,
         RoadsideDecorationSiteEvidenceSnapshotLimits limits) {
      // These null checks run before the try, so null arguments throw NullPointerException instead
      // of producing a rejected result.
      demand = Objects.requireNonNull(demand, "demand");
      sourceDescriptor = Objects.requireNonNull(sourceDescriptor,
            "sourceDescriptor");
      observations = Objects.requireNonNull(observations, "observations");
      limits = Objects.requireNonNull(limits, "limits");
      // The identity and counters are created before the try so that every rejection path can
      // build a receipt from them, even when preflight fails.
      DemandIdentity identity = DemandIdentity.capture(demand);
      Counters counters = new Counters();
      try {
         validateDemandBounds(demand, identity, limits);
         // The work charge depends only on the demand's shape, so it is checked and charged before
         // any observation is read; state characters are added to it later.
         long minimumWork = structuralRequiredWork(identity.uniqueCells(),
               identity.chunks());
         if (minimumWork > limits.maxWorkUnits()) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure.
                  WORK_BUDGET_EXCEEDED,
                  "minimum decoration-site evidence snapshot work");
         }
         counters.workUnits = minimumWork;
         // A misbehaving collection can report a negative size; it is treated as unstable rather
         // than empty.
         int observationCount = observationSize(observations);
         if (observationCount < 0) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .UNSTABLE_OBSERVATIONS, "negative declared decoration-site observations");
         }
         counters.observationsSubmitted = observationCount;
         // The cell budget is checked before the count comparisons, so an oversized submission
         // reports CELL_BUDGET_EXCEEDED even when it also exceeds the demanded cell count.
         if (observationCount > limits.maxCells()) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .CELL_BUDGET_EXCEEDED, "declared decoration-site observations");
         }
         if (observationCount > identity.uniqueCells()) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .EXTRA_OBSERVATION, "more observations than demanded cells");
         }
         if (observationCount < identity.uniqueCells()) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .MISSING_OBSERVATION, "fewer observations than demanded cells");
         }
         // The TreeMap orders cells by CellAddress, which makes later grouping and index roots
         // independent of iteration order; putIfAbsent also detects repeated cells.
         Map<CellAddress, PhysicalEvidenceObservation> captured = new TreeMap<>();
         Iterator<PhysicalEvidenceObservation> iterator =
               observationIterator(observations);
         int examined = 0;
         while (observationHasNext(iterator)) {
            // Stops before consuming an element beyond the declared size, so an iterator that
            // never ends cannot run past the budgets checked above.
            if (examined >= observationCount) {
               throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                     .UNSTABLE_OBSERVATIONS, "observation iterator exceeds its declared size");
            }
            PhysicalEvidenceObservation observation = nextObservation(iterator);
            examined = Math.addExact(examined, 1);
            counters.observationsExamined = examined;
            if (observation == null) {
               throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                     .INVALID_OBSERVATION,
                     "null decoration-site evidence observation");
            }
            // The demand check runs before the duplicate check, so a repeated cell that was never
            // demanded is reported as EXTRA_OBSERVATION.
            if (demand.requirementsAt(observationPosition(observation))
                  .isEmpty()) {
               throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                     .EXTRA_OBSERVATION, "observation cell was not demanded");
            }
            if (captured.putIfAbsent(CellAddress.of(observation), observation)
                  != null) {
               throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                     .DUPLICATE_OBSERVATION,
                     "duplicate decoration-site evidence observation");
            }
            // The state budget is charged only after the observation is accepted into the map.
            reserveStateAndWork(counters, observation, limits);
         }
         // The size is read again after iteration, so a collection that grew or shrank during
         // capture is rejected even when the iterator count looked right.
         if (examined != observationCount
               || observationSize(observations) != observationCount) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .UNSTABLE_OBSERVATIONS, "observation collection changed during capture");
         }
         if (!identity.stillMatches(demand)) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .UNSTABLE_DEMAND,
                  "decoration-site demand changed during capture");
         }

         // captured.values() yields cells in sorted order, so each chunk's list is also
         // cell-ordered, and the chunks themselves come out in ChunkAddress order.
         Map<ChunkAddress, List<PhysicalEvidenceObservation>> grouped =
               new TreeMap<>();
         for (PhysicalEvidenceObservation observation : captured.values()) {
            grouped.computeIfAbsent(new ChunkAddress(
                  observation.dimension(), observation.chunk()),
                  ignored -> new ArrayList<>()).add(observation);
         }
         List<RoadsideDecorationSiteEvidenceChunk> chunks = new ArrayList<>(
               grouped.size());
         for (Map.Entry<ChunkAddress, List<PhysicalEvidenceObservation>>
               entry : grouped.entrySet()) {
            // A group whose chunk has no demanded slice is rejected here, even though each of its
            // cells passed requirementsAt.
            RoadsideDecorationSiteChunk slice = demand.slice(
                  entry.getKey().dimension(), entry.getKey().chunk())
                  .orElseThrow(() -> abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                        .EXTRA_OBSERVATION, "observation chunk was not demanded"));
            // Each chunk must hold exactly as many observations as its slice has unique cells; any
            // shortfall is reported as missing.
            if (entry.getValue().size() != slice.uniqueCellCount()) {
               throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                     .MISSING_OBSERVATION,
                     "incomplete decoration-site observation chunk");
            }
            chunks.add(new RoadsideDecorationSiteEvidenceChunk(
                  entry.getKey().dimension(), entry.getKey().chunk(),
                  entry.getValue(), limits.maxCellsPerChunk()));
         }
         // Cross-checks the total chunk and cell counts against the identity captured at the
         // start.
         if (chunks.size() != identity.chunks()
               || captured.size() != identity.uniqueCells()) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .MISSING_OBSERVATION, "incomplete decoration-site evidence coverage");
         }
         // Checks coverage from the demand's side: a demanded slice with no observations would
         // pass the checks above, which only look at chunks that have observations.
         for (RoadsideDecorationSiteChunk slice : demand.slices()) {
            List<PhysicalEvidenceObservation> chunkObservations =
                  grouped.get(new ChunkAddress(slice.dimension(), slice.chunk()));
            if (chunkObservations == null
                  || chunkObservations.size() != slice.uniqueCellCount()) {
               throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                     .MISSING_OBSERVATION, "demanded decoration-site chunk is absent");
            }
         }
         // The demand is checked one last time after indexing, so the roots and receipt below
         // describe the same demand that was validated.
         if (!identity.stillMatches(demand)) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .UNSTABLE_DEMAND, "decoration-site demand changed during indexing");
         }
         // Both roots are computed over chunks in ChunkAddress order, so the same evidence always
         // gives the same roots.
         String observationRoot = CapturedRoadsideDecorationSiteEvidenceSnapshot
               .observationIndexRoot(chunks);
         String chunkRoot = CapturedRoadsideDecorationSiteEvidenceSnapshot
               .chunkIndexRoot(chunks);
         // The captured counts are set only on success; rejected() resets them to zero.
         counters.cellsCaptured = identity.uniqueCells();
         counters.chunksCaptured = identity.chunks();
         RoadsideDecorationSiteEvidenceSnapshotReceipt receipt = receipt(
               identity, sourceDescriptor, limits, counters,
               RoadsideDecorationSiteEvidenceSnapshotFailure.NONE,
               observationRoot, chunkRoot, true);
         CapturedRoadsideDecorationSiteEvidenceSnapshot snapshot =
               CapturedRoadsideDecorationSiteEvidenceSnapshot.issue(
                     ISSUE_PROOF, demand, sourceDescriptor, limits, receipt,
                     chunks);
         return new RoadsideDecorationSiteEvidenceSnapshotResult(Optional.of(
               snapshot), RoadsideDecorationSiteEvidenceSnapshotFailure.NONE,
               "accepted", receipt);
      } catch (Abort failure) {
         // Turns the Abort into a rejected result using its failure code and detail message.
         return rejected(identity, sourceDescriptor, limits, counters,
               failure.failure, failure.getMessage());
      } catch (ArithmeticException ignored) {
         // Catches overflow from Math.addExact in the observation count and reports it separately
         // from budget failures.
         return rejected(identity, sourceDescriptor, limits, counters,
               RoadsideDecorationSiteEvidenceSnapshotFailure
                     .ARITHMETIC_OVERFLOW,
               "decoration-site evidence snapshot arithmetic");
      }
   }

   /**
    * Preflight checks on the demand alone: whole-demand chunk and cell budgets, the slice count
    * against the captured identity, the per-chunk cell budget, and finally the demand identity
    * again.
    */
   private static void validateDemandBounds(
         PreparedRoadsideDecorationSiteDemand demand,
         DemandIdentity identity,
         RoadsideDecorationSiteEvidenceSnapshotLimits limits) {
      if (identity.chunks() > limits.maxChunks()) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .CHUNK_BUDGET_EXCEEDED, "demanded decoration-site chunks");
      }
      if (identity.uniqueCells() > limits.maxCells()) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .CELL_BUDGET_EXCEEDED, "demanded decoration-site cells");
      }
      List<RoadsideDecorationSiteChunk> chunks = demand.slices();
      if (chunks.size() != identity.chunks()) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .UNSTABLE_DEMAND, "decoration-site chunk count changed");
      }
      for (RoadsideDecorationSiteChunk chunk : chunks) {
         if (chunk.uniqueCellCount() > limits.maxCellsPerChunk()) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .CHUNK_CELL_BUDGET_EXCEEDED,
                  "demanded cells in one decoration-site chunk");
         }
      }
      if (!identity.stillMatches(demand)) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .UNSTABLE_DEMAND, "decoration-site demand changed during preflight");
      }
   }

   /**
    * Estimates the minimum work as a sort-like cost over cells and chunks. For 8 cells and 2
    * chunks: cellLog is 4 and chunkLog is 2, cellSort is 32 and chunkSort is 4, so the total is 16
    * + 48 + 64 + 8 + 8 = 144.
    */
   private static long structuralRequiredWork(long cells, long chunks) {
      // Only an empty demand costs nothing; if just one count is zero, the fixed 16 and the other
      // terms still apply.
      if (cells == 0L && chunks == 0L) {
         return 0L;
      }
      try {
         long cellLog = Math.addExact(ceilLog2(cells), 1L);
         long chunkLog = Math.addExact(ceilLog2(chunks), 1L);
         long cellSort = Math.multiplyExact(cells, cellLog);
         long chunkSort = Math.multiplyExact(chunks, chunkLog);
         long total = 16L;
         total = Math.addExact(total, Math.multiplyExact(6L, cells));
         total = Math.addExact(total, Math.multiplyExact(2L, cellSort));
         total = Math.addExact(total, Math.multiplyExact(4L, chunks));
         total = Math.addExact(total, Math.multiplyExact(2L, chunkSort));
         return total;
      } catch (ArithmeticException exception) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .WORK_BUDGET_EXCEEDED,
               "decoration-site evidence work preflight overflow");
      }
   }

   /**
    * Returns the number of bits needed for value - 1, which is the smallest k with 2^k >= value.
    * For 5, 4 takes 3 bits, so the result is 3; values of 1 or below give 0.
    */
   private static long ceilLog2(long value) {
      return value <= 1L ? 0L
            : 64L - Long.numberOfLeadingZeros(value - 1L);
   }

   /**
    * Each comparison subtracts from the limit instead of adding to the counter, so it cannot
    * overflow while the counters stay within their limits. Both counters change only after both
    * checks pass, so a rejection leaves them at the last successful reservation.
    */
   private static void reserveStateAndWork(Counters counters,
         PhysicalEvidenceObservation observation,
         RoadsideDecorationSiteEvidenceSnapshotLimits limits) {
      long stateCharacters =
            RoadsideDecorationSiteEvidenceChunk.stateCharacters(observation);
      if (stateCharacters > limits.maxStateCharacters()
            - counters.stateCharactersExamined) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .STATE_CHARACTER_BUDGET_EXCEEDED,
               "decoration-site exact-state characters");
      }
      if (stateCharacters > limits.maxWorkUnits() - counters.workUnits) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .WORK_BUDGET_EXCEEDED, "decoration-site exact-state work");
      }
      counters.stateCharactersExamined += stateCharacters;
      counters.workUnits += stateCharacters;
   }

   /**
    * Any runtime failure while building the RoadPosition is reported as an invalid observation
    * address.
    */
   private static RoadPosition observationPosition(
         PhysicalEvidenceObservation observation) {
      try {
         return new RoadPosition(observation.dimension(), observation.x(),
               observation.y(), observation.z());
      } catch (RuntimeException exception) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .INVALID_OBSERVATION,
               "invalid decoration-site evidence address");
      }
   }

   /**
    * This method and the iterator wrappers below turn exceptions thrown by caller-supplied
    * collection code into UNSTABLE_OBSERVATIONS aborts.
    */
   private static int observationSize(
         Collection<PhysicalEvidenceObservation> observations) {
      try {
         return observations.size();
      } catch (RuntimeException exception) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .UNSTABLE_OBSERVATIONS, "observation collection size failed");
      }
   }

   private static Iterator<PhysicalEvidenceObservation> observationIterator(
         Collection<PhysicalEvidenceObservation> observations) {
      try {
         Iterator<PhysicalEvidenceObservation> iterator = observations
               .iterator();
         if (iterator == null) {
            throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
                  .UNSTABLE_OBSERVATIONS,
                  "observation collection returned a null iterator");
         }
         return iterator;
      } catch (Abort failure) {
         // Abort is itself a RuntimeException, so it is rethrown here to keep the null-iterator
         // reason from being replaced by the generic iterator failure below.
         throw failure;
      } catch (RuntimeException exception) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .UNSTABLE_OBSERVATIONS,
               "observation collection iterator failed");
      }
   }

   private static boolean observationHasNext(
         Iterator<PhysicalEvidenceObservation> iterator) {
      try {
         return iterator.hasNext();
      } catch (RuntimeException exception) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .UNSTABLE_OBSERVATIONS, "observation iterator hasNext failed");
      }
   }

   private static PhysicalEvidenceObservation nextObservation(
         Iterator<PhysicalEvidenceObservation> iterator) {
      try {
         return iterator.next();
      } catch (RuntimeException exception) {
         throw abort(RoadsideDecorationSiteEvidenceSnapshotFailure
               .UNSTABLE_OBSERVATIONS, "observation iterator next failed");
      }
   }

   /**
    * Builds a rejection receipt with zero captured cells and chunks and index roots over an empty
    * list, while keeping the submitted, examined, state and work counters as they stood at the
    * failure.
    */
   private static RoadsideDecorationSiteEvidenceSnapshotResult rejected(
         DemandIdentity identity,
         PhysicalEvidenceSourceDescriptor source,
         RoadsideDecorationSiteEvidenceSnapshotLimits limits,
         Counters counters,
         RoadsideDecorationSiteEvidenceSnapshotFailure failure,
         String detail) {
      counters.cellsCaptured = 0;
      counters.chunksCaptured = 0;
      RoadsideDecorationSiteEvidenceSnapshotReceipt receipt = receipt(identity,
            source, limits, counters, failure,
            CapturedRoadsideDecorationSiteEvidenceSnapshot.observationIndexRoot(
                  List.of()),
            CapturedRoadsideDecorationSiteEvidenceSnapshot.chunkIndexRoot(
                  List.of()), false);
      return new RoadsideDecorationSiteEvidenceSnapshotResult(
            Optional.empty(), failure, detail, receipt);
   }

   /**
    * Combines the demand identity, the source and limits digests, the counters and the evidence
    * roots into one receipt; it is used for both outcomes.
    */
   private static RoadsideDecorationSiteEvidenceSnapshotReceipt receipt(
         DemandIdentity identity,
         PhysicalEvidenceSourceDescriptor source,
         RoadsideDecorationSiteEvidenceSnapshotLimits limits,
         Counters counters,
         RoadsideDecorationSiteEvidenceSnapshotFailure failure,
         String observationRoot,
         String chunkRoot,
         boolean accepted) {
      return RoadsideDecorationSiteEvidenceSnapshotReceipt.create(
            identity.requirements(), identity.uniqueCells(),
            identity.chunks(), counters.observationsSubmitted,
            counters.observationsExamined, counters.stateCharactersExamined,
            counters.cellsCaptured, counters.chunksCaptured,
            counters.workUnits, failure, identity.root(),
            identity.receiptRoot(), identity.chunkIndexRoot(),
            source.rootSha256(), limits.rootSha256(), observationRoot,
            chunkRoot, accepted);
   }

   /**
    * Returns the Abort instead of throwing it, so callers can write throw abort(...) and can also
    * pass it as an orElseThrow supplier.
    */
   private static Abort abort(
         RoadsideDecorationSiteEvidenceSnapshotFailure failure,
         String detail) {
      return new Abort(failure, detail);
   }

   static final class SnapshotIssueProof implements
         CapturedRoadsideDecorationSiteEvidenceSnapshot.IssueProof {
      private SnapshotIssueProof() {
      }
   }

   /**
    * Orders cells by dimension, then x, then z, then y; of() places the observation's y last to
    * match that order.
    */
   private record CellAddress(
         String dimension, int x, int z, int y)
         implements Comparable<CellAddress> {
      private CellAddress {
         Objects.requireNonNull(dimension, "dimension");
      }

      static CellAddress of(PhysicalEvidenceObservation observation) {
         return new CellAddress(observation.dimension(), observation.x(),
               observation.z(), observation.y());
      }

      @Override
      public int compareTo(CellAddress other) {
         int result = this.dimension.compareTo(other.dimension);
         if (result != 0) {
            return result;
         }
         result = Integer.compare(this.x, other.x);
         if (result != 0) {
            return result;
         }
         result = Integer.compare(this.z, other.z);
         return result != 0 ? result : Integer.compare(this.y, other.y);
      }
   }

   /**
    * Orders chunks by dimension name, then by the ChunkKey's own ordering.
    */
   private record ChunkAddress(
         String dimension, ChunkKey chunk)
         implements Comparable<ChunkAddress> {
      private ChunkAddress {
         Objects.requireNonNull(dimension, "dimension");
         Objects.requireNonNull(chunk, "chunk");
      }

      @Override
      public int compareTo(ChunkAddress other) {
         int result = this.dimension.compareTo(other.dimension);
         return result != 0 ? result : this.chunk.compareTo(other.chunk);
      }
   }

   /**
    * Freezes the demand's three digests and three counts; stillMatches compares all six, so a
    * change to any of them during capture counts as an unstable demand.
    */
   private record DemandIdentity(
         String root,
         String receiptRoot,
         String chunkIndexRoot,
         int requirements,
         int uniqueCells,
         int chunks) {
      static DemandIdentity capture(
            PreparedRoadsideDecorationSiteDemand demand) {
         return new DemandIdentity(demand.rootSha256(),
               demand.receipt().rootSha256(), demand.chunkIndexRootSha256(),
               demand.requirementCount(), demand.uniqueCellCount(),
               demand.chunkCount());
      }

      boolean stillMatches(PreparedRoadsideDecorationSiteDemand demand) {
         return this.root.equals(demand.rootSha256())
               && this.receiptRoot.equals(
                     demand.receipt().rootSha256())
               && this.chunkIndexRoot.equals(
                     demand.chunkIndexRootSha256())
               && this.requirements == demand.requirementCount()
               && this.uniqueCells == demand.uniqueCellCount()
               && this.chunks == demand.chunkCount();
      }
   }

   /**
    * Progress shared between compile and the receipt built for either outcome.
    */
   private static final class Counters {
      private int observationsSubmitted;
      private int observationsExamined;
      private long stateCharactersExamined;
      private int cellsCaptured;
      private int chunksCaptured;
      private long workUnits;
   }

   /**
    * Internal control-flow exception that carries the failure code; it never escapes compile.
    */
   private static final class Abort extends RuntimeException {
      private final RoadsideDecorationSiteEvidenceSnapshotFailure failure;

      private Abort(RoadsideDecorationSiteEvidenceSnapshotFailure failure,
            String detail) {
         // Suppression and the stack trace are disabled, which makes each abort cheap to create.
         super(detail, null, false, false);
         this.failure = Objects.requireNonNull(failure, "failure");
      }
   }
}
