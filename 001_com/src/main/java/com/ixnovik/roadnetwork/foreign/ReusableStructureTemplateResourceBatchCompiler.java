/*
 * Compiles a batch of structure-profile resources into a verified template snapshot, or returns
 * one attributable failure together with a receipt. compile checks the declared count, then copies
 * the resources while tallying bytes. It then rejects nulls, instability, per-resource and total
 * byte overruns, and work-budget overruns. Next it sorts the copy into a caller-independent order,
 * rejects duplicate resource ids, parses each resource and records a disposition for it, and
 * builds a registry from the templates that parsed. A MutableReceipt accumulates counters and
 * roots across these stages, and every exit freezes it, so a failure receipt shows how far the run
 * got.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.profile.StructureProfileResource;
import com.ixnovik.roadnetwork.profile.StructureProfileResourceBatchLimits;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Objects;
import java.util.Optional;

/**
 * State-free exact connection-template resource batch compiler.
 */
public final class ReusableStructureTemplateResourceBatchCompiler {
    /** Package-created proof; only this compiler can issue snapshots. */
    static final class SnapshotIssueProof
            implements VerifiedReusableStructureTemplateSnapshot.IssueProof {
        /**
         * Private constructor: only code inside the enclosing compiler can create the proof, and
         * ISSUE_PROOF is the single instance.
         */
        private SnapshotIssueProof() {
        }
    }

    /** Only this compiler receives the snapshot authority proof. */
    private static final SnapshotIssueProof ISSUE_PROOF =
            new SnapshotIssueProof();

    /** Fixed per-resource work overhead. */
    private static final long FIXED_WORK_PER_RESOURCE = 80L;

    /** Dense stable order independent of caller traversal order. */
    private static final Comparator<StructureProfileResource> RESOURCE_ORDER =
            Comparator.comparing(StructureProfileResource::resourceId)
                    .thenComparing(StructureProfileResource::contentSha256)
                    .thenComparingInt(StructureProfileResource::byteLength);

    /** Exact parser used for every supplied resource. */
    private final ReusableStructureTemplateJsonParser parser;

    public ReusableStructureTemplateResourceBatchCompiler() {
        this(new ReusableStructureTemplateJsonParser());
    }

    /**
     * Package-private so another parser can be injected; null is rejected at construction.
     */
    ReusableStructureTemplateResourceBatchCompiler(
            final ReusableStructureTemplateJsonParser parser) {
        this.parser = Objects.requireNonNull(parser, "parser");
    }

    /** Compiles with the default resource-batch limits. */
    public ReusableStructureTemplateResourceBatchResult compile(
            final Collection<StructureProfileResource> resources) {
        return compile(resources,
                StructureProfileResourceBatchLimits.defaults());
    }

    /** Compiles with explicit limits or returns attributable failure. */
    public ReusableStructureTemplateResourceBatchResult compile(
            final Collection<StructureProfileResource> resources,
            final StructureProfileResourceBatchLimits limits) {
        Objects.requireNonNull(resources, "resources");
        Objects.requireNonNull(limits, "limits");

        final MutableReceipt receipt = new MutableReceipt(limits);
        final int submitted;
        // size() is called inside a try because a collection implementation may throw here.
        try {
            submitted = resources.size();
        } catch (final RuntimeException exception) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .UNSTABLE_INPUT,
                    "resource collection size is unreadable", receipt);
        }
        if (submitted < 0) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .UNSTABLE_INPUT,
                    "resource collection reported a negative size", receipt);
        }
        receipt.resourcesSubmitted = submitted;
        // Both checks run before iteration; the second treats copying as one work unit per
        // element, so an oversized copy is refused up front.
        if (submitted > limits.maxResources()) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .RESOURCE_COUNT_LIMIT_EXCEEDED,
                    "submitted resource count exceeds the batch bound",
                    receipt);
        }
        if (submitted > limits.maxWorkUnits()) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .WORK_BUDGET_EXCEEDED,
                    "resource copy exceeds the work bound", receipt);
        }

        final ArrayList<StructureProfileResource> ordered =
                new ArrayList<>(submitted);
        int dispatched = 0;
        boolean containedNull = false;
        try {
            for (final StructureProfileResource resource : resources) {
                // Stops at once if the iterator yields more than the declared size, so the copy
                // never exceeds submitted elements.
                if (dispatched >= submitted) {
                    return reject(ReusableStructureTemplateResourceBatchFailure
                                    .UNSTABLE_INPUT,
                            "resource iterator exceeds its declared size",
                            receipt);
                }
                dispatched++;
                // A null still counts as dispatched but is not copied. It is reported only after
                // the loop, so instability found during the copy takes precedence.
                if (resource == null) {
                    containedNull = true;
                    continue;
                }
                ordered.add(resource);
                receipt.resourcesCopied++;
                // addExact throws on long overflow; the throw is caught below as
                // TOTAL_BYTES_LIMIT_EXCEEDED.
                receipt.totalBytes = Math.addExact(receipt.totalBytes,
                        resource.byteLength());
                receipt.largestResourceBytes = Math.max(
                        receipt.largestResourceBytes, resource.byteLength());
            }
            // Temporarily holds the copy count; it is replaced by the full reservation once the
            // limits pass.
            receipt.workUnits = dispatched;
            // Re-reading size() detects a collection that changed while it was being iterated.
            if (dispatched != submitted || resources.size() != submitted) {
                return reject(ReusableStructureTemplateResourceBatchFailure
                                .UNSTABLE_INPUT,
                        "resource collection changed during bounded copy",
                        receipt);
            }
        } catch (final ArithmeticException exception) {
            // This catch precedes the RuntimeException catch because ArithmeticException is a
            // subclass and would otherwise be unreachable.
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .TOTAL_BYTES_LIMIT_EXCEEDED,
                    "aggregate resource bytes overflow", receipt);
        } catch (final RuntimeException exception) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .UNSTABLE_INPUT,
                    "resource collection failed during bounded copy",
                    receipt);
        }
        if (containedNull) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .INVALID_RESOURCE,
                    "resource collection contains null", receipt);
        }
        // The per-resource byte bound is checked before the aggregate bound, so an oversized
        // single resource is reported as such.
        if (receipt.largestResourceBytes > limits.maxSingleResourceBytes()) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .SINGLE_RESOURCE_BYTES_LIMIT_EXCEEDED,
                    "one or more resources exceed the per-resource byte bound",
                    receipt);
        }
        if (receipt.totalBytes > limits.maxTotalBytes()) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .TOTAL_BYTES_LIMIT_EXCEEDED,
                    "aggregate resource bytes exceed the batch bound",
                    receipt);
        }

        final long requiredWork;
        try {
            // Example: 3 resources totalling 1,000 bytes reserve 1000 + 3*80 + 3 + 2*30 = 1,303
            // work units.
            requiredWork = requiredWork(submitted, receipt.totalBytes);
        } catch (final ArithmeticException exception) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .WORK_BUDGET_EXCEEDED,
                    "template batch work reservation overflow", receipt);
        }
        if (requiredWork > limits.maxWorkUnits()) {
            return reject(ReusableStructureTemplateResourceBatchFailure
                            .WORK_BUDGET_EXCEEDED,
                    "template batch exceeds the work bound", receipt);
        }
        receipt.workUnits = requiredWork;

        // Sorting happens only after the work reservation passes. The resource set root is taken
        // before the duplicate scan, so a duplicate-id receipt still carries it.
        ordered.sort(RESOURCE_ORDER);
        receipt.resourceSetRoot =
                VerifiedReusableStructureTemplateSnapshot.resourceSetRoot(
                        ordered);
        // Comparing neighbours suffices because the sort puts equal ids next to each other; the
        // detail names the repeated id.
        for (int index = 1; index < ordered.size(); index++) {
            if (ordered.get(index - 1).resourceId()
                    .equals(ordered.get(index).resourceId())) {
                return reject(ReusableStructureTemplateResourceBatchFailure
                                .DUPLICATE_RESOURCE_ID,
                        ordered.get(index).resourceId().toString(), receipt);
            }
        }

        // One disposition per resource, in sorted order; a parse failure is counted as skipped and
        // does not stop the batch.
        final ArrayList<ReusableStructureTemplateResourceDisposition>
                dispositions = new ArrayList<>(submitted);
        final ArrayList<ReusableStructureConnectionTemplate> accepted =
                new ArrayList<>();
        final ArrayList<String> acceptedRoots = new ArrayList<>();
        for (final StructureProfileResource resource : ordered) {
            final ReusableStructureTemplateParseResult parsed =
                    parser.parse(resource.utf8());
            dispositions.add(
                    ReusableStructureTemplateResourceDisposition.from(
                            resource, parsed));
            receipt.resourcesExamined++;
            if (parsed.accepted()) {
                final ReusableStructureConnectionTemplate template =
                        parsed.template().orElseThrow();
                accepted.add(template);
                acceptedRoots.add(template.rootSha256());
                receipt.resourcesAccepted++;
            } else {
                receipt.resourcesSkipped++;
            }
        }
        // Both roots are computed from the full sorted pass, so they do not depend on the caller's
        // iteration order.
        receipt.dispositionSetRoot =
                VerifiedReusableStructureTemplateSnapshot
                        .dispositionSetRoot(dispositions);
        receipt.acceptedTemplateSetRoot =
                VerifiedReusableStructureTemplateSnapshot
                        .acceptedTemplateSetRoot(acceptedRoots);

        // The registry can still fail on templates from different resources. A shared selector
        // maps to DUPLICATE_TEMPLATE_SELECTOR; any other registry failure maps to
        // REGISTRY_REJECTED, with the registry failure name as the detail.
        final ReusableStructureTemplateRegistry.BuildResult registry =
                ReusableStructureTemplateRegistry.build(accepted);
        if (!registry.accepted()) {
            return reject(registry.failure()
                            == ReusableStructureTemplateRegistry.BuildFailure
                            .DUPLICATE_SELECTOR
                            ? ReusableStructureTemplateResourceBatchFailure
                                    .DUPLICATE_TEMPLATE_SELECTOR
                            : ReusableStructureTemplateResourceBatchFailure
                                    .REGISTRY_REJECTED,
                    registry.failure().name(), receipt);
        }

        // One frozen receipt is embedded in the snapshot and also returned in the result.
        final ReusableStructureTemplateResourceBatchReceipt immutableReceipt =
                receipt.freeze(
                        ReusableStructureTemplateResourceBatchFailure.NONE);
        final VerifiedReusableStructureTemplateSnapshot snapshot =
                VerifiedReusableStructureTemplateSnapshot.issue(ISSUE_PROOF,
                        limits, dispositions, registry.registry().orElseThrow(),
                        immutableReceipt);
        return new ReusableStructureTemplateResourceBatchResult(
                Optional.of(snapshot),
                ReusableStructureTemplateResourceBatchFailure.NONE, "",
                immutableReceipt);
    }

    /** Total bytes plus fixed per-resource, copy, and doubled sort reservations. */
    private static long requiredWork(final int resourceCount,
                                     final long totalBytes) {
        final long sortReservation = sortReservation(resourceCount);
        // Sum of total bytes, 80 per resource, one per resource for the copy, and twice the sort
        // reservation. addExact and multiplyExact make an overflow throw rather than wrap.
        return Math.addExact(totalBytes, Math.addExact(
                Math.multiplyExact(resourceCount, FIXED_WORK_PER_RESOURCE),
                Math.addExact(resourceCount,
                        Math.multiplyExact(2L, sortReservation))));
    }

    private static long sortReservation(final int count) {
        // Fewer than two resources need no sorting work.
        if (count < 2) {
            return 0L;
        }
        // Computes count times the ceiling of log2(count), doubled, plus 6 per element. Example:
        // count 3 gives 3*2*2 + 18 = 30; count 1,024 gives 1024*10*2 + 6144 = 26,624.
        return Math.addExact(
                Math.multiplyExact(Math.multiplyExact((long) count,
                        Integer.SIZE - Integer.numberOfLeadingZeros(
                                count - 1)), 2L),
                Math.multiplyExact(count, 6L));
    }

    /**
     * Freezes the receipt with the failure code, so the counters show the stage the batch reached.
     */
    private static ReusableStructureTemplateResourceBatchResult reject(
            final ReusableStructureTemplateResourceBatchFailure failure,
            final String detail, final MutableReceipt receipt) {
        final ReusableStructureTemplateResourceBatchReceipt immutable =
                receipt.freeze(failure);
        return new ReusableStructureTemplateResourceBatchResult(Optional.empty(),
                failure, detail, immutable);
    }

    /** Mutable counters with canonical empty roots until stage updates occur. */
    private static final class MutableReceipt {
        private final StructureProfileResourceBatchLimits limits;
        /**
         * Each counter is raised only by the stage that owns it, which keeps the receipt's
         * ordering rules (copied no more than submitted, and so on) true at every exit.
         */
        private int resourcesSubmitted;
        private int resourcesCopied;
        private int resourcesExamined;
        private int resourcesAccepted;
        private int resourcesSkipped;
        private long totalBytes;
        private int largestResourceBytes;
        private long workUnits;
        /**
         * The roots start at canonical empty values, so a receipt frozen before a stage runs still
         * passes the receipt's SHA-256 format check.
         */
        private String resourceSetRoot =
                VerifiedReusableStructureTemplateSnapshot
                        .emptyResourceSetRoot();
        private String dispositionSetRoot =
                VerifiedReusableStructureTemplateSnapshot
                        .emptyDispositionSetRoot();
        private String acceptedTemplateSetRoot =
                VerifiedReusableStructureTemplateSnapshot
                        .emptyAcceptedTemplateSetRoot();

        private MutableReceipt(
                final StructureProfileResourceBatchLimits limits) {
            this.limits = limits;
        }

        /**
         * Also hashes the limits root, binding the receipt to the limits the batch was checked
         * against.
         */
        private ReusableStructureTemplateResourceBatchReceipt freeze(
                final ReusableStructureTemplateResourceBatchFailure failure) {
            return ReusableStructureTemplateResourceBatchReceipt.create(
                    failure, resourcesSubmitted, resourcesCopied,
                    resourcesExamined, resourcesAccepted, resourcesSkipped,
                    totalBytes, largestResourceBytes, workUnits,
                    limits.rootSha256(), resourceSetRoot, dispositionSetRoot,
                    acceptedTemplateSetRoot);
        }
    }
}
