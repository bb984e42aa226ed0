/*
 * Loads JSON profile resources under a fixed prefix during a resource reload, compiles them into a
 * verified structure profile snapshot, and publishes the outcome as a hash-bound Status. Each
 * reload has to be announced with beginReload, which raises the revision and marks the status
 * RELOAD_IN_PROGRESS. prepare then captures bounded resources and compiles them, tagging the
 * result with the revision it read. apply publishes READY or FAILED only if that revision is still
 * current and still in progress, so stale or unannounced reloads are dropped. The revision counter
 * and status are shared through atomics, and beginReload and apply are synchronized on the
 * listener.
 */
package com.ixnovik.roadnetwork.profile.runtime;

import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchCompiler;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchResult;
import com.ixnovik.roadnetwork.profile.VerifiedStructureProfileSnapshot;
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

public final class StructureProfileReloadListener extends SimplePreparableReloadListener<StructureProfileReloadListener.PreparedReload> {
    public static final String RESOURCE_PREFIX = "b7_roads/structure_connection_profiles";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Lists resources under RESOURCE_PREFIX that have the .json extension and maps their file
     * paths to ids.
     */
    private static final FileToIdConverter JSON = FileToIdConverter.json(RESOURCE_PREFIX);

    public enum Phase { NOT_LOADED, RELOAD_IN_PROGRESS, READY, FAILED }

    /**
     * Immutable published state whose root hash over the other fields is rechecked on
     * construction, so a Status whose root disagrees with its contents cannot be built.
     */
    public record Status(long revision, Phase phase, Optional<VerifiedStructureProfileSnapshot> snapshot,
                         int discoveredResources, int capturedResources, long capturedBytes,
                         String failureCode, String detail, String rootSha256) {
        public Status {
            Objects.requireNonNull(phase, "phase");
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            // Counts are non-negative and captured never exceeds discovered; code and detail are
            // at most 128 and 512 characters with no control characters; the root must be SHA-256
            // text as CanonicalSha256 accepts it.
            if (revision < 0L || discoveredResources < 0 || capturedResources < 0
                    || capturedResources > discoveredResources || capturedBytes < 0L
                    || failureCode.length() > 128 || detail.length() > 512
                    || failureCode.codePoints().anyMatch(Character::isISOControl)
                    || detail.codePoints().anyMatch(Character::isISOControl)
                    || !CanonicalSha256.isSha256(rootSha256)) {
                throw new IllegalArgumentException("INVALID_STRUCTURE_PROFILE_RELOAD_STATUS");
            }
            // READY holds exactly when a snapshot is present and failureCode is empty, which is
            // why NOT_LOADED and RELOAD_IN_PROGRESS carry their own names as failure codes and no
            // snapshot.
            if ((phase == Phase.READY) != snapshot.isPresent()
                    || (phase == Phase.READY) != failureCode.isEmpty()) {
                throw new IllegalArgumentException("STRUCTURE_PROFILE_RELOAD_STATUS_PHASE_MISMATCH");
            }
            if (!calculateRoot(revision, phase, snapshot, discoveredResources, capturedResources,
                    capturedBytes, failureCode, detail).equals(rootSha256)) {
                throw new IllegalArgumentException("STRUCTURE_PROFILE_RELOAD_STATUS_ROOT_MISMATCH");
            }
        }

        /**
         * Computes the root from the same fields, so the constructor's root check passes for any
         * otherwise valid input.
         */
        static Status create(long revision, Phase phase, Optional<VerifiedStructureProfileSnapshot> snapshot,
                             int discovered, int captured, long bytes, String code, String detail) {
            return new Status(revision, phase, snapshot, discovered, captured, bytes, code, detail,
                    calculateRoot(revision, phase, snapshot, discovered, captured, bytes, code, detail));
        }

        /**
         * Hashes the fields in a fixed order under a versioned domain string, and an absent
         * snapshot contributes a fixed placeholder instead of a root; reordering or adding fields
         * changes every root.
         */
        private static String calculateRoot(long revision, Phase phase,
                                            Optional<VerifiedStructureProfileSnapshot> snapshot,
                                            int discovered, int captured, long bytes,
                                            String code, String detail) {
            return new CanonicalSha256("dtc-road-network:structure-profile-reload-status:v1")
                    .put(revision).put(phase.name())
                    .put(snapshot.map(VerifiedStructureProfileSnapshot::rootSha256).orElse("<no-snapshot>"))
                    .put(discovered).put(captured).put(bytes).put(code).put(detail).finish();
        }
    }

    /**
     * Carries prepare's outcome to apply: the revision read when preparation started, the capture
     * counts, and either a snapshot or a failure code, never both.
     */
    record PreparedReload(long generation, Optional<VerifiedStructureProfileSnapshot> snapshot,
                          int discoveredResources, int capturedResources, long capturedBytes,
                          String failureCode, String detail) {
        PreparedReload {
            snapshot = Objects.requireNonNull(snapshot, "snapshot");
            Objects.requireNonNull(failureCode, "failureCode");
            Objects.requireNonNull(detail, "detail");
            if (generation < 0L || discoveredResources < 0 || capturedResources < 0
                    || capturedResources > discoveredResources || capturedBytes < 0L
                    || failureCode.length() > 128 || detail.length() > 512
                    || failureCode.codePoints().anyMatch(Character::isISOControl)
                    || detail.codePoints().anyMatch(Character::isISOControl)
                    || snapshot.isPresent() != failureCode.isEmpty()) {
                throw new IllegalArgumentException("INVALID_PREPARED_PROFILE_RELOAD");
            }
        }

        static PreparedReload failed(long generation, int discovered, int captured, long bytes,
                                     String code, String detail) {
            return new PreparedReload(generation, Optional.empty(), discovered, captured, bytes, code, detail);
        }

        /**
         * prepare calls this only after the capture was accepted, so captured is set to
         * discovered; a rejected batch keeps its detail and gets the code "BATCH_" plus the
         * failure name.
         */
        static PreparedReload fromBatch(long generation, int discovered, long bytes,
                                        StructureProfileResourceBatchResult result) {
            if (!result.accepted()) {
                return failed(generation, discovered, discovered, bytes,
                        "BATCH_" + result.failure().name(), result.detail());
            }
            return new PreparedReload(generation, result.snapshot(), discovered, discovered, bytes, "", "");
        }
    }

    private final StructureProfileResourceBatchLimits limits;
    private final StructureProfileResourceBatchCompiler compiler;
    /**
     * Last revision handed out by beginReload; 0 means no reload has begun.
     */
    private final AtomicLong revision = new AtomicLong();
    private final AtomicReference<Status> current = new AtomicReference<>(
            Status.create(0L, Phase.NOT_LOADED, Optional.empty(), 0, 0, 0L, "NOT_LOADED", ""));

    public StructureProfileReloadListener() {
        this(StructureProfileResourceBatchLimits.defaults(), new StructureProfileResourceBatchCompiler());
    }

    /**
     * Lets code in this package supply its own limits and compiler, both required non-null.
     */
    StructureProfileReloadListener(StructureProfileResourceBatchLimits limits,
                                   StructureProfileResourceBatchCompiler compiler) {
        this.limits = Objects.requireNonNull(limits, "limits");
        this.compiler = Objects.requireNonNull(compiler, "compiler");
    }

    /**
     * Must run before the reload's prepare so the prepared result carries the new revision; for
     * example revision 3 becomes 4 and the status becomes RELOAD_IN_PROGRESS at 4, dropping any
     * READY snapshot until apply publishes again.
     */
    public synchronized void beginReload() {
        long previous = revision.get();
        // Refuses to wrap past Long.MAX_VALUE, so revisions stay positive and strictly increasing.
        if (previous == Long.MAX_VALUE) {
            throw new IllegalStateException("STRUCTURE_PROFILE_RELOAD_GENERATION_EXHAUSTED");
        }
        long next = previous + 1L;
        revision.set(next);
        current.set(Status.create(next, Phase.RELOAD_IN_PROGRESS, Optional.empty(),
                0, 0, 0L, "RELOAD_IN_PROGRESS", ""));
    }

    /**
     * The library typically runs this on a background executor. The revision is read once without
     * locking, and if beginReload runs again before apply, this result carries the older revision
     * and apply discards it.
     */
    @Override
    protected PreparedReload prepare(ResourceManager manager, ProfilerFiller profiler) {
        Objects.requireNonNull(manager, "resourceManager");
        long generation = revision.get();
        BoundedJsonResourceCapture.Result capture = BoundedJsonResourceCapture.capture(
                manager, JSON, limits, "owned profile prefix");
        // A rejected capture skips compilation and keeps the capture's own counts and failure
        // code.
        if (!capture.accepted()) {
            return PreparedReload.failed(generation, capture.discoveredResources(),
                    capture.capturedResources(), capture.capturedBytes(),
                    capture.failureCode(), capture.detail());
        }
        StructureProfileResourceBatchResult batch = compiler.compile(capture.resources(), limits);
        return PreparedReload.fromBatch(generation, capture.discoveredResources(), capture.capturedBytes(), batch);
    }

    /**
     * Turns prepare's result into the published status and logs either the profile count with
     * skipped resources or the failure code and detail. Because it is synchronized with
     * beginReload, no new reload can start between the revision check and the publish.
     */
    @Override
    protected synchronized void apply(PreparedReload prepared, ResourceManager manager, ProfilerFiller profiler) {
        Objects.requireNonNull(prepared, "prepared");
        long generation = revision.get();
        Status existing = current.get();
        // Drops the result unless its revision, the counter and the current status agree and the
        // status is still RELOAD_IN_PROGRESS; generation 0 means beginReload never ran. For
        // example, after beginReload moves 4 to 5, a result prepared at 4 is ignored.
        if (prepared.generation() != generation || generation == 0L || existing.revision() != generation
                || existing.phase() != Phase.RELOAD_IN_PROGRESS) {
            return;
        }
        Status next;
        if (prepared.snapshot().isPresent()) {
            next = Status.create(generation, Phase.READY, prepared.snapshot(),
                    prepared.discoveredResources(), prepared.capturedResources(), prepared.capturedBytes(), "", "");
            VerifiedStructureProfileSnapshot snapshot = prepared.snapshot().orElseThrow();
            LOGGER.info("Loaded {} DTC road-network structure profiles; {} resources skipped",
                    snapshot.profiles().size(), snapshot.receipt().resourcesSkipped());
        } else {
            next = Status.create(generation, Phase.FAILED, Optional.empty(),
                    prepared.discoveredResources(), prepared.capturedResources(), prepared.capturedBytes(),
                    prepared.failureCode(), prepared.detail());
            LOGGER.error("DTC road-network structure profiles remain unavailable: {} ({})",
                    prepared.failureCode(), prepared.detail());
        }
        // One atomic publish, so readers see either the in-progress status or the finished one.
        current.set(next);
    }

    public Status status() {
        return current.get();
    }

    /**
     * Empty unless the status is READY, so it is also empty for the whole time a reload is in
     * progress and after a failure.
     */
    public Optional<VerifiedStructureProfileSnapshot> currentSnapshot() {
        return current.get().snapshot();
    }

    /**
     * Fixed at false, as are the two methods below, whatever the phase or snapshot.
     */
    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }
}
