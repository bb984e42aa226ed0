/*
 * Reopens a certified native-evidence generation on top of an already-certified road-plan bundle
 * and returns either the reopened bundle or a typed rejection, each with a receipt of the work
 * done. All public overloads lead into reopenInternal. It first checks that the two certificates
 * name each other, then reopens the base. Next it reads the commit marker, the manifest and six
 * sidecar artifacts under path, symlink, size and SHA-256 checks. The decoded sidecars are bound
 * to the base bundle and to each other, including a full recompilation of the route surface,
 * before a vehicle geometry authorization is issued. One mutable Counters instance per call
 * records progress and is frozen into every result, accepted or rejected.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.alignment.RouteAlignmentCompilationLimits;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentCompilationResult;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentCompiler;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentLimits;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentVerificationResult;
import com.ixnovik.roadnetwork.alignment.RouteAlignmentVerifier;
import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.DecodedRouteSurfaceBundle;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceBundleCodec;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceBundleExpectedRoots;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceCompilationResult;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceCompiler;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightProfileCompiler;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightProfileResult;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleCorridorSetIndex;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleDriveabilitySet;
import com.ixnovik.roadnetwork.materialization.vehicle.DecodedVehicleTurnProfileSet;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorSetIndexCodec;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorSetIndexEntry;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleDriveabilitySetCodec;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleTurnProfileSetCodec;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.structure.physical.DecodedPhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlanIndexCodec;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandCodec;
import com.ixnovik.roadnetwork.structure.physical.evidence.DecodedCompleteNativeEvidenceDemand;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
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
import java.util.HexFormat;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Reopens one already-certified road-plan bundle and one certified native-evidence generation.
 *
 * <p>The base bundle reopen runs first and must succeed before this class reads native sidecars.
 */
public final class NativeEvidenceBundleReopener {
    /**
     * Chunk size for streaming a file into the SHA-256 digest. A file smaller than this gets a
     * buffer of exactly its own length, so a 100-byte marker uses a 100-byte buffer.
     */
    private static final int HASH_BUFFER_BYTES = 65_536;
    /**
     * Directory and suffix names used by validateCertifiedPaths to rebuild where each certified
     * file must sit. The layout is <identity>/commits/<certificate root><COMMIT_SUFFIX> for the
     * marker and <identity>/objects/<first two hex chars>/<artifact sha><OBJECT_SUFFIX> for each
     * artifact.
     */
    private static final String OBJECTS_DIRECTORY = "objects";
    private static final String COMMITS_DIRECTORY = "commits";
    private static final String OBJECT_SUFFIX = ".native-evidence-artifact-v2.bin";
    private static final String COMMIT_SUFFIX = ".native-evidence-commit-v2.bin";

    /** Reopens with the bounded defaults and no fresh structure-connection source. */
    public NativeEvidenceBundleReopenResult reopen(VerifiedRoadPlanCommitCertificate baseCertificate,
                                                   VerifiedNativeEvidenceCommitCertificate nativeCertificate,
                                                   MaterialPaletteSnapshot freshMaterialPalette,
                                                   Collection<VerifiedGatewayPublication> freshGatewayPublications) {
        // Optional.empty() makes reopenInternal call the base reopener overload that takes no
        // structure-connection source.
        return reopenInternal(baseCertificate, nativeCertificate, freshMaterialPalette,
                freshGatewayPublications, Optional.empty(), NativeEvidenceBundleReopenLimits.defaults());
    }

    /** Reopens with explicit bounded limits and no fresh structure-connection source. */
    public NativeEvidenceBundleReopenResult reopen(VerifiedRoadPlanCommitCertificate baseCertificate,
                                                   VerifiedNativeEvidenceCommitCertificate nativeCertificate,
                                                   MaterialPaletteSnapshot freshMaterialPalette,
                                                   Collection<VerifiedGatewayPublication> freshGatewayPublications,
                                                   NativeEvidenceBundleReopenLimits limits) {
        // Identical to the default overload, except that the caller's limits govern both the base
        // reopen and every native-evidence budget and byte ceiling below.
        return reopenInternal(baseCertificate, nativeCertificate, freshMaterialPalette,
                freshGatewayPublications, Optional.empty(), limits);
    }

    /** Reopens with bounded defaults and one caller-supplied connection source for the base bundle. */
    public NativeEvidenceBundleReopenResult reopen(VerifiedRoadPlanCommitCertificate baseCertificate,
                                                   VerifiedNativeEvidenceCommitCertificate nativeCertificate,
                                                   MaterialPaletteSnapshot freshMaterialPalette,
                                                   Collection<VerifiedGatewayPublication> freshGatewayPublications,
                                                   VerifiedStructureConnectionRecords freshStructureConnections) {
        // The explicit null check names the offending parameter in the NullPointerException.
        // Callers without a source must use the overloads that omit this parameter.
        return reopenInternal(baseCertificate, nativeCertificate, freshMaterialPalette,
                freshGatewayPublications, Optional.of(Objects.requireNonNull(
                        freshStructureConnections, "freshStructureConnections")),
                NativeEvidenceBundleReopenLimits.defaults());
    }

    /** Reopens with explicit bounded limits and one caller-supplied connection source. */
    public NativeEvidenceBundleReopenResult reopen(VerifiedRoadPlanCommitCertificate baseCertificate,
                                                   VerifiedNativeEvidenceCommitCertificate nativeCertificate,
                                                   MaterialPaletteSnapshot freshMaterialPalette,
                                                   Collection<VerifiedGatewayPublication> freshGatewayPublications,
                                                   VerifiedStructureConnectionRecords freshStructureConnections,
                                                   NativeEvidenceBundleReopenLimits limits) {
        // Same wrapping as the previous overload, with the caller's limits instead of the
        // defaults.
        return reopenInternal(baseCertificate, nativeCertificate, freshMaterialPalette,
                freshGatewayPublications, Optional.of(Objects.requireNonNull(
                        freshStructureConnections, "freshStructureConnections")), limits);
    }

    /**
     * Runs the whole pipeline in a fixed order. The certificate chain and paths come first, then
     * the base reopen, then the marker, then the manifest, sidecar decoding and semantic binding.
     * Each stage depends on values checked by the one before it. Every failure inside the try
     * becomes a NativeEvidenceBundleReopenResult rather than an exception.
     */
    private NativeEvidenceBundleReopenResult reopenInternal(VerifiedRoadPlanCommitCertificate baseCertificate,
                                                            VerifiedNativeEvidenceCommitCertificate nativeCertificate,
                                                            MaterialPaletteSnapshot freshMaterialPalette,
                                                            Collection<VerifiedGatewayPublication> freshGatewayPublications,
                                                            Optional<VerifiedStructureConnectionRecords> freshConnections,
                                                            NativeEvidenceBundleReopenLimits limits) {
        // These checks sit outside the try block, so a null argument escapes to the caller as a
        // NullPointerException instead of becoming a rejected result.
        Objects.requireNonNull(baseCertificate, "baseCertificate");
        Objects.requireNonNull(nativeCertificate, "nativeCertificate");
        Objects.requireNonNull(freshMaterialPalette, "freshMaterialPalette");
        Objects.requireNonNull(freshGatewayPublications, "freshGatewayPublications");
        Objects.requireNonNull(freshConnections, "freshStructureConnections");
        Objects.requireNonNull(limits, "limits");

        // A fresh Counters object per call. Whatever stage fails, the counts reached so far are
        // frozen into the returned receipt.
        Counters counters = new Counters();
        try {
            // Checks that the two certificates agree and that every certified path has the
            // expected shape, before the base bundle is reopened or any native artifact byte is
            // read.
            validateCertificateChain(baseCertificate, nativeCertificate, limits, counters);
            RoadPlanBundleReopener baseReopener = new RoadPlanBundleReopener();
            // The base reopen is given the caller's base-bundle limits and, when present, the
            // fresh connection source.
            RoadPlanBundleReopenResult baseResult = freshConnections.isPresent()
                    ? baseReopener.reopenForNativeEvidence(baseCertificate, freshMaterialPalette,
                    freshGatewayPublications, freshConnections.orElseThrow(), limits.baseBundleLimits())
                    : baseReopener.reopenForNativeEvidence(baseCertificate, freshMaterialPalette,
                    freshGatewayPublications, limits.baseBundleLimits());
            // The base receipt is stored before acceptance is tested, so a base rejection still
            // reports what the base reopener did.
            counters.baseBundleReceipt = baseResult.receipt();
            // On base rejection no native artifact is read; rejectBase forwards the base failure
            // codes and detail.
            if (!baseResult.accepted()) return rejectBase(baseResult, counters);
            VerifiedRoadPlanBundle bundle = baseResult.bundle().orElseThrow();

            // The marker must be read first because its manifestRootSha256 is the expected root
            // passed to the manifest decoder below.
            NativeEvidenceCommitMarker marker = readAndValidateMarker(
                    nativeCertificate, limits.commitLimits(), counters);
            // The manifest is read against its certified length, byte maximum and artifact SHA-256
            // like any other artifact.
            byte[] manifestBytes = readArtifact(nativeCertificate, NativeEvidenceCommitArtifact.MANIFEST,
                    limits, counters);
            NativeEvidenceBundleManifest manifest;
            try {
                // Decoding also checks the manifest's root and its recorded base identity against
                // the marker and the base certificate. A mismatch surfaces as IOException or
                // IllegalArgumentException and is mapped to INVALID_MANIFEST.
                manifest = NativeEvidenceBundleManifestCodec.decode(manifestBytes,
                        marker.manifestRootSha256(), baseCertificate.address(),
                        baseCertificate.certificateRootSha256(), baseCertificate.markerArtifactSha256(),
                        NativeEvidenceBundleManifestLimits.defaults());
                // Assigned rather than incremented because exactly one manifest is decoded per
                // reopen.
                counters.manifestsDecoded = 1;
            } catch (IOException | IllegalArgumentException ex) {
                throw reject(NativeEvidenceBundleReopenFailure.INVALID_MANIFEST,
                        detail(ex, "INVALID_NATIVE_EVIDENCE_MANIFEST"));
            }
            // The file bytes must equal the canonical encoding of the manifest carried in the
            // certificate, byte for byte. A file that merely decodes to the same content would
            // still be rejected here, and the decoded root must also equal the certificate's
            // manifest root.
            if (!Arrays.equals(manifestBytes, NativeEvidenceBundleManifestCodec.encode(nativeCertificate.manifest()))
                    || !manifest.rootSha256().equals(nativeCertificate.manifestRootSha256())) {
                throw reject(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                        "NATIVE_CERTIFICATE_MANIFEST_MISMATCH");
            }

            // Sidecars are decoded with the manifest's content roots. The semantic pass then
            // returns the route surface plan it recompiled, which the authorization below needs.
            DecodedSidecars sidecars = decodeSidecars(nativeCertificate, manifest, bundle, limits, counters);
            CompiledRouteSurfacePlan routeSurfacePlan = validateSemanticBindings(
                    bundle, sidecars, limits, counters);
            // The authorization is built with the private VEHICLE_GEOMETRY_ISSUE token. Other code
            // cannot supply an equivalent proof without an instance of that type.
            Optional<NativeVehicleGeometryAuthorization> geometryAuthorization = Optional.of(
                    new NativeVehicleGeometryAuthorization(
                            bundle, nativeCertificate.certificateRootSha256(),
                            sidecars.surface, routeSurfacePlan, sidecars.physical,
                            sidecars.corridors, sidecars.turns,
                            sidecars.driveability, VEHICLE_GEOMETRY_ISSUE));
            // The route surface length comes from the certificate entry; readStableFile already
            // confirmed it matches the file on disk.
            ReopenedNativeEvidenceBundle reopened = new ReopenedNativeEvidenceBundle(
                    bundle,
                    nativeCertificate.address(),
                    nativeCertificate.certificateRootSha256(),
                    nativeCertificate.artifact(NativeEvidenceCommitArtifact.ROUTE_SURFACE_BUNDLE).length(),
                    sidecars.surface, sidecars.physical, sidecars.corridors, sidecars.turns,
                    sidecars.driveability, sidecars.completeDemand,
                    geometryAuthorization);
            // accept freezes the counters, so the receipt of an accepted result reflects every
            // check performed.
            return accept(reopened, counters);
        } catch (ReopenRejection failure) {
            return rejectResult(failure.failure, failure.getMessage(), counters);
        } catch (NoSuchFileException ex) {
            return rejectResult(NativeEvidenceBundleReopenFailure.ARTIFACT_MISSING,
                    "NATIVE_EVIDENCE_ARTIFACT_MISSING", counters);
        } catch (IOException ex) {
            return rejectResult(NativeEvidenceBundleReopenFailure.REOPEN_IO_FAILURE,
                    detail(ex, "NATIVE_EVIDENCE_BUNDLE_REOPEN_IO_FAILURE"), counters);
        } catch (IllegalArgumentException | IllegalStateException | ArithmeticException ex) {
            return rejectResult(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                    detail(ex, "INVALID_NATIVE_EVIDENCE_CERTIFICATE"), counters);
        }
    }

    /**
     * Checks that the native certificate and the base certificate name each other, that the
     * artifact table holds exactly one well-formed entry per artifact kind within budget, and that
     * every certified path is laid out correctly.
     */
    private static void validateCertificateChain(VerifiedRoadPlanCommitCertificate base,
                                                 VerifiedNativeEvidenceCommitCertificate certificate,
                                                 NativeEvidenceBundleReopenLimits limits, Counters counters)
            throws IOException, ReopenRejection {
        // Both certificates must be format version 1. The native certificate's three base fields,
        // and the base identity recorded in its manifest, must all equal the base certificate's
        // address, root and marker hash.
        if (base.formatVersion() != 1 || certificate.formatVersion() != 1
                || !certificate.baseAddress().equals(base.address())
                || !certificate.baseCertificateRootSha256().equals(base.certificateRootSha256())
                || !certificate.baseMarkerArtifactSha256().equals(base.markerArtifactSha256())
                || !certificate.manifest().matchesBaseIdentity(
                base.address(), base.certificateRootSha256(), base.markerArtifactSha256())) {
            throw reject(NativeEvidenceBundleReopenFailure.BASE_CERTIFICATE_MISMATCH,
                    "NATIVE_EVIDENCE_BASE_CERTIFICATE_MISMATCH");
        }
        Map<NativeEvidenceCommitArtifact, VerifiedNativeEvidenceCommitCertificate.VerifiedArtifact> artifacts =
                certificate.artifacts();
        // The size must equal the number of artifact kinds and stay within the configured maximum.
        // Together with the per-kind lookups below, this means the map holds exactly one entry per
        // kind.
        if (artifacts.size() != NativeEvidenceCommitArtifact.values().length
                || artifacts.size() > limits.commitLimits().maxArtifacts()) {
            throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_SET_MISMATCH,
                    "NATIVE_EVIDENCE_CERTIFICATE_ARTIFACT_SET_MISMATCH");
        }
        // Running sum of certified artifact lengths, compared against the total byte budget after
        // the loop.
        long totalBytes = 0L;
        for (NativeEvidenceCommitArtifact kind : NativeEvidenceCommitArtifact.values()) {
            VerifiedNativeEvidenceCommitCertificate.VerifiedArtifact artifact = artifacts.get(kind);
            // Each entry must be present, and its recorded kind and persistent name must agree
            // with the key it is stored under.
            if (artifact == null || artifact.kind() != kind || !kind.persistentName().equals(artifact.name())) {
                throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_SET_MISMATCH,
                        "NATIVE_EVIDENCE_CERTIFICATE_ARTIFACT_SET_MISMATCH");
            }
            // The certified per-artifact format version must equal the fixed table in
            // formatVersion.
            if (artifact.artifactFormatVersion() != formatVersion(kind)) {
                throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_FORMAT_MISMATCH,
                        "NATIVE_EVIDENCE_ARTIFACT_FORMAT_MISMATCH:" + kind.persistentName());
            }
            // The manifest entry binds to the certificate's manifest root. Each sidecar instead
            // binds through the manifest's per-role binding, which must repeat the certificate's
            // version, content root, artifact hash and length exactly.
            if (kind == NativeEvidenceCommitArtifact.MANIFEST) {
                if (!artifact.contentRootSha256().equals(certificate.manifestRootSha256())) {
                    throw reject(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                            "NATIVE_EVIDENCE_MANIFEST_CONTENT_ROOT_MISMATCH");
                }
            } else {
                // Each non-manifest kind maps to a manifest role used to look up its binding.
                NativeEvidenceBundleArtifact role = kind.sidecarRole().orElseThrow();
                NativeEvidenceBundleManifest.ArtifactBinding binding = certificate.manifest().artifact(role);
                if (binding == null
                        || binding.artifactFormatVersion() != artifact.artifactFormatVersion()
                        || !binding.contentRootSha256().equals(artifact.contentRootSha256())
                        || !binding.artifactSha256().equals(artifact.artifactSha256())
                        || binding.length() != artifact.length()) {
                    throw reject(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                            "NATIVE_EVIDENCE_ROLE_BINDING_MISMATCH:" + kind.persistentName());
                }
            }
            // Rejects zero-length artifacts and any length above the same per-kind maximum that
            // readStableFile later enforces on the actual file.
            if (artifact.length() < 1L || artifact.length() > artifactReadMaximum(kind, limits)) {
                throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                        "NATIVE_EVIDENCE_ARTIFACT_HARD_LIMIT:" + kind.persistentName());
            }
            // addExact throws ArithmeticException on overflow, which reopenInternal turns into a
            // binding-mismatch rejection.
            totalBytes = Math.addExact(totalBytes, artifact.length());
        }
        // The total budget is applied after all per-kind checks, so a single oversized artifact
        // reports the per-kind hard limit first.
        if (totalBytes > limits.commitLimits().maxTotalArtifactBytes()) {
            throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_TOTAL_ARTIFACT_BYTE_BUDGET_EXCEEDED");
        }
        // Path checks come last and only inspect path strings and ancestor directories; the
        // artifact files themselves are not opened here.
        validateCertifiedPaths(certificate, limits.commitLimits(), counters);
        counters.semanticBindingPasses++;
    }

    /**
     * Expected format version per artifact kind. The switch has no default, so adding a kind to
     * the enum fails compilation until it is given a version here.
     */
    private static int formatVersion(NativeEvidenceCommitArtifact kind) {
        return switch (kind) {
            case MANIFEST -> 2;
            case ROUTE_SURFACE_BUNDLE -> 1;
            case PHYSICAL_STRUCTURE_PLAN_INDEX -> 2;
            case VEHICLE_CORRIDOR_SET_INDEX -> 1;
            case VEHICLE_TURN_PROFILE_SET -> 1;
            case VEHICLE_DRIVEABILITY_SET -> 1;
            case COMPLETE_NATIVE_EVIDENCE_DEMAND -> 1;
        };
    }

    /**
     * Rebuilds the only acceptable location of the marker and of each artifact from the certified
     * hashes and address, and requires the certified paths to equal them. For example, the marker
     * must be <identity>/commits/<certificate root>.native-evidence-commit-v2.bin, where the
     * identity directory name equals address().identityDigest().
     */
    private static void validateCertifiedPaths(VerifiedNativeEvidenceCommitCertificate certificate,
                                               NativeEvidenceCommitVerificationLimits limits, Counters counters)
            throws IOException, ReopenRejection {
        // The marker path must be absolute and normalized, and its ancestors must be real
        // directories, before its name components are compared.
        Path marker = checkedAbsolutePath(certificate.markerPath(), limits, counters);
        requireSafeAncestors(marker);
        // The null guards handle paths too short to have a commits directory and an identity
        // directory above the marker file; such paths fall into the rejection below.
        Path commitsDirectory = marker.getParent();
        Path identityDirectory = commitsDirectory == null ? null : commitsDirectory.getParent();
        if (marker.getFileName() == null
                || !marker.getFileName().toString().equals(
                certificate.certificateRootSha256() + COMMIT_SUFFIX)
                || commitsDirectory == null
                || commitsDirectory.getFileName() == null
                || !COMMITS_DIRECTORY.equals(commitsDirectory.getFileName().toString())
                || identityDirectory == null
                || identityDirectory.getFileName() == null
                || !certificate.address().identityDigest().equals(identityDirectory.getFileName().toString())) {
            throw reject(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                    "INVALID_NATIVE_EVIDENCE_MARKER_PATH");
        }
        // The objects directory is a sibling of commits under the same identity directory.
        Path objectsDirectory = identityDirectory.resolve(OBJECTS_DIRECTORY)
                .normalize();
        // Every kind is checked, including the manifest, so no certified file can live outside the
        // content-addressed objects tree.
        for (NativeEvidenceCommitArtifact kind : NativeEvidenceCommitArtifact.values()) {
            VerifiedNativeEvidenceCommitCertificate.VerifiedArtifact artifact = certificate.artifact(kind);
            Path artifactPath = checkedAbsolutePath(artifact.path(), limits, counters);
            requireSafeAncestors(artifactPath);
            // The artifact hash fixes its location. For a hash beginning "ab", the file must be
            // objects/ab/<full hash>.native-evidence-artifact-v2.bin under the identity directory.
            Path expected = objectsDirectory
                    .resolve(artifact.artifactSha256().substring(0, 2))
                    .resolve(artifact.artifactSha256() + OBJECT_SUFFIX)
                    .normalize();
            // Exact equality with the rebuilt path is required, plus containment under the
            // identity directory.
            if (!artifactPath.equals(expected) || !artifactPath.startsWith(identityDirectory)) {
                throw reject(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                        "NATIVE_EVIDENCE_ARTIFACT_PATH_MISMATCH:" + kind.persistentName());
            }
        }
    }

    /**
     * Accepts only absolute, already-normalized paths within the configured character budget. A
     * path such as /srv/a/../b is rejected because it differs from its normalized form /srv/b.
     * Each call is counted, including calls that reject.
     */
    private static Path checkedAbsolutePath(Path path, NativeEvidenceCommitVerificationLimits limits,
                                            Counters counters) throws ReopenRejection {
        Path checked = Objects.requireNonNull(path, "path");
        counters.certifiedPathsChecked++;
        if (!checked.isAbsolute() || !checked.equals(checked.toAbsolutePath().normalize())
                || checked.toString().length() > limits.maxPathCharacters()) {
            throw reject(NativeEvidenceBundleReopenFailure.PATH_BUDGET_EXCEEDED,
                    "INVALID_NATIVE_EVIDENCE_CERTIFIED_PATH");
        }
        return checked;
    }

    private static NativeEvidenceCommitMarker readAndValidateMarker(
            VerifiedNativeEvidenceCommitCertificate certificate, NativeEvidenceCommitVerificationLimits limits,
            Counters counters) throws IOException, ReopenRejection {
        // The marker has no certified length, so expectedSize is null and only the marker byte
        // ceiling and its certified SHA-256 constrain it. A missing marker file is reported as
        // MARKER_MISSING.
        byte[] bytes = readStableFile(certificate.markerPath(), null, limits.maxMarkerBytes(),
                certificate.markerArtifactSha256(), NativeEvidenceBundleReopenFailure.MARKER_MISSING, counters);
        NativeEvidenceCommitMarker marker;
        try {
            // Decoder errors of either type become INVALID_MARKER, keeping the decoder's message
            // when it has one.
            marker = NativeEvidenceCommitMarkerCodec.decode(bytes);
        } catch (IOException | IllegalArgumentException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.INVALID_MARKER,
                    detail(ex, "INVALID_NATIVE_EVIDENCE_COMMIT_MARKER"));
        }
        // The address recomputed from the marker's own contents, and every root and base field it
        // records, must equal the certificate. A marker cannot be reused under a different
        // certificate.
        if (!NativeEvidenceCommitAddress.from(marker).equals(certificate.address())
                || !marker.certificateRootSha256().equals(certificate.certificateRootSha256())
                || !marker.baseAddress().equals(certificate.baseAddress())
                || !marker.baseCertificateRootSha256().equals(certificate.baseCertificateRootSha256())
                || !marker.baseMarkerArtifactSha256().equals(certificate.baseMarkerArtifactSha256())
                || !marker.manifestRootSha256().equals(certificate.manifestRootSha256())) {
            throw reject(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                    "NATIVE_EVIDENCE_MARKER_ADDRESS_MISMATCH");
        }
        // Each artifact kind must have a binding in the marker that repeats the certificate's
        // format version, content root, artifact hash and length.
        for (NativeEvidenceCommitArtifact kind : NativeEvidenceCommitArtifact.values()) {
            NativeEvidenceCommitMarker.ArtifactBinding binding = marker.artifacts().get(kind);
            VerifiedNativeEvidenceCommitCertificate.VerifiedArtifact artifact = certificate.artifact(kind);
            if (binding == null
                    || binding.artifactFormatVersion() != artifact.artifactFormatVersion()
                    || !binding.contentRootSha256().equals(artifact.contentRootSha256())
                    || !binding.artifactSha256().equals(artifact.artifactSha256())
                    || binding.length() != artifact.length()) {
                throw reject(NativeEvidenceBundleReopenFailure.NATIVE_CERTIFICATE_BINDING_MISMATCH,
                        "NATIVE_EVIDENCE_MARKER_ARTIFACT_MISMATCH:" + kind.persistentName());
            }
        }
        return marker;
    }

    /**
     * Reads one certified artifact at its certified path, length and hash. A missing manifest file
     * is reported distinctly from a missing sidecar.
     */
    private static byte[] readArtifact(VerifiedNativeEvidenceCommitCertificate certificate,
                                       NativeEvidenceCommitArtifact kind,
                                       NativeEvidenceBundleReopenLimits limits, Counters counters)
            throws IOException, ReopenRejection {
        VerifiedNativeEvidenceCommitCertificate.VerifiedArtifact artifact = certificate.artifact(kind);
        return readStableFile(artifact.path(), artifact.length(), artifactReadMaximum(kind, limits),
                artifact.artifactSha256(), kind == NativeEvidenceCommitArtifact.MANIFEST
                ? NativeEvidenceBundleReopenFailure.MANIFEST_MISSING
                : NativeEvidenceBundleReopenFailure.ARTIFACT_MISSING, counters);
    }

    /**
     * Per-kind byte ceiling. The manifest uses the commit limit, the route surface bundle uses the
     * smaller of its hard maximum and the surface limit, and every other kind uses its own hard
     * maximum.
     */
    private static long artifactReadMaximum(NativeEvidenceCommitArtifact kind,
                                            NativeEvidenceBundleReopenLimits limits) {
        return switch (kind) {
            case MANIFEST -> limits.commitLimits().maxManifestBytes();
            case ROUTE_SURFACE_BUNDLE -> Math.min(kind.hardMaximumBytes(),
                    limits.routeSurfaceLimits().maxBytes());
            default -> kind.hardMaximumBytes();
        };
    }

    /**
     * Reads a whole file into memory while hashing it and rejects any sign that it changed during
     * the read. The steps are: ancestor check, identity snapshot, size checks, a no-follow open, a
     * bounded read loop, a second ancestor check, a second identity snapshot and a final digest
     * comparison.
     */
    private static byte[] readStableFile(Path path, Long expectedSize, long hardMaximum,
                                         String expectedSha256,
                                         NativeEvidenceBundleReopenFailure missing,
                                         Counters counters) throws IOException, ReopenRejection {
        // Ancestors are checked before the first stat, so a symlinked directory on the way is
        // rejected before the file is touched.
        requireSafeAncestors(path);
        FileIdentity before;
        try {
            before = fileIdentity(path);
            counters.fileIdentityChecks++;
        } catch (NoSuchFileException ex) {
            throw reject(missing, "NATIVE_EVIDENCE_CERTIFIED_FILE_MISSING");
        }
        // When a certified length exists, the on-disk size must match it before any bytes are
        // allocated.
        if (expectedSize != null && before.size != expectedSize) {
            throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_LENGTH_MISMATCH,
                    "NATIVE_EVIDENCE_ARTIFACT_LENGTH_MISMATCH");
        }
        // Integer.MAX_VALUE is a further bound because the whole file is returned as a single byte
        // array.
        if (before.size < 1L || before.size > hardMaximum || before.size > Integer.MAX_VALUE) {
            throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_BYTE_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_ARTIFACT_BYTE_BUDGET_EXCEEDED");
        }
        byte[] bytes = new byte[Math.toIntExact(before.size)];
        MessageDigest digest = sha256Digest();
        counters.filesOpened++;
        // NOFOLLOW_LINKS makes the open fail rather than follow a symlink placed at the final path
        // component after the identity check.
        try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            // A size different from the earlier snapshot means the file was replaced or resized
            // between stat and open.
            if (channel.size() != before.size) {
                throw reject(NativeEvidenceBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "NATIVE_EVIDENCE_FILE_CHANGED");
            }
            // Worked example: a 150,000-byte file gets a 65,536-byte buffer and is read as 65,536,
            // 65,536 and then 18,928 bytes.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(HASH_BUFFER_BYTES, before.size));
            for (int offset = 0; offset < bytes.length;) {
                buffer.clear();
                // The limit is capped at the bytes still expected, so a file that grew during
                // reading cannot overflow the array. Growth is then caught by the size checks.
                int limit = Math.min(buffer.capacity(), bytes.length - offset);
                buffer.limit(limit);
                int read = channel.read(buffer);
                // A read of -1 or 0 before the expected length is reached means the file ended
                // early, so it is treated as changed.
                if (read <= 0) {
                    throw reject(NativeEvidenceBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                            "TRUNCATED_NATIVE_EVIDENCE_FILE");
                }
                buffer.flip();
                // The digest consumes a read-only duplicate with its own position. The original
                // buffer stays at position 0 for the copy into the array on the next line.
                digest.update(buffer.asReadOnlyBuffer());
                buffer.get(bytes, offset, read);
                offset += read;
            }
            // Checked again after reading, because a resize during the loop might not show up as a
            // short read.
            if (channel.size() != before.size) {
                throw reject(NativeEvidenceBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                        "NATIVE_EVIDENCE_FILE_CHANGED");
            }
        } catch (NoSuchFileException ex) {
            throw reject(missing, "NATIVE_EVIDENCE_CERTIFIED_FILE_MISSING");
        }
        // Ancestors are checked again after reading, so a directory swapped for a link while the
        // file was open is rejected.
        requireSafeAncestors(path);
        // Here a missing file means it was deleted after being read, so it is reported as changed
        // rather than missing.
        FileIdentity after;
        try {
            after = fileIdentity(path);
            counters.fileIdentityChecks++;
        } catch (NoSuchFileException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "NATIVE_EVIDENCE_FILE_CHANGED");
        }
        // Size, creation time, modification time and file key must all match the first snapshot.
        // Otherwise the bytes may belong to a different file version.
        if (!before.sameFile(after)) {
            throw reject(NativeEvidenceBundleReopenFailure.FILE_CHANGED_DURING_VERIFICATION,
                    "NATIVE_EVIDENCE_FILE_CHANGED");
        }
        // Byte and hash counters advance only after the identity checks pass, but before the
        // digest comparison. A digest mismatch therefore still shows the bytes that were hashed.
        counters.bytesRead = Math.addExact(counters.bytesRead, bytes.length);
        counters.artifactsHashed++;
        counters.bytesHashed = Math.addExact(counters.bytesHashed, bytes.length);
        // HexFormat.of() produces lowercase hex, so the certified hash must be lowercase to
        // compare equal.
        if (!HexFormat.of().formatHex(digest.digest()).equals(expectedSha256)) {
            throw reject(NativeEvidenceBundleReopenFailure.ARTIFACT_DIGEST_MISMATCH,
                    "NATIVE_EVIDENCE_ARTIFACT_DIGEST_MISMATCH");
        }
        return bytes;
    }

    /**
     * Stats the path without following links and accepts only a regular file. Its size, timestamps
     * and file key form the snapshot compared by sameFile.
     */
    private static FileIdentity fileIdentity(Path path) throws IOException, ReopenRejection {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (Files.isSymbolicLink(path) || attributes.isSymbolicLink() || attributes.isDirectory()
                || attributes.isOther() || !attributes.isRegularFile()) {
            throw reject(NativeEvidenceBundleReopenFailure.UNSAFE_ARTIFACT_FILE,
                    "UNSAFE_NATIVE_EVIDENCE_ARTIFACT_FILE");
        }
        return new FileIdentity(attributes.size(), attributes.creationTime(),
                attributes.lastModifiedTime(), attributes.fileKey());
    }

    /**
     * Walks from the filesystem root down to the file's parent and requires each step to be a real
     * directory. For /a/b/c/file, it checks /, /a, /a/b and /a/b/c. A relative path has no root,
     * and a bare root has no parent, so both are rejected.
     */
    private static void requireSafeAncestors(Path path) throws IOException, ReopenRejection {
        Path parent = path.getParent();
        Path root = path.getRoot();
        if (parent == null || root == null) {
            throw reject(NativeEvidenceBundleReopenFailure.UNSAFE_ARTIFACT_FILE,
                    "UNSAFE_NATIVE_EVIDENCE_ARTIFACT_ANCESTOR");
        }
        requireSafeDirectory(root);
        Path current = root;
        // Relativizing the parent against the root yields the name elements in order, which are
        // re-resolved one at a time so each prefix is checked.
        for (Path element : root.relativize(parent)) {
            current = current.resolve(element);
            requireSafeDirectory(current);
        }
    }

    /**
     * Stats one ancestor without following links. Anything that is a link, not a directory, or a
     * special file is rejected.
     */
    private static void requireSafeDirectory(Path path) throws IOException, ReopenRejection {
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS);
        if (Files.isSymbolicLink(path) || attributes.isSymbolicLink()
                || !attributes.isDirectory() || attributes.isOther()) {
            throw reject(NativeEvidenceBundleReopenFailure.UNSAFE_ARTIFACT_FILE,
                    "UNSAFE_NATIVE_EVIDENCE_ARTIFACT_ANCESTOR");
        }
    }

    /**
     * Reads and decodes the six sidecars in an order driven by their dependencies. The turn
     * profile receipt supplies expected roots for the corridor, physical and surface decoders, and
     * the corridor index supplies the alignment and height roots for the surface decoder. Each
     * decoder failure maps to its own failure code.
     */
    private static DecodedSidecars decodeSidecars(VerifiedNativeEvidenceCommitCertificate certificate,
                                                  NativeEvidenceBundleManifest manifest,
                                                  VerifiedRoadPlanBundle bundle,
                                                  NativeEvidenceBundleReopenLimits limits, Counters counters)
            throws IOException, ReopenRejection {
        byte[] turnBytes = readArtifact(certificate, NativeEvidenceCommitArtifact.VEHICLE_TURN_PROFILE_SET,
                limits, counters);
        DecodedVehicleTurnProfileSet turns;
        try {
            // Turn profiles are decoded first, checked against their certified artifact hash and
            // the manifest's content root. Their receipt is trusted below only because this decode
            // succeeded.
            turns = VehicleTurnProfileSetCodec.decode(turnBytes,
                    certificate.artifact(NativeEvidenceCommitArtifact.VEHICLE_TURN_PROFILE_SET).artifactSha256(),
                    manifest.artifact(NativeEvidenceBundleArtifact.VEHICLE_TURN_PROFILE_SET).contentRootSha256());
            counters.sidecarsDecoded++;
        } catch (IOException | IllegalArgumentException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.TURN_PROFILE_DECODE_REJECTED,
                    detail(ex, "INVALID_VEHICLE_TURN_PROFILE_SET"));
        }

        byte[] driveBytes = readArtifact(certificate, NativeEvidenceCommitArtifact.VEHICLE_DRIVEABILITY_SET,
                limits, counters);
        DecodedVehicleDriveabilitySet driveability;
        try {
            // Driveability is checked here only against its own hash and root; its cross-bindings
            // are tested later in validateDriveabilityBindings.
            driveability = VehicleDriveabilitySetCodec.decode(driveBytes,
                    certificate.artifact(NativeEvidenceCommitArtifact.VEHICLE_DRIVEABILITY_SET).artifactSha256(),
                    manifest.artifact(NativeEvidenceBundleArtifact.VEHICLE_DRIVEABILITY_SET).contentRootSha256());
            counters.sidecarsDecoded++;
        } catch (IOException | IllegalArgumentException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.DRIVEABILITY_DECODE_REJECTED,
                    detail(ex, "INVALID_VEHICLE_DRIVEABILITY_SET"));
        }

        byte[] corridorBytes = readArtifact(certificate,
                NativeEvidenceCommitArtifact.VEHICLE_CORRIDOR_SET_INDEX, limits, counters);
        DecodedVehicleCorridorSetIndex corridors;
        try {
            // The corridor index must also match the corridor set root that the turn profile
            // receipt recorded.
            corridors = VehicleCorridorSetIndexCodec.decode(corridorBytes,
                    certificate.artifact(NativeEvidenceCommitArtifact.VEHICLE_CORRIDOR_SET_INDEX).artifactSha256(),
                    manifest.artifact(NativeEvidenceBundleArtifact.VEHICLE_CORRIDOR_SET_INDEX).contentRootSha256(),
                    turns.receipt().corridorSetRootSha256());
            counters.sidecarsDecoded++;
        } catch (IOException | IllegalArgumentException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.CORRIDOR_SET_DECODE_REJECTED,
                    detail(ex, "INVALID_VEHICLE_CORRIDOR_SET_INDEX"));
        }

        byte[] physicalBytes = readArtifact(certificate,
                NativeEvidenceCommitArtifact.PHYSICAL_STRUCTURE_PLAN_INDEX, limits, counters);
        DecodedPhysicalStructurePlanIndex physical;
        try {
            // The physical plan must match the physical plan root from the turn profile receipt.
            physical = PhysicalStructurePlanIndexCodec.decode(physicalBytes,
                    certificate.artifact(NativeEvidenceCommitArtifact.PHYSICAL_STRUCTURE_PLAN_INDEX).artifactSha256(),
                    manifest.artifact(NativeEvidenceBundleArtifact.PHYSICAL_STRUCTURE_PLAN_INDEX).contentRootSha256(),
                    turns.receipt().physicalPlanRootSha256());
            counters.sidecarsDecoded++;
        } catch (IOException | IllegalArgumentException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.PHYSICAL_PLAN_DECODE_REJECTED,
                    detail(ex, "INVALID_PHYSICAL_STRUCTURE_PLAN_INDEX"));
        }

        byte[] surfaceBytes = readArtifact(certificate, NativeEvidenceCommitArtifact.ROUTE_SURFACE_BUNDLE,
                limits, counters);
        DecodedRouteSurfaceBundle surface;
        try {
            // The surface bundle's expected roots come from four sources: the manifest, the turn
            // receipt, the corridor index and the base bundle manifest. It is decoded last among
            // the route sidecars for that reason.
            RouteSurfaceBundleExpectedRoots roots = new RouteSurfaceBundleExpectedRoots(
                    manifest.artifact(NativeEvidenceBundleArtifact.ROUTE_SURFACE_BUNDLE).contentRootSha256(),
                    turns.receipt().surfacePlanRootSha256(),
                    corridors.heightProfileRootSha256(),
                    bundle.manifest().engineeredGraphRootSha256(),
                    bundle.manifest().engineeringRootSha256(),
                    corridors.alignmentRootSha256());
            surface = RouteSurfaceBundleCodec.decode(surfaceBytes,
                    certificate.artifact(NativeEvidenceCommitArtifact.ROUTE_SURFACE_BUNDLE).artifactSha256(),
                    roots, limits.routeSurfaceLimits());
            counters.sidecarsDecoded++;
        } catch (IOException | IllegalArgumentException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.ROUTE_SURFACE_DECODE_REJECTED,
                    detail(ex, "INVALID_ROUTE_SURFACE_BUNDLE"));
        }

        byte[] demandBytes = readArtifact(certificate,
                NativeEvidenceCommitArtifact.COMPLETE_NATIVE_EVIDENCE_DEMAND, limits, counters);
        DecodedCompleteNativeEvidenceDemand demand;
        try {
            // This decoder receives no expected values, so its reported artifact hash and root are
            // compared here. Throwing IOException inside the try routes a mismatch through the
            // same rejection as a decode error.
            demand = CompleteNativeEvidenceDemandCodec.decode(demandBytes);
            if (!demand.artifactSha256().equals(certificate.artifact(
                    NativeEvidenceCommitArtifact.COMPLETE_NATIVE_EVIDENCE_DEMAND).artifactSha256())
                    || !demand.rootSha256().equals(manifest.artifact(
                    NativeEvidenceBundleArtifact.COMPLETE_NATIVE_EVIDENCE_DEMAND).contentRootSha256())) {
                throw new IOException("COMPLETE_NATIVE_EXPECTED_ROOT_MISMATCH");
            }
            counters.sidecarsDecoded++;
        } catch (IOException | IllegalArgumentException ex) {
            throw reject(NativeEvidenceBundleReopenFailure.COMPLETE_DEMAND_DECODE_REJECTED,
                    detail(ex, "INVALID_COMPLETE_NATIVE_EVIDENCE_DEMAND"));
        }
        return new DecodedSidecars(surface, physical, corridors, turns, driveability, demand);
    }

    /**
     * Applies budgets first. It then binds each sidecar to the base bundle and to the others, in
     * this order: surface, recompiled surface, physical plan, corridors and turns, driveability,
     * and demand. It returns the recompiled surface plan. Each pass that completes increments
     * semanticBindingPasses.
     */
    private static CompiledRouteSurfacePlan validateSemanticBindings(
            VerifiedRoadPlanBundle bundle, DecodedSidecars sidecars, NativeEvidenceBundleReopenLimits limits,
            Counters counters) throws ReopenRejection {
        // Budgets run before any recompilation, so oversized inputs are rejected before the
        // expensive alignment, height and surface compilers start.
        requireSemanticBudgets(bundle, sidecars, limits, counters);
        RoadPlanManifest base = bundle.manifest();
        String dimension = base.dimension();
        DecodedRouteSurfaceBundle surface = sidecars.surface;
        // The surface must name the base graph and engineering roots, and every station and chunk
        // must lie in the base dimension.
        if (!surface.graphRootSha256().equals(base.engineeredGraphRootSha256())
                || !surface.engineeringRootSha256().equals(base.engineeringRootSha256())
                || surface.routes().stream().flatMap(route -> route.stations().stream())
                .anyMatch(station -> !dimension.equals(station.alignmentPosition().dimension()))
                || surface.chunks().stream().anyMatch(chunk -> !dimension.equals(chunk.dimension()))) {
            throw reject(NativeEvidenceBundleReopenFailure.BASE_SEMANTIC_BINDING_MISMATCH,
                    "ROUTE_SURFACE_BASE_BINDING_MISMATCH");
        }
        // Engineered routes keyed by edge id, so each decoded surface route can be matched to the
        // route it was built from.
        TreeMap<String, EngineeredRoute> routeById = new TreeMap<>();
        for (EngineeredRoute route : bundle.engineeredNetwork().routes()) routeById.put(route.edgeId(), route);
        Set<String> decodedRouteIds = surface.routes().stream()
                .map(DecodedRouteSurfaceBundle.RouteHeightData::routeId)
                .collect(java.util.stream.Collectors.toUnmodifiableSet());
        // The surface must cover exactly the engineered routes: none missing and none extra.
        if (!decodedRouteIds.equals(routeById.keySet())) {
            throw reject(NativeEvidenceBundleReopenFailure.ROUTE_SET_BINDING_MISMATCH,
                    "ROUTE_SURFACE_ENGINEERED_ROUTE_SET_MISMATCH");
        }
        for (DecodedRouteSurfaceBundle.RouteHeightData route : surface.routes()) {
            EngineeredRoute engineered = routeById.get(route.routeId());
            // Stations are sampled at each whole block including both ends, so a route 12 blocks
            // long must have 13 stations. Its segment count must equal the engineered segment list
            // size.
            long expectedStations = Math.addExact(engineered.actualLengthBlocks(), 1L);
            if (route.segmentCount() != engineered.segments().size()
                    || route.stations().size() != expectedStations) {
                throw reject(NativeEvidenceBundleReopenFailure.ROUTE_SET_BINDING_MISMATCH,
                        "ROUTE_SURFACE_ENGINEERED_ROUTE_COUNT_MISMATCH:" + route.routeId());
            }
        }
        // Recompiles alignment, height profile and surface from the base network and requires
        // identical roots and receipts.
        CompiledRouteSurfacePlan surfacePlan =
                validateSurfaceVehicleClassifications(bundle, surface, routeById);
        counters.semanticBindingPasses++;

        DecodedPhysicalStructurePlanIndex physical = sidecars.physical;
        // The physical plan must carry the base revision and the structure geometry revision. Its
        // roots must match the surface and structure geometry roots, and every entry must lie in
        // the base dimension.
        if (physical.routeRevision() != base.revision()
                || physical.routeRevision() != bundle.structureRouteGeometry().routeRevision()
                || !physical.graphRootSha256().equals(surface.graphRootSha256())
                || !physical.engineeringRootSha256().equals(surface.engineeringRootSha256())
                || !physical.routeSurfaceRootSha256().equals(surface.surfacePlanRootSha256())
                || !physical.routeHeightProfileRootSha256().equals(surface.heightProfileRootSha256())
                || !physical.geometryPolicyRootSha256().equals(surface.geometryPolicyRootSha256())
                || !physical.geometryBindingRootSha256().equals(bundle.structureRouteGeometry().bindingRootSha256())
                || !physical.manifestSetRootSha256().equals(bundle.structureRouteGeometry().manifestSetRootSha256())
                || physical.entries().stream().anyMatch(entry -> !dimension.equals(entry.dimension()))) {
            throw reject(NativeEvidenceBundleReopenFailure.BASE_SEMANTIC_BINDING_MISMATCH,
                    "PHYSICAL_PLAN_BASE_BINDING_MISMATCH");
        }
        counters.semanticBindingPasses++;

        // Corridor and turn sets are bound before driveability, because driveability proofs are
        // compared against both.
        validateCorridorAndTurnBindings(bundle, sidecars, routeById);
        counters.semanticBindingPasses++;
        validateDriveabilityBindings(sidecars);
        counters.semanticBindingPasses++;

        DecodedCompleteNativeEvidenceDemand demand = sidecars.completeDemand;
        // Complete demand must name the base revision, plan manifest root, chunk archive hash and
        // this physical plan root, with all chunks in the base dimension.
        if (demand.routeRevision() != base.revision()
                || !demand.planManifestRootSha256().equals(base.rootSha256())
                || !demand.chunkArchiveRootSha256().equals(base.chunkArchiveSha256())
                || !demand.physicalPlanRootSha256().equals(physical.planRootSha256())
                || demand.chunks().stream().anyMatch(chunk -> !dimension.equals(chunk.dimension()))) {
            throw reject(NativeEvidenceBundleReopenFailure.COMPLETE_DEMAND_BINDING_MISMATCH,
                    "COMPLETE_NATIVE_DEMAND_BASE_BINDING_MISMATCH");
        }
        counters.semanticBindingPasses++;
        return surfacePlan;
    }

    /**
     * Rejects any collection count over its limit, then sums a work estimate and compares it with
     * the semantic work budget. The sum is stored in the counters even when it leads to rejection.
     */
    private static void requireSemanticBudgets(VerifiedRoadPlanBundle bundle, DecodedSidecars sidecars,
                                               NativeEvidenceBundleReopenLimits limits, Counters counters)
            throws ReopenRejection {
        int routes = bundle.engineeredNetwork().routes().size();
        // Route counts from the base and from each route-keyed sidecar share one maxRoutes limit.
        // Chunk, cell and claim counts have their own limits.
        if (routes > limits.maxRoutes()
                || sidecars.surface.routeCount() > limits.maxRoutes()
                || sidecars.surface.claimCount() > limits.routeSurfaceLimits().maxClaims()
                || sidecars.surface.claimRouteReferenceCount()
                > limits.routeSurfaceLimits().maxClaimRouteReferences()
                || sidecars.corridors.routeCount() > limits.maxRoutes()
                || sidecars.turns.profileCount() > limits.maxRoutes()
                || sidecars.driveability.proofCount() > limits.maxRoutes()
                || sidecars.physical.chunkCount() > limits.maxPhysicalChunks()
                || sidecars.completeDemand.chunkCount() > limits.maxDemandChunks()
                || sidecars.completeDemand.cellCount() > limits.maxDemandCells()) {
            throw reject(NativeEvidenceBundleReopenFailure.SEMANTIC_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_SEMANTIC_COLLECTION_BUDGET_EXCEEDED");
        }
        // Every addition uses addExact, so an overflowing total ends as an ArithmeticException
        // rejection rather than wrapping to a small number.
        long work = 0L;
        work = Math.addExact(work, routes);
        work = Math.addExact(work, sidecars.surface.routeCount());
        work = Math.addExact(work, sidecars.surface.stationCount());
        work = Math.addExact(work, sidecars.surface.chunkCount());
        work = Math.addExact(work, sidecars.surface.claimCount());
        work = Math.addExact(work, sidecars.surface.claimRouteReferenceCount());
        work = Math.addExact(work, sidecars.physical.chunkCount());
        work = Math.addExact(work, sidecars.corridors.routeCount());
        work = Math.addExact(work, sidecars.turns.profileCount());
        work = Math.addExact(work, sidecars.turns.receipt().turnsVerified());
        work = Math.addExact(work, sidecars.driveability.proofCount());
        work = Math.addExact(work, sidecars.completeDemand.chunkCount());
        work = Math.addExact(work, sidecars.completeDemand.cellCount());
        // Adds the estimated cost of recompiling the surface, which can dominate the other terms.
        work = Math.addExact(work, surfaceRecompilationWorkBound(bundle, sidecars.surface));
        counters.semanticWorkUnits = work;
        if (work > limits.maxSemanticWork()) {
            throw reject(NativeEvidenceBundleReopenFailure.SEMANTIC_BUDGET_EXCEEDED,
                    "NATIVE_EVIDENCE_SEMANTIC_WORK_BUDGET_EXCEEDED");
        }
    }

    /**
     * Bounds the cost of recompiling the surface from the engineered routes. The bound is 8 ×
     * (stations + segments), plus estimated block writes capped at the compiler's write limit,
     * plus 2 × claims, plus claim route references. It also rejects station and segment totals the
     * recompilation limits cannot hold.
     */
    private static long surfaceRecompilationWorkBound(VerifiedRoadPlanBundle bundle,
                                                      DecodedRouteSurfaceBundle surface)
            throws ReopenRejection {
        long stationCount = 0L;
        long segmentCount = 0L;
        long writeDemand = 0L;
        var policy = surface.geometryPolicy();
        for (EngineeredRoute route : bundle.engineeredNetwork().routes()) {
            // Worked example: a 9-block route with 3 segments gives 10 stations. With width 5 and
            // vehicle footpaths, maxExtent is 5 + 25 = 30, so writes are 10×5 + 2×30 = 110. With
            // subgrade depth 2 and headroom 4, depth is 7 and the demand is 770.
            long stations = Math.addExact(route.actualLengthBlocks(), 1L);
            long segments = route.segments().size();
            stationCount = Math.addExact(stationCount, stations);
            segmentCount = Math.addExact(segmentCount, segments);
            long width = policy.totalWidthBlocks(route.effectiveRoadClass());
            long maxExtent = width;
            // Routes with vehicle footpaths may write a width-squared extent at each segment
            // joint, on top of the plain width.
            if (policy.hasVehicleFootpaths(route.effectiveRoadClass())) {
                maxExtent = Math.addExact(maxExtent, Math.multiplyExact(width, width));
            }
            // Each station writes one cross-section of width, and each joint between consecutive
            // segments may write up to maxExtent more. A single-segment route gets no joint term
            // because of the max with zero.
            long perRouteWrites = Math.addExact(Math.multiplyExact(stations, width),
                    Math.multiplyExact(Math.max(0L, segments - 1L), maxExtent));
            // The 1 counts the surface layer itself, on top of the subgrade depth and the
            // class-dependent headroom.
            long depth = 1L + policy.subgradeDepthBlocks()
                    + policy.headroomBlocks(route.effectiveRoadClass());
            writeDemand = Math.addExact(writeDemand,
                    Math.multiplyExact(perRouteWrites, depth));
        }
        // The computed station total must equal the decoded surface's station count and fit both
        // compilers' station limits. The segment total must stay under a fixed ceiling and the
        // height segment limit.
        if (stationCount != surface.stationCount()
                || stationCount > surface.compilationLimits().maxStations()
                || stationCount > surface.heightLimits().maxStations()
                || segmentCount > 2_097_152L
                || segmentCount > surface.heightLimits().maxSegments()) {
            throw reject(NativeEvidenceBundleReopenFailure.SEMANTIC_BUDGET_EXCEEDED,
                    "ROUTE_SURFACE_RECOMPILATION_INPUT_BUDGET_EXCEEDED");
        }
        // For the 9-block example above, this term is 8 × (10 + 3) = 104.
        long intervalWork = Math.multiplyExact(8L, Math.addExact(stationCount, segmentCount));
        // Write demand is capped at maxWriteAttempts, since the compiler stops there. The example
        // adds min(770, maxWriteAttempts) plus the claim terms.
        return Math.addExact(Math.addExact(intervalWork,
                Math.min(writeDemand, surface.compilationLimits().maxWriteAttempts())),
                Math.addExact(Math.multiplyExact(2L, surface.claimCount()),
                        surface.claimRouteReferenceCount()));
    }

    /**
     * Recompiles alignment, height profile and surface plan from the base network using the policy
     * and limits recorded in the decoded surface, and requires each result to match the decoded
     * roots and receipts. It then checks that every chunk's claims agree with which routes carry
     * vehicles.
     */
    private static CompiledRouteSurfacePlan validateSurfaceVehicleClassifications(
            VerifiedRoadPlanBundle bundle, DecodedRouteSurfaceBundle surface,
            Map<String, EngineeredRoute> routeById) throws ReopenRejection {
        // toIntExact throws ArithmeticException if the segment total exceeds int range;
        // reopenInternal reports that as a binding mismatch.
        int compiledSegments = Math.toIntExact(routeById.values().stream()
                .mapToLong(route -> route.segments().size()).sum());
        // Alignment limits are sized to the actual counts. Math.max(1, ...) keeps every limit
        // positive even for an empty network.
        RouteAlignmentCompilationResult alignmentCompilation =
                new RouteAlignmentCompiler().compile(bundle.engineeredNetwork(),
                        new RouteAlignmentCompilationLimits(Math.max(1, routeById.size()),
                                Math.max(1, compiledSegments), Math.max(1, surface.stationCount()),
                                Math.max(1L, surface.stationCount())));
        if (!alignmentCompilation.accepted()) {
            throw surfaceRecompilationRejected("ALIGNMENT_COMPILATION:"
                    + alignmentCompilation.failure() + ":" + alignmentCompilation.detail());
        }
        // The fresh alignment is verified independently before its root is trusted for comparison.
        RouteAlignmentVerificationResult alignmentVerification =
                new RouteAlignmentVerifier().verify(alignmentCompilation.alignments().orElseThrow(),
                        bundle.engineeredNetwork(), RouteAlignmentLimits.defaults());
        if (!alignmentVerification.verified()) {
            throw surfaceRecompilationRejected("ALIGNMENT_VERIFICATION:"
                    + alignmentVerification.failure() + ":" + alignmentVerification.detail());
        }
        VerifiedRouteAlignment alignment = alignmentVerification.alignment().orElseThrow();
        // A different alignment root means the decoded surface was built from another recipe or
        // geometry than this base network produces.
        if (!alignment.rootSha256().equals(surface.alignmentRootSha256())) {
            throw surfaceRecompilationRejected("ALIGNMENT_RECIPE_OR_GEOMETRY_MISMATCH");
        }
        // The height compiler runs with the limits recorded in the surface bundle, so the
        // recompilation reproduces the original run's bounds.
        RouteSurfaceHeightProfileResult heightCompilation =
                new RouteSurfaceHeightProfileCompiler().compile(bundle.engineeredNetwork(), alignment,
                        surface.heightLimits());
        if (!heightCompilation.accepted()) {
            throw surfaceRecompilationRejected("HEIGHT_PROFILE:" + heightCompilation.failure()
                    + ":" + heightCompilation.detail());
        }
        VerifiedRouteSurfaceHeightProfile profile = heightCompilation.profile().orElseThrow();
        // Roots, chunk index root and the full receipt must all match; matching roots alone with a
        // differing receipt is still rejected.
        if (!profile.rootSha256().equals(surface.heightProfileRootSha256())
                || !profile.chunkIndexRootSha256().equals(surface.heightChunkIndexRootSha256())
                || !profile.receipt().equals(surface.heightReceipt())) {
            throw surfaceRecompilationRejected("HEIGHT_ROOT_MISMATCH");
        }
        // Each route's decoded stations must equal the recompiled stations exactly, not just in
        // count.
        for (DecodedRouteSurfaceBundle.RouteHeightData decodedRoute : surface.routes()) {
            if (!profile.stationsForRoute(decodedRoute.routeId()).equals(decodedRoute.stations())) {
                throw surfaceRecompilationRejected("HEIGHT_STATIONS_MISMATCH:" + decodedRoute.routeId());
            }
        }
        RouteSurfaceCompilationResult surfaceCompilation = new RouteSurfaceCompiler().compile(
                bundle.engineeredNetwork(), alignment, profile, surface.geometryPolicy(),
                surface.compilationLimits());
        if (!surfaceCompilation.accepted()) {
            throw surfaceRecompilationRejected("SURFACE_COMPILATION:"
                    + surfaceCompilation.failure() + ":" + surfaceCompilation.detail());
        }
        CompiledRouteSurfacePlan plan = surfaceCompilation.plan().orElseThrow();
        // The recompiled plan must match the decoded root and receipt, the chunk count, and total
        // writes equal to the decoded claim count.
        if (!plan.rootSha256().equals(surface.surfacePlanRootSha256())
                || !plan.receipt().equals(surface.surfaceReceipt())
                || plan.chunkCount() != surface.chunkCount()
                || plan.totalWrites() != surface.claimCount()) {
            throw surfaceRecompilationRejected("SURFACE_ROOT_MISMATCH");
        }
        // Every route except TRAIL is treated as a vehicle route when validating chunk claims.
        Map<String, Boolean> vehicleClassByRoute = new TreeMap<>();
        routeById.forEach((routeId, route) -> vehicleClassByRoute.put(
                routeId, route.effectiveRoadClass() != RoadClass.TRAIL));
        // Each chunk's claims are checked against the recompiled plan and the vehicle map. An
        // IllegalArgumentException names the chunk by dimension and x/z coordinates in the detail.
        for (DecodedRouteSurfaceBundle.SurfaceChunkData chunk : surface.chunks()) {
            try {
                NativeVehicleGeometryAuthorization.validatedVehicleRouteIds(
                        chunk, plan, vehicleClassByRoute);
            } catch (IllegalArgumentException ex) {
                throw reject(NativeEvidenceBundleReopenFailure.BASE_SEMANTIC_BINDING_MISMATCH,
                        "ROUTE_SURFACE_CLAIM_VEHICLE_CLASS_MISMATCH:"
                        + chunk.dimension() + ":" + chunk.chunk().x() + ":"
                        + chunk.chunk().z() + ":"
                        + detail(ex, "INVALID_SURFACE_CLASSIFICATION"));
            }
        }
        return plan;
    }

    /**
     * Wraps a recompilation mismatch as a base semantic binding failure with a prefixed detail.
     */
    private static ReopenRejection surfaceRecompilationRejected(String detail) {
        return reject(NativeEvidenceBundleReopenFailure.BASE_SEMANTIC_BINDING_MISMATCH,
                "ROUTE_SURFACE_RECOMPILATION_REJECTED:" + detail);
    }

    /**
     * Requires the corridor index and turn profiles to cover exactly the non-TRAIL routes and to
     * agree on all shared roots. It then checks each corridor's station and claim counts against
     * the surface route and its turn profile.
     */
    private static void validateCorridorAndTurnBindings(
            VerifiedRoadPlanBundle bundle, DecodedSidecars sidecars,
            Map<String, EngineeredRoute> routeById) throws ReopenRejection {
        DecodedRouteSurfaceBundle surface = sidecars.surface;
        DecodedPhysicalStructurePlanIndex physical = sidecars.physical;
        DecodedVehicleCorridorSetIndex corridors = sidecars.corridors;
        DecodedVehicleTurnProfileSet turns = sidecars.turns;
        // The expected set holds only vehicle routes, so trails must have neither a corridor nor a
        // turn profile.
        Set<String> expectedRoutes = new TreeSet<>();
        routeById.values().stream()
                .filter(route -> route.effectiveRoadClass() != com.ixnovik.roadnetwork.model.RoadClass.TRAIL)
                .forEach(route -> expectedRoutes.add(route.edgeId()));
        Set<String> corridorRoutes = corridors.entries().stream()
                .map(VehicleCorridorSetIndexEntry::routeId)
                .collect(java.util.stream.Collectors.toCollection(TreeSet::new));
        Set<String> turnRoutes = turns.profiles().stream()
                .map(DecodedVehicleTurnProfileSet.Profile::routeId)
                .collect(java.util.stream.Collectors.toCollection(TreeSet::new));
        // Corridor and turn receipts must name the same alignment, height, engineering, surface,
        // physical and policy roots as the other sidecars. The route sets of expected routes,
        // corridors and turns must all be equal.
        if (!corridors.alignmentRootSha256().equals(surface.alignmentRootSha256())
                || !corridors.heightProfileRootSha256().equals(surface.heightProfileRootSha256())
                || !corridors.receipt().engineeringRootSha256().equals(bundle.manifest().engineeringRootSha256())
                || !corridors.receipt().surfacePlanRootSha256().equals(surface.surfacePlanRootSha256())
                || !corridors.receipt().physicalPlanRootSha256().equals(physical.planRootSha256())
                || !expectedRoutes.equals(corridorRoutes)
                || !corridorRoutes.equals(turnRoutes)
                || !turns.receipt().corridorSetRootSha256().equals(corridors.setRootSha256())
                || !turns.receipt().surfacePlanRootSha256().equals(surface.surfacePlanRootSha256())
                || !turns.receipt().physicalPlanRootSha256().equals(physical.planRootSha256())
                || !turns.receipt().policyRootSha256().equals(corridors.receipt().policyRootSha256())) {
            throw reject(NativeEvidenceBundleReopenFailure.TURN_CORRIDOR_BINDING_MISMATCH,
                    "VEHICLE_CORRIDOR_TURN_SET_BINDING_MISMATCH");
        }
        for (VehicleCorridorSetIndexEntry entry : corridors.entries()) {
            DecodedRouteSurfaceBundle.RouteHeightData route = surface.route(entry.routeId());
            DecodedVehicleTurnProfileSet.Profile profile = turns.profile(entry.routeId()).orElse(null);
            // Expected claims are stations × claimsRequiredPerStation; for example, 13 stations at
            // 4 claims per station require 52. The -1 only fills the gap when the route is
            // missing, a case rejected on the next line anyway.
            long expectedClaims = route == null ? -1L : Math.multiplyExact(
                    (long) route.stations().size(), turns.policy().claimsRequiredPerStation());
            if (route == null || profile == null
                    || entry.stationCount() != route.stations().size()
                    || entry.claimCount() != expectedClaims
                    || profile.receipt().stationsSubmitted() != entry.stationCount()
                    || !profile.receipt().surfacePlanRootSha256().equals(surface.surfacePlanRootSha256())
                    || !profile.receipt().physicalPlanRootSha256().equals(physical.planRootSha256())
                    || !profile.receipt().policyRootSha256().equals(turns.policy().rootSha256())) {
                throw reject(NativeEvidenceBundleReopenFailure.TURN_CORRIDOR_BINDING_MISMATCH,
                        "VEHICLE_CORRIDOR_TURN_ROUTE_BINDING_MISMATCH:" + entry.routeId());
            }
        }
    }

    /**
     * Requires one driveability proof per corridor route, matched by corridorId, with receipt and
     * policy roots equal to the corridor and turn sets. Each proof must repeat its corridor's
     * roots and counts and its turn profile's root and turn count.
     */
    private static void validateDriveabilityBindings(DecodedSidecars sidecars) throws ReopenRejection {
        DecodedVehicleCorridorSetIndex corridors = sidecars.corridors;
        DecodedVehicleTurnProfileSet turns = sidecars.turns;
        DecodedVehicleDriveabilitySet driveability = sidecars.driveability;
        Set<String> corridorRoutes = corridors.entries().stream()
                .map(VehicleCorridorSetIndexEntry::routeId)
                .collect(java.util.stream.Collectors.toCollection(TreeSet::new));
        Set<String> proofRoutes = driveability.proofs().stream()
                .map(DecodedVehicleDriveabilitySet.Proof::corridorId)
                .collect(java.util.stream.Collectors.toCollection(TreeSet::new));
        // Both the receipt's policy root and the driveability policy's own root must equal the
        // turn policy root.
        if (!corridorRoutes.equals(proofRoutes)
                || !driveability.receipt().corridorSetRootSha256().equals(corridors.setRootSha256())
                || !driveability.receipt().turnProfileSetRootSha256().equals(turns.setRootSha256())
                || !driveability.receipt().policyRootSha256().equals(turns.policy().rootSha256())
                || !driveability.policy().rootSha256().equals(turns.policy().rootSha256())) {
            throw reject(NativeEvidenceBundleReopenFailure.DRIVEABILITY_BINDING_MISMATCH,
                    "VEHICLE_DRIVEABILITY_SET_BINDING_MISMATCH");
        }
        for (DecodedVehicleDriveabilitySet.Proof proof : driveability.proofs()) {
            VehicleCorridorSetIndexEntry corridor = corridors.entry(proof.corridorId()).orElse(null);
            DecodedVehicleTurnProfileSet.Profile profile = turns.profile(proof.corridorId()).orElse(null);
            // Set equality above already makes these lookups succeed; this guard reports a missing
            // route by name if they do not.
            if (corridor == null || profile == null) {
                throw reject(NativeEvidenceBundleReopenFailure.DRIVEABILITY_BINDING_MISMATCH,
                        "VEHICLE_DRIVEABILITY_ROUTE_MISSING:" + proof.corridorId());
            }
            if (!proof.corridorRootSha256().equals(corridor.preparedCorridorRootSha256())
                    || !proof.sourceCompilationRootSha256().equals(corridor.compiledCorridorRootSha256())
                    || proof.stationCount() != corridor.stationCount()
                    || proof.claimCount() != corridor.claimCount()
                    || !proof.turnProfileRootSha256().equals(profile.rootSha256())
                    || proof.turnCount() != profile.turns().size()
                    || !proof.policyRootSha256().equals(driveability.policy().rootSha256())) {
                throw reject(NativeEvidenceBundleReopenFailure.DRIVEABILITY_BINDING_MISMATCH,
                        "VEHICLE_DRIVEABILITY_ROUTE_BINDING_MISMATCH:" + proof.corridorId());
            }
        }
    }

    /**
     * An accepted result carries NONE for all three failure codes and an empty detail.
     */
    private static NativeEvidenceBundleReopenResult accept(ReopenedNativeEvidenceBundle bundle,
                                                            Counters counters) {
        return new NativeEvidenceBundleReopenResult(Optional.of(bundle),
                NativeEvidenceBundleReopenFailure.NONE, RoadPlanBundleReopenFailure.NONE,
                RoadPlanBundleVerificationFailure.NONE, "", counters.freeze());
    }

    /**
     * Forwards the base reopener's failure, verification failure and detail unchanged under
     * BASE_BUNDLE_REOPEN_REJECTED.
     */
    private static NativeEvidenceBundleReopenResult rejectBase(RoadPlanBundleReopenResult base,
                                                               Counters counters) {
        return new NativeEvidenceBundleReopenResult(Optional.empty(),
                NativeEvidenceBundleReopenFailure.BASE_BUNDLE_REOPEN_REJECTED,
                base.failure(), base.bundleVerificationFailure(), base.detail(), counters.freeze());
    }

    /**
     * A native-side rejection sets the base failure codes to NONE, since the base reopen either
     * succeeded or was never reached.
     */
    private static NativeEvidenceBundleReopenResult rejectResult(NativeEvidenceBundleReopenFailure failure,
                                                                 String detail, Counters counters) {
        return new NativeEvidenceBundleReopenResult(Optional.empty(), failure,
                RoadPlanBundleReopenFailure.NONE, RoadPlanBundleVerificationFailure.NONE,
                detail, counters.freeze());
    }

    /**
     * Returns rather than throws, so call sites write throw reject(...) and the compiler sees that
     * the branch ends.
     */
    private static ReopenRejection reject(NativeEvidenceBundleReopenFailure failure, String detail) {
        return new ReopenRejection(failure, detail);
    }

    /**
     * Uses the exception's message when it has visible text. Otherwise the fixed code is used, so
     * a null or blank message never becomes an empty detail.
     */
    private static String detail(Throwable throwable, String fallback) {
        return throwable.getMessage() != null && !throwable.getMessage().isBlank()
                ? throwable.getMessage() : fallback;
    }

    /**
     * Every Java platform is required to provide SHA-256, so a missing algorithm is treated as
     * impossible and raised as an AssertionError.
     */
    private static MessageDigest sha256Digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException ex) {
            throw new AssertionError(ex);
        }
    }

    /**
     * The six decoded sidecars, passed as one value from decodeSidecars to the semantic checks and
     * the final bundle.
     */
    private record DecodedSidecars(DecodedRouteSurfaceBundle surface,
                                   DecodedPhysicalStructurePlanIndex physical,
                                   DecodedVehicleCorridorSetIndex corridors,
                                   DecodedVehicleTurnProfileSet turns,
                                   DecodedVehicleDriveabilitySet driveability,
                                   DecodedCompleteNativeEvidenceDemand completeDemand) {
    }

    /**
     * Snapshot of a file's size, timestamps and file key, taken before and after a read.
     */
    private record FileIdentity(long size, FileTime creationTime, FileTime lastModifiedTime,
                                Object fileKey) {
        /**
         * The file key can be null on platforms that do not provide one, so it is compared with
         * Objects.equals while the timestamps use equals directly.
         */
        private boolean sameFile(FileIdentity other) {
            return other != null
                    && size == other.size
                    && creationTime.equals(other.creationTime)
                    && lastModifiedTime.equals(other.lastModifiedTime)
                    && Objects.equals(fileKey, other.fileKey);
        }
    }

    /** Package-only proof that a vehicle geometry authorization was issued by this reopener. */
    static final class VehicleGeometryIssue
            implements NativeVehicleGeometryAuthorization.IssueProof {
        /**
         * The private constructor limits creation to code inside this file, which is what lets an
         * instance serve as proof of origin.
         */
        private VehicleGeometryIssue() {
        }
    }

    /**
     * The single token passed to every NativeVehicleGeometryAuthorization this reopener builds.
     */
    private static final VehicleGeometryIssue VEHICLE_GEOMETRY_ISSUE =
            new VehicleGeometryIssue();

    /**
     * Checked exception used internally to unwind from any depth with a failure code. Its message
     * is the detail string reported in the result.
     */
    private static final class ReopenRejection extends Exception {
        private static final long serialVersionUID = 1L;
        private final NativeEvidenceBundleReopenFailure failure;

        private ReopenRejection(NativeEvidenceBundleReopenFailure failure, String detail) {
            super(detail);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Mutable per-call tally of work done. It is written by the helpers as they run and copied
     * into an immutable receipt by freeze.
     */
    private static final class Counters {
        /**
         * Starts as an all-zero base receipt, so a rejection before the base reopen still yields a
         * complete receipt.
         */
        private RoadPlanBundleReopenReceipt baseBundleReceipt = emptyBaseReceipt();
        private int certifiedPathsChecked;
        private int filesOpened;
        private long bytesRead;
        private int artifactsHashed;
        private long bytesHashed;
        private int fileIdentityChecks;
        private int manifestsDecoded;
        private int sidecarsDecoded;
        private int semanticBindingPasses;
        private long semanticWorkUnits;

        /**
         * Copies the current counts into a receipt. The trailing receipt fields are always zero
         * here.
         */
        private NativeEvidenceBundleReopenReceipt freeze() {
            return new NativeEvidenceBundleReopenReceipt(baseBundleReceipt, certifiedPathsChecked,
                    filesOpened, bytesRead, artifactsHashed, bytesHashed, fileIdentityChecks,
                    manifestsDecoded, sidecarsDecoded, semanticBindingPasses, semanticWorkUnits, 0, 0, 0, 0, 0, 0, 0);
        }

        /**
         * All-zero base receipt with no optional value, used until the base reopener returns its
         * own receipt.
         */
        private static RoadPlanBundleReopenReceipt emptyBaseReceipt() {
            return new RoadPlanBundleReopenReceipt(0, 0, 0L, 0, 0L,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, Optional.empty());
        }
    }
}
