/*
 * Links one material-intent row of a plan, by index and by object, to the block-state requirement
 * it needs, if any, and fixes that link in a digest. A material-cell intent must carry a
 * requirement whose material form equals the cell, and a clearance-reservation intent must carry
 * none. Bindings are ordered only by source intent index. Whether the indices really point into a
 * given plan and requirement list is checked by the demand that holds the bindings, not here.
 */
package com.ixnovik.roadnetwork.viewpoint.physical.blockstate;

import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialCell;
import com.ixnovik.roadnetwork.viewpoint.physical.material.ViewpointMaterialIntent;

import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;

/**
 * Ordered join between exactly one material-intent row and an optional block-state requirement
 * for the same position. A clearance-reservation row carries no requirement and requests no write.
 */
public final class ViewpointBlockStateProbeBinding implements Comparable<ViewpointBlockStateProbeBinding> {
    private final String materialPlanRootSha256;
    private final int sourceIntentIndex;
    private final ViewpointMaterialIntent sourceIntent;
    /**
     * Minus one stands for no requirement; any other value must be non-negative.
     */
    private final int requirementIndex;
    private final ViewpointBlockStateProbeRequirement requirement;
    private final String rootSha256;

    ViewpointBlockStateProbeBinding(
            final String materialPlanRootSha256,
            final int sourceIntentIndex,
            final ViewpointMaterialIntent sourceIntent,
            final int requirementIndex,
            final ViewpointBlockStateProbeRequirement requirement
    ) {
        // Rejects a plan root that is not a well-formed SHA-256, a negative intent index, and a
        // requirement index below the minus-one marker.
        if (!CanonicalSha256.isSha256(materialPlanRootSha256)
                || sourceIntentIndex < 0
                || requirementIndex < -1) {
            throw new IllegalArgumentException("INVALID_VIEWPOINT_BLOCK_STATE_PROBE_BINDING");
        }
        this.materialPlanRootSha256 = materialPlanRootSha256;
        this.sourceIntentIndex = sourceIntentIndex;
        this.sourceIntent = Objects.requireNonNull(sourceIntent, "sourceIntent");
        this.requirementIndex = requirementIndex;
        this.requirement = requirement;
        // The intent kind decides the shape. A material cell needs a requirement and an index of
        // zero or more, and its disposition must be a ViewpointMaterialCell equal to the
        // requirement's material form. Any other intent must be a clearance reservation with no
        // requirement and index minus one.
        final boolean materialCell = sourceIntent.materialCell();
        if (materialCell != (requirement != null)
                || materialCell != (requirementIndex >= 0)
                || (materialCell
                && (!(sourceIntent.disposition() instanceof ViewpointMaterialCell cell)
                || !cell.equals(requirement.materialForm())))
                || (!materialCell && !sourceIntent.clearanceReservation())) {
            throw new IllegalArgumentException("VIEWPOINT_BLOCK_STATE_BINDING_FORM_MISMATCH");
        }

        // The digest covers the plan root, the intent index, root and position token, and the
        // requirement index and root, with the literal NONE used when there is no requirement. The
        // clearance flag and the two write flags are also hashed, and both write flags are always
        // false.
        rootSha256 = new CanonicalSha256(
                "dtc-road-network:viewpoint-block-state-probe-binding:v1"
        )
                .put(materialPlanRootSha256)
                .put(sourceIntentIndex)
                .put(sourceIntent.rootSha256())
                .put(sourceIntent.position().canonicalToken())
                .put(requirementIndex)
                .put(requirement == null ? "NONE" : requirement.rootSha256())
                .put(sourceIntent.clearanceReservation())
                .put(airWriteRequested())
                .put(blockWriteRequested())
                .finish();
    }

    public String materialPlanRootSha256() {
        return materialPlanRootSha256;
    }

    public int sourceIntentIndex() {
        return sourceIntentIndex;
    }

    public ViewpointMaterialIntent sourceIntent() {
        return sourceIntent;
    }

    public RoadPosition position() {
        return sourceIntent.position();
    }

    /**
     * Maps the minus-one marker to an empty result.
     */
    public OptionalInt requirementIndex() {
        return requirementIndex < 0 ? OptionalInt.empty() : OptionalInt.of(requirementIndex);
    }

    public Optional<ViewpointBlockStateProbeRequirement> requirement() {
        return Optional.ofNullable(requirement);
    }

    public boolean clearanceReservation() {
        return sourceIntent.clearanceReservation();
    }

    /**
     * True exactly for material-cell bindings, since only they hold a requirement.
     */
    public boolean probeRequested() {
        return requirement != null;
    }

    /**
     * Constant false, as are the later write, resolution and authorization flags; clearance rows
     * request no air write either.
     */
    public boolean airWriteRequested() {
        return false;
    }

    public boolean blockWriteRequested() {
        return false;
    }

    public boolean exactBlockStateResolved() {
        return false;
    }

    public boolean exactWriteResolved() {
        return false;
    }

    public boolean vehicleDriveabilityVerified() {
        return false;
    }

    public boolean runtimeVehicleCapabilityVerified() {
        return false;
    }

    public boolean coreIntegrated() {
        return false;
    }

    public boolean vanillaStructureRegistered() {
        return false;
    }

    public boolean citiesOwnershipAuthenticated() {
        return false;
    }

    public boolean runtimeWorldIdentityVerified() {
        return false;
    }

    public boolean runtimeEligible() {
        return false;
    }

    public boolean persistenceAuthorized() {
        return false;
    }

    public boolean publicationAuthorized() {
        return false;
    }

    public boolean worldAccessAuthorized() {
        return false;
    }

    public boolean chunkLoadingAuthorized() {
        return false;
    }

    public boolean materializationAuthorized() {
        return false;
    }

    public String rootSha256() {
        return rootSha256;
    }

    @Override
    public int compareTo(final ViewpointBlockStateProbeBinding other) {
        Objects.requireNonNull(other, "other");
        // Orders by source intent index alone, so two bindings with the same index compare as
        // equal even when they hold different intents.
        return Integer.compare(sourceIntentIndex, other.sourceIntentIndex);
    }
}
