/*
 * Builds a fixed-shape, hash-rooted record that ties a localized presentation manifest, a topology
 * projection, a decoded physical sign plan set and its verification result together by their
 * SHA-256 roots and by a set of bounded counts. The static create method cross-checks those four
 * inputs against one another, collects 18 roots in a fixed order, and passes the counts to the
 * constructor. The constructor checks every root and every count relation, then folds the roots
 * and counts into a single domain-separated digest, rootSha256. The codec calls the same
 * constructor with the decoded digest so that any change to a root or count is caught. All
 * accessors are read-only, and the four authorization flags always return false.
 */
package com.ixnovik.roadnetwork.persistence.localized;

import com.ixnovik.roadnetwork.signage.junction.physical.TopologyBoundPhysicalSignProjection;
import com.ixnovik.roadnetwork.signage.placement.DecodedTopologyBoundPhysicalSignPlanSet;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPlanSetBinding;
import com.ixnovik.roadnetwork.signage.placement.TopologyBoundPhysicalSignVerificationLimits;
import com.ixnovik.roadnetwork.signage.placement.TopologyBoundPhysicalSignVerificationReceipt;
import com.ixnovik.roadnetwork.signage.placement.VerifiedTopologyBoundPhysicalSigns;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.List;
import java.util.Objects;

public final class LocalizedPhysicalSignManifest {
    /**
     * Returned by formatVersion, written by the codec and required on decode. The digest
     * separately hashes a literal 1L.
     */
    public static final int FORMAT_VERSION = 1;

    /**
     * Positional list of exactly 18 hex roots. Each named accessor below reads a fixed index, so
     * the order that create builds is part of the format.
     */
    private final List<String> roots;
    private final int signCount;
    private final int targetCount;
    private final int physicalPlanCount;
    private final int authorizationCount;
    private final int panelCount;
    private final int lineCount;
    private final int runtimeTextCodePoints;
    private final int structureCellCount;
    private final int probeCellCount;
    private final int chunkCount;
    private final int verifiedStructureCellCount;
    private final int verifiedChunkCount;
    private final int evidenceLookupCount;
    private final long verificationWorkUnits;
    /**
     * Digest over every root and count, computed in the constructor. It is never taken from input,
     * only compared against it.
     */
    private final String rootSha256;

    /**
     * Package-private so that only create and the codec can build instances. A null
     * expectedRootSha256 skips the final digest comparison, which is how create uses it; decode
     * passes the stored root so that a tampered field fails here.
     */
    LocalizedPhysicalSignManifest(List<String> roots, int signCount, int targetCount, int physicalPlanCount,
            int authorizationCount, int panelCount, int lineCount, int runtimeTextCodePoints,
            int structureCellCount, int probeCellCount, int chunkCount, int verifiedStructureCellCount,
            int verifiedChunkCount, int evidenceLookupCount, long verificationWorkUnits,
            String expectedRootSha256) {
        // List.copyOf rejects null elements and returns an unmodifiable list, so the roots
        // accessor can hand it out directly.
        this.roots = List.copyOf(Objects.requireNonNull(roots, "roots"));
        if (this.roots.size() != 18 || this.roots.stream().anyMatch(root -> !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException("INVALID_LOCALIZED_PHYSICAL_SIGN_MANIFEST_ROOTS");
        }
        // Each count must be at least 1, checked before the relations below. Zero or negative
        // input fails with the field name in the message.
        requirePositive(signCount, "signCount");
        requirePositive(targetCount, "targetCount");
        requirePositive(physicalPlanCount, "physicalPlanCount");
        requirePositive(authorizationCount, "authorizationCount");
        requirePositive(panelCount, "panelCount");
        requirePositive(lineCount, "lineCount");
        requirePositive(runtimeTextCodePoints, "runtimeTextCodePoints");
        requirePositive(structureCellCount, "structureCellCount");
        requirePositive(probeCellCount, "probeCellCount");
        requirePositive(chunkCount, "chunkCount");
        requirePositive(verifiedStructureCellCount, "verifiedStructureCellCount");
        requirePositive(verifiedChunkCount, "verifiedChunkCount");
        requirePositive(evidenceLookupCount, "evidenceLookupCount");
        // Relations between counts: authorizations equal signs, targets are at least signs, plans
        // are at most authorizations, verified structure cells equal structure cells, verified
        // chunks are at most chunks, and evidence lookups are exactly six per authorization. For
        // example, 10 signs need 10 authorizations and 60 evidence lookups, or construction fails.
        // The multiply is done in long, and with authorizations capped at 16384 it cannot
        // overflow.
        if (authorizationCount != signCount || targetCount < signCount || physicalPlanCount > authorizationCount
                || verifiedStructureCellCount != structureCellCount || verifiedChunkCount > chunkCount
                || evidenceLookupCount != Math.multiplyExact(authorizationCount, 6L) || verificationWorkUnits <= 0L
                || signCount > 4096
                || targetCount > 16384
                || physicalPlanCount > 4096
                || authorizationCount > 16384
                || panelCount > 65536
                || lineCount > 262144
                || runtimeTextCodePoints > 33554432
                || structureCellCount > 2097152
                || probeCellCount > 4194304
                || chunkCount > 524288
                || evidenceLookupCount > TopologyBoundPhysicalSignVerificationLimits.HARD_MAX_EVIDENCE_LOOKUPS
                || verificationWorkUnits > TopologyBoundPhysicalSignVerificationLimits.HARD_MAX_WORK_UNITS) {
            throw new IllegalArgumentException("INVALID_LOCALIZED_PHYSICAL_SIGN_MANIFEST_COUNTS");
        }
        this.signCount = signCount;
        this.targetCount = targetCount;
        this.physicalPlanCount = physicalPlanCount;
        this.authorizationCount = authorizationCount;
        this.panelCount = panelCount;
        this.lineCount = lineCount;
        this.runtimeTextCodePoints = runtimeTextCodePoints;
        this.structureCellCount = structureCellCount;
        this.probeCellCount = probeCellCount;
        this.chunkCount = chunkCount;
        this.verifiedStructureCellCount = verifiedStructureCellCount;
        this.verifiedChunkCount = verifiedChunkCount;
        this.evidenceLookupCount = evidenceLookupCount;
        this.verificationWorkUnits = verificationWorkUnits;
        // The digest input order is: version 1, the root count 18, each root in list order, then
        // the 13 int counts and the long work units. Reordering any put or any root changes
        // rootSha256 and breaks every stored manifest.
        CanonicalSha256 canonical = new CanonicalSha256("dtc-road-network:localized-physical-sign-manifest:v1")
                .put(1L)
                .put(this.roots.size());
        this.roots.forEach(canonical::put);
        this.rootSha256 = canonical
                .put(signCount)
                .put(targetCount)
                .put(physicalPlanCount)
                .put(authorizationCount)
                .put(panelCount)
                .put(lineCount)
                .put(runtimeTextCodePoints)
                .put(structureCellCount)
                .put(probeCellCount)
                .put(chunkCount)
                .put(verifiedStructureCellCount)
                .put(verifiedChunkCount)
                .put(evidenceLookupCount)
                .put(verificationWorkUnits)
                .finish();
        // The digest comparison runs last, so it only sees input that has already passed the root
        // and count checks.
        if (expectedRootSha256 != null && !rootSha256.equals(expectedRootSha256)) {
            throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_MANIFEST_ROOT_MISMATCH");
        }
    }

    /**
     * Accepts only inputs whose shared roots and counts agree, then derives the manifest.
     * presentationArtifactSha256 is only format-checked, because nothing here can recompute it.
     */
    public static LocalizedPhysicalSignManifest create(
            LocalizedPresentationManifest presentationManifest,
            String presentationArtifactSha256,
            TopologyBoundPhysicalSignProjection projection,
            DecodedTopologyBoundPhysicalSignPlanSet physicalArtifact,
            VerifiedTopologyBoundPhysicalSigns verification) {
        Objects.requireNonNull(presentationManifest, "presentationManifest");
        Objects.requireNonNull(projection, "projection");
        Objects.requireNonNull(physicalArtifact, "physicalArtifact");
        Objects.requireNonNull(verification, "verification");
        PhysicalSignPlanSetBinding binding = physicalArtifact.binding();
        TopologyBoundPhysicalSignVerificationReceipt receipt = verification.receipt();
        // Every pair here must match, or the whole call fails with one binding-mismatch error.
        // verification.physicalArtifactSha256 is filtered against the artifact hash, so an empty
        // value also fails. The count pairs, such as sign count against request count, are what
        // let the constructor's authorization-equals-sign rule hold.
        if (!presentationManifest.topologyBoundSignPlanRootSha256()
                        .equals(projection.topologySignPlanRootSha256())
                || !presentationManifest.graphRootSha256().equals(projection.graphRootSha256())
                || !presentationManifest.localizedSignLayoutPlanRootSha256()
                        .equals(physicalArtifact.localizedLayoutPlanRootSha256())
                || !projection.rootSha256().equals(physicalArtifact.topologyProjectionRootSha256())
                || verification.physicalArtifactSha256()
                        .filter(physicalArtifact.artifactSha256()::equals).isEmpty()
                || !verification.physicalPlanSetRootSha256().equals(binding.setRootSha256())
                || !verification.topologyReferenceSetRootSha256().equals(binding.topologyReferenceSetRootSha256())
                || !verification.topologySignPlanRootSha256().equals(
                        presentationManifest.topologyBoundSignPlanRootSha256())
                || !verification.projectionRootSha256().equals(projection.rootSha256())
                || !verification.localizedLayoutPlanRootSha256().equals(
                        presentationManifest.localizedSignLayoutPlanRootSha256())
                || !verification.graphRootSha256().equals(presentationManifest.graphRootSha256())
                || !verification.engineeringRootSha256().equals(
                        presentationManifest.engineeringRootSha256())
                || !verification.alignmentRootSha256().equals(
                        presentationManifest.alignmentRootSha256())
                || presentationManifest.signCount() != binding.requestCount()
                || presentationManifest.targetCount() != binding.targetCount()
                || presentationManifest.layoutPanelCount() != binding.panelCount()
                || presentationManifest.layoutLineCount() != binding.lineCount()
                || verification.physicalPlanCount() != binding.planCount()
                || verification.authorizationCount() != binding.requestCount()
                || verification.targetCount() != binding.targetCount()) {
            throw new IllegalArgumentException("LOCALIZED_PHYSICAL_SIGN_MANIFEST_BINDING_MISMATCH");
        }
        // Order fixes the index of each accessor from presentationManifestRootSha256 at 0 to
        // engineeringRootSha256 at 17. Adding, removing or moving an entry shifts every later
        // accessor and changes the digest.
        List<String> roots = List.of(
                presentationManifest.rootSha256(),
                requireRoot(presentationArtifactSha256),
                presentationManifest.topologyBoundSignPlanRootSha256(),
                presentationManifest.topologyBoundSignArtifactSha256(),
                projection.rootSha256(),
                projection.limitsRootSha256(),
                presentationManifest.localizedSignLayoutPlanRootSha256(),
                presentationManifest.physicalSignPlacementPolicyRootSha256(),
                binding.setRootSha256(),
                physicalArtifact.artifactSha256(),
                binding.topologyReferenceSetRootSha256(),
                verification.rootSha256(),
                verification.limitsRootSha256(),
                verification.replayRootSha256(),
                verification.routingTopologyRootSha256(),
                verification.alignmentRootSha256(),
                verification.graphRootSha256(),
                verification.engineeringRootSha256());
        // Sign and target counts come from the presentation manifest and the rest from the binding
        // and receipt. The constructor then requires that the receipt's structure cells equal the
        // binding's, and that chunks bound do not exceed the binding's chunk count.
        return new LocalizedPhysicalSignManifest(
                roots,
                presentationManifest.signCount(),
                presentationManifest.targetCount(),
                binding.planCount(),
                binding.requestCount(),
                binding.panelCount(),
                binding.lineCount(),
                binding.textCodePoints(),
                binding.structureCellCount(),
                binding.probeCellCount(),
                binding.chunkCount(),
                receipt.structureCellsChecked(),
                receipt.chunksBound(),
                receipt.evidenceLookups(),
                receipt.workUnits(),
                null);
    }

    public int formatVersion() {
        return FORMAT_VERSION;
    }

    public List<String> roots() {
        return roots;
    }

    public String presentationManifestRootSha256() {
        return roots.get(0);
    }

    public String presentationManifestArtifactSha256() {
        return roots.get(1);
    }

    public String topologySignPlanRootSha256() {
        return roots.get(2);
    }

    public String topologySignArtifactSha256() {
        return roots.get(3);
    }

    public String projectionRootSha256() {
        return roots.get(4);
    }

    public String projectionLimitsRootSha256() {
        return roots.get(5);
    }

    public String localizedLayoutPlanRootSha256() {
        return roots.get(6);
    }

    public String physicalSignPolicyRootSha256() {
        return roots.get(7);
    }

    public String physicalPlanSetRootSha256() {
        return roots.get(8);
    }

    public String physicalArtifactSha256() {
        return roots.get(9);
    }

    public String topologyReferenceSetRootSha256() {
        return roots.get(10);
    }

    public String verifiedPhysicalSignsRootSha256() {
        return roots.get(11);
    }

    public String physicalVerificationLimitsRootSha256() {
        return roots.get(12);
    }

    public String replayRootSha256() {
        return roots.get(13);
    }

    public String routingTopologyRootSha256() {
        return roots.get(14);
    }

    public String alignmentRootSha256() {
        return roots.get(15);
    }

    public String graphRootSha256() {
        return roots.get(16);
    }

    public String engineeringRootSha256() {
        return roots.get(17);
    }

    public int signCount() {
        return signCount;
    }

    public int targetCount() {
        return targetCount;
    }

    public int physicalPlanCount() {
        return physicalPlanCount;
    }

    public int authorizationCount() {
        return authorizationCount;
    }

    public int panelCount() {
        return panelCount;
    }

    public int lineCount() {
        return lineCount;
    }

    public int runtimeTextCodePoints() {
        return runtimeTextCodePoints;
    }

    public int structureCellCount() {
        return structureCellCount;
    }

    public int probeCellCount() {
        return probeCellCount;
    }

    public int chunkCount() {
        return chunkCount;
    }

    public int verifiedStructureCellCount() {
        return verifiedStructureCellCount;
    }

    public int verifiedChunkCount() {
        return verifiedChunkCount;
    }

    public int evidenceLookupCount() {
        return evidenceLookupCount;
    }

    public long verificationWorkUnits() {
        return verificationWorkUnits;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * These four flags always report false; no path here sets them.
     */
    public boolean authoritativeRoadBundle() {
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
     * Shared by the constructor for each int count. The name appears in the message so the failing
     * field is identifiable.
     */
    private static void requirePositive(int value, String name) {
        if (value <= 0) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    /**
     * Only guards the one root that create takes as a raw string. The others come from
     * already-built objects and are checked again by the constructor.
     */
    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid localized physical sign manifest root");
        }
        return value;
    }
}
