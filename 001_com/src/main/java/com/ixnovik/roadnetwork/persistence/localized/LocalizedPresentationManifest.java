/*
 * Builds and revalidates a sealed, immutable summary of one localized road presentation. It holds
 * the digests of each contributing plan, their encoded artifacts and limit sets, plus bounded
 * counts and two long receipts. create cross-checks that the city index, name plan, road function
 * plan, fully localized sign plan and layout plan all carry each other's roots, encodes four of
 * them to get artifact digests, and passes everything to the private constructor with no expected
 * root. reopen instead takes flat arrays in the order roots() and counts() emit them, plus the
 * stored root, so the constructor recomputes the digest and rejects a mismatch. Both paths go
 * through the one constructor, so fresh and reopened manifests share the same range checks and
 * digest.
 */
package com.ixnovik.roadnetwork.persistence.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanCodec;
import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndexCodec;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlan;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlanCodec;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationSet;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlanCodec;
import com.ixnovik.roadnetwork.signage.junction.localized.FullyLocalizedTopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedJunctionSignNameSet;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutPlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Objects;

/**
 * Root-only metadata for a localized road presentation.
 *
 * <p>The manifest records identities, counts, cost receipts, and exact per-part
 * roots, and is sealed by a root hash over all of them.
 */
public final class LocalizedPresentationManifest {
    /**
     * Hashed first in calculateRoot, so changing it changes every computed root and makes reopen
     * reject manifests whose stored root was computed under the old value.
     */
    public static final int FORMAT_VERSION = 2;

    /**
     * Taken from the name plan in create and accepted as any long, unlike routeRevision, which
     * must be at least 1.
     */
    private final long worldSeed;
    private final long routeRevision;
    /**
     * Each String root below is checked by root() and hashed in the order roots() returns. That
     * order is also the index order reopen reads from its array, so all three must change
     * together.
     */
    private final String graphRootSha256;
    private final String engineeringRootSha256;
    private final String alignmentRootSha256;
    private final String junctionRoutingTopologyRootSha256;
    private final String gatewayCityIdentityIndexRootSha256;
    /**
     * In create, artifact digests come from the codecs over encoded bytes and are separate from
     * the component's own root value.
     */
    private final String gatewayCityIdentityArtifactSha256;
    private final String gatewayCityIdentityLimitsRootSha256;
    private final String localizedNamePlanRootSha256;
    private final String localizedNameArtifactSha256;
    private final String roadFunctionPlanRootSha256;
    private final String roadFunctionArtifactSha256;
    private final String roadFunctionLimitsRootSha256;
    private final String roadDesignationSetRootSha256;
    private final String roadDesignationLimitsRootSha256;
    private final String roadFunctionSignBindingSetRootSha256;
    private final String localizedDestinationNameSetRootSha256;
    private final String localizedDestinationNameLimitsRootSha256;
    private final String topologyBoundSignPlanRootSha256;
    private final String topologyBoundSignArtifactSha256;
    private final String junctionSignPlanningLimitsRootSha256;
    private final String logicalSignNameSetRootSha256;
    private final String fullyLocalizedPresentationRootSha256;
    private final String localizedSignLayoutPlanRootSha256;
    private final String physicalSignPlacementPolicyRootSha256;
    private final String localizedSignLayoutLimitsRootSha256;
    /**
     * Counts are stored as the constructor validated them. Their order in counts() fixes both the
     * hash order and reopen's array indices.
     */
    private final int gatewayIdentityCount;
    private final int gatewayCityCount;
    private final int localizedNameEntryCount;
    private final int roadFunctionAssignmentCount;
    private final int roadDesignationCount;
    private final int uniqueRoadDesignationCount;
    private final int localizedDestinationCount;
    private final int signCount;
    private final int targetCount;
    private final int layoutSignCount;
    private final int layoutTargetCount;
    private final int layoutPanelCount;
    private final int layoutLineCount;
    private final int layoutBilingualCodePoints;
    /**
     * The two long receipts sit outside counts() and are hashed last, after all roots and counts.
     */
    private final long pathArcCount;
    private final long layoutWorkUnits;
    /**
     * Always the digest computed in the constructor, never taken from the caller, although a
     * non-null expected value must equal it.
     */
    private final String rootSha256;

    private LocalizedPresentationManifest(
            long worldSeed,
            long routeRevision,
            String graphRootSha256,
            String engineeringRootSha256,
            String alignmentRootSha256,
            String junctionRoutingTopologyRootSha256,
            String gatewayCityIdentityIndexRootSha256,
            String gatewayCityIdentityArtifactSha256,
            String gatewayCityIdentityLimitsRootSha256,
            String localizedNamePlanRootSha256,
            String localizedNameArtifactSha256,
            String roadFunctionPlanRootSha256,
            String roadFunctionArtifactSha256,
            String roadFunctionLimitsRootSha256,
            String roadDesignationSetRootSha256,
            String roadDesignationLimitsRootSha256,
            String roadFunctionSignBindingSetRootSha256,
            String localizedDestinationNameSetRootSha256,
            String localizedDestinationNameLimitsRootSha256,
            String topologyBoundSignPlanRootSha256,
            String topologyBoundSignArtifactSha256,
            String junctionSignPlanningLimitsRootSha256,
            String logicalSignNameSetRootSha256,
            String fullyLocalizedPresentationRootSha256,
            String localizedSignLayoutPlanRootSha256,
            String physicalSignPlacementPolicyRootSha256,
            String localizedSignLayoutLimitsRootSha256,
            int gatewayIdentityCount,
            int gatewayCityCount,
            int localizedNameEntryCount,
            int roadFunctionAssignmentCount,
            int roadDesignationCount,
            int uniqueRoadDesignationCount,
            int localizedDestinationCount,
            int signCount,
            int targetCount,
            int layoutSignCount,
            int layoutTargetCount,
            int layoutPanelCount,
            int layoutLineCount,
            int layoutBilingualCodePoints,
            long pathArcCount,
            long layoutWorkUnits,
            String expectedRootSha256) {
        // Rejects zero and negative revisions; worldSeed gets no comparable check.
        if (routeRevision < 1L) {
            throw new IllegalArgumentException("invalid route revision");
        }
        this.worldSeed = worldSeed;
        this.routeRevision = routeRevision;
        // Every root() call runs before any count is checked, so a bad digest fails with
        // INVALID_LOCALIZED_PRESENTATION_ROOT even when counts are also wrong.
        this.graphRootSha256 = root(graphRootSha256);
        this.engineeringRootSha256 = root(engineeringRootSha256);
        this.alignmentRootSha256 = root(alignmentRootSha256);
        this.junctionRoutingTopologyRootSha256 = root(junctionRoutingTopologyRootSha256);
        this.gatewayCityIdentityIndexRootSha256 = root(gatewayCityIdentityIndexRootSha256);
        this.gatewayCityIdentityArtifactSha256 = root(gatewayCityIdentityArtifactSha256);
        this.gatewayCityIdentityLimitsRootSha256 = root(gatewayCityIdentityLimitsRootSha256);
        this.localizedNamePlanRootSha256 = root(localizedNamePlanRootSha256);
        this.localizedNameArtifactSha256 = root(localizedNameArtifactSha256);
        this.roadFunctionPlanRootSha256 = root(roadFunctionPlanRootSha256);
        this.roadFunctionArtifactSha256 = root(roadFunctionArtifactSha256);
        this.roadFunctionLimitsRootSha256 = root(roadFunctionLimitsRootSha256);
        this.roadDesignationSetRootSha256 = root(roadDesignationSetRootSha256);
        this.roadDesignationLimitsRootSha256 = root(roadDesignationLimitsRootSha256);
        this.roadFunctionSignBindingSetRootSha256 =
                root(roadFunctionSignBindingSetRootSha256);
        this.localizedDestinationNameSetRootSha256 =
                root(localizedDestinationNameSetRootSha256);
        this.localizedDestinationNameLimitsRootSha256 =
                root(localizedDestinationNameLimitsRootSha256);
        this.topologyBoundSignPlanRootSha256 = root(topologyBoundSignPlanRootSha256);
        this.topologyBoundSignArtifactSha256 = root(topologyBoundSignArtifactSha256);
        this.junctionSignPlanningLimitsRootSha256 =
                root(junctionSignPlanningLimitsRootSha256);
        this.logicalSignNameSetRootSha256 = root(logicalSignNameSetRootSha256);
        this.fullyLocalizedPresentationRootSha256 =
                root(fullyLocalizedPresentationRootSha256);
        this.localizedSignLayoutPlanRootSha256 = root(localizedSignLayoutPlanRootSha256);
        this.physicalSignPlacementPolicyRootSha256 =
                root(physicalSignPlacementPolicyRootSha256);
        this.localizedSignLayoutLimitsRootSha256 = root(localizedSignLayoutLimitsRootSha256);
        // requireCount bounds are inclusive and start at 1, so an empty city index, name plan or
        // sign plan is refused.
        requireCount(gatewayIdentityCount, 262144,
                "gatewayIdentityCount");
        // The city count is capped by the identity count validated just above: 50 identities allow
        // 1 to 50 cities.
        requireCount(gatewayCityCount, gatewayIdentityCount, "gatewayCityCount");
        requireCount(localizedNameEntryCount, 16384,
                "localizedNameEntryCount");
        requireCount(roadFunctionAssignmentCount, 65536,
                "roadFunctionAssignmentCount");
        // Designations must equal function assignments in number. In create these are the
        // designation list size and the road function plan's edgeCount, so any edge without a
        // designation fails here.
        if (roadDesignationCount != roadFunctionAssignmentCount) {
            throw new IllegalArgumentException("incomplete localized road designations");
        }
        // The cap is the smaller of 16384 and the designation count. With 300 designations, at
        // most 300 may be unique; with 20000 designations, unique ones are capped at 16384.
        requireCount(uniqueRoadDesignationCount,
                Math.min(16384, roadDesignationCount),
                "uniqueRoadDesignationCount");
        requireCount(localizedDestinationCount, 16384,
                "localizedDestinationCount");
        requireCount(signCount, 4096, "signCount");
        // Targets run from signCount up to 16384, so each sign implies at least one target. With
        // 10 signs, 9 targets fail and 10 pass.
        if (targetCount < signCount
                || targetCount > 16384) {
            throw new IllegalArgumentException("invalid targetCount");
        }
        // Layout counts must mirror the logical plan exactly. In create this compares
        // layoutPlan.layouts().size() with signPlan.signs().size(), and the two plans' targetCount
        // values.
        if (layoutSignCount != signCount) {
            throw new IllegalArgumentException("incomplete localized sign layouts");
        }
        if (layoutTargetCount != targetCount) {
            throw new IllegalArgumentException("incomplete localized sign layout targets");
        }
        // Panels, lines and bilingual code points only need to lie within their own fixed ranges;
        // none is tied to another count.
        requireCount(layoutPanelCount, 32768, "layoutPanelCount");
        requireCount(layoutLineCount, 262144, "layoutLineCount");
        requireCount(layoutBilingualCodePoints,
                33554432,
                "layoutBilingualCodePoints");
        // Path arcs must be at least the target count and at most 16777216. For example, 12
        // targets need 12 or more arcs.
        if (pathArcCount < targetCount
                || pathArcCount > 16777216L) {
            throw new IllegalArgumentException("invalid pathArcCount");
        }
        // Work units must be at least the layout sign count and at most 67108864; 40 layout signs
        // with 39 work units fail.
        if (layoutWorkUnits < layoutSignCount
                || layoutWorkUnits > 67108864L) {
            throw new IllegalArgumentException("invalid layoutWorkUnits");
        }
        this.gatewayIdentityCount = gatewayIdentityCount;
        this.gatewayCityCount = gatewayCityCount;
        this.localizedNameEntryCount = localizedNameEntryCount;
        this.roadFunctionAssignmentCount = roadFunctionAssignmentCount;
        this.roadDesignationCount = roadDesignationCount;
        this.uniqueRoadDesignationCount = uniqueRoadDesignationCount;
        this.localizedDestinationCount = localizedDestinationCount;
        this.signCount = signCount;
        this.targetCount = targetCount;
        this.layoutSignCount = layoutSignCount;
        this.layoutTargetCount = layoutTargetCount;
        this.layoutPanelCount = layoutPanelCount;
        this.layoutLineCount = layoutLineCount;
        this.layoutBilingualCodePoints = layoutBilingualCodePoints;
        this.pathArcCount = pathArcCount;
        this.layoutWorkUnits = layoutWorkUnits;
        // Runs only after every field is assigned, because calculateRoot reads all of them through
        // roots() and counts(). Moved earlier, it would hash unassigned fields.
        String calculated = calculateRoot();
        // A null expected root, which create passes, skips the comparison and keeps the computed
        // value.
        if (expectedRootSha256 != null && !calculated.equals(expectedRootSha256)) {
            throw new IllegalArgumentException("LOCALIZED_PRESENTATION_MANIFEST_ROOT_MISMATCH");
        }
        this.rootSha256 = calculated;
    }

    /**
     * Checks coverage first, then cross-root agreement, then encodes, then constructs. Encoding
     * therefore happens only for components already shown to agree.
     */
    public static LocalizedPresentationManifest create(
            GatewayCityIdentityIndex cityIdentities,
            LocalizedNamePlanner.Plan namePlan,
            RoadFunctionPlan roadFunctionPlan,
            FullyLocalizedTopologyBoundSignPlan presentation,
            LocalizedSignLayoutPlan layoutPlan) {
        Objects.requireNonNull(cityIdentities, "cityIdentities");
        Objects.requireNonNull(namePlan, "namePlan");
        Objects.requireNonNull(roadFunctionPlan, "roadFunctionPlan");
        Objects.requireNonNull(presentation, "presentation");
        Objects.requireNonNull(layoutPlan, "layoutPlan");
        // Three sub-parts of the presentation supply most of the cross-checked roots: the logical
        // sign plan, its road designations, and the destination name set.
        TopologyBoundSignPlan signPlan = presentation.logicalPlan();
        LocalizedRoadDesignationSet designations = presentation.roadDesignations();
        LocalizedJunctionSignNameSet destinationNames = presentation.destinationPresentation().names();
        // Every gateway city id must resolve to a name-plan entry whose kind is a city. A missing
        // entry, or one of another kind, aborts with INCOMPLETE_LOCALIZED_CITY_NAME_COVERAGE.
        for (String cityId : cityIdentities.cityIds()) {
            LocalizedNamePlanner.Entry entry = namePlan.entry(cityId).orElse(null);
            if (entry == null || !entry.kind().isCity()) {
                throw new IllegalArgumentException("INCOMPLETE_LOCALIZED_CITY_NAME_COVERAGE");
            }
        }
        // Short-circuit order matters here. The isEmpty test on the Optional topology root runs
        // before orElseThrow, so an absent topology root reports the component mismatch instead of
        // throwing NoSuchElementException. The remaining tests require graph, engineering,
        // topology, revision, name plan, city index and presentation roots to agree across
        // components.
        if (roadFunctionPlan.formatVersion() != 2
                || roadFunctionPlan.topologyRootSha256().isEmpty()
                || !roadFunctionPlan.graphRootSha256().equals(cityIdentities.graphRootSha256())
                || !roadFunctionPlan.rootSha256().equals(signPlan.roadFunctionPlanRootSha256())
                || !roadFunctionPlan.rootSha256().equals(designations.roadFunctionPlanRootSha256())
                || !roadFunctionPlan.graphRootSha256().equals(signPlan.graphRootSha256())
                || !roadFunctionPlan.engineeringRootSha256().equals(
                        signPlan.engineeringRootSha256())
                || !roadFunctionPlan.topologyRootSha256().orElseThrow().equals(
                        signPlan.junctionRoutingTopologyRootSha256())
                || roadFunctionPlan.routeRevision() != signPlan.routeRevision()
                || !namePlan.rootSha256().equals(designations.localizedNamePlanRootSha256())
                || !namePlan.rootSha256().equals(destinationNames.localizedNamePlanRootSha256())
                || !cityIdentities.rootSha256().equals(
                        designations.gatewayCityIdentityIndexRootSha256())
                || !cityIdentities.rootSha256().equals(
                        destinationNames.gatewayCityIdentityIndexRootSha256())
                || !presentation.rootSha256().equals(layoutPlan.presentationRootSha256())) {
            throw new IllegalArgumentException("LOCALIZED_PRESENTATION_COMPONENT_MISMATCH");
        }
        // Only these four components are encoded. The presentation and layout plan contribute
        // roots but no artifact digest.
        byte[] cityBytes = GatewayCityIdentityIndexCodec.encode(cityIdentities);
        byte[] nameBytes = LocalizedNamePlanCodec.encode(namePlan);
        byte[] functionBytes = RoadFunctionPlanCodec.encode(roadFunctionPlan);
        byte[] signBytes = TopologyBoundSignPlanCodec.encode(signPlan);
        // Arguments follow the constructor order exactly. The final null means no stored root is
        // compared, so the result's root is whatever calculateRoot yields.
        return new LocalizedPresentationManifest(
                namePlan.worldSeed(),
                roadFunctionPlan.routeRevision(),
                roadFunctionPlan.graphRootSha256(),
                roadFunctionPlan.engineeringRootSha256(),
                signPlan.alignmentRootSha256(),
                signPlan.junctionRoutingTopologyRootSha256(),
                cityIdentities.rootSha256(),
                GatewayCityIdentityIndexCodec.artifactSha256(cityBytes),
                cityIdentities.limitsRootSha256(),
                namePlan.rootSha256(),
                LocalizedNamePlanCodec.artifactSha256(nameBytes),
                roadFunctionPlan.rootSha256(),
                RoadFunctionPlanCodec.artifactSha256(functionBytes),
                roadFunctionPlan.limitsRootSha256(),
                designations.rootSha256(),
                designations.limitsRootSha256(),
                signPlan.roadFunctionSignBindingSetRootSha256(),
                destinationNames.rootSha256(),
                destinationNames.limitsRootSha256(),
                signPlan.rootSha256(),
                TopologyBoundSignPlanCodec.artifactSha256(signBytes),
                signPlan.limitsRootSha256(),
                signPlan.nameSetRootSha256(),
                presentation.rootSha256(),
                layoutPlan.rootSha256(),
                layoutPlan.physicalSignPolicyRootSha256(),
                layoutPlan.limitsRootSha256(),
                cityIdentities.identities().size(),
                cityIdentities.cityIds().size(),
                namePlan.entries().size(),
                roadFunctionPlan.edgeCount(),
                designations.designations().size(),
                designations.uniqueDesignationCount(),
                destinationNames.destinations().size(),
                signPlan.signs().size(),
                signPlan.targetCount(),
                layoutPlan.layouts().size(),
                layoutPlan.targetCount(),
                layoutPlan.panelCount(),
                layoutPlan.lineCount(),
                layoutPlan.bilingualCodePoints(),
                signPlan.receipt().pathArcs(),
                layoutPlan.workUnits(),
                null);
    }

    /**
     * Rebuilds a manifest from persisted fields. roots must hold 25 entries and counts 14, in the
     * order roots() and counts() produce. The constructor then rechecks every bound and compares
     * the recomputed digest with expectedRootSha256.
     */
    static LocalizedPresentationManifest reopen(
            long worldSeed,
            long routeRevision,
            String[] roots,
            int[] counts,
            long pathArcCount,
            long layoutWorkUnits,
            String expectedRootSha256) {
        // The length checks guard the fixed indexing below. A shorter array would otherwise fail
        // with ArrayIndexOutOfBoundsException, and a longer one would have its trailing entries
        // ignored.
        if (roots == null || roots.length != 25 || counts == null || counts.length != 14) {
            throw new IllegalArgumentException("INVALID_LOCALIZED_PRESENTATION_MANIFEST_FIELDS");
        }
        return new LocalizedPresentationManifest(
                worldSeed,
                routeRevision,
                roots[0], roots[1], roots[2], roots[3], roots[4], roots[5], roots[6],
                roots[7], roots[8], roots[9], roots[10], roots[11], roots[12], roots[13],
                roots[14], roots[15], roots[16], roots[17], roots[18], roots[19], roots[20],
                roots[21], roots[22], roots[23], roots[24],
                counts[0], counts[1], counts[2], counts[3], counts[4], counts[5], counts[6],
                counts[7], counts[8], counts[9], counts[10], counts[11], counts[12],
                counts[13], pathArcCount, layoutWorkUnits, expectedRootSha256);
    }

    /**
     * Builds a new array on each call, so writing into it leaves the fields unchanged. Its order
     * is both the hash order and reopen's index order.
     */
    String[] roots() {
        return new String[]{
                graphRootSha256, engineeringRootSha256, alignmentRootSha256,
                junctionRoutingTopologyRootSha256, gatewayCityIdentityIndexRootSha256,
                gatewayCityIdentityArtifactSha256, gatewayCityIdentityLimitsRootSha256,
                localizedNamePlanRootSha256, localizedNameArtifactSha256,
                roadFunctionPlanRootSha256, roadFunctionArtifactSha256,
                roadFunctionLimitsRootSha256, roadDesignationSetRootSha256,
                roadDesignationLimitsRootSha256, roadFunctionSignBindingSetRootSha256,
                localizedDestinationNameSetRootSha256,
                localizedDestinationNameLimitsRootSha256, topologyBoundSignPlanRootSha256,
                topologyBoundSignArtifactSha256, junctionSignPlanningLimitsRootSha256,
                logicalSignNameSetRootSha256, fullyLocalizedPresentationRootSha256,
                localizedSignLayoutPlanRootSha256, physicalSignPlacementPolicyRootSha256,
                localizedSignLayoutLimitsRootSha256
        };
    }

    /**
     * Holds only the fourteen int counts; pathArcCount and layoutWorkUnits travel separately
     * because they are longs.
     */
    int[] counts() {
        return new int[]{
                gatewayIdentityCount, gatewayCityCount, localizedNameEntryCount,
                roadFunctionAssignmentCount, roadDesignationCount,
                uniqueRoadDesignationCount, localizedDestinationCount, signCount,
                targetCount, layoutSignCount, layoutTargetCount, layoutPanelCount,
                layoutLineCount, layoutBilingualCodePoints
        };
    }

    /**
     * Plain accessors, each returning the value the constructor validated.
     */
    public long worldSeed() { return worldSeed; }
    public long routeRevision() { return routeRevision; }
    public String graphRootSha256() { return graphRootSha256; }
    public String engineeringRootSha256() { return engineeringRootSha256; }
    public String alignmentRootSha256() { return alignmentRootSha256; }
    public String junctionRoutingTopologyRootSha256() {
        return junctionRoutingTopologyRootSha256;
    }
    public String gatewayCityIdentityIndexRootSha256() {
        return gatewayCityIdentityIndexRootSha256;
    }
    public String gatewayCityIdentityArtifactSha256() {
        return gatewayCityIdentityArtifactSha256;
    }
    public String gatewayCityIdentityLimitsRootSha256() {
        return gatewayCityIdentityLimitsRootSha256;
    }
    public String localizedNamePlanRootSha256() { return localizedNamePlanRootSha256; }
    public String localizedNameArtifactSha256() { return localizedNameArtifactSha256; }
    public String roadFunctionPlanRootSha256() { return roadFunctionPlanRootSha256; }
    public String roadFunctionArtifactSha256() { return roadFunctionArtifactSha256; }
    public String roadFunctionLimitsRootSha256() { return roadFunctionLimitsRootSha256; }
    public String roadDesignationSetRootSha256() {
        return roadDesignationSetRootSha256;
    }
    public String roadDesignationLimitsRootSha256() {
        return roadDesignationLimitsRootSha256;
    }
    public String roadFunctionSignBindingSetRootSha256() {
        return roadFunctionSignBindingSetRootSha256;
    }
    public String localizedDestinationNameSetRootSha256() {
        return localizedDestinationNameSetRootSha256;
    }
    public String localizedDestinationNameLimitsRootSha256() {
        return localizedDestinationNameLimitsRootSha256;
    }
    public String topologyBoundSignPlanRootSha256() {
        return topologyBoundSignPlanRootSha256;
    }
    public String topologyBoundSignArtifactSha256() {
        return topologyBoundSignArtifactSha256;
    }
    public String junctionSignPlanningLimitsRootSha256() {
        return junctionSignPlanningLimitsRootSha256;
    }
    public String logicalSignNameSetRootSha256() { return logicalSignNameSetRootSha256; }
    public String fullyLocalizedPresentationRootSha256() {
        return fullyLocalizedPresentationRootSha256;
    }
    public String localizedSignLayoutPlanRootSha256() {
        return localizedSignLayoutPlanRootSha256;
    }
    public String physicalSignPlacementPolicyRootSha256() {
        return physicalSignPlacementPolicyRootSha256;
    }
    public String localizedSignLayoutLimitsRootSha256() {
        return localizedSignLayoutLimitsRootSha256;
    }
    public int gatewayIdentityCount() { return gatewayIdentityCount; }
    public int gatewayCityCount() { return gatewayCityCount; }
    public int localizedNameEntryCount() { return localizedNameEntryCount; }
    public int roadFunctionAssignmentCount() { return roadFunctionAssignmentCount; }
    public int roadDesignationCount() { return roadDesignationCount; }
    public int uniqueRoadDesignationCount() { return uniqueRoadDesignationCount; }
    public int localizedDestinationCount() { return localizedDestinationCount; }
    public int signCount() { return signCount; }
    public int targetCount() { return targetCount; }
    public int layoutSignCount() { return layoutSignCount; }
    public int layoutTargetCount() { return layoutTargetCount; }
    public int layoutPanelCount() { return layoutPanelCount; }
    public int layoutLineCount() { return layoutLineCount; }
    public int layoutBilingualCodePoints() { return layoutBilingualCodePoints; }
    public long pathArcCount() { return pathArcCount; }
    public long layoutWorkUnits() { return layoutWorkUnits; }
    public String rootSha256() { return rootSha256; }

    /** This manifest is never an authoritative road manifest. */
    public boolean authoritativeRoadManifest() {
        return false;
    }

    /** This manifest never grants persistence authority. */
    public boolean persistenceAuthorized() {
        return false;
    }

    /**
     * Like the two flags above, this is constant false and is not part of the hashed content.
     */
    public boolean materializationAuthorized() {
        return false;
    }

    /**
     * Also constant false, so none of the four authority flags depend on manifest contents.
     */
    public boolean worldAccessAuthorized() {
        return false;
    }

    /**
     * Hashes a fixed label, the format version, seed and revision, then the 25 roots, the 14
     * counts and the two long receipts. Reordering any of these changes the root for identical
     * data and breaks reopen for stored manifests.
     */
    private String calculateRoot() {
        CanonicalSha256 sha256 = new CanonicalSha256(
                "dtc-road-network:localized-presentation-manifest:v2")
                .put((long) FORMAT_VERSION)
                .put(worldSeed)
                .put(routeRevision);
        // Iterates the same array reopen indexes, which keeps the hashed order and the persisted
        // order aligned.
        for (String root : roots()) {
            sha256.put(root);
        }
        for (int count : counts()) {
            sha256.put(count);
        }
        // The receipts are hashed after the counts, and finish() produces the string stored in
        // rootSha256.
        return sha256.put(pathArcCount)
                .put(layoutWorkUnits)
                .finish();
    }

    /**
     * Accepts the inclusive range 1 to maximum. For example, signCount 0 or 4097 throws "invalid
     * signCount", while 4096 passes.
     */
    private static void requireCount(int value, int maximum, String name) {
        if (value < 1 || value > maximum) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    /**
     * Returns the argument unchanged after validation with no normalization, so calculateRoot
     * hashes exactly the string it was given.
     */
    private static String root(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_LOCALIZED_PRESENTATION_ROOT");
        }
        return value;
    }
}
