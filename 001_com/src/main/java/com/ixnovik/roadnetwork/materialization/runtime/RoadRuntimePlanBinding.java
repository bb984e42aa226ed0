/*
 * Keeps at most one set of installed road plans per server level, built only after committed plan
 * artifacts are reopened from world storage and checked against the level's current city gateway
 * set. There are three install paths: a single plan, a single plan with native evidence, and a
 * stage lineage described by a head record, which may hold 1 to 64 stages. Each install takes an
 * epoch ticket under the lock, runs slow storage verification outside it, then rechecks currency
 * and the ticket under the lock before publishing, so a newer install or a revoke makes an older
 * in-flight install fail. Readers go through currentPlans, which evicts a level's entry once any
 * stage binding stops matching the current gateways. StageDispatch gives each chunk exactly one
 * owning stage, and canAppendStage repeats the lineage checks for one prospective extra stage
 * without installing anything.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.GatewayPublicationRuntimeReady;
import com.ixnovik.cities.city.gateway.CityRoadGatewayContractV1;
import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.VerifiedFlatGatewayProfile;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.materialization.DecodedRouteSurfaceBundle;
import com.ixnovik.roadnetwork.materialization.MaterialPaletteSnapshot;
import com.ixnovik.roadnetwork.persistence.AtomicNativeEvidenceCommitCertificateStore;
import com.ixnovik.roadnetwork.persistence.AtomicRoadPlanCommitCertificateStore;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceBundleReopenLimits;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceBundleReopenResult;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceBundleReopener;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitAddress;
import com.ixnovik.roadnetwork.persistence.NativeEvidenceCommitResult;
import com.ixnovik.roadnetwork.persistence.ReopenedNativeEvidenceBundle;
import com.ixnovik.roadnetwork.persistence.RoadPlanBundleReopenResult;
import com.ixnovik.roadnetwork.persistence.RoadPlanBundleReopener;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitAddress;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitResult;
import com.ixnovik.roadnetwork.persistence.RoadPlanCommitVerificationLimits;
import com.ixnovik.roadnetwork.persistence.RoadStageCommitReopener;
import com.ixnovik.roadnetwork.persistence.RoadStageHeadStore;
import com.ixnovik.roadnetwork.persistence.VerifiedNativeEvidenceCommitCertificate;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanCommitCertificate;
import com.ixnovik.roadnetwork.persistence.VerifiedStructureConnectionRecords;
import com.mojang.logging.LogUtils;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

/** Holds the installed Road runtime dispatch and gateway references per level. */
public final class RoadRuntimePlanBinding {
    /**
     * Single shared registry; all mutable state below is read and written only while synchronized
     * on this instance.
     */
    public static final RoadRuntimePlanBinding INSTANCE = new RoadRuntimePlanBinding();
    /**
     * Used only by the stage-append preflight, which logs a reason code for each rejection.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Keyed by level object identity. A present head in the value marks a stage lineage; an absent
     * head marks a single-plan install.
     */
    private final Map<ServerLevel, InstalledPlans> active = new IdentityHashMap<>();
    /**
     * Latest ticket handed out per level. An install publishes only if its ticket is still the one
     * stored here, so a newer install, a revoke or an eviction (which removes the entry) makes an
     * in-flight older install fail at publish time.
     */
    private final Map<ServerLevel, Long> installationEpochs = new IdentityHashMap<>();
    /**
     * Shared across all levels. It is advanced with Math.addExact outside any try block, so an
     * overflow throws ArithmeticException from the install call itself instead of wrapping.
     */
    private long nextInstallationEpoch;

    /**
     * Private so that INSTANCE is the only registry.
     */
    private RoadRuntimePlanBinding() {
    }

    Optional<Binding> install(ServerLevel level, RoadRuntimePlanActivation.Request request) {
        // Plain-plan install: an empty native request selects the RoadPlanBundleReopener branch.
        return install(level, request, Optional.empty());
    }

    Optional<Binding> installNative(
            ServerLevel level,
            RoadRuntimePlanActivation.NativeRequest request
    ) {
        Objects.requireNonNull(request, "request");
        // The base request drives the plan and gateway checks; the native request adds the
        // evidence address and its reopen limits.
        return install(level, request.baseRequest(), Optional.of(request));
    }

    private Optional<Binding> install(
            ServerLevel level,
            RoadRuntimePlanActivation.Request request,
            Optional<RoadRuntimePlanActivation.NativeRequest> nativeRequest
    ) {
        // Shared install path. It reads the commit certificate, reopens the bundle (native or
        // plain), checks publication identity and the capital graph policy, builds the Binding,
        // rechecks currency, and publishes under the lock. Every rejection, and any
        // RuntimeException thrown after the ticket is taken, returns empty and leaves the
        // installed plans untouched.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(nativeRequest, "nativeRequest");
        RoadPlanCommitAddress expected = request.address();
        long ticket;
        synchronized (this) {
            InstalledPlans existing = active.get(level);
            // A level already running a stage lineage refuses a single-plan install. An earlier
            // single plan does not block; it is replaced at publish.
            if (existing != null
                    && existing.head().isPresent()) {
                return Optional.empty();
            }
            // The ticket is taken before any verification and stays recorded even if this install
            // fails later, so any older install still in flight for the level loses its publish.
            ticket = Math.addExact(nextInstallationEpoch, 1L);
            nextInstallationEpoch = ticket;
            installationEpochs.put(level, ticket);
        }
        // Resolved outside the lock; an unresolvable gateway set is treated like a stale one.
        CurrentCityGatewaySet snapshot = CurrentCityGatewaySet.resolve(level)
                .orElse(null);
        // Before any storage read, the gateway set must be current for the level, must match the
        // expected commit address, and the request must agree with its index.
        if (snapshot == null
                || !snapshot.requireCurrent(level)
                || !snapshot.matchesAddress(expected)
                || !request.matches(snapshot.index())) {
            return Optional.empty();
        }
        // Storage and verifier failures below surface as RuntimeExceptions. The catch turns them
        // into an empty result, including a NoSuchElementException from orElseThrow.
        try {
            RoadPlanCommitResult commitResult = new AtomicRoadPlanCommitCertificateStore()
                    .reopen(snapshot.ready().worldStorageRoot(), expected);
            if (!commitResult.accepted()) {
                return Optional.empty();
            }
            // Only reached when accepted, where a certificate is expected; an absent one throws
            // and is caught as a rejection.
            VerifiedRoadPlanCommitCertificate certificate = commitResult.certificate().orElseThrow();
            VerifiedRoadPlanBundle bundle;
            Optional<ReopenedNativeEvidenceBundle> candidateNative;
            if (nativeRequest.isPresent()) {
                RoadRuntimePlanActivation.NativeRequest native0 = nativeRequest.orElseThrow();
                // Native evidence must sit on the same base plan address that the request asked
                // for.
                if (!native0.address().baseAddress().equals(expected)) {
                    return Optional.empty();
                }
                // Reads the native evidence certificate from the same world storage root, using
                // the commit limits carried by the native request.
                NativeEvidenceCommitResult evidenceCommit = new AtomicNativeEvidenceCommitCertificateStore()
                        .reopen(
                                snapshot.ready().worldStorageRoot(),
                                native0.address(),
                                native0.reopenLimits().commitLimits()
                        );
                if (!evidenceCommit.accepted()) {
                    return Optional.empty();
                }
                VerifiedNativeEvidenceCommitCertificate nativeCertificate =
                        evidenceCommit.certificate().orElseThrow();
                // The certificate must report exactly the requested native address, not just any
                // accepted certificate.
                if (!nativeCertificate.address().equals(native0.address())) {
                    return Optional.empty();
                }
                NativeEvidenceBundleReopener reopener = new NativeEvidenceBundleReopener();
                // Fresh structure connection records, when present, select the reopen overload
                // that also verifies them; otherwise the overload without them is used.
                NativeEvidenceBundleReopenResult reopened = request.freshStructureConnections()
                        .isPresent()
                        ? reopener.reopen(
                                certificate,
                                nativeCertificate,
                                request.freshPalette(),
                                snapshot.publications(),
                                request.freshStructureConnections().orElseThrow(),
                                native0.reopenLimits()
                        )
                        : reopener.reopen(
                                certificate,
                                nativeCertificate,
                                request.freshPalette(),
                                snapshot.publications(),
                                native0.reopenLimits()
                        );
                if (!reopened.accepted()) {
                    return Optional.empty();
                }
                ReopenedNativeEvidenceBundle nativeBundle =
                        reopened.bundle().orElseThrow();
                // Two identity checks on the reopened bundle. Its native address must equal the
                // requested one, and its base manifest root hash must equal the manifest root in
                // the expected plan address.
                if (!nativeBundle.address().equals(native0.address())
                        || !nativeBundle.baseBundle()
                                .manifest()
                                .rootSha256()
                                .equals(expected.manifestRootSha256())) {
                    return Optional.empty();
                }
                // The native bundle's base bundle becomes the plan bundle, and the native bundle
                // is kept alongside it in the Binding.
                bundle = nativeBundle.baseBundle();
                candidateNative = Optional.of(nativeBundle);
            } else {
                RoadPlanBundleReopener reopener = new RoadPlanBundleReopener();
                RoadPlanBundleReopenResult reopened = request
                        .freshStructureConnections()
                        .isPresent()
                        ? reopener.reopen(
                                certificate,
                                request.freshPalette(),
                                snapshot.publications(),
                                request.freshStructureConnections().orElseThrow()
                        )
                        : reopener.reopen(
                                certificate,
                                request.freshPalette(),
                                snapshot.publications()
                        );
                if (!reopened.accepted()) {
                    return Optional.empty();
                }
                bundle = reopened.bundle().orElseThrow();
                candidateNative = Optional.empty();
            }
            // Compares by object identity, so the bundle must have been verified against this
            // snapshot's own publication instances; equal copies do not pass.
            if (!samePublicationObjects(
                    bundle.verifiedGatewayPublications(),
                    snapshot.publications()
            )) {
                return Optional.empty();
            }
            if (!CurrentCapitalChainGraphPolicy.accepts(
                    bundle.graph(),
                    snapshot.publications()
            )) {
                return Optional.empty();
            }
            // Captures the snapshot with the binding so that later matchesCurrent calls can test
            // that same gateway set.
            Binding installed = new Binding(
                    this,
                    level,
                    request,
                    snapshot,
                    bundle,
                    candidateNative
            );
            // Rechecked because the storage reads above can be slow, and the gateway set may have
            // changed while they ran.
            if (!snapshot.requireCurrent(level)
                    || !snapshot.matchesAddress(expected)
                    || !request.matches(snapshot.index())) {
                return Optional.empty();
            }
            // Publish step. The ticket must still be the latest for this level, and no lineage may
            // have been installed meanwhile.
            synchronized (this) {
                if (!Long.valueOf(ticket).equals(installationEpochs.get(level))) {
                    return Optional.empty();
                }
                InstalledPlans current = active.get(level);
                if (current != null && current.head().isPresent()) {
                    return Optional.empty();
                }
                // Wraps the single binding as a one-stage dispatch with no head. If its chunk
                // archive lists a chunk twice, StageDispatch throws and the catch returns empty.
                active.put(level, new InstalledPlans(
                        Optional.empty(),
                        List.of(installed)
                ));
            }
            // Returns the very instance that was stored, because requireCurrent checks membership
            // by identity.
            return Optional.of(installed);
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    Optional<Binding> installStageLineage(
            ServerLevel level,
            RoadRuntimePlanActivation.StageLineageRequest request
    ) {
        // Lineage install. It reopens the head for the scope and reuses verified bundles of the
        // installed lineage when it is exactly this head minus its last stage; otherwise it
        // reopens every stage. It then validates the head and geometry, builds one Binding per
        // stage, rechecks currency and the head, and publishes when the ticket is current and the
        // installed entry is a prefix of the new head.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(request, "request");
        long ticket;
        // Unlike the single-plan path, an existing entry is not refused here. Compatibility is
        // judged only at publish, by retainsInstalledPlans.
        synchronized (this) {
            ticket = Math.addExact(nextInstallationEpoch, 1L);
            nextInstallationEpoch = ticket;
            installationEpochs.put(level, ticket);
        }
        CurrentCityGatewaySet snapshot = CurrentCityGatewaySet.resolve(level)
                .orElse(null);
        if (snapshot == null
                || !snapshot.requireCurrent(level)
                || !request.matches(snapshot.index())) {
            return Optional.empty();
        }
        try {
            var worldRoot = snapshot.ready().worldStorageRoot();
            var head0 = new RoadStageHeadStore()
                    .reopenExact(worldRoot, request.scope());
            if (!head0.accepted()) {
                return Optional.empty();
            }
            RoadStageHeadStore.Head head = head0.head().orElseThrow();
            // The prefix length is the stage count minus one, so reuse needs the installed lineage
            // to be the head without its final stage. Example: with a 4-stage head and an
            // installed lineage whose 3 stages match, those 3 bundles are reused and only stage 4
            // is reopened. With a 1-stage head the length is 0 and no reuse happens.
            WarmPrefix warmPrefix = reusableStagePrefix(
                    level,
                    snapshot,
                    request,
                    head,
                    head.stages().size() - 1
            );
            List<ReopenedNativeEvidenceBundle> verifiedBundles;
            if (warmPrefix != null) {
                // Warm path: only the head's latest stage is read and verified from storage.
                ReopenedNativeEvidenceBundle terminal = reopenStage(
                        worldRoot,
                        snapshot,
                        request,
                        head,
                        head.latestAddress()
                );
                if (terminal == null) {
                    return Optional.empty();
                }
                List<ReopenedNativeEvidenceBundle> combined =
                        new ArrayList<>(warmPrefix.bundles());
                combined.add(terminal);
                verifiedBundles = List.copyOf(combined);
                // The construction-section budgets cover the whole lineage, so they are checked
                // over the reused prefix plus the new terminal stage together.
                if (!withinStageBudgets(head, verifiedBundles)) {
                    return Optional.empty();
                }
            } else {
                // Cold path: every stage of the head is reopened and verified together, with the
                // request's palettes, publications, connections, policies and limits.
                var reopened0 = new RoadStageCommitReopener().reopen(
                        worldRoot,
                        request.scope(),
                        request.freshPalettes(),
                        snapshot.publications(),
                        request.freshStructureConnections(),
                        request.expectedPolicies(),
                        request.reopenLimits()
                );
                if (!reopened0.accepted()) {
                    return Optional.empty();
                }
                var reopened1 = reopened0.reopened().orElseThrow();
                // The head reopened here must be the same head root read at the start; otherwise
                // storage changed between the two reads.
                if (!reopened1.head().rootSha256().equals(head.rootSha256())) {
                    return Optional.empty();
                }
                verifiedBundles = reopened1.bundles();
            }
            // Applies to both paths. The head must be the one the caller expected and cover the
            // requested scope, and the bundles must fit the head's geometry scope and pass the
            // lineage geometry guard.
            if (!head.rootSha256().equals(request.expectedHeadRootSha256())
                    || !head.scope().equals(request.scope())
                    || !RoadStageLineageGeometryGuard.matchesHeadScope(head, verifiedBundles)
                    || !RoadStageLineageGeometryGuard.accepts(verifiedBundles)) {
                return Optional.empty();
            }
            List<Binding> bindings = new ArrayList<>(verifiedBundles.size());
            for (int index = 0; index < verifiedBundles.size(); index++) {
                ReopenedNativeEvidenceBundle bundle = verifiedBundles.get(index);
                // Reused stages keep their previous Binding objects, provided the binding still
                // holds this exact bundle instance and still matches the level. Keeping the same
                // objects lets callers that hold a stage binding see requireCurrent stay true
                // after the append.
                if (warmPrefix != null
                        && index < warmPrefix.bundles().size()) {
                    Binding previous = warmPrefix.installed()
                            .dispatch()
                            .stages()
                            .get(index);
                    if (previous.nativeBundle().orElse(null) != bundle
                            || !previous.matchesCurrent(level)) {
                        return Optional.empty();
                    }
                    bindings.add(previous);
                    continue;
                }
                // Newly verified stages get the same publication-identity and capital graph checks
                // as a single-plan install.
                VerifiedRoadPlanBundle baseBundle = bundle.baseBundle();
                if (!samePublicationObjects(
                        baseBundle.verifiedGatewayPublications(),
                        snapshot.publications()
                ) || !CurrentCapitalChainGraphPolicy.accepts(
                        baseBundle.graph(),
                        snapshot.publications()
                )) {
                    return Optional.empty();
                }
                // Builds a per-stage request from the stage's base address, the scope's ready
                // index root, the palette found under the bundle's palette root hash, and the
                // connection records stored for this stage address, if any.
                RoadRuntimePlanActivation.Request stageRequest =
                        new RoadRuntimePlanActivation.Request(
                                bundle.address().baseAddress(),
                                request.scope().readyIndexRootSha256(),
                                request.expectedCityIds(),
                                request.freshPalettes().get(
                                        baseBundle.materialPalette().rootSha256()
                                ),
                                java.util.Optional.ofNullable(
                                        request.freshStructureConnections().get(bundle.address())
                                )
                        );
                Binding binding =
                        new Binding(
                                this,
                                level,
                                stageRequest,
                                snapshot,
                                baseBundle,
                                Optional.of(bundle)
                        );
                bindings.add(binding);
            }
            // The constructor throws if the head's stage order differs from the bindings' native
            // addresses, if two stages claim the same chunk, or if there are 0 or more than 64
            // stages. The catch turns this into empty.
            InstalledPlans installed = new InstalledPlans(
                    Optional.of(head),
                    bindings,
                    Optional.of(request.reopenLimits())
            );
            // The gateway set and every stage binding are rechecked after verification, because
            // they may have gone stale while it ran.
            if (!snapshot.requireCurrent(level)
                    || !request.matches(snapshot.index())
                    || bindings.stream()
                    .anyMatch(binding -> !binding.matchesCurrent(level))) {
                return Optional.empty();
            }
            // The head is read a third time so that a lineage changed on disk during verification
            // is not installed.
            var recheckedHead = new RoadStageHeadStore()
                    .reopenExact(snapshot.ready().worldStorageRoot(), request.scope());
            if (!recheckedHead.accepted()
                    || !recheckedHead.head().orElseThrow().rootSha256()
                    .equals(head.rootSha256())) {
                return Optional.empty();
            }
            synchronized (this) {
                // retainsInstalledPlans lets the new lineage replace only an entry it extends.
                // That is an older lineage whose stages are a prefix of this head, or a native
                // single plan at this head's first stage.
                if (!Long.valueOf(ticket).equals(installationEpochs.get(level))
                        || !retainsInstalledPlans(active.get(level), head)) {
                    return Optional.empty();
                }
                active.put(level, installed);
            }
            // Callers receive the newest stage; the earlier stages stay reachable through
            // currentStageBindings and forChunk.
            return Optional.of(installed.dispatch().latest());
        } catch (RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static boolean retainsInstalledPlans(
            InstalledPlans installed,
            RoadStageHeadStore.Head refreshed
    ) {
        // Decides whether a refreshed head may replace the installed entry. With nothing installed
        // it may. For a lineage, the scope and the construction-section flag must match and the
        // installed addresses must be an exact prefix of the refreshed ones. For a single plan,
        // its native bundle address must be the refreshed head's first stage, so a plain plan
        // without native evidence is never replaced this way.
        if (installed == null) {
            return true;
        }
        if (installed.head().isPresent()) {
            RoadStageHeadStore.Head current = installed.head().orElseThrow();
            return current.scope().equals(refreshed.scope())
                    && current.constructionSectionLineage()
                            == refreshed.constructionSectionLineage()
                    && retainsExactPrefix(current.stages(), refreshed.stages());
        }
        Optional<ReopenedNativeEvidenceBundle> installedBundle = installed.dispatch()
                .latest()
                .nativeBundle();
        return installedBundle.isPresent()
                && installedBundle.orElseThrow()
                        .address()
                        .equals(refreshed.stages().getFirst());
    }

    /**
     * Stage bundles reused from the installed lineage, in stage order, together with the exact
     * InstalledPlans object they came from. That object is compared again by identity before
     * publishing.
     */
    private record WarmPrefix(
            InstalledPlans installed,
            List<ReopenedNativeEvidenceBundle> bundles
    ) {}

    private WarmPrefix reusableStagePrefix(
            ServerLevel level,
            CurrentCityGatewaySet snapshot,
            RoadRuntimePlanActivation.StageLineageRequest request,
            RoadStageHeadStore.Head head,
            int prefixLength
    ) {
        // Returns null to mean "no reuse, reopen everything". A zero prefix, or any fresh
        // structure connection records, disables reuse.
        if (prefixLength < 1
                || !request.freshStructureConnections().isEmpty()) {
            return null;
        }
        InstalledPlans installed = currentPlans(level).orElse(null);
        // The installed lineage must have been built with equal reopen limits, have exactly
        // prefixLength stages, the same scope, flag and stage addresses as the head's prefix, and
        // bindings made against this snapshot's own ready and index objects. Every fresh palette
        // must also be keyed by its own root hash and be fully verified.
        if (installed == null
                || installed.head().isEmpty()
                || installed.reopenLimits().isEmpty()
                || !installed.reopenLimits()
                        .orElseThrow()
                        .equals(request.reopenLimits())
                || installed.dispatch().stages().size() != prefixLength
                || !installed.head().orElseThrow().scope().equals(head.scope())
                || installed.head().orElseThrow().constructionSectionLineage()
                        != head.constructionSectionLineage()
                || !installed.head().orElseThrow().stages().equals(
                        head.stages().subList(0, prefixLength)
                )
                || installed.dispatch().stages().stream().anyMatch(binding ->
                        binding.cityGateways().ready() != snapshot.ready()
                                || binding.cityGateways().index() != snapshot.index()
                )
                || request.freshPalettes().entrySet().stream().anyMatch(entry ->
                        !entry.getKey().equals(entry.getValue().rootSha256())
                                || !entry.getValue().isFullyVerified()
                )) {
            return null;
        }
        // Construction-section lineages use limits derived from the request's limits; other
        // lineages use the request's limits as given.
        NativeEvidenceBundleReopenLimits limits = head.constructionSectionLineage()
                ? RoadStageCommitReopener.constructionSectionLimits(
                        request.reopenLimits()
                )
                : request.reopenLimits();
        var worldRoot = snapshot.ready().worldStorageRoot();
        List<ReopenedNativeEvidenceBundle> cached =
                new ArrayList<>(prefixLength);
        for (int index = 0; index < prefixLength; index++) {
            var address = head.stages().get(index);
            ReopenedNativeEvidenceBundle bundle = installed.dispatch()
                    .stages()
                    .get(index)
                    .nativeBundle()
                    .orElse(null);
            // Each cached bundle must sit at the head's address for this index, carry no structure
            // connection records, satisfy the expected policies, have publications equal in
            // content (not identity) to the snapshot's, and pass the capital graph policy.
            if (bundle == null
                    || !bundle.address().equals(address)
                    || bundle.baseBundle().verifiedStructureConnectionRecords()
                            .isPresent()
                    || !request.expectedPolicies().matches(bundle)
                    || !samePublicationRoots(
                            bundle.baseBundle().verifiedGatewayPublications(),
                            snapshot.publications()
                    )
                    || !CurrentCapitalChainGraphPolicy.accepts(
                            bundle.baseBundle().graph(),
                            snapshot.publications()
                    )) {
                return null;
            }
            // The base commit certificate is reread from storage instead of reopening the whole
            // bundle. The cross-checks below then tie it to the cached bundle.
            var base = new AtomicRoadPlanCommitCertificateStore()
                    .reopen(
                            worldRoot,
                            address.baseAddress(),
                            head.constructionSectionLineage()
                                    ? RoadStageCommitReopener
                                            .constructionSectionCommitLimits(limits)
                                    : RoadPlanCommitVerificationLimits.defaults()
                    );
            // The palette the base commit was made with must be among the request's fresh
            // palettes.
            if (!base.accepted()
                    || !request.freshPalettes().containsKey(
                            base.certificate().orElseThrow().materialPaletteRootSha256()
                    )) {
                return null;
            }
            VerifiedRoadPlanCommitCertificate certificate =
                    base.certificate().orElseThrow();
            var nativeCommit = new AtomicNativeEvidenceCommitCertificateStore()
                    .reopen(worldRoot, address, limits.commitLimits());
            if (!nativeCommit.accepted()) {
                return null;
            }
            VerifiedNativeEvidenceCommitCertificate nativeCertificate =
                    nativeCommit.certificate().orElseThrow();
            // These checks tie storage to the cache. The native certificate root must equal the
            // cached bundle's root. Its base address, base certificate root and base marker hash
            // must match the freshly read base certificate, and its manifest must agree on that
            // base identity. Any mismatch means storage no longer holds what the cached bundle was
            // built from.
            if (!nativeCertificate.certificateRootSha256()
                            .equals(bundle.certificateRootSha256())
                    || !nativeCertificate.baseAddress()
                            .equals(certificate.address())
                    || !certificate.certificateRootSha256().equals(
                            nativeCertificate.baseCertificateRootSha256()
                    )
                    || !certificate.markerArtifactSha256().equals(
                            nativeCertificate.baseMarkerArtifactSha256()
                    )
                    || !nativeCertificate.manifest().matchesBaseIdentity(
                            certificate.address(),
                            certificate.certificateRootSha256(),
                            certificate.markerArtifactSha256()
                    )) {
                return null;
            }
            cached.add(bundle);
        }
        // Reuse is granted only if the head on disk is unchanged, the snapshot is still current,
        // and the installed entry is still the same object, so it was neither replaced nor revoked
        // during the loop.
        var recheck = new RoadStageHeadStore()
                .reopenExact(worldRoot, request.scope());
        return recheck.accepted()
                && recheck.head().orElseThrow()
                        .rootSha256()
                        .equals(head.rootSha256())
                && snapshot.requireCurrent(level)
                && currentPlans(level).orElse(null) == installed
                ? new WarmPrefix(installed, List.copyOf(cached))
                : null;
    }

    private static ReopenedNativeEvidenceBundle reopenStage(
            Path worldRoot,
            CurrentCityGatewaySet snapshot,
            RoadRuntimePlanActivation.StageLineageRequest request,
            RoadStageHeadStore.Head head,
            NativeEvidenceCommitAddress address
    ) {
        // Fully verifies one stage address against the snapshot. It returns null on any rejection
        // and lets RuntimeExceptions reach the caller's catch.
        NativeEvidenceBundleReopenLimits limits = head.constructionSectionLineage()
                ? RoadStageCommitReopener.constructionSectionLimits(
                        request.reopenLimits()
                )
                : request.reopenLimits();
        var base = new AtomicRoadPlanCommitCertificateStore()
                .reopen(
                        worldRoot,
                        address.baseAddress(),
                        head.constructionSectionLineage()
                                ? RoadStageCommitReopener
                                        .constructionSectionCommitLimits(limits)
                                : RoadPlanCommitVerificationLimits.defaults()
                );
        if (!base.accepted()) {
            return null;
        }
        // The palette is chosen by the base certificate's palette root hash and must be present
        // and fully verified.
        MaterialPaletteSnapshot palette = request.freshPalettes().get(
                base.certificate().orElseThrow().materialPaletteRootSha256()
        );
        if (palette == null || !palette.isFullyVerified()) {
            return null;
        }
        var nativeMarker = new AtomicNativeEvidenceCommitCertificateStore()
                .reopen(worldRoot, address, limits.commitLimits());
        if (!nativeMarker.accepted()) {
            return null;
        }
        VerifiedStructureConnectionRecords connections =
                request.freshStructureConnections().get(address);
        NativeEvidenceBundleReopener reopener =
                new NativeEvidenceBundleReopener();
        // When records exist for this address, the overload that also verifies structure
        // connections is used.
        var result = connections == null
                ? reopener.reopen(
                        base.certificate().orElseThrow(),
                        nativeMarker.certificate().orElseThrow(),
                        palette,
                        snapshot.publications(),
                        limits
                )
                : reopener.reopen(
                        base.certificate().orElseThrow(),
                        nativeMarker.certificate().orElseThrow(),
                        palette,
                        snapshot.publications(),
                        connections,
                        limits
                );
        if (!result.accepted()) {
            return null;
        }
        ReopenedNativeEvidenceBundle bundle = result.bundle().orElseThrow();
        // The bundle must report the requested address, satisfy the expected policies, and
        // reference this snapshot's publication instances by identity.
        return bundle.address().equals(address)
                && request.expectedPolicies().matches(bundle)
                && samePublicationObjects(
                        bundle.baseBundle().verifiedGatewayPublications(),
                        snapshot.publications()
                )
                ? bundle
                : null;
    }

    private static boolean withinStageBudgets(
            RoadStageHeadStore.Head head,
            List<ReopenedNativeEvidenceBundle> bundles
    ) {
        // Only construction-section lineages are limited. Totals accumulate across all stages, and
        // the method stops at the first total that exceeds its cap. Example: three bundles of
        // 50,000,000 route-surface bytes total 150,000,000 after the third and exceed 134217728,
        // giving false. Math.addExact throws on overflow, which the callers' catch blocks reject.
        if (!head.constructionSectionLineage()) {
            return true;
        }
        long routeBytes = 0L;
        long surfaceClaims = 0L;
        for (ReopenedNativeEvidenceBundle bundle : bundles) {
            routeBytes = Math.addExact(routeBytes, bundle.verifiedRouteSurfaceBytes());
            if (routeBytes > 134217728L) {
                return false;
            }
            // The surface-claim count is the sum of claim list sizes over every chunk of every
            // stage, checked against the reopener's head-wide maximum.
            for (DecodedRouteSurfaceBundle.SurfaceChunkData chunk : bundle.routeSurface().chunks()) {
                surfaceClaims = Math.addExact(
                        surfaceClaims,
                        chunk.claims().size()
                );
                if (surfaceClaims > RoadStageCommitReopener.MAX_HEAD_SURFACE_CLAIMS) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Checks, without installing anything, whether a stage could be appended to the current lineage. */
    boolean canAppendStage(
            ServerLevel level,
            RoadRuntimePlanActivation.StageLineageRequest request,
            NativeEvidenceCommitAddress prospectiveAddress
    ) {
        // Every rejection logs a reason code through rejectStageAppend and returns false. The
        // checks mirror installStageLineage with the candidate treated as one more terminal stage,
        // and the installed-entry check runs twice, before the candidate I/O and at the end.
        Objects.requireNonNull(level, "level");
        Objects.requireNonNull(request, "request");
        Objects.requireNonNull(prospectiveAddress, "prospectiveAddress");
        CurrentCityGatewaySet snapshot = CurrentCityGatewaySet.resolve(level)
                .orElse(null);
        // The candidate's base plan address must also be covered by the current gateway set.
        if (snapshot == null
                || !snapshot.requireCurrent(level)
                || !request.matches(snapshot.index())
                || !snapshot.matchesAddress(prospectiveAddress.baseAddress())) {
            return rejectStageAppend("CURRENT_CITY_GATEWAY_SCOPE");
        }
        try {
            var worldRoot = snapshot.ready().worldStorageRoot();
            var head0 = new RoadStageHeadStore()
                    .reopenExact(worldRoot, request.scope());
            if (!head0.accepted()) {
                return rejectStageAppend(
                        "CURRENT_HEAD_REOPEN:" + head0.status()
                );
            }
            RoadStageHeadStore.Head head = head0.head().orElseThrow();
            // The head must be the expected one, must have room for one more stage, and must not
            // already contain the candidate address.
            if (!head.rootSha256().equals(request.expectedHeadRootSha256())
                    || head.stages().size() >= head.maxStages()
                    || head.stages().contains(prospectiveAddress)) {
                return rejectStageAppend("HEAD_ROOT_CAPACITY_OR_DUPLICATE");
            }
            // The prefix length here is the whole current head, so reuse applies when the
            // installed lineage is exactly the current head.
            WarmPrefix warm = reusableStagePrefix(
                    level,
                    snapshot,
                    request,
                    head,
                    head.stages().size()
            );
            List<ReopenedNativeEvidenceBundle> existingBundles;
            if (warm == null) {
                // Copies the records and drops the candidate's entry, so the existing stages
                // reopen without the candidate's connection records.
                var existingConnections = new HashMap<
                        NativeEvidenceCommitAddress,
                        VerifiedStructureConnectionRecords
                >(request.freshStructureConnections());
                existingConnections.remove(prospectiveAddress);
                var existing0 = new RoadStageCommitReopener().reopen(
                        worldRoot,
                        request.scope(),
                        request.freshPalettes(),
                        snapshot.publications(),
                        existingConnections,
                        request.expectedPolicies(),
                        request.reopenLimits()
                );
                if (!existing0.accepted()) {
                    return rejectStageAppend(
                            "CURRENT_HEAD_REOPEN:" + existing0.status()
                                    + ":" + existing0.detail()
                    );
                }
                if (!existing0.reopened()
                        .orElseThrow()
                        .head()
                        .rootSha256()
                        .equals(head.rootSha256())) {
                    return rejectStageAppend("CURRENT_HEAD_CHANGED");
                }
                existingBundles =
                        existing0.reopened().orElseThrow().bundles();
            } else {
                existingBundles = warm.bundles();
            }
            // Checked before the candidate I/O so that an incompatible installed entry fails fast.
            synchronized (this) {
                if (!retainsInstalledPlans(
                        active.get(level),
                        head
                )) {
                    return rejectStageAppend("INSTALLED_PREFIX_CHANGED");
                }
            }
            // Same limit derivation as the lineage install, so the candidate is verified under the
            // limits its stage would get once installed.
            NativeEvidenceBundleReopenLimits stageLimits =
                    head.constructionSectionLineage()
                            ? RoadStageCommitReopener.constructionSectionLimits(
                                    request.reopenLimits()
                            )
                            : request.reopenLimits();
            var base = new AtomicRoadPlanCommitCertificateStore().reopen(
                    worldRoot,
                    prospectiveAddress.baseAddress(),
                    head.constructionSectionLineage()
                            ? RoadStageCommitReopener
                                    .constructionSectionCommitLimits(stageLimits)
                            : RoadPlanCommitVerificationLimits.defaults()
            );
            if (!base.accepted()) {
                return rejectStageAppend(
                        "CANDIDATE_BASE_REOPEN:" + base.failure()
                                + ":" + base.detail()
                );
            }
            // Unlike reopenStage, only presence is required here; the palette's fully-verified
            // flag is not checked.
            var palette = request.freshPalettes()
                    .get(base.certificate().orElseThrow()
                            .materialPaletteRootSha256());
            if (palette == null) {
                return rejectStageAppend("CANDIDATE_PALETTE_MISSING");
            }
            var nativeMarker =
                    new AtomicNativeEvidenceCommitCertificateStore()
                            .reopen(
                                    worldRoot,
                                    prospectiveAddress,
                                    stageLimits.commitLimits()
                            );
            if (!nativeMarker.accepted()) {
                return rejectStageAppend(
                        "CANDIDATE_NATIVE_REOPEN:" + nativeMarker.failure()
                                + ":" + nativeMarker.detail()
                );
            }
            // Connection records for the candidate are chosen by its own address, and they select
            // the reopen overload.
            VerifiedStructureConnectionRecords candidateConnections =
                    request.freshStructureConnections()
                            .get(prospectiveAddress);
            var candidate0 = candidateConnections == null
                    ? new NativeEvidenceBundleReopener().reopen(
                            base.certificate().orElseThrow(),
                            nativeMarker.certificate().orElseThrow(),
                            palette,
                            snapshot.publications(),
                            stageLimits
                    )
                    : new NativeEvidenceBundleReopener().reopen(
                            base.certificate().orElseThrow(),
                            nativeMarker.certificate().orElseThrow(),
                            palette,
                            snapshot.publications(),
                            candidateConnections,
                            stageLimits
                    );
            if (!candidate0.accepted()) {
                return rejectStageAppend(
                        "CANDIDATE_BUNDLE_REOPEN:" + candidate0.failure()
                                + ":" + candidate0.detail()
                );
            }
            ReopenedNativeEvidenceBundle candidate =
                    candidate0.bundle().orElseThrow();
            // The candidate must report the prospective address, satisfy the expected policies,
            // and use this snapshot's publication instances by identity.
            if (!candidate.address().equals(prospectiveAddress)
                    || !request.expectedPolicies().matches(candidate)
                    || !samePublicationObjects(
                            candidate.baseBundle()
                                    .verifiedGatewayPublications(),
                            snapshot.publications()
                    )) {
                return rejectStageAppend("CANDIDATE_ADDRESS_POLICY_OR_PUBLICATIONS");
            }
            // Budgets cover the existing stages plus the candidate, matching what installing the
            // extended lineage would total.
            List<ReopenedNativeEvidenceBundle> allBundles = new ArrayList<>(existingBundles);
            allBundles.add(candidate);
            if (!withinStageBudgets(head, allBundles)) {
                return rejectStageAppend("STAGE_SURFACE_BUDGET");
            }
            // The graph policy is applied to every bundle, including reused ones, against the
            // current publications.
            if (allBundles.stream().anyMatch(bundle ->
                    !CurrentCapitalChainGraphPolicy.accepts(
                            bundle.baseBundle().graph(),
                            snapshot.publications()
                    )
            )) {
                return rejectStageAppend("CAPITAL_GRAPH_POLICY");
            }
            // The geometry and chunk overlap guard is checked on the combined list before the head
            // scope, so each failure keeps its own reason code.
            if (!RoadStageLineageGeometryGuard.accepts(allBundles)) {
                return rejectStageAppend("STAGE_GEOMETRY_OR_CHUNK_OVERLAP");
            }
            if (!RoadStageLineageGeometryGuard.matchesHeadScope(head, allBundles)) {
                return rejectStageAppend("HEAD_GEOMETRY_SCOPE");
            }
            // The gateway set is rechecked after the candidate's storage reads.
            if (!snapshot.requireCurrent(level)
                    || !request.matches(snapshot.index())) {
                return rejectStageAppend("CURRENT_CITY_GATEWAY_SCOPE_CHANGED");
            }
            // The head is read again so that a change during the preflight is reported rather than
            // approved.
            var recheck = new RoadStageHeadStore()
                    .reopenExact(worldRoot, request.scope());
            if (!recheck.accepted()
                    || !recheck.head().orElseThrow()
                            .rootSha256()
                            .equals(head.rootSha256())) {
                return rejectStageAppend("HEAD_CHANGED_DURING_PREFLIGHT");
            }
            // Final check that the installed entry can still be extended by this head.
            synchronized (this) {
                if (!retainsInstalledPlans(
                        active.get(level),
                        head
                )) {
                    return rejectStageAppend("INSTALLED_PREFIX_CHANGED_AT_END");
                }
            }
            return true;
        } catch (RuntimeException failure) {
            LOGGER.warn(
                    "DTC Road stage append preflight rejected reason=RUNTIME_EXCEPTION type={} detail={}",
                    failure.getClass().getSimpleName(),
                    failure.getMessage()
            );
            return false;
        }
    }

    private static boolean rejectStageAppend(String reason) {
        // Returns false so callers can return its result directly.
        LOGGER.warn(
                "DTC Road stage append preflight rejected reason={}",
                reason
        );
        return false;
    }

    static boolean retainsExactPrefix(
            List<NativeEvidenceCommitAddress> installed,
            List<NativeEvidenceCommitAddress> refreshed
    ) {
        // True when installed is a leading slice of refreshed, compared with equals. Example:
        // [A,B] against [A,B,C] is true, against [A,C] or [A] is false, and an empty installed
        // list is always a prefix.
        return refreshed.size() >= installed.size()
                && refreshed.subList(0, installed.size()).equals(installed);
    }

    public Optional<Binding> currentFor(ServerLevel level) {
        // The newest stage; for a single-plan install it is the only binding.
        return currentPlans(level).map(plans -> plans.dispatch().latest());
    }

    public List<Binding> currentStageBindings(ServerLevel level) {
        // Empty when nothing is installed or the entry was just evicted as stale.
        return currentPlans(level)
                .map(plans -> plans.dispatch().stages())
                .orElseGet(List::of);
    }

    public Optional<Binding> forChunk(ServerLevel level, ChunkKey chunk) {
        // A null chunk has no owner; any other chunk maps to the single stage whose archive lists
        // it.
        if (chunk == null) {
            return Optional.empty();
        }
        return currentPlans(level)
                .flatMap(plans -> plans.dispatch().forChunk(chunk));
    }

    private Optional<InstalledPlans> currentPlans(ServerLevel level) {
        if (level == null) {
            return Optional.empty();
        }
        // The entry is read under the lock, but validation runs outside it, since matchesCurrent
        // calls into the gateway set.
        InstalledPlans snapshot;
        synchronized (this) {
            snapshot = active.get(level);
        }
        if (snapshot == null) {
            return Optional.empty();
        }
        // A single stale stage invalidates the whole entry.
        boolean valid = snapshot.dispatch().stages().stream().allMatch(binding ->
                binding.matchesCurrent(level));
        if (!valid) {
            synchronized (this) {
                // The entry is removed only if it is still the object that was validated, so a
                // newer install published meanwhile survives. Removing the epoch also fails any
                // in-flight install for this level.
                if (active.get(level) == snapshot) {
                    active.remove(level);
                    installationEpochs.remove(level);
                }
            }
            return Optional.empty();
        }
        synchronized (this) {
            // Returns the snapshot only if no other thread replaced it during validation.
            return active.get(level) == snapshot
                    ? Optional.of(snapshot)
                    : Optional.empty();
        }
    }

    private boolean containsCurrent(ServerLevel level, Binding binding) {
        // Membership is by identity, through StageDispatch.containsIdentity.
        return currentPlans(level)
                .map(plans -> plans.dispatch().containsIdentity(binding))
                .orElse(false);
    }

    /**
     * The head is present only for lineages. The reopen limits are present only for lineages
     * installed through installStageLineage, where they gate warm-prefix reuse.
     */
    private record InstalledPlans(
            Optional<RoadStageHeadStore.Head> head,
            StageDispatch<Binding> dispatch,
            Optional<NativeEvidenceBundleReopenLimits> reopenLimits
    ) {
        private InstalledPlans(
                Optional<RoadStageHeadStore.Head> head,
                List<Binding> bindings
        ) {
            // Used by single-plan installs, which have no reopen limits to remember.
            this(head, bindings, Optional.empty());
        }

        private InstalledPlans(
                Optional<RoadStageHeadStore.Head> head,
                List<Binding> bindings,
                Optional<NativeEvidenceBundleReopenLimits> reopenLimits
        ) {
            // Each stage's chunks come from its bundle's chunk archive.
            this(
                    head,
                    new StageDispatch<>(
                            bindings,
                            binding -> binding.bundle().chunkArchive().chunks()
                    ),
                    reopenLimits
            );
            // A lineage's bindings must follow the head's stage order exactly. orElseThrow also
            // means every lineage binding needs a native bundle.
            if (head.isPresent() && !head.orElseThrow().stages().equals(
                    bindings.stream()
                            .map(binding -> binding.nativeBundle()
                                    .orElseThrow()
                                    .address())
                            .toList()
            )) {
                throw new IllegalArgumentException(
                        "STAGE_HEAD_BINDING_ORDER_MISMATCH"
                );
            }
        }
    }

    /**
     * Immutable stage list with a chunk-to-stage map. It requires 1 to 64 stages and allows each
     * chunk exactly one owning stage, including within one stage; a duplicate throws
     * IllegalArgumentException and a null chunk throws NullPointerException.
     */
    static final class StageDispatch<T> {
        private final List<T> stages;
        private final Map<ChunkKey, T> owners;

        StageDispatch(
                List<T> stages,
                Function<T, ? extends Collection<ChunkKey>> chunks
        ) {
            this.stages = List.copyOf(stages);
            if (this.stages.isEmpty()
                    || this.stages.size() > 64) {
                throw new IllegalArgumentException("INVALID_RUNTIME_STAGE_COUNT");
            }
            Map<ChunkKey, T> mutable = new HashMap<>();
            for (T stage : this.stages) {
                for (ChunkKey chunk : chunks.apply(stage)) {
                    if (mutable.putIfAbsent(
                            Objects.requireNonNull(chunk, "chunk"),
                            stage
                    ) != null) {
                        throw new IllegalArgumentException(
                                "RUNTIME_STAGE_CHUNK_OVERLAP"
                        );
                    }
                }
            }
            // Map.copyOf freezes the ownership map so lookups never see later changes.
            owners = Map.copyOf(mutable);
        }

        List<T> stages() {
            return stages;
        }

        T latest() {
            // The last stage in the list is treated as the newest.
            return stages.getLast();
        }

        Optional<T> forChunk(ChunkKey chunk) {
            return Optional.ofNullable(owners.get(chunk));
        }

        boolean containsIdentity(T expected) {
            // Uses == rather than equals, so only the exact installed Binding instances count.
            for (T stage : stages) {
                if (stage == expected) {
                    return true;
                }
            }
            return false;
        }
    }

    public void revoke(ServerLevel level) {
        // Clears the entry and the epoch. After this, bindings handed out for the level fail
        // requireCurrent, and any in-flight install for the level fails to publish.
        ServerLevel key = Objects.requireNonNull(level, "level");
        synchronized (this) {
            active.remove(key);
            installationEpochs.remove(key);
        }
    }

    public void revoke(MinecraftServer server) {
        Objects.requireNonNull(server, "server");
        synchronized (this) {
            // Clears every level whose server is this exact instance, compared by identity.
            active.entrySet().removeIf(entry -> entry.getKey().getServer() == server);
            installationEpochs.keySet().removeIf(level -> level.getServer() == server);
        }
    }

    private static boolean samePublicationObjects(
            List<VerifiedGatewayPublication> expected,
            List<VerifiedGatewayPublication> current
    ) {
        // Same size, and every expected element is one of the current objects by identity; order
        // is ignored. Example: expected [Q,P] against current [P,Q] passes, while equal copies
        // that are different objects fail.
        if (expected.size() != current.size()) {
            return false;
        }
        Map<VerifiedGatewayPublication, Boolean> expectedObjects =
                new IdentityHashMap<>();
        for (VerifiedGatewayPublication publication : current) {
            expectedObjects.put(publication, Boolean.TRUE);
        }
        for (VerifiedGatewayPublication publication : expected) {
            if (!expectedObjects.containsKey(publication)) {
                return false;
            }
        }
        return true;
    }

    private static boolean samePublicationRoots(
            List<VerifiedGatewayPublication> expected,
            List<VerifiedGatewayPublication> current
    ) {
        // Compares by content and by position, unlike samePublicationObjects. The checks are seed,
        // world identity root, dimension, city id and contract root, then each endpoint's id and
        // root in order; reordered lists fail.
        if (expected.size() != current.size()) {
            return false;
        }
        for (int index = 0; index < expected.size(); index++) {
            var left = expected.get(index);
            var right = current.get(index);
            if (left.worldSeed() != right.worldSeed()
                    || !left.worldIdentityRootSha256()
                            .equals(right.worldIdentityRootSha256())
                    || !left.dimension().equals(right.dimension())
                    || !left.cityId().equals(right.cityId())
                    || !left.contractRootSha256()
                            .equals(right.contractRootSha256())
                    || left.endpoints().size() != right.endpoints().size()) {
                return false;
            }
            for (int endpoint = 0; endpoint < left.endpoints().size(); endpoint++) {
                CityGatewayEndpoint leftEndpoint = left.endpoints().get(endpoint);
                CityGatewayEndpoint rightEndpoint = right.endpoints().get(endpoint);
                if (!leftEndpoint.gatewayId().equals(rightEndpoint.gatewayId())
                        || !leftEndpoint.gatewayRootSha256()
                                .equals(rightEndpoint.gatewayRootSha256())) {
                    return false;
                }
            }
        }
        return true;
    }

    public static final class Binding {
        /**
         * One installed plan stage. It couples the level, request, gateway snapshot and verified
         * bundle, plus the native bundle for native and lineage installs. Gateway accessors
         * delegate to the snapshot captured at install.
         */
        private final RoadRuntimePlanBinding owner;
        private final ServerLevel level;
        private final RoadRuntimePlanActivation.Request request;
        private final CurrentCityGatewaySet cityGateways;
        private final VerifiedRoadPlanBundle bundle;
        private final Optional<ReopenedNativeEvidenceBundle> nativeBundle;

        private Binding(
                RoadRuntimePlanBinding owner,
                ServerLevel level,
                RoadRuntimePlanActivation.Request request,
                CurrentCityGatewaySet cityGateways,
                VerifiedRoadPlanBundle bundle,
                Optional<ReopenedNativeEvidenceBundle> nativeBundle
        ) {
            this.owner = owner;
            this.level = level;
            this.request = request;
            this.cityGateways = cityGateways;
            this.bundle = bundle;
            // Only the optional is null-checked here; the other fields are checked by the install
            // paths before construction.
            this.nativeBundle = Objects.requireNonNull(
                    nativeBundle,
                    "nativeBundle"
            );
        }

        public VerifiedRoadPlanBundle bundle() {
            return bundle;
        }

        public Optional<ReopenedNativeEvidenceBundle> nativeBundle() {
            return nativeBundle;
        }

        public GatewayPublicationRuntimeReady.Capability ready() {
            // Comes from the gateway snapshot captured at install, not a fresh resolution.
            return cityGateways.ready();
        }

        public GatewayPublicationIndexV1 index() {
            return cityGateways.index();
        }

        public List<VerifiedFlatGatewayProfile> profiles() {
            return cityGateways.profiles();
        }

        public CurrentCityGatewaySet cityGateways() {
            return cityGateways;
        }

        public List<VerifiedFlatGatewayProfile> firstExternalProfilesIn(ChunkKey chunk) {
            return cityGateways.firstExternalProfilesIn(chunk);
        }

        public Optional<VerifiedFlatGatewayProfile> profileFor(
                VerifiedGatewayPublication publication,
                String cityId
        ) {
            return cityGateways.profileFor(publication, cityId);
        }

        public Optional<CityRoadGatewayContractV1> exactContract(
                VerifiedFlatGatewayProfile profile
        ) {
            return cityGateways.exactContract(profile);
        }

        /**
         * Checks that this binding is still part of the current installed plans
         * for the given level.
         */
        public boolean requireCurrent(ServerLevel candidateLevel) {
            // Goes through currentPlans, so the call can also evict a stale entry for the level. A
            // rebuilt Binding with equal content does not count as current.
            return candidateLevel != null && owner.containsCurrent(candidateLevel, this);
        }

        private boolean matchesCurrent(ServerLevel candidateLevel) {
            // The same level object, and the same three currency checks that the install paths run
            // before publishing.
            return candidateLevel == level
                    && cityGateways.requireCurrent(candidateLevel)
                    && cityGateways.matchesAddress(request.address())
                    && request.matches(cityGateways.index());
        }
    }
}
