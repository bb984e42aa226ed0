/*
 * Binds a logical topology-bound sign plan to a set of localized junction sign names, after
 * checking that both describe the same graph, binding set and named destinations. For every target
 * on every sign, it looks up the destination's localized name. The English city text must equal
 * the target's display name, and the English biome text must match when the target has a biome.
 * The number of distinct destinations reached this way must equal the size of the name set's
 * destinations. The root hash ties the two input roots to that count. The accessors resolve
 * localized text or Minecraft Components by destination node id.
 */
package com.ixnovik.roadnetwork.signage.junction.localized;

import com.ixnovik.roadnetwork.naming.LocalizedText;
import com.ixnovik.roadnetwork.signage.junction.JunctionSignTarget;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundPlannedSign;
import com.ixnovik.roadnetwork.signage.junction.TopologyBoundSignPlan;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;

public final class LocalizedTopologyBoundSignPlan {
    private final TopologyBoundSignPlan logicalPlan;
    private final LocalizedJunctionSignNameSet names;
    private final String rootSha256;

    private LocalizedTopologyBoundSignPlan(
            IssueProof proof,
            TopologyBoundSignPlan logicalPlan,
            LocalizedJunctionSignNameSet names
    ) {
        Objects.requireNonNull(proof, "proof");
        this.logicalPlan = Objects.requireNonNull(logicalPlan, "logicalPlan");
        this.names = Objects.requireNonNull(names, "names");
        // All three must match exactly. A name set built for another graph or binding set, or for
        // a different destination list, is refused before any text is compared.
        if (!logicalPlan.graphRootSha256().equals(names.graphRootSha256())
                || !logicalPlan.roadFunctionSignBindingSetRootSha256()
                .equals(names.bindingSetRootSha256())
                || !logicalPlan.namedDestinations().equals(names.planningNames())) {
            throw new IllegalArgumentException("LOCALIZED_SIGN_PLAN_BINDING_MISMATCH");
        }
        Set<String> coveredDestinations = new HashSet<>();
        for (TopologyBoundPlannedSign sign : logicalPlan.signs()) {
            for (JunctionSignTarget target : sign.targets()) {
                LocalizedDestinationName name = names.destination(
                        target.destinationNodeId()
                ).orElse(null);
                // && binds tighter than ||, so the biome is compared only when the target has one.
                // A target without a biome passes whatever biome the name holds.
                if (name == null
                        || !target.destinationDisplayName()
                        .equals(name.cityDisplayName().english())
                        || target.biomeDisplayName().isPresent()
                        && !target.biomeDisplayName().orElseThrow()
                        .equals(name.biomeDisplayName().english())) {
                    throw new IllegalArgumentException("LOCALIZED_SIGN_TEXT_MISMATCH");
                }
                // The set removes repeats, so a destination shown on several signs counts once.
                coveredDestinations.add(target.destinationNodeId());
            }
        }
        // For example, if the name set has 5 destinations but the targets reach only 4 distinct
        // ones, this throws.
        if (coveredDestinations.size() != names.destinations().size()) {
            throw new IllegalArgumentException("INCOMPLETE_LOCALIZED_SIGN_DESTINATIONS");
        }
        // Includes the covered count next to both input roots.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:localized-topology-bound-sign-plan:v1")
                .put(logicalPlan.rootSha256())
                .put(names.rootSha256())
                .put(coveredDestinations.size())
                .finish();
    }

    static LocalizedTopologyBoundSignPlan issue(
            IssueProof proof,
            TopologyBoundSignPlan logicalPlan,
            LocalizedJunctionSignNameSet names
    ) {
        return new LocalizedTopologyBoundSignPlan(proof, logicalPlan, names);
    }

    public TopologyBoundSignPlan logicalPlan() {
        return logicalPlan;
    }

    public LocalizedJunctionSignNameSet names() {
        return names;
    }

    public List<TopologyBoundPlannedSign> signs() {
        return logicalPlan.signs();
    }

    /**
     * All four lookups return empty for a node id absent from the name set.
     */
    public Optional<LocalizedText> destinationText(String destinationNodeId) {
        return names.destination(destinationNodeId)
                .map(LocalizedDestinationName::cityDisplayName);
    }

    public Optional<LocalizedText> biomeText(String destinationNodeId) {
        return names.destination(destinationNodeId)
                .map(LocalizedDestinationName::biomeDisplayName);
    }

    public Optional<Component> destinationComponent(String destinationNodeId) {
        return names.destination(destinationNodeId)
                .map(LocalizedDestinationName::cityComponent);
    }

    public Optional<Component> biomeComponent(String destinationNodeId) {
        return names.destination(destinationNodeId)
                .map(LocalizedDestinationName::biomeComponent);
    }

    public String rootSha256() {
        return rootSha256;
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

    /**
     * Sealed to BindIssueProof, so only code that holds that proof can call issue.
     */
    sealed interface IssueProof
            permits LocalizedJunctionSignBinder.BindIssueProof {
    }
}
