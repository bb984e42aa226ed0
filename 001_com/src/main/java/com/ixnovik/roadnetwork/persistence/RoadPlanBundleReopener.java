/*
 * Reopens one committed road plan from disk and returns either the verified bundle or a failure
 * code with a detail string, never throwing for rejected input except on null arguments. The
 * public and package-level reopen methods all funnel into reopenInternal. It first checks the
 * gateway evidence and the material palette against the certificate. It then rebuilds the commit
 * marker to prove the certificate's paths, lengths and root, and streams every artifact through
 * SHA-256 while watching for file changes. Finally it decodes and binds the manifest, runs
 * RoadPlanBundleVerifier and binds its preflight. A Counters instance records the work done and is
 * frozen into the receipt of every result.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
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
import java.util.Collection;
import java.util.EnumMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * Reverifies every artifact of a filesystem commit before meaning-bearing paths cross trust
 * boundaries.
 */
public final class RoadPlanBundleReopener {
    /** Fixed-size streaming buffer for constant-memory certified-artifact digest verification. */
    private static final int HASH_BUFFER_BYTES = 64 * 1024;
    /**
     * Number of trailing manifest bytes read as ASCII by requireEmbeddedManifestRoot, matching the
     * 64-character length of a hex SHA-256 digest.
     */
    private static final int MANIFEST_ROOT_BYTES = 64;

    /**
     * Artifacts are content-addressed under <identity>/objects/<first two digest
     * characters>/<digest>.road-artifact-v1.bin, and the marker sits at
     * <identity>/commits/<manifest root>.road-commit-v1.bin; validateCertificate and readAndVerify
     * rebuild and check both layouts.
     */
    private static final String OBJECTS_DIRECTORY = "objects";
    private static final String COMMITS_DIRECTORY = "commits";
    private static final String OBJECT_SUFFIX = ".road-artifact-v1.bin";

    private static final String COMMIT_SUFFIX = ".road-commit-v1.bin";

    /**
     * Reopens one certified commit. No artifact bytes are accepted unless the certificate, object
     * paths, lengths, digests, internal bundle verifier, and fresh preflight and semantic
     * authorities all agree exactly.
     */
    public RoadPlanBundleReopenResult reopen(
            final VerifiedRoadPlanCommitCertificate certificate,
            final MaterialPaletteSnapshot freshMaterialPalette,
            final Collection<VerifiedGatewayPublication> freshGatewayPublications) {
        // Uses default limits, no structure-connection evidence and the full verify path of the
        // bundle verifier.
        return reopenInternal(
                certificate,
                freshMaterialPalette,
                freshGatewayPublications,
                Optional.empty(),
                RoadPlanBundleVerificationLimits.defaults(),
                false);
    }

    /**
     * Same as the default overload but with caller-supplied limits, which also bound the gateway
     * batch count and every non-manifest artifact size.
     */
    public RoadPlanBundleReopenResult reopen(
            final VerifiedRoadPlanCommitCertificate certificate,
            final MaterialPaletteSnapshot freshMaterialPalette,
            final Collection<VerifiedGatewayPublication> freshGatewayPublications,
            final RoadPlanBundleVerificationLimits verificationLimits) {
        return reopenInternal(certificate, freshMaterialPalette, freshGatewayPublications,
                Optional.empty(), verificationLimits, false);
    }

    /**
     * A null structure-connection argument throws NullPointerException here instead of producing a
     * rejected result, because it is wrapped into an Optional before reopenInternal runs.
     */
    public RoadPlanBundleReopenResult reopen(
            final VerifiedRoadPlanCommitCertificate certificate,
            final MaterialPaletteSnapshot freshMaterialPalette,
            final Collection<VerifiedGatewayPublication> freshGatewayPublications,
            final VerifiedStructureConnectionRecords freshStructureConnections) {
        return reopenInternal(
                certificate,
                freshMaterialPalette,
                freshGatewayPublications,
                Optional.of(Objects.requireNonNull(
                        freshStructureConnections,
                        "freshStructureConnections")),
                RoadPlanBundleVerificationLimits.defaults(),
                false);
    }

    /**
     * Combines caller-supplied limits with structure-connection evidence; a null structure
     * argument throws rather than rejects.
     */
    public RoadPlanBundleReopenResult reopen(
            final VerifiedRoadPlanCommitCertificate certificate,
            final MaterialPaletteSnapshot freshMaterialPalette,
            final Collection<VerifiedGatewayPublication> freshGatewayPublications,
            final VerifiedStructureConnectionRecords freshStructureConnections,
            final RoadPlanBundleVerificationLimits verificationLimits) {
        return reopenInternal(certificate, freshMaterialPalette, freshGatewayPublications,
                Optional.of(Objects.requireNonNull(freshStructureConnections,
                        "freshStructureConnections")), verificationLimits, false);
    }

    /**
     * Reopens a certified commit through the bundle verifier's native evidence assembly path.
     */
    RoadPlanBundleReopenResult reopenForNativeEvidence(
            final VerifiedRoadPlanCommitCertificate certificate,
            final MaterialPaletteSnapshot freshMaterialPalette,
            final Collection<VerifiedGatewayPublication> freshGatewayPublications,
            final RoadPlanBundleVerificationLimits verificationLimits) {
        // Passing true routes the accepted bytes to verifyForNativeEvidenceAssembly instead of
        // verify; every file, manifest and preflight check stays the same.
        return reopenInternal(certificate, freshMaterialPalette, freshGatewayPublications,
                Optional.empty(), verificationLimits, true);
    }

    RoadPlanBundleReopenResult reopenForNativeEvidence(
            final VerifiedRoadPlanCommitCertificate certificate,
            final MaterialPaletteSnapshot freshMaterialPalette,
            final Collection<VerifiedGatewayPublication> freshGatewayPublications,
            final VerifiedStructureConnectionRecords freshStructureConnections,
            final RoadPlanBundleVerificationLimits verificationLimits) {
        // Native-evidence variant that also forwards structure-connection evidence to the bundle
        // verifier.
        return reopenInternal(certificate, freshMaterialPalette, freshGatewayPublications,
                Optional.of(Objects.requireNonNull(freshStructureConnections,
                        "freshStructureConnections")), verificationLimits, true);
    }

    /**
     * Runs checks from cheapest to costliest: in-memory argument checks, then certificate
     * reconstruction, then file hashing, then manifest decode, then the bundle verifier, then
     * preflight binding. Each failure returns at once, so later stages never see unchecked input.
     * Null arguments throw NullPointerException, and every other failure becomes a
     * RoadPlanBundleReopenResult.
     */
    private RoadPlanBundleReopenResult reopenInternal(
            final VerifiedRoadPlanCommitCertificate certificate,
            final MaterialPaletteSnapshot freshMaterialPalette,
            final Collection<VerifiedGatewayPublication> freshGatewayPublications,
            final Optional<VerifiedStructureConnectionRecords> freshStructureConnections,
            final RoadPlanBundleVerificationLimits verificationLimits,
            final boolean limitedNativeEvidence) {
        final VerifiedRoadPlanCommitCertificate verifiedCertificate = Objects.requireNonNull(
                certificate, "certificate");
        Objects.requireNonNull(freshMaterialPalette, "freshMaterialPalette");
        Objects.requireNonNull(freshGatewayPublications, "freshGatewayPublications");
        Objects.requireNonNull(freshStructureConnections, "freshStructureConnections");
        final RoadPlanBundleVerificationLimits limits = Objects.requireNonNull(verificationLimits,
                "verificationLimits");
        // Created before the first check so every result, including the earliest rejections,
        // carries a receipt of how far the reopen got.
        final Counters counters = new Counters();
        final List<VerifiedGatewayPublication> gateways;
        try {
            // List.copyOf throws NullPointerException for a null element, which is reported as
            // invalid gateway evidence, and it gives later stages a fixed snapshot of the caller's
            // collection.
            gateways = List.copyOf(freshGatewayPublications);
        } catch (final NullPointerException exception) {
            return reject(RoadPlanBundleReopenFailure.INVALID_GATEWAY_EVIDENCE,
                    "INVALID_GATEWAY_EVIDENCE", counters);
        }
        // Reject missing, oversized or mismatched gateway evidence before any file is touched.
        if (gateways.isEmpty()) {
            return reject(RoadPlanBundleReopenFailure.MISSING_PRODUCTIVE_GATEWAY_EVIDENCE,
                    "MISSING_PRODUCTIVE_GATEWAY_EVIDENCE", counters);
        }
        // Too many batches and a binding mismatch share one failure code and detail. For example,
        // with maxGatewayBatches of 4, five publications are rejected. So is one publication whose
        // world seed, world identity root or dimension differs from the certificate address.
        if (gateways.size() > limits.maxGatewayBatches() || gateways.stream().anyMatch(publication ->
                publication.worldSeed() != verifiedCertificate.address().worldSeed()
                        || !publication.worldIdentityRootSha256()
                        .equals(verifiedCertificate.address().worldIdentityRootSha256())
                        || !publication.dimension().equals(verifiedCertificate.address().dimension()))) {
            return reject(RoadPlanBundleReopenFailure.INVALID_GATEWAY_EVIDENCE,
                    "GATEWAY_CERTIFICATE_BINDING_MISMATCH", counters);
        }
        // Only a fully verified palette whose root equals the certified palette root may go on to
        // the bundle verifier.
        if (!freshMaterialPalette.isFullyVerified()) {
            return reject(RoadPlanBundleReopenFailure.UNVERIFIED_MATERIAL_PALETTE,
                    "UNVERIFIED_MATERIAL_PALETTE", counters);
        }
        if (!freshMaterialPalette.rootSha256().equals(
                verifiedCertificate.materialPaletteRootSha256())) {
            return reject(RoadPlanBundleReopenFailure.MATERIAL_PALETTE_ROOT_MISMATCH,
                    "MATERIAL_PALETTE_ROOT_MISMATCH", counters);
        }

        // Checked rejections, a missing file, other I/O errors and argument, state or arithmetic
        // errors all turn into results in the catch clauses below. Other runtime exceptions still
        // propagate.
        try {
            validateCertificate(verifiedCertificate, limits);
            // Each binding counter is set only after its check passes, so a value of 0 in a
            // rejected receipt shows which stage stopped the reopen.
            counters.certificateBindingsValidated = 1;

            final EnumMap<RoadPlanCommitArtifact, byte[]> metadata = new EnumMap<>(
                    RoadPlanCommitArtifact.class);
            // Every artifact, the manifest included, is hashed against the certificate before any
            // bytes are decoded, in enum declaration order. The first bad file stops the loop.
            for (final RoadPlanCommitArtifact kind : RoadPlanCommitArtifact.values()) {
                final VerifiedRoadPlanCommitCertificate.VerifiedArtifact certified =
                        verifiedCertificate.artifact(kind);
                // The chunk archive is hashed but not held in memory; the bundle verifier receives
                // its certified path instead of its bytes.
                final boolean keepBytes = kind != RoadPlanCommitArtifact.CHUNK_ARCHIVE;
                final byte[] bytes = readAndVerify(kind, certified, keepBytes, counters);
                if (keepBytes) {
                    metadata.put(kind, bytes);
                }
            }

            // Always present, since only CHUNK_ARCHIVE is left out of the map.
            final byte[] manifestBytes = metadata.get(RoadPlanCommitArtifact.MANIFEST);
            // A cheap tail check that rejects a manifest carrying a different root before the full
            // decode is attempted.
            requireEmbeddedManifestRoot(manifestBytes, verifiedCertificate.address());
            final RoadPlanManifest manifest;
            try {
                // Set before decoding, so a decode that fails still counts as one attempt in the
                // receipt.
                counters.manifestDecodes = 1;
                manifest = RoadPlanManifestCodec.decode(
                        manifestBytes, verifiedCertificate.address().manifestRootSha256());
            } catch (final IOException | IllegalArgumentException exception) {
                // Thrown inside the outer try and turned into a result by the ReopenRejection
                // handler; a blank exception message falls back to INVALID_MANIFEST.
                throw reject(RoadPlanBundleReopenFailure.INVALID_MANIFEST,
                        safeDetail(exception, "INVALID_MANIFEST"));
            }
            // The manifest must agree with the certificate on its address, roots, chunk count and
            // every artifact digest before its contents are trusted by the verifier.
            validateManifestBindings(verifiedCertificate, manifest);
            counters.manifestBindingsValidated = 1;

            final RoadPlanBundleVerifier bundleVerifier = new RoadPlanBundleVerifier();
            final RoadPlanBundleVerificationResult accepted;
            // Four combinations of native-evidence mode and structure evidence choose one of two
            // verifier methods and one of two argument lists. All of them pass the same seven
            // metadata byte arrays in the same order and the certified archive path.
            if (limitedNativeEvidence) {
                accepted = freshStructureConnections.isPresent()
                        ? bundleVerifier.verifyForNativeEvidenceAssembly(manifest,
                        metadata.get(RoadPlanCommitArtifact.ENGINEERED_GRAPH),
                        metadata.get(RoadPlanCommitArtifact.ENGINEERING),
                        metadata.get(RoadPlanCommitArtifact.NAMES),
                        metadata.get(RoadPlanCommitArtifact.SIGNS),
                        metadata.get(RoadPlanCommitArtifact.STRUCTURES),
                        metadata.get(RoadPlanCommitArtifact.JUNCTIONS),
                        metadata.get(RoadPlanCommitArtifact.ACCESS),
                        verifiedCertificate.artifact(RoadPlanCommitArtifact.CHUNK_ARCHIVE).path(),
                        freshMaterialPalette, gateways, freshStructureConnections.orElseThrow(),
                        limits)
                        : bundleVerifier.verifyForNativeEvidenceAssembly(manifest,
                        metadata.get(RoadPlanCommitArtifact.ENGINEERED_GRAPH),
                        metadata.get(RoadPlanCommitArtifact.ENGINEERING),
                        metadata.get(RoadPlanCommitArtifact.NAMES),
                        metadata.get(RoadPlanCommitArtifact.SIGNS),
                        metadata.get(RoadPlanCommitArtifact.STRUCTURES),
                        metadata.get(RoadPlanCommitArtifact.JUNCTIONS),
                        metadata.get(RoadPlanCommitArtifact.ACCESS),
                        verifiedCertificate.artifact(RoadPlanCommitArtifact.CHUNK_ARCHIVE).path(),
                        freshMaterialPalette, gateways, limits);
            } else {
                accepted = freshStructureConnections.isPresent()
                        ? bundleVerifier.verify(manifest,
                        metadata.get(RoadPlanCommitArtifact.ENGINEERED_GRAPH),
                        metadata.get(RoadPlanCommitArtifact.ENGINEERING),
                        metadata.get(RoadPlanCommitArtifact.NAMES),
                        metadata.get(RoadPlanCommitArtifact.SIGNS),
                        metadata.get(RoadPlanCommitArtifact.STRUCTURES),
                        metadata.get(RoadPlanCommitArtifact.JUNCTIONS),
                        metadata.get(RoadPlanCommitArtifact.ACCESS),
                        verifiedCertificate.artifact(RoadPlanCommitArtifact.CHUNK_ARCHIVE).path(),
                        freshMaterialPalette, gateways, freshStructureConnections.orElseThrow(),
                        limits)
                        : bundleVerifier.verify(manifest,
                        metadata.get(RoadPlanCommitArtifact.ENGINEERED_GRAPH),
                        metadata.get(RoadPlanCommitArtifact.ENGINEERING),
                        metadata.get(RoadPlanCommitArtifact.NAMES),
                        metadata.get(RoadPlanCommitArtifact.SIGNS),
                        metadata.get(RoadPlanCommitArtifact.STRUCTURES),
                        metadata.get(RoadPlanCommitArtifact.JUNCTIONS),
                        metadata.get(RoadPlanCommitArtifact.ACCESS),
                        verifiedCertificate.artifact(RoadPlanCommitArtifact.CHUNK_ARCHIVE).path(),
                        freshMaterialPalette, gateways, limits);
            }
            // The verifier's receipt is kept on rejection too, so a rejected result still reports
            // what the verifier did.
            counters.bundleVerifierInvocations = 1;
            counters.bundleVerificationReceipt = accepted.receipt();
            if (!accepted.accepted()) {
                // Keeps the verifier's own failure code and detail, under the reopen failure
                // BUNDLE_VERIFICATION_REJECTED.
                return rejectVerifier(accepted, counters);
            }

            final VerifiedRoadPlanBundle bundle = accepted.bundle().orElseThrow();
            // The preflight came out of the verifier, so it is checked against the certificate's
            // preflight, palette, chunk-plan, archive and count fields before the bundle is
            // returned.
            validatePreflightBindings(verifiedCertificate, bundle.archivePreflight());
            counters.preflightBindingsValidated = 1;
            return accept(bundle, counters);
        } catch (final ReopenRejection rejection) {
            return reject(rejection.failure, rejection.getMessage(), counters);
        } catch (final NoSuchFileException exception) {
            return reject(RoadPlanBundleReopenFailure.ARTIFACT_MISSING,
                    "CERTIFIED_ARTIFACT_MISSING", counters);
        } catch (final IOException exception) {
            return reject(RoadPlanBundleReopenFailure.REOPEN_IO_FAILURE,
                    safeDetail(exception, "BUNDLE_REOPEN_IO_FAILURE"), counters);
        } catch (final IllegalArgumentException | IllegalStateException
                | ArithmeticException exception) {
            // Argument, state and arithmetic errors, including Math.toIntExact on an artifact
            // length above Integer.MAX_VALUE, are reported as a certificate binding mismatch with
            // the exception message or the fallback.
            return reject(RoadPlanBundleReopenFailure.CERTIFICATE_BINDING_MISMATCH,
                    safeDetail(exception, "INVALID_COMMIT_CERTIFICATE"), counters);
        }
    }

    /**
     * Proves the certificate is self-consistent without reading any artifact. It checks the marker
     * path layout, the artifact set and names, the content-addressed paths and the per-artifact
     * and total byte budgets. It then rebuilds the commit marker from the certificate's own fields
     * and compares its root and encoded digest.
     */
    private static void validateCertificate(
            final VerifiedRoadPlanCommitCertificate certificate,
            final RoadPlanBundleVerificationLimits limits) throws ReopenRejection {
        final Map<RoadPlanCommitArtifact,
                VerifiedRoadPlanCommitCertificate.VerifiedArtifact> artifacts =
                certificate.artifacts();
        // A count equal to the enum size, together with the per-kind null and name check in the
        // loop, means the map holds exactly one entry for each artifact kind.
        if (artifacts.size() != RoadPlanCommitArtifact.values().length) {
            throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_ARTIFACT_SET_MISMATCH,
                    "CERTIFICATE_ARTIFACT_SET_MISMATCH");
        }

        final EnumMap<RoadPlanCommitArtifact, RoadPlanCommitMarker.ArtifactBinding> bindings =
                new EnumMap<>(RoadPlanCommitArtifact.class);
        final Path markerPath = certificate.markerPath();
        final Path commitsDirectory = markerPath.getParent();
        // Stays null when the marker has no parent or grandparent; the condition below rejects
        // that case before objectsDirectory is derived.
        final Path identityDirectory = commitsDirectory == null ? null : commitsDirectory.getParent();
        // The marker path must be absolute, already normalized, at most 32767 characters and named
        // <manifest root>.road-commit-v1.bin. It must sit in a directory named commits, inside a
        // directory named by the address identity digest.
        if (!markerPath.isAbsolute() || !markerPath.equals(markerPath.toAbsolutePath().normalize())
                || markerPath.toString().length() > 32767
                || markerPath.getFileName() == null
                || !markerPath.getFileName().toString().equals(
                certificate.address().manifestRootSha256() + COMMIT_SUFFIX)
                || commitsDirectory == null || commitsDirectory.getFileName() == null
                || !COMMITS_DIRECTORY.equals(commitsDirectory.getFileName().toString())
                || identityDirectory == null || identityDirectory.getFileName() == null
                || !certificate.address().identityDigest().equals(
                identityDirectory.getFileName().toString())) {
            throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_BINDING_MISMATCH,
                    "INVALID_CERTIFICATE_MARKER_PATH");
        }
        // Objects live next to commits under the same identity directory, so every artifact path
        // is derived from the marker's location.
        final Path objectsDirectory = identityDirectory.resolve(OBJECTS_DIRECTORY);
        long certifiedTotalBytes = 0L;
        for (final RoadPlanCommitArtifact kind : RoadPlanCommitArtifact.values()) {
            final VerifiedRoadPlanCommitCertificate.VerifiedArtifact verified = artifacts.get(kind);
            if (verified == null || !kind.persistentName().equals(verified.name())) {
                throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_ARTIFACT_SET_MISMATCH,
                        "CERTIFICATE_ARTIFACT_SET_MISMATCH");
            }
            // For a digest beginning with "ab", the expected path is <identity>/objects/ab/<full
            // digest>.road-artifact-v1.bin.
            final Path expectedPath = objectsDirectory
                    .resolve(verified.sha256().substring(0, 2))
                    .resolve(verified.sha256() + OBJECT_SUFFIX)
                    .normalize();
            // Path.equals is an exact comparison, so any other spelling of the same file, or a
            // file in another directory, is rejected.
            if (!verified.path().equals(expectedPath)) {
                throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_BINDING_MISMATCH,
                        "CERTIFICATE_ARTIFACT_PATH_MISMATCH:" + kind.persistentName());
            }
            final long maximum = maximumBytes(kind, limits);
            // The length must be at least 1 byte and no larger than both the kind's hard maximum
            // and the configured limit; for the manifest the configured limit is the fixed 64 MiB
            // (67,108,864 bytes) from maximumBytes.
            if (verified.length() < 1L || verified.length() > kind.hardMaximumBytes()
                    || verified.length() > maximum) {
                throw reject(RoadPlanBundleReopenFailure.BUDGET_EXCEEDED,
                        "CERTIFIED_ARTIFACT_BYTE_BUDGET_EXCEEDED:" + kind.persistentName());
            }
            // Only non-manifest artifacts count toward maxTotalBytes. addExact turns a long
            // overflow into the same budget failure as an over-limit sum.
            if (kind != RoadPlanCommitArtifact.MANIFEST) {
                try {
                    certifiedTotalBytes = Math.addExact(certifiedTotalBytes, verified.length());
                } catch (final ArithmeticException exception) {
                    throw reject(RoadPlanBundleReopenFailure.BUDGET_EXCEEDED,
                            "CERTIFIED_TOTAL_BYTE_BUDGET_EXCEEDED");
                }
            }
            // Digest and length pairs in enum order feed the reconstructed marker below.
            bindings.put(kind, new RoadPlanCommitMarker.ArtifactBinding(
                    verified.sha256(), verified.length()));
        }
        if (certifiedTotalBytes > limits.maxTotalBytes()) {
            throw reject(RoadPlanBundleReopenFailure.BUDGET_EXCEEDED,
                    "CERTIFIED_TOTAL_BYTE_BUDGET_EXCEEDED");
        }
        final RoadPlanCommitMarker marker;
        try {
            // The constructor may reject inconsistent fields with IllegalArgumentException, which
            // is reported as a binding mismatch.
            marker = new RoadPlanCommitMarker(
                    certificate.address(),
                    certificate.preflightRootSha256(),
                    certificate.preflightLimitsRootSha256(),
                    certificate.preflightSliceSetRootSha256(),
                    certificate.materialPaletteRootSha256(),
                    certificate.chunkPlanRootSha256(),
                    certificate.chunkArchiveSha256(),
                    certificate.chunkCount(),
                    bindings);
        } catch (final IllegalArgumentException exception) {
            throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_BINDING_MISMATCH,
                    "INVALID_CERTIFICATE_BINDING");
        }
        final byte[] markerBytes = RoadPlanCommitMarkerCodec.encode(marker);
        // Both the rebuilt marker's certificate root and the SHA-256 of its canonical encoding
        // must equal the certificate's values. A certificate whose address, roots, count or
        // artifact bindings were altered therefore fails here.
        if (!marker.certificateRootSha256().equals(certificate.certificateRootSha256())
                || !CanonicalSha256.bytes(markerBytes).equals(certificate.markerArtifactSha256())) {
            throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_BINDING_MISMATCH,
                    "CERTIFICATE_ROOT_MISMATCH");
        }
    }

    /**
     * The switch has no default, so adding an enum constant fails compilation until it is given a
     * budget here. The manifest cap is fixed rather than taken from the limits.
     */
    private static long maximumBytes(
            final RoadPlanCommitArtifact kind,
            final RoadPlanBundleVerificationLimits limits) {
        return switch (kind) {
            case MANIFEST -> 64L * 1024L * 1024L;
            case ENGINEERED_GRAPH -> limits.maxEngineeredGraphBytes();
            case ENGINEERING -> limits.maxEngineeringArtifactBytes();
            case NAMES -> limits.maxNamePlanBytes();
            case SIGNS -> limits.maxSignPlanBytes();
            case STRUCTURES -> limits.maxStructureArtifactBytes();
            case JUNCTIONS -> limits.maxJunctionArtifactBytes();
            case ACCESS -> limits.maxAccessArtifactBytes();
            case CHUNK_ARCHIVE -> limits.maxArchiveBytes();
        };
    }

    /**
     * Streams one artifact through SHA-256 in constant memory and returns its bytes only when
     * copyBytes is true, otherwise null. The file's attributes are checked before and after, and
     * the open channel's size is checked at both ends of the read. A replaced, resized, removed or
     * linked file is therefore rejected rather than hashed.
     */
    private static byte[] readAndVerify(
            final RoadPlanCommitArtifact kind,
            final VerifiedRoadPlanCommitCertificate.VerifiedArtifact expected,
            final boolean copyBytes,
            final Counters counters) throws IOException, ReopenRejection {
        final Path path = expected.path();
        counters.certifiedArtifactPathsChecked++;
        // Repeats the absolute, normalized, length and file-name checks at read time, so the path
        // handed to the filesystem always ends in <certified digest>.road-artifact-v1.bin.
        if (!path.isAbsolute() || !path.equals(path.toAbsolutePath().normalize())
                || path.toString().length() > 32767
                || path.getFileName() == null || !path.getFileName().toString().equals(
                expected.sha256() + OBJECT_SUFFIX)) {
            throw reject(RoadPlanBundleReopenFailure.PATH_BUDGET_EXCEEDED,
                    "INVALID_CERTIFIED_ARTIFACT_PATH:" + kind.persistentName());
        }

        final FileIdentity before;
        try {
            // A file missing before the read counts as missing; one that vanishes after this point
            // counts as changed during verification.
            before = fileIdentity(path);
            counters.fileIdentityChecks++;
        } catch (final NoSuchFileException exception) {
            throw reject(RoadPlanBundleReopenFailure.ARTIFACT_MISSING,
                    "CERTIFIED_ARTIFACT_MISSING:" + kind.persistentName());
        }
        if (before.size() != expected.length()) {
            throw reject(RoadPlanBundleReopenFailure.ARTIFACT_LENGTH_MISMATCH,
                    "CERTIFIED_ARTIFACT_LENGTH_MISMATCH:" + kind.persistentName());
        }
        // Still bounds the on-disk size by the kind's hard maximum before any buffer is allocated.
        if (before.size() < 1L || before.size() > kind.hardMaximumBytes()) {
            throw reject(RoadPlanBundleReopenFailure.BUDGET_EXCEEDED,
                    "CERTIFIED_ARTIFACT_SIZE_LIMIT:" + kind.persistentName());
        }

        // Math.toIntExact throws ArithmeticException for a kept artifact longer than
        // Integer.MAX_VALUE instead of truncating the array size.
        final byte[] copy = copyBytes ? new byte[Math.toIntExact(expected.length())] : null;
        final MessageDigest digest = sha256Digest();
        // The buffer never exceeds the file. A 1,000-byte artifact gets a 1,000-byte buffer. A
        // 200,000-byte one gets 65,536 bytes and is read as 65,536, 65,536, 65,536 and 3,392.
        final ByteBuffer buffer = ByteBuffer.allocate(
                (int) Math.min(HASH_BUFFER_BYTES, expected.length()));
        long remaining = expected.length();
        int copied = 0;
        counters.artifactFilesOpened++;
        // NOFOLLOW_LINKS makes the open fail on a symbolic link, so a link swapped in after the
        // attribute check is not followed.
        try (FileChannel channel = FileChannel.open(
                path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // Detects a file resized or replaced between the attribute check and the open.
            if (channel.size() != expected.length()) {
                throw reject(RoadPlanBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "CERTIFIED_ARTIFACT_CHANGED:" + kind.persistentName());
            }
            while (remaining > 0L) {
                buffer.clear();
                // Limiting each read to the remaining certified length means extra bytes appended
                // to the file are never read into the hash.
                buffer.limit((int) Math.min(buffer.capacity(), remaining));
                final int read = channel.read(buffer);
                // A result of -1 (end of file) or 0 before the certified length is reached means
                // the file shrank during the read.
                if (read <= 0) {
                    throw reject(RoadPlanBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                            "TRUNCATED_CERTIFIED_ARTIFACT:" + kind.persistentName());
                }
                buffer.flip();
                // MessageDigest.update(ByteBuffer) moves the given buffer's position to its limit,
                // so a read-only duplicate is hashed and the original stays at position 0 for the
                // copy below.
                digest.update(buffer.asReadOnlyBuffer());
                if (copy != null) {
                    buffer.get(copy, copied, read);
                    copied += read;
                }
                remaining -= read;
                // addExact makes an overflow of the byte counters an ArithmeticException, never a
                // wrapped value.
                counters.artifactBytesRead = Math.addExact(counters.artifactBytesRead, read);
                counters.artifactBytesHashed = Math.addExact(counters.artifactBytesHashed, read);
            }
            // A second size check after reading catches growth or truncation that happened while
            // the bytes were streamed.
            if (channel.size() != expected.length()) {
                throw reject(RoadPlanBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "CERTIFIED_ARTIFACT_CHANGED:" + kind.persistentName());
            }
        } catch (final NoSuchFileException exception) {
            // The attribute check found the file, so its absence at open time means it was removed
            // or renamed in between.
            throw reject(RoadPlanBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "CERTIFIED_ARTIFACT_CHANGED:" + kind.persistentName());
        }
        final FileIdentity after;
        try {
            after = fileIdentity(path);
            counters.fileIdentityChecks++;
        } catch (final NoSuchFileException exception) {
            throw reject(RoadPlanBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "CERTIFIED_ARTIFACT_CHANGED:" + kind.persistentName());
        }
        // The size, creation time, modification time and file key must all be unchanged across the
        // read, otherwise the hashed bytes may not be the file now on disk.
        if (!before.sameFile(after)) {
            throw reject(RoadPlanBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "CERTIFIED_ARTIFACT_CHANGED:" + kind.persistentName());
        }
        counters.artifactsHashed++;
        // HexFormat.of() writes lowercase hex, so only a certified digest in lowercase hex can
        // match.
        if (!HexFormat.of().formatHex(digest.digest()).equals(expected.sha256())) {
            throw reject(RoadPlanBundleReopenFailure.ARTIFACT_DIGEST_MISMATCH,
                    "CERTIFIED_ARTIFACT_DIGEST_MISMATCH:" + kind.persistentName());
        }
        return copy;
    }

    /**
     * Reads attributes without following links and accepts only regular files. The separate
     * Files.isSymbolicLink call repeats the link test on the path itself.
     */
    private static FileIdentity fileIdentity(final Path path)
            throws IOException, ReopenRejection {
        final BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        if (!attributes.isRegularFile() || attributes.isSymbolicLink()
                || attributes.isOther() || Files.isSymbolicLink(path)) {
            throw reject(RoadPlanBundleReopenFailure.UNSAFE_ARTIFACT_FILE,
                    "UNSAFE_CERTIFIED_ARTIFACT_FILE");
        }
        return new FileIdentity(
                attributes.size(),
                attributes.creationTime(),
                attributes.lastModifiedTime(),
                attributes.fileKey());
    }

    /**
     * A snapshot of the attributes compared before and after reading one artifact.
     */
    private record FileIdentity(
            long size, FileTime creationTime, FileTime lastModified, Object fileKey) {
        /**
         * BasicFileAttributes.fileKey may be null on file systems without one, so the keys are
         * compared null-safely and two null keys count as equal.
         */
        private boolean sameFile(final FileIdentity other) {
            return other != null
                    && size == other.size
                    && creationTime.equals(other.creationTime)
                    && lastModified.equals(other.lastModified)
                    && (fileKey == null ? other.fileKey == null : fileKey.equals(other.fileKey));
        }
    }

    /**
     * Only manifests of at least 64 bytes pass. The last 64 bytes are read as ASCII; if they form
     * a SHA-256 string that differs from the certified manifest root, the manifest is rejected. A
     * tail that is not a SHA-256 string is left for the codec to judge.
     */
    private static void requireEmbeddedManifestRoot(
            final byte[] manifestBytes,
            final RoadPlanCommitAddress address) throws ReopenRejection {
        if (manifestBytes == null || manifestBytes.length < MANIFEST_ROOT_BYTES) {
            throw reject(RoadPlanBundleReopenFailure.INVALID_MANIFEST, "INVALID_MANIFEST");
        }
        final String embedded = new String(
                Arrays.copyOfRange(manifestBytes, manifestBytes.length - MANIFEST_ROOT_BYTES,
                        manifestBytes.length),
                StandardCharsets.US_ASCII);
        if (CanonicalSha256.isSha256(embedded)
                && !embedded.equals(address.manifestRootSha256())) {
            throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_MANIFEST_MISMATCH,
                    "CERTIFICATE_MANIFEST_ROOT_MISMATCH");
        }
    }

    /**
     * Binds the decoded manifest to the certificate. The address rebuilt from the manifest and the
     * palette root, chunk-plan root, archive digest and chunk count must all match. So must every
     * artifact digest the manifest names.
     */
    private static void validateManifestBindings(
            final VerifiedRoadPlanCommitCertificate certificate,
            final RoadPlanManifest manifest) throws ReopenRejection {
        if (!RoadPlanCommitAddress.from(manifest).equals(certificate.address())
                || !manifest.materialPaletteRootSha256().equals(
                certificate.materialPaletteRootSha256())
                || !manifest.chunkPlanRootSha256().equals(certificate.chunkPlanRootSha256())
                || !manifest.chunkArchiveSha256().equals(certificate.chunkArchiveSha256())
                || manifest.chunkCount() != certificate.chunkCount()) {
            throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_MANIFEST_MISMATCH,
                    "CERTIFICATE_MANIFEST_BINDING_MISMATCH");
        }
        for (final RoadPlanCommitArtifact kind : RoadPlanCommitArtifact.values()) {
            final String manifestDigest = expectedArtifactSha256(kind, manifest);
            // A null digest, returned only for MANIFEST, skips the comparison for that kind.
            if (manifestDigest != null
                    && !manifestDigest.equals(certificate.artifact(kind).sha256())) {
                throw reject(RoadPlanBundleReopenFailure.CERTIFICATE_MANIFEST_MISMATCH,
                        "CERTIFICATE_MANIFEST_ARTIFACT_MISMATCH:" + kind.persistentName());
            }
        }
    }

    /**
     * Maps each artifact kind to the digest the manifest records for it. The manifest itself has
     * no entry; like maximumBytes, the switch has no default, so every enum constant needs a case.
     */
    private static String expectedArtifactSha256(
            final RoadPlanCommitArtifact kind, final RoadPlanManifest manifest) {
        return switch (kind) {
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
     * All seven preflight fields from the verified bundle must equal the certificate's values; the
     * archive digest and palette root are thereby bound to the preflight as well as to the
     * manifest.
     */
    private static void validatePreflightBindings(
            final VerifiedRoadPlanCommitCertificate certificate,
            final VerifiedChunkArchivePreflight preflight) throws ReopenRejection {
        if (!preflight.rootSha256().equals(certificate.preflightRootSha256())
                || !preflight.limitsRootSha256().equals(certificate.preflightLimitsRootSha256())
                || !preflight.sliceSetRootSha256().equals(certificate.preflightSliceSetRootSha256())
                || !preflight.chunkPlanRootSha256().equals(certificate.chunkPlanRootSha256())
                || !preflight.archiveArtifactSha256().equals(certificate.chunkArchiveSha256())
                || !preflight.materialPaletteRootSha256().equals(
                certificate.materialPaletteRootSha256())
                || preflight.chunkCount() != certificate.chunkCount()) {
            throw reject(RoadPlanBundleReopenFailure.PREFLIGHT_BINDING_MISMATCH,
                    "CERTIFICATE_PREFLIGHT_BINDING_MISMATCH");
        }
    }

    /**
     * An accepted result always has empty detail and NONE for both failure fields.
     */
    private static RoadPlanBundleReopenResult accept(
            final VerifiedRoadPlanBundle bundle, final Counters counters) {
        return new RoadPlanBundleReopenResult(
                Optional.of(bundle),
                RoadPlanBundleReopenFailure.NONE,
                RoadPlanBundleVerificationFailure.NONE,
                "",
                counters.freeze());
    }

    /**
     * The verifier's failure and detail are passed through unchanged, under the reopen failure
     * BUNDLE_VERIFICATION_REJECTED.
     */
    private static RoadPlanBundleReopenResult rejectVerifier(
            final RoadPlanBundleVerificationResult result, final Counters counters) {
        return new RoadPlanBundleReopenResult(
                Optional.empty(),
                RoadPlanBundleReopenFailure.BUNDLE_VERIFICATION_REJECTED,
                result.failure(),
                result.detail(),
                counters.freeze());
    }

    /**
     * Builds a rejected result with NONE as the verifier failure, since the verifier did not
     * reject; the frozen counters record how far the reopen got.
     */
    private static RoadPlanBundleReopenResult reject(
            final RoadPlanBundleReopenFailure failure,
            final String detail,
            final Counters counters) {
        return new RoadPlanBundleReopenResult(
                Optional.empty(),
                failure,
                RoadPlanBundleVerificationFailure.NONE,
                detail,
                counters.freeze());
    }

    /**
     * Returns rather than throws the exception, so callers write throw reject(...) and the
     * compiler sees each rejection as ending the method.
     */
    private static ReopenRejection reject(
            final RoadPlanBundleReopenFailure failure, final String detail) {
        return new ReopenRejection(failure, detail);
    }

    /**
     * Uses the exception's message when it has visible text, otherwise the fixed fallback code, so
     * a detail is never empty or null.
     */
    private static String safeDetail(final Throwable throwable, final String fallback) {
        final String message = throwable.getMessage();
        if (message == null || message.isBlank()) {
            return fallback;
        }
        return message;
    }

    private static MessageDigest sha256Digest() {
        try {
            // SHA-256 is a MessageDigest algorithm that every Java platform must provide, so its
            // absence is treated as an AssertionError, not a reopen failure.
            return MessageDigest.getInstance("SHA-256");
        } catch (final NoSuchAlgorithmException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * A checked signal that carries a reopen failure code with the detail as its message;
     * reopenInternal catches it and turns it into a rejected result.
     */
    private static final class ReopenRejection extends Exception {
        private static final long serialVersionUID = 1L;

        private final RoadPlanBundleReopenFailure failure;

        private ReopenRejection(final RoadPlanBundleReopenFailure failure, final String detail) {
            super(detail);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Mutable progress counters owned by a single reopenInternal call and never shared between
     * calls.
     */
    private static final class Counters {
        private int certifiedArtifactPathsChecked;
        private int artifactFilesOpened;
        private long artifactBytesRead;
        private int artifactsHashed;
        private long artifactBytesHashed;
        private int fileIdentityChecks;
        private int manifestDecodes;
        private int bundleVerifierInvocations;
        private int certificateBindingsValidated;
        private int manifestBindingsValidated;
        private int preflightBindingsValidated;
        /**
         * Stays null until the bundle verifier returns, which freeze turns into an empty Optional.
         */
        private RoadPlanBundleVerificationReceipt bundleVerificationReceipt;

        /**
         * Copies the current counts into an immutable receipt and passes zero for the seven
         * receipt fields this class does not count.
         */
        private RoadPlanBundleReopenReceipt freeze() {
            return new RoadPlanBundleReopenReceipt(
                    certifiedArtifactPathsChecked,
                    artifactFilesOpened,
                    artifactBytesRead,
                    artifactsHashed,
                    artifactBytesHashed,
                    fileIdentityChecks,
                    manifestDecodes,
                    bundleVerifierInvocations,
                    certificateBindingsValidated,
                    manifestBindingsValidated,
                    preflightBindingsValidated,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    0,
                    Optional.ofNullable(bundleVerificationReceipt));
        }
    }
}
