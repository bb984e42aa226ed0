/*
 * Turns a collection of profile resources into either a verified snapshot or a rejection, never
 * both. The input is first copied under a size bound. It is then checked for nulls, byte bounds
 * and a work budget, sorted canonically and scanned for repeated resource ids. Each resource is
 * parsed into one disposition, and the accepted profiles feed the registry build, where a
 * collision still rejects the whole batch. A MutableReceipt gathers counts and set roots along the
 * way, and every return freezes it, so each result carries a receipt whose outcome equals the
 * failure.
 */
package com.ixnovik.roadnetwork.profile;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Objects;
import java.util.Optional;

/**
 * Compiles UTF-8 profile resources into an immutable profile snapshot.
 * Duplicate resource identities force whole-batch rejection.
 */
public final class StructureProfileResourceBatchCompiler {
    /**
     * Token type whose private constructor keeps instance creation inside this compiler; the
     * single ISSUE_PROOF instance is the value passed to VerifiedStructureProfileSnapshot.issue.
     */
    static final class SnapshotIssueProof implements VerifiedStructureProfileSnapshot.IssueProof {
        private SnapshotIssueProof() {
        }
    }
    private static final SnapshotIssueProof ISSUE_PROOF = new SnapshotIssueProof();
    /**
     * Flat work charge per resource that requiredWork adds on top of the resource's bytes.
     */
    private static final long FIXED_WORK_PER_RESOURCE = 80L;

    private final StructureProfileJsonParser parser;

    public StructureProfileResourceBatchCompiler() {
        this(new StructureProfileJsonParser());
    }

    /**
     * Lets package code supply the parser; the public constructor uses a default
     * StructureProfileJsonParser.
     */
    StructureProfileResourceBatchCompiler(StructureProfileJsonParser parser) {
        this.parser = Objects.requireNonNull(parser, "parser");
    }

    public StructureProfileResourceBatchResult compile(Collection<StructureProfileResource> resources) {
        return compile(resources, StructureProfileResourceBatchLimits.defaults());
    }

    public StructureProfileResourceBatchResult compile(
            Collection<StructureProfileResource> resources,
            StructureProfileResourceBatchLimits limits) {
        Objects.requireNonNull(resources, "resources");
        Objects.requireNonNull(limits, "limits");
        MutableReceipt receipt = new MutableReceipt(limits);
        final int resourceCount;
        // A collection that throws from size() yields UNSTABLE_INPUT instead of propagating; the
        // value read here bounds the copy below.
        try {
            resourceCount = resources.size();
        } catch (RuntimeException ex) {
            return reject(StructureProfileResourceBatchFailure.UNSTABLE_INPUT,
                "resource collection size is unreadable", receipt);
        }
        if (resourceCount < 0) {
            return reject(StructureProfileResourceBatchFailure.UNSTABLE_INPUT,
                "resource collection reported a negative size", receipt);
        }
        receipt.resourcesSubmitted = resourceCount;
        if (resourceCount > limits.maxResources()) {
            return reject(StructureProfileResourceBatchFailure.RESOURCE_COUNT_LIMIT_EXCEEDED,
                "submitted resource count exceeds the batch bound", receipt);
        }
        // Copying costs one work unit per resource, so a count above the whole work budget is
        // rejected before any iteration.
        if (resourceCount > limits.maxWorkUnits()) {
            return reject(StructureProfileResourceBatchFailure.WORK_BUDGET_EXCEEDED,
                "resource copy exceeds the work bound", receipt);
        }
        ArrayList<StructureProfileResource> inputs = new ArrayList<>(resourceCount);
        int observed = 0;
        boolean nullResource = false;
        try {
            for (StructureProfileResource resource : resources) {
                // Stops an iterator that yields more elements than size() declared, so the copy
                // never runs past resourceCount.
                if (observed >= resourceCount) {
                    return reject(StructureProfileResourceBatchFailure.UNSTABLE_INPUT,
                        "resource iterator exceeds its declared size", receipt);
                }
                ++observed;
                // Nulls count as observed but are neither copied nor summed; rejection comes after
                // the loop, so its receipt still shows the copied count and byte totals of the
                // non-null entries.
                if (resource == null) {
                    nullResource = true;
                    continue;
                }
                inputs.add(resource);
                ++receipt.resourcesCopied;
                // addExact turns long overflow into ArithmeticException, which the first catch
                // maps to TOTAL_BYTES_LIMIT_EXCEEDED.
                receipt.totalBytes = Math.addExact(receipt.totalBytes, resource.byteLength());
                receipt.largestResourceBytes = Math.max(receipt.largestResourceBytes, resource.byteLength());
            }
            receipt.workUnits = observed;
            // A second size() read catches a collection that changed during iteration; an iterator
            // yielding fewer elements than declared also lands here.
            if (observed != resourceCount || resources.size() != resourceCount) {
                return reject(StructureProfileResourceBatchFailure.UNSTABLE_INPUT,
                    "resource collection changed during bounded copy", receipt);
            }
        } catch (ArithmeticException ex) {
            return reject(StructureProfileResourceBatchFailure.TOTAL_BYTES_LIMIT_EXCEEDED,
                "aggregate resource bytes overflow", receipt);
        } catch (RuntimeException ex) {
            return reject(StructureProfileResourceBatchFailure.UNSTABLE_INPUT,
                "resource collection failed during bounded copy", receipt);
        }
        if (nullResource) {
            return reject(StructureProfileResourceBatchFailure.INVALID_RESOURCE,
                "resource collection contains null", receipt);
        }
        // Comparing only the largest size is equivalent to checking every resource against the
        // per-resource bound.
        if (receipt.largestResourceBytes > limits.maxSingleResourceBytes()) {
            return reject(StructureProfileResourceBatchFailure.SINGLE_RESOURCE_BYTES_LIMIT_EXCEEDED,
                "one or more resources exceed the per-resource byte bound", receipt);
        }
        if (receipt.totalBytes > limits.maxTotalBytes()) {
            return reject(StructureProfileResourceBatchFailure.TOTAL_BYTES_LIMIT_EXCEEDED,
                "aggregate resource bytes exceed the batch bound", receipt);
        }
        final long totalWork;
        try {
            // For 5 resources totalling 1000 bytes this gives 1000 + 5*80 + 5 + 2*60 = 1525;
            // overflow in any step becomes WORK_BUDGET_EXCEEDED.
            totalWork = requiredWork(resourceCount, receipt.totalBytes);
        } catch (ArithmeticException ex) {
            return reject(StructureProfileResourceBatchFailure.WORK_BUDGET_EXCEEDED,
                "profile batch work reservation overflow", receipt);
        }
        if (totalWork > limits.maxWorkUnits()) {
            return reject(StructureProfileResourceBatchFailure.WORK_BUDGET_EXCEEDED,
                "profile batch exceeds the work bound", receipt);
        }
        receipt.workUnits = totalWork;
        // The duplicate scan below compares only neighbours, so it depends on this order; the set
        // roots and dispositions follow it too.
        inputs.sort(StructureProfileResource.CANONICAL_ORDER);
        // Computed before the duplicate scan, so a DUPLICATE_RESOURCE_ID rejection still carries
        // the root of the submitted set.
        receipt.resourceSetRoot = VerifiedStructureProfileSnapshot.resourceSetRoot(inputs);
        for (int index = 1; index < inputs.size(); ++index) {
            if (inputs.get(index - 1).resourceId().equals(inputs.get(index).resourceId())) {
                return reject(StructureProfileResourceBatchFailure.DUPLICATE_RESOURCE_ID,
                    inputs.get(index).resourceId().toString(), receipt);
            }
        }
        ArrayList<StructureProfileResourceDisposition> dispositions = new ArrayList<>(resourceCount);
        ArrayList<StructureConnectionProfile> accepted = new ArrayList<>();
        ArrayList<String> acceptedDigests = new ArrayList<>();
        // Each resource adds exactly one disposition and bumps exactly one of accepted or skipped,
        // which keeps accepted plus skipped equal to examined as a NONE receipt requires.
        for (StructureProfileResource resource : inputs) {
            ProfileParseResult parsed = parser.parse(resource.utf8());
            dispositions.add(StructureProfileResourceDisposition.from(resource, parsed));
            ++receipt.resourcesExamined;
            if (parsed.accepted()) {
                StructureConnectionProfile profile = parsed.profile().orElseThrow();
                accepted.add(profile);
                acceptedDigests.add(profile.digest());
                ++receipt.resourcesAccepted;
            } else {
                ++receipt.resourcesSkipped;
            }
        }
        receipt.dispositionSetRoot = VerifiedStructureProfileSnapshot.dispositionSetRoot(dispositions);
        receipt.acceptedProfileSetRoot = VerifiedStructureProfileSnapshot.acceptedProfileSetRoot(acceptedDigests);
        // The registry is built only from accepted profiles; colliding
        // profiles reject the whole batch.
        StructureProfileRegistry.BuildResult registry = StructureProfileRegistry.build(accepted);
        // Only a DUPLICATE_PROFILE reason gets its own failure code; any other registry reason
        // becomes REGISTRY_REJECTED, with the reason code as detail.
        if (!registry.accepted()) {
            StructureProfileResourceBatchFailure failure =
                registry.reason() == ProfileSkipReason.DUPLICATE_PROFILE
                    ? StructureProfileResourceBatchFailure.DUPLICATE_PROFILE_IDENTITY
                    : StructureProfileResourceBatchFailure.REGISTRY_REJECTED;
            return reject(failure, registry.reason().code(), receipt);
        }
        StructureProfileResourceBatchReceipt frozenReceipt =
            receipt.freeze(StructureProfileResourceBatchFailure.NONE);
        VerifiedStructureProfileSnapshot snapshot =
            VerifiedStructureProfileSnapshot.issue(
                ISSUE_PROOF, limits, dispositions, registry.registry().orElseThrow(), frozenReceipt);
        return new StructureProfileResourceBatchResult(
            Optional.of(snapshot), StructureProfileResourceBatchFailure.NONE, "", frozenReceipt);
    }

    /**
     * A single 100-byte resource costs 100 + 80 + 1 + 0 = 181, since the sort reservation is zero
     * below two resources.
     */
    private static long requiredWork(int resourceCount, long totalBytes) {
        long normalizedWork = Math.multiplyExact(resourceCount, FIXED_WORK_PER_RESOURCE);
        // Bytes plus fixed per-resource work, one unit per resource, and
        // twice the sort reservation.
        long sortCeiling = sortReservation(resourceCount);
        return Math.addExact(totalBytes,
            Math.addExact(normalizedWork,
                Math.addExact(resourceCount,
                    Math.multiplyExact(2L, sortCeiling))));
    }

    /**
     * Reserves resourceCount times ceil(log2 resourceCount) times 2, plus 6 per resource. For 5
     * resources, 4 has 29 leading zeros, so levels is 3, giving 5*3*2 + 5*6 = 60.
     */
    private static long sortReservation(int resourceCount) {
        if (resourceCount < 2) {
            return 0L;
        }
        long levels = 32 - Integer.numberOfLeadingZeros(resourceCount - 1);
        return Math.addExact(
            Math.multiplyExact(Math.multiplyExact((long) resourceCount, levels), 2L),
            Math.multiplyExact(resourceCount, 6L));
    }

    /**
     * Every failure path ends here, so a rejected result always has an empty snapshot and a
     * receipt whose outcome equals its failure.
     */
    private static StructureProfileResourceBatchResult reject(
            StructureProfileResourceBatchFailure failure,
            String detail,
            MutableReceipt receipt) {
        StructureProfileResourceBatchReceipt frozen = receipt.freeze(failure);
        return new StructureProfileResourceBatchResult(Optional.empty(), failure, detail, frozen);
    }

    /**
     * Counters start at zero and the set roots at their empty values, so an early rejection
     * freezes exactly what had been reached.
     */
    private static final class MutableReceipt {
        private final StructureProfileResourceBatchLimits limits;
        private int resourcesSubmitted;
        private int resourcesCopied;
        private int resourcesExamined;
        private int resourcesAccepted;
        private int resourcesSkipped;
        private long totalBytes;
        private int largestResourceBytes;
        private long workUnits;
        private String resourceSetRoot = VerifiedStructureProfileSnapshot.emptyResourceSetRoot();
        private String dispositionSetRoot = VerifiedStructureProfileSnapshot.emptyDispositionSetRoot();
        private String acceptedProfileSetRoot = VerifiedStructureProfileSnapshot.emptyAcceptedProfileSetRoot();

        private MutableReceipt(StructureProfileResourceBatchLimits limits) {
            this.limits = limits;
        }

        /**
         * The receipt factory computes the receipt root from these values; the limits root ties
         * the receipt to the bounds in force.
         */
        private StructureProfileResourceBatchReceipt freeze(StructureProfileResourceBatchFailure failure) {
            return StructureProfileResourceBatchReceipt.create(
                failure,
                resourcesSubmitted,
                resourcesCopied,
                resourcesExamined,
                resourcesAccepted,
                resourcesSkipped,
                totalBytes,
                largestResourceBytes,
                workUnits,
                limits.rootSha256(),
                resourceSetRoot,
                dispositionSetRoot,
                acceptedProfileSetRoot);
        }
    }
}
