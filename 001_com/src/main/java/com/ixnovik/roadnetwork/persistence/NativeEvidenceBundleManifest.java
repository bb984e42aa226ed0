/*
 * Binds a verified base commit certificate to a complete set of native evidence artifacts and
 * derives a single SHA-256 root over both. Construction, normally through bind, checks the base
 * format, every digest, one binding per NativeEvidenceBundleArtifact role, and the per-role and
 * total size limits. It then computes the root once from the finished, unmodifiable state.
 * mayAuthorizeMaterialization returns false unconditionally.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

public final class NativeEvidenceBundleManifest {

    /**
     * Both versions are hashed into every root, so changing either one changes all roots.
     */
    public static final int FORMAT_VERSION = 2;
    public static final int BASE_COMMIT_FORMAT_VERSION = 1;

    public record ArtifactBinding(
            int artifactFormatVersion,
            String contentRootSha256,
            String artifactSha256,
            long length
    ) {
        /**
         * The version must be 1 to 65535 and the length at least one byte. Both digests must pass
         * CanonicalSha256.isSha256.
         */
        public ArtifactBinding {
            if (artifactFormatVersion < 1
                    || artifactFormatVersion > 65_535) {
                throw new IllegalArgumentException(
                        "INVALID_NATIVE_EVIDENCE_ARTIFACT_FORMAT_VERSION"
                );
            }
            requireRoot(contentRootSha256, "contentRootSha256");
            requireRoot(artifactSha256, "artifactSha256");
            if (length < 1L) {
                throw new IllegalArgumentException(
                        "INVALID_NATIVE_EVIDENCE_ARTIFACT_LENGTH"
                );
            }
        }
    }

    private final RoadPlanCommitAddress baseAddress;
    private final String baseCertificateRootSha256;
    private final String baseMarkerArtifactSha256;
    private final Map<NativeEvidenceBundleArtifact, ArtifactBinding>
            artifacts;
    private final long totalArtifactBytes;
    private final String rootSha256;

    NativeEvidenceBundleManifest(
            final RoadPlanCommitAddress baseAddress,
            final String baseCertificateRootSha256,
            final String baseMarkerArtifactSha256,
            final Map<NativeEvidenceBundleArtifact, ArtifactBinding>
                    artifacts
    ) {
        this.baseAddress = Objects.requireNonNull(baseAddress, "baseAddress");
        this.baseCertificateRootSha256 = requireRoot(
                baseCertificateRootSha256,
                "baseCertificateRootSha256"
        );
        this.baseMarkerArtifactSha256 = requireRoot(
                baseMarkerArtifactSha256,
                "baseMarkerArtifactSha256"
        );
        Objects.requireNonNull(artifacts, "artifacts");
        // EnumMap rejects a null key with NullPointerException, and its keys can only be roles. A
        // size equal to the role count therefore means every role is present.
        final EnumMap<NativeEvidenceBundleArtifact, ArtifactBinding> canonical =
                new EnumMap<>(NativeEvidenceBundleArtifact.class);
        canonical.putAll(artifacts);
        if (canonical.size() != NativeEvidenceBundleArtifact.values().length) {
            throw new IllegalArgumentException(
                    "INCOMPLETE_NATIVE_EVIDENCE_ARTIFACT_SET"
            );
        }
        long total = 0L;
        for (final NativeEvidenceBundleArtifact role
                : NativeEvidenceBundleArtifact.values()) {
            final ArtifactBinding binding = canonical.get(role);
            // A role mapped to null still counts toward the size, so this null check is what
            // catches it.
            if (binding == null || binding.length() > role.hardMaximumBytes()) {
                throw new IllegalArgumentException(
                        "INVALID_NATIVE_EVIDENCE_ARTIFACT_SET"
                );
            }
            // addExact throws ArithmeticException on overflow instead of wrapping to a small total
            // that could pass the limit below.
            total = Math.addExact(total, binding.length());
        }
        if (total > NativeEvidenceBundleManifestLimits
                .HARD_MAX_TOTAL_ARTIFACT_BYTES) {
            throw new IllegalArgumentException(
                    "NATIVE_EVIDENCE_TOTAL_ARTIFACT_SIZE_LIMIT"
            );
        }
        // A fresh EnumMap behind an unmodifiable view keeps the stored bindings fixed after
        // construction.
        this.artifacts = Collections.unmodifiableMap(
                new EnumMap<>(canonical)
        );
        totalArtifactBytes = total;
        // This has to come last, because calculateRoot reads baseAddress, both base digests and
        // artifacts.
        this.rootSha256 = calculateRoot();
    }

    /**
     * Only certificates at BASE_COMMIT_FORMAT_VERSION are accepted. Their address, certificate
     * root and marker digest are then checked again by the constructor.
     */
    public static NativeEvidenceBundleManifest bind(
            final VerifiedRoadPlanCommitCertificate baseCertificate,
            final Map<NativeEvidenceBundleArtifact, ArtifactBinding>
                    artifacts
    ) {
        Objects.requireNonNull(baseCertificate, "baseCertificate");
        if (baseCertificate.formatVersion()
                != BASE_COMMIT_FORMAT_VERSION) {
            throw new IllegalArgumentException(
                    "BASE_COMMIT_FORMAT_MISMATCH"
            );
        }
        return new NativeEvidenceBundleManifest(
                baseCertificate.address(),
                baseCertificate.certificateRootSha256(),
                baseCertificate.markerArtifactSha256(),
                artifacts
        );
    }

    public RoadPlanCommitAddress baseAddress() {
        return baseAddress;
    }

    public String baseManifestRootSha256() {
        return baseAddress.manifestRootSha256();
    }

    public String baseCertificateRootSha256() {
        return baseCertificateRootSha256;
    }

    public String baseMarkerArtifactSha256() {
        return baseMarkerArtifactSha256;
    }

    public Map<NativeEvidenceBundleArtifact, ArtifactBinding> artifacts() {
        return artifacts;
    }

    public ArtifactBinding artifact(
            final NativeEvidenceBundleArtifact role
    ) {
        // Construction guarantees every role is present, so any non-null role yields a binding.
        return artifacts.get(Objects.requireNonNull(role, "kind"));
    }

    public long totalArtifactBytes() {
        return totalArtifactBytes;
    }

    public String rootSha256() {
        return rootSha256;
    }

    /**
     * A null expectedAddress throws, while null expected digests just make the result false.
     */
    public boolean matchesBaseIdentity(
            final RoadPlanCommitAddress expectedAddress,
            final String expectedCertificateRootSha256,
            final String expectedMarkerArtifactSha256
    ) {
        return baseAddress.equals(
                Objects.requireNonNull(expectedAddress, "expectedAddress")
        )
                && baseCertificateRootSha256.equals(
                        expectedCertificateRootSha256
                )
                && baseMarkerArtifactSha256.equals(
                        expectedMarkerArtifactSha256
                );
    }

    public boolean mayAuthorizeMaterialization() {
        return false;
    }

    /**
     * Starts from a fixed tag string, then feeds the versions, the base identity, the artifact
     * count and, for each role, its ordinal, persistent name and binding fields. Looping over
     * values() ties the root to enum declaration order, so reordering or renaming roles changes
     * every root.
     */
    private String calculateRoot() {
        final CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:native-evidence-bundle-manifest:v2"
        )
                .put((long) FORMAT_VERSION)
                .put((long) BASE_COMMIT_FORMAT_VERSION)
                .put(baseAddress.worldSeed())
                .put(baseAddress.worldIdentityRootSha256())
                .put(baseAddress.dimension())
                .put(baseAddress.configurationRootSha256())
                .put(baseAddress.manifestRootSha256())
                .put(baseCertificateRootSha256)
                .put(baseMarkerArtifactSha256)
                .put(artifacts.size());
        for (final NativeEvidenceBundleArtifact role
                : NativeEvidenceBundleArtifact.values()) {
            final ArtifactBinding binding = artifacts.get(role);
            sha.put(role.ordinal())
                    .put(role.persistentName())
                    .put(binding.artifactFormatVersion())
                    .put(binding.contentRootSha256())
                    .put(binding.artifactSha256())
                    .put(binding.length());
        }
        return sha.finish();
    }

    /**
     * The error code carries the field name, for example
     * INVALID_NATIVE_EVIDENCE_ROOT:artifactSha256.
     */
    private static String requireRoot(
            final String value,
            final String name
    ) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException(
                    "INVALID_NATIVE_EVIDENCE_ROOT:" + name
            );
        }
        return value;
    }
}
