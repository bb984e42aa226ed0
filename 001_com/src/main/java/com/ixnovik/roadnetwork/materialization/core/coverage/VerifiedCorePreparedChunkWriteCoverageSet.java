/*
 * Validates a list of per-chunk prepared write coverage entries against a core plan index, a
 * limits object and a compiler receipt, then exposes the checked totals and hash roots as
 * immutable fields. The private constructor walks the entries in step with the index entries, sums
 * claim counts, enforces limits and a single shared plan and palette root, and derives the set
 * roots. It then compares every derived value with the receipt and rejects any difference with an
 * IllegalArgumentException. The static root helpers hash the entries in list order under separate
 * domain labels, and setRoot and proofRoot combine them into the final root.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportCorePlanChunkIndexEntry;
import com.ixnovik.roadnetwork.materialization.core.CoreBridgeSupportCorePlanIndex;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeSet;

/**
 * Instances exist only after every check in the constructor passes, so each getter returns a value
 * that agrees with both the core index and the receipt.
 */
public final class VerifiedCorePreparedChunkWriteCoverageSet {
    /**
     * Exposed through formatVersion(); setRoot and proofRoot each hash the literal 1, which equals
     * this value.
     */
    public static final int FORMAT_VERSION = 1;
    private final CorePreparedChunkWriteCoverageSetLimits limits;
    private final CorePreparedChunkWriteCoverageSetReceipt receipt;
    private final List<CorePreparedChunkWriteCoverageSetEntry> entries;
    /**
     * These core and bridge support roots are copied from the index so that they can be compared
     * field by field with the receipt and read later without the index.
     */
    private final String corePlanIndexRootSha256; private final String corePlanRootSha256;
    private final String coreChunkIndexRootSha256; private final String coreReservationChunkIndexRootSha256;
    private final String coreBasePlanRootSha256; private final String coreBaseChunkIndexRootSha256;
    private final String coreBaseReceiptRootSha256; private final String corePhysicalSignReceiptRootSha256;
    private final String bridgeSupportExtensionPlanRootSha256;
    private final String bridgeSupportExtensionReceiptRootSha256;
    private final String bridgeSupportExtensionLimitsRootSha256;
    /**
     * Counts are narrowed to int with Math.toIntExact only after the long sums have passed the
     * aggregate checks.
     */
    private final boolean coreVehicleCapable; private final int dimensionCount; private final int totalClaims;
    private final int routeSurfaceClaims; private final int gatewayTransitionClaims;
    private final int physicalStructureClaims; private final int physicalSignClaims; private final int bridgeSupportClaims;
    private final String preparedPlanRootSha256; private final String materialPaletteRootSha256;
    private final String addressSetRootSha256; private final String preparedSliceSetRootSha256;
    private final String coverageProofSetRootSha256; private final String coverageIndexSetRootSha256;
    private final String coverageSetRootSha256; private final String rootSha256;
    /**
     * Only code holding an IssueProof can reach this constructor through issue(). Because the
     * interface is sealed to the compiler's SetIssueProof, only that type can supply one.
     */
    private VerifiedCorePreparedChunkWriteCoverageSet(IssueProof proof,
            CoreBridgeSupportCorePlanIndex index, CorePreparedChunkWriteCoverageSetLimits limits,
            List<CorePreparedChunkWriteCoverageSetEntry> entries,
            CorePreparedChunkWriteCoverageSetReceipt receipt) {
        // The proof is only checked for null. Its presence is what restricts who can construct an
        // instance.
        Objects.requireNonNull(proof, "proof"); Objects.requireNonNull(index, "coreIndex");
        this.limits = Objects.requireNonNull(limits, "limits");
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // List.copyOf gives an unmodifiable copy, so later changes to the caller's list cannot
        // alter the verified entries or the roots computed from them.
        this.entries = List.copyOf(Objects.requireNonNull(entries, "entries"));
        List<CoreBridgeSupportCorePlanChunkIndexEntry> coreEntries = index.entries();
        // There must be exactly one coverage entry per core index entry, and the count must not
        // exceed either the chunk examination limit or the index copy limit. For example, 5
        // entries with maxCoreChunksExamined of 4 fail here.
        if (this.entries.size() != coreEntries.size() || this.entries.size() > limits.maxCoreChunksExamined()
                || this.entries.size() > limits.maxCoverageIndexesCopied()) {
            throw new IllegalArgumentException("INVALID_VERIFIED_CORE_PREPARED_COVERAGE_SET_SIZE");
        }
        // Sums are kept in long and added with Math.addExact, so overflow throws
        // ArithmeticException instead of wrapping around.
        long claims=0,routes=0,gateways=0,structures=0,signs=0,support=0; boolean vehicle=false;
        String planRoot="", paletteRoot="";
        // A TreeSet counts distinct dimension names. Entries in dimensions a, a and b give a
        // dimensionCount of 2.
        TreeSet<String> dimensions = new TreeSet<>();
        CorePreparedChunkWriteCoverageSetEntry previous=null;
        for(int i=0;i<this.entries.size();i++){
            CorePreparedChunkWriteCoverageSetEntry entry=this.entries.get(i);
            // Each entry must compare strictly greater than the one before it. This rejects
            // duplicates and out-of-order entries, and the binary search in entry() relies on that
            // ordering.
            if(entry==null||previous!=null&&previous.compareTo(entry)>=0) throw new IllegalArgumentException("NON_CANONICAL_CORE_PREPARED_COVERAGE_SET");
            // Entries are paired with core index entries by position, so both lists must be in the
            // same order for the match check below to pass.
            CoreBridgeSupportCorePlanChunkIndexEntry core=coreEntries.get(i);
            // Address, core chunk root, claim counts and vehicle flag must equal the paired core
            // entry exactly. Route, gateway and structure counts have no per-chunk counterpart in
            // the index.
            if(!entry.dimension().equals(core.dimension())||!entry.chunk().equals(core.chunk())
                    ||!entry.coreChunkRootSha256().equals(core.coreChunkRootSha256())
                    ||entry.claimCount()!=core.claimCount()||entry.physicalSignClaimCount()!=core.physicalSignClaimCount()
                    ||entry.bridgeSupportExtensionClaimCount()!=core.bridgeSupportClaimCount()
                    ||entry.vehicleCapable()!=core.vehicleCapable()) throw new IllegalArgumentException("CORE_PREPARED_COVERAGE_SET_CORE_MISMATCH");
            claims=Math.addExact(claims,entry.claimCount()); routes=Math.addExact(routes,entry.routeSurfaceClaimCount());
            gateways=Math.addExact(gateways,entry.gatewayTransitionClaimCount());
            structures=Math.addExact(structures,entry.physicalStructureClaimCount());
            signs=Math.addExact(signs,entry.physicalSignClaimCount());
            support=Math.addExact(support,entry.bridgeSupportExtensionClaimCount());
            // The running total is checked on every step, so an oversized set fails at the first
            // entry that crosses maxTotalClaimsExamined rather than after the whole loop.
            if(claims>limits.maxTotalClaimsExamined()) throw new IllegalArgumentException("CORE_PREPARED_COVERAGE_SET_CLAIM_LIMIT");
            // The vehicle flag is an OR over entries: one vehicle-capable chunk makes the set
            // vehicle-capable.
            vehicle|=entry.vehicleCapable(); dimensions.add(entry.dimension());
            // The first entry fixes the prepared plan and palette roots, and every later entry
            // must carry the same pair. With an empty list both stay empty strings.
            if(planRoot.isEmpty()){planRoot=entry.preparedPlanRootSha256();paletteRoot=entry.materialPaletteRootSha256();}
            else if(!planRoot.equals(entry.preparedPlanRootSha256())||!paletteRoot.equals(entry.materialPaletteRootSha256()))
                throw new IllegalArgumentException("CORE_PREPARED_COVERAGE_SET_COMMON_ROOT_MISMATCH");
            previous=entry;
        }
        // Entry sums must reproduce the index totals. For example, chunk claims of 4, 0 and 7 give
        // 11, which must equal index.totalClaims(). Route, gateway and structure totals are
        // checked only against the receipt.
        if(claims!=index.totalClaims()||signs!=index.physicalSignClaims()||support!=index.bridgeSupportClaims()||vehicle!=index.vehicleCapable()) throw new IllegalArgumentException("CORE_PREPARED_COVERAGE_SET_AGGREGATE_MISMATCH");
        // toIntExact throws ArithmeticException if a long total does not fit in an int, even
        // though addExact accepted it.
        totalClaims=Math.toIntExact(claims); routeSurfaceClaims=Math.toIntExact(routes);
        gatewayTransitionClaims=Math.toIntExact(gateways); physicalStructureClaims=Math.toIntExact(structures);
        physicalSignClaims=Math.toIntExact(signs); bridgeSupportClaims=Math.toIntExact(support);
        preparedPlanRootSha256=planRoot; materialPaletteRootSha256=paletteRoot; coreVehicleCapable=index.vehicleCapable();
        dimensionCount=dimensions.size(); corePlanIndexRootSha256=index.rootSha256(); corePlanRootSha256=index.planRootSha256();
        coreChunkIndexRootSha256=index.chunkIndexRootSha256();
        // An absent reservation index root is stored as an empty string, so that the receipt
        // comparison and setRoot both see a defined value.
        coreReservationChunkIndexRootSha256=index.baseReservationChunkIndexRootSha256().orElse("");
        coreBasePlanRootSha256=index.basePlanRootSha256(); coreBaseChunkIndexRootSha256=index.baseChunkIndexRootSha256();
        coreBaseReceiptRootSha256=index.baseReceipt().rootSha256();
        // An absent physical sign receipt is also mapped to an empty string, matching how setRoot
        // hashes it.
        corePhysicalSignReceiptRootSha256=index.physicalSignReceipt().map(r -> r.rootSha256()).orElse("");
        bridgeSupportExtensionPlanRootSha256=index.extensionReceipt().extensionPlanRootSha256();
        bridgeSupportExtensionReceiptRootSha256=index.extensionReceipt().rootSha256();
        bridgeSupportExtensionLimitsRootSha256=index.extensionLimits().rootSha256();
        // These roots are computed from the copied entries, so they cover exactly the list that
        // the getters expose.
        addressSetRootSha256=addressSetRoot(this.entries); preparedSliceSetRootSha256=preparedSliceSetRoot(this.entries);
        coverageProofSetRootSha256=coverageProofSetRoot(this.entries);
        coverageIndexSetRootSha256=coverageIndexSetRoot(this.entries);
        // setRoot recomputes its own totals from the entries and index. It must stay consistent
        // with the fields above, or the receipt's coverageSetRootSha256 will never match.
        coverageSetRootSha256=setRoot(index,limits,this.entries);
        // The receipt must report outcome NONE, state counts equal to the derived totals, stay
        // within every limit, and carry every root computed above. Any single difference rejects
        // the whole set.
        if(receipt.outcome()!=CorePreparedChunkWriteCoverageSetFailure.NONE
                ||receipt.coreChunksSubmitted()!=this.entries.size()
                ||receipt.coverageIndexesSubmitted()!=this.entries.size()
                ||receipt.dimensionCount()!=dimensionCount
                ||receipt.coreClaimsSubmitted()!=totalClaims
                ||receipt.claimsExamined()!=totalClaims||receipt.claimsMatched()!=totalClaims
                ||receipt.routeSurfaceClaimsMatched()!=routeSurfaceClaims
                ||receipt.gatewayTransitionClaimsMatched()!=gatewayTransitionClaims
                ||receipt.physicalStructureClaimsMatched()!=physicalStructureClaims
                ||receipt.physicalSignClaimsMatched()!=physicalSignClaims
                ||receipt.bridgeSupportClaimsMatched()!=bridgeSupportClaims
                ||receipt.coreVehicleCapable()!=coreVehicleCapable
                ||receipt.coreChunksExamined()>limits.maxCoreChunksExamined()
                ||receipt.coverageIndexesCopied()>limits.maxCoverageIndexesCopied()
                ||receipt.claimsExamined()>limits.maxTotalClaimsExamined()
                ||receipt.sourceCoverageWorkUnits()>limits.maxSourceCoverageWorkUnits()
                ||receipt.compilationWorkUnits()>limits.maxCompilationWorkUnits()
                ||!receipt.preparedPlanRootSha256().equals(preparedPlanRootSha256)
                ||!receipt.materialPaletteRootSha256().equals(materialPaletteRootSha256)
                ||!receipt.limitsRootSha256().equals(limits.rootSha256())
                ||!receipt.corePlanIndexRootSha256().equals(corePlanIndexRootSha256)
                ||!receipt.corePlanRootSha256().equals(corePlanRootSha256)
                ||!receipt.coreChunkIndexRootSha256().equals(coreChunkIndexRootSha256)
                ||!receipt.coreReservationChunkIndexRootSha256().equals(coreReservationChunkIndexRootSha256)
                ||!receipt.coreBasePlanRootSha256().equals(coreBasePlanRootSha256)
                ||!receipt.coreBaseChunkIndexRootSha256().equals(coreBaseChunkIndexRootSha256)
                ||!receipt.coreBaseReceiptRootSha256().equals(coreBaseReceiptRootSha256)
                ||!receipt.corePhysicalSignReceiptRootSha256().equals(corePhysicalSignReceiptRootSha256)
                ||!receipt.bridgeSupportExtensionPlanRootSha256().equals(bridgeSupportExtensionPlanRootSha256)
                ||!receipt.bridgeSupportExtensionReceiptRootSha256().equals(bridgeSupportExtensionReceiptRootSha256)
                ||!receipt.bridgeSupportExtensionLimitsRootSha256().equals(bridgeSupportExtensionLimitsRootSha256)
                ||!receipt.addressSetRootSha256().equals(addressSetRootSha256)
                ||!receipt.preparedSliceSetRootSha256().equals(preparedSliceSetRootSha256)
                ||!receipt.coverageProofSetRootSha256().equals(coverageProofSetRootSha256)
                ||!receipt.coverageIndexSetRootSha256().equals(coverageIndexSetRootSha256)
                ||!receipt.coverageSetRootSha256().equals(coverageSetRootSha256))
            throw new IllegalArgumentException("INVALID_VERIFIED_CORE_PREPARED_COVERAGE_SET_RECEIPT");
        // The final root binds the coverage set root to the receipt's own root, so a different
        // receipt for the same entries yields a different rootSha256.
        rootSha256=proofRoot(coverageSetRootSha256,receipt.receiptRootSha256());
    }
    /**
     * Package-level factory. The caller must already hold an IssueProof, and all validation
     * happens in the constructor.
     */
    static VerifiedCorePreparedChunkWriteCoverageSet issue(IssueProof proof,
            CoreBridgeSupportCorePlanIndex index, CorePreparedChunkWriteCoverageSetLimits limits,
            List<CorePreparedChunkWriteCoverageSetEntry> entries,
            CorePreparedChunkWriteCoverageSetReceipt receipt){
        return new VerifiedCorePreparedChunkWriteCoverageSet(proof,index,limits,entries,receipt);
    }
    /**
     * Each root starts with the entry count and hashes entries in list order, so reordering,
     * adding or removing an entry changes the result. A distinct label per root keeps equal inputs
     * from producing equal roots across kinds.
     */
    static String addressSetRoot(List<CorePreparedChunkWriteCoverageSetEntry> entries){
        CanonicalSha256 h=new CanonicalSha256("dtc-road-network:core-prepared-chunk-write-coverage-address-set:v1").put(entries.size());
        // An address is the dimension plus the chunk x and z coordinates.
        for(CorePreparedChunkWriteCoverageSetEntry e:entries) h.put(e.dimension()).put(e.chunk().x()).put(e.chunk().z());
        return h.finish();
    }
    static String preparedSliceSetRoot(List<CorePreparedChunkWriteCoverageSetEntry> entries){
        CanonicalSha256 h=new CanonicalSha256("dtc-road-network:core-prepared-chunk-write-prepared-slice-set:v1").put(entries.size());
        // Each entry contributes its address followed by its prepared slice, plan, palette,
        // protection mask and structure proof roots.
        for(CorePreparedChunkWriteCoverageSetEntry e:entries) h.put(e.dimension()).put(e.chunk().x()).put(e.chunk().z())
                .put(e.preparedPlanRootSha256()).put(e.preparedSliceRootSha256())
                .put(e.materialPaletteRootSha256()).put(e.protectionMaskRootSha256())
                .put(e.structureProofRootSha256());
        return h.finish();
    }
    static String coverageProofSetRoot(List<CorePreparedChunkWriteCoverageSetEntry> entries){
        CanonicalSha256 h=new CanonicalSha256("dtc-road-network:core-prepared-chunk-write-coverage-proof-set:v1").put(entries.size());
        // Each entry contributes its address with its coverage binding, local limits, local
        // receipt and coverage proof roots.
        for(CorePreparedChunkWriteCoverageSetEntry e:entries) h.put(e.dimension()).put(e.chunk().x()).put(e.chunk().z())
                .put(e.coverageBindingRootSha256()).put(e.localLimitsRootSha256())
                .put(e.localReceiptRootSha256()).put(e.coverageProofRootSha256());
        return h.finish();
    }
    static String coverageIndexSetRoot(List<CorePreparedChunkWriteCoverageSetEntry> entries){
        CanonicalSha256 h=new CanonicalSha256("dtc-road-network:core-prepared-chunk-write-coverage-index-set:v1").put(entries.size());
        // Each entry contributes only its address and coverage index root.
        for(CorePreparedChunkWriteCoverageSetEntry e:entries) h.put(e.dimension()).put(e.chunk().x()).put(e.chunk().z()).put(e.coverageIndexRootSha256());
        return h.finish();
    }
    /**
     * Static, so it can run on any entry list without a constructed instance. It checks the shared
     * plan and palette roots but not the order of entries or their match against the index.
     */
    static String setRoot(CoreBridgeSupportCorePlanIndex index,
            CorePreparedChunkWriteCoverageSetLimits limits,
            List<CorePreparedChunkWriteCoverageSetEntry> entries){
        Objects.requireNonNull(index,"coreIndex"); Objects.requireNonNull(limits,"limits");
        // These sums mirror the constructor's, so the totals hashed here equal the fields stored
        // there for any list that passed the constructor.
        long claims=0,routes=0,gateways=0,structures=0,signs=0,support=0; String planRoot="",paletteRoot="";
        for(CorePreparedChunkWriteCoverageSetEntry e:entries){
            claims=Math.addExact(claims,e.claimCount()); routes=Math.addExact(routes,e.routeSurfaceClaimCount());
            gateways=Math.addExact(gateways,e.gatewayTransitionClaimCount());
            structures=Math.addExact(structures,e.physicalStructureClaimCount());
            signs=Math.addExact(signs,e.physicalSignClaimCount());
            support=Math.addExact(support,e.bridgeSupportExtensionClaimCount());
            if(planRoot.isEmpty()){planRoot=e.preparedPlanRootSha256();paletteRoot=e.materialPaletteRootSha256();}
            else if(!planRoot.equals(e.preparedPlanRootSha256())||!paletteRoot.equals(e.materialPaletteRootSha256()))
                throw new IllegalArgumentException("CORE_PREPARED_COVERAGE_SET_COMMON_ROOT_MISMATCH");
        }
        // The hash covers the version, every index root with absent optionals mapped to empty
        // strings, the vehicle flag, the shared roots, the entry count, six totals, the four
        // per-entry set roots and the limits root.
        return new CanonicalSha256("dtc-road-network:core-prepared-chunk-write-coverage-set:v1")
                .put(1L).put(index.rootSha256()).put(index.planRootSha256())
                .put(index.chunkIndexRootSha256())
                .put(index.baseReservationChunkIndexRootSha256().orElse(""))
                .put(index.basePlanRootSha256()).put(index.baseChunkIndexRootSha256())
                .put(index.baseReceipt().rootSha256())
                .put(index.physicalSignReceipt().map(r -> r.rootSha256()).orElse(""))
                .put(index.extensionReceipt().extensionPlanRootSha256())
                .put(index.extensionReceipt().rootSha256())
                .put(index.extensionLimits().rootSha256())
                .put(index.vehicleCapable())
                .put(planRoot).put(paletteRoot).put(entries.size()).put(claims)
                .put(routes).put(gateways).put(structures).put(signs).put(support)
                .put(addressSetRoot(entries)).put(preparedSliceSetRoot(entries))
                .put(coverageProofSetRoot(entries)).put(coverageIndexSetRoot(entries))
                .put(limits.rootSha256()).finish();
    }
    /**
     * After the two roots, it hashes one true and eight false, the same values the nine flag
     * accessors at the end return in declaration order.
     */
    static String proofRoot(String coverageSetRoot,String receiptRoot){
        return new CanonicalSha256("dtc-road-network:verified-core-prepared-chunk-write-coverage-set:v1")
                .put(1L).put(coverageSetRoot).put(receiptRoot)
                .put(true).put(false).put(false).put(false).put(false).put(false)
                .put(false).put(false).put(false).finish();
    }
    public CorePreparedChunkWriteCoverageSetLimits limits(){return limits;}
    public CorePreparedChunkWriteCoverageSetReceipt receipt(){return receipt;}
    public int formatVersion(){return FORMAT_VERSION;}
    /**
     * The list is unmodifiable and in the strictly ascending order checked by the constructor.
     */
    public List<CorePreparedChunkWriteCoverageSetEntry> entries(){return entries;}
    /**
     * Looks up an entry by address with binary search over the sorted entries and returns empty
     * when none matches. Results are correct only if the entries' compareTo order agrees with
     * comparing dimension first and then chunk.
     */
    public Optional<CorePreparedChunkWriteCoverageSetEntry> entry(String dimension,ChunkKey chunk){
        Objects.requireNonNull(dimension,"dimension"); Objects.requireNonNull(chunk,"chunk");
        // With no entries, high starts at -1 and the loop is skipped.
        int low=0,high=entries.size()-1;
        while(low<=high){
            // The unsigned shift keeps the midpoint non-negative even if low + high overflows int.
            int middle=(low+high)>>>1; CorePreparedChunkWriteCoverageSetEntry e=entries.get(middle);
            int comparison=e.dimension().compareTo(dimension); if(comparison==0)comparison=e.chunk().compareTo(chunk);
            if(comparison<0)low=middle+1; else if(comparison>0)high=middle-1; else return Optional.of(e);
        }
        return Optional.empty();
    }
    /**
     * Equals the core index entry count, because the constructor rejects any size mismatch.
     */
    public int chunkCount(){return entries.size();}
    /**
     * Number of distinct dimension names, not the number of entries.
     */
    public int dimensionCount(){return dimensionCount;}
    public int totalClaims(){return totalClaims;}
    public int routeSurfaceClaims(){return routeSurfaceClaims;}
    public int gatewayTransitionClaims(){return gatewayTransitionClaims;}
    public int physicalStructureClaims(){return physicalStructureClaims;}
    public int physicalSignClaims(){return physicalSignClaims;}
    public int bridgeSupportClaims(){return bridgeSupportClaims;}
    public String preparedPlanRootSha256(){return preparedPlanRootSha256;}
    public String materialPaletteRootSha256(){return materialPaletteRootSha256;}
    /**
     * Taken from the index, which the constructor has checked against the OR of the entry flags.
     */
    public boolean coreVehicleCapable(){return coreVehicleCapable;}
    public String corePlanIndexRootSha256(){return corePlanIndexRootSha256;}
    public String corePlanRootSha256(){return corePlanRootSha256;}
    public String coreChunkIndexRootSha256(){return coreChunkIndexRootSha256;}
    /**
     * Empty string when the index has no reservation chunk index root.
     */
    public String coreReservationChunkIndexRootSha256(){return coreReservationChunkIndexRootSha256;}
    public String coreBasePlanRootSha256(){return coreBasePlanRootSha256;}
    public String coreBaseChunkIndexRootSha256(){return coreBaseChunkIndexRootSha256;}
    public String coreBaseReceiptRootSha256(){return coreBaseReceiptRootSha256;}
    /**
     * Empty string when the index has no physical sign receipt.
     */
    public String corePhysicalSignReceiptRootSha256(){return corePhysicalSignReceiptRootSha256;}
    public String bridgeSupportExtensionPlanRootSha256(){return bridgeSupportExtensionPlanRootSha256;}
    public String bridgeSupportExtensionReceiptRootSha256(){
        return bridgeSupportExtensionReceiptRootSha256;
    }
    public String bridgeSupportExtensionLimitsRootSha256(){
        return bridgeSupportExtensionLimitsRootSha256;
    }
    public String addressSetRootSha256(){return addressSetRootSha256;}
    public String preparedSliceSetRootSha256(){return preparedSliceSetRootSha256;}
    public String coverageProofSetRootSha256(){return coverageProofSetRootSha256;}
    public String coverageIndexSetRootSha256(){return coverageIndexSetRootSha256;}
    /**
     * Root of the entries, index and limits alone, before the receipt is bound in.
     */
    public String coverageSetRootSha256(){return coverageSetRootSha256;}
    /**
     * Combined root over coverageSetRootSha256 and the receipt root, built by proofRoot.
     */
    public String rootSha256(){return rootSha256;}
    /**
     * Fixed flags that do not depend on the data: only the first returns true. Their values are
     * also hashed into rootSha256, so changing any of them also requires changing proofRoot.
     */
    public boolean trustedCaptureRequired(){return true;}public boolean sourceAuthenticated(){return false;}
    public boolean archiveCoverageVerified(){return false;}public boolean safetyVerified(){return false;}
    public boolean worldAccessAuthorized(){return false;}public boolean chunkLoadingAuthorized(){return false;}
    public boolean persistenceAuthorized(){return false;}
    public boolean publicationAuthorized(){return false;}public boolean materializationAuthorized(){return false;}
    /**
     * Sealed to a single permitted implementation, which limits where an IssueProof and thus a new
     * instance can come from.
     */
    sealed interface IssueProof permits CorePreparedChunkWriteCoverageSetCompiler.SetIssueProof {}
}
