/*
 * Validates and seals the output of localized viewpoint naming. The private constructor is reached
 * only through issue, which needs an IssueProof, and the only type allowed to implement IssueProof
 * is LocalizedViewpointNameCompiler.NameSetIssueProof. The constructor first checks that the
 * viewpoints, topology, base name set, biome evidence index, final plan and receipt all share one
 * seed and the same root digests. It then checks every receipt counter and limit, and requires the
 * names to be strictly ascending and each bound to a VIEWPOINT entry of the final plan. Last, it
 * digests the names into a binding root, matches the receipt against every captured root, and
 * hashes everything into rootSha256.
 */
package com.ixnovik.roadnetwork.viewpoint.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.naming.derivation.PreparedLocalizedNameRequestSet;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.DecodedViewpointPlanSet;
import com.ixnovik.roadnetwork.viewpoint.VerifiedViewpointTopology;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.network.chat.Component;

/**
 * Immutable localized viewpoint names bound to viewpoint biome evidence.
 *
 * <p>The object is descriptive data. It cannot authorise source acceptance,
 * persistence, publication, physical placement, materialisation, world access,
 * or chunk loading.</p>
 */
public final class LocalizedViewpointNameSet {
    /**
     * Returned by formatVersion; the set digest writes its version field as the literal 1L.
     */
    public static final int FORMAT_VERSION = 1;

    private final long worldSeed;
    private final String graphRootSha256;
    private final String viewpointSetRootSha256;
    private final String viewpointArtifactSha256;
    private final String verifiedViewpointTopologyRootSha256;
    private final String basePreparedSetRootSha256;
    private final String baseRequestSetRootSha256;
    private final String baseLocalizedNamePlanRootSha256;
    private final String biomeEvidenceIndexRootSha256;
    private final String biomeEvidenceSourceRootSha256;
    private final String extendedRequestSetRootSha256;
    /**
     * Holds the final plan, which contains both the base requests and the viewpoint entries, not
     * the base plan whose root is kept separately.
     */
    private final LocalizedNamePlanner.Plan localizedNamePlan;
    /**
     * Computed in the constructor from the names in order, and required to equal the receipt's
     * binding root.
     */
    private final String bindingSetRootSha256;
    private final LocalizedViewpointNameLimits limits;
    private final LocalizedViewpointNameReceipt receipt;
    private final List<LocalizedViewpointName> names;
    /**
     * Digest over every field above plus the capability flags, so two sets with equal roots agree
     * on all bound inputs.
     */
    private final String rootSha256;

    private LocalizedViewpointNameSet(
            IssueProof proof,
            DecodedViewpointPlanSet viewpoints,
            VerifiedViewpointTopology topology,
            PreparedLocalizedNameRequestSet baseNameSet,
            ViewpointBiomeEvidenceIndex evidenceIndex,
            String extendedRequestSetRootSha256,
            LocalizedNamePlanner.Plan finalNamePlan,
            LocalizedViewpointNameLimits nameLimits,
            LocalizedViewpointNameReceipt nameReceipt,
            Collection<LocalizedViewpointName> supplied
    ) {
        // The proof is only null-checked; its sealed type is what restricts who can reach this
        // constructor.
        Objects.requireNonNull(proof, "proof");
        Objects.requireNonNull(viewpoints, "viewpoints");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(baseNameSet, "baseNames");
        Objects.requireNonNull(evidenceIndex, "evidence");
        localizedNamePlan = Objects.requireNonNull(finalNamePlan, "localizedNamePlan");
        limits = Objects.requireNonNull(nameLimits, "limits");
        receipt = Objects.requireNonNull(nameReceipt, "receipt");
        // The seed and graph root are taken from the base name set, and every other input is
        // compared against these two values.
        worldSeed = baseNameSet.worldSeed();
        graphRootSha256 = baseNameSet.graphRootSha256();
        viewpointSetRootSha256 = viewpoints.setRootSha256();
        viewpointArtifactSha256 = viewpoints.artifactSha256();
        verifiedViewpointTopologyRootSha256 = topology.rootSha256();
        basePreparedSetRootSha256 = baseNameSet.rootSha256();
        baseRequestSetRootSha256 = baseNameSet.requestSetRootSha256();
        baseLocalizedNamePlanRootSha256 = baseNameSet.localizedNamePlan().rootSha256();
        biomeEvidenceIndexRootSha256 = evidenceIndex.rootSha256();
        biomeEvidenceSourceRootSha256 = evidenceIndex.descriptiveSourceRootSha256();
        // Only the SHA-256 format is checked here; the value must also equal the receipt's
        // extended request root in the check further down.
        this.extendedRequestSetRootSha256 = requireRoot(
                extendedRequestSetRootSha256, "extendedRequestSetRootSha256");
        // Rejects inputs built from different runs: the topology and evidence index must name the
        // same viewpoint set, artifact and graph, the topology must cover every decoded selection,
        // and the plan and receipt must carry the base seed.
        if (!topology.viewpointSetRootSha256().equals(viewpointSetRootSha256)
                || !topology.viewpointArtifactSha256().equals(viewpointArtifactSha256)
                || topology.selectionCount() != viewpoints.totalSelectionCount()
                || !topology.graphRootSha256().equals(graphRootSha256)
                || !evidenceIndex.graphRootSha256().equals(graphRootSha256)
                || !evidenceIndex.viewpointSetRootSha256().equals(viewpointSetRootSha256)
                || !evidenceIndex.viewpointArtifactSha256().equals(viewpointArtifactSha256)
                || !evidenceIndex.verifiedViewpointTopologyRootSha256().equals(
                verifiedViewpointTopologyRootSha256)
                || finalNamePlan.worldSeed() != worldSeed
                || nameReceipt.worldSeed() != worldSeed
                || !nameReceipt.finalLocalizedNamePlanRootSha256()
                .equals(finalNamePlan.rootSha256())) {
            throw new IllegalArgumentException("LOCALIZED_VIEWPOINT_NAME_SET_BINDING_MISMATCH");
        }
        // Copies into an unmodifiable list before any count check, so later changes to the
        // caller's collection cannot affect the checked sizes.
        names = List.copyOf(Objects.requireNonNull(supplied, "supplied"));
        // Requires exactly one name per evidence entry, receipt counters equal to the real sizes,
        // and a final plan holding base requests plus names (for example 40 base + 12 names = 52
        // entries). It also requires every size to stay within its limit, and work units
        // recomputed by the compiler's static formulas to equal the receipt's required and spent
        // values.
        if (names.size() != nameReceipt.namedSelections()
                || names.size() != evidenceIndex.size()
                || nameReceipt.outcome() != LocalizedViewpointNameFailure.NONE
                || viewpoints.planCount() != nameReceipt.plansSubmitted()
                || viewpoints.planCount() != nameReceipt.plansExamined()
                || viewpoints.totalSelectionCount() != nameReceipt.selectionsSubmitted()
                || viewpoints.totalSelectionCount() != nameReceipt.selectionsExamined()
                || baseNameSet.requests().size() != nameReceipt.baseRequestsSubmitted()
                || baseNameSet.receipt().cityRequestsPrepared()
                != nameReceipt.baseCityRequests()
                || evidenceIndex.size() != nameReceipt.evidenceEntriesSubmitted()
                || evidenceIndex.size() != nameReceipt.evidenceEntriesExamined()
                || baseNameSet.requests().size() != nameReceipt.baseEntriesReverified()
                || names.size() != nameReceipt.viewpointRequestsPrepared()
                || names.size() != nameReceipt.bindingsPrepared()
                || finalNamePlan.entries().size() != baseNameSet.requests().size() + names.size()
                || finalNamePlan.entries().size() != nameReceipt.totalRequestsPrepared()
                || viewpoints.planCount() > nameLimits.maxPlansExamined()
                || viewpoints.totalSelectionCount() > nameLimits.maxSelectionsExamined()
                || names.size() > nameLimits.maxNamedViewpoints()
                || evidenceIndex.size() > nameLimits.maxEvidenceEntriesExamined()
                || baseNameSet.requests().size() > nameLimits.maxBaseRequestsReverified()
                || finalNamePlan.entries().size() > nameLimits.maxTotalRequestsPrepared()
                || nameReceipt.outerWorkUnits() != LocalizedViewpointNameCompiler.outerWorkUnits(
                viewpoints.planCount(), viewpoints.totalSelectionCount(),
                baseNameSet.requests().size(), names.size())
                || nameReceipt.plannerWorkUnits() != LocalizedViewpointNameCompiler.plannerWorkUnits(
                baseNameSet.requests().size(), names.size(),
                baseNameSet.receipt().cityRequestsPrepared())
                || nameReceipt.requiredWorkUnits() != LocalizedViewpointNameCompiler.requiredWorkUnits(
                viewpoints.planCount(), viewpoints.totalSelectionCount(),
                baseNameSet.requests().size(), names.size(),
                baseNameSet.receipt().cityRequestsPrepared())
                || nameReceipt.workUnits() != nameReceipt.requiredWorkUnits()
                || nameReceipt.requiredWorkUnits() > nameLimits.maxWorkUnits()) {
            throw new IllegalArgumentException("INCOMPLETE_LOCALIZED_VIEWPOINT_NAME_SET");
        }
        // Starts the binding digest with the name count, so dropping or adding a name changes the
        // root even if the remaining roots are unchanged.
        CanonicalSha256 bindings = new CanonicalSha256(
                "dtc-road-network:localized-viewpoint-name-binding-set:v1").put(names.size());
        LocalizedViewpointName previous = null;
        for (LocalizedViewpointName name : names) {
            Objects.requireNonNull(name, "name");
            // A strict check: an element equal to its predecessor (a duplicate) or smaller (out of
            // order) fails in one pass; the first element is skipped because previous is still
            // null.
            if (previous != null && previous.compareTo(name) >= 0) {
                throw new IllegalArgumentException("NON_CANONICAL_OR_DUPLICATE_LOCALIZED_VIEWPOINT_NAME");
            }
            // Each name must have an entry in the final plan under its viewpoint ID; a name
            // without one fails with MISSING_LOCALIZED_VIEWPOINT_NAME_ENTRY.
            LocalizedNamePlanner.Entry entry = finalNamePlan.entry(name.viewpointId())
                    .orElseThrow(() -> new IllegalArgumentException(
                            "MISSING_LOCALIZED_VIEWPOINT_NAME_ENTRY"));
            // The entry must be of kind VIEWPOINT, so a name cannot bind to a city or other base
            // entry that shares its ID, and its root must match the one the name records.
            if (entry.kind() != LocalizedNamePlanner.Kind.VIEWPOINT
                    || !entry.rootSha256().equals(name.nameEntryRootSha256())) {
                throw new IllegalArgumentException("LOCALIZED_VIEWPOINT_NAME_ENTRY_ROOT_MISMATCH");
            }
            // Name roots are added in canonical order, so the binding root depends on both content
            // and order.
            bindings.put(name.rootSha256());
            previous = name;
        }
        bindingSetRootSha256 = bindings.finish();
        // With the binding root known, the receipt must restate every root captured above plus the
        // limits root, which ties the receipt to these exact inputs.
        if (!nameReceipt.bindingSetRootSha256().equals(bindingSetRootSha256)
                || !nameReceipt.extendedRequestSetRootSha256()
                .equals(this.extendedRequestSetRootSha256)
                || !nameReceipt.graphRootSha256().equals(graphRootSha256)
                || !nameReceipt.viewpointSetRootSha256().equals(viewpointSetRootSha256)
                || !nameReceipt.viewpointArtifactSha256().equals(viewpointArtifactSha256)
                || !nameReceipt.verifiedViewpointTopologyRootSha256()
                .equals(verifiedViewpointTopologyRootSha256)
                || !nameReceipt.basePreparedSetRootSha256().equals(basePreparedSetRootSha256)
                || !nameReceipt.baseRequestSetRootSha256().equals(baseRequestSetRootSha256)
                || !nameReceipt.baseLocalizedNamePlanRootSha256()
                .equals(baseLocalizedNamePlanRootSha256)
                || !nameReceipt.biomeEvidenceIndexRootSha256().equals(biomeEvidenceIndexRootSha256)
                || !nameReceipt.biomeEvidenceSourceRootSha256()
                .equals(biomeEvidenceSourceRootSha256)
                || !nameReceipt.limitsRootSha256().equals(nameLimits.rootSha256())) {
            throw new IllegalArgumentException("LOCALIZED_VIEWPOINT_NAME_RECEIPT_BINDING_MISMATCH");
        }
        // The nine trailing booleans follow the order and values of the flag accessors from
        // descriptiveOnly to chunkLoadingAuthorized, so changing any flag requires changing this
        // digest too.
        rootSha256 = new CanonicalSha256("dtc-road-network:localized-viewpoint-name-set:v1")
                .put(1L)
                .put(worldSeed)
                .put(graphRootSha256)
                .put(viewpointSetRootSha256)
                .put(viewpointArtifactSha256)
                .put(verifiedViewpointTopologyRootSha256)
                .put(basePreparedSetRootSha256)
                .put(baseRequestSetRootSha256)
                .put(baseLocalizedNamePlanRootSha256)
                .put(biomeEvidenceIndexRootSha256)
                .put(biomeEvidenceSourceRootSha256)
                .put(this.extendedRequestSetRootSha256)
                .put(finalNamePlan.rootSha256())
                .put(bindingSetRootSha256)
                .put(names.size())
                .put(baseNameSet.requests().size())
                .put(finalNamePlan.entries().size())
                .put(nameLimits.rootSha256())
                .put(nameReceipt.rootSha256())
                .put(true).put(false).put(true)
                .put(false).put(false).put(false)
                .put(false).put(false).put(false)
                .finish();
    }

    /** Issued only through {@link LocalizedViewpointNameCompiler}, which alone holds an issue proof. */
    static LocalizedViewpointNameSet issue(
            IssueProof proof,
            DecodedViewpointPlanSet viewpoints,
            VerifiedViewpointTopology topology,
            PreparedLocalizedNameRequestSet baseNameSet,
            ViewpointBiomeEvidenceIndex evidenceIndex,
            String extendedRequestSetRootSha256,
            LocalizedNamePlanner.Plan finalNamePlan,
            LocalizedViewpointNameLimits nameLimits,
            LocalizedViewpointNameReceipt nameReceipt,
            Collection<LocalizedViewpointName> names
    ) {
        // Passes the arguments through unchanged; all validation happens in the constructor.
        return new LocalizedViewpointNameSet(
                proof, viewpoints, topology, baseNameSet, evidenceIndex,
                extendedRequestSetRootSha256, finalNamePlan, nameLimits,
                nameReceipt, names);
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public long worldSeed() { return worldSeed; }
    public String graphRootSha256() { return graphRootSha256; }
    public String viewpointSetRootSha256() { return viewpointSetRootSha256; }
    public String viewpointArtifactSha256() { return viewpointArtifactSha256; }
    public String verifiedViewpointTopologyRootSha256() {
        return verifiedViewpointTopologyRootSha256;
    }
    public String basePreparedSetRootSha256() { return basePreparedSetRootSha256; }
    public String baseRequestSetRootSha256() { return baseRequestSetRootSha256; }
    public String baseLocalizedNamePlanRootSha256() {
        return baseLocalizedNamePlanRootSha256;
    }
    public String biomeEvidenceIndexRootSha256() { return biomeEvidenceIndexRootSha256; }
    public String biomeEvidenceSourceRootSha256() { return biomeEvidenceSourceRootSha256; }
    public String extendedRequestSetRootSha256() { return extendedRequestSetRootSha256; }
    public LocalizedNamePlanner.Plan localizedNamePlan() { return localizedNamePlan; }
    /**
     * Read live from the final plan rather than cached, so it always agrees with
     * localizedNamePlan.
     */
    public String localizedNamePlanRootSha256() { return localizedNamePlan.rootSha256(); }
    public String bindingSetRootSha256() { return bindingSetRootSha256; }
    public LocalizedViewpointNameLimits limits() { return limits; }
    public LocalizedViewpointNameReceipt receipt() { return receipt; }
    /**
     * The list comes from List.copyOf, so callers cannot modify it.
     */
    public List<LocalizedViewpointName> names() { return names; }
    /**
     * These flags are constants and match the booleans hashed into rootSha256.
     */
    public boolean descriptiveOnly() { return true; }
    public boolean sourceAuthenticated() { return false; }
    public boolean citiesAuthenticationRequired() { return true; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean physicalPlacementAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    /**
     * Binary search over names by viewpointId; it finds a match only if the list is ascending by
     * String order of viewpointId.
     */
    public Optional<LocalizedViewpointName> name(String viewpointId) {
        Objects.requireNonNull(viewpointId, "viewpointId");
        int low = 0;
        // For an empty set high is -1, the loop never runs, and the result is empty.
        int high = names.size() - 1;
        while (low <= high) {
            // The unsigned shift gives the midpoint without int overflow of low + high; for IDs
            // a:x, b:y, c:z and a search for b:y, middle = (0+2)>>>1 = 1 and the first probe
            // matches.
            int middle = (low + high) >>> 1;
            LocalizedViewpointName candidate = names.get(middle);
            int comparison = candidate.viewpointId().compareTo(viewpointId);
            if (comparison < 0) {
                low = middle + 1;
            } else if (comparison > 0) {
                high = middle - 1;
            } else {
                return Optional.of(candidate);
            }
        }
        return Optional.empty();
    }

    /**
     * Empty when no name has this viewpoint ID; otherwise returns that name's display text.
     */
    public Optional<LocalizedText> displayName(String viewpointId) {
        return name(viewpointId).map(LocalizedViewpointName::displayName);
    }

    public Optional<Component> displayComponent(String viewpointId) {
        return name(viewpointId).map(LocalizedViewpointName::displayComponent);
    }

    public String rootSha256() { return rootSha256; }

    /**
     * Rejects values that are not SHA-256 text, naming the field in the message.
     */
    private static String requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) throw new IllegalArgumentException("invalid " + name);
        return value;
    }

    /**
     * Only the compiler's proof type may implement this, so only code that can create that type
     * can call issue.
     */
    sealed interface IssueProof
            permits LocalizedViewpointNameCompiler.NameSetIssueProof {}
}
