/*
 * Holds a chunked overpass clearance demand, derived from a junction plan set, a verified topology
 * and a physical structure plan, and indexed by dimension and chunk. Instances come only from
 * issue, which requires an IssueProof. The constructor checks the receipt against the three
 * sources, then derives a chunk index root and an overall root. Readers look up chunks or single
 * cells by coordinates. The constant flags report that dry air observations are needed and that no
 * world, chunk loading, persistence or materialization access is granted.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence.junction;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.junction.DecodedJunctionPlanSet;
import com.ixnovik.roadnetwork.junction.topology.VerifiedJunctionTopology;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

public final class PreparedOverpassClearanceDemand {
  public static final int FORMAT_VERSION = 1;

  /**
   * Being sealed with a single permitted type, this interface can only be implemented by the
   * compiler's DemandIssueProof, so only holders of such a proof can call issue.
   */
  sealed interface IssueProof
      permits OverpassClearanceDemandCompiler.DemandIssueProof {
  }

  private final DecodedJunctionPlanSet sourceJunctions;
  private final VerifiedJunctionTopology sourceTopology;
  private final PhysicalStructurePlan sourcePhysicalPlan;
  private final OverpassClearanceLimits limits;
  private final OverpassClearanceReceipt receipt;
  /**
   * Sorted by ChunkAddress, so iteration runs by dimension and then by chunk, whatever order the
   * chunks were supplied in.
   */
  private final NavigableMap<ChunkAddress, OverpassClearanceChunk> chunks;
  private final String chunkIndexRootSha256;
  private final String rootSha256;

  /**
   * Orders by dimension string first and then by ChunkKey. For example, every chunk in dimension
   * "a" sorts before any chunk in "b".
   */
  private record ChunkAddress(String dimension, ChunkKey chunk)
      implements Comparable<ChunkAddress> {
    @Override
    public int compareTo(ChunkAddress other) {
      int order = dimension.compareTo(other.dimension);
      return order != 0 ? order : chunk.compareTo(other.chunk);
    }
  }

  private PreparedOverpassClearanceDemand(DecodedJunctionPlanSet sourceJunctions,
      VerifiedJunctionTopology sourceTopology, PhysicalStructurePlan sourcePhysicalPlan,
      OverpassClearanceLimits limits, OverpassClearanceReceipt receipt,
      Collection<OverpassClearanceChunk> chunkCollection) {
    this.sourceJunctions = Objects.requireNonNull(sourceJunctions, "sourceJunctions");
    this.sourceTopology = Objects.requireNonNull(sourceTopology, "sourceTopology");
    this.sourcePhysicalPlan = Objects.requireNonNull(sourcePhysicalPlan, "sourcePhysicalPlan");
    this.limits = Objects.requireNonNull(limits, "limits");
    this.receipt = Objects.requireNonNull(receipt, "receipt");
    Objects.requireNonNull(chunkCollection, "chunks");
    TreeMap<ChunkAddress, OverpassClearanceChunk> map = new TreeMap<>();
    int cells = 0;
    for (OverpassClearanceChunk chunk : chunkCollection) {
      OverpassClearanceChunk required = Objects.requireNonNull(chunk, "chunk");
      // putIfAbsent returns the chunk already stored under that address, so the same dimension and
      // chunk supplied twice throws.
      if (map.putIfAbsent(new ChunkAddress(required.dimension(), required.chunk()),
          required) != null) {
        throw new IllegalArgumentException("duplicate overpass clearance chunk");
      }
      // addExact throws ArithmeticException if the total cell count overflows an int, instead of
      // wrapping.
      cells = Math.addExact(cells, required.cellCount());
    }
    this.chunks = Collections.unmodifiableNavigableMap(map);
    // The receipt must be a successful one for the same route revision, with every source hash
    // matching. The graph and engineering roots are compared with both the topology and the
    // physical plan, so those two must also agree with each other. Every plan, junction and write
    // must have been examined, at least one overpass examined and all of them bound, and the built
    // map must match the receipt's chunk and cell totals.
    if (receipt.outcome() != OverpassClearanceFailure.NONE
        || receipt.routeRevision() != sourcePhysicalPlan.routeRevision()
        || !receipt.junctionSetRootSha256().equals(sourceJunctions.binding().setRootSha256())
        || !receipt.junctionArtifactSha256().equals(sourceJunctions.artifactSha256())
        || !receipt.verifiedTopologyRootSha256().equals(sourceTopology.rootSha256())
        || !receipt.graphRootSha256().equals(sourceTopology.graphRootSha256())
        || !receipt.graphRootSha256().equals(sourcePhysicalPlan.graphRootSha256())
        || !receipt.engineeringRootSha256().equals(sourceTopology.engineeringRootSha256())
        || !receipt.engineeringRootSha256().equals(sourcePhysicalPlan.engineeringRootSha256())
        || !receipt.alignmentRootSha256().equals(sourceTopology.alignmentRootSha256())
        || !receipt.physicalPlanRootSha256().equals(sourcePhysicalPlan.rootSha256())
        || !receipt.physicalChunkIndexRootSha256().equals(sourcePhysicalPlan.chunkIndexRootSha256())
        || !receipt.physicalManifestSetRootSha256().equals(sourcePhysicalPlan.manifestSetRootSha256())
        || !receipt.limitsRootSha256().equals(limits.rootSha256())
        || receipt.plansSubmitted() != sourceJunctions.binding().planCount()
        || receipt.plansExamined() != receipt.plansSubmitted()
        || receipt.junctionsSubmitted() != sourceJunctions.binding().junctionCount()
        || receipt.junctionsExamined() != receipt.junctionsSubmitted()
        || receipt.writeOccurrencesSubmitted() != sourceJunctions.binding().writeCount()
        || receipt.writeOccurrencesExamined() != receipt.writeOccurrencesSubmitted()
        || receipt.physicalPlanChunksSubmitted() != sourcePhysicalPlan.chunkCount()
        || receipt.physicalPlanClaimsSubmitted() != sourcePhysicalPlan.totalWrites()
        || receipt.overpassesExamined() <= 0
        || receipt.overpassesBound() != receipt.overpassesExamined()
        || map.size() != receipt.outputChunksPrepared()
        || cells != receipt.cellsPrepared()) {
      throw new IllegalArgumentException("incomplete overpass clearance demand receipt");
    }
    // Hashes the chunk count, the cell total and each chunk root in map order. Because the TreeMap
    // sorts, the same chunks supplied in any order yield the same index root.
    CanonicalSha256 index = new CanonicalSha256(
        "dtc-road-network:overpass-clearance-chunk-index:v1").put(map.size()).put(cells);
    map.values().forEach(chunk -> index.put(chunk.rootSha256()));
    this.chunkIndexRootSha256 = index.finish();
    // Binds the format version, the source hashes, the limits, the receipt root and the chunk
    // index root. Any change to the chunk contents therefore changes this root through the index
    // root.
    this.rootSha256 = new CanonicalSha256(
        "dtc-road-network:prepared-overpass-clearance-demand:v1")
        .put((long) FORMAT_VERSION)
        .put(sourceJunctions.binding().setRootSha256())
        .put(sourceJunctions.artifactSha256())
        .put(sourceTopology.rootSha256())
        .put(sourcePhysicalPlan.rootSha256())
        .put(sourcePhysicalPlan.chunkIndexRootSha256())
        .put(limits.rootSha256())
        .put(receipt.rootSha256())
        .put(chunkIndexRootSha256)
        .finish();
  }

  /**
   * The proof is only checked for null; all validation of sources, receipt and chunks happens in
   * the constructor.
   */
  static PreparedOverpassClearanceDemand issue(IssueProof proof,
      DecodedJunctionPlanSet sourceJunctions, VerifiedJunctionTopology sourceTopology,
      PhysicalStructurePlan sourcePhysicalPlan, OverpassClearanceLimits limits,
      OverpassClearanceReceipt receipt, Collection<OverpassClearanceChunk> chunks) {
    Objects.requireNonNull(proof, "proof");
    return new PreparedOverpassClearanceDemand(sourceJunctions, sourceTopology,
        sourcePhysicalPlan, limits, receipt, chunks);
  }

  /**
   * Looks up an exact dimension and chunk address, and returns empty when no chunk was prepared
   * there.
   */
  public Optional<OverpassClearanceChunk> slice(String dimension, ChunkKey chunk) {
    Objects.requireNonNull(dimension, "dimension");
    Objects.requireNonNull(chunk, "chunk");
    return Optional.ofNullable(chunks.get(new ChunkAddress(dimension, chunk)));
  }

  /**
   * Chooses the chunk from x and z alone through ChunkKey.containing, then lets that chunk resolve
   * the full x, y, z cell.
   */
  public Optional<OverpassClearanceCell> cell(String dimension, int x, int y, int z) {
    return slice(dimension, ChunkKey.containing(x, z)).flatMap(chunk -> chunk.cell(x, y, z));
  }

  /**
   * List.copyOf returns an unmodifiable list in the map's dimension-then-chunk order.
   */
  public List<OverpassClearanceChunk> slices() {
    return List.copyOf(chunks.values());
  }

  public int chunkCount() {
    return chunks.size();
  }

  /**
   * Reads the count from the receipt, which the constructor already required to equal the sum of
   * the chunk cell counts.
   */
  public int cellCount() {
    return receipt.cellsPrepared();
  }

  public OverpassClearanceReceipt receipt() {
    return receipt;
  }

  public String chunkIndexRootSha256() {
    return chunkIndexRootSha256;
  }

  public String rootSha256() {
    return rootSha256;
  }

  /**
   * Compares by reference identity, so an equal but distinct source object gives false.
   */
  public boolean issuedFor(DecodedJunctionPlanSet junctions, VerifiedJunctionTopology topology,
      PhysicalStructurePlan structures) {
    return sourceJunctions == junctions && sourceTopology == topology
        && sourcePhysicalPlan == structures;
  }

  /**
   * This and the five methods after it return fixed constants regardless of state: only this one
   * is true, and water evaluation and all four authorizations are always false.
   */
  public boolean requiresDryAirObservations() {
    return true;
  }

  public boolean waterEvaluated() {
    return false;
  }

  public boolean worldAccessAuthorized() {
    return false;
  }

  public boolean chunkLoadingAuthorized() {
    return false;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }
}
