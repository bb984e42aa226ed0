/*
 * Holds an issued, read-only set of prepared per-chunk work entries that all belong to one
 * assembly binding and one chunk plan root. The constructor checks and sorts the entries, then
 * indexes them and their work packages by chunk. It checks the receipt against the binding, the
 * plan root and the entry count, and then digests everything into rootSha256. Creation goes
 * through issue, which needs an IssueProof. After that the object only answers queries, and its
 * authorization flags stay false.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/**
 * Immutable issued work set whose same-chunk plan/work roots are fully bound.
 */
public final class VerifiedPreparedChunkWorkSet {
    /**
     * entries and workPackages hold the same chunk keys; both are unmodifiable views over
     * TreeMaps, so iteration always runs in ChunkKey order.
     */
    private final PreparedChunkWorkAssemblyBinding binding; private final String chunkPlanRootSha256; private final NavigableMap<ChunkKey,PreparedChunkWorkAssemblyEntry> entries; private final NavigableMap<ChunkKey,PreparedChunkWorkPackage> workPackages; private final PreparedChunkWorkAssemblyReceipt receipt; private final String rootSha256;
    /**
     * Each entry's slice must match the binding's dimension and palette root and the given plan
     * root, and no two entries may share a chunk; any breach throws
     * INVALID_WORK_ASSEMBLY_ENTRY_SET, so two otherwise valid entries for one chunk still fail. An
     * empty collection passes this loop and yields zero chunks.
     */
    private VerifiedPreparedChunkWorkSet(final IssueProof proof,final PreparedChunkWorkAssemblyBinding binding,final String chunkPlanRootSha256,final Collection<PreparedChunkWorkAssemblyEntry> rawEntries,final PreparedChunkWorkAssemblyReceipt receipt){Objects.requireNonNull(proof,"proof");this.binding=Objects.requireNonNull(binding,"binding");if(!CanonicalSha256.isSha256(chunkPlanRootSha256))throw new IllegalArgumentException("INVALID_CHUNK_PLAN_ROOT");this.chunkPlanRootSha256=chunkPlanRootSha256;final ArrayList<PreparedChunkWorkAssemblyEntry>list=new ArrayList<>(Objects.requireNonNull(rawEntries,"entries"));list.replaceAll(entry->Objects.requireNonNull(entry,"entry"));list.sort(null); final TreeMap<ChunkKey,PreparedChunkWorkAssemblyEntry>chunks=new TreeMap<>(); final TreeMap<ChunkKey,PreparedChunkWorkPackage>packages=new TreeMap<>(); for(final var entry:list){final var slice=entry.workPackage().slice(); if(!binding.dimension().equals(slice.dimension())||!chunkPlanRootSha256.equals(slice.planRootSha256())||!binding.materialPaletteRootSha256().equals(slice.materialPaletteRootSha256())||chunks.putIfAbsent(slice.chunk(),entry)!=null)throw new IllegalArgumentException("INVALID_WORK_ASSEMBLY_ENTRY_SET"); packages.put(slice.chunk(),entry.workPackage());}
    // The receipt must report no failure, name the same binding root and plan root, and count
    // exactly as many assembled packages as distinct chunks kept; for example, three entries on
    // three chunks need packagesAssembled equal to 3.
    this.entries=Collections.unmodifiableNavigableMap(chunks);this.workPackages=Collections.unmodifiableNavigableMap(packages); this.receipt=Objects.requireNonNull(receipt,"receipt"); if(receipt.outcome()!=PreparedChunkWorkAssemblyFailure.NONE||!receipt.bindingRootSha256().equals(binding.rootSha256())||!receipt.chunkPlanRootSha256().equals(chunkPlanRootSha256)||receipt.packagesAssembled()!=entries.size())throw new IllegalArgumentException("WORK_ASSEMBLY_RECEIPT_MISMATCH");
    // The digest covers the binding, plan and receipt roots and the chunk count, then each chunk's
    // x, z and entry root in ChunkKey order, so the same entries given in any input order produce
    // the same rootSha256.
    final var sha=new CanonicalSha256("dtc-road-network:verified-prepared-chunk-work-set:v1").put(binding.rootSha256()).put(chunkPlanRootSha256).put(receipt.rootSha256()).put(entries.size());entries.forEach((chunk,entry)->sha.put(chunk.x()).put(chunk.z()).put(entry.rootSha256()));rootSha256=sha.finish();}

    /** Package-private issuing entry point; requires an IssueProof. */
    static VerifiedPreparedChunkWorkSet issue(final IssueProof proof,final PreparedChunkWorkAssemblyBinding binding,final String chunkPlanRootSha256,final Collection<PreparedChunkWorkAssemblyEntry>entries,final PreparedChunkWorkAssemblyReceipt receipt){return new VerifiedPreparedChunkWorkSet(proof,binding,chunkPlanRootSha256,entries,receipt);}
    /**
     * These lineage roots are read from the binding on each call rather than stored here, so they
     * always agree with binding().
     */
    public PreparedChunkWorkAssemblyBinding binding(){return binding;} public String chunkPlanRootSha256(){return chunkPlanRootSha256;} public String corePlanRootSha256(){return binding.corePlanRootSha256();} public String graphRootSha256(){return binding.graphRootSha256();} public String engineeringRootSha256(){return binding.engineeringRootSha256();} public String alignmentRootSha256(){return binding.alignmentRootSha256();} public String heightProfileRootSha256(){return binding.heightProfileRootSha256();} public String surfacePlanRootSha256(){return binding.surfacePlanRootSha256();} public String geometryPolicyRootSha256(){return binding.geometryPolicyRootSha256();} public String coreJunctionBindingRootSha256(){return binding.coreJunctionBindingRootSha256();} public String verifiedJunctionTopologyRootSha256(){return binding.verifiedJunctionTopologyRootSha256();} public String junctionSetRootSha256(){return binding.junctionSetRootSha256();} public String junctionArtifactSha256(){return binding.junctionArtifactSha256();} public String physicalPlanRootSha256(){return binding.physicalPlanRootSha256();} public String structureSetRootSha256(){return binding.structureSetRootSha256();} public String structureArtifactSha256(){return binding.structureArtifactSha256();}
    /**
     * entries() builds a new immutable list in chunk order on each call, while workPackages()
     * returns the shared read-only view; workPackage gives an empty Optional for a chunk outside
     * the set and throws on a null chunk.
     */
    public int chunkCount(){return entries.size();} public List<PreparedChunkWorkAssemblyEntry> entries(){return List.copyOf(entries.values());} public NavigableMap<ChunkKey,PreparedChunkWorkPackage> workPackages(){return workPackages;} public Optional<PreparedChunkWorkPackage> workPackage(final ChunkKey chunk){return Optional.ofNullable(workPackages.get(Objects.requireNonNull(chunk,"chunk")));} public PreparedChunkWorkAssemblyReceipt receipt(){return receipt;} public String rootSha256(){return rootSha256;}
    /**
     * Only source authentication comes from the binding; the four authorization queries are fixed
     * to false, so holding a verified set grants no world access, chunk loading, persistence or
     * materialization.
     */
    public PreparedChunkWorkAssemblyBinding.LineageStatus lineageStatus(){return binding.lineageStatus();} public boolean sourceAuthenticated(){return binding.sourceLineageAuthenticated();} public boolean worldAccessAuthorized(){return false;} public boolean chunkLoadingAuthorized(){return false;} public boolean persistenceAuthorized(){return false;} public boolean materializationAuthorized(){return false;}
    /**
     * Marker type that the constructor only checks for presence; because it is package-private,
     * code outside this package cannot name it when calling issue.
     */
    interface IssueProof{}
}
