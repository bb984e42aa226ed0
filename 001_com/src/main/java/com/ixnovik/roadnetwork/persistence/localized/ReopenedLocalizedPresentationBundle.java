/*
 * Holds eight already-decoded localized presentation artifacts together with the manifest that
 * names them, and refuses to be built unless they all agree. The constructor compares the
 * manifest's world seed, route revision, every stored SHA-256 root and every count against the
 * matching value the artifacts report. It then requires each gateway city ID to have a city-kind
 * entry in the name plan. Instances come only through the package-private issue method, which
 * needs an IssueProof. The getters hand back the validated objects, and every authorization query
 * answers false.
 */
package com.ixnovik.roadnetwork.persistence.localized;

import com.ixnovik.roadnetwork.naming.LocalizedNamePlanner;
import com.ixnovik.roadnetwork.naming.gateway.GatewayCityIdentityIndex;
import com.ixnovik.roadnetwork.routing.DecodedRoadFunctionPlan;
import com.ixnovik.roadnetwork.routing.localized.LocalizedRoadDesignationSet;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.localized.FullyLocalizedTopologyBoundSignPlan;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedJunctionSignNameSet;
import com.ixnovik.roadnetwork.signage.junction.localized.LocalizedSignLayoutPlan;

import java.util.Objects;

/**
 * Metadata-only evidence assembly. It verifies that the already-decoded bundles match the
 * reopened manifest; it does not authorize persistence, placement, materialization, chunk
 * loading, or world access.
 */
public final class ReopenedLocalizedPresentationBundle {
  /**
   * The sealed permits clause allows only LocalizedPresentationBundleReopener.ReopenIssueProof, so
   * only code that holds an instance of that type can pass the null check in the constructor.
   */
  sealed interface IssueProof
      permits LocalizedPresentationBundleReopener.ReopenIssueProof {}

  /**
   * Every field is non-null once construction finishes. The references are kept exactly as passed
   * and are not copied, so the artifacts' own immutability determines whether the bundle can
   * change later.
   */
  private final LocalizedPresentationManifest manifest;
  private final GatewayCityIdentityIndex cityIdentities;
  private final LocalizedNamePlanner.Plan namePlan;
  private final DecodedRoadFunctionPlan roadFunctionPlan;
  private final LocalizedRoadDesignationSet roadDesignations;
  private final LocalizedJunctionSignNameSet destinationNames;
  private final TopologyBoundSignPlan signPlan;
  private final FullyLocalizedTopologyBoundSignPlan presentation;
  private final LocalizedSignLayoutPlan layoutPlan;

  /**
   * Throws NullPointerException for any null argument and IllegalArgumentException for any binding
   * or coverage failure. A bundle that exists has therefore passed every check below.
   */
  private ReopenedLocalizedPresentationBundle(
      IssueProof proof,
      LocalizedPresentationManifest manifest,
      GatewayCityIdentityIndex cityIdentities,
      LocalizedNamePlanner.Plan namePlan,
      DecodedRoadFunctionPlan roadFunctionPlan,
      LocalizedRoadDesignationSet roadDesignations,
      LocalizedJunctionSignNameSet destinationNames,
      TopologyBoundSignPlan signPlan,
      FullyLocalizedTopologyBoundSignPlan presentation,
      LocalizedSignLayoutPlan layoutPlan) {
    // The proof only gates construction; it is checked for null and then dropped, not stored in a
    // field.
    Objects.requireNonNull(proof, "proof");
    this.manifest = Objects.requireNonNull(manifest, "manifest");
    this.cityIdentities = Objects.requireNonNull(cityIdentities, "cityIdentities");
    this.namePlan = Objects.requireNonNull(namePlan, "namePlan");
    this.roadFunctionPlan = Objects.requireNonNull(roadFunctionPlan, "roadFunctionPlan");
    this.roadDesignations = Objects.requireNonNull(roadDesignations, "roadDesignations");
    this.destinationNames = Objects.requireNonNull(destinationNames, "destinationNames");
    this.signPlan = Objects.requireNonNull(signPlan, "signPlan");
    this.presentation = Objects.requireNonNull(presentation, "presentation");
    this.layoutPlan = Objects.requireNonNull(layoutPlan, "layoutPlan");
    // A single disjunction, so any one differing seed, revision, root or count rejects the whole
    // bundle. The graph root is compared against both cityIdentities and roadFunctionPlan, which
    // also ties those two artifacts to each other through the manifest. Roots are compared with
    // equals and counts with !=. For example, a manifest roadDesignationCount of 10 against a
    // designations list of size 9 fails here. The last two terms bind the manifest's two long
    // totals to the sign plan receipt's path arcs and to the layout plan's work units.
    if (manifest.worldSeed() != namePlan.worldSeed()
        || manifest.routeRevision() != roadFunctionPlan.routeRevision()
        || !manifest.graphRootSha256().equals(cityIdentities.graphRootSha256())
        || !manifest.graphRootSha256().equals(roadFunctionPlan.graphRootSha256())
        || !manifest.engineeringRootSha256().equals(roadFunctionPlan.engineeringRootSha256())
        || !manifest.alignmentRootSha256().equals(signPlan.alignmentRootSha256())
        || !manifest.junctionRoutingTopologyRootSha256()
            .equals(signPlan.junctionRoutingTopologyRootSha256())
        || !manifest.gatewayCityIdentityIndexRootSha256().equals(cityIdentities.rootSha256())
        || !manifest.gatewayCityIdentityLimitsRootSha256()
            .equals(cityIdentities.limitsRootSha256())
        || !manifest.localizedNamePlanRootSha256().equals(namePlan.rootSha256())
        || !manifest.roadFunctionPlanRootSha256().equals(roadFunctionPlan.rootSha256())
        || !manifest.roadFunctionLimitsRootSha256()
            .equals(roadFunctionPlan.limitsRootSha256())
        || !manifest.roadDesignationSetRootSha256().equals(roadDesignations.rootSha256())
        || !manifest.roadDesignationLimitsRootSha256()
            .equals(roadDesignations.limitsRootSha256())
        || !manifest.roadFunctionSignBindingSetRootSha256()
            .equals(signPlan.roadFunctionSignBindingSetRootSha256())
        || !manifest.localizedDestinationNameSetRootSha256()
            .equals(destinationNames.rootSha256())
        || !manifest.localizedDestinationNameLimitsRootSha256()
            .equals(destinationNames.limitsRootSha256())
        || !manifest.topologyBoundSignPlanRootSha256().equals(signPlan.rootSha256())
        || !manifest.junctionSignPlanningLimitsRootSha256().equals(signPlan.limitsRootSha256())
        || !manifest.logicalSignNameSetRootSha256().equals(signPlan.nameSetRootSha256())
        || !manifest.fullyLocalizedPresentationRootSha256().equals(presentation.rootSha256())
        || !manifest.localizedSignLayoutPlanRootSha256().equals(layoutPlan.rootSha256())
        || !manifest.physicalSignPlacementPolicyRootSha256()
            .equals(layoutPlan.physicalSignPolicyRootSha256())
        || !manifest.localizedSignLayoutLimitsRootSha256()
            .equals(layoutPlan.limitsRootSha256())
        || manifest.gatewayIdentityCount() != cityIdentities.identities().size()
        || manifest.gatewayCityCount() != cityIdentities.cityIds().size()
        || manifest.localizedNameEntryCount() != namePlan.entries().size()
        || manifest.roadFunctionAssignmentCount() != roadFunctionPlan.edgeCount()
        || manifest.roadDesignationCount() != roadDesignations.designations().size()
        || manifest.uniqueRoadDesignationCount()
            != roadDesignations.uniqueDesignationCount()
        || manifest.localizedDestinationCount()
            != destinationNames.destinations().size()
        || manifest.signCount() != signPlan.signs().size()
        || manifest.targetCount() != signPlan.targetCount()
        || manifest.layoutSignCount() != layoutPlan.layouts().size()
        || manifest.layoutTargetCount() != layoutPlan.targetCount()
        || manifest.layoutPanelCount() != layoutPlan.panelCount()
        || manifest.layoutLineCount() != layoutPlan.lineCount()
        || manifest.layoutBilingualCodePoints()
            != layoutPlan.bilingualCodePoints()
        || manifest.pathArcCount() != signPlan.receipt().pathArcs()
        || manifest.layoutWorkUnits() != layoutPlan.workUnits()) {
      // One shared message covers every mismatch above, so the caller cannot tell from it which
      // field disagreed.
      throw new IllegalArgumentException("LOCALIZED_PRESENTATION_REOPEN_BINDING_MISMATCH");
    }
    // Runs only after every binding matches. Each gateway city ID must resolve in the name plan to
    // an entry whose kind is a city. A missing entry and an entry of another kind fail the same
    // way, and the first such city stops construction.
    for (String cityId : cityIdentities.cityIds()) {
      LocalizedNamePlanner.Entry entry = namePlan.entry(cityId).orElse(null);
      if (entry == null || !entry.kind().isCity()) {
        throw new IllegalArgumentException(
            "INCOMPLETE_REOPENED_LOCALIZED_CITY_NAME_COVERAGE");
      }
    }
  }

  /**
   * Package-private factory that only forwards to the constructor, so all the null, binding and
   * coverage checks still apply to every bundle it returns.
   */
  static ReopenedLocalizedPresentationBundle issue(
      IssueProof proof,
      LocalizedPresentationManifest manifest,
      GatewayCityIdentityIndex cityIdentities,
      LocalizedNamePlanner.Plan namePlan,
      DecodedRoadFunctionPlan roadFunctionPlan,
      LocalizedRoadDesignationSet roadDesignations,
      LocalizedJunctionSignNameSet destinationNames,
      TopologyBoundSignPlan signPlan,
      FullyLocalizedTopologyBoundSignPlan presentation,
      LocalizedSignLayoutPlan layoutPlan) {
    return new ReopenedLocalizedPresentationBundle(
        proof,
        manifest,
        cityIdentities,
        namePlan,
        roadFunctionPlan,
        roadDesignations,
        destinationNames,
        signPlan,
        presentation,
        layoutPlan);
  }

  /**
   * Returns the same manifest instance whose roots and counts were matched against the other
   * artifacts during construction.
   */
  public LocalizedPresentationManifest manifest() {
    return manifest;
  }

  public GatewayCityIdentityIndex cityIdentities() {
    return cityIdentities;
  }

  public LocalizedNamePlanner.Plan namePlan() {
    return namePlan;
  }

  public DecodedRoadFunctionPlan roadFunctionPlan() {
    return roadFunctionPlan;
  }

  public LocalizedRoadDesignationSet roadDesignations() {
    return roadDesignations;
  }

  public LocalizedJunctionSignNameSet destinationNames() {
    return destinationNames;
  }

  public TopologyBoundSignPlan signPlan() {
    return signPlan;
  }

  public FullyLocalizedTopologyBoundSignPlan presentation() {
    return presentation;
  }

  public LocalizedSignLayoutPlan layoutPlan() {
    return layoutPlan;
  }

  /**
   * Fixed answers that do not depend on content. This and the five methods below all return false,
   * because the bundle is metadata evidence only.
   */
  public boolean authoritativeRoadBundle() {
    return false;
  }

  public boolean persistenceAuthorized() {
    return false;
  }

  public boolean physicalPlacementAuthorized() {
    return false;
  }

  public boolean materializationAuthorized() {
    return false;
  }

  public boolean worldAccessAuthorized() {
    return false;
  }

  public boolean chunkLoadingAuthorized() {
    return false;
  }
}
