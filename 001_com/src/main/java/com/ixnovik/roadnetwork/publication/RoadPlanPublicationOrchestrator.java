/*
 * Publishes a road plan from verified prepared chunk work and its road, naming, signage,
 * structure, junction and access plans. The five-argument assembleAndPublish runs the steps in a
 * fixed order: authority and freshness gates, count preflights, hash and scope comparisons across
 * artifacts, byte-budgeted encoding of seven component artifacts and one chunk slice archive,
 * manifest construction, writing the archive to a temp file, bundle verification, and a commit
 * through the certificate store. Each failure the code anticipates becomes a result built by
 * reject or rejectAfterAcceptedStore rather than an escaping exception. A per-call Counters object
 * records progress, routes temp-file deletion and is frozen into the receipt once.
 */
package com.ixnovik.roadnetwork.publication;

import com.ixnovik.roadnetwork.access.AccessPlanSetCodec;
import com.ixnovik.roadnetwork.access.RampPlanner;
import com.ixnovik.roadnetwork.access.StairPlanner;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.chunk.ChunkSliceArchive;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.junction.JunctionPlan;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetBinding;
import com.ixnovik.roadnetwork.junction.JunctionPlanSetCodec;
import com.ixnovik.roadnetwork.junction.PlannedJunction;
import com.ixnovik.roadnetwork.materialization.PreparedBlockWrite;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyBinding;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkAssemblyFailure;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.materialization.VerifiedPreparedChunkWorkSet;
import com.ixnovik.roadnetwork.naming.NamePlanCodec;
import com.ixnovik.roadnetwork.persistence.AtomicRoadPlanCommitCertificateStore;
import com.ixnovik.roadnetwork.persistence.CityConnectionStageBinding;
import com.ixnovik.roadnetwork.persistence.ConnectionRecord;
import com.ixnovik.roadnetwork.persistence.EngineeredRoadNetworkCodec;
import com.ixnovik.roadnetwork.persistence.GatewayPlanReference;
import com.ixnovik.roadnetwork.persistence.RoadPlanBundleVerificationLimits;
import com.ixnovik.roadnetwork.persistence.RoadPlanBundleVerificationResult;
import com.ixnovik.roadnetwork.persistence.RoadPlanBundleVerifier;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitResult;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitVerificationLimits;
import com.ixnovik.roadnetwork.persistence.RoadPlanManifest;
import com.ixnovik.roadnetwork.persistence.SparseRoadGraphCodec;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedStructureConnectionRecords;
import com.ixnovik.roadnetwork.planning.EngineeringArtifactBinding;
import com.ixnovik.roadnetwork.signage.SignPlanCodec;
import com.ixnovik.roadnetwork.structure.StructureManifestSetCodec;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

import net.minecraft.server.level.ServerLevel;

/**
 * Builds a complete manifest from independently produced plan artifacts and routes it exclusively
 * through the bundle verifier and atomic commit store. Staging is private to one invocation and is
 * deleted on every path.
 */
public final class RoadPlanPublicationOrchestrator {
    /**
     * Checks the manifest, component bytes and staged archive together. Its accepted bundle is the
     * only thing ever handed to the commit store.
     */
    private final RoadPlanBundleVerifier bundleVerifier;
    /**
     * Receives the verified bundle and the in-memory archive bytes and writes them under the
     * authority's world storage root.
     */
    private final AtomicRoadPlanCommitCertificateStore commitStore;

    /**
     * Builds a new verifier and a new store for this orchestrator.
     */
    public RoadPlanPublicationOrchestrator() {
        this(new RoadPlanBundleVerifier(), new AtomicRoadPlanCommitCertificateStore());
    }

    /**
     * Package-private, so code in this package can supply its own verifier and store. Either being
     * null fails construction with a NullPointerException that names the parameter.
     */
    RoadPlanPublicationOrchestrator(
            RoadPlanBundleVerifier bundleVerifier,
            AtomicRoadPlanCommitCertificateStore commitStore) {
        this.bundleVerifier = Objects.requireNonNull(bundleVerifier, "bundleVerifier");
        this.commitStore = Objects.requireNonNull(commitStore, "commitStore");
    }

    /**
     * Applies the default bundle and commit limits. No level or authority is passed, so this call
     * always ends in a rejection and never reaches the commit store.
     */
    public RoadPlanPublicationResult assembleAndPublish(RoadPlanPublicationInput input) {
        return assembleAndPublish(
                input,
                RoadPlanBundleVerificationLimits.defaults(),
                RoadPlanCommitVerificationLimits.defaults());
    }

    public RoadPlanPublicationResult assembleAndPublish(
            RoadPlanPublicationInput input,
            RoadPlanBundleVerificationLimits bundleLimits,
            RoadPlanCommitVerificationLimits commitLimits) {
        // Passes null for level and authority. Unless input or a limit is null (INVALID_INPUT),
        // the gate below therefore returns PREPARED_WORK_AUTHORITY_REQUIRED every time.
        return assembleAndPublish(null, null, input, bundleLimits, commitLimits);
    }

    public RoadPlanPublicationResult assembleAndPublish(
            ServerLevel level,
            CurrentRoadPlanPublicationAuthority authority,
            RoadPlanPublicationInput input) {
        // The normal entry point: it carries a real level and authority and uses the default
        // limits for both verification stages.
        return assembleAndPublish(
                level,
                authority,
                input,
                RoadPlanBundleVerificationLimits.defaults(),
                RoadPlanCommitVerificationLimits.defaults());
    }

    public RoadPlanPublicationResult assembleAndPublish(
            ServerLevel level,
            CurrentRoadPlanPublicationAuthority authority,
            RoadPlanPublicationInput input,
            RoadPlanBundleVerificationLimits bundleLimits,
            RoadPlanCommitVerificationLimits commitLimits) {
        // Created before any check, so even an INVALID_INPUT rejection returns a receipt, with
        // every count still zero.
        Counters counters = new Counters();
        if (input == null || bundleLimits == null || commitLimits == null) {
            return reject(
                    RoadPlanPublicationFailure.INVALID_INPUT,
                    "NULL_ROAD_PLAN_PUBLICATION_INPUT",
                    counters);
        }

        VerifiedPreparedChunkWorkSet prepared = input.preparedWork();
        // The authority must exist and must bind to this exact prepared work, gateway publication
        // list and storage root. An authority built for other inputs is rejected here, before any
        // freshness check.
        if (authority == null || level == null
                || !authority.matchesInputs(prepared, input.gatewayPublications(), input.worldStorageRoot())) {
            return reject(
                    RoadPlanPublicationFailure.PREPARED_WORK_AUTHORITY_REQUIRED,
                    "CURRENT_ROAD_PLAN_PUBLICATION_AUTHORITY_REQUIRED",
                    counters);
        }
        // The first of three freshness checks: here, again just before commit, and once more after
        // commit. A stale generation at this point rejects before any encoding work starts.
        if (!authority.requireCurrent(level)) {
            return reject(
                    RoadPlanPublicationFailure.CURRENT_CITIES_GENERATION_NOT_CURRENT,
                    "CURRENT_CITIES_GENERATION_NOT_CURRENT",
                    counters);
        }
        // Checks only container sizes, before the scope check below streams over every graph node
        // and edge. An IllegalArgumentException from a limit, or an ArithmeticException from an
        // overflowing sum, both map to ARTIFACT_ENCODING_REJECTED. The exception message is used
        // as the detail when it is not blank.
        try {
            preflightDeclaredCounts(input, bundleLimits);
        } catch (IllegalArgumentException | ArithmeticException rejected) {
            return reject(
                    RoadPlanPublicationFailure.ARTIFACT_ENCODING_REJECTED,
                    safeDetail(rejected, "ROAD_PLAN_PUBLICATION_COUNT_LIMIT_REJECTED"),
                    counters);
        }

        // The assembly binding holds the roots and scope the prepared work was built against.
        // Every later comparison measures the other artifacts against it.
        PreparedChunkWorkAssemblyBinding work = prepared.binding();
        // The scope group requires all of the following. The chunk count is at least 1, and the
        // package map size and the receipt's assembled count both equal it. The receipt outcome is
        // NONE and its two roots match the binding and chunk plan. The palette root matches and
        // the palette is fully verified. The name plan seed equals the binding seed. Every node
        // and edge lies in the binding's dimension. For example, chunkCount 3 with only 2 packages
        // rejects here.
        if (prepared.chunkCount() < 1
                || prepared.workPackages().size() != prepared.chunkCount()
                || prepared.receipt().packagesAssembled() != prepared.chunkCount()
                || prepared.receipt().outcome() != PreparedChunkWorkAssemblyFailure.NONE
                || !prepared.receipt().bindingRootSha256().equals(work.rootSha256())
                || !prepared.receipt().chunkPlanRootSha256().equals(prepared.chunkPlanRootSha256())
                || !work.materialPaletteRootSha256().equals(input.materialPalette().rootSha256())
                || !input.materialPalette().isFullyVerified()
                || input.namePlan().worldSeed() != work.worldSeed()
                || input.engineeredNetwork().graph().nodes().stream()
                        .anyMatch(node -> !work.dimension().equals(node.dimension()))
                || input.engineeredNetwork().graph().edges().stream()
                        .anyMatch(edge -> !work.dimension().equals(edge.dimension()))) {
            return reject(
                    RoadPlanPublicationFailure.GENERATION_SCOPE_MISMATCH,
                    "ROAD_PLAN_GENERATION_SCOPE_MISMATCH",
                    counters);
        }
        // Counts passed binding groups, up to five, so a rejection shows how far validation got. A
        // value of 2 means scope, gateway inventory and city stage passed, and the engineering
        // comparison failed.
        counters.bindingGroupsValidated++;

        if (!matchesGatewayInventory(input)) {
            return reject(
                    RoadPlanPublicationFailure.GATEWAY_INVENTORY_MISMATCH,
                    "ROAD_PLAN_GATEWAY_INVENTORY_MISMATCH",
                    counters);
        }
        // The assessment reads the gateway publications against the engineered graph. Its city
        // records are appended to the manifest's connection list later. A malformed stage is
        // reported as a gateway inventory mismatch.
        CityConnectionStageBinding.Assessment cityStage;
        try {
            cityStage = CityConnectionStageBinding.assess(
                    input.gatewayPublications(),
                    input.engineeredNetwork().graph());
        } catch (IllegalArgumentException rejected) {
            return reject(
                    RoadPlanPublicationFailure.GATEWAY_INVENTORY_MISMATCH,
                    safeDetail(rejected, "ROAD_PLAN_CITY_STAGE_INVALID"),
                    counters);
        }
        counters.bindingGroupsValidated++;

        // Holds the topology, graph, policy and engineering roots that the prepared work, sign
        // plan, connection records and manifest must all agree with.
        EngineeringArtifactBinding engineering = input.engineeredNetwork().artifactBinding();
        // The prepared work's graph and engineering roots must equal the engineered network's
        // roots. The sign plan's graph digest must name the same engineered graph. Every structure
        // manifest must carry this input's revision and the binding's dimension.
        if (!work.graphRootSha256().equals(engineering.engineeredGraphRoot())
                || !work.engineeringRootSha256().equals(engineering.engineeringRoot())
                || !input.signPlan().graphDigest().equals(engineering.engineeredGraphRoot())
                || input.structureManifests().stream().anyMatch(manifest ->
                manifest.routeRevision() != input.revision()
                        || !manifest.dimension().equals(work.dimension()))) {
            return reject(
                    RoadPlanPublicationFailure.COMPONENT_BINDING_MISMATCH,
                    "ROAD_PLAN_LOGICAL_COMPONENT_BINDING_MISMATCH",
                    counters);
        }
        counters.bindingGroupsValidated++;
        // Compares each prepared package with its map key, the binding and the palette root given
        // here.
        if (!matchesPreparedPackages(prepared, input.materialPalette().rootSha256())) {
            return reject(
                    RoadPlanPublicationFailure.PREPARED_WORK_BINDING_MISMATCH,
                    "PREPARED_WORK_PACKAGE_SET_MISMATCH",
                    counters);
        }
        counters.bindingGroupsValidated++;

        PublicationAdmission admission;
        try {
            // Produces the exact slice and archive sizes and the byte budget left for components.
            // Those exact numbers are rechecked when the archive is actually encoded.
            admission = preflightAdmission(input, bundleLimits);
        } catch (IllegalArgumentException | ArithmeticException rejected) {
            return reject(
                    RoadPlanPublicationFailure.ARTIFACT_ENCODING_REJECTED,
                    safeDetail(rejected, "ROAD_PLAN_PUBLICATION_LIMIT_REJECTED"),
                    counters);
        }
        EncodedComponents components;
        try {
            // Encodes the seven components in a fixed order. The order matters because each
            // artifact's cap is also limited by what earlier artifacts left in the shared budget.
            components = encodeComponents(input, bundleLimits, admission.componentByteBudget());
        } catch (IllegalArgumentException | ArithmeticException rejected) {
            return reject(
                    RoadPlanPublicationFailure.ARTIFACT_ENCODING_REJECTED,
                    safeDetail(rejected, "ROAD_PLAN_COMPONENT_ENCODING_REJECTED"),
                    counters);
        }
        JunctionPlanSetBinding junctionBinding = components.junctionBinding();
        // These checks can run only now, because they hash bytes that were just encoded. The
        // prepared work's junction and structure set roots and artifact hashes must match this
        // call's encodings. Structure connection records, when present, must name the same graph,
        // engineering and access roots.
        if (!work.junctionSetRootSha256().equals(junctionBinding.setRootSha256())
                || !work.junctionArtifactSha256().equals(CanonicalSha256.bytes(components.junctionBytes()))
                || !work.structureSetRootSha256().equals(components.structureSetRootSha256())
                || !work.structureArtifactSha256().equals(CanonicalSha256.bytes(components.structureBytes()))
                || !matchesStructureConnections(input, engineering, components.accessSetRootSha256())) {
            return reject(
                    RoadPlanPublicationFailure.COMPONENT_BINDING_MISMATCH,
                    "PREPARED_WORK_SOURCE_ARTIFACT_MISMATCH",
                    counters);
        }
        counters.bindingGroupsValidated++;
        // Seven arrays were encoded: graph, engineering, names, signs, structures, junctions and
        // access. totalBytes is the sum of their lengths.
        counters.componentArtifactsEncoded = 7;
        counters.componentArtifactBytes = components.totalBytes();

        EncodedArchive archive;
        try {
            // The work package and archive counters are set only after encoding succeeds, so a
            // failed encode leaves them at zero in the receipt.
            archive = encodeArchive(prepared, bundleLimits, admission);
            counters.workPackagesEncoded = prepared.chunkCount();
            counters.workPackageBytes = archive.sliceBytes();
            counters.chunkArchiveBytes = archive.bytes().length;
        } catch (IllegalArgumentException | ArithmeticException rejected) {
            return reject(
                    RoadPlanPublicationFailure.ARTIFACT_ENCODING_REJECTED,
                    safeDetail(rejected, "ROAD_PLAN_CHUNK_ARCHIVE_ENCODING_REJECTED"),
                    counters);
        }

        RoadPlanManifest manifest;
        // Declared outside the try so the catch blocks can delete the file. null means no file is
        // currently staged.
        Path stagedArchive = null;
        try {
            // A manifest that cannot be built is rejected before any file is written, so there is
            // nothing to clean up on this path.
            manifest = manifest(
                    input,
                    authority,
                    engineering,
                    components,
                    archive,
                    cityStage);
        } catch (IllegalArgumentException | ArithmeticException rejected) {
            return reject(
                    RoadPlanPublicationFailure.ARTIFACT_ENCODING_REJECTED,
                    safeDetail(rejected, "ROAD_PLAN_MANIFEST_BINDING_REJECTED"),
                    counters);
        }
        try {
            // stagingFilesCreated is set only after the write has fully succeeded and stageArchive
            // has returned the path.
            stagedArchive = stageArchive(archive.bytes());
            counters.stagingFilesCreated = 1;
            // Native evidence assembly is needed when some slice is vehicle capable and the
            // palette lacks a verified complete vehicle envelope. A palette with that envelope
            // verified makes this false no matter which slices are present.
            boolean nativeVehicleRequired = prepared.workPackages().values().stream()
                    .map(PreparedChunkWorkPackage::slice)
                    .anyMatch(slice -> slice.vehicleCapable()
                            && !input.materialPalette().completeVehicleEnvelopeVerified());
            // Set before the call, so a runtime exception thrown inside verification is classified
            // as BUNDLE_VERIFICATION_REJECTED by the last catch.
            counters.bundleVerifierInvocations = 1;
            RoadPlanBundleVerificationResult verification = verifyBundle(
                    input,
                    components,
                    manifest,
                    stagedArchive,
                    bundleLimits,
                    nativeVehicleRequired);
            // The detail joins the verifier's failure name and its own detail with a colon.
            if (!verification.accepted()) {
                cleanup(stagedArchive, counters);
                return reject(
                        RoadPlanPublicationFailure.BUNDLE_VERIFICATION_REJECTED,
                        verification.failure().name() + ":" + verification.detail(),
                        counters);
            }
            // An accepted result with no bundle throws NoSuchElementException here. The
            // RuntimeException catch reports it as a bundle verification rejection and deletes the
            // staged file.
            VerifiedRoadPlanBundle bundle = verification.bundle().orElseThrow();
            // The verifier's archive preflight must agree with this call's native-vehicle
            // decision, chunk plan root and chunk count. Otherwise the bundle would certify a
            // different mode or different work than what is being committed.
            if (bundle.archivePreflight().nativeVehicleAuthorizationRequired() != nativeVehicleRequired
                    || !bundle.archivePreflight().chunkPlanRootSha256().equals(prepared.chunkPlanRootSha256())
                    || bundle.archivePreflight().chunkCount() != prepared.chunkCount()) {
                cleanup(stagedArchive, counters);
                return reject(
                        RoadPlanPublicationFailure.BUNDLE_VERIFICATION_REJECTED,
                        "ROAD_PLAN_PREFLIGHT_MODE_OR_WORK_BINDING_MISMATCH",
                        counters);
            }
            // The generation may have changed while verification ran. Checking again here keeps a
            // stale plan from reaching the store.
            if (!authority.requireCurrent(level)) {
                cleanup(stagedArchive, counters);
                return reject(
                        RoadPlanPublicationFailure.CURRENT_CITIES_GENERATION_NOT_CURRENT,
                        "CURRENT_CITIES_GENERATION_CHANGED_BEFORE_COMMIT",
                        counters);
            }
            // Set before publish, so any runtime exception from the store, or from anything after
            // it, is classified as COMMIT_STORE_INVOCATION_FAILED.
            counters.commitStoreInvocations = 1;
            // The store receives the archive bytes held in memory, not the staged file, together
            // with the verified bundle and its preflight.
            RoadPlanCommitResult commit = commitStore.publish(
                    authority.worldStorageRoot(),
                    bundle,
                    bundle.archivePreflight(),
                    archive.bytes(),
                    commitLimits);
            // Freshness is sampled right after the commit but acted on only after the commit
            // outcome, so a store rejection takes precedence over a stale generation.
            boolean currentAfterCommit = authority.requireCurrent(level);
            // Cleanup runs before any result freezes the receipt, so the deletion is counted.
            // Clearing the variable stops the catch blocks from passing the path again.
            cleanup(stagedArchive, counters);
            stagedArchive = null;
            // On a store rejection the commit result is still returned, so the caller can read the
            // store's own failure and detail.
            if (!commit.accepted()) {
                return new RoadPlanPublicationResult(
                        Optional.empty(),
                        Optional.empty(),
                        Optional.of(commit),
                        RoadPlanPublicationFailure.COMMIT_STORE_REJECTED,
                        commit.failure().name() + ":" + commit.detail(),
                        counters.freeze(RoadPlanPublicationFailure.COMMIT_STORE_REJECTED));
            }
            // The store has already accepted the plan at this point. The result therefore keeps
            // the commit but offers no activation basis and no bundle.
            if (!currentAfterCommit) {
                return rejectAfterAcceptedStore(
                        commit,
                        RoadPlanPublicationFailure.CURRENT_CITIES_GENERATION_CHANGED_AFTER_COMMIT,
                        "CURRENT_CITIES_GENERATION_CHANGED_AFTER_COMMIT",
                        counters);
            }
            // Ties the committed certificate to the authority, the expected cities and the
            // native-vehicle mode. A missing certificate throws NoSuchElementException, which the
            // outer catch reports as COMMIT_STORE_INVOCATION_FAILED.
            PublishedRoadPlanBasis activationBasis;
            try {
                activationBasis = new PublishedRoadPlanBasis(
                        commit.certificate().orElseThrow(),
                        authority,
                        input.expectedCityIds(),
                        nativeVehicleRequired);
            } catch (IllegalArgumentException rejected) {
                return rejectAfterAcceptedStore(
                        commit,
                        RoadPlanPublicationFailure.ACTIVATION_BASIS_MISMATCH,
                        safeDetail(rejected, "ROAD_PLAN_ACTIVATION_BASIS_MISMATCH"),
                        counters);
            }
            // On success the activation basis, bundle and commit are all present, and the detail
            // is empty.
            return new RoadPlanPublicationResult(
                    Optional.of(activationBasis),
                    Optional.of(bundle),
                    Optional.of(commit),
                    RoadPlanPublicationFailure.NONE,
                    "",
                    counters.freeze(RoadPlanPublicationFailure.NONE));
        } catch (IOException | SecurityException rejected) {
            // SecurityException is caught here before the RuntimeException catch, so a
            // SecurityException from any step in this try is reported as ARCHIVE_STAGING_FAILED.
            cleanup(stagedArchive, counters);
            return reject(
                    RoadPlanPublicationFailure.ARCHIVE_STAGING_FAILED,
                    safeDetail(rejected, "ROAD_PLAN_ARCHIVE_STAGING_FAILED"),
                    counters);
        } catch (RuntimeException rejected) {
            cleanup(stagedArchive, counters);
            // The failure is named after the furthest stage reached. For example, an exception
            // inside verifyBundle leaves commitStoreInvocations at 0 and bundleVerifierInvocations
            // at 1, so it reports BUNDLE_VERIFICATION_REJECTED.
            RoadPlanPublicationFailure code = counters.commitStoreInvocations == 1
                    ? RoadPlanPublicationFailure.COMMIT_STORE_INVOCATION_FAILED
                    : counters.bundleVerifierInvocations == 1
                            ? RoadPlanPublicationFailure.BUNDLE_VERIFICATION_REJECTED
                            : RoadPlanPublicationFailure.ARCHIVE_STAGING_FAILED;
            return reject(code, safeDetail(rejected, "ROAD_PLAN_PUBLICATION_FAILED"), counters);
        } finally {
            // Every path that returns a result has already frozen the receipt, and
            // Counters.cleanup does nothing after a freeze. So this call deletes only when
            // something leaves the method before any freeze.
            cleanup(stagedArchive, counters);
        }
    }

    /**
     * Picks one of four verifier calls from two facts: whether native evidence assembly is needed,
     * and whether structure connection records exist. Records are passed only when present. All
     * other arguments are the same in every branch.
     */
    private RoadPlanBundleVerificationResult verifyBundle(
            RoadPlanPublicationInput input,
            EncodedComponents components,
            RoadPlanManifest manifest,
            Path stagedArchive,
            RoadPlanBundleVerificationLimits limits,
            boolean nativeVehicleRequired) {
        Optional<VerifiedStructureConnectionRecords> connections = input.structureConnections();
        if (nativeVehicleRequired) {
            return connections.isPresent()
                    ? bundleVerifier.verifyForNativeEvidenceAssembly(
                            manifest,
                            components.graphBytes(),
                            components.engineeringBytes(),
                            components.nameBytes(),
                            components.signBytes(),
                            components.structureBytes(),
                            components.junctionBytes(),
                            components.accessBytes(),
                            stagedArchive,
                            input.materialPalette(),
                            input.gatewayPublications(),
                            connections.orElseThrow(),
                            limits)
                    : bundleVerifier.verifyForNativeEvidenceAssembly(
                            manifest,
                            components.graphBytes(),
                            components.engineeringBytes(),
                            components.nameBytes(),
                            components.signBytes(),
                            components.structureBytes(),
                            components.junctionBytes(),
                            components.accessBytes(),
                            stagedArchive,
                            input.materialPalette(),
                            input.gatewayPublications(),
                            limits);
        }
        return connections.isPresent()
                ? bundleVerifier.verify(
                        manifest,
                        components.graphBytes(),
                        components.engineeringBytes(),
                        components.nameBytes(),
                        components.signBytes(),
                        components.structureBytes(),
                        components.junctionBytes(),
                        components.accessBytes(),
                        stagedArchive,
                        input.materialPalette(),
                        input.gatewayPublications(),
                        connections.orElseThrow(),
                        limits)
                : bundleVerifier.verify(
                        manifest,
                        components.graphBytes(),
                        components.engineeringBytes(),
                        components.nameBytes(),
                        components.signBytes(),
                        components.structureBytes(),
                        components.junctionBytes(),
                        components.accessBytes(),
                        stagedArchive,
                        input.materialPalette(),
                        input.gatewayPublications(),
                        limits);
    }

    /**
     * Constructor arguments follow a fixed order, so reordering them silently binds values to the
     * wrong fields. Seed, world identity root and dimension come from the authority. Artifact
     * digests are hashes of the exact encoded bytes handed to the verifier.
     */
    private static RoadPlanManifest manifest(
            RoadPlanPublicationInput input,
            CurrentRoadPlanPublicationAuthority authority,
            EngineeringArtifactBinding engineering,
            EncodedComponents components,
            EncodedArchive archive,
            CityConnectionStageBinding.Assessment cityStage) {
        // Builds one reference per gateway in input order from its city id and contract root.
        // Every reference has its flag set to true.
        List<GatewayPlanReference> gateways = input.gatewayPublications().stream()
                .map(gateway -> new GatewayPlanReference(
                        gateway.cityId(),
                        gateway.contractRootSha256(),
                        true))
                .toList();
        // The list starts with the structure connection records, or is empty when there are none,
        // and then the stage's city records are appended. Copying into a new ArrayList keeps
        // addAll from touching the source list.
        ArrayList<ConnectionRecord> connections = new ArrayList<>(input.structureConnections()
                .map(VerifiedStructureConnectionRecords::records)
                .orElse(List.of()));
        connections.addAll(cityStage.cityRecords());
        // Recomputed from the same stair and ramp plans that preflightAdmission already checked
        // against the limits.
        AccessCounts access = accessCounts(input.stairPlans(), input.rampPlans());
        JunctionPlanSetBinding junction = components.junctionBinding();
        return new RoadPlanManifest(
                authority.worldSeed(),
                authority.worldIdentityRootSha256(),
                authority.dimension(),
                input.configurationRootSha256(),
                input.revision(),
                gateways,
                engineering.topologyRoot(),
                engineering.engineeredGraphRoot(),
                CanonicalSha256.bytes(components.graphBytes()),
                engineering.policyRoot(),
                engineering.engineeringRoot(),
                CanonicalSha256.bytes(components.engineeringBytes()),
                engineering.edgeCount(),
                engineering.segmentCount(),
                input.namePlan().rootSha256(),
                CanonicalSha256.bytes(components.nameBytes()),
                input.signPlan().deterministicDigest(),
                CanonicalSha256.bytes(components.signBytes()),
                components.structureSetRootSha256(),
                CanonicalSha256.bytes(components.structureBytes()),
                1,
                junction.setRootSha256(),
                CanonicalSha256.bytes(components.junctionBytes()),
                junction.planCount(),
                junction.junctionCount(),
                junction.writeCount(),
                junction.chunkCount(),
                1,
                components.accessSetRootSha256(),
                CanonicalSha256.bytes(components.accessBytes()),
                access.plans(),
                access.cells(),
                access.requestStations(),
                access.chunks(),
                input.materialPalette().rootSha256(),
                input.preparedWork().chunkPlanRootSha256(),
                CanonicalSha256.bytes(archive.bytes()),
                input.preparedWork().chunkCount(),
                connections);
    }

    /**
     * Each codec gets the smaller of its own cap and the remaining shared budget, and the budget
     * then shrinks by the actual encoded length. For example, with budget 7000 and a graph cap of
     * 5000, the graph limit is 5000. If the graph encodes to 4000 bytes, 3000 remain, so an
     * engineering cap of 4000 becomes 3000.
     */
    private static EncodedComponents encodeComponents(
            RoadPlanPublicationInput input,
            RoadPlanBundleVerificationLimits limits,
            long componentByteBudget) {
        long remaining = componentByteBudget;
        byte[] graph = SparseRoadGraphCodec.encode(
                input.engineeredNetwork().graph(),
                encodeLimit(
                        limits.maxEngineeredGraphBytes(),
                        remaining,
                        "BUNDLE_TOTAL_BYTE_LIMIT"));
        remaining = subtractEncoded(remaining, graph);
        // The engineering codec also receives the graph byte cap. toIntExact throws
        // ArithmeticException if that cap exceeds int range, and the caller maps it to an encoding
        // rejection.
        byte[] engineering = EngineeredRoadNetworkCodec.encode(
                input.engineeredNetwork(),
                encodeLimit(
                        limits.maxEngineeringArtifactBytes(),
                        remaining,
                        "BUNDLE_TOTAL_BYTE_LIMIT"),
                Math.toIntExact(limits.maxEngineeredGraphBytes()));
        remaining = subtractEncoded(remaining, engineering);
        byte[] names = NamePlanCodec.encode(
                input.namePlan(),
                encodeLimit(limits.maxNamePlanBytes(), remaining, "BUNDLE_TOTAL_BYTE_LIMIT"));
        remaining = subtractEncoded(remaining, names);
        byte[] signs = SignPlanCodec.encode(
                input.signPlan(),
                encodeLimit(limits.maxSignPlanBytes(), remaining, "BUNDLE_TOTAL_BYTE_LIMIT"));
        remaining = subtractEncoded(remaining, signs);
        byte[] structures = StructureManifestSetCodec.encode(
                input.structureManifests(),
                encodeLimit(limits.maxStructureArtifactBytes(), remaining, "BUNDLE_TOTAL_BYTE_LIMIT"));
        remaining = subtractEncoded(remaining, structures);
        byte[] junctions = JunctionPlanSetCodec.encode(
                input.junctionPlans(),
                encodeLimit(limits.maxJunctionArtifactBytes(), remaining, "BUNDLE_TOTAL_BYTE_LIMIT"));
        remaining = subtractEncoded(remaining, junctions);
        byte[] access = AccessPlanSetCodec.encode(
                input.stairPlans(),
                input.rampPlans(),
                encodeLimit(limits.maxAccessArtifactBytes(), remaining, "BUNDLE_TOTAL_BYTE_LIMIT"));
        remaining = subtractEncoded(remaining, access);
        // These bindings and set roots come from the plan objects, not from the encoded bytes. The
        // caller checks them against the prepared work's roots.
        JunctionPlanSetBinding junctionBinding = JunctionPlanSetCodec.bindingOf(input.junctionPlans());
        String structureSetRoot = RoadPlanBundleVerifier.structureSetRoot(input.structureManifests());
        String accessSetRoot = AccessPlanSetCodec.setRootSha256(input.stairPlans(), input.rampPlans());
        // Budget minus what remains equals the sum of the seven lengths. For example, 7000 minus
        // 1200 gives 5800.
        long total = Math.subtractExact(componentByteBudget, remaining);
        return new EncodedComponents(
                graph,
                engineering,
                names,
                signs,
                structures,
                junctions,
                access,
                junctionBinding,
                structureSetRoot,
                accessSetRoot,
                total);
    }

    /**
     * Each package is sized first and then encoded to exactly that size. The TreeMap orders slices
     * by ChunkKey, so the archive layout does not depend on the order of the source map.
     */
    private static EncodedArchive encodeArchive(
            VerifiedPreparedChunkWorkSet prepared,
            RoadPlanBundleVerificationLimits limits,
            PublicationAdmission admission) {
        TreeMap<ChunkKey, byte[]> slices = new TreeMap<>();
        long sliceBytes = 0L;
        for (Map.Entry<ChunkKey, PreparedChunkWorkPackage> entry : prepared.workPackages().entrySet()) {
            int bytes = PreparedChunkWorkCodec.encodedSize(entry.getValue());
            byte[] encoded = PreparedChunkWorkCodec.encode(entry.getValue(), bytes);
            // A non-null previous value means two keys compared equal under the TreeMap ordering.
            // That is rejected rather than overwriting a slice.
            if (slices.put(entry.getKey(), encoded) != null) {
                throw new IllegalArgumentException("DUPLICATE_PREPARED_WORK_CHUNK");
            }
            sliceBytes = Math.addExact(sliceBytes, encoded.length);
        }
        byte[] archive = ChunkSliceArchive.encode(
                prepared.chunkPlanRootSha256(),
                slices,
                limits.maxArchiveSliceDecodes(),
                limits.maxArchiveBytes());
        // The archive must match the sizes from preflightAdmission exactly. The component budget
        // was derived from those sizes, so any drift would make the budget wrong.
        if (sliceBytes != admission.sliceBytes() || archive.length != admission.archiveBytes()) {
            throw new IllegalArgumentException("PUBLICATION_ARCHIVE_PREFLIGHT_DRIFT");
        }
        return new EncodedArchive(archive, sliceBytes);
    }

    /**
     * Checks every limit that depends on content before anything is encoded. It then computes the
     * exact archive size and the budget left for components, which must leave at least one byte.
     */
    private static PublicationAdmission preflightAdmission(
            RoadPlanPublicationInput input,
            RoadPlanBundleVerificationLimits limits) {
        if (input.structureManifests().size() > limits.maxStructureManifests()) {
            throw new IllegalArgumentException("PUBLICATION_STRUCTURE_MANIFEST_LIMIT");
        }
        JunctionCounts junctions = junctionCounts(input.junctionPlans(), limits);
        AccessCounts access = accessCounts(input.stairPlans(), input.rampPlans());
        if (access.plans() > limits.maxAccessPlans()
                || access.cells() > limits.maxAccessCells()
                || access.requestStations() > limits.maxAccessRequestStations()
                || access.chunks() > limits.maxAccessChunks()) {
            throw new IllegalArgumentException("PUBLICATION_ACCESS_COUNT_LIMIT");
        }
        if (input.gatewayPublications().size() > limits.maxGatewayBatches()) {
            throw new IllegalArgumentException("PUBLICATION_GATEWAY_BATCH_LIMIT");
        }
        // Sums endpoints across all gateways. addWithin rejects as soon as the running total would
        // pass the endpoint limit.
        long endpointCount = 0L;
        for (VerifiedGatewayPublication gateway : input.gatewayPublications()) {
            endpointCount = addWithin(
                    endpointCount,
                    gateway.endpoints().size(),
                    limits.maxGatewayEndpoints(),
                    "PUBLICATION_GATEWAY_ENDPOINT_LIMIT");
        }
        VerifiedPreparedChunkWorkSet prepared = input.preparedWork();
        if (prepared.chunkCount() > limits.maxArchiveSliceDecodes()) {
            throw new IllegalArgumentException("PUBLICATION_ARCHIVE_CHUNK_LIMIT");
        }
        // The result is discarded. The call is made for any rejection it raises for this chunk
        // count with an empty payload, before the loop over packages.
        ChunkSliceArchive.encodedSize(
                prepared.chunkCount(),
                0L,
                limits.maxArchiveSliceDecodes(),
                limits.maxArchiveBytes());
        long payloadBytes = 0L;
        long writeCount = 0L;
        long structureBindings = 0L;
        long ownershipChecks = 0L;
        for (PreparedChunkWorkPackage work : prepared.workPackages().values()) {
            int encodedSize = PreparedChunkWorkCodec.encodedSize(work);
            payloadBytes = Math.addExact(payloadBytes, encodedSize);
            // Stops scanning as soon as the raw payload alone exceeds the archive cap, without
            // waiting for the archive framing to be added.
            if (payloadBytes > limits.maxArchiveBytes()) {
                throw new IllegalArgumentException("PUBLICATION_ARCHIVE_BYTE_LIMIT");
            }
            writeCount = addWithin(
                    writeCount,
                    work.slice().writes().size(),
                    limits.maxPreflightWrites(),
                    "PUBLICATION_PREFLIGHT_WRITE_LIMIT");
            structureBindings = addWithin(
                    structureBindings,
                    work.slice().structureProof().boundWriteCount(),
                    limits.maxPreflightStructureBindings(),
                    "PUBLICATION_PREFLIGHT_STRUCTURE_BINDING_LIMIT");
            // The ownership check count carries across packages, so the limit applies to the whole
            // publication, not to each chunk.
            ownershipChecks = ownershipChecks(
                    work,
                    input.gatewayPublications(),
                    ownershipChecks,
                    limits.maxPreflightOwnershipChecks());
        }
        long sliceBytes = payloadBytes;
        long archiveBytes = ChunkSliceArchive.encodedSize(
                prepared.chunkCount(),
                payloadBytes,
                limits.maxArchiveSliceDecodes(),
                limits.maxArchiveBytes());
        // The archive must leave room for components. With maxTotalBytes 10000, an archive of
        // 10000 rejects, while 9999 leaves a budget of 1.
        if (archiveBytes >= limits.maxTotalBytes()) {
            throw new IllegalArgumentException("BUNDLE_TOTAL_BYTE_LIMIT");
        }
        long componentByteBudget = Math.subtractExact(limits.maxTotalBytes(), archiveBytes);
        // All counts were built with addWithin from zero, so they cannot be negative here. The
        // AssertionError is an Error, which the caller's IllegalArgumentException and
        // ArithmeticException catch does not handle.
        if (junctions.plans() < 0
                || endpointCount < 0L
                || writeCount < 0L
                || structureBindings < 0L
                || ownershipChecks < 0L) {
            throw new AssertionError("PUBLICATION_PREFLIGHT_COUNTER_UNDERFLOW");
        }
        return new PublicationAdmission(sliceBytes, archiveBytes, componentByteBudget);
    }

    /**
     * Uses only list sizes and the chunk count, so it runs before any stream over graph nodes or
     * edges.
     */
    private static void preflightDeclaredCounts(
            RoadPlanPublicationInput input,
            RoadPlanBundleVerificationLimits limits) {
        if (input.gatewayPublications().size() > limits.maxGatewayBatches()) {
            throw new IllegalArgumentException("PUBLICATION_GATEWAY_BATCH_LIMIT");
        }
        if (input.structureManifests().size() > limits.maxStructureManifests()) {
            throw new IllegalArgumentException("PUBLICATION_STRUCTURE_MANIFEST_LIMIT");
        }
        if (input.junctionPlans().size() > limits.maxJunctionPlans()) {
            throw new IllegalArgumentException("PUBLICATION_JUNCTION_PLAN_LIMIT");
        }
        // Adding the two int sizes with addExact turns an int overflow into an
        // ArithmeticException, which the caller maps to a count-limit rejection.
        if (Math.addExact(input.stairPlans().size(), input.rampPlans().size())
                > limits.maxAccessPlans()) {
            throw new IllegalArgumentException("PUBLICATION_ACCESS_COUNT_LIMIT");
        }
        if (input.preparedWork().chunkCount() > limits.maxArchiveSliceDecodes()) {
            throw new IllegalArgumentException("PUBLICATION_ARCHIVE_CHUNK_LIMIT");
        }
    }

    /**
     * Sums junctions, chunks and writes across every plan, each against its own limit. The totals
     * are built as long and narrowed with toIntExact once all limits have passed.
     */
    private static JunctionCounts junctionCounts(
            List<JunctionPlan> plans, RoadPlanBundleVerificationLimits limits) {
        if (plans.size() > limits.maxJunctionPlans()) {
            throw new IllegalArgumentException("PUBLICATION_JUNCTION_PLAN_LIMIT");
        }
        long junctions = 0L;
        long writes = 0L;
        long chunks = 0L;
        for (JunctionPlan plan : plans) {
            junctions = addWithin(
                    junctions,
                    plan.junctions().size(),
                    limits.maxJunctions(),
                    "PUBLICATION_JUNCTION_COUNT_LIMIT");
            chunks = addWithin(
                    chunks,
                    plan.chunkCount(),
                    limits.maxJunctionChunks(),
                    "PUBLICATION_JUNCTION_CHUNK_LIMIT");
            for (PlannedJunction junction : plan.junctions()) {
                writes = addWithin(
                        writes,
                        junction.writes().size(),
                        limits.maxJunctionWrites(),
                        "PUBLICATION_JUNCTION_WRITE_LIMIT");
            }
        }
        return new JunctionCounts(
                plans.size(),
                Math.toIntExact(junctions),
                Math.toIntExact(writes),
                Math.toIntExact(chunks));
    }

    /**
     * Estimates how many ownership checks a package costs. Each gateway costs one check, plus one
     * check per write when that gateway's guard cannot rule out the package's bounding box.
     */
    private static long ownershipChecks(
            PreparedChunkWorkPackage work,
            List<VerifiedGatewayPublication> gateways,
            long existingChecks,
            long maximumChecks) {
        int minimumX = Integer.MAX_VALUE;
        int minimumY = Integer.MAX_VALUE;
        int minimumZ = Integer.MAX_VALUE;
        int maximumX = Integer.MIN_VALUE;
        int maximumY = Integer.MIN_VALUE;
        int maximumZ = Integer.MIN_VALUE;
        for (PreparedBlockWrite write : work.slice().writes()) {
            minimumX = Math.min(minimumX, write.x());
            minimumY = Math.min(minimumY, write.y());
            minimumZ = Math.min(minimumZ, write.z());
            maximumX = Math.max(maximumX, write.x());
            maximumY = Math.max(maximumY, write.y());
            maximumZ = Math.max(maximumZ, write.z());
        }
        // Is false only when some maximum coordinate equals Integer.MAX_VALUE, where adding 1
        // would wrap to Integer.MIN_VALUE. In that case overlap is assumed without asking the
        // guard. With no writes the maxima stay at Integer.MIN_VALUE, so this is true.
        boolean boundedVolume = maximumX != Integer.MAX_VALUE
                && maximumY != Integer.MAX_VALUE
                && maximumZ != Integer.MAX_VALUE;
        long checks = existingChecks;
        for (VerifiedGatewayPublication gateway : gateways) {
            checks = addWithin(
                    checks,
                    1L,
                    maximumChecks,
                    "PUBLICATION_PREFLIGHT_OWNERSHIP_LIMIT");
            // Upper bounds are passed as exclusive limits (maximum + 1). Writes at x 3 to 5 give
            // the range 3 up to 6.
            boolean possibleOverlap = !boundedVolume
                    || gateway.ownershipGuard().externalVolumeWriteForbidden(
                            work.slice().dimension(),
                            minimumX,
                            minimumY,
                            minimumZ,
                            maximumX + 1,
                            maximumY + 1,
                            maximumZ + 1);
            // For example, 2 gateways and 40 writes, with only one gateway possibly overlapping,
            // add 1 + 1 + 40 = 42 checks.
            if (possibleOverlap) {
                checks = addWithin(
                        checks,
                        work.slice().writes().size(),
                        maximumChecks,
                        "PUBLICATION_PREFLIGHT_OWNERSHIP_LIMIT");
            }
        }
        return checks;
    }

    /**
     * Rejects negative inputs, an addition larger than the maximum, and any sum above the maximum.
     * The sum test is written as current > maximum - addition so it cannot overflow. With maximum
     * 10 and addition 3, current 7 returns 10 and current 8 throws.
     */
    private static long addWithin(
            long current, long addition, long maximum, String rejection) {
        if (current < 0L
                || addition < 0L
                || maximum < 0L
                || addition > maximum
                || current > maximum - addition) {
            throw new IllegalArgumentException(rejection);
        }
        return current + addition;
    }

    /**
     * For example, artifact cap 1000 and remaining 400 give 400. A result of 0, whether from an
     * exhausted budget or a zero cap, throws with the total-limit code, as does a result above int
     * range.
     */
    private static int encodeLimit(
            long artifactLimit, long totalRemaining, String totalRejection) {
        long limit = Math.min(artifactLimit, totalRemaining);
        if (limit < 1L || limit > Integer.MAX_VALUE) {
            throw new IllegalArgumentException(totalRejection);
        }
        return Math.toIntExact(limit);
    }

    /**
     * The codec was given a cap no larger than the remaining budget. This still rejects an
     * encoding longer than that budget instead of letting the remainder go negative.
     */
    private static long subtractEncoded(long remaining, byte[] encoded) {
        if (encoded.length > remaining) {
            throw new IllegalArgumentException("BUNDLE_TOTAL_BYTE_LIMIT");
        }
        return remaining - encoded.length;
    }

    /**
     * Gateways must be non-null, persisted and verified, share the binding's seed, world identity
     * and dimension, and have distinct city ids. The sorted ids must then equal expectedCityIds
     * exactly, so that list must be ascending. For example, gateways b and a pass against the list
     * a, b but fail against b, a.
     */
    private static boolean matchesGatewayInventory(RoadPlanPublicationInput input) {
        PreparedChunkWorkAssemblyBinding work = input.preparedWork().binding();
        ArrayList<String> cityIds = new ArrayList<>(input.gatewayPublications().size());
        HashSet<String> unique = new HashSet<>();
        for (VerifiedGatewayPublication gateway : input.gatewayPublications()) {
            if (gateway == null
                    || !gateway.persistedContractVerified()
                    || gateway.worldSeed() != work.worldSeed()
                    || !gateway.worldIdentityRootSha256().equals(work.worldIdentityRootSha256())
                    || !gateway.dimension().equals(work.dimension())
                    || !unique.add(gateway.cityId())) {
                return false;
            }
            cityIds.add(gateway.cityId());
        }
        cityIds.sort(String::compareTo);
        return cityIds.equals(input.expectedCityIds());
    }

    /**
     * Each package must sit under its own chunk key and match the binding's dimension, the chunk
     * plan root and the palette root. Its protection mask root must also equal the one recorded in
     * its slice.
     */
    private static boolean matchesPreparedPackages(
            VerifiedPreparedChunkWorkSet prepared, String paletteRoot) {
        if (prepared.workPackages().isEmpty()
                || prepared.workPackages().size() != prepared.chunkCount()) {
            return false;
        }
        for (Map.Entry<ChunkKey, PreparedChunkWorkPackage> entry
                : prepared.workPackages().entrySet()) {
            PreparedChunkWorkPackage work = entry.getValue();
            if (work == null
                    || !entry.getKey().equals(work.slice().chunk())
                    || !prepared.binding().dimension().equals(work.slice().dimension())
                    || !prepared.chunkPlanRootSha256().equals(work.slice().planRootSha256())
                    || !paletteRoot.equals(work.slice().materialPaletteRootSha256())
                    || !work.protectionMask().rootSha256().equals(
                            work.slice().protectionMaskRootSha256())) {
                return false;
            }
        }
        return true;
    }

    private static boolean matchesStructureConnections(
            RoadPlanPublicationInput input,
            EngineeringArtifactBinding engineering,
            String accessSetRoot) {
        // With no structure connection records there is nothing to compare, so this always passes.
        if (input.structureConnections().isEmpty()) {
            return true;
        }
        VerifiedStructureConnectionRecords records = input.structureConnections().orElseThrow();
        PreparedChunkWorkAssemblyBinding work = input.preparedWork().binding();
        // The records must have a verified manifest binding and carry the binding's seed and world
        // identity. They must also name the engineered graph, the engineering root and the access
        // set root that this call computed.
        return records.manifestBindingVerified()
                && records.worldSeed() == work.worldSeed()
                && records.worldIdentityRootSha256().equals(work.worldIdentityRootSha256())
                && records.graphRootSha256().equals(engineering.engineeredGraphRoot())
                && records.engineeringRootSha256().equals(engineering.engineeringRoot())
                && records.accessSetRootSha256().equals(accessSetRoot);
    }

    /**
     * A stair counts run + 1 request stations, so run 4 gives 5. A ramp counts one station per
     * centerline point. Every sum uses addExact, so an overflow throws ArithmeticException.
     */
    private static AccessCounts accessCounts(
            List<StairPlanner.Plan> stairPlans,
            List<RampPlanner.Plan> rampPlans) {
        int plans = Math.addExact(stairPlans.size(), rampPlans.size());
        int cells = 0;
        int requestStations = 0;
        int chunks = 0;
        for (StairPlanner.Plan plan : stairPlans) {
            cells = Math.addExact(cells, plan.cells().size());
            requestStations = Math.addExact(
                    requestStations, Math.addExact(plan.request().run(), 1));
            chunks = Math.addExact(chunks, plan.chunks().size());
        }
        for (RampPlanner.Plan plan : rampPlans) {
            cells = Math.addExact(cells, plan.cells().size());
            requestStations = Math.addExact(
                    requestStations, plan.request().centerline().size());
            chunks = Math.addExact(chunks, plan.chunks().size());
        }
        return new AccessCounts(plans, cells, requestStations, chunks);
    }

    private static Path stageArchive(byte[] archive) throws IOException {
        // Creates a temp file with the given prefix and suffix in the platform's default temp
        // directory. The path is made absolute and normalized before it is handed to the verifier.
        Path path = Files.createTempFile("dtc-road-plan-", ".archive").toAbsolutePath().normalize();
        boolean complete = false;
        try (FileChannel channel = FileChannel.open(
                path,
                StandardOpenOption.WRITE,
                StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer remaining = ByteBuffer.wrap(archive);
            // FileChannel.write may write fewer bytes than requested, so it loops until the buffer
            // is drained.
            while (remaining.hasRemaining()) {
                channel.write(remaining);
            }
            // Forces content and metadata to storage before the verifier reads the file.
            channel.force(true);
            complete = true;
            return path;
        } finally {
            // A failed write deletes the partial file before the exception propagates. The
            // caller's variable is still null at that point, so it could not delete the file
            // itself.
            if (!complete) {
                Files.deleteIfExists(path);
            }
        }
    }

    /**
     * Deletion goes through Counters so that the deleted count in the receipt comes from the same
     * helper that did the delete.
     */
    private static void cleanup(Path path, Counters counters) {
        counters.cleanup(path);
    }

    /**
     * Returns a failure with no activation basis, bundle or commit, and freezes the receipt with
     * the same outcome.
     */
    private static RoadPlanPublicationResult reject(
            RoadPlanPublicationFailure failure, String detail, Counters counters) {
        return new RoadPlanPublicationResult(
                Optional.empty(),
                Optional.empty(),
                Optional.empty(),
                failure,
                detail,
                counters.freeze(failure));
    }

    /**
     * Used only after the store has accepted the plan. The commit is kept in the result so the
     * caller can see the plan was stored even though publication did not complete.
     */
    private static RoadPlanPublicationResult rejectAfterAcceptedStore(
            RoadPlanCommitResult commit,
            RoadPlanPublicationFailure failure,
            String detail,
            Counters counters) {
        return new RoadPlanPublicationResult(
                Optional.empty(),
                Optional.empty(),
                Optional.of(commit),
                failure,
                detail,
                counters.freeze(failure));
    }

    /**
     * Falls back to a fixed code when the exception message is null or blank, so the result detail
     * is never empty on failure.
     */
    private static String safeDetail(Throwable rejected, String fallback) {
        String detail = rejected.getMessage();
        return detail == null || detail.isBlank() ? fallback : detail;
    }

    /**
     * Holds the seven encoded artifacts together with the bindings and set roots computed from the
     * plans. A record keeps the array references as given, without copying them.
     */
    private record EncodedComponents(
            byte[] graphBytes,
            byte[] engineeringBytes,
            byte[] nameBytes,
            byte[] signBytes,
            byte[] structureBytes,
            byte[] junctionBytes,
            byte[] accessBytes,
            JunctionPlanSetBinding junctionBinding,
            String structureSetRootSha256,
            String accessSetRootSha256,
            long totalBytes) {}

    /**
     * sliceBytes is the sum of the slice lengths before archive framing, while bytes is the framed
     * archive.
     */
    private record EncodedArchive(byte[] bytes, long sliceBytes) {}

    /**
     * Counts from the stair and ramp plans: plans, cells, request stations and chunks.
     */
    private record AccessCounts(int plans, int cells, int requestStations, int chunks) {}

    /**
     * Totals summed from the junction plans.
     */
    private record JunctionCounts(int plans, int junctions, int writes, int chunks) {}

    /**
     * componentByteBudget is maxTotalBytes minus archiveBytes and is at least 1.
     */
    private record PublicationAdmission(
            long sliceBytes,
            long archiveBytes,
            long componentByteBudget) {}

    /**
     * Mutable state for one call only. It collects progress figures and staging deletion, and it
     * becomes read-only once the receipt is frozen.
     */
    private static final class Counters {
        private final PublicationStagingCleanup stagingCleanup = new PublicationStagingCleanup();
        private int bindingGroupsValidated;
        private int componentArtifactsEncoded;
        private long componentArtifactBytes;
        private int workPackagesEncoded;
        private long workPackageBytes;
        private long chunkArchiveBytes;
        private int stagingFilesCreated;
        private int stagingFilesDeleted;
        private int bundleVerifierInvocations;
        private int commitStoreInvocations;
        /**
         * Stays null until the first freeze. Afterwards cleanup is skipped and counter changes no
         * longer reach the receipt.
         */
        private RoadPlanPublicationReceipt frozenReceipt;

        private void cleanup(Path stagedArchive) {
            // After a freeze the receipt is final, so no file is deleted through this helper and
            // the deleted count stays as it was.
            if (frozenReceipt != null) {
                return;
            }
            stagingCleanup.deleteOnce(stagedArchive);
            // Taken from the helper's state rather than incremented, so repeated cleanup calls
            // cannot record more than 1.
            stagingFilesDeleted = stagingCleanup.deleted() ? 1 : 0;
        }

        /**
         * Can be called more than once with the same outcome and returns the same receipt each
         * time. A different outcome throws IllegalStateException, so one call cannot report two
         * outcomes.
         */
        private RoadPlanPublicationReceipt freeze(RoadPlanPublicationFailure outcome) {
            if (frozenReceipt != null) {
                if (frozenReceipt.outcome() != outcome) {
                    throw new IllegalStateException("PUBLICATION_RECEIPT_ALREADY_FROZEN");
                }
                return frozenReceipt;
            }
            // Copies the current counters into the receipt. The five zero values are fixed
            // literals in the argument list.
            frozenReceipt = new RoadPlanPublicationReceipt(
                    bindingGroupsValidated,
                    componentArtifactsEncoded,
                    componentArtifactBytes,
                    workPackagesEncoded,
                    workPackageBytes,
                    chunkArchiveBytes,
                    stagingFilesCreated,
                    stagingFilesDeleted,
                    bundleVerifierInvocations,
                    commitStoreInvocations,
                    0,
                    0,
                    0,
                    0,
                    0,
                    outcome);
            return frozenReceipt;
        }
    }
}
