/*
 * Loads reusable structure templates from data packs in a generation-stamped reload and publishes
 * an immutable status that readers fetch without locking. beginReload must run first: it bumps the
 * revision and marks the status as in progress. prepare captures the prefix's JSON files with
 * BoundedJsonResourceCapture and compiles them into a snapshot or a failure, tagged with the
 * revision read at its start. apply publishes READY or FAILED only if that tag still matches the
 * in-progress revision. Every status carries a digest over all its fields, which its constructor
 * recomputes.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateResourceBatchCompiler;
import com.ixnovik.roadnetwork.foreign.ReusableStructureTemplateResourceBatchResult;
import com.ixnovik.roadnetwork.foreign.VerifiedReusableStructureTemplateSnapshot;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.mojang.logging.LogUtils;

import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.resources.FileToIdConverter;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import org.slf4j.Logger;

/** Server/data reload phase for reusable-template-specific immutable generations. */
public final class ReusableStructureTemplateReloadListener
        extends SimplePreparableReloadListener<
        ReusableStructureTemplateReloadListener.PreparedReload> {
    /** Data-pack resource prefix of reusable road-network templates. */
    public static final String RESOURCE_PREFIX =
            "b7_roads/reusable_structure_connection_templates";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Lists .json files under the prefix and maps them back to IDs without prefix or extension.
     */
    private static final FileToIdConverter JSON =
            FileToIdConverter.json(RESOURCE_PREFIX);

    private final StructureProfileResourceBatchLimits limits;
    private final ReusableStructureTemplateResourceBatchCompiler compiler;

    /** Current publication phase without complete diagnostics. */
    public enum Phase {
        NOT_LOADED,
        RELOAD_IN_PROGRESS,
        READY,
        FAILED
    }

    /** Sanitized status whose digest covers every diagnostic field. */
    public record Status(
            long revision,
            Phase phase,
            Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
            int discoveredResources,
            int capturedResources,
            long capturedBytes,
            String failureCode,
            String detail,
            String rootSha256) {
        public Status {
            Objects.requireNonNull(phase, "phase");
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            // Beyond the bounds checks, READY must coincide with a present snapshot and an empty
            // failure code, so every other phase needs a non-empty code. The initial and
            // in-progress statuses use their phase names for that code.
            if (revision < 0
                    || discoveredResources < 0
                    || capturedResources < 0
                    || capturedResources > discoveredResources
                    || capturedBytes < 0
                    || failureCode.length() > 128
                    || detail.length() > 512
                    || failureCode.codePoints().anyMatch(Character::isISOControl)
                    || detail.codePoints().anyMatch(Character::isISOControl)
                    || !CanonicalSha256.isSha256(rootSha256)
                    || (phase == Phase.READY) != snapshot.isPresent()
                    || (phase == Phase.READY) != failureCode.isEmpty()) {
                throw new IllegalArgumentException(
                        "INVALID_REUSABLE_TEMPLATE_RELOAD_STATUS");
            }
            // The root is recomputed and compared, so a Status cannot be built with a root that
            // does not cover its fields; create computes the root for callers.
            String expected = calculateRoot(
                    revision,
                    phase,
                    snapshot,
                    discoveredResources,
                    capturedResources,
                    capturedBytes,
                    failureCode,
                    detail);
            if (!expected.equals(rootSha256)) {
                throw new IllegalArgumentException(
                        "REUSABLE_TEMPLATE_RELOAD_STATUS_ROOT_MISMATCH");
            }
        }

        static Status create(
                long revision,
                Phase phase,
                Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
                int discoveredResources,
                int capturedResources,
                long capturedBytes,
                String failureCode,
                String detail) {
            return new Status(
                    revision,
                    phase,
                    snapshot,
                    discoveredResources,
                    capturedResources,
                    capturedBytes,
                    failureCode,
                    detail,
                    calculateRoot(
                            revision,
                            phase,
                            snapshot,
                            discoveredResources,
                            capturedResources,
                            capturedBytes,
                            failureCode,
                            detail));
        }

        private static String calculateRoot(
                long revision,
                Phase phase,
                Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
                int discoveredResources,
                int capturedResources,
                long capturedBytes,
                String failureCode,
                String detail) {
            // An absent snapshot hashes as a fixed marker instead of being skipped, which keeps
            // field positions the same across phases.
            return new CanonicalSha256(
                    "dtc-road-network:reusable-template-reload-status:v1")
                    .put(revision)
                    .put(phase.name())
                    .put(snapshot.map(VerifiedReusableStructureTemplateSnapshot::rootSha256)
                            .orElse("<no-snapshot>"))
                    .put(discoveredResources)
                    .put(capturedResources)
                    .put(capturedBytes)
                    .put(failureCode)
                    .put(detail)
                    .finish();
        }
    }

    /** Prepared immutable result awaiting the same-generation apply phase. */
    record PreparedReload(
            long generation,
            Optional<VerifiedReusableStructureTemplateSnapshot> snapshot,
            int discoveredResources,
            int capturedResources,
            long capturedBytes,
            String failureCode,
            String detail) {
        PreparedReload {
            Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            // A snapshot is present exactly when the failure code is empty, matching the READY
            // rule that Status enforces when apply publishes.
            if (generation < 0
                    || discoveredResources < 0
                    || capturedResources < 0
                    || capturedResources > discoveredResources
                    || capturedBytes < 0
                    || failureCode.length() > 128
                    || detail.length() > 512
                    || failureCode.codePoints().anyMatch(Character::isISOControl)
                    || detail.codePoints().anyMatch(Character::isISOControl)
                    || snapshot.isPresent() != failureCode.isEmpty()) {
                throw new IllegalArgumentException(
                        "INVALID_PREPARED_REUSABLE_TEMPLATE_RELOAD");
            }
        }

        static PreparedReload failed(
                long generation,
                int discoveredResources,
                int capturedResources,
                long capturedBytes,
                String failureCode,
                String detail) {
            return new PreparedReload(
                    generation,
                    Optional.empty(),
                    discoveredResources,
                    capturedResources,
                    capturedBytes,
                    failureCode,
                    detail);
        }

        static PreparedReload fromBatch(
                long generation,
                int discoveredResources,
                long capturedBytes,
                ReusableStructureTemplateResourceBatchResult batchResult) {
            // Capture already succeeded, so the captured count equals discovered; only the compile
            // failure is reported, prefixed with BATCH_.
            if (!batchResult.accepted()) {
                return failed(
                        generation,
                        discoveredResources,
                        discoveredResources,
                        capturedBytes,
                        "BATCH_" + batchResult.failure().name(),
                        batchResult.detail());
            }
            return new PreparedReload(
                    generation,
                    batchResult.snapshot(),
                    discoveredResources,
                    discoveredResources,
                    capturedBytes,
                    "",
                    "");
        }
    }

    /**
     * Revision 0 with NOT_LOADED marks that no reload has begun; apply refuses generation 0.
     */
    private final AtomicLong revision = new AtomicLong();
    private final AtomicReference<Status> current = new AtomicReference<>(Status.create(
            0, Phase.NOT_LOADED, Optional.empty(), 0, 0, 0, "NOT_LOADED", ""));

    /**
     * Uses default limits and a fresh compiler; the package-private constructor lets other limits
     * or another compiler be supplied.
     */
    public ReusableStructureTemplateReloadListener() {
        this(StructureProfileResourceBatchLimits.defaults(),
                new ReusableStructureTemplateResourceBatchCompiler());
    }

    ReusableStructureTemplateReloadListener(
            StructureProfileResourceBatchLimits limits,
            ReusableStructureTemplateResourceBatchCompiler compiler) {
        this.limits = Objects.requireNonNull(limits, "limits");
        this.compiler = Objects.requireNonNull(compiler, "compiler");
    }

    /** Call exactly once at the start of a server reload transaction. */
    public synchronized void beginReload() {
        // Refuses to go past Long.MAX_VALUE, since a wrapped revision would fail the nonnegative
        // and matching-generation checks.
        long next = revision.get();
        if (next == Long.MAX_VALUE) {
            throw new IllegalStateException(
                    "REUSABLE_TEMPLATE_RELOAD_GENERATION_EXHAUSTED");
        }
        next++;
        revision.set(next);
        // Clears any previous snapshot at once, so readers see no templates while the reload runs.
        current.set(Status.create(next, Phase.RELOAD_IN_PROGRESS, Optional.empty(),
                0, 0, 0, "RELOAD_IN_PROGRESS", ""));
    }

    @Override
    protected PreparedReload prepare(ResourceManager resourceManager, ProfilerFiller profiler) {
        Objects.requireNonNull(resourceManager, "resourceManager");
        // Read without the lock at the start; if beginReload runs again before apply, this
        // generation becomes stale.
        long generation = revision.get();
        BoundedJsonResourceCapture.Result captured =
                BoundedJsonResourceCapture.capture(
                        resourceManager,
                        JSON,
                        limits,
                        "owned reusable-template prefix");
        // Capture failures skip compilation and keep the capture's counts and sanitized detail.
        if (!captured.accepted()) {
            return PreparedReload.failed(
                    generation,
                    captured.discoveredResources(),
                    captured.capturedResources(),
                    captured.capturedBytes(),
                    captured.failureCode(),
                    captured.detail());
        }
        return PreparedReload.fromBatch(
                generation,
                captured.discoveredResources(),
                captured.capturedBytes(),
                compiler.compile(captured.resources(), limits));
    }

    @Override
    protected synchronized void apply(
            PreparedReload prepared,
            ResourceManager resourceManager,
            ProfilerFiller profiler) {
        Objects.requireNonNull(prepared, "prepared");
        long currentRevision = revision.get();
        Status previous = current.get();
        // Example: beginReload sets revision 1, prepare tags 1, and a second beginReload sets 2;
        // the apply for 1 then differs and is dropped, leaving 2 in progress. A second apply for
        // the same generation is also dropped, because the phase is no longer RELOAD_IN_PROGRESS.
        if (prepared.generation() != currentRevision
                || currentRevision == 0
                || previous.revision() != currentRevision
                || previous.phase() != Phase.RELOAD_IN_PROGRESS) {
            // A stale or unmatched generation is ignored; apply never returns
            // state to NOT_LOADED.
            return;
        }
        final Status next;
        // The READY status reuses the prepared counts, and the log reports the template count and
        // the skipped resources from the receipt.
        if (prepared.snapshot().isPresent()) {
            VerifiedReusableStructureTemplateSnapshot snapshot =
                    prepared.snapshot().orElseThrow();
            next = Status.create(
                    currentRevision,
                    Phase.READY,
                    prepared.snapshot(),
                    prepared.discoveredResources(),
                    prepared.capturedResources(),
                    prepared.capturedBytes(),
                    "",
                    "");
            LOGGER.info(
                    "Loaded {} reusable DTC road-network structure templates; {} resources skipped",
                    snapshot.templates().size(),
                    snapshot.receipt().resourcesSkipped());
        } else {
            // Keeps the failure code and detail from capture or compilation, so status() explains
            // why no snapshot is present.
            next = Status.create(
                    currentRevision,
                    Phase.FAILED,
                    Optional.empty(),
                    prepared.discoveredResources(),
                    prepared.capturedResources(),
                    prepared.capturedBytes(),
                    prepared.failureCode(),
                    prepared.detail());
            LOGGER.error(
                    "Reusable DTC road-network structure templates remain unavailable: {} ({})",
                    prepared.failureCode(),
                    prepared.detail());
        }
        // A single atomic publication, so status() and currentSnapshot() see either the old or the
        // new status whole.
        current.set(next);
    }

    /**
     * Lock-free read of the latest published status.
     */
    public Status status() { return current.get(); }

    /** Current verified templates; present only in a ready generation. */
    public Optional<VerifiedReusableStructureTemplateSnapshot> currentSnapshot() {
        return current.get().snapshot();
    }

    /** Loading reusable resources authorizes no world or chunk side effect. */
    public boolean worldAccessAuthorized() { return false; }

    public boolean chunkLoadingAuthorized() { return false; }

    public boolean catalogPublicationAuthorized() { return false; }

    public boolean materializationAuthorized() { return false; }
}
