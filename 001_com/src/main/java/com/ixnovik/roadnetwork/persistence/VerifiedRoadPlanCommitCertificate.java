/*
 * Holds the identity of one fully verified road plan commit: its address, a set of SHA-256 roots,
 * a chunk count, the marker path, and one verified entry per commit artifact kind, together with
 * the verification receipt. The package-private constructor checks every value and their bindings
 * to each other before any field is exposed. It also requires an IssueProof, and the only
 * permitted proof type is AtomicRoadPlanCommitCertificateStore.VerifiedIssue, so only that store
 * can create instances. Once built, every accessor returns a value that passed these checks, and
 * the artifact map cannot be modified.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

/**
 * Capability-bearing identity of whole verified plan commit artifacts.
 *
 * <p>Instances can only be created with an {@link IssueProof}; knowing the
 * digests does not grant the ability to create an equivalent certificate.</p>
 */
public final class VerifiedRoadPlanCommitCertificate {
    private final RoadPlanCommitAddress address;
    /**
     * The constructor passes each of these digest strings through requireRoot, so any value that
     * CanonicalSha256 does not accept as a SHA-256 string is rejected.
     */
    private final String certificateRootSha256;
    private final String markerArtifactSha256;
    private final String preflightRootSha256;
    private final String preflightLimitsRootSha256;
    private final String preflightSliceSetRootSha256;
    private final String chunkPlanRootSha256;
    private final String chunkArchiveSha256;
    private final String materialPaletteRootSha256;
    private final int chunkCount;
    private final Path markerPath;
    /**
     * Holds exactly one entry for each RoadPlanCommitArtifact constant, and the map is
     * unmodifiable after construction.
     */
    private final Map<RoadPlanCommitArtifact, VerifiedArtifact> artifacts;
    private final RoadPlanCommitReceipt receipt;

    VerifiedRoadPlanCommitCertificate(
            RoadPlanCommitAddress address,
            String certificateRootSha256,
            String markerArtifactSha256,
            String preflightRootSha256,
            String preflightLimitsRootSha256,
            String preflightSliceSetRootSha256,
            String chunkPlanRootSha256,
            String chunkArchiveSha256,
            String materialPaletteRootSha256,
            int chunkCount,
            Path markerPath,
            Map<RoadPlanCommitArtifact, VerifiedArtifact> artifacts,
            RoadPlanCommitReceipt receipt,
            IssueProof proof
    ) {
        // The proof is checked before anything else, so a call without a capability fails even if
        // all the other arguments are valid.
        Objects.requireNonNull(proof, "proof");
        this.address = Objects.requireNonNull(address, "address");
        this.certificateRootSha256 = requireRoot(certificateRootSha256);
        this.markerArtifactSha256 = requireRoot(markerArtifactSha256);
        this.preflightRootSha256 = requireRoot(preflightRootSha256);
        this.preflightLimitsRootSha256 = requireRoot(preflightLimitsRootSha256);
        this.preflightSliceSetRootSha256 = requireRoot(preflightSliceSetRootSha256);
        this.chunkPlanRootSha256 = requireRoot(chunkPlanRootSha256);
        this.chunkArchiveSha256 = requireRoot(chunkArchiveSha256);
        this.materialPaletteRootSha256 = requireRoot(materialPaletteRootSha256);
        // Zero or a negative count is rejected, so a certificate always covers at least one chunk.
        if (chunkCount < 1) {
            throw new IllegalArgumentException("INVALID_COMMIT_CHUNK_COUNT");
        }
        this.chunkCount = chunkCount;
        // The path is made absolute and normalized, so equivalent spellings such as a/./b and a/b
        // are stored in the same form.
        this.markerPath = Objects.requireNonNull(
                markerPath,
                "markerPath"
        ).toAbsolutePath().normalize();
        Objects.requireNonNull(artifacts, "artifacts");
        // Copying into an EnumMap separates the certificate from the caller's map and limits the
        // keys to artifact kinds.
        final var copy = new EnumMap<RoadPlanCommitArtifact, VerifiedArtifact>(
                RoadPlanCommitArtifact.class
        );
        copy.putAll(artifacts);
        // EnumMap keys can only be enum constants, so a matching size means every kind is present.
        // If one kind is missing, the size is one short and construction fails.
        if (copy.size() != RoadPlanCommitArtifact.values().length) {
            throw new IllegalArgumentException("INCOMPLETE_VERIFIED_ARTIFACT_SET");
        }
        // The name check requires each entry to sit under the kind whose persistent name it
        // carries, and the length check enforces that kind's hard byte limit.
        for (final var kind : RoadPlanCommitArtifact.values()) {
            final var artifact = copy.get(kind);
            if (artifact == null
                    || !kind.persistentName().equals(artifact.name())
                    || artifact.length() > kind.hardMaximumBytes()) {
                throw new IllegalArgumentException("INVALID_VERIFIED_ARTIFACT_SET");
            }
        }
        // Binds the archive artifact's own digest to the certificate's archive root, so the two
        // cannot disagree.
        if (!copy.get(RoadPlanCommitArtifact.CHUNK_ARCHIVE)
                .sha256()
                .equals(this.chunkArchiveSha256)) {
            throw new IllegalArgumentException("VERIFIED_ARCHIVE_BINDING_MISMATCH");
        }
        // The map is immutable, which lets artifacts() return it directly without copying.
        this.artifacts = Map.copyOf(copy);
        this.receipt = Objects.requireNonNull(receipt, "receipt");
        // The receipt must show that at least as many artifacts were hashed as there are kinds.
        if (receipt.artifactsHashed()
                < RoadPlanCommitArtifact.values().length) {
            throw new IllegalArgumentException(
                    "INCOMPLETE_COMMIT_VERIFICATION_RECEIPT"
            );
        }
    }

    public int formatVersion() { return 1; }
    public RoadPlanCommitAddress address() { return address; }
    public String certificateRootSha256() { return certificateRootSha256; }
    public String markerArtifactSha256() { return markerArtifactSha256; }
    public String preflightRootSha256() { return preflightRootSha256; }
    public String preflightLimitsRootSha256() {
        return preflightLimitsRootSha256;
    }
    public String preflightSliceSetRootSha256() {
        return preflightSliceSetRootSha256;
    }
    public String chunkPlanRootSha256() { return chunkPlanRootSha256; }
    public String chunkArchiveSha256() { return chunkArchiveSha256; }
    public String materialPaletteRootSha256() {
        return materialPaletteRootSha256;
    }
    public int chunkCount() { return chunkCount; }
    public Path markerPath() { return markerPath; }
    public Map<RoadPlanCommitArtifact, VerifiedArtifact> artifacts() {
        return artifacts;
    }
    /**
     * The constructor requires an entry for every kind, so this never returns null for a non-null
     * kind.
     */
    public VerifiedArtifact artifact(RoadPlanCommitArtifact kind) {
        return artifacts.get(Objects.requireNonNull(kind, "kind"));
    }
    public RoadPlanCommitReceipt receipt() { return receipt; }

    private static String requireRoot(String value) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_COMMIT_CERTIFICATE_ROOT");
        }
        return value;
    }

    /**
     * A single artifact file bound by name, digest, length and absolute path.
     */
    public record VerifiedArtifact(
            String name,
            String sha256,
            long length,
            Path path
    ) {
        public VerifiedArtifact {
            // The name must be 1 to 64 characters from a-z, 0-9 and hyphen: "chunk-archive"
            // passes, while "Chunk_Archive" fails.
            if (name == null || name.length() > 64
                    || !name.matches("[a-z0-9-]+")) {
                throw new IllegalArgumentException(
                        "INVALID_VERIFIED_ARTIFACT_NAME"
                );
            }
            if (!CanonicalSha256.isSha256(sha256) || length < 1L) {
                throw new IllegalArgumentException(
                        "INVALID_VERIFIED_ARTIFACT_BINDING"
                );
            }
            // Reassigning the compact-constructor parameter stores the absolute, normalized path
            // as the record component.
            path = Objects.requireNonNull(path, "path")
                    .toAbsolutePath().normalize();
        }
    }

    /** Restricts issuing of this certificate to the certificate store. */
    /* package */ sealed interface IssueProof permits
            AtomicRoadPlanCommitCertificateStore.VerifiedIssue {
    }
}
