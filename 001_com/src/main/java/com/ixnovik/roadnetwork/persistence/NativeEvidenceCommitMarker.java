/*
 * Holds the link between a base road plan commit and a native evidence bundle: the base address
 * and roots, the manifest root, and one length-bounded binding per commit artifact. The compact
 * constructor checks that every artifact is present, enforces per-artifact and total size limits,
 * and requires the MANIFEST entry to carry the manifest root. It then rebuilds a bundle manifest
 * from the other entries and requires that manifest's root to equal the same manifest root. `bind`
 * derives a marker from a manifest and its canonical bytes, and `certificateRootSha256` hashes
 * every field in a fixed order that the codec repeats on the wire.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Commit marker binding one native evidence bundle manifest and every member artifact to a base road plan commit.
 */
record NativeEvidenceCommitMarker(
        RoadPlanCommitAddress baseAddress,
        String baseCertificateRootSha256,
        String baseMarkerArtifactSha256,
        String manifestRootSha256,
        Map<NativeEvidenceCommitArtifact, ArtifactBinding> artifacts) {

    /**
     * All three roots are checked for SHA-256 form before any artifact work, so later equality
     * comparisons only ever run on well-formed roots.
     */
    NativeEvidenceCommitMarker {
        Objects.requireNonNull(baseAddress, "baseAddress");
        requireRoot(baseCertificateRootSha256);
        requireRoot(baseMarkerArtifactSha256);
        requireRoot(manifestRootSha256);
        Objects.requireNonNull(artifacts, "artifacts");

        // Copying into an EnumMap fixes iteration to enum declaration order. Because enum keys
        // cannot repeat, a size equal to the constant count means every constant has an entry.
        EnumMap<NativeEvidenceCommitArtifact, ArtifactBinding> stored =
                new EnumMap<>(NativeEvidenceCommitArtifact.class);
        stored.putAll(artifacts);
        if (stored.size() != NativeEvidenceCommitArtifact.values().length) {
            throw new IllegalArgumentException("INCOMPLETE_NATIVE_EVIDENCE_COMMIT_ARTIFACT_SET");
        }

        // The sum uses addExact, so an overflowing total throws ArithmeticException instead of
        // wrapping below the limit.
        long total = 0L;
        EnumMap<NativeEvidenceBundleArtifact, NativeEvidenceBundleManifest.ArtifactBinding> sidecars =
                new EnumMap<>(NativeEvidenceBundleArtifact.class);
        for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
            ArtifactBinding binding = stored.get(artifact);
            // EnumMap accepts null values, so an entry can pass the size check and still be null;
            // the null test here rejects it.
            if (binding == null || binding.length() > artifact.hardMaximumBytes()) {
                throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_ARTIFACT_SET");
            }
            total = Math.addExact(total, binding.length());
            if (artifact == NativeEvidenceCommitArtifact.MANIFEST) {
                // The manifest entry must use artifact format 2, the same value that `bind`
                // writes, and its content root must be the manifest root this marker records.
                if (binding.artifactFormatVersion() != 2
                        || !binding.contentRootSha256().equals(manifestRootSha256)) {
                    throw new IllegalArgumentException("NATIVE_EVIDENCE_COMMIT_MANIFEST_BINDING_MISMATCH");
                }
            } else {
                // Every non-manifest artifact must map to a sidecar role; orElseThrow fails for
                // any that does not. Its binding is copied field by field into the manifest's
                // binding type.
                sidecars.put(artifact.sidecarRole().orElseThrow(), new NativeEvidenceBundleManifest.ArtifactBinding(
                        binding.artifactFormatVersion(), binding.contentRootSha256(),
                        binding.artifactSha256(), binding.length()));
            }
        }
        if (total > NativeEvidenceCommitMarkerCodec.HARD_MAX_TOTAL_ARTIFACT_BYTES) {
            throw new IllegalArgumentException("NATIVE_EVIDENCE_COMMIT_TOTAL_ARTIFACT_SIZE_LIMIT");
        }
        // Rebuilding the manifest from the base fields and sidecar bindings and comparing its root
        // ties every sidecar binding to the manifest root. If any sidecar length or root differs
        // from what the manifest committed to, the roots no longer match.
        NativeEvidenceBundleManifest reconstructed = new NativeEvidenceBundleManifest(
                baseAddress,
                baseCertificateRootSha256,
                baseMarkerArtifactSha256,
                sidecars);
        if (!reconstructed.rootSha256().equals(manifestRootSha256)) {
            throw new IllegalArgumentException("NATIVE_EVIDENCE_COMMIT_SIDECAR_BINDING_MISMATCH");
        }
        // The stored map is a fresh EnumMap behind an unmodifiable view, so later changes to the
        // caller's map do not reach the record.
        artifacts = Collections.unmodifiableMap(new EnumMap<>(stored));
    }

    /**
     * Derives a marker from a manifest and its encoded form. The bytes must equal the codec's
     * encoding of that manifest, so the recorded artifact hash and length describe exactly the
     * canonical artifact.
     */
    static NativeEvidenceCommitMarker bind(
            NativeEvidenceBundleManifest manifest,
            byte[] canonicalManifestBytes) {
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(canonicalManifestBytes, "canonicalManifestBytes");
        if (!Arrays.equals(
                canonicalManifestBytes,
                NativeEvidenceBundleManifestCodec.encode(manifest))) {
            throw new IllegalArgumentException("NON_CANONICAL_NATIVE_EVIDENCE_MANIFEST_ARTIFACT");
        }
        EnumMap<NativeEvidenceCommitArtifact, ArtifactBinding> bindings =
                new EnumMap<>(NativeEvidenceCommitArtifact.class);
        bindings.put(NativeEvidenceCommitArtifact.MANIFEST, new ArtifactBinding(
                2,
                manifest.rootSha256(),
                NativeEvidenceBundleManifestCodec.artifactSha256(canonicalManifestBytes),
                canonicalManifestBytes.length));
        // Only constants with a sidecar role are copied here. MANIFEST, which has its own binding,
        // is added above, and the constructor then re-runs every check.
        for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
            artifact.sidecarRole().ifPresent(role -> bindings.put(
                    artifact,
                    ArtifactBinding.from(manifest.artifact(role))));
        }
        return new NativeEvidenceCommitMarker(
                manifest.baseAddress(),
                manifest.baseCertificateRootSha256(),
                manifest.baseMarkerArtifactSha256(),
                manifest.rootSha256(),
                bindings);
    }

    /**
     * Computes a domain-tagged hash over a leading 1L, the base address fields, the three roots,
     * the entry count, and then each artifact's ordinal, persistent name, format, roots and length
     * in enum order. The codec writes this result last, and decode recomputes it, so any change to
     * the tag, the field order or the enum order changes every stored certificate root.
     */
    String certificateRootSha256() {
        CanonicalSha256 sha256 = new CanonicalSha256(
                "dtc-road-network:native-evidence-commit-certificate:v1")
                .put(1L)
                .put(baseAddress.worldSeed())
                .put(baseAddress.worldIdentityRootSha256())
                .put(baseAddress.dimension())
                .put(baseAddress.configurationRootSha256())
                .put(baseAddress.manifestRootSha256())
                .put(baseCertificateRootSha256)
                .put(baseMarkerArtifactSha256)
                .put(manifestRootSha256)
                .put(artifacts.size());
        for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
            ArtifactBinding binding = artifacts.get(artifact);
            sha256.put(artifact.ordinal())
                    .put(artifact.persistentName())
                    .put(binding.artifactFormatVersion())
                    .put(binding.contentRootSha256())
                    .put(binding.artifactSha256())
                    .put(binding.length());
        }
        return sha256.finish();
    }

    /**
     * The constructor has already bounded this sum by the codec's total limit, so addExact cannot
     * overflow for a constructed marker.
     */
    long totalArtifactBytes() {
        long total = 0L;
        for (ArtifactBinding binding : artifacts.values()) {
            total = Math.addExact(total, binding.length());
        }
        return total;
    }

    boolean mayAuthorizeMaterialization() {
        return false;
    }

    /**
     * All root fields pass through this check, so an invalid root surfaces as
     * IllegalArgumentException rather than a later mismatch.
     */
    private static void requireRoot(String root) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_ROOT");
        }
    }

    /**
     * A single artifact's format version, content root, artifact hash and byte length. The format
     * must lie between 1 and 0xFFFF (65,535), and the length must be at least 1, so empty
     * artifacts are rejected.
     */
    record ArtifactBinding(
            int artifactFormatVersion,
            String contentRootSha256,
            String artifactSha256,
            long length) {

        ArtifactBinding {
            if (artifactFormatVersion < 1 || artifactFormatVersion > 0xFFFF) {
                throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_ARTIFACT_FORMAT");
            }
            requireRoot(contentRootSha256);
            requireRoot(artifactSha256);
            if (length < 1L) {
                throw new IllegalArgumentException("INVALID_NATIVE_EVIDENCE_COMMIT_ARTIFACT_LENGTH");
            }
        }

        /**
         * Converts a manifest-side binding by re-running this record's own range and root checks
         * on its fields.
         */
        static ArtifactBinding from(NativeEvidenceBundleManifest.ArtifactBinding binding) {
            Objects.requireNonNull(binding, "binding");
            return new ArtifactBinding(
                    binding.artifactFormatVersion(),
                    binding.contentRootSha256(),
                    binding.artifactSha256(),
                    binding.length());
        }
    }
}
