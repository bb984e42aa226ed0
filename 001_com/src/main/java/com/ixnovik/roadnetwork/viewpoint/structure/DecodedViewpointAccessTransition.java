/*
 * Rebuilds a viewpoint access transition proof from decoded values, checking each id, root and
 * endpoint, then the resolutions, and last recomputing its root and comparing it with the
 * persisted one. While the resolutions are checked, the constructor builds a position index for
 * resolutionAt and a set of clipped claim roots for clippedClaimCount and suppresses.
 * DecodedViewpointAccessStructureUnit reads these to match the transition against its source
 * claims and its active claim count. fromLive sends a live proof through the same checks, and
 * every authorization flag returns false.
 */
package com.ixnovik.roadnetwork.viewpoint.structure;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Viewpoint access transition proof decoded from persisted data; its root is recomputed and checked. */
public final class DecodedViewpointAccessTransition {
    private final String viewpointId;
    private final String referenceRootSha256;
    private final String platformId;
    private final String platformRootSha256;
    private final String pedestrianAccessId;
    private final String pedestrianAccessRootSha256;
    private final Optional<String> vehicleAccessId;
    private final Optional<String> vehicleAccessRootSha256;
    private final RoadPosition platformAccessEndpoint;
    private final Optional<RoadPosition> vehicleHandoff;
    /**
     * Resolutions in strictly increasing compareTo order, with at most one per position.
     */
    private final List<ViewpointAccessTransitionProof.Resolution> resolutions;
    private final Map<RoadPosition, ViewpointAccessTransitionProof.Resolution>
            resolutionsByPosition;

    /**
     * Roots of the claims clipped by the resolutions; a root may be clipped by only one
     * resolution, so the set's size equals the number of resolutions that clip a claim.
     */
    private final Set<String> clippedClaimRoots;
    private final String rootSha256;

    /**
     * Package-private; any failed check throws before the object is returned.
     */
    DecodedViewpointAccessTransition(
            String viewpointId, String referenceRootSha256, String platformId,
            String platformRootSha256, String pedestrianAccessId,
            String pedestrianAccessRootSha256, Optional<String> vehicleAccessId,
            Optional<String> vehicleAccessRootSha256, RoadPosition platformAccessEndpoint,
            Optional<RoadPosition> vehicleHandoff,
            List<ViewpointAccessTransitionProof.Resolution> resolutions,
            String rootSha256) {
        this.viewpointId = ViewpointAccessStructureClaim.requireResourceId(
                viewpointId, "viewpointId");
        this.referenceRootSha256 = requireRoot(referenceRootSha256, "referenceRootSha256");
        this.platformId = ViewpointAccessStructureClaim.requireResourceId(
                platformId, "platformId");
        this.platformRootSha256 = requireRoot(platformRootSha256, "platformRootSha256");
        this.pedestrianAccessId = ViewpointAccessStructureClaim.requireResourceId(
                pedestrianAccessId, "pedestrianAccessId");
        this.pedestrianAccessRootSha256 = requireRoot(
                pedestrianAccessRootSha256, "pedestrianAccessRootSha256");
        this.vehicleAccessId = Objects.requireNonNull(vehicleAccessId, "vehicleAccessId");
        this.vehicleAccessRootSha256 = Objects.requireNonNull(
                vehicleAccessRootSha256, "vehicleAccessRootSha256");
        // The vehicle access id and root must be both present or both absent.
        if (this.vehicleAccessId.isPresent() != this.vehicleAccessRootSha256.isPresent()) {
            throw new IllegalArgumentException(
                    "DECODED_TRANSITION_VEHICLE_IDENTITY_MISMATCH");
        }
        this.vehicleAccessId.ifPresent(id -> ViewpointAccessStructureClaim
                .requireResourceId(id, "vehicleAccessId"));
        this.vehicleAccessRootSha256.ifPresent(root ->
                requireRoot(root, "vehicleAccessRootSha256"));
        this.platformAccessEndpoint = Objects.requireNonNull(
                platformAccessEndpoint, "platformAccessEndpoint");
        this.vehicleHandoff = Objects.requireNonNull(vehicleHandoff, "vehicleHandoff");
        // The handoff must be present exactly when a vehicle access id is, and when present it
        // must share the platform endpoint's dimension; when it is absent, orElse compares the
        // endpoint with itself, so that check passes.
        if (this.vehicleAccessId.isPresent() != this.vehicleHandoff.isPresent() ||
                !this.platformAccessEndpoint.dimension().equals(
                        this.vehicleHandoff.orElse(this.platformAccessEndpoint).dimension())) {
            throw new IllegalArgumentException(
                    "DECODED_TRANSITION_ENDPOINT_MISMATCH");
        }
        Objects.requireNonNull(resolutions, "resolutions");
        ArrayList<ViewpointAccessTransitionProof.Resolution> strictResolutions =
                new ArrayList<>(resolutions.size());
        HashMap<RoadPosition, ViewpointAccessTransitionProof.Resolution> strictPositions =
                new HashMap<>();
        HashSet<String> strictClipped = new HashSet<>();
        ViewpointAccessTransitionProof.Resolution previousResolution = null;
        for (ViewpointAccessTransitionProof.Resolution resolution : resolutions) {
            ViewpointAccessTransitionProof.Resolution checked = Objects.requireNonNull(
                    resolution, "resolution");
            // A resolution fails if it does not sort strictly after the previous one, if either
            // source is not owned here, if its position was already used, or if its clipped claim
            // root was already added; Set.add returns false on a repeat, and the filter turns that
            // into a present value.
            if (previousResolution != null &&
                    previousResolution.compareTo(checked) >= 0 ||
                    !owns(checked.firstSource()) || !owns(checked.secondSource()) ||
                    strictPositions.putIfAbsent(checked.position(), checked) != null ||
                    checked.clippedClaim().map(ViewpointAccessStructureClaim::rootSha256)
                            .filter(root -> !strictClipped.add(root)).isPresent()) {
                throw new IllegalArgumentException(
                        "INVALID_DECODED_TRANSITION_RESOLUTIONS");
            }
            strictResolutions.add(checked);
            previousResolution = checked;
        }
        this.resolutions = List.copyOf(strictResolutions);
        // Wraps the working map rather than copying it; the HashMap is local to this constructor,
        // so nothing can change it through another reference.
        this.resolutionsByPosition = Collections.unmodifiableMap(strictPositions);

        this.clippedClaimRoots = Set.copyOf(strictClipped);
        // The root is recomputed from the checked fields and must equal the persisted value.
        this.rootSha256 = calculateRoot();
        if (!this.rootSha256.equals(
                requireRoot(rootSha256, "persistedTransitionRootSha256"))) {
            throw new IllegalArgumentException("DECODED_TRANSITION_ROOT_MISMATCH");
        }
    }

    /**
     * Sends a live proof's values through the constructor so they pass the same checks as decoded
     * data.
     */
    static DecodedViewpointAccessTransition fromLive(ViewpointAccessTransitionProof proof) {
        Objects.requireNonNull(proof, "proof");
        return new DecodedViewpointAccessTransition(
                proof.viewpointId(), proof.referenceRootSha256(), proof.platformId(),
                proof.platformRootSha256(), proof.pedestrianAccessId(),
                proof.pedestrianAccessRootSha256(), proof.vehicleAccessId(),
                proof.vehicleAccessRootSha256(), proof.platformAccessEndpoint(),
                proof.vehicleHandoff(), proof.resolutions(), proof.rootSha256());
    }

    public String viewpointId() { return viewpointId; }
    public String referenceRootSha256() { return referenceRootSha256; }
    public String platformId() { return platformId; }
    public String platformRootSha256() { return platformRootSha256; }
    public String pedestrianAccessId() { return pedestrianAccessId; }
    public String pedestrianAccessRootSha256() { return pedestrianAccessRootSha256; }
    public Optional<String> vehicleAccessId() { return vehicleAccessId; }
    public Optional<String> vehicleAccessRootSha256() { return vehicleAccessRootSha256; }
    public RoadPosition platformAccessEndpoint() { return platformAccessEndpoint; }
    public Optional<RoadPosition> vehicleHandoff() { return vehicleHandoff; }
    public List<ViewpointAccessTransitionProof.Resolution> resolutions() { return resolutions; }
    /**
     * Throws on a null position and returns empty when no resolution sits there.
     */
    public Optional<ViewpointAccessTransitionProof.Resolution> resolutionAt(
            RoadPosition position) {
        return Optional.ofNullable(resolutionsByPosition.get(
                Objects.requireNonNull(position, "position")));
    }
    public int resolutionCount() { return resolutions.size(); }
    public int clippedClaimCount() { return clippedClaimRoots.size(); }
    public String rootSha256() { return rootSha256; }

    /**
     * True when the claim's root is among the clipped roots; only the root is compared, not the
     * whole claim.
     */
    boolean suppresses(ViewpointAccessStructureClaim claim) {
        return clippedClaimRoots.contains(claim.rootSha256());
    }

    /**
     * Each of these flags is a constant false.
     */
    public boolean sourceAuthenticated() { return false; }
    public boolean transitionSafetyAuthenticated() { return false; }
    public boolean persistenceAuthorized() { return false; }
    public boolean publicationAuthorized() { return false; }
    public boolean worldAccessAuthorized() { return false; }
    public boolean chunkLoadingAuthorized() { return false; }
    public boolean materializationAuthorized() { return false; }

    /**
     * Like the unit's ownsClaim, it matches viewpoint and component id and root, but it does not
     * check the claim's dimension; a vehicle claim fails when no vehicle access is present.
     */
    private boolean owns(ViewpointAccessStructureClaim claim) {
        if (!claim.viewpointId().equals(viewpointId)) return false;
        return switch (claim.component()) {
            case PLATFORM -> claim.componentId().equals(platformId) &&
                    claim.componentRootSha256().equals(platformRootSha256);
            case PEDESTRIAN_ACCESS -> claim.componentId().equals(pedestrianAccessId) &&
                    claim.componentRootSha256().equals(pedestrianAccessRootSha256);
            case VEHICLE_ACCESS -> vehicleAccessId.filter(claim.componentId()::equals)
                    .isPresent() && vehicleAccessRootSha256
                            .filter(claim.componentRootSha256()::equals).isPresent();
        };
    }

    /**
     * Absent vehicle values hash as NONE; the resolution count comes before each resolution's own
     * root, taken in stored order, so an empty list hashes just a count of 0.
     */
    private String calculateRoot() {
        var sha = new CanonicalSha256(
                "dtc-road-network:viewpoint-access-transition-proof:v1")
                .put(viewpointId).put(referenceRootSha256)
                .put(platformId).put(platformRootSha256)
                .put(pedestrianAccessId).put(pedestrianAccessRootSha256)
                .put(vehicleAccessId.orElse("NONE"))
                .put(vehicleAccessRootSha256.orElse("NONE"))
                .put(platformAccessEndpoint.canonicalToken())
                .put(vehicleHandoff.map(RoadPosition::canonicalToken).orElse("NONE"))
                .put(resolutions.size());
        resolutions.forEach(resolution -> sha.put(resolution.rootSha256()));
        return sha.finish();
    }

    /**
     * Returns the value so checking and assignment fit in one expression.
     */
    private static String requireRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("invalid " + label);
        return value;
    }
}
