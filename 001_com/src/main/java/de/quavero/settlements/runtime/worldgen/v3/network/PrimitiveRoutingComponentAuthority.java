package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.zone.MacroZone;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

/**
 * A routing grid built from generator-native terrain that also answers exact questions: whether
 * a local place's envelope surface is clear at a candidate, whether a place can stand there at
 * all (the unary preflight, tied to an authority revision), and which translated gateway ports
 * share a positive component of the primitive routing graph with their sites.
 */
public interface PrimitiveRoutingComponentAuthority extends RegionalGridRoutePlanner.RoutingGridView {
    boolean hasExactLocalEnvelopeSurfacePreflightAuthority();

    GeneratorNativeRegionalGridFactory.LocalSurfacePreflight exactLocalEnvelopeSurfacePreflight(
            LocalPlaceEnvelope envelope, int x, int z);

    boolean hasExactLocalPlacementUnaryPreflightAuthority();

    GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult exactLocalPlacementUnaryPreflight(
            MacroZone zone, int ordinal, LocalLayoutEvidence evidence, LocalPlaceEnvelope envelope,
            LocalPlaceGateway gateway, RegionalSettlementPlan.Point point);

    long exactLocalPlacementUnaryAuthorityRevision();

    /**
     * For each signature (a port offset) and each requested site, whether the site's anchor and
     * its translated port lie in the same positive component; at most maximumComponentNodes
     * thousand nodes are explored before an IllegalStateException with
     * C3_ROUTING_COMPONENT_NODE_BOUND_EXCEEDED.
     */
    TranslatedComponentProof certifiedSameComponentTranslations(long[] anchorKeys, long[] signatureKeys,
                                                                BitSet[] requestedSites, int maximumComponentNodes);

    /**
     * The certified components of the sites given by their packed point keys (x in the high word,
     * z in the low word); a key where the view has no cell belongs to no component.
     */
    default RegionalGridRoutePlanner.CertifiedSiteComponents certifiedSiteComponents(
            long[] siteKeys, int heightDifferenceLimit, int connectorLimit) {
        List<DynamicRegionalPlanner.UsableCell> cells = new ArrayList<>(siteKeys.length);
        for (long key : siteKeys) {
            DynamicRegionalPlanner.UsableCell cell = sample(
                    new RegionalSettlementPlan.Point((int) (key >> 32), (int) key));
            if (cell != null) {
                cells.add(cell);
            }
        }
        return certifiedSiteComponents(cells, heightDifferenceLimit, connectorLimit);
    }

    /** Frees the component workspace that certifiedSiteComponents keeps between calls. */
    void releaseCertifiedSiteComponentWorkspace();

    /** Which requested (signature, site) pairs share a positive component. */
    record TranslatedComponentProof(int anchorCount, int signatureCount, BitSet[] sameComponentSites) {
        public TranslatedComponentProof {
            sameComponentSites = sameComponentSites.clone();
            if (sameComponentSites.length != signatureCount) {
                throw new IllegalArgumentException("component proof needs one site set per signature");
            }
        }

        public boolean samePositiveComponent(int signature, int site) {
            BitSet sites = sameComponentSites[signature];
            return sites != null && sites.get(site);
        }
    }
}
