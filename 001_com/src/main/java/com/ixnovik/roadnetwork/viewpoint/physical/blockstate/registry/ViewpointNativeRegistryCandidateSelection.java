/*
 * Records that one probe attempt's candidate block supports every form the attempt requires; the
 * key, candidate, index and form count are delegated to that attempt. Its SHA-256 root covers the
 * attempt, key and candidate roots, the requirement count, and the literals true then false. It
 * can only be built through issue with an IssueProof, whose only permitted type is the probe's
 * SelectionIssueProof.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.registry;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule.ViewpointBlockStateProbeAttempt;

import java.util.Objects;

public final class ViewpointNativeRegistryCandidateSelection {
    private final ViewpointBlockStateProbeAttempt sourceAttempt;
    private final String rootSha256;

    private ViewpointNativeRegistryCandidateSelection(IssueProof proof,
            ViewpointBlockStateProbeAttempt sourceAttempt) {
        // Only checked for null; the sealed IssueProof type restricts which code can supply one.
        Objects.requireNonNull(proof, "proof");
        this.sourceAttempt = Objects.requireNonNull(sourceAttempt, "sourceAttempt");
        // Because the requirement count is hashed, two attempts with the same candidate but
        // different form counts get different roots.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:viewpoint-native-registry-candidate-selection:v1")
                .put(sourceAttempt.rootSha256()).put(sourceAttempt.paletteKey().rootSha256())
                .put(sourceAttempt.candidate().rootSha256())
                .put(sourceAttempt.requirementCount()).put(true).put(false).finish();
    }

    static ViewpointNativeRegistryCandidateSelection issue(IssueProof proof,
            ViewpointBlockStateProbeAttempt attempt) {
        return new ViewpointNativeRegistryCandidateSelection(proof, attempt);
    }

    public ViewpointBlockStatePalette.Key paletteKey() { return sourceAttempt.paletteKey(); }
    public ViewpointBlockStatePalette.Candidate candidate() {
        return sourceAttempt.candidate();
    }
    public int candidateIndex() { return sourceAttempt.candidateIndex(); }
    /**
     * The probe selects an attempt only when every one of its requirements passed, so this counts
     * forms that are all supported.
     */
    public int supportedFormCount() { return sourceAttempt.requirementCount(); }
    public ViewpointBlockStateProbeAttempt sourceAttempt() { return sourceAttempt; }
    public String rootSha256() { return rootSha256; }

    /**
     * Fixed true because selections are issued only after a whole attempt group passes; the flags
     * below are fixed false.
     */
    public boolean wholeKeyCapability() { return true; }
    public boolean nativeRegistryCapabilityProbed() { return true; }
    public boolean exactBlockStatesResolved() { return false; }
    public boolean exactWritesResolved() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    sealed interface IssueProof
            permits ViewpointNativeRegistryCapabilityProbe.SelectionIssueProof {}
}
