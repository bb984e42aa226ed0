/*
 * Checks that a set of derived route-surface, physical-structure, vehicle corridor, turn,
 * driveability and demand artifacts all trace back to one verified base road-plan commit, then
 * encodes them as sidecar byte arrays and hands them to a certificate store. Seven binding checks
 * run in a fixed chain, and each compares digest roots, revisions and counts against the base
 * bundle or against artifacts that an earlier check already accepted. The first mismatch stops the
 * run with its own failure code. After all checks pass, encode produces the bytes and per-artifact
 * bindings, a manifest is bound from the base certificate and those bindings, and the store
 * publishes them. A per-call Counters tally is frozen into the receipt on every outcome.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.materialization.CompiledRouteSurfacePlan;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceBundleCodec;
import com.ixnovik.roadnetwork.materialization.VerifiedChunkArchivePreflight;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorSetIndex;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleCorridorSetIndexCodec;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleDriveabilitySetCodec;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleTurnProfileSetCodec;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleCorridorSet;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleDriveabilitySet;
import com.ixnovik.roadnetwork.materialization.vehicle.VerifiedVehicleTurnProfileSet;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlan;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlanIndex;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructurePlanIndexCodec;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemand;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandCodec;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.file.Path;
import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public final class NativeEvidenceCommitAssembler {
    /**
     * The store is the only field, and publish is its only use; each call creates its own
     * Counters, so no per-call state is kept on the instance.
     */
    private final AtomicNativeEvidenceCommitCertificateStore store;

    public NativeEvidenceCommitAssembler() {
        this(new AtomicNativeEvidenceCommitCertificateStore());
    }

    /**
     * Package-private so code in this package can supply its own store; a null store fails with
     * NullPointerException at construction, not on first use.
     */
    NativeEvidenceCommitAssembler(AtomicNativeEvidenceCommitCertificateStore store) {
        this.store = Objects.requireNonNull(store, "store");
    }

    /** Encodes the sidecars only after proving every supplied root binds to one base commit. */
    public NativeEvidenceCommitAssemblyResult assembleAndPublish(
            Path candidateDirectory,
            VerifiedRoadPlanBundle base,
            VerifiedRoadPlanCommitCertificate baseCertificate,
            CompiledRouteSurfacePlan surface,
            VerifiedRouteSurfaceHeightProfile surfaceProfile,
            PhysicalStructurePlan physicalPlan,
            VerifiedVehicleCorridorSet corridors,
            VerifiedVehicleTurnProfileSet turns,
            VerifiedVehicleDriveabilitySet driveability,
            CompleteNativeEvidenceDemand demand) {
        // Same as the full overload with NativeEvidenceCommitVerificationLimits.defaults() as the
        // limits.
        return assembleAndPublish(
                candidateDirectory,
                base,
                baseCertificate,
                surface,
                surfaceProfile,
                physicalPlan,
                corridors,
                turns,
                driveability,
                demand,
                NativeEvidenceCommitVerificationLimits.defaults());
    }

    public NativeEvidenceCommitAssemblyResult assembleAndPublish(
            Path candidateDirectory,
            VerifiedRoadPlanBundle base,
            VerifiedRoadPlanCommitCertificate baseCertificate,
            CompiledRouteSurfacePlan surface,
            VerifiedRouteSurfaceHeightProfile surfaceProfile,
            PhysicalStructurePlan physicalPlan,
            VerifiedVehicleCorridorSet corridors,
            VerifiedVehicleTurnProfileSet turns,
            VerifiedVehicleDriveabilitySet driveability,
            CompleteNativeEvidenceDemand demand,
            NativeEvidenceCommitVerificationLimits limits) {
        // Created before the null check so that even an INVALID_INPUT rejection carries a receipt,
        // with every count at zero.
        Counters counters = new Counters();
        // All eleven arguments are checked up front, so the match methods below can call accessors
        // without meeting a null argument.
        if (candidateDirectory == null || base == null || baseCertificate == null || surface == null
                || surfaceProfile == null || physicalPlan == null || corridors == null || turns == null
                || driveability == null || demand == null || limits == null)
            return reject(NativeEvidenceCommitAssemblyFailure.INVALID_INPUT,
                    "NULL_NATIVE_EVIDENCE_ASSEMBLY_INPUT", counters);
        if (!matchesBase(base, baseCertificate))
            return reject(NativeEvidenceCommitAssemblyFailure.BASE_BUNDLE_MISMATCH,
                    "NATIVE_EVIDENCE_BASE_BUNDLE_MISMATCH", counters);
        // Incremented only after a group passes, so the receipt shows how many groups passed
        // before the failure. A turn-profile mismatch records 4 (base, surface, physical,
        // corridors), and a full pass records 7.
        counters.bindingGroupsValidated++;
        // Order matters: each later group compares its inputs to the base or to inputs that an
        // earlier group already bound. For example, turns are only checked against corridors, and
        // this ties turns to the base only because corridors passed first.
        if (!matchesSurface(base, surface, surfaceProfile))
            return reject(NativeEvidenceCommitAssemblyFailure.ROUTE_SURFACE_BUNDLE_MISMATCH,
                    "NATIVE_EVIDENCE_ROUTE_SURFACE_BUNDLE_MISMATCH", counters);
        counters.bindingGroupsValidated++;
        if (!matchesPhysical(base, surface, surfaceProfile, physicalPlan))
            return reject(NativeEvidenceCommitAssemblyFailure.PHYSICAL_STRUCTURE_PLAN_MISMATCH,
                    "NATIVE_EVIDENCE_PHYSICAL_STRUCTURE_PLAN_MISMATCH", counters);
        counters.bindingGroupsValidated++;
        if (!matchesCorridors(base, surface, surfaceProfile, physicalPlan, corridors))
            return reject(NativeEvidenceCommitAssemblyFailure.VEHICLE_CORRIDOR_SET_MISMATCH,
                    "NATIVE_EVIDENCE_VEHICLE_CORRIDOR_SET_MISMATCH", counters);
        counters.bindingGroupsValidated++;
        if (!matchesTurns(corridors, turns))
            return reject(NativeEvidenceCommitAssemblyFailure.VEHICLE_TURN_PROFILE_SET_MISMATCH,
                    "NATIVE_EVIDENCE_VEHICLE_TURN_PROFILE_SET_MISMATCH", counters);
        counters.bindingGroupsValidated++;
        if (!matchesDriveability(corridors, turns, driveability))
            return reject(NativeEvidenceCommitAssemblyFailure.VEHICLE_DRIVEABILITY_SET_MISMATCH,
                    "NATIVE_EVIDENCE_VEHICLE_DRIVEABILITY_SET_MISMATCH", counters);
        counters.bindingGroupsValidated++;
        if (!matchesDemand(base, physicalPlan, demand))
            return reject(NativeEvidenceCommitAssemblyFailure.COMPLETE_NATIVE_EVIDENCE_DEMAND_MISMATCH,
                    "NATIVE_EVIDENCE_COMPLETE_DEMAND_MISMATCH", counters);
        counters.bindingGroupsValidated++;
        EncodedSidecars encoded;
        // Encoding runs only after all seven groups pass. Only IllegalArgumentException and
        // ArithmeticException become SIDECAR_ENCODING_REJECTED; any other exception thrown by a
        // codec propagates to the caller.
        try {
            encoded = encode(surface, surfaceProfile, physicalPlan, corridors, turns, driveability, demand,
                    counters);
        } catch (IllegalArgumentException | ArithmeticException badArtifact) {
            return reject(NativeEvidenceCommitAssemblyFailure.SIDECAR_ENCODING_REJECTED,
                    safeDetail(badArtifact, "NATIVE_EVIDENCE_SIDECAR_ENCODING_REJECTED"), counters);
        }
        final NativeEvidenceBundleManifest manifest;
        // Manifest binding failures reuse the encoding failure code but use a distinct fallback
        // detail, so the two stages can still be told apart.
        try {
            manifest = NativeEvidenceBundleManifest.bind(baseCertificate, encoded.bindings());
        } catch (IllegalArgumentException | ArithmeticException badManifest) {
            return reject(NativeEvidenceCommitAssemblyFailure.SIDECAR_ENCODING_REJECTED,
                    safeDetail(badManifest, "NATIVE_EVIDENCE_MANIFEST_BINDING_REJECTED"), counters);
        }
        // Counted before publish, so the receipt shows one store invocation even when the store
        // rejects. If publish throws, the exception is not caught here.
        counters.storeInvocations++;
        NativeEvidenceCommitResult result = store.publish(
                candidateDirectory,
                baseCertificate,
                manifest,
                encoded.sidecars(),
                limits);
        // An accepted store result maps to NONE with an empty detail, which is the only
        // combination the result record allows for acceptance.
        if (result.accepted()) {
            return new NativeEvidenceCommitAssemblyResult(
                    Optional.of(result),
                    NativeEvidenceCommitAssemblyFailure.NONE,
                    "",
                    counters.freeze(NativeEvidenceCommitAssemblyFailure.NONE));
        }
        // The detail joins the store's failure name and detail with a colon, so it is never empty;
        // the result record requires a non-empty detail for non-accepted outcomes.
        return new NativeEvidenceCommitAssemblyResult(
                Optional.of(result),
                NativeEvidenceCommitAssemblyFailure.STORE_REJECTED,
                result.failure().name() + ":" + result.detail(),
                counters.freeze(NativeEvidenceCommitAssemblyFailure.STORE_REJECTED));
    }

    /**
     * The certificate must have format version 1 and an address derived from this manifest. The
     * preflight must re-match the manifest, archive and palette, and its three roots must equal
     * the certificate's. The graph digests of both base.graph() and the engineered network's graph
     * must equal the manifest's graph root.
     */
    private static boolean matchesBase(VerifiedRoadPlanBundle base,
                                       VerifiedRoadPlanCommitCertificate certificate) {
        RoadPlanManifest manifest = base.manifest();
        VerifiedChunkArchivePreflight preflight = base.archivePreflight();
        var network = base.engineeredNetwork();
        if (certificate.formatVersion() != 1
                || !RoadPlanCommitAddress.from(manifest).equals(certificate.address())
                || !preflight.matches(manifest, base.chunkArchive(), base.materialPalette())
                || !preflight.rootSha256().equals(certificate.preflightRootSha256())
                || !preflight.limitsRootSha256().equals(certificate.preflightLimitsRootSha256())
                || !preflight.sliceSetRootSha256().equals(certificate.preflightSliceSetRootSha256())
                || !manifest.chunkPlanRootSha256().equals(certificate.chunkPlanRootSha256())
                || !manifest.chunkArchiveSha256().equals(certificate.chunkArchiveSha256())
                || !manifest.materialPaletteRootSha256().equals(certificate.materialPaletteRootSha256())
                || manifest.chunkCount() != certificate.chunkCount()
                || !base.graph().deterministicDigest().equals(manifest.engineeredGraphRootSha256())
                || !network.graph().deterministicDigest().equals(manifest.engineeredGraphRootSha256())
                || !network.topologyRoot().equals(manifest.topologyRootSha256())
                || !network.policyRoot().equals(manifest.engineeringPolicyRootSha256())
                || !network.engineeringRoot().equals(manifest.engineeringRootSha256()))
            return false;
        // Every artifact kind must be present in the certificate under its persistent name. The
        // hash is compared only when the manifest yields an expected value; when expected is null,
        // only the name is checked.
        for (RoadPlanCommitArtifact artifact : RoadPlanCommitArtifact.values()) {
            String expected = expectedBaseArtifact(artifact, manifest);
            var verified = certificate.artifact(artifact);
            if (verified == null
                    || !artifact.persistentName().equals(verified.name())
                    || (expected != null && !expected.equals(verified.sha256())))
                return false;
        }
        return true;
    }

    private static String expectedBaseArtifact(RoadPlanCommitArtifact artifact,
                                               RoadPlanManifest manifest) {
        // This switch expression has no default, so it must name every RoadPlanCommitArtifact
        // constant; a new constant needs a case here. The MANIFEST hash is recomputed from the
        // canonical encoding, while every other case reads a stored hash from the manifest.
        return switch (artifact) {
            case MANIFEST -> CanonicalSha256.bytes(
                    RoadPlanManifestCodec.encode(manifest));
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

    private static boolean matchesSurface(VerifiedRoadPlanBundle base,
                                          CompiledRouteSurfacePlan surface,
                                          VerifiedRouteSurfaceHeightProfile profile) {
        RoadPlanManifest manifest = base.manifest();
        var network = base.engineeredNetwork();
        // The surface is bound to the manifest's graph and engineering roots, and the profile is
        // bound to the surface. The routes submitted, the routes compiled and the profile's route
        // count must each equal the network's route count; with 12 routes, a receipt showing 11
        // compiled returns false.
        return surface.graphRootSha256().equals(manifest.engineeredGraphRootSha256())
                && surface.engineeringRootSha256().equals(manifest.engineeringRootSha256())
                && profile.graphRootSha256().equals(surface.graphRootSha256())
                && profile.engineeringRootSha256().equals(surface.engineeringRootSha256())
                && profile.alignmentRootSha256().equals(surface.alignmentRootSha256())
                && profile.rootSha256().equals(surface.heightProfileRootSha256())
                && surface.receipt().routesSubmitted() == network.routes().size()
                && surface.receipt().routesCompiled() == network.routes().size()
                && profile.routeCount() == network.routes().size();
    }

    private static boolean matchesPhysical(VerifiedRoadPlanBundle base,
                                           CompiledRouteSurfacePlan surface,
                                           VerifiedRouteSurfaceHeightProfile profile,
                                           PhysicalStructurePlan plan) {
        RoadPlanManifest manifest = base.manifest();
        var geometry = base.structureRouteGeometry();
        // Both the plan and the structure route geometry must carry the manifest revision. The
        // plan must reference the exact surface and profile roots passed in this call, so a plan
        // built from a different surface fails here even if its graph roots match.
        return plan.routeRevision() == manifest.revision()
                && geometry.routeRevision() == manifest.revision()
                && plan.graphRootSha256().equals(manifest.engineeredGraphRootSha256())
                && plan.engineeringRootSha256().equals(manifest.engineeringRootSha256())
                && plan.geometryBindingRootSha256().equals(geometry.bindingRootSha256())
                && plan.manifestSetRootSha256().equals(geometry.manifestSetRootSha256())
                && plan.routeSurfaceRootSha256().equals(surface.rootSha256())
                && plan.routeHeightProfileRootSha256().equals(profile.rootSha256())
                && plan.geometryPolicyRootSha256().equals(surface.geometryPolicyRootSha256());
    }

    private static boolean matchesCorridors(VerifiedRoadPlanBundle base,
                                            CompiledRouteSurfacePlan surface,
                                            VerifiedRouteSurfaceHeightProfile profile,
                                            PhysicalStructurePlan plan,
                                            VerifiedVehicleCorridorSet corridors) {
        var receipt = corridors.receipt();
        // issuedFor is combined with explicit receipt root comparisons. The receipt must show
        // every network route submitted, and its compiled count must equal the corridors actually
        // held.
        return corridors.issuedFor(surface, plan)
                && receipt.engineeringRootSha256().equals(base.manifest().engineeringRootSha256())
                && receipt.surfacePlanRootSha256().equals(surface.rootSha256())
                && receipt.physicalPlanRootSha256().equals(plan.rootSha256())
                && corridors.alignmentRootSha256().equals(surface.alignmentRootSha256())
                && corridors.heightProfileRootSha256().equals(profile.rootSha256())
                && receipt.routesSubmitted() == base.engineeredNetwork().routes().size()
                && receipt.corridorsCompiled() == corridors.corridorCount();
    }

    private static boolean matchesTurns(VerifiedVehicleCorridorSet corridors,
                                        VerifiedVehicleTurnProfileSet turns) {
        var corridorReceipt = corridors.receipt();
        var turnReceipt = turns.receipt();
        // Turns are compared only with the corridor set and its receipt roots. The last two
        // conditions require exactly one turn profile per corridor.
        return turns.issuedFor(corridors)
                && turnReceipt.corridorSetRootSha256().equals(corridors.rootSha256())
                && turnReceipt.surfacePlanRootSha256().equals(corridorReceipt.surfacePlanRootSha256())
                && turnReceipt.physicalPlanRootSha256().equals(corridorReceipt.physicalPlanRootSha256())
                && turnReceipt.policyRootSha256().equals(corridorReceipt.policyRootSha256())
                && turnReceipt.profilesCompiled() == turns.profileCount()
                && turns.profileCount() == corridors.corridorCount();
    }

    private static boolean matchesDriveability(VerifiedVehicleCorridorSet corridors,
                                               VerifiedVehicleTurnProfileSet turns,
                                               VerifiedVehicleDriveabilitySet driveability) {
        var receipt = driveability.receipt();
        // Driveability is bound to both the corridor set and the turn set, with the policy root
        // taken from the corridor receipt. It requires one verified proof per corridor.
        return driveability.issuedFor(corridors, turns)
                && receipt.corridorSetRootSha256().equals(corridors.rootSha256())
                && receipt.turnProfileSetRootSha256().equals(turns.rootSha256())
                && receipt.policyRootSha256().equals(corridors.receipt().policyRootSha256())
                && receipt.proofsVerified() == driveability.proofCount()
                && driveability.proofCount() == corridors.corridorCount();
    }

    private static boolean matchesDemand(VerifiedRoadPlanBundle base,
                                         PhysicalStructurePlan plan,
                                         CompleteNativeEvidenceDemand demand) {
        RoadPlanManifest manifest = base.manifest();
        // The demand must reference the manifest's root (not the manifest artifact hash) and the
        // physical plan's root. It must cover exactly one dimension, with each demand chunk in the
        // manifest's dimension. Its chunk count must equal the archive's, and each archive chunk
        // key must resolve to a slice.
        return demand.routeRevision() == manifest.revision()
                && demand.planManifestRootSha256().equals(manifest.rootSha256())
                && demand.chunkArchiveRootSha256().equals(manifest.chunkArchiveSha256())
                && demand.physicalPlanRootSha256().equals(plan.rootSha256())
                && demand.dimensionCount() == 1
                && demand.chunkCount() == base.chunkArchive().chunkCount()
                && demand.chunks().stream().allMatch(chunk -> chunk.dimension().equals(manifest.dimension()))
                && base.chunkArchive().chunks().stream()
                        .allMatch(key -> demand.slice(manifest.dimension(), key).isPresent());
    }

    private static EncodedSidecars encode(CompiledRouteSurfacePlan surface,
                                          VerifiedRouteSurfaceHeightProfile profile,
                                          PhysicalStructurePlan physicalPlan,
                                          VerifiedVehicleCorridorSet corridors,
                                          VerifiedVehicleTurnProfileSet turns,
                                          VerifiedVehicleDriveabilitySet driveability,
                                          CompleteNativeEvidenceDemand demand,
                                          Counters counters) {
        // The six sidecars are added in a fixed order. If a codec throws partway through, the
        // counters keep the partial totals; a failure while encoding the demand, for example,
        // leaves sidecarsEncoded at 5.
        EnumMap<NativeEvidenceBundleArtifact, byte[]> sidecars =
                new EnumMap<>(NativeEvidenceBundleArtifact.class);
        EnumMap<NativeEvidenceBundleArtifact, NativeEvidenceBundleManifest.ArtifactBinding> bindings =
                new EnumMap<>(NativeEvidenceBundleArtifact.class);
        byte[] routeBytes = RouteSurfaceBundleCodec.encode(surface, profile);
        // The route-surface bundle is one artifact encoded from the surface and profile together.
        // Its content root comes from the codec rather than from either input.
        add(sidecars, bindings, NativeEvidenceBundleArtifact.ROUTE_SURFACE_BUNDLE, 1,
                RouteSurfaceBundleCodec.contentRootSha256(surface, profile), routeBytes,
                RouteSurfaceBundleCodec.artifactSha256(routeBytes), counters);
        PhysicalStructurePlanIndex physicalIndex = PhysicalStructurePlanIndex.capture(physicalPlan);
        byte[] physicalBytes = PhysicalStructurePlanIndexCodec.encode(physicalIndex);
        // The version argument is stored in the binding as given; this artifact is the only one
        // passed 2.
        add(sidecars, bindings, NativeEvidenceBundleArtifact.PHYSICAL_STRUCTURE_PLAN_INDEX, 2,
                physicalIndex.rootSha256(), physicalBytes,
                PhysicalStructurePlanIndexCodec.artifactSha256(physicalBytes), counters);
        VehicleCorridorSetIndex corridorIndex = VehicleCorridorSetIndex.capture(corridors);
        byte[] corridorBytes = VehicleCorridorSetIndexCodec.encode(corridorIndex);
        add(sidecars, bindings, NativeEvidenceBundleArtifact.VEHICLE_CORRIDOR_SET_INDEX, 1,
                corridorIndex.rootSha256(), corridorBytes,
                VehicleCorridorSetIndexCodec.artifactSha256(corridorBytes), counters);
        byte[] turnBytes = VehicleTurnProfileSetCodec.encode(turns);
        add(sidecars, bindings, NativeEvidenceBundleArtifact.VEHICLE_TURN_PROFILE_SET, 1,
                turns.rootSha256(), turnBytes,
                VehicleTurnProfileSetCodec.artifactSha256(turnBytes), counters);
        byte[] driveabilityBytes = VehicleDriveabilitySetCodec.encode(driveability);
        add(sidecars, bindings, NativeEvidenceBundleArtifact.VEHICLE_DRIVEABILITY_SET, 1,
                driveability.rootSha256(), driveabilityBytes,
                VehicleDriveabilitySetCodec.artifactSha256(driveabilityBytes), counters);
        byte[] demandBytes = CompleteNativeEvidenceDemandCodec.encode(demand);
        add(sidecars, bindings, NativeEvidenceBundleArtifact.COMPLETE_NATIVE_EVIDENCE_DEMAND, 1,
                demand.rootSha256(), demandBytes,
                CompleteNativeEvidenceDemandCodec.artifactSha256(demandBytes), counters);
        // Map.copyOf returns unmodifiable maps whose iteration order is unspecified, unlike
        // EnumMap. The byte arrays inside the maps remain mutable objects.
        return new EncodedSidecars(Map.copyOf(sidecars), Map.copyOf(bindings));
    }

    /**
     * Stores a clone of the bytes, so later changes to the array returned by the codec do not
     * alter the stored sidecar. The binding records the version, the content root, the artifact
     * hash and the byte length.
     */
    private static void add(EnumMap<NativeEvidenceBundleArtifact, byte[]> sidecars,
                            EnumMap<NativeEvidenceBundleArtifact,
                                    NativeEvidenceBundleManifest.ArtifactBinding> bindings,
                            NativeEvidenceBundleArtifact artifact,
                            int version,
                            String rootSha256,
                            byte[] bytes,
                            String artifactSha256,
                            Counters counters) {
        sidecars.put(artifact, bytes.clone());
        bindings.put(artifact, new NativeEvidenceBundleManifest.ArtifactBinding(
                version, rootSha256, artifactSha256, bytes.length));
        counters.sidecarsEncoded++;
        // Math.addExact throws ArithmeticException on long overflow instead of wrapping, and the
        // caller turns that into SIDECAR_ENCODING_REJECTED.
        counters.sidecarBytesEncoded = Math.addExact(counters.sidecarBytesEncoded, bytes.length);
    }

    /**
     * Holds the encoded bytes and their manifest bindings, both keyed by the same artifact
     * constants.
     */
    private record EncodedSidecars(
            Map<NativeEvidenceBundleArtifact, byte[]> sidecars,
            Map<NativeEvidenceBundleArtifact,
                    NativeEvidenceBundleManifest.ArtifactBinding> bindings) {}

    /**
     * Pre-store rejections always carry an empty store result, as the result record demands for
     * any failure other than NONE or STORE_REJECTED. The receipt outcome is set to the same
     * failure.
     */
    private static NativeEvidenceCommitAssemblyResult reject(
            NativeEvidenceCommitAssemblyFailure failure,
            String detail,
            Counters counters) {
        return new NativeEvidenceCommitAssemblyResult(
                Optional.empty(), failure, detail, counters.freeze(failure));
    }

    /**
     * Falls back when the message is null or blank, because the result record rejects an empty
     * detail on a non-accepted outcome. A blank but non-empty message is replaced as well.
     */
    private static String safeDetail(Throwable failure, String fallback) {
        String message = failure.getMessage();
        return message == null || message.isBlank() ? fallback : message;
    }

    /**
     * A mutable tally owned by a single call. freeze copies the current values into a receipt and
     * can be called at any point.
     */
    private static final class Counters {
        private int bindingGroupsValidated;
        private int sidecarsEncoded;
        private long sidecarBytesEncoded;
        private int storeInvocations;

        private NativeEvidenceCommitAssemblyReceipt freeze(
                NativeEvidenceCommitAssemblyFailure outcome) {
            // The four remaining numeric receipt fields are always passed as 0 from this
            // assembler.
            return new NativeEvidenceCommitAssemblyReceipt(bindingGroupsValidated, sidecarsEncoded,
                    sidecarBytesEncoded, storeInvocations, 0, 0, 0, 0, outcome);
        }
    }
}
