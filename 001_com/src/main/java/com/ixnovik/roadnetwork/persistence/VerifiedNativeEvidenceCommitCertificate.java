/*
 * Holds the outcome of checking a native evidence commit: its address, marker artifact hash,
 * manifest, marker path, one verified artifact per commit artifact kind, and a receipt. The
 * constructor is package-private and needs an IssueProof, an interface sealed to
 * AtomicNativeEvidenceCommitCertificateStore.VerifiedIssue, so instances come only from that
 * store's issue path. It encodes the manifest again to check the manifest artifact. It then
 * rebuilds a marker from the manifest's base fields and the artifact bindings, derives its address
 * and requires it to equal the given one. The accessors only read state fixed at construction, and
 * mayAuthorizeMaterialization is always false.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.file.Path;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/** Verification-only binding proving that one marker and its named artifacts agreed. */
public final class VerifiedNativeEvidenceCommitCertificate {
    private final NativeEvidenceCommitAddress address;
    private final String markerArtifactSha256;
    private final NativeEvidenceBundleManifest manifest;
    private final Path markerPath;
    /**
     * Unmodifiable EnumMap holding exactly one artifact for each commit artifact kind.
     */
    private final Map<NativeEvidenceCommitArtifact, VerifiedArtifact> artifacts;
    private final NativeEvidenceCommitReceipt receipt;

    /**
     * The name must equal the kind's persistent name, the format version must lie in 1 to 65535,
     * both hashes must be SHA-256 roots, and the length must lie between 1 and the kind's hard
     * maximum; the path is stored absolute and normalized.
     */
    public record VerifiedArtifact(NativeEvidenceCommitArtifact kind, String name,
            int artifactFormatVersion,
            String contentRootSha256, String artifactSha256, long length, Path path) {
        public VerifiedArtifact {
            Objects.requireNonNull(kind, "kind");
            if (!kind.persistentName().equals(name) || artifactFormatVersion < 1
                    || artifactFormatVersion > 0xFFFF || !CanonicalSha256.isSha256(contentRootSha256)
                    || !CanonicalSha256.isSha256(artifactSha256) || length < 1L
                    || length > kind.hardMaximumBytes()) {
                throw new IllegalArgumentException("INVALID_VERIFIED_NATIVE_EVIDENCE_ARTIFACT");
            }
            path = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        }
    }

    /**
     * Only its type is used, as a capability: the permitted class is the one type that can satisfy
     * the constructor.
     */
    sealed interface IssueProof permits AtomicNativeEvidenceCommitCertificateStore.VerifiedIssue {}

    VerifiedNativeEvidenceCommitCertificate(NativeEvidenceCommitAddress address, String markerArtifactSha256,
            NativeEvidenceBundleManifest manifest, Path markerPath,
            Map<NativeEvidenceCommitArtifact, VerifiedArtifact> artifacts,
            NativeEvidenceCommitReceipt receipt, IssueProof proof) {
        // The proof is checked only for presence; nothing is read from it.
        Objects.requireNonNull(proof, "proof");
        this.address = Objects.requireNonNull(address, "address");
        if (!CanonicalSha256.isSha256(markerArtifactSha256)) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_MARKER_ARTIFACT_ROOT");
        }
        this.markerArtifactSha256 = markerArtifactSha256;
        this.manifest = Objects.requireNonNull(manifest, "manifest");
        this.markerPath = Objects.requireNonNull(markerPath, "markerPath").toAbsolutePath().normalize();
        Objects.requireNonNull(artifacts, "artifacts");
        // EnumMap keys are enum constants, so a size equal to the constant count means every kind
        // is present.
        EnumMap<NativeEvidenceCommitArtifact, VerifiedArtifact> copied = new EnumMap<>(NativeEvidenceCommitArtifact.class);
        copied.putAll(artifacts);
        if (copied.size() != NativeEvidenceCommitArtifact.values().length) {
            throw new IllegalArgumentException("INCOMPLETE_VERIFIED_NATIVE_EVIDENCE_ARTIFACT_SET");
        }
        EnumMap<NativeEvidenceCommitArtifact, NativeEvidenceCommitMarker.ArtifactBinding> bindings =
                new EnumMap<>(NativeEvidenceCommitArtifact.class);
        // Also rejects a value filed under the wrong key, such as a MANIFEST entry whose own kind
        // is another constant.
        for (NativeEvidenceCommitArtifact kind : NativeEvidenceCommitArtifact.values()) {
            VerifiedArtifact verified = copied.get(kind);
            if (verified == null || verified.kind() != kind) {
                throw new IllegalArgumentException("INVALID_VERIFIED_NATIVE_EVIDENCE_ARTIFACT_SET");
            }
            // Each binding carries the version, content root, artifact hash and length, the fields
            // the marker commits to.
            bindings.put(kind, new NativeEvidenceCommitMarker.ArtifactBinding(verified.artifactFormatVersion(),
                    verified.contentRootSha256(), verified.artifactSha256(), verified.length()));
        }
        // Ties the manifest object to its artifact: the encoded bytes must match the recorded
        // length and hash.
        byte[] encodedManifest = NativeEvidenceBundleManifestCodec.encode(manifest);
        VerifiedArtifact manifestArtifact = copied.get(NativeEvidenceCommitArtifact.MANIFEST);
        if (manifestArtifact.length() != encodedManifest.length
                || !manifestArtifact.artifactSha256().equals(NativeEvidenceBundleManifestCodec.artifactSha256(encodedManifest))) {
            throw new IllegalArgumentException("VERIFIED_NATIVE_EVIDENCE_MANIFEST_ARTIFACT_MISMATCH");
        }
        // The address is derived from the manifest base fields, the manifest root and all
        // bindings, so any differing artifact field yields a different address.
        NativeEvidenceCommitAddress derived = NativeEvidenceCommitAddress.from(new NativeEvidenceCommitMarker(
                manifest.baseAddress(), manifest.baseCertificateRootSha256(), manifest.baseMarkerArtifactSha256(),
                manifest.rootSha256(), bindings));
        if (!derived.equals(address)) {
            throw new IllegalArgumentException("VERIFIED_NATIVE_EVIDENCE_ADDRESS_MISMATCH");
        }
        // Stores a second copy, detached from the caller's map and unmodifiable.
        this.artifacts = Collections.unmodifiableMap(new EnumMap<>(copied));
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The receipt must report at least one hash per artifact kind.
        if (this.receipt.artifactsHashed() < NativeEvidenceCommitArtifact.values().length) {
            throw new IllegalArgumentException("INCOMPLETE_NATIVE_EVIDENCE_VERIFICATION_RECEIPT");
        }
    }

    public int formatVersion() { return 1; }
    public NativeEvidenceCommitAddress address() { return address; }
    public RoadPlanCommitAddress baseAddress() { return address.baseAddress(); }
    public String baseCertificateRootSha256() { return manifest.baseCertificateRootSha256(); }
    public String baseMarkerArtifactSha256() { return manifest.baseMarkerArtifactSha256(); }
    public String manifestRootSha256() { return manifest.rootSha256(); }
    public String certificateRootSha256() { return address.certificateRootSha256(); }
    public String markerArtifactSha256() { return markerArtifactSha256; }
    public NativeEvidenceBundleManifest manifest() { return manifest; }
    public Path markerPath() { return markerPath; }
    public Map<NativeEvidenceCommitArtifact, VerifiedArtifact> artifacts() { return artifacts; }
    /**
     * A non-null kind always finds an entry, because the map was checked to be complete.
     */
    public VerifiedArtifact artifact(NativeEvidenceCommitArtifact kind) { return artifacts.get(Objects.requireNonNull(kind, "kind")); }
    public NativeEvidenceCommitReceipt receipt() { return receipt; }
    /** Verified evidence never authorizes materialization by itself. */
    public boolean mayAuthorizeMaterialization() { return false; }
}
