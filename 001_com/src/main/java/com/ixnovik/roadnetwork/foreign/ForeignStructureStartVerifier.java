/*
 * Checks one observation against an expected profile, a profile registry, an expected start chunk
 * and caller limits, and returns either an accepted match or a rejection. verify runs local state
 * and budget checks first, then one registry lookup, then compares identifiers, chunk and bounding
 * box, stopping at the first failure. Every path builds a receipt through
 * ForeignStructureStartReceipt.create, which records the outcome and whether the lookup was spent.
 * The verifier keeps no state between calls.
 */
package com.ixnovik.roadnetwork.foreign;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.profile.BlockBox;
import com.ixnovik.roadnetwork.profile.ProfileLookupResult;
import com.ixnovik.roadnetwork.profile.ResourceId;
import com.ixnovik.roadnetwork.profile.StructureConnectionProfile;
import com.ixnovik.roadnetwork.profile.StructureProfileRegistry;

import java.util.NoSuchElementException;
import java.util.Objects;

/** Verifies an observed foreign structure start against an expected profile and registry. */
public final class ForeignStructureStartVerifier {

    public ForeignStructureStartVerdict verify(
            ForeignStructureStartObservation observation,
            StructureConnectionProfile expectedProfile,
            StructureProfileRegistry profileRegistry,
            ChunkKey expectedStartChunk,
            ForeignStructureStartLimits limits) {
        Objects.requireNonNull(observation, "observation");
        Objects.requireNonNull(expectedProfile, "expectedProfile");
        Objects.requireNonNull(profileRegistry, "profileRegistry");
        Objects.requireNonNull(expectedStartChunk, "expectedStartChunk");
        Objects.requireNonNull(limits, "limits");

        // An observation in any state other than VALID is rejected before the limits or the
        // registry are touched, with its state name as the detail, so its receipt shows zero
        // profile lookups.
        ForeignStructureStartFailure stateFailure = stateFailure(
                observation.state());
        if (stateFailure != ForeignStructureStartFailure.NONE) {
            return rejected(stateFailure, observation.state().name(),
                    observation, expectedProfile, profileRegistry,
                    expectedStartChunk, limits, 0);
        }
        // Caller limits are compared only after the state check. For example, with maxPieces 64,
        // an observation of 65 pieces is rejected as PIECE_BUDGET_EXCEEDED with zero lookups.
        if (observation.pieceCount() > limits.maxPieces()) {
            return rejected(ForeignStructureStartFailure.PIECE_BUDGET_EXCEEDED,
                    "caller piece budget", observation, expectedProfile,
                    profileRegistry, expectedStartChunk, limits, 0);
        }
        // Exceeding the box-check budget gives the same outcome and detail as exceeding the piece
        // budget, so receipts do not tell the two apart by outcome.
        if (observation.examinedPieceBoundingBoxes()
                > limits.maxPieceBoundingBoxChecks()) {
            return rejected(ForeignStructureStartFailure
                            .PIECE_BUDGET_EXCEEDED, "caller piece budget",
                    observation, expectedProfile, profileRegistry,
                    expectedStartChunk, limits, 0);
        }
        // The single lookup needs a budget of at least one, so a zero or negative budget is
        // refused before the registry is called.
        if (limits.maxProfileLookups() < 1) {
            return rejected(ForeignStructureStartFailure
                            .VERIFICATION_BUDGET_EXCEEDED,
                    "profile lookup budget", observation, expectedProfile,
                    profileRegistry, expectedStartChunk, limits, 0);
        }
        // From here on every rejection reports one profile lookup, because the lookup has been
        // spent whether or not it found the profile.
        ProfileLookupResult lookup = profileRegistry.lookup(
                expectedProfile.identity());
        if (!lookup.found()) {
            return rejected(ForeignStructureStartFailure.UNKNOWN_PROFILE,
                    expectedProfile.identity().toString(), observation,
                    expectedProfile, profileRegistry, expectedStartChunk,
                    limits, 1);
        }
        StructureConnectionProfile registered =
                lookup.profile().orElseThrow();
        // A registry entry with the same identity but a different digest counts as a mismatch, so
        // the expected profile must equal the registered one by digest.
        if (!registered.digest().equals(expectedProfile.digest())) {
            return rejected(ForeignStructureStartFailure
                            .PROFILE_REGISTRY_MISMATCH,
                    expectedProfile.identity().toString(), observation,
                    expectedProfile, profileRegistry, expectedStartChunk,
                    limits, 1);
        }
        ResourceId structureId;
        ResourceId dimension;
        // A VALID observation holds a registered ID. Even so, both a missing value and any
        // IllegalArgumentException from ResourceId.of become INVALID_RUNTIME_IDENTIFIER here
        // instead of leaving verify as exceptions.
        try {
            structureId = ResourceId.of(
                    observation.registeredStructureId().orElseThrow());
            dimension = ResourceId.of(observation.dimension());
        } catch (IllegalArgumentException | NoSuchElementException exception) {
            return rejected(ForeignStructureStartFailure
                            .INVALID_RUNTIME_IDENTIFIER,
                    "runtime resource ID", observation, expectedProfile,
                    profileRegistry, expectedStartChunk, limits, 1);
        }
        if (!structureId.equals(expectedProfile.structureId())) {
            return rejected(ForeignStructureStartFailure
                            .STRUCTURE_ID_MISMATCH, structureId.toString(),
                    observation, expectedProfile, profileRegistry,
                    expectedStartChunk, limits, 1);
        }
        if (!dimension.equals(expectedProfile.dimension())) {
            return rejected(ForeignStructureStartFailure.DIMENSION_MISMATCH,
                    dimension.toString(), observation, expectedProfile,
                    profileRegistry, expectedStartChunk, limits, 1);
        }
        if (!observation.startChunk().equals(expectedStartChunk)) {
            return rejected(ForeignStructureStartFailure
                            .START_CHUNK_MISMATCH,
                    observation.startChunk().toString(), observation,
                    expectedProfile, profileRegistry, expectedStartChunk,
                    limits, 1);
        }
        // The VALID state guarantees a bounding box, and the box must equal the profile's box
        // exactly.
        BlockBox actualBox = observation.boundingBox().orElseThrow();
        if (!actualBox.equals(expectedProfile.boundingBox())) {
            return rejected(ForeignStructureStartFailure
                            .BOUNDING_BOX_MISMATCH, actualBox.toString(),
                    observation, expectedProfile, profileRegistry,
                    expectedStartChunk, limits, 1);
        }
        // The accepted receipt records outcome NONE and one lookup. The match repeats the parsed
        // IDs, the observed chunk and the box, and carries the profile, registry and observation
        // digests.
        ForeignStructureStartReceipt receipt =
                ForeignStructureStartReceipt.create(
                        ForeignStructureStartFailure.NONE, observation, 1,
                        expectedStartChunk, limits, expectedProfile.digest(),
                        profileRegistry.digest());
        return new ForeignStructureStartVerdict.Accepted(
                new ForeignStructureStartMatch(
                        structureId, dimension, observation.startChunk(),
                        actualBox, observation.pieceCount(),
                        observation.pieceGeometryRootSha256(),
                        observation.normalizedPieceGeometryRootSha256(),
                        expectedProfile.digest(),
                        profileRegistry.digest(),
                        observation.observationRootSha256()), receipt);
    }

    /**
     * Wraps a failure outcome and its detail text with a receipt. The caller passes profileLookups
     * as 0 or 1 to show whether the registry was consulted.
     */
    private static ForeignStructureStartVerdict.Rejected rejected(
            ForeignStructureStartFailure outcome, String detail,
            ForeignStructureStartObservation observation,
            StructureConnectionProfile expectedProfile,
            StructureProfileRegistry profileRegistry,
            ChunkKey expectedStartChunk,
            ForeignStructureStartLimits limits, int profileLookups) {
        return new ForeignStructureStartVerdict.Rejected(
                outcome, detail,
                ForeignStructureStartReceipt.create(
                        outcome, observation, profileLookups,
                        expectedStartChunk, limits,
                        expectedProfile.digest(),
                        profileRegistry.digest()));
    }

    private static ForeignStructureStartFailure stateFailure(
            ForeignStructureStartObservation.State state) {
        // The switch has no default, so adding a State constant without a case here fails
        // compilation. PIECE_LIMIT_EXCEEDED maps to the same outcome as the caller's piece budget.
        return switch (state) {
            case VALID -> ForeignStructureStartFailure.NONE;
            case INVALID_START -> ForeignStructureStartFailure.INVALID_START;
            case EMPTY_PIECES -> ForeignStructureStartFailure.EMPTY_PIECES;
            case PIECE_LIMIT_EXCEEDED -> ForeignStructureStartFailure
                    .PIECE_BUDGET_EXCEEDED;
            case INVALID_PIECE -> ForeignStructureStartFailure.INVALID_PIECE;
            case STRUCTURE_REGISTRY_MISSING ->
                    ForeignStructureStartFailure
                            .STRUCTURE_REGISTRY_MISSING;
            case UNREGISTERED_STRUCTURE ->
                    ForeignStructureStartFailure
                            .UNREGISTERED_STRUCTURE_ID;
            case INVALID_IDENTIFIER ->
                    ForeignStructureStartFailure
                            .INVALID_RUNTIME_IDENTIFIER;
            case INVALID_BOUNDING_BOX ->
                    ForeignStructureStartFailure.INVALID_BOUNDING_BOX;
            case PUBLIC_API_FAILURE ->
                    ForeignStructureStartFailure.PUBLIC_API_FAILURE;
        };
    }
}
