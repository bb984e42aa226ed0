/*
 * Publishes a verified road-plan bundle as a set of content-addressed artifact files plus one
 * commit marker, and reopens such a commit by checking everything on disk again. publish turns the
 * bundle and the caller's chunk archive bytes into nine canonical artifacts, checks each against
 * the manifest digests and the byte budgets, and builds a marker that records every artifact's
 * SHA-256 and length. Directories are created under the world root and keyed by the address's
 * identity digest. Artifacts go into a sharded objects directory before the marker goes into
 * commits. Both publish and reopen then rebuild the certificate from disk through reopenVerified.
 * Helpers signal failures with StoreRejection, and one Counters object per call collects I/O
 * statistics that every result reports.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.access.AccessPlanSetCodec;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetCodec;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.naming.NamePlanCodec;
import com.ixnovik.roadnetwork.signage.SignPlanCodec;
import com.ixnovik.roadnetwork.structure.StructureManifestSetCodec;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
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
 * Publishes and reopens road-plan commit certificates in a content-addressed store.
 *
 * <p>Artifact files are published through no-replace hard links from temporary files and are
 * verified again after publication. The commit marker is published only after every artifact has
 * been published and verified.
 *
 * <p>Instances are stateless. Reopening reconstructs the certificate from the marker and artifact
 * bytes on disk.
 */
public final class AtomicRoadPlanCommitCertificateStore {

    /**
     * Split on "/" in layout so each component is resolved, length-checked and verified (or
     * created) on its own; a symbolic link or non-directory at any level is rejected.
     */
    private static final String DIRECTORY = "b7_roads/commit-certificates/v1";
    private static final String OBJECTS_DIRECTORY = "objects";
    private static final String COMMITS_DIRECTORY = "commits";
    /**
     * Artifacts are hashed in reads of this size rather than loaded whole, so memory use during
     * verification does not grow with artifact size.
     */
    private static final int HASH_BUFFER_BYTES = 64 * 1024;

    /**
     * Same as the full overload, using the default verification limits.
     */
    public RoadPlanCommitResult publish(
            Path worldStorageRoot,
            VerifiedRoadPlanBundle bundle,
            VerifiedChunkArchivePreflight archivePreflight,
            byte[] chunkArchiveBytes
    ) {
        return publish(
                worldStorageRoot,
                bundle,
                archivePreflight,
                chunkArchiveBytes,
                RoadPlanCommitVerificationLimits.defaults()
        );
    }

    /**
     * Publishing is idempotent: if the marker already exists with byte-identical content, the
     * commit is re-verified from disk and reported as ALREADY_PRESENT, while a marker with
     * different bytes yields EXISTING_CONTENT_MISMATCH. A null chunkArchiveBytes is not checked
     * here; publicationInput turns it into a byte-budget rejection.
     */
    public RoadPlanCommitResult publish(
            Path worldStorageRoot,
            VerifiedRoadPlanBundle bundle,
            VerifiedChunkArchivePreflight archivePreflight,
            byte[] chunkArchiveBytes,
            RoadPlanCommitVerificationLimits limits
    ) {
        Objects.requireNonNull(worldStorageRoot, "worldStorageRoot");
        Objects.requireNonNull(bundle, "bundle");
        Objects.requireNonNull(archivePreflight, "archivePreflight");
        Objects.requireNonNull(limits, "limits");
        // One Counters instance is threaded through every helper of this call and frozen into the
        // result, so a rejected result still reports the work done before the failure.
        Counters counters = new Counters();
        try {
            // The input is fully validated and encoded before layout runs, so an invalid bundle
            // causes no directories to be created.
            PublicationInput input = publicationInput(bundle, archivePreflight, chunkArchiveBytes, limits);
            StoreLayout layout = layout(worldStorageRoot, input.marker().address(), true, limits, counters);
            byte[] commitBytes = RoadPlanCommitMarkerCodec.encode(input.marker());
            // The encoded marker is size-checked before any artifact file is written, so an
            // oversized marker never leaves new objects behind.
            if (commitBytes.length > limits.maxMarkerBytes()) {
                throw reject(
                        RoadPlanCommitFailure.MARKER_BYTE_BUDGET_EXCEEDED,
                        "COMMIT_MARKER_BYTE_BUDGET_EXCEEDED"
                );
            }
            Path markerPath = markerPath(layout, input.marker().address(), limits, counters);
            // A marker already at this address means a previous publish finished. Its bytes must
            // match the new encoding exactly before the stored commit is reopened and returned.
            if (Files.exists(markerPath, LinkOption.NOFOLLOW_LINKS)) {
                requireExistingMarker(markerPath, commitBytes, limits, counters);
                return accept(
                        reopenVerified(layout, input.marker().address(), limits, counters),
                        RoadPlanCommitResult.Status.ALREADY_PRESENT,
                        counters
                );
            }

            // Iterates every artifact kind. publicationInput has already put bytes and a binding
            // for each kind, so neither lookup here returns null.
            for (RoadPlanCommitArtifact artifact : RoadPlanCommitArtifact.values()) {
                byte[] bytes = input.artifacts().get(artifact);
                RoadPlanCommitMarker.ArtifactBinding binding = input.marker().artifacts().get(artifact);
                publishNoReplace(
                        objectPath(layout, binding.sha256(), true, limits, counters),
                        bytes,
                        binding,
                        artifact,
                        limits,
                        counters
                );
            }
            // Writing the marker only after all artifacts makes its presence imply a complete,
            // verified object set. A failure in between leaves unreferenced objects but no marker.
            PublishedFile published = publishMarkerLast(markerPath, commitBytes, limits, counters);
            // The certificate is rebuilt from the files on disk rather than from the in-memory
            // input, so what is returned is what a later reopen would see.
            VerifiedRoadPlanCommitCertificate certificate = reopenVerified(
                    layout,
                    input.marker().address(),
                    limits,
                    counters
            );
            // publishMarkerLast reports ALREADY_PRESENT when another publisher linked an identical
            // marker between the earlier existence check and this call's link.
            return accept(
                    certificate,
                    published == PublishedFile.CREATED
                            ? RoadPlanCommitResult.Status.CREATED
                            : RoadPlanCommitResult.Status.ALREADY_PRESENT,
                    counters
            );
        } catch (StoreRejection rejection) {
            return rejectResult(rejection.failure, rejection.getMessage(), counters);
        } catch (IOException exception) {
            return rejectResult(
                    RoadPlanCommitFailure.PUBLICATION_IO_FAILURE,
                    safeDetail(exception, "PUBLICATION_IO_FAILURE"),
                    counters
            );
        } catch (IllegalArgumentException | ArithmeticException exception) {
            // These exceptions come from outside publicationInput's own handler, for example from
            // marker encoding or from Math.addExact on the counters, and are reported as a
            // canonical binding mismatch.
            return rejectResult(
                    RoadPlanCommitFailure.CANONICAL_ARTIFACT_BINDING_MISMATCH,
                    safeDetail(exception, "INVALID_CANONICAL_ARTIFACT"),
                    counters
            );
        }
    }

    /**
     * Same as the full overload, using the default verification limits.
     */
    public RoadPlanCommitResult reopen(Path worldStorageRoot, RoadPlanCommitAddress address) {
        return reopen(worldStorageRoot, address, RoadPlanCommitVerificationLimits.defaults());
    }

    /**
     * Opens with create=false, so no directories are made. A missing storage or address directory
     * surfaces as NoSuchFileException from requireDirectory and is reported as
     * COMMIT_MARKER_MISSING.
     */
    public RoadPlanCommitResult reopen(
            Path worldStorageRoot,
            RoadPlanCommitAddress address,
            RoadPlanCommitVerificationLimits limits
    ) {
        Objects.requireNonNull(worldStorageRoot, "worldStorageRoot");
        Objects.requireNonNull(address, "address");
        Objects.requireNonNull(limits, "limits");
        Counters counters = new Counters();
        try {
            StoreLayout layout = layout(worldStorageRoot, address, false, limits, counters);
            return accept(
                    reopenVerified(layout, address, limits, counters),
                    RoadPlanCommitResult.Status.REOPENED,
                    counters
            );
        } catch (StoreRejection rejection) {
            return rejectResult(rejection.failure, rejection.getMessage(), counters);
        } catch (NoSuchFileException exception) {
            // A missing shard directory for an artifact is mapped to ARTIFACT_MISSING inside
            // reopenVerified, so this catch covers only missing layout directories and the marker
            // path itself.
            return rejectResult(
                    RoadPlanCommitFailure.COMMIT_MARKER_MISSING,
                    "COMMIT_MARKER_MISSING",
                    counters
            );
        } catch (IOException exception) {
            return rejectResult(
                    RoadPlanCommitFailure.REOPEN_IO_FAILURE,
                    safeDetail(exception, "REOPEN_IO_FAILURE"),
                    counters
            );
        } catch (IllegalArgumentException | ArithmeticException exception) {
            // Reaches here for argument or arithmetic errors not already mapped, such as overflow
            // in the counters or a marker decode failure outside the codec call.
            return rejectResult(
                    RoadPlanCommitFailure.INVALID_COMMIT_MARKER,
                    safeDetail(exception, "INVALID_COMMIT_MARKER"),
                    counters
            );
        }
    }

    /**
     * Validates the bundle against its preflight and the supplied archive, encodes every artifact
     * within the shared byte budget, then hashes and binds each one. Returns the marker with an
     * immutable artifact map.
     */
    private static PublicationInput publicationInput(
            VerifiedRoadPlanBundle bundle,
            VerifiedChunkArchivePreflight archivePreflight,
            byte[] chunkArchiveBytes,
            RoadPlanCommitVerificationLimits limits
    ) throws StoreRejection {
        // Only bundles whose gateway publication was verified and persisted can be committed.
        if (!bundle.hasVerifiedPersistedGatewayPublication()) {
            throw reject(RoadPlanCommitFailure.MISSING_PRODUCTIVE_BUNDLE, "MISSING_PRODUCTIVE_BUNDLE");
        }
        // The preflight must be the very same object the bundle carries, not just an equal one,
        // and it must still match the bundle's manifest, chunk archive and material palette.
        if (
                archivePreflight != bundle.archivePreflight()
                        || !archivePreflight.matches(
                        bundle.manifest(),
                        bundle.chunkArchive(),
                        bundle.materialPalette()
                )
        ) {
            throw reject(RoadPlanCommitFailure.PREFLIGHT_BINDING_MISMATCH, "PREFLIGHT_BINDING_MISMATCH");
        }
        // The number of artifact kinds is fixed, so this check rejects only limits whose
        // maxArtifacts is below that count.
        if (RoadPlanCommitArtifact.values().length > limits.maxArtifacts()) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_COUNT_BUDGET_EXCEEDED,
                    "COMMIT_ARTIFACT_COUNT_BUDGET_EXCEEDED"
            );
        }
        // The archive bytes are supplied apart from the bundle, so they are checked first. Null,
        // empty, above the archive's hard maximum or above the whole aggregate budget are all
        // reported as a size-limit failure.
        if (
                chunkArchiveBytes == null
                        || chunkArchiveBytes.length < 1
                        || chunkArchiveBytes.length > RoadPlanCommitArtifact.CHUNK_ARCHIVE.hardMaximumBytes()
                        || chunkArchiveBytes.length > limits.maxTotalArtifactBytes()
        ) {
            throw reject(RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED, "COMMIT_ARTIFACT_SIZE_LIMIT:chunk-archive");
        }

        // The archive's length is reserved up front, and the eight encoded artifacts share what is
        // left. For example, a 100 MiB total budget and a 30 MiB archive leave 70 MiB for the
        // encoders.
        long remaining = Math.subtractExact(limits.maxTotalArtifactBytes(), chunkArchiveBytes.length);
        // Cloning means later changes to the caller's array cannot alter the bytes that are hashed
        // here and later written.
        byte[] archiveCopy = chunkArchiveBytes.clone();
        // The archive must agree on every side: its length with the bundle's archive, its digest
        // with the manifest, and the preflight's archive digest, chunk-plan root and chunk count
        // with the manifest.
        if (
                archiveCopy.length != bundle.chunkArchive().archiveBytes()
                        || !CanonicalSha256.bytes(archiveCopy).equals(bundle.manifest().chunkArchiveSha256())
                        || !archivePreflight.archiveArtifactSha256().equals(bundle.manifest().chunkArchiveSha256())
                        || !archivePreflight.chunkPlanRootSha256().equals(bundle.manifest().chunkPlanRootSha256())
                        || archivePreflight.chunkCount() != bundle.manifest().chunkCount()
        ) {
            throw reject(RoadPlanCommitFailure.ARCHIVE_BINDING_MISMATCH, "ARCHIVE_BINDING_MISMATCH");
        }

        // Encoding order matters: each encoder gets min(remaining, its hard maximum) as its limit,
        // and remaining shrinks after each put. Artifacts encoded earlier therefore have first
        // claim on the shared budget.
        EnumMap<RoadPlanCommitArtifact, byte[]> artifacts = new EnumMap<>(RoadPlanCommitArtifact.class);
        try {
            byte[] manifest = RoadPlanManifestCodec.encode(
                    bundle.manifest(),
                    commitEncodeLimit(remaining, RoadPlanCommitArtifact.MANIFEST)
            );
            remaining = putWithinRemaining(artifacts, RoadPlanCommitArtifact.MANIFEST, manifest, remaining);
            byte[] graph = SparseRoadGraphCodec.encode(
                    bundle.graph(),
                    commitEncodeLimit(remaining, RoadPlanCommitArtifact.ENGINEERED_GRAPH)
            );
            remaining = putWithinRemaining(artifacts, RoadPlanCommitArtifact.ENGINEERED_GRAPH, graph, remaining);
            // Computed once because the engineering codec takes it twice. The second argument is
            // further capped at 64 MiB.
            int engineeringLimit = commitEncodeLimit(remaining, RoadPlanCommitArtifact.ENGINEERING);
            byte[] engineering = EngineeredRoadNetworkCodec.encode(
                    bundle.engineeredNetwork(),
                    engineeringLimit,
                    Math.min(engineeringLimit, 64 * 1024 * 1024)
            );
            remaining = putWithinRemaining(artifacts, RoadPlanCommitArtifact.ENGINEERING, engineering, remaining);
            byte[] names = NamePlanCodec.encode(
                    bundle.namePlan(),
                    commitEncodeLimit(remaining, RoadPlanCommitArtifact.NAMES)
            );
            remaining = putWithinRemaining(artifacts, RoadPlanCommitArtifact.NAMES, names, remaining);
            byte[] signs = SignPlanCodec.encode(
                    bundle.signPlan(),
                    commitEncodeLimit(remaining, RoadPlanCommitArtifact.SIGNS)
            );
            remaining = putWithinRemaining(artifacts, RoadPlanCommitArtifact.SIGNS, signs, remaining);
            byte[] structures = StructureManifestSetCodec.encode(
                    bundle.structureManifests(),
                    commitEncodeLimit(remaining, RoadPlanCommitArtifact.STRUCTURES)
            );
            remaining = putWithinRemaining(artifacts, RoadPlanCommitArtifact.STRUCTURES, structures, remaining);
            byte[] junctions = JunctionPlanSetCodec.encode(
                    bundle.junctionPlanSet().plans(),
                    commitEncodeLimit(remaining, RoadPlanCommitArtifact.JUNCTIONS)
            );
            remaining = putWithinRemaining(artifacts, RoadPlanCommitArtifact.JUNCTIONS, junctions, remaining);
            byte[] access = AccessPlanSetCodec.encode(
                    bundle.accessPlanSet().stairPlans(),
                    bundle.accessPlanSet().rampPlans(),
                    commitEncodeLimit(remaining, RoadPlanCommitArtifact.ACCESS)
            );
            putWithinRemaining(artifacts, RoadPlanCommitArtifact.ACCESS, access, remaining);
            // The archive copy is added without putWithinRemaining because its length was already
            // deducted from the budget and size-checked above.
            artifacts.put(RoadPlanCommitArtifact.CHUNK_ARCHIVE, archiveCopy);
        } catch (BoundedByteArrayOutputStream.LimitExceededException exception) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "COMMIT_TOTAL_ARTIFACT_BYTE_BUDGET_EXCEEDED"
            );
        } catch (RuntimeException exception) {
            throw reject(
                    RoadPlanCommitFailure.CANONICAL_ARTIFACT_BINDING_MISMATCH,
                    "CANONICAL_ARTIFACT_ENCODING_FAILED"
            );
        }

        // This second pass checks all nine artifacts again, including the archive, against their
        // hard maximums. It hashes each one, compares it with the manifest's expected digest, and
        // sums the sizes against the total budget.
        RoadPlanManifest manifest = bundle.manifest();
        EnumMap<RoadPlanCommitArtifact, RoadPlanCommitMarker.ArtifactBinding> bindings =
                new EnumMap<>(RoadPlanCommitArtifact.class);
        long total = 0;
        for (RoadPlanCommitArtifact artifact : RoadPlanCommitArtifact.values()) {
            byte[] artifactBytes = artifacts.get(artifact);
            // A kind that was never put yields null here, which is rejected like a size violation.
            if (
                    artifactBytes == null
                            || artifactBytes.length < 1
                            || artifactBytes.length > artifact.hardMaximumBytes()
            ) {
                throw reject(
                        RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                        "COMMIT_ARTIFACT_SIZE_LIMIT:" + artifact.persistentName()
                );
            }
            String sha256 = CanonicalSha256.bytes(artifactBytes);
            // For MANIFEST the expected digest is null, so the manifest's own encoding is hashed
            // and bound without comparison.
            String expected = expectedArtifactSha256(artifact, manifest);
            if (expected != null && !expected.equals(sha256)) {
                throw reject(
                        RoadPlanCommitFailure.CANONICAL_ARTIFACT_BINDING_MISMATCH,
                        "CANONICAL_ARTIFACT_DIGEST_MISMATCH:" + artifact.persistentName()
                );
            }
            try {
                // Summed with addExact so an overflow is reported as a budget failure instead of
                // wrapping to a small or negative total.
                total = Math.addExact(total, artifactBytes.length);
            } catch (ArithmeticException exception) {
                throw reject(
                        RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                        "COMMIT_TOTAL_ARTIFACT_BYTES_OVERFLOW"
                );
            }
            if (total > limits.maxTotalArtifactBytes()) {
                throw reject(
                        RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                        "COMMIT_TOTAL_ARTIFACT_BYTE_BUDGET_EXCEEDED"
                );
            }
            bindings.put(
                    artifact,
                    new RoadPlanCommitMarker.ArtifactBinding(sha256, artifactBytes.length)
            );
        }

        // The marker binds the address derived from the manifest, the preflight's root digests and
        // chunk count, and the digest and length of every artifact.
        RoadPlanCommitMarker marker = new RoadPlanCommitMarker(
                RoadPlanCommitAddress.from(manifest),
                archivePreflight.rootSha256(),
                archivePreflight.limitsRootSha256(),
                archivePreflight.sliceSetRootSha256(),
                archivePreflight.materialPaletteRootSha256(),
                archivePreflight.chunkPlanRootSha256(),
                archivePreflight.archiveArtifactSha256(),
                archivePreflight.chunkCount(),
                bindings
        );
        // Map.copyOf makes the map immutable, but it is shallow, so the byte arrays are shared
        // with the encoded results rather than copied.
        return new PublicationInput(marker, Map.copyOf(artifacts));
    }

    /**
     * Returns the per-encoder byte cap. For example, 5 MiB remaining and a 16 MiB hard maximum
     * give 5 MiB. Zero remaining gives a cap below 1 and rejects the artifact before its encoder
     * runs. The upper bound keeps the cap within the int that the codecs take.
     */
    private static int commitEncodeLimit(
            long remainingAggregateBytes,
            RoadPlanCommitArtifact artifact
    ) throws StoreRejection {
        long limit = Math.min(remainingAggregateBytes, artifact.hardMaximumBytes());
        if (limit < 1 || limit > Integer.MAX_VALUE) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "COMMIT_ARTIFACT_SIZE_LIMIT:" + artifact.persistentName()
            );
        }
        return Math.toIntExact(limit);
    }

    /**
     * Checks one encoded artifact against its hard maximum and the remaining aggregate budget,
     * stores it, and returns the reduced budget. Putting the same kind twice is rejected as a
     * duplicate.
     */
    private static long putWithinRemaining(
            EnumMap<RoadPlanCommitArtifact, byte[]> artifacts,
            RoadPlanCommitArtifact artifact,
            byte[] bytes,
            long remainingAggregateBytes
    ) throws StoreRejection {
        if (
                bytes == null
                        || bytes.length < 1
                        || bytes.length > artifact.hardMaximumBytes()
                        || bytes.length > remainingAggregateBytes
        ) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "COMMIT_ARTIFACT_SIZE_LIMIT:" + artifact.persistentName()
            );
        }
        if (artifacts.put(artifact, bytes) != null) {
            throw reject(
                    RoadPlanCommitFailure.CANONICAL_ARTIFACT_BINDING_MISMATCH,
                    "DUPLICATE_COMMIT_ARTIFACT:" + artifact.persistentName()
            );
        }
        // Cannot go negative, because the length was checked against the remaining budget above.
        return remainingAggregateBytes - bytes.length;
    }

    /**
     * The switch has no default, so it must name every artifact kind. Only MANIFEST has no digest
     * to compare with, because the manifest does not record its own encoding's digest.
     */
    private static String expectedArtifactSha256(
            RoadPlanCommitArtifact artifact,
            RoadPlanManifest manifest
    ) {
        return switch (artifact) {
            case MANIFEST -> null;
            case ENGINEERED_GRAPH -> manifest.engineeredGraphArtifactSha256();
            case ENGINEERING -> manifest.engineeringArtifactSha256();
            case NAMES -> manifest.namePlanArtifactSha256();
            case SIGNS -> manifest.signArtifactSha256();
            case STRUCTURES -> manifest.structureArtifactSha256();
            case JUNCTIONS -> manifest.junctionArtifactSha256();
            case ACCESS -> manifest.accessArtifactSha256();
            case CHUNK_ARCHIVE -> manifest.chunkArchiveSha256();
        };
    }

    /**
     * Reads and decodes the marker, checks its address, artifact set and byte budgets, then
     * re-hashes every artifact object it names. It assembles the certificate only when all of
     * these pass; any mismatch is thrown as a StoreRejection.
     */
    private static VerifiedRoadPlanCommitCertificate reopenVerified(
            StoreLayout layout,
            RoadPlanCommitAddress address,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        Path markerPath = markerPath(layout, address, limits, counters);
        if (!Files.exists(markerPath, LinkOption.NOFOLLOW_LINKS)) {
            throw reject(RoadPlanCommitFailure.COMMIT_MARKER_MISSING, "COMMIT_MARKER_MISSING");
        }
        // Size is bounded and file identity must stay stable while reading; see readSmallMarker.
        byte[] markerBytes = readSmallMarker(markerPath, limits, counters);
        RoadPlanCommitMarker marker;
        try {
            // Only IOException and IllegalArgumentException from decoding are mapped here. An
            // ArithmeticException goes up to the public method's own handler.
            marker = RoadPlanCommitMarkerCodec.decode(markerBytes);
        } catch (IOException | IllegalArgumentException exception) {
            throw reject(
                    RoadPlanCommitFailure.INVALID_COMMIT_MARKER,
                    safeDetail(exception, "INVALID_COMMIT_MARKER")
            );
        }
        // The marker file name is derived from the requested address, so this check rejects a
        // marker whose content names a different commit.
        if (!marker.address().equals(address)) {
            throw reject(RoadPlanCommitFailure.COMMIT_ADDRESS_MISMATCH, "COMMIT_ADDRESS_MISMATCH");
        }
        // Together with the per-kind null check below, an exact size match means the marker holds
        // exactly one binding per kind and nothing extra.
        if (marker.artifacts().size() != RoadPlanCommitArtifact.values().length) {
            throw reject(RoadPlanCommitFailure.ARTIFACT_SET_MISMATCH, "COMMIT_ARTIFACT_SET_MISMATCH");
        }
        if (marker.artifacts().size() > limits.maxArtifacts()) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_COUNT_BUDGET_EXCEEDED,
                    "COMMIT_ARTIFACT_COUNT_BUDGET_EXCEEDED"
            );
        }
        long totalBytes;
        try {
            // Summing the bound lengths can overflow, which the marker reports with
            // ArithmeticException.
            totalBytes = marker.totalArtifactBytes();
        } catch (ArithmeticException exception) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "COMMIT_TOTAL_ARTIFACT_BYTES_OVERFLOW"
            );
        }
        if (totalBytes > limits.maxTotalArtifactBytes()) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "COMMIT_TOTAL_ARTIFACT_BYTE_BUDGET_EXCEEDED"
            );
        }

        EnumMap<RoadPlanCommitArtifact, VerifiedRoadPlanCommitCertificate.VerifiedArtifact> verified =
                new EnumMap<>(RoadPlanCommitArtifact.class);
        for (RoadPlanCommitArtifact artifact : RoadPlanCommitArtifact.values()) {
            RoadPlanCommitMarker.ArtifactBinding binding = marker.artifacts().get(artifact);
            // An oversized bound length is rejected before any object file is opened.
            if (binding == null || binding.length() > artifact.hardMaximumBytes()) {
                throw reject(RoadPlanCommitFailure.ARTIFACT_SET_MISMATCH, "INVALID_COMMIT_ARTIFACT_SET");
            }
            Path objectPath;
            try {
                // With create=false, a missing shard directory surfaces as NoSuchFileException,
                // which means the artifact is missing.
                objectPath = objectPath(layout, binding.sha256(), false, limits, counters);
            } catch (NoSuchFileException exception) {
                throw reject(
                        RoadPlanCommitFailure.ARTIFACT_MISSING,
                        "COMMIT_ARTIFACT_MISSING:" + artifact.persistentName()
                );
            }
            // Re-hashes the stored object and requires its length and digest to equal the marker's
            // binding.
            verifyArtifact(objectPath, binding, artifact, counters);
            verified.put(artifact, new VerifiedRoadPlanCommitCertificate.VerifiedArtifact(
                    artifact.persistentName(),
                    binding.sha256(),
                    binding.length(),
                    objectPath
            ));
        }
        // Frozen at this point, so the receipt inside the certificate includes the publish-time
        // counters when called from publish. The result's own receipt is frozen again later and
        // may count more.
        RoadPlanCommitReceipt receipt = counters.freeze();
        // The marker's own bytes are hashed into the certificate. VerifiedIssue has a private
        // constructor, so only this class can produce the proof passed here.
        return new VerifiedRoadPlanCommitCertificate(
                marker.address(),
                marker.certificateRootSha256(),
                CanonicalSha256.bytes(markerBytes),
                marker.preflightRootSha256(),
                marker.preflightLimitsRootSha256(),
                marker.preflightSliceSetRootSha256(),
                marker.chunkPlanRootSha256(),
                marker.chunkArchiveSha256(),
                marker.materialPaletteRootSha256(),
                marker.chunkCount(),
                markerPath,
                verified,
                receipt,
                new VerifiedIssue()
        );
    }

    /**
     * Objects are named by their digest, so an existing file is verified rather than replaced.
     * Otherwise the bytes are written to a temporary sibling and hard-linked to the final name,
     * which exposes only a fully written file.
     */
    private static void publishNoReplace(
            Path finalPath,
            byte[] bytes,
            RoadPlanCommitMarker.ArtifactBinding binding,
            RoadPlanCommitArtifact artifact,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        if (Files.exists(finalPath, LinkOption.NOFOLLOW_LINKS)) {
            verifyArtifact(finalPath, binding, artifact, counters);
            counters.existingFilesVerified++;
            return;
        }
        Path parent = finalPath.getParent();
        // The dot prefix, digest and random UUID keep concurrent publishers of the same object
        // from colliding. The file sits in the same directory as the final name so the hard link
        // stays on one file system.
        Path temporary = parent.resolve("." + binding.sha256() + "." + UUID.randomUUID() + ".tmp");
        checkPath(temporary, limits, counters);
        try {
            writeNewFile(temporary, bytes, counters);
            verifyWrittenTemporary(temporary, binding.length(), counters);
            try {
                // createLink throws FileAlreadyExistsException rather than replacing an existing
                // name. That gives the no-replace behavior even when another publisher wins the
                // race.
                Files.createLink(finalPath, temporary);
                counters.filesCreated++;
            } catch (FileAlreadyExistsException exception) {
                // A concurrent publisher won the link. Its file is accepted only if it hashes to
                // the same binding.
                verifyArtifact(finalPath, binding, artifact, counters);
                counters.existingFilesVerified++;
                return;
            } catch (UnsupportedOperationException exception) {
                // File systems without hard links cannot give no-replace publication, so the
                // commit is refused rather than written some other way.
                throw reject(
                        RoadPlanCommitFailure.ATOMIC_NO_REPLACE_UNAVAILABLE,
                        "NO_REPLACE_HARDLINK_UNSUPPORTED"
                );
            }
            // The object is re-hashed through its published name, which is the same path reopen
            // will read.
            verifyArtifact(finalPath, binding, artifact, counters);
        } finally {
            // Runs on every outcome. Once the link exists, the final name keeps the data, so
            // deleting the temporary name never removes the published object.
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Marker counterpart of publishNoReplace, except that an existing or raced marker must be
     * byte-identical instead of matching a digest binding.
     */
    private static PublishedFile publishMarkerLast(
            Path finalPath,
            byte[] bytes,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        if (Files.exists(finalPath, LinkOption.NOFOLLOW_LINKS)) {
            requireExistingMarker(finalPath, bytes, limits, counters);
            counters.existingFilesVerified++;
            return PublishedFile.ALREADY_PRESENT;
        }
        // Names the temporary file by the marker's hash plus a UUID, the same collision-avoidance
        // scheme used for artifacts.
        String sha256 = CanonicalSha256.bytes(bytes);
        Path temporary = finalPath.getParent().resolve("." + sha256 + "." + UUID.randomUUID() + ".tmp");
        checkPath(temporary, limits, counters);
        try {
            writeNewFile(temporary, bytes, counters);
            verifyWrittenTemporary(temporary, bytes.length, counters);
            try {
                Files.createLink(finalPath, temporary);
                counters.filesCreated++;
            } catch (FileAlreadyExistsException exception) {
                requireExistingMarker(finalPath, bytes, limits, counters);
                counters.existingFilesVerified++;
                return PublishedFile.ALREADY_PRESENT;
            } catch (UnsupportedOperationException exception) {
                throw reject(
                        RoadPlanCommitFailure.ATOMIC_NO_REPLACE_UNAVAILABLE,
                        "NO_REPLACE_HARDLINK_UNSUPPORTED"
                );
            }
            // The linked marker is read back and compared byte for byte. On this path only
            // filesCreated is incremented, not existingFilesVerified.
            requireExistingMarker(finalPath, bytes, limits, counters);
            return PublishedFile.CREATED;
        } finally {
            Files.deleteIfExists(temporary);
        }
    }

    /**
     * Markers are compared as whole byte arrays, so any difference, including length, is an
     * EXISTING_CONTENT_MISMATCH.
     */
    private static void requireExistingMarker(
            Path markerPath,
            byte[] expected,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        byte[] existing = readSmallMarker(markerPath, limits, counters);
        if (!Arrays.equals(existing, expected)) {
            throw reject(
                    RoadPlanCommitFailure.EXISTING_CONTENT_MISMATCH,
                    "EXISTING_COMMIT_MARKER_MISMATCH"
            );
        }
    }

    /**
     * Reads a marker whose size is between 1 byte and the smaller of maxMarkerBytes and a fixed 64
     * KiB. File identity is checked before and after reading, so a marker replaced or rewritten
     * during the read is rejected.
     */
    private static byte[] readSmallMarker(
            Path path,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        FileIdentity first = fileIdentity(path, RoadPlanCommitFailure.INVALID_COMMIT_MARKER);
        counters.fileIdentityChecks++;
        if (first.size() < 1 || first.size() > limits.maxMarkerBytes() || first.size() > 64 * 1024) {
            throw reject(
                    RoadPlanCommitFailure.MARKER_BYTE_BUDGET_EXCEEDED,
                    "COMMIT_MARKER_BYTE_BUDGET_EXCEEDED"
            );
        }
        // toIntExact cannot fail here, because the size was just bounded to 64 KiB.
        byte[] bytes = new byte[Math.toIntExact(first.size())];
        counters.filesOpened++;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Compares the opened channel with the earlier attributes, catching a file swapped or
            // resized between the stat and the open.
            if (channel.size() != first.size()) {
                throw reject(RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION, "COMMIT_MARKER_CHANGED");
            }
            ByteBuffer output = ByteBuffer.wrap(bytes);
            while (output.hasRemaining()) {
                int read = channel.read(output);
                // A read of -1 (end of file) before the buffer is full means the file shrank after
                // its size was taken.
                if (read <= 0) {
                    throw reject(
                            RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                            "TRUNCATED_COMMIT_MARKER"
                    );
                }
            }
            if (channel.size() != first.size()) {
                throw reject(RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION, "COMMIT_MARKER_CHANGED");
            }
        }
        FileIdentity second = fileIdentity(path, RoadPlanCommitFailure.INVALID_COMMIT_MARKER);
        counters.fileIdentityChecks++;
        // Size, creation time, modification time and file key must all be unchanged; see
        // FileIdentity.sameFile.
        if (!first.sameFile(second)) {
            throw reject(RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION, "COMMIT_MARKER_CHANGED");
        }
        counters.markerFilesRead++;
        // addExact makes an overflowing byte total throw instead of wrapping.
        counters.markerBytesRead = Math.addExact(counters.markerBytesRead, bytes.length);
        return bytes;
    }

    /**
     * Streams the file through SHA-256 and requires the bound length and digest. Identity and size
     * are checked before, during and after the read, so a file altered while being hashed fails as
     * FILE_CHANGED_DURING_VERIFICATION.
     */
    private static void verifyArtifact(
            Path path,
            RoadPlanCommitMarker.ArtifactBinding binding,
            RoadPlanCommitArtifact artifact,
            Counters counters
    ) throws IOException, StoreRejection {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_MISSING,
                    "COMMIT_ARTIFACT_MISSING:" + artifact.persistentName()
            );
        }
        FileIdentity first;
        try {
            first = fileIdentity(path, RoadPlanCommitFailure.UNSAFE_ARTIFACT_FILE);
        } catch (NoSuchFileException exception) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_MISSING,
                    "COMMIT_ARTIFACT_MISSING:" + artifact.persistentName()
            );
        }
        counters.fileIdentityChecks++;
        // The length is checked against the binding first. The hard bounds check then also rejects
        // an empty file or a binding beyond the kind's maximum.
        if (first.size() != binding.length()) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_LENGTH_MISMATCH,
                    "COMMIT_ARTIFACT_LENGTH_MISMATCH:" + artifact.persistentName()
            );
        }
        if (first.size() < 1 || first.size() > artifact.hardMaximumBytes()) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "COMMIT_ARTIFACT_SIZE_LIMIT:" + artifact.persistentName()
            );
        }

        MessageDigest digest = sha256Digest();
        ByteBuffer buffer = ByteBuffer.allocate(HASH_BUFFER_BYTES);
        // Counts down the bound length, so the loop reads exactly that many bytes and no more.
        long remaining = binding.length();
        counters.filesOpened++;
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            if (channel.size() != binding.length()) {
                throw reject(
                        RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "COMMIT_ARTIFACT_CHANGED:" + artifact.persistentName()
                );
            }
            while (remaining > 0) {
                buffer.clear();
                // Caps each read at what is left. For a 150,000-byte artifact the reads are at
                // most 65,536, 65,536 and 18,928 bytes; shorter reads just take more iterations.
                buffer.limit((int) Math.min(buffer.capacity(), remaining));
                int read = channel.read(buffer);
                if (read <= 0) {
                    throw reject(
                            RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                            "TRUNCATED_COMMIT_ARTIFACT:" + artifact.persistentName()
                    );
                }
                remaining -= read;
                // flip switches the buffer from filling to draining, so the digest consumes
                // exactly the bytes just read.
                buffer.flip();
                digest.update(buffer);
            }
            if (channel.size() != binding.length()) {
                throw reject(
                        RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "COMMIT_ARTIFACT_CHANGED:" + artifact.persistentName()
                );
            }
        }
        FileIdentity second;
        try {
            second = fileIdentity(path, RoadPlanCommitFailure.UNSAFE_ARTIFACT_FILE);
        } catch (NoSuchFileException exception) {
            // The file existed at the first identity check, so its disappearance now counts as a
            // change during verification, not as a missing artifact.
            throw reject(
                    RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "COMMIT_ARTIFACT_CHANGED:" + artifact.persistentName()
            );
        }
        counters.fileIdentityChecks++;
        if (!first.sameFile(second)) {
            throw reject(
                    RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "COMMIT_ARTIFACT_CHANGED:" + artifact.persistentName()
            );
        }
        // Counters are updated before the digest comparison, so a mismatch still reports the
        // hashing work done.
        counters.artifactsHashed++;
        counters.artifactBytesHashed = Math.addExact(counters.artifactBytesHashed, binding.length());
        // HexFormat.of() yields lowercase hex and the comparison is an exact string match, so a
        // binding in another letter case would not match.
        String actual = HexFormat.of().formatHex(digest.digest());
        if (!actual.equals(binding.sha256())) {
            throw reject(
                    RoadPlanCommitFailure.ARTIFACT_DIGEST_MISMATCH,
                    "COMMIT_ARTIFACT_DIGEST_MISMATCH:" + artifact.persistentName()
            );
        }
    }

    /**
     * CREATE_NEW fails if the name already exists, so a leftover or colliding temporary is never
     * overwritten. force(true) flushes content and metadata before the file is linked into place.
     */
    private static void writeNewFile(Path path, byte[] bytes, Counters counters) throws IOException {
        counters.filesOpened++;
        try (FileChannel channel = FileChannel.open(
                path,
                StandardOpenOption.CREATE_NEW,
                StandardOpenOption.WRITE,
                LinkOption.NOFOLLOW_LINKS
        )) {
            ByteBuffer output = ByteBuffer.wrap(bytes);
            while (output.hasRemaining()) {
                // A write that makes no progress would loop forever; it is raised as an
                // IOException, which publish maps to an I/O failure.
                if (channel.write(output) <= 0) {
                    throw new IOException("COMMIT_FILE_WRITE_STALLED");
                }
            }
            channel.force(true);
        }
    }

    /**
     * Checks that the temporary file is a regular, non-link file whose size equals the expected
     * length before it is linked.
     */
    private static void verifyWrittenTemporary(Path path, long length, Counters counters)
            throws IOException, StoreRejection {
        FileIdentity identity = fileIdentity(path, RoadPlanCommitFailure.UNSAFE_ARTIFACT_FILE);
        counters.fileIdentityChecks++;
        if (identity.size() != length) {
            throw reject(
                    RoadPlanCommitFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "TEMPORARY_COMMIT_FILE_LENGTH_MISMATCH"
            );
        }
    }

    /**
     * NoSuchFileException is rethrown untouched so callers can choose their own mapping. Anything
     * other than a plain regular file is rejected with the caller's chosen failure code.
     */
    private static FileIdentity fileIdentity(Path path, RoadPlanCommitFailure unsafeFailure)
            throws IOException, StoreRejection {
        BasicFileAttributes attributes;
        try {
            attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        } catch (NoSuchFileException exception) {
            throw exception;
        }
        if (
                !attributes.isRegularFile()
                        || attributes.isSymbolicLink()
                        || attributes.isOther()
                        || Files.isSymbolicLink(path)
        ) {
            throw reject(unsafeFailure, "UNSAFE_COMMIT_FILE");
        }
        // fileKey may be null on file systems that do not supply one. sameFile treats two nulls as
        // equal.
        return new FileIdentity(
                attributes.size(),
                attributes.creationTime(),
                attributes.lastModifiedTime(),
                attributes.fileKey()
        );
    }

    /**
     * Every Java platform must provide SHA-256, so its absence is treated as an assertion failure
     * rather than a rejection.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Walks base, then each DIRECTORY component, then the address directory and its objects and
     * commits subdirectories, checking every step. With create=false a missing step throws
     * NoSuchFileException; with create=true it is made.
     */
    private static StoreLayout layout(
            Path worldStorageRoot,
            RoadPlanCommitAddress address,
            boolean create,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        Path base = safeBase(worldStorageRoot, create, limits, counters);
        Path current = base;
        for (String component : DIRECTORY.split("/")) {
            current = checkedResolve(base, current, component, limits, counters);
            requireDirectory(current, create);
        }
        // Each address gets its own directory, named by the address's identity digest.
        // checkedResolve keeps that name inside base.
        Path addressPath = checkedResolve(base, current, address.identityDigest(), limits, counters);
        requireDirectory(addressPath, create);
        Path objects = checkedResolve(base, addressPath, OBJECTS_DIRECTORY, limits, counters);
        requireDirectory(objects, create);
        Path commits = checkedResolve(base, addressPath, COMMITS_DIRECTORY, limits, counters);
        requireDirectory(commits, create);
        return new StoreLayout(base, objects, commits);
    }

    /**
     * Turns the requested root into a normalized absolute path and verifies every ancestor from
     * the file system root down as a real directory. A symbolic link anywhere on the way is
     * rejected.
     */
    private static Path safeBase(
            Path requested,
            boolean create,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        Path absolute = requested.toAbsolutePath().normalize();
        checkPath(absolute, limits, counters);
        Path root = absolute.getRoot();
        // A root equal to the file system root is refused, so the store always lives under at
        // least one named directory.
        if (root == null || absolute.equals(root)) {
            throw reject(RoadPlanCommitFailure.UNSAFE_STORAGE_PATH, "UNSAFE_WORLD_STORAGE_ROOT");
        }
        Path current = root;
        verifyDirectory(current);
        // Visits each ancestor in turn. For example, /srv/world checks /srv and then /srv/world
        // after the root itself.
        for (Path name : root.relativize(absolute)) {
            current = current.resolve(name).normalize();
            checkPath(current, limits, counters);
            // Each accumulated prefix must still lie under the requested path. Otherwise a
            // component normalized outside it and the walk is rejected.
            if (!absolute.startsWith(current)) {
                throw reject(RoadPlanCommitFailure.UNSAFE_STORAGE_PATH, "COMMIT_BASE_PATH_ESCAPE");
            }
            requireDirectory(current, create);
        }
        return absolute;
    }

    /**
     * Resolves one name under parent and requires the normalized result to stay under base. A name
     * such as ".." or an absolute path that leaves the store is rejected, as is a result over the
     * path-length budget.
     */
    private static Path checkedResolve(
            Path base,
            Path parent,
            String name,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws StoreRejection {
        Path candidate = parent.resolve(name).normalize();
        if (!candidate.startsWith(base)) {
            throw reject(RoadPlanCommitFailure.UNSAFE_STORAGE_PATH, "COMMIT_PATH_ESCAPE");
        }
        checkPath(candidate, limits, counters);
        return candidate;
    }

    /**
     * Counts every path examined, including those that pass, and rejects any path whose string
     * form exceeds the configured character budget.
     */
    private static void checkPath(
            Path path,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws StoreRejection {
        counters.pathChecks++;
        if (path.toString().length() > limits.maxPathCharacters()) {
            throw reject(
                    RoadPlanCommitFailure.PATH_BUDGET_EXCEEDED,
                    "COMMIT_PATH_CHARACTER_BUDGET_EXCEEDED"
            );
        }
    }

    /**
     * Uses an existing directory only after verifying it. Otherwise it either reports it missing
     * or creates it. A concurrent creator that wins the race leads to FileAlreadyExistsException,
     * after which the directory is verified instead.
     */
    private static void requireDirectory(Path path, boolean create) throws IOException, StoreRejection {
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            verifyDirectory(path);
            return;
        }
        if (!create) {
            throw new NoSuchFileException(path.toString());
        }
        try {
            Files.createDirectory(path);
        } catch (FileAlreadyExistsException exception) {
            verifyDirectory(path);
        }
    }

    /**
     * Checks both Files.isSymbolicLink and the no-follow attributes, and accepts only a real
     * directory that is neither a link nor an "other" file type.
     */
    private static void verifyDirectory(Path path) throws IOException, StoreRejection {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (
                Files.isSymbolicLink(path)
                        || !attributes.isDirectory()
                        || attributes.isSymbolicLink()
                        || attributes.isOther()
        ) {
            throw reject(RoadPlanCommitFailure.UNSAFE_STORAGE_PATH, "UNSAFE_COMMIT_DIRECTORY");
        }
    }

    /**
     * The digest format is validated before substring is used, so a short or malformed digest
     * cannot form a path. Objects are sharded by the first two digest characters; a digest
     * beginning "3f" maps to objects/3f/<digest>.road-artifact-v1.bin.
     */
    private static Path objectPath(
            StoreLayout layout,
            String sha256,
            boolean create,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws IOException, StoreRejection {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw reject(RoadPlanCommitFailure.ARTIFACT_SET_MISMATCH, "INVALID_COMMIT_OBJECT_DIGEST");
        }
        Path shard = checkedResolve(layout.base(), layout.objects(), sha256.substring(0, 2), limits, counters);
        requireDirectory(shard, create);
        return checkedResolve(
                layout.base(),
                shard,
                sha256 + ".road-artifact-v1.bin",
                limits,
                counters
        );
    }

    /**
     * The marker is named by the address's manifest root digest inside commits, and checkedResolve
     * keeps that name inside base.
     */
    private static Path markerPath(
            StoreLayout layout,
            RoadPlanCommitAddress address,
            RoadPlanCommitVerificationLimits limits,
            Counters counters
    ) throws StoreRejection {
        return checkedResolve(
                layout.base(),
                layout.commits(),
                address.manifestRootSha256() + ".road-commit-v1.bin",
                limits,
                counters
        );
    }

    /**
     * Success results carry the certificate, failure NONE, an empty detail and a receipt frozen at
     * return time.
     */
    private static RoadPlanCommitResult accept(
            VerifiedRoadPlanCommitCertificate certificate,
            RoadPlanCommitResult.Status status,
            Counters counters
    ) {
        return new RoadPlanCommitResult(
                Optional.of(certificate),
                status,
                RoadPlanCommitFailure.NONE,
                "",
                counters.freeze()
        );
    }

    /**
     * Rejected results carry no certificate, the failure code and detail, and the counters as they
     * stood when the failure occurred.
     */
    private static RoadPlanCommitResult rejectResult(
            RoadPlanCommitFailure failure,
            String detail,
            Counters counters
    ) {
        return new RoadPlanCommitResult(
                Optional.empty(),
                RoadPlanCommitResult.Status.REJECTED,
                failure,
                detail,
                counters.freeze()
        );
    }

    private static StoreRejection reject(RoadPlanCommitFailure failure, String detail) {
        return new StoreRejection(failure, detail);
    }

    /**
     * Uses the exception's message when it has text, and otherwise falls back to the fixed code.
     */
    private static String safeDetail(Throwable throwable, String fallback) {
        String message = throwable.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }

    /**
     * Tells publish whether this call linked the marker or found an identical one, which picks
     * between CREATED and ALREADY_PRESENT.
     */
    private enum PublishedFile {
        CREATED,
        ALREADY_PRESENT
    }

    /**
     * Carries the finished marker and the exact bytes each binding was computed from, so publish
     * writes only what was hashed.
     */
    private record PublicationInput(
            RoadPlanCommitMarker marker,
            Map<RoadPlanCommitArtifact, byte[]> artifacts
    ) {
    }

    /**
     * base is kept alongside the two working directories so every later resolve can be checked
     * against it.
     */
    private record StoreLayout(Path base, Path objects, Path commits) {
    }

    /**
     * A snapshot of file attributes, taken twice around each read, to detect a file being replaced
     * or modified in between.
     */
    private record FileIdentity(
            long size,
            FileTime creationTime,
            FileTime lastModifiedTime,
            Object fileKey
    ) {
        /**
         * Treats the file as unchanged only if size, creation time, modification time and file key
         * all match. A null key matches only another null key.
         */
        private boolean sameFile(FileIdentity other) {
            return other != null
                    && size == other.size
                    && creationTime.equals(other.creationTime)
                    && lastModifiedTime.equals(other.lastModifiedTime)
                    && (fileKey == null ? other.fileKey == null : fileKey.equals(other.fileKey));
        }
    }

    /**
     * Proof token handed to the certificate. Its private constructor limits creation to this
     * top-level class.
     */
    static final class VerifiedIssue implements VerifiedRoadPlanCommitCertificate.IssueProof {

        private VerifiedIssue() {
        }
    }

    /**
     * Mutable per-call tallies. Each public call creates its own instance, and it is never shared
     * between calls.
     */
    private static final class Counters {
        private int markerFilesRead;
        private long markerBytesRead;
        private int artifactsHashed;
        private long artifactBytesHashed;
        private int filesOpened;
        private int filesCreated;
        private int existingFilesVerified;
        private int fileIdentityChecks;
        private int pathChecks;

        /**
         * Copies the current tallies into an immutable receipt. The last five receipt fields are
         * always zero from this store.
         */
        private RoadPlanCommitReceipt freeze() {
            return new RoadPlanCommitReceipt(
                    markerFilesRead,
                    markerBytesRead,
                    artifactsHashed,
                    artifactBytesHashed,
                    filesOpened,
                    filesCreated,
                    existingFilesVerified,
                    fileIdentityChecks,
                    pathChecks,
                    0,
                    0,
                    0,
                    0,
                    0
            );
        }
    }

    /**
     * Checked exception used inside the store to carry a failure code, with the detail as its
     * message. Every public method catches it and turns it into a rejected result.
     */
    private static final class StoreRejection extends Exception {

        private static final long serialVersionUID = 1L;
        private final RoadPlanCommitFailure failure;

        private StoreRejection(RoadPlanCommitFailure failure, String detail) {
            super(detail);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }
}
