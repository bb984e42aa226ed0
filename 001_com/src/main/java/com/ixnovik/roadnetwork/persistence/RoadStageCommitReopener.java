/*
 * Reopens every stage listed in one stored stage head and checks each against caller-supplied
 * palettes, gateway publications and connection records, returning either all stage bundles or one
 * rejection status. `reopen` reads the head, tightens limits for construction-section lineages,
 * and validates the fresh inputs. For each stage in head order it then reopens the base commit,
 * picks the palette, reopens the native commit and rebuilds the bundle. It compares each bundle
 * with `ExpectedPolicies` and finally rereads the head to detect a concurrent change.
 * `constructionSectionLimits` and `cap` derive the reduced budgets, and `Result` and `Reopened`
 * carry the outcome.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceBundleCodecLimits;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceCompilationLimits;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightProfileLimits;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.structure.physical.PhysicalStructureLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.CompleteNativeEvidenceDemandLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidenceLimits;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/** Reopens every stage named by one stage head against fresh palettes, gateway publications and connection records. */
public final class RoadStageCommitReopener {

    /**
     * Each constant names the first check that failed in `reopen`. REOPENED is the only status
     * paired with a bundle list; the other nine come from `reject`.
     */
    public enum Status {
        REOPENED,
        MISSING_HEAD,
        HEAD_REJECTED,
        INVALID_FRESH_EVIDENCE,
        BASE_COMMIT_REJECTED,
        NATIVE_COMMIT_REJECTED,
        PALETTE_MISMATCH,
        BUNDLE_REJECTED,
        POLICY_MISMATCH,
        HEAD_CHANGED
    }

    /** Expected policy and limit roots compared with every reopened bundle. */
    public record ExpectedPolicies(
            String engineeringPolicyRootSha256,
            String geometryPolicyRootSha256,
            String surfaceHeightLimitsRootSha256,
            String surfaceCompilationLimitsRootSha256,
            String physicalCompilationLimitsRootSha256,
            String vehiclePolicyRootSha256,
            String evidencePolicyRootSha256,
            String evidenceLimitsRootSha256,
            String nativeCaptureLimitsRootSha256,
            String completeDemandLimitsRootSha256) {

        /**
         * A null root makes `List.of` throw NullPointerException before any format check. Any
         * non-null root that `CanonicalSha256.isSha256` rejects throws IllegalArgumentException,
         * so a built instance always holds ten roots that pass the check.
         */
        public ExpectedPolicies {
            for (String root : List.of(
                    engineeringPolicyRootSha256,
                    geometryPolicyRootSha256,
                    surfaceHeightLimitsRootSha256,
                    surfaceCompilationLimitsRootSha256,
                    physicalCompilationLimitsRootSha256,
                    vehiclePolicyRootSha256,
                    evidencePolicyRootSha256,
                    evidenceLimitsRootSha256,
                    nativeCaptureLimitsRootSha256,
                    completeDemandLimitsRootSha256)) {
                if (!CanonicalSha256.isSha256(root)) {
                    throw new IllegalArgumentException("INVALID_STAGE_EXPECTED_POLICY_ROOT");
                }
            }
        }

        /**
         * Only the engineering root comes from the caller; the other nine are taken from the
         * library's current default policies and limits.
         */
        public static ExpectedPolicies currentDefaults(String engineeringPolicyRootSha256) {
            return new ExpectedPolicies(
                    engineeringPolicyRootSha256,
                    RouteSurfaceGeometryPolicy.v4ThreeSevenThree().rootSha256(),
                    RouteSurfaceHeightProfileLimits.defaults().rootSha256(),
                    RouteSurfaceCompilationLimits.defaults().rootSha256(),
                    PhysicalStructureLimits.defaults().rootSha256(),
                    VehicleGeometryPolicy.conservativeRoadV1().rootSha256(),
                    PhysicalEvidencePolicy.defaults().rootSha256(),
                    PhysicalEvidenceLimits.defaults().rootSha256(),
                    NativeCurrentChunkEvidenceLimits.defaults().rootSha256(),
                    CompleteNativeEvidenceDemandLimits.defaults().rootSha256());
        }

        /**
         * The digest is computed over the ten roots in declaration order under a fixed domain
         * label, so reordering the `put` calls or the fields changes the result.
         */
        public String canonicalRootSha256() {
            return new CanonicalSha256("dtc-road-network:stage-current-policies:v1")
                    .put(engineeringPolicyRootSha256)
                    .put(geometryPolicyRootSha256)
                    .put(surfaceHeightLimitsRootSha256)
                    .put(surfaceCompilationLimitsRootSha256)
                    .put(physicalCompilationLimitsRootSha256)
                    .put(vehiclePolicyRootSha256)
                    .put(evidencePolicyRootSha256)
                    .put(evidenceLimitsRootSha256)
                    .put(nativeCaptureLimitsRootSha256)
                    .put(completeDemandLimitsRootSha256)
                    .finish();
        }

        /**
         * One expected root can be checked against several places in the bundle. The geometry root
         * must equal both the route surface's and the physical plan's. The vehicle root must equal
         * the corridor receipt, turn policy and driveability policy roots. The `&&` chain stops at
         * the first mismatch.
         */
        public boolean matches(ReopenedNativeEvidenceBundle bundle) {
            Objects.requireNonNull(bundle, "bundle");
            return engineeringPolicyRootSha256.equals(
                            bundle.baseBundle().manifest().engineeringPolicyRootSha256())
                    && geometryPolicyRootSha256.equals(
                            bundle.routeSurface().geometryPolicyRootSha256())
                    && geometryPolicyRootSha256.equals(
                            bundle.physicalPlan().geometryPolicyRootSha256())
                    && surfaceHeightLimitsRootSha256.equals(
                            bundle.routeSurface().heightLimitsRootSha256())
                    && surfaceCompilationLimitsRootSha256.equals(
                            bundle.routeSurface().compilationLimitsRootSha256())
                    && physicalCompilationLimitsRootSha256.equals(
                            bundle.physicalPlan().limitsRootSha256())
                    && vehiclePolicyRootSha256.equals(
                            bundle.corridors().receipt().policyRootSha256())
                    && vehiclePolicyRootSha256.equals(
                            bundle.turns().policy().rootSha256())
                    && vehiclePolicyRootSha256.equals(
                            bundle.driveability().policy().rootSha256())
                    && evidencePolicyRootSha256.equals(
                            bundle.completeDemand().evidencePolicyRootSha256())
                    && evidenceLimitsRootSha256.equals(
                            bundle.completeDemand().evidenceLimitsRootSha256())
                    && nativeCaptureLimitsRootSha256.equals(
                            bundle.completeDemand().nativeCaptureLimitsRootSha256())
                    && completeDemandLimitsRootSha256.equals(
                            bundle.completeDemand().completeLimitsRootSha256());
        }
    }

    /**
     * Holds the head that was read at the start of `reopen` together with one bundle per head
     * stage, in the head's stage order.
     */
    public static final class Reopened {
        private final RoadStageHeadStore.Head head;
        private final List<ReopenedNativeEvidenceBundle> bundles;

        private Reopened(RoadStageHeadStore.Head head,
                         List<ReopenedNativeEvidenceBundle> bundles) {
            this.head = head;
            // Copying the list means later changes to the builder list inside `reopen` cannot
            // reach callers.
            this.bundles = List.copyOf(bundles);
        }

        public RoadStageHeadStore.Head head() {
            return head;
        }

        public List<ReopenedNativeEvidenceBundle> bundles() {
            return bundles;
        }

        /** An exact stage group is durable input evidence, not production proof. */
        public boolean authorizesProduction() {
            return false;
        }
    }

    /**
     * Pairs a status with a short detail code. The detail is the name of the lower-level failure
     * where one exists and is empty on success.
     */
    public static final class Result {
        private final Status status;
        private final String detail;
        private final Optional<Reopened> reopened;

        private Result(Status status, String detail, Reopened reopened) {
            this.status = status;
            this.detail = detail;
            // `accepted` relies on this: only the success path passes a non-null `Reopened`, and
            // `reject` always passes null.
            this.reopened = Optional.ofNullable(reopened);
        }

        public Status status() {
            return status;
        }

        public String detail() {
            return detail;
        }

        public boolean accepted() {
            return reopened.isPresent();
        }

        public Optional<Reopened> reopened() {
            return reopened;
        }
    }

    /**
     * At least one palette is required. Each stage selects its palette by the base certificate's
     * palette root, so two palettes allow stages built on up to two different palettes.
     */
    public static final int MAX_FRESH_PALETTES = 2;
    /**
     * Per-stage route-surface byte ceiling of 8 MiB for construction sections; the head-wide
     * ceiling of 128 MiB equals sixteen such stages at their maximum.
     */
    public static final int MAX_SECTION_SURFACE_BYTES = 8 * 1024 * 1024;
    public static final long MAX_HEAD_SURFACE_BYTES = 128L * 1024L * 1024L;
    public static final int MAX_SECTION_SURFACE_CLAIMS = 125_000;
    /**
     * The head-wide claim budget is four times the default per-bundle claim limit. It is summed
     * across all stages only for construction-section lineages.
     */
    public static final long MAX_HEAD_SURFACE_CLAIMS =
            4L * RouteSurfaceBundleCodecLimits.defaults().maxClaims();

    /**
     * Produces limits no larger than the requested ones. Most capped fields become min(requested,
     * reference default / 16). For example, a reference of 1,600 with a request of 500 yields 100,
     * while a request of 50 stays 50. The remaining fields pass through unchanged. Each result is
     * a min against a fixed ceiling, so applying this twice gives the same limits as applying it
     * once.
     */
    public static NativeEvidenceBundleReopenLimits constructionSectionLimits(
            NativeEvidenceBundleReopenLimits requested) {
        Objects.requireNonNull(requested, "requested");
        var base = requested.baseBundleLimits();
        var reference = RoadPlanBundleVerificationLimits.defaults();
        var restrictedBase = new RoadPlanBundleVerificationLimits(
                cap(base.maxEngineeredGraphBytes(), reference.maxEngineeredGraphBytes()),
                cap(base.maxEngineeringArtifactBytes(),
                        reference.maxEngineeringArtifactBytes()),
                cap(base.maxNamePlanBytes(), reference.maxNamePlanBytes()),
                cap(base.maxSignPlanBytes(), reference.maxSignPlanBytes()),
                cap(base.maxStructureArtifactBytes(),
                        reference.maxStructureArtifactBytes()),
                cap(base.maxJunctionArtifactBytes(),
                        reference.maxJunctionArtifactBytes()),
                cap(base.maxAccessArtifactBytes(),
                        reference.maxAccessArtifactBytes()),
                cap(base.maxArchiveBytes(), reference.maxArchiveBytes()),
                cap(base.maxTotalBytes(), reference.maxTotalBytes()),
                cap(base.maxStructureManifests(),
                        reference.maxStructureManifests()),
                cap(base.maxJunctionPlans(), reference.maxJunctionPlans()),
                cap(base.maxJunctions(), reference.maxJunctions()),
                cap(base.maxJunctionWrites(), reference.maxJunctionWrites()),
                cap(base.maxJunctionChunks(), reference.maxJunctionChunks()),
                cap(base.maxAccessPlans(), reference.maxAccessPlans()),
                cap(base.maxAccessCells(), reference.maxAccessCells()),
                cap(base.maxAccessRequestStations(),
                        reference.maxAccessRequestStations()),
                cap(base.maxAccessChunks(), reference.maxAccessChunks()),
                cap(base.maxArchiveSliceDecodes(),
                        reference.maxArchiveSliceDecodes()),
                cap(base.maxCrossArtifactProtectionChecks(),
                        reference.maxCrossArtifactProtectionChecks()),
                cap(base.maxPreflightWrites(), reference.maxPreflightWrites()),
                cap(base.maxPreflightStructureBindings(),
                        reference.maxPreflightStructureBindings()),
                cap(base.maxPreflightOwnershipChecks(),
                        reference.maxPreflightOwnershipChecks()),
                base.maxGatewayBatches(),
                base.maxGatewayEndpoints(),
                base.maxRoutingVisitedNodesPerSign(),
                cap(base.maxRoutingVisitedNodesTotal(),
                        reference.maxRoutingVisitedNodesTotal()),
                base.maxRoutingEdgesExaminedPerSign(),
                cap(base.maxRoutingEdgesExaminedTotal(),
                        reference.maxRoutingEdgesExaminedTotal()),
                base.maxRoutingPathEdgesPerTarget());

        // Only the total-artifact and base-certificate byte limits of the native commit limits are
        // capped; artifact count, marker, manifest and path limits stay as requested.
        var commit = requested.commitLimits();
        var commitReference = NativeEvidenceCommitVerificationLimits.defaults();
        var restrictedCommit = new NativeEvidenceCommitVerificationLimits(
                commit.maxArtifacts(),
                commit.maxMarkerBytes(),
                commit.maxManifestBytes(),
                cap(commit.maxTotalArtifactBytes(),
                        commitReference.maxTotalArtifactBytes()),
                cap(commit.maxBaseCertificateBytes(),
                        commitReference.maxBaseCertificateBytes()),
                commit.maxPathCharacters());

        var surface = requested.routeSurfaceLimits();
        var surfaceReference = RouteSurfaceBundleCodecLimits.defaults();
        // Surface bytes and claims use absolute per-section constants instead of the sixteenth
        // rule. The claims-per-chunk and text-size limits are kept as requested.
        var restrictedSurface =
                new RouteSurfaceBundleCodecLimits(
                        Math.min(surface.maxBytes(), MAX_SECTION_SURFACE_BYTES),
                        cap(surface.maxRoutes(), surfaceReference.maxRoutes()),
                        cap(surface.maxStations(), surfaceReference.maxStations()),
                        cap(surface.maxChunks(), surfaceReference.maxChunks()),
                        Math.min(surface.maxClaims(),
                                MAX_SECTION_SURFACE_CLAIMS),
                        cap(surface.maxClaimRouteReferences(),
                                surfaceReference.maxClaimRouteReferences()),
                        surface.maxClaimsPerChunk(),
                        surface.maxTextUtf8Bytes(),
                        cap(surface.maxWorkUnits(),
                                surfaceReference.maxWorkUnits()));

        // The route, chunk, demand and semantic-work counts are capped against the reopen
        // defaults, not against the caller's own values.
        var requestedAbsolute =
                NativeEvidenceBundleReopenLimits.defaults();
        return new NativeEvidenceBundleReopenLimits(
                restrictedBase,
                restrictedCommit,
                restrictedSurface,
                cap(requested.maxRoutes(), requestedAbsolute.maxRoutes()),
                cap(requested.maxPhysicalChunks(),
                        requestedAbsolute.maxPhysicalChunks()),
                cap(requested.maxDemandChunks(),
                        requestedAbsolute.maxDemandChunks()),
                cap(requested.maxDemandCells(),
                        requestedAbsolute.maxDemandCells()),
                cap(requested.maxSemanticWork(),
                        requestedAbsolute.maxSemanticWork()));
    }

    /** Base commit limits used when reopening stages of a construction-section lineage. */
    public static RoadPlanCommitVerificationLimits constructionSectionCommitLimits(
            NativeEvidenceBundleReopenLimits requested) {
        // The total-artifact byte limit is the smaller of one sixteenth of the default and the
        // restricted base-certificate byte limit. For example, a default of 320 and a restricted
        // certificate limit of 12 give min(20, 12) = 12. Artifact count and marker size stay at
        // the defaults.
        var defaults = RoadPlanCommitVerificationLimits.defaults();
        var restricted = constructionSectionLimits(requested);
        return new RoadPlanCommitVerificationLimits(
                defaults.maxArtifacts(), defaults.maxMarkerBytes(),
                Math.min(cap(defaults.maxTotalArtifactBytes(),
                                defaults.maxTotalArtifactBytes()),
                        restricted.commitLimits().maxBaseCertificateBytes()),
                Math.min(defaults.maxPathCharacters(),
                        restricted.commitLimits().maxPathCharacters()));
    }

    /**
     * Returns the smaller of `value` and `divisor / 16` with integer division. For example,
     * cap(90, 1000) gives min(90, 62) = 62.
     */
    private static int cap(int value, int divisor) {
        return Math.min(value, divisor / 16);
    }

    private static long cap(long value, long divisor) {
        return Math.min(value, divisor / 16L);
    }

    /**
     * Returns on the first failure, so a rejection never carries bundles from stages that
     * succeeded earlier. Exceptions inside the try block, including overflow from `Math.addExact`
     * and null inputs in the copies, become INVALID_FRESH_EVIDENCE rather than propagating.
     */
    public Result reopen(
            Path worldStorageRoot,
            RoadStageHeadStore.Scope expectedScope,
            Map<String, MaterialPaletteSnapshot> paletteSnapshots,
            List<VerifiedGatewayPublication> gatewayPublications,
            Map<NativeEvidenceCommitAddress, VerifiedStructureConnectionRecords> recordsByAddress,
            ExpectedPolicies expectedPolicies,
            NativeEvidenceBundleReopenLimits limits) {
        Objects.requireNonNull(worldStorageRoot, "worldStorageRoot");
        Objects.requireNonNull(expectedScope, "expectedScope");
        Objects.requireNonNull(expectedPolicies, "expectedPolicies");
        Objects.requireNonNull(limits, "limits");
        var headStore = new RoadStageHeadStore();
        // The head is read once here and again after all stages. Its root is compared at the end
        // so that bundles from a head replaced mid-way are not returned.
        var initialHead = headStore.reopenExact(worldStorageRoot, expectedScope);
        if (!initialHead.accepted()) {
            // Only the head store's MISSING status maps to MISSING_HEAD; every other non-accepted
            // status becomes HEAD_REJECTED, with the store's status name as the detail.
            return reject(initialHead.status()
                            == RoadStageHeadStore.Status.MISSING
                            ? Status.MISSING_HEAD : Status.HEAD_REJECTED,
                    initialHead.status().name());
        }
        var head = initialHead.head().orElseThrow();
        try {
            // Construction-section lineages get the tightened limits before any stage is read, so
            // every later step uses the reduced budgets.
            if (head.constructionSectionLineage()) {
                limits = constructionSectionLimits(limits);
            }
            // These copies are inside the try block, so a null map, null list or null element
            // throws NullPointerException and is reported as invalid fresh evidence.
            var freshPalettes = Map.copyOf(paletteSnapshots);
            var freshGateways = List.copyOf(gatewayPublications);
            var freshRecords = Map.copyOf(recordsByAddress);
            // Fresh inputs are accepted only under four conditions. There must be one or two
            // palettes. Each palette must be keyed by its own root and report full verification.
            // There may be at most 64 record entries. Every record key must be one of the head's
            // stages. Records for only some stages are allowed.
            if (freshPalettes.isEmpty()
                    || freshPalettes.size() > MAX_FRESH_PALETTES
                    || freshPalettes.entrySet().stream().anyMatch(entry ->
                    !entry.getKey().equals(entry.getValue().rootSha256())
                            || !entry.getValue().isFullyVerified())
                    || freshRecords.size() > 64
                    || !head.stages().containsAll(freshRecords.keySet())) {
                return reject(Status.INVALID_FRESH_EVIDENCE,
                        "FRESH_STAGE_INPUT_BINDING_MISMATCH");
            }
            var bundles = new ArrayList<ReopenedNativeEvidenceBundle>(
                    head.stages().size());
            // These running totals span all stages of the head. They are only updated for
            // construction-section lineages.
            long observedSurfaceBytes = 0L;
            long observedSurfaceClaims = 0L;
            for (var stage : head.stages()) {
                // Construction sections reopen base commits with the reduced commit limits; other
                // lineages use the plain defaults.
                var baseResult = new AtomicRoadPlanCommitCertificateStore()
                        .reopen(
                                worldStorageRoot,
                                stage.baseAddress(),
                                head.constructionSectionLineage()
                                        ? constructionSectionCommitLimits(limits)
                                        : RoadPlanCommitVerificationLimits.defaults());
                if (!baseResult.accepted()) {
                    return reject(Status.BASE_COMMIT_REJECTED,
                            baseResult.failure().name());
                }
                var baseCertificate = baseResult.certificate().orElseThrow();
                // The palette is chosen by the root recorded in the base certificate. A stage
                // whose palette root was not supplied fails here even if another palette is
                // present.
                var palette = freshPalettes.get(baseCertificate.materialPaletteRootSha256());
                if (palette == null) {
                    return reject(Status.PALETTE_MISMATCH,
                            "NO_EXACT_FRESH_PALETTE_FOR_STAGE");
                }
                var nativeResult = new AtomicNativeEvidenceCommitCertificateStore()
                        .reopen(worldStorageRoot, stage, limits.commitLimits());
                if (!nativeResult.accepted()) {
                    return reject(Status.NATIVE_COMMIT_REJECTED,
                            nativeResult.failure().name());
                }
                var nativeCertificate = nativeResult.certificate().orElseThrow();
                if (head.constructionSectionLineage()) {
                    // The byte total counts the route-surface artifact length before the bundle is
                    // decoded, so an oversized head is rejected before decoding the stage that
                    // crosses the budget.
                    observedSurfaceBytes = Math.addExact(observedSurfaceBytes,
                            nativeCertificate.artifact(
                                    NativeEvidenceCommitArtifact.ROUTE_SURFACE_BUNDLE).length());
                    if (observedSurfaceBytes > MAX_HEAD_SURFACE_BYTES) {
                        return reject(Status.BUNDLE_REJECTED,
                                "CONSTRUCTION_HEAD_SURFACE_BYTE_BUDGET");
                    }
                }
                var reopener = new NativeEvidenceBundleReopener();
                // Stages without a supplied record entry use the reopen overload that takes no
                // connection records.
                var records = freshRecords.get(stage);
                var bundleResult = records == null
                        ? reopener.reopen(
                                baseCertificate,
                                nativeCertificate,
                                palette,
                                freshGateways,
                                limits)
                        : reopener.reopen(
                                baseCertificate,
                                nativeCertificate,
                                palette,
                                freshGateways,
                                records,
                                limits);
                if (!bundleResult.accepted()) {
                    return reject(Status.BUNDLE_REJECTED,
                            bundleResult.failure().name() + ":"
                                    + bundleResult.baseBundleFailure().name());
                }
                var bundle = bundleResult.bundle().orElseThrow();
                if (head.constructionSectionLineage()) {
                    for (var routeChunk
                            : bundle.routeSurface().chunks()) {
                        // Claims are counted per route chunk after decoding, and the total is
                        // checked after each stage. For example, under a 400,000 budget, stages of
                        // 250,000 and 200,000 claims fail on the second stage.
                        observedSurfaceClaims = Math.addExact(
                                observedSurfaceClaims,
                                routeChunk.claims().size());
                    }
                    if (observedSurfaceClaims > MAX_HEAD_SURFACE_CLAIMS) {
                        return reject(Status.BUNDLE_REJECTED,
                                "CONSTRUCTION_HEAD_SURFACE_CLAIM_BUDGET");
                    }
                }
                // The policy check runs after the budget checks, so a stage that both exceeds a
                // budget and mismatches policy is reported as BUNDLE_REJECTED.
                if (!expectedPolicies.matches(bundle)) {
                    return reject(Status.POLICY_MISMATCH, "STAGE_CURRENT_POLICY_MISMATCH");
                }
                bundles.add(bundle);
            }
            // When the head now fails to reopen or has a different root, the collected bundles are
            // discarded. With zero stages the loop is skipped, and this check alone decides
            // success.
            var finalHead = headStore.reopenExact(worldStorageRoot, expectedScope);
            if (!finalHead.accepted()
                    || !finalHead.head().orElseThrow().rootSha256().equals(head.rootSha256())) {
                return reject(Status.HEAD_CHANGED, "STAGE_HEAD_CHANGED_DURING_REOPEN");
            }
            // Success always has an empty detail string.
            return new Result(Status.REOPENED, "", new Reopened(head, bundles));
        } catch (RuntimeException exception) {
            // A single detail code covers every runtime failure, so the exception type and message
            // are not exposed in the result.
            return reject(Status.INVALID_FRESH_EVIDENCE,
                    "INVALID_OR_CHANGED_FRESH_STAGE_INPUTS");
        }
    }

    private static Result reject(Status status, String detail) {
        return new Result(status, detail, null);
    }
}
