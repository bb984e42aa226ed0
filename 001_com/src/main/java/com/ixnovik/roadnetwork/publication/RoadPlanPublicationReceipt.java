/*
 * Holds the step counts from one road-plan publication attempt and its outcome. The constructor
 * rejects any set of counts that breaks the stage order: all binding groups validated, then
 * component artifacts and work packages encoded into one staging file, then the bundle verifier,
 * then the commit store. A sample that passes: 7 artifacts, 1 staging file, verifier 1, store 0,
 * outcome BUNDLE_VERIFICATION_REJECTED. The same counts with NONE fail, because an accepted
 * publication needs one store call.
 */
package com.ixnovik.roadnetwork.publication;

import java.util.Objects;

/** Deterministic local receipt; it cannot assert world mutation because none occurred. */
public record RoadPlanPublicationReceipt(int bindingGroupsValidated, int componentArtifactsEncoded,
		long componentArtifactBytes, int workPackagesEncoded, long workPackageBytes, long chunkArchiveBytes,
		int stagingFilesCreated, int stagingFilesDeleted, int bundleVerifierInvocations, int commitStoreInvocations,
		int worldReads, int worldWrites, int chunkLoads, int chunkTickets, int materializationOperations,
		RoadPlanPublicationFailure outcome) {
	/**
	 * Both limits are upper bounds for the counts and exact targets for a complete run.
	 */
	public static final int REQUIRED_BINDING_GROUPS = 5;
	public static final int REQUIRED_COMPONENT_ARTIFACTS = 7;

	public RoadPlanPublicationReceipt {
		// Verifier and store may each run at most once. At most one staging file may be created,
		// and no more may be deleted than were created. Every world, chunk and materialization
		// counter must be exactly zero.
		if (bindingGroupsValidated < 0 || bindingGroupsValidated > REQUIRED_BINDING_GROUPS
				|| componentArtifactsEncoded < 0 || componentArtifactsEncoded > REQUIRED_COMPONENT_ARTIFACTS
				|| componentArtifactBytes < 0L || workPackagesEncoded < 0 || workPackageBytes < 0L
				|| chunkArchiveBytes < 0L || stagingFilesCreated < 0 || stagingFilesCreated > 1
				|| stagingFilesDeleted < 0 || stagingFilesDeleted > stagingFilesCreated
				|| bundleVerifierInvocations < 0 || bundleVerifierInvocations > 1
				|| commitStoreInvocations < 0 || commitStoreInvocations > 1
				|| worldReads != 0 || worldWrites != 0 || chunkLoads != 0 || chunkTickets != 0
				|| materializationOperations != 0) {
			throw new IllegalArgumentException("INVALID_ROAD_PLAN_PUBLICATION_RECEIPT");
		}
		Objects.requireNonNull(outcome, "outcome");
		// Each count and its byte total must be zero together or nonzero together. For example, 3
		// artifacts with 0 bytes fails. A nonzero work-package count also needs nonzero chunk
		// archive bytes.
		if ((componentArtifactsEncoded == 0) != (componentArtifactBytes == 0L)
				|| (workPackagesEncoded == 0) != (workPackageBytes == 0L)
				|| (workPackagesEncoded == 0) != (chunkArchiveBytes == 0L)) {
			throw new IllegalArgumentException("CONTRADICTORY_ROAD_PLAN_PUBLICATION_BYTE_ACCOUNTING");
		}
		// Encoding or staging anything requires all 5 binding groups to be validated first, so a
		// partial validation count is only legal with nothing encoded.
		if ((componentArtifactsEncoded > 0 || workPackagesEncoded > 0 || stagingFilesCreated > 0)
				&& bindingGroupsValidated != REQUIRED_BINDING_GROUPS) {
			throw new IllegalArgumentException(
					"ROAD_PLAN_ARTIFACTS_ENCODED_BEFORE_BINDING_VALIDATION");
		}
		// The verifier may run only after all 7 artifacts, at least one work package and the
		// staging file exist.
		if (bundleVerifierInvocations == 1
				&& (componentArtifactsEncoded != REQUIRED_COMPONENT_ARTIFACTS || workPackagesEncoded == 0
						|| stagingFilesCreated != 1)) {
			throw new IllegalArgumentException("ROAD_PLAN_VERIFIER_INVOKED_BEFORE_COMPLETE_ENCODING");
		}
		if (commitStoreInvocations == 1 && bundleVerifierInvocations != 1) {
			throw new IllegalArgumentException("ROAD_PLAN_STORE_INVOKED_BEFORE_BUNDLE_VERIFICATION");
		}
		if (outcome == RoadPlanPublicationFailure.NONE
				&& (bindingGroupsValidated != REQUIRED_BINDING_GROUPS
						|| componentArtifactsEncoded != REQUIRED_COMPONENT_ARTIFACTS || workPackagesEncoded == 0
						|| stagingFilesCreated != 1 || bundleVerifierInvocations != 1
						|| commitStoreInvocations != 1)) {
			throw new IllegalArgumentException("INCOMPLETE_ACCEPTED_ROAD_PLAN_PUBLICATION");
		}
		if (outcome == RoadPlanPublicationFailure.BUNDLE_VERIFICATION_REJECTED
				&& (bundleVerifierInvocations != 1 || commitStoreInvocations != 0)) {
			throw new IllegalArgumentException("INVALID_ROAD_PLAN_BUNDLE_REJECTION_ACCOUNTING");
		}
		if (outcome == RoadPlanPublicationFailure.COMMIT_STORE_REJECTED
				&& (bundleVerifierInvocations != 1 || commitStoreInvocations != 1)) {
			throw new IllegalArgumentException("INVALID_ROAD_PLAN_STORE_REJECTION_ACCOUNTING");
		}
		if (outcome == RoadPlanPublicationFailure.COMMIT_STORE_INVOCATION_FAILED
				&& (bundleVerifierInvocations != 1 || commitStoreInvocations != 1)) {
			throw new IllegalArgumentException("INVALID_ROAD_PLAN_STORE_INVOCATION_FAILURE_ACCOUNTING");
		}
		// Only NONE and the four store-stage or post-store outcomes may record a store call. Any
		// other failure must report zero store calls.
		if (outcome != RoadPlanPublicationFailure.NONE
				&& outcome != RoadPlanPublicationFailure.COMMIT_STORE_INVOCATION_FAILED
				&& outcome != RoadPlanPublicationFailure.COMMIT_STORE_REJECTED
				&& outcome != RoadPlanPublicationFailure.CURRENT_CITIES_GENERATION_CHANGED_AFTER_COMMIT
				&& outcome != RoadPlanPublicationFailure.ACTIVATION_BASIS_MISMATCH
				&& commitStoreInvocations != 0) {
			throw new IllegalArgumentException(
					"PRESTORE_ROAD_PLAN_REJECTION_AFTER_STORE_INVOCATION");
		}
		// A store count of 1 here also forces the verifier count to 1, through the
		// store-after-verifier check above.
		if (outcome == RoadPlanPublicationFailure.ACTIVATION_BASIS_MISMATCH && commitStoreInvocations != 1) {
			throw new IllegalArgumentException(
					"ACTIVATION_BASIS_REJECTION_WITHOUT_ACCEPTED_STORE_INVOCATION");
		}
		if (outcome == RoadPlanPublicationFailure.CURRENT_CITIES_GENERATION_CHANGED_AFTER_COMMIT
				&& (bundleVerifierInvocations != 1 || commitStoreInvocations != 1)) {
			throw new IllegalArgumentException(
					"POSTCOMMIT_CITIES_CHANGE_WITHOUT_STORE_INVOCATION");
		}
	}
}
