/*
 * Validates a record of one native evidence commit assembly run, and throws
 * IllegalArgumentException with a reason code when the counts contradict each other or the
 * outcome. The compact constructor checks ranges first, then that outcome is non-null and no world
 * work was done. It then checks stage order: all binding groups are validated before any sidecar
 * is encoded, and encoding finishes before the single store call. Last, it checks the accounting
 * each outcome requires.
 */
package com.ixnovik.roadnetwork.persistence;

import java.util.Objects;

/**
 * Unmodifiable accounting record for native evidence commit assembly: binding
 * groups validated, sidecars encoded and their bytes, and store invocations.
 * Any world access, chunk load, world write or materialization is rejected.
 */
public record NativeEvidenceCommitAssemblyReceipt(int bindingGroupsValidated,
        int sidecarsEncoded,
        long sidecarBytesEncoded,
        int storeInvocations,
        int worldAccesses,
        int chunksLoaded,
        int worldWrites,
        int materializationOperations,
        NativeEvidenceCommitAssemblyFailure outcome) {
    public static final int REQUIRED_BINDING_GROUPS = 7;
    /**
     * One sidecar is required per artifact constant, so adding a constant raises the count that a
     * complete assembly must encode.
     */
    public static final int REQUIRED_SIDECARS =
            NativeEvidenceBundleArtifact.values().length;

    public NativeEvidenceCommitAssemblyReceipt {
        // Range checks run before the null check on outcome, so a negative count reports
        // INVALID_NATIVE_EVIDENCE_ASSEMBLY_RECEIPT even when outcome is null; the store may run at
        // most once.
        if (bindingGroupsValidated < 0
                || bindingGroupsValidated > REQUIRED_BINDING_GROUPS
                || sidecarsEncoded < 0
                || sidecarsEncoded > REQUIRED_SIDECARS
                || sidecarBytesEncoded < 0
                || storeInvocations < 0 || storeInvocations > 1
                || worldAccesses < 0 || chunksLoaded < 0
                || worldWrites < 0 || materializationOperations < 0) {
            throw new IllegalArgumentException(
                    "INVALID_NATIVE_EVIDENCE_ASSEMBLY_RECEIPT");
        }
        Objects.requireNonNull(outcome, "outcome");
        // The range check only ruled out negatives; here any positive world counter is rejected as
        // well.
        if (worldAccesses != 0 || chunksLoaded != 0
                || worldWrites != 0 || materializationOperations != 0) {
            throw new IllegalArgumentException(
                    "FORBIDDEN_NATIVE_EVIDENCE_ASSEMBLY_WORLD_WORK");
        }
        if (sidecarsEncoded > 0
                && bindingGroupsValidated != REQUIRED_BINDING_GROUPS) {
            throw new IllegalArgumentException(
                    "SIDECARS_ENCODED_BEFORE_ALL_BINDINGS_VALIDATED");
        }
        // Sidecar count and byte total must be zero together: 2 sidecars with 0 bytes fails, and
        // so do 0 sidecars with 512 bytes.
        if ((sidecarsEncoded == 0) != (sidecarBytesEncoded == 0)) {
            throw new IllegalArgumentException(
                    "CONTRADICTORY_NATIVE_EVIDENCE_SIDECAR_ACCOUNTING");
        }
        if (storeInvocations == 1
                && (bindingGroupsValidated != REQUIRED_BINDING_GROUPS
                || sidecarsEncoded != REQUIRED_SIDECARS)) {
            throw new IllegalArgumentException(
                    "STORE_INVOKED_BEFORE_ASSEMBLY_COMPLETED");
        }
        if (outcome == NativeEvidenceCommitAssemblyFailure.NONE
                && storeInvocations != 1) {
            throw new IllegalArgumentException(
                    "ACCEPTED_ASSEMBLY_DID_NOT_INVOKE_STORE");
        }
        if (outcome == NativeEvidenceCommitAssemblyFailure.STORE_REJECTED
                && storeInvocations != 1) {
            throw new IllegalArgumentException(
                    "STORE_REJECTION_WITHOUT_STORE_INVOCATION");
        }
        // Both a success and a store rejection need all 7 groups, every sidecar and a nonzero byte
        // total.
        if ((outcome == NativeEvidenceCommitAssemblyFailure.NONE
                || outcome == NativeEvidenceCommitAssemblyFailure.STORE_REJECTED)
                && (bindingGroupsValidated != REQUIRED_BINDING_GROUPS
                || sidecarsEncoded != REQUIRED_SIDECARS
                || sidecarBytesEncoded == 0)) {
            throw new IllegalArgumentException(
                    "COMPLETED_ASSEMBLY_WITH_INCOMPLETE_ACCOUNTING");
        }
        // An encoding rejection may leave sidecarsEncoded partial, but binding validation must be
        // complete and the store untouched.
        if (outcome == NativeEvidenceCommitAssemblyFailure
                .SIDECAR_ENCODING_REJECTED
                && (bindingGroupsValidated != REQUIRED_BINDING_GROUPS
                || storeInvocations != 0)) {
            throw new IllegalArgumentException(
                    "INVALID_SIDECAR_ENCODING_REJECTION_ACCOUNTING");
        }
        if (outcome != NativeEvidenceCommitAssemblyFailure.NONE
                && outcome != NativeEvidenceCommitAssemblyFailure.STORE_REJECTED
                && storeInvocations != 0) {
            throw new IllegalArgumentException(
                    "PRESTORE_REJECTION_AFTER_STORE_INVOCATION");
        }
        // Any other outcome is a binding-stage rejection, so it must stop short of 7 groups with
        // nothing encoded: 6 groups with 0 sidecars passes, while 7 groups fails.
        if (outcome != NativeEvidenceCommitAssemblyFailure.NONE
                && outcome != NativeEvidenceCommitAssemblyFailure.STORE_REJECTED
                && outcome != NativeEvidenceCommitAssemblyFailure
                .SIDECAR_ENCODING_REJECTED
                && (bindingGroupsValidated == REQUIRED_BINDING_GROUPS
                || sidecarsEncoded != 0 || sidecarBytesEncoded != 0)) {
            throw new IllegalArgumentException(
                    "PRESTORE_BINDING_REJECTION_WITH_ENCODING_ACCOUNTING");
        }
    }
}
