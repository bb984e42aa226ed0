/*
 * Builds and reopens the root record of a topology-sign bundle: five SHA-256 strings hashed into
 * one manifest root. The five are the base road-plan manifest root, the presentation manifest root
 * and artifact hash, and the physical-sign manifest root and artifact hash. create encodes the two
 * component manifests to get their artifact hashes, cross-checks every component against the
 * others and computes a fresh root. reopen rebuilds the record from five persisted strings and
 * requires the recomputed root to equal the expected one. componentRoots fixes the single order
 * used by hashing, encoding and reopening.
 */
package com.ixnovik.roadnetwork.persistence.signage;

import com.ixnovik.roadnetwork.persistence.RoadPlanManifest;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPhysicalSignManifest;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPhysicalSignManifestCodec;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPresentationManifest;
import com.ixnovik.roadnetwork.persistence.localized.LocalizedPresentationManifestCodec;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

/**
 * Manifest root over one base road-plan manifest and the presentation and
 * physical-sign manifests (with their artifact hashes) that are bound to it.
 * Creation rejects components whose seeds, revisions or shared roots disagree.
 */
public final class TopologySignBundleManifest {
    /**
     * Hashed into the root and written by the codec, so changing it changes every root and makes
     * earlier encodings fail the codec's schema check.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Number of component roots; it is hashed into the root, and reopen rejects any list of
     * another size.
     */
    private static final int ROOT_COUNT = 5;

    private final String baseRoadPlanManifestRootSha256;
    private final String presentationManifestRootSha256;
    private final String presentationManifestArtifactSha256;
    private final String physicalSignManifestRootSha256;
    private final String physicalSignManifestArtifactSha256;
    private final String rootSha256;

    /**
     * Every value must pass the SHA-256 format check before assignment. A null expectedRoot skips
     * the final comparison; create passes null, while reopen always passes a validated root.
     */
    private TopologySignBundleManifest(
            String baseRoot, String presentationRoot, String presentationArtifact,
            String physicalRoot, String physicalArtifact, String expectedRoot
    ) {
        this.baseRoadPlanManifestRootSha256 = requireRoot(baseRoot, "base road-plan manifest");
        this.presentationManifestRootSha256 = requireRoot(presentationRoot, "presentation manifest");
        this.presentationManifestArtifactSha256 = requireRoot(
                presentationArtifact, "presentation manifest artifact"
        );
        this.physicalSignManifestRootSha256 = requireRoot(physicalRoot, "physical-sign manifest");
        this.physicalSignManifestArtifactSha256 = requireRoot(
                physicalArtifact, "physical-sign manifest artifact"
        );
        // Must stay after the five assignments, because calculateRoot reads the fields through
        // componentRoots.
        this.rootSha256 = calculateRoot();
        if (expectedRoot != null && !this.rootSha256.equals(expectedRoot)) {
            throw new IllegalArgumentException("TOPOLOGY_SIGN_BUNDLE_MANIFEST_ROOT_MISMATCH");
        }
    }

    /**
     * Null arguments fail with the given names before any encoding work is done.
     */
    public static TopologySignBundleManifest create(
            RoadPlanManifest baseManifest,
            LocalizedPresentationManifest presentationManifest,
            LocalizedPhysicalSignManifest physicalManifest
    ) {
        Objects.requireNonNull(baseManifest, "baseManifest");
        Objects.requireNonNull(presentationManifest, "presentationManifest");
        Objects.requireNonNull(physicalManifest, "physicalSignManifest");
        // Artifact hashes are taken over the codec encodings, so the physical manifest's recorded
        // presentation artifact hash must match the presentation's encoded bytes exactly.
        String presentationArtifact = LocalizedPresentationManifestCodec.artifactSha256(
                LocalizedPresentationManifestCodec.encode(presentationManifest)
        );
        String physicalArtifact = LocalizedPhysicalSignManifestCodec.artifactSha256(
                LocalizedPhysicalSignManifestCodec.encode(physicalManifest)
        );
        // Presentation seed, revision, graph root and engineering root must match the base
        // manifest. The physical manifest must name this exact presentation by root and artifact
        // hash, and share its graph, engineering, alignment, routing-topology, sign-plan and
        // sign-artifact roots. Any single mismatch rejects the set with one code.
        if (presentationManifest.worldSeed() != baseManifest.worldSeed()
                || presentationManifest.routeRevision() != baseManifest.revision()
                || !presentationManifest.graphRootSha256().equals(
                        baseManifest.engineeredGraphRootSha256())
                || !presentationManifest.engineeringRootSha256().equals(
                        baseManifest.engineeringRootSha256())
                || !physicalManifest.presentationManifestRootSha256().equals(
                        presentationManifest.rootSha256())
                || !physicalManifest.presentationManifestArtifactSha256().equals(
                        presentationArtifact)
                || !physicalManifest.graphRootSha256().equals(
                        presentationManifest.graphRootSha256())
                || !physicalManifest.engineeringRootSha256().equals(
                        presentationManifest.engineeringRootSha256())
                || !physicalManifest.alignmentRootSha256().equals(
                        presentationManifest.alignmentRootSha256())
                || !physicalManifest.routingTopologyRootSha256().equals(
                        presentationManifest.junctionRoutingTopologyRootSha256())
                || !physicalManifest.topologySignPlanRootSha256().equals(
                        presentationManifest.topologyBoundSignPlanRootSha256())
                || !physicalManifest.topologySignArtifactSha256().equals(
                        presentationManifest.topologyBoundSignArtifactSha256())) {
            throw new IllegalArgumentException("TOPOLOGY_SIGN_BUNDLE_COMPONENT_MISMATCH");
        }
        // Null expected root because the root is computed fresh here, not checked against a stored
        // value.
        return new TopologySignBundleManifest(
                baseManifest.rootSha256(), presentationManifest.rootSha256(),
                presentationArtifact, physicalManifest.rootSha256(), physicalArtifact, null
        );
    }

    /**
     * Used when decoding; index 0 to 4 must follow the componentRoots order. The expected root is
     * format-checked here, and the constructor then demands equality with the recomputed root.
     */
    static TopologySignBundleManifest reopen(List<String> roots, String expectedRoot) {
        Objects.requireNonNull(roots, "roots");
        if (roots.size() != ROOT_COUNT) {
            throw new IllegalArgumentException("INVALID_TOPOLOGY_SIGN_BUNDLE_MANIFEST_ROOT_COUNT");
        }
        return new TopologySignBundleManifest(
                roots.get(0), roots.get(1), roots.get(2), roots.get(3), roots.get(4),
                requireRoot(expectedRoot, "expected manifest")
        );
    }

    /**
     * This order is shared by calculateRoot, the codec's encode and reopen's indexing; reordering
     * changes every root and breaks reading of stored encodings.
     */
    List<String> componentRoots() {
        return List.of(
                baseRoadPlanManifestRootSha256,
                presentationManifestRootSha256,
                presentationManifestArtifactSha256,
                physicalSignManifestRootSha256,
                physicalSignManifestArtifactSha256
        );
    }

    public int formatVersion() { return FORMAT_VERSION; }
    public String baseRoadPlanManifestRootSha256() { return baseRoadPlanManifestRootSha256; }
    public String presentationManifestRootSha256() { return presentationManifestRootSha256; }
    public String presentationManifestArtifactSha256() { return presentationManifestArtifactSha256; }
    public String physicalSignManifestRootSha256() { return physicalSignManifestRootSha256; }
    public String physicalSignManifestArtifactSha256() { return physicalSignManifestArtifactSha256; }
    public String rootSha256() { return rootSha256; }

    /**
     * The four authorization flags are constant false; the manifest carries no such authority.
     */
    public boolean persistenceAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }

    /**
     * Hash input is the domain tag, then version and root count as longs, then the five roots in
     * order. Version 1 and count 5 therefore feed the values 1 and 5 before the roots.
     */
    private String calculateRoot() {
        CanonicalSha256 sha = new CanonicalSha256("dtc-road-network:topology-sign-bundle-manifest:v1")
                .put((long) FORMAT_VERSION)
                .put((long) ROOT_COUNT);
        componentRoots().forEach(sha::put);
        return sha.finish();
    }

    /**
     * The label only shapes the message, for example "invalid presentation manifest root".
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + label + " root");
        }
        return value;
    }
}
