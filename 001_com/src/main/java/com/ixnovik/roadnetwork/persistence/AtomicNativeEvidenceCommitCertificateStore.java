/*
 * Publishes native evidence commits into a content-addressed directory tree under a world storage
 * root, and reopens them with full verification. A publish call first checks the inputs entirely
 * in memory against the manifest, the marker and the live base road-plan certificate files. It
 * then writes each artifact as a digest-named object and links the commit marker only after all
 * objects exist. Reopening reads the marker, checks its address, and rehashes every object before
 * it builds a certificate. The class keeps no state between calls: each public call creates its
 * own Counters, which every helper updates and which is frozen into the returned receipt.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Atomic store for native evidence commit certificates.
 *
 * <p>Opaque sidecars are preflighted entirely in memory, every artifact is
 * published before its digest-addressed marker, and marker reopening rehashes
 * every byte before a certificate can exist.</p>
 */
public final class AtomicNativeEvidenceCommitCertificateStore {
    /**
     * Relative path of the store below the world storage root; layout splits it on "/" and checks
     * or creates each component in turn.
     */
    private static final String DIRECTORY =
            "b7_roads/native-evidence-commit-certificates/v2";
    /**
     * Subdirectory, per commit address, that holds digest-named artifact objects sharded by their
     * first two hex characters.
     */
    private static final String OBJECTS_DIRECTORY = "objects";
    private static final String COMMITS_DIRECTORY = "commits";
    /**
     * Read size for streaming hashes; hashStableFile caps each read at this value or at the bytes
     * still expected, whichever is smaller.
     */
    private static final int HASH_BUFFER_BYTES = 64 * 1024;

    /**
     * The store holds no fields, so one instance can serve any number of roots and calls.
     */
    public AtomicNativeEvidenceCommitCertificateStore() {
    }

    /**
     * Convenience overload that publishes with the default verification limits.
     */
    public NativeEvidenceCommitResult publish(
            Path worldStorageRoot,
            VerifiedRoadPlanCommitCertificate baseCertificate,
            NativeEvidenceBundleManifest manifest,
            Map<NativeEvidenceBundleArtifact, byte[]> opaqueSidecars
    ) {
        return publish(worldStorageRoot, baseCertificate, manifest, opaqueSidecars,
                NativeEvidenceCommitVerificationLimits.defaults());
    }

    /**
     * Returns a result instead of throwing for expected failures: StoreRejection keeps its failure
     * code, and IOException, IllegalArgumentException and ArithmeticException are mapped to fixed
     * failure codes. Null arguments still throw NullPointerException before any work is done.
     */
    public NativeEvidenceCommitResult publish(
            Path worldStorageRoot,
            VerifiedRoadPlanCommitCertificate baseCertificate,
            NativeEvidenceBundleManifest manifest,
            Map<NativeEvidenceBundleArtifact, byte[]> opaqueSidecars,
            NativeEvidenceCommitVerificationLimits limits
    ) {
        Objects.requireNonNull(worldStorageRoot, "worldStorageRoot");
        Objects.requireNonNull(baseCertificate, "baseCertificate");
        Objects.requireNonNull(manifest, "manifest");
        Objects.requireNonNull(opaqueSidecars, "opaqueSidecars");
        Objects.requireNonNull(limits, "limits");
        // Counters collect file and byte activity for this call only and end up in the result's
        // receipt on both success and rejection.
        Counters counters = new Counters();
        try {
            // All validation and hashing of the caller's bytes happens here, before any directory
            // is created or any file is written.
            PublicationInput input = publicationInput(baseCertificate, manifest, opaqueSidecars,
                    limits, counters);
            // The address is derived from the marker, so identical inputs always map to the same
            // address directory and marker file name.
            NativeEvidenceCommitAddress address = NativeEvidenceCommitAddress.from(input.marker());
            // create=true makes missing directories on the way to the commits and objects folders,
            // after each one is checked against the path budget and for symlinks.
            StoreLayout layout = layout(worldStorageRoot, address, true, limits, counters);
            // The marker is encoded before anything is written so its size can be checked and its
            // exact bytes compared with any marker already on disk.
            byte[] markerBytes = NativeEvidenceCommitMarkerCodec.encode(input.marker());
            if (markerBytes.length > limits.maxMarkerBytes()) {
                throw reject(NativeEvidenceCommitFailure.MARKER_BYTE_BUDGET_EXCEEDED,
                        "NATIVE_EVIDENCE_COMMIT_MARKER_BYTE_BUDGET_EXCEEDED");
            }
            // Marker is named from the address's certificate root digest inside the address's
            // commits directory.
            Path marker = markerPath(layout, address, limits, counters);
            // An existing marker must be byte-identical to the one this call would write; if so,
            // the stored commit is reopened and fully rehashed rather than rewritten.
            if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
                requireExistingMarker(marker, markerBytes, limits, counters);
                return accept(reopenVerified(layout, address, limits, counters),
                        NativeEvidenceCommitResult.Status.ALREADY_PRESENT, counters);
            }
            // Objects are published before the marker, so a marker seen by any reader only names
            // objects that were fully written beforehand.
            for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
                byte[] bytes = input.artifacts().get(artifact);
                NativeEvidenceCommitMarker.ArtifactBinding binding =
                        input.marker().artifacts().get(artifact);
                publishNoReplace(objectPath(layout, binding.artifactSha256(), true, limits, counters),
                        bytes, binding, artifact, limits, counters);
            }
            // The marker goes last; it may still turn out to be present if another publisher
            // linked it first, which is then reported as ALREADY_PRESENT.
            PublishedFile published = publishMarkerLast(marker, markerBytes, limits, counters);
            // Even after a successful write, the certificate is built only from a fresh read of
            // the disk, not from the in-memory inputs.
            VerifiedNativeEvidenceCommitCertificate certificate =
                    reopenVerified(layout, address, limits, counters);
            return accept(certificate, published == PublishedFile.CREATED
                    ? NativeEvidenceCommitResult.Status.CREATED
                    : NativeEvidenceCommitResult.Status.ALREADY_PRESENT, counters);
        } catch (StoreRejection rejection) {
            // Expected rejections carry their own failure code and detail message.
            return rejectResult(rejection.failure, rejection.getMessage(), counters);
        } catch (IOException exception) {
            // Unexpected I/O errors, including CREATE_NEW collisions on a temporary file, become a
            // publication I/O failure with the exception message when it has one.
            return rejectResult(NativeEvidenceCommitFailure.PUBLICATION_IO_FAILURE,
                    safeDetail(exception, "NATIVE_EVIDENCE_PUBLICATION_IO_FAILURE"), counters);
        } catch (IllegalArgumentException | ArithmeticException exception) {
            // IllegalArgumentException and ArithmeticException from codecs, address building, or
            // exact arithmetic such as Math.toIntExact are reported as a binding mismatch.
            return rejectResult(NativeEvidenceCommitFailure.OPAQUE_ARTIFACT_BINDING_MISMATCH,
                    safeDetail(exception, "INVALID_NATIVE_EVIDENCE_PUBLICATION"), counters);
        }
    }

    /**
     * Convenience overload that reopens with the default verification limits.
     */
    public NativeEvidenceCommitResult reopen(Path worldStorageRoot, NativeEvidenceCommitAddress address) {
        return reopen(worldStorageRoot, address, NativeEvidenceCommitVerificationLimits.defaults());
    }

    /**
     * Never creates directories; returns REOPENED with a certificate only after the marker and
     * every object it names have been reread and rehashed.
     */
    public NativeEvidenceCommitResult reopen(
            Path worldStorageRoot,
            NativeEvidenceCommitAddress address,
            NativeEvidenceCommitVerificationLimits limits
    ) {
        Objects.requireNonNull(worldStorageRoot, "worldStorageRoot");
        Objects.requireNonNull(address, "address");
        Objects.requireNonNull(limits, "limits");
        Counters counters = new Counters();
        try {
            // With create=false, a missing store directory surfaces as NoSuchFileException from
            // requireDirectory, which the catch below reports as a missing marker.
            StoreLayout layout = layout(worldStorageRoot, address, false, limits, counters);
            VerifiedNativeEvidenceCommitCertificate certificate =
                    reopenVerified(layout, address, limits, counters);
            return accept(certificate, NativeEvidenceCommitResult.Status.REOPENED, counters);
        } catch (StoreRejection rejection) {
            return rejectResult(rejection.failure, rejection.getMessage(), counters);
        } catch (NoSuchFileException missing) {
            return rejectResult(NativeEvidenceCommitFailure.COMMIT_MARKER_MISSING,
                    "NATIVE_EVIDENCE_COMMIT_MARKER_MISSING", counters);
        } catch (IOException exception) {
            return rejectResult(NativeEvidenceCommitFailure.REOPEN_IO_FAILURE,
                    safeDetail(exception, "NATIVE_EVIDENCE_REOPEN_IO_FAILURE"), counters);
        } catch (IllegalArgumentException | ArithmeticException exception) {
            return rejectResult(NativeEvidenceCommitFailure.INVALID_COMMIT_MARKER,
                    safeDetail(exception, "INVALID_NATIVE_EVIDENCE_COMMIT_MARKER"), counters);
        }
    }

    /**
     * Builds the marker and the full artifact byte map, rejecting any mismatch between the base
     * certificate, manifest, marker bindings and sidecar bytes before any file is touched.
     */
    private static PublicationInput publicationInput(
            VerifiedRoadPlanCommitCertificate baseCertificate,
            NativeEvidenceBundleManifest manifest,
            Map<NativeEvidenceBundleArtifact, byte[]> opaqueSidecars,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        // Only base certificates of format version 1 are accepted, and the manifest must name the
        // same base address, root digest and marker digest.
        if ((baseCertificate.formatVersion() != 1)
                || !manifest.matchesBaseIdentity(baseCertificate.address(),
                baseCertificate.certificateRootSha256(), baseCertificate.markerArtifactSha256())) {
            throw reject(NativeEvidenceCommitFailure.BASE_CERTIFICATE_MISMATCH,
                    "NATIVE_EVIDENCE_BASE_CERTIFICATE_MISMATCH");
        }
        // The base certificate's files are rehashed from disk now, so a base that was valid once
        // but has since changed or vanished is rejected.
        verifyLiveBaseCertificate(baseCertificate, limits, counters);
        // Compares the fixed number of commit artifact kinds with the limit; a limit below that
        // count rejects every publication.
        if (NativeEvidenceCommitArtifact.values().length > limits.maxArtifacts()) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_COUNT_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_ARTIFACT_COUNT_BUDGET_EXCEEDED");
        }
        // Encoding runs once here; these exact bytes are hashed into the marker, stored as the
        // manifest object, and compared by length against the budget.
        byte[] manifestBytes;
        try {
            manifestBytes = NativeEvidenceBundleManifestCodec.encode(manifest);
        } catch (RuntimeException exception) {
            throw reject(NativeEvidenceCommitFailure.MANIFEST_BINDING_MISMATCH,
                    "NATIVE_EVIDENCE_MANIFEST_ENCODING_FAILED");
        }
        if (manifestBytes.length > limits.maxManifestBytes()) {
            throw reject(NativeEvidenceCommitFailure.MANIFEST_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_MANIFEST_BYTE_BUDGET_EXCEEDED");
        }
        // Each sidecar array is cloned, so changes the caller makes to its own arrays after this
        // point cannot alter what is hashed and written.
        EnumMap<NativeEvidenceBundleArtifact, byte[]> roleCopies =
                new EnumMap<>(NativeEvidenceBundleArtifact.class);
        try {
            for (Map.Entry<NativeEvidenceBundleArtifact, byte[]> entry
                    : opaqueSidecars.entrySet()) {
                // A null role throws here and is reported as a sidecar set mismatch; a null byte
                // array is kept for now and rejected by the per-artifact checks below.
                roleCopies.put(
                        Objects.requireNonNull(entry.getKey(), "sidecar role"),
                        entry.getValue() == null ? null : entry.getValue().clone());
            }
        } catch (RuntimeException exception) {
            throw reject(NativeEvidenceCommitFailure.SIDECAR_SET_MISMATCH,
                    "INVALID_NATIVE_EVIDENCE_SIDECAR_SET");
        }
        // The EnumMap holds at most one entry per role, so an equal size means every role was
        // supplied exactly once.
        if (roleCopies.size() != NativeEvidenceBundleArtifact.values().length) {
            throw reject(NativeEvidenceCommitFailure.SIDECAR_SET_MISMATCH,
                    "INCOMPLETE_NATIVE_EVIDENCE_SIDECAR_SET");
        }
        // Binding the manifest with its encoded bytes yields the marker, whose per-artifact
        // bindings are the digests and lengths checked below.
        NativeEvidenceCommitMarker marker;
        try {
            marker = NativeEvidenceCommitMarker.bind(manifest, manifestBytes);
        } catch (RuntimeException exception) {
            throw reject(NativeEvidenceCommitFailure.MANIFEST_BINDING_MISMATCH,
                    safeDetail(exception, "NATIVE_EVIDENCE_MANIFEST_BINDING_MISMATCH"));
        }
        // Keyed by commit artifact: the manifest entry comes from the encoded bytes, and each
        // artifact with a sidecar role takes that role's copied bytes.
        EnumMap<NativeEvidenceCommitArtifact, byte[]> artifacts =
                new EnumMap<>(NativeEvidenceCommitArtifact.class);
        artifacts.put(NativeEvidenceCommitArtifact.MANIFEST, manifestBytes.clone());
        for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
            // A commit artifact that gets no bytes here is left unmapped and fails the null check
            // in the next loop.
            artifact.sidecarRole().ifPresent(role -> artifacts.put(artifact, roleCopies.get(role)));
        }
        // Running sum of all artifact lengths, bounded by addBounded against the total artifact
        // budget.
        long totalBytes = 0;
        for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
            byte[] bytes = artifacts.get(artifact);
            NativeEvidenceCommitMarker.ArtifactBinding binding =
                    marker.artifacts().get(artifact);
            // For sidecar artifacts the marker's binding must agree field by field with the
            // manifest's own binding for that role.
            if (artifact.sidecarRole().isPresent()) {
                NativeEvidenceBundleManifest.ArtifactBinding manifestBinding =
                        manifest.artifact(artifact.sidecarRole().orElseThrow());
                if ((binding.artifactFormatVersion() != manifestBinding.artifactFormatVersion())
                        || !binding.contentRootSha256().equals(
                        manifestBinding.contentRootSha256())
                        || !binding.artifactSha256().equals(manifestBinding.artifactSha256())
                        || (binding.length() != manifestBinding.length())) {
                    throw reject(NativeEvidenceCommitFailure.OPAQUE_ARTIFACT_BINDING_MISMATCH,
                            "NATIVE_EVIDENCE_FORMAT_CONTENT_BINDING_MISMATCH:"
                                    + artifact.persistentName());
                }
            }
            // Every artifact, manifest included, must be non-empty, match its bound length, fit
            // its kind's hard maximum, and hash to the bound digest.
            if ((bytes == null) || (bytes.length < 1)
                    || (bytes.length != binding.length())
                    || (bytes.length > artifact.hardMaximumBytes())
                    || !CanonicalSha256.bytes(bytes).equals(binding.artifactSha256())) {
                throw reject(NativeEvidenceCommitFailure.OPAQUE_ARTIFACT_BINDING_MISMATCH,
                        "NATIVE_EVIDENCE_ARTIFACT_BINDING_MISMATCH:"
                                + artifact.persistentName());
            }
            // Example: with a 1000-byte total limit, artifacts of 600 and 500 bytes fail at the
            // second one because 1100 exceeds 1000.
            totalBytes = addBounded(totalBytes, bytes.length, limits.maxTotalArtifactBytes(),
                    NativeEvidenceCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_TOTAL_ARTIFACT_BYTE_BUDGET_EXCEEDED");
        }
        // The returned map is immutable, while the arrays inside it are the copies made in this
        // method.
        return new PublicationInput(marker, Map.copyOf(artifacts));
    }

    /**
     * Rehashes the base road-plan certificate's marker and every one of its artifacts from their
     * recorded paths, summing their sizes against the base certificate byte budget.
     */
    private static void verifyLiveBaseCertificate(
            VerifiedRoadPlanCommitCertificate certificate,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        long total = 0;
        // The marker has no recorded length, so -1 turns off the length equality check and 65536
        // bytes is used as its size cap.
        checkPath(certificate.markerPath(), limits, counters);
        total = addBounded(total, verifyBaseFile(certificate.markerPath(),
                certificate.markerArtifactSha256(), -1, 65536L,
                limits, counters), limits.maxBaseCertificateBytes(),
                NativeEvidenceCommitFailure.BASE_CERTIFICATE_BYTE_BUDGET_EXCEEDED,
                "BASE_CERTIFICATE_BYTE_BUDGET_EXCEEDED");
        // The base certificate must supply a verified artifact for every road-plan artifact kind,
        // under that kind's persistent name.
        for (RoadPlanCommitArtifact artifact : RoadPlanCommitArtifact.values()) {
            VerifiedRoadPlanCommitCertificate.VerifiedArtifact verified =
                    certificate.artifact(artifact);
            if ((verified == null)
                    || !artifact.persistentName().equals(verified.name())) {
                throw reject(NativeEvidenceCommitFailure.BASE_CERTIFICATE_MISMATCH,
                        "BASE_CERTIFICATE_ARTIFACT_SET_MISMATCH");
            }
            checkPath(verified.path(), limits, counters);
            // Recorded artifacts are checked against both their recorded length and their kind's
            // hard maximum.
            total = addBounded(total, verifyBaseFile(verified.path(), verified.sha256(),
                            verified.length(), artifact.hardMaximumBytes(), limits, counters),
                    limits.maxBaseCertificateBytes(),
                    NativeEvidenceCommitFailure.BASE_CERTIFICATE_BYTE_BUDGET_EXCEEDED,
                    "BASE_CERTIFICATE_BYTE_BUDGET_EXCEEDED");
        }
    }

    /**
     * Checks that a base file is a regular, non-symlink file with size between 1 and both caps,
     * optionally of an exact length, then hashes it stably; returns its size for the caller's
     * running total.
     */
    private static long verifyBaseFile(
            Path path,
            String expectedSha256,
            long expectedLength,
            long limit,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        FileIdentity identity;
        try {
            identity = fileIdentity(path, NativeEvidenceCommitFailure.BASE_CERTIFICATE_FILE_UNSAFE);
        } catch (NoSuchFileException missing) {
            throw reject(NativeEvidenceCommitFailure.BASE_CERTIFICATE_FILE_MISSING,
                    "BASE_CERTIFICATE_FILE_MISSING");
        }
        // Counted after the identity read succeeds, so a missing file adds nothing here.
        counters.fileIdentityChecks++;
        // A zero-byte file is rejected under the same failure code as an oversized one.
        if ((identity.size() < 1) || (identity.size() > limit)
                || (identity.size() > limits.maxBaseCertificateBytes())) {
            throw reject(NativeEvidenceCommitFailure.BASE_CERTIFICATE_BYTE_BUDGET_EXCEEDED,
                    "BASE_CERTIFICATE_FILE_SIZE_LIMIT");
        }
        // A negative expectedLength, as passed for the marker, skips this equality check.
        if ((expectedLength >= 0) && (identity.size() != expectedLength)) {
            throw reject(NativeEvidenceCommitFailure.BASE_CERTIFICATE_LENGTH_MISMATCH,
                    "BASE_CERTIFICATE_LENGTH_MISMATCH");
        }
        // The hash is computed with the identity captured above, so a file that is replaced or
        // resized during reading is rejected instead of hashed.
        String actual = hashStableFile(path, identity,
                NativeEvidenceCommitFailure.BASE_CERTIFICATE_FILE_UNSAFE, counters);
        counters.baseFilesHashed++;
        // Overflow throws ArithmeticException, which the public methods map to a rejection.
        counters.baseBytesHashed = Math.addExact(counters.baseBytesHashed, identity.size());
        if (!actual.equals(expectedSha256)) {
            throw reject(NativeEvidenceCommitFailure.BASE_CERTIFICATE_DIGEST_MISMATCH,
                    "BASE_CERTIFICATE_DIGEST_MISMATCH");
        }
        return identity.size();
    }

    /**
     * Rebuilds a certificate only from disk: reads a bounded marker, decodes it, checks its
     * address and budgets, rehashes every bound object, and decodes the manifest against the roots
     * recorded in the marker.
     */
    private static VerifiedNativeEvidenceCommitCertificate reopenVerified(
            StoreLayout layout,
            NativeEvidenceCommitAddress address,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        // The marker path is recomputed from the requested address, and its content is checked
        // again below, so a file at that path cannot stand in for another commit.
        Path markerPath = markerPath(layout, address, limits, counters);
        if (!Files.exists(markerPath, LinkOption.NOFOLLOW_LINKS)) {
            throw reject(NativeEvidenceCommitFailure.COMMIT_MARKER_MISSING,
                    "NATIVE_EVIDENCE_COMMIT_MARKER_MISSING");
        }
        // Size is bounded before allocation and identity is rechecked after reading, so a marker
        // that changes mid-read is rejected.
        byte[] markerBytes = readSmallMarker(markerPath, limits, counters);
        NativeEvidenceCommitMarker marker;
        try {
            marker = NativeEvidenceCommitMarkerCodec.decode(markerBytes);
        } catch (IOException | IllegalArgumentException exception) {
            throw reject(NativeEvidenceCommitFailure.INVALID_COMMIT_MARKER,
                    safeDetail(exception, "INVALID_NATIVE_EVIDENCE_COMMIT_MARKER"));
        }
        // Recomputing the address from the decoded marker ties the file's content to the address
        // it was looked up under.
        if (!NativeEvidenceCommitAddress.from(marker).equals(address)) {
            throw reject(NativeEvidenceCommitFailure.COMMIT_ADDRESS_MISMATCH,
                    "NATIVE_EVIDENCE_COMMIT_ADDRESS_MISMATCH");
        }
        // Every commit artifact kind must be bound exactly once; the loop below also rejects any
        // kind missing from the map.
        if (marker.artifacts().size() != NativeEvidenceCommitArtifact.values().length) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_SET_MISMATCH,
                    "NATIVE_EVIDENCE_COMMIT_ARTIFACT_SET_MISMATCH");
        }
        if (marker.artifacts().size() > limits.maxArtifacts()) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_COUNT_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_ARTIFACT_COUNT_BUDGET_EXCEEDED");
        }
        // Summing the declared lengths may overflow for hostile markers; that case is reported as
        // a budget failure instead of an arithmetic error.
        long totalBytes;
        try {
            totalBytes = marker.totalArtifactBytes();
        } catch (ArithmeticException exception) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_TOTAL_ARTIFACT_BYTES_OVERFLOW");
        }
        if (totalBytes > limits.maxTotalArtifactBytes()) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_TOTAL_ARTIFACT_BYTE_BUDGET_EXCEEDED");
        }
        // Collects one verified record per artifact kind, holding its bound fields and the
        // physical object path.
        EnumMap<NativeEvidenceCommitArtifact,
                VerifiedNativeEvidenceCommitCertificate.VerifiedArtifact> verified =
                new EnumMap<>(NativeEvidenceCommitArtifact.class);
        byte[] manifestBytes = null;
        // The enum order decides read order; manifestBytes is filled when the MANIFEST entry is
        // reached and used after the loop.
        for (NativeEvidenceCommitArtifact artifact : NativeEvidenceCommitArtifact.values()) {
            NativeEvidenceCommitMarker.ArtifactBinding binding =
                    marker.artifacts().get(artifact);
            // Rejecting oversize declared lengths here keeps later allocations and reads within
            // each kind's hard maximum.
            if ((binding == null) || (binding.length() > artifact.hardMaximumBytes())) {
                throw reject(NativeEvidenceCommitFailure.ARTIFACT_SET_MISMATCH,
                        "INVALID_NATIVE_EVIDENCE_COMMIT_ARTIFACT_SET");
            }
            Path physical;
            try {
                // create=false: a missing shard directory throws NoSuchFileException, which means
                // the object is absent.
                physical = objectPath(layout, binding.artifactSha256(), false, limits, counters);
            } catch (NoSuchFileException missing) {
                throw reject(NativeEvidenceCommitFailure.ARTIFACT_MISSING,
                        "NATIVE_EVIDENCE_ARTIFACT_MISSING:" + artifact.persistentName());
            }
            // The manifest is read fully into memory because its bytes are decoded next; other
            // artifacts are only stream-hashed.
            if (artifact == NativeEvidenceCommitArtifact.MANIFEST) {
                manifestBytes = readAndVerifyManifest(physical, binding, limits, counters);
            } else {
                verifyArtifact(physical, binding, artifact, counters);
            }
            verified.put(artifact,
                    new VerifiedNativeEvidenceCommitCertificate.VerifiedArtifact(
                            artifact, artifact.persistentName(),
                            binding.artifactFormatVersion(), binding.contentRootSha256(),
                            binding.artifactSha256(), binding.length(), physical));
        }
        NativeEvidenceBundleManifest manifest;
        try {
            // Decoding against the marker's manifest root and base identity fields ensures the
            // manifest belongs to this marker and base certificate.
            manifest = NativeEvidenceBundleManifestCodec.decode(
                    manifestBytes, marker.manifestRootSha256(), marker.baseAddress(),
                    marker.baseCertificateRootSha256(), marker.baseMarkerArtifactSha256(),
                    NativeEvidenceBundleManifestLimits.defaults());
        } catch (IOException | IllegalArgumentException exception) {
            throw reject(NativeEvidenceCommitFailure.MANIFEST_BINDING_MISMATCH,
                    safeDetail(exception, "NATIVE_EVIDENCE_MANIFEST_BINDING_MISMATCH"));
        }
        // The receipt inside the certificate captures the work done up to this point in the call.
        NativeEvidenceCommitReceipt receipt = counters.freeze();
        return new VerifiedNativeEvidenceCommitCertificate(
                address, CanonicalSha256.bytes(markerBytes), manifest, markerPath, verified,
                receipt, new VerifiedIssue());
    }

    /**
     * Reads the manifest object into an array of exactly the bound length, checks that the file
     * kept its identity, then compares its digest with the binding.
     */
    private static byte[] readAndVerifyManifest(
            Path path,
            NativeEvidenceCommitMarker.ArtifactBinding binding,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        // Checked before allocation so a large declared length cannot force an oversized array.
        if (binding.length() > limits.maxManifestBytes()) {
            throw reject(NativeEvidenceCommitFailure.MANIFEST_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_MANIFEST_BYTE_BUDGET_EXCEEDED");
        }
        FileIdentity identity = requireArtifactIdentity(
                path, binding, NativeEvidenceCommitArtifact.MANIFEST, counters);
        // Identity checks above have already tied the length to the file size and the manifest
        // kind's hard maximum, so toIntExact only fails for values beyond int range.
        byte[] bytes = new byte[Math.toIntExact(binding.length())];
        counters.filesOpened++;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                int value = channel.read(buffer);
                // A read returning 0 or -1 before the buffer fills means the file shrank after its
                // size was taken.
                if (value <= 0) {
                    throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                            "TRUNCATED_NATIVE_EVIDENCE_MANIFEST_ARTIFACT");
                }
            }
            // A size change while reading, such as bytes appended, is caught even if the first
            // bytes read completely.
            if (channel.size() != binding.length()) {
                throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "NATIVE_EVIDENCE_MANIFEST_ARTIFACT_CHANGED");
            }
        }
        // A path that now names another file, or a file with new timestamps, fails even when the
        // bytes read looked complete.
        requireSameIdentity(path, identity, NativeEvidenceCommitFailure.UNSAFE_ARTIFACT_FILE,
                counters, "NATIVE_EVIDENCE_MANIFEST_ARTIFACT_CHANGED");
        counters.artifactsHashed++;
        counters.artifactBytesHashed = Math.addExact(
                counters.artifactBytesHashed, bytes.length);
        // The digest is taken over the exact bytes that are returned, so the decoder sees only
        // verified content.
        if (!CanonicalSha256.bytes(bytes).equals(binding.artifactSha256())) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_DIGEST_MISMATCH,
                    "NATIVE_EVIDENCE_MANIFEST_ARTIFACT_DIGEST_MISMATCH");
        }
        return bytes;
    }

    /**
     * Stream-hashes a non-manifest object and compares the hex digest with the binding without
     * keeping its bytes.
     */
    private static void verifyArtifact(
            Path path,
            NativeEvidenceCommitMarker.ArtifactBinding binding,
            NativeEvidenceCommitArtifact artifact,
            Counters counters
    ) throws IOException, StoreRejection {
        // Ensures the object exists as a regular file whose size equals the bound length and fits
        // the kind's hard maximum before any reading starts.
        FileIdentity identity = requireArtifactIdentity(path, binding, artifact, counters);
        String actual = hashStableFile(path, identity,
                NativeEvidenceCommitFailure.UNSAFE_ARTIFACT_FILE, counters);
        counters.artifactsHashed++;
        counters.artifactBytesHashed = Math.addExact(
                counters.artifactBytesHashed, binding.length());
        if (!actual.equals(binding.artifactSha256())) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_DIGEST_MISMATCH,
                    "NATIVE_EVIDENCE_ARTIFACT_DIGEST_MISMATCH:" + artifact.persistentName());
        }
    }

    /**
     * Returns the captured identity of an object file after checking existence, file type, bound
     * length and the kind's size range.
     */
    private static FileIdentity requireArtifactIdentity(
            Path path,
            NativeEvidenceCommitMarker.ArtifactBinding binding,
            NativeEvidenceCommitArtifact artifact,
            Counters counters
    ) throws IOException, StoreRejection {
        // The explicit existence check and the NoSuchFileException catch below both report a
        // missing object under its persistent name, covering deletion between the two calls.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_MISSING,
                    "NATIVE_EVIDENCE_ARTIFACT_MISSING:" + artifact.persistentName());
        }
        FileIdentity identity;
        // Symlinks, directories and special files are rejected as unsafe artifact files.
        try {
            identity = fileIdentity(path, NativeEvidenceCommitFailure.UNSAFE_ARTIFACT_FILE);
        } catch (NoSuchFileException missing) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_MISSING,
                    "NATIVE_EVIDENCE_ARTIFACT_MISSING:" + artifact.persistentName());
        }
        counters.fileIdentityChecks++;
        // Length mismatch is reported before the size range, so a wrong-length empty file gets the
        // length failure.
        if (identity.size() != binding.length()) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_LENGTH_MISMATCH,
                    "NATIVE_EVIDENCE_ARTIFACT_LENGTH_MISMATCH:" + artifact.persistentName());
        }
        if ((identity.size() < 1) || (identity.size() > artifact.hardMaximumBytes())) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_ARTIFACT_SIZE_LIMIT:" + artifact.persistentName());
        }
        return identity;
    }

    /**
     * Computes the lowercase hex SHA-256 of exactly identity.size() bytes and rejects the file if
     * its size or identity changes during the read.
     */
    private static String hashStableFile(
            Path path,
            FileIdentity identity,
            NativeEvidenceCommitFailure failure,
            Counters counters
    ) throws IOException, StoreRejection {
        MessageDigest digest = sha256Digest();
        ByteBuffer buffer = ByteBuffer.allocate(HASH_BUFFER_BYTES);
        // Only the captured size is read, so bytes appended after the identity snapshot are not
        // hashed but are still caught by the size checks.
        long remaining = identity.size();
        counters.filesOpened++;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            // Checking before reading catches a file replaced between the identity read and the
            // open.
            if (channel.size() != identity.size()) {
                throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "NATIVE_EVIDENCE_FILE_CHANGED");
            }
            while (remaining > 0) {
                buffer.clear();
                // Example: for 150000 bytes the limits are 65536, 65536 and 18928 if each read
                // fills its buffer, so the loop never reads past the expected size.
                buffer.limit((int) Math.min(buffer.capacity(), remaining));
                int read = channel.read(buffer);
                if (read <= 0) {
                    throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                            "TRUNCATED_NATIVE_EVIDENCE_FILE");
                }
                remaining -= read;
                buffer.flip();
                digest.update(buffer);
            }
            // A second size check after the loop catches growth while reading.
            if (channel.size() != identity.size()) {
                throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "NATIVE_EVIDENCE_FILE_CHANGED");
            }
        }
        // Reopening the attributes after closing compares size, creation time, modification time
        // and file key with the snapshot.
        requireSameIdentity(path, identity, failure, counters,
                "NATIVE_EVIDENCE_FILE_CHANGED");
        // Callers compare this string with stored digests using equals, so those digests must be
        // in this lowercase hex form to match.
        return HexFormat.of().formatHex(digest.digest());
    }

    /**
     * Rejects the file as changed if it vanished or no longer matches the earlier identity
     * snapshot; the given failure code applies only if the path is no longer a regular file.
     */
    private static void requireSameIdentity(
            Path path,
            FileIdentity expected,
            NativeEvidenceCommitFailure failure,
            Counters counters,
            String detail
    ) throws IOException, StoreRejection {
        FileIdentity current;
        try {
            // If the path is now a symlink, directory or special file, fileIdentity throws with
            // the caller's failure code rather than a changed-file code.
            current = fileIdentity(path, failure);
        } catch (NoSuchFileException missing) {
            throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION, detail);
        }
        counters.fileIdentityChecks++;
        // Timestamps and the platform file key, which may be null, serve as the file identity.
        if (!expected.sameFile(current)) {
            throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION, detail);
        }
    }

    /**
     * Publishes one content-addressed object without ever overwriting: an existing object is
     * verified in place, otherwise a synced temporary file is hard-linked to the final name.
     */
    private static void publishNoReplace(
            Path destination,
            byte[] bytes,
            NativeEvidenceCommitMarker.ArtifactBinding binding,
            NativeEvidenceCommitArtifact artifact,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        // Content addressing means an existing object with this name must already hold these
        // bytes; it is rehashed to confirm.
        if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
            verifyArtifactOrManifest(destination, binding, artifact, limits, counters);
            counters.existingFilesVerified++;
            return;
        }
        Path parent = destination.getParent();
        // Temporary names start with a dot and carry a random UUID, so concurrent publishers of
        // the same digest never share a temporary file.
        Path temporary = parent.resolve("." + binding.artifactSha256() + "."
                + UUID.randomUUID() + ".tmp");
        checkPath(temporary, limits, counters);
        try {
            // CREATE_NEW makes the write fail instead of reusing a file already at the temporary
            // name.
            writeNewFile(temporary, bytes, counters);
            // Confirms the file on disk has the expected length before it is linked into place.
            verifyWrittenTemporary(temporary, binding.length(), counters);
            try {
                // Hard-linking fails if the destination exists, so the final name appears only
                // with complete content and is never replaced.
                Files.createLink(destination, temporary);
                counters.filesCreated++;
            } catch (FileAlreadyExistsException exists) {
                verifyArtifactOrManifest(destination, binding, artifact, limits, counters);
                counters.existingFilesVerified++;
                return;
            } catch (UnsupportedOperationException unsupported) {
                throw reject(NativeEvidenceCommitFailure.ATOMIC_NO_REPLACE_UNAVAILABLE,
                        "NATIVE_EVIDENCE_NO_REPLACE_HARDLINK_UNSUPPORTED");
            }
            // The new link is read back and rehashed through the destination path before it is
            // trusted.
            verifyArtifactOrManifest(destination, binding, artifact, limits, counters);
        } finally {
            // Deleting the temporary removes only that name; the linked destination keeps the
            // data, and a failed attempt leaves no temporary behind.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Uses the full-read check for the manifest object and the streaming hash for every other
     * artifact.
     */
    private static void verifyArtifactOrManifest(
            Path path,
            NativeEvidenceCommitMarker.ArtifactBinding binding,
            NativeEvidenceCommitArtifact artifact,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        if (artifact == NativeEvidenceCommitArtifact.MANIFEST) {
            readAndVerifyManifest(path, binding, limits, counters);
        } else {
            verifyArtifact(path, binding, artifact, counters);
        }
    }

    /**
     * Links the commit marker with the same no-replace hard-link scheme as objects, reporting
     * whether this call created it or found an identical one.
     */
    private static PublishedFile publishMarkerLast(
            Path marker,
            byte[] bytes,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        // A marker already present must be byte-identical; otherwise the call fails with
        // EXISTING_CONTENT_MISMATCH.
        if (Files.exists(marker, LinkOption.NOFOLLOW_LINKS)) {
            requireExistingMarker(marker, bytes, limits, counters);
            counters.existingFilesVerified++;
            return PublishedFile.ALREADY_PRESENT;
        }
        String hash = CanonicalSha256.bytes(bytes);
        // Temporary name is based on the marker's digest plus a random UUID so concurrent
        // publishers never collide.
        Path temporary = marker.getParent().resolve("." + hash + "."
                + UUID.randomUUID() + ".tmp");
        checkPath(temporary, limits, counters);
        try {
            writeNewFile(temporary, bytes, counters);
            verifyWrittenTemporary(temporary, bytes.length, counters);
            try {
                // A successful link makes the marker visible as a whole, after every object it
                // names has been published.
                Files.createLink(marker, temporary);
                counters.filesCreated++;
            } catch (FileAlreadyExistsException exists) {
                requireExistingMarker(marker, bytes, limits, counters);
                counters.existingFilesVerified++;
                return PublishedFile.ALREADY_PRESENT;
            } catch (UnsupportedOperationException unsupported) {
                throw reject(NativeEvidenceCommitFailure.ATOMIC_NO_REPLACE_UNAVAILABLE,
                        "NATIVE_EVIDENCE_NO_REPLACE_HARDLINK_UNSUPPORTED");
            }
            // The linked marker is read back and compared byte for byte before CREATED is
            // returned.
            requireExistingMarker(marker, bytes, limits, counters);
            return PublishedFile.CREATED;
        } finally {
            // Cleanup removes only the temporary name; the marker stays reachable through its
            // final link.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Compares the marker on disk with the expected encoding byte for byte.
     */
    private static void requireExistingMarker(
            Path path,
            byte[] expected,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        byte[] actual = readSmallMarker(path, limits, counters);
        // Any difference, even one that decodes to an equal marker, is treated as a conflicting
        // commit.
        if (!Arrays.equals(actual, expected)) {
            throw reject(NativeEvidenceCommitFailure.EXISTING_CONTENT_MISMATCH,
                    "EXISTING_NATIVE_EVIDENCE_COMMIT_MARKER_MISMATCH");
        }
    }

    /**
     * Reads a whole marker into memory after bounding its size and rechecks its identity
     * afterwards, so a truncated, grown or swapped file is rejected.
     */
    private static byte[] readSmallMarker(
            Path path,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        FileIdentity identity = fileIdentity(
                path, NativeEvidenceCommitFailure.INVALID_COMMIT_MARKER);
        counters.fileIdentityChecks++;
        // Size must be at least 1 and at most the smaller of maxMarkerBytes and 65536 bytes,
        // whatever the configured limit.
        if ((identity.size() < 1) || (identity.size() > limits.maxMarkerBytes())
                || (identity.size() > 65536L)) {
            throw reject(NativeEvidenceCommitFailure.MARKER_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_COMMIT_MARKER_BYTE_BUDGET_EXCEEDED");
        }
        // The size bound above keeps this within int range, so toIntExact cannot fail here.
        byte[] bytes = new byte[Math.toIntExact(identity.size())];
        counters.filesOpened++;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ,
                LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                int read = channel.read(buffer);
                if (read <= 0) {
                    throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                            "TRUNCATED_NATIVE_EVIDENCE_COMMIT_MARKER");
                }
            }
            if (channel.size() != identity.size()) {
                throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "NATIVE_EVIDENCE_COMMIT_MARKER_CHANGED");
            }
        }
        // Non-regular files found at the marker path during the recheck are reported as an invalid
        // marker.
        requireSameIdentity(path, identity,
                NativeEvidenceCommitFailure.INVALID_COMMIT_MARKER, counters,
                "NATIVE_EVIDENCE_COMMIT_MARKER_CHANGED");
        counters.markerFilesRead++;
        counters.markerBytesRead = Math.addExact(counters.markerBytesRead, bytes.length);
        return bytes;
    }

    /**
     * Writes all bytes to a newly created file and forces data and metadata to storage before
     * closing, so a later hard link never exposes unsynced content.
     */
    private static void writeNewFile(
            Path path,
            byte[] bytes,
            Counters counters
    ) throws IOException {
        counters.filesOpened++;
        // CREATE_NEW fails with FileAlreadyExistsException if anything exists at the path,
        // including a dangling symlink.
        try (var channel = FileChannel.open(path, StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            while (buffer.hasRemaining()) {
                int written = channel.write(buffer);
                if (written <= 0) {
                    throw new IOException("NATIVE_EVIDENCE_FILE_WRITE_STALLED");
                }
            }
            // force(true) also flushes file metadata, such as the length checked right after this
            // call.
            channel.force(true);
        }
    }

    /**
     * Checks only the temporary file's type and length; content is verified after linking by
     * hashing the destination.
     */
    private static void verifyWrittenTemporary(
            Path path,
            long expectedLength,
            Counters counters
    ) throws IOException, StoreRejection {
        FileIdentity identity = fileIdentity(path,
                NativeEvidenceCommitFailure.UNSAFE_ARTIFACT_FILE);
        counters.fileIdentityChecks++;
        if (identity.size() != expectedLength) {
            throw reject(NativeEvidenceCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "TEMPORARY_NATIVE_EVIDENCE_FILE_LENGTH_MISMATCH");
        }
    }

    /**
     * Reads attributes without following links and returns the size, timestamps and file key used
     * for later sameFile comparisons.
     */
    private static FileIdentity fileIdentity(
            Path path,
            NativeEvidenceCommitFailure failure
    ) throws IOException, StoreRejection {
        BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // Both the attribute check and Files.isSymbolicLink must report a plain regular file;
        // anything else fails with the caller's code.
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()
                || attributes.isOther() || Files.isSymbolicLink(path)) {
            throw reject(failure, "UNSAFE_NATIVE_EVIDENCE_FILE");
        }
        // The file key may be null on some file systems, in which case identity rests on size and
        // timestamps alone.
        return new FileIdentity(attributes.size(), attributes.creationTime(),
                attributes.lastModifiedTime(), attributes.fileKey());
    }

    /**
     * SHA-256 is required on every Java platform, so a missing provider is treated as an
     * impossible state.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Resolves, checks and optionally creates the chain root, fixed store path, address directory,
     * then its objects and commits folders.
     */
    private static StoreLayout layout(
            Path worldStorageRoot,
            NativeEvidenceCommitAddress address,
            boolean create,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        // The base is checked component by component from the filesystem root down before anything
        // below it is used.
        Path base = safeBase(worldStorageRoot, create, limits, counters);
        Path current = base;
        // Each component is resolved through checkedResolve, so every step stays under the base
        // and within the path budget.
        for (String part : DIRECTORY.split("/")) {
            current = checkedResolve(base, current, part, limits, counters);
            requireDirectory(current, create);
        }
        // The address's identity digest is used as a single path component; checkedResolve rejects
        // it if it normalizes to a path outside the base.
        Path addressDirectory = checkedResolve(
                base, current, address.identityDigest(), limits, counters);
        requireDirectory(addressDirectory, create);
        Path objectsDirectory = checkedResolve(
                base, addressDirectory, OBJECTS_DIRECTORY, limits, counters);
        requireDirectory(objectsDirectory, create);
        Path commitsDirectory = checkedResolve(
                base, addressDirectory, COMMITS_DIRECTORY, limits, counters);
        requireDirectory(commitsDirectory, create);
        // Only the base and the two leaf folders are kept; callers resolve objects and markers
        // from these.
        return new StoreLayout(base, objectsDirectory, commitsDirectory);
    }

    /**
     * Turns the raw root into a normalized absolute path and walks every prefix, requiring each to
     * be a real directory and not a symlink, and creating missing ones only when allowed.
     */
    private static Path safeBase(
            Path raw,
            boolean create,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        // Normalizing first removes "." and ".." segments, so the walk below sees the real chain
        // of directories.
        Path absolute = raw.toAbsolutePath().normalize();
        checkPath(absolute, limits, counters);
        Path root = absolute.getRoot();
        // The filesystem root itself, or a path with no root, is refused as a storage root.
        if ((root == null) || absolute.equals(root)) {
            throw reject(NativeEvidenceCommitFailure.UNSAFE_STORAGE_PATH,
                    "UNSAFE_NATIVE_EVIDENCE_STORAGE_ROOT");
        }
        // The root is verified too, though it is never created.
        Path current = root;
        verifyDirectory(current);
        // Example: for /srv/world the walk checks /srv and then /srv/world.
        for (Path part : root.relativize(absolute)) {
            current = current.resolve(part).normalize();
            checkPath(current, limits, counters);
            // Each prefix of the walk must remain a prefix of the normalized absolute path, or the
            // root is rejected.
            if (!absolute.startsWith(current)) {
                throw reject(NativeEvidenceCommitFailure.UNSAFE_STORAGE_PATH,
                        "NATIVE_EVIDENCE_BASE_PATH_ESCAPE");
            }
            requireDirectory(current, create);
        }
        return absolute;
    }

    /**
     * Resolves one child under a parent, normalizes it, and rejects results that leave the base or
     * exceed the path character budget.
     */
    private static Path checkedResolve(
            Path base,
            Path parent,
            String child,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws StoreRejection {
        // Normalizing before the startsWith test means a child like "../../x" is judged by where
        // it actually points.
        Path resolved = parent.resolve(child).normalize();
        if (!resolved.startsWith(base)) {
            throw reject(NativeEvidenceCommitFailure.UNSAFE_STORAGE_PATH,
                    "NATIVE_EVIDENCE_COMMIT_PATH_ESCAPE");
        }
        checkPath(resolved, limits, counters);
        return resolved;
    }

    /**
     * Counts every check and rejects paths whose string form is longer than the configured
     * character budget.
     */
    private static void checkPath(
            Path path,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws StoreRejection {
        counters.pathChecks++;
        if (path.toString().length() > limits.maxPathCharacters()) {
            throw reject(NativeEvidenceCommitFailure.PATH_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_PATH_CHARACTER_BUDGET_EXCEEDED");
        }
    }

    /**
     * Accepts an existing real directory, throws NoSuchFileException when creation is off, and
     * otherwise creates the directory while tolerating a concurrent creator.
     */
    private static void requireDirectory(
            Path path,
            boolean create
    ) throws IOException, StoreRejection {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            verifyDirectory(path);
            return;
        }
        // Reopen relies on this exception to report missing store directories as missing commits
        // or objects.
        if (!create) {
            throw new NoSuchFileException(path.toString());
        }
        // createDirectory does not create parents; callers walk the chain from the top, so each
        // parent already exists.
        try {
            Files.createDirectory(path);
        } catch (FileAlreadyExistsException exists) {
            verifyDirectory(path);
        }
    }

    /**
     * Rejects symlinks, non-directories and special files at a path expected to be a store
     * directory.
     */
    private static void verifyDirectory(Path path) throws IOException, StoreRejection {
        BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (Files.isSymbolicLink(path) || !attributes.isDirectory()
                || attributes.isSymbolicLink() || attributes.isOther()) {
            throw reject(NativeEvidenceCommitFailure.UNSAFE_STORAGE_PATH,
                    "UNSAFE_NATIVE_EVIDENCE_COMMIT_DIRECTORY");
        }
    }

    /**
     * Maps a digest to objects/<first two hex
     * characters>/<digest>.native-evidence-artifact-v2.bin, creating the shard directory only when
     * asked.
     */
    private static Path objectPath(
            StoreLayout layout,
            String sha256,
            boolean create,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw reject(NativeEvidenceCommitFailure.ARTIFACT_SET_MISMATCH,
                    "INVALID_NATIVE_EVIDENCE_OBJECT_DIGEST");
        }
        // The digest format is checked above, so the two-character shard and the file name cannot
        // contain path separators.
        Path shard = checkedResolve(layout.base(), layout.objects(),
                sha256.substring(0, 2), limits, counters);
        requireDirectory(shard, create);
        // Example: digest "ab12..." resolves to
        // objects/ab/ab12....native-evidence-artifact-v2.bin.
        return checkedResolve(layout.base(), shard,
                sha256 + ".native-evidence-artifact-v2.bin", limits, counters);
    }

    /**
     * Builds the marker file path from the address's certificate root digest; path checks only, no
     * file system access.
     */
    private static Path markerPath(
            StoreLayout layout,
            NativeEvidenceCommitAddress address,
            NativeEvidenceCommitVerificationLimits limits,
            Counters counters
    ) throws StoreRejection {
        return checkedResolve(layout.base(), layout.commits(),
                address.certificateRootSha256() + ".native-evidence-commit-v2.bin",
                limits, counters);
    }

    /**
     * Successful results carry the certificate, the given status, failure NONE, an empty detail
     * and a fresh receipt.
     */
    private static NativeEvidenceCommitResult accept(
            VerifiedNativeEvidenceCommitCertificate certificate,
            NativeEvidenceCommitResult.Status status,
            Counters counters
    ) {
        return new NativeEvidenceCommitResult(Optional.of(certificate), status,
                NativeEvidenceCommitFailure.NONE, "", counters.freeze());
    }

    /**
     * Rejected results carry no certificate, status REJECTED, the failure code and detail, and the
     * counters gathered so far.
     */
    private static NativeEvidenceCommitResult rejectResult(
            NativeEvidenceCommitFailure failure,
            String detail,
            Counters counters
    ) {
        return new NativeEvidenceCommitResult(Optional.empty(),
                NativeEvidenceCommitResult.Status.REJECTED, failure, detail,
                counters.freeze());
    }

    /**
     * Builds a StoreRejection for callers to throw, so each rejection site reads as a single throw
     * statement.
     */
    private static StoreRejection reject(
            NativeEvidenceCommitFailure failure,
            String detail
    ) {
        return new StoreRejection(failure, detail);
    }

    /**
     * Adds with overflow detection and a ceiling; both overflow and exceeding the limit raise the
     * same rejection.
     */
    private static long addBounded(
            long current,
            long addend,
            long limit,
            NativeEvidenceCommitFailure failure,
            String detail
    ) throws StoreRejection {
        long total;
        try {
            total = Math.addExact(current, addend);
        } catch (ArithmeticException exception) {
            throw reject(failure, detail);
        }
        if (total > limit) {
            throw reject(failure, detail);
        }
        return total;
    }

    /**
     * Uses the exception's message when it is non-blank and falls back to the fixed code
     * otherwise.
     */
    private static String safeDetail(Throwable throwable, String fallback) {
        String message = throwable.getMessage();
        return (message == null) || (message.isBlank()) ? fallback : message;
    }

    /**
     * Its constructor is private, so only code inside this store can create the proof handed to
     * each certificate.
     */
    static final class VerifiedIssue
            implements VerifiedNativeEvidenceCommitCertificate.IssueProof {
        private VerifiedIssue() {
        }
    }

    /**
     * Tells publish whether its marker link created the commit or found an identical one already
     * there.
     */
    private enum PublishedFile {
        CREATED,
        ALREADY_PRESENT
    }

    /**
     * In-memory result of the preflight: the bound marker and the verified bytes for every commit
     * artifact.
     */
    private record PublicationInput(
            NativeEvidenceCommitMarker marker,
            Map<NativeEvidenceCommitArtifact, byte[]> artifacts
    ) {
    }

    /**
     * Chain root used for escape checks, plus the objects and commits folders of one address.
     */
    private record StoreLayout(Path base, Path objects, Path commits) {
    }

    /**
     * Attribute snapshot used to detect a file being replaced or modified between checks.
     */
    private record FileIdentity(
            long size,
            FileTime createdAt,
            FileTime modifiedAt,
            Object key
    ) {
        /**
         * Equal only if size, creation time, modification time and file key all match; null keys
         * match only each other.
         */
        private boolean sameFile(FileIdentity other) {
            return (other != null) && (this.size == other.size)
                    && this.createdAt.equals(other.createdAt)
                    && this.modifiedAt.equals(other.modifiedAt)
                    && (this.key == null ? other.key == null : this.key.equals(other.key));
        }
    }

    /**
     * Checked exception used internally to carry a failure code up to the public methods, which
     * turn it into a result.
     */
    private static final class StoreRejection extends Exception {
        private static final long serialVersionUID = 1L;

        private final NativeEvidenceCommitFailure failure;

        private StoreRejection(
                NativeEvidenceCommitFailure failure,
                String detail
        ) {
            super(detail);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Mutable per-call tallies of path checks, identity checks, files opened, created or reused,
     * and bytes read or hashed.
     */
    private static final class Counters {
        private int markerFilesRead;
        private long markerBytesRead;
        private int artifactsHashed;
        private long artifactBytesHashed;
        private int baseFilesHashed;
        private long baseBytesHashed;
        private int filesOpened;
        private int filesCreated;
        private int existingFilesVerified;
        private int fileIdentityChecks;
        private int pathChecks;

        /**
         * Snapshots the current tallies into an immutable receipt; the five trailing receipt
         * fields are always passed as zero.
         */
        private NativeEvidenceCommitReceipt freeze() {
            return new NativeEvidenceCommitReceipt(
                    markerFilesRead, markerBytesRead, artifactsHashed, artifactBytesHashed,
                    baseFilesHashed, baseBytesHashed, filesOpened, filesCreated,
                    existingFilesVerified, fileIdentityChecks, pathChecks, 0, 0, 0, 0, 0);
        }
    }
}
