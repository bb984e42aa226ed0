/*
 * Builds an immutable, hash-rooted record of physical evidence rule evaluation that is tied to one
 * structure plan, one prepared demand and one captured snapshot. The private constructor first
 * checks that the demand and snapshot were issued for the plan, that the receipt reports no
 * failure, and that every root hash copied into the receipt matches the source object it names. It
 * then indexes the evaluated chunks by dimension and chunk, checks their totals against the
 * receipt, and derives the chunk index root and an overall root. Instances come only from issue,
 * whose proof argument has a sealed type that admits only the verifier's proof record. Accessors
 * expose per-chunk slices, receipt totals and fixed capability flags.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Rule-complete source evidence bound to the exact route, physical, policy,
 * limit, snapshot, and chunk identities.
 */
public final class EvaluatedPhysicalEvidenceRules {
  /**
   * Hashed into rootSha256 as a long, so changing it changes the root of every instance.
   */
  public static final int FORMAT_VERSION = 1;

  /**
   * Sealed with a single permitted implementation, so issue can only be handed a proof built by
   * PhysicalEvidenceRulesVerifier.
   */
  sealed interface IssueProof permits PhysicalEvidenceRulesVerifier.RulesIssueProof {}

  /**
   * Map key that orders chunks by dimension string first and then by ChunkKey's own ordering, so
   * iteration order, and therefore the chunk index hash, does not depend on the order of the input
   * collection.
   */
  private record ChunkAddress(String dimension, ChunkKey chunk)
      implements Comparable<ChunkAddress> {
    private ChunkAddress {
      Objects.requireNonNull(dimension, "dimension");
      Objects.requireNonNull(chunk, "chunk");
    }

    @Override public int compareTo(ChunkAddress other) {
      int value = dimension.compareTo(other.dimension);
      return value != 0 ? value : chunk.compareTo(other.chunk);
    }
  }

  private final PhysicalStructurePlan sourcePlan;
  private final PreparedPhysicalEvidenceDemand sourceDemand;
  private final CapturedPhysicalEvidenceSnapshot sourceSnapshot;
  private final PhysicalEvidenceRulesLimits limits;
  private final PhysicalEvidenceRulesReceipt receipt;
  /**
   * Built once in the constructor from a local TreeMap and exposed only through an unmodifiable
   * view, so its contents are fixed after construction.
   */
  private final NavigableMap<ChunkAddress, EvaluatedPhysicalEvidenceChunk> chunks;
  /**
   * Must equal the receipt's evaluatedChunkIndexRootSha256, or construction fails.
   */
  private final String chunkIndexRootSha256;
  private final String rootSha256;

  private EvaluatedPhysicalEvidenceRules(
      PhysicalStructurePlan sourcePlan,
      PreparedPhysicalEvidenceDemand sourceDemand,
      CapturedPhysicalEvidenceSnapshot sourceSnapshot,
      PhysicalEvidenceRulesLimits limits,
      PhysicalEvidenceRulesReceipt receipt,
      Collection<EvaluatedPhysicalEvidenceChunk> chunks) {
    this.sourcePlan = Objects.requireNonNull(sourcePlan, "sourcePlan");
    this.sourceDemand = Objects.requireNonNull(sourceDemand, "sourceDemand");
    this.sourceSnapshot = Objects.requireNonNull(sourceSnapshot, "sourceSnapshot");
    this.limits = Objects.requireNonNull(limits, "limits");
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    // Every clause must hold: the demand must be issued for the plan, the snapshot for the demand,
    // the outcome must be NONE, the route revision must match, and each root in the receipt must
    // equal the root of the object it describes. A single mismatch, for example a snapshot
    // recaptured with a different column index root, rejects the whole set with one generic
    // message.
    if (!sourceDemand.issuedFor(sourcePlan)
        || !sourceSnapshot.issuedFor(sourceDemand)
        || receipt.outcome() != PhysicalEvidenceRulesFailure.NONE
        || receipt.routeRevision() != sourcePlan.routeRevision()
        || !receipt.physicalPlanRootSha256().equals(sourcePlan.rootSha256())
        || !receipt.physicalReceiptRootSha256().equals(sourcePlan.receipt().receiptRootSha256())
        || !receipt.physicalChunkIndexRootSha256().equals(sourcePlan.chunkIndexRootSha256())
        || !receipt.demandRootSha256().equals(sourceDemand.rootSha256())
        || !receipt.demandReceiptRootSha256().equals(sourceDemand.receipt().rootSha256())
        || !receipt.demandColumnIndexRootSha256().equals(sourceDemand.columnIndexRootSha256())
        || !receipt.demandChunkIndexRootSha256().equals(sourceDemand.chunkIndexRootSha256())
        || !receipt.snapshotRootSha256().equals(sourceSnapshot.rootSha256())
        || !receipt.snapshotReceiptRootSha256().equals(sourceSnapshot.receipt().rootSha256())
        || !receipt.snapshotColumnIndexRootSha256().equals(sourceSnapshot.columnIndexRootSha256())
        || !receipt.snapshotChunkIndexRootSha256().equals(sourceSnapshot.chunkIndexRootSha256())
        || !receipt.sourceDescriptorRootSha256().equals(sourceSnapshot.sourceDescriptor().rootSha256())
        || !receipt.evidencePolicyRootSha256().equals(sourceDemand.evidencePolicyRootSha256())
        || !receipt.evidenceLimitsRootSha256().equals(sourceDemand.evidenceLimitsRootSha256())
        || !receipt.rulesLimitsRootSha256().equals(limits.rootSha256())) {
      throw new IllegalArgumentException("physical evidence rules binding mismatch");
    }
    // The chunk collection is checked only after the binding checks, so a binding mismatch is
    // reported ahead of a null chunk collection.
    Objects.requireNonNull(chunks, "chunks");
    TreeMap<ChunkAddress, EvaluatedPhysicalEvidenceChunk> byChunk = new TreeMap<>();
    int cells = 0;
    long purposes = 0L;
    for (EvaluatedPhysicalEvidenceChunk chunk : chunks) {
      Objects.requireNonNull(chunk, "chunk");
      // putIfAbsent returns the earlier chunk when the dimension and chunk key are already
      // present, so two entries for the same address reject the whole collection.
      if (byChunk.putIfAbsent(new ChunkAddress(chunk.dimension(), chunk.chunk()), chunk) != null) {
        throw new IllegalArgumentException("duplicate evaluated evidence chunk");
      }
      // addExact throws ArithmeticException on overflow instead of wrapping, so an overflowing
      // total fails here rather than being compared with the receipt.
      cells = Math.addExact(cells, chunk.cellsEvaluated());
      purposes = Math.addExact(purposes, chunk.purposeAssignmentsEvaluated());
    }
    // The index must agree with the receipt on all three totals; for example, two chunks with 10
    // and 15 cells require chunksEvaluated 2 and cellsEvaluated 25.
    if (byChunk.size() != receipt.chunksEvaluated()
        || cells != receipt.cellsEvaluated()
        || purposes != receipt.purposeAssignmentsExamined()) {
      throw new IllegalArgumentException("evaluated evidence chunk count mismatch");
    }
    this.chunks = Collections.unmodifiableNavigableMap(byChunk);
    // Uses the same static routine as any other caller of chunkIndexRoot, so the value compared
    // with the receipt is derived the same way on both sides.
    this.chunkIndexRootSha256 = chunkIndexRoot(byChunk.values());
    if (!receipt.evaluatedChunkIndexRootSha256().equals(chunkIndexRootSha256)) {
      throw new IllegalArgumentException("evaluated evidence chunk root mismatch");
    }
    // The hash input order is fixed: format version, the literal 2, the source roots, the rules
    // limits root, the receipt root, the chunk index root, then three constant booleans. Changing
    // any value or the order changes every root.
    this.rootSha256 = new CanonicalSha256("dtc-road-network:evaluated-physical-evidence-rules:v1")
        .put((long) FORMAT_VERSION)
        .put(2L)
        .put(sourcePlan.rootSha256())
        .put(sourceDemand.rootSha256())
        .put(sourceSnapshot.rootSha256())
        .put(sourceSnapshot.sourceDescriptor().rootSha256())
        .put(sourceDemand.evidencePolicyRootSha256())
        .put(sourceDemand.evidenceLimitsRootSha256())
        .put(limits.rootSha256())
        .put(receipt.rootSha256())
        .put(chunkIndexRootSha256)
        .put(true)
        .put(true)
        .put(false)
        .finish();
  }

  /**
   * The only way to construct an instance; it requires a non-null proof and leaves every other
   * check to the constructor.
   */
  static EvaluatedPhysicalEvidenceRules issue(
      IssueProof proof,
      PhysicalStructurePlan sourcePlan,
      PreparedPhysicalEvidenceDemand sourceDemand,
      CapturedPhysicalEvidenceSnapshot sourceSnapshot,
      PhysicalEvidenceRulesLimits limits,
      PhysicalEvidenceRulesReceipt receipt,
      Collection<EvaluatedPhysicalEvidenceChunk> chunks) {
    Objects.requireNonNull(proof, "proof");
    return new EvaluatedPhysicalEvidenceRules(sourcePlan, sourceDemand, sourceSnapshot, limits,
        receipt, chunks);
  }

  /**
   * Sorts the chunks by address, rejects null and duplicate entries, and sums cells and purpose
   * assignments with overflow checks. It then hashes the count and both totals, followed by each
   * chunk root in address order. An empty collection hashes 0, 0 and 0 and no chunk roots.
   */
  static String chunkIndexRoot(Collection<EvaluatedPhysicalEvidenceChunk> values) {
    Objects.requireNonNull(values, "chunks");
    TreeMap<ChunkAddress, EvaluatedPhysicalEvidenceChunk> sorted = new TreeMap<>();
    int cells = 0;
    long purposes = 0L;
    for (EvaluatedPhysicalEvidenceChunk value : values) {
      Objects.requireNonNull(value, "chunk");
      if (sorted.putIfAbsent(new ChunkAddress(value.dimension(), value.chunk()), value) != null) {
        throw new IllegalArgumentException("duplicate evaluated evidence chunk");
      }
      cells = Math.addExact(cells, value.cellsEvaluated());
      purposes = Math.addExact(purposes, value.purposeAssignmentsEvaluated());
    }
    CanonicalSha256 hash = new CanonicalSha256(
            "dtc-road-network:evaluated-physical-evidence-chunk-index:v1")
        .put(sorted.size())
        .put(cells)
        .put(purposes);
    sorted.values().forEach(value -> hash.put(value.rootSha256()));
    return hash.finish();
  }

  /**
   * Looks up one chunk by exact dimension and chunk key; the Optional is empty when that chunk was
   * not evaluated.
   */
  public Optional<EvaluatedPhysicalEvidenceChunk> slice(String dimension, ChunkKey chunk) {
    Objects.requireNonNull(dimension, "dimension");
    Objects.requireNonNull(chunk, "chunk");
    return Optional.ofNullable(chunks.get(new ChunkAddress(dimension, chunk)));
  }

  /**
   * Returns the chunks in address order as an unmodifiable list.
   */
  public List<EvaluatedPhysicalEvidenceChunk> slices() { return List.copyOf(chunks.values()); }

  public int chunkCount() { return chunks.size(); }

  /**
   * Read from the receipt; the constructor has already checked it against the sum over the chunks.
   */
  public int cellCount() { return receipt.cellsEvaluated(); }

  public long purposeAssignmentCount() { return receipt.purposeAssignmentsExamined(); }

  public PhysicalEvidenceRulesReceipt receipt() { return receipt; }

  public String chunkIndexRootSha256() { return chunkIndexRootSha256; }

  public String rootSha256() { return rootSha256; }

  /**
   * Compares references, not equals, so an equal but distinct plan, demand or snapshot returns
   * false.
   */
  public boolean issuedFor(
      PhysicalStructurePlan sourcePlan,
      PreparedPhysicalEvidenceDemand sourceDemand,
      CapturedPhysicalEvidenceSnapshot sourceSnapshot) {
    return this.sourcePlan == sourcePlan
        && this.sourceDemand == sourceDemand
        && this.sourceSnapshot == sourceSnapshot;
  }

  /**
   * These flags are constants and do not depend on the evaluated content.
   */
  public boolean rulesSatisfied() { return true; }

  public boolean trustedCaptureRequired() { return true; }

  public boolean sourceAuthenticated() { return false; }

  public boolean safetyVerified() { return false; }

  public boolean materializationAuthorized() { return false; }

  public boolean persistenceAuthorized() { return false; }

  public boolean mayLoadChunks() { return false; }
}
