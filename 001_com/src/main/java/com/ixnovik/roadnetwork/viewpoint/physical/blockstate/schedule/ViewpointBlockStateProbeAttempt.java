/*
 * Pairs one palette candidate with the complete requirement group for that candidate's key as a
 * single attempt, and derives its hashes and a character-count estimate. The constructor rejects
 * negative indices, a malformed candidate root, an empty group, requirements from another key or
 * candidate root, and requirements out of strictly increasing order. The schedule then checks each
 * attempt's index, key, candidate and group against its palette. After construction every field is
 * fixed.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate.schedule;

import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStatePalette;
import com.ixnovik.roadnetwork.viewpoint.physical.blockstate.ViewpointBlockStateProbeRequirement;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialCell;
import com.ixnovik.roadnetwork.viewpoint.physical.shape.ViewpointGuardNeighborProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class ViewpointBlockStateProbeAttempt {
    private final int attemptIndex;
    private final ViewpointBlockStatePalette.Key paletteKey;
    private final int candidateIndex;
    private final ViewpointBlockStatePalette.Candidate candidate;
    private final List<ViewpointBlockStateProbeRequirement> requirements;
    private final String candidateIndexRootSha256;
    private final String requirementIndexRootSha256;
    /**
     * Sum of requiredStateCharacters over every requirement, checked for overflow.
     */
    private final long stateCharacters;
    private final String rootSha256;

    ViewpointBlockStateProbeAttempt(
            int attemptIndex,
            ViewpointBlockStatePalette.Key paletteKey,
            int candidateIndex,
            ViewpointBlockStatePalette.Candidate candidate,
            List<ViewpointBlockStateProbeRequirement> requirements,
            String candidateIndexRootSha256
    ) {
        if (attemptIndex < 0 || candidateIndex < 0) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROBE_ATTEMPT_INDEX");
        }
        this.attemptIndex = attemptIndex;
        this.paletteKey = Objects.requireNonNull(paletteKey, "paletteKey");
        this.candidateIndex = candidateIndex;
        this.candidate = Objects.requireNonNull(candidate, "candidate");
        // The candidate root must pass CanonicalSha256.isSha256 before it is used to match the
        // requirements.
        if (!CanonicalSha256.isSha256(candidateIndexRootSha256)) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROBE_ATTEMPT_CANDIDATE_ROOT");
        }
        this.candidateIndexRootSha256 = candidateIndexRootSha256;
        List<ViewpointBlockStateProbeRequirement> requestedRequirements =
                new ArrayList<>(Objects.requireNonNull(requirements, "requirements"));
        if (requestedRequirements.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_VIEWPOINT_BLOCK_STATE_PROBE_ATTEMPT");
        }
        // Each requirement is compared with the one before it, so the first iteration has no
        // predecessor.
        ViewpointBlockStateProbeRequirement previous = null;
        long characters = 0L;
        for (ViewpointBlockStateProbeRequirement requirement : requestedRequirements) {
            Objects.requireNonNull(requirement, "requirement");
            // Every requirement must share the attempt's key and candidate root. compareTo must
            // rise strictly, so duplicates or any out-of-order pair throw.
            if (!paletteKey.equals(requirement.paletteKey())
                    || !candidateIndexRootSha256.equals(requirement.candidateIndexRootSha256())
                    || (previous != null && previous.compareTo(requirement) >= 0)) {
                throw new IllegalArgumentException("NON_ATOMIC_VIEWPOINT_BLOCK_STATE_PROBE_ATTEMPT");
            }
            characters = Math.addExact(characters, requiredStateCharacters(candidate, requirement));
            previous = requirement;
        }
        this.requirements = List.copyOf(requestedRequirements);
        this.stateCharacters = characters;
        // The requirement index root is built from the copied list, so it matches the stored
        // requirements.
        this.requirementIndexRootSha256 = requirementIndexRoot(requestedRequirements);
        // The attempt root covers index, key, candidate, both sub-roots, the count and characters,
        // then each requirement root in order and three fixed flags.
        CanonicalSha256 canonical = new CanonicalSha256(
                "dtc-road-network:viewpoint-block-state-probe-attempt:v1"
        ).put(attemptIndex)
                .put(paletteKey.rootSha256())
                .put(candidateIndex)
                .put(candidate.rootSha256())
                .put(candidateIndexRootSha256)
                .put(requirementIndexRootSha256)
                .put(requestedRequirements.size())
                .put(stateCharacters);
        requestedRequirements.forEach(value -> canonical.put(value.rootSha256()));
        this.rootSha256 = canonical.put(true)
                .put(false)
                .put(false)
                .finish();
    }

    /**
     * Adds the lengths of the base request, transform policy name, role name and shape kind name,
     * plus a fixed 8 and the direction name or 4 when it is absent. The guard masks' decimal
     * digits are added, or 12 when there is no guard profile. For example, lengths 20, 4, 5 and 6
     * with no direction and no guard give 20+4+5+6+8+4+12 = 59. Guard masks 0, 15 and 255 would
     * add 1+2+3 = 6 instead of 12.
     */
    static long requiredStateCharacters(
            ViewpointBlockStatePalette.Candidate candidate,
            ViewpointBlockStateProbeRequirement requirement
    ) {
        Objects.requireNonNull(candidate, "candidate");
        Objects.requireNonNull(requirement, "requirement");
        ViewpointMaterialCell materialCell = requirement.materialForm();
        long characters = Math.addExact((long) candidate.canonicalBaseRequest().length(),
                candidate.transformPolicy().name().length());
        characters = Math.addExact(characters, materialCell.role().name().length());
        characters = Math.addExact(characters, materialCell.shapeKind().name().length());
        characters = Math.addExact(characters, 8L);
        // A missing direction or guard profile counts as a fixed width.
        characters = Math.addExact(characters, materialCell.ascendingDirection()
                .map(direction -> (long) direction.name().length()).orElse(4L));
        if (materialCell.guardProfile().isPresent()) {
            ViewpointGuardNeighborProfile profile = materialCell.guardProfile().orElseThrow();
            // Counts the decimal digits of each mask, including a minus sign if the mask is
            // negative.
            characters = Math.addExact(characters, Integer.toString(profile.downOneMask()).length());
            characters = Math.addExact(characters, Integer.toString(profile.levelMask()).length());
            characters = Math.addExact(characters, Integer.toString(profile.upOneMask()).length());
        } else {
            characters = Math.addExact(characters, 12L);
        }
        return characters;
    }

    /**
     * Hashes the requirement count, then each requirement root in list order.
     */
    static String requirementIndexRoot(List<ViewpointBlockStateProbeRequirement> requirements) {
        CanonicalSha256 canonical = new CanonicalSha256(
                "dtc-road-network:viewpoint-block-state-probe-attempt-requirements:v1"
        ).put(requirements.size());
        requirements.forEach(requirement -> canonical.put(requirement.rootSha256()));
        return canonical.finish();
    }

    public int attemptIndex() { return attemptIndex; }
    public ViewpointBlockStatePalette.Key paletteKey() { return paletteKey; }
    public int candidateIndex() { return candidateIndex; }
    public ViewpointBlockStatePalette.Candidate candidate() { return candidate; }
    public List<ViewpointBlockStateProbeRequirement> requirements() { return requirements; }
    public int requirementCount() { return requirements.size(); }
    /**
     * Each requirement is probed once against this attempt's single candidate, so the probe count
     * equals the requirement count.
     */
    public long expandedFormCandidateProbes() { return requirements.size(); }
    public long stateCharacters() { return stateCharacters; }
    public String candidateIndexRootSha256() { return candidateIndexRootSha256; }
    public String requirementIndexRootSha256() { return requirementIndexRootSha256; }
    public String rootSha256() { return rootSha256; }
    /**
     * Fixed flags: the attempt is an atomic, descriptive group, and every resolution, verification
     * and authorization flag is false.
     */
    public boolean atomicGroup() { return true; }
    public boolean descriptive() { return true; }
    public boolean registryProbeCompleted() { return false; }
    public boolean runtimeRegistryBound() { return false; }
    public boolean exactBlockStateResolved() { return false; }
    public boolean exactWriteResolved() { return false; }
    public boolean blockWritePrepared() { return false; }
    public boolean vehicleDriveabilityVerified() { return false; }
    public boolean runtimeVehicleCapabilityVerified() { return false; }
    public boolean coreIntegrated() { return false; }
    public boolean vanillaStructureRegistered() { return false; }
    public boolean citiesOwnershipAuthenticated() { return false; }
    public boolean runtimeWorldIdentityVerified() { return false; }
    public boolean runtimeEligible() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }
}
